/*
 * Drives the alarm notifications, the crash reporter and the messaging service through the entry
 * points the app uses, with AppActivity launched by Robolectric. Each scheduled alarm is located
 * in the shadow alarm manager by the id extra of its saved intent. It is fired by sending its
 * PendingIntent and draining the main looper, so the receiver runs as the system would run it.
 * Outgoing https traffic goes through a process-wide URL stream handler factory into the static
 * request list. Every test depends on putBack to clear the statics that would otherwise leak from
 * one test into the next: activity reference, visibility, token, crash log and requests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.google.firebase.messaging.RemoteMessage;
import com.hdtt.nplay.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;

// Jobs 2 to 7, started as the game script starts them, with the app launched as the system launches it.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  // What the crash report asked to send: Telegram is out of reach, so https requests are recorded here.
  private static final List<String> requests = new ArrayList<>();

  static {
    // URL accepts only one factory per JVM, so it is installed once in a static block; returning
    // null for other protocols leaves their default handlers in place.
    URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        return new HttpURLConnection(url) {
          private final ByteArrayOutputStream body = new ByteArrayOutputStream();

          @Override
          public OutputStream getOutputStream() {
            // Mirrors Android's rule that a request body cannot be written on the main looper
            // thread.
            if (Looper.getMainLooper().isCurrentThread()) {
              throw new NetworkOnMainThreadException(); // as Android does
            }
            return body;
          }

          @Override
          public int getResponseCode() {
            // Reading the response code is where a request counts as sent; the entry records the
            // method, the full URL with its query, and any body written.
            requests.add(method + " " + url + " body=" + body);
            return HTTP_OK;
          }

          @Override
          public InputStream getInputStream() {
            // An empty reply, so a caller that reads the response finishes at once.
            return new ByteArrayInputStream(new byte[0]);
          }

          @Override
          public void connect() {}

          @Override
          public void disconnect() {}

          @Override
          public boolean usingProxy() {
            return false;
          }
        };
      }
    });
  }

  private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
  // What reached the handler that was the default before the app started (the system's, on a device).
  private final List<Throwable> handedOn = new ArrayList<>();
  private ActivityController<AppActivity> activity;
  private Context context;
  private ShadowAlarmManager alarms;
  private ShadowNotificationManager notifications;

  @Before
  public void launch() {
    // Installed before the launch, so this recorder is the default already in place when onCreate
    // installs the app's handler; crashes passed on from there land in handedOn.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
    activity = Robolectric.buildActivity(AppActivity.class).setup();
    context = RuntimeEnvironment.getApplication();
    alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
  }

  @After
  public void putBack() throws Exception {
    AppActivity.app = null;
    AppActivity.isVisible = false;
    MyFirebaseNotificationService.FCM_TOKEN = "";
    Thread.setDefaultUncaughtExceptionHandler(handler);
    // The gathered crash log is a private static StringBuffer reached by reflection; emptying it
    // keeps one test's log lines out of the next test's report.
    Field log = DefaultExceptionHandler.class.getDeclaredField("logBuilder");
    log.setAccessible(true);
    ((StringBuffer) log.get(null)).setLength(0);
    requests.clear();
  }

  /**
   * Fails the test when no scheduled alarm carries this id.
   */
  private ScheduledAlarm alarmOf(int id) {
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("id", 0) == id) {
        return alarm;
      }
    }
    throw new AssertionError("no alarm for id " + id);
  }

  // The text parameter of a recorded request, decoded as the bot reads it.
  private static String textOf(String request) {
    // Cuts off the leading method and the trailing body part to get the URL, then lets Uri undo
    // percent-encoding, so characters such as & and # come back exactly as they were logged.
    return Uri.parse(request.substring("POST ".length(), request.lastIndexOf(" body="))).getQueryParameter("text");
  }

  // The alarm manager sends the alarm's broadcast when it fires.
  private void fire(int id) throws Exception {
    // send() only enqueues the broadcast; idling the main looper delivers it to the receiver
    // before any assertion runs.
    alarmOf(id).operation.send();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void setSchedulesOneExactAlarmPerId() {
    long before = System.currentTimeMillis();
    // With no stored LAST_ID the first id is 617 and the next call gives 618; the last id issued
    // is persisted under KPLAY/LAST_ID.
    assertEquals(617, MyNotificationReceiver.set("Title", "Message", 60));
    assertEquals(618, MyNotificationReceiver.set("Later", "Again", 120));
    long after = System.currentTimeMillis();

    assertEquals(618, context.getSharedPreferences("KPLAY", Context.MODE_PRIVATE).getInt("LAST_ID", 0));
    assertEquals(2, alarms.getScheduledAlarms().size());
    ScheduledAlarm alarm = alarmOf(618);
    assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
    // WINDOW_EXACT shows the alarm was set as exact, not as a batched inexact one.
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
    // The third argument is in seconds: 120 gives a trigger 120000 ms after the call, bounded by
    // clock readings taken before and after it.
    assertTrue(alarm.getTriggerAtMs() >= before + 120000 && alarm.getTriggerAtMs() <= after + 120000);
    Intent intent = shadowOf(alarm.operation).getSavedIntent();
    assertEquals("Later", intent.getStringExtra("title"));
    assertEquals("Again", intent.getStringExtra("message"));
  }

  @Test
  public void firedAlarmShowsTheNotificationOnlyInTheBackground() throws Exception {
    // While the activity is resumed the fired alarm posts nothing; the same alarm fired again
    // after pause does show.
    int id = MyNotificationReceiver.set("Title", "Message", 10);
    fire(id);
    assertEquals(0, notifications.size());

    activity.pause();
    fire(id);
    // The notification is posted under the alarm id, which is what cancel(id) later uses.
    Notification notification = notifications.getNotification(id);
    assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Message", notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("Message", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    assertEquals("KPLAY", notification.getChannelId());
    assertEquals(1, notifications.getNotificationChannels().size());
    assertEquals(R.drawable.icon_small_notification, notification.getSmallIcon().getResId());
    assertNotNull(notification.getLargeIcon());
    // The notification's tap intent targets AppActivity.
    assertEquals(AppActivity.class.getName(),
        shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void cancelAllDropsAlarmsSetBeforeIt() throws Exception {
    int before = MyNotificationReceiver.set("Before", "Dropped", 10);
    MyNotificationReceiver.cancelAll();
    int after = MyNotificationReceiver.set("After", "Shown", 10);
    activity.pause();
    // The earlier alarm is still found and fired here, so the check is that its broadcast posts
    // nothing after cancelAll.
    fire(before);
    fire(after);

    assertNull(notifications.getNotification(before));
    assertNotNull(notifications.getNotification(after));
  }

  @Test
  public void cancelRemovesOnlyThatNotification() throws Exception {
    int first = MyNotificationReceiver.set("First", "One", 10);
    int second = MyNotificationReceiver.set("Second", "Two", 10);
    activity.pause();
    fire(first);
    fire(second);

    // cancel takes the id that set returned and leaves other posted notifications alone.
    MyNotificationReceiver.cancel(first);
    assertNull(notifications.getNotification(first));
    assertNotNull(notifications.getNotification(second));
  }

  @Test
  public void idsWrapAndIntentsWithAnActionOrNoIdAreDropped() {
    // Seeding LAST_ID at 999999999 shows the next id wraps around to 616 instead of growing past
    // it.
    context.getSharedPreferences("KPLAY", Context.MODE_PRIVATE).edit().putInt("LAST_ID", 999999999).apply();
    assertEquals(616, MyNotificationReceiver.set("Title", "Message", 10));

    activity.pause();
    // A broadcast carrying an action is ignored even though it has an id, and one without an id
    // extra is ignored too, so neither posts anything while paused.
    Intent withAction = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("id", 700);
    new MyNotificationReceiver().onReceive(context, withAction);
    new MyNotificationReceiver().onReceive(context, new Intent().putExtra("title", "No id"));
    assertEquals(0, notifications.size());
  }

  @Test
  public void crashSendsTheGatheredLogOnceAndHandsTheCrashOn() {
    // The two entries join with no separator; a newline and the stack frames follow, as the
    // expected text below shows.
    DefaultExceptionHandler.log("hello & ");
    DefaultExceptionHandler.log("world #1");
    RuntimeException crash = new RuntimeException("boom");
    // Called twice with the same throwable: only one request goes out, yet both calls pass the
    // crash on to the previous handler.
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

    // Frames are each StackTraceElement's toString, concatenated with nothing between them.
    StringBuilder frames = new StringBuilder();
    for (StackTraceElement frame : crash.getStackTrace()) {
      frames.append(frame);
    }
    assertEquals(1, requests.size());
    assertTrue(requests.get(0).startsWith("POST https://api.telegram.org/bot<BOT_TOKEN>/sendmessage?chat_id=<CHAT_ID>&text="));
    // Everything travels in the query string, so the POST body stays empty.
    assertTrue(requests.get(0).endsWith(" body="));
    assertEquals("hello & world #1\n" + frames, textOf(requests.get(0)));
    assertEquals(List.of(crash, crash), handedOn);
  }

  @Test
  public void logStartsAnewPastTenThousandCharacters() {
    // After an entry of 10001 characters the report begins with the next entry alone, so the
    // oversized text is dropped.
    DefaultExceptionHandler.log(new String(new char[10001]).replace('\0', 'a'));
    DefaultExceptionHandler.log("fresh");
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());

    assertTrue(textOf(requests.get(0)).startsWith("fresh\n"));
  }

  @Test
  public void fcmServiceKeepsTheTokenAndHandsMessagesOn() {
    // The manifest must route the messaging event, scoped to this app's package, to this service.
    Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
    assertEquals(MyFirebaseNotificationService.class.getName(),
        context.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name);
    MyFirebaseNotificationService service = Robolectric.buildService(MyFirebaseNotificationService.class).create().get();

    // onNewToken keeps the token in a static field that the rest of the app can read.
    service.onNewToken("token-1");
    assertEquals("token-1", MyFirebaseNotificationService.FCM_TOKEN);
    // A message built from an empty Bundle must be handled without throwing.
    service.onMessageReceived(new RemoteMessage(new Bundle()));
  }
}
