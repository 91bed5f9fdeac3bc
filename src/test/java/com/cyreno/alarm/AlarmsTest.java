/*
 * Robolectric tests for alarms. Alarms are added, edited and switched through MainActivity's
 * dialogs, and AlarmStore is checked against the shadow AlarmManager. A scheduled alarm is fired
 * through AlarmService into AlarmActivity, which is then stopped by an NFC tag or an emergency
 * hold. ring() chains the steps a firing takes: AlarmManager fires, the started service posts a
 * full-screen notification, and the ringing screen opens from the activity it starts. The
 * remaining tests check the Prefs counters shown in RecordsActivity and how MainActivity's start
 * handles alarms whose time has passed.
 */
package com.cyreno.alarm;

import static com.cyreno.alarm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final AlarmManager am = app.getSystemService(AlarmManager.class);
  private AlarmService service;
  /**
   * Exact alarms are allowed so that scheduling is not held back by permission.
   */
  @Before public void english() { Prefs.setLanguage(app, "en"); ShadowAlarmManager.setCanScheduleExactAlarms(true); }

  /**
   * setValue alone does not call the listener, so it is invoked by hand with the old and new
   * values, the way a user's turn would.
   */
  private static void wheel(NumberPicker p, int value) { int old = p.getValue(); p.setValue(value); shadowOf(p).getOnValueChangeListener().onValueChange(p, old, value); }
  /** Turns the hour, minute and AM/PM wheels of the alarm dialog to an AM time. */
  private static void wheels(View dialog, int hour, int minute) { android.view.ViewGroup w = (android.view.ViewGroup) find(dialog, NumberPicker.class, null).getParent(); wheel((NumberPicker) w.getChildAt(0), hour); wheel((NumberPicker) w.getChildAt(1), minute); wheel((NumberPicker) w.getChildAt(2), 0); }
  /**
   * Builds today's hour:minute with zero seconds; if that is not later than now it moves one day
   * ahead. For example, at 05:30 next(5, 0) gives 05:00 tomorrow, and a time equal to now also
   * moves.
   */
  private static long next(int hour, int minute) { Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR, 1); return c.getTimeInMillis(); }

  @Test public void alarmsAreAddedEditedAndTurnedOffThroughTheHomeScreen() {
    View home = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    click(home, "Add alarm"); View d = dialog();
    // A daily 5:00 AM alarm becomes the next one and the only entry in AlarmManager.
    wheels(d, 5, 0); click(d, "Daily"); click(d, "Save alarm");
    assertEquals(next(5, 0), AlarmStore.next(app).at); assertEquals("daily", AlarmStore.next(app).repeat);
    assertTrue(texts(home).contains("5:00 AM")); assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    // A second alarm at the same 5:00 AM breaks the five-minute spacing and is refused with a
    // toast.
    click(home, "Add alarm"); d = dialog(); wheels(d, 5, 0); click(d, "Save alarm");
    assertEquals("Keep at least 5 minutes between alarms so none is missed.", ShadowToast.getTextOfLatestToast());
    // The dial: a touch at the left edge of its face is 45 minutes; 4:45 AM is earlier, so it becomes the next alarm.
    click(home, "Add alarm"); d = dialog(); wheels(d, 4, 0); click(d, "Only today");
    // r is half the dial's shorter side. The touch lands 0.8·r left of the centre at the centre's
    // height, on the face's left edge.
    AlarmDialView dial = find(d, AlarmDialView.class, null); float r = Math.min(dial.getWidth(), dial.getHeight()) / 2f;
    dial.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, dial.getWidth() / 2f - r * .8f, dial.getHeight() / 2f, 0)); click(d, "Save alarm");
    assertEquals(next(4, 45), AlarmStore.next(app).at); assertEquals("today", AlarmStore.next(app).repeat);
    assertTrue(texts(home).contains("4:45 AM")); assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    // The first Edit button edits alarm 1, as the check on id 1 shows; the count stays at 2, so
    // editing replaces that alarm rather than adding one.
    click(home, "Edit"); d = dialog(); wheels(d, 6, 0); click(d, "Save alarm");
    assertEquals(2, AlarmStore.all(app).size()); assertEquals(next(6, 0), AlarmStore.get(app, 1).at);
    // The ON/OFF switch is looked up in the same row as the first Edit button. Turning it off
    // removes its AlarmManager entry (2 → 1), and turning it back on restores it (1 → 2).
    click((View) find(home, Button.class, "Edit").getParent(), "ON"); assertFalse(AlarmStore.get(app, 1).enabled); assertEquals(1, shadowOf(am).getScheduledAlarms().size());
    click((View) find(home, Button.class, "Edit").getParent(), "OFF"); assertTrue(AlarmStore.get(app, 1).enabled); assertEquals(2, shadowOf(am).getScheduledAlarms().size());
    click(home, "Turn off all");
    // With no active alarms the home screen falls back to the placeholder time and text.
    assertEquals(0, AlarmStore.activeCount(app)); assertTrue(shadowOf(am).getScheduledAlarms().isEmpty()); assertTrue(texts(home).containsAll(List.of("--:--", "No alarm scheduled")));
  }

  @Test public void aSixthActiveAlarmIsRefused() {
    // Five daily alarms from 1:00 to 5:00, an hour apart, keep the spacing rule and reach the
    // limit.
    for (int i = 0; i < 5; i++) AlarmScheduler.saveAndSchedule(app, null, next(1 + i, 0), "daily", null);
    View home = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    click(home, "Add alarm");
    // The refusal comes before the dialog is built, so no dialog is showing.
    assertEquals("You can keep up to 5 active alarms.", ShadowToast.getTextOfLatestToast()); assertNull(dialog());
  }

  /** Fires the next alarm through AlarmManager and runs the service the receiver starts; returns the ringing screen it opens. */
  private AlarmActivity ring() {
    // Firing runs the alarm's PendingIntent; idling lets the receiver start the service.
    shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm()); idle();
    Intent service = shadowOf(app).getNextStartedService(); assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
    // The service is built from the started Intent so it gets the same extras; startCommand(0, 1)
    // runs its start command.
    this.service = Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1).get();
    // A full-screen intent on the foreground notification is how the ringing screen is opened.
    assertNotNull(shadowOf(this.service).getLastForegroundNotification().fullScreenIntent);
    Intent screen = shadowOf(app).getNextStartedActivity(); assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
    return Robolectric.buildActivity(AlarmActivity.class, screen).setup().get();
  }

  @Test public void aFiredAlarmRingsTheChosenToneAndMovesItsSchedule() throws Exception {
    // A one-off alarm one minute ahead. saveAndSchedule returns true when it is accepted, and the
    // entry is then read back as the next alarm.
    AlarmEntry today = AlarmScheduler.saveAndSchedule(app, null, System.currentTimeMillis() + 60_000, "today", null) ? AlarmStore.next(app) : null;
    String tone = "content://media/internal/audio/media/7"; Prefs.get(app).edit().putString("ringtone", tone).apply();
    // Registers a 30-second duration for this content URI so the shadow MediaPlayer can prepare
    // and play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone)), new ShadowMediaPlayer.MediaInfo(30_000, 0));
    ring();
    // The service keeps its player in a private field, so it is read by reflection.
    java.lang.reflect.Field player = AlarmService.class.getDeclaredField("player"); player.setAccessible(true);
    assertTrue(((MediaPlayer) player.get(service)).isPlaying()); assertTrue(((MediaPlayer) player.get(service)).isLooping());
    // A fired "today" alarm is switched off, and the alarm_ringing flag stays set while it rings.
    assertFalse(AlarmStore.get(app, today.id).enabled); assertTrue(Prefs.get(app).getBoolean("alarm_ringing", false));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // While alarm_ringing is set, opening the home screen sends the user on to the ringing screen.
    assertEquals(AlarmActivity.class.getName(), started(main).getComponent().getClassName());
    long at = System.currentTimeMillis() + 60_000; AlarmScheduler.saveAndSchedule(app, null, at, "daily", null);
    ring();
    // After firing, the daily alarm (id 2) stays on and moves about one day ahead; the delta
    // allows up to an hour either way.
    AlarmEntry daily = AlarmStore.get(app, 2); assertTrue(daily.enabled); assertEquals(at + 86_400_000L, daily.at, 3_600_000L);
    assertEquals(daily.at, shadowOf(am).peekNextScheduledAlarm().triggerAtTime);
  }

  @Test public void onlyTheSavedNfcTagStopsTheAlarm() {
    // Saves marker 7 with the NFC ID "04A1B2C3", which the tag bytes 04 A1 B2 C3 below match.
    Prefs.saveTag(app, 7, "04A1B2C3", "4X4-7"); AlarmScheduler.saveAndSchedule(app, null, System.currentTimeMillis() + 60_000, "daily", null);
    // With the NFC feature declared, NfcAdapter.getDefaultAdapter returns an adapter the shadow
    // can drive.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    AlarmActivity alarm = ring(); NfcAdapter nfc = NfcAdapter.getDefaultAdapter(app);
    // A tag with the bytes 04 01 02 03 does not match the saved ID, so the alarm keeps ringing.
    shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[]{4, 1, 2, 3}, new int[0], new Bundle[0], 0)); idle();
    assertEquals("This is not your saved NFC key", ShadowToast.getTextOfLatestToast()); assertFalse(alarm.isFinishing());
    shadowOf(nfc).dispatchTagDiscovered(Tag.createMockTag(new byte[]{4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3}, new int[0], new Bundle[0], 0)); idle();
    // The matching tag ends the alarm: the screen finishes, the ringing flag clears and
    // AlarmService is stopped.
    assertTrue(alarm.isFinishing()); assertFalse(Prefs.get(app).getBoolean("alarm_ringing", true));
    assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // The completion screen is built from the Intent the ringing screen started and shows a streak
    // of one and the NFC method.
    View done = Robolectric.buildActivity(CompletionActivity.class, started(alarm)).setup().get().getWindow().getDecorView();
    assertTrue(texts(done).containsAll(List.of("FAJR CHECK-IN COMPLETE", "1", "1 successful mornings", "NFC tap")));
  }

  @Test public void emergencyRecoveryNeedsTheCodeAndAFullHold() {
    // Built directly, without ring(), so only the screen's own timers and dialog are exercised.
    AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get(); View screen = alarm.getWindow().getDecorView();
    assertFalse(texts(screen).contains("Tag lost or damaged?"));
    // The recovery link appears only after five minutes of main-looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5)); click(screen, "Tag lost or damaged?");
    View d = dialog(); EditText input = find(d, EditText.class, null); Button hold = find(d, Button.class, "PRESS AND HOLD");
    // Child 2 of the input's parent shows the code that must be typed back.
    TextView code = (TextView) ((android.view.ViewGroup) input.getParent()).getChildAt(2);
    input.setText("wrong"); assertFalse(hold.isEnabled());
    // The hold button is enabled only once the typed text equals the shown code.
    input.setText(code.getText()); assertTrue(hold.isEnabled());
    hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    // Letting go after 30 seconds records no recovery.
    hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)); assertEquals(0, Prefs.emergencyRecoveries(app));
    hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
    // A 61-second hold completes the recovery: one is counted, the streak is reset to 0, and the
    // screen returns to MainActivity.
    assertEquals(1, Prefs.emergencyRecoveries(app)); assertEquals(0, Prefs.streak(app)); assertTrue(alarm.isFinishing());
    assertEquals(MainActivity.class.getName(), started(alarm).getComponent().getClassName());
  }

  @Test public void recordsShowStreakLatestCheckInAndRecoveries() {
    View empty = Robolectric.buildActivity(RecordsActivity.class).setup().get().getWindow().getDecorView();
    assertTrue(texts(empty).contains("Your first verified Fajr will appear here."));
    // Records one NFC check-in and one emergency recovery so that every section has data.
    Prefs.recordFajrCompletion(app, "NFC tap"); Prefs.recordEmergency(app);
    List<String> shown = texts(Robolectric.buildActivity(RecordsActivity.class).setup().get().getWindow().getDecorView());
    assertTrue(shown.containsAll(List.of("Your Fajr consistency", "CURRENT STREAK", "SUCCESSFUL", "Latest check-in", "Emergency recoveries")));
    // The latest check-in line ends with its method, and a line beginning "1 · " shows the count.
    assertTrue(shown.stream().anyMatch(t -> t.endsWith(" · NFC tap"))); assertTrue(shown.stream().anyMatch(t -> t.startsWith("1 · ")));
  }

  @Test public void aRestartTurnsOffPastOneOffAlarmsAndMovesPastDailyOnes() {
    long past = System.currentTimeMillis() - 3_600_000L;
    // AlarmStore.save stores both alarms an hour in the past without scheduling them, as after a
    // restart.
    AlarmStore.save(app, null, past, "today", null); AlarmStore.save(app, null, past, "daily", null);
    Robolectric.buildActivity(MainActivity.class).setup();
    // Starting MainActivity turns off the past one-off alarm and moves the daily one about a day
    // ahead; only that one stays scheduled.
    assertFalse(AlarmStore.get(app, 1).enabled); assertEquals(past + 86_400_000L, AlarmStore.get(app, 2).at, 3_600_000L);
    assertEquals(1, shadowOf(am).getScheduledAlarms().size());
  }
}
