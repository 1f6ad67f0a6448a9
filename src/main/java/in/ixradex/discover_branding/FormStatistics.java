/*
 * Shows visit statistics for the user's forms over a chosen date range, using rows cached in the
 * local form_builder_stats table. onCreate wires the views, restores the user, defaults the range
 * to the first of the current month through today, and calls prepareStatisticsList(false).
 * prepareStatisticsList reads every cached row, keeps the visit entries whose time falls in the
 * range, and renders one row view per entry. On the first such call it starts checkOnline, which
 * downloads statistics, stores each record with insertStats and re-renders. The count field makes
 * sure that download is started at most once per activity instance.
 */
package in.ixradex.discover_branding;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormStatistics extends AppCompatActivity {

    private final static String TAG="DS_FRM_STAT";
    Context context;
    MFunctions mFunctions;
    DbHelper dbHelper;
    /**
     * Taken from mCons when the activity object is built; onCreate replaces it when it is null or
     * has no positive user ID.
     */
    User user=mCons.getUser();
    /**
     * Holds the rows last read from form_builder_stats by prepareStatisticsList, newest ID first.
     */
    ArrayList<FormStatisticsItem> list;
    LinearLayout listContainer;
    TextView tvTotalSubmits,tvTotalVisits,tvUniqueVisitors;
    EditText etFromDatePicker, etToDatePicker;
    ImageView ivSearchButton;
    /**
     * Is 0 until prepareStatisticsList first starts checkOnline and is incremented there; the
     * re-render after the download sees 1 and does not fetch again.
     */
    int count =0;
    /**
     * Epoch milliseconds for the range ends, set from the default range in onCreate and from the
     * date picker; prepareStatisticsList filters by parsing the EditText text, not by these
     * fields.
     */
    long fromDate=0,toDate=0;

    private ImageView actionBarFirstButton;
    private ImageView actionBarSecondButton;
    private ImageView actionBarThirdButton;

    public long getFromDate() {
        return fromDate;
    }

    public void setFromDate(long fromDate) {
        this.fromDate = fromDate;
    }

    public long getToDate() {
        return toDate;
    }

    public void setToDate(long toDate) {
        this.toDate = toDate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_statistics);

        dbHelper=new DbHelper(FormStatistics.this);
        mFunctions =new MFunctions(FormStatistics.this);
        context=this;

        listContainer=findViewById(R.id.llFormStatisticsListContainer);
        // Runs before form_builder_stats is read below, so whatever it removes is gone before the
        // first render.
        dbHelper.deleteFormStats("1",null);
        tvTotalVisits=findViewById(R.id.tvFormStatisticsTotalVisits);
        tvUniqueVisitors=findViewById(R.id.tvFormStatisticsUniqueVisitors);
        tvTotalSubmits=findViewById(R.id.tvFormStatisticsTotalSubmits);

        etFromDatePicker=findViewById(R.id.etFormStatisticsFromDate);
        etToDatePicker=findViewById(R.id.etFormStatisticsToDate);
        ivSearchButton=findViewById(R.id.ivFormStatisticsSearchButton);

        // Total submits is the number of rows in FORMS_RESPONSE; when the query returns null or no
        // rows, the label keeps its layout text.
        ArrayList formResponses=dbHelper.getFormResponses("SELECT * FROM FORMS_RESPONSE",null);
        if(formResponses!=null && formResponses.size()>0)
        {
            tvTotalSubmits.setText(""+formResponses.size());
        }

        // A user ID below 1 counts as no user; the stored user data from mFunctions is parsed and
        // also written back to mCons. If nothing is stored, user stays as it was and checkOnline
        // returns no data.
        if(user==null || user.getUserID()<1)
        {
            String UserData= mFunctions.getUser(context);
            if(UserData!=null)
            {
                user=new User();
                user.setUserData(UserData);
                mCons.setUser(user);
            }
        }
        // Any exception here is only printed; prepareStatisticsList still runs, and if the date
        // fields were left empty it shows "INVALID DATE!" instead of a list.
        try{
            ActionBar actionBar = getSupportActionBar();
            if(actionBar!=null)
            {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.custom_action_bar);

                // These views belong to the custom action bar layout; all three buttons are hidden
                // so that only the title remains.
                actionBarFirstButton = findViewById(R.id.ivCustomActionbarAddContact);
                actionBarSecondButton=findViewById(R.id.ivCustomActionbarGetContacts);
                actionBarThirdButton=findViewById(R.id.ivCustomActionbarSelectContacts);

                actionBarFirstButton.setVisibility(View.GONE);
                actionBarSecondButton.setVisibility(View.GONE);
                actionBarThirdButton.setVisibility(View.GONE);

                TextView tvActionBar = findViewById(R.id.tvLabelActionBar);
                tvActionBar.setText("Form Statistics");
            }

            // Default range: the "to" field shows today and the "from" field shows the first day
            // of the same month, both as dd-MM-yyyy.
            SimpleDateFormat formatter=new SimpleDateFormat("dd-MM-yyyy");
            Calendar fromCal=Calendar.getInstance();
            etToDatePicker.setText(formatter.format(fromCal.getTime()));
            setToDate(fromCal.getTimeInMillis());

            // The calendar is moved to day 1 with the hour, minute and second fields set to 0;
            // only the date part reaches the text field.
            fromCal.set(Calendar.DATE,1);
            fromCal.set(Calendar.HOUR,0);
            fromCal.set(Calendar.MINUTE,0);
            fromCal.set(Calendar.SECOND,0);
            setFromDate(fromCal.getTimeInMillis());
            etFromDatePicker.setText(formatter.format(fromCal.getTime()));

            // The picker opens from either a click or a focus gain, because on Android the first
            // tap on a focusable EditText usually gives it focus rather than a click.
            etFromDatePicker.setOnClickListener(datePickerClickListener);
            etFromDatePicker.setOnFocusChangeListener(datePickerFocusListener);
            etToDatePicker.setOnClickListener(datePickerClickListener);
            etToDatePicker.setOnFocusChangeListener(datePickerFocusListener);

            // Focus is cleared once the listeners are attached, so a field opens the picker only
            // when it gains focus again.
            etToDatePicker.clearFocus();
            etFromDatePicker.clearFocus();
        }
        catch (Exception es)
        {
            es.printStackTrace();
        }

        // false marks the first load; it is the only kind of call that can start a server fetch.
        prepareStatisticsList(false);


        // Searching passes true, so it only re-filters cached rows and never downloads.
        ivSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                prepareStatisticsList(true);
            }
        });



    }

    /**
     * Opens the picker for the EditText that was clicked; it is only attached to the two date
     * fields, so the cast holds.
     */
    View.OnClickListener datePickerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatePicker((EditText) view);
        }

    };

    /**
     * Opens the picker only when focus is gained; the picker's set and cancel handlers clear
     * focus, so the next focus gain opens it again.
     */
    View.OnFocusChangeListener datePickerFocusListener = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showDatePicker((EditText) v);
            }
        }
    };

    /**
     * Opens a DatePickerDialog set to the date in the field, falling back to today. On a chosen
     * date it writes the field as dd-MM-yyyy and stores the start of the day for the "from" field
     * or 23:59:59 for the "to" field.
     */
    void showDatePicker(final EditText editText)
    {
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("dd-MM-yyyy");
        Date selected = new Date();
        try {
            // Only text of exactly 10 characters, the length of dd-MM-yyyy, is parsed; if parsing
            // throws, selected keeps the current date.
            if(editText.getText()!=null && editText.getText().toString().length()==10) {
                selected = simpleDateFormat.parse(editText.getText().toString());
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        if(selected!=null) {
            cal.setTimeInMillis(selected.getTime());
        }
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // DatePickerDialog months run from 0 to 11, so monthOfYear is shifted by one for the text
        // and used unshifted for the Calendar.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Day and month are zero-padded to two digits; day 5 with monthOfYear 2 gives text
                // starting "05-03-".
                editText.setText((dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + year);

                Calendar cal=Calendar.getInstance();
                cal.set(Calendar.YEAR,year);
                cal.set(Calendar.MONTH,monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                // The two fields are told apart by view ID; a field matching neither only gets its
                // text changed.
                if(editText.getId()==etFromDatePicker.getId()) {
                    cal.set(Calendar.HOUR,0);
                    cal.set(Calendar.MINUTE,0);
                    cal.set(Calendar.SECOND,0);
                    cal.set(Calendar.MILLISECOND,0);
                    setFromDate(cal.getTimeInMillis());
                }
                else if(editText.getId()==etToDatePicker.getId()) {
                    // The "to" end is set to 23:59:59 so the whole chosen day is inside the range.
                    cal.set(Calendar.HOUR_OF_DAY,23);
                    cal.set(Calendar.MINUTE,59);
                    cal.set(Calendar.SECOND,59);
                    cal.set(Calendar.MILLISECOND,0);
                    setToDate(cal.getTimeInMillis());
                }
                // Clearing focus lets the focus listener open the picker again the next time this
                // field is focused.
                editText.clearFocus();
            }
        }, year, month, day);

        datePickerDialog.show();

        // Cancelling also clears focus, for the same reason as after a date is set.
        datePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

                editText.clearFocus();
            }
        });
    }

    /**
     * Holds the row's TextViews; each inflated row keeps it as its view tag.
     */
    static class FormStatsHolder{
        TextView formID,country,region,city,time;
    }

    /**
     * Filters the cached statistics by the date fields and rebuilds the list, the unique visitors
     * and the total visits. isCustomCall is true for the search button; when false and the field
     * count is 0, it starts one server fetch, with a progress dialog only if nothing is cached
     * yet.
     */
    void prepareStatisticsList(boolean isCustomCall)
    {

        // Both fields must hold exactly 10 characters, as dd-MM-yyyy does; otherwise nothing is
        // shown or changed.
        if(etFromDatePicker.getText().toString().length()!=10 || etToDatePicker.getText().toString().length()!=10)
        {
            Toast.makeText(context, "INVALID DATE!", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Date dateFrom = null, dateTo = null;

            // The range is rebuilt from the text: the "from" day starts at 00:00:00 and the "to"
            // day ends at 23:59:59, so a single day fully counts.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            try {
                dateFrom = format.parse(etFromDatePicker.getText().toString() + " 00:00:00");
                dateTo = format.parse(etToDatePicker.getText().toString() + " 23:59:59");
                // A start after the end leaves the current list as it is and returns.
                if(dateTo!=null && dateFrom!=null && dateFrom.getTime()>dateTo.getTime())
                {
                    Toast.makeText(context, "INVALID DATES!", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (ParseException e) {
                // On a parse failure a bound stays null, and the range check below then lets no
                // entry through, giving an empty list.
                e.printStackTrace();
            }


            // Old rows are removed before rebuilding, so repeated searches don't pile up views.
            listContainer.removeAllViews();

            // Reads every cached row, highest ID first; date filtering happens per visit entry
            // below, not in SQL.
            list = dbHelper.getFormStats("SELECT * FROM form_builder_stats ORDER BY ID DESC", null);

            SimpleDateFormat format1 = new SimpleDateFormat("HH:mm dd-MM-yyyy");
            ArrayList<FormStatisticsListItem> tempList = null;
            if (list != null && list.size() > 0) {
                // unique counts rows that have at least one entry in range; lastID stops a row
                // with several entries from counting twice.
                int unique = 0;
                int lastID = 0;
                for (FormStatisticsItem item : list) {
                    String ip = item.getIp();
                    String url = item.getUrl();
                    JSONArray arrayData = item.getData();
                    Date created = new Date();
                    created.setTime(item.getCreated());
                    String createdString = format1.format(created);
                    Date updated = new Date();
                    updated.setTime(item.getUpdated());
                    String updatedString = format1.format(updated);

                    // Each entry of the row's data array is one visit with its own time and
                    // location.
                    if (arrayData != null && arrayData.length() > 0) {
                        for (int i = 0; i < arrayData.length(); i++) {
                            try {
                                JSONObject dataObject = arrayData.getJSONObject(i);
                                // Location fields missing from an entry are shown as N/A.
                                String country = "N/A", region = "N/A", city = "N/A";
                                if (dataObject.has("country")) {
                                    country = dataObject.getString("country");
                                }
                                if (dataObject.has("region")) {
                                    region = dataObject.getString("region");
                                }
                                if (dataObject.has("city")) {
                                    city = dataObject.getString("city");
                                }

                                Date time = new Date();
                                // The entry's time is read as seconds and multiplied by 1000 for
                                // Date; a time of 1700000000 becomes 1700000000000 ms.
                                time.setTime(dataObject.getLong("time") * 1000);
                                String timeString = format1.format(time);

                                if (dateFrom != null) {
                                    Log.w(TAG, "prepareStatisticsList: fromDateTime:" + format1.format(dateFrom));
                                }
                                if (dateTo != null) {
                                    Log.w(TAG, "prepareStatisticsList: toDateTime:" + format1.format(dateTo));
                                }
                                Log.w(TAG, "prepareStatisticsList: selected:" + format1.format(time));

                                FormStatisticsListItem tempItem = new FormStatisticsListItem();
                                // The form ID is the last path segment of the row's URL; a URL
                                // ending in "/forms/42" gives 42.
                                String urlFormID[] = item.getUrl().split("/");
                                tempItem.setFormID(Integer.parseInt(urlFormID[urlFormID.length - 1]));
                                tempItem.setCountry(country);
                                tempItem.setRegion(region);
                                tempItem.setCity(city);
                                tempItem.setTime(time.getTime());
                                tempItem.setDateTime(timeString);


                                // The list is created at the first parsed entry even when that
                                // entry falls outside the range, so it can be non-null yet empty.
                                if (tempList == null) {
                                    tempList = new ArrayList<>();
                                }

                                // Both bounds are inclusive. A row with ID 7 and three entries in
                                // range, then a row with ID 5 and one, gives unique 2 and four
                                // list items.
                                if (dateTo != null && dateFrom != null && dateFrom.getTime() <= time.getTime() && dateTo.getTime() >= time.getTime()) {
                                    if (lastID != item.getId()) {
                                        lastID = item.getId();
                                        unique++;
                                    }
                                    tempList.add(tempItem);
                                }

                            } catch (JSONException | NullPointerException | NumberFormatException e) {
                                // A bad entry, a missing time or a URL without a numeric last
                                // segment ends the loop for the rest of this row's entries; later
                                // rows are still read.
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }
                // Written only when cached rows exist; otherwise the label keeps its previous
                // text.
                tvUniqueVisitors.setText("" + unique);

                // This local count shadows the count field; it numbers the rendered rows and
                // becomes the total visits.
                int count = 0;
                if (tempList != null && tempList.size() > 0) {
                    for (FormStatisticsListItem item : tempList) {
                        View view = LayoutInflater.from(FormStatistics.this).inflate(R.layout.form_statistics_item, null);
                        FormStatsHolder holder = new FormStatsHolder();
                        holder.formID = view.findViewById(R.id.tvFormStatisticsItemFormID);
                        holder.country = view.findViewById(R.id.tvFormStatisticsItemCountry);
                        holder.region = view.findViewById(R.id.tvFormStatisticsItemRegion);
                        holder.city = view.findViewById(R.id.tvFormStatisticsItemState);
                        holder.time = view.findViewById(R.id.tvFormStatisticsItemDateTime);

                        holder.formID.setText("" + item.getFormID());
                        holder.country.setText(item.getCountry());
                        holder.region.setText(item.getRegion());
                        holder.city.setText(item.getCity());
                        holder.time.setText(item.getDateTime());

                        view.setTag(holder);

                        // Rows alternate grey and white, starting with grey on the first.
                        if (count % 2 == 0) {
                            view.setBackgroundColor(Color.parseColor("#f5f5f5"));
                        } else {
                            view.setBackgroundColor(Color.parseColor("#ffffff"));
                        }
                        listContainer.addView(view);
                        count++;

                    }

                }
                // Total visits is the number of entries in range, not the number of cached rows.
                tvTotalVisits.setText("" + count);
                // On the first load with cached data, refresh without a progress dialog, since the
                // cached list is already on screen.
                if(!isCustomCall)
                {
                    //first time on activity load.
                    if (this.count == 0) {
                        this.count++;
                        checkOnline(false);
                    }
                }
            }
            else if (!isCustomCall && this.count == 0) {
                // nothing cached yet: fetch from the server with a progress dialog
                this.count++;
                // With nothing cached, the progress dialog is shown while downloading.
                checkOnline(true);
            }

        }

    }



    /**
     * Downloads the user's statistics, stores each record in the local database, then re-renders
     * via prepareStatisticsList(false). showProgress decides whether a progress dialog is shown
     * until the task ends.
     */
    private void checkOnline(final boolean showProgress)
    {

        // The three overridden callbacks run around the task that start() launches at the end of
        // this method.
        MyBackgroundWorks.BackgroundTask<String> bt=new MyBackgroundWorks.BackgroundTask<String>(context) {

            ProgressDialog pd;
            @Override
            protected Boolean onPreExecute() {

                super.onPreExecute();
                // pd stays null when no dialog is wanted; the dismiss check in onPostExecute
                // relies on that.
                if(showProgress) {
                    pd = new ProgressDialog(context);
                    pd.setMessage("Updating Statistics...");
                    pd.show();
                }
                return true;
            }

            @Override
            protected String doInBackground(String... strings) {

                // A user without form-builder credentials has no statistics to fetch.
                if (user == null || user.getFormBuilderUrl() == null) {
                    return null;
                }
                HttpsURLConnection sc = null;
                BufferedReader br = null;
                try {
                    String urlBase, endPoint;
                        // The stored form-builder URL is Base64 text, decoded with flags 0 before
                        // the call extension and "get-statistics" path are appended.
                        urlBase = new String(android.util.Base64.decode(user.getFormBuilderUrl(), 0));
                        endPoint = urlBase + user.getFormBuilderCallExtension()+"get-statistics";

                    // Credentials go as UTF-8 URL-encoded query parameters so special characters
                    // survive in the URL.
                    endPoint += "?username=" + URLEncoder.encode(user.getFormBuilderUsername(), "UTF-8");
                    endPoint += "&password=" + URLEncoder.encode(user.getFormBuilderPassword(), "UTF-8");

                    URL url1 = new URL(endPoint);

                    sc = (HttpsURLConnection) url1.openConnection();

                    sc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    sc.setRequestProperty("ACCEPT", "*/*");
                    sc.setRequestProperty("Referer", "referrer.example");
                    // The stored token is sent as a Bearer header as well as the query
                    // credentials.
                    sc.setRequestProperty("Authorization", "Bearer " + user.getFormBuilderToken());
                    sc.setRequestMethod("GET");

                    // getResponseCode sends the request; a non-200 reply is read from the error
                    // stream, so onPostExecute may get an error body.
                    int HttpResult = sc.getResponseCode();
                    StringBuilder sb = new StringBuilder();
                    if (HttpResult == HttpsURLConnection.HTTP_OK) {

                        br = new BufferedReader(new InputStreamReader(sc.getInputStream(), "ISO-8859-1"));

                    } else {

                        // With no error body there is nothing to parse, and null makes
                        // onPostExecute skip to closing the dialog.
                        if (sc.getErrorStream() == null) {
                            return null;
                        }
                        br = new BufferedReader(new InputStreamReader(sc.getErrorStream(), "ISO-8859-1"));

                    }

                    // Lines are joined without separators, which is enough for JSON.
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    return sb.toString();
                } catch (UnsupportedEncodingException | MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The reader and connection are released on every path, including the early
                    // returns.
                    if (br != null) {
                        try {
                            br.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (sc != null) {
                        sc.disconnect();
                    }
                }
                // Reached only after an exception was caught and printed.
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);

                // A null reply stores nothing and causes no re-render.
                if (s != null) {
                    try {
                        Log.w(TAG, "onPostExecute: JSON: " + s);

                        JSONObject jsonResponse = new JSONObject(s);
                        // Only a reply with "result" true is stored; anything else is ignored.
                        if (jsonResponse.has("result") && jsonResponse.getBoolean("result")) {

                            String type = jsonResponse.get("data").toString();
                            // "data" may be an array of records or a single record; the first
                            // character of its string form decides which.
                            if (type.substring(0, 1).equals("[")) {
                                //Array
                                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                                // Each record is mapped field by field; keys that are missing
                                // leave the item's defaults.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.getJSONObject(i);
                                    FormStatisticsItem fb = new FormStatisticsItem();
                                    if (object.has("id")) {
                                        fb.setId(object.getInt("id"));
                                    }
                                    if (object.has("form_user_id")) {
                                        fb.setUser_id(object.getInt("form_user_id"));
                                    }
                                    if (object.has("ip")) {
                                        fb.setIp(object.getString("ip"));
                                    }
                                    if (object.has("url")) {
                                        fb.setUrl(object.getString("url"));
                                    }

                                    // The data field is kept as a string here; in
                                    // prepareStatisticsList it comes back from getData as a
                                    // JSONArray.
                                    if (object.has("data")) {
                                        if (object.getString("data") != null) {
                                            fb.setData(object.getString("data"));
                                        }
                                    }

                                    // Server timestamps use yyyy-MM-dd HH:mm:ss and are stored as
                                    // epoch milliseconds.
                                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                    // A missing create_at or update_at throws JSONException, which
                                    // ends the loop; records stored before it remain.
                                    Date create = format.parse(object.getString("create_at"));
                                    Date update = format.parse(object.getString("update_at"));

                                    if (create != null) {
                                        fb.setCreated(create.getTime());
                                    } else {
                                        fb.setCreated(System.currentTimeMillis());
                                    }
                                    if (update != null) {
                                        fb.setUpdated(update.getTime());
                                    } else {
                                        fb.setUpdated(System.currentTimeMillis());
                                    }


                                    // Each record is written to the local database that
                                    // prepareStatisticsList reads from.
                                    dbHelper.insertStats(fb);
                                }
                            } else if (type.substring(0, 1).equals("{")) {
                                //Object
                                JSONObject object = jsonResponse.getJSONObject("data");
                                FormStatisticsItem fb = new FormStatisticsItem();
                                if (object.has("id")) {
                                    fb.setId(object.getInt("id"));
                                }
                                if (object.has("form_user_id")) {
                                    fb.setUser_id(object.getInt("form_user_id"));
                                }
                                if (object.has("ip")) {
                                    fb.setIp(object.getString("ip"));
                                }
                                if (object.has("url")) {
                                    fb.setUrl(object.getString("url"));
                                }

                                if (object.has("data")) {
                                    if (object.getString("data") != null) {
                                        fb.setData(object.getString("data"));
                                    }
                                }

                                // Same timestamp handling as for array records.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                Date create = format.parse(object.getString("create_at"));
                                Date update = format.parse(object.getString("update_at"));

                                if (create != null) {
                                    fb.setCreated(create.getTime());
                                } else {
                                    fb.setCreated(System.currentTimeMillis());
                                }
                                if (update != null) {
                                    fb.setUpdated(update.getTime());
                                } else {
                                    fb.setUpdated(System.currentTimeMillis());
                                }


                                // Same storage step as in the array branch.
                                dbHelper.insertStats(fb);
                            }
                            // Re-renders from the stored data; the count field is already 1, so
                            // this does not start another fetch.
                            prepareStatisticsList(false);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }
                // The dialog is dismissed whether or not the reply was usable.
                if(showProgress && pd!=null && pd.isShowing())
                {
                    pd.dismiss();
                }

            }
        };
        // Runs the task built above.
        bt.start();
    }
}
