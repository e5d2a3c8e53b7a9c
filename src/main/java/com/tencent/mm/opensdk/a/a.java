/*
 * The report sink that b implements: a takes a batch of events, sent at once when urgent and kept
 * for later otherwise; flush sends what was kept.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

public interface a {
    void a(List<f> events, boolean urgent);

    void flush();
}
