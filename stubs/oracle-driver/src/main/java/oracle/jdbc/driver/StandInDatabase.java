/*
 * Stand-in for an Oracle database (part of the stand-in JDBC driver oracle.jdbc.driver.OracleDriver):
 * answers the dictionary, SCN and LogMiner statements the Oracle source connector and the service
 * send, from a redo script. Not Oracle code.
 */
package oracle.jdbc.driver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * One database: its redo script (read again whenever the file changes, so rows appended while the
 * connector runs are mined) and its current SCN, which moves past the last committed change and
 * grows by at least one on every read.
 */
final class StandInDatabase {
    private static final Pattern OWNER_LITERAL = Pattern.compile("owner\\s*=\\s*'([^']*)'");
    private static final Pattern IN_LIST = Pattern.compile("in\\s*\\(([^)]*)\\)");
    private static final Pattern OBJ_IN = Pattern.compile("data_obj#\\s+in\\s*\\(([^)]*)\\)");
    private static final Pattern CODE_IN = Pattern.compile("operation_code\\s+in\\s*\\(([^)]*)\\)");
    private static final Pattern CODE_EQ = Pattern.compile("operation_code\\s*=\\s*(\\d+)");
    private static final Pattern SCN_ARG = Pattern.compile("scn_to_timestamp\\((\\d+)\\)");
    private static final String TIME_FORMAT = "dd-MM-yyyy hh.mm.ss a";

    private final Path file;
    private RedoScript script;
    private long scriptStamp = -1;
    private long currentScn;

    StandInDatabase(Path file) {
        this.file = file;
    }

    /**
     * A result: column labels and rows.
     */
    static final class Result {
        final List<String> labels;
        final List<Object[]> rows = new ArrayList<>();

        Result(String... labels) {
            this.labels = Arrays.asList(labels);
        }

        Result add(Object... row) {
            rows.add(row);
            return this;
        }
    }

    /**
     * The state of one connection.
     */
    static final class Session {
        final String user;
        boolean logMinerActive;

        Session(String user) {
            this.user = user;
        }
    }

    synchronized RedoScript script() throws SQLException {
        long stamp;
        try {
            stamp = Files.getLastModifiedTime(file).toMillis() * 31 + Files.size(file);
        } catch (java.io.IOException e) {
            throw new SQLException("ORA-01034: ORACLE not available (redo script " + file + ": " + e + ")", "08006");
        }
        if (stamp != scriptStamp) {
            script = RedoScript.read(file);
            scriptStamp = stamp;
        }
        return script;
    }

