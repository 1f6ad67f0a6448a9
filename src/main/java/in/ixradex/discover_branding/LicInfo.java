/*
 * An activity that, once created, asks the server whether the current user's account has access.
 * checkAccount puts into JSON the value dse.getPostCode returns for the device id and the user's
 * mobile number. It passes that JSON through MFunctions.encrypt and POSTs it form-encoded with
 * method getLicinfoAccount. The reply goes through MFunctions.decrypt and is parsed. A false
 * result, a reply with no result field, any exception or a request failure all lead to
 * showServerError, whose OK button finishes the activity. A true result leaves the screen as it
 * is.
 */
package in.ixradex.discover_branding;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class LicInfo extends AppCompatActivity {
    Context context;
    ExtraFunctions dse;
    User user;

    public LicInfo() {

        // Read when the activity object is constructed, which happens before onCreate, so mCons
        // must already hold the user at that point.
        user= mCons.getUser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lic_info);
        context=this;
        dse=new ExtraFunctions(context);

        //check account status
        checkAccount();
    }

    private void checkAccount() {

        JSONObject janswer=new JSONObject();
        try {
            janswer.put("validation",dse.getPostCode(mCons.getDeviceId()));
            janswer.put("user",user.getMobile());

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            // Each early return stops before any request is sent, leaving only the toast with the
            // error message.
            return;

        }
        String answer=janswer.toString();
        java.lang.String data = null;

        try {


            String data2 = MFunctions.encrypt(answer);

            // Names and values are URL-encoded as UTF-8, giving a body of the form
            // method=getLicinfoAccount&data=<encoded payload>. This matches the form content type
            // passed below.
            data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("getLicinfoAccount", "UTF-8")+ "&"
                    + URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(data2, "UTF-8") ;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }


        // Every UI action in these callbacks goes through runOnUiThread, so they work whichever
        // thread MyBackgroundWorks calls them on.
        MyBackgroundWorks.serverRequest(context, "https://app-server.example/api/",
                data, "POST",
                "application/x-www-form-urlencoded",
                new MyBackgroundWorks.ServerRequestListener() {
                    @Override
                    public boolean doBefore() {

                        return true;
                    }

                    @Override
                    public void onComplete(String result) {
                        try {
                            final String ans = MFunctions.decrypt(result);
                            if (ans == null) {
                                runOnUiThread(() -> Toast.makeText(context, "Account data not found!", Toast.LENGTH_SHORT).show());

                            }

                            //process JSON
                            JSONObject janswer = new JSONObject(ans);
                            // Only an explicit false result shows the server's msg. A true result
                            // does nothing further, and a reply without result is reported as a
                            // connection error.
                            if (janswer.has("result")) {

                                if (!janswer.getBoolean("result")) {
                                    //no access
                                    showServerError(janswer.getString("msg"));


                                }
                            }
                            else{
                                showServerError("Server Connection Error!\n" +
                                        "Please try again!");

                            }
                        }
                        catch (Exception e){
                            // Any exception ends in an error dialog showing its message, including
                            // one from decryption, from parsing or from a missing msg field.
                            e.printStackTrace();
                            showServerError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailed(String error) {

                        showServerError(error);

                    }
                });
    }

    /**
     * Builds the dialog on the UI thread whichever thread calls this. Tapping OK dismisses it and
     * finishes the activity. The dialog keeps the default cancelable setting, so back closes it
     * without finishing.
     */
    void showServerError(final String message){

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder db=new AlertDialog.Builder(context);
                AlertDialog ab=db.setMessage(message).setTitle("Error..!").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).create();

                ab.show();

            }
        });
    }
    private void showSignup(){
      LinearLayout ll=new LinearLayout(context);
      ll.setOrientation(LinearLayout.VERTICAL);
      ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
      EditText eName=new EditText(context);


      AlertDialog.Builder adb=new AlertDialog.Builder(context).setMessage("Please verify your mobile number.");
    }
}
