/*
 * Checks a signed release of game resources and serves it only after verification passes. start
 * shows a boot screen and then works on a background thread: it reads the active sequence and
 * digest from an atomic state file, parses the release envelope bundled in the assets, and
 * rechecks any cached release directory. When nothing cached is usable, or the bundle is newer,
 * materialize copies and hashes the bundled files into a directory named by digest. After that the
 * state file advances, a VerifiedHttpServer is built over that directory, and the Ready callback
 * gets the entry on the UI thread. stop clears the published entry and closes the server.
 */
package com.melrovia.nativebridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AtomicFile;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is static. entry and server are volatile because the boot thread writes them while
 * other threads read them.
 */
public final class NativeBootstrap {
  /**
   * Read only to pick the toast text when a warning is shown. Download URLs are built separately
   * in materialize.
   */
  private static final String RELEASE_URL = "https://" + "resources.example" + "/" + "nxgame" + "/" + "runtime-release.json";
  /**
   * Base64 of the DER public key that every release envelope must be signed with. parse decodes it
   * on each call and also requires the envelope keyId to equal its TrustCrypto.sha256 value.
   */
  private static final String TRUST_ROOT_PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEA6mGIV0VTfw5rrC1ogSne22lhTl3MmnoCuf00tglB5G9oTK189W5va4VNSvN+azbKESRrRjr7HF92K3Si7C6pS8Muw3zQ0w+XH4jG/u/W9NGCgepNBwnVt76g0DSn1rcRpcRmeoYiGxj6SkRHKce79mXq5xBUdqslo1zBwGxkViXHsKxGnpKDcPQXwB3NkqDlB+pVT25IzqcmoKzkOqMlX8bQS5Vt1yXUMnZB9W+07AQMmaVqlOnWZ9OVf1L3viE0Bh1pezl0lSZqMIiaMJc5mPlxq2TLkTtPd0SSUyH4bGiTczKikKGLrCnx7ik6QLaYBbqSTZYW4E92kAz5ZsHBKx+1JOEA1wQM/7xS5/W1PNT2pkafDYM0l/4YYcWEofABZ7ArPSuCHjrlEU3Uz2NeseCoXsW4zZbmKVELGeX5oDJNc32wKLd3/7qh80JKsWEwMeHImqR4OBhtwHoPtEoiJ1AtqlSV3KBSq1ztRGNPkq0fQX1CUdJBnNY2SBDd8VoXAgMBAAE=";
  /**
   * Limits: the envelope read size, the signed manifest body, each file, and the sum of all
   * declared file sizes.
   */
  private static final long MAX_RELEASE_BYTES = 4L * 1024 * 1024;
  private static final long MAX_MANIFEST_BYTES = 2L * 1024 * 1024;
  private static final long MAX_FILE_BYTES = 32L * 1024 * 1024;
  private static final long MAX_TOTAL_BYTES = 512L * 1024 * 1024;

  /**
   * Stays null until boot succeeds and again after stop, so trustedEntry throws BOOT_NOT_VERIFIED
   * during those windows.
   */
  private static volatile String entry;
  private static volatile VerifiedHttpServer server;

  public interface Ready {
    void accept(String trustedEntry);
  }

  public static String trustedEntry() {
    if (entry == null) throw new IllegalStateException("BOOT_NOT_VERIFIED");
    return entry;
  }

