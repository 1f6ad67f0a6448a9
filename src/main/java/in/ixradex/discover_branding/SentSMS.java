/*
 * Reads the rows of the sent table through SmsData into a ListView, backed by an SMSAdapter, and
 * shows the empty-state text when there are none. Tapping a row opens a dialog with the message,
 * its status and the credits used. The dialog's Delete button removes that row by id, and
 * prepareList then rebuilds the list from the database, so sentList and the adapter are always
 * replaced together.
 */
package in.ixradex.discover_branding;
// Sent SMS history: messages and their status from SENT_SMS, newest first; a row can be deleted.

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class SentSMS extends AppCompatActivity {

    ListView lvSentSMS;
    TextView tvEmpty;
    SmsData smsData;
    ArrayList<SMSList> sentList;
    SMSAdapter smsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sent_sms);

        // getSupportActionBar returns null when the theme has no action bar; the catch logs that
        // instead of letting onCreate fail.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        smsData = new SmsData(this);

        lvSentSMS = findViewById(R.id.lvSentSMS);
        tvEmpty = findViewById(R.id.tvSentSMSEmpty);
        lvSentSMS.setEmptyView(tvEmpty);

        lvSentSMS.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes sentList, the same list the adapter was built from, so the
                // dialog shows the row that was tapped.
                showDetails(sentList.get(position));
            }
        });

        prepareList();
    }

    /**
     * Newest rows come first because the query sorts by ID descending; a null result becomes an
     * empty list, so the adapter and click handler never get null.
     */
    void prepareList() {
        sentList = smsData.getSentSMS("SELECT * FROM " + SmsData.TABLE_SENT + " ORDER BY " + SmsData.ID + " DESC", null);
        if (sentList == null) {
            sentList = new ArrayList<>();
        }
        smsAdapter = new SMSAdapter(this, R.layout.custom_sms_list_item, sentList);
        lvSentSMS.setAdapter(smsAdapter);
    }

    void showDetails(final SMSList sms) {
        // Delivered takes priority over Sent; when neither flag is set, the stored status text is
        // shown as it is.
        String status = sms.isDelivered() ? "Delivered" : (sms.isSent() ? "Sent" : sms.getStatus());
        new AlertDialog.Builder(SentSMS.this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle(sms.getSendTo())
                .setMessage(sms.getMessage() + "\n\nStatus: " + status + "\nCredit(s): " + sms.getSmsCount())
                .setPositiveButton("OK", null)
                .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by the row's id and shows a toast only when at least one row was
                        // removed, but the list is reloaded in either case.
                        if (smsData.deleteSentSms(SmsData.ID + " = ?", new String[]{String.valueOf(sms.getId())}) > 0) {
                            Toast.makeText(SentSMS.this, "Message Deleted", Toast.LENGTH_SHORT).show();
                        }
                        prepareList();
                    }
                })
                .create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
