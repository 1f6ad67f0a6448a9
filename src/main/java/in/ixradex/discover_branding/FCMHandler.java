/*
 * Turns one push message into local data and notification settings. setType must be called before
 * prepare, because prepare switches on the type and a null String switch throws
 * NullPointerException. setData parses the raw payload first. For a form submission, prepare
 * validates the payload, stores a FormResponse, looks up its form for the wording and records the
 * notification. For a thought, it fills a ThoughtItem and picks an image. The notification fields
 * are left set on the instance once prepare returns.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.Html;
import android.util.Log;

import in.ixradex.discover_branding.MyDatabase.MODEL_PEXELS;
import in.ixradex.discover_branding.MyDatabase.PexelImage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FCMHandler {
    private static final String TAG = "FCMHandler";
    /**
     * Chooses the branch in prepare; unknown values fall through to default and produce nothing.
     */
    private String type = null;
    private Context context;
    private DbHelper dbHelper;
    /**
     * Raw payload text, kept as-is because the form branch stores it unchanged in the
     * notifications table.
     */
    private String data = null;
    private JSONObject dataObject = null;
    private JSONArray dataArray = null;
    /**
     * Notification fields are written by prepare; each starts out null, false or -1 until a branch
     * assigns it.
     */
    String notificationTicker = null;
    String notificationTitle = null;
    String notificationImage = null;
    Bitmap notificationBitmap = null;
    String notificationMessage = null;
    String notificationSound = null;
    int notificationID = -1;
    Class notificationClass = null;
    boolean isNotify = false;
    /**
     * Comma-separated list of problems found in a form payload; reset to an empty string at the
     * start of that branch.
     */
    String error = null;

    FCMHandler(Context context) {
        this.context = context;

        // One DbHelper per handler serves both the form response insert and the form and
        // notification queries in prepare.
        dbHelper = new DbHelper(context);
    }

    void setType(String type) {
        this.type = type;
    }

    void setData(String data) throws JSONException {
        this.data = data;

        // The first character picks the parser: "[1,2]" fills dataArray, while "{...}" fills
        // dataObject. Anything else leaves both null, so prepare skips its payload work. An empty
        // string throws StringIndexOutOfBoundsException from substring, and malformed JSON throws
        // JSONException to the caller.
        if (data.substring(0, 1).equals("[")) {
            this.dataArray = new JSONArray(data);
        } else if (data.substring(0, 1).equals("{")) {
            this.dataObject = new JSONObject(data);
        }

        Log.w(TAG, "setData: data - " + data);
    }

    /**
     * Returns false only when the form branch gathered errors; every other path returns true,
     * including unknown types and a missing dataObject. getInt or getJSONObject on a field of the
     * wrong kind throws JSONException out of here.
     */
    Boolean prepare() throws JSONException {
        switch (type) {
            case "formSubmission":
                notificationClass = FormResponseActivity.class;
                notificationTicker = "Got New Form Submission";
                notificationTitle = "Got New Form Submission";
                notificationMessage = "Your form is submitted from visitor. Please check the details here.";

                FormResponse response = new FormResponse();
                // Starting from an empty string lets each later check add a comma only when a
                // message is already present.
                error = "";

                if (dataObject != null) {
                    //error logging setup
                    if (dataObject.has("form_id")) {
                        // For example, with form_id missing and app_id 0, error becomes "ONLINE
                        // FORM ID NOT AVAILABLE!,INVALID APP DATA ID!".
                        if (dataObject.getInt("form_id") > 0) {
                            response.setOnlineID(dataObject.getInt("form_id"));
                        } else {
                            error += "INVALID ONLINE FORM ID!";
                        }
                    } else {
                        error += "ONLINE FORM ID NOT AVAILABLE!";
                    }

                    if (dataObject.has("app_id")) {
                        if (dataObject.getInt("app_id") > 0) {
                            // app_id becomes the local form ID, which is used below to look up the
                            // form in FORMS.
                            response.setFormID(dataObject.getInt("app_id"));
                        } else {
                            error += (error.length() > 0 ? "," : "")+"INVALID APP DATA ID!";
                        }
                    } else {
                        error += (error.length() > 0 ? "," : "")+"APP DATA ID NOT AVAILABLE!";
                    }

                    if (dataObject.has("id")) {
                        if (dataObject.getInt("id") > 0) {
                            response.setId(dataObject.getInt("id"));
                        } else {
                            error += (error.length() > 0 ? "," : "")+"INVALID SUBMISSION ID!";
                        }
                    } else {
                        error += (error.length() > 0 ? "," : "")+"SUBMITTED ID NOT AVAILABLE!";
                    }

                    if (dataObject.has("submittedData")) {
                        JSONObject formSubmittedData = dataObject.getJSONObject("submittedData");
                        response.setResponse(formSubmittedData.toString());
                        Log.w(TAG, "prepare: submitted data - " + formSubmittedData.toString());
                    } else {
                        error += (error.length() > 0 ? "," : "")+"SUBMITTED DATA NOT AVAILABLE!";
                    }

                    // The insert runs whatever the earlier checks found; the collected errors only
                    // decide the return value afterwards.
                    long inserted = dbHelper.insertFormResponse(response);

                    if (inserted > 0) {
                        // The stored form supplies the name used in the title, ticker and message.
                        ArrayList<FormBuilderForm> forms = dbHelper.getForms("SELECT * FROM FORMS WHERE ID=?", new String[]{String.valueOf(response.getFormID())});
                        if (forms != null && forms.size() > 0) {
                            FormBuilderForm form = forms.get(0);
                            notificationTitle = "Form " + form.getName() + " Submitted";
                            notificationTicker = notificationTitle;
                            notificationMessage = "Got new submission with " + form.getName() + " form";
                            isNotify = true;
                        } else {
                            // A form that cannot be found is reported with the same text as a
                            // failed insert.
                            error += (error.length() > 0 ? "," : "")+"NOT INSERTED!";
                            Log.w(TAG, "prepare: form not found!");
                        }
                    } else {
                        error += (error.length() > 0 ? "," : "")+"NOT INSERTED!";
                    }

                    // isNotify can already be true here when the form lookup succeeded, so the
                    // false return is what marks the failure. In that case no notification row is
                    // written.
                    if (error.length() > 0) {
                        returnErrorToServer(error);
                        Log.w(TAG, "prepare: error - " + error);
                        return false;
                    } else {
                        // The pattern yields 24-hour hour:minute followed by day-month-year.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd-MM-yyyy");
                        Date dt = new Date();

                        dbHelper.insertNotifications(
                                0,
                                data,
                                sdf.format(dt),
                                0,
                                0);
                        // The form response row id, narrowed to int, becomes the notification ID.
                        notificationID = (int) inserted;
                        notificationClass = FormResponseActivity.class;
                    }
                }

                break;
            case "thoughtNotification":
                // Collects the thought for ThoughtEditor, the activity the notification targets.
                ThoughtItem tItem = new ThoughtItem();
                notificationClass = ThoughtEditor.class;
                if (dataObject != null) {
                    if (dataObject.has("title")) {
                        notificationTitle = dataObject.getString("title");
                        notificationTicker = dataObject.getString("title");
                    }
                    if (dataObject.has("text")) {
                        // The message shows the text rendered from HTML, while tItem keeps the raw
                        // markup. On API N and later the flags overload of fromHtml is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            notificationMessage = String.valueOf(Html.fromHtml(dataObject.getString("text"), 63));
                        } else {
                            notificationMessage = String.valueOf(Html.fromHtml(dataObject.getString("text")));
                        }
                        tItem.setText(dataObject.getString("text"));
                    }
                    if (dataObject.has("imageUrl")) {
                        notificationImage = dataObject.getString("imageUrl");
                    } else {
                        // Without imageUrl in the payload, a random cached pexels row supplies its
                        // "large" source URL.
                        MODEL_PEXELS model_pexels = new MODEL_PEXELS(context);
                        ArrayList <PexelImage> images = model_pexels.read("SELECT * FROM pexels", null);
                        if (images != null) {
                            notificationImage = images.get(mCons.getRandom(0, images.size() - 1)).getSrc().getString("large");
                        }
                    }
                    if (dataObject.has("tags")) {
                        // Tags are joined with commas and then split again, so a tag that itself
                        // contains a comma turns into several categories. For example, ["a","b,c"]
                        // gives "a,b,c" and then [a, b, c].
                        StringBuilder tags = new StringBuilder();
                        JSONArray tagsArray = dataObject.getJSONArray("tags");
                        for (int i = 0; i < tagsArray.length(); i++) {
                            if (tags.length() > 0) {
                                tags.append(",");
                            }
                            tags.append(tagsArray.getString(i));
                        }
                        tItem.setCategories(tags.toString().split(","));
                    }
                    if (dataObject.has("lang")) {
                        tItem.setLanguage(dataObject.getString("lang"));
                    }
                    if (dataObject.has("author")) {
                        tItem.setAuthor(dataObject.getString("author"));
                    }

                    if (notificationImage != null) {
                        tItem.setImageUrl(notificationImage);
                        // The bitmap is copied into notificationBitmap and the item only when the
                        // loader reports success; a failure is just logged.
                        ImageLoader.get(context).loadFromUrl(notificationImage, new ImageLoader.BitmapFromUrlListener() {
                            @Override
                            public void onSuccess(Bitmap bitmap) {
                                notificationBitmap = bitmap;
                                tItem.setImageBitmap(notificationBitmap);
                            }

                            @Override
                            public void onFailed(String message) {
                                Log.w(TAG, "onFailed: " + message);
                            }
                        });
                    }

                    mCons.setThoughtItemToEdit(tItem);
                    isNotify = true;
                    // Current time in milliseconds narrowed to int keeps its low 32 bits, giving a
                    // fresh ID per thought notification.
                    notificationID = (int) System.currentTimeMillis();
                }
                break;
            // Other types leave isNotify false and still return true.
            default:
                break;
        }

        return true;
    }

    private void returnErrorToServer(String error) {
    }
}
