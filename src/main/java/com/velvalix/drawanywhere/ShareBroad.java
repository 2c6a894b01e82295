/*
 * Opens ShareActivity in a new task for any broadcast it receives, ignoring the intent's action
 * and extras.
 */
package com.velvalix.drawanywhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velvalix.drawanywhere.activity.ShareActivity;

public class ShareBroad extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent arg1) {
		Intent i = new Intent(context, ShareActivity.class);
		// A receiver's context is not an activity, so the new-task flag is needed to start one.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);

	}

	public void share() {

	}
}
