/*
 * Runs as a foreground service that sends a queued list of SMS records one at a time through an
 * HTTPS JSON endpoint. onCreate takes the queue and the user's credentials, shows an ongoing
 * progress notification and starts SendMessage; with no queue it shows a toast and stops. The
 * background task marks every item "sending", then posts each one, copies the reply's status and
 * credits into the item, stores it through SmsData and pushes the updated list and progress to
 * mCons and the notification. When the loop ends it clears the sending flag and stops the service.
 */
package in.ixradex.discover_branding;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SMSSender extends Service {

    NotificationCompat.Builder notification;
    ExtraFunctions functions;
    SmsData smsData;
    NotificationManager nm;
    MFunctions funcs;
    /**
     * Read when the service object is constructed, before onCreate; onCreate replaces it when it
     * has no usable token.
     */
    User user = mCons.getUser();
    ArrayList<SMSList> sendingList;
    Context context;
    private static final String TAG = "SMS_SENDER";

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;

        // The same list the preview screen holds. Items are changed in place and handed back with
        // setSMSListToPreview after each one.
        sendingList = mCons.getSMSListToPreview();
        functions = new ExtraFunctions(this);
        funcs = new MFunctions(this);
        smsData = new SmsData(this);

        // A token shorter than two characters counts as missing; the user is then rebuilt from the
        // string funcs.getUser returns.
        if (user == null || user.getSms_token() == null || user.getSms_token().length() < 2) {
            String data = funcs.getUser(this);
            user = new User();
            user.setUserData(data);
        }

        Log.w("DS_SMS_SENDER", "SMS SENDER CREATED");

        // nm is used again in onProgressUpdate to replace the notification.
        nm = functions.createServiceChannel(this, "DS_SMS_SENDER");

        Intent ni = new Intent(context, SMSPreview.class);
        ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pi = PendingIntent.getActivity(context, 0, ni, 0);

        if (sendingList != null && sendingList.size() > 0) {
            // The bar starts at 0 out of the list size; later updates switch to a percentage out
            // of 100.
            notification = new NotificationCompat.Builder(context, "OFFLINE_GALLERY_SERVICE_NOTIFICATION_CHANNEL")
                    .setContentTitle("Preparing SMS to send")
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setProgress(sendingList.size(), 0, false)
                    .setContentText("SMS is sending...")
                    .setContentIntent(pi);
            // Notification id 1 is reused by nm.notify in onProgressUpdate, so each progress
            // update replaces this notification rather than adding another.
            startForeground(1, notification.build());
            SendMessage();
        } else {
            Toast.makeText(context, "Sending list not available!", Toast.LENGTH_SHORT).show();
            // With a null or empty queue no request is made.
            stopSelf();
        }
    }

    private Intent intent = null;
    private int flags = -1, startId = -1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            this.intent = intent;
        }

        if (flags == -1) {
            this.flags = flags;
        }

        if (startId == -1) {
            this.startId = startId;
        }

        Log.w("DS_FOREGROUND", "ON START");
        // START_STICKY asks the system to recreate the service if it is killed, which runs
        // onCreate again with whatever queue mCons then holds.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }


    @SuppressWarnings({"ConstantConditions", "StatementWithEmptyBody", "BooleanMethodIsAlwaysInverted"})
    void SendMessage() {
        new MyBackgroundWorks.BackgroundTask<String>(context) {
            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                // The sending flag stays true until onPostExecute clears it after the whole loop.
                mCons.setSMSSending(true);
                for (SMSList item : sendingList) {
                    item.setStatus("sending");
                }
                mCons.setSMSListToPreview(sendingList);
                return true;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected String doInBackground(String... strings) {
                int prSms = 0;
                int inCaseVar = 0;

                for (SMSList item : sendingList) {
                    // Both times are stamped when this item's request begins, and the list adapter
                    // shows the send time.
                    item.setSendTime(String.valueOf(System.currentTimeMillis()));
                    item.setUpdateTime(String.valueOf(System.currentTimeMillis()));

                    // SMSList does not override equals, so indexOf matches by identity and yields
                    // this item's own position; the catch block also relies on this index.
                    inCaseVar = sendingList.indexOf(item);

                    HttpsURLConnection urlConnection = null;
                    try {
                        // Token and base URL are stored Base64-encoded; "sendSMS" is joined to the
                        // decoded URL with no separator added.
                        String TOKEN = new String(Base64.decode(user.getSms_token(), Base64.DEFAULT));
                        String URL = new String(Base64.decode(user.getSms_url(), Base64.DEFAULT));
                        java.net.URL sendURL = new URL(URL + "sendSMS");

                        Log.w(TAG, "doInBackground: URL: " + sendURL);

                        urlConnection = (HttpsURLConnection) sendURL.openConnection();
                        urlConnection.setRequestProperty("ACCEPT", "*/*");
                        urlConnection.setRequestProperty("Referer", "sms-client.example");
                        urlConnection.setRequestProperty("Authorization", "Bearer " + TOKEN);
                        urlConnection.setRequestProperty("Content-Type", "application/json");

                        // The read timeout is three minutes (180000 ms); a connect timeout of 0
                        // waits without limit.
                        urlConnection.setReadTimeout(180000);
                        urlConnection.setConnectTimeout(0);


                        urlConnection.setDoOutput(true);
                        urlConnection.setDoInput(true);

                        // post method
                        urlConnection.setRequestMethod("POST");

                        // The sender id is the user's name uppercased with spaces removed and cut
                        // to six characters, e.g. "Green Leaf Studio" gives "GREENLEAFSTUDIO" and
                        // then "GREENL".
                        String header = user.getName().toUpperCase();
                        while (header.contains(" ")) {
                            header = header.replace(" ", "");
                        }
                        if (header.length() > 6) {
                            header = header.substring(0, 6);
                        }

                        JSONObject objPost = new JSONObject();
                        objPost.put("username", user.getSms_username());
                        objPost.put("password", user.getSms_password());
                        objPost.put("route", item.getRoute());
                        objPost.put("msgType", "Text");
                        objPost.put("mobile", item.getSendTo());
                        objPost.put("message", item.getMessage());
                        objPost.put("sender_id", header);

                        DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
                        outputStream.write(objPost.toString().getBytes("UTF-8"));

                        // getResponseCode completes the request and waits for the reply status, up
                        // to the read timeout.
                        int HttpResult = urlConnection.getResponseCode();

                        StringBuilder sb = new StringBuilder();

                        outputStream.flush();
                        outputStream.close();

                        // Only a 200 reply updates, stores and counts the item.
                        if (HttpResult == HttpURLConnection.HTTP_OK) {
                            BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                            String line;
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();

                            urlConnection.disconnect();

                            String data = sb.toString();
                            if (data.length() > 0) {
                                // nextValue is used only to tell whether the reply is a JSON
                                // object or an array.
                                Object jsonToken = new JSONTokener(data).nextValue();

                                // The object form only changes the item when result is false. The
                                // error text and both balances go into the status, e.g. error E
                                // with balances 0 and 5 gives "E and balance is (Promotional: 0 |
                                // Transactional: 5"; flags and credits are reset.
                                if (jsonToken instanceof JSONObject) {
                                    JSONObject json = new JSONObject(data);
                                    if (json.has("result")) {
                                        boolean result = json.getBoolean("result");

                                        if (!result) {
                                            JSONObject balance = json.getJSONObject("balance");
                                            item.setStatus(json.getString("error") + " and balance is (Promotional: " + balance.getString("promotional") + " | Transactional: " + balance.getString("transactional"));
                                            item.setDelivered(false);
                                            item.setSent(false);
                                            item.setSmsCount(0);
                                        }
                                    }
                                } else if (jsonToken instanceof JSONArray) {
                                    // In the array form only the first element is read. Credits
                                    // are taken when result is true, the status text is copied,
                                    // and sent is true only for "success" in any letter case.
                                    JSONObject json = new JSONArray(data).getJSONObject(0);
                                    Log.w("DS_SMS_SENDER", json.toString());

                                    if (json.has("result")) {
                                        if (json.getBoolean("result")) {
                                            item.setSmsCount(json.getInt("usedCredits"));
                                        }

                                        if (json.has("status")) {
                                            item.setStatus(json.getString("status"));
                                            item.setSent(json.getString("status").toLowerCase().equals("success"));
                                        } else if (json.has("error")) {
                                            item.setStatus(json.getString("error"));
                                        }
                                    }
                                }

                                // Stored only when the reply body is non-empty; the row id is
                                // copied unless the insert returned -1.
                                long smsId = smsData.insertSentSMS(item);
                                if (smsId != -1) {
                                    item.setId((int) smsId);
                                }
                            }

                            // Writes the item back at its own index so the shared list and mCons
                            // stay in step.
                            sendingList.set(inCaseVar, item);
                            mCons.setSentSMS(inCaseVar, item.getSendTo());
                            mCons.setSMSListToPreview(sendingList);

                            prSms++;
                            // Sends percentage, done count and remaining count, e.g. 3 done of 8
                            // gives "37" (integer division), "3", "5".
                            publishProgress(((prSms * 100) / sendingList.size()) + "", prSms + "", (sendingList.size() - prSms) + "");
                        }

                    } catch (IOException | JSONException e) {
                        e.printStackTrace();
                        // A failed request or an unreadable reply is stored and counted as not
                        // sent, with its error, as a failure reply is.
                        item.setStatus("Not sent: " + e.getMessage());
                        item.setSent(false);
                        long smsId = smsData.insertSentSMS(item);
                        if (smsId != -1) {
                            item.setId((int) smsId);
                        }
                        // inCaseVar is set before the try, so it already points at this item.
                        mCons.setSentSMS(inCaseVar, item.getSendTo());
                        mCons.setSMSListToPreview(sendingList);
                        prSms++;
                        publishProgress(((prSms * 100) / sendingList.size()) + "", prSms + "", (sendingList.size() - prSms) + "");
                    } finally {
                        // Runs after every item, including after the disconnect already done on a
                        // 200 reply.
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                Log.w("DS_FOREGROUND_PROGRESS", Arrays.toString(values));

                //noinspection ConstantConditions
                try {
                    // The content intent reopens the preview screen in a fresh task.
                    Intent ni = new Intent(context, SMSPreview.class);
                    ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent pi = PendingIntent.getActivity(context, 0, ni, 0);

                    // values[0] is the percentage and values[2] the remaining count from
                    // publishProgress.
                    notification
                            .setContentTitle("SMS is sending...")
                            .setProgress(100, Integer.parseInt(values[0]), false)
                            .setContentIntent(pi)
                            .setContentText(values[2] + " SMS remaining.");

                    nm.notify(1, notification.build());
                } catch (Exception e) {
                    // A failed notification update is only logged, so sending continues.
                    Log.w("DS_FOREGROUND_NOTIFY", "" + e);
                }
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // Runs once after every item has been tried; stopSelf then ends the service.
                mCons.setSMSSending(false);
                stopSelf();
            }
        }.start();
    }
}
