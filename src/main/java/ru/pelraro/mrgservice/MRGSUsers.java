/*
 * Keeps up to ten local user profiles, each stored under its slot number (1 to 10) in one map, and
 * tracks which of them is logged in. The map is loaded lazily from an encoded file on first access
 * and changed only in memory by the register, login, logout and remove calls. It is written back
 * to the file only when onPause runs. The logged-in user is held in separate fields that
 * authorizationUserWithId sets and that logout or removal clears; a current slot of 0 means nobody
 * is logged in. Each register, login, logout, delete and JSON-data event is queued as a GET/POST
 * request through MRGSTransferManager.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;
import java.util.UUID;

public class MRGSUsers {
    /**
     * In-memory copy of the slot-to-user map. It is null until first loaded, and it stays null if
     * no readable file exists and nobody has been registered.
     */
    private MRGSMap _usersInfo = null;

    private static final String _extension = ".properties";
    /**
     * Built once at class load from MRGSFileManager.getPastboardPath() plus a fixed file name.
     */
    private static final String _usersInfoPath = MRGSFileManager.getPastboardPath() + "users" + _extension;

    private static final String _allUsersKey = "allUsers";

    private static final String _currentUserKey = "currentUser";
    private static final String _userIdKey = "userId";
    private static final String _loginTimeKey = "loginTime";
    private static final String _logoutTimeKey = "logoutTime";
    private static final String _registerTimeKey = "registerTime";
    private static final String _slotKey = "slot";

    /**
     * Upper bound for both the slot number and the number of stored users; valid slots are 1
     * through this value.
     */
    private static final int _maxUserSlotCount = 10;

    /* Instance */
    private static MRGSUsers _instance = null;

    /**
     * Synchronized so that concurrent first calls create a single instance; none of the other
     * methods are synchronized.
     */
    public static synchronized MRGSUsers instance() {
        if (_instance == null) {
            _instance = new MRGSUsers();
            _instance.init();
        }
        return _instance;
    }

    private String _currentUserId;
    /**
     * Slot of the logged-in user. Zero means no one is logged in, and getCurrentUser and
     * sendUserJsonData treat any value outside 1..10 as logged out.
     */
    private int _currentSlot = 0;
    private int _currentLoginTime;
    private int _currentLogoutTime;
    private int _currentRegisterTime;

    private MRGSUsers() {
    }

    private void init() {
    }

    //------------------------------------------------------------------------------
    //
    // Private methods
    //
    //

    private int getFirstFreeSlot() {
        // Returns the lowest slot from 1 to 10 that has no entry: with slots 1 and 2 taken it
        // returns 3. With no map, or with every slot taken, it returns 1, so callers must reject a
        // full map before using the result.
        MRGSMap users = getUsersInfo();
        if (users != null)
            for (int i = 0; i < _maxUserSlotCount; i++) {
                MRGSMap user = (MRGSMap) users.get(i + 1);
                if (user == null) {
                    return i + 1;
                }
            }
        return 1;
    }

    private boolean isBusyUserId(String user_id) {

        MRGSMap users = getUsersInfo();

        if (users != null) {
            // Compares the userId field of every stored user with equals, so the match is exact
            // and case-sensitive.
            Iterator iterator = users.keySet().iterator();
            while (iterator.hasNext()) {
                MRGSMap user = (MRGSMap) users.get(iterator.next());

                if (user.get(_userIdKey).toString().equals(user_id))
                    return true;
            }
        }
        return false;
    }



    //------------------------------------------------------------------------------
    //
    // Public methods
    //
    //

    public String registerNewUser() {

        MRGSMap users = getUsersInfo();

        // Refuses registration once ten users exist, which keeps getFirstFreeSlot from falling
        // back to an occupied slot.
        if (users != null && users.size() >= _maxUserSlotCount) {
            MRGSLog.error("Not enough free slots!");
            return null;
        }

        // New ids are MRGS.md5 applied to a random UUID string.
        return registerNewUser(MRGS.md5(generateUUID()), getFirstFreeSlot());
    }

    public String registerNewUser(String userId) {

        MRGSMap users = getUsersInfo();

        if (users != null && users.size() >= _maxUserSlotCount) {
            MRGSLog.error("Not enough free slots!");
            return null;
        }
        return registerNewUser(userId, getFirstFreeSlot());
    }

    public String registerNewUser(String userId, int slot) {

        // The range check runs first: slot 0, negative slots and slots above 10 are rejected
        // before the map is read.
        if (slot > _maxUserSlotCount || slot < 1) {
            MRGSLog.error("user slot should be <= 10 and > 0");
            return null;
        }

        MRGSMap users = getUsersInfo();

        // Slot and duplicate id checks run whenever the map exists, so a busy slot is never
        // replaced.
        if (users != null) {
            MRGSMap user = (MRGSMap) users.get(slot);
            if (user != null) {
                MRGSLog.error("slot " + slot + " already busy");
                return null;
            }
            else if(isBusyUserId(userId))
            {
                MRGSLog.error("user id " + userId + " already busy");
                return null;
            }

        } else
            MRGSLog.v("users list is empty");

        // New entries start with the current Unix time as registerTime and 0 for both the login
        // and logout times.
        MRGSMap userInfo = new MRGSMap();
        userInfo.addObject(_registerTimeKey, MRGS.timeUnix());
        userInfo.addObject(_loginTimeKey, 0);
        userInfo.addObject(_logoutTimeKey, 0);
        userInfo.addObject(_userIdKey, userId);
        userInfo.addObject(_slotKey, slot);

        MRGSLog.v("registerNewUser with id: " + userId + " at slot: " + slot);

        // Creates the map on the first registration when no file was loaded.
        if(users == null){
            users = new MRGSMap();
        }

        users.addObject(slot, userInfo);
        // Only replaces the in-memory map; saveUsersInfo writes it to the file later, from
        // onPause.
        setUsersInfo(users);

        // Queues a userRegister request whose POST part carries the new entry and the device
        // language.
        MRGSMap params = new MRGSMap();
        params.addObject("GET", new MRGSMap("action", "userRegister"));
 
        MRGSMap post = new MRGSMap();
        post.addObject("user", userInfo);
        post.addObject("language", MRGSDevice.instance().getLanguage());
        params.addObject("POST", post);
        MRGSTransferManager.addToSendingBuffer(params);

        // Registration does not log the user in; authorizationUserWithId has to be called for
        // that.
        return userId;
    }

    public String registerNewUserInSlot(int slot) {
        return registerNewUser(MRGS.md5(generateUUID()), slot);
    }

    public MRGSList getAllUsers() {

        MRGSMap users = getUsersInfo();

        // Returns an empty list, not null, when no users are stored; the order follows the key
        // iteration of the map.
        MRGSList usersList = new MRGSList();

        if (users != null)

            for (Object key : users.keySet()) {
                MRGSMap user = (MRGSMap) users.get(key);
                usersList.add(user);
            }

        return usersList;
    }

    public MRGSMap getCurrentUser() {

        // Builds a fresh map from the cached current-user fields rather than returning the stored
        // entry, so changes to the result reach the users map only if written back.
        if (_currentSlot > 0 && _currentSlot <= _maxUserSlotCount) {

            MRGSMap user = new MRGSMap();
            user.addObject(_userIdKey, _currentUserId);
            user.addObject(_loginTimeKey, _currentLoginTime);
            user.addObject(_logoutTimeKey, _currentLogoutTime);
            user.addObject(_registerTimeKey, _currentRegisterTime);
            user.addObject(_slotKey, _currentSlot);
            MRGSLog.v("getCurrentUser userId: " + _currentUserId + " slot: " + _currentSlot);
            return user;
        }

        MRGSLog.v("getCurrentUser user is null");
        return null;
    }

    public String getCurrentUserId() {

        MRGSMap user = getCurrentUser();
        String userId = null;

        // Returns null when nobody is logged in, because getCurrentUser then returns null.
        if (user != null && user.objectForKey(_slotKey) != null && Integer.parseInt(user.objectForKey(_slotKey).toString()) > 0) {
            userId = user.objectForKey(_userIdKey).toString();
        }

        MRGSLog.v("getCurrentUserId " + userId);
        return userId;
    }

    public boolean removeUser(String userId) {

        MRGSMap users = getUsersInfo();
        if (users != null) {
            Iterator iterator = users.keySet().iterator();

            while (iterator.hasNext()) {
                Object key = iterator.next();
                MRGSMap user = (MRGSMap) users.get(key);

                if (null != user && user.get(_userIdKey).toString().equals(userId)) {
                    // Returns right after the first removal, so the iterator is never advanced
                    // after the map has changed.
                    users.remove(key);
                    setUsersInfo(users);
                    // The removed user is logged out with no logout record or request.
                    if (userId.equals(_currentUserId)) _currentSlot = 0;

                    sendUserDelete(user);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean removeUser(int slot) {

        MRGSMap users = getUsersInfo();

        if (users != null) {
            // Looks up by the boxed Integer slot, matching the integer keys that registerNewUser
            // stores.
            MRGSMap user = (MRGSMap) users.get(Integer.valueOf(slot));

            if (user != null) {
                users.remove(Integer.valueOf(slot));
                setUsersInfo(users);
                if (slot == _currentSlot) _currentSlot = 0;

                sendUserDelete(user);
                return true;
            }
        }
        return false;
    }

    public void removeAllUser() {
        MRGSMap users = getUsersInfo();
        if (users != null && !users.isEmpty()) {

            // Keys are copied to an array first, because removeUser(int) deletes entries from the
            // same map while the loop runs.
            Object[] keys = users.keySet().toArray();

            for (Object k : keys) {
                removeUser(Integer.parseInt(k.toString()));
            }
        }
    }

    public boolean authorizationUserWithId(String user_id) {

        MRGSLog.v("authorizationUserWithId: " + user_id);

        MRGSMap users = getUsersInfo();
        if (users == null) {
            return false;
        }

        Iterator iterator = users.keySet().iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            MRGSMap userInfo = (MRGSMap) users.valueForKey(key);
            String checkUserID = userInfo.valueForKey(_userIdKey).toString();

            if (checkUserID.equals(user_id)) {
                // The login time is written into the stored entry before the current-user fields
                // are read back from it.
                userInfo.addObject(_loginTimeKey, MRGS.timeUnix());

                users.addObject(key, userInfo);
                setUsersInfo(users);

                MRGSMap params = new MRGSMap();

                params.addObject("GET", new MRGSMap("action", "userLogin"));

                MRGSMap post = new MRGSMap();
                post.addObject("user", userInfo);
                post.addObject("language", MRGSDevice.instance().getLanguage());
                params.addObject("POST", post);

                // The cached fields are copied from the updated entry, so getCurrentUser reflects
                // the new login time and the stored slot.
                if (userInfo.objectForKey(_userIdKey) != null) {
                    _currentUserId = userInfo.objectForKey(_userIdKey).toString();
                    MRGSLog.v("authorizationUserWithId setCurrentUserId: " + _currentUserId);
                }

                if (userInfo.objectForKey(_loginTimeKey) != null)
                    _currentLoginTime = Integer.parseInt(userInfo.objectForKey(_loginTimeKey).toString());

                if (userInfo.objectForKey(_logoutTimeKey) != null)
                    _currentLogoutTime = Integer.parseInt(userInfo.objectForKey(_logoutTimeKey).toString());

                if (userInfo.objectForKey(_registerTimeKey) != null)
                    _currentRegisterTime = Integer.parseInt(userInfo.objectForKey(_registerTimeKey).toString());

                if (userInfo.objectForKey(_slotKey) != null)
                    _currentSlot = Integer.parseInt(userInfo.objectForKey(_slotKey).toString());

                // After queuing userLogin it starts MRGSServerData loading. When an app context
                // exists and billing is available, it also restores billing transactions.
                MRGSTransferManager.addToSendingBuffer(params);

                MRGSServerData.instance().loadData();

                Context appContext = MRGService.getAppContext();
                if ((appContext != null) && (MRGSBilling.isBillingAvailable(appContext)))
                    MRGSBilling.instance().restoreTransaction();

                return true;
            }
        }

        return false;
    }

    public void logoutCurrentUser() {

        MRGSLog.v("logoutCurrentUser");
        MRGSMap obj = getCurrentUser();

        if (obj != null) {

            // The logout time is set on the copy from getCurrentUser, and that copy replaces the
            // stored entry at the current slot, so the stored entry takes its field values from
            // the cached ones.
            obj.setObject(_logoutTimeKey, MRGS.timeUnix());

            MRGSMap users = getUsersInfo();
            users.setObject(obj.valueForKey(_slotKey), obj);

            setUsersInfo(users);

            MRGSMap params = new MRGSMap();

            params.addObject("GET", new MRGSMap("action", "userLogout"));

            MRGSMap post = new MRGSMap();
            post.addObject("user", obj);
            post.addObject("language", MRGSDevice.instance().getLanguage());
            params.addObject("POST", post);

            MRGSTransferManager.addToSendingBuffer(params);

            // The cached fields are reset only after the request is queued; the user id becomes an
            // empty string, not null.
            _currentSlot = 0;
            _currentLoginTime = 0;
            _currentLogoutTime = 0;
            _currentRegisterTime = 0;
            _currentUserId = "";

            MRGSLog.v(String.format("Logout user ID=%s slot=%s", obj.objectForKey(_userIdKey).toString(), obj.objectForKey(_slotKey).toString()));
        }
    }


    //------------------------------------------------------------------------------
    //
    // Private methods
    //
    //

    private void sendUserDelete(MRGSMap user) {

        MRGSMap params = new MRGSMap();

        params.addObject("GET", new MRGSMap("action", "userDelete"));

        MRGSMap post = new MRGSMap();
        post.addObject("user", user);
        post.addObject("language", MRGSDevice.instance().getLanguage());
        params.addObject("POST", post);
        MRGSTransferManager.addToSendingBuffer(params);
    }

    /**
     * Returns a random version-4 UUID string, which is the input for new user ids.
     */
    String generateUUID() {
        return UUID.randomUUID().toString();
    }


    //------------------------------------------------------------------------------
    //
    // Getters/Setters methods
    //
    //

    public MRGSMap getUsersInfo() {
        // Loads from the file only while the cached map is null, so after a failed load each call
        // reads the file again.
        if (_usersInfo == null) {
            _usersInfo = loadUsersInfo();
        }
        return _usersInfo;
    }

    MRGSMap loadUsersInfo() {

        byte[] encryptUsersInfo = MRGSFileManager.readFile(_usersInfoPath);
        if (encryptUsersInfo == null) {
            return null;
        }

        // Decodes the file content with MRGS.decode, using the bytes of a key string from
        // MRGSDefine, then unarchives it into a map; a null at any stage yields null.
        byte[] decryptUsersInfo = MRGS.decode(encryptUsersInfo, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
        if (decryptUsersInfo != null) {
            MRGSArchive archiveUsersInfo = MRGSArchive.archiveWithData(decryptUsersInfo);
            MRGSMap usersInfo = (MRGSMap) archiveUsersInfo.decodeObject();
            if (usersInfo != null) {
                return usersInfo;
            }
        }
        return null;
    }

    void setUsersInfo(MRGSMap usersInfo) {
        _usersInfo = usersInfo;
    }

    boolean saveUsersInfo(MRGSMap usersInfo) {
        // A null map is logged and reported as false. This is the case at onPause when no users
        // were loaded or registered.
        if (usersInfo == null) {
            MRGSLog.error("can`t save, usersInfo is null");
            return false;
        }

        // Archives the map, encodes it with the same MRGSDefine key string that loadUsersInfo
        // uses, and writes the result. Any exception is logged and reported as false.
        try {
            MRGSArchive userInfoArchive = MRGSArchive.archiveWithObject(usersInfo);
            byte[] archiveData = userInfoArchive.encodeObject();
            byte[] encryptData = MRGS.encode(archiveData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_USERS).getBytes());
            return MRGSFileManager.writeFile(encryptData, _usersInfoPath);
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        return false;
    }
    
    public boolean sendUserJsonData(String jsonData) {
        // Sends only while a user is logged in; the request carries the cached id and slot
        // together with the given JSON string.
        if ((_currentSlot < 1) || (_currentSlot > _maxUserSlotCount))
            return false;
        
        MRGSMap params = new MRGSMap();
        params.setObject("userId", _currentUserId);
        params.setObject("userSlot", _currentSlot);
        params.setObject("jsonDada", jsonData);
        MRGSMap params2Send = new MRGSMap();
        params2Send.put("GET", new MRGSMap("action", "userJsonData"));
        params2Send.put("POST", params);
        MRGSTransferManager.addToSendingBuffer(params2Send);
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
        // Persists the in-memory map to the encoded file; this is the only place in the class that
        // writes it.
        saveUsersInfo(_usersInfo);
    }

}
