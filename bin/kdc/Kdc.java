import java.io.File;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Kerberos KDC for a secure-mode run of the service (Apache Kerby's SimpleKdcServer, in this
 * process): realm EXAMPLE.COM on 127.0.0.1:&lt;port&gt; over TCP, the principals alice/alice-pwd and
 * bob/bob-pwd, and cdl with its keytab &lt;dir&gt;/cdl.keytab. The client configuration is written to
 * &lt;dir&gt;/krb5.conf. Arguments: dir port.
 */
public class Kdc {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        dir.mkdirs();
        SimpleKdcServer kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("127.0.0.1");
        kdc.setAllowUdp(false);
        kdc.setKdcTcpPort(Integer.parseInt(args[1]));
        kdc.init();
        kdc.start();
        kdc.createPrincipal("alice", "alice-pwd");
        kdc.createPrincipal("bob", "bob-pwd");
        kdc.createAndExportPrincipals(new File(dir, "cdl.keytab"), "cdl");
        System.out.println("KDC up on 127.0.0.1:" + args[1]);
        Thread.currentThread().join();
    }
}
