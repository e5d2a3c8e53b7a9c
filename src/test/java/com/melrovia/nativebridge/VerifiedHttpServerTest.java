/*
 * The loopback asset server over a temp directory, built directly as it sits behind the signature
 * check: allowed files, one byte range, 404 for what is not listed or escapes, HEAD without body.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test gets a fresh server over a new temp directory, built before the test and closed after
 * it.
 */
public class VerifiedHttpServerTest {
  private VerifiedHttpServer server;
  private int port;

  @Before public void serve() throws Exception {
    File root = Files.createTempDirectory("served").toFile();
    Files.write(new File(root, "index.js").toPath(), "game();".getBytes(StandardCharsets.US_ASCII));
    // secret.js exists on disk but is missing from the allow set, so its 404 shows that the list
    // decides what is served, not whether the file exists.
    Files.write(new File(root, "secret.js").toPath(), "hidden".getBytes(StandardCharsets.US_ASCII));
    server = new VerifiedHttpServer(root, Collections.singleton("index.js"));
    // The port is read from the entry URL the server reports, as the test never chooses one.
    port = new URL(server.entry()).getPort();
  }

  @After public void close() throws Exception { server.close(); }

  /**
   * Writes one raw HTTP/1.1 request and reads until the server closes the socket, so a response is
   * only complete once the connection ends. header must end with its own CRLF; the final CRLF ends
   * the header block.
   */
  private String request(String method, String path, String header) throws Exception {
    try (Socket socket = new Socket("127.0.0.1", port)) {
      socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + header + "\r\n")
          .getBytes(StandardCharsets.US_ASCII));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      InputStream in = socket.getInputStream();
      // Reads byte by byte and decodes as US-ASCII, matching the bytes of the files being served.
      for (int read; (read = in.read()) != -1; ) out.write(read);
      return out.toString("US-ASCII");
    }
  }

  @Test public void getServesAllowedFileAndOneRange() throws Exception {
    assertEquals("http://127.0.0.1:" + port + "/index.js", server.entry());
    String whole = request("GET", "/index.js", "");
    assertTrue(whole, whole.startsWith("HTTP/1.1 200 OK") && whole.endsWith("\r\n\r\ngame();"));
    String tail = request("GET", "/index.js", "Range: bytes=2-\r\n");
    // "game();" is 7 bytes, so bytes=2- covers indexes 2 through 6, "me();", with Content-Range
    // 2-6/7.
    assertTrue(tail, tail.startsWith("HTTP/1.1 206") && tail.contains("Content-Range: bytes 2-6/7") && tail.endsWith("\r\n\r\nme();"));
  }

  @Test public void unlistedAndEscapingPathsGet404() throws Exception {
    assertTrue(request("GET", "/secret.js", "").startsWith("HTTP/1.1 404"));
    // The client sends "/../x" unnormalized, so the server must refuse the escape itself.
    assertTrue(request("GET", "/../x", "").startsWith("HTTP/1.1 404"));
  }

  @Test public void otherMethodsAndUnsatisfiableRangesGetNoResponse() throws Exception {
    // An empty result means the server closed the connection without writing anything.
    assertEquals("", request("POST", "/index.js", ""));
    // A start of 7 on a 7-byte file lies past the last index, 6, and the connection closes with no
    // response rather than a 416.
    assertEquals("", request("GET", "/index.js", "Range: bytes=7-\r\n"));
  }

  @Test public void headSendsHeadersWithoutBody() throws Exception {
    String head = request("HEAD", "/index.js", "");
    // HEAD gives the same Content-Length as GET, 7, yet the response ends right after the blank
    // line.
    assertTrue(head, head.startsWith("HTTP/1.1 200 OK") && head.contains("Content-Length: 7") && head.endsWith("\r\n\r\n"));
  }
}
