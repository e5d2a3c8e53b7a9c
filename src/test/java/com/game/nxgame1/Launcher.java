/*
 * The start command: Robolectric hosts the app as Android would. It starts MainActivity, or the
 * registered activity named by -Dactivity, as a debug build when -Ddebuggable=true, lets the main
 * looper run until the screen settles (at most a few seconds), prints every visible text, field
 * and button and any dialog, and saves PNGs of the screen and dialog under target/. It is left out
 * of the test run; README gives the command.
 */
package com.game.nxgame1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
  /**
   * Builds the chosen activity, waits until the screen settles, prints the snapshot and then saves
   * images of the screen and the dialog.
   */
  @Test public void launch() throws Exception {
    // Sends android.util.Log output to stdout, so app logs appear next to the printed screen.
    ShadowLog.stream = System.out;
    String name = System.getProperty("activity", MainActivity.class.getName());
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case. The
    // flag is set before the activity is built, so code that checks FLAG_DEBUGGABLE during
    // onCreate sees a debug build.
    if (Boolean.getBoolean("debuggable")) {
      RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }
    // Class.forName throws when the name is unknown, and asSubclass throws ClassCastException when
    // the class is not an Activity.
    Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
    // setup drives the activity through create, start, resume and making it visible before the
    // wait loop begins.
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
    Activity activity = controller.get();
    String shown = "";
    // Settled once what is shown stays the same for a second; five seconds at most.
    for (int tick = 0, still = 0; tick < 50 && still < 10; tick++) {
      // The sleep gives work off the main thread time to progress, and idling the looper then runs
      // whatever it posted.
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
      // The snapshot joins screen and dialog text, so a dialog appearing or closing counts as a
      // change.
      String now = screen(activity) + dialog();
      // still counts unchanged ticks in a row. If the text last changes on tick 3, ticks 4 to 13
      // match, still reaches 10 and the loop ends; otherwise it ends after 50 ticks.
      still = now.equals(shown) ? still + 1 : 0;
      shown = now;
    }
    // "(finished)" marks an activity that has called finish, such as the diagnostics screen on a
    // release build.
    System.out.println("=== " + name + (activity.isFinishing() ? " (finished)" : "") + " ===");
    System.out.print(shown);
    save(activity.getWindow().getDecorView(), "screen");
    // Deletes any dialog image left by an earlier run, so a stale file is not taken for the
    // current dialog when none is showing.
    new File("target", "launcher-dialog.png").delete();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog image is saved only when the latest dialog is still on screen.
    if (dialog != null && dialog.isShowing()) save(dialog.getWindow().getDecorView(), "dialog");
  }

  private static String screen(Activity activity) {
    StringBuilder out = new StringBuilder();
    walk(activity.getWindow().getDecorView(), out);
    return out.toString();
  }

  private static void walk(View view, StringBuilder out) {
    // A view that is not VISIBLE is skipped along with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      TextView text = (TextView) view;
      // Button and EditText both extend TextView, so they are tested before the plain "text" label
      // applies.
      String kind = view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
      // Empty text with a hint prints the hint, marked "(hint)". Empty text with no hint yields ""
      // and writes no line.
      String value = text.getText().length() == 0 && text.getHint() != null ? "(hint) " + text.getHint() : text.getText().toString();
      if (!value.isEmpty()) out.append(kind).append(": ").append(value).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) walk(group.getChildAt(index), out);
    }
  }

  /**
   * Returns "" when no dialog is showing, so a screen-only snapshot compares equal from tick to
   * tick.
   */
  private static String dialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog == null || !dialog.isShowing()) return "";
    StringBuilder out = new StringBuilder("dialog title: " + shadowOf(dialog).getTitle() + "\n");
    out.append("dialog message: ").append(shadowOf(dialog).getMessage()).append('\n');
    out.append("dialog cancellable: ").append(shadowOf(dialog).isCancelable()).append('\n');
    for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
      // getButton is null for a button the dialog never set, and hidden buttons are left out.
      Button button = dialog.getButton(which);
      if (button != null && button.getVisibility() == View.VISIBLE) out.append("dialog button: ").append(button.getText()).append('\n');
    }
    return out.toString();
  }

  private static void save(View view, String what) throws Exception {
    // A view that was never laid out has zero size, and Bitmap.createBitmap rejects zero
    // dimensions, so nothing is saved.
    if (view.getWidth() == 0 || view.getHeight() == 0) return;
    Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    // The path is relative to the working directory, giving target/launcher-screen.png or
    // target/launcher-dialog.png.
    File file = new File("target", "launcher-" + what + ".png");
    try (FileOutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument of 100 has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("saved " + file.getAbsolutePath());
  }
}
