/*
 * Reacts to connectivity broadcasts: when a network is available and QBSessionService.isRunning is
 * false, it starts QBService and then QBSessionService. With no network it only logs.
 */
package com.mivolia.classified;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mivolia.classified.util.Utility;

public class ConnectivityReceiver  extends BroadcastReceiver {
	private static final String TAG = "ConnectivityReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(Utility.haveNetworkConnection(context)){
			if(!QBSessionService.isRunning){				
				Intent service = new Intent(context, QBService.class);
				context.startService(service);
				
                // start session service
                service = new Intent(context, QBSessionService.class);
				context.startService(service);
			}
		} else {
			Log.v(TAG, "network not available..");
		}
	}

}
