/*
 * Registers alarms with AlarmManager.setAlarmClock, using one broadcast PendingIntent per alarm
 * id, and keeps daily alarms moving forward. onAlarmFired runs when an alarm goes off: it disables
 * one-time alarms and moves daily ones to their next future day. restoreAll registers the enabled
 * alarms again and applies the same catch-up to any whose time has already passed.
 */
package com.cyreno.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;

final class AlarmScheduler {
  /**
   * The request code and the extra are both the alarm id, so each alarm gets its own
   * PendingIntent; cancel builds the same intent again to match it.
   */
  static PendingIntent intent(Context c,int id){return PendingIntent.getBroadcast(c,id,new Intent(c,AlarmReceiver.class).putExtra("alarm_id",id),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);}
  /**
   * On API 31 and above, returns false without scheduling when exact alarms are not allowed. The
   * request code 10000 + id keeps the intent that opens MainActivity apart from the broadcast
   * codes.
   */
  static boolean schedule(Context c,AlarmEntry e){AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE); if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())return false; PendingIntent show=PendingIntent.getActivity(c,10000+e.id,new Intent(c,MainActivity.class),PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE); am.setAlarmClock(new AlarmManager.AlarmClockInfo(e.at,show),intent(c,e.id)); return true;}
  static boolean saveAndSchedule(Context c,Integer id,long at,String repeat,String label){AlarmEntry e=AlarmStore.save(c,id,at,repeat,label); return schedule(c,e);} 
  /**
   * Adds whole calendar days until the time is after now: a 05:00 alarm handled a few seconds late
   * moves to 05:00 the next day, and one missed for three days jumps to the first future day.
   */
  static void onAlarmFired(Context c,int id){AlarmEntry e=AlarmStore.get(c,id); if(e==null)return; if(!"daily".equals(e.repeat))AlarmStore.setEnabled(c,id,false); else{Calendar cal=Calendar.getInstance(); cal.setTimeInMillis(e.at); do{cal.add(Calendar.DAY_OF_YEAR,1);}while(cal.getTimeInMillis()<=System.currentTimeMillis()); e.at=cal.getTimeInMillis(); saveAndSchedule(c,id,e.at,"daily",e.label);}}
  static void cancel(Context c,int id){((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).cancel(intent(c,id));AlarmStore.setEnabled(c,id,false);} 
  static void cancelAll(Context c){for(AlarmEntry e:AlarmStore.all(c))cancel(c,e.id);} 
  /**
   * A past one-time alarm is disabled and skipped; a past daily alarm is advanced and saved, then
   * read back from the store before it is scheduled.
   */
  static void restoreAll(Context c){long now=System.currentTimeMillis(); for(AlarmEntry e:AlarmStore.all(c)){if(!e.enabled)continue; if(e.at<=now){if(!"daily".equals(e.repeat)){AlarmStore.setEnabled(c,e.id,false);continue;}Calendar cal=Calendar.getInstance();cal.setTimeInMillis(e.at);do{cal.add(Calendar.DAY_OF_YEAR,1);}while(cal.getTimeInMillis()<=now);e.at=cal.getTimeInMillis();AlarmStore.save(c,e.id,e.at,e.repeat,e.label);}schedule(c,AlarmStore.get(c,e.id));}}
}
