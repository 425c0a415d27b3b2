/*
 * Checks whether the running app was signed by a certificate whose SHA-1 fingerprint equals a
 * given hex string. CheckHashes reads the package's signers, hashes each certificate with getSHA1,
 * which renders the digest as uppercase hex through bytesToHex, and compares each result with the
 * expected value.
 */
package com.galbera.antihack;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import java.security.MessageDigest;

public class KeyHashChecker {

    public boolean CheckHashes(Activity unityActivity, String hashes) {
        // Below API 28 signing info is unavailable, so the signers come from the older signatures
        // field instead.
        boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.P;

        try{
            PackageInfo info = unityActivity.getPackageManager().getPackageInfo(unityActivity.getPackageName(), legacy ? PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNING_CERTIFICATES);
            // Stripping colons and comparing without case lets both "ab:cd:…" and plain uppercase
            // hex match the output of bytesToHex.
            hashes = hashes.replace(":", "");
            for (Signature signature: legacy ? info.signatures : info.signingInfo.getApkContentsSigners()) {
                String fingerprint = getSHA1(signature.toByteArray());
                Log.d("AntiHack", "fingerprint: " + fingerprint);
                // The first matching signer is enough; the remaining signers are not checked.
                if (hashes.equalsIgnoreCase(fingerprint)) {
                    return true;
                }
            }
        } catch (Exception e){
            // Any exception logs only the method name of its top stack frame and reports no match.
            Log.e("AntiHack", e.getStackTrace()[0].getMethodName());
            return false;
        }
        return false;
    }

    public static String getSHA1(byte[] bytes){
        try{
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.update(bytes);
            byte[] digest = md.digest();
            return bytesToHex(digest);
        }catch (Exception e){
            Log.e("AntiHack", e.getStackTrace()[0].getMethodName());
            return "";
        }
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; ++j) {
            // Masking turns a negative byte into 0 to 255, so -1 becomes 255 and yields "FF"
            // instead of a negative table index.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
