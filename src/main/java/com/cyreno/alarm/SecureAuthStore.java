package com.cyreno.alarm;

import android.content.Context;
import android.content.SharedPreferences;

/** The session token and the production key entitlement, in a private preferences file of their own. */
final class SecureAuthStore {
  /**
   * This file is kept apart from Prefs' file. An empty token means signed out.
   */
  private static SharedPreferences get(Context c) { return c.getSharedPreferences("cyreno_auth", Context.MODE_PRIVATE); }
  static String token(Context c) { return get(c).getString("token", ""); }
  static void setToken(Context c, String token) { get(c).edit().putString("token", token).apply(); }
  /**
   * Removes only the token; the production entitlement stays.
   */
  static void clearToken(Context c) { get(c).edit().remove("token").apply(); }
  /** JSON text {tag_reference, entitlement_token}; "{}" before a production key is paired. */
  static String productionEntitlement(Context c) { return get(c).getString("productionEntitlement", "{}"); }
  static void setProductionEntitlement(Context c, String json) { get(c).edit().putString("productionEntitlement", json).apply(); }
}
