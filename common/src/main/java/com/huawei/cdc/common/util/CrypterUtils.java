/*
 * Encrypts, decrypts and masks the sensitive values in connector configuration JSON through
 * CrypterUtil. A set of nine parameter names, built in the constructor, decides which values are
 * touched, and keys must match those names exactly. Two JSON shapes are handled: an inputs array
 * of name/value objects, and plain key/value objects either at top level or under a config key.
 * Plain Maps are decrypted with the same name set. Each instance owns its own set.
 */
package com.huawei.cdc.common.util;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CrypterUtils class for encrypt and decrypt passwords.
 */
public class CrypterUtils {

  private static final Logger log = LoggerFactory.getLogger(CrypterUtils.class);

  public static final String NAME = "name";
  public static final String VALUE = "value";
  public static final String INPUTS = "inputs";
  public static final String CONFIG = "config";
  public static final String ENCRYPTED_SENSITIVE_DATA_ENABLE = "encrypted.sensitive.data.enable";
  /**
   * Instance-level and mutable; getParametersToBeEncrypted hands out this same set, so a caller's
   * changes affect every later call on this instance.
   */
  Set<String> parametersToBeEncrypted = new HashSet<>();
  public CrypterUtils(){
    // Sets a JVM-wide system property, so it applies to every CrypterUtil call in the process and
    // not just this instance; a blank path leaves any existing value in place.
    if (StringUtils.isNotBlank(CommonConfiguration.CRYPTER_SECURITY_CONFIG_PATH)){
      System.setProperty("beetle.application.home.path", CommonConfiguration.CRYPTER_SECURITY_CONFIG_PATH);
    }
    parametersToBeEncrypted.add("password");
    parametersToBeEncrypted.add("obs.secret.key");
    parametersToBeEncrypted.add("obs.authentication.key");
    parametersToBeEncrypted.add("ssl.truststore.password");
    parametersToBeEncrypted.add("sk");
    parametersToBeEncrypted.add("ak");
    parametersToBeEncrypted.add("source.sk");
    parametersToBeEncrypted.add("source.ak");
    parametersToBeEncrypted.add("mrs.password");
  }

  public Set<String> getParametersToBeEncrypted(){
    return this.parametersToBeEncrypted;
  }

