package com.cyreno.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Rings in the foreground until AlarmActivity.stopAlarm stops it: an alarm notification whose
 * full-screen intent opens AlarmActivity, the "alarm_ringing" flag, and the chosen sound on a loop.
 */
public class AlarmService extends Service {
  /**
   * Null whenever no sound is playing; play() checks it, so repeated start commands never stack a
   * second player.
   */
  private MediaPlayer player;
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // Creating a channel that already exists keeps its importance, so this can run on every start.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("alarm", "Alarm", NotificationManager.IMPORTANCE_HIGH));
    Intent ring = new Intent(this, AlarmActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent full = PendingIntent.getActivity(this, 0, ring, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification n = new Notification.Builder(this, "alarm").setSmallIcon(R.drawable.ic_tab_alarm).setContentTitle(I18n.t(this, "TIME FOR FAJR")).setCategory(Notification.CATEGORY_ALARM).setFullScreenIntent(full, true).setContentIntent(full).setOngoing(true).build();
    // From API 29 the foreground type is media playback for the looping sound. Notification id 1
    // stays until the service stops.
    if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK); else startForeground(1, n);
    Prefs.get(this).edit().putBoolean("alarm_ringing", true).apply();
    startActivity(ring); play();
    // A restart after the process is killed brings a null intent, which this method never reads.
    return START_STICKY;
  }
  /** The tone chosen in settings, else the default alarm sound; a source that cannot play leaves the screen and notification ringing silently. */
  private void play() {
    if (player != null) return;
    String chosen = Prefs.ringtone(this); Uri uri = chosen.isEmpty() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(chosen);
    try { player = new MediaPlayer(); player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build()); player.setDataSource(this, uri); player.setLooping(true); player.prepare(); player.start(); }
    catch (Exception e) { Log.e("CyreNoAlarm", "Cannot play " + uri, e); player.release(); player = null; }
  }
  @Override public void onDestroy() { if (player != null) { player.stop(); player.release(); player = null; } super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
