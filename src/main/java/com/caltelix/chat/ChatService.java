/*
 * Keeps chat data fresh: each start command asks the SqinshChat singleton, built on the
 * application context, to refresh from the server, and binding is refused by returning null.
 */
package com.caltelix.chat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the app: each start refreshes the chats from the server, and the service stays
 * started.
 */
public class ChatService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SqinshChat.getInstance(getApplicationContext()).refreshChat();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
