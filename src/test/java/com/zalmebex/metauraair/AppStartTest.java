/*
 * Checks that the app starts with its channels answering, that a destroyed activity sends no new
 * scan results, and that the second MainActivity gets a Flutter engine.
 */
package com.zalmebex.metauraair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends WatchTestBase {
  @Test
  public void appStartsWithItsChannelsAndTheWatchListener() {
    // stopScan gets an answer even when no scan is running.
    assertTrue(call("stopScan", null).answered);
    watch("AA:BB:CC:DD:EE:10");
    call("startScan", map("timeout", 0));
    assertEquals(1, events("ECEScanResult").size());

    // After destroy a new scan adds no result, so the count stays at 1.
    controller.destroy();
    call("startScan", map("timeout", 0));
    assertEquals(1, events("ECEScanResult").size());
    restart();
  }

  @Test
  public void secondAppStartsWithTheDefaultEngine() {
    com.zalmebex.metaura.MainActivity activity =
            Robolectric.buildActivity(com.zalmebex.metaura.MainActivity.class).setup().get();
    assertNotNull(activity.getFlutterEngine());
  }
}
