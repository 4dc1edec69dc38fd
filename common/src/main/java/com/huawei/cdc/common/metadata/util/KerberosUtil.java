/*
 * Reads a keytab file fully and returns its bytes as one standard Base64 string. If opening or
 * reading fails, it logs an error and returns null.
 */
package com.huawei.cdc.common.metadata.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KerberosUtil {

  private static final Logger LOGGER = LoggerFactory.
      getLogger(KerberosUtil.class);

  public static String getKeytabContent(String keytabPath) {
    try (FileInputStream in = new FileInputStream(keytabPath)) {
      byte[] buffer = new byte[1024];
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      int size = 0;

      // Copies only the bytes read in each pass, so a final partial chunk, say 300 of 1024 bytes,
      // adds no stale bytes from earlier reads.
      while ((size = in.read(buffer)) != -1) {
        bos.write(buffer, 0, size);
      }

      return Base64.getEncoder().encodeToString(bos.toByteArray());

    } catch (IOException e) {
      LOGGER.error("Unable to read the content of keytab");
      return null;
    }
  }
}
