/*
 * A stand-in for the LayaAir engine's bridge from Java to JavaScript; the engine itself is not
 * rebuilt here. CallBackToJS writes what the game's JavaScript would receive to the Android log,
 * under the tag LayaCallBackToJS: the calling class, the method and the JSON result.
 */
package layaair.game.browser;

import android.util.Log;

public final class ExportJavaFunction {
    public static void CallBackToJS(Class<?> owner, String method, String result) {
        Log.i("LayaCallBackToJS", owner.getName() + " " + method + " " + result);
    }
}
