/*
 * Stand-in for an Oracle database (part of the stand-in JDBC driver oracle.jdbc.driver.OracleDriver):
 * the database's state, read from a plain-text redo script. Not Oracle code.
 */
package oracle.jdbc.driver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One database as described by a redo script: one directive a line, words split by blanks, '#'
 * starts a comment line.
 * <pre>
 * version 12.2.0.1.0                     (v$instance)
 * charset AL32UTF8 AL16UTF16             (NLS_CHARACTERSET, NLS_NCHAR_CHARACTERSET)
 * timezone +08:00                        (dbtimezone)
 * supplemental_log MIN PK                (levels switched on in v$database; others are NO)
 * user CDC secret                        (accepted logins; with none, any login is accepted)
 * table CDC EMP 74001                    (owner, table, object id)
 * column ID NUMBER(10) PK                (column of the table above; flags PK, UQ)
 * index CDC EMP_PK 74011 EMP             (owner, index, object id, table)
 * log                                    (a log switch: the next redo row starts a new redo log)
 * redo 1001 1002 2024-05-01T10:00:00 CDC EMP 1 0 insert into "CDC"."EMP"("ID") values ('1')
 * </pre>
 * A redo row is: SCN, commit SCN, timestamp, segment owner, table, operation code, CSF (0/1) and
 * the SQL_REDO text up to the end of the line. Rows are returned in script order.
 */
final class RedoScript {
    private static final Pattern NUMERIC = Pattern.compile("(NUMBER|FLOAT)\\((\\d+)(?:,\\s*(-?\\d+))?\\)");
    private static final Pattern LENGTH = Pattern.compile("^(N?VARCHAR2|N?CHAR|VARCHAR|RAW|UROWID)\\((\\d+)\\)$");

    String version = "12.2.0.1.0";
    String charset = "AL32UTF8";
    String ncharset = "AL16UTF16";
    String timezone = "+00:00";
    final Set<String> supplementalLevels = new HashSet<>();
    final Map<String, String> users = new LinkedHashMap<>();
    final Map<String, Table> tables = new LinkedHashMap<>();
    final List<Object[]> indexes = new ArrayList<>();
    final List<Row> rows = new ArrayList<>();
    /**
     * FIRST_CHANGE# of each redo log, ascending.
     */
    final List<Long> logStarts = new ArrayList<>();

    /**
     * A table: owner, name, object id and its columns in order.
     */
    static final class Table {
        final String owner;
        final String name;
        final long objectId;
        final List<Object[]> columns = new ArrayList<>();

        Table(String owner, String name, long objectId) {
            this.owner = owner;
            this.name = name;
            this.objectId = objectId;
        }
    }

    /**
     * A v$logmnr_contents row.
     */
    static final class Row {
        final int line;
        final long scn;
        final long commitScn;
        final Timestamp timestamp;
        final String owner;
        final String table;
        final int operationCode;
        final int csf;
        final String sqlRedo;

        Row(int line, String[] words) {
            this.line = line;
            this.scn = Long.parseLong(words[1]);
            this.commitScn = Long.parseLong(words[2]);
            this.timestamp = Timestamp.valueOf(LocalDateTime.parse(words[3]));
            this.owner = words[4];
            this.table = words[5];
            this.operationCode = Integer.parseInt(words[6]);
            this.csf = Integer.parseInt(words[7]);
            this.sqlRedo = words[8];
        }
    }

    static RedoScript read(Path file) throws SQLException {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("ORA-01034: ORACLE not available (redo script " + file + ": " + e + ")", "08006");
        }
        RedoScript script = new RedoScript();
        Table table = null;
        boolean newLog = true;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", line.startsWith("redo ") ? 9 : -1);
            try {
                switch (words[0]) {
                    case "version":
                        script.version = words[1];
                        break;
                    case "charset":
                        script.charset = words[1];
                        script.ncharset = words[2];
                        break;
                    case "timezone":
                        script.timezone = words[1];
                        break;
                    case "supplemental_log":
                        for (int w = 1; w < words.length; w++) {
                            script.supplementalLevels.add(words[w].toUpperCase(Locale.ROOT));
                        }
                        break;
                    case "user":
                        script.users.put(words[1].toUpperCase(Locale.ROOT), words[2]);
                        break;
                    case "table":
                        table = new Table(words[1], words[2], Long.parseLong(words[3]));
                        script.tables.put(words[1] + "." + words[2], table);
                        break;
                    case "column":
                        table.columns.add(column(line.substring("column".length()).trim()));
                        break;
                    case "index":
                        script.indexes.add(new Object[] {words[1], words[2], Long.parseLong(words[3]), words[4]});
                        break;
                    case "log":
                        newLog = true;
                        break;
                    case "redo":
                        Row row = new Row(i + 1, words);
                        if (newLog) {
                            script.logStarts.add(row.scn);
                            newLog = false;
                        }
                        script.rows.add(row);
                        break;
                    default:
                        throw new IllegalArgumentException("unknown directive " + words[0]);
                }
            } catch (RuntimeException e) {
                throw new SQLException("ORA-01034: ORACLE not available (redo script " + file + " line " + (i + 1)
                        + ": " + e + ")", "08006");
            }
        }
        return script;
    }

    /**
     * "NAME TYPE [PK] [UQ]" as the data dictionary shows it: COLUMN_NAME, DATA_TYPE, DATA_LENGTH,
     * DATA_PRECISION, DATA_SCALE, PK_COLUMN, UQ_COLUMN.
     */
    private static Object[] column(String text) {
        List<String> words = new ArrayList<>(List.of(text.split("\\s+")));
        String name = words.remove(0);
        boolean pk = words.remove("PK");
        boolean uq = words.remove("UQ");
        String type = String.join(" ", words).toUpperCase(Locale.ROOT);
        Object length = null;
        Object precision = null;
        Object scale = null;
        Matcher numeric = NUMERIC.matcher(type);
        Matcher sized = LENGTH.matcher(type);
        if (numeric.matches()) {
            type = numeric.group(1);
            precision = Long.valueOf(numeric.group(2));
            scale = "NUMBER".equals(type) ? Long.valueOf(numeric.group(3) == null ? "0" : numeric.group(3)) : null;
        } else if (sized.matches()) {
            type = sized.group(1);
            length = Long.valueOf(sized.group(2));
        }
        return new Object[] {name, type, length, precision, scale, pk ? "Y" : "N", uq ? "Y" : "N"};
    }

    Table table(String owner, String name) {
        return tables.get(owner + "." + name);
    }

    long objectId(Row row) {
        Table table = table(row.owner, row.table);
        return table == null ? 0L : table.objectId;
    }

    /**
     * The highest SCN the script has committed.
     */
    long maxScn() {
        long max = 0;
        for (Row row : rows) {
            max = Math.max(max, Math.max(row.scn, row.commitScn));
        }
        return max;
    }
}
