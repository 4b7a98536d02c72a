/*
 * Sends events to a remote ICDx collector as gzip-compressed JSON POST requests, to a path built
 * from the configured host and remote UUID. The constructor reads every setting once into final
 * fields and picks how requests go out: the default fluent client for plain HTTP or verified SSL,
 * an insecure executor when SSL verification is off, or an executor trusting certificates from a
 * configured path. init registers statistics and then sends one test event, throwing if it cannot
 * be delivered. Each forward overload serializes its events and passes through sendToRemote, which
 * retries via HttpRequester and logs diagnostics from failMessage. A failed send is counted and
 * then raised as an Error.
 */
package com.lanretro.dx.icdx.http.forwarder;

import com.lanretro.http.support.FluentExecutors;
import com.lanretro.http.support.HttpRequester;
import com.lanretro.lib.app.ForwarderModule;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.event.Severity;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Message;
import com.lanretro.lib.msg.MessageBatch;
import com.lanretro.lib.msg.MessageList;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.stats.ForwarderStatistics;
import com.lanretro.lib.util.Exceptions;
import com.lanretro.lib.util.Json;
import com.lanretro.lib.util.Localhost;
import com.lanretro.lib.util.Maps;
import com.lanretro.lib.util.Strings;
import com.lanretro.lib.util.UserAgent;

import java.io.IOException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.apache.http.message.BasicHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ICDx Forwarder Module.
 */
public class HttpForwarderModule extends ForwarderModule {

    private static final Logger logger = LoggerFactory.getLogger(HttpForwarderModule.class);

    private final ForwarderStatistics stats;
    /**
     * Carries this application's UUID and is added to every request, test and real alike.
     */
    private final Header forwarderHeader;

    private final FlexMap config;
    private final boolean useSSL;
    private final String trustCertPath;
    private final boolean useHostnameVerification;
    private final boolean useSSLVerification;
    private final URI uri;
    private final Header authorizationHeader;
    /**
     * Null means doRequest calls Request.execute directly; otherwise requests go through this
     * executor.
     */
    private final Executor executor;
    private final HttpRequester requester;

    public HttpForwarderModule(Settings settings, Source<Message> source) throws URISyntaxException {
        super(settings, source);

        config = FlexMap.over(settings);
        stats = new ForwarderStatistics(settings);

        forwarderHeader = new BasicHeader("x-epmp-forwarder-id", SimpleModule.appUuid(settings));

        // Defaults to true; buildURI reads the same key with the same default, so the URI scheme
        // always matches this flag.
        useSSL = config.getBoolean("use_ssl", true);
        useSSLVerification = config.getBoolean("use_ssl_verification", true);
        uri = buildURI(config);

        // The required api_key value is placed after "Basic " exactly as configured.
        authorizationHeader = new BasicHeader("Authorization", "Basic " + config.getRequiredString("api_key"));
        trustCertPath = getCertPath(config);
        // Defaults to false and is only consulted when a certificate path is supplied.
        useHostnameVerification = config.getBoolean("use_hostname_verification", false);
        if(useSSL) {
           // A supplied certificate path takes precedence, so useSSLVerification is only consulted
           // when no path is given.
           if(trustCertPath == null) {
              if(useSSLVerification) {
                  logger.info("Using SSL with normal SSL verification. Communication will be secure.");
                  // Leaving the executor null keeps the default client path in doRequest.
                  executor = null;
              } else {
                  logger.warn("Using SSL without SSL verification. COMMUNICATION WILL BE INSECURE.");
                  executor = FluentExecutors.newInsecureExecutor();

              }
           } else {
               if(useHostnameVerification) {
                   logger.info("Using SSL, trusting supplied certificate(s), with hostname verification. Communication will be secure.");

               } else {
                   logger.info("Using SSL, trusting supplied certificate(s), without hostname verification. Communication will be secure.");
               }
               executor = FluentExecutors.newExecutorTrustCertAtPath(trustCertPath, useHostnameVerification);
           }

        } else {
            logger.warn("Not using SSL. COMMUNICATION WILL BE INSECURE.");
            // Plain HTTP also uses the default client, so no executor is needed.
            executor = null;
        }
            // Besides the standard defaults, 401 and 404 are treated as retryable for real sends;
            // the test requester does not add them.
            requester = HttpRequester.builder()
                    .settingsWithStandardDefaults(config)
                    .retryStatusCode(401)
                    .retryStatusCode(404)
                    .build();

    }

    private static URI buildURI(FlexMap config) throws URISyntaxException {
        String scheme = (config.getBoolean("use_ssl", true) ? "https" : "http");
        String host = config.getRequiredString("host");
        String remoteUUID = config.getRequiredString("remote_uuid");
        String path = "/r3_epmp_i/dx/col-icdx/"+ remoteUUID + "/events";
        return new URI(scheme, host, path, null);
    }

