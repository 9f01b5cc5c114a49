/*
 * Verifies purchase data with one static call. It rejects empty inputs, builds an RSA public key
 * from the Base64 text, and checks the decoded signature against the UTF-8 bytes of the data.
 * Every failure path logs through SysLog and returns false, so callers never see an exception.
 */
package com.beldenex.timemachine.audio.payment;

import android.text.TextUtils;
import android.util.Base64;

import com.arellomobile.android.anlibsupport.logger.SysLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature of purchase data: SHA1withRSA over the data with the app's
 * Base64 X.509 public key. Any empty input, bad key or bad signature gives false.
 */
class Security {

    private static final String TAG = "Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats null and "" alike, so null arguments never reach the decoder.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            // SysLog.e logs only in debug mode, so this failure is silent otherwise.
            SysLog.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            // The key text must be Base64 of an X.509 SubjectPublicKeyInfo encoding, which is what
            // X509EncodedKeySpec expects.
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(key);
            // The signature covers the exact UTF-8 bytes of the JSON string, so the data must be
            // passed exactly as received.
            sig.update(signedData.getBytes("UTF-8"));
            // A wrong signature gives false; a malformed one throws and ends up in the catch
            // block.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // IllegalArgumentException (bad Base64) and the security exceptions all mean: not verified
            SysLog.e(TAG, "Purchase verification failed", e);
            return false;
        }
    }
}
