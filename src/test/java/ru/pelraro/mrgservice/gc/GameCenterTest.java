/*
 * Exercises the game center against replies set on StandServer. A campaign flows from the data
 * provider into GCDataModel with its downloaded image, and a Facebook token read from the login
 * page goes into the next iuas_get_gamecenter request. A socialUserId named by a reply replaces
 * the token after a restart, and the logout dialog keeps or clears the saved login. Each test
 * starts the game with Game.start and waits on asynchronous work with Game.until or Game.await.
 */
package ru.pelraro.mrgservice.gc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.Game;
import ru.pelraro.mrgservice.MRGSList;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.R;
import ru.pelraro.mrgservice.advertising.Content;
import ru.pelraro.mrgservice.gc.auth.FacebookAuthController;
import ru.pelraro.mrgservice.gc.auth.FacebookAuthDialog;
import ru.pelraro.mrgservice.gc.auth.GCLogoutDialog;
import ru.pelraro.mrgservice.gc.data.GCDataModel;
import ru.pelraro.mrgservice.gc.data.IDataProvider;
import ru.pelraro.mrgservice.gc.data.StorageManager;
import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    /**
     * Copy-on-write so that callbacks arriving off the test thread can append; JUnit makes a new
     * instance per test, so it starts empty each time.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void campaignsReachTheReceiverAndTheModelWithTheirImage() throws Exception {
        Activity game = Game.start(null, null);
        MRGSMap campaign = new MRGSMap("id", "21").addObject("app_id_recipient", 5).addObject("title", "Tanks")
                .addObject("creative_file", "gc/21.png").addObject("creative_file_hash", Content.put("gc/21.png"));
        MRGSList campaigns = new MRGSList();
        campaigns.add(campaign);
        StandServer.reply("iuas_get_gamecenter", new MRGSMap("response", new MRGSMap("id", "1").addObject("campaigns", campaigns)));
        IDataProvider provider = MRGService.instance().getGameCenter().getDataProvider();
        provider.subscribe(() -> heard.add("data"));

        provider.loadData();
        Game.await("iuas_get_gamecenter");
        Game.until(() -> heard.contains("data"));
        // The model is built only after the provider has reported data, so update sees the loaded
        // campaign.
        GCDataModel model = new GCDataModel(new StorageManager(game), new GCDataModel.GCDataParams(), new GCDataModel.GCDataReceiver() {
            public void onAvatarLoadedAtPosition(int position) { }
            public void onItemImageLoadedAtPosition(int position) { heard.add("image " + position); }
            public void onItemImageLoadingError(int position) { heard.add("error " + position); }
            public void onAvatarLoadingError(int position) { }
            public void onDataUpdated() { heard.add("updated"); }
        });
        model.update(provider);
        Game.until(() -> heard.contains("updated"));
        assertEquals(1, model.getItemsCount());
        assertEquals("Tanks", model.getTitle(0));

        model.loadImage(0); // downloads the file
        Game.until(() -> heard.contains("image 0"));
        // Clearing lets the next wait see a fresh "image 0" from the decode step, not the one left
        // by the download.
        heard.clear();
        model.loadImage(0); // decodes it
        Game.until(() -> heard.contains("image 0"));
        // 40 is the width of the PNG made by Content.put, so this proves the served file itself
        // was decoded.
        assertEquals(40, model.getImageAtPosition(0).get().getWidth());
        assertFalse(heard.contains("error 0"));
    }

    @Test
    public void loginTokenIsSentOnTheNextLoad() throws Exception {
        Activity game = Game.start(null, null);
        Dialog[] shown = new Dialog[1];
        FacebookAuthController login = new FacebookAuthController((controller, result) -> {
            // The controller leaves creating the dialog to the test, which keeps it in shown to
            // inspect and drive.
            shown[0] = new FacebookAuthDialog(game, controller, result);
            shown[0].show();
        });
        login.authorize(MRGService.instance().getGameCenter());
        ViewGroup content = shown[0].findViewById(android.R.id.content);
        // Relies on the dialog's view nesting; changing that layout breaks this lookup.
        WebView page = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // A page starting at a URL whose query holds access_token is what completes the login: the
        // dialog must close, and the next load must carry fb-token with social "facebook".
        shadowOf(page).getWebViewClient().onPageStarted(page,
                "https://gamecenter.example/gamecenter/login.php?access_token=fb-token&expires_in=3600", null);
        assertFalse(shown[0].isShowing());

        MRGSMap load = (MRGSMap) Game.await("iuas_get_gamecenter").get(0).get("POST");
        assertEquals("fb-token", load.get("socialAccessToken"));
        assertEquals("facebook", load.get("social"));
    }

    @Test
    public void userIdNamedByAReplyIsSentInsteadOfTheTokenAfterARestart() throws Exception {
        Game.start(null, null);
        // The reply gives the user id as the number 777, while the next request is expected to
        // carry the string "777".
        StandServer.reply("iuas_get_gamecenter", new MRGSMap("response", new MRGSMap("campaigns", new MRGSList())
                .addObject("social", "facebook").addObject("socialUserId", 777)));
        MRGService.instance().getGameCenter().getDataProvider().subscribe(() -> heard.add("data"));
        MRGService.instance().getGameCenter().onAuthorized("fb-token");
        Game.until(() -> heard.contains("data"));

        // Starting again acts as a restart, so the user id must come from saved state, and the
        // token must no longer be sent.
        Game.start(null, null);
        MRGService.instance().getGameCenter().getDataProvider().loadData();
        MRGSMap load = (MRGSMap) Game.await("iuas_get_gamecenter").get(0).get("POST");
        assertEquals("777", load.get("socialUserId"));
        assertFalse(load.containsKey("socialAccessToken"));
    }

    /** The game answers the logout dialog: an accept forgets the login, a reject or close keeps it. */
    @Test
    public void logoutDialogAcceptForgetsTheLoginAndRejectKeepsIt() throws Exception {
        Activity game = Game.start(null, null);
        MRGSGameCenter center = MRGService.instance().getGameCenter();
        center.onAuthorized("fb-token");
        Game.await("iuas_get_gamecenter");
        // The login is expected in this preferences file under "token", and the file must be empty
        // after logout.
        SharedPreferences saved = game.getSharedPreferences("MRGSGameCenter", Context.MODE_PRIVATE);

        Dialog dialog = GCLogoutDialog.createLogoutDialog(game, new GCLogoutDialog.LogoutListener() {
            public void onUserAcceptedLogout() {
                heard.add("accepted");
                center.logout();
            }
            public void onUserRejectedLogout() { heard.add("rejected"); }
        });
        dialog.show();
        assertTrue(dialog.isShowing());
        Button accept = dialog.findViewById(R.id.accept);
        Button reject = dialog.findViewById(R.id.reject);
        assertEquals("Log out", accept.getText().toString());
        assertEquals("Cancel", reject.getText().toString());

        reject.performClick();
        // Closing counts as a reject too, which is why heard holds two "rejected" entries before
        // "accepted".
        dialog.findViewById(R.id.close_button).performClick();
        assertEquals("fb-token", saved.getString("token", null));
        accept.performClick();
        // Logout is expected to cause a second gamecenter load, which shows the request sent
        // without any social field.
        Game.until(() -> StandServer.received("iuas_get_gamecenter").size() == 2);
        assertEquals(List.of("rejected", "rejected", "accepted"), heard);

        MRGSMap load = (MRGSMap) StandServer.received("iuas_get_gamecenter").get(1).get("POST");
        assertFalse(load.containsKey("social") || load.containsKey("socialAccessToken") || load.containsKey("socialUserId"));
        assertTrue(saved.getAll().isEmpty());
    }
}
