/*
 * The storage bridge the game's JavaScript calls: a round trip after attach, and the key and size
 * rules.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeStorageBridgeTest {
  /**
   * Expects call to throw IllegalArgumentException whose message is code. fail(code) throws
   * AssertionError, which this catch does not take, so a call that succeeds fails with the
   * expected code as its message.
   */
  private static void refused(String code, Runnable call) {
    try {
      call.run();
      fail(code);
    } catch (IllegalArgumentException expected) {
      assertEquals(code, expected.getMessage());
    }
  }

  @Test public void roundTripAndRules() {
    // Before attach even a well-formed key is refused, with the key code rather than a separate
    // state error.
    refused("STORAGE_KEY_INVALID", () -> NativeStorageBridge.getItem("melrovia.save"));
    NativeStorageBridge.attach(RuntimeEnvironment.getApplication());
    NativeStorageBridge.setItem("melrovia.save", "{\"level\":3}");
    assertEquals("{\"level\":3}", NativeStorageBridge.getItem("melrovia.save"));
    NativeStorageBridge.removeItem("melrovia.save");
    assertNull(NativeStorageBridge.getItem("melrovia.save"));
    // A key without the "melrovia" prefix that the accepted keys share is refused.
    refused("STORAGE_KEY_INVALID", () -> NativeStorageBridge.setItem("save", "x"));
    // "melrovia" followed by 193 NUL characters is 201 characters long and is refused. This test
    // does not show whether the length or the control characters cause it.
    refused("STORAGE_KEY_INVALID", () -> NativeStorageBridge.getItem("melrovia" + new String(new char[193])));
    // 16385 characters is one more than 16384, which is enough to draw STORAGE_SIZE_LIMIT.
    char[] big = new char[16385];
    Arrays.fill(big, 'x');
    refused("STORAGE_SIZE_LIMIT", () -> NativeStorageBridge.setItem("melrovia.big", new String(big)));
  }
}
