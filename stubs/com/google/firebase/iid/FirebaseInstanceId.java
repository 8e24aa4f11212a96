// Stand-in for Firebase's FirebaseInstanceId (firebase-iid, removed from Firebase and not served here):
// hands out this app instance's token, made once per process since there is no Firebase server here.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId
{
	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	private String token;

	public static FirebaseInstanceId getInstance()
	{
		return INSTANCE;
	}

	public synchronized String getToken()
	{
		if (token == null)
			token = UUID.randomUUID().toString().replace("-", "");
		return token;
	}
}
