package ru.pelraro.mrgservice;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * This class provides simple and completely customizable way to ask users to rate your app.
 * You can also ask for feedback.
 * It is easy to use this class for development. First, call `setRateURL` with some string if needed. then, call `open`.
 */
public class MRGSRate
{
	/**
	 * Text of the title in Rate it! alert.
	 */
	private String _alertTitle = "If you like our game, please rate it or send feedback.";

	/**
	 * Caption for rate button of alert.
	 */
	private String _alertRateButton = "Rate Now";

	/**
	 * Caption for feedback button of alert.
	 */
	private String _alertFeedbackButton = "Send Feedback";

	/**
	 * Caption for cancel button of alert.
	 */
	private String _alertCancelButton = "No, Thanks";

	//==============================================
	// Feedback screen customization
	//==============================================

	/**
	 * Text of the title in Send Feedback screen.
	 */
	private String _FeedBackSendFeedBackTitle = "Send Feedback";

	/**
	 * Text of label in Send Feedback screen.
	 */
	private String _FeedBackTitle = "If you have any questions and/or problems, don't hesitate to contact us. Thank you.";

	/**
	 * Caption of email address input.
	 */
	private String _FeedBackEmailTitle = "Email:";

	/**
	 * Caption of email subject input.
	 */
	private String _FeedBackSubjectTitle = "Subject:";

	/**
	 * Caption of email content input.
	 */
	private String _FeedBackBodyTitle = "Body:";

	/**
	 * Caption of send email button.
	 */
	private String _FeedBackSendButton = "Send";

	/**
	 * Caption of cancel button in Send Feedback screen.
	 */
	private String _FeedBackCancelButton = "Cancel";

	/**
	 * Specifies whether to show subject input in Send Feedback screen.
	 */
	private Boolean _FeedBackSubject = false;

	/**
	 * You can set url of any "rate it" service.
	 * If not set, default url of marketplace in current device will be used.
	 */
	private String _rateURL = null;

	/**
	 * Empty constructor. Create an instance of the MRGSRate class.
	 *
	 * @return an instance of the MRGSRate class
	 */
	public static MRGSRate create()
	{
		// Each call returns a separate instance holding the default captions; setters on one
		// instance do not affect another.
		return new MRGSRate();
	}

