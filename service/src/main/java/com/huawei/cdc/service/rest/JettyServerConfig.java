/*
 * Customizes the embedded Jetty server that Spring Boot builds, choosing its connectors from
 * injected server properties. customize registers a callback that, when the server is created,
 * installs a plain HTTP connector, an HTTPS connector, or both, and then turns off the server
 * version header on every HTTP connection factory. For HTTPS, getSSLConfig fills in default
 * protocols and ciphers. It calls decryptJksPass to read and decrypt the store password from a
 * file named by the CERT_PWD_PATH environment variable. It then copies that password into an
 * SslContextFactory and overwrites the held copy with a mask.
 */
package com.huawei.cdc.service.rest;

import com.huawei.hadoop.security.crypter.CrypterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import org.eclipse.jetty.http.HttpVersion;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.jetty.JettyServletWebServerFactory;
import org.springframework.boot.web.server.WebServerFactoryCustomizer;
import org.springframework.stereotype.Component;

@Component
public class JettyServerConfig implements WebServerFactoryCustomizer<JettyServletWebServerFactory> {

  private static final Logger log = LoggerFactory.getLogger(JettyServerConfig.class);

  @Value("${server.ssl.enabled}")
  private  boolean sslEnabled;
  @Value("${server.ssl.key-store}")
  private  String keystoreFile;
  @Value("${server.ssl.key-store-type}")
  private  String keystoreType;
  @Value("${server.port}")
  private int serverPort;
  @Value("${server.https.port}")
  private int serverHttpsPort;
  @Value("${server.ssl.trust-store}")
  private String truststoreFile;
  @Value("${server.ssl.trust-store-type}")
  private String truststoreType;
  @Value("${server.ssl.ciphers}")
  private String[] includeCiphers;
  @Value("${server.ssl.enabled-protocols}")
  private String[] enabledProtocol;
  /**
   * When true and SSL is on, a plain HTTP connector on server.port runs beside the HTTPS one on
   * server.https.port; with SSL off it has no effect.
   */
  @Value("${http.and.https}")
  private boolean supportHttpAndHttps;
  @Value("${server.address}")
  private String serverAddress;

  /**
   * These fields hold the decrypted password only between decryptJksPass and the end of
   * getSSLConfig, which then replaces them with STRING_ASTERISK.
   */
  private String dycrptKeystorePass = null;
  private String dycrptTruststorePass = null;
  private static final String STRING_ASTERISK = "*********";

  // TLSv1.2 protocol
  private static final  String[] ENABLED_PROTOCOLS = { "TLSv1.2"};

  // default ciphers
  private static final  String[] DEFAULT_CIPHER = { "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
          "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
          "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
          "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
          "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384"
  };

  @Override
  public void customize(JettyServletWebServerFactory factory) {
    // The lambda runs when the Jetty server is created, after the @Value fields are injected, and
    // setConnectors replaces any connectors already on the server.
    factory.addServerCustomizers(server -> {

      // setup connectors: single SSL connector for HTTPS or ServerConnector for HTTP
      if (!sslEnabled) {
        // HTTP connector
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(serverPort);
        // A null or empty server.address leaves the host unset, so Jetty's default binding is
        // used.
        if(serverAddress!= null && !serverAddress.isEmpty()) {
          connector.setHost(serverAddress);
        }
        server.setConnectors(new Connector[] { connector });
      }else {
        // HTTPS connector
        HttpConfiguration https = new HttpConfiguration();
        https.addCustomizer(new SecureRequestCustomizer());

        // TLS is handled by the SslConnectionFactory, which hands the decrypted traffic to an
        // HTTP/1.1 factory; that factory's configuration carries SecureRequestCustomizer, so
        // requests are marked as secure.
        ServerConnector sslConnector = new ServerConnector(server,
                new SslConnectionFactory(getSSLConfig(), HttpVersion.HTTP_1_1.asString()),
                new HttpConnectionFactory(https));
        sslConnector.setPort(serverHttpsPort);
        if(serverAddress!= null && !serverAddress.isEmpty()) {
          sslConnector.setHost(serverAddress);
        }

        if (supportHttpAndHttps) {
          ServerConnector connector = new ServerConnector(server);
          connector.setPort(serverPort);
          if(serverAddress!= null && !serverAddress.isEmpty()) {
            connector.setHost(serverAddress);
          }
          server.setConnectors(new Connector[] { sslConnector, connector });
        } else {
          server.setConnectors(new Connector[] { sslConnector });
        }
      }

      // Hide the server info in response header
      for (Connector cdlConnector : server.getConnectors()) {
        // This also reaches the HttpConnectionFactory inside the HTTPS connector, so the version
        // is hidden on every port.
        for (ConnectionFactory cdlConnectionFactory : cdlConnector.getConnectionFactories()) {
          if (cdlConnectionFactory instanceof HttpConnectionFactory) {
            ((HttpConnectionFactory)cdlConnectionFactory).getHttpConfiguration().setSendServerVersion(false);
          }
        }
      }
    });
  }

  /**
   * setup ssl configuration and decrypt password
   * @return SslContextFactory object
   */
  private SslContextFactory.Server getSSLConfig() {
    // set default cipher
    if(includeCiphers == null ) {
      // The fallbacks apply only when the injected arrays are null; an empty array is passed to
      // Jetty unchanged.
      includeCiphers = DEFAULT_CIPHER;
    }
    if(enabledProtocol == null) {
      enabledProtocol = ENABLED_PROTOCOLS;
    }
    // This must run before the setters below, because they read the password fields it fills.
    decryptJksPass();
    // setup ssl configuration
    SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
    sslContextFactory.setKeyStorePath(keystoreFile);
    sslContextFactory.setKeyStorePassword(dycrptKeystorePass);
    sslContextFactory.setKeyStoreType(keystoreType);
    sslContextFactory.setTrustStorePath(truststoreFile);
    sslContextFactory.setTrustStoreType(truststoreType);
    sslContextFactory.setTrustStorePassword(dycrptTruststorePass);
    sslContextFactory.setIncludeProtocols(enabledProtocol);
    sslContextFactory.setIncludeCipherSuites(includeCiphers);

    // reset field to "*********"
    dycrptKeystorePass = STRING_ASTERISK;
    // The factory keeps the values it was given, so masking these fields does not change the TLS
    // setup.
    dycrptTruststorePass = STRING_ASTERISK;
    return sslContextFactory;
  }

  /**
   * load cert password file and dycrpt password
   */
  private void decryptJksPass() {
    // If the variable is unset, the method only logs and returns, so the password fields keep
    // whatever they held before.
    String passPath = System.getenv("CERT_PWD_PATH");
    if (passPath == null) {
      log.error("Certificate key file not found.");
      return;
    }
    Path checkpath = Paths.get(passPath);
    try {
      if (!Files.exists(checkpath)) {
        log.error("Certificate key file not found.");
        // Thrown so that control reaches the outer catch, which only logs; startup goes on without
        // a decrypted password.
        throw new FileNotFoundException("Certificate key file not found.");
      }
      File file = new File(passPath);
      try (InputStream is = new FileInputStream(file)) {
        // read properties file
        Properties properties = new Properties();
        properties.load(is);
        // get encrypted password from properties
        String encryptPass = properties.getProperty("password");

        // The single decrypted value is used for both the key store and the trust store.
        String pass = CrypterUtil.decrypt(encryptPass);
        dycrptKeystorePass = pass;
        dycrptTruststorePass = pass;
      } catch (IOException e) {
        log.error("decrypt jks pass failed", e);
      }
    } catch (FileNotFoundException e) {
      log.error("Certificate key file not found.");
    }
  }

}
