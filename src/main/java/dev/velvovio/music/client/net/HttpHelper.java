/*
 * Sends GET requests through one shared HttpClient and returns the body as UTF-8 text or parsed
 * JSON. getText builds the query from the parameter map, rewrites the host when the redirect
 * property is set, adds the headers, logs request and response through DebugLog and throws
 * IOException on any non-2xx status. query leaves values that are already percent-encoded as they
 * are, so a prepared filter is not encoded twice.
 */
package dev.velvovio.music.client.net;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import dev.velvovio.music.client.util.DebugLog;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.StringJoiner;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Blocking GET requests. When the system property velvovio.http.redirect is set (for example
 * http://127.0.0.1:8765), every request goes to that scheme, host and port, keeping its path and
 * query.
 */
@Environment(EnvType.CLIENT)
public final class HttpHelper {
    /**
     * Follows redirects except from HTTPS to HTTP (NORMAL) and gives up connecting after 10
     * seconds; each request adds its own 15-second timeout.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private HttpHelper() {}

    public static String getText(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        // The query is appended before the rewrite so it survives it; the property is read on
        // every call, so changing it takes effect at once.
        String fullUrl = redirect(url + query(params));
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(fullUrl))
                .timeout(Duration.ofSeconds(15))
                .GET();
        if (headers != null) {
            headers.forEach(builder::header);
        }
        DebugLog.httpRequest("GET", fullUrl, headers);
        HttpResponse<String> response;
        try {
            response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so callers further up still see the interruption after
            // it becomes an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + fullUrl, ex);
        }
        DebugLog.httpResponse(fullUrl, response.statusCode(), response.headers().map(), response.body());
        // Integer division maps 200 to 299 onto 2; any other status, including a 3xx that was not
        // followed, becomes an IOException.
        if (response.statusCode() / 100 != 2) {
            throw new IOException("HTTP " + response.statusCode() + " for " + fullUrl);
        }
        return response.body();
    }

    public static JsonElement getJson(String url, Map<String, String> params, Map<String, String> headers) throws IOException {
        return JsonParser.parseString(getText(url, params, headers));
    }

    // A value already in encoded form (the prepared search filters) is sent as written.
    private static String query(Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return "";
        }
        StringJoiner joiner = new StringJoiner("&", "?", "");
        // Keys are always encoded; URLEncoder turns spaces into plus signs, so "c++ & 100%"
        // becomes c%2B%2B+%26+100%25.
        params.forEach((key, value) -> joiner.add(URLEncoder.encode(key, StandardCharsets.UTF_8) + "="
                + (isEncoded(value) ? value : URLEncoder.encode(value, StandardCharsets.UTF_8))));
        return joiner.toString();
    }

    private static boolean isEncoded(String value) {
        // Needs a %XX sequence, then a decode and re-encode that reproduces the value: "x%3D"
        // passes, but "a%20b" re-encodes as "a+b" and is therefore encoded again.
        if (!value.matches(".*%[0-9A-Fa-f]{2}.*")) {
            return false;
        }
        try {
            return URLEncoder.encode(URLDecoder.decode(value, StandardCharsets.UTF_8), StandardCharsets.UTF_8).equals(value);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    private static String redirect(String url) {
        String target = System.getProperty("velvovio.http.redirect");
        if (target == null || target.isBlank()) {
            return url;
        }
        URI original = URI.create(url);
        String rest = original.getRawPath() + (original.getRawQuery() == null ? "" : "?" + original.getRawQuery());
        return target.replaceAll("/+$", "") + rest;
    }
}
