package brivitix.core.util;

import org.springframework.util.Assert;

public class EncryptionUtil {
    /**
     * Generate salted password.
     */
    public static String getSaltedPassword(String salt, String password) {
        return SecurityUtils.encrypt(password + salt, "SHA-256");
    }

    /**
     * Compares the given password and the stored password.
     */
    public static boolean equalsPassword(String salt, String password, String saltedPassword) {
        Assert.notNull(saltedPassword);
        return saltedPassword.equals(getSaltedPassword(salt, password));
    }
}
