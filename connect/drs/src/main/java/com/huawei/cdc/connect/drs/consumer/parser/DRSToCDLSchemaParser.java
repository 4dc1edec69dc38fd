/*
 * Turns DRS change messages, held as maps with keys such as "database", "sql", "es", "type",
 * "data", "old", "pkNames" and "mysqlType", into Kafka Connect structs laid out as CDL messages.
 * The DDL path cleans the SQL text, qualifies the table name with the owner, and wraps the struct
 * supplied by the DDL operation. The DML path builds the after image, then the before image, then
 * a "unique" struct copied from one of them, and wraps all three in an envelope. Column types from
 * "mysqlType" pass through one switch to choose a field schema and through a parallel switch to
 * convert the text value. No state is kept between calls; every call builds fresh schemas.
 */
package com.huawei.cdc.connect.drs.consumer.parser;

import com.huawei.cdc.connect.drs.consumer.util.SchemaConst;
import com.huawei.cdc.parser.operations.ddl.DDLOperation;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;

@SuppressWarnings("deprecation")
public class DRSToCDLSchemaParser {
	
	/**
	 * The value under "es" must be a boxed Long, since the cast unboxes it; it is read as epoch
	 * milliseconds for the timestamp.
	 */
	public Struct getCDLDDLMessageStruct(Map<String, Object> drsDDLMessage, String datastoreType, String tableName, DDLOperation ddlOperation) {
		String segOwner = (String)drsDDLMessage.get("database");
		String drsSql = (String)drsDDLMessage.get("sql");

		// Cleaning runs before qualifying so that a name written as `db1`.`t1` reads as db1.t1 and
		// counts as already qualified.
		drsSql = processSql(drsSql);

		Struct ddlStruct = ddlOperation.toStruct();
		drsSql = appendSchemaAndTableName(drsSql,segOwner, tableName);

		// The envelope schema takes its "data" field from the DDL struct's own schema, so that
		// struct fits the field when it is put.
		Schema cdlDDLMessageSchema = getCDLDDLMessageSchema(ddlStruct, segOwner, tableName);
		return 
				new Struct(cdlDDLMessageSchema)
				.put("DATA_STORE", datastoreType.toUpperCase(Locale.ENGLISH))
				.put("SEG_OWNER", segOwner)
				.put("OBJECT_NAME", tableName)
				.put("SQL_REDO", drsSql)
				.put("TIMESTAMP", new Timestamp((long)drsDDLMessage.get("es")))
				.put("OPERATION", ddlOperation.getOperation())
				.put("transaction", getTransactionStruct())
				.put("data", ddlStruct);
				
	}
	
	/**
	 * Used to append the schema and tablename
	 */
	private String appendSchemaAndTableName(String drsSql, String segOwner, String tableName) {
		if(!drsSql.toLowerCase(Locale.ENGLISH).contains((segOwner+"."+tableName).toLowerCase(Locale.ENGLISH))) {
			// Only the first case-insensitive whole-word match is prefixed, and only when the qualified
			// form is absent in any letter case.
			// For example, owner db1, table t1: "ALTER TABLE t1 ADD c INT" becomes "ALTER TABLE
			// db1.t1 ADD c INT".
			drsSql = drsSql.replaceFirst("(?i)(?<![\\w$])"+Pattern.quote(tableName)+"(?![\\w$])",
					Matcher.quoteReplacement(segOwner+"."+tableName));
		}
		return drsSql;
	}
	
