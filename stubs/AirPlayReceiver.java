/*
 * Stand-in for an AirPlay (RAOP) speaker, for trying andTunes' AirPlayRemote on this machine. It is
 * not the real device: an RTSP listener on loopback that answers OPTIONS, POST /auth-setup,
 * ANNOUNCE, SETUP, RECORD, SET_PARAMETER, FLUSH and TEARDOWN; UDP ports for the RTP audio, the
 * control (sync) packets and the timing exchange. It unpacks uncompressed ALAC frames to 16-bit
 * PCM and writes each packet's 352 frames at the place its sequence number gives, in a 44100 Hz
 * stereo WAV file named in its log; on a gap in the sequence it asks the sender's control port to
 * resend the missing packets, and places what comes back. Only uncompressed frames are read.
 *
 *     java stubs/AirPlayReceiver.java PORT [OUT.wav]
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AirPlayReceiver {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File wav = args.length > 1 ? new File(args[1]) : File.createTempFile("airplay", ".wav");
        // Binds the loopback address only, so only senders on this machine reach it, unlike a
        // speaker on the network.
        ServerSocket server = new ServerSocket(port, 8, InetAddress.getLoopbackAddress());
        System.out.println("AirPlay receiver listening on 127.0.0.1:" + port);
        while (true) {
            Socket s = server.accept();
            new Thread(() -> new AirPlayReceiver(s, wav).run()).start();
        }
    }

    private final Socket socket;
    private final File file;
    private RandomAccessFile wav;
    private long frames;
    private DatagramSocket audio, control, timing;
    private int clientTiming, clientControl;
    // The index of the furthest packet placed, counted from the first, and its sequence number
    private long top = -1;
    private int topSeq;
    private volatile boolean closed;

    AirPlayReceiver(Socket socket, File file) {
        this.socket = socket;
        this.file = file;
    }

    void run() {
        try {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = readLine(in)) != null) {
                if (line.isEmpty()) continue;
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int colon = h.indexOf(':');
                    if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                String method = line.split(" ")[0];
                System.out.println("< " + line);
                StringBuilder answer = new StringBuilder("RTSP/1.0 200 OK\r\n");
                switch (method) {
                    case "OPTIONS":
                        answer.append("Public: ANNOUNCE, SETUP, RECORD, FLUSH, TEARDOWN, OPTIONS, SET_PARAMETER, POST\r\n");
                        break;
                    case "POST":
                        System.out.println("  " + body.length + " bytes posted");
                        break;
                    case "ANNOUNCE":
                    case "SET_PARAMETER":
                        // The description is only printed, so its codec settings and any key never
                        // change how frames are read, where a real receiver sets up its decoder
                        // from them.
                        System.out.print(new String(body, StandardCharsets.UTF_8).replaceAll("(?m)^", "  "));
                        break;
                    case "SETUP":
                        answer.append("Transport: ").append(setup(headers.getOrDefault("transport", ""))).append("\r\n")
                                .append("Session: 1\r\n");
                        break;
                    case "RECORD":
                        answer.append("Audio-Latency: 11025\r\n");
                    case "FLUSH":
                        System.out.println("  RTP-Info: " + headers.get("rtp-info"));
                        break;
                    case "TEARDOWN":
                        break;
                    default:
                        answer = new StringBuilder("RTSP/1.0 501 Not Implemented\r\n");
                }
                answer.append("CSeq: ").append(headers.getOrDefault("cseq", "0")).append("\r\nContent-Length: 0\r\n\r\n");
                out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (method.equals("TEARDOWN")) break;
            }
        } catch (IOException e) {
            System.out.println("connection ended: " + e);
        }
        close();
    }

    // Opens the audio, control and timing ports and starts their threads; returns the Transport answer.
    private String setup(String transport) throws IOException {
        for (String field : transport.split(";")) {
            if (field.startsWith("timing_port=")) clientTiming = Integer.parseInt(field.substring(12));
            if (field.startsWith("control_port=")) clientControl = Integer.parseInt(field.substring(13));
        }
        InetAddress local = socket.getLocalAddress();
        audio = new DatagramSocket(0, local);
        control = new DatagramSocket(0, local);
        timing = new DatagramSocket(0, local);
        wav = new RandomAccessFile(file, "rw");
        wav.setLength(0);
        wav.write(new byte[44]);
        frames = 0;
        top = -1;
        header();
        System.out.println("writing the audio to " + file.getAbsolutePath());
        new Thread(this::receiveAudio, "airplay-audio").start();
        new Thread(this::receiveControl, "airplay-control").start();
        new Thread(this::askTime, "airplay-timing").start();
        return "RTP/AVP/UDP;unicast;mode=record;server_port=" + audio.getLocalPort() + ";control_port="
                + control.getLocalPort() + ";timing_port=" + timing.getLocalPort();
    }

    private void receiveAudio() {
        byte[] buf = new byte[2048];
        try {
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                audio.receive(p);
                if (p.getLength() < 12 || (buf[1] & 0x7f) != 96) continue;
                if ((buf[1] & 0x80) != 0) System.out.println("first packet, seq " + ((buf[2] & 0xff) << 8 | buf[3] & 0xff));
                place(buf, 0, p.getLength());
            }
        } catch (IOException e) {
            if (!closed) System.out.println("audio ended: " + e);
        }
    }

    // Writes an RTP packet's frames where its sequence number puts them, asking again for any skipped before it.
    private synchronized void place(byte[] b, int from, int to) throws IOException {
        int seq = (b[from + 2] & 0xff) << 8 | b[from + 3] & 0xff;
        byte[] pcm = alac(b, from + 12, to);
        if (pcm == null) {
            System.out.println("skipped a compressed ALAC frame");
            return;
        }
        long index = top < 0 ? 0 : top + (short) (seq - topSeq);
        if (index < 0) return;
        if (index > top + 1 && top >= 0) {
            long missing = index - top - 1;
            System.out.println("missing " + missing + " packets from seq " + ((topSeq + 1) & 0xffff) + ", asked again");
            byte[] ask = {(byte) 0x80, (byte) 0xd5, 0, 1, (byte) ((topSeq + 1) >> 8), (byte) (topSeq + 1),
                    (byte) (missing >> 8), (byte) missing};
            control.send(new DatagramPacket(ask, 8, socket.getInetAddress(), clientControl));
        }
        if (index > top) {
            top = index;
            topSeq = seq;
        }
        wav.seek(44 + index * 352 * 4);
        wav.write(pcm);
        frames = Math.max(frames, index * 352 + pcm.length / 4);
        header();
    }

    // The samples of an uncompressed ALAC stereo frame as little-endian 16-bit PCM; null when it is compressed.
    static byte[] alac(byte[] b, int from, int to) {
        long[] at = {from * 8L};
        int channels = (int) bits(b, at, 3) + 1;
        bits(b, at, 16);
        boolean hasSize = bits(b, at, 1) == 1;
        bits(b, at, 2);
        boolean uncompressed = bits(b, at, 1) == 1;
        long count = hasSize ? bits(b, at, 32) : 352;
        if (!uncompressed || channels != 2 || at[0] + count * 32 > to * 8L) return null;
        byte[] pcm = new byte[(int) count * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            int s = (int) bits(b, at, 16);
            pcm[i] = (byte) s;
            pcm[i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    private static long bits(byte[] b, long[] at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++, at[0]++) v = v << 1 | (b[(int) (at[0] >> 3)] >> (7 - (int) (at[0] & 7))) & 1;
        return v;
    }

    private void receiveControl() {
        byte[] buf = new byte[2048];
        boolean synced = false;
        try {
            while (!closed) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                control.receive(p);
                if (!synced && p.getLength() >= 20 && (buf[1] & 0xff) == 0xd4) {
                    synced = true;
                    System.out.println("sync: RTP time " + (int32(buf, 16) & 0xffffffffL));
                } else if (p.getLength() > 16 && (buf[1] & 0xff) == 0xd6) {
                    place(buf, 4, p.getLength());
                }
            }
        } catch (IOException e) {
            if (!closed) System.out.println("control ended: " + e);
        }
    }

    // Sends a timing request every three seconds and checks that the answer names it.
    private void askTime() {
        byte[] ask = new byte[32], buf = new byte[64];
        ask[0] = (byte) 0x80;
        ask[1] = (byte) 0xd2;
        ask[3] = 7;
        try {
            timing.setSoTimeout(3000);
            while (!closed) {
                long now = System.currentTimeMillis();
                // Milliseconds since 1970 go where a real receiver puts an NTP timestamp.
                for (int i = 0; i < 8; i++) ask[24 + i] = (byte) (now >>> (56 - 8 * i));
                timing.send(new DatagramPacket(ask, 32, socket.getInetAddress(), clientTiming));
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    timing.receive(p);
                    boolean ours = p.getLength() == 32 && (buf[1] & 0xff) == 0xd3
                            && int32(buf, 8) == int32(ask, 24) && int32(buf, 12) == int32(ask, 28);
                    System.out.println("timing answer" + (ours ? ", NTP time " + (int32(buf, 24) & 0xffffffffL) : " not matching"));
                    Thread.sleep(3000);
                } catch (java.net.SocketTimeoutException e) {
                    System.out.println("no timing answer");
                }
            }
        } catch (IOException | InterruptedException e) {
            if (!closed) System.out.println("timing ended: " + e);
        }
    }

    private static int int32(byte[] b, int o) {
        return (b[o] & 0xff) << 24 | (b[o + 1] & 0xff) << 16 | (b[o + 2] & 0xff) << 8 | b[o + 3] & 0xff;
    }

    // RIFF header for 44100 Hz, stereo, 16-bit, sized to the frames written so far.
    private void header() throws IOException {
        long data = frames * 4;
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(h, 36 + data, 4);
        h.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(h, 16, 4); le(h, 1, 2); le(h, 2, 2); le(h, 44100, 4); le(h, 44100 * 4, 4); le(h, 4, 2); le(h, 16, 2);
        h.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(h, data, 4);
        wav.seek(0);
        wav.write(h.toByteArray());
    }

    private static void le(ByteArrayOutputStream b, long v, int n) {
        for (int i = 0; i < n; i++) b.write((int) (v >>> 8 * i));
    }

    private synchronized void close() {
        if (closed) return;
        closed = true;
        for (DatagramSocket d : new DatagramSocket[] {audio, control, timing}) if (d != null) d.close();
        try {
            socket.close();
            if (wav != null) {
                wav.close();
                System.out.println("wrote " + frames + " frames to " + file.getAbsolutePath());
            }
        } catch (IOException ignored) {}
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') if (c != '\r') line.write(c);
        return c < 0 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }
}