	/**
	 * Shows alert to ask user to rate your app or send feedback.
	 *
	 * @param isShowFeedback show "Send Feedback" button in alert
	 */
	public void open(final boolean isShowFeedback)
	{
		MRGSLog.function();
		// The rated flag is keyed by app version and build, so a new version or build asks again
		// even if an older one was rated.
		if (!isRated())
		{
			final List<String> list = new ArrayList<String>();
			list.add(_alertRateButton);
			if(isShowFeedback)
			{
				list.add(_alertFeedbackButton);
			}
			list.add(_alertCancelButton);
			// Without a current activity there is nothing to attach the dialog to, so the call
			// silently does nothing.
			Context ctx = MRGService.instance().getCurrentActivity();
			if (ctx == null) {
				return;
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(this._alertTitle);
			CharSequence[] cs = list.toArray(new CharSequence[list.size()]);
			builder.setItems(cs, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int item)
				{
					// Item indexes follow the list order built above: 0 is rate, 1 is feedback
					// only when that button was added, otherwise 1 is cancel and falls through
					// with no action.
					switch (item)
					{
						case 0:
							boolean opened = MRGSRate.rateNow(_rateURL);
							// This key format must stay identical to the one in isRated, or a
							// rating would never be recognised.
							final String rateKey = String.format("MRGSRateIT%s:%s", MRGSApplication.instance().getApplicationVersion(), MRGSApplication.instance().getApplicationBuild());
							// The flag is set once the store is opened, whether or not the user
							// actually rates.
							if (opened) MRGS.setUserDefaults(rateKey, true);
							break;
						case 1:
							if(isShowFeedback)
							{
								MRGSRate.this.showFeedback();
							}
							break;
					}

				}
			}).setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}
		else
		{
			// Once rated for this version and build, open never shows the dialog again.
			MRGSLog.v("RateIt has already been used!");
		}
	}

	/**
	 * Show feedback controller.
	 */
	public void showFeedback()
	{
		MRGSLog.function();
		// All captions are copied at the moment of the call; later setter calls do not change a
		// screen already opened.
		MRGSSendFeedbackActivity feedBack = MRGSSendFeedbackActivity.create();
		feedBack.setFeedBackSendFeedBackTitle(_FeedBackSendFeedBackTitle);
		feedBack.setFeedBackBodyTitle(_FeedBackBodyTitle);
		feedBack.setFeedBackCancelButton(_FeedBackCancelButton);
		feedBack.setFeedBackEmailTitle(_FeedBackEmailTitle);
		feedBack.setFeedBackSendButton(_FeedBackSendButton);
		feedBack.setFeedBackSubject(_FeedBackSubject);
		feedBack.setFeedBackTitle(_FeedBackTitle);
		feedBack.setFeedBackSubjectTitle(_FeedBackSubjectTitle);
		feedBack.open(_FeedBackSubject);
	}

	/**
	 * Checks if user already rated this app. App searches user defaults for corresponding key.
	 *
	 * @return true if the key exists, otherwise false
	 */
	public boolean isRated()
	{
		MRGSLog.function();
		final String rateKey = String.format("MRGSRateIT%s:%s", MRGSApplication.instance().getApplicationVersion(), MRGSApplication.instance().getApplicationBuild());
		// Defaults to false when the key has never been written.
		return MRGS.getUserDefaults(rateKey, false);
	}

	/**
	 * A class method to open browser and redirect the user to any 'rate it' url.
	 *
	 * @param rateURL any 'rate it' url or null if you want to call the default url for used marketplace in current device
	 */
	public static boolean rateNow(String rateURL)
	{
		MRGSLog.function();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		if (rateURL == null)
		{
			rateURL = "market://details?id=" + MRGSApplication.instance().getApplicationBundleIdentifier();
		}
		intent.setData(Uri.parse(rateURL));
		// NEW_TASK lets the store open in its own task rather than on top of the game's back
		// stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Unlike open, this does not check for a missing current activity.
		try {
			MRGService.instance().getCurrentActivity().startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			MRGSLog.error("no app opens " + rateURL, e);
			return false;
		}
	}

	public void setAlertTitle(final String text)
	{
		MRGSLog.function();
		this._alertTitle = text;
	}

	public void setAlertRateButton(final String text)
	{
		MRGSLog.function();
		this._alertRateButton = text;
	}

	public void setAlertFeedbackButton(final String text)
	{
		MRGSLog.function();
		this._alertFeedbackButton = text;
	}

	public void setAlertCancelButton(final String text)
	{
		MRGSLog.function();
		this._alertCancelButton = text;
	}

	public void setFeedBackSendFeedBackTitle(final String text)
	{
		MRGSLog.function();
		this._FeedBackSendFeedBackTitle = text;
	}

	public void setFeedBackTitle(final String text)
	{
		MRGSLog.function();
		this._FeedBackTitle = text;
	}

	public void setFeedBackEmailTitle(final String text)
	{
		MRGSLog.function();
		this._FeedBackEmailTitle = text;
	}

	public void setFeedBackSubjectTitle(final String text)
	{
		MRGSLog.function();
		this._FeedBackSubjectTitle = text;
	}

	public void setFeedBackBodyTitle(final String text)
	{
		MRGSLog.function();
		this._FeedBackBodyTitle = text;
	}

	public void setFeedBackSendButton(final String text)
	{
		MRGSLog.function();
		this._FeedBackSendButton = text;
	}

	public void setFeedBackCancelButton(final String text)
	{
		MRGSLog.function();
		this._FeedBackCancelButton = text;
	}

	public void setFeedBackSubject(final Boolean show)
	{
		MRGSLog.function();
		this._FeedBackSubject = show;
	}

	public void setRateURL(final String text)
	{
		MRGSLog.function();
		this._rateURL = text;
	}
}
