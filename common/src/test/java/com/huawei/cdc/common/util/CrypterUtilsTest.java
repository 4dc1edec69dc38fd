/*
 * Tests which config values CrypterUtils encrypts, decrypts and masks with eight asterisks. The
 * cases are link configs with an inputs array, request bodies with a nested config object, masked
 * responses given as an object or a task array, and map decryption. A class-level setup points a
 * system property at a new temporary directory before any CrypterUtils is built.
 */
package com.huawei.cdc.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Which entries of a config CrypterUtils encrypts, decrypts and masks.
 */
public class CrypterUtilsTest {

    private static final String LINK = "{\"inputs\":[{\"name\":\"password\",\"value\":\"secret\"},"
            + "{\"name\":\"host\",\"value\":\"db\"}]}";

    /**
     * Runs once before every test, so each test's CrypterUtils sees the same temporary directory
     * under that property.
     */
    @BeforeClass
    public static void keyHome() throws Exception {
        System.setProperty("beetle.application.home.path", Files.createTempDirectory("crypter").toString());
    }

    /**
     * Reads the value of the entry at the given position in a config's inputs array. In LINK,
     * index 0 is the password entry and index 1 is the host entry.
     */
    private static String value(String config, int index) {
        return new JSONObject(config).getJSONArray(CrypterUtils.INPUTS).getJSONObject(index).getString(CrypterUtils.VALUE);
    }

    /**
     * The input named password is changed by encryption and restored by decryption. Host is
     * unchanged both ways. Masking the encrypted config turns the password value into eight
     * asterisks.
     */
    @Test
    public void inputsAreEncryptedDecryptedAndMaskedBySensitiveName() {
        CrypterUtils crypter = new CrypterUtils();
        String encrypted = crypter.encryptConfig(LINK);
        assertNotEquals("secret", value(encrypted, 0));
        assertEquals("db", value(encrypted, 1));
        assertEquals("secret", value(crypter.getDecryptedConfig(encrypted), 0));
        assertEquals("db", value(crypter.getDecryptedConfig(encrypted), 1));
        assertEquals("********", value(crypter.getConfigEncryptedToAsterisk(encrypted), 0));
    }

    /**
     * Only keys inside the nested config object are encrypted. The top-level password stays "top",
     * config user stays "u", and config sk decrypts back to "k". With the enable flag set to
     * "false" inside config, sk is left as plain "k".
     */
    @Test
    public void requestBodyEncryptsOnlyInsideConfigAndHonoursTheOptOut() {
        CrypterUtils crypter = new CrypterUtils();
        JSONObject body = new JSONObject(crypter.encryptData("{\"password\":\"top\",\"config\":{\"sk\":\"k\",\"user\":\"u\"}}"));
        assertEquals("top", body.getString("password"));
        assertEquals("u", body.getJSONObject("config").getString("user"));
        assertEquals("k", crypter.decryptString(body.getJSONObject("config").getString("sk")));

        String optOut = "{\"config\":{\"encrypted.sensitive.data.enable\":\"false\",\"sk\":\"k\"}}";
        assertEquals("k", new JSONObject(crypter.encryptData(optOut)).getJSONObject("config").getString("sk"));
    }

    /**
     * Masking accepts a top-level object, where ak is masked, or an array of tasks, where the
     * password inside each task's config is masked.
     */
    @Test
    public void responsesAreMaskedAsObjectOrTaskArray() {
        CrypterUtils crypter = new CrypterUtils();
        assertEquals("********", new JSONObject(crypter.encryptSensitiveDataToAsterisk("{\"ak\":\"a\"}")).getString("ak"));
        JSONArray tasks = new JSONArray(crypter.encryptSensitiveDataToAsterisk("[{\"config\":{\"password\":\"p\"}}]"));
        assertEquals("********", tasks.getJSONObject(0).getJSONObject("config").getString("password"));
    }

    /**
     * The map returned by decryptMap holds the decrypted password, and the caller's map still
     * holds user as "u". The static decrypt returns text that was never encrypted unchanged.
     */
    @Test
    public void mapIsDecryptedInPlaceAndPlainTextPassesTheStaticDecrypt() {
        CrypterUtils crypter = new CrypterUtils();
        Map<String, String> map = new HashMap<>();
        map.put("password", com.huawei.hadoop.security.crypter.CrypterUtil.encrypt("p"));
        map.put("user", "u");
        assertEquals("p", crypter.decryptMap(map).get("password"));
        assertEquals("u", map.get("user"));
        assertEquals("never encrypted", CrypterUtils.decrypt("never encrypted"));
    }
}
