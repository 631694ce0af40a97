package com.belneza.cas.CASConnect;

import java.io.UnsupportedEncodingException;

public class Jumble 
{
    private static final byte JUMBLE_MARKER = 127; // Indicates that the following data is a jumble
    
    // plainToHexJumble()
    // Takes a SessionManager password string and jumbles it for transmission over a network. 
    // The input string is UTF8-encoded. 
    // If the input string is null, empty, or already jumbled, the output string is the same as the input string. 
    public static String plainToHexJumble(String plainString)
    {    
        if (plainString == null || 
            plainString.length() == 0 || 
            plainString.charAt(0) == (char) JUMBLE_MARKER)
        {   // Input string is null, empty or already jumbled. Return the same string.
            return plainString;
        }

        byte[] plainBytes;
        try
        {
            plainBytes = plainString.getBytes("UTF-8"); // Convert to UTF-8
        }
        catch (UnsupportedEncodingException e)
        {   // Should never happen
            throw new RuntimeException("Bug! UTF-8 encoding should support all characters.");
        }

        // XOR the plainBytes together to get the fill byte, 
        // and find the length of the string without any NUL
        byte fillByte = 0;
        int unjumbledLength;
        for (unjumbledLength = 0; 
             unjumbledLength < plainBytes.length && plainBytes[unjumbledLength] != 0;
             unjumbledLength++)
        {
            fillByte ^= plainBytes[unjumbledLength];
        }
        
        if (fillByte == 0)
        {   // If no XOR result use 0x55 for the fillByte
            fillByte = 0x55;
        }

        fillByte &= 0x7f; // drop high bits for 7-bit clean NUL (0) suppression

        byte[] jumbledBytes = new byte[unjumbledLength + 2];

        jumbledBytes[0] = JUMBLE_MARKER;
        jumbledBytes[1] = fillByte;
        
        for (int i = 0; i < unjumbledLength; i++)
        {
            jumbledBytes[i + 2] = (byte) (plainBytes[i] + fillByte);
        }
        
        return bytesToHexString(jumbledBytes).toString();
    }
    
    // Converts an array of bytes into a hex string
    public static StringBuffer bytesToHexString(byte[] bytes) 
    {
        char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', 
                             '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

        StringBuffer sb = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) 
        {
            byte b = bytes[i];
            char c0 = hexDigits[b & 0xf];
            char c1 = hexDigits[(b >> 4) & 0xf];

            sb.append(c1);
            sb.append(c0);
        }

        return sb;
    }
}
