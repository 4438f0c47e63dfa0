/*
 * Lists packages already bought, adding an expiry date and a pay-now button to the usual title,
 * price, description and type text. Rows are recycled through a Holder kept in the view's tag.
 * Every bind resets whatever a recycled row might still hold: the button's tag and visibility from
 * payLink, the expiry's visibility from expired_date and the background from isUsed. Tapping the
 * button opens the stored pay link with an ACTION_VIEW intent.
 */
package com.mivolia.classified.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.classified.R;
import com.mivolia.classified.models.AdsPackage;

import java.util.ArrayList;
import java.util.List;

public class AdsPurchasedPackListAdapter extends ArrayAdapter<AdsPackage> {

	private List<AdsPackage> list = new ArrayList<AdsPackage>();
	private LayoutInflater inflater;
	private int resource;

	public AdsPurchasedPackListAdapter(Context activity, int resource,
			List<AdsPackage> objects) {
		super(activity, resource, objects);
		inflater = LayoutInflater.from(activity);
		this.resource = resource;
		// Same list given to super, so getView indexes the rows the adapter counts.
		this.list = objects;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;

		if (convertView == null) {
			convertView = inflater.inflate(resource, null);
			holder = new Holder();

			holder.titleView = (TextView) convertView.findViewById(R.id.title);

			holder.priceView = (TextView) convertView.findViewById(R.id.price);
			holder.descriptionView = (TextView) convertView
					.findViewById(R.id.description);
			holder.purchaseDateView = (TextView) convertView
					.findViewById(R.id.purchase_date);

			holder.expiredDateView = (TextView) convertView
					.findViewById(R.id.expired_date);
			// Made visible at inflate time, but each bind then shows or hides it from
			// expired_date.
			holder.expiredDateView.setVisibility(View.VISIBLE);
			holder.purchaseBtn = (TextView) convertView
					.findViewById(R.id.purchase_btn);
			holder.purchaseBtn.setText(R.string.pay_now);
			holder.purchaseBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The link is read from the tag at click time, so a recycled row opens the
					// link of the package it currently shows.
					String pay_link = (String) v.getTag();
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(pay_link));
					getContext().startActivity(i);
				}
			});

			holder.packTypeView = (TextView) convertView
					.findViewById(R.id.package_type);
			holder.packTypeValueView = (TextView) convertView
					.findViewById(R.id.pack_type_value);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		// get AdsPackage
		AdsPackage pack = list.get(position);

		holder.descriptionView.setText(pack.description);

		holder.priceView.setText("Price:" + pack.price);

		holder.titleView.setText(pack.title);

		holder.purchaseDateView.setText(pack.Purchased_Date_Time);

		holder.expiredDateView.setText(pack.expired_date);

		if (pack.Purchased_Date_Time.isEmpty())
			holder.purchaseDateView.setText("Purchased on:");
		else
			holder.purchaseDateView.setText("Purchased on: "
					+ pack.Purchased_Date_Time);

		holder.packTypeView.setText("Type:" + pack.package_value);

		// Same wording as the sale list. For example, type 3 with term "w" and duration 2 gives
		// "For every 2 week", and type 2 with duration 500 gives "For 500 impression".
		if (pack.package_type == 1) {

			if (pack.package_term.equalsIgnoreCase("m"))
				holder.packTypeValueView.setText("For " + pack.duration_value
						+ " month");
			else if (pack.package_term.equalsIgnoreCase("y"))
				holder.packTypeValueView.setText("For " + pack.duration_value
						+ " year");
			else if (pack.package_term.equalsIgnoreCase("w"))
				holder.packTypeValueView.setText("For " + pack.duration_value
						+ " week");
		} else if (pack.package_type == 2)
			holder.packTypeValueView.setText("For " + pack.duration_value
					+ " impression");
		else if (pack.package_type == 3) {

			if (pack.package_term.equalsIgnoreCase("m"))
				holder.packTypeValueView.setText("For every "
						+ pack.duration_value + " month");
			else if (pack.package_term.equalsIgnoreCase("y"))
				holder.packTypeValueView.setText("For every "
						+ pack.duration_value + " year");
			else if (pack.package_term.equalsIgnoreCase("w"))
				holder.packTypeValueView.setText("For every "
						+ pack.duration_value + " week");

		}

		// payLink must be non-null. When it is empty the button is hidden. Otherwise the tag gets
		// this row's link, so the click handler opens the right one.
		if (pack.payLink.isEmpty()) {
			holder.purchaseBtn.setVisibility(View.GONE);

		} else {

			holder.purchaseBtn.setTag(pack.payLink);
			holder.purchaseBtn.setVisibility(View.VISIBLE);

		}
		// Hides the expiry line for packages with no expiry date.
		if (pack.expired_date.isEmpty()) {

			holder.expiredDateView.setVisibility(View.GONE);

		} else {

			holder.expiredDateView.setVisibility(View.VISIBLE);
		}

		// Both branches set a color because a recycled row would otherwise keep the previous row's
		// background. Used packages are dark gray and the rest are white.
		if (pack.isUsed) {
			convertView.setBackgroundColor(Color.DKGRAY);
		} else {
			convertView.setBackgroundColor(Color.WHITE);
		}

		return convertView;
	}

	// package holder
	private class Holder {
		private TextView titleView;
		private TextView priceView;
		private TextView descriptionView;
		private TextView purchaseDateView;
		private TextView expiredDateView;
		private TextView purchaseBtn;
		private TextView packTypeView;
		private TextView packTypeValueView;
	}

}
