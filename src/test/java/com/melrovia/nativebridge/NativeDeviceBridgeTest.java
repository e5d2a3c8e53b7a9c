/*
 * The device status the game's JavaScript reads: only the timestamp and "unknown" before attach,
 * then the battery percent and charging state from the sticky battery broadcast.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeDeviceBridgeTest {
  /**
   * The "before" checks run first, while this test has not yet called attach.
   */
  @Test public void statusBeforeAndAfterAttach() throws Exception {
    JSONObject before = new JSONObject(NativeDeviceBridge.readStatus());
    assertEquals("unknown", before.getString("networkType"));
    assertTrue(before.has("observedAt"));
    // Before attach the status holds exactly two keys, networkType and observedAt.
    assertEquals(2, before.length());

    // Level 37 on a scale of 50 is 37 × 100 / 50 = 74 percent, which the status reports.
    Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 37)
        .putExtra(BatteryManager.EXTRA_SCALE, 50)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING);
    // The broadcast is sticky, so the current battery state is there to be read when attach runs
    // afterwards.
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    NativeDeviceBridge.attach(RuntimeEnvironment.getApplication());
    JSONObject after = new JSONObject(NativeDeviceBridge.readStatus());
    assertEquals(74, after.getInt("batteryPercent"));
    assertTrue(after.getBoolean("charging"));
    // After attach, networkType comes from the device instead of staying "unknown".
    assertFalse(after.getString("networkType").equals("unknown"));

    // Level 51 on a scale of 50 would be 102 percent, and the status then has no batteryPercent at
    // all. FULL still counts as charging. No second attach is made, so each readStatus reads the
    // battery again.
    battery.putExtra(BatteryManager.EXTRA_LEVEL, 51).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
    RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    JSONObject insane = new JSONObject(NativeDeviceBridge.readStatus());
    assertFalse(insane.has("batteryPercent"));
    assertTrue(insane.getBoolean("charging"));
  }
}
