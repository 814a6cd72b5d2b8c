/*
 * Shows a full-window WebView that opens the Facebook OAuth dialog with response_type=token, then
 * waits for the browser to reach the redirect address. When a page starting with that address
 * begins to load, access_token is read from its URL and the dialog dismisses itself. dismiss is
 * the one place the result is reported: onAuthorized when a token was captured, otherwise
 * onAuthFailed, so back presses and load errors also end as failures. A spinner covers the WebView
 * until a page finishes loading.
 */
package ru.pelraro.mrgservice.gc.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
import java.util.Locale;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.gc.auth.IGCAuthController.IAuthResult;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public class FacebookAuthDialog extends Dialog {
	
	private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	
	private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
	private static final String ERROR_TITLE_DEFAULT = "Connection error";
	private static final String ERROR_BUTTON_DEFAULT = "OK";
	
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	private static final String REDIRECT_URL = "https://gamecenter.example/gamecenter/login.php";

	private IGCAuthController authController;
	private String authToken;
	
	private IAuthResult authResult;
	
	private WebView mWebView;
	private ProgressBar mProgress;
	
	private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
	private String mErrorTitle = ERROR_TITLE_DEFAULT;
	private String mErrorButton = ERROR_BUTTON_DEFAULT;
	
	private boolean mFullscreen;
	/**
	 * Set by dismiss so that handleError does nothing once the dialog is already closing.
	 */
	private boolean mAlreadyDismissed;
	/**
	 * Read later by the delayed runnable in setProgress, so a setProgress(true) that lands within
	 * the 50 ms delay keeps the spinner showing.
	 */
	private volatile boolean mInProgress;
	

	/**
	 * Creates a web view (WebView) popup dialog with a context owner reference
	 * 
	 * @param context - parent context
	 */
	public FacebookAuthDialog(@NonNull Activity context, @NonNull IGCAuthController authController, @NonNull IAuthResult authResult) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);

        this.authResult = authResult;
        this.authController = authController;
	}

	/**
	 * Takes effect only if called before the dialog is created, because onCreate reads mFullscreen
	 * once.
	 */
	public void setFullscreen(boolean value) {
		mFullscreen = value;
	}

	/**
	 * Creates a webview dialog.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		MRGSLog.vp("FacebookAuthDialog onCreate");
		mAlreadyDismissed = false;

		//Remove title panel
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Resize the window when the soft keyboard is shown
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		if(mFullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// On API 16 and up the system bars are also hidden through the decor view; on API 19
			// and up IMMERSIVE keeps them hidden while the user touches the page.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				View decorView = getWindow().getDecorView();
				int uiOption = View.SYSTEM_UI_FLAG_FULLSCREEN |
						       View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
						       View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
						       View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
						       View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					uiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE;
				}
				decorView.setSystemUiVisibility(uiOption);
			}
		}
		
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackgroundColor(Color.WHITE);
        // The WebView is added before the progress bar so the spinner draws above it in the
        // FrameLayout; setProgress must come after both, since it touches both views.
        addWebView(frameLayout);
        addProgressBar(frameLayout);
        setProgress(true);
        setContentView(frameLayout);

		loadData();
		
		// Below API 19 the WebView switches to software rendering, replacing the hardware layer
		// set in addWebView.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	@Override
	public void onBackPressed() {
		dismiss();
	}
	
	@Override
	public void dismiss() {
		// The flag is set first so that an error arriving during teardown is ignored by
		// handleError.
		mAlreadyDismissed = true;
		mWebView.stopLoading();

        // A null or empty token (no redirect seen, or a redirect without access_token) is reported
        // as a failure.
        if (!MRGSStringUtils.isEmpty(authToken)) {
            authResult.onAuthorized(authToken);
        } else {
            authResult.onAuthFailed();
        }

		super.dismiss();
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void addWebView(ViewGroup frameLayout) {
		mWebView = new WebView(getContext());

		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new SupportWebViewClient());
		mWebView.setWebChromeClient(new SupportWebChromeClient());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}
		mWebView.setLayoutParams(MATCH);
		frameLayout.addView(mWebView);
	}

	private void addProgressBar(ViewGroup frameLayout) {
		mProgress = new ProgressBar(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		mProgress.setLayoutParams(lp);
		frameLayout.addView(mProgress);
	}

	
	private void setProgress(boolean value) {
		mInProgress = value;
		if(value) {
			mProgress.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		} else {
			// Hiding the spinner waits 50 ms on the main thread and is skipped if loading
			// restarted meanwhile, so a quick chain of redirects does not flash partial pages.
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
		// Builds the implicit-grant URL from the client id, the redirect address, a fixed state of
		// 1 and response_type=token, so the token arrives inside the redirect URL itself.
		String authUrl = String.format(Locale.getDefault(), "https://www.facebook.com/v3.0/dialog/oauth?client_id=%s&redirect_uri=%s&state=%d&response_type=token", APP_ID, REDIRECT_URL, 1);
		mWebView.loadUrl(authUrl); 
	}

	private class SupportWebViewClient extends WebViewClient {
	    
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        return super.shouldOverrideUrlLoading(view, url);
	    }
	    
	    @Override
	    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
			// The redirect page carries the token in its URL
			if (url.startsWith(REDIRECT_URL)) {
				getAuthTokenFromUrl(url);
				dismiss();
			}
	    }
	    
	    @Override
	    public void onPageFinished(WebView webView, String url) {

			super.onPageFinished(webView, url);
			// Every finished page ends the progress state, including the pages shown before the
			// redirect.
			setProgress(false);
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	    	// Any load error closes the dialog; with no token captured yet, dismiss reports
	    	// failure.
	    	handleError(new IOException(description + " (" + errorCode + ")"));
	    }

	}
	
	private class SupportWebChromeClient extends WebChromeClient {
	    
		@Override
	    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String debugInfo = String.format("%s - %s", consoleMessage.messageLevel(), consoleMessage.message()); 
			MRGSLog.vp("FacebookAuthDialog Console " + debugInfo);
	        return super.onConsoleMessage(consoleMessage);
	    }

	}

	
	private void handleError(final Exception ex) {
		if(mAlreadyDismissed) {
			return;
		}

		// Обрабатываем ошибку в UI треде
		MRGSThreadUtil.invokeInUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because the WebView and the Dialog must be touched there;
				// the page is blanked before the dialog closes.
				mWebView.loadUrl("about:blank");
				dismiss();
			}
		});
	}

    private void getAuthTokenFromUrl(String url) {
		MRGSMap urlPart = MRGS.fromHTTP(url);
		// If the parsed URL has no access_token, authToken becomes null and dismiss reports
		// failure.
		authToken = (String)urlPart.get("access_token");
    }
	
	private void showErrorDialog() {
    	AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
    	alertBuilder.setTitle(mErrorTitle);
    	alertBuilder.setMessage(mErrorMessage);
    	alertBuilder.setPositiveButton(mErrorButton, new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			// Pressing the button closes this dialog as well, which reports the auth result.
    			dismiss();
    		}
    	});
    	AlertDialog alert = alertBuilder.create();
    	alert.show();
	}
}
