/*
 * Schedules local notifications through AlarmManager and posts them when the alarm broadcast comes
 * back to this receiver. set() takes the next id from a counter in shared preferences and
 * schedules a broadcast carrying the title, message and id. onReceive drops intents that have an
 * action, that arrive while the app is visible, or whose id is at or below a stored cancel mark;
 * otherwise it posts the notification under that id. cancelAll() works only by raising that mark,
 * while cancel() removes an already posted notification.
 */
package org.cocos2dx.javascript;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.hdtt.nplay.R;

import java.util.Calendar;

public class MyNotificationReceiver extends BroadcastReceiver {
  /**
   * Default for both the last-issued id and the cancel mark when no value is stored yet.
   */
  private static final int START_ID = 616;
  private static final String KEY_PREF = "KPLAY";
  private static final String KEY_LAST_ID = "LAST_ID";
  private static final String CHANNEL_ID = "KPLAY";
  private static final String KEY_CANCEL_ID = "CANCEL_ID";

  /**
   * Leaves alarms scheduled but sets the cancel mark to the last issued id, so they are ignored
   * when they fire. For example, if the last id is 620, ids 617 to 620 are dropped and the next
   * set() returns 621, which shows. It does nothing when there is no main activity.
   */
  public static void cancelAll() {
    Log.d("KPLAY", "----- MyNotificationReceiver.cancelAll()");
    Context context = AppActivity.getMainActivity();
    if (context != null) {
      SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
      int id = pref.getInt(KEY_LAST_ID, START_ID);
      pref.edit().putInt(KEY_CANCEL_ID, id).apply();
      Log.d("KPLAY", "----- MyNotificationReceiver.cancelAll(): cancelId=" + id);
    }
  }

  /**
   * Removes only a notification already on screen; an alarm still pending for this id will post it
   * later.
   */
  public static void cancel(int id) {
    Log.d("KPLAY", "----- MyNotificationReceiver.cancel(): id=" + id);
    Context context = AppActivity.getMainActivity();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      Log.d("KPLAY", "----- MyNotificationReceiver.cancel(): canceled");
      manager.cancel(id);
    }
  }

  public static int set(String title, String message, int delaySecond) {
    Context context = AppActivity.getMainActivity();

    // id = [616; 1000000000)
    SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
    // With nothing stored, this reads 616 and the first id issued is 617.
    int id = pref.getInt(KEY_LAST_ID, START_ID);
    id++;
    if(id >= 1000000000) {
      id = START_ID;
    }
    // apply() writes to disk asynchronously, but the in-memory value is visible at once, as the
    // log's second read shows.
    pref.edit().putInt(KEY_LAST_ID, id).apply();
    Log.d("KPLAY", "----- MyNotificationReceiver.set(): title=" + title +
            " | message=" + message +
            " | delaySecond=" + delaySecond +
            " | id=" + id + " | id2=" + pref.getInt(KEY_LAST_ID, START_ID));

    Calendar cal_alarm = Calendar.getInstance();
    cal_alarm.add(Calendar.SECOND, delaySecond);

    Intent receiverIntent = new Intent(context, MyNotificationReceiver.class);
    receiverIntent.putExtra("title", title);
    receiverIntent.putExtra("message", message);
    receiverIntent.putExtra("id", id);
    receiverIntent.putExtra("repeat", false);

    // Using the id as request code keeps each alarm's PendingIntent distinct. FLAG_UPDATE_CURRENT
    // only replaces extras when the same id is reused.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (am != null) {
      // From Android M setExact is used. Below it, plain set is called, which the system may batch
      // or defer from KitKat onward.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        am.setExact(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pendingIntent);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, cal_alarm.getTimeInMillis(), pendingIntent);
      }
    }

    return id;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (context == null) {
      Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): null => ignore");
      return;
    }

    // Intents built by set() carry no action, so any intent with an action is skipped here.
    if (intent.getAction() != null) {
      Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): Firebase notification => ignore");
      return;
    }

    // app in foreground => ignore
    if (AppActivity.getMainActivity() != null && AppActivity.isVisible) {
      Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): foreground => ignore");
      return;
    }

    // A missing id reads as 0, which is below any cancel mark of 616 or more and is ignored.
    int id = intent.getIntExtra("id", 0);
    SharedPreferences pref = context.getSharedPreferences(KEY_PREF, Context.MODE_PRIVATE);
    int cancelId = pref.getInt(KEY_CANCEL_ID, START_ID);
    // For example, with a cancel mark of 620, id 618 is dropped and id 621 is shown.
    if (id <= cancelId) {
      Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): id=" + id + " | cancelId=" + cancelId + " => ignore");
      return;
    }

    String title = intent.getStringExtra("title");
    String message = intent.getStringExtra("message");
    Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): id=" + id +
            " | title=" + title +
            " | message=" + message +
            " | cancelId=" + cancelId);

    String packName = "com.hdtt.nplay";
    // Tapping the notification opens this package's launch activity; with no launch intent nothing
    // is posted.
    Intent notifyIntent = context.getPackageManager().getLaunchIntentForPackage(packName);
    if (notifyIntent == null) {
      Log.d("KPLAY", "----- MyNotificationReceiver.onReceive(): notificationIntent=null => ignore");
      return;
    }

    // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one content
    // PendingIntent.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      builder = new Notification.Builder(context, CHANNEL_ID);
      if (manager != null) {
        // The channel is created only the first time and reused after that.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
          NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "NPlay Classic", NotificationManager.IMPORTANCE_DEFAULT);
          manager.createNotificationChannel(channel);
        }
      }
      builder.setChannelId(CHANNEL_ID);
    } else {
      builder = new Notification.Builder(context);
    }

    builder.setContentIntent(contentIntent);
    builder.setContentTitle(title);
    builder.setContentText(message);
    builder.setAutoCancel(true);
    // The large icon is set only while the main activity exists; the resources come from
    // AppActivity.app.
    if (AppActivity.getMainActivity() != null) {
      Bitmap largeIcon = BitmapFactory.decodeResource(AppActivity.app.getResources(), R.mipmap.ic_launcher);
      builder.setLargeIcon(largeIcon);
    }
    builder.setSmallIcon(R.drawable.icon_small_notification);
    builder.setStyle(new Notification.BigTextStyle().bigText(message));
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      builder.setShowWhen(true);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setVisibility(Notification.VISIBILITY_PUBLIC);
      builder.setColor(0xD71334);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        builder.setColorized(true);
      }
    }

    if (manager != null) {
      // Cancelling and then posting under the same id replaces any notification already shown with
      // that id.
      manager.cancel(id);
      manager.notify(id, builder.build());
    }
  }
}
