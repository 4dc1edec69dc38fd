/*
 * Reads column definitions of the captured tables from the Oracle data dictionary, turns them into
 * optional Kafka Connect schemas, and keeps them by table so a caller can get the definition for a
 * given SCN. loadTables and reloadTable both go through addVersion, which queries the dictionary
 * on the shared connection and appends a TableDetails to the table's TableSchema; getTableDetails
 * and isLatestPresent read those versions back. The query targets the ALL_ views, or for a
 * multitenant database the CDB_ views filtered by the configured PDB. Each column's type,
 * precision and scale choose its schema, and LOB and geometry types set flags on the table's
 * details.
 */
package com.huawei.cdc.connect.oracle.core;

import com.huawei.cdc.connect.oracle.config.ConnectorConfig;
import com.huawei.cdc.connect.oracle.logminer.processor.TableDetails;
import com.huawei.cdc.connect.oracle.logminer.processor.TableSchema;
import com.huawei.cdc.connect.oracle.logminer.util.OracleLogMinerSchema;
import com.huawei.cdc.connect.oracle.models.Column;

import io.debezium.data.VariableScaleDecimal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.errors.ConnectException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Column definitions of the captured tables, read from the data dictionary on the schema
 * connection. Each table keeps a TableSchema: the version loaded at start (startScn 0, so it
 * answers every SCN) and one more version per reload after a DDL.
 */
public class TableSchemaRepo {
    private static final Logger log = LoggerFactory.getLogger(TableSchemaRepo.class);

    /**
     * $VIEW becomes ALL_ or CDB_, $CONJOIN matches container ids across the three views, and
     * $CONFILTER adds a third bind parameter for the PDB name. PK_COLUMN and UQ_COLUMN are Y when
     * the column is in a primary or a unique constraint, and rows come in column order.
     */
    private static final String COLUMNS_QUERY = "SELECT col.COLUMN_NAME, col.DATA_TYPE, col.DATA_PRECISION, "
            + "col.DATA_SCALE, "
            + "CASE WHEN EXISTS (SELECT 1 FROM $VIEWCONSTRAINTS con, $VIEWCONS_COLUMNS cc "
            + "WHERE con.OWNER = cc.OWNER AND con.CONSTRAINT_NAME = cc.CONSTRAINT_NAME $CONJOIN"
            + "AND con.CONSTRAINT_TYPE = 'P' AND cc.OWNER = col.OWNER AND cc.TABLE_NAME = col.TABLE_NAME "
            + "AND cc.COLUMN_NAME = col.COLUMN_NAME) THEN 'Y' ELSE 'N' END PK_COLUMN, "
            + "CASE WHEN EXISTS (SELECT 1 FROM $VIEWCONSTRAINTS con, $VIEWCONS_COLUMNS cc "
            + "WHERE con.OWNER = cc.OWNER AND con.CONSTRAINT_NAME = cc.CONSTRAINT_NAME $CONJOIN"
            + "AND con.CONSTRAINT_TYPE = 'U' AND cc.OWNER = col.OWNER AND cc.TABLE_NAME = col.TABLE_NAME "
            + "AND cc.COLUMN_NAME = col.COLUMN_NAME) THEN 'Y' ELSE 'N' END UQ_COLUMN "
            + "FROM $VIEWTAB_COLUMNS col WHERE col.OWNER = ? AND col.TABLE_NAME = ? $CONFILTER"
            + "ORDER BY col.COLUMN_ID";

    private final ConnectorConfig config;
    /**
     * Used for dictionary queries only; this class never closes it.
     */
    private final Connection connection;
    /**
     * A concurrent map, so lookups need no lock while addVersion, which is synchronized, adds
     * entries.
     */
    private final Map<String, TableSchema> tableSchemas = new ConcurrentHashMap<>();

    public TableSchemaRepo(ConnectorConfig config, Connection connection) {
        this.config = config;
        this.connection = connection;
    }

    /**
     * Loads every table at startScn 0.
     */
    public void loadTables(Set<String> tables) {
        for (String table : tables) {
            // A table that cannot be read throws ConnectException, ending the loop and leaving
            // later tables unloaded.
            addVersion(0, table);
        }
    }

    /**
     * Reads the table again and adds the result as the version valid from scn onward.
     */
    public void reloadTable(long scn, String table) {
        // The new version is read from the dictionary as it is now, not as of scn.
        addVersion(scn, table);
    }

    /**
     * Returns null when the table was never loaded or no version covers scn.
     */
    public TableDetails getTableDetails(String table, long scn) {
        TableSchema tableSchema = tableSchemas.get(table);
        if (tableSchema == null) {
            return null;
        }
        // Which stored version applies to scn is decided by TableSchema.
        return tableSchema.getTableDetails(scn);
    }