	public Map<String, Struct> getCDLDMLMessageStruct(Map<String, Object> drsDMLMessage, String datastoreType, String tableName, String heartbeatIdentifier) {
		String operationType = (String)drsDMLMessage.get("type");
		String segOwner = (String)drsDMLMessage.get("database");
		Struct dataStruct = getDataStruct(operationType, drsDMLMessage);
		// Both images must exist before the unique struct is built, because it copies its values
		// from one of them.
		Struct beforeDataStruct = getBeforeDataStruct(operationType, drsDMLMessage);
		Struct uniqueDataStruct = getUniqueDataStruct(operationType, drsDMLMessage, dataStruct, beforeDataStruct);
		Schema cdlDMLMessageSchema = getCDLDMLMessageSchema(dataStruct, beforeDataStruct, uniqueDataStruct, segOwner, tableName, heartbeatIdentifier);
		// Every envelope field except LOB_COLUMNS and the heartbeat field is required, so a null
		// owner, table name or type makes put throw.
		Struct cdlDMLMessageStruct = new Struct(cdlDMLMessageSchema)
			.put("DATA_STORE", datastoreType.toUpperCase(Locale.ENGLISH))
			.put("SEG_OWNER", segOwner)
			.put("TABLE_NAME", tableName)
			.put("TIMESTAMP", new Timestamp((long)drsDMLMessage.get("es")))
			.put("OPERATION", operationType)
			.put("LOB_COLUMNS", "")
			.put("transaction", getTransactionStruct())
			.put("unique", uniqueDataStruct)
			.put("data", dataStruct)
			.put("before", beforeDataStruct);

			// This field exists in the schema only when the identifier is non-null; putting it
			// otherwise would throw, so both places test the same condition.
			if(heartbeatIdentifier != null) {
				cdlDMLMessageStruct.put("HEARTBEAT_IDENTIFIER", heartbeatIdentifier);
			}
		// Callers get both images separately; "dataStruct" is null for DELETE and
		// "beforeDataStruct" is null for INSERT.
		Map<String, Struct> cdlDMLMessageStructMap = new HashMap<>();
		cdlDMLMessageStructMap.put("dataStruct",dataStruct);
		cdlDMLMessageStructMap.put("beforeDataStruct",beforeDataStruct);
		cdlDMLMessageStructMap.put("cdlDMLMessageStruct",cdlDMLMessageStruct);
		return cdlDMLMessageStructMap;
	}	
	
	
	private String processSql(String originalSql) {
		originalSql = originalSql.replace("`", "");
		// The alternation also matches double-quoted text, which is kept as it is; comments are
		// replaced by a space.
		String commentRegularExpression = "//.*|(\"(?:\\\\[^\"]|\\\\\"|.)*?\")|(?s)/\\*.*?\\*/";
		return Pattern.compile(commentRegularExpression).matcher(originalSql)
				.replaceAll(m -> m.group(1) != null ? Matcher.quoteReplacement(m.group(1)) : " ").trim();
	}
	
	/**
	 * The schema has no fields. Each call builds a new one, but they compare equal, so the struct
	 * passes the envelope's "transaction" field check.
	 */
	private Struct getTransactionStruct() {
		Schema transactionSchema = SchemaBuilder.struct().name("transaction").build();
		return new Struct(transactionSchema);
	}
		
	/**
	 * The schema covers every column in "mysqlType", while values are put only for columns present
	 * in the row. Columns left out stay null, which every field allows because it is optional.
	 */
	private Struct getDataStruct(String operationType, Map<String, Object> drsDMLMessage) {
		if("DELETE".equalsIgnoreCase(operationType)) { //don't store after values for DELETE operation
			return null;
		}
		LinkedHashMap<String,String> drsTableSchema = (LinkedHashMap<String, String>) drsDMLMessage.get("mysqlType");
		List<LinkedHashMap<String,String>> data = (List<LinkedHashMap<String,String>>) drsDMLMessage.get("data");
		LinkedHashMap<String,String> drsColumnDataMap = data.get(0); /* only the first record is used */

		SchemaBuilder dataSchemaBuilder = SchemaBuilder.struct().name("data").optional();
		Schema dataSchema = getDataSchema(dataSchemaBuilder, drsTableSchema);
		Struct dataStruct = new Struct(dataSchema);
		for (Map.Entry<String,String> drsColumnData : drsColumnDataMap.entrySet()) {
			// Each column in the row must also appear in "mysqlType". An unknown column has no
			// type to switch on and no field to receive its value.
			dataStruct.put(drsColumnData.getKey(), getColumnValueForGivenDataType(drsTableSchema.get(drsColumnData.getKey()), drsColumnData.getValue()));
		}
		return dataStruct;
	}
	
	private Struct getBeforeDataStruct(String operationType, Map<String, Object> drsDMLMessage) {
		// Only INSERT returns null. DELETE and UPDATE both need an "old" list with at least one
		// row.
		if("INSERT".equalsIgnoreCase(operationType)) { //don't add before for INSERT operation
			return null;
		}
		
		LinkedHashMap<String,String> drsTableSchema = (LinkedHashMap<String, String>) drsDMLMessage.get("mysqlType");
		List<LinkedHashMap<String,String>> beforeData = (List<LinkedHashMap<String,String>>) drsDMLMessage.get("old");
		LinkedHashMap<String,String> drsColumnBeforeDataMap = beforeData.get(0); /* only the first record is used */

		SchemaBuilder beforeDataSchemaBuilder = SchemaBuilder.struct().name("before").optional();
		Schema beforeDataSchema = getDataSchema(beforeDataSchemaBuilder, drsTableSchema);
		Struct beforeDataStruct = new Struct(beforeDataSchema);
		for (Map.Entry<String,String> drsColumnBeforeData : drsColumnBeforeDataMap.entrySet()) {
			beforeDataStruct.put(drsColumnBeforeData.getKey(), getColumnValueForGivenDataType(drsTableSchema.get(drsColumnBeforeData.getKey()), drsColumnBeforeData.getValue()));
		}
		return beforeDataStruct;
	}
	
