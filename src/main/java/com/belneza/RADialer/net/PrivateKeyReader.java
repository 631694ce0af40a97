package com.belneza.RADialer.net;

import android.util.Base64;

import com.belneza.RADialer.util.RestClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads the RSA private key of the client certificate from a PEM file: either PKCS#8
 * ("BEGIN PRIVATE KEY") or PKCS#1 ("BEGIN RSA PRIVATE KEY"), which is wrapped in a PKCS#8
 * envelope before decoding.
 */
public class PrivateKeyReader {

    private static final String PKCS8_MARKER = "-----BEGIN PRIVATE KEY-----";
    private static final String PKCS1_MARKER = "-----BEGIN RSA PRIVATE KEY-----";

    // DER of AlgorithmIdentifier { rsaEncryption, NULL }
    private static final byte[] RSA_ALGORITHM_ID = {
        0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00
    };

    private final String fileName;

    public PrivateKeyReader(String fileName) {
        this.fileName = fileName;
    }

    public PrivateKey getPrivateKey() throws IOException, GeneralSecurityException {
        String pem = readFile();
        byte[] der;
        if (pem.contains(PKCS8_MARKER)) {
            der = decodeBlock(pem, PKCS8_MARKER, "-----END PRIVATE KEY-----");
        } else if (pem.contains(PKCS1_MARKER)) {
            der = wrapPkcs1(decodeBlock(pem, PKCS1_MARKER, "-----END RSA PRIVATE KEY-----"));
        } else {
            throw new IOException("No private key in " + fileName);
        }
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
    }

    private String readFile() throws IOException {
        return RestClient.readAll(new FileInputStream(new File(fileName)), "US-ASCII");
    }

    private static byte[] decodeBlock(String pem, String begin, String end) throws IOException {
        int start = pem.indexOf(begin) + begin.length();
        int stop = pem.indexOf(end, start);
        if (stop < 0) {
            throw new IOException("Unterminated PEM block " + begin);
        }
        return Base64.decode(pem.substring(start, stop), Base64.DEFAULT);
    }

    /**
     * PrivateKeyInfo ::= SEQUENCE { INTEGER 0, AlgorithmIdentifier, OCTET STRING (PKCS#1 key) }
     */
    private static byte[] wrapPkcs1(byte[] pkcs1) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(new byte[] { 0x02, 0x01, 0x00 }, 0, 3);
        content.write(RSA_ALGORITHM_ID, 0, RSA_ALGORITHM_ID.length);
        writeTagged(content, 0x04, pkcs1);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        writeTagged(info, 0x30, content.toByteArray());
        return info.toByteArray();
    }

    private static void writeTagged(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        int length = value.length;
        if (length < 0x80) {
            out.write(length);
        } else {
            int bytes = (length > 0xffffff) ? 4 : (length > 0xffff) ? 3 : (length > 0xff) ? 2 : 1;
            out.write(0x80 | bytes);
            for (int i = bytes - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(value, 0, value.length);
    }
}
