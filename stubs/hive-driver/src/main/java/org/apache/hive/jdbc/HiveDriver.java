/*
 * Stand-in for the Hive JDBC driver (class org.apache.hive.jdbc.HiveDriver) and the HiveServer2
 * behind it, which is not run here. Not Hive code: a driver that opens a session for a jdbc:hive2:
 * URL and keeps the session settings sent to it with "set key=value".
 */
package org.apache.hive.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Accepts jdbc:hive2://host:port[,host:port...]/[database][;key=value...] URLs. With
 * serviceDiscoveryMode=zooKeeper the hosts are the ZooKeeper ensemble, and auth=KERBEROS needs a
 * principal. A connection is a session whose settings are changed by "set key=value" statements;
 * a statement is any of those, and every other statement, or call, throws
 * SQLFeatureNotSupportedException, since no HiveServer2 runs here to answer it.
 */
public class HiveDriver implements Driver {
    private static final String PREFIX = "jdbc:hive2://";

    static {
        try {
            DriverManager.registerDriver(new HiveDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Map<String, String> session = new ConcurrentHashMap<>();
        String rest = url.substring(PREFIX.length());
        int slash = rest.indexOf('/');
        String hosts = slash < 0 ? rest : rest.substring(0, slash);
        String[] pathAndVariables = (slash < 0 ? "" : rest.substring(slash + 1)).split(";");
        for (String host : hosts.split(",")) {
            // Hosts are only checked for host:port form; unlike the Hive driver, no connection to
            // HiveServer2 or ZooKeeper is opened, so an unreachable host still connects.
            if (!host.matches("[^:/]+:\\d{1,5}")) {
                throw new SQLException("Could not open client transport with JDBC Uri: " + url
                        + ": host:port expected, not '" + host + "'", "08S01");
            }
        }
        session.put("database", pathAndVariables[0].isEmpty() ? "default" : pathAndVariables[0]);
        for (int i = 1; i < pathAndVariables.length; i++) {
            String[] variable = pathAndVariables[i].split("=", 2);
            if (variable.length != 2 || variable[0].isEmpty()) {
                throw new SQLException("Bad URL format: session variable '" + pathAndVariables[i] + "' in " + url,
                        "08S01");
            }
            session.put(variable[0], variable[1]);
        }
        if ("KERBEROS".equalsIgnoreCase(session.get("auth")) && session.get("principal") == null) {
            throw new SQLException("Kerberos authentication needs the principal of the server in " + url, "08S01");
        }
        session.put("user", info.getProperty("user", "anonymous"));
        return (Connection) proxy(Connection.class, new Handler() {
            @Override
            Object call(Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "createStatement":
                        return statement(session, null);
                    case "prepareStatement":
                        return statement(session, (String) args[0]);
                    case "getSchema":
                        return session.get("database");
                    default:
                        // Every other Connection method throws here, including getMetaData, which
                        // the Hive driver answers.
                        return unsupported(method);
                }
            }
        });
    }

    private static PreparedStatement statement(Map<String, String> session, String prepared) {
        return (PreparedStatement) proxy(PreparedStatement.class, new Handler() {
            @Override
            Object call(Method method, Object[] args) throws SQLException {
                switch (method.getName()) {
                    case "executeUpdate":
                        set(session, args == null ? prepared : (String) args[0]);
                        return 0;
                    case "execute":
                        set(session, args == null ? prepared : (String) args[0]);
                        return false;
                    default:
                        // executeQuery and getResultSet are never served here, so no statement
                        // returns rows, unlike the Hive driver.
                        return unsupported(method);
                }
            }
        });
    }

    /**
     * Runs "set key=value" on the session; HiveServer2 would run any other statement.
     */
    private static void set(Map<String, String> session, String sql) throws SQLException {
        String statement = sql.trim();
        String[] setting = statement.length() > 4 ? statement.substring(4).split("=", 2) : new String[0];
        if (!statement.toLowerCase(Locale.ROOT).startsWith("set ") || setting.length != 2
                || setting[0].trim().isEmpty()) {
            // Any statement other than set key=value throws here, where the Hive driver would send
            // it to HiveServer2 to run.
            throw new SQLFeatureNotSupportedException("No HiveServer2 runs here: the stand-in only keeps session "
                    + "settings (set key=value), not: " + statement);
        }
        session.put(setting[0].trim(), setting[1].trim());
    }

    private static Object unsupported(Method method) throws SQLException {
        throw new SQLFeatureNotSupportedException(method.getName() + " is not supported by the HiveServer2 stand-in");
    }

    private static Object proxy(Class<?> type, Handler handler) {
        return Proxy.newProxyInstance(HiveDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /**
     * Close and isClosed for every proxy, and the Object methods; the rest is left to call.
     */
    private abstract static class Handler implements InvocationHandler {
        private volatile boolean closed;

        abstract Object call(Method method, Object[] args) throws SQLException;

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "close":
                    closed = true;
                    return null;
                case "isClosed":
                    return closed;
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "HiveServer2 stand-in " + method.getDeclaringClass().getSimpleName();
                default:
                    if (closed) {
                        throw new SQLException(method.getDeclaringClass().getSimpleName() + " is closed");
                    }
                    return call(method, args);
            }
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("no java.util.logging here");
    }
}
