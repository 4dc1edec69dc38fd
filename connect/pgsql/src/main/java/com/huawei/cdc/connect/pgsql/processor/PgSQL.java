/*
 * Holds SQL text for reading PostgreSQL catalog data and for rebuilding table DDL. Callers fill
 * $SCHEMA, $TABLE_NAME and $INDEX_NAME by string replacement and bind any ? through JDBC. Three
 * constants create PL/pgSQL functions that call one another: get_ddl_t uses get_ddl_idx_tbl, and
 * both use get_ddl_oid. All three must therefore exist before GET_TABLE_SQL_QUERY runs.
 */
package com.huawei.cdc.connect.pgsql.processor;

public class PgSQL {

    /**
     * Returns one row holding the server's TimeZone setting.
     */
    public static final String TIMEZONE_QUERY = "show timezone";

    /**
     * UNION also removes duplicates. The first branch returns each parent and child pair known to
     * pg_inherits whose parent lies in the schema bound to the parameter. The second branch pairs each ordinary
     * table (relkind 'r') that is not itself a partition with its own name.
     */
    public static final String TABLE_PARTITION_LIST = "SELECT distinct parent.relname AS tablename,\n" +
            " child.relname AS partitionname\n" +
            "FROM pg_inherits\n" +
            "JOIN pg_class parent ON pg_inherits.inhparent = parent.oid \n" +
            "JOIN pg_class child ON pg_inherits.inhrelid = child.oid \n" +
            "JOIN pg_namespace ns ON parent.relnamespace = ns.oid WHERE ns.nspname = ? union select relname, relname from pg_class where relname in \n" +
            "(SELECT tablename FROM pg_catalog.pg_tables where schemaname = '$SCHEMA') and relkind = 'r'and relispartition != true";

    /**
     * Matches on table_name alone, so columns of same-named tables in other schemas come back in
     * the same result. udt_name gives the internal type name, such as int4 for integer.
     */
    public static final String TABLE_METADATA_INFO = "SELECT ordinal_position, column_name, data_type, column_default, is_nullable, "
            + "character_maximum_length, "
            + "numeric_precision, numeric_scale, udt_name FROM information_schema.columns WHERE table_name = '$TABLE_NAME' ORDER BY ordinal_position;";


    /**
     * Yields one row per constraint and key column, so a two-column primary key gives two rows.
     * The LEFT JOIN keeps constraints with no key columns, such as CHECK, with a null column_name.
     */
    public static final String TABLE_CONSTRAINT = "SELECT tc.constraint_name, tc.constraint_type,\n" +
            "        kcu.column_name\n" +
            "     FROM information_schema.table_constraints tc\n" +
            "LEFT JOIN information_schema.key_column_usage kcu\n" +
            "       ON tc.constraint_catalog = kcu.constraint_catalog\n" +
            "      AND tc.constraint_schema = kcu.constraint_schema\n" +
            "      AND tc.constraint_name = kcu.constraint_name\n" +
            "WHERE tc.table_name = '$TABLE_NAME';";

    /**
     * Lists the names of the indexes whose indrelid is a relation named $TABLE_NAME.
     */
    public static final String TABLE_INDEX_LIST = "SELECT relname as indexlist\n" +
            "  FROM pg_class\n" +
            " WHERE oid IN (\n" +
            "    SELECT indexrelid\n" +
            "      FROM pg_index, pg_class\n" +
            "     WHERE pg_class.relname='$TABLE_NAME'\n" +
            "       AND pg_class.oid=pg_index.indrelid\n" +
            "       );";

