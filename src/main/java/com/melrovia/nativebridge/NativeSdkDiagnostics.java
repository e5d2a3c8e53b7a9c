/*
 * A debug-only Activity that exercises WeChat SDK authorization and sharing without tying either
 * one to a game account. onCreate builds a scrolling form. Each button makes a random request ID,
 * registers this Activity with WechatBridge.diagnosticTarget, and then sends a JSON request
 * through WechatBridge. result posts its text to the UI thread, so it can be called from any
 * thread.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.UUID;

import org.json.JSONObject;

public final class NativeSdkDiagnostics extends Activity {
    /**
     * Shared by the button handlers and result. Each one overwrites the last message.
     */
    private TextView status;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Non-debuggable builds close at once, before any layout is built or any SDK call is made.
        if ((getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            finish();
            return;
        }
        // Attached before any button exists, so every request goes through a bridge that already
        // knows this Activity.
        WechatBridge.attach(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(28, 22, 28, 22);
        TextView title = new TextView(this);
        title.setText("微信 SDK 联调（不绑定游戏账号）\n包名：" + getPackageName() +
                "\nAppID：" + PublicConfig.WECHAT_APP_ID +
                "\n登记签名 MD5：" + PublicConfig.EXPECTED_CERT_MD5);
        root.addView(title);
        status = new TextView(this);
        status.setText("需要手机已安装微信。授权成功仅表示收到SDK回调，不是游戏登录。授权码不会显示或落盘。");
        root.addView(status);

        Button auth = new Button(this);
        auth.setText("测试微信授权（不换Token）");
        root.addView(auth);
        auth.setOnClickListener(view -> {
            try {
                // A UUID with its dashes removed gives 32 hex characters, sent as the OAuth state.
                String requestId = UUID.randomUUID().toString().replace("-", "");
                // The target is registered before authorize is called, so it is already set when a
                // callback arrives.
                WechatBridge.diagnosticTarget(this, requestId);
                JSONObject body = new JSONObject()
                        .put("appId", PublicConfig.WECHAT_APP_ID)
                        .put("state", requestId)
                        .put("scope", "snsapi_userinfo")
                        .put("expiresAt", System.currentTimeMillis() + 90_000L);
                status.setText("等待微信授权回调…");
                WechatBridge.authorize(body.toString());
            } catch (Exception error) { status.setText("构造联调请求失败"); }
        });

        EditText content = new EditText(this);
        content.setHint("分享文字（由你自行确认发送）");
        content.setText("好友房微信分享联调");
        root.addView(content);
        EditText url = new EditText(this);
        url.setHint("朋友圈分享链接（请填写真实HTTPS网页）");
        root.addView(url);
        // Each loop pass adds one button, and its lambda captures that pass's scene.
        for (String scene : new String[] { "session", "timeline" }) {
            Button share = new Button(this);
            share.setText(scene.equals("session") ? "打开微信好友分享" : "打开微信朋友圈分享");
            root.addView(share);
            share.setOnClickListener(view -> {
                try {
                    String requestId = UUID.randomUUID().toString().replace("-", "");
                    WechatBridge.diagnosticTarget(this, requestId);
                    JSONObject body = new JSONObject().put("requestId", requestId)
                            .put("type", scene.equals("timeline") ? "link" : "text");
                    if (scene.equals("timeline")) {
                        // The URL is passed exactly as typed, and it may be empty.
                        body.put("url", url.getText().toString())
                                .put("title", "好友房联调");
                    }
                    body.put("scene", scene)
                            .put("text", content.getText().toString());
                    status.setText("等待微信分享回调；请在微信内自行确认或取消。");
                    WechatBridge.share(body.toString());
                } catch (Exception error) { status.setText("构造分享请求失败"); }
            });
        }

        Button back = new Button(this);
        back.setText("返回游戏");
        back.setOnClickListener(view -> finish());
        root.addView(back);
        ScrollView scroller = new ScrollView(this);
        scroller.addView(root);
        setContentView(scroller);
    }

    /**
     * Precedence is error first, then cancelled, then codeReceived. With none of them set, the
     * message reports a share receipt.
     */
    public void result(boolean codeReceived, boolean cancelled, String error) {
        runOnUiThread(() -> status.setText(error != null ? "SDK返回：" + error :
                cancelled ? "已取消。没有创建或绑定游戏账号。" :
                codeReceived ? "微信授权回调成功。授权码未显示、未存储、未换Token，仍需真实服务端完成游戏登录。" :
                        "收到分享成功回执；不代表内容一定已发布，请在微信中确认。"));
    }
}
