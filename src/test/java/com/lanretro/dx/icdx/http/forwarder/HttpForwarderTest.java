/*
 * End-to-end tests that call HttpForwarder.run against a local CollectorStub and check the exit
 * code, the text logged to System.err and the events the collector received. Each test merges JSON
 * changes into a baseline settings map for localhost over plain HTTP, writes it to a temp file and
 * captures stderr while run executes. A plain collector is started with each test instance and
 * stopped after every test.
 */
package com.lanretro.dx.icdx.http.forwarder;

import static org.junit.jupiter.api.Assertions.*;

import collector.CollectorStub;

import com.lanretro.lib.msg.*;
import com.lanretro.lib.queue.Pipe;
import com.lanretro.lib.util.*;

import java.io.*;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

class HttpForwarderTest {

    /**
     * Accepts receiver r1 and key k1, the same values as the baseline settings, so unchanged
     * settings reach it successfully.
     */
    private final CollectorStub collector = new CollectorStub(80, "r1", "k1", null, null);
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final Map<String, Object> settings = Maps.of("host", "localhost", "remote_uuid", "r1", "api_key", "k1", "app_uuid", "a1",
            "use_ssl", false, "retry_delay", 0);

    /**
     * Declared only so the CollectorStub field initialiser, whose constructor throws Exception,
     * may throw.
     */
    HttpForwarderTest() throws Exception {
    }

    @AfterEach
    void stopCollector() {
        collector.stop();
    }

    // Runs the program as main does with the settings changed further, and checks its exit code and its log.
    private void run(String changes, InputStream input, int exitCode, String logged) throws Exception {
        // putAll merges into the same map, so later runs in one test keep earlier changes: in
        // startFailuresSayWhatToCheck the second run still has api_key k2, and the third has both
        // bad values plus a null host.
        settings.putAll(Json.read(changes.getBytes()));
        Path file = Files.write(Files.createTempFile("settings", ".json"), Json.toBytes(settings));
        PrintStream err = System.err;
        // The test expects the logger's output on System.err, which is redirected to log for this
        // call and restored in finally even when the exit code check fails.
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(exitCode, HttpForwarder.run(file, input));
        } finally {
            System.setErr(err);
        }
        // The supplier builds the failure message from the captured log only when the check fails.
        assertTrue(log.toString().contains(logged), log::toString);
    }

    private static InputStream lines(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }

    @Test
    void forwardsEachEventAfterTheTestMessage() throws Exception {
        // Line one is an object and becomes one message, the blank line is skipped, and line three
        // is an array and becomes one batch, so 2 messages are ingested and 3 events succeed; the
        // collector's event 0 is the test message.
        run("{}", lines("{\"a\":1}\n\n[{\"b\":2},{\"c\":3}]"), 0, "2 message(s) ingested, statistics {successful=3, unsuccessful=0}");
        assertTrue(collector.events.get(0).toString().contains("message=ICDx Forwarder test message"));
        assertEquals(List.of(Map.of("a", 1), Map.of("b", 2), Map.of("c", 3)), collector.events.subList(1, 4));
        // the message list and collection paths, which the input stand-in never takes
        Pipe<Message> queue = new Pipe<>();
        HttpForwarderModule forwarder = new HttpForwarderModule(new Settings(settings), queue);
        forwarder.init();
        forwarder.start();
        queue.put(new MessageList(List.of(new Message(Map.of("a", 1), null))));
        queue.put(new Message(List.of(Map.of("b", 2)), null));
        // close ends the pipe, so the forwarder's loop finishes and join returns.
        queue.close();
        forwarder.join();
        // The check starts at index 5, since indexes 0 to 3 come from the first run and index 4
        // reaches the collector before the two queued messages.
        assertEquals(List.of(Map.of("a", 1), Map.of("b", 2)), collector.events.subList(5, 7));
    }

    @Test
    void startFailuresSayWhatToCheck() throws Exception {
        // A wrong key gives 401; the second run still has the wrong key but gets 404 because the
        // collector checks the path before the key.
        run("{\"api_key\":\"k2\"}", lines(""), 1, "HTTP 401 - Unauthorized occurred. Ensure the API Key");
        run("{\"remote_uuid\":\"r2\"}", lines(""), 1, "HTTP 404 - Not Found occurred. Ensure that");
        run("{\"host\":null}", lines(""), 1, "Missing required setting: host");
    }

    @Test
    void trustsTheCertificateFileAlone(@TempDir Path dir) throws Exception {
        // The command is split on spaces, so dir must contain none; it makes a self-signed RSA key
        // pair for localhost, and the next line exports its certificate as PEM.
        String keytool = "keytool -keystore " + dir + "/c.p12 -storepass secret -alias c ";
        new ProcessBuilder((keytool + "-genkeypair -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost").split(" ")).start().waitFor();
        new ProcessBuilder((keytool + "-exportcert -rfc -file " + dir + "/c.pem").split(" ")).start().waitFor();
        // HTTPS collector on port 443 using that keystore, running alongside the plain one.
        CollectorStub https = new CollectorStub(443, "r1", "k1", dir + "/c.p12", "secret");
        try {
            // Only the exported certificate is trusted and hostname verification is on; the
            // handshake succeeds because the certificate names localhost.
            run("{\"use_ssl\":true,\"use_hostname_verification\":true,\"trust_cert_path\":\"" + dir + "/c.pem\"}", lines(""), 0, "Test message successfully sent");
            // The earlier SSL settings carry over, so only the empty certificate path differs, and
            // the handshake must fail with a hint.
            run("{\"trust_cert_path\":\"\"}", lines(""), 1, "SSL handshake problem. Try supplying");
        } finally {
            https.stop();
        }
    }

    @Test
    void eventsThatCannotBeSentAreCountedAndStopTheProgram() throws Exception {
        InputStream input = new ByteArrayInputStream("[{\"a\":1},{\"b\":2}]".getBytes()) {
            public synchronized int read(byte[] b, int off, int len) {
                collector.stop(); // gone once the test message is through
                return super.read(b, off, len);
            }
        };
        // The single array line holds two events, and both fail because the collector is gone, so
        // exit code 1 is expected.
        run("{}", input, 1, "statistics {successful=0, unsuccessful=2}");
    }
}
