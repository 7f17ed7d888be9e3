/*
 * Empties the chat notification collections held statically in GCMIntentService when a broadcast
 * with action com.ta.chat.DELETE_INTENT arrives.
 */
package com.ta.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ta.sqinsh.GCMIntentService;

public class NotificationDeleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals("com.ta.chat.DELETE_INTENT"))
		{
			GCMIntentService.mChatDetails.clear();
			GCMIntentService.mChatRecievedFromUsers.clear();
		}

	}

}
