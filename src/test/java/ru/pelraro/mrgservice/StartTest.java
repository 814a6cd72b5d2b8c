package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /** The app-run metric objects the server received so far (1: first registration). */
    private static String appRuns() {
        StringBuilder runs = new StringBuilder();
        for (MRGSMap request : StandServer.received("addMetric")) {
            for (Object metric : (MRGSList) request.getFromPath("POST", "metrics")) {
                if ("-1".equals(((MRGSMap) metric).get("metricId"))) {
                    runs.append(((MRGSMap) metric).get("metricObjectId"));
                }
            }
        }
        return runs.toString();
    }

    @Test
    public void startLoadsServerDataAndSendsReportsThenRegistersOnlyOnce() throws Exception {
        Activity activity = Game.start(null, null);
        // the settings file is read past an option and an SDK that the library doesn't know
        assertEquals("123456789", MRGService.instance()._pushNotifications);
        assertEquals("31", MRGService.instance().getMyComSupport().getProjectId());
        // The start's own ServerData is awaited so the reply set below answers only the next
        // loadData.
        Game.await("ServerData");
        MRGSMap client = new MRGSMap("motd", "hello");
        StandServer.reply("ServerData", new MRGSMap("response", new MRGSMap("client", client)));
        MRGSServerData.instance().loadData();
        Game.until(() -> Game.serverData.contains(client));

        MRGService.sendHandleException("no level file");
        MRGService.markUserAsCheater(100, 5);
        assertEquals("no level file", Game.await("HandleException").get(0).getFromPath("POST", "Description"));
        assertEquals("100", Game.await("userCheater").get(0).getFromPath("POST", "params", "want"));
        // the game's own request: a list of plain values reaches the server
        MRGSList levels = new MRGSList();
        levels.add("forest");
        // The number arrives as the string "2".
        levels.add(2);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "levelsDone"))
                .addObject("POST", new MRGSMap("levels", levels)));
        assertEquals(Arrays.asList("forest", "2"), Game.await("levelsDone").get(0).getFromPath("POST", "levels"));

        // the app goes to background and starts again: the same install is not registered twice
        MRGService.instance().onStop(activity);
        MRGService.instance().onStart(activity);
        MRGService.markUserAsCheater(7, 1);
        // A second userCheater shows the restarted service sends, while the app-run count stays
        // "1".
        Game.until(() -> StandServer.received("userCheater").size() == 2);
        assertEquals("1", appRuns());
        // Going to background sends the next app run, id 2.
        MRGService.instance().onStop(activity);
        Game.until(() -> appRuns().length() == 2);
        assertEquals("12", appRuns());
    }
}
