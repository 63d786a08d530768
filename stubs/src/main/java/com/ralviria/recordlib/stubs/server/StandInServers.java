package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the servers the SDK talks to (see README), in one program on loopback:
 * the stream sink, and on one HTTP port the push API and the RTC auth and querydomain endpoints.
 * Clients reach the fixed http:// hosts of the code through http.proxyHost/http.proxyPort set to
 * the HTTP port; the request lines then carry absolute URIs, whose paths select the handler.
 *
 * <pre>
 * java -cp stubs/target/classes com.ralviria.recordlib.stubs.server.StandInServers \
 *     [--http PORT] [--sink PORT] [--app APPKEY:ROOM_ID]... [--rtc-auth AUTH_STRING]...
 * </pre>
 */
public class StandInServers implements AutoCloseable {

    /** The stand-ins' settings: ports (0 picks a free one) and the accepted keys. */
    public static class Options {
        public int httpPort = 8080;
        public int sinkPort = 1935;
        /** "appkey:room_id" pairs the push API knows */
        public final List<String> apps = new ArrayList<String>();
        /** auth strings the RTC auth endpoint accepts */
        public final List<String> rtcAuthStrings = new ArrayList<String>();
    }

    public final StreamSink sink;
    private final HttpServer http;

    public StandInServers(Options options) throws IOException {
        sink = new StreamSink(options.sinkPort);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.httpPort), 0);
        PushApi.install(http, sink, options);
        RtcApi.install(http, options);
        http.start();
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        sink.close();
    }

    public static void main(String[] args) throws IOException {
        Options options = new Options();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--http":
                    options.httpPort = Integer.parseInt(args[i + 1]);
                    break;
                case "--sink":
                    options.sinkPort = Integer.parseInt(args[i + 1]);
                    break;
                case "--app":
                    options.apps.add(args[i + 1]);
                    break;
                case "--rtc-auth":
                    options.rtcAuthStrings.add(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServers servers = new StandInServers(options);
        System.out.println("stand-in servers: http 127.0.0.1:" + servers.getHttpPort()
                + " (set http.proxyHost=127.0.0.1 http.proxyPort=" + servers.getHttpPort()
                + "), stream sink 127.0.0.1:" + servers.sink.getPort());
    }

    /** @return the decoded value of a field of a raw query or form body, or null */
    static String field(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
