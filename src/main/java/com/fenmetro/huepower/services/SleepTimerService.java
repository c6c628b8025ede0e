/*
 * Shows an ongoing notification counting down the sleep timer's remaining time. Each start command
 * fetches the SDK on first use, posts the notification, then starts a handler loop that every half
 * second reads the current timer from the SDK and rewrites the title. When the SDK reports no
 * timer, the loop cancels the notification and stops the service. Tapping the notification sends
 * the open-app broadcast.
 */
package com.fenmetro.huepower.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.fenmetro.huepower.HUEApplication;
import com.fenmetro.huepower.R;
import com.fenmetro.huesdk.HueSDK;
import com.fenmetro.huesdk.data.schedule.SleepTimer;
import com.fenmetro.huesdk.utils.Logger;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Service for displaying the current status of the sleep timer in a notification
 *
 */
public class SleepTimerService extends Service {

	private static final Logger logger = Logger.create(SleepTimerService.class);

	/**
	 * The same id is used for posting, updating and cancelling, so each update replaces the one
	 * notification instead of adding another.
	 */
	private static final int NOTIFICATION_ID = 42;

	private static final long UPDATE_DELAY = 500; // milliseconds

	// SDK instance
	private HueSDK hueSDK;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (hueSDK == null) {
			// Store the SDK instance locally
			hueSDK = HUEApplication.getInstance().getSdk();
		}

		// Display the notification with the current data
		displayCountdownNotification(hueSDK.getCurrentSleepTimer());

		// After the system kills this service, it is not recreated unless a new start command
		// arrives.
		return Service.START_NOT_STICKY;
	}

	private void displayCountdownNotification(SleepTimer timer) {
		// Collect required resources
		final Resources resources = getResources();
		final Intent intent = new Intent("com.fenmetro.huepower.SleepNotificationReceiver.ACTION_OPEN_APP");
		final PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Set up initial state of notification
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
			.setSmallIcon(R.drawable.ic_notification_full)
			.setContentTitle(buildRemainingTime(timer))
			.setContentText(resources.getText(R.string.sleep_notification_text))
			.setContentIntent(pendingIntent)
			.setOngoing(true)
			.setAutoCancel(false)
			.setColor(resources.getColor(R.color.colorNotification));

		final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		// Initial display
		notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

		// Set up updating of notification
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				final SleepTimer currentTimer = hueSDK.getCurrentSleepTimer();

				if (currentTimer != null) {
					// Update the notification
					notificationBuilder.setContentTitle(buildRemainingTime(currentTimer));
					notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
					// Reposting itself keeps the loop running only while the SDK still reports a
					// timer.
					handler.postDelayed(this, UPDATE_DELAY);
				} else {
					notificationManager.cancel(NOTIFICATION_ID);
					stopSelf();
				}
			}
		}, UPDATE_DELAY);
	}

	/**
	 * Splits the seconds by subtracting the larger units: 3725 seconds gives 1 hour, 62 - 60 = 2
	 * minutes and 3725 - 3600 - 120 = 5 seconds, printed as 01:02:05. Hours are not capped, so 100
	 * or more hours print with three digits.
	 */
	private String buildRemainingTime(SleepTimer timer) {
		int remainingSeconds = timer.getRemainingSeconds();
		int hours = (int) TimeUnit.SECONDS.toHours(remainingSeconds);
		int minutes = (int) (TimeUnit.SECONDS.toMinutes(remainingSeconds) - TimeUnit.HOURS.toMinutes(hours));
		int seconds = (int) (remainingSeconds - TimeUnit.HOURS.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes));
		return String.format(Locale.getDefault(),"%02d:%02d:%02d", hours, minutes, seconds);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this service, letting bound clients reach it
		// directly.
		return new SleepTimerServiceBinder(this);
	}

	/**
	 * Binder class for accessing the SleepTimerService
	 *
	 */
	public class SleepTimerServiceBinder extends Binder {

		private final SleepTimerService service;

		public SleepTimerServiceBinder(SleepTimerService service) {
			this.service = service;
		}

		public SleepTimerService getService() {
			return service;
		}

	}

}
