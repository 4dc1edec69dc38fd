package com.huawei.cdc.stubs.hdfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.MiniDFSCluster;

/**
 * Not a stand-in: starts a real single-node HDFS (one NameNode and one DataNode, Hadoop's
 * MiniDFSCluster from Maven Central) and writes the core-site.xml and hdfs-site.xml that a client
 * needs into a config dir, the dir the code reads them from ($CDL_CONF_DIR).
 * Run: MiniHdfs DATA_DIR CONF_DIR [NAMENODE_PORT]; it serves until the process is stopped.
 */
public final class MiniHdfs {

    private MiniHdfs() {
    }

    /**
     * Starts the cluster and writes the client's site files.
     *
     * @param dataDir where the NameNode and DataNode keep their data
     * @param confDir where core-site.xml and hdfs-site.xml are written
     * @param nameNodePort the NameNode's RPC port, 0 for any free port
     * @return the running cluster
     * @throws IOException if the cluster does not start or the files cannot be written
     */
    public static MiniDFSCluster start(File dataDir, File confDir, int nameNodePort) throws IOException {
        Configuration conf = new Configuration();
        conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, dataDir.getAbsolutePath());
        MiniDFSCluster cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).nameNodePort(nameNodePort)
            .format(!new File(dataDir, "name1/current").exists()).build();
        cluster.waitActive();

        Configuration core = new Configuration(false);
        core.set("fs.defaultFS", cluster.getURI().toString());
        Configuration hdfs = new Configuration(false);
        hdfs.set("dfs.replication", "1");
        // One DataNode: an append pipeline has no other node to swap in.
        hdfs.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
        confDir.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(confDir, "core-site.xml"))) {
            core.writeXml(out);
        }
        try (OutputStream out = new FileOutputStream(new File(confDir, "hdfs-site.xml"))) {
            hdfs.writeXml(out);
        }
        return cluster;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8020;
        MiniDFSCluster cluster = start(new File(args[0]), new File(args[1]), port);
        Runtime.getRuntime().addShutdownHook(new Thread(cluster::shutdown));
        System.out.println("HDFS up at " + cluster.getURI());
        Thread.currentThread().join();
    }
}
