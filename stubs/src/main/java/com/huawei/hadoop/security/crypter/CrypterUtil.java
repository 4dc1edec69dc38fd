package com.huawei.hadoop.security.crypter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the vendor's crypter library (not served by any registry): reversible AES-GCM
 * encryption of config secrets. The key is kept in the file {@code crypter.key} under the folder
 * named by the system property {@code beetle.application.home.path}, and made there on first use.
 * Text that was never encrypted fails to decrypt with an exception.
 */
public final class CrypterUtil {

    private static final String HOME_PROPERTY = "beetle.application.home.path";
    private static final String KEY_FILE = "crypter.key";
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CrypterUtil() {
    }

    public static String encrypt(String plainText) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = cipher(Cipher.ENCRYPT_MODE, iv);
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, out, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("encrypt failed", e);
        }
    }

    public static String decrypt(String cipherText) {
        try {
            byte[] in = Base64.getDecoder().decode(cipherText);
            if (in.length <= IV_LENGTH) {
                throw new IllegalArgumentException("not an encrypted text");
            }
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(in, 0, iv, 0, IV_LENGTH);
            Cipher cipher = cipher(Cipher.DECRYPT_MODE, iv);
            return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalArgumentException("decrypt failed", e);
        }
    }

    private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException, IOException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key(), "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static synchronized byte[] key() throws IOException {
        String home = System.getProperty(HOME_PROPERTY);
        if (home == null || home.isEmpty()) {
            throw new IllegalStateException(HOME_PROPERTY + " is not set");
        }
        Path keyFile = Paths.get(home, KEY_FILE);
        if (!Files.exists(keyFile)) {
            byte[] key = new byte[32];
            RANDOM.nextBytes(key);
            Files.createDirectories(keyFile.getParent());
            Files.write(keyFile, Base64.getEncoder().encode(key));
        }
        return Base64.getDecoder().decode(Files.readAllBytes(keyFile));
    }
}
