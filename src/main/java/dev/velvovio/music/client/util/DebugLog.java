package dev.velvovio.music.client.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Provides logging helpers for HTTP traffic and general debug messages. Messages are only
 * written when the {@code velvovio.log.file.enabled} system property is set. The log path
 * resolves to {@code velvovio-debug.log} in the working directory, or its parent when the
 * working directory is named {@code run}.
 */
@Environment(EnvType.CLIENT)
public final class DebugLog {

    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    /**
     * Guards init() so only the first caller resolves the path and reads the limits, even if
     * several threads race to log first. init() is synchronized, so the others wait until those
     * are set.
     */
    private static final AtomicBoolean INIT = new AtomicBoolean(false);
    private static final int DEFAULT_MAX_BODY = 20_000;
    private static final int DEFAULT_PREVIEW = 64;

    private static Path logPath;
    private static int maxBodyChars;
    private static int previewChars;
    private DebugLog() {}

    public static synchronized void init() {
        if (!INIT.compareAndSet(false, true)) {
            return;
        }
        logPath = resolveLogPath();
        // Integer.getInteger falls back to the default when the property is missing or not a valid
        // integer.
        maxBodyChars = Integer.getInteger("velvovio.log.maxBody", DEFAULT_MAX_BODY);
        previewChars = Integer.getInteger("velvovio.log.preview", DEFAULT_PREVIEW);
    }

    public static Path getLogPath() {
        // Calls init() so the path is available even if nothing has logged yet.
        init();
        return logPath;
    }
    public static void info(String message) {
        write("INFO", message, null);
    }

    public static void warn(String message) {
        write("WARN", message, null);
    }

    public static void error(String message, Throwable error) {
        write("ERROR", message, error);
    }

    public static void httpRequest(String method, String url, Map<String, String> headers) {
        String headerText = headers == null || headers.isEmpty() ? "{}" : headers.toString();
        info("HTTP " + method + " " + url + " headers=" + headerText);
    }

    public static void httpResponse(String url, int status, Map<String, List<String>> headers, String body) {
        String headerText = headers == null || headers.isEmpty() ? "{}" : headers.toString();
        info("HTTP response " + status + " " + url + " headers=" + headerText);
        if (body == null) {
            info("HTTP body: <null>");
        } else {
            // maxBodyChars stays 0 until init() has run, and a limit of 0 disables trimming. Here
            // init() runs only after this trim, inside info().
            String payload = maybeTrim(body, maxBodyChars);
            // The reported length is the untrimmed body length, not the payload length.
            info("HTTP body (" + body.length() + " chars): " + payload);
        }
    }

    public static String preview(String value) {
        return maybeTrim(value, previewChars);
    }

    /**
     * Null becomes an empty string, and a limit of zero or less disables trimming. For example, a
     * 25-char value with limit 20 gives its first 20 chars plus "...(truncated 5 chars)".
     */
    private static String maybeTrim(String value, int limit) {
        if (value == null) {
            return "";
        }
        if (limit > 0 && value.length() > limit) {
            return value.substring(0, limit) + "...(truncated " + (value.length() - limit) + " chars)";
        }
        return value;
    }

    private static void write(String level, String message, Throwable error) {
        init();
        // Read on every call, so the flag can be toggled at runtime. Only "true"
        // (case-insensitive) enables it.
        boolean logToFile = Boolean.getBoolean("velvovio.log.file.enabled");
        if (!logToFile) {
            return;
        }
        String timestamp = LocalDateTime.now().format(TIMESTAMP);
        String thread = Thread.currentThread().getName();
        StringBuilder builder = new StringBuilder(256);
        builder.append(timestamp)
                .append(" [").append(level).append("]")
                .append(" [").append(thread).append("] ")
                .append(message == null ? "" : message);
        if (error != null) {
            builder.append(System.lineSeparator());
            builder.append(stackTrace(error));
        }
        String line = builder.toString() + System.lineSeparator();
        synchronized (DebugLog.class) {
            try {
                Files.writeString(logPath, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
            }
        }
    }

    private static String stackTrace(Throwable error) {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        // Flushing ensures the StringWriter holds the complete trace before it is read.
        error.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }

    private static Path resolveLogPath() {
        String userDir = System.getProperty("user.dir", ".");
        Path base = Paths.get(userDir);
        Path fileName = base.getFileName();
        // getFileName is null for a root path, and a root-level "run" has no parent, so base stays
        // unchanged then. For example, /work/proj/run resolves to /work/proj/velvovio-debug.log.
        if (fileName != null && "run".equalsIgnoreCase(fileName.toString())) {
            Path parent = base.getParent();
            if (parent != null) {
                base = parent;
            }
        }
        return base.resolve("velvovio-debug.log");
    }
}
