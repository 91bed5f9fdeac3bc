/*
 * Robolectric tests of production keys. A reference typed into TagSetupActivity is resolved
 * through the ServerStub into a marker pack, which is checked, cached under files/aruco-packs, and
 * then used to pair and later scan a marker. signedIn() registers an account so that requests
 * carry a token. It then builds a pack whose fingerprints and checksum come from
 * ProductionKeyManager's own methods, so the client accepts it unless a test changes it. Other
 * tests cover an unknown reference, a pack changed after its checksum, a changed cache file, and
 * the entitlement check at start-up.
 */
package com.cyreno.alarm;

import static com.cyreno.alarm.TestSupport.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.cyreno.stub.ServerStub;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductionKeyTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The cache file is named after the pack's public_id, "pack-7".
   */
  private final File cache = new File(app.getFilesDir(), "aruco-packs/pack-7.json");
  private ServerStub server;
  private JSONObject pack;

  /** Signs in through the stand-in and builds a pack of three 5x5 markers, with the fingerprints and checksum ProductionKeyManager computes. */
  @Before public void signedIn() throws Exception {
    Prefs.setLanguage(app, "en"); shadowOf(app).grantPermissions(Manifest.permission.CAMERA); assertTrue(OpenCVLoader.initLocal());
    server = server();
    // The reply comes back on the main thread, so the token appears only after await has idled the
    // looper.
    AuthApi.post(app, "/auth/register", new JSONObject().put("email", "key@example.com").put("password", "pw"), false, r -> SecureAuthStore.setToken(app, r.body.optString("token")));
    await(() -> !SecureAuthStore.token(app).isEmpty());
    // Real 5x5 marker patterns are used so that a dictionary rebuilt from the pack's bits can draw
    // markers that OpenCV detects.
    Dictionary source = Objdetect.getPredefinedDictionary(Objdetect.DICT_5X5_50); JSONArray markers = new JSONArray();
    for (int i = 0; i < 3; i++) {
      // Row i of the byte list is unpacked into a 5x5 grid, and its cells are read row by row into
      // 25 '0'/'1' characters.
      Mat grid = Dictionary.getBitsFromByteList(source.get_bytesList().row(i), 5); StringBuilder bits = new StringBuilder();
      for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++) bits.append(grid.get(y, x)[0] > 0 ? '1' : '0');
      // Marker i gets the serial "CYR-" + i, and its fingerprint is computed with the client's own
      // function.
      markers.put(new JSONObject().put("marker_id", i).put("tag_serial", "CYR-" + i).put("bits", bits).put("fingerprint", ProductionKeyManager.fingerprint(bits.toString(), 5)));
    }
    pack = new JSONObject().put("schema", ProductionKeyManager.SCHEMA).put("public_id", "pack-7").put("name", "Test pack").put("version", "2").put("marker_size", 5)
        .put("minimum_hamming_distance", 3).put("markers", markers).put("files_sha256", new JSONObject()).put("signature", "signed-pack-7");
    // canonicalChecksum is private and is called by reflection. It runs last, over the finished
    // pack, so changing a field afterwards (such as the name) makes the check fail.
    Method checksum = ProductionKeyManager.class.getDeclaredMethod("canonicalChecksum", JSONObject.class); checksum.setAccessible(true);
    pack.put("checksum_sha256", checksum.invoke(null, pack));
  }
  /**
   * signedIn() always starts the server, so no null check is needed here.
   */
  @After public void stop() { server.stop(); }

  /** Enters the reference in the key setup and waits for its answer; returns the setup screen. */
  private Activity resolve(String reference) throws Exception {
    Activity setup = Robolectric.buildActivity(TagSetupActivity.class).setup().get(); View screen = setup.getWindow().getDecorView();
    // Text 1 is the status line. Its value before the click is kept so await can wait for any
    // change.
    find(screen, EditText.class, null).setText(reference); String before = texts(screen).get(1);
    click(screen, "Use production key"); await(() -> !texts(screen).get(1).equals(before));
    return setup;
  }
  private void pair() throws Exception {
    // Registers the reference with the pack; the final 2 is the device limit, as the later
    // assertion on wakeKeyDeviceLimit shows.
    server.addProductionKey("CYR-KEY-1", pack, "both", 2);
    // Scans marker 1 drawn from the pack's own dictionary, then skips NFC.
    Activity setup = resolve("CYR-KEY-1"); show(setup, frame(ProductionKeyManager.dictionary(new ProductionKeyManager.Pack(pack)), 1)); click(setup.getWindow().getDecorView(), "Skip NFC");
  }

  @Test public void referencesTheServerDoesNotKnowAreRefused() throws Exception {
    // An empty reference is refused before any request is made.
    assertEquals("Enter the reference printed with your key.", texts(resolve("").getWindow().getDecorView()).get(1));
    assertEquals("This key reference is not known.", texts(resolve("CYR-BOUGHT-ELSEWHERE").getWindow().getDecorView()).get(1));
    // A refused reference leaves the tag settings unchanged and writes no cache file.
    assertFalse(Prefs.productionTag(app)); assertFalse(Prefs.tagConfigured(app)); assertFalse(cache.exists());
  }

  @Test public void aPackThatFailsItsChecksumIsRefused() throws Exception {
    // pack.put changes the name after the checksum was taken, so the checksum no longer matches.
    server.addProductionKey("CYR-KEY-2", pack.put("name", "Changed after signing"), "both", 2);
    assertEquals("Camera Key pack checksum failed.", texts(resolve("CYR-KEY-2").getWindow().getDecorView()).get(1));
    assertFalse(Prefs.productionTag(app)); assertFalse(cache.exists());
  }

  @Test public void pairingAProductionKeySavesItsMarkerPackAndEntitlement() throws Exception {
    pair();
    // Pairing with marker 1 saves the serial "CYR-1" and writes the cache file.
    assertTrue(Prefs.productionTag(app)); assertEquals(1, Prefs.markerId(app)); assertEquals("CYR-1", Prefs.tagSerial(app)); assertTrue(cache.exists());
    assertEquals(pack.getJSONArray("markers").getJSONObject(1).getString("fingerprint"), Prefs.markerFingerprint(app));
    assertEquals("pack-7", Prefs.dictionaryPackPublicId(app)); assertEquals(pack.getString("checksum_sha256"), Prefs.dictionaryPackChecksum(app));
    // The saved entitlement is JSON whose token is 64 characters long.
    assertEquals(64, new JSONObject(SecureAuthStore.productionEntitlement(app)).getString("entitlement_token").length());
    // One of the reference's two device slots is now in use.
    assertEquals("CYR-KEY-1", Prefs.wakeKeyPublicId(app)); assertEquals(2, Prefs.wakeKeyDeviceLimit(app)); assertEquals(1, Prefs.wakeKeyDevicesUsed(app));
  }

  @Test public void onlyThePairedProductionMarkerTurnsTheAlarmOff() throws Exception {
    pair(); Prefs.get(app).edit().putBoolean("alarm_ringing", true).apply();
    Activity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
    // Marker id 1 from the 4x4 dictionary has other bits than the pack's marker 1, so it is not
    // accepted.
    show(scan, frame(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000), 1)); assertFalse(scan.isFinishing());
    show(scan, frame(ProductionKeyManager.dictionary(new ProductionKeyManager.Pack(pack)), 1)); assertTrue(scan.isFinishing());
    assertEquals(CompletionActivity.class.getName(), started(scan).getComponent().getClassName()); assertFalse(Prefs.get(app).getBoolean("alarm_ringing", true));
  }

  @Test public void aCachedPackAlteredOnDiskIsRefusedByTheScan() throws Exception {
    // Changing the pack name in the cached file breaks its checksum, which the scan screen
    // reports.
    pair(); Files.writeString(cache.toPath(), Files.readString(cache.toPath()).replace("Test pack", "Other pack"));
    assertTrue(texts(Robolectric.buildActivity(ScanActivity.class).setup().get().getWindow().getDecorView()).contains("Stored Camera Key pack is damaged."));
  }

  @Test public void theStartVerifiesTheEntitlementAndTheRuntimeSelfTestPasses() throws Exception {
    pair();
    Robolectric.buildActivity(MainActivity.class).setup();
    // The start sets both the verified status and the runtime self-test flag, and the test waits
    // for both.
    await(() -> "verified".equals(Prefs.productionAccountStatus(app)) && Prefs.get(app).getBoolean("customPackRuntimeHealthy", false));
    assertEquals("verified", Prefs.productionAccountStatus(app)); assertTrue(Prefs.get(app).getBoolean("customPackRuntimeHealthy", false));
    View profile = Robolectric.buildActivity(ProfileActivity.class).setup().get().getWindow().getDecorView();
    assertTrue(texts(profile).containsAll(java.util.List.of("CYR-KEY-1", "Account status: verified")));
    // A day later the stand-in has re-keyed the reference, so it no longer knows the stored token.
    server.addProductionKey("CYR-KEY-1", pack, "both", 2); Prefs.setProductionVerifyAttemptAt(app, System.currentTimeMillis() - 86_400_001L);
    Robolectric.buildActivity(MainActivity.class).setup();
    // The re-keyed server rejects the stored entitlement, and the status becomes
    // account_attention.
    await(() -> "account_attention".equals(Prefs.productionAccountStatus(app))); assertEquals("account_attention", Prefs.productionAccountStatus(app));
  }
}
