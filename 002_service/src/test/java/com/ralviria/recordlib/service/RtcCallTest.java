/*
 * Tests the hardware engine's RTC register, call, answer, reject, stop and unregister through
 * KSYStreamer against StandInServers. Auth requests go to the configured URI, and querydomain
 * requests are routed to the same HTTP port by the JVM's http.proxyHost and http.proxyPort. Each
 * step is confirmed twice: once by an event string recorded by Events, and once by the engine's
 * private mRTCState read by reflection. The setup saves the previous proxy properties, and
 * teardown closes the host and servers and restores them.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralviria.recordlib.service.core.KSYHardwareStreamer;
import com.ralviria.recordlib.service.core.KSYStreamer;
import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.rtc.NativeRTC;
import com.ralviria.recordlib.service.rtc.RTCEngineEventListener;
import com.ralviria.recordlib.stubs.server.StandInServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * RTC calls of the hardware engine against the servers' stand-in (auth on the config's URI,
 * querydomain on the code's fixed host through the JVM proxy settings) and the native RTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcCallTest {

    /**
     * The only auth string the servers accept; any other string fails registration.
     */
    private static final String AUTH = "uid=alice&sig=1";

    private StandInServers servers;
    /**
     * Earlier values, null when unset, restored after each test.
     */
    private String proxyHost;
    private String proxyPort;
    /**
     * Set by streamer(); a test that builds two streamers closes the first itself.
     */
    private Host host;
    /** The app's listener; NativeRTC keeps only a weak reference, this field the strong one. */
    private final Events events = new Events();

    /** Records each event as "name code". */
    static class Events implements RTCEngineEventListener {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        public void onRegister(int err) { seen.add("register " + err); }
        public void onUnregister(int err) { seen.add("unregister " + err); }
        public void onCallStart(int err) { seen.add("callStart " + err); }
        public void onCallStop(int err) { seen.add("callStop " + err); }
        public void onIncomingCall(String fromUser) { seen.add("incoming " + fromUser); }
        public void onServiceError() { seen.add("serviceError"); }
        public void onDataChannelConnectChange(int status) { seen.add("dataChannel " + status); }
        public void onAuthFailed() { seen.add("authFailed"); }
    }

    @Before
    public void servers() throws Exception {
        StandInServers.Options options = new StandInServers.Options();
        // Port 0 for both; the ports in use are read back with getHttpPort and sink.getPort.
        options.httpPort = 0;
        options.sinkPort = 0;
        options.rtcAuthStrings.add(AUTH);
        servers = new StandInServers(options);
        proxyHost = System.getProperty("http.proxyHost");
        proxyPort = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servers.getHttpPort()));
        // Called before each test registers its own listener.
        NativeRTC.unRegisterAllEventListeners();
    }

    @After
    public void restore() throws Exception {
        // Null when a test fails before building a streamer.
        if (host != null) {
            host.close();
        }
        servers.close();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so an originally unset key is cleared.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /**
     * Each call replaces host, builds a streamer with the given auth string and engine, and
     * registers events with it.
     */
    private KSYStreamer streamer(String authString, KSYStreamerConfig.ENCODE_METHOD method) throws Exception {
        host = new Host(Host.config("rtmp://127.0.0.1:" + servers.sink.getPort() + "/live/rtc", method)
                .setRTCAuthURI("http://127.0.0.1:" + servers.getHttpPort()).setRTCAuthString(authString)
                .setRTCUID("alice").setRTCUniqueName("alice-phone").build());
        host.streamer.registerRTCEventListener(events);
        return host.streamer;
    }

    private int rtcState() throws Exception {
        Object engine = Host.field(host.streamer, KSYStreamer.class, "ksyStreamer");
        // mRTCState is an AtomicInteger on KSYHardwareStreamer, read without any lock.
        return ((AtomicInteger) Host.field(engine, KSYHardwareStreamer.class, "mRTCState")).get();
    }

    private boolean await(String event, int state) throws Exception {
        // Both the event and the state must hold together, or waitFor gives up after 10 s.
        return Host.waitFor(() -> events.seen.contains(event) && rtcState() == state, 10000);
    }

    /** Register (state 2), call (6), stop (back to 2), unregister (0), each event at the app's listener. */
    @Test
    public void registersCallsStopsAndUnregisters() throws Exception {
        KSYStreamer streamer = streamer(AUTH, KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
        assertEquals(0, streamer.registerRTC());
        assertTrue(await("register 200", 2));
        assertEquals(0, streamer.startCall("bob"));
        assertTrue(await("callStart 200", 6));
        assertEquals(0, streamer.stopCall());
        assertTrue(await("callStop 200", 2));
        assertEquals(0, streamer.unregisterRTC());
        assertTrue(await("unregister 200", 0));
    }

    /**
     * The stand-in's caller rings after registering (state 5): answered it is a call, rejected it leaves state 2;
     * unregistering during a call ends at 0, and registering works again.
     */
    @Test
    public void answersAndRejectsIncomingCalls() throws Exception {
        // Cleared in finally so later tests register without an incoming call.
        System.setProperty("standin.rtc.caller", "dave"); // read when registering
        try {
            KSYStreamer streamer = streamer(AUTH, KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
            assertEquals(0, streamer.registerRTC());
            assertTrue(await("incoming dave", 5));
            assertEquals(0, streamer.answerCall());
            assertTrue(await("callStart 200", 6));
            assertEquals(0, streamer.stopCall());
            assertTrue(await("callStop 200", 2));
            assertEquals(0, streamer.unregisterRTC());
            assertTrue(await("unregister 200", 0));

            // Cleared so the awaits below cannot match events from the first round.
            events.seen.clear();
            assertEquals(0, streamer.registerRTC());
            assertTrue(await("incoming dave", 5));
            assertEquals(0, streamer.rejectCall());
            assertTrue(await("callStop 200", 2));
            events.seen.clear();
            assertEquals(0, streamer.startCall("bob"));
            assertTrue(await("callStart 200", 6));
            assertEquals(0, streamer.unregisterRTC());
            assertTrue(await("unregister 200", 0));
            System.clearProperty("standin.rtc.caller"); // nothing rings this time
            assertEquals(0, streamer.registerRTC());
            assertTrue(await("register 200", 2));
        } finally {
            System.clearProperty("standin.rtc.caller");
        }
    }

    /** A wrong auth string fails at the app's listener and leaves no call; the software engine ignores RTC. */
    @Test
    public void wrongAuthFailsAndCallsNeedRegistration() throws Exception {
        KSYStreamer streamer = streamer("uid=mallory", KSYStreamerConfig.ENCODE_METHOD.HARDWARE);
        // A call before registration is refused with -1.
        assertEquals(-1, streamer.startCall("bob"));
        assertEquals(0, streamer.registerRTC());
        // A failed auth ends in authFailed with the state back at 0.
        assertTrue(await("authFailed", 0));
        assertEquals(-1, streamer.startCall("bob"));
        // Closed here because streamer() is about to replace host, and teardown closes only the
        // last one.
        host.close();

        streamer = streamer(AUTH, KSYStreamerConfig.ENCODE_METHOD.SOFTWARE);
        events.seen.clear();
        assertEquals(0, streamer.registerRTC());
        assertEquals(0, streamer.startCall("bob"));
        // A plain 300 ms wait, so any late event would have arrived before the check.
        Host.waitFor(() -> false, 300);
        // The software engine returns 0 but sends no event to the listener.
        assertEquals(Collections.emptyList(), events.seen);
    }
}
