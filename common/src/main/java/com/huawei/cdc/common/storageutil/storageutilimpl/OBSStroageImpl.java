package com.huawei.cdc.common.storageutil.storageutilimpl;

import com.huawei.cdc.common.storageutil.StorageUtil;

import com.obs.services.ObsClient;
import com.obs.services.exception.ObsException;
import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides writing lob and string data into OBS storage.
 */
public class OBSStroageImpl implements StorageUtil {
  private static final Logger log = LoggerFactory.getLogger(OBSStroageImpl.class);

  private String endpoint;
  private String accessKey;
  private String secretKey;
  private ObsClient obsClient;

  @Override
  public void initialize(Map<String, String> props) {
    this.endpoint = props.get("endpoint");
    this.accessKey = props.get("ak");
    this.secretKey = props.get("sk");
  }

  @Override
  public void getClient() {
    obsClient = new ObsClient(accessKey, secretKey, endpoint);
  }

  @Override
  public void write(Map<String, String> properties, byte[] data) {
    String bucket = properties.get("bucket");
    String objectKey = properties.get("objectkey");
    log.info("Writing lob data to object {} of bucket {}", objectKey, bucket);
    try {
      obsClient.putObject(bucket, objectKey, new ByteArrayInputStream(data));
    } catch (ObsException e) {
      throw new ConnectException("OBS Lob Upload Error: ", e);
    }
  }

  @Override
  public void writeString(Map<String, String> properties, String data) {
    write(properties, data.getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void delete(Map<String, String> properties) {
    // Only closes the client; no object is removed, so getClient must run again before the next write.
    if (obsClient != null) {
      try {
        obsClient.close();
      } catch (IOException e) {
        log.error("Error closing OBS client", e);
      }
      obsClient = null;
    }
  }

  /**
   * The request that completes a one-part multipart upload.
   */
  public CompleteMultipartUploadRequest prepareMultiPartUpload(String bucket, String key,
      InitiateMultipartUploadResult initiated, UploadPartResult part) {
    PartEtag partEtag = new PartEtag(part.getEtag(), part.getPartNumber());
    return new CompleteMultipartUploadRequest(bucket, key, initiated.getUploadId(),
        Collections.singletonList(partEtag));
  }
}
