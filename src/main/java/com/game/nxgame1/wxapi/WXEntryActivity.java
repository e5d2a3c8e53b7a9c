/*
 * Adds no members; all behavior is inherited from WechatCallbackActivity, exposed here under this
 * package's class name.
 */
package com.game.nxgame1.wxapi;

import com.melrovia.nativebridge.WechatCallbackActivity;

public final class WXEntryActivity extends WechatCallbackActivity {
}
