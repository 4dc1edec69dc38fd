/*
 * Builds Kafka Connect DDL source records that describe the tables of one PostgreSQL schema. For
 * each table it reads key and unique constraints, builds column metadata into a CreateTable
 * operation, and pairs it with CREATE TABLE text produced by server-side plpgsql functions that it
 * installs first. It then emits one CreateIndex operation for each index, paired with that index's
 * definition. The fields constraintInfo, sql, ddlTopic and schemaName are written by processDDL
 * and its helpers and read by later helpers, so the helpers depend on the call order inside
 * processDDL. Records collect in a public queue, which processDDL returns.
 */
package com.huawei.cdc.connect.pgsql.processor;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.connect.pgsql.config.ConnectorConfig;
import com.huawei.cdc.parser.operations.Operation;
import com.huawei.cdc.parser.operations.ddl.CreateIndex;
import com.huawei.cdc.parser.operations.ddl.CreateTable;
import com.huawei.cdc.parser.operations.metadata.ColumnMetadata;
import com.huawei.cdc.parser.operations.metadata.ColumnMetadataFields;
import com.huawei.cdc.parser.operations.metadata.ConstraintMetadata;
import com.huawei.cdc.parser.operations.metadata.IndexMetadata;
import com.huawei.cdc.parser.operations.metadata.TableMetadata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.data.SchemaBuilder;
import org.apache.kafka.connect.data.Struct;
import org.apache.kafka.connect.source.SourceRecord;
import org.postgresql.jdbc.PgConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class is responsible for the table schema creation when DDL is enabled.
 * The table schema and index schema info is retrieved from Postgres DB and
 * DDLRecord is created.
 */

public class PgSchemaCreation {

	static final Logger log = LoggerFactory.getLogger(PgSchemaCreation.class);

	/**
	 * This queue is created once per instance and never cleared, so a second processDDL call
	 * appends to the records left by the first and returns the same queue object.
	 */
	public LinkedBlockingQueue<SourceRecord> ddlRecordQueue = new LinkedBlockingQueue<>();
	/**
	 * Maps column name to constraint type for the current table. Constraints that have no column
	 * are stored under the null key, which HashMap allows.
	 */
	Map<String, String> constraintInfo;
	/**
	 * Holds the CREATE TABLE text for the current table until processIndexSchema replaces it with
	 * each index's definition.
	 */
	String sql;
	private String ddlTopic;
	private String schemaName;

	/**
	 * Opens one connection and closes it in the finally block, including when a helper throws
	 * IllegalArgumentException part-way through the tables. On interruption it returns early with
	 * whatever records were already queued.
	 */
	public LinkedBlockingQueue<SourceRecord> processDDL(ConnectorConfig config, Set<String> qualifiedTables) {
		PgDbConnection pgDbConnection = new PgDbConnection(config);
		// The topic is the DDL constant and the connector name joined by an underscore.
		ddlTopic = CommonConfiguration.CDL_SCHEMA_DDL + "_" + config.getConnectorName();
		schemaName = config.getSchema();
		PgConnection connection = pgDbConnection.createConnection();
		try {
		// Must run before getSQLQuery, because get_ddl_t and the functions it calls are created
		// here; "create or replace" lets repeated runs overwrite them.
		processSQLQueryProcedures(connection);
		for (String table : qualifiedTables) {
			// A fresh map for each table, filled by processTableConstraints and read by
			// processTableSchema, so those two calls must stay in this order.
			constraintInfo = new HashMap<>();
			List<ConstraintMetadata> constraintMetadata = processTableConstraints(connection, table);
			Operation tableOperation = processTableSchema(connection, table, config, constraintMetadata);
			sql = getSQLQuery(table, connection, config.getSchema());
			try {
				if (tableOperation != null) {
					// The queue is unbounded, so put does not wait for space; it can still throw
					// InterruptedException.
					ddlRecordQueue.put(populateDDLRecord(tableOperation, config, table, sql));
				} else {
					log.warn("columnMetadataInfo has no results for {}", table);
				}

			} catch (InterruptedException e) {
				log.warn("Interrupted while inserting source record in linked blocking queue {}", e.getMessage());
				// Restores the interrupt flag that catching the exception cleared, so the caller
				// can still see it.
				Thread.currentThread().interrupt();
				return ddlRecordQueue;
			}

			// Null rather than empty when the table has no indexes, hence the null check below.
			List<String> tableIndexes = getTableIndexes(connection, table);
			if (tableIndexes != null) {
				for (String index : tableIndexes) {
					Operation indexOperation = processIndexSchema(connection, table, index, config);
					try {
						// At this point sql holds what processIndexSchema left in it: the index
						// definition of a matching row, or null when no row matched. In the null
						// case no record is queued for the index.
						if (sql != null) {
							ddlRecordQueue.put(populateDDLRecord(indexOperation, config, table, sql));
						}
					} catch (InterruptedException e) {
						log.warn("Interrupted while inserting source record in linked blocking queue {}",
								e.getMessage());
						Thread.currentThread().interrupt();
						return ddlRecordQueue;
					}
				}
			}
		}

		} finally {
			pgDbConnection.close();
		}
		return ddlRecordQueue;
	}

