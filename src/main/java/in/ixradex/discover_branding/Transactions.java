/*
 * Shows the payment transactions stored in the local database as a newest-first list, and opens a
 * detail dialog for a tapped row or for an id passed in the launching intent. When the table
 * yields nothing and a connection check passes, checkOnlineTransacations posts an encrypted
 * request to the server, decrypts the reply and inserts each returned record into the database.
 * The first time that sync finishes while this screen is the context, a shared-preference flag is
 * set and the activity restarts itself, so onCreate reads the new rows. The current user is shared
 * through mCons and is rebuilt from stored data when it is absent or its id is below 1.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Transactions extends AppCompatActivity {

    private static final String TAG = "DS_TRANSACTIONS";
    DbHelper dbHelper;
    /**
     * Read when the activity instance is built; onCreate replaces it if it is null or has an id
     * below 1.
     */
    User user = mCons.getUser();
    MFunctions mFunctions;
    ArrayList<Transaction> transactions;
    TransactionsAdapter adapter;
    ListView lvTransactions;
    ExtraFunctions extraFunctions;
    LinearLayout noTransactions;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);
        dbHelper = new DbHelper(Transactions.this);
        mFunctions = new MFunctions(this);
        extraFunctions = new ExtraFunctions(this);
        noTransactions = findViewById(R.id.llTransactionNoTransactionError);
        lvTransactions = findViewById(R.id.lvTransactions);
        // Rebuilds the user from stored data and publishes it back to mCons, so the sync and other
        // screens see the same object; if nothing is stored, user stays as it was.
        if (user == null || user.getUserID() < 1) {
            String userData = mFunctions.getUser(this);
            if (userData != null) {
                user = new User();
                user.setUserData(userData);
                mCons.setUser(user);
            }
        }

        // Failures while customising the action bar are only printed, so the list setup below
        // still runs.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(R.layout.custom_action_bar);
            ImageView ivAddContact = findViewById(R.id.ivCustomActionbarAddContact);
            ImageView ivGetContacts = findViewById(R.id.ivCustomActionbarGetContacts);
            ImageView ivSelectcontacts = findViewById(R.id.ivCustomActionbarSelectContacts);
            TextView tvLabel = findViewById(R.id.tvLabelActionBar);
            tvLabel.setText("Transactions");
            ivAddContact.setVisibility(View.GONE);
            ivGetContacts.setVisibility(View.GONE);
            ivSelectcontacts.setVisibility(View.GONE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Highest ID first, so the newest stored transaction sits at position 0 and list positions
        // match indexes into transactions.
        transactions = dbHelper.getTransactions("SELECT * FROM TRANSACTIONS ORDER BY ID DESC", null);
        if (transactions != null && transactions.size() > 0) {
            adapter = new TransactionsAdapter(this, R.layout.custom_transaction_item, transactions);
            lvTransactions.setAdapter(adapter);
            noTransactions.setVisibility(View.GONE);
            // An intent carrying a transaction id opens that entry's dialog at once; -1 is the
            // default when the extra is missing or not an int, and the transId > -1 check keeps
            // that default from matching any row.
            if (getIntent().hasExtra("transaction")) {
                int transId = getIntent().getIntExtra("transaction", -1);
                for (Transaction t : transactions) {
                    if (transId > -1 && t.getId() == transId) {
                        showTransaction(t);
                    }
                }
            }
        } else {
            // The server is consulted only when the local query returns null or an empty list, and
            // only when CheckInternet reports a connection.
            if (extraFunctions.CheckInternet(this, true)) {
                checkOnlineTransacations(this, true);
            }
        }
        // Position i indexes transactions directly, which holds because the adapter is built on
        // that same list.
        lvTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Transaction transaction = transactions.get(i);
                showTransaction(transaction);
            }
        });
    }

    /**
     * Fetches this user's payment transactions from the server on a background task and stores
     * them locally; it is static so any Context can call it, and showProgress decides whether a
     * progress dialog appears. The preference flag is read before the task starts, so the restart
     * decision in onPostExecute uses the value from before this run.
     */
    static void checkOnlineTransacations(final Context context, final boolean showProgress) {
        final DbHelper dbHelper = new DbHelper(context);
        final ExtraFunctions extraFunctions = new ExtraFunctions(context);
        final MFunctions mFunctions = new MFunctions(context);
        User user = mCons.getUser();
        final String isCheckedOnline = extraFunctions.readShared("CHECK_ONLINE_PAYMENT_TRANSACTIONS", "IS_CHECKED");
        if (user == null || user.getUserID() < 1) {
            String userData = mFunctions.getUser(context);
            if (userData != null) {
                user = new User();
                user.setUserData(userData);
                mCons.setUser(user);
            }
        }
        // The anonymous task can only capture an effectively final reference, hence this copy of
        // user.
        final User finalUser = user;
        new MyBackgroundWorks.BackgroundTask<String>(context) {
            ProgressDialog pd;
            String postData = null;

            @Override
            protected Boolean onPreExecute() {
                super.onPreExecute();
                try {
                    if (showProgress) {
                        pd = new ProgressDialog(context);
                        pd.setMessage("checking from server...");
                        pd.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject();
                    // The request carries a validation code derived from the device ID, the device
                    // ID and name, and the user id; the whole JSON string is then encrypted.
                    jsonObject.put("validation", extraFunctions.getPostCode(extraFunctions.getDeviceID()));
                    jsonObject.put("deviceID", extraFunctions.getDeviceID());
                    jsonObject.put("deviceName", extraFunctions.getDeviceName());
                    jsonObject.put("id", finalUser.getUserID());

                    postData = MFunctions.encrypt(jsonObject.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    return false;
                }
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {

                // postData stays null when building it failed, so no request is sent and
                // onPostExecute receives null.
                if (postData == null)
                    return null;
                HttpsURLConnection httpsURLConnection = null;
                try {
                    URL url = new URL("https://backend.example/apps/api/");
                    httpsURLConnection = (HttpsURLConnection) url.openConnection();
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setRequestProperty("ACCEPT", "*/*");
                    httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    httpsURLConnection.setDoInput(true);
                    httpsURLConnection.setDoOutput(true);
                    // Waits up to 60000 ms, one minute, for response data.
                    httpsURLConnection.setReadTimeout(60000);
                    DataOutputStream outputStream = new DataOutputStream(httpsURLConnection.getOutputStream());
                    // Form-encoded body with two fields: method names the server action and data
                    // carries the encrypted JSON, each URL-encoded so any characters in the
                    // ciphertext survive the form encoding.
                    outputStream.writeBytes(URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("getPaymentTransactions", "UTF-8") + "&" +
                            URLEncoder.encode("data", "UTF-8") + "=" + URLEncoder.encode(postData, "UTF-8"));
                    outputStream.close();
                    int resCode = httpsURLConnection.getResponseCode();
                    BufferedReader reader;
                    // A non-200 reply is still read from the error stream and returned, so
                    // onPostExecute tries to decrypt it like a normal reply; with no error stream
                    // the result is null.
                    if (resCode == 200) {
                        reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getInputStream(), "ISO-8859-1"));
                    } else if (httpsURLConnection.getErrorStream() != null) {
                        reader = new BufferedReader(new InputStreamReader(httpsURLConnection.getErrorStream(), "ISO-8859-1"));
                    } else {
                        return null;
                    }
                    String line;
                    String result = "";
                    // readLine drops line breaks, so the reply is joined into one string without
                    // them.
                    while ((line = reader.readLine()) != null) {
                        result += line;
                    }
                    reader.close();
                    return result;

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success and failure alike, releasing the connection.
                    if (httpsURLConnection != null)
                        httpsURLConnection.disconnect();
                }
                // Reached only after an exception, which is printed and turns into a null result.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // A null result skips parsing but still dismisses the dialog and may still restart
                // the screen below.
                if (s != null) {
                    String json = MFunctions.decrypt(s);
                    try {
                        JSONObject response = new JSONObject(json);
                        // Records are stored only when the decrypted reply has result set to true;
                        // a JSON error stops the remaining records, while records already inserted
                        // stay.
                        if (response.has("result") && response.getBoolean("result")) {
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject trans = data.getJSONObject(i);
                                if (trans.getString("transaction_data") != null && trans.getString("response") != null) {
                                    Transaction transaction = new Transaction();
                                    // amount arrives as a string and is parsed to a float;
                                    // transaction_id becomes the local id and the server's id is
                                    // kept as the online id.
                                    transaction.setAmount(Float.parseFloat(trans.getString("amount")));
                                    transaction.setDetails(trans.getString("transaction_data"));
                                    transaction.setResponse(trans.getString("response"));
                                    transaction.setFor(trans.getString("transaction_for"));
                                    transaction.setId(trans.getInt("transaction_id"));
                                    transaction.setOnlineID(trans.getInt("id"));
                                    transaction.setStatus(trans.getString("status"));
                                    // Timestamps are parsed in the device's time zone in the
                                    // yyyy-MM-dd HH:mm:ss pattern; if created_at fails to parse,
                                    // updated_at is not tried, and each unparsed field is left
                                    // unset.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date dateCreate = null;
                                    Date dateUpdate = null;
                                    try {
                                        dateCreate = sdf.parse(trans.getString("created_at"));
                                        dateUpdate = sdf.parse(trans.getString("updated_at"));
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    if (dateCreate != null)
                                        transaction.setCreate_at(dateCreate.getTime());
                                    if (dateUpdate != null)
                                        transaction.setUpdate_at(dateUpdate.getTime());
                                    transaction.setStatus(trans.getString("status"));
                                    dbHelper.insertTransaction(transaction);
                                }
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    if (showProgress)
                        pd.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // After the first online sync, reopen the screen once so it shows the stored transactions
                if (isCheckedOnline == null || !isCheckedOnline.equals("true")) {
                    // Only when the caller is this activity; the flag is saved before relaunching,
                    // so the new instance, which calls this again if the table is still empty,
                    // does not restart a second time.
                    if (context instanceof Transactions) {
                        extraFunctions.saveShared("CHECK_ONLINE_PAYMENT_TRANSACTIONS", "IS_CHECKED", "true");
                        Intent intent = new Intent(context, Transactions.class);
                        context.startActivity(intent);
                        ((Transactions) context).finish();
                    }
                }
            }
        }.start();
    }

    /**
     * Builds an HTML summary of one transaction from its status, amount, creation time and the
     * key/value pairs of its details and response, then shows it in a dialog.
     */
    void showTransaction(Transaction transaction) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(transaction.getCreate_at());
        int d = c.get(Calendar.DAY_OF_MONTH);
        int m = c.get(Calendar.MONTH);
        int y = c.get(Calendar.YEAR);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        // Hour, minute and day are zero-padded, so 9:05 on day 3 gives "09:05, 03", followed by
        // the month name from mCons.getMonthName and the year.
        String dateTime = (h < 10 ? "0" + h : h) + "" + ":" + (min < 10 ? "0" + min : min) + "" + ",";
        dateTime += " " + (d < 10 ? "0" + d : d) + "";
        dateTime += " " + mCons.getMonthName(m, false);
        dateTime += ", " + y;

        String msg = "<p><small>Transaction Status: <b>" + transaction.getStatus() + "</b><br>";
        msg += "Amount: " + transaction.getAmount() + "<br>";
        msg += "Time: " + dateTime + "<br>";
        try {
            if (transaction.getDetails() != null) {
                Iterator<String> keys = transaction.getDetails().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A details key is skipped when it is named response or when its text already
                    // appears in msg, so each key is shown at most once; a key called type has its
                    // value upper-cased.
                    if (!key.equals("response") && transaction.getDetails().get(key) != null && !msg.contains(key)) {
                        msg += key.toUpperCase() + ": " + (key.toLowerCase().equals("type") ?
                                transaction.getDetails().get(key).toString().toUpperCase() : transaction.getDetails().
                                get(key)) + "<br>";
                    }
                }
            }
            if (transaction.getResponse() != null) {
                Iterator<String> keys = transaction.getResponse().keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A response entry is skipped when its value text already appears in msg, so
                    // values repeated from the details are not shown twice.
                    if (!key.equals("response") && transaction.getResponse().get(key) != null && !msg.contains(String.valueOf(transaction.getResponse().get(key)))) {
                        msg += key.toUpperCase() + ": " + transaction.getResponse().get(key) + "<br>";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        msg += "</small></p>";
        // Html.fromHtml turns the small, b and br tags into styled text for the dialog message.
        AlertDialog alertDialog =
                new AlertDialog.Builder(Transactions.this)
                        .setIcon(R.mipmap.ic_logo)
                        .setTitle("Transaction Information")
                        .setMessage(Html.fromHtml(msg))
                        .create();
        alertDialog.show();
    }
}
