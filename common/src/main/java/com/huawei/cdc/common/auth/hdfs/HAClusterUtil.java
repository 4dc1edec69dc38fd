package com.huawei.cdc.common.auth.hdfs;

import com.huawei.cdc.common.conf.CommonConfiguration;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * This class provides the configuration data of the HA Cluster to be used by
 * the HDFS client.
 */
public class HAClusterUtil {
    /**
     * Builds a hadoop configuration from the hdfs-site.xml and core-site.xml
     * files found in the CDL configuration directory.
     *
     * @param isKerberosEnabled - boolean indicating if kerberos is enabled
     * @return - return hadoop configuration object
     */
    public static Configuration getConf(boolean isKerberosEnabled) {
        // Each call builds a fresh Configuration and also sets the JVM-wide hadoop.home.dir
        // property.
        Configuration conf = new Configuration();

        String cdlConfDir = System.getenv("CDL_CONF_DIR");
        // core-site.xml is added after hdfs-site.xml, so it wins for any non-final key set in both
        // files.
        conf.addResource(new Path(cdlConfDir + "/" + "hdfs-site.xml"));
        conf.addResource(new Path(cdlConfDir + "/" + "core-site.xml"));

        // If kerberos is enabled, we require rpc protection parameter needed to
        // access the cluster
        if (isKerberosEnabled) {
            // This overrides any hadoop.rpc.protection value from the site files.
            conf.set("hadoop.rpc.protection",
                    CommonConfiguration.HADOOP_RPC_PROTECTION);
        }

        // Point hadoop.home.dir at the filesystem root
        System.setProperty("hadoop.home.dir", "/");
        return conf;
    }
}
