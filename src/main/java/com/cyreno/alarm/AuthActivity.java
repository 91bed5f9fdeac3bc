/*
 * Signs a user in or creates an account: both buttons post the same email and password JSON to
 * different server paths through AuthApi. A 2xx reply with a non-empty token stores it with
 * SecureAuthStore and closes the screen; any other reply is shown in the red message line.
 */
package com.cyreno.alarm;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Login or account creation with email and password; success keeps the token and closes. */
public class AuthActivity extends AppCompatActivity {
  private EditText email, password; private TextView message;
  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    LinearLayout root = Ui.root(this);
    TextView title = Ui.text(this, I18n.t(this, "CyreNo account"), 27, Ui.TEXT); title.setTypeface(null, Typeface.BOLD); root.addView(title);
    root.addView(Ui.text(this, I18n.t(this, "Your alarm keeps working when you are logged out or offline."), 13, Ui.MUTED));
    email = new EditText(this); email.setHint(I18n.t(this, "Email")); email.setSingleLine(true); email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); root.addView(email);
    password = new EditText(this); password.setHint(I18n.t(this, "Password")); password.setSingleLine(true); password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); root.addView(password);
    // Starts empty; send fills it with a validation, network or server error.
    message = Ui.text(this, "", 14, 0xffe06c75); root.addView(message);
    Button login = Ui.button(this, I18n.t(this, "Login")); root.addView(login); login.setOnClickListener(v -> send("/auth/login"));
    Button create = Ui.button(this, I18n.t(this, "Create account")); root.addView(create); create.setOnClickListener(v -> send("/auth/register"));
    setContentView(root);
  }
  /**
   * Path is "/auth/login" or "/auth/register"; no bearer header is sent because the user has no
   * token yet.
   */
  private void send(String path) {
    // The email is trimmed but the password is sent exactly as typed, so leading or trailing
    // spaces stay part of it.
    String e = email.getText().toString().trim(), p = password.getText().toString();
    if (e.isEmpty() || p.isEmpty()) { message.setText(I18n.t(this, "Enter your email and password.")); return; }
    try {
      AuthApi.post(this, path, new JSONObject().put("email", e).put("password", p), false, r -> {
        // A 2xx code alone is not enough: a body without "token" falls to the error branch, and
        // code 0 means the server was never reached.
        if (r.ok() && !r.body.optString("token").isEmpty()) { SecureAuthStore.setToken(this, r.body.optString("token")); finish(); }
        else message.setText(I18n.t(this, r.code == 0 ? "Cannot reach the CyreNo server." : r.body.optString("error", "Request failed.")));
      });
    } catch (Exception ignored) {}
  }
}
