/*
 * Returns the MD5 digest of the text's default-charset bytes as 32 lowercase hex characters, or
 * null if MD5 is unavailable.
 */
package eu.alritra.framework;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String stringToMd5(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
              messageDigest.update(text.getBytes());
            byte Bytes[] = messageDigest.digest();

            StringBuffer hashStringBuffer = new StringBuffer();
            for (int i = 0; i < Bytes.length; i++ ) {
                int tempInt = Bytes[i] & 0xff;
                // Pads single-digit values: byte 0x0a gives tempInt 10, written as 0a, while byte
                // -1 masks to 255 and gives ff.
                if (tempInt < 16) hashStringBuffer.append('0');
                hashStringBuffer.append(Integer.toHexString(tempInt));
            }

            return hashStringBuffer.toString();

        } catch(NoSuchAlgorithmException exception) {
            exception.printStackTrace();
        }

        return null;
    }
}
