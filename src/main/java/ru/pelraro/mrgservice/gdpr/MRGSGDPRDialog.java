/*
 * A full-screen dialog that shows consent HTML in a WebView and reports the user's choice to a
 * listener. onCreate builds a white frame holding the web view under a centred spinner, then loads
 * the HTML against a fixed base URL. Page starts are scanned for checkbox markers: acceptance
 * dismisses the dialog and reports it with an advertising flag. Load errors blank the page, report
 * a close and dismiss. A back press also reports a close. The spinner stays up until a page
 * finishes, and the web view is revealed after a short delay.
 */
package ru.pelraro.mrgservice.gdpr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import ru.pelraro.mrgservice.MRGSGDPR;
import ru.pelraro.mrgservice.MRGSLog;

class MRGSGDPRDialog extends Dialog {

    /**
     * Shared by every dialog instance; only the web view uses it, so it fills the whole frame.
     */
    private static final FrameLayout.LayoutParams
            MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";
    private WebView mWebView;
    private ProgressBar mProgress;
    private final Activity mActivity;
    /**
     * These three strings start at the defaults and are only read by showErrorDialog, so the
     * setters must run before it builds the alert.
     */
    private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
    private String mErrorTitle = ERROR_TITLE_DEFAULT;
    private String mErrorButton = ERROR_BUTTON_DEFAULT;
    private MRGSGDPR.MRGSGDPRDelegate mListener;
    private boolean mFullscreen;
    private boolean mPageLoaded = false;
    private final String mData;
    /**
     * dismiss sets this flag and onCreate clears it. handleError returns early while it is set, so
     * errors raised after the dialog closed do not report a second close.
     */
    private boolean mAlreadyDismissed;
    /**
     * Read by the delayed runnable in setProgress. A setProgress(true) that lands inside the delay
     * keeps the web view hidden.
     */
    private volatile boolean mInProgress;