	/**
	 * Escapes a value for use inside a single-quoted SQL string literal.
	 */
	private static String quoteLiteral(String value) {
		// Doubles each single quote, so O'Brien becomes O''Brien and cannot close the surrounding
		// literal.
		return value.replace("'", "''");
	}

	/**
	 * Runs the query with the schema name bound to its one parameter. Closing the result set
	 * closes the statement.
	 */
	private static ResultSet executeInSchema(PgConnection connection, String query, String schema) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setString(1, schema);
		// Because the statement closes with its result set, the callers' try-with-resources on the
		// result set alone releases both.
		statement.closeOnCompletion();
		return statement.executeQuery();
	}

	/**
	 * Returns the get_ddl_t text for the table, or null when the query yields no rows. Rows are
	 * concatenated in order, although the function returns a single text value.
	 */
	private String getSQLQuery(String table, PgConnection connection, String schema) {
		StringBuilder sql = null;
		// Schema and table are inlined as escaped literals into the call of the function installed
		// by processSQLQueryProcedures.
		try (final ResultSet resultSet = connection.execSQLQuery(
				"select get_ddl_t as sql from get_ddl_t('$SCHEMA','$TABLE_NAME');\n".replace("$TABLE_NAME", quoteLiteral(table))
						.replace("$SCHEMA", quoteLiteral(schema)));) {
			// isBeforeFirst is false for an empty result, so sql stays null and null is returned.
			if (resultSet.isBeforeFirst()) {
				while (resultSet.next()) {
					sql = (sql == null ? new StringBuilder() : sql).append(resultSet.getString("sql"));
				}
			}
		} catch (SQLException e) {
			log.error("Error while getting sql query info from postgres", e);
			// Turns the checked SQLException into an unchecked one, which stops processDDL's loop;
			// its finally block still closes the connection.
			throw new IllegalArgumentException("Error while getting sql query info from postgres", e);
		}

		return sql == null ? null : sql.toString();
	}

	/**
	 * Installs three functions. get_ddl_t calls get_ddl_oid and get_ddl_idx_tbl, so those two are
	 * created first.
	 */
	private void processSQLQueryProcedures(PgConnection connection) {
		try {

			// Finds the table OID in the given schema.
			connection.execSQLUpdate(
					"create or replace function get_ddl_oid (_sn text , _tn text , _opt json default '{}') returns text as \n"
							+ "$$\n"
							+ "declare\n"
							+ " _oid text;\n"
							+ "begin\n"
							+ "  --********* QUERY **********\n"
							+ "  SELECT c.oid INTO _oid\n"
							+ "  FROM pg_catalog.pg_class c\n"
							+ "       LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n"
							+ "  WHERE c.relname = _tn\n"
							+ "    AND n.nspname = _sn\n"

							+ "  ;\n"
							+ "  return _oid;\n"
							+ "end;\n"
							+ "$$ language plpgsql\n"
							+ ";");
			// For each index of the table that backs a primary, unique or exclusion constraint,
			// appends an ALTER TABLE ONLY ... ADD CONSTRAINT statement built from the constraint
			// definition. Indexes without such a constraint add nothing, and the result stays null
			// when none qualify. Rows are ordered primary first, then unique, then by index name.
			connection.execSQLUpdate(
					"create or replace function get_ddl_idx_tbl (_sn text , _tn text , _opt json default '{}') returns text as \n"
							+ "$$\n"
							+ "declare\n"
							+ " _oid bigint;\n"
							+ " _rtn text;\n"
							+ " _seq text;\n"
							+ " _t text;\n"
							+ " _r record;\n"
							+ "begin\n"
							+ "  select get_ddl_oid(_sn,_tn,_opt)::bigint into _oid;\n"
							+ "  for _r in (\n"
							+ "  --********* QUERY **********\n"
							+ "  SELECT c2.relname, i.indisprimary, i.indisunique, i.indisclustered, i.indisvalid, pg_catalog.pg_get_indexdef(i.indexrelid, 0, true),\n"
							+ "    pg_catalog.pg_get_constraintdef(con.oid, true), contype, condeferrable, condeferred, c2.reltablespace\n"
							+ "    , conname\n"
							+ "  FROM pg_catalog.pg_class c, pg_catalog.pg_class c2, pg_catalog.pg_index i\n"
							+ "    LEFT JOIN pg_catalog.pg_constraint con ON (conrelid = i.indrelid AND conindid = i.indexrelid AND contype IN ('p','u','x'))\n"
							+ "  WHERE c.oid = _oid AND c.oid = i.indrelid AND i.indexrelid = c2.oid\n"
							+ "    --AND contype is null\n"
							+ "  ORDER BY i.indisprimary DESC, i.indisunique DESC, c2.relname\n"
							+ "  ) loop\n"
							+ "    if _r.contype is not null then\n"
							+ "      _rtn := concat(_rtn,format('ALTER TABLE ONLY %I ADD CONSTRAINT %I ',_tn,_r.conname),_r.pg_get_constraintdef,';',chr(10));\n"
							+ "    end if;\n"
							+ "  end loop;\n"
							+ "  \n"
							+ "  return _rtn;\n"
							+ "end;\n"
							+ "$$ language plpgsql\n"
							+ ";\n");
			// Renders one tab-indented line per live column (attnum > 0, not dropped) with its
			// type, a DEFAULT clause cut to 128 characters, and NOT NULL. The windowed string_agg
			// yields a growing prefix per column, so "order by 1 desc limit 1" keeps the longest,
			// which is the full list. For columns a and b, the rows "a…" and "a…,\nb…" give the
			// second. The result is a CREATE TABLE statement for schema.table followed by the
			// constraint statements.
			connection.execSQLUpdate(
					"create or replace function get_ddl_t(_sn text , _tn text , _opt json default '{}') returns text as \n"
							+ "$$\n"
							+ "declare\n"
							+ " _c bigint;\n"
							+ " _n int := 0;\n"
							+ " _columns text;\n"
							+ " _comments text;\n"
							+ " _table_comments text;\n"
							+ " _indices_ddl text;\n"
							+ " _rtn text := '';\n"
							+ " _oid text;\n"
							+ " _seq text;\n"
							+ "begin\n"
							+ "\tselect get_ddl_oid(_sn,_tn,_opt) into _oid;\n"
							+ "    select get_ddl_idx_tbl(_sn,_tn,_opt) into _indices_ddl;\n"
							+ "  -- 1. Get list of columns\n"
							+ "  SELECT concat(\n"
							+ "      chr(10)\n"
							+ "    , string_agg(\n"
							+ "      concat(\n"
							+ "        chr(9)\n"
							+ "        , format('%I',a.attname)\n"
							+ "        , ' '\n"
							+ "        , pg_catalog.format_type(a.atttypid, a.atttypmod)\n"
							+ "        , ' '\n"
							+ "        , (\n"
							+ "          SELECT concat('DEFAULT ',substring(pg_catalog.pg_get_expr(d.adbin, d.adrelid) for 128))\n"
							+ "          FROM pg_catalog.pg_attrdef d\n"
							+ "          WHERE d.adrelid = a.attrelid AND d.adnum = a.attnum AND a.atthasdef\n"
							+ "        )\n"
							+ "        , case when attnotnull then ' NOT NULL' end\n"
							+ "      )\n"
							+ "      , concat(',',chr(10))\n"
							+ "      ) over (order by attnum)\n"
							+ "    ) \n"
							+ "  into _columns,_comments\n"
							+ "  FROM pg_catalog.pg_attribute a\n"
							+ "  join pg_class c on c.oid = a.attrelid\n"
							+ "  join pg_namespace s on s.oid = c.relnamespace\n"
							+ "  WHERE a.attnum > 0 AND NOT a.attisdropped\n"
							+ "    AND nspname = _sn\n"
							+ "    and relname = _tn\n"
							+ "    order by 1 desc limit 1;\n"
							+ " \n"
							+ "  _rtn := concat(_rtn,chr(10),chr(10),chr(10),format('CREATE TABLE %I.%I (',_sn,_tn),_columns,chr(10), ');');\n"
							+ "  _rtn := concat(_rtn,(chr(10)||chr(10)||chr(10)||_indices_ddl));\n\n"
							+ "  return _rtn;\n"
							+ "end;\n"
							+ "$$ language plpgsql\n"
							+ ";");

		} catch (SQLException e) {
			log.error("Error while processing queries for auto schema ", e);
			throw new IllegalArgumentException("Error while processing queries for auto schema ", e);
		}
	}

	/**
	 * Builds a CreateIndex operation for one index. The query matches the index name only, and the
	 * Java loop then keeps rows whose table and index names both match. If no row matches, the
	 * index type, column list and sql all stay null.
	 */
	private Operation processIndexSchema(PgConnection connection, String table, String index, ConnectorConfig config) {
		String indexType = null;
		List<String> indexes = null;
		// Clears the shared field so that an earlier index's definition cannot be attached to this
		// index when no row matches.
		sql = null;
		try (final ResultSet indexMetadata = connection.execSQLQuery(("select\n    t.relname as table_name,\n"
				+ "    i.relname as index_name,\n    s.indexdef as sql,\n"
				+ "    am.amname as indextype,\n    array_to_string(array_agg(a.attname), ', ') as column_names\n"
				+ "from\n    pg_class t,\n    pg_class i,\n"
				+ "    pg_index ix,\n    pg_attribute a,\n"
				+ "    pg_indexes s,\n    pg_am am\nwhere\n"
				+ "    t.oid = ix.indrelid\n"
				+ "    and i.oid = ix.indexrelid\n"
				+ "    and am.oid= i.relam\n"
				+ "    and a.attrelid = t.oid\n"
				+ "    and a.attnum = ANY(ix.indkey)\n"
				+ "    and t.relkind = 'r'\n"
				+ "    and i.relname = '$INDEX_NAME'\n"
				+ "    and s.indexname = '$INDEX_NAME'\n"
				+ "group by\n"
				+ "    t.relname,i.relname,s.indexdef,am.amname\n"
				+ "order by\n    "
				+ "t.relname,i.relname,am.amname,s.indexdef;").replace("$INDEX_NAME", quoteLiteral(index)))) {
			if (indexMetadata.isBeforeFirst()) {
				while (indexMetadata.next()) {
					// Rows for a same-named index on a different table are ignored here.
					if (table.equals(indexMetadata.getString("table_name"))
							&& index.equals(indexMetadata.getString("index_name"))) {
						sql = indexMetadata.getString("sql");
						indexType = indexMetadata.getString("indextype");
						String columns = indexMetadata.getString("column_names");
						if (columns != null) {
							// The names are joined with ", " and split on ", ". For example, "a, b"
							// becomes ["a", "b"].
							indexes = new ArrayList<String>(Arrays.asList(columns.split(", ")));
						}
					}
				}
			}
		} catch (SQLException e) {
			log.error("Error while getting index information from postgres", e);
			throw new IllegalArgumentException("Error while getting index information from postgres", e);
		}

		return getCreateIndexOperation(config.getSchema(), index, table, indexType, indexes);
	}

	/**
	 * Matches indexes by table name within the configured schema. Returns null rather than an empty
	 * list when there are no rows.
	 */
	private List<String> getTableIndexes(PgConnection connection, String table) {
		List<String> indexList = null;
		// The table name is inlined as an escaped literal and the schema is bound as a parameter.
		// schemaName is the field set by processDDL, so this helper only works after that
		// assignment.
		try (final ResultSet index = executeInSchema(connection,
				"SELECT relname as indexlist\n  FROM pg_class\n WHERE oid IN (\n    SELECT indexrelid\n      FROM pg_index, pg_class\n     WHERE pg_class.relname='$TABLE_NAME'\n       AND pg_class.oid=pg_index.indrelid\n       AND pg_class.relnamespace=(SELECT oid FROM pg_namespace WHERE nspname=?)\n       );"
						.replace("$TABLE_NAME", quoteLiteral(table)), schemaName);) {
			if (index.isBeforeFirst()) {
				// The list is created only when at least one row exists, which gives the null
				// result for a table without indexes.
				indexList = new ArrayList<String>();
				while (index.next()) {
					indexList.add(index.getString("indexlist"));
				}
			}

		} catch (SQLException e) {
			log.error("Error while getting table indexes from postgres", e);
			throw new IllegalArgumentException("Error while getting table indexes from postgres", e);
		}
		return indexList;
	}

	/**
	 * Reads one row per constraint and column pair. It returns a list of ConstraintMetadata and
	 * also fills constraintInfo for processTableSchema. It returns null when the table has no
	 * constraints.
	 */
	private List<ConstraintMetadata> processTableConstraints(PgConnection connection, String table) {
		List<ConstraintMetadata> constraints = null;
		try (final ResultSet tableConstraints = executeInSchema(connection,
				"SELECT tc.constraint_name, tc.constraint_type,\n"
						+ "        kcu.column_name\n"
						+ "     FROM information_schema.table_constraints tc\n"
						+ "LEFT JOIN information_schema.key_column_usage kcu\n"
						+ "       ON tc.constraint_catalog = kcu.constraint_catalog\n"
						+ "      AND tc.constraint_schema = kcu.constraint_schema\n"
						+ "      AND tc.constraint_name = kcu.constraint_name\n"
						+ "WHERE tc.table_name = '$TABLE_NAME' AND tc.table_schema = ?;".replace("$TABLE_NAME", quoteLiteral(table)),
						schemaName);) {
			if (tableConstraints.isBeforeFirst()) {
				constraints = new ArrayList<>();
				while (tableConstraints.next()) {
					String name = tableConstraints.getString("constraint_name");
					String type = tableConstraints.getString("constraint_type");
					String columnName = tableConstraints.getString("column_name");
					// A CHECK constraint with no key column is skipped entirely: it is neither
					// listed nor recorded in constraintInfo.
					if (columnName == null && Objects.equals(type, "CHECK")) {
						// check constraint
						continue;
					}
					if (columnName != null) {
						// Each row makes its own entry, so a primary key over (a, b) yields two
						// entries with the same name, one for column [a] and one for [b].
						constraints.add(new ConstraintMetadata(name, type, null, Collections.singletonList(columnName)));
					} else {
						// constraint type is not key
						constraints.add(new ConstraintMetadata(name, type, null, null));
					}

					// A later row for the same column replaces the type stored for it, unless a
					// PRIMARY KEY is already stored for that column.
					if (!"PRIMARY KEY".equals(constraintInfo.get(columnName))) {
						constraintInfo.put(columnName, type);
					}
				}
			} else {
				// No rows leaves constraints null; processTableSchema accepts this and passes it
				// on to TableMetadata.
				log.debug("No Constraints for the table '{}'", table);
			}
		} catch (SQLException e) {
			log.error("Error while getting table constraints information from postgres", e);
			throw new IllegalArgumentException("Error while getting table constraints information from postgres", e);
		}
		return constraints;

	}

	/**
	 * Returns a CreateTable operation with one ColumnMetadata per column in ordinal order, or null
	 * when the query finds no columns. processDDL logs that case and queues no table record.
	 */
	private Operation processTableSchema(PgConnection connection, String table, ConnectorConfig config,
			List<ConstraintMetadata> constraintMetadata) {
		boolean isKey = false;
		boolean isUnique = false;
		List<ColumnMetadata> columns = new ArrayList<>();
		try (ResultSet columnMetadataInfo = executeInSchema(connection,
				"SELECT ordinal_position, column_name, data_type, column_default, is_nullable,"
						+ " character_maximum_length, numeric_precision, numeric_scale, udt_name FROM information_schema.columns"
						+ " WHERE table_name = '$TABLE_NAME' AND table_schema = ? ORDER BY ordinal_position;".replace("$TABLE_NAME", quoteLiteral(table)),
						config.getSchema());) {
			if (columnMetadataInfo.isBeforeFirst()) {
				while (columnMetadataInfo.next()) {
					// key flags apply to the current column only
					isKey = false;
					isUnique = false;
					int ordinalPosition = columnMetadataInfo.getInt("ordinal_position");
					String columnName = columnMetadataInfo.getString("column_name");
					String dataType = columnMetadataInfo.getString("data_type");
					String columnDefault = columnMetadataInfo.getString("column_default");
					boolean isNullable = columnMetadataInfo.getBoolean("is_nullable");
					// JDBC getInt returns 0 for SQL NULL, so non-character columns get length 0,
					// and non-numeric columns get precision and scale 0.
					int characterMaximumLength = columnMetadataInfo.getInt("character_maximum_length");
					int numericPrecision = columnMetadataInfo.getInt("numeric_precision");
					int numericScale = columnMetadataInfo.getInt("numeric_scale");
					// For user-defined types, the generic label is replaced by the type's own name
					// from udt_name.
					if (dataType.equals("USER-DEFINED")) {
						dataType = columnMetadataInfo.getString("udt_name");
					}
					// PRIMARY KEY sets both flags, UNIQUE sets only isUnique, and any other stored
					// type such as FOREIGN KEY leaves both false. For example, a column id with a
					// primary key gives key=true and unique=true.
					if (!constraintInfo.isEmpty() && constraintInfo.containsKey(columnName)) {
						String keyType = constraintInfo.get(columnName);
						if (keyType.equals("PRIMARY KEY")) {
							isKey = true;
							isUnique = true;
						} else if (keyType.equals("UNIQUE")) {
							isUnique = true;
						}
					}
					columns.add(new ColumnMetadata(columnName, numericPrecision, numericScale, characterMaximumLength,
							dataType, ordinalPosition, new ColumnMetadataFields(isKey, isNullable, isUnique, columnDefault)));
				}
			} else {
				log.warn("columnMetadataInfo has no results for {}", table);
				return null;
			}
		} catch (SQLException e) {
			log.error("Error while getting table definition information from postgres", e);
			throw new IllegalArgumentException("Error while getting table definition information from postgres", e);
		}

		return getCreateTableOperation(table, columns, constraintMetadata, config);
	}

	private Operation getCreateTableOperation(String table, List<ColumnMetadata> columns,
			List<ConstraintMetadata> constraints, ConnectorConfig config) {
		TableMetadata tableMetadata = new TableMetadata(table, columns, constraints);
		return new CreateTable(config.getSchema(), table, tableMetadata);
	}

	private Operation getCreateIndexOperation(String schema, String indexName, String tableName, String indexType,
			List<String> indexes) {
		IndexMetadata indexMetadata = new IndexMetadata(indexName, tableName, indexType, indexes);
		return new CreateIndex(schema, indexName, indexMetadata);
	}

	/**
	 * Wraps the operation's struct as the data field of an envelope that also carries the store,
	 * schema, table, operation and SQL text. Every DDL record uses the same constant partition and
	 * offset maps.
	 */
	private SourceRecord populateDDLRecord(Operation operation, ConnectorConfig config, String table, String sql) {
		Struct result = operation.toStruct();
		// The envelope schema is named schema.table.operation, for example "public.orders."
		// followed by the value of getOperation().
		Schema schema = SchemaBuilder.struct().name(config.getSchema() + "." + table + "." + operation.getOperation())
				.field("DATA_STORE", Schema.STRING_SCHEMA).field("SEG_OWNER", Schema.STRING_SCHEMA).field("TABLE_NAME", Schema.STRING_SCHEMA)
				.field("OPERATION", Schema.STRING_SCHEMA).field("SQL_REDO", Schema.STRING_SCHEMA)
				.field("data", result.schema()).build();
		Struct struct = new Struct(schema).put("DATA_STORE", "POSTGRESQL").put("SEG_OWNER", config.getSchema()).put("TABLE_NAME", table)
				.put("OPERATION", operation.getOperation()).put("SQL_REDO", sql).put("data", result);

		final Map<String, String> ddlSourcePartition = Collections.singletonMap("POSTGRESQL", "ddl");
		final Map<String, String> ddlSourceOffset = Collections.singletonMap("source-offset", "0");

		return new SourceRecord(ddlSourcePartition, ddlSourceOffset, this.ddlTopic, schema, struct);
	}
}
