// Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging, not served here):
// a pushed message's data map and optional notification part (title, body).
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final Map<String, String> data;
	private final Notification notification;

	/** A message with a notification part when title or body is given. */
	public RemoteMessage(Map<String, String> data, String title, String body)
	{
		this.data = Collections.unmodifiableMap(new HashMap<>(data != null ? data : Collections.<String, String>emptyMap()));
		this.notification = (title != null || body != null) ? new Notification(title, body) : null;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	public Notification getNotification()
	{
		return notification;
	}

	public static class Notification
	{
		private final String title;
		private final String body;

		Notification(String title, String body)
		{
			this.title = title;
			this.body = body;
		}

		public String getTitle()
		{
			return title;
		}

		public String getBody()
		{
			return body;
		}
	}
}
