/*
 * Drives a Cast receiver over a TLS socket. connect() opens the socket, starts a reader thread
 * that decodes length-framed protobuf messages and hands their JSON payloads to handle(), and
 * starts a heartbeat thread. It then launches the receiver app and blocks until a RECEIVER_STATUS
 * supplies its transportId. Commands build JSON messages stamped with requestIds from a counter
 * guarded by lock, and short-lived threads send them through send(), which serialises frames on
 * the instance monitor. Media status is applied on the main looper, where it updates the
 * extrapolated position and fires the Events callbacks, and losses from any thread funnel through
 * lost().
 */
package me.quavorix.andtunes;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Speaks the Cast v2 protocol; the protobuf framing over TLS is done by hand.
final class CastRemote implements Remote {

    /**
     * Media status, losses and Events callbacks are posted here, so the track and load fields and
     * the events listener are touched from the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private final String name, host;
    private final int port;
    /**
     * Read by the reader, ping and send paths to stop work. It is set by shutdown() and close()
     * and never reset, so an instance serves one connection.
     */
    private volatile boolean closed;
    private Events events;

    private SSLSocket socket;
    private OutputStream out;
    /**
     * Guards requestId, transportId and sessionId, and is the monitor connect() waits on until
     * transportId arrives.
     */
    private final Object lock = new Object();
    /**
     * Incremented under lock for every stamped request so replies can be matched. Ids start at 1,
     * so the initial loadRequest of -1 and a missing reply id of 0 never match.
     */
    private int requestId = 1;
    /**
     * Stays null until a RECEIVER_STATUS lists the launched app. Media messages are addressed to
     * it, and background() drops them while it is null.
     */
    private String transportId;
    private String sessionId;
    /**
     * Comes from MEDIA_STATUS and is cleared by load(). mediaCommand() sends nothing while it is
     * null.
     */
    private Integer mediaSessionId;

    private MediaServer server;
    private String localIp;

    /**
     * Used until the receiver reports its own level.
     */
    private float volume = 0.5f;

    // what the receiver last reported, plus when
    private double reportedTime;
    /**
     * elapsedRealtime in ms when reportedTime was last set. position() extrapolates forward from
     * it while reportedPlaying is true.
     */
    private long reportedAt;
    private boolean reportedPlaying;

    // the track handed to the receiver and the state of its LOAD
    private Library.Track track;
    private boolean loaded;          // the receiver confirmed the track
    private int loadRequest = -1;    // requestId of the LOAD reply we're waiting on
    private boolean awaitingReady;   // LOAD sent, not confirmed yet

