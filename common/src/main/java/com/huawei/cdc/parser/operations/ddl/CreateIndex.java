/*
 * Carries a parsed CREATE INDEX. The constructor takes the associated table from the index
 * metadata, and toStruct nests that metadata's own struct under INDEX_METADATA, so the indexed
 * table appears in the struct only inside it.
 */
package com.huawei.cdc.parser.operations.ddl;

import com.huawei.cdc.parser.operations.metadata.IndexMetadata;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

/**
 * CREATE INDEX: the name is the index, the associated table the indexed table.
 */
public class CreateIndex extends DDLOperation {
  private static final Schema CREATE_INDEX_SCHEMA = SchemaBuilder.struct().name("createIndex")
      .field("SCHEMA", Schema.OPTIONAL_STRING_SCHEMA)
      .field("NAME", Schema.OPTIONAL_STRING_SCHEMA)
      .field("INDEX_METADATA", IndexMetadata.SCHEMA)
      .build();

  public IndexMetadata indexMetadata;

  /**
   * indexMetadata must not be null, because its table name is read here before the field is set.
   */
  public CreateIndex(String schema, String index, IndexMetadata indexMetadata) {
    super("CREATE_INDEX", schema, index, indexMetadata.getTableName());
    this.indexMetadata = indexMetadata;
  }

  @Override
  public Struct toStruct() {
    return new Struct(CREATE_INDEX_SCHEMA).put("SCHEMA", schema).put("NAME", name)
        .put("INDEX_METADATA", indexMetadata.toStruct());
  }
}
