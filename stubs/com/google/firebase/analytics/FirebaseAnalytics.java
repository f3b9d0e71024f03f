package com.google.firebase.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's client, which is not served here. It records and sends
 * nothing; the app only asks for its instance.
 */
public final class FirebaseAnalytics
{
	private static FirebaseAnalytics instance;

	private FirebaseAnalytics()
	{
	}

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if (instance == null)
			instance = new FirebaseAnalytics();
		return instance;
	}
}
