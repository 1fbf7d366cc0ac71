package com.hihonor.nearbysdk;

/**
 * Stand-in for the nearby SDK's authentication listener (com.hihonor.nearbysdk.AuthListener): the result of
 * NearbyAdapter.startAuthentification, keyed by the id that call returned.
 */
public interface AuthListener {
    void onAuthentificationResult(long authId, boolean result, byte[] token, NearbyDevice device);
}
