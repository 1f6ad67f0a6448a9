/*
 * Fills grid cells from a list of MyGridListItem: each cell is inflated from the given layout,
 * gets the item's icon resource in ivCustomGridItem and its title in tvCustomGridItem. A holder
 * stored as the view tag lets recycled cells skip the view lookups.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class MyGridAdapter extends ArrayAdapter<MyGridListItem> {

    Context context;
    int resource;
    ArrayList<MyGridListItem> list;
    LayoutInflater inflater;

    public MyGridAdapter(Context context, int resource, ArrayList<MyGridListItem> list) {
        super(context, resource, list);
        this.context=context;
        this.resource=resource;
        this.list=list;
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // When convertView is recycled, this fresh holder is replaced by the one stored in the
        // tag.
        HOLDER holder=new HOLDER();

        if (convertView==null){
            convertView=inflater.inflate(resource,null);

            holder.iv=convertView.findViewById(R.id.ivCustomGridItem);
            holder.tv=convertView.findViewById(R.id.tvCustomGridItem);

            convertView.setTag(holder);
        }
        else {
            holder=(HOLDER)convertView.getTag();
        }

        MyGridListItem item=list.get(position);
        holder.iv.setImageResource(item.getIcon());
        holder.tv.setText(item.getTitle());

        return convertView;
    }

    static class HOLDER{
        ImageView iv;
        TextView tv;
    }
}
