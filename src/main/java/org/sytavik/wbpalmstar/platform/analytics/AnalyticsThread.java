/*
 * Runs the app's analytics and device-management work on a background thread. It first posts a
 * startup report and applies the server's reply to widget settings, update prompts, push and
 * authorization, then keeps sending event data according to the report strategy held in the agent.
 * Event records come from the agent's queues and from pendingReports through collectReportData,
 * and any batch not confirmed with a "success" status is appended to a SharedPreferences backlog
 * that popReportData later drains. Authorization polls a management server, stores its results in
 * the "mamStatus" preferences and hands UI work to the main thread through runOnUiThread or a
 * handler bound to the main looper. The update prompt blocks this thread in wait() until the
 * object is notified, and shutdown stops the loop, stores unsent records and releases the HTTP
 * helper.
 */
package org.sytavik.wbpalmstar.platform.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.base.BUtility;
import org.sytavik.wbpalmstar.base.ResoureFinder;
import org.sytavik.wbpalmstar.engine.EBrowserActivity;
import org.sytavik.wbpalmstar.engine.EUtil;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.platform.mam.MAMFormActivity;
import org.sytavik.wbpalmstar.platform.mam.PolicyActivity;
import org.sytavik.wbpalmstar.platform.mam.ShieldCallback;
import org.sytavik.wbpalmstar.platform.mam.ShieldDialog;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDataConfig;
import org.sytavik.wbpalmstar.widgetone.dataservice.WidgetDbHelper;

/**
 * Acts both as the worker thread and as the ShieldCallback registered with MAMFormActivity, so
 * dismissProgress can close the shield dialog that showAuthProgress opened.
 */
