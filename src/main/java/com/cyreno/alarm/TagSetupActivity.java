/*
 * Pairs the key in steps that share markerId, marker, pack, resolved and tagReference. The camera
 * Reader starts with the predefined 4x4_1000 dictionary; found keeps the first marker id and shows
 * Skip NFC, and an NFC tap or Skip then calls save with the tag's hex UID or "". For a production
 * key, resolve posts the typed reference, fetches the pack it names, has ProductionKeyManager
 * verify and cache it, switches the reader to the pack's dictionary and clears any earlier scan.
 * save stores the plain tag, or the production tag with its entitlement, then returns RESULT_OK.
 */
package com.cyreno.alarm;

import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.objdetect.Objdetect;

/**
 * Pairs the Wake-up Key: a camera scan of its marker, then an optional NFC tap. Signed in, a
 * production key's reference first fetches its custom pack, which is verified and cached.
 */
public class TagSetupActivity extends AppCompatActivity {
  private ScanActivity.Reader reader; private SurfaceView preview; private TextView status; private Button skip; private EditText reference;
  /**
   * markerId -1 means no marker scanned yet; marker is the pack's entry for the scanned id and is
   * set only while a pack is loaded.
   */
  private int markerId = -1; private JSONObject marker, resolved; private ProductionKeyManager.Pack pack; private String tagReference;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this);
    TextView title = Ui.text(this, I18n.t(this, "CyreNo acrylic tag"), 27, Ui.TEXT); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    status = Ui.text(this, I18n.t(this, "Scan the ArUco printed on your CyreNo acrylic tag"), 14, Ui.MUTED); root.addView(status);
    preview = new SurfaceView(this); root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    // The production option appears only with a stored session token, since both requests in
    // resolve send it.
    if (!SecureAuthStore.token(this).isEmpty()) {
      reference = new EditText(this); reference.setSingleLine(true); reference.setHint(I18n.t(this, "Production key reference")); root.addView(reference);
      Button production = Ui.button(this, I18n.t(this, "Use production key")); root.addView(production); production.setOnClickListener(v -> resolve());
    }
    // Hidden until a marker is scanned, so this button cannot save while markerId is still -1.
    skip = Ui.button(this, I18n.t(this, "Skip NFC")); skip.setVisibility(View.GONE); root.addView(skip); skip.setOnClickListener(v -> save(""));
    Button cancel = Ui.button(this, I18n.t(this, "Cancel")); root.addView(cancel); cancel.setOnClickListener(v -> finish());
    setContentView(root);
    // Without OpenCV, reader stays null and no camera preview starts.
    if (OpenCVLoader.initLocal()) reader = new ScanActivity.Reader(Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_1000), this::found);
    else status.setText("OpenCV unavailable");
  }
  /** The first marker seen becomes the key's marker; in a production pack it must be one of the pack's. */
  private void found(int[] ids) {
    // Once a marker is held, later frames are ignored; empty frames do nothing.
    if (markerId >= 0 || ids.length == 0) return;
    // An id missing from the pack is skipped and scanning goes on; for a hit, marker keeps that
    // id's JSON entry for save, so seeing id 17 in a pack that lists 17 stores its entry and sets
    // markerId to 17.
    if (pack != null && (marker = pack.marker(ids[0])) == null) return;
    markerId = ids[0]; status.setText(I18n.t(this, "Tap the same tag on the phone to pair NFC.")); skip.setVisibility(View.VISIBLE);
  }
  /**
   * A tap before the scan only shows a toast; after it, the tag's id bytes become a hex string
   * through MainActivity.hex and are stored as the UID.
   */
  private void onTag(Tag tag) { if (markerId < 0) Toast.makeText(this, I18n.t(this, "Scan ArUco first"), Toast.LENGTH_SHORT).show(); else save(MainActivity.hex(tag.getId())); }
  private void save(String uid) {
    // A plain key stores a label built from its id, so marker 42 gives "4X4-42".
    if (pack == null) Prefs.saveTag(this, markerId, uid, "4X4-" + markerId);
    else try {
      Prefs.saveProductionTag(this, markerId, marker.optString("fingerprint"), uid, marker.optString("tag_serial"), pack.publicId, pack.version, pack.checksum);
      // The entitlement token goes to SecureAuthStore's own file, while the marker and pack
      // details above go to Prefs.
      SecureAuthStore.setProductionEntitlement(this, new JSONObject().put("tag_reference", tagReference).put("entitlement_token", resolved.optString("entitlement_token")).toString());
      // allowed_method falls back to "both" and the device counts to 0 when the resolve reply
      // lacks them.
      Prefs.saveEntitlement(this, tagReference, resolved.optString("allowed_method", "both"), resolved.optInt("device_limit"), resolved.optInt("devices_used"));
    } catch (Exception e) { status.setText(e.getMessage()); return; }
    // Reached only when saving succeeded; a failure above returns with its message in the status
    // line and the screen still open.
    setResult(RESULT_OK); finish();
  }
  /** Resolves the reference, then fetches the pack and scans with it once verifyAndCache accepts it; nothing is saved before the scan. */
  private void resolve() {
    String ref = reference.getText().toString().trim();
    if (ref.isEmpty()) { status.setText(I18n.t(this, "Enter the reference printed with your key.")); return; }
    try {
      // The reference must be resolved first, because only its reply names the pack through
      // dictionary_pack.public_id.
      AuthApi.post(this, "/wake-up-keys/production/resolve", new JSONObject().put("tag_reference", ref), true, r -> {
        if (!r.ok()) { status.setText(I18n.t(this, r.code == 0 ? "Cannot reach the CyreNo server." : r.body.optString("error", "This key reference was not accepted."))); return; }
        JSONObject identity = r.body.optJSONObject("dictionary_pack");
        // Without dictionary_pack in the reply the path ends in an empty id.
        AuthApi.get(this, "/wake-up-keys/production/packs/" + (identity == null ? "" : identity.optString("public_id")), true, p -> {
          try {
            if (!p.ok()) throw new Exception(I18n.t(this, "Camera Key pack unavailable."));
            ProductionKeyManager.Pack verified = ProductionKeyManager.verifyAndCache(this, p.body, r.body);
            // The dictionary changes only after verification succeeds; markerId goes back to -1
            // and Skip hides, so a marker found with the predefined dictionary cannot be saved
            // against this pack.
            reader.use(ProductionKeyManager.dictionary(verified)); pack = verified; resolved = r.body; tagReference = ref; markerId = -1; skip.setVisibility(View.GONE);
            status.setText(I18n.t(this, "Scan the marker printed on your production key"));
          } catch (Exception e) { status.setText(e.getMessage()); }
        });
      });
    } catch (Exception ignored) {}
  }
  @Override protected void onResume() {
    super.onResume(); if (reader != null) reader.open(this, preview);
    // The tag callback is moved to the UI thread before onTag touches views.
    NfcAdapter a = NfcAdapter.getDefaultAdapter(this); if (a != null) a.enableReaderMode(this, tag -> runOnUiThread(() -> onTag(tag)), NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V, null);
  }
  /**
   * The camera and NFC reader mode are both stopped here and started again in onResume, so neither
   * stays active while the screen is in the background.
   */
  @Override protected void onPause() { if (reader != null) reader.close(); NfcAdapter a = NfcAdapter.getDefaultAdapter(this); if (a != null) a.disableReaderMode(this); super.onPause(); }
  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) { super.onRequestPermissionsResult(request, permissions, results); if (reader != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) reader.open(this, preview); }
}
