/*
 * Lists how-to videos fetched from a server and opens the chosen one in the Webview activity.
 * onCreate shows a loading dialog and starts a getVideos background task. The task builds and
 * encrypts the request, posts it, fills howtoList from the decrypted JSON, then dismisses the
 * dialog and binds howtoAdapter. The click handler reads the URL from howtoList at the clicked
 * position, so the list and the adapter must share the same items. The shared main menu is used,
 * with the how-to and gallery reload entries hidden here.
 */
package in.ixradex.discover_branding;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HowToUse extends AppCompatActivity {
    /**
     * Set back to null after dismissal so the checks in onCreate and onPostExecute can tell
     * whether a dialog is live.
     */
    ProgressDialog pd=null;
    /**
     * Kept from onCreateOptionsMenu so the hardware menu key can open the main submenu.
     */
    private Menu mainMenu;
    ArrayList<howtoItems>howtoList;
    ListView lv;
    ExtraFunctions dse;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_use);
        // Wrapped because getSupportActionBar returns null when the theme has no action bar.
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        }
        catch (Exception e){
            Log.w("DS_HOW_TO_USE",e);
        }
        dse = new ExtraFunctions(this);
        try {

            if (pd == null) {
                pd = new ProgressDialog(HowToUse.this);
                pd.setMessage("Loading...");
                pd.show();

            }
        } catch (Exception e) {
            Log.w("DS_HOW_TO_USE", e);
        }

        howtoList = new ArrayList<>();
        lv = findViewById(R.id.howToUseList);
        // The task fills howtoList and binds the adapter when it finishes; until then the list
        // view stays empty.
        new getVideos(this).start();
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes howtoList directly, which matches the adapter because the
                // adapter is built on this same list.
                String url = howtoList.get(position).getUrl();
                startActivity(new Intent(HowToUse.this, Webview.class).putExtra("url",url));
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        // Walks the top-level items to find main_menu, then hides and disables the how-to entry
        // and the gallery reload entry in its submenu.
        for(int i=0;i<menu.size();i++) {
            MenuItem item = menu.getItem(i);
            if (item.getItemId() == R.id.main_menu) {
                SubMenu submenu = item.getSubMenu();
                for (int j = 0; j < submenu.size(); j++) {
                    MenuItem subItem = submenu.getItem(j);
                    if (subItem.getItemId() == R.id.main_menu_howToUse|| subItem.getItemId() == R.id.main_menu_reload_gallery_data) {
                        subItem.setEnabled(false);
                        subItem.setVisible(false);
                    }
                }
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main_menu, menu);
        mainMenu = menu;
        return true;
    }

    /*
 Allow KeyEvent to Perform Actions
 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The menu key opens the main_menu submenu in code, so mainMenu must already have been set
        // by onCreateOptionsMenu.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item is handed to menuFunctions with its id, and the event is always reported as
        // handled.
        new menuFunctions(this, item.getItemId()).onClick();
        return true;
    }

    /**
     * Runs in three steps: build the encrypted payload, post it and parse the reply, then update
     * the UI. response stays null if the request throws before the reply is read.
     */
    class getVideos extends MyBackgroundWorks.BackgroundTask<String> {
        String response = null;
        String Post = null;
        Context context;
        public getVideos(Context context) {
            super(context);
            this.context = context;
        }

        @Override
        protected Boolean onPreExecute() {
            super.onPreExecute();
            try {
                JSONObject obj = new JSONObject();
                String imei = dse.getDeviceID();
                String valid=null;
                // With a null device id, JSONObject.put stores nothing for a null value, so both
                // IMEI and VALIDATION are left out of the payload.
                if(imei!=null) {
                    valid = dse.getPostCode(imei);
                }
                obj.put("IMEI",imei);
                obj.put("METHOD","getVideos");
                obj.put("VALIDATION",valid);
                Post = MFunctions.encrypt(obj.toString());
            }
            catch (Exception e){
                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected String doInBackground(String... strings) {
            mCons.getRegistrationUrl();
            HttpsURLConnection httpConn = null;
            try {
                URL url1 = new URL("https://app-server.example/apps/api/");
                httpConn = (HttpsURLConnection) url1.openConnection();
                httpConn.setRequestMethod("POST");
                httpConn.setReadTimeout(30000);
                // A connect timeout of 0 means no limit, while reading gives up after 30 seconds.
                httpConn.setConnectTimeout(0);

//                setup send
                httpConn.setRequestProperty("ACCEPT", "*/*");
                httpConn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                httpConn.setDoInput(true);
                httpConn.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());

                // The body is form-encoded: data holds the URL-encoded ciphertext, and method
                // repeats getVideos in plain text.
                dos.writeBytes(URLEncoder.encode("data", "UTF-8")
                        + "=" + URLEncoder.encode(Post, "UTF-8") + "&" + URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("getVideos", "UTF-8"));
                dos.flush();
                dos.close();

//              get the servers reply
                BufferedReader in;
                // response becomes empty rather than null here, so a non-200 reply still reaches
                // the JSON parse, which throws on the empty string; the catch below handles it.
                response = "";
                if (httpConn.getResponseCode() == 200) {
                    InputStream inputStream = httpConn.getInputStream();

                    in = new BufferedReader(new InputStreamReader(inputStream, "ISO-8859-1"));
                    String strLine;

                    while ((strLine = in.readLine()) != null) {
                        response = response + strLine;
                    }
                    response = MFunctions.decrypt(response);
                    inputStream.close();
                    in.close();
                }
                if (response!=null) {
                    Log.d("DS_HOW_TO_USE",response);

                    // Expects an object with a videos array whose entries hold NAME, URL and
                    // SORTING strings; sr is the one-based index, so the third entry gets "3".
                    JSONObject obj = new JSONObject(response);
                    JSONArray arr = obj.getJSONArray("videos");
                    int length = arr.length();
                    for (int i = 0; i <length; i++) {
                        JSONObject videos = arr.getJSONObject(i);
                        howtoItems items = new howtoItems(String.valueOf(i+1),videos.getString("NAME"),videos.getString("URL"),videos.getString("SORTING"));
                        howtoList.add(items);
                    }
                }
                httpConn.disconnect();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
            // The decrypted text, or an empty or null value on failure, is passed on to
            // onPostExecute.
            return response;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            Log.w("DS_HOW_TO","RESPONSE: "+s);
            // The dialog is dismissed whether or not the request succeeded.
            if (pd != null && pd.isShowing()) {
                pd.dismiss();
                pd = null;
            }
            // Reads the field rather than the parameter; with an empty reply, an adapter is still
            // set over whatever items were parsed, possibly none.
            if(response!=null){
                howtoAdapter howtoAdapter = new howtoAdapter(getApplicationContext(),R.layout.how_to_use_list_items,howtoList);
                lv.setAdapter(howtoAdapter);
            }

        }
    }
    class howtoAdapter extends ArrayAdapter<howtoItems>{
        Context context;
        int RESOURCES;
        ArrayList<howtoItems>itemses;
        LayoutInflater inflater;
        public howtoAdapter(Context context, int resource, ArrayList<howtoItems> itemses) {
            super(context, resource, itemses);
            this.context = context;
            RESOURCES = resource;
            this.itemses = itemses;
            // The inflater comes from the activity, while the context passed to super is the
            // application context supplied by onPostExecute.
            inflater=(LayoutInflater)HowToUse.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        class itemHolder{
            TextView Sr,Name;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            itemHolder holder=null;
            if(convertView == null){
                convertView = inflater.inflate(RESOURCES,null);
                holder = new itemHolder();
                holder.Sr=convertView.findViewById(R.id.howToUseItemSr);
                holder.Name=convertView.findViewById(R.id.howToUseItemText);
                convertView.setTag(holder);
            }
            else {
                holder = (itemHolder) convertView.getTag();
            }
            howtoItems myitem = itemses.get(position);
            holder.Name.setText(myitem.getName());
            // The number column shows SORTING plus one, not sr; SORTING must be an integer string
            // or parseInt throws. Example: SORTING "0" displays 1.
            holder.Sr.setText(String.valueOf(Integer.parseInt(myitem.getSorting())+1));
            return convertView;
        }
    }
    /**
     * Holds the display serial, title, video URL and sort key, all as strings.
     */
    class howtoItems implements Comparable<howtoItems>{
        String sr,name,url,sorting;

        public howtoItems(String sr, String name, String url, String sorting) {
            this.sr = sr;
            this.name = name;
            this.url = url;
            this.sorting = sorting;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getSorting() {
            return sorting;
        }

        public void setSorting(String sorting) {
            this.sorting = sorting;
        }

        public String getSr() {
            return sr;
        }

        public void setSr(String sr) {
            this.sr = sr;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public int compareTo(howtoItems howtoItems) {
            // Compares sort keys as strings, so "10" orders before "9".
            return (this.getSorting().compareTo(howtoItems.getSorting()));
        }
    }
}
