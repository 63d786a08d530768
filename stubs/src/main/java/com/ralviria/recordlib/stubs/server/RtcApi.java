package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpServer;

/**
 * SKELETON: to be written.
 */
class RtcApi {
    static void install(HttpServer http, StandInServers.Options options) {
    }
}
