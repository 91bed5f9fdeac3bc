/*
 * Checks, caches and loads custom ArUco marker packs and turns them into OpenCV dictionaries.
 * verifyAndCache compares a downloaded pack with the server's resolved record on schema, identity,
 * marker size, SHA-256 checksum and signature, and validates every marker before writing the pack
 * to an aruco-packs folder in app storage. loadPack reads the pack back and rechecks only its
 * checksum and markers. dictionary() turns the markers' bit strings into a Dictionary, and
 * runtimeSelfTest runs that whole path on a built-in two-marker pack.
 */
package com.cyreno.alarm;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.objdetect.Dictionary;

final class ProductionKeyManager {
    static final String SCHEMA = "cyreno.aruco-pack.v1";
    static final String ARCHITECTURE = "cyreno_custom_aruco_v1";

    /**
     * Wraps a pack's JSON and reads its header fields up front; missing fields become empty
     * strings or 0 instead of throwing, and the later checks do the rejecting.
     */
    static final class Pack {
        final JSONObject json;
        final String publicId;
        final String version;
        final String checksum;
        final String signature;
        final int markerSize;
        final int minDistance;

        Pack(JSONObject value) {
            json = value;
            publicId = value.optString("public_id");
            version = value.optString("version");
            // Lowercased so it compares equal to the lowercase hex that sha256() produces.
            checksum = value.optString("checksum_sha256").toLowerCase(Locale.US);
            signature = value.optString("signature");
            markerSize = value.optInt("marker_size");
            minDistance = value.optInt("minimum_hamming_distance");
        }

        /**
         * Searches the markers in order by marker_id; returns null when there is no markers array
         * or no match.
         */
        JSONObject marker(int id) {
            JSONArray markers = json.optJSONArray("markers");
            if (markers == null) return null;
            for (int i = 0; i < markers.length(); i++) {
                JSONObject marker = markers.optJSONObject(i);
                if (marker != null && marker.optInt("marker_id", -1) == id) return marker;
            }
            return null;
        }
    }

    static Pack verifyAndCache(
            Context context, JSONObject pack, JSONObject resolvedPack) throws Exception {
        Pack parsed = new Pack(pack);
        // getJSONObject throws if the resolved record has no dictionary_pack, which stops the
        // method before anything is written.
        JSONObject resolved = resolvedPack.getJSONObject("dictionary_pack");
        if (!SCHEMA.equals(pack.optString("schema")))
            throw new SecurityException("Unsupported Camera Key pack.");
        if (!parsed.publicId.equals(resolved.optString("public_id"))
                || !parsed.version.equals(resolved.optString("version")))
            throw new SecurityException("Camera Key pack identity mismatch.");
        // Only 5×5 to 7×7 grids are accepted, and validateMarkers uses this size to check each bit
        // string's length.
        if (parsed.markerSize < 5 || parsed.markerSize > 7)
            throw new SecurityException("Invalid Camera Key marker size.");
        String expectedChecksum =
                resolved.optString("checksum_sha256").toLowerCase(Locale.US);
        String actualChecksum = canonicalChecksum(pack);
        // The server's checksum must be 64 characters long and must match both the checksum the
        // pack claims and one recomputed from its content, so changing either the body or the
        // claim fails.
        if (expectedChecksum.length() != 64
                || !constantTimeEquals(expectedChecksum, parsed.checksum)
                || !constantTimeEquals(expectedChecksum, actualChecksum))
            throw new SecurityException("Camera Key pack checksum failed.");
        // An empty pack signature is rejected even when the server's is also empty; otherwise the
        // two strings must be identical.
        if (parsed.signature.isEmpty()
                || !constantTimeEquals(parsed.signature, resolved.optString("signature")))
            throw new SecurityException("Camera Key pack signature failed.");
        validateMarkers(parsed);

        // Nothing is written to disk until every check above has passed.
        File packs = new File(context.getFilesDir(), "aruco-packs");
        if (!packs.exists() && !packs.mkdirs())
            throw new Exception("Cannot store Camera Key pack.");
        // The pack is written to a .tmp file first and then renamed, so if the write throws, any
        // earlier <id>.json stays in place. Caching the same publicId again replaces that file.
        File temporary = new File(packs, parsed.publicId + ".tmp");
        File destination = new File(packs, parsed.publicId + ".json");
        Files.write(
                temporary.toPath(), pack.toString().getBytes(StandardCharsets.UTF_8));
        if (destination.exists() && !destination.delete())
            throw new Exception("Cannot update Camera Key pack.");
        if (!temporary.renameTo(destination))
            throw new Exception("Cannot finish Camera Key pack update.");
        return parsed;
    }

