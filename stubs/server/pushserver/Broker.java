// Stand-in for the push server's MQTT broker of the live connection: Moquette, TLS only, in memory.
package pushserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

public final class Broker {
    /** What clients published, in order: topic, payload (UTF-8), client id. */
    public static final List<String[]> published = new CopyOnWriteArrayList<>();
    /** The running broker, e.g. for disconnectClient(clientId). */
    public static Server server;

    private Broker() {
    }

    /** Clients must send a user name and a password; any pair is accepted. */
    public static synchronized void start(int port, String keystorePath, String password) throws IOException {
        Properties props = new Properties();
        props.setProperty("port", "disabled");
        props.setProperty("ssl_port", String.valueOf(port));
        props.setProperty("jks_path", keystorePath);
        props.setProperty("key_store_type", "pkcs12");
        props.setProperty("key_store_password", password);
        props.setProperty("key_manager_password", password);
        props.setProperty("allow_anonymous", "false");
        props.setProperty("persistence_enabled", "false");
        props.setProperty("telemetry_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(props), Collections.singletonList(new Recorder()), null,
                (clientId, user, pass) -> user != null && pass != null && pass.length > 0, null);
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stopServer();
            server = null;
        }
    }

    /** Sends a message from the server to the subscribers of topic, as the server's pushes do. */
    public static void deliver(String topic, String payload) {
        // One reference more than the broker needs: Moquette 0.17 releases a QoS 1 message twice
        // when the client's PUBACK comes after its DISCONNECT, and that error ends a session loop
        // (every client id routed to it then hangs).
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(payload, StandardCharsets.UTF_8)).build().retain(), "pushserver");
    }

    private static class Recorder extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "recorder";
        }

        @Override
        public void onPublish(InterceptPublishMessage msg) {
            try {
                published.add(new String[]{msg.getTopicName(), msg.getPayload().toString(StandardCharsets.UTF_8), msg.getClientID()});
            } finally {
                msg.getPayload().release();
            }
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