  /**
   * Must run on the UI thread, because splash.show calls setContentView before the verification
   * work moves to a background thread.
   */
  public static void start(Activity activity, Ready ready) {
    BootScreen splash = new BootScreen(activity);
    splash.show();
    Thread thread = new Thread(() -> {
      try {
        File cacheRoot = new File(activity.getNoBackupFilesDir(), "melrovia-trusted");
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) {
          throw new IOException("CACHE_UNAVAILABLE");
        }
        AtomicFile state = new AtomicFile(new File(cacheRoot, "active.json"));
        JSONObject stored;
        try {
          // On first launch the file is absent, so the empty object gives sequence 0 and an empty
          // digest.
          stored = new JSONObject(new String(state.readFully(), StandardCharsets.UTF_8));
        } catch (FileNotFoundException absent) {
          stored = new JSONObject();
        }
        long active = stored.optLong("sequence", 0);
        String activeDigest = stored.optString("digest", "");
        Release bundle = parse(activity, TrustCrypto.readBounded(activity.getAssets().open("melrovia-trusted/runtime-release.json"), MAX_RELEASE_BYTES));
        // Two different signed bodies must not share a sequence number. For example, active 7 with
        // digest A and a bundle at 7 with digest B aborts with BUNDLE_SEQUENCE_CONFLICT.
        if (bundle.sequence == active && !bundle.digest.equals(activeDigest)) {
          throw new IOException("BUNDLE_SEQUENCE_CONFLICT");
        }
        Release accepted = null;
        File acceptedRoot = null;
        if (active > 0) {
          // The recorded digest must be 64 lowercase hex characters before it is used as a
          // directory name under cacheRoot.
          if (!activeDigest.matches("[0-9a-f]{64}")) {
            throw new IOException("STATE_INVALID");
          }
          File root = new File(cacheRoot, activeDigest);
          // cachedRelease is true here so the resourceRoot policy is skipped. That lets an
          // older-origin cache still parse, and its origin is judged just below.
          Release cached = parse(activity, TrustCrypto.readBounded(new FileInputStream(
              new File(root, "runtime-release.json")), MAX_RELEASE_BYTES), true);
          if (cached.sequence != active || !cached.digest.equals(activeDigest)) {
            throw new IOException("STATE_INVALID");
          }
          // Every cached file is re-hashed. A mismatch throws and stops the boot instead of
          // falling back to the bundle.
          verifyFiles(root, cached);
          String trustedOrigin = "https://" + "resources.example" + "/" + "nxgame" + "/";
          boolean cachedOriginMatches = cached.manifest.optString("resourceRoot").equals(trustedOrigin);
          // A cached release from another origin is only replaced by a newer bundled release.
          if (!cachedOriginMatches && bundle.sequence <= active) {
            throw new IOException("ORIGIN_MIGRATION_REJECTED");
          }
          // If the origin differs and the bundle is newer, accepted stays null, so the bundle is
          // materialized below and replaces the cache.
          if (cachedOriginMatches) { accepted = cached; acceptedRoot = root; }
        }
        splash.update("正在校验本地资源…", 10);
        boolean remoteUnavailable = false;
        // Remote updates are switched off; only bundled or cached releases are used.
        boolean remoteEnabled = false;
        byte[] remote = null;
        Log.i("MelroviaBoot", "REMOTE_UPDATES_DISABLED");
        if (remoteEnabled) {
          try {
            Release candidate = parse(activity, remote);
            if (!TrustCrypto.sequenceAllowed(candidate.sequence, candidate.digest, active, activeDigest)) {
              throw new IOException("ROLLBACK_REJECTED");
            }
            if (accepted == null || !candidate.digest.equals(accepted.digest)) {
              Log.i("MelroviaBoot", candidate.digest.equals(bundle.digest) ? "RESOURCE_SOURCE APK_BUNDLE" : "RESOURCE_SOURCE REMOTE");
              acceptedRoot = materialize(activity, cacheRoot, candidate, candidate.digest.equals(bundle.digest), splash);
              accepted = candidate;
            }
          } catch (UpgradeRequired upgrade) {
            throw upgrade;
          } catch (Exception remoteError) {
            remoteUnavailable = true;
          }
        }
        // The bundle wins when nothing is accepted or its sequence is higher. For example, with
        // cached 5 and bundle 6, the bundle is materialized and the state moves to 6. The inner
        // check rejects a bundle older than the recorded active sequence.
        if (accepted == null || bundle.sequence > accepted.sequence) {
          if (bundle.sequence < active) {
            throw new IOException("BUNDLE_ROLLBACK_REJECTED");
          }
          accepted = bundle;
          acceptedRoot = materialize(activity, cacheRoot, bundle, true, splash);
        }
        splash.update("验证完成，正在进入游戏…", 100);
        // The state is written only when moving forward, and only after materialize has verified
        // the new directory. A crash during copying therefore leaves the state pointing at the
        // previous directory. startWrite, finishWrite and failWrite keep the old file intact if
        // writing fails.
        if (accepted.sequence > active) {
          JSONObject activation = new JSONObject();
          activation.put("sequence", accepted.sequence);
          activation.put("digest", accepted.digest);
          FileOutputStream out = state.startWrite();
          try {
            out.write(activation.toString().getBytes(StandardCharsets.UTF_8));
            state.finishWrite(out);
          } catch (Exception error) {
            state.failWrite(out);
            throw error;
          }
        }
        Log.i("MelroviaBoot", "ACTIVE_SEQUENCE " + accepted.sequence);
        // The server covers the activated directory and the set of manifest paths collected by
        // parse.
        VerifiedHttpServer verified = new VerifiedHttpServer(acceptedRoot, accepted.paths);
        server = verified;
        entry = verified.entry();
        // Runs before the UI callback, so a failure here stops the server, goes to the error dialog
        // and ready is never called.
        NativeNetworkPolicy.probe(entry);
        String acceptedEntry = entry;
        boolean warn = remoteUnavailable;
        activity.runOnUiThread(() -> {
          // If the activity went away during verification, the server just started is closed
          // rather than left running.
          if (activity.isFinishing() || activity.isDestroyed()) {
            stop();
            return;
          }
          if (warn) {
            boolean placeholder = RELEASE_URL.contains("example.org/");
            String message = placeholder ? "测试热更地址未配置，使用包内已验签资源" : "更新暂不可用，使用已验签资源";
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
          }
          ready.accept(acceptedEntry);
        });
      } catch (Exception e) {
        // A failed boot publishes no entry and leaves no server running.
        stop();
        // Walks to the innermost cause, which recovers the original code from an
        // ExecutionException raised by a pool worker. A message is logged only if it looks like an
        // uppercase code. For example, "SIGNATURE_INVALID" is kept, while a message holding a file
        // path becomes RESOURCE_READ_FAILED.
        Throwable root = e;
        while (root.getCause() != null) root = root.getCause();
        String type = root.getClass().getSimpleName();
        String code = root.getMessage();
        if (code == null || !code.matches("[A-Z_]{1,80}")) code = "RESOURCE_READ_FAILED";
        Log.e("MelroviaBoot", "BOOT_FAILED " + type + " " + code);
        activity.runOnUiThread(() -> {
          if (activity.isFinishing() || activity.isDestroyed()) return;
          // The dialog cannot be cancelled, and its only button finishes the activity, so the game
          // never starts after a failure. The upgrade text is chosen by testing e itself, not the
          // root cause.
          new AlertDialog.Builder(activity)
              .setTitle("无法启动游戏")
              .setMessage(e instanceof UpgradeRequired
                  ? "此资源要求更高的APP版本，请安装新版应用。"
                  : "资源验签或完整性验证失败，已停止执行游戏。请重试或联系管理员。")
              .setPositiveButton("关闭", (dialog, which) -> activity.finish())
              .setCancelable(false)
              .show();
        });
      }
    }, "melrovia-secure-bootstrap");
    // Daemon, so this thread alone does not keep the process alive.
    thread.setDaemon(true);
    thread.start();
  }

  private static Release parse(Activity activity, byte[] release) throws Exception {
    return parse(activity, release, false);
  }

  /**
   * Enforces the envelope format, signature, manifest policy and file list. It fills Release.paths
   * with each unique path as it goes.
   */
  private static Release parse(Activity activity, byte[] release, boolean cachedRelease) throws Exception {
    JSONObject envelope = new JSONObject(new String(release, StandardCharsets.UTF_8));
    byte[] rootKey = Base64.decode(TRUST_ROOT_PUBLIC_KEY, Base64.NO_WRAP);
    if (envelope.optInt("schema") != 1
        || !envelope.optString("algorithm").equals("RSA-SHA256")
        || !envelope.optString("keyId").equals(TrustCrypto.sha256(rootKey))) {
      throw new IOException("ENVELOPE_INVALID");
    }
    // getString throws if body or signature is missing, which is reported through the generic code
    // path.
    byte[] body = Base64.decode(envelope.getString("body"), Base64.NO_WRAP);
    byte[] signature = Base64.decode(envelope.getString("signature"), Base64.NO_WRAP);
    // The size cap is applied before the signature check, so an oversized body is rejected without
    // being verified.
    if (body.length > MAX_MANIFEST_BYTES || !TrustCrypto.verify(rootKey, body, signature)) {
      throw new IOException("SIGNATURE_INVALID");
    }
    JSONObject manifest = new JSONObject(new String(body, StandardCharsets.UTF_8));
    // The digest hashes the signed body, not the envelope, so a release's identity and cache
    // directory depend only on the signed content.
    Release parsed = new Release(manifest, release, TrustCrypto.sha256(body));
    // 2^53 − 1 = 9007199254740991 is the largest integer a double-based JSON reader holds exactly,
    // so sequences stay comparable across parsers.
    long maxIntegralJson = (1L << 53) - 1;
    if (manifest.optInt("schema") != 1
        || !manifest.optString("applicationId").equals(activity.getPackageName())
        || parsed.sequence < 1 || parsed.sequence > maxIntegralJson
        || !manifest.optString("contentVersion").matches("[a-zA-Z0-9][a-zA-Z0-9._-]{0,63}")
        || !manifest.optString("entry").equals("index.js")
        || (!cachedRelease && !manifest.optString("resourceRoot").equals("https://" + "resources.example" + "/" + "nxgame" + "/"))) {
      throw new IOException("POLICY_INVALID");
    }
    PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
    // A negative result means the installed versionName is below minAppVersion. That raises
    // UpgradeRequired, which selects the install-new-version dialog.
    if (TrustCrypto.version(packageInfo.versionName, manifest.getString("minAppVersion")) < 0) {
      throw new UpgradeRequired();
    }
    JSONArray files = manifest.getJSONArray("files");
    long total = 0;
    // Between 1 and 5000 entries. Together with the 32 MiB per-file cap, the total stays far
    // inside a long before the 512 MiB check.
    if (files.length() < 1 || files.length() > 5000) {
      throw new IOException("FILES_INVALID");
    }
    for (int index = 0; index < files.length(); index++) {
      JSONObject item = files.getJSONObject(index);
      String path = item.getString("path");
      long bytes = item.getLong("bytes");
      // paths.add returns false for a path seen before, so duplicate entries are rejected along
      // with unsafe paths, out-of-range sizes and malformed hashes.
      if (!TrustCrypto.safePath(path) || !parsed.paths.add(path) || bytes < 0 || bytes > MAX_FILE_BYTES
          || !item.getString("sha256").matches("[0-9a-f]{64}")) {
        throw new IOException("FILES_INVALID");
      }
      total += bytes;
    }
    // Built only after every path has passed the checks above, so lookups here never meet
    // duplicates.
    Map<String, JSONObject> filesByPath = new HashMap<>();
    for (int index = 0; index < files.length(); index++) {
      JSONObject item = files.getJSONObject(index);
      filesByPath.put(item.getString("path"), item);
    }
    // Entries reusing another bundled file must match that file exactly.
    for (int index = 0; index < files.length(); index++) {
      JSONObject file = files.getJSONObject(index);
      if (!file.has("bundledPath")) continue;
      String bundledPath = file.getString("bundledPath");
      JSONObject original = filesByPath.get(bundledPath);
      // An alias may point only at a real entry that is not itself an alias, and the two must
      // declare the same bytes and sha256. For example, b.png aliasing a.png with a different size
      // is rejected.
      if (!TrustCrypto.safePath(bundledPath) || original == null || original.has("bundledPath")
          || original.getLong("bytes") != file.getLong("bytes")
          || !original.getString("sha256").equals(file.getString("sha256"))) {
        throw new IOException("FILES_INVALID");
      }
    }
    // index.js must be listed, because the policy above fixes entry to that name.
    if (total > MAX_TOTAL_BYTES || !parsed.paths.contains("index.js")) {
      throw new IOException("SIZE_LIMIT");
    }
    return parsed;
  }

  /**
   * Checks only the files the manifest lists, by size and SHA-256 through TrustCrypto.verifyFile.
   * Extra files in the directory are not examined.
   */
  private static void verifyFiles(File root, Release release) throws Exception {
    JSONArray files = release.manifest.getJSONArray("files");
    for (int index = 0; index < files.length(); index++) {
      JSONObject item = files.getJSONObject(index);
      TrustCrypto.verifyFile(new File(root, item.getString("path")), item.getLong("bytes"), item.getString("sha256"));
    }
  }

  /**
   * A directory already named by the digest is reused after full re-verification. Otherwise files
   * go into a uniquely named staging directory, which is renamed into place only once complete.
   */
  private static File materialize(Activity activity, File cacheRoot, Release release, boolean packaged, BootScreen splash) throws Exception {
    File finalRoot = new File(cacheRoot, release.digest);
    if (finalRoot.isDirectory()) {
      verifyFiles(finalRoot, release);
      return finalRoot;
    }
    File staging = new File(cacheRoot, "staging-" + UUID.randomUUID());
    if (!staging.mkdir()) throw new IOException("STAGING_UNAVAILABLE");
    // Four workers copy or download files in parallel. Each writes a distinct path, guaranteed by
    // parse's duplicate check.
    ExecutorService pool = Executors.newFixedThreadPool(4);
    List<Future<?>> futures = new ArrayList<>();
    JSONArray files = release.manifest.getJSONArray("files");
    AtomicInteger completed = new AtomicInteger();
    splash.update(packaged ? "正在准备已签名资源…" : "正在下载已签名资源…", 15);
    try {
      for (int index = 0; index < files.length(); index++) {
        JSONObject item = files.getJSONObject(index);
        futures.add(pool.submit(() -> {
          try {
            String path = item.getString("path");
            File destination = new File(staging, path);
            File parent = destination.getParentFile();
            // Two workers can create the same parent at once. The second isDirectory check accepts
            // the case where mkdirs lost that race.
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
              throw new IOException("CACHE_UNAVAILABLE");
            }
            // bundledPath lets several manifest paths be filled from one asset. It is checked with
            // safePath again because it is joined into an asset path.
            String source = item.optString("bundledPath", path);
            if (!TrustCrypto.safePath(source)) throw new IOException("FILES_INVALID");
            // The read limit is the declared size, so an asset or response larger than declared
            // cannot be fully buffered.
            byte[] bytes = packaged
                ? TrustCrypto.readBounded(activity.getAssets().open("melrovia-trusted/" + release.manifest.getString("contentVersion") + "/" + source), item.getLong("bytes"))
                : download("https://" + "resources.example" + "/" + "nxgame" + "/" + release.manifest.getString("contentVersion") + "/" + encodePath(path), item.getLong("bytes"));
            // Length and hash are checked before anything is written into staging.
            if (bytes.length != item.getLong("bytes") || !TrustCrypto.sha256(bytes).equals(item.getString("sha256"))) {
              throw new IOException("FILE_HASH_MISMATCH");
            }
            try (FileOutputStream out = new FileOutputStream(destination)) {
              out.write(bytes);
              // Flushes to storage before the directory rename makes the file visible under the
              // final name.
              out.getFD().sync();
            }
            int count = completed.incrementAndGet();
            // Progress is reported every 16 files and at the end, mapped to 15–90%. For example,
            // 32 of 64 files gives 15 + 2400/64 = 52.
            if (count == files.length() || count % 16 == 0) splash.update((packaged ? "正在准备资源 " : "正在下载资源 ") + count + " / " + files.length(), 15 + count * 75 / files.length());
          } catch (Exception e) {
            // The Runnable cannot throw checked exceptions, so they are wrapped. future.get then
            // surfaces them and start's cause walk recovers the code.
            throw new RuntimeException(e);
          }
        }));
      }
      // Each future is waited on in order for up to ten minutes. A timeout or worker failure skips
      // the rename and goes to the finally block.
      for (Future<?> future : futures) future.get(10, TimeUnit.MINUTES);
      // The envelope is stored beside the files because the next boot re-parses it from the
      // directory named by the digest.
      try (FileOutputStream out = new FileOutputStream(new File(staging, "runtime-release.json"))) {
        out.write(release.envelope);
        out.getFD().sync();
      }
      splash.update("正在校验资源完整性…", 95);
      verifyFiles(staging, release);
      if (!staging.renameTo(finalRoot)) throw new IOException("ACTIVATION_FAILED");
      return finalRoot;
    } finally {
      // On any failure, unfinished workers are interrupted and the pool is stopped, so no worker
      // keeps writing into staging.
      for (Future<?> future : futures) if (!future.isDone()) future.cancel(true);
      pool.shutdownNow();
    }
  }

  /**
   * URLEncoder performs form encoding, so '+' is turned into %20, and '/' separators are kept by
   * encoding each segment on its own. For example, "a b/c.js" becomes "a%20b/c.js".
   */
  private static String encodePath(String path) throws Exception {
    StringBuilder output = new StringBuilder();
    for (String part : path.split("/")) {
      if (output.length() > 0) output.append('/');
      output.append(URLEncoder.encode(part, "UTF-8").replace("+", "%20"));
    }
    return output.toString();
  }

  /**
   * Only plain https URLs without user info are allowed. Redirects are not followed, and any
   * status other than 200 is refused.
   */
  private static byte[] download(String target, long maximum) throws Exception {
    URL url = new URL(target);
    if (!url.getProtocol().equals("https") || url.getUserInfo() != null) {
      throw new IOException("HTTPS_REQUIRED");
    }
    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(6000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Cache-Control", "no-cache");
    try {
      // A missing Content-Length yields -1 and passes this check. readBounded still enforces the
      // maximum on the actual body.
      if (connection.getResponseCode() != 200 || contentLength(connection) > maximum) {
        throw new IOException("DOWNLOAD_REJECTED");
      }
      return TrustCrypto.readBounded(connection.getInputStream(), maximum);
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Returns -1 when the header is absent or not a number.
   */
  private static long contentLength(HttpsURLConnection connection) {
    try {
      return Long.parseLong(connection.getHeaderField("Content-Length"));
    } catch (Exception unused) {
      return -1;
    }
  }

  /**
   * entry is cleared first so trustedEntry fails immediately. Repeated calls are harmless because
   * server is taken and nulled before closing.
   */
  public static void stop() {
    entry = null;
    VerifiedHttpServer current = server;
    server = null;
    if (current != null) {
      try { current.close(); } catch (IOException ignored) {}
    }
  }

  /**
   * Full-screen loading view. show runs on the UI thread; update may be called from any thread and
   * posts its changes there.
   */
  private static final class BootScreen {
    private final Activity activity;
    private final TextView message;
    private final ProgressBar progress;

    BootScreen(Activity activity) {
      this.activity = activity;
      this.message = new TextView(activity);
      this.progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    }

    /**
     * Replaces the activity's content view, so the game UI must set its own content after Ready
     * fires.
     */
    void show() {
      activity.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
      activity.getWindow().setNavigationBarColor(Color.rgb(243, 248, 244));
      activity.getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      FrameLayout root = new FrameLayout(activity);
      root.setBackgroundColor(Color.rgb(243, 248, 244));

      ImageView background = new ImageView(activity);
      background.setScaleType(ImageView.ScaleType.CENTER_CROP);
      // A missing or undecodable image only logs a warning, leaving the plain background colour.
      try (InputStream artwork = activity.getAssets().open("melrovia-ui/loading-mint-v1.png")) {
        Bitmap bitmap = BitmapFactory.decodeStream(artwork);
        if (bitmap == null) throw new IOException("BOOT_ART_INVALID");
        background.setImageBitmap(bitmap);
      } catch (IOException missingArtwork) {
        Log.w("MelroviaBoot", "BOOT_ART_FALLBACK");
      }
      root.addView(background, new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      float density = activity.getResources().getDisplayMetrics().density;
      int paddingValue = (int)(24 * density);

      TextView brand = new TextView(activity);
      brand.setText("好友棋牌");
      brand.setTextSize(30);
      brand.setTextColor(Color.rgb(36, 70, 59));
      brand.setGravity(Gravity.CENTER);
      FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      brandParams.topMargin = paddingValue;
      brandParams.leftMargin = paddingValue;
      brandParams.rightMargin = paddingValue;
      root.addView(brand, brandParams);

      LinearLayout overlay = new LinearLayout(activity);
      overlay.setOrientation(LinearLayout.VERTICAL);
      overlay.setGravity(Gravity.CENTER);
      overlay.setPadding(paddingValue, paddingValue / 2, paddingValue, paddingValue / 2);
      GradientDrawable overlayShape = new GradientDrawable();
      // ARGB colour with a partly transparent alpha, so the artwork shows faintly through the
      // status panel.
      overlayShape.setColor(0xe6f3f8f4);
      overlayShape.setCornerRadius(16 * density);
      overlay.setBackground(overlayShape);

      message.setText("正在验证游戏资源与应用版本…");
      message.setTextSize(16);
      message.setTextColor(Color.rgb(36, 70, 59));
      message.setGravity(Gravity.CENTER);
      overlay.addView(message, new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT));

      progress.setMax(100);
      // The bar stays indeterminate until the first update call supplies a percentage.
      progress.setIndeterminate(true);
      progress.setProgressTintList(ColorStateList.valueOf(0xff168874));
      progress.setProgressBackgroundTintList(ColorStateList.valueOf(0xffd4e9dd));
      LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          (int)(8 * density));
      barParams.topMargin = paddingValue / 2;
      overlay.addView(progress, barParams);

      int available = activity.getResources().getDisplayMetrics().widthPixels;
      // The panel is at most 720dp wide, and never wider than the screen minus the side margins.
      int width = Math.min((int)(720 * density), available - paddingValue * 2);
      FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
          width,
          ViewGroup.LayoutParams.WRAP_CONTENT,
          Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      overlayParams.bottomMargin = paddingValue;
      root.addView(overlay, overlayParams);
      activity.setContentView(root, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Percent is clamped to 0–100. Updates are dropped once the activity is finishing or
     * destroyed.
     */
    void update(String status, int percent) {
      activity.runOnUiThread(() -> {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        message.setText(status + "  " + Math.max(0, Math.min(100, percent)) + "%");
        progress.setIndeterminate(false);
        progress.setProgress(Math.max(0, Math.min(100, percent)));
      });
    }
  }

  /**
   * paths starts empty and is filled by parse. A missing sequence reads as 0, which parse rejects.
   */
  private static final class Release {
    final JSONObject manifest;
    final byte[] envelope;
    final String digest;
    final long sequence;
    final Set<String> paths = new HashSet<>();

    Release(JSONObject manifest, byte[] envelope, String digest) {
      this.manifest = manifest;
      this.envelope = envelope;
      this.digest = digest;
      this.sequence = manifest.optLong("sequence");
    }
  }

  /**
   * A separate type so start can show the upgrade dialog, and so the remote block rethrows it
   * instead of treating it as an unavailable update.
   */
  private static final class UpgradeRequired extends Exception {
    UpgradeRequired() { super("APP_UPGRADE_REQUIRED"); }
  }

}
