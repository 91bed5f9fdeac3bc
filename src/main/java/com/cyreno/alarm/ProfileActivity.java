/*
 * Shows the account email, filled in later from an authenticated /auth/me request, above a card of
 * the paired key's details read at once from Prefs. Logout removes the session token and closes
 * the screen.
 */
package com.cyreno.alarm;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/** The signed-in account (from /auth/me), the Wake-up Key entitlement that Prefs holds, and Logout. */
public class ProfileActivity extends AppCompatActivity {
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this);
    TextView title = Ui.text(this, I18n.t(this, "Profile & devices"), 27, Ui.TEXT); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    // Placeholder until the reply replaces it with the email, "Offline" for code 0, or a login
    // prompt for any other failure such as a rejected token.
    TextView email = Ui.text(this, "…", 17, Ui.TEXT); root.addView(email);
    AuthApi.get(this, "/auth/me", true, r -> email.setText(r.ok() ? r.body.optString("email") : I18n.t(this, r.code == 0 ? "Offline" : "Please login again.")));
    LinearLayout key = Ui.card(this); root.addView(key);
    key.addView(Ui.text(this, I18n.t(this, "WAKE-UP KEY"), 11, Ui.GOLD));
    key.addView(Ui.text(this, Prefs.wakeKeyPublicId(this).isEmpty() ? I18n.t(this, "No production key paired") : Prefs.wakeKeyPublicId(this), 16, Ui.TEXT));
    key.addView(Ui.text(this, I18n.t(this, "Devices") + ": " + Prefs.wakeKeyDevicesUsed(this) + " / " + Prefs.wakeKeyDeviceLimit(this), 14, Ui.MUTED));
    key.addView(Ui.text(this, I18n.t(this, "Account status") + ": " + Prefs.productionAccountStatus(this), 14, Ui.MUTED));
    // Only the token is removed; the key pairing and entitlement details kept in Prefs, and the
    // production entitlement, stay stored.
    Button logout = Ui.button(this, I18n.t(this, "Logout")); root.addView(logout); logout.setOnClickListener(v -> { SecureAuthStore.clearToken(this); finish(); });
    setContentView(root);
  }
}
