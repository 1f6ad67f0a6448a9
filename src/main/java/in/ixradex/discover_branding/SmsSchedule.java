/*
 * Holds one scheduled batch of SMS messages in memory: its local and online ids, times as long
 * values, name, completion and repeat settings, and its SMSList entries. SmsData fills and stores
 * it and SmsScheduleListAdapter displays it; instances sort newest first by creation time.
 */
package in.ixradex.discover_branding;

import java.util.ArrayList;

public class SmsSchedule implements Comparable<SmsSchedule> {
	private int id = 0;
	private int onlineID = 0;
	private long time = 0;
	private long createdAt = 0;
	private long updatedAt = 0;
	private String name = null;
	private boolean isCompleted = false;
	/**
	 * Null until addSms or setSmsList runs, so getSmsList can return null, in which case SmsData
	 * stores the schedule without message data.
	 */
	private ArrayList<SMSList> smsList = null;
	/**
	 * Set by SmsData to the sum of the messages' smsCount values; nothing here keeps it in step
	 * with smsList.
	 */
	private int totalMessages;
	private boolean repeat = false;
	private String repeatType = null;

	int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	int getOnlineID() {
		return onlineID;
	}

	void setOnlineID(int onlineID) {
		this.onlineID = onlineID;
	}

	String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	long getTime() {
		return time;
	}

	void setTime(long time) {
		this.time = time;
	}

	long getCreatedAt() {
		return createdAt;
	}

	void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}

	long getUpdatedAt() {
		return updatedAt;
	}

	void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	boolean isCompleted() {
		return isCompleted;
	}

	void setCompleted(boolean isCompleted) {
		this.isCompleted = isCompleted;
	}

	// Newest schedules first
	@Override
	public int compareTo(SmsSchedule another) {
		// For createdAt values 200 and 100, the 200 schedule gets Long.compare(100, 200) = -1 and
		// sorts ahead.
		return Long.compare(another.getCreatedAt(), this.getCreatedAt());
	}

	int getTotalMessages() {
		return totalMessages;
	}

	void setTotalMessages(int totalMessages) {
		this.totalMessages = totalMessages;
	}

	ArrayList<SMSList> getSmsList() {
		return smsList;
	}

	void setSmsList(ArrayList<SMSList> smsList) {
		this.smsList = smsList;
	}

	void addSms(SMSList sms) {
		if (smsList == null) {
			smsList = new ArrayList<SMSList>();
		}
		smsList.add(sms);
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public String getRepeatType() {
		return repeatType;
	}

	public void setRepeatType(String repeatType) {
		this.repeatType = repeatType;
	}

}
