/*
 * Starts TaskService on any broadcast delivered here, keeping the device awake until the service
 * begins.
 */
package com.solnedex.gudakpro;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.solnedex.gudakpro.main.services.TaskService;

/**
 * receiver that starts the task service when the system is rebooted
 */
public class BootCompletedIntentReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("BootCompletedIntentReceiver just started the service");
		
		Intent service = new Intent(context, TaskService.class);
		// startWakefulService takes a wake lock that stays held until the service passes this
		// intent to completeWakefulIntent.
		startWakefulService(context, service);
	}
}
