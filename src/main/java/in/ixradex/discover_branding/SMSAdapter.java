/*
 * Binds a list of SMS records to rows of a list view. Each row shows a circular icon decoded from
 * Base64, a heading of name and number, a send or update time, a status line and the message body.
 * getView caches each row's child views in a Holder stored as the row's tag, so a recycled row
 * skips the lookups. Every shown field is set or hidden on each call, so a reused row never keeps
 * the previous record's values.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

class SMSAdapter extends ArrayAdapter<SMSList> {

    Context context;
    int Resource;
    LayoutInflater inflater;
    /**
     * The same list handed to the superclass; getCount and getView read this reference directly
     * rather than going through ArrayAdapter.
     */
    ArrayList<SMSList> list;

    public SMSAdapter(Context context, int resource, ArrayList<SMSList> data) {
        super(context, resource, data);
        this.context = context;
        this.Resource = resource;
        this.list = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh Holder is built on every call but is thrown away when the recycled row already
        // carries one in its tag.
        Holder holder = new Holder();

        if (convertView == null) {
            // Inflated with no parent, so the row root's layout params are not resolved against
            // the list view.
            convertView = inflater.inflate(Resource, null);
            holder.iv = convertView.findViewById(R.id.ivCustomSmsListItem);
            holder.heading = convertView.findViewById(R.id.tvCustomSmsListItemHeading);
            holder.dateTime = convertView.findViewById(R.id.tvCustomSmsListItemSentTime);
            holder.message = convertView.findViewById(R.id.tvCustomSmsListItemMessage);
            holder.status = convertView.findViewById(R.id.tvCustomSmsListItemStatus);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // This local shadows the field; from here on 'list' is the single record at this position.
        SMSList list = this.list.get(position);

        if (list.getIcon() != null) {
            // The icon string holds image bytes in Base64.
            byte[] maploc = Base64.decode(list.getIcon(), Base64.DEFAULT);
            Bitmap bitmapBase = BitmapFactory.decodeByteArray(maploc, 0, maploc.length);
            // The last two arguments come from the bitmap width by integer division, e.g. a
            // 90-pixel-wide icon gives 90/3*100 = 3000 and 90/2 = 45.
            DS_SHAPES shapes = new DS_SHAPES(context, bitmapBase, true, Color.argb(100, 15, 15, 15), (bitmapBase.getWidth() / 3 * 100), (bitmapBase.getWidth() / 2));
            bitmapBase = shapes.getCircleBitmap();
            holder.iv.setImageBitmap(bitmapBase);
        } else {
            // Clearing is needed because a recycled row may still show the previous record's icon.
            holder.iv.setImageDrawable(null);
        }

        // With a name the heading reads e.g. "Office (12345)"; without one it is just the number.
        String heading = (list.getSendToName() != null) ? list.getSendToName() + " (" + list.getSendTo() + ")" : list.getSendTo();
        holder.heading.setText(heading);

        // Times are strings of epoch milliseconds. Send time wins, update time is the fallback,
        // and the row hides the time when neither is a positive number. Visibility is reset first
        // because a recycled row may have been hidden.
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd MMM,yyyy");
        holder.dateTime.setVisibility(View.VISIBLE);
        if (list.getSendTime() != null && Long.valueOf(list.getSendTime()) > 0) {
            calendar.setTimeInMillis(Long.valueOf(list.getSendTime()));
            holder.dateTime.setText(sdf.format(calendar.getTime()));
        } else if (list.getUpdateTime() != null && Long.valueOf(list.getUpdateTime()) > 0) {
            calendar.setTimeInMillis(Long.valueOf(list.getUpdateTime()));
            holder.dateTime.setText(sdf.format(calendar.getTime()));
        } else {
            holder.dateTime.setVisibility(View.GONE);
        }

        // Delivered outranks sent, and otherwise the raw status text is shown. Texts longer than
        // nine characters are labelled as errors, e.g. "sending" (7) gives "Status: sending" and
        // "Delivered" (9) gives "Status: Delivered", while a long gateway message gives "Error:
        // ...".
        if (list.getStatus() != null) {
            String status = "Sent";
            if (list.isDelivered()) {
                status = "Delivered";
            } else if (list.isSent()) {
                status = "Sent";
            } else {
                status = list.getStatus();
            }

            status = (status.length() > 9) ? "Error: " + status : "Status: " + status;

            // Credits are appended only when positive, e.g. "Status: Sent | Credit(s): 2".
            if (list.getSmsCount() > 0) {
                status += " | Credit(s): " + list.getSmsCount();
            }

            holder.status.setText(status);
            holder.status.setVisibility(View.VISIBLE);
        } else {
            holder.status.setVisibility(View.GONE);
        }

        if (list.getMessage() != null) {
            holder.message.setText(list.getMessage());
        } else {
            // Set to empty explicitly so a recycled row does not keep the previous message.
            holder.message.setText("");
        }

        return convertView;
    }

    static class Holder {
        ImageView iv;
        TextView heading, dateTime, message, status;
    }
}