    /**
     * Reads a pack that verifyAndCache cached; if the file is missing, Files.readAllBytes throws.
     * Schema, identity and signature are not checked again here, only the checksum stored in the
     * file against its content, plus the marker data.
     */
    static Pack loadPack(Context context, String publicId) throws Exception {
        if (publicId == null || publicId.isEmpty())
            throw new Exception("Camera Key pack is missing.");
        File source = new File(new File(context.getFilesDir(), "aruco-packs"), publicId + ".json");
        String value = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(value);
        Pack parsed = new Pack(json);
        if (!constantTimeEquals(parsed.checksum, canonicalChecksum(json)))
            throw new SecurityException("Stored Camera Key pack is damaged.");
        validateMarkers(parsed);
        return parsed;
    }

    /**
     * Reads each marker's bits row by row (index y * size + x) into a size×size 0/1 matrix and
     * converts it to OpenCV's byte list. The byte lists are stacked into one Mat with one row per
     * marker, in marker order, so row n is marker_id n.
     */
    static Dictionary dictionary(Pack pack) throws Exception {
        JSONArray markers = pack.json.getJSONArray("markers");
        List<Mat> rows = new ArrayList<>();
        Mat allRows = new Mat();
        try {
            for (int marker = 0; marker < markers.length(); marker++) {
                String bits = markers.getJSONObject(marker).getString("bits");
                Mat bitMatrix = new Mat(pack.markerSize, pack.markerSize, CvType.CV_8UC1);
                for (int y = 0; y < pack.markerSize; y++)
                    for (int x = 0; x < pack.markerSize; x++)
                        bitMatrix.put(
                                y, x, bits.charAt(y * pack.markerSize + x) == '1'
                                        ? 1.0
                                        : 0.0);
                Mat row = Dictionary.getByteListFromBits(bitMatrix);
                rows.add(row);
                bitMatrix.release();
            }
            Core.vconcat(rows, allRows);
            // Error correction is half of one less than the minimum Hamming distance, rounded
            // down: distance 3 allows 1 bit, 5 allows 2, and 0 or 1 give 0 through max(0, …).
            return new Dictionary(
                    allRows, pack.markerSize, Math.max(0, (pack.minDistance - 1) / 2));
        } finally {
            // Native Mats are released on both success and failure.
            for (Mat row : rows) row.release();
            allRows.release();
        }
    }

    /**
     * Runs verifyAndCache, loadPack and dictionary() end to end on an in-memory pack whose
     * resolved record repeats the pack's own checksum and signature, then renders marker 0. Any
     * failure propagates as an exception.
     */
    static void runtimeSelfTest(Context context) throws Exception {
        JSONObject pack = new JSONObject()
                .put("schema", SCHEMA)
                .put("public_id", "self-test")
                .put("name", "Runtime self-test")
                .put("version", "1")
                .put("marker_size", 5)
                .put("minimum_hamming_distance", 3);
        JSONArray markers = new JSONArray();
        String[] bits = {"1010101010101010101010101", "1100100110101010110011010"};
        for (int i = 0; i < bits.length; i++) {
            markers.put(new JSONObject()
                    .put("marker_id", i)
                    .put("tag_serial", "SELF-" + i)
                    .put("bits", bits[i])
                    .put("fingerprint", fingerprint(bits[i], 5)));
        }
        pack.put("markers", markers).put("files_sha256", new JSONObject());
        // The checksum is computed before checksum_sha256 and signature are added;
        // canonicalChecksum ignores both fields, so adding them leaves it unchanged. name and
        // files_sha256 must be present because canonicalChecksum reads them with getters that
        // throw.
        String checksum = canonicalChecksum(pack);
        String signature = "self-test-signature";
        pack.put("checksum_sha256", checksum).put("signature", signature);
        JSONObject resolved = new JSONObject().put("dictionary_pack", new JSONObject()
                .put("public_id", "self-test")
                .put("version", "1")
                .put("checksum_sha256", checksum)
                .put("signature", signature));
        verifyAndCache(context, pack, resolved);
        Pack cached = loadPack(context, "self-test");
        Dictionary generated = dictionary(cached);
        Mat marker = new Mat();
        try {
            // Renders marker 0 at 140 pixels per side with a one-bit border and requires an image
            // of exactly 140×140.
            generated.generateImageMarker(0, 140, marker, 1);
            if (marker.empty() || marker.rows() != 140 || marker.cols() != 140)
                throw new Exception("Custom Camera Key detector self-test failed.");
        } finally {
            marker.release();
            // The cached self-test file is removed even when the test fails.
            File cache = new File(
                    new File(context.getFilesDir(), "aruco-packs"), "self-test.json");
            if (cache.exists()) cache.delete();
        }
    }

