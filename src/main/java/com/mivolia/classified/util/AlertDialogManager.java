package com.mivolia.classified.util;

import android.app.AlertDialog;
import android.content.Context;

import com.mivolia.classified.R;

public class AlertDialogManager {

	/** status: true for a success, false for a failure; the title tells it, so no icon is set. */
	public void showAlertDialog(Context context, String title, String message, Boolean status) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(R.string.ok, null).create().show();
	}
}
