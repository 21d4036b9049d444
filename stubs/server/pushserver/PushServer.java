// Stand-in for the push server: the REST API (HTTPS on port 443 under /api/) and the MQTT broker of the
// live connection (TLS on port 4443), both on this machine under the names of stubs/hosts.
package pushserver;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushServer {
    public static final String KEYSTORE = System.getProperty("pushserver.keystore", "stubs/server/keystore.p12");
    public static final String PASSWORD = "changeit";
    private static boolean started;

    private PushServer() {
    }

    /** Starts both parts once per JVM. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        RestApi.start(443, ssl);
        Broker.start(4443, KEYSTORE, PASSWORD);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("push server stand-in: REST on https://push.vendor.example:443/api/, MQTT on ssl://push.vendor.example:4443");
        Thread.currentThread().join();
    }
}
