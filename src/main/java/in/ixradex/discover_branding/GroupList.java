/*
 * Models a named group of contacts and supplies the adapter that lists such groups. A group holds
 * its contacts as one comma-separated string plus a cached count. When that count is zero,
 * GroupAdapter works it out on first display and writes the item back into the list. It then
 * colors the row by the checked flag. Groups sort by name through compareTo.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

public class GroupList implements Comparable<GroupList>{
    int id;
    /**
     * contacts is a comma-separated string; totalContacts caches how many entries it holds, with 0
     * meaning either empty or not yet counted.
     */
    String name,contacts;
    int totalContacts=0;
    /**
     * Selection flag that GroupAdapter reads to highlight the row.
     */
    boolean checked=false;

    public GroupList() {

    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public int getTotalContacts() {
        return totalContacts;
    }

    public void setTotalContacts(int totalContacts) {
        this.totalContacts = totalContacts;
    }

    public GroupList(int id, String name, String contacts, int totalContacts) {
        this.id = id;
        this.name = name;
        this.contacts = contacts;
        this.totalContacts = totalContacts;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getContacts() {
        return contacts;
    }

    public void setContacts(String contacts) {
        this.contacts = contacts;
    }

    /**
     * getView updates the GroupList objects in place, so counts it computes are seen by anything
     * holding the same items.
     */
    public static class GroupAdapter extends ArrayAdapter<GroupList> {
        Context context;
        int layoutRes;
        ArrayList<GroupList>groupList;
        LayoutInflater inflater;
        public GroupAdapter(Context context, int layoutRes, ArrayList<GroupList> groupList) {
            super(context, layoutRes, groupList);
            this.context = context;
            this.layoutRes = layoutRes;
            this.groupList = groupList;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        static class holder{
            LinearLayout row;
            TextView name,totalContacts;
        }

        @Override
        public int getCount() {
            // Count and items are read straight from groupList.
            return groupList.size();
        }

        @Override
        public GroupList getItem(int i) {
            return groupList.get(i);
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            holder viewHolder;
            // New rows are inflated and their views cached in a holder tag; recycled rows reuse
            // that holder.
            if(convertView==null){
                convertView = inflater.inflate(layoutRes,null);
                viewHolder = new holder();
                viewHolder.name = convertView.findViewById(R.id.tvNameGroupItem);
                viewHolder.totalContacts = convertView.findViewById(R.id.tvTotalContactsGroupItem);
                viewHolder.row = convertView.findViewById(R.id.llRowGroupItem);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (holder) convertView.getTag();
            }
            GroupList group = groupList.get(position);
            viewHolder.name.setText(group.getName());
            // A positive cached count is shown as is; otherwise the count is derived from the
            // contacts string.
            if(group.getTotalContacts()>0){
                viewHolder.totalContacts.setText("Contacts: "+String.valueOf(group.getTotalContacts()));
            }
            else {
                if(group.getContacts()!=null&&group.getContacts().length()>0){
                    // Example: "a,b,c" gives 3, a single entry with no comma gives 1, and "a,b,"
                    // gives 2 because split drops trailing empty strings.
                    int totalCount = 1;
                    if(group.getContacts().contains(",")) {
                        totalCount = group.getContacts().split(",").length;
                    }
                    // Only a string of commas alone, such as ",", splits to zero parts; then 0 is
                    // shown and nothing is cached, so it is recounted on every bind.
                    if(totalCount>0) {
                        group.setTotalContacts(totalCount);
                        viewHolder.totalContacts.setText("Contacts: " + String.valueOf(group.getTotalContacts()));
                        groupList.set(position,group);
                    } else {
                        viewHolder.totalContacts.setText("Contacts: 0");
                    }
                }else {
                    // Null or empty contacts store 0, which also leaves the count to be recomputed
                    // on the next bind.
                    group.setTotalContacts(0);
                    viewHolder.totalContacts.setText("Contacts: 0");
                    groupList.set(position,group);
                }
            }
            // Checked rows get a fixed semi-transparent fill with white text. Unchecked rows use
            // the app's transparent white and white colors, so a recycled row always has its
            // colors reset.
            if(group.isChecked()){
                viewHolder.row.setBackgroundColor(Color.argb(200,66,131,244));
                viewHolder.name.setTextColor(Color.parseColor("#ffffff"));
                viewHolder.totalContacts.setTextColor(Color.parseColor("#ffffff"));
            }
            else {
                viewHolder.row.setBackgroundColor(context.getResources().getColor(R.color.colorTransparentWhite));
                viewHolder.name.setTextColor(context.getResources().getColor(R.color.colorWhite));
                viewHolder.totalContacts.setTextColor(context.getResources().getColor(R.color.colorWhite));
            }
            return convertView;
        }
    }
    /**
     * Orders by name with String.compareTo, which is case-sensitive, so uppercase names sort
     * before lowercase ones; both names must be non-null.
     */
    @Override
    public int compareTo(@NonNull GroupList groupList) {
        return this.getName().compareTo(groupList.getName());
    }
}
