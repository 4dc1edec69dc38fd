/*
 * Holds SQL text templates as string constants for comparing one table's data across Oracle,
 * PostgreSQL, MySQL, Hive and the Gauss-named queries. The constants cover metadata lookups for
 * columns, primary-key columns and data types, single-value aggregates, row-hash select fragments,
 * Hive staging and merge statements, and database-side checksum aggregates. Tokens that start with
 * $ are plain text and must be replaced before a statement is sent. No parameters are bound, so
 * values inside quotes end up in string literals. The function definitions call one another, so
 * helpers must be created before the aggregates that use them.
 */
package com.huawei.cdc.datacomparison.util;

public class DataCompareSQL {
    /**
     * Despite its name, this returns every column of the table with its data type, ordered by
     * column_id. The text matches ORACLE_COLUMNS_QUERY except for spacing.
     */
    public static final String ORACLE_PRIMARY_KEY_DATA_TYPE_QUERY = "select col.column_name ,col.data_type from sys.dba_tab_columns col inner join sys.dba_tables t on col.owner = t.owner and col.table_name = t.table_name where col.owner = '$USER_SCHEMA' and col.table_name = '$TABLE_NAME' order by col.column_id ";
    /**
     * This also returns all columns with their types rather than only key columns. It has no ORDER
     * BY, so row order is not fixed.
     */
    public static final String GAUSS_PRIMARY_KEY_DATA_TYPE_QUERY = "select column_name, data_type from information_schema.columns where table_name = '$TABLE_NAME'  and table_schema = '$USER_SCHEMA'";
    /**
     * Lists primary-key column names by joining constraints of type 'P' to their columns on
     * constraint name, filtered by table and owner.
     */
    public static final String ORACLE_PRIMARY_KEY_COL_QUERY = "SELECT cols.column_name FROM all_constraints cons, all_cons_columns cols WHERE cols.table_name = '$TABLE_NAME' AND cons.constraint_type = 'P' AND cons.constraint_name = cols.constraint_name AND cols.OWNER = '$USER_SCHEMA'";
    /**
     * Returns primary-key column names by joining each PRIMARY KEY constraint to its columns
     * through constraint_column_usage. It then joins back to information_schema.columns on schema,
     * table and column name.
     */
    public static final String GAUSS_PRIMARY_KEY_COL_QUERY = "SELECT c.column_name FROM information_schema.table_constraints tc \n" +
            "JOIN information_schema.constraint_column_usage AS ccu USING (constraint_schema, constraint_name) \n" +
            "JOIN information_schema.columns AS c ON c.table_schema = tc.constraint_schema\n  AND tc.table_name = c.table_name AND ccu.column_name = c.column_name\n" +
            "WHERE constraint_type = 'PRIMARY KEY' and tc.table_name = '$TABLE_NAME' and constraint_schema = '$USER_SCHEMA'";
    /**
     * Returns column names in declared order via ordinal_position. Unlike most templates here, the
     * text ends with a semicolon.
     */
    public static final String GAUSS_COLUMNS_QUERY = "SELECT column_name  FROM information_schema.columns WHERE table_name   = '$TABLE_NAME' and table_schema = '$USER_SCHEMA' order by ordinal_position;";
    /**
     * Returns primary-key columns and their data types in one query. A composite key yields one
     * row per key column.
     */
    public static final String POSTGRES_PRIMARY_KEY_QUERY = "SELECT  c.column_name, c.data_type FROM information_schema.table_constraints tc JOIN information_schema.constraint_column_usage AS ccu USING (constraint_schema, constraint_name)  JOIN information_schema.columns AS c ON c.table_schema = tc.constraint_schema AND tc.table_name = c.table_name AND ccu.column_name = c.column_name WHERE constraint_type = 'PRIMARY KEY' and tc.table_name = '$TABLE_NAME' and tc.table_schema = '$USER_SCHEMA'";
    /**
     * Returns the data type of a single column, so $COL_NAME must be replaced as well as table and
     * schema.
     */
    public static final String POSTGRES_PRIMARY_KEY_DATATYPE_QUERY = "select data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA' and column_name = '$COL_NAME'";
    /**
     * Returns all columns with their types, with no ordering clause.
     */
    public static final String POSTGRES_COLUMNS_QUERY = "select column_name, data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA'";
    /**
     * Yields one boolean row telling whether a function named md5hash exists in the namespace
     * named by $SCHEMA. The token here is $SCHEMA, not $USER_SCHEMA.
     */
    public static final String POSTGRES_FUNCTION_EXISTS_QUERY=" select exists(select * from pg_proc where proname = 'md5hash' AND pronamespace in (select oid from pg_namespace where nspname = '$SCHEMA'))";
    /**
     * Returns Hive column names only. Schema and table are joined with a dot and left unquoted.
     */
    public static final String HIVE_COLUMNS_QUERY = "show columns in $USER_SCHEMA.$TABLE_NAME";
    /**
     * Same text as HIVE_DESCRIBE. DESCRIBE returns a name and type per column, and while
     * HIVE_DISABLE_DISPLAY_PARTITIONS_IN_DESCRIBE is set, partition columns appear in the same
     * list.
     */
    public static final String HIVE_COLUMN_DATA_TYPE_QUERY = "DESCRIBE $USER_SCHEMA.$TABLE_NAME";
    public static final String ORACLE_COLUMNS_QUERY = "select col.column_name, col.data_type from sys.dba_tab_columns col inner join sys.dba_tables t on col.owner = t.owner and col.table_name = t.table_name where col.owner = '$USER_SCHEMA' and col.table_name = '$TABLE_NAME' order by col.column_id ";
    /**
     * COUNT of a column counts only its non-null values, so the result depends on which column
     * fills $COL_NAME.
     */
    public static final String COUNT_QUERY = "SELECT COUNT($COL_NAME) FROM $USER_SCHEMA.$TABLE_NAME";
    /**
     * MAX, MIN, SUM and AVG each return one row holding one value. Like any SQL aggregate, they
     * ignore NULLs and give NULL for an empty table.
     */
    public static final String MAX_QUERY = "SELECT MAX($COL_NAME) FROM $USER_SCHEMA.$TABLE_NAME";
    public static final String MIN_QUERY = "SELECT MIN($COL_NAME) FROM $USER_SCHEMA.$TABLE_NAME";
    public static final String SUM_QUERY = "SELECT SUM($COL_NAME) FROM $USER_SCHEMA.$TABLE_NAME";
    public static final String AVG_QUERY = "SELECT AVG($COL_NAME) FROM $USER_SCHEMA.$TABLE_NAME";
    public static final String HIVE_DESCRIBE = "DESCRIBE $USER_SCHEMA.$TABLE_NAME";
    /**
     * This is a select-list fragment, not a full statement. The comma-separated $COL_NAMES are
     * concatenated into one string, hashed with md5 and exposed as ROWHASH. Both sides must list
     * columns in the same order, or the hashes differ.
     */
    public static final String HASH_KEY_QUERY = "md5(concat($COL_NAMES)) as ROWHASH ";
    /**
     * The Hive variant takes one prebuilt expression in $COALESCE_COLUMNS instead of a column
     * list, and hashes it the same way.
     */
    public static final String HIVE_HASH_KEY_QUERY = "md5($COALESCE_COLUMNS) as ROWHASH ";
    /**
     * Gets primary-key column names by joining constraints to key_column_usage on constraint name,
     * schema and table.
     */
    public static final String MYSQL_PRIMARY_KEY_COL_QUERY = "SELECT k.column_name FROM information_schema.table_constraints t JOIN information_schema.key_column_usage k USING(constraint_name,table_schema,table_name) WHERE t.constraint_type='PRIMARY KEY'   AND t.table_schema= '$USER_SCHEMA'   AND t.table_name= '$TABLE_NAME' ";
    /**
     * Returns the data type of one column. The text is the same as
     * POSTGRES_PRIMARY_KEY_DATATYPE_QUERY.
     */
    public static final String MYSQL_PRIMARY_KEY_DATA_TYPE_QUERY = "select data_type from information_schema.columns where table_name = '$TABLE_NAME' and table_schema = '$USER_SCHEMA' and column_name = '$COL_NAME'";
    public static final String MYSQL_COLUMNS_QUERY = "SELECT column_name  FROM information_schema.columns WHERE table_name   = '$TABLE_NAME' and table_schema = '$USER_SCHEMA' order by ordinal_position";
    /**
     * Session setting that turns off Hive's query result cache, so repeated counts or hashes read
     * the table again instead of reusing an earlier result.
     */
    public static final String HIVE_DISABLE_QUERY_CACHE_PROPERTY="set hive.query.results.cache.enabled=false";
    /**
     * Makes DESCRIBE list partition columns inline with the others instead of in a separate
     * section, so one pass reads every column.
     */
    public static final String HIVE_DISABLE_DISPLAY_PARTITIONS_IN_DESCRIBE="set hive.display.partition.cols.separately=false";
    /**
     * Selects the Hudi combine input format for reading Hudi-backed tables in this session.
     */
    public static final String HIVE_INPUT_FORMAT="set hive.input.format=org.apache.hudi.hadoop.hive.HoodieCombineHiveInputFormat";
    /**
     * Labels result-set columns by column name alone rather than prefixing them with the table
     * name.
     */
    public static final String HIVE_COLUMN_NAMES_WITHOUT_TABLE_NAME="set hive.resultset.use.unique.column.names=false";
    public static final String HIVE_SHOW_TABLES="show tables";
    public static final String HIVE_DROP_TABLE="DROP TABLE $TABLE_NAME";
    /**
     * Reads DATA_STORE from just one arbitrary row of the table.
     */
    public static final String HIVE_DATA_STORE="select DATA_STORE from $TABLE_NAME limit 1";
    /**
     * ORC with transactional=true makes a Hive ACID table, which MERGE requires as its target. The
     * primary key is declared DISABLE NOVALIDATE, so Hive records it but neither enforces nor
     * checks it.
     */
    public static final String HIVE_CREATE_MANAGED_TABLE_QUERY="CREATE TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, primary key($PRIMARY_KEY) disable novalidate) STORED AS ORC TBLPROPERTIES ('transactional' = 'true')";
    /**
     * Creates an external table backed by a Kafka topic: the storage handler reads $TOPIC from
     * $BOOTSTRAP_SERVERS. Keys and values use the Avro converter with a schema registry addressed
     * as http plus $SCHEMA_REGISTRY. The Avro SerDe skips a fixed 5-byte prefix of each message,
     * then decodes with the schema in $SCHEMA. $SCHEMA sits inside single quotes, so it must not
     * contain an unescaped single quote.
     */
    public static final String HIVE_CREATE_EXTERNAL_TABLE="CREATE EXTERNAL TABLE $TABLE_NAME STORED BY 'org.apache.hadoop.hive.kafka.KafkaStorageHandler'\n" +
           "   TBLPROPERTIES\n" +
           "   (\"kafka.topic\" = \"$TOPIC\", \"kafka.bootstrap.servers\"="+'"' +"$BOOTSTRAP_SERVERS"+ '"'+",\n" +
           "   \"kafka.consumer.key.converter\"="+'"' + "io.confluent.connect.avro.AvroConverter" + '"' +",\n" +
           "   \"kafka.consumer.key.converter.schema.registry.url\"="+'"'+"http://$SCHEMA_REGISTRY" +'"'+",\n" +
           "   \"kafka.consumer.value.converter\"=" + "\"io.confluent.connect.avro.AvroConverter\",\n" +
           "   \"kafka.consumer.value.converter.schema.registry.url\"="+"\"http://$SCHEMA_REGISTRY\",\"" + "avro.serde.type\"=" + "\"skip\",\"" + "avro.serde.skip.bytes\"=\"5\",\n" +
           "   \"kafka.serde.class\"="+"\"org.apache.hadoop.hive.serde2.avro.AvroSerDe\", \n" +
           "   \"avro.schema.literal\"='$SCHEMA')";
    /**
     * Merges the newest change rows from the Kafka-backed table into the managed table. Subquery C
     * takes the maximum data.$TIMESTAMP_COL per `unique`.$PRIMARY_KEY_COL, and S keeps the rows
     * whose timestamp and key match it. There is only a WHEN NOT MATCHED branch, so rows are
     * inserted, never updated, and rows whose operation is DELETE are skipped. $COLUMNS must list
     * values in the managed table's column order.
     */
    public static final String HIVE_MERGE_QUERY="merge into $MANAGED_TABLE_NAME " +
            "as T using (select * from $EXTERNAL_TABLE_NAME JOIN (select `unique`.$PRIMARY_KEY_COL, max(data.$TIMESTAMP_COL) as t from $EXTERNAL_TABLE_NAME group by `unique`.$PRIMARY_KEY_COL) as C ON (data.$TIMESTAMP_COL=C.t) where data.$PRIMARY_KEY_COL=C.$PRIMARY_KEY_COL) as S on T.$PRIMARY_KEY_COL is not null \n" +
            "when not matched AND S.operation != 'DELETE' then insert values ($COLUMNS)";
    /**
     * Creates a text-file external table over $FILEPATH, with comma-separated fields and
     * newline-separated rows. After the data columns it adds six fixed change-metadata columns:
     * source, operation, two timestamps, `before/after` and transaction_identifier. Each file line
     * must therefore carry those fields last and in that order.
     */
    public static final String HDFS_CREATE_EXTERNAL_TABLE="CREATE EXTERNAL TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, \n" +
            "source string,operation string,operationTimestamp timestamp,currentTimestamp timestamp,`before/after` string,transaction_identifier string) \n" +
            "ROW FORMAT DELIMITED\n" +
            "FIELDS TERMINATED BY \",\"\n" +
            "LINES TERMINATED BY '\\n'\n" +
            "LOCATION '$FILEPATH'";
    /**
     * Same statement as HIVE_CREATE_MANAGED_TABLE_QUERY, giving the ACID ORC target for
     * HDFS_HIVE_MERGE_QUERY.
     */
    public static final String HDFS_CREATE_MANAGED_TABLE_QUERY = "CREATE TABLE $TABLE_NAME ($COLUMNS_WITH_DATATYPE, primary key($PRIMARY_KEY) disable novalidate) STORED AS ORC TBLPROPERTIES ('transactional' = 'true')";
    /**
     * Same latest-row merge as HIVE_MERGE_QUERY, but it reads the text-file table's flat columns,
     * aliased temp, without the `unique`. and data. prefixes.
     */
    public static final String HDFS_HIVE_MERGE_QUERY="merge into $MANAGED_TABLE_NAME as T using (select * from $EXTERNAL_TABLE_NAME as temp JOIN (select $PRIMARY_KEY_COL, max($TIMESTAMP_COL) as t \n" +
            "from $EXTERNAL_TABLE_NAME group by $PRIMARY_KEY_COL) as C ON ($TIMESTAMP_COL=C.t) where C.$PRIMARY_KEY_COL=temp.$PRIMARY_KEY_COL) as S on T.$PRIMARY_KEY_COL is not null\n" +
            "when not matched AND S.operation != 'DELETE' then insert values ($COLUMNS)";
    /**
     * Adds two 32-bit integers with two's-complement wrapping instead of raising an error. The
     * plain sum is tried first; only when it overflows (the caught SQLSTATE) is it redone in
     * bigint and shifted back by 2^32. Example: add_wrap(2147483647, 1) gives num 2147483648,
     * which is above the int max, so it returns 2147483648 - 4294967296 = -2147483648.
     */
    public static final String ADD_WRAP_FUNCTION="create or replace function add_wrap(i integer, j integer) returns integer as $$ " +
            "declare " +
            "ans integer; " +
            "num bigint; " +
            "begin " +
            "\tans = i + j; " +
            "\treturn ans; " +
            " exception " +
            "\twhen sqlstate '22003' then " +
            "\t\tnum = i::bigint + j; " +
            "\t\tif (num > 2147483647) then " +
            "\t\t\treturn (num - 2^32)::integer; " +
            "\t\tend if; " +
            " " +
            "\t\tif(num < -2147483648) then " +
            "\t\t\treturn (num + 2^32)::integer; " +
            "\t\tend if; " +
            "end; $$ language plpgsql;";
    /**
     * Subtraction counterpart of add_wrap. Example: subtract_wrap(-2147483648, 1) overflows with
     * num -2147483649, which is below the int min, so it returns -2147483649 + 4294967296 =
     * 2147483647.
     */
    public static final String SUBTRACT_WRAP_FUNCTION="create or replace function subtract_wrap(i integer, j integer) returns integer as $$ " +
            "declare " +
            "ans integer; " +
            "num bigint; " +
            "begin " +
            "\tans = i - j; " +
            "\treturn ans; " +
            " exception " +
            "\twhen sqlstate '22003' then " +
            "\t\tnum = i::bigint - j; " +
            "\t\tif (num > 2147483647) then " +
            "\t\t\treturn (num - 2^32)::integer; " +
            "\t\tend if; " +
            " " +
            "\t\tif(num < -2147483648) then " +
            "\t\t\treturn (num + 2^32)::integer; " +
            "\t\tend if; " +
            "end; $$ language plpgsql;";
    /**
     * Builds a mask of the low 32-k bits by summing 2^cnt for cnt from 0 up to 31-k. Example:
     * create_mask(28) adds 2^0 through 2^3 and returns 15, while create_mask(32) runs no
     * iterations and returns 0.
     */
    public static final String CREATE_MASK_FUNCTION="create or replace function create_mask(k integer) returns integer as $$ " +
            "declare " +
            "ans integer :=0; " +
            "cnt integer :=0; " +
            "begin " +
            "\tloop " +
            "\texit when cnt=32-k; " +
            "\tans := ans + (2^cnt); " +
            "\tcnt := cnt+1; " +
            "\tend loop; " +
            "\treturn ans; " +
            "end; $$ language plpgsql;";
    /**
     * Rotates x left by k bits. Integer >> in PostgreSQL copies the sign bit in from the left, so
     * the right-shifted part is masked with create_mask(32-k), which keeps only its low k bits.
     * Example: rot(x, 4) shifts x left by 4 and ORs in (x >> 28) & 15, the old top four bits.
     */
    public static final String ROTATE_FUNCTION="create or replace function rot(x integer, k integer) returns integer as $$ " +
            "begin " +
            "\treturn ((x<<k) | ((x>>(32-k)) & create_mask(32-k))); " +
            "end; $$ language plpgsql;";
    /**
     * Aggregate over text that starts its bigint state at 0 and folds each row in through
     * checksum_transfn. It names that function, so checksum_transfn must exist first. There is no
     * OR REPLACE, so running it again in the same schema fails. Because the state is a sum of
     * per-row hashes, the result does not depend on row order.
     */
    public static final String AGGREGATE_FUNCTION="create aggregate checksum_aggregate(text) ( " +
            "\tsfunc = checksum_transfn, " +
            "\tstype = bigint, " +
            "\tinitcond = '0' " +
            ");";
    /**
     * Per-row step of checksum_aggregate. A NULL input returns the running sum unchanged.
     * Otherwise, 12-byte blocks are added as three little-endian words into a, b and c and mixed,
     * leftover bytes go through the case on len % 12, and the final mix leaves the hash in c. c is
     * added to the sum and brought into 0..4294967295 by adding or subtracting 2^32 once. Example:
     * len 25 gives two blocks (bytes 0-23), rem 1 and x 24, so byte 24 alone is added to a.
     * add_wrap, subtract_wrap, rot and create_mask must exist.
     */
    public static final String CHECKSUM_TRANSFER_FUNCTION="create or replace function checksum_transfn(oldsumofhashval bigint, input_text text) returns bigint as $$ " +
            "declare " +
            " result bigint; " +
            "a integer; " +
            "b integer; " +
            "c integer; " +
            "len integer; " +
            "cnt integer := 0; " +
            "x integer; " +
            "rem integer; " +
            " " +
            "/* convert the input text to bytea format */ " +
            "it bytea := convert_to(input_text, getdatabaseencoding()); " +
            " " +
            "begin " +
            " " +
            "\t/* if input_text is null, we return the old sum of hash value itself.. */ " +
            "\tif(input_text is null) then " +
            "\t\treturn oldsumofhashval; " +
            "\tend if; " +
            " " +
            "\t/* else we hash the input text and return the sum of hashed value and old sum of hash value */ " +
            " " +
            "\t/* raise notice '%', input_text;*/ " +
            "\tlen := octet_length(input_text); " +
            " " +
            "\t/* initialize values a,b,c */ " +
            "\ta := -1640531527 + len + 3923095; " +
            "\tb := -1640531527 + len + 3923095; " +
            "\tc := -1640531527 + len + 3923095; " +
            " " +
            "\tloop " +
            "\texit when cnt=floor(len/12); " +
            "\tx := cnt*12; " +
            " " +
            "\t/* append manually each set of 4 bytes, add to a,b,c and mix them */ " +
            " " +
            "\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16) + (get_byte(it,x+7)<<24))); " +
            "\tc := add_wrap(c , (get_byte(it,x+8) + (get_byte(it,x+9)<<8) + (get_byte(it,x+10)<<16) + (get_byte(it,x+11)<<24))); " +
            "\t " +
            "\t/* mix the three 32-bit values reversibly */ " +
            " " +
            "\ta := subtract_wrap(a,c); " +
            "    a := a # (rot(c, 4)); " +
            "    c := add_wrap(c,b); " +
            "    b := subtract_wrap(b,a); " +
            "    b := b # (rot(a, 6)); " +
            "    a := add_wrap(a,c); " +
            "    c := subtract_wrap(c,b); " +
            "    c := c # (rot(b, 8)); " +
            "    b := add_wrap(b,a); " +
            "    a := subtract_wrap(a,c); " +
            "    a := a # (rot(c, 16)); " +
            "    c := add_wrap(c,b); " +
            "    b := subtract_wrap(b,a); " +
            "    b := b # (rot(a, 19)); " +
            "    a := add_wrap(a,c); " +
            "    c := subtract_wrap(c,b); " +
            "    c := c # (rot(b, 4)); " +
            "    b := add_wrap(b,a); " +
            " " +
            "\tcnt := cnt+1; " +
            "\tend loop; " +
            " " +
            "\trem := len%12; " +
            "\tx := len - rem; " +
            " " +
            "\t/* handle the remaining bytes  --> add the respsective values to a,b,c */ " +
            " " +
            "\tcase rem  " +
            "\twhen 11 then " +
            "\t\tc := add_wrap(c , ((get_byte(it,x+8)<<8) + (get_byte(it,x+9)<<16) + (get_byte(it,x+10)<<24))); " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16) + (get_byte(it,x+7)<<24))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 10 then " +
            "\t\tc := add_wrap(c , ((get_byte(it,x+8)<<8) + (get_byte(it,x+9)<<16))); " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16) + (get_byte(it,x+7)<<24))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 9 then " +
            "\t\tc := add_wrap(c , (get_byte(it,x+8)<<8)); " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16) + (get_byte(it,x+7)<<24))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 8 then " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16) + (get_byte(it,x+7)<<24))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 7 then " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8) + (get_byte(it,x+6)<<16))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 6 then " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4) + (get_byte(it,x+5)<<8))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 5 then " +
            "\t\tb := add_wrap(b , (get_byte(it,x+4))); " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 4 then " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16) + (get_byte(it,x+3)<<24))); " +
            "\twhen 3 then " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8) + (get_byte(it,x+2)<<16))); " +
            "\twhen 2 then " +
            "\t\ta := add_wrap(a , (get_byte(it,x) + (get_byte(it,x+1)<<8))); " +
            "\twhen 1 then " +
            "\t\ta := add_wrap(a , (get_byte(it,x))); " +
            "\telse  " +
            "\tend case; " +
            "  " +
            "\t/* final mixing of three 32-bit values a,b,c into c */ " +
            " " +
            "\tc := c # b; " +
            "    c := subtract_wrap(c , (rot(b, 14))); " +
            "    a := a # c; " +
            "    a := subtract_wrap(a , (rot(c, 11))); " +
            "    b := b # a; " +
            "    b := subtract_wrap(b , (rot(a, 25))); " +
            "    c := c # b; " +
            "    c := subtract_wrap(c , (rot(b, 16))); " +
            "    a := a # c; " +
            "    a := subtract_wrap(a , (rot(c, 4))); " +
            "    b := b # a; " +
            "    b := subtract_wrap(b , (rot(a, 14))); " +
            "    c := c # b; " +
            "    c := subtract_wrap(c , (rot(b, 24))); " +
            " " +
            "\tresult := c; " +
            " " +
            "\t/* add the hashed result to the oldsumofhashval */ " +
            " " +
            "\tif(oldsumofhashval is not null) then " +
            "\t\tresult := result + oldsumofhashval; " +
            "\tend if; " +
            " " +
            "\t/* handle the boundaries */ " +
            " " +
            "\tif (result < 0) then " +
            "\t\tresult := result + 2^32; " +
            "\tend if; " +
            "\t\tif (result > 4294967295) then " +
            "\t\tresult := result - 2^32; " +
            "\tend if; " +
            " " +
            "\treturn result; " +
            " end; $$ language plpgsql;";
    /**
     * Oracle object type holding the running hash for a user-defined aggregate. Its four
     * ODCIAggregate members are the Initialize, Iterate, Terminate and Merge steps that Oracle's
     * aggregate interface calls. It must be created before ORACLE_MD5_XOR_TYPE_BODY and
     * ORACLE_CREATE_FUNCTION_MD5_XOR.
     */
    public static final String ORACLE_CREATE_MD5_XOR_TYPE="CREATE \n" +
            "TYPE md5_xor_v2_type AS OBJECT\n" +
            "(\n" +
            "   md5Hash VARCHAR2(100),\n" +
            "   STATIC FUNCTION\n" +
            "        ODCIAggregateInitialize(sctx IN OUT md5_xor_v2_type )\n" +
            "        RETURN NUMBER,\n" +
            "\n" +
            "   MEMBER FUNCTION\n" +
            "        ODCIAggregateIterate(self IN OUT md5_xor_v2_type ,\n" +
            "                             VALUE IN VARCHAR2 )\n" +
            "        RETURN NUMBER,\n" +
            "   MEMBER FUNCTION\n" +
            "        ODCIAggregateTerminate(self IN md5_xor_v2_type,\n" +
            "                               returnValue OUT  VARCHAR2,\n" +
            "                               flags IN NUMBER)\n" +
            "        RETURN NUMBER,\n" +
            "   MEMBER FUNCTION\n" +
            "        ODCIAggregateMerge(self IN OUT md5_xor_v2_type,\n" +
            "                           ctx2 IN md5_xor_v2_type)\n" +
            "        RETURN NUMBER\n" +
            ");";
    /**
     * Initialize starts with a NULL hash. Iterate hashes each value with DBMS_CRYPTO.HASH, keeps
     * the first hash as is and XORs later ones into the state. Merge XORs two partial states
     * together, and Terminate returns the state. XOR makes the result independent of row order,
     * but a hash seen twice cancels itself out. If no rows were iterated, the result stays NULL.
     */
    public static final String ORACLE_MD5_XOR_TYPE_BODY="CREATE \n" +
            "TYPE BODY md5_xor_v2_type\n" +
            " IS \n" +
            " STATIC FUNCTION ODCIAggregateInitialize(sctx IN OUT md5_xor_v2_type)\n" +
            "  RETURN NUMBER\n" +
            "  IS\n" +
            " BEGIN\n" +
            "  sctx := md5_xor_v2_type( NULL );\n" +
            "  RETURN ODCIConst.Success;\n" +
            " END;\n" +
            " \n" +
            " MEMBER FUNCTION ODCIAggregateIterate(self IN OUT md5_xor_v2_type,\n" +
            "                                      VALUE IN VARCHAR2 )\n" +
            "  RETURN NUMBER\n" +
            "  IS\n" +
            " my_hash VARCHAR2(100); \n" +
            " BEGIN\n" +
            "  my_hash := DBMS_CRYPTO.HASH(utl_raw.cast_to_raw(VALUE),2);\n" +
            "  IF self.md5Hash IS NULL THEN \n" +
            "     self.md5Hash := my_hash;\n" +
            "  ELSE \n" +
            "     self.md5Hash := UTL_RAW.BIT_XOR(self.md5Hash,my_hash); \n" +
            "  END IF;  RETURN ODCIConst.Success;\n" +
            " END;\n" +
            " MEMBER FUNCTION ODCIAggregateTerminate(self IN md5_xor_v2_type,\n" +
            "                                        returnValue OUT VARCHAR2,\n" +
            "                                        flags IN NUMBER)\n" +
            "  RETURN NUMBER\n" +
            "  IS\n" +
            " BEGIN\n" +
            "  returnValue :=   self.md5Hash;\n" +
            "  RETURN ODCIConst.Success;\n" +
            " END;\n" +
            " \n" +
            " MEMBER FUNCTION ODCIAggregateMerge(self IN OUT md5_xor_v2_type,\n" +
            "                                    ctx2 IN md5_xor_v2_type)\n" +
            "  RETURN NUMBER\n" +
            "  IS  \n" +
            " BEGIN\n" +
            "  IF self.md5Hash IS NULL THEN\n" +
            "\tSELF.md5Hash := ctx2.md5Hash;\n" +
            "  ELSE\n" +
            "  SELF.md5Hash := UTL_RAW.BIT_XOR(self.md5Hash,ctx2.md5Hash); \n" +
            "  END IF;\n" +
            "  RETURN ODCIConst.Success;\n" +
            " END;\n" +
            "END;";
    /**
     * Declares MD5_XOR_v2 as a parallel-enabled aggregate implemented by md5_xor_v2_type, so it is
     * called like SUM over a VARCHAR2 expression.
     */
    public static final String ORACLE_CREATE_FUNCTION_MD5_XOR="CREATE \n" +
            "FUNCTION MD5_XOR_v2(input VARCHAR2)\n" +
            "RETURN VARCHAR2\n" +
            "PARALLEL_ENABLE AGGREGATE USING md5_xor_v2_type;";
    /**
     * Returns the 128-bit MD5 of the text as a bit string by prefixing 'x' to the hex digest and
     * casting it. STRICT makes it return NULL for NULL input without running the body.
     */
    public static final String POSTGRES_MD5HASH_FUNCTION="create or replace function md5hash (in txt_ text) returns bit as $$\n" +
            "        select ('x' || md5(txt_))::bit(128) ;\n" +
            "$$ LANGUAGE SQL STRICT;";
    /**
     * Aggregate step: an empty or NULL accumulator with NULL input stays NULL. Otherwise an empty
     * accumulator is replaced by 128 zero bits, NULL input leaves the accumulator unchanged, and
     * any other text is XORed in via md5hash. The empty-string check is needed because
     * checksum_agg_func starts its state as ''.
     */
    public static final String POSTGRES_XOR_FUNCTION="create or replace function xor_calc (acc_ bit,txt_ text) returns bit as $$\n" +
            "declare\n" +
            "ans bit(128);\n" +
            "begin\n" +
            "    if((acc_ is null or acc_ = '') AND txt_ is null) then\n" +
            "        return null;\n" +
            "    end if;\n" +
            "    if(acc_ is null or acc_ = '') then\n" +
            "        acc_ = ('x00000000000000000000000000000000')::bit(128);\n" +
            "    end if;\n" +
            "    if(txt_ is null) then\n" +
            "        return acc_;\n" +
            "    end if;\n" +
            "    ans = acc_ # md5hash(txt_);\n" +
            "    return ans;\n" +
            "end;\n" +
            "$$ LANGUAGE plpgsql;";
    /**
     * Renders the 128-bit state as 32 hex digits by converting four 32-bit slices to hex and
     * left-padding each to 8 digits. An all-zero result becomes '' instead. STRICT returns NULL
     * for a NULL state, which happens when every input was NULL.
     */
    public static final String POSTGRES_XOR_FINAL_FUNCTION="create or replace function xor_final (bit) returns text as $$\n" +
            "SELECT\n" +
            "    CASE WHEN (\n" +
            "        lpad(to_hex(substring ($1 from  1 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 33 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 65 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 97 for 32)::int),8, '0')\n" +
            "    ) :: text='00000000000000000000000000000000' THEN ''\n" +
            "    ELSE (\n" +
            "        lpad(to_hex(substring ($1 from  1 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 33 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 65 for 32)::int),8, '0') ||\n" +
            "        lpad(to_hex(substring ($1 from 97 for 32)::int),8, '0')\n" +
            "    ) :: text\n" +
            "    END;\n" +
            "$$ LANGUAGE sql STRICT;";
    /**
     * PostgreSQL aggregate that XORs md5hash of each row's text into a bit state starting at ''
     * and finishes with xor_final. md5hash, xor_calc and xor_final must exist before it is
     * created. XOR makes the result independent of row order.
     */
    public static final String POSTGRES_AGGREGATE_FUNCTION="create or replace aggregate checksum_agg_func (text) (\n" +
            "    sfunc = xor_calc,\n" +
            "    stype = bit,\n" +
            "    finalfunc = xor_final,\n" +
            "    initcond = ''\n" +
            ");";

}
