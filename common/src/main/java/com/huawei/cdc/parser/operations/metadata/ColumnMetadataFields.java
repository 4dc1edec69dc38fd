/*
 * Groups the flags and default that ColumnMetadata.toStruct copies out; the final package-private
 * fields are set once and read only within this package.
 */
package com.huawei.cdc.parser.operations.metadata;

/**
 * Key, nullability, uniqueness and default of one column.
 */
public class ColumnMetadataFields {
  final boolean isKey;
  final boolean isNullable;
  final boolean isUnique;
  final String defaultValue;

  public ColumnMetadataFields(boolean isKey, boolean isNullable, boolean isUnique, String defaultValue) {
    this.isKey = isKey;
    this.isNullable = isNullable;
    this.isUnique = isUnique;
    this.defaultValue = defaultValue;
  }
}
