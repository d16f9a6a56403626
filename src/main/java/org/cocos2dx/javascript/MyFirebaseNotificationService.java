/*
 * Firebase messaging service that keeps the latest registration token in a public static field for
 * other code to read. It only logs incoming messages before passing them to the base class.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseNotificationService extends FirebaseMessagingService {
  /**
   * Empty until onNewToken runs in this process; it is held only in memory.
   */
  public static String FCM_TOKEN = "";

  public MyFirebaseNotificationService() {
    Log.d("KPLAY", "----- MyFirebaseNotificationService()");
  }

  @Override
  public void onNewToken(String token) {
    Log.d("KPLAY", "----- MyFirebaseNotificationService.onNewToken(): token=" + token);
    super.onNewToken(token);

    FCM_TOKEN = token;
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Log.d("KPLAY", "----- MyFirebaseNotificationService.onMessageReceived()");
    super.onMessageReceived(remoteMessage);
  }
}
