/*
 * Lets the user type a message, shows how many characters and SMS parts it takes, and passes the
 * text to ContactData as the msg extra when the number button is pressed. A TextWatcher recomputes
 * both counters on each edit, using 160-character parts and a limit of two parts. The options menu
 * comes from main_menu, hides the gallery-reload entry, and sends every selection to
 * menuFunctions. The hardware menu key opens the same submenu through the Menu kept by
 * onCreateOptionsMenu.
 */
package in.ixradex.discover_branding;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class OfflineSMS extends AppCompatActivity {
    EditText etMessage;
    Button SelectNumber;
    TextView Chars,Msg;

    /** The main menu. */
    private Menu mainMenu;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_sms);

        // Wrapped in a try so that a missing action bar only logs a warning and setup continues.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }
        Chars = findViewById(R.id.tvOfflineChars);
        Msg = findViewById(R.id.tvOfflineTotalMsg);

        etMessage = findViewById(R.id.etOfflineSMSMessage);

        SelectNumber = findViewById(R.id.btnOfflineSmsSelectNumber);

        SelectNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OfflineSMS.this, ContactData.class);
                // Read at click time, so the extra holds whatever text the field has when the
                // button is pressed.
                intent.putExtra("msg",etMessage.getText().toString());
                startActivity(intent);
            }
        });

        etMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Chars shows the characters in the current part and Msg shows the part count.
                // Traces: 0 characters give "chars: 0" and "Total Msg: 0"; 100 give 100 and 1; 160
                // give 160 and 1; 161 give 161-160 = 1 and 2; 200 give 40 and 2. At 321 or more,
                // the field gets an error and a toast appears, and both counters keep their last
                // values.
                if(etMessage.getText().length() > 160 && etMessage.getText().length() <= 320){
                    Chars.setText("chars: " + (etMessage.getText().length()-160));
                    Msg.setText("Total Msg: 2");
                }
                else if(etMessage.getText().length() <= 160){
                    Chars.setText("chars: " + etMessage.getText().length());
                    if(etMessage.getText().length() < 1)
                        Msg.setText("Total Msg: 0");
                    else
                        Msg.setText("Total Msg: 1");
                }
                else if(etMessage.getText().length() > 320){
                    // The error mark and the toast repeat on every further edit while the text
                    // stays above 320 characters.
                    etMessage.setError("Maximum Messages Send Limit : 2");
                    Toast.makeText(OfflineSMS.this,"Maximum Messages Send Limit : 2",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, the home/up arrow included, goes to menuFunctions with its ID and is
        // reported as handled.
        new menuFunctions(OfflineSMS.this, item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides only the gallery-reload entry under main_menu. An exception, such as main_menu
        // having no submenu, is printed and the menu still shows.
        try {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);

                if (mi.getItemId() == R.id.main_menu) {
                    SubMenu subMenu = mi.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        if (subMenuItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                            subMenuItem.setEnabled(false);
                            subMenuItem.setVisible(false);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(OfflineSMS.this);
        menuInflater.inflate(R.menu.main_menu, menu);
        // Stored so onKeyDown can open the submenu.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The menu key's ACTION_DOWN opens main_menu's submenu through mainMenu, which
        // onCreateOptionsMenu must already have set. All other keys fall through to the default
        // handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
