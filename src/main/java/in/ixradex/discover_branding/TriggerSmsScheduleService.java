/*
 * Runs a scheduled SMS batch when the job dispatcher starts this job. onStartJob takes the
 * schedule and online ids from the job extras, prefers the online id stored on the local schedule
 * row, and starts myBackgroundTask to post an encrypted triggerSchedule request. The decrypted
 * reply is matched to the schedule's SMS list by recipient, each entry is stored as a sent SMS,
 * and the schedule is saved as completed. For a repeating schedule, a copy is inserted at the next
 * date and posted through setSmsSchedule, and setAlarm arms an AlarmManager broadcast keyed by
 * schedule id. The reply-handling paths end with jobFinished(params, false), so a run is not
 * retried by the dispatcher.
 */
package in.ixradex.discover_branding;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Job service whose work runs on myBackgroundTask; the three fields below are rebuilt at the start
 * of each onStartJob call and read later from the task's callbacks.
 */
public class TriggerSmsScheduleService extends JobService {
    Context context;
    ExtraFunctions functions;
    SmsData smsData;

    private static final String TAG = "DS_SMS_TRIGGER";

    /**
     * Returns true only when a trigger request was started, which keeps the job open until one of
     * the jobFinished calls in the callback.
     */
    @Override
    public boolean onStartJob(final JobParameters params) {
        Log.w(TAG, "onStartJob: SMS Command running");
        context = this;
        functions = new ExtraFunctions(context);
        smsData = new SmsData(context);
        Bundle bundle = params.getExtras();
        // Both ids default to 0, so a job with no extras or an empty bundle fails the check below
        // and starts no request.
        long scheduleID = 0;
        int onlineID = 0;
        if(bundle!=null){
            if(!bundle.isEmpty()){
                scheduleID = bundle.getLong("scheduleID");
                onlineID = bundle.getInt("onlineID");
            }
        }
        // When the local row exists, its online id replaces the one from the extras; when no row
        // matches, the extras value stays.
        ArrayList<SmsSchedule> arrayList = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE ID = ?",new String[]{String.valueOf(scheduleID)});
        if(arrayList != null && arrayList.size()>0){
            SmsSchedule smsSchedule = arrayList.get(0);
            onlineID = smsSchedule.getOnlineID();
        }
        Log.w(TAG, "onStartJob: SID: "+scheduleID + " | OID: "+onlineID);
        // Both ids must be positive; for example scheduleID 12 with onlineID 0 skips the request
        // and the method returns false.
        if(scheduleID>0 && onlineID>0) {
            final long finalScheduleID = scheduleID;
            final int finalOnlineID = onlineID;
            // The anonymous subclass keeps the request logic of myBackgroundTask and adds the
            // reply handling in onPostExecute.
            new myBackgroundTask(context, finalScheduleID, finalOnlineID){
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    if(s!=null) {
                        Log.w(TAG, "onPostExecute: SMS Triggered Response: " + s);
                        // The server reply is ciphertext and must be decrypted with MFunctions
                        // before it can be parsed as JSON.
                        String decryptedData = MFunctions.decrypt(s);
                        try{
                         JSONObject jsonObject = new JSONObject(decryptedData);
                         Log.w(TAG, "onPostExecute SMS Triggered JSON Response: "+jsonObject.toString());
                         if(jsonObject.has("result")){
                             if(jsonObject.getBoolean("result")){
                                 // Only the presence of isCompleted is checked, not its value, so
                                 // a reply with isCompleted false still goes through the
                                 // completion path.
                                 if(jsonObject.has("isCompleted")){
                                     //get latest sms schedule
                                     ArrayList<SmsSchedule> list = smsData.getSchedule("SELECT * FROM SCHEDULES WHERE ID = ?",new String[]{String.valueOf(scheduleID)});
                                     // scheduleID here is the field inherited from
                                     // myBackgroundTask, set to the same value in its constructor;
                                     // the row is read again rather than reusing the one loaded in
                                     // onStartJob.
                                     if(list!=null && list.size()>0){
                                         // A reply without data or schedule_data throws
                                         // JSONException, which the catch below turns into
                                         // jobFinished without updating the schedule.
                                         JSONArray data = jsonObject.getJSONObject("data").getJSONArray("schedule_data");
                                         SmsSchedule smsSchedule = list.get(0);
                                         ArrayList<SMSList> newUpdates = smsSchedule.getSmsList();

                                         // Every list entry is processed and inserted below,
                                         // whether or not the reply mentions its recipient.
                                         for(SMSList item : newUpdates){
                                             // indexOf returns the first element equal to item,
                                             // and that index is where the updated item is written
                                             // back.
                                             int position = newUpdates.indexOf(item);
                                             // Recipients are matched by exact sendTo string
                                             // equality; if several reply entries share one
                                             // sendTo, each match runs in turn and the later one's
                                             // fields win.
                                             for(int i=0;i<data.length();i++){
                                                 JSONObject response = data.getJSONObject(i);
                                                 if(item.getSendTo().equals(response.getString("sendTo"))){
                                                     if(response.has("resultData")){
                                                         JSONObject resultData = response.getJSONObject("resultData");
                                                         if(resultData.has("result") && resultData.getBoolean("result")){
                                                             //the gateway response is either a single object or an array
                                                             JSONTokener jsonTokener = new JSONTokener(resultData.get("response").toString());
                                                             // The response value is parsed from its string form
                                                             // only to tell an object from an array; the typed
                                                             // getter below then reads it again.
                                                             Object object = jsonTokener.nextValue();
                                                             if(object instanceof JSONObject){
                                                                 JSONObject jResData = resultData.getJSONObject("response");
                                                                 if(jResData.has("result")){
                                                                     // On a failed send, the status text joins the error
                                                                     // and balance; for error "Low balance" with
                                                                     // promotional 5 and transactional 0, it becomes "Low
                                                                     // balance and balance is (Promotional: 5 |
                                                                     // Transactional: 0".
                                                                     if(!jResData.getBoolean("result")){
                                                                         String errData = "";
                                                                         if(jResData.has("error")){
                                                                             errData = jResData.getString("error");
                                                                         }
                                                                         if(jResData.has("balance")){
                                                                             JSONObject balance = jResData.getJSONObject("balance");
                                                                             errData += " and balance is (Promotional: "+balance.getString("promotional")+" | Transactional: "+balance.getString("transactional");
                                                                         }
                                                                         item.setStatus(errData);
                                                                         item.setDelivered(false);
                                                                         item.setSent(false);
                                                                         item.setSmsCount(0);
                                                                     }else{
                                                                         // usedCredits, when present, becomes the SMS count;
                                                                         // sent is true only when status equals "success"
                                                                         // ignoring case, and the send time is the schedule's
                                                                         // planned time, not the reply time.
                                                                         if(jResData.has("usedCredits")){
                                                                             int countSMS = jResData.getInt("usedCredits");
                                                                             item.setSmsCount(countSMS);
                                                                         }
                                                                         if(jResData.has("status")){
                                                                             item.setStatus(jResData.getString("status"));
                                                                             item.setSent(jResData.getString("status").toLowerCase().equals("success"));
                                                                             item.setSendTime(String.valueOf(smsSchedule.getTime()));
                                                                         }else{
                                                                             if(jResData.has("error")){
                                                                                 item.setStatus(jResData.getString("error"));
                                                                             }
                                                                         }
                                                                     }
                                                                 }
                                                             }else if(object instanceof JSONArray){
                                                                 JSONArray array = resultData.getJSONArray("response");
                                                                 // Only the first element of the array is read; any
                                                                 // further elements are ignored.
                                                                 JSONObject jsonInternal = array.getJSONObject(0);
                                                                 if(jsonInternal.has("result")){
                                                                     if(jsonInternal.getBoolean("result")) {
                                                                         // usedCredits is read with getInt without a has
                                                                         // check here, so a successful array entry lacking it
                                                                         // throws and ends the whole job through the catch
                                                                         // below.
                                                                         int countSMS = jsonInternal.getInt("usedCredits");
                                                                         item.setSmsCount(countSMS);
                                                                     }
                                                                     if(jsonInternal.has("status")){
                                                                         String status = jsonInternal.getString("status");
                                                                         item.setStatus(status);
                                                                         item.setSent(status.toLowerCase().equals("success"));
                                                                     }else{
                                                                         if(jsonInternal.has("error")){
                                                                             item.setStatus(jsonInternal.getString("error"));
                                                                         }
                                                                     }
                                                                     // In the array case the send time is set whenever a
                                                                     // result key exists, including failed sends.
                                                                     item.setSendTime(String.valueOf(smsSchedule.getTime()));
                                                                 }
                                                             }
                                                         }
                                                     }
                                                 }
                                             }
                                             // Each item gets the current time as its update time,
                                             // matched or not.
                                             item.setUpdateTime(String.valueOf(System.currentTimeMillis()));
                                             // insertSentSMS returns the new row id; only a
                                             // positive id is copied onto the item and written
                                             // back into the list.
                                             long sentId = smsData.insertSentSMS(item);
                                             if(sentId>0) {
                                                 item.setId((int) sentId);
                                                 newUpdates.set(position, item);
                                             }else{
                                                 Log.w(TAG,"onPostExecute: SMS not Inserted!");
                                             }
                                         }

                                         // The schedule is saved as completed with the updated
                                         // list before any repeat handling, so a failure later in
                                         // this path does not undo it.
                                         smsSchedule.setSmsList(newUpdates);
                                         smsSchedule.setCompleted(true);
                                         //update to database
                                         smsData.updateSchedule(smsSchedule);

                                         //check if is repeat
                                         if(smsSchedule.isRepeat()){
                                             // The next run is counted from the schedule's planned
                                             // time, not the current time; for example a monthly
                                             // schedule for the 15th at 09:00 moves to the 15th of
                                             // the next month at 09:00.
                                             Calendar cal = Calendar.getInstance();
                                             cal.setTimeInMillis(smsSchedule.getTime());
                                             // Repeat types are compared in lower case; an unknown
                                             // type leaves the calendar unchanged, so the check
                                             // below fails and no next schedule is created.
                                             if(smsSchedule.getRepeatType().toLowerCase().equals("weekly")){
                                                 cal.add(Calendar.DAY_OF_MONTH,7);
                                             }else if(smsSchedule.getRepeatType().toLowerCase().equals("monthly")){
                                                 cal.add(Calendar.MONTH,1);
                                             }else if(smsSchedule.getRepeatType().toLowerCase().equals("quarterly")){
                                                 cal.add(Calendar.MONTH,3);
                                             }else if(smsSchedule.getRepeatType().toLowerCase().equals("half-yearly")){
                                                 cal.add(Calendar.MONTH,6);
                                             }else if(smsSchedule.getRepeatType().toLowerCase().equals("yearly")){
                                                 cal.add(Calendar.YEAR,1);
                                             }
                                             // The notification is shown before the next schedule
                                             // is built, for both outcomes of the date check.
                                             functions.viewSMSScheduleNotification(context,scheduleID,user,smsSchedule);
                                             // Only a later date creates a follow-up schedule;
                                             // otherwise the job finishes in the else branch.
                                             if(cal.getTimeInMillis()>smsSchedule.getTime()) {
                                                 //create new schedule on next date
                                                 ArrayList<SMSList> smsList = new ArrayList<>();
                                                 // Only the recipient, name, route, message, contact
                                                 // id and count are copied, so status, sent flags,
                                                 // times and ids on the copies start from SMSList
                                                 // defaults.
                                                 for (SMSList source : smsSchedule.getSmsList()) {
                                                     SMSList sms = new SMSList();
                                                     sms.setcID(source.getcID());
                                                     sms.setMessage(source.getMessage());
                                                     sms.setRoute(source.getRoute());
                                                     sms.setSendTo(source.getSendTo());
                                                     sms.setSendToName(source.getSendToName());
                                                     sms.setSmsCount(source.getSmsCount());
                                                     smsList.add(sms);
                                                 }
                                                 // The copy gets no online id and is not marked
                                                 // completed; it carries the computed next time and
                                                 // the same repeat settings.
                                                 SmsSchedule schedule = new SmsSchedule();
                                                 schedule.setName(smsSchedule.getName());
                                                 schedule.setSmsList(smsList);
                                                 schedule.setTotalMessages(smsSchedule.getTotalMessages());
                                                 schedule.setTime(cal.getTimeInMillis());
                                                 schedule.setCreatedAt(System.currentTimeMillis());
                                                 schedule.setUpdatedAt(System.currentTimeMillis());
                                                 schedule.setRepeatType(smsSchedule.getRepeatType());
                                                 schedule.setRepeat(smsSchedule.isRepeat());
                                                 // The local row id from insertSchedule is narrowed
                                                 // to int and becomes the new schedule's id sent to
                                                 // the server.
                                                 int schID = (int) smsData.insertSchedule(schedule);
                                                 schedule.setId(schID);
                                                 //Sync Now
                                                 new setSmsSchedule(context,schedule,user){
                                                     @Override
                                                     protected void onPostExecute(String s) {
                                                         super.onPostExecute(s);
                                                         if(s!=null){
                                                             String decrypt = MFunctions.decrypt(s);
                                                             try {
                                                                 JSONObject jsonObject = new JSONObject(decrypt);
                                                                 Log.w("DS_SMS_PREVIEW","SCH_SAVE_RESPONSE: "+jsonObject.toString());
                                                                 if(jsonObject.has("result") && jsonObject.getBoolean("result")){
                                                                     //set online id to schedule and update it to database
                                                                     int onlineID = jsonObject.getInt("inserted_id");
                                                                     smsSchedule.setOnlineID(onlineID);
                                                                     smsData.updateSchedule(smsSchedule);
                                                                     //set next trigger task
                                                                     setAlarm(context,smsSchedule.getTime(),smsSchedule.getId(),smsSchedule.getOnlineID());
                                                                 }
                                                             } catch (JSONException e) {
                                                                 e.printStackTrace();
                                                             }
                                                         }
                                                         Log.w(TAG, "onPostExecute: SMS COMMAND JOB FINISHED");
                                                         // This runs after the sync reply whether or not it
                                                         // succeeded or parsed, so the job ends even when no
                                                         // id was returned.
                                                         TriggerSmsScheduleService.this.jobFinished(params, false);
                                                         try{
                                                             // The dispatcher job with this tag is cancelled;
                                                             // exceptions from this step are only printed so they
                                                             // cannot block the finish.
                                                             mCons.getFirebaseJobDispatcher().cancel(params.getTag());
                                                         }catch (Exception e){
                                                             e.printStackTrace();
                                                         }
                                                     }
                                                 }.start();
                                             }else{
                                                 Log.w(TAG, "onPostExecute: SMS COMMAND JOB FINISHED");
                                                 jobFinished(params, false);
                                                 try{
                                                     // Same cancel as on the sync path, applied when no
                                                     // later date was computed.
                                                     mCons.getFirebaseJobDispatcher().cancel(params.getTag());
                                                 }catch (Exception e){
                                                     e.printStackTrace();
                                                 }
                                             }
                                         }else{
                                             // Non-repeating schedules show the notification and
                                             // end the job here, since no follow-up is needed.
                                             functions.viewSMSScheduleNotification(context, scheduleID, user, smsSchedule);
                                             Log.w(TAG, "onPostExecute: SMS COMMAND JOB FINISHED");
                                             jobFinished(params, false);
                                             try{
                                                 mCons.getFirebaseJobDispatcher().cancel(params.getTag());
                                             }catch (Exception e){
                                                 e.printStackTrace();
                                             }
                                         }
                                     }else{
                                         // No local schedule row was found, so nothing is updated
                                         // and the job simply ends.
                                         jobFinished(params,false);
                                     }

                                 }else{
                                     // A successful reply without isCompleted leaves the schedule
                                     // untouched and ends the job.
                                     jobFinished(params,false);
                                 }
                             }else{
                                 // A reply whose result is false ends the job without changing
                                 // local data.
                                 jobFinished(params,false);
                             }
                         }else{
                             jobFinished(params,false);
                         }
                        }catch (JSONException ex){
                            // Any parse or processing error ends the job without reschedule;
                            // changes already written to the database stay.
                            ex.printStackTrace();
                            jobFinished(params, false);
                        }catch(Exception e){
                            e.printStackTrace();
                            jobFinished(params, false);
                        }
                    }else{
                        // A null response means no request was made or it threw; the job ends with
                        // nothing updated.
                        Log.w(TAG, "onPostExecute: EMPTY REPONSE");
                        jobFinished(params, false);
                    }
                }
            }.start();
        }
        // true tells the dispatcher work continues on a background thread until jobFinished is
        // called; false means nothing was started.
        return scheduleID>0 && onlineID>0;
    }
    /**
     * Arms a one-shot wake-up alarm for a schedule; seconds and milliseconds are cleared first, so
     * 10:30:45.500 becomes 10:30:00.000.
     */
    static void setAlarm(Context context, long jobTime, long SID, int OID){
        Calendar jobCal = (Calendar) Calendar.getInstance().clone();
        jobCal.setTimeInMillis(jobTime);
        jobCal.set(Calendar.SECOND, 0);
        jobCal.set(Calendar.MILLISECOND, 0);
        // The request code is the schedule's id, so each schedule keeps its own alarm.
        int alarmID = (int) SID;
        // Only future times are armed, so a time within the current minute that is already past
        // after truncation sets no alarm.
        if(System.currentTimeMillis()<jobCal.getTimeInMillis()) {
            // The extras use the same keys and types that onStartJob reads: scheduleID as long and
            // onlineID as int.
            Intent intent = new Intent(context, DSStartUpService.class);
            intent.setAction("in.ixradex.discover_branding.DS_SMS_SCHEDULE");
            intent.putExtra("scheduleID", SID);
            intent.putExtra("onlineID", OID);

            // With the schedule id as request code and flags 0, an equal intent for the same
            // schedule yields the existing PendingIntent, and am.set then replaces the earlier
            // alarm.
            PendingIntent sender = PendingIntent.getBroadcast(context, alarmID, intent, 0);
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP uses wall-clock time and wakes the device; on newer API levels set may
            // deliver the alarm inexactly.
            am.set(AlarmManager.RTC_WAKEUP, jobCal.getTimeInMillis(), sender);
        }
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.w(TAG, "onStopJob: SMS Command stopped");
        return true;
    }

    /**
     * Posts the trigger request for one schedule. user starts from mCons and, when that is null,
     * is rebuilt from the stored user data.
     */
    static class myBackgroundTask extends MyBackgroundWorks.BackgroundTask<String>{
        Context context;
        ExtraFunctions functions;
        MFunctions mFunctions;
        SmsData smsData;
        /**
         * The user is taken from mCons when the task object is created and may still be null here.
         */
        User user = mCons.getUser();
        /**
         * post stays null when no user can be found, and doInBackground then returns null without
         * a request.
         */
        String post = null;
        long scheduleID = 0;
        int onlineID = 0;
        public myBackgroundTask(Context context, long scheduleID, int onlineID) {
            super(context);
            this.context = context;
            functions = new ExtraFunctions(context);
            mFunctions = new MFunctions(context);
            smsData = new SmsData(context);
            this.scheduleID = scheduleID;
            this.onlineID = onlineID;
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            try{
                if(user == null){
                    String userData = mFunctions.getUser(context);
                    if(userData!=null){
                        user = new User();
                        user.setUserData(userData);
                    }
                }
                if(user!=null){
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userID",user.getUserID());
                    jsonObject.put("deviceID",functions.getDeviceID());
                    jsonObject.put("deviceName",functions.getDeviceName());
                    jsonObject.put("scheduleID",scheduleID);
                    jsonObject.put("onlineID",onlineID);
                    // The validation value is derived from the device ID by getPostCode and sent
                    // with the other fields.
                    jsonObject.put("validation",functions.getPostCode(functions.getDeviceID()));
                    // The whole JSON payload is encrypted and sent as the data form field.
                    post = MFunctions.encrypt(jsonObject.toString());
                    Log.w(TAG, "onPreExecute: POST: scheduleID="+scheduleID+" | onlineID="+onlineID);
                }else{
                    Log.w(TAG, "onPreExecute: INVALID USER!");
                }
            }catch (Exception ex){
                ex.printStackTrace();
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            // Without a payload no connection is opened.
            if(post != null){
                HttpsURLConnection connection = null;
                try {
                    URL url = new URL("https://app-server.example/apps/api/");
                    connection = (HttpsURLConnection) url.openConnection();
                    connection.setRequestProperty("ACCEPT","*/*");
                    connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    // Only the read timeout is set; the connect timeout keeps the connection
                    // default.
                    connection.setReadTimeout(60000);
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setRequestMethod("POST");
                    // The form body is method=triggerSchedule&data= followed by the URL-encoded
                    // ciphertext.
                    String postData = URLEncoder.encode("method","UTF-8")+"="+URLEncoder.encode("triggerSchedule","UTF-8")+"&"+URLEncoder.encode("data","UTF-8")+"="+URLEncoder.encode(post,"UTF-8");
                    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                    // writeBytes writes the low byte of each char, which keeps the body intact
                    // because URL-encoded text is ASCII.
                    dos.writeBytes(postData);
                    BufferedReader in;
                    int ResponseCode=connection.getResponseCode();
                    StringBuilder builder = new StringBuilder();
                    dos.flush();
                    dos.close();
                    // A non-200 status skips reading, so the method returns an empty string rather
                    // than null and the caller's null check passes.
                    if(ResponseCode==HttpURLConnection.HTTP_OK){
                        in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"ISO-8859-1"));
                        String line = null;
                        while ((line=in.readLine())!= null){
                            builder.append(line);
                        }
                        in.close();
                        connection.disconnect();
                    }
                    return builder.toString();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(connection != null){
                        connection.disconnect();
                    }
                }
            }else{
                Log.w(TAG, "doInBackground: INVALID POST");
            }
            // Reached when there is no payload or the request threw.
            return null;
        }
    }
    /**
     * Posts one schedule with method setSmsSchedule; its onPostExecute does nothing extra, so
     * callers handle the reply by overriding it.
     */
    static class setSmsSchedule extends MyBackgroundWorks.BackgroundTask<String>{
        Context context;
        SmsSchedule smsSchedule;
        ExtraFunctions functions;
        SmsData smsData;
        User user = mCons.getUser();
        JSONObject json = new JSONObject();
        String post = null;

        public setSmsSchedule(Context context, SmsSchedule smsSchedule,User user){
            super(context);
            this.context = context;
            this.smsSchedule = smsSchedule;
            // The user passed in replaces the one taken from mCons at construction.
            this.user = user;
            functions = new ExtraFunctions(context);
            smsData = new SmsData(context);
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            // Returns false only for JSON errors, after a toast; the encrypted payload is kept in
            // post for doInBackground.
            try {
                String deviceID = functions.getDeviceID();
                String deviceName = functions.getDeviceName();
                json.put("userID", user.getUserID());
                json.put("deviceID",deviceID);
                json.put("deviceName",deviceName);
                json.put("deviceToken",functions.getFCMToken());
                json.put("validation",functions.getPostCode(deviceID));
                JSONObject job = new JSONObject();
                // Time is sent in whole seconds; for example 90500 ms becomes 90.
                job.put("time",(smsSchedule.getTime()/1000) );
                job.put("name",smsSchedule.getName());
                job.put("id",smsSchedule.getId());
                // A schedule created from a repeat has no online id set yet, so whatever
                // SmsSchedule holds by default is sent.
                job.put("onlineID",smsSchedule.getOnlineID());
                job.put("isRepeated",smsSchedule.isRepeat());
                job.put("repeatType",smsSchedule.getRepeatType());
                JSONArray array = new JSONArray();
                // Each SMS entry becomes one object in the data array, in list order.
                for (int i = 0; i < smsSchedule.getSmsList().size(); i++) {
                    SMSList manySMS = smsSchedule.getSmsList().get(i);
                    JSONObject jMS = new JSONObject();
                    jMS.put("cID",manySMS.getcID());
                    jMS.put("route",manySMS.getRoute());
                    jMS.put("sendToName",manySMS.getSendToName());
                    jMS.put("sendTo",manySMS.getSendTo());
                    jMS.put("message",manySMS.getMessage());
                    jMS.put("smsCount",manySMS.getSmsCount());
                    array.put(jMS);
                }
                job.put("data",array);
                json.put("schedule",job);
                // Only the schedule part of the payload is logged, without the device and user
                // fields.
                Log.w("DS_SMS_PREVIEW","POST DATA: "+job.toString());
                post = MFunctions.encrypt(json.toString());
            }catch (JSONException ex){
                ex.printStackTrace();
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
                return false;
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            HttpsURLConnection connection = null;
            try{
                URL url = new URL("https://app-server.example/apps/api/");
                connection = (HttpsURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setReadTimeout(60000);
                connection.setRequestProperty("ACCEPT","*/*");
                connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                String postData = URLEncoder.encode("method","UTF-8")+"="+URLEncoder.encode("setSmsSchedule","UTF-8")+"&"+URLEncoder.encode("data","UTF-8")+"="+URLEncoder.encode(post,"UTF-8");
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.writeBytes(postData);
                BufferedReader in;
                StringBuilder builder = new StringBuilder();
                int ResponseCode = connection.getResponseCode();
                dos.flush();
                dos.close();
                // Unlike the trigger task, a non-200 status here returns null, since the return
                // sits inside this check.
                if(ResponseCode == HttpURLConnection.HTTP_OK){
                    in = new BufferedReader(new InputStreamReader(connection.getInputStream(),"ISO-8859-1"));
                    String line=null;
                    while ((line=in.readLine())!=null){
                        builder.append(line);
                    }
                    in.close();
                    connection.disconnect();
                    return builder.toString();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(connection != null){
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
