package org.opencv.android;

/**
 * Stand-in for OpenCV's Android loader, whose Android natives cannot load on this host: initLocal()
 * loads the desktop natives that org.openpnp:opencv ships (x86_64 and Arm) and says whether that
 * worked.
 */
public class OpenCVLoader {
  private static boolean loaded;
  public static synchronized boolean initLocal() {
    // Unlike OpenCV, which calls System.loadLibrary, this loads through nu.pattern.
    if (!loaded) try { nu.pattern.OpenCV.loadLocally(); loaded = true; } catch (Throwable e) { return false; }
    return true;
  }
}
