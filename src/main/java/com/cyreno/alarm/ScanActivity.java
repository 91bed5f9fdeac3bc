/*
 * Checks the paired Wake-up Key by camera: onCreate loads OpenCV and picks the detector
 * dictionary, onResume and onPause open and close the camera through Reader, and each preview
 * frame's detected ids go to found. found accepts only the marker id saved in Prefs and, when a
 * production pack is loaded, also requires that pack's fingerprint for the marker to equal the
 * stored one, ignoring case. A match calls AlarmActivity.complete once and closes the screen.
 */
package com.cyreno.alarm;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

/**
 * Opened by the ringing screen: the camera looks for the saved marker, in the 4x4_1000 dictionary
 * or, for a production tag, in its cached pack, where the marker's fingerprint must match too.
 */
public class ScanActivity extends AppCompatActivity {
  /**
   * pack stays null for a plain 4x4 tag, which also turns off the fingerprint check in found.
   */
  private Reader reader; private SurfaceView preview; private ProductionKeyManager.Pack pack; private boolean done;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this);
    TextView title = Ui.text(this, I18n.t(this, "Scan room marker"), 27, Ui.TEXT); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    TextView status = Ui.text(this, I18n.t(this, "Scan the ArUco printed on your CyreNo acrylic tag"), 14, Ui.MUTED); root.addView(status);
    preview = new SurfaceView(this); root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    Button back = Ui.button(this, I18n.t(this, "Back to alarm")); root.addView(back); back.setOnClickListener(v -> finish());
    setContentView(root);
    try {
      // A failure here leaves reader null, so the camera never opens and the status line shows the
      // exception text.
      if (!OpenCVLoader.initLocal()) throw new Exception("OpenCV unavailable");
      // When loadPack gives null the predefined dictionary is used below and found skips the
      // fingerprint check.
      if (Prefs.productionTag(this)) pack = ProductionKeyManager.loadPack(this, Prefs.dictionaryPackPublicId(this));
      reader = new Reader(pack == null ? Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000) : ProductionKeyManager.dictionary(pack), this::found);
    } catch (Exception e) { status.setText(e.getMessage()); }
  }
  private void found(int[] ids) {
    for (int id : ids) {
      // Other markers in view are skipped, so a frame holding several markers still matches if one
      // of them is the saved id.
      if (done || id != Prefs.markerId(this)) continue;
      JSONObject marker = pack == null ? null : pack.marker(id);
      if (pack != null && (marker == null || !marker.optString("fingerprint").equalsIgnoreCase(Prefs.markerFingerprint(this)))) continue;
      // done is set before completing so later ids in this frame and later frames cannot complete
      // the alarm a second time.
      done = true; AlarmActivity.complete(this, "Camera Key scan"); finish();
    }
  }
  @Override protected void onResume() { super.onResume(); if (reader != null) reader.open(this, preview); }
  @Override protected void onPause() { if (reader != null) reader.close(); super.onPause(); }
  /**
   * After the permission dialog a grant opens the camera at once; a refusal leaves the preview
   * blank.
   */
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (reader != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) reader.open(this, preview); }

  interface Listener { void found(int[] ids); }
  /** Camera preview frames (NV21, the first width*height bytes are the grey image) through OpenCV's ArUco detector. */
  static final class Reader implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private final Listener listener; private ArucoDetector detector; private Camera camera; private SurfaceView view;
    Reader(Dictionary dictionary, Listener listener) { this.listener = listener; use(dictionary); }
    void use(Dictionary dictionary) { detector = new ArucoDetector(dictionary); }
    /** Asks for the CAMERA permission first; the activity opens again once it is granted. */
    void open(Activity a, SurfaceView preview) {
      // An open camera makes this a no-op, so a grant followed by onResume does not open the
      // camera twice.
      if (camera != null) return;
      // Returns at once; the camera opens later from onRequestPermissionsResult or the next
      // onResume.
      if (a.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { a.requestPermissions(new String[]{Manifest.permission.CAMERA}, 5); return; }
      // A busy or missing camera leaves camera null, so close later does nothing.
      try { camera = Camera.open(); } catch (RuntimeException e) { return; }
      // An already valid surface will not fire surfaceCreated again, so the preview is started by
      // hand; otherwise the holder callback starts it.
      camera.setPreviewCallback(this); view = preview; view.getHolder().addCallback(this); if (view.getHolder().getSurface() != null && view.getHolder().getSurface().isValid()) surfaceCreated(view.getHolder());
    }
    /**
     * Both callbacks are removed before release so no frame or surface event reaches a released
     * camera.
     */
    void close() { if (camera == null) return; view.getHolder().removeCallback(this); camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null; }
    @Override public void surfaceCreated(SurfaceHolder h) { try { camera.setPreviewDisplay(h); camera.startPreview(); } catch (Exception ignored) {} }
    @Override public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder h) {}
    @Override public void onPreviewFrame(byte[] data, Camera c) {
      // NV21 holds height rows of luminance and then height/2 rows of interleaved chroma, so a
      // 640x480 preview gives a single-channel Mat of 720 rows by 640 columns.
      Camera.Size s = c.getParameters().getPreviewSize(); Mat yuv = new Mat(s.height + s.height / 2, s.width, CvType.CV_8UC1), ids = new Mat(); List<Mat> corners = new ArrayList<>();
      // The submatrix shares yuv's memory, so only the luminance rows are searched, without a
      // copy.
      yuv.put(0, 0, data); Mat grey = yuv.submat(0, s.height, 0, s.width); detector.detectMarkers(grey, corners, ids);
      // ids is an N-by-1 int matrix; none found gives a zero-length array and skips the read.
      int[] found = new int[(int) ids.total()]; if (found.length > 0) ids.get(0, 0, found);
      // Each frame's native matrices are released here; the listener then gets the ids, which may
      // be empty.
      for (Mat m : corners) m.release(); grey.release(); yuv.release(); ids.release(); listener.found(found);
    }
  }
}
