package com.huawei.cdc.common.metadata.util;

import org.glassfish.jersey.internal.util.LazyUid;

/**
 * A class for generating unique ids.
 */
public class UniqueIdHelper {

  /**
   * This method can be called from anywhere and returns a new id on every
   * call.
   *
   * @return a new unique id
   */
  public static String getId() {
    // A new LazyUid per call, from Jersey's internal util package, so no state is shared between
    // calls.
    LazyUid uid = new LazyUid();
    return uid.value();

  }
}