    @Override
    public void init() throws Exception {
        // Statistics are registered only after the parent has initialized, and the test send runs
        // last, so an exception from test() escapes init after registration.
        super.init();
        stats.register(statistics());
        test();
    }

    private void test() {
        // Limits the test to 5 attempts instead of the standard attempt count.
        HttpRequester testRequester = HttpRequester.builder()
                .settingsWithStandardDefaults(config)
                .attemptLimit(5)
                .build();
        // The id of -1 and the random UUID mark this as a synthetic event rather than a forwarded
        // one.
        Map<String, Object> testMessage = Maps.of(
                "category_id", 3,
                "severity_id", Severity.Info.value,
                "id", -1,
                "time", Instant.now().toString(),
                "uuid", UUID.randomUUID().toString(),
                "message", "ICDx Forwarder test message over HTTP",
                "device_name", Localhost.hostname,
                "device_ip", Localhost.address
        );
        try {
            logger.info("Sending test message");
            byte[] body = Json.toBytes(testMessage);

            // Every response accepted as success counts as delivered; both failure handlers throw
            // RuntimeException, which propagates out of test() and init().
            testRequester.executeWithRetry(
                    "Send test message",
                    () -> doRequest(body),
                    (response) -> true,
                    (status, cause) -> {throw new RuntimeException(testFailedResponseMessage(status, cause)); },
                    (exception) -> { throw new RuntimeException("Failed to send test message: " + failMessage(exceptionMessage(exception)), exception); }
            );
            logger.info("Test message successfully sent");
        } catch (InterruptedException e) {
            // Restores the interrupt flag before escalating, so callers can still observe the
            // interruption.
            Thread.currentThread().interrupt();
            throw new Error("Interrupted sending test message", e);
        }
    }

    private String testFailedResponseMessage(int statusCode, String cause) {
        switch (statusCode) {
            case 401: return "HTTP 401 - Unauthorized occurred. "
                    + "Ensure the API Key matches one defined on the remote ICDx.";
            case 404: return "HTTP 404 - Not Found occurred. "
                    + "Ensure that the remote ICDx Collector is running and that "
                    + "the Receiver UUID matches one defined on the remote ICDx.";
            // A 301 without SSL likely means the server redirects to HTTPS, so the hint replaces
            // the cause; with SSL on, the original cause is kept.
            case 301: return useSSL ? cause : "HTTP 301 - Moved Permanently occurred. " +
                        "This forwarder is not configured to use SSL, and it is likely the remote ICDx only supports HTTPS. " +
                        "Try enabling SSL.";
            default: return cause;
        }
    }

    /**
     * The JSON body is gzip-compressed into the entity, and both the forwarder-ID and
     * Authorization headers are added on every call.
     */
    private HttpResponse doRequest(byte[] body) throws IOException {
        HttpEntity entity = EntityBuilder.create()
                .setContentType(ContentType.APPLICATION_JSON)
                .setBinary(body)
                .gzipCompress()
                .build();

        Request request = Request.Post(uri)
                .userAgent(UserAgent.get())
                .addHeader(forwarderHeader)
                .addHeader(authorizationHeader)
                .body(entity);

        // With a null executor, the fluent Request uses its own default client.
        if (executor == null) {
            return request.execute().returnResponse();
        } else {
            return executor.execute(request).returnResponse();
        }
    }

    private String exceptionMessage(Exception exception) {
        // SSLHandshakeException is a subclass of SSLException, so it must be tested first, or it
        // would fall into the generic SSL branch.
        if(exception instanceof SSLHandshakeException) {
            if(useSSL) {
                // Without a certificate path, the likely cause is an untrusted self-signed
                // certificate; with one, the supplied certificate did not validate the server.
                return trustCertPath == null ?
                        "SSL handshake problem. Try supplying the server's SSL certificate in SSL Certificate" +
                                " Path or disable SSL verification. This forwarder is configured to use " +
                                "SSL and it is likely the remote ICDx is using a self-signed certificate." :
                        "SSL handshake problem. The certificate on the remote ICDx cannot be validated against to the " +
                                "certificate supplied in the SSL Certificate Path. Try changing the supplied certificate or " +
                                "disabling SSL verification.";
            } else {
                return "SSL handshake problem. This forwarder is not configured to use " +
                        "SSL, but somehow experienced an SSL handshake problem anyway.";
            }
        } else if (exception instanceof SSLException) {
            return useSSL ?
                    "SSL problem. This forwarder is configured to use " +
                            "SSL but it is likely SSL is not enabled on the remote ICDx." :
                    "SSL problem. This forwarder is not configured to use " +
                            "SSL, but somehow experienced an SSL problem anyway.";
        } else if (exception instanceof SocketException) {
            return useSSL ?
                    "Socket problem. This forwarder is configured to use " +
                            "SSL, and there could be an SSL misconfiguration on the remote ICDx." :
                    "Socket problem. This forwarder is not configured to use " +
                            "SSL, but it is likely SSL is required on the remote ICDx.";
        } else {
            // Any other exception falls back to the library's generic friendly message.
            return Exceptions.friendlyMessage(exception);
        }

    }

