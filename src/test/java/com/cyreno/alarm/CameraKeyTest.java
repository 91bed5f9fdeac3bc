/*
 * Robolectric tests of the camera key. TagSetupActivity pairs an ArUco marker from OpenCV's 4x4
 * dictionary and then, optionally, an NFC tag. A ringing alarm stops only when ScanActivity sees
 * the saved marker. Frames are drawn with OpenCV and handed to the activity's camera through
 * TestSupport.show, and NFC taps go through the shadow adapter. Each test starts with camera
 * permission granted, NFC present and OpenCV loaded.
 */
package com.cyreno.alarm;

import static com.cyreno.alarm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraKeyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Made in camera() rather than here, because the dictionary can only be built after OpenCV is
   * loaded.
   */
  private Dictionary aruco;
  @Before public void camera() {
    Prefs.setLanguage(app, "en"); shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    assertTrue(OpenCVLoader.initLocal()); aruco = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000);
  }
  /**
   * Dispatches a mock tag with these ID bytes and runs the main looper so the activity handles it.
   */
  private static void tap(byte... id) { shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).dispatchTagDiscovered(Tag.createMockTag(id, new int[0], new Bundle[0], 0)); idle(); }

  @Test public void setupSavesTheScannedMarkerAndTheTappedTag() throws Exception {
    Activity setup = Robolectric.buildActivity(TagSetupActivity.class).setup().get();
    // Before any marker is scanned, a tag tap is refused.
    tap((byte) 4); assertEquals("Scan ArUco first", ShadowToast.getTextOfLatestToast());
    // Id -1 gives a plain white frame; with no marker the NFC prompt does not appear.
    show(setup, frame(aruco, -1)); assertFalse(texts(setup.getWindow().getDecorView()).contains("Tap the same tag on the phone to pair NFC."));
    show(setup, frame(aruco, 7)); assertTrue(texts(setup.getWindow().getDecorView()).contains("Tap the same tag on the phone to pair NFC."));
    // Seeing the marker alone does not finish setup while the NFC step is pending.
    assertFalse(Prefs.tagConfigured(app));
    tap((byte) 4, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3);
    // The tag's bytes are saved as the hex string "04A1B2C3" next to marker 7, and setup returns
    // RESULT_OK.
    assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode()); assertEquals(7, Prefs.markerId(app)); assertEquals("04A1B2C3", Prefs.nfcId(app));
    assertTrue(texts(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView()).contains("Wake-up Key ready"));
  }

  @Test public void nfcCanBeSkipped() throws Exception {
    Activity setup = Robolectric.buildActivity(TagSetupActivity.class).setup().get();
    show(setup, frame(aruco, 3)); click(setup.getWindow().getDecorView(), "Skip NFC");
    // Skipping NFC finishes setup with the marker alone and an empty NFC ID.
    assertTrue(Prefs.tagConfigured(app)); assertEquals(3, Prefs.markerId(app)); assertEquals("", Prefs.nfcId(app));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); click(main.getWindow().getDecorView(), "SETTINGS");
    assertTrue(texts(dialog()).contains("Camera Key ready · NFC optional"));
  }

  @Test public void onlyTheSavedMarkerTurnsTheAlarmOff() throws Exception {
    // Sets alarm_ringing directly so the ringing screen opens without firing an alarm.
    Prefs.saveTag(app, 7, "", "4X4-7"); Prefs.get(app).edit().putBoolean("alarm_ringing", true).apply();
    AlarmActivity ringing = Robolectric.buildActivity(AlarmActivity.class).setup().get();
    click(ringing.getWindow().getDecorView(), "TURN OFF");
    // TURN OFF starts ScanActivity, which is built here from that Intent.
    Activity scan = Robolectric.buildActivity(ScanActivity.class, started(ringing)).setup().get();
    // A different marker (8) leaves the screen open and the alarm ringing.
    show(scan, frame(aruco, 8)); assertFalse(scan.isFinishing()); assertTrue(Prefs.get(app).getBoolean("alarm_ringing", false));
    show(scan, frame(aruco, 7)); assertTrue(scan.isFinishing()); assertFalse(Prefs.get(app).getBoolean("alarm_ringing", true));
    // The saved marker ends the alarm, opens the completion screen and makes the streak 1.
    assertEquals(CompletionActivity.class.getName(), started(scan).getComponent().getClassName()); assertEquals(1, Prefs.streak(app));
  }
}
