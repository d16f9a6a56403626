/*
 * Launches the activity through Robolectric's full lifecycle and checks the static state its
 * lifecycle methods leave behind: the shared activity reference, the default uncaught-exception
 * handler and the visibility flag. Because these are statics, the after-method restores them so
 * that no other test inherits them.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// Job 1: the app starts as the system starts it.
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
  /**
   * Captured when JUnit creates the test instance, before the launch replaces it, so putBack can
   * restore the earlier default.
   */
  private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

  @After
  public void putBack() {
    AppActivity.app = null;
    AppActivity.isVisible = false;
    Thread.setDefaultUncaughtExceptionHandler(handler);
  }

  @Test
  public void launchRecordsTheActivityAndItsHandler() {
    // setup() runs create, start and resume, so the activity ends in the foreground.
    ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();

    assertSame(controller.get(), AppActivity.getMainActivity());
    assertSame(controller.get(), AppActivity.app);
    assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
    assertTrue(AppActivity.isVisible);
    controller.pause();
    assertFalse(AppActivity.isVisible);
  }
}
