/*
 * Stand-in for the base service of Google's GCM client library (com.google.android.gcm), which no
 * registry serves. It holds only what GCMIntentService uses: an IntentService that hands each
 * delivered intent to the callbacks, a message to onMessage and a registration answer to
 * onRegistered, onUnregistered or onError by its extras.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ACTION_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * True lets the registration be tried again.
	 */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (ACTION_REGISTRATION.equals(intent.getAction())) {
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (error != null) {
				onError(this, error);
			} else if (unregistered != null) {
				onUnregistered(this, unregistered);
			} else {
				onRegistered(this, intent.getStringExtra("registration_id"));
			}
		}
	}
}
