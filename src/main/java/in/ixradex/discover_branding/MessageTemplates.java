/*
 * Lets the user write a message or pick a stored template, then passes the choice on through the
 * shared mCons fields before opening ManageContacts or finishing. onCreate reads the launch
 * extras, wires the buttons and list, and calls prepareTemplates, which reloads the whole list
 * from ContactsMysql after every add, edit or delete. A plain message and a template are kept
 * exclusive: choosing one clears the other in mCons. Placeholders written as {#key#} are pulled
 * out by getKeys and stored with each template as a comma-joined key list.
 */
package in.ixradex.discover_branding;
// Compose an SMS or pick a saved template (add/edit/delete in TEMPLATES), then go on to choose recipients in ManageContacts.

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageTemplates extends AppCompatActivity {

    /**
     * Non-greedy, so "{#a#} {#b#}" gives two keys, a and b, rather than one match spanning both.
     * At least one character is required, so "{##}" matches nothing, and since the dot skips line
     * breaks, a key split across lines is not found.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("\\{#(.+?)#\\}");

    EditText etMessage;
    Button btnSaveTemplate, btnNext;
    ListView lvTemplates;
    TextView tvEmpty;
    ContactsMysql contactsMysql;
    ArrayList<SMSTemplateList> templateList;
    SMSTemplateAdapter templateAdapter;

    /**
     * Both come from launch extras: isMessageSelection means the caller only wants a message
     * chosen, and scheduleID, 0 when absent, is passed on to ManageContacts as updateSchedule.
     */
    boolean isMessageSelection = false;
    int scheduleID = 0;

    /**
     * Names inside each {#key#} placeholder of the message, in order of first appearance, without
     * repeats. Empty when there are none.
     */
    static ArrayList<String> getKeys(String message) {
        // Example: "Hi {#name#}, {#city#} and {#name#}" gives [name, city]; a null message returns
        // the empty list rather than throwing.
        ArrayList<String> keys = new ArrayList<>();
        if (message == null) {
            return keys;
        }
        Matcher matcher = KEY_PATTERN.matcher(message);
        while (matcher.find()) {
            String key = matcher.group(1);
            // The contains check keeps a repeated key at its first position and drops the later
            // copies.
            if (!keys.contains(key)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Joins the distinct keys with commas, giving "name,city" for the example above; a message
     * with no placeholders gives an empty string.
     */
    static String joinKeys(String message) {
        StringBuilder builder = new StringBuilder();
        for (String key : getKeys(message)) {
            if (builder.length() > 0) {
                builder.append(",");
            }
            builder.append(key);
        }
        return builder.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_templates);

        // getSupportActionBar returns null when the theme has no action bar; the catch turns that
        // into a logged warning so the screen still opens.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        isMessageSelection = getIntent().getBooleanExtra("isMessageSelection", false);
        scheduleID = getIntent().getIntExtra("updateSchedule", 0);
        // Only the title depends on composeSMS; the rest of the screen behaves the same.
        if (getIntent().getBooleanExtra("composeSMS", false)) {
            setTitle("Compose SMS");
        } else {
            setTitle("SMS Templates");
        }

        contactsMysql = new ContactsMysql(this);

        etMessage = findViewById(R.id.etMessageTemplatesMessage);
        btnSaveTemplate = findViewById(R.id.btnMessageTemplatesSave);
        btnNext = findViewById(R.id.btnMessageTemplatesNext);
        lvTemplates = findViewById(R.id.lvMessageTemplates);
        tvEmpty = findViewById(R.id.tvMessageTemplatesEmpty);
        lvTemplates.setEmptyView(tvEmpty);

        // Refills the box with any plain message already held in mCons, such as one stored earlier
        // by the Next button.
        if (mCons.getMessageToSend() != null) {
            etMessage.setText(mCons.getMessageToSend());
        }

        btnSaveTemplate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text must not be empty; it opens the dialog in add mode with that
                // text prefilled.
                String message = etMessage.getText().toString().trim();
                if (message.length() == 0) {
                    etMessage.setError("Please write a message first!");
                    return;
                }
                showTemplateDialog(null, message);
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = etMessage.getText().toString().trim();
                if (message.length() == 0) {
                    etMessage.setError("Please write a message or select a template!");
                    return;
                }
                // Stores the text as a plain message and clears any template choice, so only one
                // of the two modes stays set.
                mCons.setMessageToSend(message);
                mCons.setTemplateMessageToSend(false);
                mCons.setSelectedTemplateMessageToSend(null);
                goToRecipients();
            }
        });

        lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes templateList directly; prepareTemplates sets the list and
                // its adapter together, so the two match.
                showTemplateOptions(templateList.get(position));
            }
        });

        prepareTemplates();
    }

    void prepareTemplates() {
        // Loads every template sorted by name. A null result becomes an empty list, so the adapter
        // always gets a list and the empty view shows instead.
        templateList = contactsMysql.getTemplates("SELECT * FROM " + ContactsMysql.SMS_TEMPLATES_TABLE + " ORDER BY " + ContactsMysql.SMS_TEMPLATES_NAME, null);
        if (templateList == null) {
            templateList = new ArrayList<>();
        }
        // A new adapter is built on each reload, and that is how adds, edits and deletes reach the
        // list.
        templateAdapter = new SMSTemplateAdapter(this, R.layout.custom_sms_list_item, templateList);
        lvTemplates.setAdapter(templateAdapter);
    }

    void showTemplateOptions(final SMSTemplateList template) {
        // The switch below relies on this order: 0 uses, 1 edits, 2 deletes.
        final String[] options = {"Use Template", "Edit Template", "Delete Template"};
        new AlertDialog.Builder(MessageTemplates.this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle(template.getName())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Mirrors the Next button: the template becomes the choice and the
                                // plain message is cleared.
                                mCons.setSelectedTemplateMessageToSend(template);
                                mCons.setTemplateMessageToSend(true);
                                mCons.setMessageToSend(null);
                                goToRecipients();
                                break;
                            case 1:
                                showTemplateDialog(template, template.getTemplate());
                                break;
                            case 2:
                                confirmDeleteTemplate(template);
                                break;
                        }
                    }
                }).create().show();
    }

    /**
     * A null template adds a new one with the given text; otherwise the template's name and text
     * are edited in place.
     */
    void showTemplateDialog(final SMSTemplateList template, String text) {
        // The dialog's two fields are built in code; the template's name is filled in only when
        // editing.
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(40, 20, 40, 20);

        final EditText etName = new EditText(this);
        etName.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etName.setTextColor(Color.BLACK);
        etName.setHint("Template Name");
        if (template != null) {
            etName.setText(template.getName());
        }
        layout.addView(etName);

        final EditText etTemplate = new EditText(this);
        etTemplate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        etTemplate.setTextColor(Color.BLACK);
        etTemplate.setHint("Template Message");
        // Multi-line text, so a template can hold line breaks.
        etTemplate.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etTemplate.setText(text);
        layout.addView(etTemplate);

        // The positive button gets a null listener here and its real one in onShow. The button is
        // reached only once the dialog is shown, and a listener set through the builder would
        // close the dialog even when validation fails.
        final AlertDialog alertDialog = new AlertDialog.Builder(MessageTemplates.this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle(template == null ? "Save Template" : "Edit Template")
                .setView(layout)
                .setPositiveButton("Save", null)
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String name = etName.getText().toString().trim();
                        String message = etTemplate.getText().toString().trim();
                        // The name needs at least two characters after trimming, and the message
                        // needs one. Returning here leaves the dialog open with the error shown.
                        if (name.length() < 2) {
                            etName.setError("Please enter template name!");
                            return;
                        }
                        if (message.length() == 0) {
                            etTemplate.setError("Please enter template message!");
                            return;
                        }
                        // Editing changes the passed object, the same one held in templateList,
                        // before it is written back.
                        SMSTemplateList item = (template != null) ? template : new SMSTemplateList();
                        item.setName(name);
                        item.setTemplate(message);
                        // Keys are recomputed from the new text on each save, so the stored list
                        // matches its placeholders, for example "name,city".
                        item.setKeys(joinKeys(message));
                        if (template == null) {
                            // The toast appears only when the store reports a positive result, but
                            // the dialog closes and the list reloads either way.
                            if (contactsMysql.addTemplate(item) > 0) {
                                Toast.makeText(MessageTemplates.this, "Template Saved", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (contactsMysql.updateTemplate(item) > 0) {
                                Toast.makeText(MessageTemplates.this, "Template Updated", Toast.LENGTH_SHORT).show();
                            }
                        }
                        alertDialog.dismiss();
                        prepareTemplates();
                    }
                });
            }
        });
        alertDialog.show();
    }

    void confirmDeleteTemplate(final SMSTemplateList template) {
        new AlertDialog.Builder(MessageTemplates.this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Delete Template")
                .setMessage("Do you want to delete \"" + template.getName() + "\"?")
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes by id. If the removed template is the one held in mCons, that
                        // selection and the template flag are cleared, so mCons no longer points
                        // at a missing row.
                        if (contactsMysql.deleteTemplate(ContactsMysql.ID + " = ?", new String[]{String.valueOf(template.getId())}) > 0) {
                            if (mCons.getSelectedTemplateMessageToSend() != null && mCons.getSelectedTemplateMessageToSend().getId() == template.getId()) {
                                mCons.setSelectedTemplateMessageToSend(null);
                                mCons.setTemplateMessageToSend(false);
                            }
                            Toast.makeText(MessageTemplates.this, "Template Deleted", Toast.LENGTH_SHORT).show();
                        }
                        // Reloads even when nothing was deleted.
                        prepareTemplates();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create().show();
    }

    /**
     * When started from ManageContacts to choose a message, it goes back there. Otherwise the user
     * picks how recipients are given and ManageContacts opens on that choice.
     */
    void goToRecipients() {
        // In selection mode the choice is already stored in mCons, so finishing returns to the
        // calling screen with it.
        if (isMessageSelection) {
            Toast.makeText(this, "Message selected, now send it to your contacts", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final String[] options = {"Select Contacts / Groups", "Type Numbers", "Use CSV Data"};
        new AlertDialog.Builder(MessageTemplates.this)
                .setIcon(R.mipmap.ic_logo)
                .setTitle("Send To")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MessageTemplates.this, ManageContacts.class);
                        // With CLEAR_TOP, if ManageContacts is already in the task, the activities
                        // above it are closed instead of another copy being stacked on top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("updateSchedule", scheduleID);
                        // msg is sent only for a plain message; in template mode, mCons holds null
                        // here and the extra is left out.
                        if (mCons.getMessageToSend() != null) {
                            intent.putExtra("msg", mCons.getMessageToSend());
                        }
                        // Option 0 adds neither flag; option 1 adds typeNumbers and option 2 adds
                        // useCSV, matching the option labels.
                        if (which == 1) {
                            intent.putExtra("typeNumbers", true);
                        } else if (which == 2) {
                            intent.putExtra("useCSV", true);
                        }
                        startActivity(intent);
                    }
                }).create().show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
