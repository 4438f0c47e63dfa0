/*
 * Shows the recent chat list. Each row holds a user's name, last message, a short time label and a
 * profile picture loaded through the image loader, and rows are recycled through a Holder kept in
 * the view tag. The time label comes from comparing the message's calendar day with today and
 * yesterday, both fixed when the adapter is constructed.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.Users;
import com.mivolia.classified.util.BuzzAppImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RecentChatListAdapter extends ArrayAdapter<Users> {

	private List<Users> list = new ArrayList<Users>();
	private LayoutInflater inflater;
	private int resource;
	private BuzzAppImageLoader iLoader;
	/**
	 * Both formatters use the default locale and time zone. todaySDF serves both as the day key
	 * for comparisons and as the label for older messages.
	 */
	private SimpleDateFormat todaySDF = new SimpleDateFormat("dd/MM/yyyy");
	private SimpleDateFormat timeSDF = new SimpleDateFormat("HH:mm");
	/**
	 * today and yesterday are computed once in the constructor, so an adapter kept past midnight
	 * still labels messages against the day it was created.
	 */
	private Calendar today;
	private Calendar yesterday;
	/**
	 * One Calendar is reused for every row instead of being allocated per call, so getView must
	 * only run on one thread.
	 */
	private Calendar chatDate;
	private Drawable iconDrawable;

	public RecentChatListAdapter(Context context, int resource,
			List<Users> list) {
		super(context, resource, list);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.resource = resource;
		this.list = list;
		iLoader = new BuzzAppImageLoader(context);
		iLoader.isSample = true;
		today = Calendar.getInstance();
		yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		chatDate = Calendar.getInstance();

		iconDrawable = context.getResources().getDrawable(R.drawable.e00e);
		iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(),
				iconDrawable.getIntrinsicHeight());
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			Holder holder = new Holder();
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.profile_pic);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.msgView = (TextView) convertView.findViewById(R.id.message);
			holder.dateView = (TextView) convertView
					.findViewById(R.id.date_view);
			convertView.setTag(holder);
		}
		Holder holder = (Holder) convertView.getTag();
		String name = list.get(position).fullName;
		// A user with an empty full name is shown by username instead.
		if (name.equals("")) {
			name = list.get(position).username;
		}
		holder.nameView.setText(name);

		Users user = list.get(position);

		holder.msgView.setText(user.lastMsg);

		// Show time for today's messages, "yesterday", or the full date
		chatDate.setTimeInMillis(list.get(position).msgTime);
		String now = todaySDF.format(today.getTime());
		String msgDate = todaySDF.format(chatDate.getTime());
		
		// Comparing formatted day strings ignores the time of day. A message sent at 14:05 today
		// shows "14:05", one sent on the previous day shows "yesterday", and anything older shows
		// its dd/MM/yyyy date.
		if (now.equals(msgDate)) {
			holder.dateView.setText(timeSDF.format(chatDate.getTime()));
		} else {
			String _yesterday = todaySDF.format(yesterday.getTime());
			if (_yesterday.equals(msgDate)) {
				holder.dateView.setText("yesterday");
			} else {
				holder.dateView.setText(todaySDF.format(chatDate.getTime()));
			}
		}

		iLoader.DisplayImage(list.get(position).imagePath, holder.imageView);
		return convertView;
	}

	private class Holder {
		private ImageView imageView;
		private TextView nameView;
		private TextView msgView;
		private TextView dateView;
	}

}
