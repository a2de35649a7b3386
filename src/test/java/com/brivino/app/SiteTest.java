package com.brivino.app;

import com.brivino.standin.AndroidKeyStoreStandIn;
import com.brivino.standin.WebsiteStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Runs each test class with the key store and website stand-ins, as the app finds them. */
public abstract class SiteTest {
  static WebsiteStandIn site;

  @BeforeClass public static void startSite() throws Exception {
    AndroidKeyStoreStandIn.install();
    site = WebsiteStandIn.start();
  }

  @AfterClass public static void stopSite() {
    WebsiteStandIn.stop();
  }
}
