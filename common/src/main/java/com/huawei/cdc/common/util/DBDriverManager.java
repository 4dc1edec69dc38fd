package com.huawei.cdc.common.util;

import com.huawei.cdc.common.conf.CommonConfiguration;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages all the kinds of db drivers.
 */
public class DBDriverManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(DBDriverManager.class);

    private static final String MYSQL_DRIVER = "com.mysql.cj.jdbc.Driver";

    private static final String ORACLE_DRIVER = "oracle.jdbc.driver.OracleDriver";

    public static final String PGSQL_DRIVER = "org.postgresql.Driver";

    /**
     * Keyed by driver jar file name, not driver class name. An entry is added only after a driver
     * instance was created, and deleteDBDriver removes it.
     */
    private Map<String, Driver> dbDriverMap = new HashMap<>();

    private DBDriverManager() {
    }

    /**
     * Holder for the lazily created singleton instance.
     */
    private static class DBDriverContainer {
        /**
         * Holder idiom: the instance is built once, when getInstance first touches this class,
         * under the JVM's class initialisation rules.
         */
        private static final DBDriverManager INSTANCE = new DBDriverManager();
    }

    public static DBDriverManager getInstance() {
        return DBDriverManager.DBDriverContainer.INSTANCE;
    }

    /**
     * Check if driver is ok to use. If not loaded, load the driver.
     * 
     * @param driverName driverName.
     */
    public void checkForMySqlDriver(String driverName) {
        // Only a successful load creates an entry, so a jar that failed to load is retried on
        // every call.
        if (!dbDriverMap.containsKey(driverName)) {
            loadDriver(driverName, MYSQL_DRIVER);
        }
    }

    /**
     * Check if driver is ok to use. If not loaded, load the driver.
     * 
     * @param driverName driverName.
     */
    public void checkForOracleDriver(String driverName) {
        if (!dbDriverMap.containsKey(driverName)) {
            loadDriver(driverName, ORACLE_DRIVER);
        }

    }

    /**
     * Loads DB driver from the DB driver jar.
     * 
     * @param driverName  driverName.
     * @param driverClass driverClass.
     */
    private void loadDriver(String driverName, String driverClass) {
        String driverPath = CommonConfiguration.DB_DRIVER_PATH;
        // The jar is resolved under the configured driver directory. If the file is missing,
        // nothing is cached and getDBDriver returns null for this name.
        File driverFile = new File(driverPath, driverName);
        if (!driverFile.exists()) {
            LOGGER.error("Failed to load db driver jar. Driver file {} does not exist.", driverFile.getName());
            return;
        }
        Driver driver = null;
        try {
            driver = getDriverInstance(driverFile, driverClass);
        } catch (MalformedURLException e) {
            LOGGER.error("Failed to add driver jar. " + e.getMessage());
        } catch (ClassNotFoundException e) {
            LOGGER.error("No valid driver found from the uploaded db driver jar. " + e.getMessage());
        } catch (InstantiationException e) {
            LOGGER.error("Failed to instantiate driver from the uploaded db driver jar. " + e.getMessage());
        } catch (IllegalAccessException e) {

            LOGGER.error("Failed to access driver from the uploaded db driver jar. " + e.getMessage());
        }
        // Any of the caught failures leaves driver null, so nothing is cached. putIfAbsent keeps
        // the first driver stored under a name.
        if (null != driver) {
            dbDriverMap.putIfAbsent(driverName, driver);
            LOGGER.info("Load driver {} successfully", driverName);
        } else {
            LOGGER.error("Load driver {} failed.", driverName);
        }

        // This runs whether or not the instance above was created. It puts the jar on the system
        // class path so the class can also be found by name.
        try {
            addURLToClassPath(driverFile.toURI().toURL(), driverClass);
        } catch (Exception e) {
            LOGGER.error("Failed to load db driver jar from " + driverFile.getName() + ". " + e.getMessage());
        }
    }

    /**
     * Creates a class loader to load the driver class.
     * 
     * @param driverFile  driverFile.
     * @param driverClass driverClass.
     * @return driver
     * @throws MalformedURLException  MalformedURLException.
     * @throws ClassNotFoundException ClassNotFoundException.
     * @throws IllegalAccessException IllegalAccessException.
     * @throws InstantiationException InstantiationException.
     */
    private Driver getDriverInstance(File driverFile, String driverClass)
        throws MalformedURLException, ClassNotFoundException, IllegalAccessException, InstantiationException {
        // Use DriverClassLoader to avoid conflict to existing driver
        URLClassLoader driverClassLoader = new URLClassLoader(new URL[] {driverFile.toURI().toURL()}, ClassLoader.getPlatformClassLoader());
        try {
            return (Driver) driverClassLoader.loadClass(driverClass).newInstance();
        } catch (Throwable e) {
            try {
                driverClassLoader.close();
            } catch (IOException closeException) {
                LOGGER.warn("Failed to close driver class loader. " + closeException.getMessage());
            }
            throw e;
        }
    }

    /**
     * Load driver to classPath.
     * 
     * @param url         url.
     * @param driverClass driverClass.
     * @throws Exception    Exception
     */
    public void addURLToClassPath(URL url, String driverClass) throws Exception {
        // Class.forName resolves through this class's loader and initialises the class. If the
        // class is found there, no URL is added.
        try {
            // The class is already available, return.
            Class.forName(driverClass);
            return;
        } catch (ClassNotFoundException e) {
            // Not there, add it in below.
        }

        // Get hold of the classloader and addURL method. Since Java 9 the system loader is no
        // URLClassLoader, so this class's own loader (a Connect plugin loader) takes the jar.
        if (!(DBDriverManager.class.getClassLoader() instanceof URLClassLoader)) {
            LOGGER.warn("Driver {} is only available through the driver cache", driverClass);
            return;
        }
        URLClassLoader sysClassLoader = (URLClassLoader) DBDriverManager.class.getClassLoader();
        Class<?> sysClass = URLClassLoader.class;
        Method method = sysClass.getDeclaredMethod("addURL", java.net.URL.class);
        // URLClassLoader.addURL is protected, so it can only be reached through reflection with
        // setAccessible.
        method.setAccessible(true);
        // Add it to the system class path.
        method.invoke(sysClassLoader, url);
    }

    /**
     * Return connection with the loaded driver.
     * 
     * @param url            url.
     * @param user           user.
     * @param pwd            pwd.
     * @param driverFileName driverFileName.
     * @return connection
     * @throws SQLException  SQLException
     */
    public Connection getConnection(String url, String user, String pwd, String driverFileName) throws SQLException {
        // Uses the cached per-jar driver instead of java.sql.DriverManager. A checkFor...Driver
        // call must already have loaded this jar, or an SQLException is thrown here.
        Driver driver = DBDriverManager.getInstance().getDBDriver(driverFileName);
        if (driver == null) {
            throw new SQLException("No db driver loaded for " + driverFileName);
        }
        Properties props = new Properties();
        props.put("user", user);
        props.put("password", pwd);
        // Per JDBC, connect returns null instead of throwing when the URL is not meant for this
        // driver.
        return driver.connect(url, props);
    }

    /**
     * Get the loaded driver for the given driver file name.
     * 
     * @param driverName driverName.
     * @return Driver
     */
    public Driver getDBDriver(String driverName) {
        return dbDriverMap.getOrDefault(driverName, null);
    }

    /**
     * Delete a specified driver.
     * 
     * @param driverName driverName.
     */
    public void deleteDBDriver(String driverName) {
        // Only the cache entry is dropped. A URL already added to the system class path stays
        // there.
        dbDriverMap.remove(driverName);
    }
}
