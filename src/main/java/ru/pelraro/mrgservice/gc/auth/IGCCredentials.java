package ru.pelraro.mrgservice.gc.auth;

/**
 * Holds the social login identity used to build campaign requests; setters change memory only
 * until save is called.
 */
public interface IGCCredentials {
    /**
     * Set user token
     */
    void setToken(String token);

    /**
     * Set user id
     */
    void setUserId(String userId);

    /**
     * Set user social network name
     */
    void setSocial(String social);

    /**
     * Get user token
     */
    String getToken();

    /**
     * Get user id
     */
    String getUserId();

    /**
     * Get social network name
     */
    String getSocial();

    /**
     * Save credentials.
     */
    void save();

    /**
     * Restore credentials
     */
    void restore();

    /**
     * Clear credentials
     */
    void reset();

    /**
     * Reports whether any credential is currently held.
     */
    boolean hasAny();
}
