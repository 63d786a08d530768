package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static com.ralviria.recordlib.stubs.server.StandInServers.field;
import static com.ralviria.recordlib.stubs.server.StandInServers.quote;
import static com.ralviria.recordlib.stubs.server.StandInServers.reply;

import java.nio.charset.StandardCharsets;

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
            String roomId = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "room_id");
            String[] error = check(exchange, roomId, options);
            if (error == null) {
                String url = "rtmp://127.0.0.1:" + sink.getPort() + "/live/" + roomId;
                System.out.println("push: start_record " + roomId + " -> " + url);
                reply(exchange, 200, "application/json", "{\"streaming_url\":" + quote(url) + "}");
            } else {
                System.out.println("push: start_record refused: " + error[1]);
                reply(exchange, 200, "application/json", "{\"error_code\":" + quote(error[0])
                        + ",\"error_msg\":" + quote(error[1]) + "}");
            }
        });
        http.createContext(FINISH_RECORD, exchange -> {
            String roomId = field(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "room_id");
            String[] error = check(exchange, roomId, options);
            if (error == null) {
                System.out.println("push: finish_record " + roomId);
                reply(exchange, 200, "application/json", "{\"result\":true}");
            } else {
                System.out.println("push: finish_record refused: " + error[1]);
                reply(exchange, 200, "application/json", "{\"result\":false,\"error_code\":" + quote(error[0])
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
}