    /**
     * Returns one row per index of an ordinary table, with its definition, access method name and
     * indexed column names joined by ", ". An expression entry in indkey matches no attribute and
     * adds no name, and array_agg has no ORDER BY, so the order of the list is not tied to key
     * order.
     */
    public static final String INDEX_METADATA = "select\n" +
            "    t.relname as table_name,\n" +
            "    i.relname as index_name,\n" +
            "    s.indexdef as sql,\n" +
            "    am.amname as indextype,\n" +
            "    array_to_string(array_agg(a.attname), ', ') as column_names\n" +
            "from\n" +
            "    pg_class t,\n" +
            "    pg_class i,\n" +
            "    pg_index ix,\n" +
            "    pg_attribute a,\n" +
            "    pg_indexes s,\n" +
            "    pg_am am\n" +
            "where\n" +
            "    t.oid = ix.indrelid\n" +
            "    and i.oid = ix.indexrelid\n" +
            "    and am.oid= i.relam\n" +
            "    and a.attrelid = t.oid\n" +
            "    and a.attnum = ANY(ix.indkey)\n" +
            "    and t.relkind = 'r'\n" +
            "    and i.relname = '$INDEX_NAME'\n" +
            "    and s.indexname = '$INDEX_NAME'\n"+
            "group by\n" +
            "    t.relname,i.relname,s.indexdef,am.amname\n" +
            "order by\n" +
            "    t.relname,i.relname,am.amname,s.indexdef;";

    /**
     * Returns the table's oid as text, or null when no relation of that name in schema _sn is
     * visible on the current search_path.
     */
    public static final String GET_DDL_OID_PROCEDURE = "create or replace function get_ddl_oid (_sn text , _tn text , _opt json default '{}') returns text as \n" +
            "$$\n" +
            "declare\n" +
            " _oid text;\n" +
            "begin\n" +
            "  --********* QUERY **********\n" +
            "  SELECT c.oid INTO _oid\n" +
            "  FROM pg_catalog.pg_class c\n" +
            "       LEFT JOIN pg_catalog.pg_namespace n ON n.oid = c.relnamespace\n" +
            "  WHERE c.relname = _tn\n" +
            "    AND n.nspname = _sn\n" +
            "    AND pg_catalog.pg_table_is_visible(c.oid)\n" +
            "  ;\n" +
            "  return _oid;\n" +
            "end;\n" +
            "$$ language plpgsql\n" +
            ";";

