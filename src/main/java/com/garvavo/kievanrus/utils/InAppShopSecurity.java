/*
 * Verifies a purchase signature: the base64 key text becomes an RSA public key, the base64
 * signature becomes bytes, and the UTF-8 bytes of the signed data are checked against it.
 * verifyPurchase rejects empty input first, then calls generatePublicKey and verify in that order,
 * so a bad key reaches the caller as IOException while a malformed or mismatched signature yields
 * false.
 */
package com.garvavo.kievanrus.utils;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that a purchase was signed by Google Play with the app's licence key (RSA, SHA1withRSA,
 * base64 X.509 public key).
 */
public class InAppShopSecurity {

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * False for missing data or a signature that does not match.
     *
     * @throws IOException when the key cannot be read as a public key
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // TextUtils.isEmpty treats null and the empty string alike, so either in any argument
        // returns false before any decoding.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            KievanLog.error("InAppShopSecurity -> verifyPurchase(): purchase verification failed, missing data");
            return false;
        }
        return verify(generatePublicKey(base64PublicKey), signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA factory is a platform fault, not bad input, so it is rethrown
            // unchecked.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // Base64.decode throws IllegalArgumentException on malformed text, so bad key text
            // also ends as IOException.
            throw new IOException("Invalid licence key: " + e.getMessage());
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(publicKey);
            // The signature covers these exact bytes, so the data must arrive unchanged, character
            // for character.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(signatureBytes)) {
                KievanLog.error("InAppShopSecurity -> verify(): signature does not match");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException | IllegalArgumentException e) {
            KievanLog.error("InAppShopSecurity -> verify(): " + e.getMessage());
            return false;
        }
    }
}
