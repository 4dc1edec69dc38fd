package com.huawei.cdc.service.rest;

public class RestServer {
  private final String host;
  private final int port;
  private boolean accessible;

  RestServer(String host, int port) {
    this.host = host;
    this.port = port;
  }

  public RestServer(String restServer) {
    // Expects "host:port"; anything after a second colon is ignored, and input without a colon
    // fails here.
    String[] serverParts = restServer.split(":");
    this.host = serverParts[0];
    this.port = Integer.parseInt(serverParts[1]);
  }

  public String getServer() {
    return "http://" + host + ":" + port;
  }

  public void setAccessible(boolean accessible) {
    this.accessible = accessible;
  }

  public boolean isAccessible() {
    return this.accessible;
  }

  @Override
  public String toString() {
    return getServer();
  }
}
