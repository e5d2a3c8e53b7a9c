/*
 * Collects event batches and POSTs them as a URL-encoded form over HTTPS from a pool of two
 * threads. An urgent batch is copied and handed to a SendBatchTask on the pool straight away.
 * Other events build up in the shared list backlog, capped at the newest 200, and are drained by
 * drainBacklog.
 * Sending turns each event into JSON through its b method and wraps the array with a key id into a
 * form body. Every failure is logged and the batch is dropped rather than thrown.
 */
package com.tencent.mm.opensdk.a;

import com.tencent.mm.opensdk.utils.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class b implements a {
    /**
     * At most two report threads, so network work never runs on the caller's thread.
     */
    private final ExecutorService pool =
            Executors.newFixedThreadPool(2, new ReportThreadFactory(this));

    /**
     * Always accessed while synchronized on the list itself. a appends to it and drainBacklog
     * drains it.
     */
    final List<f> backlog = new ArrayList<f>();

    // 取出并发送积压的事件
    static void drainBacklog(b reporter) {
        ArrayList<f> batch;
        synchronized (reporter.backlog) {
            if (reporter.backlog.isEmpty()) {
                return;
            }
            // The backlog is copied and cleared under the lock, then sent outside it, so callers
            // adding events never wait on the network.
            batch = new ArrayList<f>(reporter.backlog);
            reporter.backlog.clear();
        }
        send(batch);
    }

    static void sendBatch(List<f> batch) {
        send(batch);
    }

    @Override
    public void a(List<f> events, boolean urgent) {
        // A null or empty list is ignored.
        if (events == null || events.isEmpty()) {
            return;
        }
        try {
            if (urgent) {
                // The copy keeps later changes to the caller's list out of the queued send.
                pool.execute(new SendBatchTask(this, new ArrayList<f>(events)));
            } else {
                synchronized (backlog) {
                    backlog.addAll(events);
                    // The oldest events are removed first. For example, 190 queued plus 20 new
                    // gives 210, and the first 10 are removed.
                    while (backlog.size() > 200) {
                        backlog.remove(0);
                    }
                }
            }
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "report drop: " + e.getMessage());
        }
    }

    @Override
    public void flush() {
        try {
            pool.execute(new DrainBacklogTask(this));
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "flush drop: " + e.getMessage());
        }
    }

    /**
     * Returns silently when no event produced JSON or when the body could not be encoded.
     */
    private static void send(List<f> batch) {
        String eventsJson = buildEventsJson(batch);
        if (eventsJson == null) {
            return;
        }
        String form = buildBody(eventsJson);
        if (form == null) {
            return;
        }
        post(form);
    }

    private static String buildBody(String eventsJson) {
        try {
            StringBuilder sb = new StringBuilder();
            // Both values are URL-encoded as UTF-8 to match the form content type.
            sb.append("keyid=").append(URLEncoder.encode("YOUR_REPORT_KEY_ID", "UTF-8"));
            sb.append("&events=").append(URLEncoder.encode(eventsJson, "UTF-8"));
            return sb.toString();
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildBody fail: " + e.getMessage());
            return null;
        }
    }

    private static String buildEventsJson(List<f> batch) {
        try {
            JSONArray arr = new JSONArray();
            for (int i = 0; i < batch.size(); ++i) {
                f event = batch.get(i);
                // Null events and events whose b() returns null are skipped. An array left empty
                // returns null, so no empty POST is sent.
                if (event == null) {
                    continue;
                }
                JSONObject obj = event.b();
                if (obj != null) {
                    arr.put(obj);
                }
            }
            if (arr.length() == 0) {
                return null;
            }
            return arr.toString();
        } catch (Throwable e) {
            Log.w("MicroMsg.SDK.PayReport", "buildEventsJson fail: " + e.getMessage());
            return null;
        }
    }

    private static boolean post(String form) {
        HttpURLConnection conn = null;
        OutputStream os = null;
        try {
            URL url = new URL("https://log.wechatpay.cn/mmpayendpointreport/opensdkreport");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Five-second connect and read limits keep a stalled server from holding a pool thread
            // for long.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // Content-Length uses the UTF-8 byte count, which can exceed the character count.
            byte[] body = form.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length",
                    String.valueOf(body.length));
            os = conn.getOutputStream();
            os.write(body);
            os.flush();
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            // The response body is drained and closed in both cases, using the error stream for
            // non-2xx codes.
            discard(ok ? conn.getInputStream() : conn.getErrorStream());
            if (!ok) {
                Log.w("MicroMsg.SDK.PayReport", "report http code=" + code);
            }
            return ok;
        } catch (IOException e) {
            Log.w("MicroMsg.SDK.PayReport", "report io ex: " + e.getMessage());
            return false;
        } catch (Throwable t) {
            Log.w("MicroMsg.SDK.PayReport", "report ex: " + t.getMessage());
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Throwable ignored) {
                }
            }
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Reads the stream to its end in 512-byte chunks and discards the data. A null stream, which
     * getErrorStream can return, is ignored.
     */
    private static void discard(InputStream is) {
        if (is == null) {
            return;
        }
        try {
            byte[] buf = new byte[512];
            while (is.read(buf) != -1) {
                // 丢弃尾部响应
            }
        } catch (Throwable ignored) {
        } finally {
            try {
                is.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
