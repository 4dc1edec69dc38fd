/*
 * Stand-in for the Oracle JDBC driver (class oracle.jdbc.driver.OracleDriver) and the Oracle
 * database behind it, which cannot run here. Not Oracle code: a driver that answers, from a redo
 * script file, the statements the Oracle source connector and the service send.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Accepts jdbc:oracle: URLs. The database is the redo script named by the system property
 * {@code oracle.standin.redo} or, when that is unset, the environment variable
 * {@code ORACLE_STANDIN_REDO} (see RedoScript for its lines). Connections, statements and result
 * sets are proxies that support the calls the callers make; other calls throw
 * SQLFeatureNotSupportedException.
 */
public class OracleDriver implements Driver {
    private static final Map<Path, StandInDatabase> DATABASES = new ConcurrentHashMap<>();

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The database behind every jdbc:oracle: URL is the local redo script named by the system
        // property, or else by the environment variable; the host, port and service in the URL are
        // never read, whereas the real driver opens a network connection to the database the URL
        // names.
        String setting = System.getProperty("oracle.standin.redo", System.getenv("ORACLE_STANDIN_REDO"));
        if (setting == null || setting.isEmpty()) {
            throw new SQLException("IO Error: The Network Adapter could not establish the connection "
                    + "(no redo script: set oracle.standin.redo or ORACLE_STANDIN_REDO)", "08006", 17002);
        }
        StandInDatabase database = DATABASES.computeIfAbsent(Paths.get(setting).toAbsolutePath(),
                StandInDatabase::new);
        StandInDatabase.Session session = database.logon(info.getProperty("user"), info.getProperty("password"));
        return (Connection) proxy(Connection.class, new Handler() {
            @Override
            Object call(Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "prepareStatement":
                    case "prepareCall":
                        return statement(database, session, (String) args[0]);
                    case "createStatement":
                        return statement(database, session, null);
                    case "isValid":
                        return !closed;
                    // These three calls do nothing here, whereas the real driver switches
                    // auto-commit and commits or rolls back the transaction.
                    case "setAutoCommit":
                    case "commit":
                    case "rollback":
                        return null;
                    // This is true even after setAutoCommit(false), whereas the real driver
                    // reports the mode last set.
                    case "getAutoCommit":
                        return true;
                    default:
                        return unsupported(method);
                }
            }
        });
    }

    private static CallableStatement statement(StandInDatabase database, StandInDatabase.Session session,
                                               String prepared) {
        Map<Integer, Object> binds = new HashMap<>();
        return (CallableStatement) proxy(CallableStatement.class, new Handler() {
            @Override
            Object call(Method method, Object[] args) throws SQLException {
                String name = method.getName();
                if (name.startsWith("set") && args != null && args.length == 2 && args[0] instanceof Integer) {
                    binds.put((Integer) args[0], args[1]);
                    return null;
                }
                switch (name) {
                    // These calls are accepted and ignored: no fetch size, timeout or row limit is
                    // applied, cancel stops nothing, and clearParameters leaves the earlier binds
                    // in place, whereas JDBC clears them.
                    case "setFetchSize":
                    case "setQueryTimeout":
                    case "setMaxRows":
                    case "clearParameters":
                    case "cancel":
                        return null;
                    case "executeQuery":
                        return resultSet(database.query(sql(args), binds, session));
                    // The SQL is classed only by a leading "select". A query's result is thrown
                    // away, and getResultSet and getUpdateCount reach unsupported, whereas the
                    // real execute leaves the result or update count to be fetched.
                    case "execute":
                        String sql = sql(args);
                        if (sql.trim().toLowerCase(java.util.Locale.ROOT).startsWith("select")) {
                            database.query(sql, binds, session);
                            return true;
                        }
                        database.call(sql, binds, session);
                        return false;
                    default:
                        return unsupported(method);
                }
            }

            private String sql(Object[] args) {
                return args != null && args.length > 0 ? (String) args[0] : prepared;
            }
        });
    }

    private static ResultSet resultSet(StandInDatabase.Result result) {
        return (ResultSet) proxy(ResultSet.class, new Handler() {
            private int position = -1;
            private boolean wasNull;

            @Override
            Object call(Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "next":
                        position = Math.min(position + 1, result.rows.size());
                        return position < result.rows.size();
                    case "isBeforeFirst":
                        return position < 0 && !result.rows.isEmpty();
                    case "wasNull":
                        return wasNull;
                    case "setFetchSize":
                        return null;
                    case "getObject":
                    case "getString":
                    case "getLong":
                    case "getInt":
                    case "getBoolean":
                    case "getTimestamp":
                        return value(method.getName(), args[0]);
                    default:
                        return unsupported(method);
                }
            }

            private Object value(String getter, Object column) throws SQLException {
                if (position < 0 || position >= result.rows.size()) {
                    throw new SQLException("Exhausted Resultset", "99999", 17011);
                }
                int index = column instanceof Integer ? (Integer) column - 1 : label((String) column);
                Object value = result.rows.get(position)[index];
                wasNull = value == null;
                switch (getter) {
                    case "getString":
                        return value == null ? null : String.valueOf(value);
                    case "getLong":
                        return value == null ? 0L : StandInDatabase.asLong(value);
                    case "getInt":
                        return value == null ? 0 : (int) StandInDatabase.asLong(value);
                    case "getBoolean":
                        return value != null && StandInDatabase.asLong(value) != 0;
                    case "getTimestamp":
                        return value == null || value instanceof Timestamp ? value : Timestamp.valueOf((String) value);
                    default:
                        return value;
                }
            }

            private int label(String column) throws SQLException {
                for (int i = 0; i < result.labels.size(); i++) {
                    if (result.labels.get(i).equalsIgnoreCase(column)) {
                        return i;
                    }
                }
                throw new SQLException("Invalid column name " + column, "99999", 17006);
            }
        });
    }

    /**
     * Common proxy behaviour: close, isClosed, unwrap and the Object methods.
     */
    private abstract static class Handler implements InvocationHandler {
        boolean closed;

        abstract Object call(Method method, Object[] args) throws SQLException;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "close":
                    closed = true;
                    return null;
                case "isClosed":
                    return closed;
                case "toString":
                    return "Oracle stand-in " + method.getDeclaringClass().getSimpleName();
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                // The result is false for every interface, and unwrap falls through to call and
                // then unsupported, whereas the real driver unwraps to its own Oracle interfaces.
                case "isWrapperFor":
                    return false;
                default:
                    if (closed) {
                        throw new SQLException("Closed " + method.getDeclaringClass().getSimpleName(), "99999", 17008);
                    }
                    try {
                        return call(method, args);
                    } catch (RuntimeException e) {
                        throw new SQLException(e.toString(), "99999", e);
                    }
            }
        }

        static Object unsupported(Method method) throws SQLException {
            throw new SQLFeatureNotSupportedException("Oracle stand-in does not support " + method.getName());
        }
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // The version stays fixed at 12.2 whatever the redo script's version line says, whereas
        // the real driver reports its own release.
        return 12;
    }

    @Override
    public int getMinorVersion() {
        return 2;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Oracle stand-in has no parent logger");
    }
}
