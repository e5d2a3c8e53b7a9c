/*
 * The launcher activity. onCreate attaches the storage and device bridges, installs the proxy
 * policy and starts the verified boot, whose Ready hands the trusted entry to the game view.
 * onResume attaches the WeChat bridge again, as the diagnostics screen takes it while open, and
 * onDestroy stops the asset server.
 */
package com.game.nxgame1;

import android.app.Activity;
import android.os.Bundle;

import com.melrovia.nativebridge.NativeBootstrap;
import com.melrovia.nativebridge.NativeDeviceBridge;
import com.melrovia.nativebridge.NativeNetworkPolicy;
import com.melrovia.nativebridge.NativeStorageBridge;
import com.melrovia.nativebridge.WechatBridge;

import layaair.game.browser.LayaGameView;

public final class MainActivity extends Activity {
  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    NativeStorageBridge.attach(this);
    NativeDeviceBridge.attach(this);
    NativeNetworkPolicy.install();
    NativeBootstrap.start(this, entry -> {
      LayaGameView game = new LayaGameView(this);
      setContentView(game);
      game.load(entry);
    });
  }

  @Override protected void onResume() { super.onResume(); WechatBridge.attach(this); }

  @Override protected void onDestroy() { NativeBootstrap.stop(); super.onDestroy(); }
}
