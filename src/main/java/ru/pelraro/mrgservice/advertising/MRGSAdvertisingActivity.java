package ru.pelraro.mrgservice.advertising;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.VideoView;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

/**
 * Shows one downloaded campaign: its video or its image. A click opens the campaign link; closing
 * (the close button or back) ends the show. Exactly one callback broadcast reports the end to
 * MRGSAdvertImpl; an activity destroyed without being closed reports the show as uncompleted.
 */
public class MRGSAdvertisingActivity extends MRGSAdvertisingShowActivity
{
    static final String CALLBACK = "ru.pelraro.mrgs.advertising.callback";
    static final String EXTRA_CAMPAIGN = "ru.pelraro.mrgs.advertising.campaign";
    static final String EXTRA_FULLSCREEN = "ru.pelraro.mrgs.advertising.fullscreen";
    private static final String EXTRA_VIDEO = "ru.pelraro.mrgs.advertising.video";
    private static final String EXTRA_PAYLOAD = "ru.pelraro.mrgs.advertising.payload";

    private MRGSAdvertisingCampaign _campaign;
    private String _payload;
    private boolean _video;
    private boolean _videoCompleted;
    private boolean _clicked;

    public static void showVideo(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen, String developerPayload)
    {
        show(context, campaign, fullscreen, developerPayload, true);
    }

    public static void showStatic(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen, String developerPayload)
    {
        show(context, campaign, fullscreen, developerPayload, false);
    }

    private static void show(Context context, MRGSAdvertisingCampaign campaign, boolean fullscreen, String developerPayload, boolean video)
    {
        Intent intent = new Intent(context, MRGSAdvertisingActivity.class);
        // JSON, since a map extra comes back from a parcel as a plain HashMap.
        intent.putExtra(EXTRA_CAMPAIGN, MRGSJson.stringWithMap(campaign.toMRGSMap()));
        intent.putExtra(EXTRA_FULLSCREEN, fullscreen);
        intent.putExtra(EXTRA_PAYLOAD, developerPayload);
        intent.putExtra(EXTRA_VIDEO, video);
        start(context, intent);
    }

    static void start(Context context, Intent intent)
    {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    static void setFullscreen(Activity activity)
    {
        if (activity.getIntent().getBooleanExtra(EXTRA_FULLSCREEN, true)) {
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The broadcast MRGSAdvertImpl listens for; the extras are the ones it reads.
     */
    static void sendCallback(Context context, String campaignId, boolean slider, boolean uncompleted,
                             boolean clicked, boolean skipped, String payload)
    {
        Intent intent = new Intent(CALLBACK);
        intent.putExtra("campaign_id", campaignId);
        intent.putExtra(CALLBACK + ".slider", slider);
        intent.putExtra(CALLBACK + ".uncompleted", uncompleted);
        intent.putExtra(CALLBACK + ".clicked", clicked);
        intent.putExtra(CALLBACK + ".skipped", skipped);
        intent.putExtra(CALLBACK + ".payload", payload);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Opens a campaign link in the browser; false when there is no link or nothing opens it.
     */
    static boolean openLink(Context context, String link)
    {
        if (MRGSStringUtils.isEmpty(link)) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return true;
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("MRGSAdvertising can not open link " + link, e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFullscreen(this);
        Intent intent = getIntent();
        _campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(intent.getStringExtra(EXTRA_CAMPAIGN)));
        _payload = intent.getStringExtra(EXTRA_PAYLOAD);
        _video = intent.getBooleanExtra(EXTRA_VIDEO, false);
        if (_campaign == null) {
            MRGSLog.error("MRGSAdvertisingActivity started without a campaign");
            close(true);
            return;
        }
        setContentView(R.layout.mrgs_advertising_activity);
        findViewById(R.id.mrgs_advertising_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        ImageView image = findViewById(R.id.mrgs_advertising_image);
        VideoView video = findViewById(R.id.mrgs_advertising_video);
        if (_video) {
            image.setVisibility(View.GONE);
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(MRGSAdvertisingUtils.getVideoLocalFilePath(_campaign, getCacheDir()));
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    _videoCompleted = true;
                }
            });
            // A VideoView takes touches rather than clicks.
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        onAdvertClick();
                    }
                    return true;
                }
            });
            video.start();
        } else {
            video.setVisibility(View.GONE);
            image.setVisibility(View.VISIBLE);
            Bitmap bitmap = BitmapFactory.decodeFile(MRGSAdvertisingUtils.getImageLocalFilePath(_campaign, getCacheDir()));
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                MRGSLog.error("MRGSAdvertisingActivity can not decode the image of campaign " + _campaign.getId());
            }
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onAdvertClick();
                }
            });
        }
    }

    private void onAdvertClick()
    {
        MRGSLog.vp("MRGSAdvertisingActivity click on campaign " + _campaign.getId());
        if (openLink(this, _campaign.getLink())) {
            _clicked = true;
        }
    }

    /**
     * A video closed before its end counts as skipped.
     */
    @Override
    void sendCallback(boolean uncompleted)
    {
        sendCallback(this, _campaign == null ? null : _campaign.getId(), false, uncompleted,
                _clicked, _video && !_videoCompleted, _payload);
    }
}
