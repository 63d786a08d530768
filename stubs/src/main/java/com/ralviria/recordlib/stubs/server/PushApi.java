package com.ralviria.recordlib.stubs.server;

import com.sun.net.httpserver.HttpServer;

/**
 * SKELETON: to be written.
 */
class PushApi {
    static void install(HttpServer http, StreamSink sink, StandInServers.Options options) {
    }
}
