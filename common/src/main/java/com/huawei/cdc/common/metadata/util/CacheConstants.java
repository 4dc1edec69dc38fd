/*
 * Fixed name prefixes for three caches, each ending in a hyphen so that an appended suffix stays
 * separated.
 */
package com.huawei.cdc.common.metadata.util;

public interface CacheConstants {
  String RECORDS_PREFIX = "cdc-records-";
  String TABLES_PREFIX = "cdc-tables-";
  String DATA_PREFIX = "cdc-data-";
}
