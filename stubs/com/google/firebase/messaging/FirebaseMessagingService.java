// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging, not served here):
// a plain Service; the push transport is not rebuilt, messages arrive only through onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message)
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
