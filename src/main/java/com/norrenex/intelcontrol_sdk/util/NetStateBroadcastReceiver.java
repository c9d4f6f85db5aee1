/*
 * Closes the InteControlHelper singleton, if one exists, whenever a broadcast this receiver is
 * registered for arrives; the intent's contents are ignored.
 */
package com.norrenex.intelcontrol_sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetStateBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (InteControlHelper.getInstance() != null)
			InteControlHelper.getInstance().close();
	}

}
