/*
 * The two WeChat activities: the diagnostics screen, closed on a release build and showing each
 * SDK result on a debug one, and WeChat's callback activity, which always finishes.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.game.nxgame1.wxapi.WXEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WechatActivitiesTest {
  /**
   * Depth first, returns the first TextView whose text starts with the given prefix, or null.
   * Matching a prefix means the full status text need not be known.
   */
  private static TextView find(View view, String text) {
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
    if (view instanceof ViewGroup) {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
        TextView found = find(((ViewGroup) view).getChildAt(index), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test public void diagnosticsFinishesAtOnceOnAReleaseBuild() {
    // Without FLAG_DEBUGGABLE, the screen is already finishing by the end of setup.
    assertTrue(Robolectric.buildActivity(NativeSdkDiagnostics.class).setup().get().isFinishing());
  }

  @Test public void diagnosticTargetIsRefusedOnAReleaseBuild() {
    // Only create is run, which is enough to get an instance to pass to diagnosticTarget.
    NativeSdkDiagnostics screen = Robolectric.buildActivity(NativeSdkDiagnostics.class).create().get();
    try {
      WechatBridge.diagnosticTarget(screen, "state_0123456789abcdef");
      fail();
    } catch (SecurityException expected) {
      assertEquals("DEBUG_ONLY", expected.getMessage());
    }
  }

  @Test public void diagnosticsShowsEachSdkResultOnADebugBuild() {
    // The flag is set before the build so the screen sees a debug build, and it stays set on the
    // application for the rest of this test.
    RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    Activity screen = Robolectric.buildActivity(NativeSdkDiagnostics.class).setup().get();
    View root = screen.getWindow().getDecorView();
    // The status line is found by its leading text; after each click it holds the SDK result
    // instead.
    TextView status = find(root, "需要手机已安装微信");
    for (String button : new String[] { "测试微信授权", "打开微信好友分享" }) {
      ((Button) find(root, button)).performClick();
      ShadowLooper.idleMainLooper();
      // Each button sends a request all the way to the certificate check, which the status shows
      // as SDK_SIGNING_MISMATCH after its prefix.
      assertEquals(button, "SDK返回：SDK_SIGNING_MISMATCH", status.getText().toString());
      // Clearing the status keeps the second button from passing on the first button's result.
      status.setText("");
    }
  }

  @Test public void callbackActivityFinishesOnEachIntent() {
    Intent first = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class);
    // The first onCreate must already leave the activity finishing.
    ActivityController<WXEntryActivity> controller = Robolectric.buildActivity(WXEntryActivity.class, first).create();
    assertTrue(controller.get().isFinishing());
    // Resetting the finishing flag lets the next check show that onNewIntent finishes the activity
    // again.
    shadowOf(controller.get()).resetIsFinishing();
    Intent second = new Intent(first).putExtra("_wxapi_command_type", 1);
    controller.newIntent(second);
    assertTrue(controller.get().isFinishing());
    // getIntent returning the second intent shows the new intent replaces the first.
    assertEquals(second, controller.get().getIntent());
  }
}