    /**
     * Emits an ALTER TABLE ONLY ... ADD CONSTRAINT statement, ending with a semicolon and newline,
     * for each index backed by a primary key, unique or exclusion constraint. Order is primary
     * first, then unique, then index name, and indexes with no such constraint add nothing. concat
     * skips nulls, so appending to the initially null _rtn works, and the result stays null when
     * no constraint exists.
     */
    public static final String GET_DDL_INDEX_PROCEDURE ="create or replace function get_ddl_idx_tbl (_sn text , _tn text , _opt json default '{}') returns text as \n" +
            "$$\n" +
            "declare\n" +
            " _oid bigint;\n" +
            " _rtn text;\n" +
            " _seq text;\n" +
            " _t text;\n" +
            " _r record;\n" +
            "begin\n" +
            "  select get_ddl_oid(_sn,_tn,_opt)::bigint into _oid;\n" +
            "  for _r in (\n" +
            "  --********* QUERY **********\n" +
            "  SELECT c2.relname, i.indisprimary, i.indisunique, i.indisclustered, i.indisvalid, pg_catalog.pg_get_indexdef(i.indexrelid, 0, true),\n" +
            "    pg_catalog.pg_get_constraintdef(con.oid, true), contype, condeferrable, condeferred, c2.reltablespace\n" +
            "    , conname\n" +
            "  FROM pg_catalog.pg_class c, pg_catalog.pg_class c2, pg_catalog.pg_index i\n" +
            "    LEFT JOIN pg_catalog.pg_constraint con ON (conrelid = i.indrelid AND conindid = i.indexrelid AND contype IN ('p','u','x'))\n" +
            "  WHERE c.oid = _oid AND c.oid = i.indrelid AND i.indexrelid = c2.oid\n" +
            "    --AND contype is null\n" +
            "  ORDER BY i.indisprimary DESC, i.indisunique DESC, c2.relname\n" +
            "  ) loop\n" +
            "    if _r.contype is not null then\n" +
            "      _rtn := concat(_rtn,format('ALTER TABLE ONLY %I ADD CONSTRAINT %I ',_tn,_r.conname),_r.pg_get_constraintdef,';',chr(10));\n" +
            "    end if;\n" +
            "  end loop;\n" +
            "  \n" +
            "  return _rtn;\n" +
            "end;\n" +
            "$$ language plpgsql\n" +
            ";\n";
    /**
     * Builds CREATE TABLE schema.table with one tab-indented line per live column: the name quoted
     * when needed, the formatted type, a DEFAULT expression cut to 128 characters, and NOT NULL
     * where set, so a non-null integer id without default reads "id integer  NOT NULL". string_agg
     * runs as a window ordered by attnum, so each row holds the list up to its column. Each
     * shorter list is a prefix of the complete one, so ordering desc with limit 1 keeps the
     * complete list. Constraint DDL follows after three newlines, and when it is null the || chain
     * is null and concat drops that whole suffix.
     */
    public static final String GET_DDL_TABLE ="create or replace function get_ddl_t(_sn text , _tn text , _opt json default '{}') returns text as \n" +
            "$$\n" +
            "declare\n" +
            " _c bigint;\n" +
            " _n int := 0;\n" +
            " _columns text;\n" +
            " _comments text;\n" +
            " _table_comments text;\n" +
            " _indices_ddl text;\n" +
            " _rtn text := '';\n" +
            " _oid text;\n" +
            " _seq text;\n" +
            "begin\n" +
            "\tselect get_ddl_oid(_sn,_tn,_opt) into _oid;\n" +
            "    select get_ddl_idx_tbl(_sn,_tn,_opt) into _indices_ddl;\n" +
            "  -- 1. Get list of columns\n" +
            "  SELECT concat(\n" +
            "      chr(10)\n" +
            "    , string_agg(\n" +
            "      concat(\n" +
            "        chr(9)\n" +
            "        , format('%I',a.attname)\n" +
            "        , ' '\n" +
            "        , pg_catalog.format_type(a.atttypid, a.atttypmod)\n" +
            "        , ' '\n" +
            "        , (\n" +
            "          SELECT concat('DEFAULT ',substring(pg_catalog.pg_get_expr(d.adbin, d.adrelid) for 128))\n" +
            "          FROM pg_catalog.pg_attrdef d\n" +
            "          WHERE d.adrelid = a.attrelid AND d.adnum = a.attnum AND a.atthasdef\n" +
            "        )\n" +
            "        , case when attnotnull then ' NOT NULL' end\n" +
            "      )\n" +
            "      , concat(',',chr(10))\n" +
            "      ) over (order by attnum)\n" +
            "    ) \n" +
            "  into _columns,_comments\n" +
            "  FROM pg_catalog.pg_attribute a\n" +
            "  join pg_class c on c.oid = a.attrelid\n" +
            "  join pg_namespace s on s.oid = c.relnamespace\n" +
            "  WHERE a.attnum > 0 AND NOT a.attisdropped\n" +
            "    AND nspname = _sn\n" +
            "    and relname = _tn\n" +
            "    order by 1 desc limit 1;\n" +
            " \n" +
            "  _rtn := concat(_rtn,chr(10),chr(10),chr(10),format('CREATE TABLE %I.%I (',_sn,_tn),_columns,chr(10), ');');\n" +
            "  _rtn := concat(_rtn,(chr(10)||chr(10)||chr(10)||_indices_ddl));\n" +
            "\n" +
            "  return _rtn;\n" +
            "end;\n" +
            "$$ language plpgsql\n" +
            ";";
    /**
     * Calls get_ddl_t with the schema and table substituted into string literals, and the DDL
     * comes back in one column named sql.
     */
    public static final String GET_TABLE_SQL_QUERY ="select get_ddl_t as sql from get_ddl_t('$SCHEMA','$TABLE_NAME');\n";
}
