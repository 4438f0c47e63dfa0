/*
 * Finishes itself as soon as it is created, so nothing is shown.
 */
package com.mivolia.classified;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
	
}
