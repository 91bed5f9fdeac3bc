package com.cyreno.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

/** Updates the fired alarm's schedule and starts the ringing service. */
public class AlarmReceiver extends BroadcastReceiver {
  /**
   * The schedule is updated before the service starts; an unknown id (-1) leaves the store as it
   * is but still rings.
   */
  @Override public void onReceive(Context c, Intent i) {
    AlarmScheduler.onAlarmFired(c, i.getIntExtra("alarm_id", -1));
    ContextCompat.startForegroundService(c, new Intent(c, AlarmService.class));
  }
}