  /**
   * Expects an object with an inputs array whose elements each hold a string name and value; a
   * missing key throws JSONException and a non-string value throws ClassCastException. Only values
   * whose name is in the set are replaced, so name password is encrypted while name user stays as
   * is.
   */
  public String encryptConfig(String configs) {
    JSONObject json = new JSONObject(configs);
    JSONArray jsonArray = json.getJSONArray(INPUTS);

    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject object = jsonArray.getJSONObject(i);
      String key = (String) object.get(NAME);
      String value = (String) object.get(VALUE);

      if (parametersToBeEncrypted.contains(key)){
        object.put(VALUE, CrypterUtil.encrypt(value));
      }
    }
    return json.toString();
  }

  public String getConfigEncryptedToAsterisk(String configs){
    return getConfig(configs,false);
  }

  public String getDecryptedConfig(String configs){
    return getConfig(configs,true);
  }

  /**
   * Same walk as encryptConfig: true decrypts each listed value, false replaces it with eight
   * asterisks.
   */
  private String getConfig(String configs, boolean convertToActualValue){
    JSONObject json = new JSONObject(configs);
    JSONArray jsonArray = json.getJSONArray(INPUTS);
    for (int i = 0; i < jsonArray.length(); i++) {
      JSONObject object = jsonArray.getJSONObject(i);
      String key = (String) object.get(NAME);
      String value = (String) object.get(VALUE);

      if (parametersToBeEncrypted.contains(key)){
        if (convertToActualValue) {
          object.put(VALUE, CrypterUtil.decrypt(value));
        } else {
          object.put(VALUE, "********");
        }
      }
    }
    return json.toString();
  }

  /**
   * If encrypted.sensitive.data.enable is present, at top level or inside config, the body is
   * returned re-serialized but otherwise unchanged; the flag's value is never read. When a config
   * object exists, only it is encrypted and top-level keys are left alone.
   */
  public String encryptData(String requestBody) {
    JSONObject requestjson = new JSONObject(requestBody);
    Set<String> jsonKeys = requestjson.keySet();
    if(jsonKeys.contains(ENCRYPTED_SENSITIVE_DATA_ENABLE)){
      return requestjson.toString();
    }
    if (jsonKeys.contains(CONFIG)) {
      JSONObject Config = requestjson.getJSONObject(CONFIG);
      Set<String> configKeys = requestjson.getJSONObject(CONFIG).keySet();
      if (configKeys.contains(ENCRYPTED_SENSITIVE_DATA_ENABLE)) {
        return requestjson.toString();
      }
      encrypt(Config, configKeys);
    } else {
      encrypt(requestjson, jsonKeys);
    }
    return requestjson.toString();
  }

  private void encrypt(JSONObject config, Set<String> configKeys) {
    for (String configParameter : parametersToBeEncrypted) {
      if(configKeys.contains(configParameter)){
        // getString requires a string value, so a listed key holding a number or an object throws
        // JSONException.
        String encryptedData = CrypterUtil.encrypt(config.getString(configParameter));
        config.put(configParameter, encryptedData);
      }
    }
  }

  /**
   * The body is first parsed as one object and masked under config if present, otherwise at top
   * level. If that throws JSONException, including a config that is not an object, the body is
   * parsed as an array of tasks, each of which must have a config object. A failure of this second
   * attempt becomes an IllegalArgumentException.
   */
  public String encryptSensitiveDataToAsterisk(String responseBody) {
    try{
      JSONObject responseJson = new JSONObject(responseBody);
      Set<String> jsonKeys = responseJson.keySet();
      if (responseJson.has(CONFIG)) {
        JSONObject config = responseJson.getJSONObject(CONFIG);
        Set<String> configKeys = responseJson.getJSONObject(CONFIG).keySet();
        encryptToAsterisk(config, configKeys);
      } else {
        encryptToAsterisk(responseJson, jsonKeys);
      }
      return responseJson.toString();
    } catch (JSONException exception) {
      try {
        JSONArray responseJson = new JSONArray(responseBody);
        for (int i = 0; i < responseJson.length(); i++) {
          JSONObject task = responseJson.getJSONObject(i);
          JSONObject config = task.getJSONObject(CONFIG);
          Set<String> configKeys = task.getJSONObject(CONFIG).keySet();
          encryptToAsterisk(config, configKeys);
        }
        return responseJson.toString();
      } catch (Exception exceptionOnce){
        log.error("Not expected format of json response");
        throw new IllegalArgumentException(exceptionOnce.getMessage(), exceptionOnce.fillInStackTrace());
      }

    }
  }

  private void encryptToAsterisk(JSONObject config, Set<String> configKeys) {
    for (String configParameter : parametersToBeEncrypted) {
      if(configKeys.contains(configParameter)){
        // Masking depends on key presence only, so a listed key is replaced even when its value is
        // empty.
        config.put(configParameter, "********");
      }
    }
  }

  public String decryptString(String obsSecretKey) {
    return CrypterUtil.decrypt(obsSecretKey);
  }

  /**
   * Decrypts in place and returns the same map, so the caller's map now holds the decrypted
   * values.
   */
  public Map<String, String> decryptMap(Map<String, String> map){
    for (String configParameter : parametersToBeEncrypted) {
      if(map.containsKey(configParameter)){
        String decrypt = CrypterUtil.decrypt(map.get(configParameter));
        map.put(configParameter, decrypt);
      }
    }
    return map;
  }

  /**
   * Unlike decryptString, a failure here is logged and the input text is returned as it was.
   */
  public static String decrypt(String text) {
    String rs = text;
    try {
      rs = CrypterUtil.decrypt(text);
    } catch (Exception e) {
      log.warn("decrypt failed : {}", e.toString(), e);
    }
    return rs;
  }
}
