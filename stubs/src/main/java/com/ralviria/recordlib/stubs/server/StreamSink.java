package com.ralviria.recordlib.stubs.server;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the stream server (see README): accepts the streamer stand-ins' connections on a
 * loopback port, reads the stream path line and then packets of type byte ('V' or 'A'), 8-byte
 * timestamp, 4-byte length and payload (big-endian), and counts what each stream path receives.
 */
public class StreamSink implements AutoCloseable {

    /** What one stream path received, over all its connections. */
    public static class Stats {
        public volatile long bytes;
        public volatile long videoPackets;
        public volatile long audioPackets;
    }

    private final ServerSocket serverSocket;
    private final Map<String, Stats> streams = new ConcurrentHashMap<String, Stats>();

    public StreamSink(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "stream-sink");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** @return the counts of a stream path such as "/live/room1", or null if none connected */
    public Stats stats(String path) {
        return streams.get(path);
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> read(socket), "stream-sink-conn");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (Socket s = socket) {
            InputStream raw = s.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = raw.read()) != -1 && c != '\n') {
                line.append((char) c);
            }
            if (c == -1) {
                return;
            }
            String path = line.toString();
            Stats stats = streams.computeIfAbsent(path, p -> new Stats());
            synchronized (stats) {
                stats.bytes += line.length() + 1;
            }
            System.out.println("sink: stream " + path + " connected");
            DataInputStream in = new DataInputStream(raw);
            byte[] payload = new byte[0];
            while (true) {
                int type = in.read();
                if (type == -1) {
                    break;
                }
                in.readLong();
                int length = in.readInt();
                if (length < 0) {
                    throw new IOException("bad packet length " + length);
                }
                if (payload.length < length) {
                    payload = new byte[length];
                }
                in.readFully(payload, 0, length);
                synchronized (stats) {
                    stats.bytes += 13 + length;
                    if (type == 'V') {
                        stats.videoPackets++;
                    } else if (type == 'A') {
                        stats.audioPackets++;
                    }
                }
            }
            System.out.println("sink: stream " + path + " closed: " + stats.bytes + " bytes, "
                    + stats.videoPackets + " video and " + stats.audioPackets + " audio packets");
        } catch (EOFException e) {
            // the sender went away inside a packet
        } catch (IOException e) {
            System.out.println("sink: " + e);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }
}
