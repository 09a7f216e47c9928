/*
 * Turns an incoming push intent into a notification and its side effects, in a fixed order: check
 * the extras, read the push number, build the launch intent, post the notification, wake the
 * screen if a duration is set, then set the badge. The push number is both the notification id and
 * the PendingIntent request code, so two pushes with the same number replace each other's
 * notification and share one pending intent. The wake-up duration is static state that
 * setPushWakeUpDurationTime sets and every push reads, so it must be set before a push arrives to
 * have any effect.
 */
package com.welbelor.mocaa;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

/**
 * Turns a GCM push message (extras "message" and "push_no") into a notification that opens the
 * game's launch activity with the push number, wakes the screen and sets the launcher badge.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG = "GcmIntentService";
	private static final String kCHANNEL_ID = "mocaa_push";
	private static final String kEXTRA_MESSAGE = "message";
	private static final String kEXTRA_TITLE = "title";

	/** Seconds that a push keeps the screen on; 0 does not wake it. */
	private static int sPushWakeUpDurationTime = 0;

	public GcmIntentService() {
		super(TAG);
	}

	static void setPushWakeUpDurationTime(int wakeUpDurationTime) {
		sPushWakeUpDurationTime = wakeUpDurationTime;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = (intent != null) ? intent.getExtras() : null;
		if (extras == null || TextUtils.isEmpty(extras.getString(kEXTRA_MESSAGE))) {
			return;
		}
		// A missing or non-numeric push_no becomes 0, so all such pushes share notification id 0
		// and replace one another.
		int pushNo = parsePushNo(extras.getString(MocaaApiParam.push_no));
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		// With no launcher activity there is nothing to open, so no notification, wake-up or badge
		// happens.
		if (launchIntent == null) {
			MocaaLog.logError(TAG, "No launch activity for " + getPackageName());
			return;
		}
		// SINGLE_TOP with CLEAR_TOP reuses a running instance of the launch activity and delivers
		// the intent to it, clearing any activities above it instead of stacking a new one.
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle pushBundle = new Bundle();
		pushBundle.putInt(MocaaApiParam.push_no, pushNo);
		launchIntent.putExtra(MocaaConst.kPUSH_NOTIFICATION_EXTRA_BUNDLE, pushBundle);

		showNotification(extras, pushNo, launchIntent);
		wakeUpScreen();
		// The badge is always set to 1; it is not increased per push.
		MocaaUtils.updateBadge(this, launchIntent.getComponent().getClassName(), 1);
	}

	private static int parsePushNo(String pushNo) {
		try {
			return Integer.parseInt(pushNo);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private void showNotification(Bundle extras, int pushNo, Intent launchIntent) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// PendingIntent matching ignores extras, so the request code keeps pushes with different
		// numbers apart, and FLAG_UPDATE_CURRENT refreshes the extras of an existing match.
		PendingIntent contentIntent = PendingIntent.getActivity(this, pushNo, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		String title = extras.getString(kEXTRA_TITLE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists leaves its importance unchanged, so repeating
			// this on every push is allowed.
			manager.createNotificationChannel(new NotificationChannel(kCHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, kCHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(TextUtils.isEmpty(title) ? getApplicationInfo().loadLabel(getPackageManager()) : title)
				.setContentText(extras.getString(kEXTRA_MESSAGE))
				.setContentIntent(contentIntent)
				.setAutoCancel(true);
		manager.notify(pushNo, builder.build());
	}

	@SuppressWarnings("deprecation")
	private void wakeUpScreen() {
		if (sPushWakeUpDurationTime <= 0) {
			return;
		}
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
		// The timeout is in milliseconds, so 5 seconds gives 5000; a timed acquire releases the
		// lock by itself once that time has passed.
		wakeLock.acquire(sPushWakeUpDurationTime * 1000L);
	}
}
