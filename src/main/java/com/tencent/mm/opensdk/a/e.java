/*
 * Drains and sends b's backlog on a report pool thread when flush is called.
 */
package com.tencent.mm.opensdk.a;

final class e implements Runnable {
    private final b reporter;

    e(b reporter) {
        this.reporter = reporter;
    }

    @Override
    public void run() {
        b.access$2300(reporter);
    }
}
