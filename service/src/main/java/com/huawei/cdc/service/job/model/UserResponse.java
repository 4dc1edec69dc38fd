package com.huawei.cdc.service.job.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base class supplying "create-user". The key is left out of the JSON when the user is null or
 * empty.
 */
public class UserResponse {

  private String createUser;

  /**
   * Returns value of user  of the job.
   *
   * @return value of the job user
   */
  @JsonInclude(JsonInclude.Include.NON_EMPTY)
  @JsonProperty("create-user")
  public String getCreateUser() {
    return createUser;
  }

  /**
   * To set String user of the job.
   */
  @JsonProperty("create-user")
  public void setCreateUser(String createUser) {
    this.createUser = createUser;
  }
}
