/*
 * Robolectric tests of the account flow. They drive AuthActivity's login form, the token kept by
 * SecureAuthStore, and the start-up check of a stored token against a ServerStub listening on the
 * port of the api_base_url string. Tests that need the server start their own ServerStub, and
 * stop() shuts it down afterwards. The offline test starts none. Within one test the token carries
 * over from step to step, so the order of the submits decides what each one expects.
 */
package com.cyreno.alarm;

import static com.cyreno.alarm.TestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyreno.stub.ServerStub;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private ServerStub server;
  /**
   * Every assertion compares English labels and messages, so the language is fixed before each
   * test.
   */
  @Before public void english() { Prefs.setLanguage(app, "en"); }
  /**
   * server stays null in tests that never start one, so the guard keeps stop() from throwing.
   */
  @After public void stop() { if (server != null) server.stop(); }

  /** Fills the login form and presses the button; returns the form's message, or null once the screen closed. */
  private String submit(String email, String password, String button) throws Exception {
    Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get(); View form = auth.getWindow().getDecorView();
    // The form is found through its first EditText. Child 3 of that field's parent is used as the
    // password field and child 4 as the message line, so reordering the form's children breaks
    // this helper.
    EditText e = find(form, EditText.class, null); ViewGroup fields = (ViewGroup) e.getParent(); TextView message = (TextView) fields.getChildAt(4);
    e.setText(email); ((EditText) fields.getChildAt(3)).setText(password);
    // Polls for up to five seconds until the screen closes (success) or the message line gets text
    // (refusal).
    click(form, button); await(() -> auth.isFinishing() || message.length() > 0);
    return auth.isFinishing() ? null : message.getText().toString();
  }

  @Test public void createAccountLoginProfileAndLogout() throws Exception {
    server = server();
    // Opens the settings dialog, then picks the login entry inside it.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get(); click(main.getWindow().getDecorView(), "SETTINGS"); click(dialog(), "Login / Create account");
    assertEquals(AuthActivity.class.getName(), started(main).getComponent().getClassName());
    assertNull(submit("fajr@example.com", "secret1", "Create account")); assertFalse(SecureAuthStore.token(app).isEmpty());
    // Clearing the token makes the later successful login prove that it stores a new one.
    SecureAuthStore.clearToken(app);
    // A second registration with the same email is refused even with a different password.
    assertEquals("This email already has an account.", submit("fajr@example.com", "other", "Create account"));
    assertEquals("Wrong email or password.", submit("fajr@example.com", "wrong", "Login")); assertTrue(SecureAuthStore.token(app).isEmpty());
    assertNull(submit("fajr@example.com", "secret1", "Login"));
    Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get(); View shown = profile.getWindow().getDecorView();
    await(() -> texts(shown).contains("fajr@example.com")); assertTrue(texts(shown).containsAll(List.of("fajr@example.com", "Account status: offline_ready")));
    click(shown, "Logout"); assertTrue(SecureAuthStore.token(app).isEmpty()); assertTrue(profile.isFinishing());
  }

  @Test public void anEmptyFieldSendsNothing() throws Exception {
    // No server is started here, so this message must come from the form itself.
    assertEquals("Enter your email and password.", submit("", "secret1", "Login"));
  }

  @Test public void aStartWithARejectedTokenClearsItAndOpensLogin() throws Exception {
    // A token the server does not know, so the start-up check gets a rejection.
    server = server(); SecureAuthStore.setToken(app, "not-a-session");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    await(() -> SecureAuthStore.token(app).isEmpty());
    assertTrue(SecureAuthStore.token(app).isEmpty()); assertEquals("Please login again. Your alarm remains available offline.", ShadowToast.getTextOfLatestToast());
    assertEquals(AuthActivity.class.getName(), started(main).getComponent().getClassName());
  }

  @Test public void aStartOfflineKeepsTheTokenAndTheAlarmScreen() throws Exception {
    SecureAuthStore.setToken(app, "kept");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The condition never holds, so this spends the full five seconds letting any reply reach the
    // main thread before asserting that nothing changed.
    await(() -> false);
    assertEquals("kept", SecureAuthStore.token(app)); assertNull(started(main)); assertTrue(texts(main.getWindow().getDecorView()).contains("NEXT ALARM"));
  }
}
