// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid, removed from Firebase and not served here):
// a plain Service told through onTokenRefresh that the instance token changed.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service
{
	public void onTokenRefresh()
	{
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
