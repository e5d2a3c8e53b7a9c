/*
 * The report module's batching: the backlog keeps the newest 200 events in order, and flush
 * drains it. Every event's b() gives null, so nothing is ever posted to the report host.
 */
package com.tencent.mm.opensdk.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ReportBatchingTest {
  private static List<f> events(int count) {
    List<f> list = new ArrayList<>();
    for (int index = 0; index < count; index++) list.add(() -> null);
    return list;
  }

  @Test public void backlogKeepsTheNewest200InOrderUntilFlushDrainsIt() throws Exception {
    b reporter = new b();
    reporter.a(events(5), true);
    assertTrue(reporter.backlog.isEmpty());
    List<f> all = events(210);
    reporter.a(all.subList(0, 190), false);
    reporter.a(all.subList(190, 210), false);
    synchronized (reporter.backlog) {
      assertEquals(all.subList(10, 210), reporter.backlog);
    }
    reporter.flush();
    for (int wait = 0; wait < 50 && !reporter.backlog.isEmpty(); wait++) Thread.sleep(100);
    synchronized (reporter.backlog) {
      assertTrue(reporter.backlog.isEmpty());
    }
  }
}
