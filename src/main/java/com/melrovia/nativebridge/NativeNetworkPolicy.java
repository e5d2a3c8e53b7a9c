/*
 * Provides a debug-only reachability probe and a one-time replacement of the process-wide
 * ProxySelector. probe fetches the given entry URL and a health endpoint on the LAN host from
 * NativeStorageBridge on a background thread. It logs only the status, the byte count or the
 * exception class. install wraps the current default selector in LocalProxySelector once.
 */
package com.melrovia.nativebridge;

import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;

public final class NativeNetworkPolicy {
    /**
     * Read and written only inside the synchronized install.
     */
    private static boolean installed;

    public static void probe(String entry) {
        if (NativeStorageBridge.debugLanHost().isEmpty()) return;
        // The probe only runs when a debug LAN host is configured.
        new Thread(() -> {
            String[] urls = new String[] {
                    entry,
                    "http://" + NativeStorageBridge.debugLanHost() + ":19441/healthz"
            };
            for (String value : urls) {
                HttpURLConnection connection = null;
                try {
                    // NO_PROXY skips every proxy selector, including one set by install, so the
                    // probe tests a direct connection.
                    connection = (HttpURLConnection) new URL(value)
                            .openConnection(Proxy.NO_PROXY);
                    connection.setConnectTimeout(3000);
                    connection.setReadTimeout(3000);
                    int status = connection.getResponseCode();
                    int bytes = 0;
                    try (InputStream input = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        int read;
                        // The limit is checked before each read, so bytes can overshoot 65536 by
                        // up to one buffer: at most 69632.
                        while (bytes <= 65536 && (read = input.read(buffer)) != -1) {
                            bytes += read;
                        }
                    }
                    connection.disconnect();
                    // ASSETS marks the entry URL and WIFI marks the LAN health check.
                    Log.i("MelroviaProbe", (value.equals(entry) ? "ASSETS" : "WIFI")
                            + " status=" + status + " bytes=" + bytes);
                } catch (Exception error) {
                    // Also closed after an error status or a failed read, so no socket stays open.
                    if (connection != null) connection.disconnect();
                    // Only the exception class is logged, not its message.
                    Log.e("MelroviaProbe", (value.equals(entry) ? "ASSETS" : "WIFI")
                            + " " + error.getClass().getSimpleName());
                }
            }
        }, "melrovia-debug-probe").start();
    }

    public static synchronized void install() {
        if (installed) return;
        // The current default is handed to the new selector before it is replaced.
        ProxySelector.setDefault(new LocalProxySelector(
                ProxySelector.getDefault(),
                NativeStorageBridge.debugLanHost()
        ));
        // Set only after setDefault succeeds, so later calls do not wrap the selector a second
        // time.
        installed = true;
    }
}