	/**
	 * With "pkNames", the struct holds only those columns. Without it, the struct holds every
	 * column. Values come from the before image for DELETE and from the after image otherwise. The
	 * image used is never null here, because DELETE always has a before image and every other type
	 * has an after image.
	 */
	private Struct getUniqueDataStruct(String operationType, Map<String, Object> drsDMLMessage, Struct dataStruct, Struct beforeDataStruct) {
		LinkedHashMap<String,String> drsTableSchema = (LinkedHashMap<String, String>) drsDMLMessage.get("mysqlType");
		List<String> uniqueData = (List<String>) drsDMLMessage.get("pkNames");

		SchemaBuilder uniqueDataSchemaBuilder = SchemaBuilder.struct().name("unique").optional();
		Struct uniqueDataStruct;
		if (uniqueData != null) {
			// Each key name must be a column in "mysqlType" and in the chosen image. Otherwise the
			// type lookup or Struct.get fails.
			Schema uniqueDataSchema = getUniqueDataSchema(uniqueDataSchemaBuilder, drsTableSchema, uniqueData);
			uniqueDataStruct = new Struct(uniqueDataSchema);
			
			if("DELETE".equals(operationType.toUpperCase())) {
				for (String drsUniqueColumnName : uniqueData) {
					uniqueDataStruct.put(drsUniqueColumnName, beforeDataStruct.get(drsUniqueColumnName));
				}
			}
			else {
				for (String drsUniqueColumnName : uniqueData) {
					uniqueDataStruct.put(drsUniqueColumnName, dataStruct.get(drsUniqueColumnName));
				}
			}
		}
		else {
			// This is the same full-table schema as the images, so every field copied below exists
			// in both.
			Schema uniqueDataSchema = getDataSchema(uniqueDataSchemaBuilder, drsTableSchema);
			uniqueDataStruct = new Struct(uniqueDataSchema);
			
			if("DELETE".equals(operationType.toUpperCase())) {
				for (Field field: beforeDataStruct.schema().fields()) {
					uniqueDataStruct.put(field.name(), beforeDataStruct.get(field.name()));
				}
			}
			else {
				for (Field field: dataStruct.schema().fields()) {
					uniqueDataStruct.put(field.name(), dataStruct.get(field.name()));
				}
			}
		}
		
		return uniqueDataStruct;
	}
	
