package com.valdafen.autosms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.valdafen.autosms.autoreply.fragment.ProfilePrefFragment;
import com.valdafen.autosms.scheduler.ScheduleSmsService;

/**
 * Arms again the alarms that a reboot loses: those of the auto-reply profiles that are on, and
 * the scheduled SMS.
 */
public class AfterBootService extends Service {

	/**
	 * null because nothing binds to this service; it is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ProfilePrefFragment.autoReplyScheduler(this);
		ScheduleSmsService.setScheduleAlarm(this);
		// The work above finishes before this, so the service stops at once and is not restarted
		// if it is killed.
		stopSelf();
		return START_NOT_STICKY;
	}
}
