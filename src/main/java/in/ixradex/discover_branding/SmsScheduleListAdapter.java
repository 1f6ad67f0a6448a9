/*
 * Shows a list of SmsSchedule objects, one row per schedule, through an ArrayAdapter with a view
 * holder. Each row shows an alarm icon, the schedule name, its total message count, the scheduled
 * time and a completed or pending status.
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
import java.util.Calendar;

public class SmsScheduleListAdapter extends ArrayAdapter<SmsSchedule> {

	ArrayList<SmsSchedule> list;
	Context context;
	int resource;
	LayoutInflater inflater;

	public SmsScheduleListAdapter(Context context,
										int resourceId,
										ArrayList<SmsSchedule> list) {
		super(context, resourceId, list);

		this.context = context;
		// The item layout is fixed regardless of resourceId
		this.resource = R.layout.custom_sms_list_item;
		this.list = list;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps a row's child views in the row's tag so a recycled row skips the findViewById lookups.
	 */
	static class Holder {
		ImageView mImageView;
		TextView mHeading, mMessage, mStatus, mTime;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh Holder is made on every call but is replaced by the cached one when convertView
		// is reused, so only newly inflated rows keep it.
		Holder mViewHolder = new Holder();
		if (convertView == null) {

			// Inflated with a null parent, so the layout_ attributes on the item layout's root are
			// ignored.
			convertView = inflater.inflate(resource, null);

			mViewHolder.mImageView = (ImageView) convertView
					.findViewById(R.id.ivCustomSmsListItem);
			mViewHolder.mHeading = (TextView) convertView
					.findViewById(R.id.tvCustomSmsListItemHeading);
			mViewHolder.mMessage = (TextView) convertView
					.findViewById(R.id.tvCustomSmsListItemMessage);
			mViewHolder.mStatus = (TextView) convertView
					.findViewById(R.id.tvCustomSmsListItemStatus);
			mViewHolder.mTime = (TextView) convertView
					.findViewById(R.id.tvCustomSmsListItemSentTime);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (Holder) convertView.getTag();
		}

		SmsSchedule temp = list.get(position);
		mViewHolder.mImageView.setImageResource(R.drawable.ic_action_alarm);
		// A null name clears the heading, so a recycled row does not keep an earlier schedule's
		// name.
		if (temp.getName() != null) {
			mViewHolder.mHeading.setText(temp.getName());
		} else {
			mViewHolder.mHeading.setText("");
		}

		mViewHolder.mMessage.setText("Total " + temp.getTotalMessages()
				+ " SMS(s) to send in this schedule");

		// The stored time is read as milliseconds and split into fields in the device's default
		// time zone.
		Calendar scheduleTime = Calendar.getInstance();
		scheduleTime.setTimeInMillis(temp.getTime());

		int cal_date = scheduleTime.get(Calendar.DAY_OF_MONTH);
		int cal_month = scheduleTime.get(Calendar.MONTH);
		int cal_year = scheduleTime.get(Calendar.YEAR);
		int cal_hour = scheduleTime.get(Calendar.HOUR_OF_DAY);
		int cal_minute = scheduleTime.get(Calendar.MINUTE);

		// Shown as HH:mm dd-MM-yyyy
		mViewHolder.mTime.setText("" + (cal_hour > 9 ? cal_hour : "0" + cal_hour) + ":"
				+ (cal_minute > 9 ? cal_minute : "0" + cal_minute) + " "
				+ (cal_date > 9 ? cal_date : "0" + cal_date) + "-"
				+ ((cal_month + 1) > 9 ? (cal_month + 1) : "0" + (cal_month + 1))
				+ "-" + cal_year);
		mViewHolder.mStatus.setText("Status: "
				+ (temp.isCompleted() ? "Completed" : "Pending"));
		return convertView;
	}
}
