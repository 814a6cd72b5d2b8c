/*
 * Carries a slider into its own activity as a JSON string extra, rebuilds it in onCreate and lists
 * its campaigns in a horizontal RecyclerView. The adapter gets a data source over the cache
 * directory and a controller that routes cell clicks back to onCampaignClicked, and it is started
 * and stopped with the activity. The id of the campaign whose link opened is kept so that
 * sendCallback, run once by the base class on close or destroy, can report it.
 */
package ru.pelraro.mrgservice.advertising;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingDataSource;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSlider;
import ru.pelraro.mrgservice.advertising.data.MRGSAdvertisingSliderAdapter;

/**
 * Shows the campaigns of a slider side by side in a RecyclerView. A click on a cell opens its
 * campaign's link and ends the show; so do the close button and back. Exactly one callback
 * broadcast, with the slider flag, reports the end.
 */
public class MRGSAdvertisingSliderActivity extends MRGSAdvertisingShowActivity
{
    /**
     * Key of the serialized slider: startActivity writes it and onCreate reads it back.
     */
    private static final String EXTRA_SLIDER = "ru.pelraro.mrgs.advertising.slider";

    private MRGSAdvertisingSlider _slider;
    private MRGSAdvertisingSliderAdapter _adapter;
    /**
     * Null until a link opens; it stays null when the show ends by the close button, back or
     * destroy, so the callback then names no campaign and its clicked flag is false.
     */
    private String _clickedCampaignId;

    public static void startActivity(Context context, MRGSAdvertisingSlider slider, boolean fullscreen)
    {
        Intent intent = new Intent(context, MRGSAdvertisingSliderActivity.class);
        // The slider travels as the JSON of its map, so fromMRGSMap in onCreate must accept what
        // toMRGSMap writes.
        intent.putExtra(EXTRA_SLIDER, MRGSJson.stringWithMap(slider.toMRGSMap()));
        intent.putExtra(MRGSAdvertisingActivity.EXTRA_FULLSCREEN, fullscreen);
        MRGSAdvertisingActivity.start(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MRGSAdvertisingActivity.setFullscreen(this);
        // Rebuilt from the intent on every create, a configuration change included, since the base
        // class does not report those as the end of the show.
        _slider = MRGSAdvertisingSlider.fromMRGSMap(MRGSJson.mapWithString(getIntent().getStringExtra(EXTRA_SLIDER)));
        setContentView(R.layout.mrgs_advertising_slider_activity);
        findViewById(R.id.mrgs_advertising_slider_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close(false);
            }
        });
        RecyclerView list = findViewById(R.id.mrgs_advertising_slider);
        list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The data source and the controller both get this same _slider, so the position a cell
        // reports refers to the list the data source was built from.
        _adapter = new MRGSAdvertisingSliderAdapter(new MRGSAdvertisingDataSource(_slider, getCacheDir()),
                new MRGSAdvertisingSliderController(this, _slider), this);
        list.setAdapter(_adapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The adapter starts after super.onStart and, below, stops before super.onStop, so its
        // work spans only the started period.
        _adapter.onStart();
    }

    @Override
    protected void onStop()
    {
        _adapter.onStop();
        super.onStop();
    }

    void onCampaignClicked(MRGSAdvertisingCampaign campaign)
    {
        MRGSLog.vp("MRGSAdvertisingSliderActivity click on campaign " + campaign.getId());
        // Only a link that openLink reports as opened records the campaign and ends the show;
        // otherwise the slider stays open and no callback is sent yet.
        if (MRGSAdvertisingActivity.openLink(this, campaign.getLink())) {
            _clickedCampaignId = campaign.getId();
            close(false);
        }
    }

    @Override
    void sendCallback(boolean uncompleted)
    {
        // Example: the close button sends (null, true, false, false, false, null); a click that
        // opens campaign "7" sends ("7", true, false, true, false, null).
        MRGSAdvertisingActivity.sendCallback(this, _clickedCampaignId, true, uncompleted,
                _clickedCampaignId != null, false, null);
    }
}
