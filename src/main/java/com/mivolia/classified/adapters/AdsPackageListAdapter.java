/*
 * Lists ad packages for sale inside AdsPackageListActivity. Each row shows title, price,
 * description, type text and purchase date. The purchase button's tag is set to the row's current
 * AdsPackage on every bind. A click then opens a confirmation dialog, and OK starts a
 * PurchasePackTask for that package with the activity. Callers use updateObject to copy a purchase
 * result into the matching list entry and redraw.
 */
package com.mivolia.classified.adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mivolia.classified.AdsPackageListActivity;
import com.mivolia.classified.R;
import com.mivolia.classified.models.AdsPackage;
import com.mivolia.classified.util.PurchasePackTask;

import java.util.ArrayList;
import java.util.List;

public class AdsPackageListAdapter extends ArrayAdapter<AdsPackage> {

	private List<AdsPackage> list = new ArrayList<AdsPackage>();
	private LayoutInflater inflater;
	private int resource;
	private AdsPackageListActivity activity;

	public AdsPackageListAdapter(AdsPackageListActivity activity, int resource,
			List<AdsPackage> objects) {
		super(activity, resource, objects);
		inflater = LayoutInflater.from(activity);
		this.resource = resource;
		// Same list object passed to super, so changes made by updateObject show up in what the
		// adapter displays.
		this.list = objects;
		this.activity = activity;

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
			holder.purchaseBtn = convertView.findViewById(R.id.purchase_btn);

			holder.purchaseBtn.setVisibility(View.VISIBLE);

			// The listener is attached once, when the row is inflated. The package is read from
			// the button's tag only at click time, so a recycled row buys the package it currently
			// shows.
			holder.purchaseBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					promptPurchase(v);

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

		holder.packTypeView.setText("Type:" + pack.package_value);

		// Type 1 gives "For N unit", type 2 gives "For N impression" and type 3 gives "For every N
		// unit". The term m, y or w picks month, year or week, ignoring case. For example, type 1
		// with term "M" and duration 6 gives "For 6 month". Other types or terms set no text here.
		// package_term must be non-null for types 1 and 3.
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

		// Purchased_Date_Time must be non-null. An empty value shows the label alone.
		if (pack.Purchased_Date_Time.isEmpty())
			holder.purchaseDateView.setText("Purchased on:");
		else
			holder.purchaseDateView.setText("Purchased on: "
					+ pack.Purchased_Date_Time);


		holder.purchaseBtn.setTag(pack);


		return convertView;
	}

	/**
	 * The dialog's OK button reads the package from the tag of the clicked button and runs the
	 * purchase task. Cancel only closes the dialog.
	 */
	protected void promptPurchase(final View v) {

		new AlertDialog.Builder(getContext())
				.setTitle("Purchase Package")
				.setMessage("Do you want to purchase this Package?")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								AdsPackage pack = (AdsPackage) v.getTag();

								PurchasePackTask purchaseTask = 
										new PurchasePackTask(getContext(), pack, activity);

								purchaseTask.execute();
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();

	}

	// package holder
	private class Holder {
		private TextView titleView;
		private TextView priceView;
		private TextView descriptionView;
		private TextView purchaseDateView;
		private View purchaseBtn;
		private TextView packTypeView;
		private TextView packTypeValueView;
	}

	/**
	 * Matches on Package_ID with equals, so adsPack.Package_ID must be non-null. Only the first
	 * matching entry gets the new purchase date and order id, and then the list redraws. With no
	 * match nothing changes and nothing is redrawn.
	 */
	public void updateObject(AdsPackage adsPack) {
		for (AdsPackage d : list) {
			if (adsPack.Package_ID.equals(d.Package_ID)) {
					d.Purchased_Date_Time =adsPack.Purchased_Date_Time;
					d.Package_Order_ID =adsPack.Package_Order_ID;
				notifyDataSetChanged();
				break;
			}
		}
	}

}
