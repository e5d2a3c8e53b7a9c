/*
 * Sends one urgent batch, handed over by b, on a report pool thread.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class d implements Runnable {
    private final List<f> batch;

    d(b reporter, List<f> batch) {
        this.batch = batch;
    }

    @Override
    public void run() {
        b.access$2400(batch);
    }
}
