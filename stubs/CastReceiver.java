/*
 * Stand-in for a Cast speaker (a Chromecast running the default media receiver, app CC1AD845), for
 * trying andTunes' CastRemote on this machine. It is not the real device: one TLS listener on
 * loopback with a self-signed certificate made at start, the length-prefixed CastMessage protobuf
 * framing, the connection, heartbeat, receiver and media namespaces. A LOAD makes it fetch the
 * contentId over HTTP in Range requests, at the rate a WAV header gives (else 16000 bytes/s), and
 * report BUFFERING, PLAYING, then IDLE/FINISHED when every byte is read. It logs what it gets.
 *
 *     java stubs/CastReceiver.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

/**
 * Accepts each TLS connection on its own thread, reads length-prefixed frames, takes the source,
 * destination, namespace and JSON payload out of each, and passes them to a synchronized handler
 * that answers through the same framing. Receiver state (session, volume) and media state (player
 * state, position, seek count) belong to one connection and are guarded by the object's monitor. A
 * LOAD starts a player thread that waits on that monitor, so PLAY, PAUSE, SEEK and STOP reach it
 * through notifyAll. A newer LOAD raises the media session id, which makes any older player thread
 * return at its next check.
 */
public class CastReceiver {
    static final String CONNECTION = "urn:x-cast:com.google.cast.tp.connection";
    static final String HEARTBEAT = "urn:x-cast:com.google.cast.tp.heartbeat";
    static final String RECEIVER = "urn:x-cast:com.google.cast.receiver";
    static final String MEDIA = "urn:x-cast:com.google.cast.media";

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File dir = Files.createTempDirectory("castreceiver").toFile();
        File store = new File(dir, "cert.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "cast", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=Cast stand-in", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "stand-in").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store.toPath())) {
            keys.load(in, "stand-in".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(port, 8, InetAddress.getLoopbackAddress());
        System.out.println("Cast receiver listening on 127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> new CastReceiver(s).run()).start();
        }
    }

    private final Socket socket;
    private OutputStream out;
    private int sessions;
    private String transportId, sessionId;
    private double volume = 1.0;

    // the media session: what LOAD gave and how far it has been read
    private int mediaSessionId, seeks;
    private String playerState = "IDLE", idleReason;
    private double currentTime;

    CastReceiver(Socket socket) {
        this.socket = socket;
    }

    void run() {
        try {
            out = socket.getOutputStream();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                String[] m = decode(frame);
                System.out.println("< " + m[0] + " -> " + m[1] + " " + m[2] + " " + m[3]);
                if (!handle(m[0], m[1], m[2], m[3])) break;
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
        stopMedia("CANCELLED");
        try { socket.close(); } catch (IOException ignored) {}
    }

    // returns false when the sender closes the virtual connection to the receiver
    private synchronized boolean handle(String source, String dest, String namespace, String json) throws IOException {
        String type = string(json, "type");
        int requestId = (int) number(json, "requestId", 0);
        switch (namespace) {
            case CONNECTION:
                return !("CLOSE".equals(type) && "receiver-0".equals(dest));
            case HEARTBEAT:
                // This only answers PINGs and never sends its own, while a real Cast device also
                // pings the sender.
                if ("PING".equals(type)) send(dest, source, HEARTBEAT, "{\"type\":\"PONG\"}");
                return true;
            case RECEIVER:
                if ("LAUNCH".equals(type) && "CC1AD845".equals(string(json, "appId"))) {
                    sessions++;
                    transportId = "web-" + sessions;
                    sessionId = "session-" + sessions;
                } else if ("STOP".equals(type) && sessionId != null && sessionId.equals(string(json, "sessionId"))) {
                    stopMedia("CANCELLED");
                    transportId = sessionId = null;
                } else if ("SET_VOLUME".equals(type)) {
                    volume = number(json, "level", volume);
                } else if (!"GET_STATUS".equals(type)) {
                    return true;
                }
                String app = transportId == null ? "" : "{\"appId\":\"CC1AD845\",\"displayName\":\"Default Media Receiver\","
                        + "\"transportId\":\"" + transportId + "\",\"sessionId\":\"" + sessionId + "\"}";
                send("receiver-0", source, RECEIVER, "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + requestId
                        + ",\"status\":{\"applications\":[" + app + "],\"volume\":{\"level\":" + volume + ",\"muted\":false}}}");
                return true;
            case MEDIA:
                if (transportId == null || !transportId.equals(dest)) return true;
                if ("LOAD".equals(type)) {
                    stopMedia("INTERRUPTED");
                    mediaSessionId++;
                    load(source, string(json, "contentId"), number(json, "currentTime", 0),
                            !json.contains("\"autoplay\":false"), requestId);
                    return true;
                }
                if (number(json, "mediaSessionId", -1) != mediaSessionId) return true;
                if ("PLAY".equals(type) && "PAUSED".equals(playerState)) playerState = "PLAYING";
                else if ("PAUSE".equals(type) && "PLAYING".equals(playerState)) playerState = "PAUSED";
                else if ("SEEK".equals(type)) {
                    currentTime = number(json, "currentTime", currentTime);
                    seeks++;
                }
                else if ("STOP".equals(type)) stopMedia("CANCELLED");
                else if (!"GET_STATUS".equals(type)) return true;
                notifyAll();
                mediaStatus(source, requestId);
                return true;
            // There is no deviceauth namespace, so a sender's device authentication challenge gets
            // no reply here, unlike a real Cast device.
            default:
                return true;
        }
    }

    // Reads the content as a player would: in Range requests, no faster than it would play.
    private void load(String sender, String url, double from, boolean autoplay, int requestId) throws IOException {
        int session = mediaSessionId;
        currentTime = from;
        playerState = "BUFFERING";
        idleReason = null;
        mediaStatus(sender, requestId);
        Thread player = new Thread(() -> {
            try {
                long length = -1, header = 0, fetched = 0;
                double rate = 16000;
                long at = -1;
                while (true) {
                    long offset;
                    synchronized (this) {
                        while (session == mediaSessionId && "PAUSED".equals(playerState)) wait();
                        if (session != mediaSessionId || "IDLE".equals(playerState)) return;
                        offset = fetched == 0 ? 0 : header + (long) (currentTime * rate);
                        if (at >= 0 && offset != at) System.out.println("seek to " + currentTime + " s, byte " + offset);
                    }
                    if (length >= 0 && offset >= length) break;
                    HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
                    http.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + 65535));
                    byte[] chunk;
                    try (InputStream in = http.getInputStream()) {
                        chunk = in.readAllBytes();
                    }
                    String range = http.getHeaderField("Content-Range");
                    System.out.println("fetched " + chunk.length + " bytes of " + url + " (" + http.getResponseCode()
                            + (range == null ? "" : ", " + range) + ")");
                    if (range != null) length = Long.parseLong(range.substring(range.lastIndexOf('/') + 1));
                    else if (length < 0) length = offset + chunk.length;
                    if (fetched == 0 && chunk.length >= 44 && new String(chunk, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
                        rate = (chunk[28] & 0xff) | (chunk[29] & 0xff) << 8 | (chunk[30] & 0xff) << 16 | (chunk[31] & 0xff) << 24;
                        header = 44;
                    }
                    fetched += chunk.length;
                    if (chunk.length == 0) break;
                    synchronized (this) {
                        if (session != mediaSessionId || "IDLE".equals(playerState)) return;
                        if ("BUFFERING".equals(playerState)) {
                            playerState = autoplay ? "PLAYING" : "PAUSED";
                            mediaStatus(sender, 0);
                        }
                        double played = Math.max(0, offset + chunk.length - header) / rate;
                        int seen = seeks;
                        while (session == mediaSessionId && "PLAYING".equals(playerState) && currentTime < played) {
                            long started = System.currentTimeMillis();
                            wait(Math.max(1, (long) ((played - currentTime) * 1000)));
                            if ("PLAYING".equals(playerState)) currentTime += (System.currentTimeMillis() - started) / 1000.0;
                        }
                        if (seeks == seen) currentTime = Math.min(currentTime, played);
                        at = header + (long) (currentTime * rate);
                    }
                }
                System.out.println("read " + fetched + " bytes of " + url + ", finished");
                synchronized (this) {
                    if (session != mediaSessionId) return;
                    stopMedia("FINISHED");
                    mediaStatus(sender, 0);
                }
            } catch (IOException e) {
                System.out.println("fetch failed: " + e);
                synchronized (this) {
                    if (session != mediaSessionId) return;
                    stopMedia("ERROR");
                    try { mediaStatus(sender, 0); } catch (IOException ignored) {}
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "cast-player");
        player.start();
    }

    private synchronized void stopMedia(String reason) {
        if ("IDLE".equals(playerState)) return;
        playerState = "IDLE";
        idleReason = reason;
        notifyAll();
    }

    private void mediaStatus(String to, int requestId) throws IOException {
        send(transportId, to, MEDIA, String.format(Locale.ROOT, "{\"type\":\"MEDIA_STATUS\",\"requestId\":%d,\"status\":[{"
                + "\"mediaSessionId\":%d,\"playerState\":\"%s\",\"currentTime\":%.3f,\"volume\":{\"level\":%s}%s}]}",
                requestId, mediaSessionId, playerState, currentTime, volume,
                idleReason == null ? "" : ",\"idleReason\":\"" + idleReason + "\""));
    }

    // ── the CastMessage protobuf: 1 version, 2 source, 3 destination, 4 namespace, 5 payload type, 6 payload ──

    private synchronized void send(String source, String dest, String namespace, String json) throws IOException {
        if (dest == null) return;
        System.out.println("> " + namespace + " " + json);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0x08); b.write(0);
        field(b, 2, source);
        field(b, 3, dest);
        field(b, 4, namespace);
        b.write(0x28); b.write(0);
        field(b, 6, json);
        int n = b.size();
        out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        b.writeTo(out);
        out.flush();
    }

    private static void field(ByteArrayOutputStream b, int number, String value) {
        byte[] u = value.getBytes(StandardCharsets.UTF_8);
        b.write(number << 3 | 2);
        int n = u.length;
        for (; n > 0x7f; n >>>= 7) b.write(n & 0x7f | 0x80);
        b.write(n);
        b.write(u, 0, u.length);
    }

    // source, destination, namespace, payload
    private static String[] decode(byte[] d) {
        String[] m = new String[4];
        for (int i = 0; i < d.length; ) {
            int key = d[i++] & 0xff;
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                int b = d[i++] & 0xff;
                value |= (long) (b & 0x7f) << shift;
                if (b < 0x80) break;
            }
            if ((key & 7) != 2) continue;
            String s = new String(d, i, (int) value, StandardCharsets.UTF_8);
            i += (int) value;
            int field = key >>> 3;
            // A binary payload in field 7 is skipped, so only text messages reach the handler,
            // while the real CastMessage also carries binary payloads.
            if (field >= 2 && field <= 4) m[field - 2] = s;
            else if (field == 6) m[3] = s;
        }
        return m;
    }

    // ── reading the few JSON fields it needs ──

    private static String string(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\/", "/").replace("\\\"", "\"") : null;
    }

    private static double number(String json, String key, double otherwise) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(-?[0-9.eE+-]+)").matcher(json);
        return m.find() ? Double.parseDouble(m.group(1)) : otherwise;
    }
}
