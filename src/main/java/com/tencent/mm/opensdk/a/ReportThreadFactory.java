/*
 * Makes the threads of b's report pool. They are daemon threads, so reporting never keeps the
 * process alive.
 */
package com.tencent.mm.opensdk.a;

import java.util.concurrent.ThreadFactory;

final class ReportThreadFactory implements ThreadFactory {
    /**
     * The reporter is not needed to make a thread; the constructor takes it as b passes it.
     */
    ReportThreadFactory(b reporter) {
    }

    @Override
    public Thread newThread(Runnable task) {
        Thread thread = new Thread(task, "MicroMsg.SDK.PayReport");
        thread.setDaemon(true);
        return thread;
    }
}
