/*
 * Drains and sends b's backlog on a report pool thread when flush is called.
 */
package com.tencent.mm.opensdk.a;

final class DrainBacklogTask implements Runnable {
    private final b reporter;

    DrainBacklogTask(b reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        b.drainBacklog(reporter);
    }
}
