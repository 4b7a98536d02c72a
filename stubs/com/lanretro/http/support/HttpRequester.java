// Framework library stand-in.
package com.lanretro.http.support;

import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.util.Exceptions;

import java.util.*;
import java.util.concurrent.Callable;
import java.util.function.*;

import org.apache.http.HttpResponse;
import org.slf4j.*;

public class HttpRequester {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequester.class);

    private int attemptLimit = 3;
    private int retryDelay = 1;
    private final Set<Integer> retryStatusCodes = new HashSet<>();

    public static HttpRequester builder() {
        return new HttpRequester();
    }

    public HttpRequester settingsWithStandardDefaults(FlexMap settings) {
        attemptLimit = settings.getInt("attempt_limit", 3);
        retryDelay = settings.getInt("retry_delay", 1);
        return this;
    }

    public HttpRequester retryStatusCode(int statusCode) {
        retryStatusCodes.add(statusCode);
        return this;
    }

    public HttpRequester attemptLimit(int attemptLimit) {
        this.attemptLimit = attemptLimit;
        return this;
    }

    public HttpRequester build() {
        return this;
    }

    public <T> T executeWithRetry(String context, Callable<HttpResponse> request, Function<HttpResponse, T> onSuccess,
                                  BiFunction<Integer, String, T> onFailedStatus, Function<Exception, T> onException)
            throws InterruptedException {
        for (int attempt = 1; ; attempt++) {
            boolean last = attempt >= attemptLimit;
            HttpResponse response = null;
            int status = 0;
            String problem;
            try {
                response = request.call();
                status = response.getStatusLine().getStatusCode();
                problem = "HTTP " + status + " - " + response.getStatusLine().getReasonPhrase();
            } catch (Exception e) {
                if (last) {
                    return onException.apply(e);
                }
                problem = Exceptions.friendlyMessage(e);
            }
            if (status / 100 == 2) {
                return onSuccess.apply(response);
            } else if (status > 0 && (last || (status < 500 && !retryStatusCodes.contains(status)))) {
                return onFailedStatus.apply(status, problem);
            }
            logger.warn("{}: attempt {} of {} failed: {}", context, attempt, attemptLimit, problem);
            Thread.sleep(retryDelay * 1000L);
        }
    }
}