    CastRemote(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    // ── lifecycle ───────────────────────────────────────────────────────

    final void connect() throws IOException {
        // The socket field is assigned before connecting, so a later close() can close a half-open
        // socket. Non-IO failures from the TLS setup are rewrapped so callers handle only
        // IOException.
        try {
            // Accepts whatever certificate the receiver presents.
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(null, new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] c, String a) {}
                public void checkServerTrusted(X509Certificate[] c, String a) {}
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            }}, null);
            SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket();
            socket = s;
            // The TCP connect times out after 8000 ms.
            s.connect(new InetSocketAddress(host, port), 8000);
            s.startHandshake();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        out = socket.getOutputStream();
        // This address is the device's side of the route to the receiver. load() builds the stream
        // URLs from it so the receiver can fetch files from MediaServer.
        localIp = socket.getLocalAddress().getHostAddress();

        server = new MediaServer();

        // Each frame is a 4-byte big-endian length read by readInt, followed by a protobuf body. A
        // length outside 1 to 1 MiB ends the loop the same way a dropped connection does.
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (!closed) {
                    int len = in.readInt();
                    if (len <= 0 || len > 1 << 20) throw new IOException("bad frame");
                    byte[] buf = new byte[len];
                    in.readFully(buf);
                    String[] m = decode(buf);
                    // Frames without a payload field, or whose payload is not JSON, are skipped
                    // rather than ending the reader.
                    if (m[2] == null) continue;
                    JSONObject payload;
                    try { payload = new JSONObject(m[2]); } catch (JSONException e) { continue; }
                    handle(m[0], m[1], payload);
                }
            } catch (IOException e) {
                // After close() or shutdown() the socket is closed deliberately, so the resulting
                // exception is not reported as a loss.
                if (!closed) lost("the connection dropped");
            }
        }, "andTunes-cast");
        reader.setDaemon(true);
        reader.start();

        // Opens the virtual connection to receiver-0 before LAUNCH is sent on it.
        send("urn:x-cast:com.google.cast.tp.connection", "receiver-0",
                json("type", "CONNECT"));

        // keep-alive
        Thread ping = new Thread(() -> {
            // Sends a PING every 5 s. A failed write is reported as a loss and ends the thread.
            while (!closed) {
                try { Thread.sleep(5000); if (!closed) send("urn:x-cast:com.google.cast.tp.heartbeat",
                        "receiver-0", json("type", "PING")); }
                catch (InterruptedException e) { break; }
                catch (IOException e) { lost("the connection dropped"); break; }
            }
        }, "andTunes-cast-ping");
        ping.setDaemon(true);
        ping.start();

        JSONObject launch = json("type", "LAUNCH");
        try { launch.put("appId", "CC1AD845"); } catch (JSONException ignored) {}
        // The id is taken under lock because background() threads share the same counter.
        synchronized (lock) {
            int id = requestId++;
            try { launch.put("requestId", id); } catch (JSONException ignored) {}
        }
        send("urn:x-cast:com.google.cast.receiver", "receiver-0", launch);

        // Waits up to 12 s for handle() to set transportId and notify. close() also notifies,
        // which ends the wait early with closed set.
        long deadline = SystemClock.elapsedRealtime() + 12_000;
        synchronized (lock) {
            while (transportId == null && !closed) {
                long wait = deadline - SystemClock.elapsedRealtime();
                if (wait <= 0) break;
                try { lock.wait(wait); } catch (InterruptedException e) { break; }
            }
        }
        // On a timeout or a close, close() returns at once if closed is already set, and the
        // failure is still thrown to the caller.
        if (transportId == null) {
            close();
            throw new IOException("it didn't start the player");
        }
        // A second virtual connection, this one to the launched app, which media-namespace
        // messages are addressed to.
        send("urn:x-cast:com.google.cast.tp.connection", transportId,
                json("type", "CONNECT"));
    }

    /**
     * Runs on the reader thread. Heartbeat, connection and receiver messages are handled inline,
     * while media messages are posted to the main thread.
     */
    private void handle(String source, String namespace, JSONObject msg) throws IOException {
        String type = msg.optString("type");
        if ("urn:x-cast:com.google.cast.tp.heartbeat".equals(namespace)) {
            if ("PING".equals(type)) {
                send("urn:x-cast:com.google.cast.tp.heartbeat", source,
                        json("type", "PONG"));
            }
            return;
        }
        if ("urn:x-cast:com.google.cast.tp.connection".equals(namespace)) {
            if ("CLOSE".equals(type)) lost("it closed the session");
            return;
        }
        if ("urn:x-cast:com.google.cast.receiver".equals(namespace)) {
            if ("RECEIVER_STATUS".equals(type)) {
                JSONObject status = msg.optJSONObject("status");
                if (status == null) return;
                JSONObject vol = status.optJSONObject("volume");
                // A level that is not numeric leaves the current volume unchanged.
                if (vol != null && vol.has("level")) volume = (float) vol.optDouble("level", volume);
                JSONArray apps = status.optJSONArray("applications");
                JSONObject ours = null;
                // If several entries carry the app id, the last one wins.
                for (int i = 0; apps != null && i < apps.length(); i++) {
                    JSONObject a = apps.optJSONObject(i);
                    if (a != null && "CC1AD845".equals(a.optString("appId"))) ours = a;
                }
                synchronized (lock) {
                    // transportId is captured once and wakes connect(). A later status without the
                    // app, once connected, is treated as the session being taken over and reported
                    // as a loss.
                    if (ours != null && transportId == null) {
                        transportId = ours.optString("transportId", null);
                        sessionId = ours.optString("sessionId", null);
                        lock.notifyAll();
                    } else if (ours == null && transportId != null) {
                        main.post(() -> lost("something else is playing on it"));
                    }
                }
            }
            return;
        }
        if (!"urn:x-cast:com.google.cast.media".equals(namespace)) return;

        // media status is handled on the main thread
        main.post(() -> {
            if (closed) return;
            // A reply with no requestId reads as 0, which never equals loadRequest.
            int reply = msg.optInt("requestId", 0);
            if ("LOAD_FAILED".equals(type) || "LOAD_CANCELLED".equals(type) || "INVALID_REQUEST".equals(type)) {
                // Failures count only if they answer the LOAD still pending. A stale failure for
                // an earlier LOAD is ignored.
                if (reply != loadRequest || !awaitingReady) return;
                awaitingReady = false;
                if (events != null) events.remoteFailed("it can't play this file");
                return;
            }
            if (!"MEDIA_STATUS".equals(type)) return;
            JSONArray statuses = msg.optJSONArray("status");
            if (statuses == null || statuses.length() == 0) return;
            JSONObject s = statuses.optJSONObject(0);
            if (s == null) return;
            // Only the first status entry is read.
            if (s.has("mediaSessionId")) mediaSessionId = s.optInt("mediaSessionId");
            String state = s.optString("playerState");
            // Each currentTime sample is timestamped so position() can extrapolate from it.
            if (s.has("currentTime")) {
                reportedTime = s.optDouble("currentTime", reportedTime);
                reportedAt = SystemClock.elapsedRealtime();
            }
            reportedPlaying = "PLAYING".equals(state);
            // The first PLAYING, PAUSED or BUFFERING state after a LOAD confirms it, and reports
            // ready exactly once.
            if (awaitingReady && ("PLAYING".equals(state) || "PAUSED".equals(state)
                    || "BUFFERING".equals(state))) {
                awaitingReady = false;
                loaded = true;
                if (events != null) events.remoteReady();
                return;
            }
            // IDLE matters only for a confirmed track. An IDLE state while awaiting ready falls
            // out here because load() cleared loaded.
            if (!"IDLE".equals(state) || !loaded) return;
            String reason = s.optString("idleReason");
            if ("FINISHED".equals(reason)) {
                loaded = false;
                if (events != null) events.remoteEnded();
            } else if ("ERROR".equals(reason)) {
                loaded = false;
                if (events != null) events.remoteFailed("it couldn't play it");
            } else if ("INTERRUPTED".equals(reason) && !awaitingReady) {
                lost("something else is playing on it");
            }
        });
    }

    // tears down and reports the loss on the main thread
    private void lost(String reason) {
        // Checked again on the main thread, because close() or another lost() may run between the
        // post and the run. Since shutdown() sets closed, only the first posted loss reports.
        if (closed) return;
        main.post(() -> {
            if (closed) return;
            shutdown();
            if (events != null) events.remoteLost(reason);
        });
    }

    private void shutdown() {
        // Closing the socket makes the reader's blocking read throw, and closed keeps that
        // exception from being reported.
        closed = true;
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        if (server != null) server.close();
    }

    // ── commands ────────────────────────────────────────────────────────

    @Override public final void load(Library.Track track, int positionMs, boolean playing) {
        // Resets the load state so that a status from the previous track cannot confirm this one.
        // Until the receiver reports back, position() returns positionMs, frozen.
        this.track = track;
        loaded = false;
        awaitingReady = true;
        mediaSessionId = null;
        reportedTime = positionMs / 1000.0;
        reportedAt = SystemClock.elapsedRealtime();
        reportedPlaying = false;
        File file = track.file();
        // server.register() returns a path that is appended to this base to form the URL the
        // receiver fetches.
        String base = "http://" + localIp + ":" + server.port();
        JSONObject meta = new JSONObject();
        try { meta.put("metadataType", 3); } catch (JSONException ignored) {}
        try { meta.put("title", track.title); } catch (JSONException ignored) {}
        try { meta.put("artist", track.artistLabel()); } catch (JSONException ignored) {}
        if (!track.album.isEmpty()) try { meta.put("albumName", track.album); } catch (JSONException ignored) {}
        // The art path is relative to Library.root(), and it is sent only when that file exists.
        if (!track.art.isEmpty()) {
            File artFile = new File(Library.root(), track.art);
            if (artFile.isFile()) {
                JSONArray images = new JSONArray();
                images.put(json("url", base + server.register(artFile)));
                try { meta.put("images", images); } catch (JSONException ignored) {}
            }
        }
        JSONObject media = new JSONObject();
        try { media.put("contentId", base + server.register(file)); } catch (JSONException ignored) {}
        try { media.put("streamType", "BUFFERED"); } catch (JSONException ignored) {}
        try { media.put("contentType", MediaServer.mime(file.getName())); } catch (JSONException ignored) {}
        try { media.put("metadata", meta); } catch (JSONException ignored) {}
        JSONObject msg = json("type", "LOAD");
        try { msg.put("media", media); } catch (JSONException ignored) {}
        try { msg.put("autoplay", playing); } catch (JSONException ignored) {}
        try { msg.put("currentTime", positionMs / 1000.0); } catch (JSONException ignored) {}
        // Stored so that handle() can match a failure reply to this LOAD. If transportId is still
        // null, the id is returned but nothing is sent.
        loadRequest = background("urn:x-cast:com.google.cast.media", msg);
    }

    @Override public final void play() { mediaCommand("PLAY", null); }

    @Override public final void pause() {
        // Freezes the extrapolated position locally, so position() stops advancing immediately
        // instead of waiting for the receiver's status.
        reportedTime = position() / 1000.0;
        reportedAt = SystemClock.elapsedRealtime();
        reportedPlaying = false;
        mediaCommand("PAUSE", null);
    }

    @Override public final void seekTo(int ms) {
        // reportedPlaying is left as it is, so extrapolation continues from the new point while
        // playing.
        reportedTime = ms / 1000.0;
        reportedAt = SystemClock.elapsedRealtime();
        mediaCommand("SEEK", ms / 1000.0);
    }

    @Override public final int position() {
        // For example, with reportedTime 10.0 s, 2500 ms elapsed and playing, t is 12.5 s, so
        // 12500 ms is returned. If track.secs is 12, that is clamped to 12000.
        double t = reportedPlaying
                ? reportedTime + (SystemClock.elapsedRealtime() - reportedAt) / 1000.0
                : reportedTime;
        int ms = (int) Math.round(t * 1000);
        return (track == null || track.secs <= 0) ? ms : Math.min(ms, track.secs * 1000);
    }

    @Override public final void setVolume(float v) {
        // Stored locally at once so volume() reflects the change before the receiver confirms it.
        // The message goes to receiver-0 on the receiver namespace.
        volume = v;
        JSONObject msg = json("type", "SET_VOLUME");
        JSONObject level = json("level", (double) v);
        try { msg.put("volume", level); } catch (JSONException ignored) {}
        background("urn:x-cast:com.google.cast.receiver", msg);
    }

    @Override public final float volume() { return volume; }

    @Override public final void setEvents(Events e) { events = e; }

    @Override public final String name() { return name; }

    @Override public final void close() {
        // STOP and CLOSE are sent from a separate thread so the caller does not block. send()
        // checks only out, not closed, so those writes still go through after closed is set below.
        if (closed) return;
        String sess;
        synchronized (lock) { sess = sessionId; }
        new Thread(() -> {
            try {
                if (sess != null) {
                    JSONObject stop = json("type", "STOP");
                    try { stop.put("sessionId", sess); } catch (JSONException ignored) {}
                    synchronized (lock) {
                        int id = requestId++;
                        try { stop.put("requestId", id); } catch (JSONException ignored) {}
                    }
                    send("urn:x-cast:com.google.cast.receiver", "receiver-0", stop);
                }
                send("urn:x-cast:com.google.cast.tp.connection", "receiver-0",
                        json("type", "CLOSE"));
            } catch (IOException ignored) {
            } finally {
                shutdown();
            }
        }, "andTunes-cast-close").start();
        // Set immediately so the reader and ping threads stop reporting losses and a waiting
        // connect() wakes.
        closed = true;
        synchronized (lock) { lock.notifyAll(); }
    }

    private void mediaCommand(String type, Double time) {
        // Commands issued before the receiver reports a media session are dropped.
        if (mediaSessionId == null) return;
        JSONObject msg = json("type", type);
        try { msg.put("mediaSessionId", mediaSessionId); } catch (JSONException ignored) {}
        if (time != null) try { msg.put("currentTime", time); } catch (JSONException ignored) {}
        background("urn:x-cast:com.google.cast.media", msg);
    }

    // Sends without stalling the caller, returns the requestId the reply will be matched against.
    private int background(String namespace, JSONObject payload) {
        int id;
        synchronized (lock) { id = requestId++; }
        try { payload.put("requestId", id); } catch (JSONException ignored) {}
        String dest;
        synchronized (lock) {
            // Receiver-namespace messages go to receiver-0, and all other messages go to the app's
            // transportId.
            dest = "urn:x-cast:com.google.cast.receiver".equals(namespace) ? "receiver-0" : transportId;
        }
        if (dest == null) return id;
        // Each message gets its own thread, so the caller never blocks on the socket write.
        new Thread(() -> sendAsync(this, namespace, dest, payload),
                "andTunes-cast-send").start();
        return id;
    }

    static void sendAsync(CastRemote r, String namespace, String dest, JSONObject payload) {
        // A write failure is reported as a loss through lost(), which posts to the main thread.
        try { r.send(namespace, dest, payload); } catch (IOException e) { r.lost("the connection dropped"); }
    }

    // ── the wire format: a CastMessage protobuf with three string fields
    //    and a string payload, framed by a 4-byte length ──

    private void send(String namespace, String dest, JSONObject payload) throws IOException {
        String json = payload.toString();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // Each key byte is (field << 3) | wire type. Field 1 as a varint gives 8, and field 5
        // gives 40. Each is followed by the value 0.
        b.write(8); b.write(0);                       // protocol_version
        field(b, 2, "sender-0");                      // source_id
        field(b, 3, dest);                            // destination_id
        field(b, 4, namespace);                       // namespace
        b.write(40); b.write(0);                      // payload_type = STRING
        field(b, 6, json);                            // payload_utf8
        byte[] msg = b.toByteArray();
        // Synchronised on the instance so that frames from concurrent sender threads cannot
        // interleave. The length prefix and the body are written under the same monitor.
        synchronized (this) {
            if (out == null) throw new IOException("not connected");
            // A 4-byte big-endian length, matching the reader's readInt.
            out.write(new byte[]{
                    (byte) (msg.length >>> 24), (byte) (msg.length >>> 16),
                    (byte) (msg.length >>> 8), (byte) msg.length});
            out.write(msg);
            out.flush();
        }
    }

    static void field(ByteArrayOutputStream b, int number, String value) {
        byte[] u = value.getBytes(StandardCharsets.UTF_8);
        // Wire type 2 marks a length-delimited field; for field 6 the key byte is 50.
        b.write((number << 3) | 2);
        long n = u.length;
        // The length is written as a varint, 7 bits per byte with the lowest bits first. For
        // example, 300 becomes 0xAC 0x02.
        while ((n & ~0x7F) != 0) { b.write((int) ((n & 0x7F) | 0x80)); n >>>= 7; }
        b.write((int) n);
        b.write(u, 0, u.length);
    }

    /**
     * Returns source (field 2), namespace (field 4) and payload (field 6), leaving null for any
     * that are absent. Other fields are skipped, and parsing stops at an unsupported wire type.
     */
    static String[] decode(byte[] data) {
        String[] out = new String[3];   // source, namespace, payload
        int i = 0;
        while (i < data.length) {
            long[] hv = readVarint(data, i); i = (int) hv[1];
            long key = hv[0];
            int fn = (int) (key >>> 3), wt = (int) (key & 7);
            // Varint fields such as the version and payload type are read and discarded.
            if (wt == 0) {
                i = (int) readVarint(data, i)[1];
            } else if (wt == 2) {
                long[] lv = readVarint(data, i);
                int start = (int) lv[1], len = (int) lv[0];
                i = start + len;
                // A length that runs past the end stops parsing, and fields already read are kept.
                if (i > data.length) break;
                String s = new String(data, start, len, StandardCharsets.UTF_8);
                if (fn == 2) out[0] = s;
                else if (fn == 4) out[1] = s;
                else if (fn == 6) out[2] = s;
            } else break;
        }
        return out;
    }

    /**
     * Returns the value and the next index. Running off the end of the data returns whatever was
     * accumulated so far.
     */
    private static long[] readVarint(byte[] d, int i) {
        long v = 0; int shift = 0;
        while (i < d.length) {
            int b = d[i++] & 0xFF;
            v |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            shift += 7;
        }
        return new long[]{v, i};
    }

    /**
     * Builds a one-key object. A rejected value, such as a non-finite double, leaves it empty.
     */
    private static JSONObject json(String key, Object value) {
        JSONObject o = new JSONObject();
        try { o.put(key, value); } catch (JSONException ignored) {}
        return o;
    }

}
