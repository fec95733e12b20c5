/*
 * Signs a string with HMAC-SHA256 or HMAC-SHA512 under a text key and returns the MAC as Base64.
 * Any exception while creating or initialising the Mac is caught, and the empty string is returned
 * instead.
 */
package com.talbemex.dms.imported.resolver;

import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class TalbemexEncoder {
    static String encodeString(String stringToSign, String key, ALGORITHM_TYPE shatype) {
        String ret = "";
        String algorithmType = "HMACSHA256";
        // Every type other than SHA512 falls back to SHA256.
        if (shatype  == ALGORITHM_TYPE.SHA512) {
            algorithmType = "HMACSHA512";
        }
        try {
            // Key and message bytes use the platform default charset.
            SecretKeySpec shakey = new SecretKeySpec(key.getBytes(), algorithmType );
            Mac mac = Mac.getInstance(algorithmType );
            mac.init(shakey);
            mac.update(stringToSign.getBytes());
            byte[] rawHmac = mac.doFinal();
            // Base64 flag 2 is NO_WRAP, so the result has no line breaks and can sit in a header.
            int whatToStrip = 2;
            ret = Base64.encodeToString(rawHmac, whatToStrip);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        return ret;
    }

    enum ALGORITHM_TYPE {
        SHA256,
        SHA512
    }
}
