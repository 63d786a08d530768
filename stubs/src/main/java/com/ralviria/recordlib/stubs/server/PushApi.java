package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push API of GnPushConstants (see README): {@code /video/live/start_record.json}
 * and {@code /video/live/finish_record.json}. Each takes a POST form with {@code room_id} and the
 * header {@code appkey}; a pair named in {@link StandInServers.Options#apps} is known. Start answers
 * a known pair with a stream URL on the stream sink, finish with {@code "result":true}; anything
 * else gets an error_code and error_msg. Every answer is status 200 with a JSON body.
 */
class PushApi {

    static final String START_RECORD = "/video/live/start_record.json";
    static final String FINISH_RECORD = "/video/live/finish_record.json";

    static void install(HttpServer http, StreamSink sink, StandInServers.Options options) {
        http.createContext(START_RECORD, exchange -> {
            String roomId = form(exchange).get("room_id");
            String[] error = check(exchange, roomId, options);
            if (error == null) {
                String url = "rtmp://127.0.0.1:" + sink.getPort() + "/live/" + roomId;
                System.out.println("push: start_record " + roomId + " -> " + url);
                reply(exchange, "{\"streaming_url\":" + quote(url) + "}");
            } else {
                System.out.println("push: start_record refused: " + error[1]);
                reply(exchange, "{\"error_code\":" + quote(error[0])
                        + ",\"error_msg\":" + quote(error[1]) + "}");
            }
        });
        http.createContext(FINISH_RECORD, exchange -> {
            String roomId = form(exchange).get("room_id");
            String[] error = check(exchange, roomId, options);
            if (error == null) {
                System.out.println("push: finish_record " + roomId);
                reply(exchange, "{\"result\":true}");
            } else {
                System.out.println("push: finish_record refused: " + error[1]);
                reply(exchange, "{\"result\":false,\"error_code\":" + quote(error[0])
                        + ",\"error_msg\":" + quote(error[1]) + "}");
            }
        });
    }

    /** @return null for a known appkey and room_id pair, else {error_code, error_msg} */
    private static String[] check(HttpExchange exchange, String roomId, StandInServers.Options options) {
        String appkey = exchange.getRequestHeaders().getFirst("appkey");
        boolean appkeyKnown = false;
        for (String app : options.apps) {
            int colon = app.indexOf(':');
            if (app.substring(0, colon).equals(appkey)) {
                appkeyKnown = true;
                if (app.substring(colon + 1).equals(roomId)) {
                    return null;
                }
            }
        }
        return appkeyKnown ? new String[]{"404", "unknown room_id " + roomId}
                : new String[]{"401", "unknown appkey " + appkey};
    }

    /** Reads the request body as URL-encoded form fields. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            body.write(buffer, 0, n);
        }
        for (String field : body.toString("UTF-8").split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(field.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(field.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
