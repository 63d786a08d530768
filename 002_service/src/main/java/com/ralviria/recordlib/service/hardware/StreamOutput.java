/*
 * Sends encoded audio and video packets over a plain TCP socket and keeps the counters that the
 * streamer's statistics read. start opens the connection and resets the counts. writeVideo and
 * writeAudio then frame each packet under one lock. That lock also guards the socket, the stream
 * and the counters, so encoder threads and getters never see a connection half closed. A failed
 * write closes the socket, and later packets return early until start runs again. Status events
 * are posted outside the lock, and only while the weak reference given to setOutputTarget still
 * holds its referent.
 */
package com.ralviria.recordlib.service.hardware;

import android.media.MediaCodec;
import android.util.Log;

import com.ralviria.recordlib.service.core.KSYStreamerConfig;
import com.ralviria.recordlib.service.stats.StreamStatusEventHandler;
import com.ralviria.recordlib.service.streamer.RecorderConstants;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * Stand-in for the RTMP muxer of the hardware path (see README). It connects to the host and port
 * of the stream URL ({@code rtmp://host[:port]/path}, port 1935 by default), writes the path line
 * and then each encoded packet as type byte ('V' or 'A'), 8-byte timestamp in ms, 4-byte length
 * and payload (big-endian), counts what it wrote, and answers the getters from those counts.
 * Status 0 (connected), -1006 (cannot connect) and -1007 (write failed) go through
 * StreamStatusEventHandler while the output target lives.
 */
public class StreamOutput extends Muxer {

    private static final String TAG = "StreamOutput";
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private KSYStreamerConfig config;
    /**
     * Cast on assignment, so setOutputTarget must be given a WeakReference or it throws
     * ClassCastException; postEvent only checks that the referent is alive.
     */
    private WeakReference<?> outputTarget;

    /**
     * Guards socket, out, the byte and frame counters and recentWrites across start, stop, the
     * write methods and the getters.
     */
    private final Object lock = new Object();
    private Socket socket;
    private OutputStream out;

    private long uploadedBytes;
    private long encodedFrames;
    private int droppedFrames;
    private int dnsParseTime;
    private int connectTime;
    private String rtmpHostIP = "";
    /** Time (ms) and size of each write of the last second, for the bitrate. */
    private final ArrayDeque<long[]> recentWrites = new ArrayDeque<long[]>();

    /**
     * format is not kept: RTMP is the only value FORMAT has.
     */
    public StreamOutput(KSYStreamerConfig config, FORMAT format) {
        this.config = config;
    }

    /**
     * Takes the WeakReference to the streamer; events are emitted only while it lives.
     */
    public void setOutputTarget(Object target) {
        outputTarget = (WeakReference<?>) target;
    }

    /**
     * Packets carry no orientation: nothing to keep.
     */
    public void setOrientation(int orientation) {
    }

    /**
     * The stand-in writes no log: nothing to keep.
     */
    public void setLogInterval(int interval) {
    }

    /**
     * The stream URL is read at the next start; RTMP is the only format.
     */
    public void updateConfig(KSYStreamerConfig config, FORMAT format) {
        this.config = config;
    }

    /**
     * Connects to the config's URL on the caller's thread and writes the path line. Counts start
     * again from zero. Emits 0, or -1006 when it cannot connect.
     */
    public void start() {
        // Assumed failed until every step below succeeds, so any exception leaves the
        // connect-failed code to post.
        int status = RecorderConstants.KSYVIDEO_CONNECT_FAILED;
        synchronized (lock) {
            // Closes a connection left from an earlier start, so calling start twice reconnects on
            // a fresh socket.
            close();
            uploadedBytes = 0;
            encodedFrames = 0;
            droppedFrames = 0;
            recentWrites.clear();
            try {
                String url = config.getUrl();
                String rest = url.substring(url.indexOf("://") + 3);
                int slash = rest.indexOf('/');
                String hostPort = slash < 0 ? rest : rest.substring(0, slash);
                String path = slash < 0 ? "/" : rest.substring(slash);
                // The last colon is taken, so the port is whatever follows it; a non-numeric port
                // throws NumberFormatException, caught below as a connect failure.
                int colon = hostPort.lastIndexOf(':');
                String host = colon < 0 ? hostPort : hostPort.substring(0, colon);
                int port = colon < 0 ? 1935 : Integer.parseInt(hostPort.substring(colon + 1));

                // Name resolution and connect are timed separately, in ms, for getDnsParseTime and
                // getConnectTime.
                long begin = System.currentTimeMillis();
                InetAddress address = InetAddress.getByName(host);
                dnsParseTime = (int) (System.currentTimeMillis() - begin);
                rtmpHostIP = address.getHostAddress();

                begin = System.currentTimeMillis();
                socket = new Socket();
                // Throws after 5 s without a connection, and the catch turns that into the
                // connect-failed event.
                socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
                connectTime = (int) (System.currentTimeMillis() - begin);
                out = socket.getOutputStream();
                byte[] line = (path + "\n").getBytes("UTF-8");
                out.write(line);
                out.flush();
                // The path line counts toward uploaded bytes and the bitrate like any packet.
                countWrite(line.length);
                status = RecorderConstants.KSYVIDEO_OPEN_STREAM_SUCC;
            } catch (Exception e) {
                Log.e(TAG, "cannot connect: " + e);
                // Also drops a socket that connected but failed a later step, such as writing the
                // path line.
                close();
            }
        }
        // Posted after the lock is released, so event handling never holds up writers.
        postEvent(status);
    }

    public void stop() {
        synchronized (lock) {
            close();
        }
    }

    public void release() {
        // stop closes the socket; with outputTarget cleared, no event is posted even if start is
        // called again before setOutputTarget.
        stop();
        outputTarget = null;
    }

    /**
     * Writes one encoded video packet: info.size bytes of data from info.offset. A packet that
     * cannot be written counts as a dropped frame.
     */
    public void writeVideo(ByteBuffer data, MediaCodec.BufferInfo info) {
        // A packet written while disconnected also returns false, so it counts as dropped without
        // any event.
        if (writePacket('V', data, info)) {
            synchronized (lock) {
                encodedFrames++;
            }
        } else {
            synchronized (lock) {
                droppedFrames++;
            }
        }
    }

    /**
     * Writes one encoded audio packet: info.size bytes of data from info.offset; dropped while
     * not connected.
     */
    public void writeAudio(ByteBuffer data, MediaCodec.BufferInfo info) {
        writePacket('A', data, info);
    }

    /**
     * Returns true only when the whole framed packet was written and flushed. It returns false
     * when there is no connection or the write threw, and only the second case posts the
     * write-failed event.
     */
    private boolean writePacket(char type, ByteBuffer data, MediaCodec.BufferInfo info) {
        boolean failed = false;
        synchronized (lock) {
            if (out == null) {
                return false;
            }
            // 13 header bytes: 1 type + 8 timestamp + 4 length, big-endian by ByteBuffer default;
            // for info.size 1000 the array is 1013 bytes.
            ByteBuffer packet = ByteBuffer.allocate(13 + info.size);
            packet.put((byte) type);
            // Microseconds to milliseconds, truncated: 33366 us becomes 33.
            packet.putLong(info.presentationTimeUs / 1000);
            packet.putInt(info.size);
            // The duplicate has its own position and limit, so the caller's buffer is left as it
            // was. The limit is set before the position, so the position never passes it.
            ByteBuffer payload = data.duplicate();
            payload.limit(info.offset + info.size);
            payload.position(info.offset);
            packet.put(payload);
            try {
                out.write(packet.array());
                out.flush();
                countWrite(packet.capacity());
                return true;
            } catch (IOException e) {
                Log.e(TAG, "write failed: " + e);
                // out becomes null, so later packets return false at the check above without
                // trying to write.
                close();
                failed = true;
            }
        }
        // Posted after leaving the lock, like the event in start.
        if (failed) {
            postEvent(RecorderConstants.KSYVIDEO_CONNECT_BREAK);
        }
        return false;
    }

    /**
     * Called with the lock held. Keeps only writes from the last 1000 ms: at now 5000, entries
     * older than 4000 are removed. The loop always ends on the entry just added.
     */
    private void countWrite(int bytes) {
        long now = System.currentTimeMillis();
        uploadedBytes += bytes;
        recentWrites.addLast(new long[]{now, bytes});
        while (recentWrites.peekFirst()[0] < now - 1000) {
            recentWrites.removeFirst();
        }
    }

    /**
     * Never throws, and does nothing harmful when nothing is open; callers hold the lock.
     */
    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
        out = null;
    }

    // as FFStreamer.postEventFromNative: dropped once the streamer is gone
    private void postEvent(int what) {
        // Read once into a local, so the null check and get() use the same reference even if
        // release clears the field.
        WeakReference<?> target = outputTarget;
        if (target == null || target.get() == null) {
            Log.e(TAG, "Weak Ref is null.");
        } else {
            // Only the status code is sent; the other arguments are 0, 0 and null for every event.
            StreamStatusEventHandler.getInstance().emitEvent(what, 0, 0, null);
        }
    }

    /**
     * Integer division: 2047 bytes give 1.
     */
    public int getUploadedKBytes() {
        synchronized (lock) {
            return (int) (uploadedBytes / 1024);
        }
    }

    /**
     * Video packets written.
     */
    public long getEncodedFrames() {
        synchronized (lock) {
            return encodedFrames;
        }
    }

    /**
     * Video packets not written (not connected, or the write failed).
     */
    public int getDroppedFrameCount() {
        synchronized (lock) {
            return droppedFrames;
        }
    }

    public int getEncoderDroppedFrames() {
        return getDroppedFrameCount();
    }

    /**
     * Always 0: packets go out as the encoder hands them over, no queue drops them before.
     */
    public int getLocalDroppedFrames() {
        return 0;
    }

    public int getDnsParseTime() {
        return dnsParseTime;
    }

    public int getConnectTime() {
        return connectTime;
    }

    /**
     * Kilobits per second written over the last second.
     */
    public float getCurrentBitrate() {
        synchronized (lock) {
            // Filters by time again because entries are pruned only on writes; after a pause,
            // stale entries remain in the deque but are not counted.
            long since = System.currentTimeMillis() - 1000;
            long bytes = 0;
            for (long[] write : recentWrites) {
                if (write[0] >= since) {
                    bytes += write[1];
                }
            }
            // 125000 bytes in the last second give 125000 * 8 / 1000 = 1000 kbps.
            return bytes * 8 / 1000f;
        }
    }

    /**
     * Truncates the bitrate: 999.9 gives 999.
     */
    public int getEstimateBandWidth() {
        return (int) getCurrentBitrate();
    }

    /**
     * Read from CameraSharedData, not from anything this output was given.
     */
    public int getActualWidth() {
        return CameraSharedData.actualWidth;
    }

    public int getActualHeight() {
        return CameraSharedData.actualHeight;
    }

    public long getCurrentUnixTime() {
        return System.currentTimeMillis();
    }

    /**
     * Empty until a start resolves the host, and kept after stop.
     */
    public String getRtmpHostIP() {
        return rtmpHostIP;
    }
}
