/*
 * Checks that a PostgreSQL server accepts a login by loading the JDBC driver from a jar at run
 * time rather than from the classpath. validateConnection builds a child class loader, has
 * loadLibrary add the jar to it, creates the driver from that loader, connects, and prints every
 * schema name the server returns. Loading failures and SQL failures are each rethrown wrapped with
 * the original cause.
 */
package com.huawei.cdc.driver.adapter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

public class DriverLoader {

    public static void main(String[] configs) throws Exception {
        validateConnection(configs);
    }

    /**
     * configs must hold at least six entries, in order: jar path, host, port, database, user,
     * password; fewer entries throw ArrayIndexOutOfBoundsException.
     */
    public static void validateConnection(String[] configs) throws Exception {

        // The loader starts with no URLs and delegates to this class's loader; closing it at the
        // end of the try releases the jar.
        try (URLClassLoader classLoader = new URLClassLoader(new URL[0], DriverLoader.class.getClassLoader())) {

            loadLibrary(configs[0], classLoader);

            String sourceURL = "jdbc:postgresql://" + configs[1] + ":" + configs[2] + "/" + configs[3];
            // Since Java 9 the system loader takes no jar, and DriverManager only hands out drivers
            // that the caller's loader sees, so the driver is used directly from the jar's loader.
            Driver driver = (Driver) classLoader.loadClass("org.postgresql.Driver").getDeclaredConstructor().newInstance();
            Properties login = new Properties();
            login.setProperty("user", configs[4]);
            login.setProperty("password", configs[5]);
            // The query running without error is the check; the schemas it lists are printed.
            try (Connection conn = driver.connect(sourceURL, login); Statement stmt = conn.createStatement(); ResultSet res = stmt.executeQuery("SELECT schema_name FROM information_schema.schemata")) {
                //Check the validation of connector
                while (res.next()) {
                    System.out.println(res.getString(1));
                }

            } catch (SQLException e) {
                throw new SQLException("Validation of pgsql",e.fillInStackTrace());
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException | ClassNotFoundException | MalformedURLException | URISyntaxException exception) {
            // Errors from loadLibrary or from creating the driver are turned into one checked
            // Exception that keeps the cause.
            throw new Exception("Error while loading postgresql-42.2.14.jar from driver_libs {}", exception);
        }
    }

    public static void loadLibrary(String jarPath, URLClassLoader classLoader) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, MalformedURLException, URISyntaxException {

        File file = new File(jarPath);
        URL u = file.toURI().toURL();

        // If the jar is already on the loader's list, nothing is added.
        for (URL url : classLoader.getURLs()) {

            if (url.toURI().equals(u.toURI())) {
                return;
            }
        }

        // addURL is protected, so it is reached by reflection after setAccessible.
        Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);
        method.invoke(classLoader, u);
    }
}
