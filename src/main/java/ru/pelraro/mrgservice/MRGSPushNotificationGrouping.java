/*
 * Keeps three parallel lists for each notification group: messages, notification ids and developer
 * payloads. It mirrors them to three files under the app's writable path. instance lazily creates
 * the single object and loads the files once; add, remove and clearAll change the maps and then
 * rewrite all three files through store, while the getters only read. Each file holds one
 * serialized Map, passed through MRGS.encode on save and MRGS.decode on load. Group id 0 is
 * ignored by add and remove.
 */
package ru.pelraro.mrgservice;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class MRGSPushNotificationGrouping {
    /**
     * The three maps share keys and, within a group, index positions: entry i of each list belongs
     * to the same notification, because add inserts into all three at index 0.
     */
    private final Map<Integer, List<String>> mGroupMessages = new Hashtable<>();
    private final Map<Integer, List<Integer>> mGroupIds = new Hashtable<>();
    private final Map<Integer, List<MRGSMap>> mGroupPayloads = new Hashtable<>();

    private String mSavePath = null;

    private MRGSPushNotificationGrouping() {
    }

    private static MRGSPushNotificationGrouping mInstance = null;

    /**
     * Synchronized so only one object is built; the save path has to be set before load, which
     * reads the files from it.
     */
    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (mInstance == null) {
            MRGSLog.v("MRGSPushNotificationGrouping instance has been created");
            mInstance = new MRGSPushNotificationGrouping();
            mInstance.mSavePath = MRGSFileManager.getWritableAppPath(context);
            mInstance.load();
        }
        return mInstance;
    }

    /**
     * Newest entries go first. Example: add(3, 5, ...) then add(3, 7, ...) leaves ids [7, 5] for
     * group 3. Every call rewrites all three files.
     */
    void add(int groupId, int notificationId, MRGSMap developerPayload, String message) {
        if (groupId == 0) {
            return;
        }

        MRGSLog.v(String.format("MRGSPushNotificationGrouping add message: { group: %d, id: %d, msg: %s }", groupId, notificationId, message));

        if (!mGroupMessages.containsKey(groupId)) {
            mGroupMessages.put(groupId, new ArrayList<String>());
        }
        mGroupMessages.get(groupId).add(0, message);

        if (!mGroupIds.containsKey(groupId)) {
            mGroupIds.put(groupId, new ArrayList<Integer>());
        }
        mGroupIds.get(groupId).add(0, notificationId);

        if (!mGroupPayloads.containsKey(groupId)) {
            mGroupPayloads.put(groupId, new ArrayList<MRGSMap>());
        }
        mGroupPayloads.get(groupId).add(0, developerPayload);

        store();
    }

    /**
     * A group counts as visible while it has an ids entry, which only remove or clearAll take
     * away.
     */
    boolean isGroupVisible(int groupId) {
        return mGroupIds.containsKey(groupId);
    }

    /**
     * Returns the last id, which under newest-first order is the oldest one added: for ids [7, 5]
     * that is 5. An unknown or empty group gives 0.
     */
    int getNotificationId(int groupId) {
        if (!mGroupIds.containsKey(groupId)) {
            return 0;
        }

        List<Integer> ids = mGroupIds.get(groupId);
        if (ids.size() == 0) {
            return 0;
        }

        return ids.get(ids.size() - 1);
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the state but reach disk only on
     * the next add, remove or clearAll. A missing group gets a fresh empty list that is not
     * stored.
     */
    List<String> getGroupMessages(int groupId) {
        return mGroupMessages.containsKey(groupId) ? mGroupMessages.get(groupId) : new ArrayList<String>();
    }

    List<Integer> getGroupIds(int groupId) {
        return mGroupIds.containsKey(groupId) ? mGroupIds.get(groupId) : new ArrayList<Integer>();
    }

    List<MRGSMap> getGroupPayloads(int groupId) {
        return mGroupPayloads.containsKey(groupId) ? mGroupPayloads.get(groupId) : new ArrayList<MRGSMap>();
    }

    void remove(int groupId) {
        if (groupId == 0) {
            return;
        }
        MRGSLog.v("MRGSPushNotificationGrouping remove group " + groupId);

        mGroupMessages.remove(groupId);
        mGroupIds.remove(groupId);
        mGroupPayloads.remove(groupId);

        store();
    }

    /**
     * Empties the maps, persists that empty state, then cancels every notification this app shows
     * through NotificationManager.
     */
    void clearAll(Context context) {
        MRGSLog.v("MRGSPushNotificationGrouping clear all");

        mGroupMessages.clear();
        mGroupIds.clear();
        mGroupPayloads.clear();

        store();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    private void store() {
        saveMap(mGroupMessages, mSavePath + "push_groups_msgs.dat");
        saveMap(mGroupIds, mSavePath + "push_groups_ids.dat");
        saveMap(mGroupPayloads, mSavePath + "push_group_payloads.dat");
    }

    /**
     * A file that is missing or unreadable leaves its map empty, so after a partial failure the
     * three maps can hold different group keys.
     */
    private void load() {
        Map map = loadMap(mSavePath + "push_groups_msgs.dat");
        mGroupMessages.clear();
        if (map != null)
            mGroupMessages.putAll(map);

        map = loadMap(mSavePath + "push_groups_ids.dat");
        mGroupIds.clear();
        if (map != null)
            mGroupIds.putAll(map);

        map = loadMap(mSavePath + "push_group_payloads.dat");
        mGroupPayloads.clear();
        if (map != null)
            mGroupPayloads.putAll(map);
    }

    /**
     * Serializes the whole map in memory, then encodes and writes the bytes; the write happens
     * even when serialization failed, with whatever the buffer holds.
     */
    private static void saveMap(Map map, String fileName) {
        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(byteOut);
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }
        try {
            if (out != null) {
                out.writeObject(map);
                out.close();
            }
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        byte[] encryptData = MRGS.encode(byteOut.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

        MRGSFileManager.writeFile(encryptData, fileName);
    }

    /**
     * Returns null when the file can't be read, when decoding yields null, or when deserialization
     * throws (any Throwable is logged and swallowed); the cast to Map is unchecked.
     */
    private static Map loadMap(String fileName) {
        Map result = null;
        byte[] data = MRGSFileManager.readFile(fileName);
        boolean isFail = true;

        if (data != null) {
            byte[] decryptData = MRGS.decode(data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (decryptData != null) {
                ByteArrayInputStream byteIn = new ByteArrayInputStream(decryptData);
                try {
                    ObjectInputStream in = new ObjectInputStream(byteIn);
                    result = (Map) in.readObject();
                    in.close();
                    isFail = false;
                } catch (Throwable th) {
                    Log.e(MRGSLog.LOG_TAG, th.getMessage(), th);
                }
            }
            if (isFail) {
                result = null;
            }
        }

        return result;
    }
}
