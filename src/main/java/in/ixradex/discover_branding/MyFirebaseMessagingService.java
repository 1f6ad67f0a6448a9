/*
 * Handles Firebase Cloud Messaging events for the app. On a new token, it stores the token in
 * local storage and shared preferences, and sends it to the server when online. On each message,
 * it first loads the stored user into mCons. It then processes the "fcmData" payload (license
 * update, thought storage, or typed notifications built by FCMHandler) and the "notificationData"
 * payload (stored through DbHelper and then shown). Both paths post through the static builder and
 * manager that every post replaces, and an image URL delays the post until a background download
 * ends. Each callback finishes by starting DSServices.
 */
package in.ixradex.discover_branding;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingServ";

    /**
     * These are shared by every instance and by the static showNotification. Each call rebuilds nb
     * and nm before posting. An image task keeps the builder it was started with.
     */
    private static NotificationCompat.Builder nb;
    private static NotificationManager nm;
    /**
     * Both are reset at the start of each checkAndDoTheMethod call. A comma-separated imageUrl
     * fills images, and a single URL goes into image, so at most one of the two is set per
     * message.
     */
    private String[] images=null;private String image=null;

    /**
     * The service passes itself as the context, and both helpers are built with it when the
     * instance is constructed.
     */
    Context context=this;
    ExtraFunctions functions=new ExtraFunctions(context);
    MFunctions func=new MFunctions(context);

    @Override
    public void onNewToken(String token) {
        Log.d("DS_TOKEN_GEN_REF", "UPDATED");
        functions.saveOrEditLocalFile("DS_TOKEN","token",token,false);
        functions.saveOrEditLocalFile("DS_TOKEN","token",token,false);
        functions.readShared("DS_BRANDING_TOKEN","G_TOKEN");

        //To check is internet available or not
        if(!functions.CheckInternet(MyFirebaseMessagingService.this,false)){
            functions.saveOrEditLocalFile("DS_TOKEN","IS_SEND","NO",false);
        }

        update_Token(token);
        Intent i=new Intent(MyFirebaseMessagingService.this, DSServices.class);
        startService(i);
    }// On token refreshed
    /**
     * Compares the new token with the value readShared returns for FCM_TOKEN. If it returns null,
     * the token is stored and isSend is set to "0". If the token differs, the new token is stored,
     * isSend is reset to "0", and the previous token is kept under FCM_TOKEN_OLD. If the token is
     * the same, nothing is written. In every case the token is sent when online, and any exception
     * is printed and swallowed.
     */
    void update_Token(String token){
        try {
            String savedToken = functions.readShared("FCM_TOKEN","FCM_TOKEN");

            if (savedToken == null){
                functions.saveShared("FCM_TOKEN","FCM_TOKEN",token);
                functions.saveShared("FCM_UPDATE_TOKEN", "isSend", "0");
            }

            if (savedToken != null && !savedToken.equals(token)){
                functions.saveShared("FCM_TOKEN","FCM_TOKEN",token);
                functions.saveShared("FCM_UPDATE_TOKEN","isSend","0");
                functions.saveShared("FCM_TOKEN_OLD","FCM_TOKEN_OLD",savedToken);
            }
            if (functions.CheckInternet(MyFirebaseMessagingService.this, false)){
                // savedToken still holds the value read before the overwrite, so the server
                // receives both the new token and the previous one (null on the first run).
                functions.sendTokenToServer(token, savedToken);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.w("DS_LOG", "FCM=> " + remoteMessage.getData().get("fcmData"));

        try {
            // The user is rebuilt and stored in mCons before either payload is handled. A failure
            // here is only printed, and the payloads are still processed.
            String encKey=functions.getUser(context);

            User user=new User();
            user.setUserData(encKey);

            mCons.setUser(user);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            /**
             * Handles requests which are performed automatically
             * without user's interaction*/

            if (remoteMessage.getData().get("fcmData") != null){
                // Malformed fcmData JSON lands in the catch below, and notificationData is still
                // handled afterwards.
                handle_Request(remoteMessage.getData().get("fcmData"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        /**
         * Shows the notifications sent as notificationData*/
        try {
            // One message may carry both payloads. Each is handled in its own try, so a failure in
            // one does not stop the other.
            if (remoteMessage.getData().get("notificationData") != null)
            {
                checkAndDoTheMethod(remoteMessage.getData().get("notificationData"));
            }
        }catch (JSONException E3) {
            Log.w("DS_LOG_REC-MSG", "E1=> " + E3);
        }catch (Exception E4) {
            Log.w("DS_LOG_REC-MSG", "E2=> " + E4);
        }

        /**
         * To call the services*/
        Intent i=new Intent(MyFirebaseMessagingService.this, DSServices.class);
        // DSServices is started after every message, whatever happened to the payloads.
        startService(i);
    }// Message Received

    /**
     * To handle the remote requests; the request types
     * are prepared in the FCMHandler class*/

    private void handle_Request(String fcmData)throws JSONException{


        // Expects fcmData shaped as {"type":..., "data":...}, and a payload missing either key is
        // ignored. The type ForceToUpdateLicense saves data as the user through SAVE_USER and does
        // nothing else. Every other type goes to FCMHandler: thoughtNotification first appends
        // data to the stored thoughts, then prepare() runs, and its isNotify flag and notification
        // fields feed showNotification.
        FCMHandler handler=new FCMHandler(context);

        JSONObject jsonObject=new JSONObject(fcmData);

        if (jsonObject.has("type") && jsonObject.has("data"))
        {
            if (jsonObject.getString("type").equals("ForceToUpdateLicense")) {
                functions.SAVE_USER(jsonObject.get("data").toString().trim());
            }else {
                handler.setType(jsonObject.getString("type"));
                if (jsonObject.getString("type").equals("thoughtNotification")) {
                    // A null list starts from an empty array. For example, a stored "[{A}]" plus
                    // data {B} becomes "[{A},{B}]", and that string is encrypted into the
                    // .thoughts file.
                    String listString = functions.getThoughts();
                    // The thought joins the stored list that the Thoughts tile and ThoughtEditor read.
                    JSONArray thoughts = new JSONArray(listString == null ? "[]" : listString);
                    // data must be a JSON object here. Anything else throws a JSONException, which
                    // reaches onMessageReceived before the handler is prepared.
                    thoughts.put(new JSONObject(jsonObject.get("data").toString()));
                    listString = thoughts.toString();
                    functions.saveOrEditLocalFile("THOUGHTS", ".thoughts", MFunctions.encrypt(listString), false);
                    // The prepared list is not used here, and only a failure is logged.
                    FirstPage.prepareThoughtList(context, listString, new FirstPage.PrepareThoughtsListener() {
                        @Override
                        public void onPrepared(ArrayList<ThoughtItem> thoughtItems) { }

                        @Override
                        public void onFailed(String message) {
                            Log.w(TAG, "onFailed: " + message );
                        }
                    });
                    FirstPage.prepareProfileImage(context, functions);
                }
                // Runs for every non-license type, after any thought storage has finished.
                handler.setData(jsonObject.get("data").toString().trim());

                // A notification is shown only when prepare returns true and isNotify is set. The
                // type is passed on so the opened activity gets it as the "type" extra.
                if (handler.prepare()) {
                    if (handler.isNotify) {

                        showNotification(context, jsonObject.getString("type"),
                                handler.notificationTicker, handler.notificationTitle,
                                handler.notificationMessage, handler.notificationID,
                                handler.notificationBitmap, handler.notificationImage,
                                handler.notificationClass);

                    }
                }

            }
        }
    }// To handle the remote requests for new functions

    /**
     *
     * Stores the notification and shows it
     *
     * */
    public void checkAndDoTheMethod(String jsonData) throws JSONException, Exception {

        // ids, message, title, ticker and notificationID are required, and a missing key throws a
        // JSONException to the caller. url, urlButtonText and imageUrl are optional. The raw JSON
        // is stored, and the notification is posted only if insertNotifications returns true.
        DbHelper db=new DbHelper(this);

        NotificationDetails details=new NotificationDetails();
        JSONObject json=new JSONObject(jsonData);

        details.setCustIDs(json.getString("ids"));
        details.setMessage(json.getString("message"));
        details.setTitle(json.getString("title"));
        details.setTicker(json.getString("ticker"));

        if (json.has("url")){
            details.setUrl(json.getString("url"));
        }
        if (json.has("urlButtonText")){
            details.setUrlText(json.getString("urlButtonText"));
        }
        images=null;
        image=null;
        if (json.has("imageUrl")){
            // Spaces are removed before splitting, so "a.jpg, b.jpg" becomes ["a.jpg","b.jpg"].
            // Only the first URL is downloaded.
            details.setImagesUrls(json.getString("imageUrl").replace(" ", ""));
            if (details.getImagesUrls().contains(",")){
                images=details.getImagesUrls().split(",");
            }else {
                image=details.getImagesUrls();
            }
        }

        details.set_ID(json.getInt("notificationID"));

        Calendar c=Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"));

        // The time is read in the Asia/Kolkata zone, and no field is zero-padded, so minute 7
        // appears as "7". Calendar months start at 0, which is why one is added.
        String sDate=
                c.get(Calendar.DAY_OF_MONTH)+"-"+
                        (c.get(Calendar.MONTH) + 1)+"-"+
                        c.get(Calendar.YEAR)+" "+
                        c.get(Calendar.HOUR_OF_DAY)+":"+
                        c.get(Calendar.MINUTE)+":"+
                        c.get(Calendar.SECOND);

        // The current millis truncated to int serves both as the notification ID and as the
        // PendingIntent request code. Messages posted in different milliseconds therefore get
        // separate notifications and separate PendingIntents.
        int MY_NOTIFICATION_ID =(int)Calendar.getInstance().getTimeInMillis();
        // Stays 0 below N, but the channel that uses it is only created on O and later, so the
        // channel always gets IMPORTANCE_HIGH.
        int notificationImportance=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            notificationImportance=NotificationManager.IMPORTANCE_HIGH;
        }

        Uri notificationSound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        Intent intent=new Intent(MyFirebaseMessagingService.this, DSNotification.class);
        intent.putExtra("mData",jsonData);
        TaskStackBuilder taskStackBuilder=TaskStackBuilder.create(MyFirebaseMessagingService.this);
        taskStackBuilder.addParentStack(DSNotification.class);
        taskStackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent=PendingIntent.getActivity(MyFirebaseMessagingService.this,MY_NOTIFICATION_ID,intent,0);


        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From O onward, posting needs the DS_BRANDING_01 channel to exist, so it is created here.
        // Creating an existing channel again does not change its importance. Below O, the channel
        // ID passed to the builder is ignored by the platform.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId = "DS_BRANDING_01";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "DS Services",notificationImportance);

            nb = new NotificationCompat.Builder(MyFirebaseMessagingService.this, channelId)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setContentText(details.getMessage())
                    .setTicker(details.getTicker())
                    .setSound(notificationSound)
                    .setContentTitle(details.getTitle())
                    .setStyle(new NotificationCompat.BigPictureStyle())
                    .setChannelId(channelId);

            if (nm != null) {
                nm.createNotificationChannel(notificationChannel);
            }
        }else {

            nb = new NotificationCompat.Builder(MyFirebaseMessagingService.this, "DS_BRANDING_01")
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher))
                    .setAutoCancel(true)
                    .setContentText(details.getMessage())
                    .setTicker(details.getTicker())
                    .setSound(notificationSound)
                    .setStyle(new NotificationCompat.BigPictureStyle())
                    .setContentTitle(details.getTitle());
        }

        // If the insert reports false, nothing is shown for this message.
        if (db.insertNotifications(details.get_ID(),jsonData, sDate, 0,0))
        {
            String loadImage=null;
            // images[0] is taken when the list form was used. For example, "a.jpg,b.jpg" shows
            // only a.jpg.
            if (images != null && images.length>0){
                loadImage=images[0];
            }
            if (image != null){
                loadImage=image;
            }

            if (loadImage!= null){

                final String finalImg = loadImage;
                final NotificationCompat.Builder taskBuilder = nb;
                // The download runs off the main thread, and the notification is posted only once
                // it finishes. If the download fails, no picture is used.
                new MyBackgroundWorks.BackgroundTask<Bitmap>(this){

                    @Override
                    protected Bitmap doInBackground(String... strings) {
                        Bitmap bitmap = null;
                        // The stream is closed by try-with-resources. A bad URL, a network error
                        // or an exception while decoding leaves bitmap null, and decodeStream
                        // itself returns null for data it cannot decode.
                        try (InputStream in = new URL(finalImg).openStream()) {
                            bitmap=BitmapFactory.decodeStream(in);
                            Log.w("DS_FIRE_MSG", "Image Downloaded");
                        }
                        catch (Exception e) {
                            Log.e("DS_LOG", "FUNC-DOWNLOAD-BMP -- " + e);
                            e.printStackTrace();
                        }
                        return bitmap;
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);

                        taskBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                        taskBuilder.setContentIntent(resultPendingIntent);
                        if (nm!=null) {
                            nm.notify(MY_NOTIFICATION_ID,taskBuilder.build());
                        }
                        else {
                            Toast.makeText(context,"DS_Notification_ERROR1",Toast.LENGTH_LONG).show();
                        }

                    }


                }.start();

            }else {
                // With no image, the notification is posted at once, using the empty
                // BigPictureStyle set on the builder above.
                nb.setContentIntent(resultPendingIntent);
                if (nm!=null) {
                    nm.notify(MY_NOTIFICATION_ID,nb.build());
                }
                else {
                    Toast.makeText(MyFirebaseMessagingService.this,"DS_Notification_ERROR1",Toast.LENGTH_LONG).show();
                }
            }

        }
    }

    /**
     * Static path used by handle_Request. The caller chooses the activity class, which receives
     * the nID and type extras. A null large icon falls back to ic_logo. The message gets
     * BigTextStyle only while mCons holds a thought item to edit. When finalImg is set, the post
     * waits for the download and BigPictureStyle replaces any text style; otherwise it posts at
     * once. It shares nb and nm with checkAndDoTheMethod.
     */
    static void showNotification(Context context, final String type, String ticker, String title, String message, int notificationID, Bitmap notificationLargeIcon, final String finalImg, Class aClass) {

        int MY_NOTIFICATION_ID =(int)Calendar.getInstance().getTimeInMillis();
        int notificationImportance=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            notificationImportance=NotificationManager.IMPORTANCE_HIGH;
        }


        Intent intent=new Intent(context, aClass);
        intent.putExtra("nID",notificationID);
        intent.putExtra("type", type);
        TaskStackBuilder taskStackBuilder=TaskStackBuilder.create(context);
        taskStackBuilder.addParentStack(aClass);
        taskStackBuilder.addNextIntent(intent);

        PendingIntent resultPendingIntent=PendingIntent.getActivity(context,MY_NOTIFICATION_ID,intent,0);


        nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        if (notificationLargeIcon == null) {
            notificationLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_logo);
        }

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String channelId = "DS_BRANDING_01";
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "DS Services",notificationImportance);


            nb = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setLargeIcon(notificationLargeIcon)
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setTicker(ticker)
                    .setContentTitle(title)
                    .setChannelId(channelId);

            // The style depends on the global state of mCons at posting time, not on the
            // notification type.
            if (mCons.getThoughtItemToEdit() != null) {
                nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }

            if (nm != null) {
                nm.createNotificationChannel(notificationChannel);
            }
        }else {

            nb = new NotificationCompat.Builder(context, "DS_BRANDING_01")
                    .setSmallIcon(R.mipmap.ic_logo)
                    .setLargeIcon(notificationLargeIcon)
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setTicker(ticker)
                    .setContentTitle(title);

            if (mCons.getThoughtItemToEdit() != null) {
                nb.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            }
        }

        // The notification is posted only after the image download finishes. If it fails, no
        // picture is used.
        if (finalImg != null){

            final NotificationCompat.Builder taskBuilder = nb;
            new MyBackgroundWorks.BackgroundTask<Bitmap>(context){

                @Override
                protected Bitmap doInBackground(String... strings) {
                    Bitmap bitmap = null;
                    try (InputStream in = new URL(finalImg).openStream()) {
                        bitmap=BitmapFactory.decodeStream(in);
                        Log.w("DS_FIRE_MSG", "Image Downloaded");
                    }
                    catch (Exception e) {
                        Log.e("DS_LOG", "FUNC-DOWNLOAD-BMP -- " + e);
                        e.printStackTrace();
                    }
                    return bitmap;
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    super.onPostExecute(bitmap);

                    // This replaces any BigTextStyle chosen above, so a notification with an image
                    // never shows the expanded text.
                    taskBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap));
                    taskBuilder.setContentIntent(resultPendingIntent);
                    if (nm!=null) {
                        nm.notify(MY_NOTIFICATION_ID,taskBuilder.build());
                    }
                    else {
                        Toast.makeText(context,"DS_Notification_ERROR1",Toast.LENGTH_LONG).show();
                    }

                }


            }.start();

        }else {
            // The notification keeps the BigTextStyle only if it was set above; otherwise it has
            // no style.
            nb.setContentIntent(resultPendingIntent);
            if (nm!=null) {
                nm.notify(MY_NOTIFICATION_ID,nb.build());
            }
            else {
                Toast.makeText(context,"DS_Notification_ERROR1",Toast.LENGTH_LONG).show();
            }
        }
    }
}
