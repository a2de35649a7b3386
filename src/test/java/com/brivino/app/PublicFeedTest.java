/*
 * Tests PublicFeed's static time helpers and feed parsing, with ISO UTC instants turned into epoch
 * milliseconds by `at`.
 */
package com.brivino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The daily reset countdown, the Lucky Rose week's edges and a malformed feed. */
@RunWith(RobolectricTestRunner.class)
public class PublicFeedTest {
  private static long at(String instant) {
    return Instant.parse(instant).toEpochMilli();
  }

  @Test public void resetCountsDownToMidnightAtApocalypseTime() {
    // The reset falls at UTC midnight and partial seconds round up. At 00:00:00Z a full 86,400
    // seconds remain, at 23:00 exactly 3,600, and 1 ms before midnight 1.
    assertEquals(86_400, PublicFeed.secondsUntilReset(at("2025-03-10T00:00:00Z")));
    assertEquals(1, PublicFeed.secondsUntilReset(at("2025-03-10T23:59:59.999Z")));
    assertEquals(3_600, PublicFeed.secondsUntilReset(at("2025-03-10T23:00:00Z")));
    assertEquals("23:59:59", PublicFeed.clock(at("2025-03-10T23:59:59.999Z")));
  }

  @Test public void roseIsCurrentOnlyWithinItsWeek() throws Exception {
    // week_start is inclusive and week_end exclusive. A feed without them is never current, and
    // non-JSON input throws.
    PublicFeed feed = new PublicFeed("{\"codes\":[],\"week_start\":\"2025-03-10T00:00:00Z\","
        + "\"week_end\":\"2025-03-17T00:00:00Z\"}", 0);
    assertFalse(feed.currentRose(at("2025-03-10T00:00:00Z") - 1));
    assertTrue(feed.currentRose(at("2025-03-10T00:00:00Z")));
    assertTrue(feed.currentRose(at("2025-03-17T00:00:00Z") - 1));
    assertFalse(feed.currentRose(at("2025-03-17T00:00:00Z")));
    assertFalse(new PublicFeed("{\"codes\":[]}", 0).currentRose(at("2025-03-12T00:00:00Z")));
    assertThrows(Exception.class, () -> new PublicFeed("<html>", 0));
  }
}
