package ru.pelraro.mrgservice.example;

import android.app.Activity;
import android.os.Bundle;

import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSServerData;
import ru.pelraro.mrgservice.MRGService;

/** The game's part: its activity starts the library, reports to it and prints what it gets back. */
public class ExampleActivity extends Activity implements MRGSServerData.MRGSServerDataDelegate {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The context is set before MRGService.service so the library already has it when it
        // starts.
        MRGService.setAppContext(getApplication());
        // options come from the host app's assets/MRGService.xml; a Bundle here would override them
        MRGService.service(this, this, "12", "example-secret", null);

        // Both calls become requests that ExampleGame waits for, as HandleException and
        // userCheater.
        MRGService.sendHandleException("level 3 file is missing, level 2 is loaded instead");
        MRGService.markUserAsCheater(1000, 10, "asks for 1000 coins, has 10");
    }

    @Override
    protected void onStart() {
        super.onStart();
        MRGService.instance().onStart(this);
    }

    @Override
    protected void onStop() {
        // The library is told before super.onStop. This is when it sends the start metric that
        // ExampleGame waits for as addMetric.
        MRGService.instance().onStop(this);
        super.onStop();
    }

    @Override
    public void loadServerDataDidFinished(MRGSMap serverData) {
        System.out.println("game: server data " + serverData);
    }

    @Override
    public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
        System.out.println("game: promo banners " + promoBanners);
    }
}
