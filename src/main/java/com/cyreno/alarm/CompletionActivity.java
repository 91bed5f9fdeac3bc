/*
 * Builds a centred summary from counters stored in Prefs and the optional "method" extra of the
 * launching intent. Its one button starts MainActivity in a fresh task and closes this screen.
 */
package com.cyreno.alarm;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** Shown after a verified stop: the streak, the successful mornings and the method that stopped the alarm. */
public class CompletionActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this); root.setGravity(Gravity.CENTER);
    TextView heading = Ui.text(this, I18n.t(this, "FAJR CHECK-IN COMPLETE"), 13, Ui.GOLD); heading.setTypeface(null, Typeface.BOLD); heading.setGravity(Gravity.CENTER); root.addView(heading);
    TextView streak = Ui.text(this, String.valueOf(Prefs.streak(this)), 64, Ui.TEXT); streak.setTypeface(null, Typeface.BOLD); streak.setGravity(Gravity.CENTER); root.addView(streak);
    TextView label = Ui.text(this, I18n.t(this, "CURRENT STREAK"), 12, Ui.MUTED); label.setGravity(Gravity.CENTER); root.addView(label);
    TextView total = Ui.text(this, Prefs.totalWakeups(this) + " " + I18n.t(this, "successful mornings"), 17, Ui.TEXT); total.setGravity(Gravity.CENTER); root.addView(total);
    // The extra is optional; without it the line stays blank rather than showing "null".
    String method = getIntent().getStringExtra("method");
    TextView via = Ui.text(this, method == null ? "" : method, 14, Ui.MUTED); via.setGravity(Gravity.CENTER); root.addView(via);
    Button next = Ui.button(this, I18n.t(this, "Continue my morning")); root.addView(next);
    // CLEAR_TASK with NEW_TASK empties the task that will host MainActivity before starting it,
    // and finish closes this screen, so Back from the main screen does not return to the summary.
    next.setOnClickListener(v -> { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); });
    setContentView(root);
  }
}
