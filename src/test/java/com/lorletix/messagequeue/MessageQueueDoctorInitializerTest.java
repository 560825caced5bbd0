/*
 * Checks when the initializer sets up monitoring. A debug system property stops it before the
 * config is consulted, and a disabled config uses up the one attempt per process. When a collector
 * already exists, no main-looper Printer is installed. The manifest path installs the named
 * history and the Printer. The static state is reset before each test, and mConfigCalls counts the
 * calls to isEnabled.
 */
package com.lorletix.messagequeue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.os.SystemProperties;

import com.facebook.appperf.messagequeue.history.ILooperHistory;
import com.facebook.appperf.messagequeue.history.LooperHistoryCollector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageQueueDoctorInitializerTest {
  private int mConfigCalls;

  @Before
  public void setUp() {
    // The app's own start has run in this process already; each test starts anew.
    ReflectionHelpers.setStaticField(MessageQueueDoctorInitializer.class, "sInitialized", false);
    ReflectionHelpers.setStaticField(LooperHistoryCollector.class, "sInstance", null);
    // Removes any Printer that an earlier test or the app start installed, so mainPrinter reads
    // null unless this test's run installs one.
    Looper.getMainLooper().setMessageLogging(null);
  }

  private MessageQueueDoctorInitializer initializer(final boolean enabled) {
    return new MessageQueueDoctorInitializer(RuntimeEnvironment.getApplication(),
        new OculusLooperHistoryConfig() {
          @Override
          public boolean isEnabled() {
            mConfigCalls++;
            return enabled;
          }
        });
  }

  private static Object mainPrinter() {
    // mLogging is the Looper field that setMessageLogging sets, so reading it shows whether a
    // Printer is installed.
    return ReflectionHelpers.getField(Looper.getMainLooper(), "mLogging");
  }

  @Test
  public void offSwitchStopsBeforeConfig() {
    SystemProperties.set("debug.oculus.mqd.off", "true");
    initializer(true).run();
    // The property is reset right after the run so that it doesn't turn off the later tests.
    SystemProperties.set("debug.oculus.mqd.off", "false");
    assertEquals(0, mConfigCalls);
    assertFalse(LooperHistoryCollector.hasLooperHistoryCollector());
  }

  @Test
  public void disabledConfigUsesUpTheOnlyAttempt() {
    initializer(false).run();
    // The second run, with an enabled config, is expected not to call isEnabled at all, because
    // the first run already used up the attempt.
    initializer(true).run();
    assertEquals(1, mConfigCalls);
    assertFalse(LooperHistoryCollector.hasLooperHistoryCollector());
  }

  @Test
  public void existingCollectorIsLeftAlone() {
    LooperHistoryCollector.createInstance(
        new OculusLooperHistoryCollectorConfig(), new ILooperHistory[0]);
    initializer(true).run();
    // isEnabled is still called once, but with a collector already present no Printer goes on the
    // main looper.
    assertEquals(1, mConfigCalls);
    assertNull(mainPrinter());
  }

  @Test
  public void manifestTurnsMonitoringOnAtAppStart() {
    assertTrue(MessageQueueDoctorInitializer.isManifestEnabled(RuntimeEnvironment.getApplication()));
    new MessageQueueDoctorInitializer(RuntimeEnvironment.getApplication()).run();
    // The default setup is expected to register a history under the name "anr_looper_history".
    assertNotNull(LooperHistoryCollector.getInstance().getHistory("anr_looper_history"));
    assertNotNull(mainPrinter());
  }
}
