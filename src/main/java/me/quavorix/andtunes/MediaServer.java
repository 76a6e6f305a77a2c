/*
 * Serves local files over plain HTTP/1.1 from an ephemeral port. register() maps a random URL path
 * to a file, and each accepted connection gets its own daemon thread that looks that path up and
 * answers GET or HEAD, honouring a single byte range. The token map is the only state shared
 * between callers and client threads, so register() and the lookup both lock on the server
 * instance. Construction starts the accept loop at once, and close() stops it by closing the
 * listening socket.
 */
package me.quavorix.andtunes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A minimal HTTP/1.1 file server. Raw sockets, no library: registered files are
 * handed out under random tokens (the URL never reveals a path), GET/HEAD with
 * byte-range support.
 */
final class MediaServer {
    private final ServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    /**
     * Insertion-ordered map from URL path to file. When a ninth path is added the oldest is
     * evicted, so a URL answers 404 once eight newer files have been registered.
     */
    private final Map<String, File> files = new LinkedHashMap<String, File>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, File> eldest) {
            return size() > 8; // keeps only the eight newest tokens
        }
    };
    /**
     * Volatile so the accept thread sees close() clearing it. It is checked both to keep looping
     * and to tell a deliberate close from an accept error.
     */
    private volatile boolean open = true;

    MediaServer() throws IOException {
        socket = new ServerSocket(0); // ephemeral port
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (open) {
                    try {
                        final Socket client = socket.accept();
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serveClient(client);
                            }
                        }, "andTunes-http-client");
                        // Daemon threads, so open connections never keep the process alive.
                        t.setDaemon(true);
                        t.start();
                    } catch (IOException e) {
                        // While the server is still open, any other accept failure is dropped and
                        // the loop tries again.
                        if (!open) break; // close() ended the accept: normal exit
                    }
                }
            }
        }, "andTunes-http");
        accept.setDaemon(true);
        accept.start();
    }

    final int port() {
        return socket.getLocalPort();
    }

    /** Random token URL path for a file ("/<hex>.mp3"). */
    final synchronized String register(File file) {
        // Twelve random bytes print as 24 lowercase hex digits. The file's own extension,
        // lowercased, is appended, so "Track.M4A" gives "/<24 hex>.m4a", and a name without a dot
        // gets no suffix.
        byte[] token = new byte[12];
        random.nextBytes(token);
        StringBuilder sb = new StringBuilder();
        for (byte b : token) sb.append(String.format(Locale.ROOT, "%02x", b));
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String path = "/" + sb + (dot >= 0 ? name.substring(dot).toLowerCase(Locale.ROOT) : "");
        files.put(path, file);
        return path;
    }

    final void close() {
        // Clearing the flag before closing makes the accept thread's resulting IOException end its
        // loop instead of retrying.
        open = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Picks a Content-Type from the name's suffix, compared case-insensitively; unknown suffixes
     * fall back to a generic binary type.
     */
    static String mime(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4a") || n.endsWith(".mp4") || n.endsWith(".aac")) return "audio/mp4";
        if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".ogg") || n.endsWith(".oga") || n.endsWith(".opus")) return "audio/ogg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    private void serveClient(Socket client) {
        // try-with-resources closes the socket on every exit: end of stream, a blank request line,
        // Connection: close, or any I/O error including the read timeout.
        try (Socket c = client) {
            // A client that stays silent for 30 s makes readLine throw, which ends the connection.
            c.setSoTimeout(30000);
            // ISO-8859-1 maps each byte to one char, so header text reads without decoding
            // failures and header bytes are written back the same way.
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = c.getOutputStream();
            // HTTP/1.1 connections stay open for requests until the client says Connection: close.
            for (String requestLine; (requestLine = in.readLine()) != null && !requestLine.isEmpty(); ) {
            // The request line is split on spaces into method, target and version.
            String[] request = requestLine.split(" ");

            String range = null;
            boolean keepAlive = true;
            // All headers are consumed up to the blank line before any reply, so the next request
            // on the connection starts cleanly. Only Range and Connection are kept, names are
            // compared case-insensitively, and lines without a colon are skipped.
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                int colon = h.indexOf(':');
                if (colon < 0) continue;
                String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = h.substring(colon + 1).trim();
                if (name.equals("range")) range = value;
                if (name.equals("connection") && value.equalsIgnoreCase("close")) keepAlive = false;
            }
            // A request line without a target closes the connection with no reply.
            if (request.length < 2) break;
            boolean head = request[0].equals("HEAD");
            // The query string is dropped, so "/abc.mp3?x=1" matches the registered "/abc.mp3".
            String path = request[1].split("\\?")[0];
            File file;
            // Same lock as register(), because the map is read from client threads.
            synchronized (this) {
                file = files.get(path);
            }
            // Other methods, unknown tokens and files that no longer exist all get an empty 404,
            // and the connection stays open for the next request.
            if ((!head && !request[0].equals("GET")) || file == null || !file.isFile()) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                long length = file.length();
                // The defaults cover the whole file. An empty file gives end -1 and a
                // Content-Length of 0.
                long start = 0, end = length - 1;
                boolean partial = false;
                if (range != null && range.startsWith("bytes=")) {
                    // Only the first range is used. For a 1000-byte file, "-200" gives 800-999,
                    // "100-" gives 100-999, and "100-5000" is clamped to 100-999.
                    String[] parts = range.substring(6).split("-", 2);
                    try {
                        if (parts[0].isEmpty()) { // suffix form: last N bytes
                            partial = true;
                            // A suffix longer than the file starts at 0.
                            start = Math.max(0, length - Long.parseLong(parts[1]));
                        } else {
                            partial = true;
                            start = Long.parseLong(parts[0]);
                            if (parts.length > 1 && !parts[1].isEmpty()) {
                                end = Math.min(end, Long.parseLong(parts[1]));
                            }
                        }
                    } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                        start = 0;
                        partial = false; // malformed range: serve whole file
                    }
                    // Catches inverted ranges and a start at or past the end; an empty file with
                    // any parsed range also lands here.
                    if (start > end || start >= length) {
                        out.write(("HTTP/1.1 416 Range Not Satisfiable\r\n"
                                + "Content-Range: bytes */" + length + "\r\n"
                                + "Content-Length: 0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                        if (!keepAlive) break;
                        // After a 416, the next request is read without sending any body.
                        continue;
                    }
                }
                // The bounds are inclusive, hence the +1: 800-999 is 200 bytes.
                long count = end - start + 1;
                StringBuilder response = new StringBuilder();
                response.append(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n")
                        .append("Content-Type: ").append(mime(file.getName())).append("\r\n")
                        .append("Accept-Ranges: bytes\r\n")
                        .append("Access-Control-Allow-Origin: *\r\n")
                        .append("Content-Length: ").append(count).append("\r\n");
                if (partial) {
                    response.append("Content-Range: bytes ").append(start).append('-').append(end)
                            .append('/').append(length).append("\r\n");
                }
                // The blank line ends the header block; for HEAD nothing follows it.
                out.write(response.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                if (!head) {
                    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                        raf.seek(start);
                        // Copies in 64 KiB chunks. The int cast holds because the requested length
                        // never exceeds the buffer size.
                        byte[] buffer = new byte[65536];
                        long remaining = count;
                        while (remaining > 0) {
                            int read = raf.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                            // Stops early if the file has shrunk since its length was read.
                            if (read < 0) break;
                            out.write(buffer, 0, read);
                            remaining -= read;
                        }
                    }
                }
                // Pushes the response out before blocking on the next request line.
                out.flush();
            }
            if (!keepAlive) break;
            }
        } catch (IOException ignored) {
        }
    }
}
