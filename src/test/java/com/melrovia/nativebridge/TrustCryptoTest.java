/*
 * The rules that boot and the asset server rest on: signature verification with a key pair made
 * here, the path rule, version order, the bounded read and the file check.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.junit.Test;

public class TrustCryptoTest {
  /**
   * A fresh 2048-bit pair is made on each run, so no key material is stored with the test.
   */
  @Test public void verifyAcceptsOnlyTheSignedBodyAndAWellFormedKey() throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    byte[] body = "{\"schema\":1}".getBytes(StandardCharsets.UTF_8);
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(pair.getPrivate());
    signer.update(body);
    byte[] signature = signer.sign();
    // getEncoded returns the X.509 SubjectPublicKeyInfo DER form that verify parses.
    byte[] key = pair.getPublic().getEncoded();
    assertTrue(TrustCrypto.verify(key, body, signature));
    // A body that differs by one character fails against the same signature.
    assertFalse(TrustCrypto.verify(key, "{\"schema\":2}".getBytes(StandardCharsets.UTF_8), signature));
    // Three bytes cannot parse as a key, and verify returns false instead of throwing.
    assertFalse(TrustCrypto.verify(new byte[] { 1, 2, 3 }, body, signature));
  }

  @Test public void safePathAllowsOnlyPlainRelativePaths() {
    assertTrue(TrustCrypto.safePath("a b/c.js"));
    // Each bad path breaks a different rule: ".." segment, leading slash, empty segment,
    // backslash, "." segment, the empty last segment that split with -1 keeps for "a/", a newline
    // control character, and the empty string. Each path is also the assertion message.
    for (String bad : new String[] { "../x", "/x", "a//b", "a\\b.js", "./a", "a/", "a\nb", "" }) assertFalse(bad, TrustCrypto.safePath(bad));
  }

  @Test public void versionComparesNumericParts() {
    // The parts compare as numbers, 2 < 10; as strings "1.2" would sort after "1.10".
    assertTrue(TrustCrypto.version("1.2", "1.10") < 0);
    // The missing second part of "1" counts as 0, so it equals "1.0".
    assertEquals(0, TrustCrypto.version("1.0", "1"));
  }

  @Test public void sequenceAllowsOnlyNewerOrTheSameSignedBody() {
    // Sequence 8 over 7 is allowed whatever the digests; at 7 against 7, only a matching digest
    // passes, and 6 is always refused.
    assertTrue(TrustCrypto.sequenceAllowed(8, "b", 7, "a"));
    assertTrue(TrustCrypto.sequenceAllowed(7, "a", 7, "a"));
    assertFalse(TrustCrypto.sequenceAllowed(7, "b", 7, "a"));
    assertFalse(TrustCrypto.sequenceAllowed(6, "a", 7, "a"));
  }

  @Test public void readBoundedRefusesOneByteOverItsLimit() throws Exception {
    // Exactly max bytes are accepted; one more throws.
    assertEquals(4, TrustCrypto.readBounded(new ByteArrayInputStream(new byte[4]), 4).length);
    try {
      TrustCrypto.readBounded(new ByteArrayInputStream(new byte[5]), 4);
      fail();
    } catch (IOException expected) {
      // Only the form of the message, an uppercase code, is checked, not which code it is.
      assertTrue(expected.getMessage().matches("[A-Z_]+"));
    }
  }

  @Test public void verifyFileRefusesWrongSizeAndWrongHash() throws Exception {
    File file = File.createTempFile("trust", ".js");
    file.deleteOnExit();
    byte[] bytes = "game();".getBytes(StandardCharsets.UTF_8);
    Files.write(file.toPath(), bytes);
    String hash = TrustCrypto.sha256(bytes);
    TrustCrypto.verifyFile(file, bytes.length, hash);
    // Two wrong cases. A size one byte too large fails the length check before any read. The right
    // size with the hash of empty input fails the digest comparison. Both give the same code.
    for (Object[] wrong : new Object[][] { { bytes.length + 1L, hash }, { (long) bytes.length, TrustCrypto.sha256(new byte[0]) } }) {
      try {
        TrustCrypto.verifyFile(file, (Long) wrong[0], (String) wrong[1]);
        fail();
      } catch (IOException expected) {
        assertEquals("FILE_HASH_MISMATCH", expected.getMessage());
      }
    }
  }
}
