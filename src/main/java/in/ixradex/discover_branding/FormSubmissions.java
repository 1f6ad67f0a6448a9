/*
 * Lists stored form responses, newest first, and exports them as a CSV file. When the launching
 * intent carries a positive formID, both the list and the export show only that form's rows.
 * Otherwise they show every row. onCreate sets up the action bar, registers the export click
 * handler, reads formID and then fills the ListView. The handler reads formID only when it is
 * clicked, so it sees the value set later in onCreate. Tapping a row opens a dialog with that
 * response's JSON fields, one per line.
 */
package in.ixradex.discover_branding;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;

public class FormSubmissions extends AppCompatActivity {

    private static final String TAG = "DS_FRM_SUBMS";
    ListView lv;
    DbHelper dbHelper;
    ExtraFunctions extraFunctions;
    /**
     * Stays -1 unless the intent has a formID extra; only values above zero filter, so 0 or a
     * negative value shows every response.
     */
    int formID = -1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_submissions);

        extraFunctions = new ExtraFunctions(this);

        dbHelper = new DbHelper(this);

        // If any step in this block throws, for example because there is no support action bar,
        // the catch below also skips reading formID, so the screen falls back to showing all
        // responses.
        try {
            ActionBar bar = getSupportActionBar();
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(R.layout.custom_action_bar);


            // These views live in the custom action bar layout. The "select contacts" icon is
            // reused as the export button and the other two icons are hidden.
            ImageView ivCustomActionbarAddContact = findViewById(R.id.ivCustomActionbarAddContact);
            ImageView ivCustomActionbarGetContacts = findViewById(R.id.ivCustomActionbarGetContacts);
            ImageView ivCustomActionbarSelectContacts = findViewById(R.id.ivCustomActionbarSelectContacts);
            TextView tvLabelActionBar = findViewById(R.id.tvLabelActionBar);

            tvLabelActionBar.setText("Submitted Forms");
            ivCustomActionbarAddContact.setVisibility(View.GONE);
            ivCustomActionbarGetContacts.setVisibility(View.GONE);
            ivCustomActionbarSelectContacts.setImageResource(R.drawable.ic_baseline_input_24);

            // Export the submitted responses as a CSV file
            ivCustomActionbarSelectContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sql = "SELECT * FROM FORMS_RESPONSE";
                    if (formID > 0) {
                        sql = "SELECT * FROM FORMS_RESPONSE WHERE FORM_ID = "+formID;
                    }
                    // A null result writes no file and shows no message.
                    String data = dbHelper.prepareResponsesForCSV(sql, null);
                    if (data != null) {
                        File csvFloder = extraFunctions.getExternalDirectory(FormSubmissions.this, Environment.DIRECTORY_DOWNLOADS, "");
                        if (!csvFloder.exists()) {
                            csvFloder.mkdirs();
                        }
                        // The CSV goes into a csv subfolder of the directory returned above;
                        // mkdirs also creates any missing parent folders.
                        File csvFolder2 = new File(csvFloder + File.separator + "csv" + File.separator);
                        if (!csvFolder2.exists()) {
                            csvFolder2 = new File(csvFloder + File.separator  + "csv" + File.separator);
                            csvFolder2.mkdirs();
                        }
                        // Names follow day_month_year_hour_minute_second, so two exports within
                        // the same second get the same name, and the second overwrites the first.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
                        Date date = new Date();
                        File file = new File(csvFloder + File.separator  + "csv" + File.separator +simpleDateFormat.format(date)+".csv");
                        Log.w(TAG, "onClick: file: "+file.getPath() );
                        try
                        {
                            // A failure here is only logged. The FileOutputStream below still
                            // tries to open the file, and its failure reaches the catch blocks
                            // that show "Could not save file".
                            file.createNewFile();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                        try (FileOutputStream out = new FileOutputStream(file))
                        {
                            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
                            bw.write(data);
                            bw.close();

                            Log.w(TAG, "onClick: parent: "+file.getParent()+File.separator);
                            // The view intent points at the folder, not the file, with a wildcard
                            // type. If no installed app can handle it, a dialog tells the user the
                            // file name instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(file.getParent()+File.separator);
                            intent.setDataAndType(uri, "*/*");
                            Toast.makeText(FormSubmissions.this, "File successfully saved", Toast.LENGTH_SHORT).show();
                            if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                                startActivity(Intent.createChooser(intent, "Open Folder"));
                            } else {
                                new AlertDialog.Builder(FormSubmissions.this)
                                        .setMessage("Please check file " + file.getName() + " from csv folder which is available in DS_Images folder")
                                        .setIcon(R.mipmap.ic_logo)
                                        .setTitle("File Saved")
                                        .create()
                                        .show();
                            }
                        }
                        catch (FileNotFoundException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(FormSubmissions.this, "Could not save file", Toast.LENGTH_SHORT).show();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Toast.makeText(FormSubmissions.this, "Could not save file", Toast.LENGTH_SHORT).show();
                        }


                    }
                }
            });

            if (getIntent().hasExtra("formID")) {
                formID = getIntent().getIntExtra("formID", -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The filtered query binds formID as a parameter. ID DESC puts the highest ID first.
        lv = findViewById(R.id.lvFormSubmissions);
        String sql;
        ArrayList<FormResponse> responses = null;
        if (formID > 0) {
            sql = "SELECT * FROM FORMS_RESPONSE WHERE FORM_ID = ? ORDER BY ID DESC";
            responses = dbHelper.getFormResponses(sql, new String[]{String.valueOf(formID)});
        } else {
            sql = "SELECT * FROM FORMS_RESPONSE ORDER BY ID DESC";
            responses = dbHelper.getFormResponses(sql, null);
        }
        // getFormResponses gives null when there are none; the list then shows empty.
        if (responses == null) {
            responses = new ArrayList<>();
        }

        MyCustomListAdapter projectViewAdapter = new MyCustomListAdapter<FormResponse>(this, R.layout.form_response_item, responses);
        lv.setAdapter(projectViewAdapter);
        lv.setDrawSelectorOnTop(true);

        // The anonymous listener needs an effectively final variable, and responses was reassigned
        // above. Position i indexes this same list, which the adapter shows.
        ArrayList<FormResponse> finalResponses = responses;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                FormResponse response = finalResponses.get(i);
                // A response with no JSON payload ignores the tap and opens no dialog.
                if (response.getResponse() == null) {
                    return;
                }
                // Builds one "key: value" line per JSON key. A key whose value cannot be read is
                // logged and left out of the dialog text.
                Iterator<String> iterKeys = response.getResponse().keys();
                StringBuilder text = new StringBuilder();
                while (iterKeys.hasNext()) {
                    String key = iterKeys.next();
                    try {
                        text.append(key).append(": ").append(response.getResponse().get(key)).append("\n");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                AlertDialog alertDialog = new AlertDialog.Builder(FormSubmissions.this)
                        .setTitle("Details")
                        .setIcon(R.mipmap.ic_logo)
                        .setMessage(text.toString())

                        .create();
                alertDialog.show();
            }
        });

    }

}
