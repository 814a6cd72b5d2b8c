/*
 * Shows a support web page in a translucent dialog that covers the window, and links that page
 * with the app. Settings go in through the Builder or the setters before show(). onCreate then
 * builds a white FrameLayout that holds a WebView and a centered spinner. loadData fetches a
 * device id, signs the query and loads the page. WebView callbacks hide the spinner when a page
 * finishes, close the dialog on the close marker, and send load errors to the listener or to an
 * alert. Page scripts call a bridge registered as "MRGS"; the dialog answers by loading
 * javascript: URLs that pass keyboard height and upload progress into the page.
 */
package ru.pelraro.mrgservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MRGSMyComSupportDialog extends Dialog {

	/**
	 * Base origin of the page; its host is also the only host that shouldOverrideUrlLoading keeps
	 * inside the WebView.
	 */
	private static final String SUPPORT_SITE = "https://widget.support.my.com";
	/**
	 * Starting URL whose query loadData fills in through Uri.Builder.
	 */
	private static final String SUPPORT_URL = SUPPORT_SITE + "/?";

	private WebView mWebView;
	private ProgressBar mProgress;
	private boolean mFullscreen;
	private final boolean mHardwareAcceleration;
	/**
	 * Written by setProgress and read by the runnable it posts later, so the field is volatile.
	 */
	private volatile boolean mInProgress;
	/**
	 * Set by dismiss and reset in onCreate; it stops dismissIfNeeded from dismissing a second time
	 * and stops handleError from acting after close.
	 */
	private boolean mAlreadyDismissed;
	private String mCategory;
	private String mText;
	private MyComListener mListener;
	/**
	 * The error texts start at the same defaults as the Builder's, and showErrorDialog shows them.
	 */
	private String mErrorMessage = "Fail to load page";
	private String mErrorTitle = "Connection error";
	private String mErrorButton = "OK";
	/**
	 * Signs the page request; when null or empty, loadData takes the secret from the service
	 * instance and stores it here.
	 */
	private String mSecret;
	private final Activity mActivity;
    /**
     * Becomes true after the first page finishes; until then keyboard heights are not sent to the
     * page.
     */
    private boolean mPageLoaded = false;
    private String mRequestRationalActivityClassName;
    private String mRequestSettingClassName;
    private String mRequestRationalDialogText;
    private String mRequestRationalDialogHeader;
    private int mRequestRationalDialogTheme;
    private String mRequestSettingActivityClass;
    private String mRequestSettingsDialogText;
    private String mRequestSettingsDialogHeader;
    private String mRequestSettingsPositiveButton;
    private String mRequestSettingsNegativeButton;
    private String mRequestSettingsToastMessage;
    private int mRequestSettingsDialogTheme;
    private String mExtraParam;

    /**
     * Shared layout params that make the WebView fill its parent.
     */
    private static final FrameLayout.LayoutParams MATCH = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	private static final String ERROR_MESSAGE_DEFAULT = "Fail to load page";
    private static final String ERROR_TITLE_DEFAULT = "Connection error";
    private static final String ERROR_BUTTON_DEFAULT = "OK";

	/**
	 * Collects settings on any thread and creates the dialog only inside showOnUIThread; the
	 * dialog it builds always has hardware acceleration off.
	 */
	public static class Builder {
		private String mErrorMessage = ERROR_MESSAGE_DEFAULT;
		private String mErrorTitle = ERROR_TITLE_DEFAULT;
		private String mErrorButton = ERROR_BUTTON_DEFAULT;
		private String secret;
		private Activity activity;
		private boolean mFullscreen;
		private String mCategory;
		private String mText;
        private String mRequestRationalDialogText;
        private String mRequestRationalDialogHeader;
        private String mRequestSettingsDialogText;
        private String mRequestSettingsDialogHeader;
        private String mRequestSettingsPositiveButton;
        private String mRequestSettingsNegativeButton;
        private String mRequestSettingsToastMessage;
        private String mExtraParam;

        private MyComListener mListener;

		public void setCategory(String category) {
			this.mCategory = category;
		}

		public void setText(String text) {
			mText = text;
		}

        public void setExtraParam(String extraParam) {mExtraParam = extraParam;}

		public void setErrorMessage(String errorMessage) {
			this.mErrorMessage = errorMessage;
		}

		public void setErrorTitle(String errorTitle) {
			this.mErrorTitle = errorTitle;
		}

		public void setErrorButton(String errorButton) {
			this.mErrorButton = errorButton;
		}

		public void setSecret(String secret) {
			this.secret = secret;
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}

		public void setFullscreen(boolean fullscreen) {
			this.mFullscreen = fullscreen;
		}

        public void setRequestRationalDialogText(String requestRationalDialogText) {
            this.mRequestRationalDialogText = requestRationalDialogText;
        }

        public void setRequestRationalDialogHeader(String requestRationalDialogHeader) {
            this.mRequestRationalDialogHeader = requestRationalDialogHeader;
        }

        public void setRequestSettingsDialogText(String requestSettingsDialogText) {
            this.mRequestSettingsDialogText = requestSettingsDialogText;
        }

        public void setRequestSettingsDialogHeader(String requestSettingsDialogHeader) {
            this.mRequestSettingsDialogHeader = requestSettingsDialogHeader;
        }

        public void setRequestSettingsPositiveButton(String requestSettingsPositiveButton) {
            this.mRequestSettingsPositiveButton = requestSettingsPositiveButton;
        }

        public void setRequestSettingsNegativeButton(String requestSettingsNegativeButton) {
            this.mRequestSettingsNegativeButton = requestSettingsNegativeButton;
        }

        public void setRequestSettingsToastMessage(String requestSettingsToastMessage) {
            this.mRequestSettingsToastMessage = requestSettingsToastMessage;
        }

        public void setListener(MyComListener listener) {
			this.mListener = listener;
		}

		public void showOnUIThread() {
			MRGSThreadUtil.invokeInUiThread(new Runnable() {
				@Override
				public void run() {
					// Passing false skips the hardware layer that addWebView would otherwise set.
					MRGSMyComSupportDialog dialog = new MRGSMyComSupportDialog(activity, secret, false);

					// Rationale texts are forwarded only when both header and text are non-empty;
					// otherwise the dialog keeps its own values.
					if(!TextUtils.isEmpty(mRequestRationalDialogText) &&
                       !TextUtils.isEmpty(mRequestRationalDialogHeader)) {

                        dialog.setRequestRationalDialogParams(mRequestRationalDialogHeader, mRequestRationalDialogText);
                    }

                    // Settings-dialog strings are forwarded only when all three checked strings
                    // are non-empty, and the theme passed back is the dialog's own default, so the
                    // Builder never changes it.
                    if(!TextUtils.isEmpty(mRequestRationalDialogText) &&
                       !TextUtils.isEmpty(mRequestSettingsDialogText) &&
                       !TextUtils.isEmpty(mRequestSettingsToastMessage)) {

                        dialog.setRequestSettingsDialogParams(mRequestSettingsDialogHeader, mRequestSettingsDialogText, mRequestSettingsToastMessage,
                                dialog.mRequestSettingsDialogTheme, mRequestSettingsPositiveButton, mRequestSettingsNegativeButton);
                    }

					// Empty strings are skipped, so the dialog keeps its default texts instead of
					// showing a blank title, message or button.
					if (!TextUtils.isEmpty(mErrorMessage)) {
						dialog.setErrorMessage(mErrorMessage);
					}
					if (!TextUtils.isEmpty(mErrorTitle)) {
						dialog.setErrorTitle(mErrorTitle);
					}
					if (!TextUtils.isEmpty(mErrorButton)) {
						dialog.setErrorButton(mErrorButton);
					}
					if (!TextUtils.isEmpty(mCategory)) {
						dialog.setCategory(mCategory);
					}
					// setText HTML-encodes the text before it is placed in the URL fragment.
					if (!TextUtils.isEmpty(mText)) {
						dialog.setText(mText);
					}
                    if (!TextUtils.isEmpty(mExtraParam)) {
                        dialog.addExtraParam(mExtraParam);
                    }
					// Listener and fullscreen are copied even when unset; a null listener means
					// errors fall back to the alert.
					dialog.setListener(mListener);
					dialog.setFullscreen(mFullscreen);
					// show() triggers onCreate, which starts the page load.
					dialog.show();
				}
			});
		}

	}

	/**
	 * @param activity - Activity
	 * @param secret - secret string
	 */
	public MRGSMyComSupportDialog(Activity activity, String secret) {
		// Dialogs built directly through these constructors keep hardware acceleration on.
		this(activity, secret, true);
	}

	public MRGSMyComSupportDialog(Activity activity) {
		this(activity, null, true);
	}

	public MRGSMyComSupportDialog(Activity activity, String secret, boolean hwAcceleration) {
		// The translucent, no-title theme lets the dialog cover the window; onCreate paints its
		// own white background over it.
		super(activity, android.R.style.Theme_Translucent_NoTitleBar);
		mSecret = secret;
		mActivity = activity;
		mHardwareAcceleration = hwAcceleration;
		// On API 21 and above both helper dialogs default to the light Material alert theme; below
		// that they stay 0, which startUpload treats as unset and leaves out of the Intent.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mRequestRationalDialogTheme = android.R.style.Theme_Material_Light_Dialog_Alert;
		}
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mRequestSettingsDialogTheme = android.R.style.Theme_Material_Light_Dialog_Alert;
        }
	}

	/**
	 * Set class name that inherits from Activity
	 * @param className name of the class that inherits from Activity and use for create Activity
	 */
    public void setRequestRationalActivityClassName(String className) {
        mRequestRationalActivityClassName = className;
	}

	/**
	 * Set params for rational dialog.
	 * @param header String that contain header for rational dialog
	 * @param text String that contain text for rational dialog
	 * @param themeResId Theme for rational dialog
	 */
	public void setRequestRationalDialogParams(String header, String text, int themeResId) {
        this.mRequestRationalDialogText = text;
        this.mRequestRationalDialogHeader = header;
        this.mRequestRationalDialogTheme = themeResId;
	}


	/**
	 * Set params for rational dialog.
	 * @param header String that contain header for rational dialog
	 * @param text String that contain text for rational dialog
	 */
	public void setRequestRationalDialogParams(String header, String text) {
        this.mRequestRationalDialogText = text;
        this.mRequestRationalDialogHeader = header;
	}

    /**
     * Set class name that inherits from Activity
     * @param className name of the class that inherits from Activity and use for create Activity
     */
    public void setRequestSettingClassName(String className) {
        mRequestSettingClassName = className;
    }

	/**
	 * These overloads store the values that startUpload copies into the Intent; this one leaves
	 * the current theme and button texts as they are.
	 */
	public void setRequestSettingsDialogParams(String header, String text, String toastMessage) {
		this.mRequestSettingsDialogText = text;
		this.mRequestSettingsDialogHeader = header;
		this.mRequestSettingsToastMessage = toastMessage;
	}

	public void setRequestSettingsDialogParams(String header, String text, String toastMessage, int themeResId) {
		this.mRequestSettingsDialogText = text;
		this.mRequestSettingsDialogHeader = header;
		this.mRequestSettingsToastMessage = toastMessage;
		this.mRequestSettingsDialogTheme = themeResId;
	}

    public void setRequestSettingsDialogParams(String header, String text, String toastMessage, int themeResId,
                                               String okButton, String cancelButton) {
        this.mRequestSettingsDialogText = text;
        this.mRequestSettingsDialogHeader = header;
        this.mRequestSettingsPositiveButton = okButton;
        this.mRequestSettingsNegativeButton = cancelButton;
        this.mRequestSettingsToastMessage = toastMessage;
        this.mRequestSettingsDialogTheme = themeResId;
    }

	public void setListener(MyComListener listener) {
		this.mListener = listener;
	}

	/**
	 * Error message, shown when the page fails to load
	 * @param message
	 */
	public void setErrorMessage(String message) {
		this.mErrorMessage = message;
	}

	/**
	 * Set error title. Used by showErrorDialog() when the listener doesn't handle the error
	 * @param title
	 */
	public void setErrorTitle(String title) {
		this.mErrorTitle = title;
	}

	/**
	 * Set error button title. Used by showErrorDialog() when the listener doesn't handle the error
	 * @param button
	 */
	public void setErrorButton(String button) {
		this.mErrorButton = button;
	}

	/**
	 * Fullscreen mode for dialog
	 * @param fullscreen
	 */
	public void setFullscreen(boolean fullscreen) {
		this.mFullscreen = fullscreen;
	}

	/**
	 * Determine the Support site should be open on a category tab.
	 * @param category
	 */
	public void setCategory(String category) {
		this.mCategory = category;
	}
	/**
	 * Encodes HTML special characters, so "a&b" is stored as "a&amp;b" before loadData appends it
	 * after the category in the fragment.
	 */
	public void setText(String text) {
		this.mText = TextUtils.htmlEncode(text);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MRGSLog.vp("MRGSMyComSupport Dialog onCreate");
		mAlreadyDismissed = false;

		// requestWindowFeature has to run before setContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Resize mode shrinks the visible frame when the keyboard opens, and
		// keyboardLayoutListener measures that change.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		if(mFullscreen) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		FrameLayout content = new FrameLayout(getContext());
		content.setBackgroundColor(0xFFFFFFFF);

		addWebView(content);
		addProgressBar(content);
		// The spinner shows and the WebView stays invisible until onPageFinished calls
		// setProgress(false).
		setProgress(true);

        // Subscribe on keyboard layout changed event
        content.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);

		setContentView(content);

		// Loading starts only after the views exist, because the callback in loadData uses
		// mWebView.
		loadData();
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history first and closes the dialog only when no history is
		// left.
		if(mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void dismiss() {
		// The flag is set first, so an error raised while the page is stopped and blanked is
		// ignored by handleError.
		mAlreadyDismissed = true;
		mWebView.stopLoading();
		mWebView.loadUrl("about:blank");
		// The listener is told of every dismissal, including those from the close marker and from
		// the error alert's button.
		invokeListenerClose();
		super.dismiss();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	private void addWebView(ViewGroup content) {
		mWebView = new WebView(getContext());
		mWebView.setVerticalScrollBarEnabled(true);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.setWebViewClient(new SupportWebViewClient());
		mWebView.setWebChromeClient(new SupportWebChromeClient());
		// JavaScript and DOM storage are turned on for the page, which also calls the MRGS bridge.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		// Page scripts reach MRGSJavaScript as window.MRGS.
		mWebView.addJavascriptInterface(new MRGSJavaScript(), "MRGS");

        // A hardware layer is set only on API 11 and above, and only when the constructor enabled
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mHardwareAcceleration) {
			mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

		mWebView.setLayoutParams(MATCH);
		content.addView(mWebView);
	}

    public void addExtraParam(String extraParam){
        mExtraParam = extraParam;
    }

    /**
     * Runs on every layout pass of the content view and sends an estimated keyboard height to the
     * page.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            // Getting navigation bar height
            int navigationBarHeight = 0;
            int resourceId = mActivity.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                navigationBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
            }

            // Getting status bar height
            int statusBarHeight = 0;
            // Outside fullscreen the status bar height is subtracted below; if the resource is
            // missing it stays 0.
            resourceId = mActivity.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = mActivity.getResources().getDimensionPixelSize(resourceId);
            }

            // Getting screen height (without navigationBar and statusBar)
            Rect windowRect = new Rect();
            // The visible frame excludes the area covered by the keyboard once the window has
            // resized.
            getWindow().getDecorView().getWindowVisibleDisplayFrame(windowRect);

            // Getting height of window without system decorations
            WindowManager wm = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            // Full display height in pixels, taken from the activity's default display.
            wm.getDefaultDisplay().getMetrics(dm);

            // Getting keyboard height; outside fullscreen the visible frame also leaves out the status bar
            int keyboardHeight = dm.heightPixels - windowRect.height() - (mFullscreen ? 0 : statusBarHeight);

            // Example: a 1920 px display, a 1080 px visible frame and a 63 px status bar give 777,
            // sent as keyboardSize(777); any result of 0 or below is sent as 0.
            if (keyboardHeight <= 0) {
                onHideKeyboard();
            } else {
                onShowKeyboard(keyboardHeight);
            }
        }
    };

    public void onHideKeyboard() {
        // Heights arriving before the first page finishes are dropped, not queued.
        if (mPageLoaded)
            mWebView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", 0));
    }

    public void onShowKeyboard(int height) {
        if (mPageLoaded)
            mWebView.loadUrl(String.format(Locale.US, "javascript:window.keyboardSize(%d)", height));
    }

	private void addProgressBar(ViewGroup content) {
		mProgress = new ProgressBar(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		mProgress.setLayoutParams(params);
		content.addView(mProgress);
	}

	/**
	 * Showing takes effect at once. Hiding waits 50 ms and is skipped if progress was turned on
	 * again in the meantime, so a quick following load keeps the spinner up.
	 */
	private void setProgress(boolean progress) {
		mInProgress = progress;
		if(progress) {
			mProgress.setVisibility(View.VISIBLE);
			mWebView.setVisibility(View.INVISIBLE);
		} else {
			Handler handler = new Handler(Looper.getMainLooper());
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!mInProgress){
						mProgress.setVisibility(View.INVISIBLE);
						mWebView.setVisibility(View.VISIBLE);
					}
				}
			}, 50);
		}
	}

	private void loadData() {
		// The builder is captured by the callback, which fills in the query once the device id
		// arrives.
		final Uri.Builder builder = Uri.parse(SUPPORT_URL).buildUpon();

		MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {

			@Override
			public void result(String deviceId) {

				// Authentication type "1" is both sent and signed, so the two values must stay the
				// same.
				String authenticationType = "1";
				// The project id falls back to the application id when the support service has
				// none set.
				String projectId = MRGService.instance().getMyComSupport().getProjectId();
				if(TextUtils.isEmpty(projectId)) {
					projectId = MRGSApplication.instance()._appId;
				}
				if(TextUtils.isEmpty(mSecret)) {
					mSecret = MRGService.instance().getMyComSupport().getSecret();
				}
				String userId = MRGSUsers.instance().getCurrentUserId();
				String locale = Locale.getDefault().toString();

				// The signature covers type, project, user and secret only; device id, locale and
				// idfa are sent outside it.
				String sig = MRGSMyComSupport.getSignature(authenticationType, projectId, userId, mSecret);

				builder.appendQueryParameter("authentication_type", authenticationType);
				builder.appendQueryParameter("project_id", projectId);
				builder.appendQueryParameter("user_id", userId);
				builder.appendQueryParameter("device_id", deviceId);
				builder.appendQueryParameter("locale", locale);
				// The advertising id is sent only when the device has one set.
				if(MRGSDevice.instance().isAdvertisingIdSet()) {
					builder.appendQueryParameter("idfa", MRGSDevice.instance().getAdvertisingId());
				}
				builder.appendQueryParameter("sign", sig);
				builder.appendQueryParameter("v", "2");

				Uri uri = builder.build();
				if (uri != null) {
					String result = uri.toString();
					// extra_param is URL-encoded and appended by hand after build(); if encoding
					// fails it is logged and left out.
					if(!TextUtils.isEmpty(mExtraParam)) {
						try {
							String value = URLEncoder.encode(mExtraParam, "utf-8");
							result += "&extra_param=" + value;
						} catch (Exception e) {
							MRGSLog.vp("MRGSMyComSupport Can not encode extraParam " + mExtraParam);
						}
					}
					// Category and text go into the fragment: category "billing" with text "card"
					// gives ...#/billing/card, while text without a category is not used.
					if(mCategory != null) {
						result += "#/" + mCategory;
						if(mText != null) {
							result += "/" + mText;
						}
					}
					mWebView.loadUrl(result);
					MRGSLog.d("loadData: uri is " + result);
				} else {
					MRGSLog.d("loadData: uri is null");
				}
			}
		};
		// The device id lookup drives the rest of the load; nothing is requested until the
		// callback runs.
		MRGSDevice.instance().getOpenUDID(callback);
	}

	/**
	 * Keeps navigation on the support host, watches for the close marker and ends the progress
	 * state when a page finishes.
	 */
	private class SupportWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Only https URLs on the support site's host stay inside the WebView. Any other link
			// is handed to the system through ACTION_VIEW; a link that no app handles is dropped.
			Uri uri = Uri.parse(url);
			// Example: an https URL on the support host returns false and loads in place, while
			// http on the same host goes to ACTION_VIEW.
			if("https".equals(uri.getScheme()) && Uri.parse(SUPPORT_SITE).getHost().equals(uri.getHost())) {
				return false;
			} else {
				Intent externalLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					getContext().startActivity(externalLinkIntent);
				} catch (ActivityNotFoundException e) {
					MRGSLog.error("no app for " + url, e);
				}
				// Returning true tells the WebView not to load this URL itself.
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The close marker is checked both when a page starts and when it finishes; the
			// mAlreadyDismissed check keeps the second check from dismissing again.
			dismissIfNeeded(url);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			dismissIfNeeded(url);

            // Once set, this stays true for the life of the dialog instance and allows keyboard
            // reports.
            mPageLoaded = true;

			super.onPageFinished(view, url);
            setProgress(false);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The description and code are wrapped in an IOException, so description d with code
			// -2 becomes "d (-2)".
			handleError(new IOException(description + " (" + errorCode + ")"));
		}

		private void dismissIfNeeded(String url) {
			// A URL that contains "#/close" anywhere in it closes the dialog.
			if(url.contains("#/close") && !mAlreadyDismissed) {
				dismiss();
            }
		}
	}

	private class SupportWebChromeClient extends WebChromeClient {
			@Override
			public boolean onConsoleMessage(ConsoleMessage cmsg) {
			// Page console output goes to the log at verbose level, prefixed with its message
			// level.
			String msg = String.format("%s - %s", cmsg.messageLevel(), cmsg.message());
			MRGSLog.v("[My.com Support Console] " + msg);
			return super.onConsoleMessage(cmsg);
		}
	}

	/**
	 * Ignored after dismissal. Otherwise the page is blanked on the main thread and the listener
	 * decides: true means it handled the error and the dialog closes at once, while false or no
	 * listener shows the alert, whose button closes it.
	 */
	private void handleError(final Exception ex) {
		if(mAlreadyDismissed) {
			return;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebView.loadUrl("about:blank");
				if(!invokeListenerError(ex)) {
					showErrorDialog();
				} else {
					dismiss();
				}
			}
		});
	}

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
	 * Runs the task at once on the main thread and otherwise posts it there, so callers on any
	 * thread get main-thread execution.
	 */
	private void runOnUiThread(Runnable runnable) {
		Looper looper = Looper.getMainLooper();
		if(looper.getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			Handler handler = new Handler(looper);
			handler.post(runnable);
		}
	}

	private static String toJsStringLiteral(String value) {
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The c < 128 test keeps non-ASCII letters escaped, even though isLetterOrDigit
			// accepts them.
			if (c < 128 && Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.append('\'').toString();
	}

	/**
	 * Because of the short-circuit, a null listener counts as not handling the error.
	 */
	private boolean invokeListenerError(Exception ex) {
		return mListener != null && mListener.onMyComSupportError(ex);
	}

	private void invokeListenerClose() {
		if(mListener != null) {
			mListener.onMyComSupportClose();
		}
	}

	/**
	 * Bridge methods are called from a WebView background thread, so each WebView call is posted
	 * to the activity's UI thread.
	 */
	public class MRGSJavaScript
	{
		/** Start the file upload activity. **/
		@JavascriptInterface
		public void startUpload(){
			// Tells the page that the add-file button was pressed, before the upload activity
			// opens.
			final String finalJsCommand = "javascript:window.addFileBtnOnClick()";
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					MRGSLog.d("WEBVIEW " + finalJsCommand);
					mWebView.loadUrl(finalJsCommand);
				}
			});

			// The callback is kept in a static field of the upload activity, so results reach only
			// the dialog that started the latest upload.
			MRGSMyComSupportUtilActivity.responseCallback = new MRGSMyComSupportUtilActivity.OnUploadResponseCallback() {
				@Override
				public void onUploadStart() {
					final String finalJsCommand = "javascript:window.fileOnStartLoading()";
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MRGSLog.d("WEBVIEW " + finalJsCommand);
							mWebView.loadUrl(finalJsCommand);
						}
					});
				}

				@Override
				public void onUploadFinished(String response){
					// This value is passed when the response is null or cannot be parsed: an empty
					// name and error code '777'.
					String jsCommand = "javascript:window.addFile('', '777')";
					if(response != null){
						try{
							JSONObject responseJson = new JSONObject(response);
							// Only the first entry of the "file" array is used, and a missing
							// error key is passed as "0".
							JSONArray files = responseJson.getJSONArray("file");
							JSONObject jsonObject = files.getJSONObject(0);
							String md5name = jsonObject.optString("md5name");
							String error = "0";
							if (jsonObject.has("error")){
								error = jsonObject.optString("error");
							}
							// Both values go through toJsStringLiteral; for example md5name abc
							// with no error gives window.addFile('abc', '0').
							jsCommand = String.format("javascript:window.addFile(%s, %s)", toJsStringLiteral(md5name), toJsStringLiteral(error));
						}catch (Exception ex){
							MRGSLog.error("Fail to parse upload response from My.com Support", ex);
						}
					}
					final String finalJsCommand = jsCommand;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							MRGSLog.d("WEBVIEW " + finalJsCommand);
							mWebView.loadUrl(finalJsCommand);
						}
					});
				}
			};

			// Each optional setting is put in the Intent only when it is non-empty, or non-zero
			// for themes, so the activity finds unset values as missing extras.
			Intent requestRationalActivityIntent = new Intent(mActivity, MRGSMyComSupportUtilActivity.class);
            if(mRequestRationalActivityClassName != null && !mRequestRationalActivityClassName.equals("")) {
                requestRationalActivityIntent.putExtra("requestResult", mRequestRationalActivityClassName);
            }

            if(mRequestRationalDialogText != null && !mRequestRationalDialogText.equals("")) {
                requestRationalActivityIntent.putExtra("dialogText", mRequestRationalDialogText);
            }

            if(mRequestRationalDialogHeader != null && !mRequestRationalDialogHeader.equals("")) {
                requestRationalActivityIntent.putExtra("dialogHeader", mRequestRationalDialogHeader);
            }

            if(mRequestRationalDialogTheme != 0) {
                requestRationalActivityIntent.putExtra("dialogTheme", mRequestRationalDialogTheme);
            }

            if(mRequestSettingClassName != null && !mRequestSettingClassName.equals("")) {
                requestRationalActivityIntent.putExtra("settingResult", mRequestSettingClassName);
            }

            if(mRequestSettingsDialogText != null && !mRequestSettingsDialogText.equals("")) {
                requestRationalActivityIntent.putExtra("settingsDialogText", mRequestSettingsDialogText);
            }

            if(mRequestSettingsDialogHeader != null && !mRequestSettingsDialogHeader.equals("")) {
                requestRationalActivityIntent.putExtra("settingsDialogHeader", mRequestSettingsDialogHeader);
            }

            if(mRequestSettingsDialogTheme != 0) {
                requestRationalActivityIntent.putExtra("settingsDialogTheme", mRequestSettingsDialogTheme);
            }

            if(mRequestSettingsPositiveButton != null && !mRequestSettingsPositiveButton.equals("")) {
                requestRationalActivityIntent.putExtra("settingsDialogOk", mRequestSettingsPositiveButton);
            }

            if(mRequestSettingsNegativeButton != null && !mRequestSettingsNegativeButton.equals("")) {
                requestRationalActivityIntent.putExtra("settingsDialogCancel", mRequestSettingsNegativeButton);
            }

			if(mRequestSettingsToastMessage != null && !mRequestSettingsToastMessage.equals("")) {
				requestRationalActivityIntent.putExtra("settingsDialogToast", mRequestSettingsToastMessage);
			}

            mActivity.startActivity(requestRationalActivityIntent);
		}

		/** Save the notification url for the current user. **/
		@JavascriptInterface
		public void setNotificationUrl(String url){
			// Nothing is saved without a current user id, because the saved info is keyed by that
			// id.
			final String user_id = MRGSUsers.instance().getCurrentUserId();
			if (user_id == null || user_id.length() == 0){
				return;
			}
			MRGSMyComSupport.saveInfo(new MRGSMyComSupport.Info(user_id, url));
		}
	}

	/**
	 * onMyComSupportError returns true when the listener has handled the error;
	 * onMyComSupportClose is called from dismiss.
	 */
	public interface MyComListener {
		boolean onMyComSupportError(Exception ex);
		void onMyComSupportClose();
	}
}
