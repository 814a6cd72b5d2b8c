/*
 * Checks the user store: registration by id and by slot, login, logout, JSON data, removal, the
 * request each change sends, and what stays saved after the app stops. Both tests call
 * removeAllUser first, so neither depends on users left by an earlier test.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.pelraro.mrgservice.stand.StandServer;

@RunWith(RobolectricTestRunner.class)
public class MRGSUsersTest {

    /**
     * Null between tests; stop() skips onStop when no app was started.
     */
    private Activity activity;

    /** Each test ends the app it started, so the next one starts it anew. */
    @After
    public void stop() {
        if (activity != null) {
            MRGService.instance().onStop(activity);
        }
        activity = null;
    }

    /** Waits until the server got the action with the value at the path. */
    private static void sent(String action, Object value, String... path) throws InterruptedException {
        // getFromPath follows the keys in order, so "POST", "user", "userId" reads the nested id;
        // value is compared with equals and must not be null.
        Game.until(() -> StandServer.received(action).stream().anyMatch(r -> value.equals(r.getFromPath(path))));
    }

    @Test
    public void usersSurviveAnAppStopAndTheServerHearsOfEachChange() throws Exception {
        activity = Game.start(null, null);
        MRGSUsers users = MRGSUsers.instance();
        users.removeAllUser();
        String id = users.registerNewUser();
        String other = users.registerNewUserInSlot(7);
        assertTrue(users.authorizationUserWithId(id));
        assertEquals(id, users.getCurrentUserId());
        assertTrue(users.sendUserJsonData("{\"level\":3}"));
        users.logoutCurrentUser();
        assertNull(users.getCurrentUser());
        // The second user is removed while nobody is logged in; this removal is the one that sends
        // userDelete.
        assertTrue(users.removeUser(other));
        // removing the logged-in user logs nobody out and writes nothing back
        String gone = users.registerNewUser();
        assertTrue(users.authorizationUserWithId(gone));
        assertTrue(users.removeUser(gone));
        assertNull(users.getCurrentUser());
        users.logoutCurrentUser();

        // Each action is awaited by its content rather than by its place in the received list.
        sent("userRegister", id, "POST", "user", "userId");
        sent("userLogin", id, "POST", "user", "userId");
        sent("userJsonData", "{\"level\":3}", "POST", "jsonDada");
        sent("userLogout", id, "POST", "user", "userId");
        sent("userDelete", other, "POST", "user", "userId");

        // Stops the app so the saved users are read back as they stand after a stop.
        stop();
        MRGSMap stored = users.loadUsersInfo();
        // Only id is left: other and gone were removed.
        assertEquals(1, stored.size());
        // The remaining user is stored under key 1.
        MRGSMap user = (MRGSMap) stored.get(1);
        assertEquals(id, user.get("userId"));
        // A logout time above zero shows that the logout of id was saved.
        assertTrue((Integer) user.get("logoutTime") > 0);
    }

    @Test
    public void slotsAndIdsAreKeptApart() {
        activity = Game.start(null, null);
        MRGSUsers users = MRGSUsers.instance();
        users.removeAllUser();
        // Slots 0 and 11 are refused.
        assertNull(users.registerNewUser("a", 0));
        assertNull(users.registerNewUser("a", 11));
        assertEquals("a", users.registerNewUser("a", 2));
        // A slot already taken, or an id already taken, makes registration return null.
        assertNull(users.registerNewUser("b", 2));
        assertNull(users.registerNewUser("a", 3));
        assertFalse(users.authorizationUserWithId("nobody"));
        assertFalse(users.sendUserJsonData("{}"));
        for (int i = 0; i < 9; i++) {
            users.registerNewUser();
        }
        // a plus nine new users make ten, and the store takes no more: a new user without a slot
        // and one with a taken slot both fail.
        assertEquals(10, users.getAllUsers().size());
        assertNull(users.registerNewUser());
        assertNull(users.registerNewUser("c", 2));
        assertEquals("a", ((MRGSMap) users.getUsersInfo().get(2)).get("userId"));
    }
}
