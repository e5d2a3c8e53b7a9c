/*
 * Receives WeChat's result intents, passes them to WechatBridge.handle with itself as the event
 * handler, and forwards responses to WechatBridge.response. It always finishes at once, with no
 * transition animation.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WechatCallbackActivity extends Activity implements IWXAPIEventHandler {
  @Override public void onCreate(Bundle saved) { super.onCreate(saved); dispatch(getIntent()); }
  /**
   * setIntent keeps getIntent current when an existing instance is reused.
   */
  @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); dispatch(intent); }

  private void dispatch(Intent intent) {
    try { WechatBridge.handle(this, intent, this); } catch (Exception ignored) {
    } finally { finish(); overridePendingTransition(0, 0); }
  }

  /**
   * Requests started from WeChat are not processed. The activity just closes.
   */
  @Override public void onReq(BaseReq request) { finish(); }
  @Override public void onResp(BaseResp response) { WechatBridge.response(response); finish(); }
}
