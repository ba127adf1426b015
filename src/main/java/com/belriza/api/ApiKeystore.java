package com.belriza.api;

/**
 * Holds the credentials that sign API requests.
 */
public interface ApiKeystore {

    String getToken();

    /**
     * May return null, and AuthHelper then sends requests unsigned.
     */
    String getSecretKey();
}
