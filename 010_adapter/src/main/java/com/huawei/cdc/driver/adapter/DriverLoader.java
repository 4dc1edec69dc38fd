package com.huawei.cdc.driver.adapter;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DriverLoader {

    public static void main(String[] configs) throws Exception {
        validateConnection(configs);
    }

    public static void validateConnection(String[] configs) throws Exception {

        // configs must hold at least six entries: jar path, host, port, database, user, password.
        try (URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader()) {

            // The jar must be on the class path before getConnection runs, so this step comes
            // first.
            loadLibrary(configs[0], classLoader);

            String sourceURL = "jdbc:postgresql://" + configs[1] + ":" + configs[2] + "/" + configs[3];
            // Only the first row is read; the query running without error is the check.
            try (Connection conn = DriverManager.getConnection(sourceURL, configs[4], configs[5]); Statement stmt = conn.createStatement(); ResultSet res = stmt.executeQuery("SELECT schema_name FROM information_schema.schemata")) {
                //Check the validation of connector
                res.next();

            } catch (SQLException e) {
                throw new SQLException("Validation of pgsql",e.fillInStackTrace());
            }
        } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException | MalformedURLException | URISyntaxException exception) {
            throw new Exception("Error while loading postgresql-42.2.14.jar from driver_libs {}", exception.getCause());
        }
    }

    public static void loadLibrary(String jarPath, URLClassLoader classLoader) throws InvocationTargetException, NoSuchMethodException, IllegalAccessException, MalformedURLException, URISyntaxException {

        File file = new File(jarPath);
        URL u = file.toURI().toURL();

        for (URL url : classLoader.getURLs()) {

            // Comparing as URIs skips a jar that is already listed, so it is never added twice.
            if (url.toURI().equals(u.toURI())) {
                return;
            }
        }

        // addURL is protected, so reflection is needed to append the jar to this loader.
        Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
        method.setAccessible(true);
        method.invoke(classLoader, u);
    }
}
