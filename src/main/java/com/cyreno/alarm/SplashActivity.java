/*
 * Picks the light or dark logo from Prefs.darkMode and shows it 80 dp tall. After 900 ms, posted
 * on the root view, it starts MainActivity and finishes, so Back does not return to the splash.
 */
package com.cyreno.alarm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

/** Shows the header logo on the app background, then opens MainActivity and finishes. */
public class SplashActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this); root.setGravity(Gravity.CENTER);
    ImageView logo = new ImageView(this); logo.setImageResource(Prefs.darkMode(this) ? R.drawable.fajr_mate_header_logo_dark : R.drawable.fajr_mate_header_logo); root.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,80)));
    setContentView(root);
    root.postDelayed(() -> { startActivity(new Intent(this, MainActivity.class)); finish(); }, 900);
  }
}
