package com.cyreno.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.objdetect.Dictionary;
import org.robolectric.shadows.ShadowDialog;

/** Helpers the tests share: the texts a screen shows, clicks by text, and camera frames holding a marker. */
final class TestSupport {
  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static List<String> texts(View v) {
    List<String> out = new ArrayList<>();
    // Only VISIBLE TextViews, buttons included, are listed, in depth-first layout order, so
    // index-based reads depend on that order.
    if (v instanceof TextView && v.getVisibility() == View.VISIBLE) out.add(((TextView) v).getText().toString());
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
    return out;
  }
  static <T extends View> T find(View v, Class<T> type, String text) {
    // The first match depth-first wins, and text matches as a substring.
    if (type.isInstance(v) && (text == null || v instanceof TextView && ((TextView) v).getText().toString().contains(text))) return type.cast(v);
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T t = find(((ViewGroup) v).getChildAt(i), type, text); if (t != null) return t; }
    return null;
  }
  /** Clicks the nearest clickable view around the text, as a finger on it would. */
  static void click(View root, String text) { View v = find(root, TextView.class, text); while (!v.isClickable()) v = (View) v.getParent(); v.performClick(); idle(); }
  /** The next activity started by a component name, past system intents such as the permission request. */
  static Intent started(android.app.Activity a) { for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) if (i.getComponent() != null) return i; return null; }
  /**
   * Null when no dialog was shown or the latest one is no longer showing.
   */
  static View dialog() { Dialog d = ShadowDialog.getLatestDialog(); return d == null || !d.isShowing() ? null : d.getWindow().getDecorView(); }
  /** Lets replies from the server stand-in reach the main thread until the condition holds, for five seconds at most. */
  static void await(java.util.function.BooleanSupplier done) throws InterruptedException { for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end;) { Thread.sleep(20); idle(); } }
  /**
   * The port comes from api_base_url, so the app's requests reach this ServerStub.
   */
  static com.cyreno.stub.ServerStub server() throws java.io.IOException { return com.cyreno.stub.ServerStub.start(android.net.Uri.parse(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort()); }
  /** Hands a preview frame to the camera that the activity's marker reader opened. */
  static void show(android.app.Activity a, byte[] frame) throws Exception {
    // Works for any activity with a field named "reader" holding a ScanActivity.Reader.
    java.lang.reflect.Field r = a.getClass().getDeclaredField("reader"), c = ScanActivity.Reader.class.getDeclaredField("camera"); r.setAccessible(true); c.setAccessible(true);
    shadowOf((android.hardware.Camera) c.get(r.get(a))).invokePreviewCallback(frame); idle();
  }
  /** A 640x480 NV21 preview frame: the marker, with a white quiet zone, on a white background. */
  static byte[] frame(Dictionary dictionary, int id) {
    Mat grey = new Mat(480, 640, CvType.CV_8UC1, new org.opencv.core.Scalar(255)), marker = new Mat();
    // A 200 px marker at (220, 140) is centred: (640-200)/2 = 220 and (480-200)/2 = 140.
    if (id >= 0) { dictionary.generateImageMarker(id, 200, marker, 1); marker.copyTo(grey.submat(new Rect(220, 140, 200, 200))); }
    // NV21 is the 307,200-byte Y plane followed by 153,600 bytes of interleaved chroma. A chroma
    // value of 128 keeps the image grey.
    byte[] nv21 = new byte[640 * 480 * 3 / 2], y = new byte[640 * 480]; grey.get(0, 0, y); System.arraycopy(y, 0, nv21, 0, y.length); java.util.Arrays.fill(nv21, y.length, nv21.length, (byte) 128);
    return nv21;
  }
}
