package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

// The start of the app. The game engine that runs the script in it is not part of this project.
public class AppActivity extends Activity {
  public static AppActivity app;
  // true while this activity is in the foreground (resumed)
  public static boolean isVisible = false;

  public static AppActivity getMainActivity() {
    return app;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d("KPLAY", "----- AppActivity.onCreate()");
    app = this;
    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
  }

  @Override
  protected void onResume() {
    super.onResume();
    isVisible = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    isVisible = false;
  }
}
