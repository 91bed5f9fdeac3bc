package com.cyreno.alarm;

import android.content.Context;
import android.view.MotionEvent;

import java.util.Calendar;

/** Live clock on the home screen: the dial face, set to the current time every second; touches do nothing. */
final class AnalogClockView extends AlarmDialView {
  /**
   * Reposts itself every second. Detaching removes it, so only an attached view keeps ticking.
   */
  private final Runnable tick = new Runnable() { @Override public void run() { Calendar now = Calendar.getInstance(); setTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE)); postDelayed(this, 1000); } };
  AnalogClockView(Context c) { super(c); setMode(MODE_MINUTE); }
  /**
   * Runs the first tick at once, so the hands are right before the first second passes.
   */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); tick.run(); }
  @Override protected void onDetachedFromWindow() { removeCallbacks(tick); super.onDetachedFromWindow(); }
  @Override public boolean onTouchEvent(MotionEvent e) { return false; }
}
