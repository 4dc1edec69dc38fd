/*
 * Offloads large column values of a PostgreSQL change event to OBS or HDFS and replaces them with
 * object references. A caller gets the qualifying columns from getLobColumns, then passes that map
 * to upload, which posts each value through ProcessLobData under a key built from the configured
 * pattern. Both methods read the event's op, before, after and source fields, and both return
 * empty maps unless the direct upload setting is OBS or HDFS in any letter case.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.common.lob.LobData;
import com.huawei.cdc.common.lob.ProcessLobData;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;

import io.debezium.connector.postgresql.connection.PostgresConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.kafka.connect.data.Field;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.data.Timestamp;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LobUpload {

	static final Logger log = LoggerFactory.getLogger(LobUpload.class);

	/**
	 * Reads JDBC column metadata for the event's source schema and table and maps each qualifying
	 * column name to its type name. Every bytea column qualifies, a varchar column only when
	 * isVarcharLobColumn accepts it, and other types never do. A metadata failure is rethrown by
	 * handleException as IllegalArgumentException, so an empty result means upload is off or no
	 * column qualified.
	 */
	public Map<String, String> getLobColumns(PostgresConnection jdbcConnection, ConnectorConfig config, Struct value, Struct key,Set<String> altPrimaryKeyCols) {
		Map<String, String> lobColumns = new HashMap<>();
		if (isLobUpload(config)) {
			Struct source = value.getStruct("source");
			try (ResultSet resultSet = jdbcConnection.connection().getMetaData().getColumns(null,
					source.getString("schema"), source.getString("table"), null)) {
				while (resultSet.next()) {
					String dataType = resultSet.getString("TYPE_NAME");
					if ("bytea".equals(dataType)) {
						String column = resultSet.getString("COLUMN_NAME");
						lobColumns.put(column, dataType);
					} else if ("varchar".equals(dataType)) {
						String column = resultSet.getString("COLUMN_NAME");
						if (isVarcharLobColumn(column, value, key,altPrimaryKeyCols)) {
							lobColumns.put(column, dataType);
						}
					}
				}
			} catch (SQLException e) {
				handleException(source, e);
			}

		}
		return lobColumns;
	}

	/**
	 * Accepts a varchar column only when it is not a key column and its value is longer than 64000
	 * bytes in the platform default charset. Key columns come from the key struct's schema, and
	 * altPrimaryKeyCols decides only when key is null. A null value rejects the column.
	 */
	private boolean isVarcharLobColumn(String column, Struct value, Struct key,Set<String> altPrimaryKeyCols) {

		if (key != null) {
			for (Field field : key.schema().fields()) {
				if (field.name().equals(column)) {
					return false;
				}
			}
		} else {
			if(altPrimaryKeyCols != null && altPrimaryKeyCols.contains(column)) {
				return false;
			}
		}

		byte[] bytes;
		// For op "d" the before image is measured, and every other op uses the after image.
		if (StringUtils.equals(value.getString("op"), "d")) {
			if (value.getStruct("before").getString(column) == null) {
				return false;
			}
			bytes = value.getStruct("before").getString(column).getBytes();
		} else {

			if (value.getStruct("after").getString(column) == null) {
				return false;
			}
			bytes = value.getStruct("after").getString(column).getBytes();
		}

		// For example, a 70000-byte value is offloaded, while one of exactly 64000 bytes stays
		// inline.
		return (bytes.length > 64000);
	}

	/**
	 * Returns column mapped to object key. A delete maps the column to null and uploads nothing. A
	 * column whose data is null or empty is left out of the result.
	 */
	public Map<String, String> upload(Map<String, String> lobColumns, Struct value, ConnectorConfig config, Struct primaryKeyStruct,
			LobData dataMap) {
		byte[] data;
		String column = null;
		Map<String, String> lobColumnInfo = new HashMap<>();
		if (isLobUpload(config)) {
			for (Map.Entry<String, String> entry : lobColumns.entrySet()) {
				// Reset for each entry so that a type other than bytea or varchar keeps an empty
				// array and fails the length check below.
				data = new byte[] {};
				if ("bytea".equals(entry.getValue())) {
					column = entry.getKey();
					if (StringUtils.equals(value.getString("op"), "d")) {
						lobColumnInfo.put(column, null);
						continue;
					}
					// bytea arrives as raw bytes, while the varchar branch converts the string
					// with the platform default charset.
					data = value.getStruct("after").getBytes(column);
				} else if ("varchar".equals(entry.getValue())) {
					column = entry.getKey();
					if (StringUtils.equals(value.getString("op"), "d")) {
						lobColumnInfo.put(column, null);
						continue;
					}
					data = value.getStruct("after").getString(column).getBytes();
				}
				if (column != null && data != null && data.length != 0) {
					String objectKey = getObjectKey(config, value, primaryKeyStruct, column);
					ProcessLobData processLobData = new ProcessLobData(config);
					processLobData.postLobData(column, data, objectKey, null);
					// The sinks read an OBS reference as "<bucket>#<object key>".
					lobColumnInfo.put(column, config.getLobDirectUpload().equalsIgnoreCase("OBS")
							? config.getObsBucket() + "#" + objectKey : objectKey);
					// After the post, the same bytes are boxed into a Byte array and recorded in
					// dataMap under the column name.
					dataMap.push(column, ArrayUtils.toObject(data));
				}
			}
		}
		return lobColumnInfo;
	}

	private boolean isLobUpload(ConnectorConfig config) {
		String lob = config.getLobDirectUpload();
		return (lob.equalsIgnoreCase("OBS") || lob.equalsIgnoreCase("HDFS"));
	}

	private void handleException(Struct source, SQLException e) {
		log.error("Error while connecting to PostgreSQL database to get column info on table {} ",
				source.getString("table"));
		throw new IllegalArgumentException(
				"Error while connecting to PostgreSQL database to get column info on table ", e);
	}

	/**
	 * Joins each field name with its value in schema order. Timestamp fields, required or
	 * optional, are formatted as yyyyMMddHHmmss in the JVM default time zone. For example, id=7
	 * and code="a-b:c" give "id7codeabc" once every hyphen and colon is stripped.
	 */
	private String getKeyValues(Struct struct) {
		StringBuilder valueBuilder = new StringBuilder();
		for (Field field : struct.schema().fields()) {
			valueBuilder.append(field.name());
			if (struct.get(field) != null && (field.schema().equals(Timestamp.SCHEMA)
					|| field.schema().equals(Timestamp.builder().optional().schema()))) {
				java.sql.Timestamp timestamp = new java.sql.Timestamp(((java.util.Date) struct.get(field)).getTime());
				valueBuilder.append(new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp));
			} else {
				valueBuilder.append(struct.get(field));
			}
		}
		return valueBuilder.toString().replace("-", "").replace(":", "");
	}

	/**
	 * Fills the OBS pattern when the setting is OBS and the HDFS pattern otherwise. For example,
	 * "$SCHEMANAME/$TABLENAME/$UNIQUE_$COLUMN" with schema public, table t, key id=7 and column
	 * doc yields "public/t/id7_doc".
	 */
	private String getObjectKey(ConnectorConfig config, Struct value, Struct keyStruct, String column) {
		String objectKey;
		Struct source = value.getStruct("source");
		if (config.getLobDirectUpload().equalsIgnoreCase("OBS")) {
			objectKey = config.getObsLobPattern();
		} else {
			objectKey = config.getHdfsLobPattern();
		}
		objectKey = objectKey.replace("$SCHEMANAME", source.getString("schema"));
		objectKey = objectKey.replace("$TABLENAME", source.getString("table"));
		objectKey = objectKey.replace("$LSN", String.valueOf(source.get("lsn")));
		// ts_ms is read as epoch milliseconds, so $CHANGETIME has second precision in the JVM
		// default time zone.
		objectKey = objectKey.replace("$CHANGETIME", new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new java.sql.Timestamp(((long) source.get("ts_ms")))));
		objectKey = objectKey.replace("$UNIQUE", getKeyValues(keyStruct));
		objectKey = objectKey.replace("$COLUMN", column);
		return objectKey;
	}

}
