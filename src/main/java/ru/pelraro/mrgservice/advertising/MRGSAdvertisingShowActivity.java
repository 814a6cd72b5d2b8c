package ru.pelraro.mrgservice.advertising;

import android.app.Activity;

/**
 * The end of a show, shared by the campaign and slider activities: back or close ends it, and
 * exactly one callback broadcast reports it; an activity destroyed without being closed reports
 * the show as uncompleted.
 */
abstract class MRGSAdvertisingShowActivity extends Activity
{
    /**
     * Set by whichever of close or onDestroy reports first, so each activity instance sends at
     * most one callback.
     */
    private boolean _callbackSent;

    /** Broadcasts the end of the show (MRGSAdvertisingActivity.sendCallback). */
    abstract void sendCallback(boolean uncompleted);

    @Override
    public void onBackPressed()
    {
        close(false);
    }

    void close(boolean uncompleted)
    {
        if (!_callbackSent) {
            _callbackSent = true;
            sendCallback(uncompleted);
        }
        // This runs even when the callback already went, so a second close still finishes the
        // activity.
        finish();
    }

    @Override
    protected void onDestroy()
    {
        // A configuration change destroys and recreates the activity without ending the show, so
        // nothing is sent then.
        if (!isChangingConfigurations() && !_callbackSent) {
            _callbackSent = true;
            sendCallback(true);
        }
        super.onDestroy();
    }
}
