/*
 * Streams a library track to a network speaker. connect() opens an RTSP session (an optional
 * auth-setup POST, then ANNOUNCE, SETUP and RECORD), binds the timing, control and audio UDP
 * sockets, and starts the daemon threads that answer timing requests and run the control loop.
 * load(), play(), pause() and seekTo() start and stop a Streamer thread, which decodes through Pcm
 * and sends each 352-frame block as an uncompressed ALAC packet over RTP, keeping recent packets
 * for retransmission. Sequence number, RTP timestamp and backlog are shared under the object's
 * monitor, and RTSP requests are serialized by rtspLock. Event callbacks are always posted to the
 * main looper and dropped once the remote is closed or the posting streamer has been replaced.
 */
package me.quavorix.andtunes;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * {@link Remote} for an AirPlay (RAOP) speaker: RTSP control, uncompressed
 * ALAC frames over RTP, with sync, timing and retransmit channels over UDP.
 */
final class AirPlayRemote implements Remote {

    /** The track being played; decoded anew at every (re)start. */
    private Library.Track track;

    /** The control port the speaker reported in SETUP's transport header. */
    private int controlPort;

    /** The speaker's audio port from SETUP's transport header. */
    private int serverPort;

    /* RTSP, under this one lock so that threads never interleave their
       requests. */
    private final Object rtspLock = new Object();

    /**
     * RTSP sequence number; request() increments it under rtspLock before each request, so the
     * first request carries CSeq 1.
     */
    private int cseq;

    /**
     * Source of the per-instance identifiers, the session id in the URL and the auth-setup body.
     */
    private final java.security.SecureRandom random =
            new java.security.SecureRandom();

    private OutputStream rtspOut;

    /** RTP timestamp of the next packet; under the monitor. */
    private long headTs;

    /** true until the first RTP packet of a stream, which carries the marker bit. */
    private boolean first;

    /**
     * Elapsed realtime of the last RTSP keepalive; set in connect() and then read and written only
     * by the control thread.
     */
    private long lastKeepalive;

    /**
     * The current streaming thread, or null while paused, stopped or ended. Callbacks posted by a
     * Streamer compare it against themselves, so replacing or clearing it silences the old
     * thread's pending events.
     */
    private Streamer streamer;

    /** The speaker's latency in samples; RECORD's answer may raise it. */
    private int latency = 88200;

    /**
     * Bound to the RTSP connection's local address. It sends sync packets and retransmits to the
     * speaker's control port and receives its retransmit requests.
     */
    private DatagramSocket control;

    /**
     * Sends the RTP audio packets to serverPort.
     */
    private DatagramSocket audioSock;

    /**
     * Receives the speaker's timing requests on the port announced in SETUP; created before
     * ANNOUNCE so it already listens when SETUP names it.
     */
    private DatagramSocket timing;

    /**
     * Ring of the last 512 sent packets, indexed by sequence number modulo 512. Since 65536 is a
     * multiple of 512, a wrapped sequence number keeps landing in the same slot.
     */
    private final byte[][] backlog = new byte[512][];

    /**
     * The sequence number each backlog slot currently holds; a request for 188 finds null once 700
     * has overwritten the same slot.
     */
    private final int[] backlogSeq = new int[512];

    /**
     * The speaker's resolved address, used for every UDP send.
     */
    private InetAddress peer;

    /**
     * Last requested volume in 0..1; volatile because sendVolume() reads it on a separate thread.
     */
    private volatile float volume = 0.5f;

    /**
     * Set by close(), shutdown() or a failed connect(), and never cleared. The timing and control
     * loops exit on it, and pending event posts check it.
     */
    volatile boolean closed;

    private Remote.Events events;

    /** Elapsed realtime when the first packet went out; 0 before that. */
    private long firstSentAt;

    /**
     * Real audio frames sent since the last startStreamer(); padding is not counted. Updated only
     * on the main thread.
     */
    private int framesSent;

    /**
     * Local address of the RTSP socket; the UDP sockets bind to it and the SDP names it as origin.
     */
    private String localIp;

    private Socket rtsp;

    private BufferedInputStream rtspIn;

    /**
     * Session id from SETUP's answer; request() adds it to every later request once it is set.
     */
    private String session;

    /**
     * Track position at which the current streamer began; position() adds the elapsed playback to
     * it.
     */
    private int startMs;

    /**
     * True from the moment a Streamer has set headTs until stopStreamer(); guarded by the monitor.
     * sendSync() sends nothing while it is false.
     */
    private boolean streaming;

    /**
     * The RTSP URL used whenever request() gets a null uri.
     */
    private String url;

    /**
     * Every event callback runs through this handler.
     */
    final Handler main = new Handler(Looper.getMainLooper());

    private final String name;

    private final String host;

    private final int port;

    /** The speaker's TXT record. */
    private final Map<String, String> txt;

    /**
     * Random identifiers sent in every RTSP request's headers.
     */
    private final String clientInstance;

    private final String dacpId;

    private final String activeRemote;

    /**
     * Random RTP source id written into every audio packet.
     */
    private final int ssrc;

    /**
     * RTP sequence number of the last packet sent, kept in 0..65535 and guarded by the monitor.
     * The random start also sets the RECORD and FLUSH RTP-Info, which name seq + 1.
     */
    private int seq;

