/*
 * Reads the stored counters and timestamps from Prefs once in onCreate and lays them out as cards
 * in a scroll view; nothing refreshes while the screen stays open. stat builds each card from a
 * translated label and a bold value.
 */
package com.cyreno.alarm;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DateFormat;

/** The RECORDS tab: streak, successful mornings, the latest check-in and the emergency recoveries. */
public class RecordsActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Views go into root while the ScrollView wraps it, so long content scrolls; fillViewport
    // stretches a short page to full height.
    LinearLayout root = Ui.root(this); ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true); scroll.addView(root);
    TextView title = Ui.text(this, I18n.t(this, "Your Fajr consistency"), 27, Ui.TEXT); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    root.addView(Ui.text(this, I18n.t(this, "Progress without pressure. One verified morning at a time."), 14, Ui.MUTED));
    LinearLayout stats = new LinearLayout(this);
    // Zero width with weight 1 on both cards splits the row evenly, whatever the text lengths.
    stats.addView(stat("CURRENT STREAK", String.valueOf(Prefs.streak(this))), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    stats.addView(stat("SUCCESSFUL", String.valueOf(Prefs.totalWakeups(this))), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); root.addView(stats);
    DateFormat when = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT); long last = Prefs.lastCompletedAt(this);
    // A stored time of 0 means no check-in yet and shows the placeholder; otherwise the date and
    // short time are followed by the stopping method.
    LinearLayout latest = stat("Latest check-in", last == 0 ? I18n.t(this, "Your first verified Fajr will appear here.") : when.format(last) + " · " + Prefs.lastMethod(this)); root.addView(latest);
    long emergency = Prefs.lastEmergencyAt(this);
    // The count always shows; the latest recovery's date is appended only when one is recorded,
    // giving "2 · " plus the date.
    root.addView(stat("Emergency recoveries", Prefs.emergencyRecoveries(this) + (emergency == 0 ? "" : " · " + when.format(emergency))));
    Button done = Ui.button(this, I18n.t(this, "Done")); root.addView(done); done.setOnClickListener(v -> finish());
    setContentView(scroll);
  }
  private LinearLayout stat(String label, String value) { LinearLayout c = Ui.card(this); c.addView(Ui.text(this, I18n.t(this, label), 11, Ui.MUTED)); TextView v = Ui.text(this, value, 20, Ui.TEXT); v.setTypeface(null, Typeface.BOLD); c.addView(v); return c; }
}
