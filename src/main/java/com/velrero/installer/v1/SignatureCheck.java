/*
 * Checks that the APK this app runs from has exactly one signer whose SHA-256 certificate digest
 * matches the uppercase hex value under signer.sha256 in the given JSON config, and throws an
 * IOException with a short code if it does not. The digest is cached in static fields keyed on the
 * APK's canonical path, size and modification time, so a repeat call on an unchanged file skips
 * the archive parse. The method is synchronized because that cache is shared.
 */
package com.velrero.installer.v1;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

/** Verify that the installed APK is signed by the configured SHA-256 signer. */

final class SignatureCheck {
    /**
     * Cached digest and the file identity it was computed for; all four are written together only
     * after a digest was taken and the file was seen unchanged.
     */
    private static byte[] cachedDigest;
    private static long cachedLength;
    private static long cachedModified;
    private static String cachedPath;

    static synchronized void verify(Context context, JSONObject config) throws Exception {
        String expected = config.getJSONObject("signer").getString("sha256");
        // Only 64 uppercase hex digits pass, so a lowercase value is rejected as invalid config
        // rather than compared.
        if (!expected.matches("[0-9A-F]{64}")) throw new IOException("SIGNATURE_CONFIG_INVALID");

        File target = new File(context.getApplicationInfo().sourceDir).getCanonicalFile();
        long before = target.length();
        long modified = target.lastModified();
        // Size and time are read before parsing so they can be compared with a second reading
        // afterwards.
        if (!target.isFile() || before <= 0) {
            throw new IOException("SIGNATURE_ARCHIVE_UNREADABLE");
        }
        byte[] actual = cachedDigest;
        // Any change in path, size or time, or an empty cache, forces a fresh parse.
        if (!target.getPath().equals(cachedPath) || before != cachedLength
            || modified != cachedModified || actual == null) {
            PackageManager manager = context.getPackageManager();
            // API 28 and up exposes signers through signingInfo; older releases use the signatures
            // field.
            int mask = Build.VERSION.SDK_INT >= 28
                    ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo info = manager.getPackageArchiveInfo(target.getPath(), mask);
            if (info == null) throw new IOException("SIGNATURE_ARCHIVE_PARSE_FAILED");
            if (!context.getPackageName().equals(info.packageName)) {
                throw new IOException("SIGNATURE_ARCHIVE_PACKAGE_MISMATCH");
            }
            Signature[] signatures = Build.VERSION.SDK_INT >= 28
                    ? (info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners())
                    : info.signatures;
            // Zero or several signers are refused rather than picking one.
            if (signatures == null || signatures.length != 1) {
                throw new IOException("SIGNATURE_SIGNER_COUNT");
            }
            actual = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            long after = target.length();
            long lastModified = target.lastModified();
            // A file that changed size or time during the parse is rejected so a digest is never
            // cached for a different file.
            if (before != after || modified != lastModified) {
                throw new IOException("SIGNATURE_ARCHIVE_CHANGED");
            }
            cachedPath = target.getPath();
            cachedLength = after;
            cachedModified = lastModified;
            cachedDigest = actual;
        }

        // Turns the 64 hex digits into 32 bytes, two at a time; for example "A3" parses to 163 and
        // casts to byte -93.
        byte[] wanted = new byte[32];
        for (int i = 0; i < wanted.length; ++i) {
            wanted[i] = (byte) Integer.parseInt(expected.substring(i * 2, i * 2 + 2), 16);
        }
        // On mismatch the computed digest is printed in the same uppercase hex form so both values
        // can be compared in the error.
        if (!MessageDigest.isEqual(wanted, actual)) {
            StringBuilder builder = new StringBuilder();
            for (byte value : actual) {
                builder.append(String.format(Locale.US, "%02X", value & 0xff));
            }
            throw new IOException("SIGNATURE_MISMATCH source=installed_apk expected="
                    + expected + " actual=" + builder);
        }
    }
}
