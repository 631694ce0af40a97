package com.belneza.cas.CASConnect;

import com.belneza.cas.network.IUtils;

import java.io.UnsupportedEncodingException;

public class Md5 
{
    // Pass in a password to MD5 hash (as UTF-8 bytes), and it returns a string containing the hex MD5.
    public static String MD5StringToDigestString(IUtils utils, String plainPassword)
    {
        byte[] passwordBytes;
        int plainPasswordByteCnt;
        try
        {
            passwordBytes = plainPassword.getBytes("UTF-8");
            plainPasswordByteCnt = 0;
            for (int i = 0; i < passwordBytes.length && passwordBytes[i] != 0; i++)
            {
                plainPasswordByteCnt++;
            }
        }
        catch (UnsupportedEncodingException e)
        {   // Should never happen
            throw new RuntimeException("Bug! UTF-8 encoding should support all characters.");
        }
        byte[] digest = utils.md5Digest(passwordBytes, plainPasswordByteCnt);
        return Jumble.bytesToHexString(digest).toString();
    }
}