    Session logon(String user, String password) throws SQLException {
        RedoScript db = script();
        String name = user == null ? "" : user.toUpperCase(Locale.ROOT);
        // With no user lines, every user and password is accepted, whereas a real database refuses
        // unknown accounts. The user name is upper-cased before lookup, but the password must
        // match exactly.
        if (!db.users.isEmpty() && (!db.users.containsKey(name) || !db.users.get(name).equals(password))) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "72000", 1017);
        }
        return new Session(name);
    }

    private synchronized long nextScn(RedoScript db) {
        currentScn = Math.max(db.maxScn() + 1, currentScn + 1);
        return currentScn;
    }

    /**
     * Runs a query; binds are keyed by parameter index.
     */
    Result query(String sql, Map<Integer, Object> binds, Session session) throws SQLException {
        // Statements are recognised only by substrings of the lower-cased, blank-collapsed text
        // and are never parsed. A statement that matches an earlier branch is answered by that
        // branch, even if it also names another view.
        String q = sql.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        RedoScript db = script();
        if (q.contains("from v$logmnr_contents")) {
            return contents(q, binds, session, db);
        } else if (q.contains("from v$instance")) {
            return new Result("VERSION").add(db.version);
        } else if (q.contains("dbtimezone")) {
            return new Result("DBTIMEZONE").add(db.timezone);
        } else if (q.contains("select user from dual")) {
            return new Result("USER").add(session.user);
        } else if (q.contains("supplemental_log_data_min") && q.contains("from v$database")) {
            Result result = new Result("SUPPLEMENTAL_LOG_DATA_MIN", "SUPPLEMENTAL_LOG_DATA_PK",
                    "SUPPLEMENTAL_LOG_DATA_UI", "SUPPLEMENTAL_LOG_DATA_FK", "SUPPLEMENTAL_LOG_DATA_PL",
                    "SUPPLEMENTAL_LOG_DATA_ALL");
            Object[] row = new Object[6];
            for (int i = 0; i < 6; i++) {
                String level = result.labels.get(i).substring("SUPPLEMENTAL_LOG_DATA_".length());
                row[i] = db.supplementalLevels.contains(level) ? "YES" : "NO";
            }
            return result.add(row);
        } else if (q.contains("from nls_database_parameters")) {
            return new Result("VALUE").add(q.contains("'nls_nchar_characterset'") ? db.ncharset : db.charset);
        } else if (q.contains("current_scn") && q.contains("gv$database")) {
            return new Result("CURRENT_SCN").add(nextScn(db));
        } else if (q.contains("from v$log ")) {
            return firstChange(asLong(binds.get(1)), db);
        } else if (q.contains("timestamp_to_scn")) {
            return scnForTime(String.valueOf(binds.get(1)), db);
        } else if (q.contains("scn_to_timestamp")) {
            return timeForScn(q, db);
        } else if (q.contains("from all_tables")) {
            Result result = new Result("TABLE_NAME");
            db.tables.values().stream().filter(t -> t.owner.equals(binds.get(1))).forEach(t -> result.add(t.name));
            return result;
        } else if (q.contains("from dba_objects dbo, dba_tab_subpartitions")) {
            return objects(q, db);
        } else if (q.contains("dba_ind_columns")) {
            return indexes(q, db);
        } else if (q.contains("from all_tab_columns")) {
            return columns(String.valueOf(binds.get(1)), String.valueOf(binds.get(2)), db);
        }
        // Any statement not recognised above gets ORA-00942, even where a real database would run
        // it or fail with another error.
        throw new SQLSyntaxErrorException("ORA-00942: table or view does not exist", "42000", 942);
    }

    /**
     * Runs a PL/SQL block: the LogMiner session start and end.
     */
    void call(String sql, Map<Integer, Object> binds, Session session) throws SQLException {
        String q = sql.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        // Only the SCN binds are checked: options in the block are ignored, no log files need to
        // be added, and starting again while a session is already active is allowed. This differs
        // from real LogMiner.
        if (q.contains("dbms_logmnr.start_logmnr")) {
            Object start = binds.get(1);
            Object end = q.contains("endscn") ? binds.get(2) : null;
            if (start == null || (end != null && asLong(end) < asLong(start))) {
                throw new SQLException("ORA-01281: SCN range specified is invalid", "72000", 1281);
            }
            session.logMinerActive = true;
        } else if (q.contains("dbms_logmnr.end_logmnr")) {
            if (!session.logMinerActive) {
                throw new SQLException("ORA-01307: no LogMiner session is currently active", "72000", 1307);
            }
            session.logMinerActive = false;
        } else {
            throw new SQLSyntaxErrorException("ORA-06550: PL/SQL: statement ignored", "65000", 6550);
        }
    }

    /**
     * The rows with COMMIT_SCN at least bind 1 and SCN at most bind 2 for owner bind 3, limited to
     * the object ids and operation codes the statement names (object id 0 is an unknown object).
     */
    private Result contents(String q, Map<Integer, Object> binds, Session session, RedoScript db)
            throws SQLException {
        if (!session.logMinerActive) {
            throw new SQLException("ORA-01306: dbms_logmnr.start_logmnr() must be invoked before selecting from "
                    + "v$logmnr_contents", "72000", 1306);
        }
        // The filters come only from bind positions 1 to 3 and the object-id and operation-code
        // lists found in the text; every other condition in the WHERE clause is ignored.
        long minCommitScn = asLong(binds.get(1));
        long maxScn = asLong(binds.get(2));
        Object owner = binds.get(3);
        Set<String> objects = list(OBJ_IN, q);
        Set<String> codes = list(CODE_IN, q);
        Matcher code = CODE_EQ.matcher(q);
        if (code.find()) {
            codes.add(code.group(1));
        }
        Result result = new Result("DATA_OBJ#", "THREAD#", "SCN", "START_SCN", "COMMIT_SCN", "TIMESTAMP", "TIME",
                "OPERATION_CODE", "OPERATION", "STATUS", "SEG_TYPE_NAME", "INFO", "SEG_OWNER", "TABLE_NAME",
                "USERNAME", "SQL_REDO", "ROW_ID", "CSF", "TABLE_SPACE", "SESSION_INFO", "RS_ID", "RBASQN",
                "RBABLK", "SEQUENCE#", "TX_NAME", "SEG_NAME", "SEG_TYPE");
        SimpleDateFormat time = new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH);
        for (RedoScript.Row row : db.rows) {
            long objectId = db.objectId(row);
            if (row.commitScn < minCommitScn || row.scn > maxScn || !row.owner.equals(owner)
                    || (!objects.isEmpty() && !objects.contains(String.valueOf(objectId)))
                    || (!codes.isEmpty() && !codes.contains(String.valueOf(row.operationCode)))) {
                continue;
            }
            String rowId = String.format("AAAS%06dAAB%05d", objectId % 1_000_000, row.line % 100_000);
            result.add(objectId, 1, row.scn, row.scn, row.commitScn, row.timestamp, time.format(row.timestamp),
                    row.operationCode, operation(row.operationCode), 0, "TABLE", null, row.owner, row.table,
                    row.owner, row.sqlRedo, rowId, row.csf, "USERS", null, " 0x000001.00000001.0010 ", 1L,
                    1L, 1L, null, row.table, 2);
        }
        return result;
    }

    private static String operation(int code) {
        switch (code) {
            case 1:
                return "INSERT";
            case 2:
                return "DELETE";
            case 3:
                return "UPDATE";
            case 5:
                return "DDL";
            case 10:
                return "LOB_WRITE";
            case 24:
                return "LONG_DATA";
            case 68:
                return "XML_DOC_BEGIN";
            case 70:
                return "XML_DOC_WRITE";
            case 71:
                return "XML_DOC_END";
            default:
                return "UNSUPPORTED";
        }
    }

    /**
     * FIRST_CHANGE# of the redo log holding the SCN; NULL when no log holds it.
     */
    private Result firstChange(long scn, RedoScript db) {
        Long first = null;
        for (Long start : db.logStarts) {
            if (start <= scn) {
                first = start;
            }
        }
        if (first != null && scn > Math.max(currentScn, db.maxScn())) {
            first = null;
        }
        return new Result("FIRST_CHANGE#").add(first);
    }

    /**
     * The SCN of the first change at or after the time; the current SCN when there is none.
     */
    private Result scnForTime(String text, RedoScript db) throws SQLException {
        Timestamp at;
        try {
            at = new Timestamp(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).parse(text).getTime());
        } catch (java.text.ParseException e) {
            throw new SQLException("ORA-01843: not a valid month", "22008", 1843);
        }
        for (RedoScript.Row row : db.rows) {
            if (!row.timestamp.before(at)) {
                return new Result("SCN").add(row.scn);
            }
        }
        return new Result("SCN").add(nextScn(db));
    }

    /**
     * The time of the last change at or before the SCN.
     */
    private Result timeForScn(String q, RedoScript db) throws SQLException {
        Matcher matcher = SCN_ARG.matcher(q);
        // The SCN is read from the digits written in the query text, not from binds; a bound SCN
        // yields -1 and thus ORA-08181.
        long scn = matcher.find() ? Long.parseLong(matcher.group(1)) : -1;
        Timestamp at = null;
        for (RedoScript.Row row : db.rows) {
            if (row.scn <= scn) {
                at = row.timestamp;
            }
        }
        if (at == null) {
            throw new SQLException("ORA-08181: specified number is not a valid system change number", "72000", 8181);
        }
        return new Result("TIME").add(new SimpleDateFormat(TIME_FORMAT, Locale.ENGLISH).format(at));
    }

    private Result objects(String q, RedoScript db) {
        Matcher owner = OWNER_LITERAL.matcher(q);
        String name = owner.find() ? owner.group(1) : "";
        Result result = new Result("OBJECT_ID", "TABLE_NAME", "SEG_NAME");
        db.tables.values().stream().filter(t -> t.owner.equalsIgnoreCase(name))
                .sorted((a, b) -> Long.compare(a.objectId, b.objectId))
                .forEach(t -> result.add(t.objectId, t.name, t.name));
        return result;
    }

    private Result indexes(String q, RedoScript db) {
        Matcher owner = OWNER_LITERAL.matcher(q);
        String name = owner.find() ? owner.group(1) : "";
        Set<String> tables = list(IN_LIST, q.substring(q.lastIndexOf("table_name in")));
        Result result = new Result("OBJECT_ID");
        for (Object[] index : db.indexes) {
            if (((String) index[0]).equalsIgnoreCase(name)
                    && tables.contains(((String) index[3]).toLowerCase(Locale.ROOT))) {
                result.add(index[2]);
            }
        }
        return result;
    }

    private Result columns(String owner, String table, RedoScript db) {
        Result result = new Result("COLUMN_NAME", "DATA_TYPE", "DATA_LENGTH", "DATA_PRECISION", "DATA_SCALE",
                "PK_COLUMN", "UQ_COLUMN");
        RedoScript.Table found = db.table(owner, table);
        if (found != null) {
            found.columns.forEach(result::add);
        }
        return result;
    }

    /**
     * The items of the first "... in (a, b)" list the pattern finds, quotes removed.
     */
    private static Set<String> list(Pattern pattern, String q) {
        Matcher matcher = pattern.matcher(q);
        if (!matcher.find()) {
            return new HashSet<>();
        }
        return Arrays.stream(matcher.group(1).split(",")).map(s -> s.trim().replace("'", ""))
                .filter(s -> !s.isEmpty()).collect(Collectors.toCollection(HashSet::new));
    }

    static long asLong(Object value) {
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value).trim());
    }
}
