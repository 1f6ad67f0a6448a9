/*
 * Shows SMS templates in the same row layout as sent SMS records, filling only the heading with
 * the template name and the message with the template text. The icon, time and status views are
 * hidden on every bind. Row views are cached in a Holder kept as the row's tag, so a recycled row
 * skips the lookups. The overrides of notifyDataSetChanged and setNotifyOnChange only pass through
 * to ArrayAdapter.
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

class SMSTemplateAdapter extends ArrayAdapter<SMSTemplateList> {

    Context context;
    LayoutInflater inflater;
    /**
     * The same list handed to the superclass; getCount is not overridden here, so the row count
     * comes from ArrayAdapter.
     */
    ArrayList<SMSTemplateList> templateList;
    int Resources;

    public SMSTemplateAdapter(Context context, int resource, ArrayList<SMSTemplateList> data) {
        super(context, resource, data);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.templateList = data;
        this.Resources = resource;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        super.setNotifyOnChange(notifyOnChange);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The new Holder is replaced by the cached one whenever convertView is being reused.
        Holder holder = new Holder();

        if (convertView == null) {
            // Inflated with no parent, as in the SMS record adapter.
            convertView = inflater.inflate(Resources, null);
            holder.iv = convertView.findViewById(R.id.ivCustomSmsListItem);
            holder.heading = convertView.findViewById(R.id.tvCustomSmsListItemHeading);
            holder.message = convertView.findViewById(R.id.tvCustomSmsListItemMessage);
            holder.time = convertView.findViewById(R.id.tvCustomSmsListItemSentTime);
            holder.status = convertView.findViewById(R.id.tvCustomSmsListItemStatus);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        SMSTemplateList list = this.templateList.get(position);

        // These views are hidden on every call and are never shown again by this adapter, so
        // template rows always show just name and text.
        holder.iv.setVisibility(View.GONE);
        holder.heading.setText(list.getName());
        holder.message.setText(list.getTemplate());
        holder.time.setVisibility(View.GONE);
        holder.status.setVisibility(View.GONE);

        return convertView;
    }

    static class Holder {
        ImageView iv;
        TextView heading, message, time, status;
    }
}
