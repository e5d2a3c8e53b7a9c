/*
 * Boot as the launcher starts it, with the shipped assets: the boot screen, then, as the bundled
 * release carries no maker's signature, the failure dialog whose button closes the app, with no
 * entry published and no state written.
 */
package com.game.nxgame1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melrovia.nativebridge.NativeBootstrap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the real MainActivity under Robolectric with the assets the build ships, so the test sees
 * the boot path exactly as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
  /**
   * Collects the text of every TextView under view, depth first in child order. It appends into
   * out and returns that same list, so a caller can start from a fresh ArrayList. Visibility is
   * not checked, so hidden text counts too.
   */
  static List<String> texts(View view, List<String> out) {
    if (view instanceof TextView) out.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) texts(((ViewGroup) view).getChildAt(index), out);
    }
    return out;
  }

  @Test public void unsignedBundleShowsBootScreenThenTheClosingFailureDialog() throws Exception {
    Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> shown = texts(activity.getWindow().getDecorView(), new ArrayList<>());
    // The whole list is the assertion message, so a failure prints everything that was on screen.
    assertTrue(shown.toString(), shown.contains("好友棋牌") && shown.contains("正在验证游戏资源与应用版本…"));
    // Polls at most 100 times at 50 ms, about five seconds, and stops as soon as a dialog exists.
    // Each round idles the main looper so that work posted to it, such as showing the dialog, can
    // run.
    for (int wait = 0; wait < 100 && ShadowAlertDialog.getLatestAlertDialog() == null; wait++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(dialog);
    assertEquals("无法启动游戏", shadowOf(dialog).getTitle().toString());
    assertEquals("资源验签或完整性验证失败，已停止执行游戏。请重试或联系管理员。", shadowOf(dialog).getMessage().toString());
    // The dialog cannot be cancelled, so its button is the only way out of it.
    assertFalse(shadowOf(dialog).isCancelable());
    try {
      // With no entry published, trustedEntry must throw IllegalStateException with the code
      // BOOT_NOT_VERIFIED.
      NativeBootstrap.trustedEntry();
      fail();
    } catch (IllegalStateException expected) {
      assertEquals("BOOT_NOT_VERIFIED", expected.getMessage());
    }
    // A failed boot leaves no active.json in the no-backup directory.
    assertFalse(new File(activity.getNoBackupFilesDir(), "melrovia-trusted/active.json").exists());
    // The click handler runs once the looper is idled, and it must leave the activity finishing.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertTrue(activity.isFinishing());
  }
}
