/*
 * Builds the app's views in code: root resets the palette fields from Prefs.darkMode and sets
 * padding and text direction, then text, button and card take their colours from those static
 * fields when created. Views built earlier keep the colours they were given, as nothing reapplies
 * them. Sizes are converted with the context's density through dp, except in round, which uses the
 * system density.
 */
package com.cyreno.alarm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shared palette and view helpers. The palette is read again from Prefs.darkMode each time a screen
 * builds its root, so the Dark appearance switch takes effect on the next render.
 */
final class Ui {
  /**
   * ACCENT is the one colour palette never changes; the rest hold the light values from the static
   * block until root first runs.
   */
  static int ACCENT = 0xffe89b35, BG, CARD, GOLD, LINE, MUTED, PRIMARY, SOFT, TEXT;
  static { palette(false); }
  private static void palette(boolean dark) {
    BG = dark ? 0xff0b1a2e : 0xfff7f3ea; CARD = dark ? 0xff13263f : 0xffffffff; TEXT = dark ? 0xfff3ede0 : 0xff14253d; MUTED = dark ? 0xff9fb0c6 : 0xff66758a;
    SOFT = dark ? 0xff1c3352 : 0xfff1ead9; LINE = dark ? 0xff2a4566 : 0xffe4d8bf; GOLD = dark ? 0xffe8b85a : 0xffc48a2c; PRIMARY = dark ? 0xffd4953a : 0xff123a6b;
  }
  /**
   * Converts dp to whole pixels, so 20 dp at density 2.75 gives 55 px.
   */
  static int dp(Context c, float v) { return Math.round(v * c.getResources().getDisplayMetrics().density); }
  static LinearLayout root(Context c) {
    // Runs before the other helpers on a screen, since text, button and card read the fields set
    // here.
    palette(Prefs.darkMode(c));
    LinearLayout r = new LinearLayout(c); r.setOrientation(LinearLayout.VERTICAL); r.setBackgroundColor(BG); r.setPadding(dp(c,20),dp(c,22),dp(c,20),dp(c,22)); I18n.applyDirection(r, c); return r;
  }
  static TextView text(Context c, String value, int sp, int color) {
    // The Urdu typeface replaces the default only when the text contains Urdu script; the size is
    // in sp, as setTextSize takes it.
    TextView t = new TextView(c); t.setText(value); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0,dp(c,4),0,dp(c,4)); if (I18n.urduScript(value)) t.setTypeface(urduTypeface(c)); return t;
  }
  /** Filled primary button; a disabled one turns grey so the two states read apart. */
  static Button button(Context c, String value) {
    Button b = new Button(c); b.setText(value); b.setAllCaps(false); b.setTypeface(null, Typeface.BOLD); b.setElevation(dp(c,3));
    // A StateListDrawable uses the first entry that matches, so the disabled entry must come
    // before the empty catch-all; in the other order disabled buttons would look enabled.
    StateListDrawable bg = new StateListDrawable(); bg.addState(new int[]{-android.R.attr.state_enabled}, round(LINE, 28)); bg.addState(new int[0], round(GOLD, 28)); b.setBackground(bg);
    // Text colour follows the same order: muted when disabled, white otherwise.
    b.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{MUTED, 0xffffffff}));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(c,54)); p.setMargins(0,dp(c,6),0,dp(c,6)); b.setLayoutParams(p); return b;
  }
  static LinearLayout card(Context c) {
    // Filled with CARD and outlined 1 dp in LINE with 24 dp corners.
    LinearLayout l = new LinearLayout(c); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(dp(c,18),dp(c,16),dp(c,18),dp(c,16)); l.setBackground(outlined(CARD, 24, LINE, 1, c));
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.setMargins(0,dp(c,8),0,dp(c,8)); l.setLayoutParams(p); return l;
  }
  /** Radius in dp of the system density, since callers pass no context. */
  static GradientDrawable round(int color, int radius) {
    // A radius of 28 at system density 3 gives 84 px corners.
    GradientDrawable g = new GradientDrawable(); g.setColor(color); g.setCornerRadius(radius * Resources.getSystem().getDisplayMetrics().density); return g;
  }
  /**
   * The corner radius uses the system density while the stroke width uses the context's.
   */
  static Drawable outlined(int fill, int radius, int stroke, int width, Context c) { GradientDrawable g = round(fill, radius); g.setStroke(dp(c,width), stroke); return g; }
  static Drawable luxurySurface(Context c) {
    // Shades from CARD at the top to SOFT at the bottom, as the palette stands when called, so
    // call it after root.
    GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{CARD, SOFT}); g.setCornerRadius(dp(c,26)); g.setStroke(dp(c,1), LINE); return g;
  }
  /**
   * Returns the platform sans-serif family for any context.
   */
  static Typeface urduTypeface(Context c) { return Typeface.create("sans-serif", Typeface.NORMAL); }
}
