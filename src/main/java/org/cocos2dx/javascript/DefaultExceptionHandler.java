/*
 * Collects app log text in memory and, when a thread dies from an uncaught exception, sends that
 * text and the stack trace as an HTTPS request. Other code feeds the static buffer through log().
 * On a crash, uncaughtException builds the URL, clears the buffer, and posts from a helper thread
 * while the crashing thread waits. It then hands the exception to the handler that was the default
 * when this object was created.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

// Global Exception
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {
  /**
   * Static buffer shared by every instance and by log(); it is emptied each time a report is
   * built.
   */
  private static StringBuffer logBuilder = new StringBuffer();
  Activity activity;
  // The default handler before this one (the system's, which shows the crash and ends the process).
  private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

  // constructor
  public DefaultExceptionHandler(Activity activity) {
    this.activity = activity; // Store the reference to the activity
  }

  @Override
  public void uncaughtException(Thread thread,  Throwable ex) {
    Log.d("KPLAY", "----- DefaultExceptionHandler.uncaughtException()");
      // If nothing was logged since the last report or reset, no request is made and only the
      // chained handler runs.
      if (logBuilder.length() > 0) {
        String stackTrace = "";
        // Frames are joined with no separator between them.
        for (int i=0; i<ex.getStackTrace().length; i++) {
          stackTrace += ex.getStackTrace()[i].toString();
        }

        HashMap<String, String> payload = new HashMap<>();
        // The whole report goes encoded in the query string; the payload map is empty, so the POST body
        // is an empty string. It is sent from another thread, as Android allows no network on the main one.
        final String request = "https://api.telegram.org/bot<BOT_TOKEN>/sendmessage?chat_id=<CHAT_ID>&text=" + Uri.encode(logBuilder.toString() + "\n" + stackTrace);
        // The buffer is cleared before sending, so a second crash reports only text logged after
        // this point.
        logBuilder.setLength(0);
        Thread sender = new Thread(() -> performPostCall(request, payload));
        sender.start();
        try {
          // The crashing thread blocks until the request ends, up to the 30-second connect and
          // read timeouts. This lets the send finish before the chained handler can end the
          // process.
          sender.join();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
      if (previous != null) {
        previous.uncaughtException(thread, ex);
      }
  }

  /**
   * When the buffer is over 10000 characters it is wiped whole before appending, not trimmed. For
   * example, at 10001 characters the old text is lost and the buffer holds just the new entry.
   */
  public static void log(String log) {
      if (logBuilder.length() > 10000) { // ~20KB
        logBuilder.setLength(0);
      }

      logBuilder.append(log);
  }

  /**
   * Returns the response body with its lines joined without newlines on HTTP 200. It returns an
   * empty string on any other status or on any exception, which is printed and not rethrown.
   */
  private static String performPostCall(String requestURL, HashMap<String, String> postDataParams) {
    URL url;
    String response = "";
    try {
      url = new URL(requestURL);
      HttpURLConnection conn = (HttpURLConnection)url.openConnection();
      conn.setReadTimeout(30000);
      conn.setConnectTimeout(30000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);

      OutputStream os = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      writer.write(getPostDataString(postDataParams));

      writer.flush();
      writer.close();
      os.close();
      int responseCode = conn.getResponseCode();

      if (responseCode == HttpURLConnection.HTTP_OK) {
        String line;
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        while ((line=br.readLine()) != null) {
          response += line;
        }
        br.close();
      }
      else {
        response = "";
      }
      conn.disconnect();
    } catch (Exception e) {
      e.printStackTrace();
    }

    return response;
  }

  /**
   * Builds form data as key=value pairs joined by "&", with both parts URL-encoded as UTF-8. An
   * empty map gives an empty string.
   */
  private static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
    StringBuilder result = new StringBuilder();
    boolean first = true;

    for(Map.Entry<String, String> entry : params.entrySet()){
      if (first)
        first = false;
      else
        result.append("&");

      result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
      result.append("=");
      result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
    }

    return result.toString();
  }
}