    /**
     * Whether a version loaded at scn or later is present for the table.
     */
    public boolean isLatestPresent(long scn, String table) {
        TableSchema tableSchema = tableSchemas.get(table);
        // True when the table is loaded and getCurrentVersion() is at least scn, e.g. 500 against
        // scn 400 or 500 gives true and against 501 false.
        return tableSchema != null && tableSchema.getCurrentVersion() >= scn;
    }

    /**
     * Synchronized, so reads on the shared connection and appends to a table's versions do not
     * interleave between calls.
     */
    private synchronized void addVersion(long scn, String table) {
        TableDetails details;
        try {
            details = readTable(scn, table);
        } catch (SQLException e) {
            log.error("Error reading the columns of table {}", table, e);
            // Only the message goes into the ConnectException; the SQLException itself is logged
            // just above.
            throw new ConnectException("Error reading the columns of table " + table + ": " + e.getMessage());
        }
        // Versions are appended in call order; the first call for a table also creates its
        // TableSchema.
        tableSchemas.computeIfAbsent(table, t -> new TableSchema()).addTableDetails(details);
        log.info("Loaded table {} with {} columns at SCN {}", table, details.getColumns().size(), scn);
    }

    private TableDetails readTable(long scn, String table) throws SQLException {
        // The struct is named schema.table, e.g. HR.EMP for table EMP in schema HR.
        SchemaBuilder schemaBuilder = SchemaBuilder.struct().name(config.getSchema() + "." + table);
        // columns is keyed by name with no order; the struct keeps the dictionary's column order.
        Map<String, Column> columns = new HashMap<>();
        boolean lob = false;
        boolean spatial = false;
        try (PreparedStatement ps = connection.prepareStatement(getColumnsQuery())) {
            ps.setString(1, config.getSchema());
            ps.setString(2, table);
            // The PDB name fills the third placeholder, which only the CDB form of the query has.
            if (config.getMultitenant()) {
                ps.setString(3, config.getPdbName());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String name = rs.getString(OracleLogMinerSchema.COLUMN_NAME_FIELD);
                    // TIMESTAMP(6) WITH TIME ZONE is compared as TIMESTAMP WITH TIME ZONE.
                    String dataType = rs.getString(OracleLogMinerSchema.DATA_TYPE_FIELD)
                            .replaceAll("\\(\\d+\\)", "").trim();
                    Schema columnSchema = getColumnSchema(dataType,
                            rs.getString(OracleLogMinerSchema.DATA_PRECISION_FIELD),
                            rs.getString(OracleLogMinerSchema.DATA_SCALE_FIELD));
                    columns.put(name, new Column(dataType,
                            "Y".equals(rs.getString(OracleLogMinerSchema.PK_COLUMN_FIELD)),
                            "Y".equals(rs.getString(OracleLogMinerSchema.UQ_COLUMN_FIELD)), columnSchema));
                    schemaBuilder.field(name, columnSchema);
                    // Both flags stay true once any column sets them.
                    lob = lob || isLobType(dataType);
                    spatial = spatial || OracleLogMinerSchema.SDO_GEOMETRY_TYPE.equals(dataType);
                }
            }
        }
        // No rows means the table is missing or not visible to the user, so an empty TableDetails
        // is never stored.
        if (columns.isEmpty()) {
            throw new ConnectException("No columns of table " + table + " are visible in schema " + config.getSchema());
        }
        return new TableDetails(scn, schemaBuilder.build(), lob, spatial, columns);
    }

    private String getColumnsQuery() {
        boolean cdb = config.getMultitenant();
        // Replacing $VIEW also rewrites $VIEWCONSTRAINTS, $VIEWCONS_COLUMNS and $VIEWTAB_COLUMNS,
        // e.g. to CDB_CONSTRAINTS.
        return COLUMNS_QUERY
                .replace("$VIEW", cdb ? "CDB_" : "ALL_")
                .replace("$CONJOIN", cdb ? "AND con.CON_ID = cc.CON_ID AND cc.CON_ID = col.CON_ID " : "")
                .replace("$CONFILTER", cdb ? "AND col.CON_ID = (SELECT CON_ID FROM V$CONTAINERS WHERE NAME = ?) " : "");
    }

    /**
     * Tables with one of these types are handled by the LOB thread.
     */
    private static boolean isLobType(String dataType) {
        // SDO_GEOMETRY counts here too, so a spatial table is flagged as both LOB and spatial.
        return OracleLogMinerSchema.BLOB_TYPE.equals(dataType) || OracleLogMinerSchema.CLOB_TYPE.equals(dataType)
                || OracleLogMinerSchema.NCLOB_TYPE.equals(dataType)
                || OracleLogMinerSchema.LONG_RAW_TYPE.equals(dataType)
                || OracleLogMinerSchema.SDO_GEOMETRY_TYPE.equals(dataType);
    }

    /**
     * Every column schema is optional: an UPDATE image carries only the logged columns.
     */
    private Schema getColumnSchema(String dataType, String precision, String scale) {
        // Types are compared after the precision in parentheses was stripped, so TIMESTAMP(6)
        // reaches the timestamp case.
        switch (dataType) {
            case OracleLogMinerSchema.NUMBER_TYPE:
            case OracleLogMinerSchema.DEC_TYPE:
            case OracleLogMinerSchema.DECIMAL_TYPE:
            case OracleLogMinerSchema.NUMERIC_TYPE:
            case OracleLogMinerSchema.INTEGER_TYPE:
            case OracleLogMinerSchema.INT_TYPE:
            case OracleLogMinerSchema.SMALLINT_TYPE:
                return getNumberSchema(precision, scale);
            case OracleLogMinerSchema.FLOAT_TYPE:
            case OracleLogMinerSchema.DOUBLE_TYPE:
            case OracleLogMinerSchema.DOUBLE_PRECISION_TYPE:
            case OracleLogMinerSchema.REAL_TYPE:
            case "BINARY_FLOAT":
            case "BINARY_DOUBLE":
                // All binary and floating types become 64-bit floats.
                return Schema.OPTIONAL_FLOAT64_SCHEMA;
            case OracleLogMinerSchema.BLOB_TYPE:
            case OracleLogMinerSchema.CLOB_TYPE:
            case OracleLogMinerSchema.LONG_RAW_TYPE:
                // With direct upload the field holds the stored object's key instead of the bytes.
                return isLobUpload() ? Schema.OPTIONAL_STRING_SCHEMA : Schema.OPTIONAL_BYTES_SCHEMA;
            case OracleLogMinerSchema.RAW_TYPE:
                // RAW stays bytes even with direct upload.
                return Schema.OPTIONAL_BYTES_SCHEMA;
            case OracleLogMinerSchema.DATE_TYPE:
            case OracleLogMinerSchema.TIMESTAMP_TYPE:
            case OracleLogMinerSchema.TIMESTAMP_TZ_TYPE:
            case OracleLogMinerSchema.TIMESTAMP_LTZ_TYPE:
                // With the database time zone the value is kept as text with the zone appended.
                return config.isTimeZoneRequired() ? Schema.OPTIONAL_STRING_SCHEMA
                        : OracleLogMinerSchema.OPTIONAL_TIMESTAMP_SCHEMA;
            default:
                // Every other type, such as VARCHAR2, CHAR or SDO_GEOMETRY, is text.
                return Schema.OPTIONAL_STRING_SCHEMA;
        }
    }

    /**
     * Whole numbers that fit a Java integer type get that type; anything with a scale, or with no
     * declared precision, is a variable-scale decimal.
     */
    private static Schema getNumberSchema(String precision, String scale) {
        // No precision, as with plain NUMBER, or a positive scale, as with NUMBER(10,2), gives a
        // decimal; a precision with scale 0 or null goes on to the integer types.
        if (precision == null || (scale != null && Integer.parseInt(scale) > 0)) {
            return VariableScaleDecimal.optionalSchema();
        }
        // By digit count: NUMBER(2) gives INT8, NUMBER(4) INT16, NUMBER(9) INT32, NUMBER(18)
        // INT64, and NUMBER(19) or more a decimal, since 19 digits can exceed the long range.
        int digits = Integer.parseInt(precision);
        if (digits < 3) {
            return Schema.OPTIONAL_INT8_SCHEMA;
        } else if (digits < 5) {
            return Schema.OPTIONAL_INT16_SCHEMA;
        } else if (digits < 10) {
            return Schema.OPTIONAL_INT32_SCHEMA;
        } else if (digits < 19) {
            return Schema.OPTIONAL_INT64_SCHEMA;
        }
        return VariableScaleDecimal.optionalSchema();
    }

    private boolean isLobUpload() {
        // Compared ignoring case, so obs and OBS both turn on direct upload; null or any other
        // value keeps LOBs as bytes.
        String upload = config.getLobDirectUpload();
        return OracleLogMinerSchema.LOB_UPLOAD_OBS.equalsIgnoreCase(upload)
                || OracleLogMinerSchema.LOB_UPLOAD_HDFS.equalsIgnoreCase(upload);
    }
}