    /**
     * Only stores the speaker's details and draws random identifiers; no network work happens
     * until connect().
     */
    AirPlayRemote(String name, String host, int port, Map<String, String> txt) {
        this.name = name;
        this.host = host;
        this.port = port;
        // A null TXT map becomes empty, so the "et" lookup in connect() finds no value.
        this.txt = txt == null ? new HashMap<>() : txt;
        byte[] id = new byte[8];
        random.nextBytes(id);
        clientInstance = hex(id);
        random.nextBytes(id);
        // The same 8 bytes are refilled, so the DACP id is independent of the client instance and
        // is written in upper-case hex.
        dacpId = hex(id).toUpperCase(Locale.ROOT);
        // Masking the sign bit keeps the Active-Remote value non-negative.
        activeRemote = String.valueOf(random.nextInt() & 0x7fffffff);
        ssrc = random.nextInt();
        seq = random.nextInt(65536);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so {0x0a, (byte) 0xff} gives
            // "0aff".
            sb.append(String.format(Locale.ROOT, "%02x", b));
        }
        return sb.toString();
    }

    /**
     * Called from background threads when the speaker or network fails. closed is checked again on
     * the main thread because close() may run between the post and its execution.
     * stopStreamer(false) sends no FLUSH, since the connection is already gone.
     */
    final void lost() {
        if (closed) {
            return;
        }
        main.post(() -> {
            if (!closed) {
                stopStreamer(false);
                shutdown();
                if (events != null) {
                    events.remoteLost("the connection dropped");
                }
            }
        });
    }

    /** Seconds in the upper 32 bits, the fraction of a second in the lower. */
    static long ntpNow() {
        long ms = System.currentTimeMillis();
        // The fraction is milliseconds scaled to a 32-bit fraction. For 1500 ms, the upper word is
        // 1 and the lower is (500 << 32) / 1000 = 2^31, half a second.
        return ((ms % 1000 << 32) / 1000) | ((ms / 1000) << 32);
    }

    /**
     * Reads one line byte by byte and drops CRs. It returns null only at end of stream with
     * nothing read; a partial last line is still returned. ISO-8859-1 maps each byte to one char.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while (true) {
            c = rtspIn.read();
            if (c < 0 || c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * One RTSP request; headers are name, value pairs. Returns the answer's
     * headers with lower-case names and skips its body.
     */
    private HashMap<String, String> request(String method, String uri, String[] headers,
            String contentType, byte[] body, boolean mustSucceed) throws IOException {
        // The whole exchange of request, status, headers and body holds rtspLock, so an answer is
        // always read by the thread that sent its request.
        synchronized (rtspLock) {
            Socket rtsp = this.rtsp;
            if (rtsp == null || rtsp.isClosed()) {
                throw new IOException("not connected");
            }
            StringBuilder sb = new StringBuilder();
            sb.append(method).append(' ').append(uri == null ? url : uri).append(" RTSP/1.0\r\n");
            // Headers come in name, value pairs; an odd trailing name is ignored by the i + 1
            // bound.
            for (int i = 0; headers != null && i + 1 < headers.length; i += 2) {
                sb.append(headers[i]).append(": ").append(headers[i + 1]).append("\r\n");
            }
            // Content-Type and Content-Length are written only when both are given, yet a body is
            // sent whenever it is non-null.
            if (contentType != null && body != null) {
                sb.append("Content-Type: ").append(contentType).append("\r\n");
                sb.append("Content-Length: ").append(body.length).append("\r\n");
            }
            sb.append("CSeq: ").append(++cseq).append("\r\n");
            sb.append("User-Agent: ").append("iTunes/7.6.2 (Windows; N;)").append("\r\n");
            sb.append("Client-Instance: ").append(clientInstance).append("\r\n");
            sb.append("DACP-ID: ").append(dacpId).append("\r\n");
            sb.append("Active-Remote: ").append(activeRemote).append("\r\n");
            if (session != null) {
                sb.append("Session: ").append(session).append("\r\n");
            }
            sb.append("\r\n");
            rtspOut.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
            if (body != null) {
                rtspOut.write(body);
            }
            rtspOut.flush();

            String status = readLine();
            if (status == null) {
                throw new IOException("the speaker closed the connection");
            }
            // For "RTSP/1.0 200 OK" the code is 200. A missing or non-numeric code stays 0 and so
            // fails a mustSucceed request.
            String[] parts = status.split(" ");
            int code = 0;
            if (parts.length > 1) {
                try {
                    code = Integer.parseInt(parts[1].trim());
                } catch (NumberFormatException e) {
                    code = 0;
                }
            }
            HashMap<String, String> answer = new HashMap<>();
            while (true) {
                String line = readLine();
                if (line == null || line.isEmpty()) {
                    break;
                }
                int colon = line.indexOf(':');
                if (colon > 0) {
                    // Names are lower-cased so callers can look up "session" or "transport"
                    // whatever the speaker's case; a repeated header keeps its last value.
                    answer.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            line.substring(colon + 1).trim());
                }
            }
            int length = 0;
            try {
                length = Integer.parseInt(answer.getOrDefault("content-length", "0").trim());
            } catch (NumberFormatException ignored) {}
            // The body is read and discarded even when the request is about to throw, so the
            // stream stays aligned for the next answer. A bad Content-Length counts as 0.
            for (int i = 0; i < length && rtspIn.read() >= 0; i++) {}
            if (mustSucceed && code != 200) {
                throw new IOException("the speaker refused " + method + " (" + code + ")");
            }
            return answer;
        }
    }

    /** Maps the RTP time of the stream to NTP time for the speaker. */
    private void sendSync(boolean initial) {
        byte[] pkt = new byte[20];
        long ts;
        synchronized (this) {
            if (!streaming) {
                return;
            }
            // headTs is read under the monitor together with the streaming check, so no sync goes
            // out after stopStreamer() has cleared streaming.
            ts = headTs;
        }
        // Turns the sample count back into 32.32 seconds. For ts = 88200: (88200 << 16) / 44100 =
        // 131072, and << 16 gives 2 << 32, which is two seconds.
        long ntp = ((ts << 16) / 44100) << 16;
        // The initial flag changes only the first byte, so the Streamer's first sync differs from
        // the control thread's one-second syncs.
        pkt[0] = (byte) (initial ? 0x90 : 0x80);
        pkt[1] = (byte) 0xd4;
        pkt[2] = 0;
        pkt[3] = 7;
        // The first timestamp field lies the speaker's latency (88200 samples by default) behind
        // the current head.
        putInt(pkt, 4, (int) (ts - latency));
        putInt(pkt, 8, (int) (ntp >>> 32));
        putInt(pkt, 12, (int) ntp);
        putInt(pkt, 16, (int) ts);
        try {
            control.send(new DatagramPacket(pkt, pkt.length, peer, controlPort));
        } catch (IOException ignored) {}
    }

    /** Volume 0..1 as -30..0 dB, with -144 for mute. */
    private void sendVolume() {
        float volume = this.volume;
        // Linear in dB: 0.5 maps to -15 dB and 1 to 0 dB, while 0 or less becomes -144.
        double db = volume <= 0 ? -144.0 : -30.0 + volume * 30.0;
        try {
            request("SET_PARAMETER", null, null, "text/parameters",
                    String.format(Locale.ROOT, "volume: %f\r\n", db).getBytes(StandardCharsets.US_ASCII),
                    false);
        } catch (IOException e) {
            // Any RTSP failure while setting volume ends the session through lost().
            lost();
        }
    }

    /**
     * Closing the UDP sockets unblocks the receive() calls in the timing and control threads,
     * which then see closed and leave their loops.
     */
    private void shutdown() {
        closed = true;
        for (DatagramSocket socket : new DatagramSocket[] {timing, control, audioSock}) {
            if (socket != null) {
                socket.close();
            }
        }
        try {
            Socket rtsp = this.rtsp;
            if (rtsp != null) {
                rtsp.close();
            }
        } catch (IOException ignored) {}
    }

    /**
     * Resetting firstSentAt and framesSent makes position() report startMs until the new
     * streamer's first packet has been counted.
     */
    private void startStreamer(int startMs, boolean announce) {
        this.startMs = startMs;
        firstSentAt = 0;
        framesSent = 0;
        (streamer = new Streamer(track, startMs, announce)).start();
    }

    /**
     * streamer is cleared first, so callbacks the old thread has already posted are dropped by
     * their streamer == this checks.
     */
    private void stopStreamer(boolean flush) {
        Streamer old = streamer;
        streamer = null;
        if (old == null) {
            return;
        }
        old.cancel();
        boolean wasStreaming;
        long ts;
        int sq;
        // Sequence number and timestamp are taken together under the monitor so the FLUSH names
        // the packet right after the last one sent.
        synchronized (this) {
            wasStreaming = streaming;
            streaming = false;
            ts = headTs;
            sq = seq;
        }
        // FLUSH runs on its own thread because request() blocks on the network. It is sent only if
        // the old streamer had started streaming and the remote is still open.
        if (flush && wasStreaming && !closed) {
            new Thread(() -> {
                try {
                    request("FLUSH", null,
                            new String[] {"RTP-Info",
                                    "seq=" + (sq + 1 & 0xffff) + ";rtptime=" + (ts + 1 & 0xffffffffL)},
                            null, null, false);
                } catch (IOException e) {
                    lost();
                }
            }, "andTunes-raop-flush").start();
        }
    }

    /** Answers the speaker's timing requests with the current time. */
    private void timingReply() {
        byte[] buf = new byte[128];

        while (!closed) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                timing.receive(p);
                // Requests shorter than 32 bytes are ignored, since bytes 24..31 are copied from
                // them.
                if (p.getLength() < 32) {
                    continue;
                }

                long now = ntpNow();
                byte[] resp = new byte[32];
                resp[0] = buf[0];
                resp[1] = (byte) 0xd3;
                resp[2] = buf[2];
                resp[3] = buf[3];
                /* The request's send time becomes the reference time. */
                System.arraycopy(buf, 24, resp, 8, 8);
                // The same current time fills both the receive and transmit stamps of the reply.
                int sec = (int) (now >>> 32);
                int frac = (int) now;
                putInt(resp, 16, sec);
                putInt(resp, 20, frac);
                putInt(resp, 24, sec);
                putInt(resp, 28, frac);
                timing.send(new DatagramPacket(resp, resp.length, p.getSocketAddress()));
            } catch (IOException e) {
                // An IOException on an open remote skips that packet; after shutdown() it ends the
                // loop.
                if (closed) {
                    break;
                }
            }
        }
    }

    /**
     * The control thread after RECORD: sends a sync packet every second,
     * keeps the RTSP session alive and answers the speaker's retransmit
     * requests from the backlog.
     */
    private void controlReply() {
        // buf is reused for every receive; resp is rebuilt for each packet resent.
        byte[] buf = new byte[64], resp = null;

        DatagramPacket p;

        // lastSync starts at 0, so the first pass sends a sync at once unless the device booted
        // less than a second ago.
        long lastSync = 0;

        try {
            // The 250 ms timeout lets the loop wake up for syncs and keepalives even when the
            // speaker sends nothing.
            control.setSoTimeout(250);
        } catch (IOException ignored) {}

        while (!closed) {
            long now = SystemClock.elapsedRealtime();

            if (now - lastSync >= 1000) {
                sendSync(false);

                lastSync = now;
            }

            /* Keep the RTSP session alive. */
            if (now - lastKeepalive >= 25_000) {
                lastKeepalive = now;
                try {
                    request("OPTIONS", "*", null, null, null, false);
                } catch (IOException e) {
                    // A failed keepalive ends the session and this thread; lost() shuts the
                    // sockets down.
                    lost();
                    return;
                }
            }

            try {
                p = new DatagramPacket(buf, buf.length);
                control.receive(p);

                /* A retransmit request: first sequence number and count. */
                if (p.getLength() != 8 || (buf[1] & 0x7f) != 0x55) {
                    continue;
                }

                // Both fields are big-endian 16-bit values: the first missing sequence number and
                // how many follow it.
                int start = ((buf[4] & 0xff) << 8) | (buf[5] & 0xff),
                        count = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
                for (int i = 0; i < count; i++) {
                    // Masking keeps a run that crosses 65535 going on at 0.
                    int sq = (start + i) & 0xffff;

                    byte[] orig;
                    synchronized (this) {
                        /* Gone if the backlog slot has been reused since. */
                        orig = backlogSeq[sq % backlog.length] == sq
                                ? backlog[sq % backlog.length] : null;
                    }

                    if (orig == null) {
                        continue;
                    }

                    /* The original packet behind a four-byte retransmit
                       header. */
                    resp = new byte[orig.length + 4];
                    resp[0] = (byte) 0x80;
                    resp[1] = (byte) 0xd6;
                    resp[2] = 0;
                    resp[3] = 1;
                    System.arraycopy(orig, 0, resp, 4, orig.length);

                    control.send(new DatagramPacket(resp, resp.length, peer, controlPort));
                }
            } catch (java.net.SocketTimeoutException ignored) {
            } catch (IOException e) {
                if (closed) {
                    break;
                }
            }
        }
    }

    /**
     * Runs once: streaming stops without the async FLUSH, and closed is set so pending event posts
     * are dropped. FLUSH and TEARDOWN are then sent on a separate thread, and shutdown() follows
     * whether they succeed or not. request() does not check closed, so these requests still go
     * out.
     */
    @Override
    public final void close() {
        if (closed) {
            return;
        }
        stopStreamer(false);
        closed = true;
        new Thread(() -> {
            try {
                long ts;
                int sq;
                synchronized (this) {
                    ts = headTs;
                    sq = seq;
                }
                request("FLUSH", null,
                        new String[] {"RTP-Info",
                                "seq=" + (sq + 1 & 0xffff) + ";rtptime=" + (ts + 1 & 0xffffffffL)},
                        null, null, false);
                request("TEARDOWN", null, null, null, null, false);
            } catch (IOException ignored) {
            } finally {
                shutdown();
            }
        }, "andTunes-raop-close").start();
    }

    /** Opens the RTSP session and the UDP channels; blocks. */
    final void connect() throws IOException {
        // Blocks on DNS and on the TCP connect, which times out after 8 s; each answer then has 10
        // s to arrive.
        peer = InetAddress.getByName(host);
        rtsp = new Socket();
        rtsp.connect(new InetSocketAddress(peer, port), 8000);
        rtsp.setSoTimeout(10000);
        rtspIn = new BufferedInputStream(rtsp.getInputStream());
        rtspOut = rtsp.getOutputStream();
        localIp = rtsp.getLocalAddress().getHostAddress();
        // random.nextLong() >>> 1 is non-negative, so the remainder is 0..9999999999 and %010d
        // always yields ten digits.
        String sessionId = String.format(Locale.ROOT, "%010d",
                (random.nextLong() >>> 1) % 10_000_000_000L);
        url = "rtsp://" + host + "/" + sessionId;
        try {
            // When the TXT record's "et" value contains a 4, a 33-byte random body with a first
            // byte of 1 is posted to /auth-setup; its answer is not checked.
            if (txt.getOrDefault("et", "").contains("4")) {
                byte[] setup = new byte[33];
                random.nextBytes(setup);
                setup[0] = 1;
                request("POST", "/auth-setup", null, "application/octet-stream", setup, false);
            }
            timing = new DatagramSocket(0, InetAddress.getByName(localIp));
            Thread timingThread = new Thread(this::timingReply, "andTunes-raop-timing");
            timingThread.setDaemon(true);
            timingThread.start();
            // The fmtp line's 352 and 44100 match the frames per packet and the sample rate that
            // Streamer and Pcm produce. ANNOUNCE must succeed.
            request("ANNOUNCE", null, null, "application/sdp",
                    ("v=0\r\no=iTunes " + sessionId + " 0 IN IP4 " + localIp + "\r\ns=iTunes\r\nc=IN IP4 " + host
                            + "\r\nt=0 0\r\nm=audio 0 RTP/AVP 96\r\na=rtpmap:96 AppleLossless\r\na=fmtp:96 352 0 16 40 10 14 2 255 0 0 44100\r\n")
                            .getBytes(StandardCharsets.UTF_8), true);
            control = new DatagramSocket(0, InetAddress.getByName(localIp));
            audioSock = new DatagramSocket(0, InetAddress.getByName(localIp));
            HashMap<String, String> setupAnswer = request("SETUP", null,
                    new String[] {"Transport",
                            "RTP/AVP/UDP;unicast;interleaved=0-1;mode=record;control_port=" + control.getLocalPort()
                                    + ";timing_port=" + timing.getLocalPort()}, null, null, true);
            session = setupAnswer.get("session");
            // SETUP's Transport answer is split on ';' and only server_port and control_port are
            // taken; a non-numeric value leaves the port at 0.
            for (String field : setupAnswer.getOrDefault("transport", "").split(";")) {
                String[] kv = field.split("=", 2);
                if (kv.length >= 2) {
                    try {
                        if (kv[0].trim().equals("server_port")) {
                            serverPort = Integer.parseInt(kv[1].trim());
                        }
                        if (kv[0].trim().equals("control_port")) {
                            controlPort = Integer.parseInt(kv[1].trim());
                        }
                    } catch (NumberFormatException ignored) {}
                }
            }
            if (session == null || serverPort == 0 || controlPort == 0) {
                throw new IOException("the speaker's SETUP answer had no ports");
            }
            // The RTP-Info rtptime is the current clock in samples: ntpNow() >>> 16 is time in
            // 1/65536 s, times 44100 and >>> 16 gives samples, so exactly 2 s gives 88200.
            HashMap<String, String> recordAnswer = request("RECORD", null,
                    new String[] {"Range", "npt=0-", "RTP-Info",
                            "seq=" + (seq + 1 & 0xffff) + ";rtptime="
                                    + ((ntpNow() >>> 16) * 44100L >>> 16 & 0xffffffffL)},
                    null, null, true);
            try {
                // The speaker's Audio-Latency can only raise latency, never lower it below 88200;
                // a missing or bad value leaves it unchanged.
                latency = Math.max(latency,
                        Integer.parseInt(recordAnswer.getOrDefault("audio-latency", "0")));
            } catch (NumberFormatException ignored) {}
            lastKeepalive = SystemClock.elapsedRealtime();
            Thread controlThread = new Thread(this::controlReply, "andTunes-raop-control");
            controlThread.setDaemon(true);
            controlThread.start();
            // The initial volume is sent synchronously, still inside connect().
            sendVolume();
        } catch (IOException e) {
            // Any failure closes all sockets and marks the remote closed before rethrowing, so a
            // failed remote cannot be reused.
            shutdown();
            throw e;
        }
    }

    /**
     * Loads a track at the given position; streams at once if asked to,
     * otherwise only reports ready.
     */
    @Override
    public final void load(final Library.Track t, int fromMs, boolean autoplay) {
        // The track is read when a streamer is created, so play() and seekTo() reuse it.
        track = t;

        // pausedAt is set before the old stream stops, so play() resumes from fromMs if nothing
        // streams now.
        pausedAt = fromMs;

        stopStreamer(true);

        // With autoplay true, streaming starts at once and the Streamer reports ready after its
        // first sync; otherwise ready is posted right away.
        if (autoplay) {
            startStreamer(fromMs, true);
        } else {
            /* Not playing yet: just report ready. */
            main.post(() -> {
                if (!closed && events != null) {
                    events.remoteReady();
                }
            });
        }
    }

    @Override
    public final String name() {
        return name;
    }

    @Override
    public final void pause() {
        // The position is taken while the streamer still exists, since after stopStreamer()
        // position() returns only pausedAt.
        pausedAt = position();
        stopStreamer(true);
    }

    @Override
    public final void play() {
        if (track != null && streamer == null) {
            // pausedAt is -1 before anything was loaded, so the clamp starts at 0.
            startStreamer(Math.max(0, pausedAt), false);
        }
    }

    /** Follows the frames sent, but never runs ahead of the wall clock. */
    @Override
    public final int position() {
        if (streamer == null) {
            return Math.max(0, pausedAt);
        }
        if (firstSentAt == 0) {
            return startMs;
        }
        // Streaming bursts out the first latency's worth of audio, so frames sent run ahead of
        // playback and the clock, less 200 ms, caps them. With startMs 10000, 5 s since the first
        // packet and 441000 frames, byClock 4800 beats byFrames 10000, giving 14800.
        long byClock = SystemClock.elapsedRealtime() - firstSentAt - 200;
        long byFrames = framesSent * 1000L / 44100;
        return startMs + (int) Math.max(0, Math.min(byClock, byFrames));
    }

    @Override
    public final void seekTo(int ms) {
        pausedAt = ms;
        // While not streaming, the new position is only stored for play().
        if (streamer != null) {
            stopStreamer(true);
            startStreamer(ms, false);
        }
    }

    @Override
    public final void setEvents(Remote.Events events) {
        this.events = events;
    }

    @Override
    public final void setVolume(float v) {
        volume = Math.max(0, Math.min(1, v));
        // Sent on its own thread because request() blocks; back-to-back calls each send the volume
        // current when they run.
        new Thread(this::sendVolume, "andTunes-raop-volume").start();
    }

    /** The speaker's latency plus a quarter second, in samples. */
    final int totalLatency() {
        // With the default latency this is 88200 + 11025 = 99225 samples.
        return latency + 11025;
    }

    @Override
    public final float volume() {
        return volume;
    }

    /**
     * Position to resume from while not streaming; -1 before anything was
     * loaded.
     * <p>
     * @see Remote#position()
     */
    private int pausedAt = -1;

    /**
     * Writes v big-endian at offset o, as the RTP, sync and timing packets need.
     */
    private static void putInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);

        b[o + 1] = (byte) (v >>> 16);

        b[o + 2] = (byte) (v >>> 8);

        b[o + 3] = (byte) v;
    }

    /**
     * Decodes a file to 16-bit big-endian stereo PCM at 44100 Hz, resampling
     * linearly where the file has another rate.
     */
    private static final class Pcm {
        private final android.media.MediaExtractor extractor = new android.media.MediaExtractor();

        private final android.media.MediaCodec.BufferInfo info =
                new android.media.MediaCodec.BufferInfo();

        private android.media.MediaCodec codec;

        /**
         * inputDone is set once end of stream is queued to the codec, outputDone once it comes
         * out.
         */
        private boolean inputDone, outputDone;

        /**
         * Taken first from the track format and updated if the decoder reports a new output
         * format.
         */
        private int rate = 44100, channels = 2;

        /**
         * Fractional read position, in input frames, into carry followed by the next chunk; always
         * below the carried frame count between chunks.
         */
        private double phase;

        /** Stereo frames left over from the last chunk for interpolation. */
        private short[] carry = new short[0];

        /** Scratch buffer for newly converted bytes. */
        private final ByteArrayOutputStream ready = new ByteArrayOutputStream();

        /** Converted bytes not yet handed out, from readyPos on. */
        private byte[] readyBytes = new byte[0];

        private int readyPos;

        /** Drop samples before this time after a seek; 0 when done. */
        private long skipUntilUs;

        /**
         * Selects the first audio track; fmt then holds that track's format because the loop
         * breaks on it.
         */
        Pcm(String path, int fromMs) throws IOException {
            extractor.setDataSource(path);

            int track = -1;

            android.media.MediaFormat fmt = null;

            for (int i = 0; i < extractor.getTrackCount(); i++) {
                fmt = extractor.getTrackFormat(i);

                String ct = fmt.getString(android.media.MediaFormat.KEY_MIME);

                if (ct != null && ct.startsWith("audio/")) {
                    track = i;

                    break;
                }
            }

            if (track < 0) {
                throw new IOException("no audio");
            }

            extractor.selectTrack(track);

            if (fromMs > 0) {
                /* Seek to the sync frame before, then drop samples up to
                 * the wanted time. */
                extractor.seekTo(fromMs * 1000L,
                        android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

                skipUntilUs = fromMs * 1000L;
            }

            codec = android.media.MediaCodec.createDecoderByType(
                    fmt.getString(android.media.MediaFormat.KEY_MIME));

            codec.configure(fmt, null, null, 0);

            codec.start();

            rate = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);

            channels = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
        }

        /** Fills buf as far as possible; returns the bytes given, 0 at the end. */
        int read(byte[] buf) {
            // Decodes until buf can be filled or the decoder has emitted end of stream; each pass
            // feeds at most one input buffer, and both dequeues wait up to 10 ms.
            while (readyBytes.length - readyPos < buf.length && !outputDone) {
                if (!inputDone) {
                    int in = codec.dequeueInputBuffer(10_000);

                    if (in >= 0) {
                        java.nio.ByteBuffer ib = codec.getInputBuffer(in);

                        int n = extractor.readSampleData(ib, 0);

                        if (n < 0) {
                            codec.queueInputBuffer(in, 0, 0, 0,
                                    android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);

                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(in, 0, n, extractor.getSampleTime(), 0);

                            extractor.advance();
                        }
                    }
                }

                int idx = codec.dequeueOutputBuffer(info, 10_000);

                if (idx == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    android.media.MediaFormat fmt = codec.getOutputFormat();

                    rate = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);

                    channels = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
                } else if (idx >= 0) {
                    java.nio.ByteBuffer ob = codec.getOutputBuffer(idx);

                    // The decoder's PCM is read as little-endian 16-bit samples, interleaved by
                    // channel.
                    short[] s = new short[info.size / 2];

                    ob.position(info.offset);

                    ob.order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);

                    long pts = info.presentationTimeUs;

                    boolean eos = (info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    // The buffer is released before the skip check, so chunks dropped by the
                    // continue are still handed back to the codec.
                    codec.releaseOutputBuffer(idx, false);

                    if (eos) {
                        outputDone = true;
                    }

                    int from = 0, frames = s.length / Math.max(1, channels);

                    if (skipUntilUs > 0 && frames > 0) {
                        // A chunk that ends at or before the seek target is dropped whole;
                        // otherwise the frames before it are skipped. At 44100 Hz with pts 9900000
                        // and a target of 10000000, from is 100000 * 44100 / 1000000 = 4410.
                        if (pts + frames * 1_000_000L / rate <= skipUntilUs) {
                            continue;
                        }

                        if (pts < skipUntilUs) {
                            from = (int) ((skipUntilUs - pts) * rate / 1_000_000L);
                        }

                        // Only the first chunk that reaches the target is trimmed; later chunks
                        // pass whole.
                        skipUntilUs = 0;
                    }

                    int ch = Math.max(1, channels);

                    // mix holds the carried frames plus the kept new frames, two shorts per frame.
                    int len = (carry.length / 2 + frames - from) * 2;

                    short[] mix = new short[len];

                    System.arraycopy(carry, 0, mix, 0, carry.length);

                    /* The carry, then the new frames as stereo; mono is
                       doubled, further channels are dropped. */
                    for (int i = carry.length, f = from; f < frames; f++) {
                        int o = f * ch;

                        short l = s[o], r = ch > 1 ? s[o + 1] : l;

                        mix[i++] = l;

                        mix[i++] = r;
                    }

                    int frm = mix.length / 2;

                    if (rate != 44100) {
                        // Each output frame advances rate / 44100 input frames; at 48000 Hz that
                        // is about 1.088.
                        double step = rate / 44100.0;

                        // phase + 1 < frm keeps frame i + 1 inside mix for the interpolation; the
                        // frames it cannot reach yet are carried into the next chunk.
                        while (phase + 1 < frm) {
                            int i = (int) phase;

                            double fr = phase - i;

                            // Each sample is written high byte first; write() keeps only the low 8
                            // bits, so the pair forms big-endian 16-bit PCM.
                            ready.write((int) (mix[2 * i] * (1 - fr)
                                    + mix[2 * i + 2] * fr) >> 8);

                            ready.write((int) (mix[2 * i] * (1 - fr)
                                    + mix[2 * i + 2] * fr));

                            ready.write((int) (mix[2 * i + 1] * (1 - fr)
                                    + mix[2 * i + 3] * fr) >> 8);

                            ready.write((int) (mix[2 * i + 1] * (1 - fr)
                                    + mix[2 * i + 3] * fr));

                            phase += step;
                        }

                        int keep = (int) phase;

                        carry = new short[(frm - keep) * 2];

                        System.arraycopy(mix, keep * 2, carry, 0, carry.length);

                        // Rebasing phase on the carry keeps the interpolation continuous across
                        // chunks.
                        phase -= keep;
                    } else {
                        for (int i = 0; i < frm; i++) {
                            ready.write(mix[2 * i] >> 8);

                            ready.write(mix[2 * i]);

                            ready.write(mix[2 * i + 1] >> 8);

                            ready.write(mix[2 * i + 1]);
                        }

                        // At 44100 Hz samples pass unchanged and nothing is carried.
                        carry = new short[0];
                    }

                    byte[] b = ready.toByteArray();

                    ready.reset();
                    // The unread tail moves to the front and the new bytes follow it, so readyPos
                    // restarts at 0.
                    byte[] nb = new byte[readyBytes.length - readyPos + b.length];

                    System.arraycopy(readyBytes, readyPos, nb, 0,
                            readyBytes.length - readyPos);

                    System.arraycopy(b, 0, nb, readyBytes.length - readyPos, b.length);

                    readyBytes = nb;
                    readyPos = 0;
                }
            }

            // Returns fewer than buf.length bytes only at the end of the stream, and 0 once
            // everything has been handed out.
            int n = Math.min(buf.length, readyBytes.length - readyPos);

            System.arraycopy(readyBytes, readyPos, buf, 0, n);

            readyPos += n;

            return n;
        }

        /**
         * Each codec step is guarded so a failure in stop() still lets the codec and the extractor
         * be released.
         */
        void release() {
            try {
                codec.stop();
            } catch (Exception ignored) {}

            try {
                codec.release();
            } catch (Exception ignored) {}

            extractor.release();
        }
    }

    /**
     * Decodes the track and streams it to the speaker over RTP, one packet
     * of 352 frames at a time, paced by the clock.
     */
    private final class Streamer extends Thread {
        /**
         * Checked between packets and during the end wait; cancel() also interrupts any sleep.
         */
        private volatile boolean cancelled;

        private final Library.Track track;

        private final int fromMs;

        private final boolean announceReady;

        Streamer(Library.Track t, int fromMs, boolean announce) {
            super("andTunes-raop-stream");

            setDaemon(true);

            track = t;

            this.fromMs = fromMs;

            announceReady = announce;
        }

        void cancel() {
            cancelled = true;

            interrupt();
        }

        @Override
        public void run() {
            Pcm pcm;

            try {
                // Decoding is set up on this thread, so an unreadable file is reported as a
                // failure without blocking the caller.
                pcm = new Pcm(track.file().getPath(), fromMs);
            } catch (IOException | RuntimeException e) {
                post(() -> {
                    if (events != null) {
                        events.remoteFailed("can't decode it");
                    }
                });

                return;
            }

            try {
                // 352 stereo frames of 16-bit samples: 352 * 2 * 2 = 1408 bytes.
                byte[] frame = new byte[352 * 4];

                /* Timestamp of the last packet sent; -1 before any. */
                long since = -1;

                synchronized (AirPlayRemote.this) {
                    // A streamer cancelled while its decoder was set up leaves the stream alone.
                    if (cancelled) {
                        return;
                    }

                    // The start is the current clock in samples, plus a fixed offset of under a
                    // second added to the 32-bit fraction, minus totalLatency(). Packets are
                    // therefore stamped behind the clock, and the pacing below sends them without
                    // sleeping until the stamps catch up.
                    headTs = ((ntpNow() + 0x3333_0000L >>> 16) * 44100 >>> 16)
                            - totalLatency();

                    first = true;

                    // streaming must be true before sendSync(true), which sends nothing otherwise.
                    streaming = true;
                }

                sendSync(true);

                if (announceReady) {
                    post(() -> {
                        if (events != null) {
                            events.remoteReady();
                        }
                    });
                }

                int read;

                while (!cancelled && (read = pcm.read(frame)) > 0) {
                    // A short last read is padded with silence to a full frame.
                    for (int i = read; i < frame.length; i++) {
                        frame[i] = 0;
                    }

                    long fTs = 0;

                    synchronized (AirPlayRemote.this) {
                        fTs = headTs + 352;
                    }

                    /* Pace the packets by the clock. */
                    long ms = (fTs - ((ntpNow() >>> 16) * 44100 >>> 16)) * 1000 / 44100;

                    if (ms > 0) {
                        Thread.sleep(ms);
                    }

                    // Checked again after sleeping, so no packet is sent once cancel() has
                    // returned during the sleep.
                    if (cancelled) {
                        break;
                    }

                    int seq = 0;

                    // Timestamp, sequence number, marker flag and backlog change together under
                    // the monitor, so stopStreamer() and the control thread never see them half
                    // updated.
                    synchronized (AirPlayRemote.this) {
                        since = headTs;

                        seq = AirPlayRemote.this.seq = AirPlayRemote.this.seq + 1 & 0xffff;

                        /* An uncompressed ALAC frame: its header leaves the
                           samples shifted by one bit. */
                        byte[] pl = new byte[frame.length + 4];
                        pl[0] = 0x20;
                        pl[1] = 0;
                        // Each payload byte takes an input byte's low seven bits and the next
                        // byte's top bit, shifting the whole block left by one bit behind the
                        // header bits.
                        pl[2] = (byte) (0x02 | ((frame[0] >> 7) & 0x01));

                        for (int i = 0; i < frame.length - 1; i++) {
                            pl[3 + i] = (byte) ((frame[i] << 1) | ((frame[i + 1] >> 7) & 0x01));
                        }

                        pl[frame.length + 2] = (byte) ((frame[frame.length - 1] << 1) | 0x01);

                        pl[frame.length + 3] = (byte) 0xC0;

                        byte[] pkt = new byte[12 + pl.length];

                        /* The first packet of a stream carries the marker bit. */
                        pkt[0] = (byte) 0x80;
                        // The low seven bits are 96, the payload type named in the SDP; the top
                        // bit is the marker.
                        pkt[1] = (byte) (first ? 0xE0 : 0x60);
                        first = false;
                        pkt[2] = (byte) (seq >>> 8);
                        pkt[3] = (byte) seq;

                        putInt(pkt, 4, (int) headTs);

                        putInt(pkt, 8, ssrc);

                        System.arraycopy(pl, 0, pkt, 12, pl.length);

                        // The packet is stored before it is sent, so a retransmit request can find
                        // it at once.
                        backlog[seq % backlog.length] = pkt;

                        backlogSeq[seq % backlog.length] = seq;

                        headTs += 352;

                        audioSock.send(new DatagramPacket(pkt, pkt.length,
                                peer, serverPort));
                    }

                    // Only real frames are counted, so position() ignores the padding of a short
                    // last frame.
                    final int f = read / 4;

                    post(() -> {
                        if (streamer != this) {
                            return;
                        }

                        if (firstSentAt == 0) {
                            firstSentAt = SystemClock.elapsedRealtime();
                        }

                        framesSent += f;
                    });
                }

                if (!cancelled && since >= 0) {
                    /* Wait until the speaker has played the last packet
                     * before reporting the end. */
                    long end = (since + 352 + totalLatency()) * 1000 / 44100;

                    long left;

                    while (!cancelled && (left = end - System.currentTimeMillis()) > 0) {
                        // Sleeping in 250 ms slices lets cancellation be noticed even without the
                        // interrupt.
                        Thread.sleep(Math.min(left, 250));
                    }

                    if (!cancelled) {
                        post(() -> {
                            if (streamer == this) {
                                streamer = null;

                                // After the end, the next play() starts the track from 0.
                                pausedAt = 0;

                                if (events != null) {
                                    events.remoteEnded();
                                }
                            }
                        });
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (IOException e) {
                // Shutting the sockets down also makes send() fail; a cancelled streamer ignores
                // that and reports nothing.
                if (!cancelled) {
                    lost();
                }
            } catch (RuntimeException e) {
                if (!cancelled) {
                    post(() -> {
                        if (streamer == this) {
                            streamer = null;

                            if (events != null) {
                                events.remoteFailed("can't decode it");
                            }
                        }
                    });
                }
            } finally {
                // The decoder is released on every exit path, including cancellation.
                pcm.release();
            }
        }

        /**
         * The check runs when the task executes on the main thread, so anything posted before this
         * streamer was replaced or stopped is dropped.
         */
        private void post(Runnable r) {
            main.post(() -> {
                if (streamer == this) {
                    r.run();
                }
            });
        }
    }
}
