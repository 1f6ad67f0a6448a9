/*
 * Shows stored notifications newest first in a list, and opens DSNotification with the data of a
 * tapped row. onCreate opens DbHelper, loads rows with an ID-descending query and binds them
 * through the inner NotificationsAdapter, which shades each row by its read flag. onDestroy closes
 * the database and the helper. The options menu is inflated from main_menu, two of its submenu
 * entries are hidden on this screen, and every selection goes to menuFunctions. The hardware menu
 * key opens the same submenu through the Menu kept by onCreateOptionsMenu.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class Notifications extends AppCompatActivity {
    /**
     * Created in onCreate together with db, the readable database it hands out; onDestroy closes
     * both.
     */
    DbHelper helper;
    ListView lv;
    ArrayAdapter<NotificationDetails> adapter;
    ArrayList<NotificationDetails> notificationsLists;
    SQLiteDatabase db;
    Cursor cursor;

    /** The main menu. */
    private Menu mainMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        try {
            // These calls sit in a try because getSupportActionBar() returns null when the theme
            // has no action bar; the failure is only logged and setup continues.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_logo);
        } catch (Exception e) {
            Log.w("DS Nav:", e);
        }

        helper = new DbHelper(Notifications.this);
        db = helper.getReadableDatabase();
        notificationsLists = new ArrayList<>();

        // Replaces the empty list above with the helper's result. ORDER BY ID DESC puts the
        // highest ID at position 0, which the adapter numbers 1.
        notificationsLists = helper.getNotifications("SELECT * FROM NOTIFICATIONS ORDER BY ID DESC",null);


        lv = findViewById(R.id.notifiedList);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the same list the adapter shows, so the tapped row's
                // getDATA() value travels as the mData extra. Rows exist only when the list was
                // non-null, so a null list never reaches this lookup.
                startActivity(new Intent(Notifications.this,DSNotification.class).putExtra("mData",notificationsLists.get(position).getDATA()));
            }
        });
        // A null result from getNotifications leaves the list without an adapter and shows a long
        // toast instead.
        if(notificationsLists != null){
            adapter = new NotificationsAdapter(Notifications.this,R.layout.notification_list_item,notificationsLists);
            lv.setAdapter(adapter);

        }else{
            Toast.makeText(this, "NOTIFICATIONS NOT FOUND!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // db is closed before helper; each null check keeps onDestroy from failing if onCreate
        // stopped before that field was assigned.
        if (db != null) db.close();
        if (helper != null) helper.close();
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            // Walks the top-level items to find main_menu, then disables and hides its
            // main_menu_notified and main_menu_reload_gallery_data entries. Any exception, such as
            // main_menu having no submenu, is printed and the menu is still shown.
            for (int i = 0; i < menu.size(); i++) {
                MenuItem mi = menu.getItem(i);

                if (mi.getItemId() == R.id.main_menu) {
                    SubMenu subMenu = mi.getSubMenu();
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        if (subMenuItem.getItemId() == R.id.main_menu_notified) {
                            subMenuItem.setEnabled(false);
                            subMenuItem.setVisible(false);
                        }
                        else if(subMenuItem.getItemId() == R.id.main_menu_reload_gallery_data){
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item, including the home/up arrow enabled in onCreate, is handed to menuFunctions
        // with its ID, and true tells the framework the selection was handled.
        new menuFunctions(Notifications.this,item.getItemId()).onClick();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = new MenuInflater(Notifications.this);
        menuInflater.inflate(R.menu.main_menu, menu);
        // Kept so onKeyDown can open the submenu from the hardware menu key.
        mainMenu = menu;
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the ACTION_DOWN of KEYCODE_MENU is consumed, by opening main_menu's submenu through
        // mainMenu, which onCreateOptionsMenu must already have set. Every other key, Back
        // included, goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                mainMenu.performIdentifierAction(R.id.main_menu, 0);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Array adapter for notification rows that uses the view-holder pattern: a row view is
     * inflated only when convertView is null, and its four TextViews are cached in the view's tag.
     */
    class NotificationsAdapter extends ArrayAdapter<NotificationDetails> {
        Context context;
        int RESOURCES;
        ArrayList<NotificationDetails>  notificationsList;
        LayoutInflater inflater;

        NotificationsAdapter(Context mContext, int layoutResourceId, ArrayList<NotificationDetails> items) {
            super(mContext, layoutResourceId, items);
            this.context = mContext;
            RESOURCES = layoutResourceId;
            notificationsList = items;
            // getSystemService resolves to the enclosing activity's method, because this adapter
            // is an inner class.
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;

            ItemHolder holder;
            if (convertView == null) {
                // The holder set as the tag here is what the else branch reads back when the list
                // recycles this view, so recycled rows skip findViewById.
                view = inflater.inflate(RESOURCES, null);
                holder = new ItemHolder();
                holder.Sr = view.findViewById(R.id.notoficationsItemSr);
                holder.Type = view.findViewById(R.id.notoficationsItemType);
                holder.Viewed = view.findViewById(R.id.notoficationsItemViewed);
                holder.dateTime = view.findViewById(R.id.notoficationsItemDateTime);
                view.setTag(holder);

            } else {
                holder = (ItemHolder) convertView.getTag();
                view = convertView;
            }
            NotificationDetails rowDetails = notificationsList.get(position);
            // Sr is the display position plus one, not the row ID: with IDs 9, 7 and 4 loaded, the
            // rows show 1, 2 and 3.
            holder.Sr.setText(String.valueOf(position + 1));
            holder.Type.setText(rowDetails.getTitle());
            // A getRead() of 1 shows Read; any other value shows Unread.
            holder.Viewed.setText(rowDetails.getRead() == 1?"Read":"Unread");
            holder.dateTime.setText(rowDetails.getDateTime());

            // Colours are set in both branches because a recycled view keeps the previous row's
            // colour. Rows with read 0 are black and all others are grey.
            if(rowDetails.getRead() == 0){
                holder.Sr.setTextColor(Color.parseColor("#000000"));
                holder.Type.setTextColor(Color.parseColor("#000000"));
                holder.Viewed.setTextColor(Color.parseColor("#000000"));
                holder.dateTime.setTextColor(Color.parseColor("#000000"));
            }else{
                holder.Sr.setTextColor(Color.parseColor("#555555"));
                holder.Type.setTextColor(Color.parseColor("#555555"));
                holder.Viewed.setTextColor(Color.parseColor("#555555"));
                holder.dateTime.setTextColor(Color.parseColor("#555555"));
            }

            return view;
        }

        /**
         * Caches one row's four TextViews; it is filled once for each inflated view.
         */
        class ItemHolder {
            TextView Sr, Type,Viewed,dateTime;

        }
    }

}
