package ru.pelraro.mrgservice.gc.auth;

import ru.pelraro.mrgservice.utils.optional.Optional;

public interface IGCAuthController {
    /**
     * Check if user is authorized
     */
    boolean isAuthorized();

    /**
     * Get user authorization token
     * @return - authorization token or empty if user not authorized
     */
    Optional<String> getAuthToken();

    /**
     * Start authorization process
     * @param authResult - authresult listener.
     */
    void authorize(IAuthResult authResult);

    /**
     * Invalidate saved token
     */
    void logout();

    /**
     * Exactly one of these methods is expected per authorize call.
     */
    interface IAuthResult {

        /**
         * Called when authorization succeeds
         */
        void onAuthorized(String token);

        /**
         * Called when authorization ends without a usable token, including when the user closes
         * the dialog.
         */
        void onAuthFailed();
    }
}
