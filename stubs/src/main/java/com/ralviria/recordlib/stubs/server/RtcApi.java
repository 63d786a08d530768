package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpServer;

import static com.ralviria.recordlib.stubs.server.StandInServers.field;
import static com.ralviria.recordlib.stubs.server.StandInServers.quote;
import static com.ralviria.recordlib.stubs.server.StandInServers.reply;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Stand-in for the RTC servers (see README):
 * <ul>
 * <li>{@code /auth?AUTH_STRING}, on the config's RTC auth URI (loopback, direct): an auth string
 * named in {@link StandInServers.Options#rtcAuthStrings} gets status 200 and JSON strings
 * {@code token} (new for each request), {@code sip_uid} (the auth string's {@code uid} field, else
 * "uid" and the string's position in the list), {@code domain} (this server's loopback address and
 * port), {@code turn_server}, {@code turn_port} (the same address), {@code turn_user} (the sip_uid)
 * and {@code turn_password} (the token); any other gets 403.</li>
 * <li>{@code /querydomain?sipuid=ID}, on the code's fixed call-service host (reached through
 * http.proxyHost/http.proxyPort): the domain issued at /auth as a plain body; 404 for an empty
 * sipuid or before any auth was answered.</li>
 * </ul>
 */
class RtcApi {

    static final String AUTH = "/auth";
    static final String QUERY_DOMAIN = "/querydomain";

    static void install(HttpServer http, StandInServers.Options options) {
        // the domain last issued at /auth
        AtomicReference<String> issuedDomain = new AtomicReference<String>();
        http.createContext(AUTH, exchange -> {
            String authString = exchange.getRequestURI().getRawQuery();
            int index = authString == null ? -1 : options.rtcAuthStrings.indexOf(authString);
            if (index < 0) {
                System.out.println("rtc: auth refused: " + authString);
                reply(exchange, 403, "text/plain", "unknown auth string");
                return;
            }
            String sipUid = field(authString, "uid");
            if (sipUid == null || sipUid.isEmpty()) {
                sipUid = "uid" + index;
            }
            String host = exchange.getLocalAddress().getAddress().getHostAddress();
            String port = String.valueOf(exchange.getLocalAddress().getPort());
            String domain = host + ":" + port;
            String token = UUID.randomUUID().toString().replace("-", "");
            issuedDomain.set(domain);
            System.out.println("rtc: auth " + sipUid + "@" + domain);
            reply(exchange, 200, "application/json", "{\"token\":" + quote(token)
                    + ",\"sip_uid\":" + quote(sipUid)
                    + ",\"domain\":" + quote(domain)
                    + ",\"turn_server\":" + quote(host)
                    + ",\"turn_port\":" + quote(port)
                    + ",\"turn_user\":" + quote(sipUid)
                    + ",\"turn_password\":" + quote(token) + "}");
        });
        http.createContext(QUERY_DOMAIN, exchange -> {
            String sipUid = field(exchange.getRequestURI().getRawQuery(), "sipuid");
            String domain = issuedDomain.get();
            if (sipUid == null || sipUid.isEmpty() || domain == null) {
                System.out.println("rtc: querydomain " + sipUid + " not found");
                reply(exchange, 404, "text/plain", "not found");
                return;
            }
            System.out.println("rtc: querydomain " + sipUid + " -> " + domain);
            reply(exchange, 200, "text/plain", domain);
        });
    }
}
