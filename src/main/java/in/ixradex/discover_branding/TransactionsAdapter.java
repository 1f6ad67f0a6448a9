/*
 * Binds each transaction to one row view, showing a fixed money icon, a heading built from the
 * transaction's purpose text, the creation time, the amount and the status. Rows are recycled:
 * child views are looked up once when a row is inflated and kept in a Holder stored as the view's
 * tag.
 */
package in.ixradex.discover_branding;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class TransactionsAdapter extends ArrayAdapter<Transaction> {
    ArrayList<Transaction> transactions;
    LayoutInflater inflater;
    Context context;
    int resource;

    public TransactionsAdapter(Context context, int resource, ArrayList<Transaction> transactions) {
        super(context, resource, transactions);
        this.context = context;
        this.resource = resource;
        this.transactions = transactions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This new Holder is only filled for a freshly inflated row; a recycled view brings back
        // its own from the tag.
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            holder.iv = convertView.findViewById(R.id.ivCustomTransactionItem);
            holder.heading = convertView.findViewById(R.id.tvCustomTransactionItemHeading);
            holder.dateTime = convertView.findViewById(R.id.tvCustomTransactionItemDateTime);
            holder.amount = convertView.findViewById(R.id.tvCustomTransactionItemAmount);
            holder.status = convertView.findViewById(R.id.tvCustomTransactionItemStatus);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        Transaction transaction = transactions.get(position);
        holder.iv.setImageResource(R.drawable.ic_action_money_yellow);
        String forText = transaction.getFor();
        if (forText != null) {
            // Every "buy" is removed and each comma becomes " & ", so buyA,buyB yields the heading
            // "A & B Transaction".
            if (forText.contains("buy")) {
                while (forText.contains("buy"))
                    forText = forText.replace("buy", "");
            }
            if (forText.contains(",")) {
                while (forText.contains(","))
                    forText = forText.replace(",", " & ");
            }
            holder.heading.setText(forText + " Transaction");
        } else {
            holder.heading.setText("Transaction");
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(transaction.getCreate_at());
        int d = c.get(Calendar.DAY_OF_MONTH);
        int m = c.get(Calendar.MONTH);
        int y = c.get(Calendar.YEAR);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int min = c.get(Calendar.MINUTE);

        // Same format as the detail dialog, but with no comma after the time, and getMonthName is
        // called with true.
        String dateTime = (h < 10 ? "0" + h : h) + "" + ":" + (min < 10 ? "0" + min : min) + "";
        dateTime += " " + (d < 10 ? "0" + d : d) + "";
        dateTime += " " + mCons.getMonthName(m, true);
        dateTime += ", " + y;
        holder.dateTime.setText(dateTime);
        holder.amount.setText("" + transaction.getAmount());
        // A status equal to success in any letter case gets one colour; any other value, including
        // a null status, gets the other.
        if (transaction.getStatus() != null && transaction.getStatus().toLowerCase().equals("success")) {
            holder.status.setText(transaction.getStatus());
            holder.status.setTextColor(Color.parseColor("#099c0c"));
        } else {
            holder.status.setText(transaction.getStatus());
            holder.status.setTextColor(Color.parseColor("#f01020"));
        }
        return convertView;
    }

    static class Holder {
        TextView heading, dateTime, amount, status;
        ImageView iv;
    }
}
