/*
 * The checks that boot and the asset server rest on: hex and SHA-256 digests, a bounded read,
 * SHA256withRSA verification against a DER public key, dotted version comparison, the relative
 * path rule, a file's size and hash check, and the rule for which release sequence may replace the
 * active one. Failures that callers report carry an uppercase code as their message.
 */
package com.melrovia.nativebridge;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class TrustCrypto {
  private TrustCrypto() {}

  public static String hex(byte[] bytes) {
    StringBuilder output = new StringBuilder(bytes.length * 2);
    for (byte value : bytes) output.append(Character.forDigit((value >> 4) & 0xf, 16)).append(Character.forDigit(value & 0xf, 16));
    return output.toString();
  }

  public static String sha256(byte[] bytes) throws Exception {
    return hex(MessageDigest.getInstance("SHA-256").digest(bytes));
  }

  /**
   * Reads the stream to its end and always closes it. More than max bytes throws SIZE_LIMIT, so
   * nothing larger than max is ever buffered.
   */
  public static byte[] readBounded(InputStream input, long max) throws IOException {
    try (InputStream owned = input) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      int read;
      while ((read = owned.read(buffer)) != -1) {
        total += read;
        if (total > max) throw new IOException("SIZE_LIMIT");
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  /**
   * SHA256withRSA with an X.509 SubjectPublicKeyInfo key. A malformed key or signature gives
   * false rather than an exception.
   */
  public static boolean verify(byte[] derPublicKey, byte[] body, byte[] signature) {
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(derPublicKey));
      Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(key);
      verifier.update(body);
      return verifier.verify(signature);
    } catch (Exception malformed) {
      return false;
    }
  }

  /**
   * Compares dotted numeric versions part by part, a missing part counting as 0. Negative when
   * installed is older than required; for example "1.2" is below "1.10".
   */
  public static int version(String installed, String required) {
    String[] have = installed.split("\\."), need = required.split("\\.");
    for (int index = 0; index < Math.max(have.length, need.length); index++) {
      long left = index < have.length ? Long.parseLong(have[index]) : 0;
      long right = index < need.length ? Long.parseLong(need[index]) : 0;
      if (left != right) return left < right ? -1 : 1;
    }
    return 0;
  }

  /**
   * A relative '/'-separated path of non-empty segments, none of them "." or "..", with no
   * backslash or control character. Spaces are allowed, as in "a b/c.js".
   */
  public static boolean safePath(String path) {
    if (path == null || path.isEmpty() || path.startsWith("/")) return false;
    for (int index = 0; index < path.length(); index++) {
      char value = path.charAt(index);
      if (value == '\\' || value < 0x20 || value == 0x7f) return false;
    }
    for (String segment : path.split("/", -1)) {
      if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return false;
    }
    return true;
  }

  public static void verifyFile(File file, long bytes, String sha256) throws Exception {
    if (!file.isFile() || file.length() != bytes
        || !sha256(readBounded(new FileInputStream(file), bytes)).equals(sha256)) {
      throw new IOException("FILE_HASH_MISMATCH");
    }
  }

  /**
   * A newer sequence is allowed; the same sequence only with the same signed digest.
   */
  public static boolean sequenceAllowed(long candidate, String candidateDigest, long active, String activeDigest) {
    return candidate > active || (candidate == active && candidateDigest.equals(activeDigest));
  }
}
