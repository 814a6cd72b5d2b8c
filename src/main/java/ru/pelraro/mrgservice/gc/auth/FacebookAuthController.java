/*
 * Holds a Facebook access token and drives login through a view that is held only weakly.
 * authorize stores the caller's listener and asks the view to show its dialog, passing this object
 * as both the controller and the result listener. The dialog's outcome comes back through
 * onAuthorized or onAuthFailed, which keep a non-empty token and forward the result. authorize
 * must run before either callback, because both use the stored listener. logout only clears the
 * token.
 */
package ru.pelraro.mrgservice.gc.auth;

import java.lang.ref.WeakReference;

import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class FacebookAuthController implements IGCAuthController, IGCAuthController.IAuthResult {
    private Optional<String> token = Optional.empty();
    /**
     * A weak reference, so the controller never keeps the view alive; if the view is gone,
     * authorize shows nothing and the listener never hears back.
     */
    private WeakReference<FacebookAuthView> authView;
    private IAuthResult authListener;

    public FacebookAuthController(FacebookAuthView authView) {
        this.authView = new WeakReference<>(authView);
    }

    /**
     * Check if user is authorized
     */
    public boolean isAuthorized() {
        return token.isPresent() && !MRGSStringUtils.isEmpty(token.get());
    }

    /**
     * Get user authorization token
     * @return - authorization token or empty if user not authorized
     */
    public Optional<String> getAuthToken() {
        return token;
    }

    /**
     * Start Facebook authorization process
     */
    public void authorize(IAuthResult authResult) {
        FacebookAuthView view = authView.get();
        this.authListener = authResult;

        if (view != null) {
            view.showFacebookAuthDialog(this, this);
        }
    }

    public void onAuthorized(String token) {
        if (!MRGSStringUtils.isEmpty(token)) {
            this.token = Optional.ofNullable(token);
            authListener.onAuthorized(token);
        } else {
            authListener.onAuthFailed();
        }
    }

    public void onAuthFailed() {
        authListener.onAuthFailed();
    }
    /**
     * Invalidate saved token
     */
    public void logout() {
        this.token = Optional.empty();
    }

    public interface FacebookAuthView {
        void showFacebookAuthDialog(IGCAuthController controller, IAuthResult authResult);
    }
}
