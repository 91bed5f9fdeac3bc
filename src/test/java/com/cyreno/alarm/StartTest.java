/*
 * Robolectric tests of the app's start, drawn with native graphics on a 400x860dp screen. start()
 * launches the activity the package manager names as launcher, gives it a second of looper time,
 * and builds MainActivity from the Intent it started. One test checks the home screen's texts and
 * saves a screenshot; the other picks Hindi in the first-run dialog.
 */
package com.cyreno.alarm;

import static com.cyreno.alarm.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start: the launcher activity opens MainActivity, whose home screen is written to target/home.png. */
@RunWith(RobolectricTestRunner.class) @GraphicsMode(GraphicsMode.Mode.NATIVE) @Config(qualifiers = "w400dp-h860dp")
public class StartTest {
  static MainActivity start() throws Exception {
    // The launcher is looked up from the package rather than named, so the test follows whatever
    // activity the manifest declares.
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cyreno.alarm");
    Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
    // Runs the tasks posted within the first second, after which the launcher activity has started
    // MainActivity.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(splash).getNextStartedActivity();
    // The launcher activity closes itself once it has handed over.
    assertTrue(splash.isFinishing());
    return Robolectric.buildActivity(MainActivity.class, next).setup().get();
  }

  @Test public void startReachesTheHomeScreen() throws Exception {
    View home = start().getWindow().getDecorView();
    assertTrue(texts(home).containsAll(List.of("ALARM", "RECORDS", "SETTINGS", "--:--", "No alarm scheduled", "Connect Wake-up Key")));
    // Native graphics mode makes draw() produce real pixels; the PNG is written to target/
    // relative to the working directory.
    Bitmap shot = Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888); home.draw(new Canvas(shot));
    try (FileOutputStream out = new FileOutputStream("target/home.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
  }

  @Test public void firstRunLanguageChoiceOpensKeySetupAndTranslatesTheTabs() throws Exception {
    MainActivity main = start();
    // The first-run language dialog shows after another second of looper time.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    click(dialog(), "हिन्दी");
    // Choosing a language opens key setup.
    assertEquals(TagSetupActivity.class.getName(), started(main).getComponent().getClassName());
    // A newly built MainActivity shows its tab labels in Hindi.
    assertTrue(texts(Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView()).containsAll(List.of("अलार्म", "रिकॉर्ड्स", "सेटिंग्स")));
  }
}
