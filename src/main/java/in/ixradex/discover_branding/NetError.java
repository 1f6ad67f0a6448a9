/*
 * Shows a blocking network error screen with two buttons: Settings opens the system settings, and
 * Cancel leaves by starting the screen named in the "back" extra or by simply finishing. The back
 * key and outside touches are both disabled, so the buttons are the only way out.
 */
package in.ixradex.discover_branding;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class NetError extends AppCompatActivity implements View.OnClickListener {

    Button settings,cancel;
    /**
     * Simple class name of the screen to return to; stays null when the extra is absent.
     */
    String backActivity=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_net_error);

        try {
            Intent it = getIntent();
            backActivity=it.getStringExtra("back");
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("DS NET ERROR BACK",e);
        }
        settings=findViewById(R.id.btnSettings);
        settings.setOnClickListener(this);

        cancel=findViewById(R.id.btnCancel);
        cancel.setOnClickListener(this);

        setFinishOnTouchOutside(false);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnCancel:
                if(backActivity!=null) {

                    // The name is joined to the package name, so "FirstPage" under the package
                    // in.ixradex.discover_branding becomes in.ixradex.discover_branding.FirstPage.
                    String activityPath = getPackageName() + "." + backActivity;
                    try {
                        Class activity = null;
                        activity = Class.forName(activityPath);
                        Intent it = new Intent(this, activity );
                        // On success this screen is not finished and stays beneath the started
                        // one.
                        startActivity(it);
                    } catch (ClassNotFoundException e) {
                        Log.w("DS_NET_ERR",e);
                        // If the class is not found, known names map to their classes and any
                        // other name goes to MainActivity.
                        if(backActivity.equals("LicensePanelStartPage")) {
                            Intent it = new Intent(this, LicensePanelStartPage.class);
                            startActivity(it);
                            finish();
                        }else if(backActivity.equals("FirstPage")){
                            Intent it = new Intent(this, FirstPage.class);
                            startActivity(it);
                            finish();
                        }
                        else {
                            Intent it = new Intent(this, MainActivity.class);
                            startActivity(it);
                            finish();
                        }
                    }
                }
                else
                    finish();
                break;
            case R.id.btnSettings:
                // This screen stays open, so the user returns to it from settings.
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                startActivity(intent);
                break;
        }

    }
    /* Do nothing on back pressed */
     @Override
    public void onBackPressed() {

    }
    /* Touching outside never closes this screen */
    @Override
    public void setFinishOnTouchOutside(boolean finish) {
        // Ignores its argument and always passes false.
        super.setFinishOnTouchOutside(false);
    }
}