public final class AnalyticsThread extends Thread
  implements ShieldCallback
{
  /**
   * Loop flag of run: shutdown clears it, as do the inactive-browser checks and the end of the
   * startup branch when looping is off; markRunning sets it again.
   */
  boolean running;
  /**
   * Host context; most UI paths need it to be an Activity, and shutdown sets it to null.
   */
  public Context context = null;
  private String widgetStartupUrl = null;
  private String errorReportUrl = null;
  /**
   * Endpoint shared by all four event strategies; each post appends the query suffix from
   * AnalyticsUtil.buildSuffix.
   */
  private String eventReportUrl = null;
  /**
   * Set once the stored backlog has been sent under strategy 0, so that branch sends it only once
   * per thread.
   */
  public boolean eventsSent = false;
  /**
   * Shield dialog built lazily by showAuthProgress and reused on later calls; whether it exists
   * also decides if a failed startup post waits on the connect-failed dialog.
   */
  Dialog progressDialog;
  /**
   * Pending status records, keyed by a string whose part before the first ';' goes into the
   * report; guarded by synchronizing on the map itself and emptied by collectReportData.
   */
  Map pendingReports = null;

  AnalyticsAgent agent = null;
  /**
   * When false, run skips authorization after the startup reply and showAuthProgress never shows
   * the shield.
   */
  private boolean authEnabled = true;
  /**
   * Values 0 to 3 match the cases of setUpdateState: normal prompt, downloading, failed, and
   * resuming an unfinished update.
   */
  private final int stateNormal = 0;

  private final int stateUpdating = 1;
  private final int stateFailed = 2;
  private final int stateContinue = 3;
  /**
   * Results of queryAuthStatus for a missing sid response and a missing token response;
   * pollAuthStatus counts them and gives up after three of either.
   */
  int codeNoSid = 3;
  int codeNoToken = 4;
  /**
   * Set while the connect-failed dialog is up; run sleeps in one-second steps until
   * clearDialogWaiting resets it.
   */
  boolean dialogWaiting = false;
  /**
   * Once true, showAuthProgress no longer shows the shield; set when auth polling gives up, by
   * markAuthBlocked, and before waiting on the update dialog.
   */
  boolean authBlocked = false;
    
  /**
   * Bound to the main looper, so its messages are handled on the UI thread whichever thread sends
   * them; what codes 3, 4 and 5 do is up to MessageHandler.
   */
  Handler handler = new MessageHandler(this, Looper.getMainLooper());
    
  /**
   * Views of the update dialog; setUpdateState writes to them, so they must be assigned before it
   * is called.
   */
  TextView titleView = null;
  TextView messageView = null;
  RelativeLayout buttonLayout = null;
  Button primaryButton = null;
  Button secondaryButton = null;
  ProgressBar progressBar = null;    
  AlertDialog alertDialog = null;
  /**
   * Running update download; shutdown cancels it.
   */
  DownloadTask updateTask = null;
  /**
   * Stays -1 until setUpdateState first stores a state.
   */
  int updateState = -1;

  /**
   * Builds the three endpoint URLs once from resource strings: startup reports go to the widget
   * startup host, and errors and events go to the analytics host. The thread is only named here;
   * the work begins when start calls run.
   */
  public AnalyticsThread(Context context, AnalyticsAgent agent, boolean authEnabled)
  {
    this.context = context;
    this.authEnabled = authEnabled;
    this.agent = agent;
    this.pendingReports = new HashMap();
    widgetStartupUrl = (ResoureFinder.getInstance().getString(context, "widget_startup_report_host") + "/widgetStartup/postData/");
    errorReportUrl = (ResoureFinder.getInstance().getString(context, "analytics_host") + "/anError/byFile/");
    eventReportUrl = (ResoureFinder.getInstance().getString(context, "analytics_host") + "/anEvent/byFile/");
    setName("Appcan-Analytics");
  }

  /**
   * Returns the server's status string, or null when there is no response or the response is not
   * JSON with a status. The batch in data goes back into the backlog whenever the status is not
   * exactly "success", so passing a null res is how callers store a batch without sending it.
   * Example: res {"status":"fail"} returns "fail" and data is saved; res {"status":"success"}
   * returns "success" and nothing is saved.
   */
  private String parseResponse(String data, String res){
      String status = null;
      if (res == null || res.length() <= 0) {
          saveReportData(data);
          return status;
      }
      try {
          JSONObject json = new JSONObject(res);
          status = json.getString("status");
          if (!("success".equals(status))) {
              saveReportData(data);
          }
      } catch (JSONException e) {
          saveReportData(data);
          e.printStackTrace();
      }
      return status;
  }

  /**
   * Picks how authorization continues after the startup reply. A stored status of 2, written by
   * saveAccessToken, clears the saved "auth" flag and sends message 4, but the method goes on.
   * Then an auditSidType of 1 hands the three values to the handler as one ';'-joined string in
   * message 5, while any other value, including the default -1, polls the server right here on the
   * calling thread.
   */
  final void dispatchAuth(String softToken, String auditType, String authType) {
      SharedPreferences.Editor editor = context.getSharedPreferences(
              "saveDate", Context.MODE_WORLD_READABLE).edit();
      SharedPreferences preferences = context.getSharedPreferences(
              "mamStatus", Context.MODE_PRIVATE);
      int status = preferences.getInt("status", 0);
      if (2 == status) {
          editor.putBoolean("auth", false);
          editor.commit();
          handler.sendEmptyMessage(4);
      }
      int auditSidType = preferences.getInt("auditSidType", -1);
      if (1 == auditSidType) {
          Message msg = new Message();
          msg.what = 5;
          msg.obj = softToken + ";" + auditType + ";" + authType;
          handler.sendMessage(msg);
      } else {
          pollAuthStatus(softToken, auditType, authType);
      }
  }

  /**
   * Stores the state, then rewrites the update dialog's title, message and button text and chooses
   * between the button row and the progress bar: state 1 hides the buttons and shows the bar, and
   * states 0, 2 and 3 do the reverse. The views must exist and, being Android views, be changed on
   * the UI thread. An unknown state is stored but leaves the views unchanged.
   */
  static void setUpdateState(AnalyticsThread thread, int state) {
      thread.updateState = state;
      switch (thread.updateState) {
          case 0:
              thread.titleView.setText("\u66f4\u65b0\u63d0\u793a");
              thread.messageView.setText("\u90e8\u5206\u5185\u5bb9\u66f4\u65b0\u4f18\u5316\uff0c\u8bf7\u66f4\u65b0\u540e\u4f7f\u7528");
              thread.primaryButton.setText("\u66f4\u65b0");
              thread.buttonLayout.setVisibility(View.VISIBLE);
              thread.progressBar.setVisibility(View.GONE);
              break;
          case 1:
              thread.titleView.setText("\u66f4\u65b0\u4e2d");
              thread.messageView.setText("\u8bf7\u52ff\u5173\u95ed\u6216\u79bb\u5f00\u5f53\u524d\u754c\u9762\uff0c\u4ee5\u514d\u9020\u6210\u66f4\u65b0\u5931\u8d25");
              thread.buttonLayout.setVisibility(View.GONE);
              thread.progressBar.setVisibility(View.VISIBLE);
              break;
          case 2:
              thread.titleView.setText("\u66f4\u65b0\u5931\u8d25");
              thread.messageView.setText("\u53ef\u80fd\u7f51\u7edc\u4f20\u8f93\u6216\u5176\u4ed6\u95ee\u9898\u9020\u6210\uff0c\u8bf7\u70b9\u51fb\u91cd\u8bd5");
              thread.primaryButton.setText("\u91cd\u8bd5");
              thread.buttonLayout.setVisibility(View.VISIBLE);
              thread.progressBar.setVisibility(View.GONE);
              break;
          case 3:
              thread.titleView.setText("\u7ee7\u7eed\u66f4\u65b0");
              thread.messageView.setText("\u4e0a\u6b21\u66f4\u65b0\u672a\u5b8c\u6210\uff0c\u8bf7\u7ee7\u7eed\u66f4\u65b0");
              thread.primaryButton.setText("\u66f4\u65b0");
              thread.buttonLayout.setVisibility(View.VISIBLE);
              thread.progressBar.setVisibility(View.GONE);
              break;
          default:
              break;
      }
  }

  /**
   * Marks the management status as 2, which dispatchAuth later reads to clear the auth flag; an
   * empty or null token leaves the previously stored token in place.
   */
  static void saveAccessToken(AnalyticsThread thread, String accessToken) {
      SharedPreferences.Editor mamEditor = thread.context.getSharedPreferences(
              "mamStatus", Context.MODE_PRIVATE).edit();
      mamEditor.putInt("status", 2);
      if (!TextUtils.isEmpty(accessToken)) {
          mamEditor.putString("accessToken", accessToken);
      }
      mamEditor.commit();
  }

  /**
   * Saves the download progress that run reads to decide whether a patch can resume: the url, the
   * total and downloaded counts, and the local path derived from the url.
   */
  static void saveUpdateInfo(AnalyticsThread thread, String url, int totalSize, int downloaded) {
      SharedPreferences.Editor editor = thread.context.getSharedPreferences(
              "updateInfo", Context.MODE_WORLD_READABLE).edit();
      editor.putString("url", url);
      editor.putInt("totalSize", totalSize);
      editor.putInt("downloaded", downloaded);
      editor.putString("filePath", getDownloadPath(url));
      editor.commit();
  }

  /**
   * Does nothing unless the context is an Activity; otherwise posts the dialog with the message,
   * code and three auth values to the UI thread.
   */
  static void showAuthDialog(AnalyticsThread thread, String softToken, String auditType, String authType,
          String message, int code) {
      if (thread.context instanceof Activity) {
          ((Activity) thread.context).runOnUiThread(new AuthDialogRunnable(thread, message, code,
                  softToken, auditType, authType));
      }
  }

  /**
   * Writes the flag under the key "Waitting", spelled as shown; any reader has to use the same
   * key.
   */
  static void setWaiting(AnalyticsThread thread, boolean waiting) {
      SharedPreferences.Editor mamEditor = thread.context.getSharedPreferences(
              "mamStatus", Context.MODE_PRIVATE).edit();
      mamEditor.putBoolean("Waitting", waiting);
      mamEditor.commit();
  }

  /**
   * Posts a ToastRunnable only while the loop is running and the context is an Activity, so
   * messages after shutdown are dropped.
   */
  private void showMessage(String msg)
  {
        if ((running) && ((context instanceof Activity)))
        ((Activity)context).runOnUiThread(new ToastRunnable(this, msg));
        
  }
    
    
  /**
   * Queries the auth status up to six times, counting no-sid and no-token results separately, and
   * stops at the first other result or when either count reaches three, which forces res to 3.
   * Since queryAuthStatus returns only 0, 2, 3 or 4, res always ends as 3, 0 or 2. Example:
   * results 4, 3, 4, 4 bring noTokenCount to 3 on the fourth try, so res is 3. Then 3 blocks auth
   * and shows the auth view, 0 opens the policy screen, and 2 completes authorization.
   */
  final void pollAuthStatus(String softToken, String auditType, String authType) {
      int res = 0;
      int noSidCount = 0;
      int noTokenCount = 0;
      // Five non-final results always push one count to three, so the sixth try is never reached.
      for (int i = 0; i < 6; i++) {
          res = queryAuthStatus(softToken);
          if (res == codeNoSid) {
              noSidCount++;
          } else if (res == codeNoToken) {
              noTokenCount++;
          } else {
              break;
          }
          if (noSidCount == 3 || noTokenCount == 3) {
              res = 3;
              break;
          }
      }
      // Message 3 goes out for every outcome before the branch below runs.
      handler.sendEmptyMessage(3);
      if (res == 3) {
          authBlocked = true;
          if (context instanceof Activity) {
              ((Activity) context).runOnUiThread(new ShowAuthRunnable(this,
                      softToken, auditType, authType));
          }
      } else if (res == 0) {
          launchPolicyActivity(softToken, auditType, authType);
      } else {
          // The browser activity receives the authorize id that queryAuthStatus saved on success.
          if (context instanceof EBrowserActivity) {
              ((EBrowserActivity) context).onAuthorized(getAuthorizeId());
          }
          SharedPreferences.Editor editor = context.getSharedPreferences(
                  "saveDate", Context.MODE_WORLD_READABLE).edit();
          editor.putBoolean("auth", false);
          editor.commit();
          handler.sendEmptyMessage(4);
          SharedPreferences.Editor mamEditor = context.getSharedPreferences(
                  "mamStatus", Context.MODE_PRIVATE).edit();
          String authSid = null;
          if (TextUtils.isEmpty(authSid)) {
              mamEditor.putInt("auditSidType", 0);
          } else {
              mamEditor.putInt("auditSidType", 1);
          }
          mamEditor.putString("auditSid", authSid);
          mamEditor.commit();
      }
  }

  static void markRunning(AnalyticsThread thread) {
      thread.running = true;
  }

  /**
   * Cancels any AuthTask still running before starting a new one, so authTask tracks at most one;
   * the task gets the management host read from resources and no execute arguments.
   */
  static void startAuthTask(AnalyticsThread thread, String softToken, String auditType, String authType) {
      String mamHost = ResoureFinder.getInstance().getString(thread.context, "mam_host");
      if (thread.authTask != null) {
          thread.authTask.cancel(true);
          thread.authTask = null;
      }
      thread.authTask = new AuthTask(thread, softToken, auditType, authType, mamHost);
      thread.authTask.execute(new String[0]);
  }

  static String getDownloadPath(String url)
  {
    String dirPath = BUtility.getSdCardRootPath() + "widgetone/down/";
        
    File dir = new File(dirPath);
    if (!(dir.exists()))
      dir.mkdirs();
        
    return dirPath + url.substring(1 + url.lastIndexOf("/"));
  }

  /**
   * Resets the management status to 0, sends message 4 and opens PolicyActivity for result with
   * request code 100001, passing the three auth values and the current requested orientation. The
   * context has to be an Activity for the casts to succeed. This thread is then registered as
   * MAMFormActivity's shield callback, and the saved auth flag is cleared so showAuthProgress
   * stops showing.
   */
  final void launchPolicyActivity(String softToken, String auditType, String authType) {
      SharedPreferences.Editor mamEditor = context.getSharedPreferences(
              "mamStatus", Context.MODE_PRIVATE).edit();
      mamEditor.putInt("status", 0);
      mamEditor.commit();
      handler.sendEmptyMessage(4);
      Intent intent = new Intent(context, PolicyActivity.class);
      intent.putExtra("SoftToken", softToken);
      intent.putExtra("auditType", auditType);
      intent.putExtra("authType", authType);
      intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
      intent.putExtra("Orientation", ((Activity) context).getRequestedOrientation());
      ((Activity) context).startActivityForResult(intent, 100001);
      MAMFormActivity.setShieldCallback(this);
      SharedPreferences.Editor editor = context.getSharedPreferences(
              "saveDate", Context.MODE_WORLD_READABLE).edit();
      editor.putBoolean("auth", false);
      editor.commit();
  }

  static void clearDialogWaiting(AnalyticsThread thread) {
      thread.dialogWaiting = false;
  }

  /**
   * Drains the three in-memory sources into one string of records, each ending in "\r", and
   * returns an empty string when all of them are empty. Each source is read and cleared inside a
   * synchronized block on that source.
   */
  private String collectReportData()
  {
    StringBuilder data = new StringBuilder();
    synchronized (this.agent.pendingLines) {
        if (this.agent.pendingLines.size() != 0) {
            for (String line : this.agent.pendingLines) {
                data.append(line);
                data.append("\r");
            }
            this.agent.pendingLines.clear();
        }
    }
    // pair each update with its matching auth entry by id
    synchronized (this.agent.pendingUpdates) {
        // i is decremented after a removal so the next pass rechecks the element that slid into
        // slot i. An update with no matching auth stays queued for a later call, while a matched
        // pair is removed from both lists.
        for (int i = 0; i < this.agent.pendingUpdates.size(); i++) {
            String[] update = this.agent.pendingUpdates.get(i);
            int j = 0;
            while (j < this.agent.pendingAuths.size()) {
                String[] auth = this.agent.pendingAuths.get(j);
                if (!(update[0].equals(auth[1]))) {
                    j++;
                    continue;
                }

                this.agent.pendingAuths.remove(j);
                this.agent.pendingUpdates.remove(i--);

                // A matched pair becomes 0;auth0;auth1;auth2;update2;auth3;update1;auth4, so auth
                // arrays need at least five entries and update arrays three. Example: auth
                // {a,k,b,c,d} and update {k,u1,u2} give 0;a;k;b;u2;c;u1;d.
                data.append(0);
                data.append(";");
                data.append(auth[0]);
                data.append(";");
                data.append(auth[1]);

                data.append(";");
                data.append(auth[2]);
                data.append(";");
                data.append(update[2]);

                data.append(";");
                data.append(auth[3]);
                data.append(";");
                data.append(update[1]);

                data.append(";");
                data.append(auth[4]);
                data.append("\r");
                break;
            }
        }
    }
    synchronized (this.pendingReports) {
        // Each entry becomes type;keyPrefix;time;status, with ";[extra]" added only when extra is
        // non-empty; keyPrefix is the key up to its first ';'. Example: key "e1;x" with type 2,
        // time t, status 1 and empty extra yields 2;e1;t;1.
        for (String key : (Set<String>) this.pendingReports.keySet()) {
            ReportEntry report = (ReportEntry) this.pendingReports.get(key);
            data.append(report.type).append(";");
            data.append(key.split(";")[0]).append(";");
            data.append(report.time).append(";");
            data.append(report.status);
            if ((report.extra != null) && (report.extra.length() > 0))
            {
                data.append(";[");
                data.append(report.extra);
                data.append("]");
            }
            data.append("\r");
        }
        this.pendingReports.clear();
    }
    return data.toString();
  }

  /**
   * Appends to the "reportData" backlog instead of replacing it, so failed batches accumulate
   * until popReportData takes them; empty or null data is ignored. Records already end in "\r", so
   * plain concatenation keeps them apart.
   */
  private void saveReportData(String data)
  {
        if (TextUtils.isEmpty(data))
            return;

    SharedPreferences prefs = this.context.getSharedPreferences(PrefsConstants.PREFS_NAME, Context.MODE_WORLD_READABLE);

    String oldData = prefs.getString("reportData", "");
    SharedPreferences.Editor editor = prefs.edit();

    BDebug.d("debug", "oldData + data == " + oldData + data);
    editor.putString("reportData", oldData + data);
    editor.commit();
  }

  /**
   * Records when a daily batch last succeeded; strategy 2 parses this string back with new
   * Date(String), so AnalyticsUtil.now must produce a form that constructor accepts.
   */
  private void saveReportTime() {
      SharedPreferences.Editor editor = context.getSharedPreferences(
              PrefsConstants.PREFS_NAME, Context.MODE_WORLD_READABLE).edit();
      editor.putString("reportTime",
              AnalyticsUtil.now());
      editor.commit();
  }

  /**
   * Passing null removes the stored id, as SharedPreferences treats a null string value;
   * getAuthorizeId then returns null. run does this before each authorization.
   */
  private void saveAuthorizeId(String authorizeId) {
      SharedPreferences.Editor mamEditor = context.getSharedPreferences("mamStatus",
              Context.MODE_PRIVATE).edit();
      mamEditor.putString("authorizeID", authorizeId);
      mamEditor.commit();
  }

  /**
   * Returns codeNoSid when the sid request gets no body, codeNoToken when the token check gets no
   * body, 2 when authorization is confirmed, and 0 otherwise, including on any exception. When
   * AuthStatus is "auth", it signs the stored access token together with the AuthSid and posts the
   * result as md5Code; returning 2 then needs a token reply with status "ok" and an AuthStatus
   * other than "audit". Any other AuthStatus except "audit" yields 2 directly. The AuthSid is
   * saved before the token check, so it stays stored even when that check fails.
   */
  private int queryAuthStatus(String softToken) {
      int authStatus = 0;
      String mamHost = ResoureFinder.getInstance().getString(context,
              "mam_host");
      System.out.println("run mam  sidString");
      String sidString = HttpHelper.get(mamHost + "/term/" + softToken
              + "/authSid", context);
      System.out.println("run mam  sidString = " + sidString);
      if (TextUtils.isEmpty(sidString))
          return codeNoSid;// 服务器响应异常，继续保留
      try {
          JSONObject json = new JSONObject(sidString);
          String status = json.getString("status");
          // A status other than "ok" falls through to return 0.
          if ("ok".equals(status)) {
              JSONObject info = new JSONObject(json.getString("info"));
              String authSid;
              if ("auth".equals(info
                      .getString("AuthStatus"))) {
                  List<NameValuePair> tokenParams = new ArrayList<NameValuePair>();
                  String[] acToken = {getAccessToken(),
                          info.getString("AuthSid") };
                  tokenParams.add(new BasicNameValuePair("md5Code",
                          AnalyticsUtil.sign(acToken)));
                  AnalyticsUtil.logDebug("AccessToken == ***");
                  System.out.println("run mam  checkAccessToken");
                  String tokenResponse = HttpHelper.post(mamHost + "/term/"
                          + softToken + "/authSid", tokenParams, context);
                  System.out.println("run mam  checkAccessToken = "
                          + tokenResponse);
                  authSid = info.getString("AuthSid");
                  saveAuthorizeId(authSid);
                  if (TextUtils.isEmpty(tokenResponse))
                      return codeNoToken;// 服务器token异常，继续保留
                  JSONObject tokenJson = new JSONObject(tokenResponse);
                  status = tokenJson.getString("status");
                  if ("ok".equals(status)) {
                      JSONObject tokenInfo = new JSONObject(tokenJson.getString("info"));
                      String tokenAuthStatus = tokenInfo.getString("AuthStatus");
                      if (!"audit"
                              .equals(tokenAuthStatus)) {
                          authSid = info.getString("AuthSid");
                          saveAuthorizeId(authSid);
                          authStatus = 2;// 授权成功
                      }
                  }
              } else if (!"audit".equals(info
                      .getString("AuthStatus"))) {
                  authSid = info.getString("AuthSid");
                  saveAuthorizeId(authSid);
                  authStatus = 2;
              }
          }
      } catch (Exception e) {
      }
      return authStatus;
  }

  /**
   * Returns the whole backlog and empties it in the same edit; callers have to save it again
   * through parseResponse or saveReportData if sending fails, or it is gone.
   */
  private String popReportData()
  {
    SharedPreferences prefs = this.context.getSharedPreferences(PrefsConstants.PREFS_NAME, Context.MODE_WORLD_READABLE);

    String data = prefs.getString("reportData", "");
    SharedPreferences.Editor editor = prefs.edit();
    editor.putString("reportData", "");
    editor.commit();
    return data;
  }

  static void markAuthBlocked(AnalyticsThread thread) {
      thread.authBlocked = true;
  }

  /**
   * Null when saveAccessToken has never stored a token.
   */
  private String getAccessToken() {
      return context.getSharedPreferences(
              "mamStatus",
              Context.MODE_PRIVATE).getString(
              "accessToken", null);
  }

  static String getAuditSid(AnalyticsThread thread) {
      return thread.context.getSharedPreferences("mamStatus", Context.MODE_PRIVATE).getString("auditSid", null);
  }

  private String getAuthorizeId() {
      return context.getSharedPreferences("mamStatus",
              Context.MODE_PRIVATE).getString(
              "authorizeID", null);
  }

  /**
   * Stops the loop after its current pass, then stores any in-memory records in the backlog by
   * passing a null response to parseResponse. This has to happen before context is cleared,
   * because saving reads preferences through it. Afterwards the update download is cancelled and
   * the HTTP helper released.
   */
  public final void shutdown()
  {
    this.running = false;
    parseResponse(collectReportData(), null);
    this.context = null;
    if (updateTask != null) {
        updateTask.cancel(true);
        updateTask = null;
    }
    HttpHelper.release();
  }

  /**
   * Shows the shield only when authorization is enabled, the saved "auth" flag is true (it reads
   * true when never written), and authorization has not been blocked. The text depends on whether
   * an authorize id is already stored, but the dialog is built only once, so later calls reuse the
   * text chosen the first time.
   */
  public final void showAuthProgress() {
      boolean authStatus = context.getSharedPreferences("saveDate",
              Context.MODE_WORLD_READABLE).getBoolean("auth", true);

      if (authEnabled && authStatus && !authBlocked) {
          String msg = "正在授权中...";
          if (!TextUtils.isEmpty(getAuthorizeId())) {
              msg = "核对授权中...";
          }
          if (progressDialog == null) {
              LayoutInflater layoutInflater = LayoutInflater.from(context);
              View rootView = layoutInflater.inflate(
                      EUExUtil.getResLayoutID("platform_mam_shieldlayer_layout"), null);
              TextView progressText = rootView.findViewById(
                      EUExUtil.getResIdID("mam_progress_dialog_text"));
              progressText
                      .setText(msg);
              System.out.println("initProgressDialog===============");
              progressDialog = new ShieldDialog(context);
              progressDialog.setContentView(rootView);
              Window window = progressDialog.getWindow();
              WindowManager.LayoutParams wl = window.getAttributes();
              // An alpha below 1 keeps the window partly transparent over the screen beneath.
              wl.alpha = 0.8f;
              window.setAttributes(wl);
              progressDialog.setCancelable(true);
          }
          progressDialog.show();
      }
  }

  /**
   * Does nothing until showAuthProgress has built the dialog.
   */
  @Override
  public final void dismissProgress() {
      if (progressDialog != null) {
          progressDialog.dismiss();
      }
  }

  /**
   * Kept so startAuthTask can cancel the previous task before starting another.
   */
  AsyncTask authTask = null;
  AlertDialog.Builder dialogBuilder = null;
  AlertDialog dialog = null;
  @Override
  public final void run() {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
      this.running = true;
      try {

          while (this.running) {
              switch (this.agent.strategy) {
                  case -1:
                  {
                      BDebug.d("debug", "analyticsAgent.m_strategy == "
                              + this.agent.strategy);

                      // When the agent is not ready, an exit runnable is posted and the loop ends
                      // without reporting.
                      if (!AnalyticsAgent.isReady(this.context)) {
                          Context activity = this.context;
                          if ((activity instanceof Activity))
                              ((Activity) activity).runOnUiThread(new ExitRunnable(this, activity));
                          this.running = false;
                          continue;
                      }
                      // Moving to -2 before sending keeps this branch from running twice; -2 falls
                      // to the default case, which only sleeps, until the reply sets a real
                      // strategy.
                      this.agent.strategy = -2;
                      SharedPreferences saveData = this.context
                              .getSharedPreferences("saveDate", Context.MODE_WORLD_READABLE);
                      String startupReport = this.agent.buildReport();
                      String urlWithParam = widgetStartupUrl + AnalyticsUtil
                              .buildSuffix(this.context, this.agent.appId,
                                      PrefsConstants.PREFS_NAME);
                      SharedPreferences.Editor reportEditor = saveData.edit();
                      reportEditor.putString("reportMsg", startupReport);
                      reportEditor.putString("reportUrl", urlWithParam);
                      reportEditor.commit();

                      String result = HttpHelper.post(startupReport, urlWithParam, this.context);

                      // With root blocking on, a rooted device shows a message and the process is
                      // killed after five seconds, whatever the server replied.
                      if ((AnalyticsAgent.blockRooted) && (EUtil.deviceBeRoot())) {
                          showMessage("本应用仅适用于未Root机，即将关闭。");
                          Thread.sleep(5000L);
                          android.os.Process.killProcess(android.os.Process.myPid());
                      }

                      if (!(TextUtils.isEmpty(result))) {
                          BDebug.d("debug", "res == " + result);
                          try {
                              // Fields read with plain getString are required: if any is missing,
                              // the JSONException is caught below and the loop stops. The
                              // has-checked ones are optional and default to empty, or to
                              // "upgrade" for pkgType.
                              JSONObject json = new JSONObject(result);
                              String status = json.getString("status");
                              String info = json.getString("info");
                              String reportMethod = json.getString("reportMethod");
                              String pushMes = json.getString("pushMes");
                              String mySpaceStatus = json.getString("mySpaceStatus");
                              String mySpaceMoreApp = json.getString("mySpaceMoreApp");
                              String widgetStatus = json.getString("widgetStatus");
                              String widgetAdStatus = json.getString("widgetAdStatus");
                              String appParam = json.getString("appParam");
                              String eraseData = json.getString("eraseData");
                              String newAppUrl = json.getString("newAppUrl");
                              String widgetPlugins = "";
                              String widgetWnds = "";
                              //强制更新
                              String forceUpdate = "";
                              json.has("needAuth");
                              String pkgType = "upgrade";

                              if (json.has("pkgType")) {
                                  pkgType = json.getString("pkgType");
                              }
                              String authType = "";
                              if (json.has("authType")) {
                                  authType = json.getString("authType");
                              }
                              if (json.has("widgetPlugins")) {
                                  widgetPlugins = json.getString("widgetPlugins");
                              }
                              if (json.has("widgetWnds")) {
                                  widgetWnds = json.getString("widgetWnds");
                              }
                              if (json.has("forceUpdate")) {
                                  forceUpdate = json.getString("forceUpdate");
                              }

                              String auditType = "";
                              if (json.has("auditType")) {
                                  auditType = json.getString("auditType");
                              }

                              // An error status with error info shows a fixed message and skips
                              // the rest; strategy is still -2, so the loop then idles in the
                              // default case.
                              if (("error".equals(status)) && ("error".equals(info))) {
                                  showMessage(ResoureFinder.getInstance().getString(this.context, "exit_message_appid"));
                                  continue;
                              }

                              // A widget status of "000" under widgetStatusCheck shows the
                              // server's info, or a fixed message when it is empty, and skips the
                              // rest in the same way.
                              if ((AnalyticsAgent.widgetStatusCheck) && ("000".equals(widgetStatus))) {
                                  if (TextUtils.isEmpty(info)) {
                                      showMessage(ResoureFinder.getInstance()
                                              .getString(this.context, "exit_message_server"));
                                      continue;
                                  }
                                  showMessage(info);
                                  continue;
                              }

                              // widgetPlugins is a JSON array of objects with a name, and those
                              // names become the disabled plugins. A parse error may leave the
                              // array partly filled, but the raw string is still saved.
                              if (!(TextUtils.isEmpty(widgetPlugins))) {
                                  try {
                                      JSONArray arrayPlugins = new JSONArray(widgetPlugins);
                                      WidgetDataConfig.widgetData.disablePlugins = new String[arrayPlugins
                                              .length()];
                                      for (int k = 0; k < arrayPlugins.length(); ++k)
                                          WidgetDataConfig.widgetData.disablePlugins[k] = arrayPlugins
                                                  .getJSONObject(k).getString("name");
                                  }
                                  catch (Exception e) {
                                  }

                                  SharedPreferences.Editor pluginEditor = saveData.edit();
                                  pluginEditor.putString("disablePlugins", widgetPlugins);
                                  pluginEditor.commit();
                              }

                              // Entries containing ':' go to disableSonWindows with every colon
                              // removed, and the others go to disableRootWindows. Example:
                              // "main,list:,detail" gives root [main, detail] and son [list];
                              // split drops the empty piece after the trailing comma. A list with
                              // no entries keeps its earlier value.
                              if (!(TextUtils.isEmpty(widgetWnds))) {
                                  String[] arrayWnds = widgetWnds.split(",");
                                  StringBuilder rootSb = new StringBuilder();
                                  StringBuilder sonSb = new StringBuilder();
                                  for (String wnd : arrayWnds) {
                                      if (wnd.contains(":")) {
                                          sonSb.append(wnd.replaceAll(":", ""));
                                          sonSb.append(",");
                                      } else {
                                          rootSb.append(wnd);
                                          rootSb.append(",");
                                      }
                                  }
                                  if (rootSb.length() > 0) {
                                      WidgetDataConfig.widgetData.disableRootWindows = rootSb.toString()
                                              .split(",");
                                  }

                                  if (sonSb.length() > 0) {
                                      WidgetDataConfig.widgetData.disableSonWindows = sonSb.toString()
                                              .split(",");
                                  }

                                  SharedPreferences.Editor windowEditor = saveData.edit();
                                  windowEditor.putString("disableWindows",
                                          widgetWnds);
                                  windowEditor.commit();
                              }

                              // A patch is only offered when patching is enabled, the loop is
                              // running and a new URL is given.
                              if ("patch".equals(pkgType)) {
                                  if ((AnalyticsAgent.patchEnabled) && (this.running) && (!(TextUtils.isEmpty(newAppUrl)))) {
                                      SharedPreferences updateInfo = this.context.getSharedPreferences("updateInfo", Context.MODE_WORLD_READABLE);
                                      String currentApkUrl = updateInfo.getString("url", "");
                                      PatchInfo patch = new PatchInfo(this);
                                      patch.url = newAppUrl;
                                      // A download resumes only when the stored url equals the new
                                      // one, the saved file still exists, and both stored sizes
                                      // are non-zero. Example: same url, file present, totalSize
                                      // 2000 and downloaded 500 resume at 500; downloaded 0 starts
                                      // over.
                                      if (!(currentApkUrl.equals(newAppUrl))) {
                                          patch.resumable = false;
                                      } else if (!(new File(updateInfo.getString("filePath", "")).exists())) {
                                          patch.resumable = false;
                                      } else {
                                          int totalSize = updateInfo.getInt("totalSize", 0);
                                          int downloaded = updateInfo.getInt("downloaded", 0);
                                          if ((totalSize != 0) && (downloaded != 0)) {
                                              patch.resumable = true;
                                              patch.downloaded = downloaded;
                                              patch.totalSize = totalSize;
                                          } else {
                                              patch.resumable = false;
                                          }
                                      }
                                      // Any forceUpdate value except "false", including empty,
                                      // shows the patch dialog; "false" posts the skippable
                                      // runnable instead.
                                      if (!("false".equals(forceUpdate))) {
                                          PatchDialogRunnable runnable = new PatchDialogRunnable(this, newAppUrl, patch);
                                          ((Activity) this.context).runOnUiThread(runnable);
                                      }
                                      else if ((this.context instanceof Activity)) {
                                          PatchSkipRunnable runnable = new PatchSkipRunnable(this, patch, newAppUrl);
                                          ((Activity) this.context).runOnUiThread(runnable);
                                      }
                                  }
                              }
                              else if ((AnalyticsAgent.forceUpdateEnabled) && (!(TextUtils.isEmpty(newAppUrl)))) {
                                  if ((this.running) && ((this.context instanceof Activity))) {
                                      UpdateDialogRunnable dialogRunnable = new UpdateDialogRunnable(this, info, newAppUrl, this, forceUpdate);
                                      ((Activity) this.context).runOnUiThread(dialogRunnable);
                                  }
                                  // block until the update dialog notifies this thread
                                  synchronized (this) {
                                      this.authBlocked = true;
                                      this.handler.sendEmptyMessage(4);
                                      // Blocks on this object's monitor until something calls
                                      // notify on it; authBlocked, set just before, keeps the auth
                                      // shield hidden meanwhile.
                                      wait();
                                  }
                              }

                              // On "true", the app's data folder is cleared except its lib folder
                              // through AnalyticsUtil.eraseAllButLibs.
                              if ("true".equals(eraseData)) {
                                  String dirName = "/data/data/" + this.context.getPackageName();

                                  File dataDir = new File(dirName);
                                  String libsDir = dirName + "/lib";
                                  AnalyticsUtil.eraseAllButLibs(dataDir, dirName, libsDir);
                              }

                              // spaceStatus packs two flags: 2 or 1 for mySpaceStatus and 8 or 4
                              // for mySpaceMoreApp, where "000" picks the larger bit. Example:
                              // "000" and "001" give 2|4 = 6. The widget row is only rewritten
                              // when the value changes.
                              int spaceStatus = ("000".equals(mySpaceStatus)) ? 2 : 1;
                              spaceStatus |= (("000".equals(mySpaceMoreApp)) ? 8 : 4);
                              if ("000".equals(widgetAdStatus))
                                  WidgetDataConfig.widgetData.m_widgetAdStatus = 0;
                              else {
                                  WidgetDataConfig.widgetData.m_widgetAdStatus = 1;
                              }
                              if (WidgetDataConfig.widgetData.m_spaceStatus != spaceStatus) {
                                  WidgetDataConfig.widgetData.m_spaceStatus = spaceStatus;
                                  String sql = "UPDATE widget SET spaceStatus = " + spaceStatus + " WHERE appId = '"
                                          + String.valueOf(WidgetDataConfig.widgetData.m_appId).replace("'", "''") + "'";
                                  WidgetDbHelper widgetDbHelper = new WidgetDbHelper(this.context);
                                  widgetDbHelper.open();
                                  widgetDbHelper.execSql(sql);
                                  widgetDbHelper.close();
                              }

                              if (reportMethod == null)
                                  reportMethod = "0";

                              SharedPreferences.Editor pushEditor = saveData.edit();

                              // A disabled feature overrides the server: push becomes "0" and the
                              // app params become empty before they are saved.
                              if (!(AnalyticsAgent.pushEnabled)) {
                                  pushMes = "0";
                              }

                              pushEditor.putString("pushMes", pushMes);

                              if (!(AnalyticsAgent.paramsEnabled)) {
                                  appParam = "";
                              }

                              pushEditor.putString("appParam", appParam);
                              pushEditor.commit();
                              // The local push setting defaults to the server's value, so until it
                              // is set the server alone decides.
                              String localPushon = saveData.getString("localPushMes", pushMes);

                              // The push service gets type 1 only when both the server and local
                              // values are "1", and type 0 otherwise.
                              if ((TextUtils.isEmpty(pushMes)) || (!("1".equals(pushMes))) || (!("1".equals(localPushon)))) {
                                  Intent intent = new Intent(this.context, PushService.class);
                                  intent.putExtra("type", 0);
                                  this.context.startService(intent);
                              } else {
                                  Intent intent = new Intent(this.context, PushService.class);
                                  intent.putExtra("type", 1);
                                  this.context.startService(intent);
                              }
                              SharedPreferences.Editor authEditor = saveData.edit();

                              // The soft token is the same query suffix used on the report URLs;
                              // it and the audit and auth types are saved for later auth steps,
                              // and any old authorize id is cleared.
                              String softToken = AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME);
                              SharedPreferences.Editor editor = this.context.getSharedPreferences(
                                      "mamStatus", Context.MODE_PRIVATE).edit();
                              editor.putString("auditType", auditType);
                              editor.putString("softToken", softToken);
                              editor.putString("authType", authType);
                              editor.commit();
                              saveAuthorizeId(null);
                              // Auth runs here on this thread unless it is disabled or the server
                              // reports "InCourseOf"; dispatchAuth may block during its network
                              // polls.
                              if ((this.authEnabled) && (!"InCourseOf".equals(authType))) {
                                  authEditor.putBoolean("auth", true);
                                  authEditor.commit();
                                  dispatchAuth(softToken, auditType, authType);
                              } else {
                                  authEditor.putBoolean("auth", false);
                                  authEditor.commit();
                                  this.handler.sendEmptyMessage(4);
                              }

                              BDebug.d("debug", "status == " + status);
                              BDebug.d("debug", "reportMethod == " + reportMethod);

                              // A reply was handled, so the agent's retry count starts over.
                              this.agent.retryCount = 0;

                              // With looping on, the reply's reportMethod becomes the strategy for
                              // the following passes; a non-numeric value throws and ends the loop
                              // through the catch below.
                              if (AnalyticsAgent.loopEnabled) {
                                  this.agent.strategy = Integer.valueOf(reportMethod);
                                  this.running = true;
                              } else {
                                  this.running = false;
                              }
                          } catch (Exception e) {
                              this.running = false;
                              e.printStackTrace();
                          }
                      } else {
                          // No reply stops the loop. If the shield dialog exists, it is closed,
                          // the connect-failed runnable is posted, and this thread sleeps in
                          // one-second steps until clearDialogWaiting resets the flag.
                          this.running = false;
                          BDebug.d("debug", "res == " + result);
                          if (this.progressDialog != null) {
                              this.progressDialog.dismiss();
                              if ((this.context instanceof Activity))
                                  ((Activity) this.context).runOnUiThread(new ConnectFailedRunnable(this));
                              if (!this.dialogWaiting) {
                                  this.dialogWaiting = true;
                              }
                              while (this.dialogWaiting) {
                                  try {
                                      Thread.sleep(1000L);
                                  } catch (InterruptedException e) {
                                      e.printStackTrace();
                                  }
                              }
                          }
                      }

                      // The error report is sent after the startup reply whatever its outcome, and
                      // its result is only logged.
                      String errorReport = this.agent.buildErrorReport();
                      if (!TextUtils.isEmpty(errorReport)) {
                          BDebug.d("debug", "error res == " + HttpHelper.post(errorReport,
                                  errorReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME),
                                  this.context));
                      }
                      try {
                          Thread.sleep(1000L);
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }
                      continue;
                  }
                  // Strategy 0 sends the stored backlog once, then every five seconds only moves
                  // new records into the backlog without sending them.
                  case 0:
                      // Each report strategy stops the loop once the browser activity is no longer
                      // active.
                      if (!EBrowserActivity.isActive) {
                          this.running = false;
                          break;
                      }

                      if (!(this.eventsSent)) {
                          String savedData = popReportData();

                          if (TextUtils.isEmpty(savedData)) {
                              try {
                                  Thread.sleep(1000L);
                              }
                              catch (InterruptedException e) {
                                  e.printStackTrace();
                              }

                              this.eventsSent = true;
                          }

                          String response = HttpHelper.post(savedData, eventReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME), this.context);

                          // A failed send puts the backlog back, but eventsSent still turns true,
                          // so this branch does not send it again.
                          parseResponse(savedData, response);

                          this.eventsSent = true;
                      }

                      // A null response makes parseResponse store the collected records instead of
                      // sending them.
                      parseResponse(collectReportData(), null);

                      try {
                          Thread.sleep(5000L);
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }

                      break;
                  // Strategy 1 sends new records and the backlog together on every pass, pausing
                  // five seconds after a send and one second when there is nothing to send.
                  case 1:
                      if (!EBrowserActivity.isActive) {
                          this.running = false;
                          break;
                      }

                      // Collected records come first, then the backlog; popReportData empties the
                      // backlog, so parseResponse re-saves the whole string when the send fails.
                      String data = collectReportData() + popReportData();

                      if ((data == null) || (data.length() == 0))
                          try {
                              Thread.sleep(1000L);
                          }
                          catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      else {
                          String response = HttpHelper.post(data, eventReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME), this.context);

                          parseResponse(data, response);

                          try {
                              Thread.sleep(5000L);
                          } catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      }
                      break;
                  // Strategy 2 sends at most once a day: with no saved reportTime it sends now,
                  // otherwise only when more than DAY_IN_MILLIS has passed, and it records the
                  // time on success.
                  case 2:
                      if (!EBrowserActivity.isActive) {
                          this.running = false;
                          break;
                      }

                      SharedPreferences prefs = this.context.getSharedPreferences(
                              PrefsConstants.PREFS_NAME, Context.MODE_WORLD_READABLE);

                      String reportTime = prefs.getString(
                              "reportTime", null);
                      String dailyData = collectReportData() + popReportData();

                      if ((dailyData == null) || (dailyData.length() == 0))
                          try {
                              Thread.sleep(1000L);
                          }
                          catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      else {
                          String result;
                          if (reportTime == null) {
                              String response = HttpHelper.post(dailyData, eventReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME), this.context);

                              result = parseResponse(dailyData, response);

                              if ("success".equals(result))
                                  saveReportTime();
                          }
                          else {
                              String now = AnalyticsUtil.now();
                              Date oldDate = new Date(reportTime);
                              Date nowDate = new Date(now);
                              // Example: a last success at 10:00 and now 10:30 the next day is
                              // 24.5 hours, so the batch is sent; at 09:30 it is 23.5 hours and
                              // the batch goes back into the backlog.
                              if (nowDate.getTime() - oldDate.getTime() > DateUtils.DAY_IN_MILLIS) {
                                  String response = HttpHelper.post(dailyData, eventReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME), this.context);

                                  String status = parseResponse(dailyData, response);

                                  if ("success".equals(status))
                                      saveReportTime();
                              }
                              else {
                                  // Less than a day has passed, so the drained records go back
                                  // into the backlog for a later send.
                                  saveReportData(dailyData);
                              }

                              try {
                                  Thread.sleep(5000L);
                              } catch (InterruptedException e) {
                                  e.printStackTrace();
                              }
                          }
                      }
                      break;
                  // Strategy 3 sends only on Wi-Fi; on other networks it stores new records in the
                  // backlog and waits five seconds. After a send on Wi-Fi there is no pause before
                  // the next pass.
                  case 3:
                      String wifiData;
                      if (!EBrowserActivity.isActive) {
                          this.running = false;
                          break;
                      }

                      if ("WIFI".equals(AnalyticsUtil.networkType(this.context))) {
                          wifiData = collectReportData() + popReportData();

                          if (TextUtils.isEmpty(wifiData)) {
                              try {
                                  Thread.sleep(5000L);
                              } catch (InterruptedException e) {
                                  e.printStackTrace();
                              }
                              break;
                          }

                          String response = HttpHelper.post(wifiData, eventReportUrl + AnalyticsUtil.buildSuffix(this.context, this.agent.appId, PrefsConstants.PREFS_NAME), this.context);

                          parseResponse(wifiData, response);

                          BDebug.d("debug", "res == " + response);
                      }
                      else {
                          parseResponse(collectReportData(), null);

                          try {
                              Thread.sleep(5000L);
                          } catch (InterruptedException e) {
                              e.printStackTrace();
                          }
                      }
                      break;
                  // Covers -2 and any unknown strategy by idling one second per pass.
                  default:
                      try {
                          Thread.sleep(1000L);
                      } catch (InterruptedException e) {
                          e.printStackTrace();
                      }
              }
          }

      } catch (Exception e) {
          // Reaching here leaves run, so the thread ends.
          e.printStackTrace();
      }
  }
}