    /**
     * Gives the same hash for a marker in any of its four orientations. It collects the bits and
     * three successive quarter-turns, where new cell (y, x) takes old cell (size-1-x, y), sorts
     * them and hashes "size:smallest". For size 2, "1000" yields 0100, 0001 and 0010, so "2:0001"
     * is hashed.
     */
    static String fingerprint(String bits, int size) throws Exception {
        List<String> rotations = new ArrayList<>();
        String current = bits;
        rotations.add(current);
        for (int turn = 0; turn < 3; turn++) {
            StringBuilder rotated = new StringBuilder();
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    rotated.append(current.charAt((size - 1 - x) * size + y));
            current = rotated.toString();
            rotations.add(current);
        }
        Collections.sort(rotations);
        return sha256(size + ":" + rotations.get(0));
    }

    private static void validateMarkers(Pack pack) throws Exception {
        JSONArray markers = pack.json.optJSONArray("markers");
        // A pack must hold between 1 and 5000 markers.
        if (markers == null || markers.length() == 0 || markers.length() > 5000)
            throw new SecurityException("Invalid Camera Key pack size.");
        HashSet<Integer> seen = new HashSet<>();
        for (int i = 0; i < markers.length(); i++) {
            JSONObject marker = markers.getJSONObject(i);
            int id = marker.getInt("marker_id");
            String bits = marker.getString("bits");
            String fingerprint = marker.getString("fingerprint").toLowerCase(Locale.US);
            // Each id must equal its position, so ids run 0, 1, 2 and so on without gaps. Bits
            // must be exactly size² characters of 0 and 1, such as 36 for size 6, and the stored
            // fingerprint must match the recomputed one.
            if (id != i || !seen.add(id)
                    || bits.length() != pack.markerSize * pack.markerSize
                    || !bits.matches("[01]+")
                    || !constantTimeEquals(fingerprint, fingerprint(bits, pack.markerSize)))
                throw new SecurityException("Invalid Camera Key marker data.");
        }
    }

    /**
     * Hashes only the listed fields, added in a fixed order, so checksum_sha256 and signature can
     * sit inside the pack without changing the result. The throwing getters make a pack with any
     * of these fields missing fail.
     */
    private static String canonicalChecksum(JSONObject pack) throws Exception {
        JSONObject canonical = new JSONObject();
        canonical.put("schema", pack.getString("schema"));
        canonical.put("public_id", pack.getString("public_id"));
        canonical.put("name", pack.getString("name"));
        canonical.put("version", pack.getString("version"));
        canonical.put("marker_size", pack.getInt("marker_size"));
        canonical.put("minimum_hamming_distance", pack.getInt("minimum_hamming_distance"));
        canonical.put("markers", pack.getJSONArray("markers"));
        canonical.put("files_sha256", pack.getJSONObject("files_sha256"));
        return sha256(canonical.toString());
    }

    /**
     * Returns the digest as 64 lowercase hex characters; masking with 0xff turns a byte such as -1
     * into 255, printed as ff.
     */
    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : digest) out.append(String.format(Locale.US, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * Compares the UTF-8 bytes with MessageDigest.isEqual after a length check; null on either
     * side counts as unequal.
     */
    private static boolean constantTimeEquals(String first, String second) {
        if (first == null || second == null) return false;
        byte[] a = first.getBytes(StandardCharsets.UTF_8);
        byte[] b = second.getBytes(StandardCharsets.UTF_8);
        return a.length == b.length && MessageDigest.isEqual(a, b);
    }
}
