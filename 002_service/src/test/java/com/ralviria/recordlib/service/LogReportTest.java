/*
 * Collects the JSON log records that KSYStreamer hands to its log listener and checks their type,
 * fields and order. listen() parses each record into a synchronized list, and find() returns the
 * first record of a type. One test runs a full stream to a sink and expects start, periodic and
 * stop records. The other streams to a closed port and expects a single error record, and only
 * when the stat module is enabled.
 */
package com.ralviria.recordlib.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralviria.recordlib.service.core.KSYStreamerConfig.ENCODE_METHOD;
import com.ralviria.recordlib.service.stats.device.DeviceInfo;
import com.ralviria.recordlib.stubs.server.StreamSink;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Log records reaching KSYStreamer.setOnLogListener from a running stream. */
@RunWith(RobolectricTestRunner.class)
public class LogReportTest {

    @Test
    public void streamSendsStartPeriodicAndStopRecords() throws Exception {
        try (StreamSink sink = new StreamSink(0)) {
            Host host = new Host(Host.config("rtmp://127.0.0.1:" + sink.getPort() + "/live/log",
                    ENCODE_METHOD.SOFTWARE).setEnableStreamStatModule(true).build());
            List<JSONObject> records = listen(host);
            assertTrue(host.streamer.startStream());
            // Each poll feeds one camera frame, so frames keep being encoded until a periodic
            // record appears. 9 s leaves room for its elapsed_ms of at least 4000.
            assertTrue(Host.waitFor(() -> {
                host.feedFrames(1);
                return find(records, "periodic") != null;
            }, 9000));
            // onPause comes before stopStream, so the stop record is the one with fg false.
            host.streamer.onPause();
            host.streamer.stopStream();
            host.close();

            String sid = DeviceInfo.getSessionId();
            assertFalse(sid.isEmpty());
            JSONObject start = records.get(0);
            JSONObject periodic = find(records, "periodic");
            // The last record must be stop, and the loop below checks that no other record is.
            JSONObject stop = records.get(records.size() - 1);
            assertEquals("start", start.getString("type"));
            assertEquals("127.0.0.1", start.getString("host"));
            assertTrue(periodic.getLong("elapsed_ms") >= 4000);
            assertTrue(periodic.getInt("uploaded_kb") > 0);
            assertTrue(periodic.getLong("encoded") > 0);
            assertEquals("stop", stop.getString("type"));
            assertEquals(9999, stop.getInt("code"));
            assertTrue(stop.getInt("uploaded_kb") >= periodic.getInt("uploaded_kb"));
            assertTrue(stop.getLong("encoded") >= periodic.getLong("encoded"));
            for (JSONObject record : records) {
                assertEquals(sid, record.getString("sid"));
                assertEquals(record != stop, record.getBoolean("fg"));
                assertTrue(record == stop || !"stop".equals(record.getString("type")));
            }
        }
    }

    /** A dead port stops the stream with -1006: one error record, or none without the stat switch. */
    @Test
    public void internalStopReportsItsErrorOnce() throws Exception {
        int port;
        // Binds a free loopback port and closes it at once, leaving a port nobody listens on.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        for (boolean enabled : new boolean[] {true, false}) {
            Host host = new Host(Host.config("rtmp://127.0.0.1:" + port + "/live/dead",
                    ENCODE_METHOD.HARDWARE).setEnableStreamStatModule(enabled).build());
            List<JSONObject> records = listen(host);
            host.streamer.startStream();
            // stopStream and close after the internal stop must add no second record, as the
            // expected count of 1 shows.
            assertTrue(Host.waitFor(() -> host.codes.contains(-1006), 10000));
            host.streamer.stopStream();
            host.close();
            assertEquals(enabled ? 1 : 0, records.size());
            if (enabled) {
                JSONObject error = records.get(0);
                assertEquals("error", error.getString("type"));
                assertEquals(-1006, error.getInt("code"));
                assertEquals(DeviceInfo.getSessionId(), error.getString("sid"));
            }
        }
    }

    private static List<JSONObject> listen(Host host) {
        List<JSONObject> records = Collections.synchronizedList(new ArrayList<>());
        host.streamer.setOnLogListener(record -> {
            try {
                records.add(new JSONObject(record));
            } catch (JSONException e) {
                throw new AssertionError(record, e);
            }
        });
        return records;
    }

    private static JSONObject find(List<JSONObject> records, String type) {
        // Iterating a synchronized list needs its lock held while the listener may be adding. A
        // record lacking type never matches, because optString returns a default instead of
        // throwing.
        synchronized (records) {
            for (JSONObject record : records) {
                if (type.equals(record.optString("type"))) {
                    return record;
                }
            }
        }
        return null;
    }
}