    // Appends the effective connection settings to the message to help diagnose a failure.
    private String failMessage(String baseMessage) {
        StringBuilder sb = new StringBuilder();
        sb.append(baseMessage)
                .append("\nDouble-check settings:")
                .append("\n    * Remote UUID: ").append(config.getString("remote_uuid"))
                .append("\n    * Use SSL: ").append(useSSL)
                .append("\n    * Use SSL Verification: ").append(useSSLVerification);
        // The verification flag only drives the executor choice when SSL is on and no certificate
        // path is given; both other cases are labelled as ignored.
        if(!useSSL) {
            sb.append("\n      (ignored because SSL is not enabled)");

        } else if (trustCertPath != null) {
            sb.append("\n      (ignored because SSL Certificate Path is supplied)");
        }

        sb.append("\n    * SSL Certificate Path");
        // A missing path is always stored as null by getCertPath, so this one check covers both
        // the absent and the empty setting.
        if(trustCertPath == null) {
            sb.append(" not specified");
        } else {
            sb.append(": ").append(trustCertPath);
            if(!useSSL) {
                sb.append("\n      (ignored because SSL is not enabled)");
            }
        }

        sb.append("\n    * Use Hostname Verification: ").append(useHostnameVerification);
        sb.append("\n      (only applies when using SSL Certificate Path)");
        sb.append("\n    * Host: ").append(uri.getHost());
        return sb.toString();
    }


    /**
     * Returns true only through the success predicate; both failure handlers log the diagnostic
     * text and return false instead of throwing, leaving the decision to the callers.
     */
    private boolean sendToRemote(byte[] body) throws InterruptedException {

        // For example, a 512-byte body produces the context "Sending 512 bytes" for retry logging.
        String context = "Sending " + body.length + " bytes";

        return requester.executeWithRetry(
                context,
                () -> doRequest(body),
                (response) -> true,
                (status, cause) -> { logger.warn(failMessage(cause)); return false; },
                (exception) -> { logger.warn(failMessage(exceptionMessage(exception))); return false; }
        );
    }

    private void sendMessageList(MessageList messageList) throws InterruptedException {
        // Each message is converted to a map so the whole list is sent as one JSON array in a
        // single request.
        List<Map<String, Object>> events = new ArrayList<>(messageList.size());
        for (Message message : messageList) {
            events.add(message.toMap());
        }

        int count = events.size();

        byte[] body = Json.toBytes(events);

        // Statistics count every event in the body, since the request succeeds or fails as a unit.
        if (sendToRemote(body)) {
            stats.successful(count);
        } else {
            stats.unsuccessful(count);
            // The Error is raised only after the failure is counted, so statistics stay accurate
            // even though the send aborts.
            throw new Error("Failed to send message list of " + count + " event(s)");
        }
    }

    private void sendSingle(Map<String, Object> event) throws InterruptedException {
        byte[] body = Json.toBytes(event);

        if (sendToRemote(body)) {
            stats.successful();
        } else {
            stats.unsuccessful();
            throw new Error("Failed to send single event");
        }
    }



    /**
     * Uses the same single-request, all-or-nothing accounting as sendMessageList, but takes
     * already-decoded maps.
     */
    private void sendCollection(Collection<Map<String, Object>> events) throws InterruptedException {
        int count = events.size();

        byte[] body = Json.toBytes(events);

        if (sendToRemote(body)) {
            stats.successful(count);
        } else {
            stats.unsuccessful(count);
            throw new Error("Failed to send collection of " + count + " event(s)");
        }
    }

    /**
     * Converts an empty or missing setting to null, so the rest of the class treats null as "no
     * certificate path".
     */
    private static String getCertPath(FlexMap config) {
        String value = config.getString("trust_cert_path");
        if (!Strings.isEmpty(value)) {
            return value;
        } else {
            return null;
        }
    }

    protected void forward(MessageBatch msg) throws InterruptedException {
        // The batch is decoded into maps and then sent as one collection.
        sendCollection(msg.decode());
    }

    protected void forward(MessageList msg) throws InterruptedException {
        sendMessageList(msg);
    }

    protected void forward(Map<String, Object> data, Map<String, Object> meta) throws InterruptedException {
        // The meta map is not sent; only the data map becomes the request body.
        sendSingle(data);
    }

    protected void forward(Collection<Map<String, Object>> data, Map<String, Object> meta) throws InterruptedException {
        // As with the single-event overload, meta is not included in the request.
        sendCollection(data);
    }


}