	private Schema getCDLDDLMessageSchema(Struct ddlStruct, String segOwner, String tableName) {
		// All fields use required schemas, so a null owner, table name or SQL text makes the later
		// put throw.
		SchemaBuilder schemaBuilder = SchemaBuilder.struct().name(segOwner+"."+tableName)
				.field("DATA_STORE", Schema.STRING_SCHEMA)
				.field("SEG_OWNER", Schema.STRING_SCHEMA)
				.field("OBJECT_NAME", Schema.STRING_SCHEMA)
				.field("SQL_REDO", Schema.STRING_SCHEMA)
				.field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA)
				.field("OPERATION", Schema.STRING_SCHEMA)
				.field("transaction", getTransactionStruct().schema())
				.field("data", ddlStruct.schema());
		return schemaBuilder.build();
	}
	
	private Schema getCDLDMLMessageSchema(Struct dataStruct, Struct beforeStruct, Struct uniqueDataStruct, String segOwner, String tableName, String heartbeatIdentifier) {
		SchemaBuilder cdlDMLSchemaBuilder = SchemaBuilder.struct().name(segOwner+"."+tableName)
				.field("DATA_STORE", Schema.STRING_SCHEMA)
				.field("SEG_OWNER", Schema.STRING_SCHEMA)
				.field("TABLE_NAME", Schema.STRING_SCHEMA)
				.field("TIMESTAMP", org.apache.kafka.connect.data.Timestamp.SCHEMA)
				.field("OPERATION", Schema.STRING_SCHEMA)
				.field("LOB_COLUMNS", Schema.OPTIONAL_STRING_SCHEMA)
				.field("transaction", getTransactionStruct().schema())
				.field("unique", uniqueDataStruct.schema())
				.field("data", dataStruct == null ? SchemaConst.EMPTY_SCHEMA : dataStruct.schema())
				.field("before", beforeStruct == null ? SchemaConst.EMPTY_SCHEMA : beforeStruct.schema());
			if(heartbeatIdentifier != null) {
			    cdlDMLSchemaBuilder.field("HEARTBEAT_IDENTIFIER", Schema.OPTIONAL_STRING_SCHEMA);
			}
		return cdlDMLSchemaBuilder.build();
	}
	
	/**
	 * Fields follow the iteration order of "mysqlType"; its values arrive as a LinkedHashMap, so
	 * that order is the message's column order.
	 */
	private Schema getDataSchema(SchemaBuilder dataSchemaBuilder, Map<String,String> drsTableSchema) {

		// Both callers pass true, so every column field is optional and can hold an SQL NULL.
		Boolean nullable = true;
		Schema columnSchema = null;
		for (Map.Entry<String,String> drsColumnSchema : drsTableSchema.entrySet()) {
			String dataType = drsColumnSchema.getValue();
			columnSchema = columnSchemaInDataTypeContext(dataType, nullable);
			dataSchemaBuilder.field(drsColumnSchema.getKey(), columnSchema);
		}
		dataSchemaBuilder.build();
		return dataSchemaBuilder.schema();
	}
	
	private Schema getUniqueDataSchema(SchemaBuilder uniqueDataSchemaBuilder, Map<String, String> drsTableSchema, List<String> uniqueData) {
		Boolean nullable = true;
		for (String drsUniqueColumnName : uniqueData) {
			String dataType = drsTableSchema.get(drsUniqueColumnName);
			Schema columnSchema = columnSchemaInDataTypeContext(dataType, nullable);
			uniqueDataSchemaBuilder.field(drsUniqueColumnName, columnSchema);
		}
		uniqueDataSchemaBuilder.build();
		return uniqueDataSchemaBuilder.schema();
	}

	/**
	 * The type name is upper-cased in the English locale, so "varchar" and "VARCHAR" both give an
	 * optional string. Any unlisted type, such as "JSON", also becomes a string. A null type
	 * throws. Any case moved here must move the same way in getColumnValueForGivenDataType, or the
	 * converted value won't match its field.
	 */
	private Schema columnSchemaInDataTypeContext(String dataType, Boolean nullable) {
		Schema columnSchema = null;
		switch(dataType.toUpperCase(Locale.ENGLISH)) {
			case "BIT":
			case "INT":
				columnSchema = nullable ? Schema.OPTIONAL_INT64_SCHEMA : Schema.INT64_SCHEMA;
				break;
			case "FLOAT":
			case "DOUBLE":
			case "DECIMAL":
				columnSchema = nullable ? Schema.OPTIONAL_FLOAT64_SCHEMA : Schema.FLOAT64_SCHEMA;
				break;
			case "BINARY":
			case "VARBINARY":
			case "TEXT":
			case "CHAR":
			case "VARCHAR":
				columnSchema = nullable ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA;
				break;				
			case "CLOB":
			case "BLOB":
				columnSchema = getColumnSchemaForBlobDataType(nullable);
				break;
			case "DATE":
			case "TIME":
			case "DATETIME":
			case "TIMESTAMP":
				columnSchema = getColumnSchemaForDateDataType(nullable);
				break;
			default: columnSchema = nullable ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA; //for all other unknown datatypes
		}
		
		return columnSchema;
	}
	
	private Schema getColumnSchemaForBlobDataType(Boolean nullable) {
		Schema columnSchema = nullable ? Schema.OPTIONAL_STRING_SCHEMA : Schema.STRING_SCHEMA;
		return columnSchema;
	}
		
	private Schema getColumnSchemaForDateDataType(Boolean nullable) {
		Schema columnSchema = nullable ? SchemaConst.OPTIONAL_TIMESTAMP_SCHEMA : SchemaConst.TIMESTAMP_SCHEMA;
		return columnSchema;
	}
	
	/**
	 * Converts text to the Java type that columnSchemaInDataTypeContext chose for the same type.
	 * For example, INT "42" gives Long 42 and DECIMAL "12.50" gives Double 12.5.
	 */
	private Object getColumnValueForGivenDataType(String columnDataType, String columnValue) {
		Object value = null;
		if (columnValue == null) { // SQL NULL maps to an empty optional field
			return value;
		}
		
		switch(columnDataType.toUpperCase(Locale.ENGLISH)) {
			case "BIT":
			case "INT":
				// Text with a decimal point, such as "1.5", or outside the long range throws
				// NumberFormatException.
				value = Long.valueOf(columnValue);
				break;
			case "FLOAT":
			case "DOUBLE":
			case "DECIMAL":
				value = Double.valueOf(columnValue);
				break;
			case "BINARY":
			case "VARBINARY":
			case "TEXT":
			case "CHAR":
			case "VARCHAR":
				value = columnValue;
				break;				
			case "CLOB":
			case "BLOB":
				value = columnValue;
				break;
			case "DATE":
			case "TIME":
			case "DATETIME":
			case "TIMESTAMP":
				// The text must be whole epoch milliseconds. For example, "1000" gives one second
				// after the epoch, while formatted date text throws NumberFormatException.
				value = new Timestamp(Long.parseLong(columnValue));
				break;
			default: value = columnValue; //for all other unknown datatypes
		}
		
		return value;
	}
}
