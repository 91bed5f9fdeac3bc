/*
 * Shows the ringing alarm screen over the lock screen and stops the alarm either by reading the
 * saved NFC tag or through an emergency recovery dialog. onCreate sets the window flags and blocks
 * Back, then render builds the UI and posts a delayed reveal of the recovery link. While the
 * activity is resumed, NFC reader mode passes each tag to check, which calls dismiss on a match.
 * The recovery dialog needs a freshly generated code to be typed and a button to be held for a
 * full minute before emergencyStop runs. The stopped flag is shared by dismiss, emergencyStop and
 * the reveal runnable, so only the first stop path records anything.
 */
package com.cyreno.alarm;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.Date;

public class AlarmActivity extends AppCompatActivity {
  /**
   * Hold length in milliseconds, 60,000 = 60 s, measured against SystemClock.elapsedRealtime so
   * changes to the wall clock do not shorten or extend it.
   */
  private static final long HOLD_TIME = 60_000L;
  /**
   * 5 × 60,000 = 300,000 ms, the time after render before the recovery link is made visible.
   */
  private static final long RECOVERY_DELAY = 5 * 60_000L;
  /**
   * Set by whichever of dismiss or emergencyStop runs first; both return early once it is set, and
   * revealRecovery will not show the link after a stop.
   */
  private boolean stopped;
  private TextView recovery;
  private Dialog recoveryDialog;
  /**
   * Bound to the main looper, so posted runnables can touch views directly; onDestroy removes
   * everything posted to it.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable revealRecovery = () -> { if (recovery != null && !stopped) recovery.setVisibility(View.VISIBLE); };
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    // Lets the activity appear above the keyguard, wakes the screen, and keeps it on while the
    // alarm rings.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // An enabled callback with an empty body consumes every Back press, so Back cannot leave the
    // alarm screen.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() {} });
    render();
  }
  private void render() {
    LinearLayout root = Ui.root(this); root.setGravity(Gravity.CENTER);
    // The time is formatted once, when render runs, and is not refreshed afterwards.
    TextView clock = Ui.text(this, DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()), 56, Ui.GOLD); clock.setGravity(Gravity.CENTER); clock.setTypeface(null,Typeface.BOLD); root.addView(clock);
    TextView heading = Ui.text(this, I18n.t(this, "TIME FOR FAJR"), 30, Ui.TEXT); heading.setGravity(Gravity.CENTER); heading.setTypeface(null,Typeface.BOLD); root.addView(heading);
    TextView message = Ui.text(this, "Take your phone to the wake-up tag, then press the button.", 18, Ui.MUTED); message.setGravity(Gravity.CENTER); message.setPadding(Ui.dp(this,8),Ui.dp(this,5),Ui.dp(this,8),Ui.dp(this,14)); root.addView(message);
    // Clipping is turned off because the pulsing glow grows past the frame: 184 dp × 1.12 ≈ 206
    // dp, more than the 205 dp frame height.
    FrameLayout action = new FrameLayout(this); action.setClipChildren(false); action.setClipToPadding(false);
    View glow = new View(this); glow.setBackground(Ui.round(0x45e89b35, 92));
    root.addView(action, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Ui.dp(this,205)));
    // The glow is added before the button, so it is drawn beneath it; at 184 dp it shows as a ring
    // around the 152 dp button, with both centred.
    FrameLayout.LayoutParams glowParams = new FrameLayout.LayoutParams(Ui.dp(this,184), Ui.dp(this,184), Gravity.CENTER); action.addView(glow, glowParams);
    Button scan = new Button(this); scan.setText("TURN OFF\nALARM"); scan.setTextSize(17); scan.setTypeface(null,Typeface.BOLD); scan.setGravity(Gravity.CENTER); scan.setTextColor(Ui.PRIMARY); scan.setAllCaps(false); scan.setBackground(Ui.outlined(Prefs.darkMode(this)?0xd9203852:0xd9ffffff,76,0xccf7c66f,2,this)); scan.setElevation(Ui.dp(this,10));
    FrameLayout.LayoutParams scanParams = new FrameLayout.LayoutParams(Ui.dp(this,152), Ui.dp(this,152), Gravity.CENTER); action.addView(scan, scanParams);
    // All five animators share a 1350 ms duration and reverse endlessly, so they stay in step: the
    // glow scales 0.88 to 1.12 and fades 0.28 to 0.72, while the button breathes 1.0 to 1.045.
    ObjectAnimator glowX=ObjectAnimator.ofFloat(glow,View.SCALE_X,.88f,1.12f); glowX.setDuration(1350); glowX.setRepeatMode(ValueAnimator.REVERSE); glowX.setRepeatCount(ValueAnimator.INFINITE); ObjectAnimator glowY=ObjectAnimator.ofFloat(glow,View.SCALE_Y,.88f,1.12f); glowY.setDuration(1350); glowY.setRepeatMode(ValueAnimator.REVERSE); glowY.setRepeatCount(ValueAnimator.INFINITE); ObjectAnimator glowAlpha=ObjectAnimator.ofFloat(glow,View.ALPHA,.28f,.72f); glowAlpha.setDuration(1350); glowAlpha.setRepeatMode(ValueAnimator.REVERSE); glowAlpha.setRepeatCount(ValueAnimator.INFINITE); ObjectAnimator breathX=ObjectAnimator.ofFloat(scan,View.SCALE_X,1f,1.045f); breathX.setDuration(1350); breathX.setRepeatMode(ValueAnimator.REVERSE); breathX.setRepeatCount(ValueAnimator.INFINITE); ObjectAnimator breathY=ObjectAnimator.ofFloat(scan,View.SCALE_Y,1f,1.045f); breathY.setDuration(1350); breathY.setRepeatMode(ValueAnimator.REVERSE); breathY.setRepeatCount(ValueAnimator.INFINITE); glowX.start(); glowY.start(); glowAlpha.start(); breathX.start(); breathY.start();
    scan.setOnClickListener(v -> startActivity(new Intent(this, ScanActivity.class)));
    // GONE rather than INVISIBLE, so the link takes no space until revealRecovery shows it.
    recovery = Ui.text(this,"Tag lost or damaged?",14,Ui.MUTED); recovery.setGravity(Gravity.CENTER); recovery.setPadding(0,Ui.dp(this,12),0,Ui.dp(this,12)); recovery.setVisibility(View.GONE); recovery.setClickable(true); recovery.setOnClickListener(v->beginRecovery()); root.addView(recovery);
    setContentView(root); handler.postDelayed(revealRecovery, RECOVERY_DELAY);
  }
  /**
   * Reader mode runs only while the activity is resumed and covers NFC-A, B, F and V. The callback
   * is moved onto the UI thread because check shows Toasts and finishes the activity. With no
   * adapter, only the recovery path can stop the alarm.
   */
  @Override protected void onResume(){super.onResume(); NfcAdapter a=NfcAdapter.getDefaultAdapter(this); if(a!=null)a.enableReaderMode(this,tag->runOnUiThread(()->check(tag)),NfcAdapter.FLAG_READER_NFC_A|NfcAdapter.FLAG_READER_NFC_B|NfcAdapter.FLAG_READER_NFC_F|NfcAdapter.FLAG_READER_NFC_V,null);}
  /**
   * Pairs with onResume, so reader mode never stays on while the activity is paused.
   */
  @Override protected void onPause(){super.onPause(); NfcAdapter a=NfcAdapter.getDefaultAdapter(this); if(a!=null)a.disableReaderMode(this);}
  /**
   * The tag id bytes are converted with MainActivity.hex and compared with the saved id; an empty
   * saved id never matches, so every tag then gets the rejection Toast.
   */
  private void check(Tag t) { String selected = Prefs.nfcId(this); if (!selected.isEmpty() && selected.equals(MainActivity.hex(t.getId()))) dismiss(); else Toast.makeText(this,I18n.t(this,"This is not your saved NFC key"),Toast.LENGTH_SHORT).show(); }
  private void beginRecovery() { showCodeDialog(); }
  private void showCodeDialog() {
    // Kept in recoveryDialog so onDestroy can close it. Being non-cancelable, the dialog ignores
    // Back and outside taps and closes only through its own button or a completed hold.
    Dialog dialog = recoveryDialog = new Dialog(this); dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setCancelable(false);
    LinearLayout root = Ui.card(this); root.setPadding(Ui.dp(this,22),Ui.dp(this,22),Ui.dp(this,22),Ui.dp(this,20));
    TextView title = Ui.text(this,"Emergency recovery",26,Ui.TEXT); title.setTypeface(null,Typeface.BOLD); root.addView(title);
    // A new code is made each time the dialog opens, so a code shown in an earlier opening no
    // longer matches.
    String code = generateRecoveryCode();
    root.addView(Ui.text(this,"Enter this one-time recovery code, then press and hold for 60 seconds. This morning will not count toward your streak.",15,Ui.MUTED));
    TextView codeView = Ui.text(this,code,22,Ui.GOLD); codeView.setGravity(Gravity.CENTER); codeView.setTypeface(null,Typeface.BOLD); root.addView(codeView);
    EditText input = new EditText(this); input.setSingleLine(true); input.setHint("Recovery code"); input.setGravity(Gravity.CENTER); root.addView(input);
    Button hold = Ui.button(this,"PRESS AND HOLD · 60s"); hold.setTextSize(17); hold.setEnabled(false); root.addView(hold);
    // The hold button is enabled only while the trimmed input equals the code exactly, case
    // included: surrounding spaces are accepted, but a changed letter case is not.
    input.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence a,int b,int c,int d){} public void onTextChanged(CharSequence a,int b,int c,int d){ hold.setEnabled(code.equals(a.toString().trim())); } public void afterTextChanged(Editable a){} });
    Button close = secondary("Go back to alarm"); root.addView(close); close.setOnClickListener(v->dialog.dismiss());
    // One-element arrays give the lambdas mutable shared state, because captured locals must be
    // effectively final; tick[0] also lets the runnable repost itself.
    boolean[] pressed = {false}; long[] start = {0}; Runnable[] tick = new Runnable[1];
    tick[0] = () -> {
      if (!pressed[0]) return;
      // The label rounds the remaining time up: 59,001 ms gives (59,001 + 999) / 1000 = 60 s, and
      // 1 ms gives 1 s.
      long elapsed = SystemClock.elapsedRealtime() - start[0]; long left = HOLD_TIME - elapsed;
      // pressed is cleared first, so a tick still in the queue returns at once instead of stopping
      // twice.
      if (left <= 0) { pressed[0] = false; dialog.dismiss(); emergencyStop(); }
      else { hold.setText("KEEP HOLDING · " + ((left + 999) / 1000) + "s"); handler.postDelayed(tick[0], 200); }
    };
    // Every event is consumed, so the button's normal click handling never runs; a hold starts
    // only on ACTION_DOWN while the button is enabled.
    hold.setOnTouchListener((v, e) -> {
      if (e.getAction() == MotionEvent.ACTION_DOWN && hold.isEnabled()) { pressed[0] = true; start[0] = SystemClock.elapsedRealtime(); handler.post(tick[0]); return true; }
      // Release or cancel removes the pending tick and restores the label, so the next press
      // starts again from the full 60 s and the hold must be continuous.
      if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) { pressed[0] = false; handler.removeCallbacks(tick[0]); hold.setText("PRESS AND HOLD · 60s"); return true; }
      return true;
    });
    // A transparent window background leaves only the card's own rounded background visible.
    dialog.setContentView(root); Window w = dialog.getWindow(); if (w != null) w.setBackgroundDrawableResource(android.R.color.transparent); dialog.show();
  }
  /**
   * Builds 20 characters, each picked uniformly by SecureRandom from a 75-character set: letters
   * without I, O and l, the digits 2 to 9, and 18 symbols.
   */
  private String generateRecoveryCode() { String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%^&*()-_=+[]{}"; SecureRandom r = new SecureRandom(); StringBuilder s = new StringBuilder(); for (int i = 0; i < 20; i++) s.append(chars.charAt(r.nextInt(chars.length()))); return s.toString(); }
  /**
   * Outlined style with no elevation, used for the less prominent dialog action.
   */
  private Button secondary(String value) { Button b = Ui.button(this, value); b.setTextColor(Ui.PRIMARY); b.setBackground(Ui.outlined(Ui.CARD, 28, Ui.LINE, 1, this)); b.setElevation(0f); return b; }
  /**
   * Records an emergency through Prefs instead of a completion, then opens MainActivity in a
   * cleared task and finishes this screen.
   */
  private void emergencyStop() { if (stopped) return; stopped = true; stopAlarm(this); Prefs.recordEmergency(this); Toast.makeText(this, "Alarm stopped with emergency recovery", Toast.LENGTH_LONG).show(); startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)); finish(); }
  /**
   * Static so any Context can call it; it clears the alarm_ringing flag with an asynchronous apply
   * and stops AlarmService.
   */
  static void stopAlarm(Context c){ Prefs.get(c).edit().putBoolean("alarm_ringing", false).apply(); c.stopService(new Intent(c,AlarmService.class)); }
  /**
   * The method string is saved with the completion and also passed as the "method" extra to
   * CompletionActivity, which opens in a fresh task.
   */
  static void complete(Context c,String method){ stopAlarm(c); Prefs.recordFajrCompletion(c, method); Intent i=new Intent(c,CompletionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK); i.putExtra("method", method); c.startActivity(i); }
  /**
   * Records "NFC tap" as the completion method; finish follows because complete starts the next
   * screen but does not close this one.
   */
  private void dismiss() { if (stopped) return; stopped = true; complete(this, "NFC tap"); finish(); }

  /**
   * Removes the pending recovery reveal and any hold ticks, so nothing runs after the activity is
   * destroyed, and closes an open recovery dialog so its window does not outlive the activity.
   */
  @Override protected void onDestroy() { handler.removeCallbacksAndMessages(null); if (recoveryDialog != null) recoveryDialog.dismiss(); super.onDestroy(); }
}
