/*
 * Connects the game's JavaScript layer to the WeChat OpenSDK for login authorization and for text
 * or link sharing, and allows only one request in flight at a time. authorize and share parse a
 * JSON request on the main looper and validate it. Each then records the pending method, state and
 * transaction in static fields, arms a timeout and sends the SDK request. response receives
 * replies relayed by the callback activity and matches them against that record. Every outcome
 * ends in reply, directly or through completeError and clear, and goes to JavaScript or, for a
 * state claimed by diagnosticTarget, to the diagnostics activity.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.security.MessageDigest;
import java.util.UUID;

import layaair.game.browser.ExportJavaFunction;

import org.json.JSONObject;

public final class WechatBridge {
  private static final String APP_ID = "YOUR_WECHAT_APP_ID";
  /**
   * Hex MD5 of the package's single signing certificate. sdk refuses to return a client unless
   * matchesCertificate produces exactly this value.
   */
  private static final String SIGNATURE_MD5 = "2c5f61bf91cff66739a63419fc5aa00d";
  /**
   * authorize accepts an expiresAt at most 600000 ms ahead, and no pending request waits longer
   * than 90000 ms before it times out.
   */
  private static final long AUTH_VALIDITY_MS = 600000L, SDK_TIMEOUT_MS = 90000L;
  /**
   * Created once by sdk on first successful use and reused after that.
   */
  private static IWXAPI api;
  /**
   * Held weakly, so the bridge never keeps a finished activity from being collected. Callers get
   * null once it is gone.
   */
  private static WeakReference<Activity> host = new WeakReference<>(null);
  private static WeakReference<NativeSdkDiagnostics> diagnostic = new WeakReference<>(null);
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * pendingMethod being non-null means a request is in flight. clear sets all three pending fields
   * to null together, and authorize and share set them together just before sendReq.
   */
  private static String diagnosticState, pendingMethod, pendingState, pendingTransaction;
  /**
   * The timeout task that is currently posted, kept so clear can remove it from mainHandler.
   */
  private static Runnable expiry;

  /**
   * Sends the next reply whose state equals the given one to the diagnostics activity instead of
   * JavaScript. This is refused while a request is pending or an earlier diagnostic state is still
   * unclaimed, and allowed only in debuggable builds.
   */
  public static void diagnosticTarget(NativeSdkDiagnostics activity, String state) {
    if (pendingMethod != null || diagnosticState != null) throw new IllegalStateException("SDK_BUSY");
    if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) throw new SecurityException("DEBUG_ONLY");
    diagnostic = new WeakReference<>(activity);
    diagnosticState = state;
  }

  /**
   * Must run before authorize or share, because both fail when host holds no activity.
   */
  public static void attach(Activity activity) {
    host = new WeakReference<>(activity);
    WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
    layout.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
    activity.getWindow().setAttributes(layout);
  }

  /**
   * The certificate check runs on every call, even after api exists, so a package that fails it
   * never gets the cached client.
   */
  private static IWXAPI sdk(Activity activity) {
    if (!matchesCertificate(activity)) throw new IllegalStateException("SDK_SIGNING_MISMATCH");
    if (api == null) {
      api = WXAPIFactory.createWXAPI(activity.getApplicationContext(), APP_ID, true);
      api.registerApp(APP_ID);
    }
    return api;
  }

  private static boolean matchesCertificate(Activity activity) {
    try {
      Signature[] certs = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
      // No signer or several signers are rejected outright, so only a package with one certificate
      // can match.
      if (certs == null || certs.length != 1) return false;
      byte[] digest = MessageDigest.getInstance("MD5").digest(certs[0].toByteArray());
      return TrustCrypto.hex(digest).equals(SIGNATURE_MD5);
    } catch (Exception e) {
      return false;
    }
  }

  public static void authorize(final String json) {
    // All work is posted to the main looper, so the pending fields and SDK calls are handled in
    // one serial order with response.
    mainHandler.post(() -> {
      // Starts empty so the catch block can still reply when parsing fails before state is read.
      // recorded marks that this call set the pending record.
      String state = ""; boolean recorded = false;
      try {
        JSONObject input = new JSONObject(json);
        state = input.getString("state");
        Activity activity = host.get();
        if (activity == null || activity.isFinishing()) throw new Exception("NO_ACTIVITY");
        // state must be 16 to 128 letters, digits, underscores or hyphens. For example, a
        // 12-character state is INVALID_REQUEST.
        if (!input.getString("appId").equals(APP_ID) || !state.matches("[a-zA-Z0-9_-]{16,128}") ||
            !input.getString("scope").equals("snsapi_userinfo")) throw new Exception("INVALID_REQUEST");
        // Example: an expiresAt 300000 ms ahead gives remaining 300000, which is accepted, and the
        // timeout becomes min(300000, 90000) = 90000. A remaining value of 0 or less, or above
        // 600000, is AUTH_EXPIRED.
        long remaining = input.getLong("expiresAt") - System.currentTimeMillis();
        if (remaining < 1 || remaining > AUTH_VALIDITY_MS) throw new Exception("AUTH_EXPIRED");
        if (pendingMethod != null) throw new Exception("SDK_BUSY");
        IWXAPI client = sdk(activity);
        if (!client.isWXAppInstalled()) throw new Exception("WECHAT_NOT_INSTALLED");
        // The record is set before sendReq so an immediate failure, timeout or reply finds it.
        pendingMethod = "authorize"; pendingState = state; pendingTransaction = null; recorded = true;
        SendAuth.Req req = new SendAuth.Req();
        // The timeout never outlasts the caller's own expiresAt.
        req.scope = "snsapi_userinfo"; req.state = state; schedule(Math.min(remaining, SDK_TIMEOUT_MS));
        // completeError clears the record just set and reports the failure. On success the
        // activity transition is suppressed.
        if (!client.sendReq(req)) completeError("SDK_SEND_FAILED");
        else activity.overridePendingTransition(0, 0);
      } catch (Exception e) {
        // An error raised after this call set the record goes through completeError, which
        // cancels the timer and clears the record. An earlier error, SDK_BUSY included, replies
        // directly and leaves the pending record untouched, even one with the same state.
        if (recorded) completeError(e.getMessage());
        else reply("authorize", state, null, false, e.getMessage());
      }
    });
  }

  public static void share(final String json) {
    mainHandler.post(() -> {
      String state = ""; boolean recorded = false;
      try {
        JSONObject input = new JSONObject(json); state = input.getString("requestId");
        Activity activity = host.get();
        // A missing activity, a malformed requestId (8 to 128 allowed characters) and an in-flight
        // request are all reported as SDK_BUSY.
        if (activity == null || !state.matches("[a-zA-Z0-9_-]{8,128}") || pendingMethod != null) throw new Exception("SDK_BUSY");
        IWXAPI client = sdk(activity); if (!client.isWXAppInstalled()) throw new Exception("WECHAT_NOT_INSTALLED");
        String type = input.getString("type"), scene = input.getString("scene");
        if (!scene.equals("session") && !scene.equals("timeline")) throw new Exception("INVALID_SCENE");
        WXMediaMessage message = new WXMediaMessage();
        String text = input.optString("text", "");
        // The 2048 limit applies to both types. For links the text becomes the description.
        if (text.length() > 2048) throw new Exception("TEXT_TOO_LONG");
        if (type.equals("text")) {
          WXTextObject object = new WXTextObject(); object.text = text;
          if (text.trim().isEmpty()) throw new Exception("TEXT_EMPTY");
          message.mediaObject = object; message.description = text;
        } else if (type.equals("link")) {
          String url = input.getString("url"); URI uri = new URI(url);
          // Accepts only https URLs of at most 2048 characters that have a host and no user-info
          // part. An http URL or one containing user@ fails.
          if (url.length() > 2048 || !"https".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new Exception("INVALID_SHARE_URL");
          WXWebpageObject object = new WXWebpageObject(); object.webpageUrl = url;
          message.mediaObject = object; message.title = input.optString("title", "");
          if (message.title.length() > 128 || message.title.trim().isEmpty()) throw new Exception("INVALID_TITLE");
          message.description = text;
        } else throw new Exception("SHARE_TYPE_UNSUPPORTED");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The random transaction lets response match the share reply to this exact request.
        req.transaction = "melrovia-share-" + UUID.randomUUID(); req.message = message;
        req.scene = scene.equals("timeline") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        pendingMethod = "share"; pendingState = state; pendingTransaction = req.transaction; recorded = true;
        // Shares always get the full 90000 ms timeout.
        schedule(SDK_TIMEOUT_MS);
        if (!client.sendReq(req)) completeError("SDK_SEND_FAILED");
      } catch (Exception e) {
        if (recorded) completeError(e.getMessage());
        else reply("share", state, null, false, e.getMessage());
      }
    });
  }

  /**
   * The posted runnable is kept in expiry so clear can remove it. If it fires, completeError
   * reports SDK_TIMEOUT for whatever request is still pending.
   */
  private static void schedule(long timeout) { expiry = () -> completeError("SDK_TIMEOUT"); mainHandler.postDelayed(expiry, timeout); }
  /**
   * Goes through sdk, so the certificate check also applies to incoming callback intents.
   */
  public static void handle(Activity activity, Intent intent, IWXAPIEventHandler handler) { sdk(activity).handleIntent(intent, handler); }
  public static void response(final BaseResp response) { mainHandler.post(() -> {
    // Replies that arrive when nothing is pending, or that don't match the pending method and
    // state or transaction, are dropped, so they cannot complete the current request.
    if (pendingMethod == null) return;
    if (response instanceof SendAuth.Resp) {
      SendAuth.Resp auth = (SendAuth.Resp) response;
      if (!pendingMethod.equals("authorize") || !pendingState.equals(auth.state)) return;
      // Success needs ERR_OK and a non-empty code. state and code are copied before clear wipes
      // the fields.
      if (auth.errCode == BaseResp.ErrCode.ERR_OK && auth.code != null && !auth.code.isEmpty()) {
        String state = pendingState, code = auth.code; clear(); reply("authorize", state, code, false, null);
      } else if (auth.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) { String state = pendingState; clear(); reply("authorize", state, null, true, null); }
      else completeError("AUTH_REJECTED");
    } else if (response instanceof SendMessageToWX.Resp && pendingMethod.equals("share") && pendingTransaction.equals(response.transaction)) {
      // ERR_OK means accepted with no error, and ERR_USER_CANCEL means cancelled with no error.
      // Any other code yields SHARE_REJECTED.
      String state = pendingState; boolean cancelled = response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL;
      boolean accepted = response.errCode == BaseResp.ErrCode.ERR_OK; clear();
      reply("share", state, null, cancelled, accepted || cancelled ? null : "SHARE_REJECTED");
    }
  }); }

  /**
   * Does nothing when no request is pending, so a timeout firing after a reply has no effect.
   */
  private static void completeError(String error) { if (pendingMethod == null) return; String method = pendingMethod, state = pendingState; clear(); reply(method, state, null, false, error); }
  private static void clear() { if (expiry != null) mainHandler.removeCallbacks(expiry); expiry = null; pendingMethod = pendingState = pendingTransaction = null; }
  private static void reply(String method, String state, String code, boolean cancelled, String error) {
    NativeSdkDiagnostics target = diagnostic.get();
    // A diagnostic state is used once. The activity learns only whether a code arrived, never the
    // code itself.
    if (state != null && state.equals(diagnosticState)) {
      diagnosticState = null;
      if (target != null && !target.isDestroyed()) target.result(code != null, cancelled, error);
      return;
    }
    try {
      // Share results are keyed by requestId and authorization results by state.
      JSONObject result = new JSONObject(); result.put(method.equals("share") ? "requestId" : "state", state);
      if (code != null) result.put("code", code); result.put("cancelled", cancelled);
      if (method.equals("share")) result.put("accepted", error == null && !cancelled);
      // An error made only of uppercase letters and underscores passes through. Anything else,
      // such as a JSON exception message like "No value for state", becomes NATIVE_ERROR.
      if (error != null) result.put("error", error.matches("[A-Z_]+") ? error : "NATIVE_ERROR");
      ExportJavaFunction.CallBackToJS(WechatBridge.class, method, result.toString());
    } catch (Exception ignored) {}
  }
}
