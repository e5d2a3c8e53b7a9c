/*
 * A stand-in for the LayaAir engine's game view; the engine itself is not rebuilt here. load
 * fetches the entry script over HTTP on a background thread, as the engine loads it, and the view
 * then shows which URL it loaded and how many bytes came back, or the error.
 */
package layaair.game.browser;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class LayaGameView extends TextView {
    public LayaGameView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.rgb(36, 70, 59));
        setBackgroundColor(Color.rgb(243, 248, 244));
    }

    public void load(String entry) {
        setText("正在加载 " + entry);
        new Thread(() -> {
            String shown;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(entry).openConnection();
                int status = connection.getResponseCode();
                long bytes = 0;
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) bytes += read;
                } finally {
                    connection.disconnect();
                }
                shown = "已加载 " + entry + "\nHTTP " + status + "，" + bytes + " 字节";
            } catch (Exception error) {
                shown = "加载失败 " + entry + "\n" + error;
            }
            String text = shown;
            post(() -> setText(text));
        }, "laya-stand-in-loader").start();
    }
}