    /**
     * The translucent, no-title theme plus the white content background give a full-window page
     * without a title bar.
     */
    public MRGSGDPRDialog(Activity activity, String data) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        mActivity = activity;
        mData = data;
    }

    public void setListener(MRGSGDPR.MRGSGDPRDelegate listener) {
        mListener = listener;
    }

    public void setErrorMessage(String msg) {
        mErrorMessage = msg;
    }

    public void setErrorTitle(String title) {
        mErrorTitle = title;
    }

    public void setErrorButton(String button) {
        mErrorButton = button;
    }

    public void setFullscreen(boolean fullscreen) {
        mFullscreen = fullscreen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MRGSLog.vp("MRGSGDPRDialog Dialog onCreate");

        // Cleared here so a dialog that is shown again after a dismiss can report errors once
        // more.
        mAlreadyDismissed = false;

        // requestWindowFeature has to come before setContentView further down, or the window
        // rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // In fullscreen mode the status bar is hidden. From Jelly Bean on, the navigation bar is
        // hidden and the layout extends under it. KitKat and later add immersive mode on top of
        // that.
        if (mFullscreen) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }

                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        }


        FrameLayout content = new FrameLayout(getContext());
        content.setBackgroundColor(Color.WHITE);

        // The web view is added first so the spinner, added later to the FrameLayout, draws above
        // it. setProgress(true) hides the web view before any content is visible, and loadData
        // runs only after the views exist.
        addWebView(content);
        addProgressBar(content);
        setProgress(true);
        setContentView(content);
        loadData();
        // Below KitKat the web view is switched to software rendering.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Going back counts as closing without agreeing, and the listener hears it as
     * errorShowingAgreement.
     */
    @Override
    public void onBackPressed() {
        dismiss();
        invokeListenerClose();
    }

    /**
     * Every close path goes through here. The flag is set first, then any page load is stopped.
     * mWebView is created in onCreate, so this relies on onCreate having run.
     */
    @Override
    public void dismiss() {
        mAlreadyDismissed = true;
        mWebView.stopLoading();
        super.dismiss();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void addWebView(ViewGroup root) {
        mWebView = new WebView(getContext());

        mWebView.setVerticalScrollBarEnabled(true);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SupportWebViewClient());
        mWebView.setWebChromeClient(new SupportWebChromeClient());
        // JavaScript and DOM storage are turned on so the agreement page's scripts can run and
        // navigate to the checkbox URLs.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);

        // Safe Browsing checks for this web view are turned off on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWebView.getSettings().setSafeBrowsingEnabled(false);
        }

        mWebView.setLayoutParams(MATCH);
        root.addView(mWebView);
    }

    private void addProgressBar(ViewGroup root) {
        mProgress = new ProgressBar(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        mProgress.setLayoutParams(params);
        root.addView(mProgress);

    }

    /**
     * true shows the spinner and hides the page at once. false reveals the page 50 ms later on the
     * main looper, unless progress was set back to true in the meantime.
     */
    private void setProgress(boolean progress) {
        mInProgress = progress;
        if(progress) {
            mProgress.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.INVISIBLE);
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(!mInProgress) {
                        mProgress.setVisibility(View.INVISIBLE);
                        mWebView.setVisibility(View.VISIBLE);
                    }
                }
            }, 50);
        }
    }

    private void loadData() {
        mWebView.loadDataWithBaseURL("http://mrgsgdpr", mData, "text/html", "utf-8", null);
    }

    /**
     * The exception is not inspected. Any error, once the dialog is still open, blanks the page,
     * reports a close to the listener and then dismisses on the main thread.
     */
    private void handleError(final Exception ex) {
        if(mAlreadyDismissed) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl("about:blank");
                invokeListenerClose();
                dismiss();
            }
        });
    }

    /**
     * The alert uses the configured title, message and button text. Pressing the button dismisses
     * this dialog as well.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(mErrorTitle);
        builder.setMessage(mErrorMessage);
        builder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Runs the task inline when already on the main thread; otherwise it is posted to the main
     * looper and runs later.
     */
    private void runOnUiThread(Runnable r) {
        Looper looper = Looper.getMainLooper();
        if(looper.getThread() == Thread.currentThread()) {
            r.run();
        } else {
            Handler handler = new Handler(looper);
            handler.post(r);
        }
    }

    private class SupportWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every other URL goes to an external ACTION_VIEW activity; if none can handle it, the
            // agreement stays as it is.
            if(url.startsWith("http://mrgsgdpr")) {
                // load in webview
                return false;
            }
            // all other urls are opened externally
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no app opens this link, so the user stays on the agreement
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            dismissIfNeeded(url);
        }

        @Override
        public void onPageFinished(WebView webView, String s) {
            // Finishing any page, including about:blank after an error, triggers the delayed
            // reveal of the web view.
            mPageLoaded = true;
            super.onPageFinished(webView, s);
            setProgress(false);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any main-frame load error closes the dialog through handleError. The description and
            // code are only packed into the exception.
            handleError(new IOException(description + " (" + errorCode + ")"));
        }

        /**
         * Scans the URL for both markers. For example, "...?checkboxAgree&checkboxContact" accepts
         * with advertising true, "...?checkboxAgree" accepts with false, and "checkboxContact"
         * alone does nothing. The dialog is dismissed before the listener is told.
         */
        private void dismissIfNeeded(String url) {
            boolean accepted = false;
            boolean advertising = false;

            if (url.contains("checkboxAgree")) {
                accepted = true;
            }
            if (url.contains("checkboxContact")) {
                advertising = true;
            }

            if(accepted) {
                dismiss();
                invokeListenerAccept(advertising);
            }
        }
    }


    private class SupportWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            // Page console output is logged as "LEVEL - message", then the default handling runs.
            String msg = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message());
            MRGSLog.vp("MRGSGDPR Console " + msg);

            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * A close without acceptance is reported through the same errorShowingAgreement callback used
     * for errors.
     */
    private void invokeListenerClose() {
        if (mListener != null) {
            mListener.errorShowingAgreement();
        }
    }

    private void invokeListenerAccept(boolean advertising) {
        if (mListener != null) {
            mListener.userHasAcceptedGDPR(advertising);
        }
    }
}
