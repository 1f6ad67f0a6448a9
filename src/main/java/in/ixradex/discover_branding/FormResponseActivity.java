/*
 * Shows one stored form submission as a list of question and answer rows. onCreate reads a
 * submission id from the launching intent, loads that row from the local database, then looks up
 * its parent form to title the screen. Each key of the submission's JSON answers becomes a
 * horizontal row added to the main container at runtime.
 */
package in.ixradex.discover_branding;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class FormResponseActivity extends AppCompatActivity {

    LinearLayout mainContainer;
    TextView heading;
    DbHelper dbHelper;
    /**
     * Taken when the activity object is created; onCreate falls back to the user saved through
     * MFunctions when this is null or has no positive id.
     */
    User user = mCons.getUser();
    ExtraFunctions extraFunctions;
    MFunctions mFunctions;
    FormResponse response = null;
    FormBuilderForm form = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_response);
        dbHelper = new DbHelper(this);
        extraFunctions =  new ExtraFunctions(this);
        mFunctions = new MFunctions(this);

        if(user == null || user.getUserID() < 1){
            String userObj = mFunctions.getUser(this);
            if(userObj != null){
                user = new User();
                user.setUserData(userObj);
            }
        }

        mainContainer = findViewById(R.id.llFormResponseMainContainer);
        heading = findViewById(R.id.tvFormResponseFormName);

        // Stays -1 when the extra is absent, and any id below 1 skips loading, so the screen shows
        // only its static layout.
        int nID = -1;
        if (getIntent().hasExtra("nID")) {
            nID = getIntent().getIntExtra("nID", -1);

        }

        // Any failure here, including a null action bar, is logged and the screen continues
        // without the custom title.
        try{
            ActionBar supportActionBar;
            supportActionBar = getSupportActionBar();
            supportActionBar.setDisplayShowCustomEnabled(true);
            supportActionBar.setCustomView(R.layout.custom_action_bar);
            ImageView addContact, getContacts, selectContacts;
            addContact = findViewById(R.id.ivCustomActionbarAddContact);
            getContacts = findViewById(R.id.ivCustomActionbarGetContacts);
            selectContacts = findViewById(R.id.ivCustomActionbarSelectContacts);
            TextView actionBarName = findViewById(R.id.tvLabelActionBar);
            actionBarName.setText("Submission Details");
            // The shared custom action bar carries contact icons that this screen hides.
            addContact.setVisibility(View.GONE);
            getContacts.setVisibility(View.GONE);
            selectContacts.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }

        if(nID > 0){
            // Only the first matching row is used.
            ArrayList<FormResponse> formResponses = dbHelper.getFormResponses("SELECT * FROM FORMS_RESPONSE WHERE ID = ?", new String[]{String.valueOf(nID)});
            if(formResponses != null && formResponses.size() > 0){
                response = formResponses.get(0);
                ArrayList<FormBuilderForm> forms = dbHelper.getForms("SELECT * FROM FORMS WHERE ID = ?",
                        new String[]{String.valueOf(response.getFormID())});

                // The heading is set only when the parent form exists; the answers are shown
                // either way.
                if(forms != null && forms.size() > 0){
                    form = forms.get(0);
                    heading.setText("Form Name: " + form.getName());
                }
                JSONObject responseData = response.getResponse();
                if(responseData == null){
                    // Without parsed answers no rows are added and the container stays empty.
                    return;
                }
                try {
                    // One row per response field: "key :" next to its value
                    Iterator<String> keys = responseData.keys();
                    while(keys.hasNext()){
                        String key = keys.next();
                        LinearLayout.LayoutParams linearParams2;
                        // Weight sum 10 with weight 5 on each text view splits the row into two
                        // equal halves, the key on the left and its value on the right.
                        LinearLayout horizontalLayout = new LinearLayout(this);
                        horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
                        horizontalLayout.setLayoutParams( new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        horizontalLayout.setWeightSum(10);
                        linearParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                        linearParams2.weight = 5;
                        TextView tv1 = new TextView(this);
                        tv1.setLayoutParams(linearParams2);
                        tv1.setText(key + " :");
                        tv1.setTextSize(18);
                        tv1.setPadding(15, 15, 15, 15);
                        TextView tv2 = new TextView(this);
                        // The same LayoutParams object is applied to both text views, so a change
                        // to it affects both columns.
                        tv2.setLayoutParams(linearParams2);
                        tv2.setText(responseData.getString(key));
                        tv2.setTextSize(18);
                        tv2.setPadding(15, 15, 15, 15);
                        horizontalLayout.addView(tv1);
                        horizontalLayout.addView(tv2);
                        mainContainer.addView(horizontalLayout);
                    }
                } catch (JSONException e) {
                    // A JSONException ends the loop; rows added before it stay on screen.
                    e.printStackTrace();
                }
            }
        }
    }
}
