/*
 * Runs scheduled background work that first schedules a delayed license check and then syncs
 * locally stored SMS schedules with a remote portal. onStartJob resolves the user and builds
 * helper objects, then starts myBackgroundTask. When that task finishes, its onPostExecute checks
 * connectivity and either starts refreshSchedules or ends the job at once. refreshSchedules calls
 * updateSchedulesData, which posts the IDs of due, incomplete schedules, reads back per-recipient
 * results, and stores them before marking each schedule completed. Both paths end by calling
 * jobFinished with a reschedule request.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Job entry point for the dispatcher; the fields set in onStartJob (main, user, functions,
 * smsData) are read later from the inner task and its callbacks on other threads.
 */
public class jobService extends JobService {
    private static final String TAG = "DS_JOB_SERVICE";
    private String data;
    User user;
    SmsData smsData;
    MFunctions functions;
    private File dir;
    String response = null;
    String old = null;
    OfflineGallery offlineGallery;
    ExtraFunctions main;
    myBackgroundTask myBackgroundTask;
    String imei;
    Context context;

    /**
     * Returning true tells the dispatcher that work continues on other threads, so the job stays
     * open until jobFinished is called from one of the callbacks below.
     */
    @Override
    public boolean onStartJob(JobParameters params) {
        Log.w("DS_JOB", "STARTED");
        offlineGallery = new OfflineGallery(this);
        main = new ExtraFunctions(this);
        functions = new MFunctions(this);
        smsData = new SmsData(this);
        dir = main.getStorageDirectory();

        // The cached user is tried first; if it is null, the stored user string from MFunctions is
        // parsed instead. If both are null, user stays null and updateSchedulesData later returns
        // without doing anything.
        if ((user = mCons.getUser()) == null) {
            String tempUser = functions.getUser(this);
            if (tempUser != null) {
                user = new User();
                user.setUserData(tempUser);
            }
        }

        imei = main.readShared("myImei", "imei");

        // Anonymous subclass whose onPostExecute chains the schedule sync after the first task;
        // inside it, the simple names context and internet resolve to the inherited
        // myBackgroundTask fields, not to the outer service fields.
        myBackgroundTask = new myBackgroundTask(this) {
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // context here is myBackgroundTask's field, which was set to this service in its
                // constructor, so the refresh task gets a live Context even though the outer
                // context field is never assigned.
                refreshSchedules refreshSchedules = new refreshSchedules(user, context) {
                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        Log.w("DS_JOB", "COMPLETED");
                        // The true flag asks the dispatcher to reschedule, so the sync runs again
                        // on a later cycle even after a successful pass.
                        jobFinished(params, true);
                    }
                };


                // The assignment overwrites the internet field that the timer thread in
                // myBackgroundTask also writes; the value tested here is always the fresh result
                // of this call.
                if (internet = main.CheckInternet(context, false)) {
                    Log.w(TAG, "onPostExecute: Executing SMS Schedules to checking....");
                    refreshSchedules.start();
                } else {
                    // With no connection, the job still ends and asks to be rescheduled, so
                    // pending schedules stay incomplete in the database until a later online run.
                    jobFinished(params, true);
                    Log.w(TAG, "onPostExecute: Reschedule SMS Schedules....");
                }
            }
        };
        // Only this first task is started here; the schedule refresh is started from its
        // onPostExecute, never directly from onStartJob.
        myBackgroundTask.start();
        return true;
    }

    /**
     * Returning true asks the dispatcher to retry the job after it has been stopped.
     */
    @Override
    public boolean onStopJob(JobParameters params) {
        Log.w("DS_JOB", "STOPPED");
        return true;
    }

    /**
     * Syncs send results for due schedules: it collects IDs of incomplete schedules whose time has
     * passed, posts them encrypted to the portal, and for each schedule the server reports
     * completed, writes one sent-SMS row per matching recipient and marks the schedule completed
     * locally. Any failure is caught and logged, so callers never see an exception.
     */
    private static void updateSchedulesData(ExtraFunctions functions, SmsData smsData, User user) {
        HttpsURLConnection conn = null;
        try {
            Log.w("DS_JOB", "START SCHEDULES CHECK");
            StringBuilder scheduleIDs = new StringBuilder();
            String serverURL = "https://sms-portal.example/apps/dsBranding/";

            if (user == null) {
                Log.w(TAG, "updateSchedulesData: INVALID USER TO UPDATE SCHEDULES!");
                return;
            }

            // Only schedules not yet marked completed are loaded, so a schedule finished on an
            // earlier run is never sent again.
            ArrayList<SmsSchedule> schedules = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE SCHEDULE_COMPLETED = 0", null);

            if (schedules == null || schedules.size() == 0) {
                Log.w(TAG, "updateSchedulesData: SCHEDULES NOT FOUND TO COMPLETE!");
                return;
            }
            for (SmsSchedule schedule : schedules) {
                // Schedules still in the future are skipped and picked up on a later run. For
                // example, IDs 4, 7 and 9 with only 7 in the future give the list "4,9".
                if (schedule.getTime() <= System.currentTimeMillis()) {
                    // The comma goes before every ID except the first, so the list has no leading
                    // or trailing separator.
                    if (scheduleIDs.toString().length() > 0) {
                        scheduleIDs.append(",");
                    }
                    scheduleIDs.append(schedule.getId());
                }
            }
            // If no schedule is due yet, the method returns before opening any connection.
            if (scheduleIDs.toString().length() < 1) {
                return;
            }

            URL url = new URL(serverURL);
            conn = (HttpsURLConnection) url.openConnection();
            conn.setRequestProperty("ACCEPT", "*/*");
            conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            conn.setReadTimeout(60000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");

            // The validation value is derived from the device ID through getPostCode, and the
            // whole JSON object is encrypted before being form-encoded as the data field, next to
            // method=checkSchedules.
            JSONObject data = new JSONObject();
            data.put("deviceID", functions.getDeviceID());
            data.put("deviceName", functions.getDeviceName());
            data.put("userID", user.getUserID());
            data.put("validation", functions.getPostCode(functions.getDeviceID()));
            data.put("schedules", scheduleIDs.toString());

            String urlParams = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("checkSchedules", "UTF-8") + "&"
                    + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(MFunctions.encrypt(data.toString()), "UTF-8");

            // writeBytes keeps only the low byte of each char; this works because URLEncoder
            // output is plain ASCII.
            DataOutputStream dataOutputStream = new DataOutputStream(conn.getOutputStream());
            dataOutputStream.writeBytes(urlParams);

            // Reading the response code sends the request and waits for the reply, so the output
            // stream is closed only after the request has gone out.
            int responseCode = conn.getResponseCode();
            StringBuilder result = new StringBuilder();
            dataOutputStream.close();

            // Any non-200 reply is ignored without changes, which leaves every schedule incomplete
            // for the next run.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String line;
                // Lines are joined without their line breaks, so the decrypted text is built from
                // a single continuous string.
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "ISO-8859-1"));

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }

                if (result.toString().length() > 0) {
                    String responseData = MFunctions.decrypt(result.toString());
                    JSONObject json = new JSONObject(responseData);
                    // A reply without a true result flag changes nothing locally.
                    if (json.has("result") && json.getBoolean("result")) {
                        JSONArray scheduleArray = json.getJSONArray("data");

                        for (int i = 0; i < scheduleArray.length(); i++) {
                            JSONObject responseSchedule = scheduleArray.getJSONObject(i);

                            // Schedules the server has not finished are skipped here and stay
                            // incomplete locally, so they are sent again on the next run.
                            if (responseSchedule.getInt("schedule_completed") == 1) {
                                // The schedule is re-read by the server's ID, and schedule_data is
                                // parsed as an array with one entry per recipient.
                                ArrayList<SmsSchedule> schedules1 = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE ID = ?", new String[]{String.valueOf(responseSchedule.getInt("schedule_id"))});
                                JSONArray smsData1 = new JSONArray(responseSchedule.getString("schedule_data"));
                                if (schedules1 != null && schedules1.size() > 0) {
                                    SmsSchedule schedule = schedules1.get(0);
                                    // This guard stops a schedule that is already completed from
                                    // getting duplicate sent-SMS rows.
                                    if (!schedule.isCompleted()) {
                                        ArrayList<SMSList> sentSMSes = schedule.getSmsList();

                                        for (int j = 0; j < smsData1.length(); j++) {
                                            JSONObject dataResponse = smsData1.getJSONObject(j);

                                            if (dataResponse.has("resultData")) {
                                                JSONObject resultData = dataResponse.getJSONObject("resultData");
                                                // Entries whose resultData is missing or not
                                                // successful update no recipient, yet the schedule
                                                // is still marked completed further down.
                                                if (resultData.has("result") && resultData.getBoolean("result")) {
                                                    // the gateway response may be a single object or an array of objects
                                                    if (new JSONTokener(resultData.get("response").toString()).nextValue() instanceof JSONObject) {
                                                        JSONObject systemResponse = resultData.getJSONObject("response");
                                                        // The gateway reported success for this recipient;
                                                        // local recipients are matched to the entry by their
                                                        // sendTo number.
                                                        if (systemResponse.getBoolean("result")) {
                                                            for (SMSList sentSMS : sentSMSes) {
                                                                // The index is taken so that the updated object is
                                                                // written back to the same position in the list.
                                                                int index = sentSMSes.indexOf(sentSMS);
                                                                // Every local recipient whose number equals this
                                                                // entry's sendTo is updated, so a repeated number
                                                                // gets a row for each match.
                                                                if (sentSMS.getSendTo().equals(dataResponse.getString("sendTo"))) {
                                                                    if (systemResponse.has("usedCredits")) {
                                                                        sentSMS.setSmsCount(systemResponse.getInt("usedCredits"));
                                                                    }

                                                                    if (systemResponse.has("status")) {
                                                                        sentSMS.setStatus(systemResponse.getString("status"));
                                                                        // Sent is true only when the status equals "success"
                                                                        // ignoring case, so "SUCCESS" counts but "success "
                                                                        // with a trailing space does not.
                                                                        sentSMS.setSent(systemResponse.getString("status").toLowerCase().equals("success"));
                                                                        // The send time recorded is the schedule's planned
                                                                        // time, while the update time below is the current
                                                                        // clock.
                                                                        sentSMS.setSendTime(String.valueOf(schedule.getTime()));
                                                                    } else {
                                                                        if (dataResponse.has("error")) {
                                                                            sentSMS.setStatus(dataResponse.getString("error"));
                                                                        }
                                                                    }
                                                                    sentSMS.setUpdateTime(String.valueOf(System.currentTimeMillis()));

                                                                    // insertSentSMS returns a long row ID, which is cast
                                                                    // to int and stored on the recipient, so the list
                                                                    // saved with the schedule carries the new IDs.
                                                                    sentSMS.setId((int) smsData.insertSentSMS(sentSMS));
                                                                    sentSMSes.set(index, sentSMS);
                                                                }
                                                            }
                                                        } else {
                                                            // The gateway rejected the send; each matching
                                                            // recipient gets the rejection reason, zero credits
                                                            // and both sent and delivered flags cleared.
                                                            for (SMSList sentSMS : sentSMSes) {
                                                                int index = sentSMSes.indexOf(sentSMS);
                                                                if (sentSMS.getSendTo().equals(dataResponse.getString("sendTo"))) {
                                                                    // The status is built by plain concatenation: msg
                                                                    // "Low credit", no error, and balance 0 and 5 give
                                                                    // "Low credit and balance is (Promotional: 0 |
                                                                    // Transactional: 5".
                                                                    String status = "";

                                                                    if (systemResponse.has("msg")) {
                                                                        status += systemResponse.getString("msg");
                                                                    }
                                                                    if (systemResponse.has("error")) {
                                                                        status += systemResponse.getString("error");
                                                                    }
                                                                    if (systemResponse.has("balance")) {
                                                                        // getJSONObject and getString throw if balance is
                                                                        // not an object or lacks either key, and that aborts
                                                                        // the whole sync through the catch blocks below.
                                                                        JSONObject creditBalance = systemResponse.getJSONObject("balance");
                                                                        status += " and balance is (Promotional: " + creditBalance.getString("promotional") + " | Transactional: " + creditBalance.getString("transactional");
                                                                    }
                                                                    sentSMS.setStatus(status);
                                                                    sentSMS.setDelivered(false);
                                                                    sentSMS.setSent(false);
                                                                    sentSMS.setSmsCount(0);
                                                                    sentSMS.setUpdateTime(String.valueOf(System.currentTimeMillis()));

                                                                    sentSMS.setId((int) smsData.insertSentSMS(sentSMS));
                                                                    sentSMSes.set(index, sentSMS);
                                                                }
                                                            }
                                                        }

                                                    } else {
                                                        // The same handling is repeated for a response that
                                                        // is an array, but only its first element is read.
                                                        if (new JSONTokener(resultData.get("response").toString()).nextValue() instanceof JSONArray) {
                                                            // Any later elements in the array are ignored, so a
                                                            // multi-part reply is judged by its first part
                                                            // alone.
                                                            JSONObject systemResponse = resultData.getJSONArray("response").getJSONObject(0);

                                                            if (systemResponse.getBoolean("result")) {
                                                                for (SMSList sentSMS : sentSMSes) {
                                                                    int index = sentSMSes.indexOf(sentSMS);
                                                                    if (sentSMS.getSendTo().equals(dataResponse.getString("sendTo"))) {
                                                                        if (systemResponse.has("usedCredits")) {
                                                                            sentSMS.setSmsCount(systemResponse.getInt("usedCredits"));
                                                                        }

                                                                        if (systemResponse.has("status")) {
                                                                            sentSMS.setStatus(systemResponse.getString("status"));
                                                                            sentSMS.setSent(systemResponse.getString("status").toLowerCase().equals("success"));
                                                                            sentSMS.setSendTime(String.valueOf(schedule.getTime()));
                                                                        } else {
                                                                            if (dataResponse.has("error")) {
                                                                                sentSMS.setStatus(dataResponse.getString("error"));
                                                                            }
                                                                        }

                                                                        sentSMS.setUpdateTime(String.valueOf(System.currentTimeMillis()));

                                                                        sentSMS.setId((int) smsData.insertSentSMS(sentSMS));
                                                                        sentSMSes.set(index, sentSMS);
                                                                    }
                                                                }
                                                            } else {
                                                                // Rejection path for the array form; it builds the
                                                                // status the same way as the object form above.
                                                                for (SMSList sentSMS : sentSMSes) {
                                                                    int index = sentSMSes.indexOf(sentSMS);
                                                                    if (sentSMS.getSendTo().equals(dataResponse.getString("sendTo"))) {
                                                                        String status = "";

                                                                        if (systemResponse.has("msg")) {
                                                                            status += systemResponse.getString("msg");
                                                                        }
                                                                        if (systemResponse.has("error")) {
                                                                            status += systemResponse.getString("error");
                                                                        }
                                                                        if (systemResponse.has("balance")) {
                                                                            JSONObject creditBalance = systemResponse.getJSONObject("balance");
                                                                            status += " and balance is (Promotional: " + creditBalance.getString("promotional") + " | Transactional: " + creditBalance.getString("transactional");
                                                                        }
                                                                        sentSMS.setStatus(status);
                                                                        sentSMS.setDelivered(false);
                                                                        sentSMS.setSent(false);
                                                                        sentSMS.setSmsCount(0);
                                                                        sentSMS.setUpdateTime(String.valueOf(System.currentTimeMillis()));

                                                                        sentSMS.setId((int) smsData.insertSentSMS(sentSMS));
                                                                        sentSMSes.set(index, sentSMS);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                        }

                                        // Storing the schedule with completed set removes it from
                                        // the next run's query for incomplete schedules.
                                        schedule.setSmsList(sentSMSes);
                                        schedule.setCompleted(true);
                                        smsData.updateSchedule(schedule);
                                    }
                                }
                            }
                        }
                    }
                }

                reader.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The connection is released on every path, including the early returns, because conn
            // stays null until the URL is opened.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Static task with its own ExtraFunctions and SmsData built from the given context; its only
     * work is a single call to updateSchedulesData on the background side.
     */
    static class refreshSchedules extends MyBackgroundWorks.BackgroundTask<Void> {
        User user;
        private static final String TAG = "refreshSchedules";
        ExtraFunctions main;
        SmsData smsData;
        Context context;

        /**
         * The user is taken as given and may be null, in which case the sync logs and returns at
         * once.
         */
        refreshSchedules(User user, Context context) {
            super(context);
            this.user = user;
            this.context = context;
            main = new ExtraFunctions(context);
            smsData = new SmsData(context);
        }

        @Override
        protected Void doInBackground(String... params) {
            updateSchedulesData(main, smsData, user);
            return null;
        }
    }

    /**
     * Non-static inner class, so the timer code can reach the outer service's main field; its own
     * internet field is shared with the anonymous subclass built in onStartJob.
     */
    class myBackgroundTask extends MyBackgroundWorks.BackgroundTask<Void> {

        boolean internet = false;
        Context context;
        UpdateAPP updateAPP;

        myBackgroundTask(Context context) {
            super(context);
            this.context = context;
            updateAPP = new UpdateAPP(context);
        }

        @Override
        protected Void doInBackground(String... params) {

            // doInBackground only schedules the check 2500 ms ahead and returns at once, so
            // onPostExecute and the schedule refresh start without waiting for the license check
            // to run.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Log.w("DS_SERVICE", "CHECK_LICENSE=> STARTED");

                        // Connectivity is checked again on the timer thread, and the result is
                        // written to the same internet field that onPostExecute assigns.
                        internet = main.CheckInternet(context, false);

                        // The license check runs only when a connection is present; offline, the
                        // timer task simply ends.
                        if (internet)
                            main.checkLicense(context);
                    } catch (Exception e) {
                        Log.w("DS_SERVICE", "CHECK_LICENSE=> " + e);
                        // Any exception, whether from the connectivity check or the license check,
                        // leads to clearAppData being called.
                        main.clearAppData();
                    }
                }
            }, 2500);


            return null;
        }
    }
}
