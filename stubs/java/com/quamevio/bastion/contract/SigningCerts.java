/*
 * Stand-in for the host shell's contract library (the real one can't be had): the signing-certificate
 * check a module runs on the host. It reads certificates through PackageManager and compares them
 * with the host's release pin; nothing passes it that doesn't hold that certificate.
 */
package com.quamevio.bastion.contract;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SigningCerts {
    /** The host shell's package. */
    public static final String HOST_PACKAGE = "com.quamevio.bastion";

    /** SHA-256 of the host's release certificate, the digest the module's About text names. */
    private static final String HOST_RELEASE_SHA256 =
            "ba7e4a378fb071f29f72b58ee9c7bf35a2900acabf7b2d73630efa3b410671c4";

    private SigningCerts() {}

    /**
     * Whether the installed host is signed by the release certificate and by nothing else.
     * acceptDebugHost is the caller's own exception, which it checks itself with sha256Of.
     */
    public static boolean isGenuineHost(Context context, boolean acceptDebugHost) {
        return sha256Of(context, HOST_PACKAGE).equals(Collections.singleton(HOST_RELEASE_SHA256));
    }

    /** Lower-case hex SHA-256 of each signing certificate of the package; empty when it isn't installed. */
    public static Set<String> sha256Of(Context context, String packageName) {
        Set<String> out = new LinkedHashSet<>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signing = info.signingInfo;
            Signature[] signatures = signing == null ? info.signatures : signing.getApkContentsSigners();
            if (signatures == null) return out;
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : sha.digest(signature.toByteArray())) hex.append(String.format("%02x", b));
                out.add(hex.toString());
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            out.clear();
        }
        return out;
    }
}
