/*
 * Keeps the app's settings and progress in one private SharedPreferences file named "cyreno". Each
 * key has a static getter with a fixed default, and grouped setters write related keys in a single
 * edit. Tag setup, wake-key entitlement, production verification, alarm scheduling, language,
 * theme, emergency counts and the wake-up streak all share that one file. apply() updates the
 * in-memory values at once and writes to disk in the background, so a getter called right after a
 * setter already sees the new value.
 */
package com.cyreno.alarm;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Holds no state of its own; every method is static and reaches the preferences through the
 * Context it is given.
 */
final class Prefs {
    static SharedPreferences get(Context context) {
        return context.getSharedPreferences("cyreno", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when no alarm has been stored; otherwise it is the epoch-millisecond value last
     * passed to setAlarm.
     */
    static long alarmAt(Context context) { return get(context).getLong("alarmAt", 0); }
    static boolean enabled(Context context) { return get(context).getBoolean("enabled", false); }
    /**
     * Defaults to "daily", so alarmDaily() stays true until setAlarm stores "today".
     */
    static String alarmRepeat(Context context) { return get(context).getString("alarmRepeat", "daily"); }
    static boolean alarmDaily(Context context) { return "daily".equals(alarmRepeat(context)); }
    static String nfcId(Context context) { return get(context).getString("nfcId", ""); }

    /**
     * The default is the same standard type that saveTag writes, so an unconfigured device reads
     * as a non-production tag.
     */
    static String markerType(Context context) {
        return get(context).getString("markerType", "ARUCO_4X4_1000");
    }

    static int markerId(Context context) {
        return get(context).getInt("markerId", 0);
    }

    static boolean tagConfigured(Context context) {
        return get(context).getBoolean("tagConfigured", false);
    }

    static String tagSerial(Context context) {
        return get(context).getString("tagSerial", "");
    }

    /**
     * Writes the marker, NFC and serial keys in one edit and marks the tag configured. It leaves
     * any fingerprint and dictionary-pack keys from an earlier production tag as they were, while
     * productionTag() goes by markerType alone.
     */
    static void saveTag(Context context, int markerId, String uid, String serial) {
        get(context).edit()
                .putString("markerType", "ARUCO_4X4_1000")
                .putInt("markerId", markerId)
                .putString("nfcId", uid)
                .putString("tagSerial", serial)
                .putBoolean("tagConfigured", true)
                .apply();
    }

    /**
     * Works like saveTag but stores the custom marker type, which makes productionTag() true. It
     * also stores the fingerprint and the pack identity, version and checksum, each readable
     * through the getters below.
     */
    static void saveProductionTag(
            Context context, int markerId, String fingerprint, String uid, String serial,
            String packPublicId, String packVersion, String checksum) {
        get(context).edit()
                .putString("markerType", "CYRENO_CUSTOM_ARUCO_V1")
                .putInt("markerId", markerId)
                .putString("markerFingerprint", fingerprint)
                .putString("nfcId", uid)
                .putString("tagSerial", serial)
                .putString("dictionaryPackPublicId", packPublicId)
                .putString("dictionaryPackVersion", packVersion)
                .putString("dictionaryPackChecksum", checksum)
                .putBoolean("tagConfigured", true)
                .apply();
    }

    static boolean productionTag(Context context) {
        return "CYRENO_CUSTOM_ARUCO_V1".equals(markerType(context));
    }

    static String markerFingerprint(Context c) { return get(c).getString("markerFingerprint", ""); }
    static String dictionaryPackPublicId(Context c) {
        return get(c).getString("dictionaryPackPublicId", "");
    }
    static String dictionaryPackVersion(Context c) {
        return get(c).getString("dictionaryPackVersion", "");
    }
    static String dictionaryPackChecksum(Context c) {
        return get(c).getString("dictionaryPackChecksum", "");
    }

    /**
     * contains() tells an unset choice apart from an explicit false, which protectionEnabled()
     * alone cannot do because it defaults to false.
     */
    static boolean protectionKnown(Context context) { return get(context).contains("protectionEnabled"); }
    static boolean protectionEnabled(Context context) { return get(context).getBoolean("protectionEnabled", false); }
    static void setProtectionEnabled(Context context, boolean enabled) {
        get(context).edit().putBoolean("protectionEnabled", enabled).apply();
    }

    /**
     * Stores the entitlement fields together and stamps wakeKeyVerifiedAt with the device's
     * current time at the moment of saving.
     */
    static void saveEntitlement(
            Context context, String publicId, String allowedMethod, int limit, int used) {
        get(context).edit()
                .putString("wakeKeyPublicId", publicId)
                .putString("wakeKeyAllowedMethod", allowedMethod)
                .putInt("wakeKeyDeviceLimit", limit)
                .putInt("wakeKeyDevicesUsed", used)
                .putLong("wakeKeyVerifiedAt", System.currentTimeMillis())
                .apply();
    }

    static String wakeKeyPublicId(Context c) { return get(c).getString("wakeKeyPublicId", ""); }
    /**
     * Defaults to "both" when no entitlement has been saved.
     */
    static String wakeKeyAllowedMethod(Context c) {
        return get(c).getString("wakeKeyAllowedMethod", "both");
    }
    static int wakeKeyDeviceLimit(Context c) { return get(c).getInt("wakeKeyDeviceLimit", 0); }
    static int wakeKeyDevicesUsed(Context c) { return get(c).getInt("wakeKeyDevicesUsed", 0); }
    static long wakeKeyVerifiedAt(Context c) { return get(c).getLong("wakeKeyVerifiedAt", 0); }
    /**
     * Epoch milliseconds of the last verification attempt; 0 means never, so the first daily check
     * can run at once.
     */
    static long productionVerifyAttemptAt(Context c) {
        return get(c).getLong("productionVerifyAttemptAt", 0);
    }
    static void setProductionVerifyAttemptAt(Context c, long value) {
        get(c).edit().putLong("productionVerifyAttemptAt", value).apply();
    }
    /**
     * Defaults to "offline_ready" until a verification response sets "verified" or
     * "account_attention".
     */
    static String productionAccountStatus(Context c) {
        return get(c).getString("productionAccountStatus", "offline_ready");
    }
    static void setProductionAccountStatus(Context c, String value) {
        get(c).edit().putString("productionAccountStatus", value).apply();
    }

    static String language(Context c) { return get(c).getString("language", "en"); }
    /**
     * True if the flag is set or any language value exists, so a language stored without the flag
     * still counts as chosen; setLanguage writes both.
     */
    static boolean languageChosen(Context c) {
        return get(c).getBoolean("languageChosen", false) || get(c).contains("language");
    }
    static void setLanguage(Context c, String language) {
        get(c).edit().putString("language", language).putBoolean("languageChosen", true).apply();
    }
    static String ringtone(Context context) { return get(context).getString("ringtone", ""); }
    static String ringtoneName(Context context) { return get(context).getString("ringtoneName", "CyreNo default tone"); }

    /**
     * Stored under "fajrStreak", and only recordFajrCompletion changes it.
     */
    static int streak(Context context) { return get(context).getInt("fajrStreak", 0); }
    static int totalWakeups(Context context) { return get(context).getInt("totalWakeups", 0); }
    static long lastCompletedAt(Context context) { return get(context).getLong("lastCompletedAt", 0); }
    static String lastMethod(Context context) { return get(context).getString("lastMethod", ""); }

    static int emergencyRecoveries(Context c) { return get(c).getInt("emergencyRecoveries", 0); }
    static long lastEmergencyAt(Context c) { return get(c).getLong("lastEmergencyAt", 0); }
    /**
     * Reads the current count and writes count + 1 in the same edit, so 2 becomes 3, and stamps
     * the time of the recovery.
     */
    static void recordEmergency(Context c) {
        SharedPreferences prefs = get(c);
        prefs.edit()
                .putInt("emergencyRecoveries", prefs.getInt("emergencyRecoveries", 0) + 1)
                .putLong("lastEmergencyAt", System.currentTimeMillis())
                .apply();
    }

    static boolean darkMode(Context c) { return get(c).getBoolean("darkMode", false); }
    static void setDarkMode(Context c, boolean on) {
        get(c).edit().putBoolean("darkMode", on).apply();
    }

    /**
     * Keeps the stored repeat mode, so only the time changes and the alarm is turned back on.
     */
    static void setAlarm(Context context, long at) {
        setAlarm(context, at, alarmRepeat(context));
    }

    /**
     * Only "today" is kept as the repeat mode; any other value, null included, is saved as
     * "daily". The enabled flag is also set, so storing an alarm always turns it on.
     */
    static void setAlarm(Context context, long at, String repeat) {
        get(context).edit().putLong("alarmAt", at)
                .putString("alarmRepeat", "today".equals(repeat) ? "today" : "daily")
                .putBoolean("enabled", true).apply();
    }

    /**
     * Clears only the enabled flag; alarmAt and alarmRepeat stay, so a later setAlarm(context, at)
     * reuses the old repeat mode.
     */
    static void disable(Context context) {
        get(context).edit().putBoolean("enabled", false).apply();
    }

    /**
     * Counts at most one wake-up per local calendar day; a second completion on the same day only
     * refreshes the time and the method.
     */
    static void recordFajrCompletion(Context context, String method) {
        SharedPreferences prefs = get(context);
        String today = dayKey(System.currentTimeMillis());
        String last = prefs.getString("lastCompletionDay", "");
        if (today.equals(last)) {
            prefs.edit().putLong("lastCompletedAt", System.currentTimeMillis())
                    .putString("lastMethod", method).apply();
            return;
        }
        // Calendar.add rolls over month and year boundaries, so on the first of a month this finds
        // the last day of the previous month.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The streak continues only when the last completion was exactly yesterday: a streak of 4
        // becomes 5. A gap of a day or more, or no earlier completion, restarts it at 1.
        int next = dayKey(yesterday.getTimeInMillis()).equals(last)
                ? prefs.getInt("fajrStreak", 0) + 1 : 1;
        prefs.edit()
                .putString("lastCompletionDay", today)
                .putInt("fajrStreak", next)
                .putInt("totalWakeups", prefs.getInt("totalWakeups", 0) + 1)
                .putLong("lastCompletedAt", System.currentTimeMillis())
                .putString("lastMethod", method)
                .apply();
    }

    /**
     * Formats in the device's default time zone with Locale.US digits, giving an eight-digit
     * year-month-day key, so two equal keys mean the same local day.
     */
    private static String dayKey(long time) {
        return new SimpleDateFormat("yyyyMMdd", Locale.US)
                .format(new Date(time));
    }
}
