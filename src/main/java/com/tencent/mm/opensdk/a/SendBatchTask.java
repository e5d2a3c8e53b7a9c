/*
 * Sends one urgent batch, handed over by b, on a report pool thread.
 */
package com.tencent.mm.opensdk.a;

import java.util.List;

final class SendBatchTask implements Runnable {
    private final List<f> batch;

    SendBatchTask(b reporter, List<f> batch) {
        this.batch = batch;
    }

    @Override
    public void run() {
        b.sendBatch(batch);
    }
}
