/*
 * Inflates the given row layout only when no recycled view is offered and caches the row's three
 * child views in a Holder set as the view tag. Each call then fills those views from the CSVList
 * at the position.
 */
package in.ixradex.discover_branding;
// Rows of the CSV file list: file icon, file name and path.

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class CsvAdapter extends ArrayAdapter<CSVList> {

    Context context;
    int Resource;
    LayoutInflater inflater;
    ArrayList<CSVList> list;

    public CsvAdapter(Context context, int resource, ArrayList<CSVList> data) {
        super(context, resource, data);
        this.context = context;
        this.Resource = resource;
        this.list = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;

        // The row layout must contain ivCustomCsvItem, tvCustomCsvItemName and
        // tvCustomCsvItemPath. Otherwise these lookups return null and filling the row fails.
        if (convertView == null) {
            convertView = inflater.inflate(Resource, parent, false);
            holder = new Holder();
            holder.icon = convertView.findViewById(R.id.ivCustomCsvItem);
            holder.name = convertView.findViewById(R.id.tvCustomCsvItemName);
            holder.path = convertView.findViewById(R.id.tvCustomCsvItemPath);
            convertView.setTag(holder);
        } else {
            // Reused rows keep the Holder stored at inflation, so scrolling repeats no view
            // lookups.
            holder = (Holder) convertView.getTag();
        }

        // Reads from the same list passed to the super constructor, so edits to it show after
        // notifyDataSetChanged.
        CSVList item = list.get(position);

        holder.icon.setImageResource(item.getIcon());
        holder.name.setText(item.getName());
        holder.path.setText(item.getPath());

        return convertView;
    }

    static class Holder {
        ImageView icon;
        TextView name, path;
    }
}
