/*
 * Hashing and signing helpers that return their results as lowercase hex. encrypt hashes the UTF-8
 * bytes of its input with the named MessageDigest algorithm, and the MD5 and SHA-256 wrappers pass
 * it fixed names. sign computes an HMAC-SHA1 over the source with the given key and formats the
 * result with the same bytes2Hex.
 */
package brivitix.core.util;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密算法.
 */
public final class SecurityUtils {
    /**
     * Mask that turns a signed byte into its unsigned value, 0 to 255.
     */
    private static final int MAXHEX = 0xFF;
    private SecurityUtils() {

    }

    /**
     * MD5 加密.
     */
    public static String EncryptMD5(String strSrc) {
        return encrypt(strSrc, "MD5");
    }

    /**
     * SHA-256 加密.
     */
    public static String EncryptSHA256(String strSrc) {
        return encrypt(strSrc, "SHA-256");
    }

    public static String encrypt(String strSrc, String encName) {
        MessageDigest messageDigest = null;
        try {
            byte[] byteSrc = strSrc.getBytes(StringPool.UTF_8);
            if (encName == null || encName.equals("")) {
                return null;
            }
            messageDigest = MessageDigest.getInstance(encName);
            messageDigest.update(byteSrc);
            return bytes2Hex(messageDigest.digest());

        } catch (NoSuchAlgorithmException e) {
            System.out.println("Invalid Algorithm");
            return null;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * 生成签名数据.
     */
    public static String sign(String strSrc, String strKey) {
        // Key and message are encoded here with the platform default charset, unlike encrypt,
        // which uses UTF-8.
        byte[] byteSrc = strSrc.getBytes();
        byte[] byteKey = strKey.getBytes();
        SecretKeySpec signingKey = new SecretKeySpec(byteKey, "HmacSHA1");
        Mac mac = null;
        try {
            mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        byte[] rawHmac = mac.doFinal(byteSrc);
        return bytes2Hex(rawHmac);
    }

    /**
     * 字节转换为字符串.
     */
    public static String bytes2Hex(byte[] bytes) {
        String dst = "";
        String tmp = null;
        for (int i = 0; i < bytes.length; i++) {
            // For example, byte -1 masks to 255 and prints as "ff", while byte 10 gives "a", which
            // is padded to "0a". Every byte therefore adds exactly two characters, and an empty
            // array gives "".
            tmp = Integer.toHexString(bytes[i] & MAXHEX);
            if (tmp.length() == 1) {
                dst += "0";
            }
            dst += tmp;
        }
        return dst;
    }
}
