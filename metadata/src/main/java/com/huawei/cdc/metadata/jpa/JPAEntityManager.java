/*
 * Builds the JPA entity manager factory for the metadata database from settings filled in once
 * when the class loads. The static block copies the driver, URL, user and decrypted password from
 * CommonConfiguration into a shared map, then adds SSL and EclipseLink options. Each constructor
 * call creates a new factory from that map, and getEntityManager hands out a new manager from it
 * on every call.
 */
package com.huawei.cdc.metadata.jpa;

import com.huawei.cdc.common.conf.CommonConfiguration;
import com.huawei.cdc.common.util.CrypterUtils;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JPAEntityManager {
    public static final Logger log = LoggerFactory.getLogger(JPAEntityManager.class);
    private static final String PERSISTENCE_UNIT_NAME = "CDC";
    private static final String JPA_DRIVER = "javax.persistence.jdbc.driver";
    private static final String JPA_URL = "javax.persistence.jdbc.url";
    private static final String JPA_USER = "javax.persistence.jdbc.user";
    private static final String JPA_PAD = "javax.persistence.jdbc.password";
    private final EntityManagerFactory factory;
    /**
     * Shared by every instance and filled only by the static block, which runs at class
     * initialisation, before any constructor can read it.
     */
    private static final Map<String, String> METADATA_PROPERTIES = new HashMap<>();
    private static final String JPA_USE_SSL = "useSSL";
    private static final String FALSE = "false";
    private static final String JPA_REQUIRE_SSL = "requireSSL";

    public JPAEntityManager() {
        factory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT_NAME, METADATA_PROPERTIES);
    }

    static {
        Map<String, String> metadataProps = METADATA_PROPERTIES;

        // If any step fails, the error is only logged. The map keeps whatever entries were set
        // before the failure, and the factory is still built from them.
        try {
            metadataProps.put(JPA_DRIVER, CommonConfiguration.METADATA_DB_DRIVER);
            metadataProps.put(JPA_URL, CommonConfiguration.METADATA_DB_URL);
            metadataProps.put(JPA_USER, CommonConfiguration.METADATA_USERNAME);
            // The constructor sets the crypter home path that the static decrypt reads its key from.
            new CrypterUtils();
            metadataProps.put(JPA_PAD, CrypterUtils.decrypt(CommonConfiguration.METADATA_PAD));
            metadataProps.put(JPA_USE_SSL, FALSE);
            metadataProps.put(JPA_REQUIRE_SSL, FALSE);
            metadataProps.put("eclipselink.persistenceunits", PERSISTENCE_UNIT_NAME);
            // Turns off the EclipseLink shared cache, so managers from this factory do not share
            // cached entities with one another.
            metadataProps.put("eclipselink.cache.shared.default", FALSE);
            metadataProps.put("eclipselink.target-database", "PostgreSQL");
        } catch (Exception r) {
            log.error("Failed to init CDC metadata config. " + r.getMessage());
        }

    }

    public EntityManager getEntityManager() {
        return factory.createEntityManager();
    }
}
