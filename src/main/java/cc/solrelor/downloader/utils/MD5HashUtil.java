package cc.solrelor.downloader.utils;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5HashUtil {

    /**
     * The MD5 of the UTF-8 bytes as 32 lowercase hex digits. Download files are named with it.
     */
    public static String hashCode(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
