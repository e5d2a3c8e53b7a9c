/*
 * WeChat sign-in and share as the game's JavaScript calls them, with replies read from the
 * ExportJavaFunction stand-in's log. The certificate check stays in force, so a well-formed request
 * ends in SDK_SIGNING_MISMATCH.
 */
package com.melrovia.nativebridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.lang.reflect.Field;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Each test attaches the bridge to a fresh plain Activity, and reads replies from the log that
 * ExportJavaFunction writes under LayaCallBackToJS.
 */
@RunWith(RobolectricTestRunner.class)
public class WechatBridgeTest {
  @Before public void attach() {
    WechatBridge.attach(Robolectric.buildActivity(Activity.class).setup().get());
  }

  /**
   * Idles the main looper so the posted callback runs, then takes the newest log entry. A split
   * limit of 3 gives the class name, the method and the JSON payload, keeping any spaces inside
   * the JSON.
   */
  private static JSONObject reply(String method) throws Exception {
    ShadowLooper.idleMainLooper();
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("LayaCallBackToJS");
    String[] parts = logs.get(logs.size() - 1).msg.split(" ", 3);
    assertEquals(WechatBridge.class.getName(), parts[0]);
    assertEquals(method, parts[1]);
    return new JSONObject(parts[2]);
  }

  /**
   * expiresAt is now plus expiresIn milliseconds, so a negative value gives a request that has
   * already expired.
   */
  private static JSONObject authorize(String state, long expiresIn) throws Exception {
    WechatBridge.authorize(new JSONObject().put("appId", "YOUR_WECHAT_APP_ID").put("state", state)
        .put("scope", "snsapi_userinfo").put("expiresAt", System.currentTimeMillis() + expiresIn).toString());
    return reply("authorize");
  }

  @Test public void authorizeRepliesWithStateAndError() throws Exception {
    JSONObject result = authorize("state_0123456789abcdef", 60000);
    assertEquals("state_0123456789abcdef", result.getString("state"));
    assertFalse(result.getBoolean("cancelled"));
    assertEquals("SDK_SIGNING_MISMATCH", result.getString("error"));
    // A shorter state is refused with INVALID_REQUEST before any SDK call.
    assertEquals("INVALID_REQUEST", authorize("state_012345", 60000).getString("error"));
    // An expiresAt one second in the past gives AUTH_EXPIRED.
    assertEquals("AUTH_EXPIRED", authorize("state_0123456789abcdef", -1000).getString("error"));
    // Input that is not JSON still gets a reply: an empty state and NATIVE_ERROR.
    WechatBridge.authorize("not json");
    JSONObject broken = reply("authorize");
    assertEquals("", broken.getString("state"));
    assertEquals("NATIVE_ERROR", broken.getString("error"));
  }

  @Test public void shareRepliesByRequestId() throws Exception {
    // A requestId containing "!" is answered with SDK_BUSY, and the id is still echoed back.
    WechatBridge.share("{\"requestId\":\"bad!\",\"type\":\"text\",\"scene\":\"session\",\"text\":\"hi\"}");
    JSONObject busy = reply("share");
    assertEquals("bad!", busy.getString("requestId"));
    assertEquals("SDK_BUSY", busy.getString("error"));
    // A well-formed share reaches the certificate check and comes back unaccepted with
    // SDK_SIGNING_MISMATCH.
    WechatBridge.share("{\"requestId\":\"share-0001\",\"type\":\"text\",\"scene\":\"session\",\"text\":\"hi\"}");
    JSONObject refused = reply("share");
    assertEquals("share-0001", refused.getString("requestId"));
    assertEquals("SDK_SIGNING_MISMATCH", refused.getString("error"));
    assertFalse(refused.getBoolean("accepted"));
  }

  /**
   * Sets the record that a request leaves once it has passed the certificate check and been sent,
   * which no package here can do.
   */
  private static void pending(String method, String state, String transaction) throws Exception {
    // The field names must match WechatBridge's static fields exactly; if one is renamed,
    // getDeclaredField throws NoSuchFieldException.
    String[][] values = { { "pendingMethod", method }, { "pendingState", state }, { "pendingTransaction", transaction } };
    for (String[] value : values) {
      Field field = WechatBridge.class.getDeclaredField(value[0]);
      field.setAccessible(true);
      field.set(null, value[1]);
    }
  }

  @Test public void repeatedRequestIsBusyAndKeepsThePendingOne() throws Exception {
    // An authorize request is left pending, with no transaction, under this state.
    pending("authorize", "state_0123456789abcdef", null);
    // A new request while one is pending gets SDK_BUSY and leaves the pending record in place, so
    // the response below still matches it.
    assertEquals("SDK_BUSY", authorize("state_0123456789abcdef", 60000).getString("error"));
    SendAuth.Resp auth = new SendAuth.Resp();
    auth.state = "state_0123456789abcdef";
    auth.code = "code-1";
    // The response matches the pending authorize by state, and its code reaches JavaScript.
    WechatBridge.response(auth);
    assertEquals("code-1", reply("authorize").getString("code"));

    // A pending share is matched by its transaction, not by the requestId.
    pending("share", "share-0001", "melrovia-share-1");
    WechatBridge.share("{\"requestId\":\"share-0001\",\"type\":\"text\",\"scene\":\"session\",\"text\":\"hi\"}");
    assertEquals("SDK_BUSY", reply("share").getString("error"));
    SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
    shared.transaction = "melrovia-share-1";
    // A response with the pending transaction reports accepted, with no error key.
    WechatBridge.response(shared);
    JSONObject result = reply("share");
    assertTrue(result.getBoolean("accepted"));
    assertFalse(result.has("error"));
  }

  /**
   * A response that matches nothing pending is dropped, so no LayaCallBackToJS entry appears.
   */
  @Test public void responseWithNothingPendingSendsNothing() {
    SendAuth.Resp response = new SendAuth.Resp();
    response.state = "state_0123456789abcdef";
    response.code = "code";
    WechatBridge.response(response);
    ShadowLooper.idleMainLooper();
    assertTrue(ShadowLog.getLogsForTag("LayaCallBackToJS").isEmpty());
  }
}
