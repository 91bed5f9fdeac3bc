/*
 * Re-checks a production tag's entitlement with the server at most once a day. verifyInBackground
 * returns early unless there is a production tag and an auth token, and it records the attempt
 * time before sending anything. It then posts the stored tag reference and entitlement token and
 * writes the outcome into Prefs from the response callback.
 */
package com.cyreno.alarm;

import android.app.Activity;

import org.json.JSONObject;

final class ProductionEntitlementVerifier {
    /**
     * 24 × 60 × 60,000 ms = 86,400,000 ms, which is one day.
     */
    private static final long INTERVAL = 24L * 60L * 60_000L;

    static void verifyInBackground(Activity activity) {
        if (!Prefs.productionTag(activity) || SecureAuthStore.token(activity).isEmpty()) return;
        long now = System.currentTimeMillis();
        // The attempt time is written before the request, so a failed or malformed attempt also
        // waits a full day; an attempt made 23 hours ago returns here.
        if (now - Prefs.productionVerifyAttemptAt(activity) < INTERVAL) return;
        Prefs.setProductionVerifyAttemptAt(activity, now);
        try {
            JSONObject stored =
                    new JSONObject(SecureAuthStore.productionEntitlement(activity));
            String reference = stored.optString("tag_reference");
            String token = stored.optString("entitlement_token");
            // A missing reference or a token that is not 64 characters long ends the check without
            // sending a request.
            if (reference.isEmpty() || token.length() != 64) return;
            JSONObject body = new JSONObject()
                    .put("tag_reference", reference)
                    .put("entitlement_token", token);
            AuthApi.post(activity, "/wake-up-keys/production/verify", body, true, response -> {
                if (response.ok() && response.body.optBoolean("valid", false)) {
                    Prefs.setProductionAccountStatus(activity, "verified");
                    // Fields missing from the response keep their stored values instead of
                    // resetting to defaults.
                    Prefs.saveEntitlement(
                            activity, reference,
                            response.body.optString("allowed_method",
                                    Prefs.wakeKeyAllowedMethod(activity)),
                            response.body.optInt("device_limit",
                                    Prefs.wakeKeyDeviceLimit(activity)),
                            response.body.optInt("devices_used",
                                    Prefs.wakeKeyDevicesUsed(activity)));
                } else if (response.code == 401 || response.code == 403
                        || response.code == 409 || response.code == 422) {
                    // Entitlement could not be confirmed; only the account state is flagged.
                    Prefs.setProductionAccountStatus(activity, "account_attention");
                }
            });
        } catch (Exception ignored) {
            // Verification is best-effort; errors are ignored.
        }
    }
}
