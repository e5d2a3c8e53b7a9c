/*
 * Serves a fixed allow-list of files from one root directory over HTTP on a random loopback port.
 * The constructor binds the socket and starts a daemon accept thread that hands each connection to
 * a four-thread pool. serve handles one GET or HEAD request per connection: it checks the path
 * against the allow-list and the root, then streams the file, honouring a single byte range. entry
 * gives the URL of index.js, and close stops accepting and interrupts the workers.
 */
package com.melrovia.nativebridge;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class VerifiedHttpServer implements Closeable {
    private final File root;
    private final Set<String> allowed;
    private final ServerSocket server;
    // Four fixed workers with a bounded queue; connections beyond the queue are rejected.
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(32));

    VerifiedHttpServer(File root, Set<String> allowed) throws Exception {
        this.root = root.getCanonicalFile();
        // Copied, so later changes to the caller's set do not change what is served.
        this.allowed = new HashSet<>(allowed);
        server = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    try {
                        pool.execute(() -> serve(socket));
                    } catch (RejectedExecutionException reject) {
                        // Queue full: drop the connection.
                        socket.close();
                    }
                } catch (IOException error) {
                    // accept throws once the socket is closed, which ends the loop. Other I/O
                    // errors just retry.
                    if (server.isClosed()) return;
                }
            }
        }, "melrovia-verified-assets");
        // As a daemon, the accept thread does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    String entry() { return "http://127.0.0.1:" + server.getLocalPort() + "/index.js"; }

    private void serve(Socket socket) {
        try (Socket owned = socket) {
            // A 5-second read timeout stops a slow or silent client from holding a worker.
            owned.setSoTimeout(5000);
            BufferedReader input = new BufferedReader(new InputStreamReader(owned.getInputStream(), StandardCharsets.US_ASCII));
            String line = input.readLine();
            if (line == null) return;
            // Overlong request lines are dropped without a response.
            if (line.length() > 4096) return;
            String[] parts = line.split(" ");
            // Methods other than GET and HEAD get no response, and the connection is closed.
            if (parts.length != 3 || (!parts[0].equals("GET") && !parts[0].equals("HEAD"))) {
                return;
            }
            String range = null; String header; int headerBytes = 0;
            while ((header = input.readLine()) != null && !header.isEmpty()) {
                // Line terminators are not counted. More than 16 KiB of header text closes the
                // connection.
                headerBytes += header.length();
                if (headerBytes > 16 * 1024) return;
                if (header.toLowerCase(Locale.ROOT).startsWith("range:")) {
                    // If several Range headers arrive, the last one is used.
                    range = header.substring(6).trim();
                }
            }
            // The query string is dropped before the path is checked.
            String raw = parts[1].split("\\?", 2)[0];
            if (!raw.startsWith("/") || raw.startsWith("//")) return;
            String name = URLDecoder.decode(raw.substring(1), "UTF-8");
            // The decoded name must pass TrustCrypto.safePath and appear exactly in the
            // allow-list; anything else gets a 404.
            if (!TrustCrypto.safePath(name) || !allowed.contains(name)) {
                owned.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            File file = new File(root, name).getCanonicalFile();
            // The canonical path must stay inside the root, which also rejects symbolic links leading out of it.
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                return;
            }
            long start = 0; long end = file.length() - 1; boolean partial = false;
            // Only the forms "bytes=N-" and "bytes=N-M" are honoured; other Range values get the
            // whole file. For a 1000-byte file, "bytes=100-" gives 100-999 (900 bytes), and
            // "bytes=900-5000" clamps the end to 999.
            if (range != null && range.matches("bytes=\\d+-\\d*")) {
                String[] values = range.substring(6).split("-", -1);
                // A number too large for a long throws, is caught below, and the connection
                // closes.
                start = Long.parseLong(values[0]);
                if (!values[1].isEmpty()) end = Math.min(end, Long.parseLong(values[1]));
                // An unsatisfiable range closes the connection without a response.
                if (start > end || start >= file.length()) {
                    return;
                }
                partial = true;
            }
            String type = name.endsWith(".js") ? "application/javascript" :
                    name.endsWith(".json") ? "application/json" :
                    name.endsWith(".png") ? "image/png" :
                    name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
            // Streaming avoids loading large audio/spritesheet resources into memory.
            long length = file.length() == 0 ? 0 : end - start + 1;
            OutputStream output = owned.getOutputStream();
            String response = "HTTP/1.1 " + (partial ? "206 Partial Content" : "200 OK") +
                    "\r\nContent-Type: " + type +
                    "\r\nContent-Length: " + length +
                    "\r\nAccept-Ranges: bytes\r\nCache-Control: no-store\r\nConnection: close\r\n" +
                    (partial ? "Content-Range: bytes " + start + "-" + end + "/" + file.length() + "\r\n" : "") +
                    "\r\n";
            output.write(response.getBytes(StandardCharsets.US_ASCII));
            // HEAD ends after the headers, so its Content-Length describes a body that is never
            // sent.
            if (parts[0].equals("HEAD")) return;
            try (RandomAccessFile reader = new RandomAccessFile(file, "r")) {
                reader.seek(start); byte[] buffer = new byte[32 * 1024]; long remaining = length;
                while (remaining > 0) {
                    // The cast is in range because the value is capped at the buffer size.
                    int read = reader.read(buffer, 0, (int) Math.min(remaining, buffer.length));
                    // If the file shrank, sending stops early and the body is shorter than
                    // Content-Length.
                    if (read < 0) break;
                    output.write(buffer, 0, read); remaining -= read;
                }
            }
        } catch (Exception ignored) { }
    }

    /**
     * Closing the server socket makes accept throw, ending the accept thread. shutdownNow
     * interrupts the workers.
     */
    @Override public void close() throws IOException { server.close(); pool.shutdownNow(); }
}
