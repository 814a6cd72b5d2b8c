/*
 * Caches game center campaign data, fetches it again when it is missing or older than six hours,
 * and notifies subscribers on every successful update. Raw maps, from the server or from the saved
 * gc.json file, enter through proceedData. proceedData parses them with GCData, saves any social
 * user id into the credentials, stamps the update time and notifies receivers. loadData either
 * notifies at once from the cache or queues a campaign-check request built from the stored
 * credentials. Receivers read the list through getData after onNewData.
 */
package ru.pelraro.mrgservice.gc.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.pelraro.mrgservice.MRGSJson;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSThreadUtil;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.gc.auth.IGCCredentials;
import ru.pelraro.mrgservice.gc.requests.GCCheckCampaigns;
import ru.pelraro.mrgservice.utils.MRGSStreamUtils;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Optional;

public class GCCampaignsProvider implements IDataProvider {

    private Optional<GCData> data = Optional.empty();
    private IGCCredentials credentials;
    private IStorageManager storageManager;

    /**
     * 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms.
     */
    private static final long EXPIRE_TIME = 6 * 60 * 60 * 1000;
    /**
     * Wall-clock time of the last successful parse; it only matters while data is present.
     */
    private long lastUpdateTime;

    /**
     * Guarded by its own lock rather than the instance lock, so subscribing never waits on
     * proceedData.
     */
    private final Set<IDataReceiver> dataUpdateReceivers = new HashSet<>();

    public GCCampaignsProvider(IStorageManager storageManager, IGCCredentials credentials) {
        this.storageManager = storageManager;
        this.credentials = credentials;
    }

    /**
     * Parse data received from server, then try to find the authorized social user id,
     * and notify all receivers.
     */
    @Override
    public synchronized void proceedData(MRGSMap rawData) {
        // A null or empty map, or one without a campaigns list, yields empty: the old data and
        // time are kept and no receiver is notified.
        Optional<GCData> gameCenterData = GCData.fromMRGSMap(rawData);

        if (gameCenterData.isPresent()) {
            tryToFindUserId(rawData);
            lastUpdateTime = System.currentTimeMillis();
            this.data = gameCenterData;
            notifyData();
        }
    }

    /**
     * Add data receiver
     */
    @Override
    public void subscribe(IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.add(dataReceiver);
        }
    }

    /**
     * Remove data receiver
     */
    @Override
    public void unsubscribe(IDataReceiver dataReceiver) {
        synchronized (dataUpdateReceivers) {
            dataUpdateReceivers.remove(dataReceiver);
        }
    }

    /**
     * Check if data already available
     */
    @Override
    public boolean isDataAvailable() {
        // Data is fresh only when present, holding at least one campaign, and parsed less than
        // EXPIRE_TIME ago; data parsed 21,600,001 ms ago is stale. An empty campaign list counts
        // as unavailable, so loadData downloads again.
        return data.isPresent() && data.get().size() > 0 && ((System.currentTimeMillis() - lastUpdateTime) < EXPIRE_TIME);
    }

    /**
     * Get gamecenter campaigns list
     */
    @Override
    public List<GCDataItem> getData() {
        if (data.isPresent()) {
            // Returns the list held by GCData itself rather than a copy.
            return data.get().getItems();
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Notify receivers if fresh data is available, otherwise start network request
     */
    @Override
    public void loadData() {
        if (isDataAvailable()) {
            notifyData();
        } else {
            downloadData();
        }
    }

    /**
     * Restore gamecenter data from file storage
     */
    private void restoreData() {
        // Runs on a background thread, so proceedData and the receivers' onNewData run there too.
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Optional<InputStream> gcDataStream = storageManager.getFileInputStream(new File(storageManager.getGCDir()
                        , "gc.json"));

                if (gcDataStream.isPresent()) {
                    Optional<MRGSMap> gcRawData = getGCDataFromInputStream(gcDataStream.get());

                    if (gcRawData.isPresent()) {
                        proceedData(gcRawData.get());
                    }
                }
            }
        });
    }

    /**
     * Get data from inputStream
     */
    private Optional<MRGSMap> getGCDataFromInputStream(InputStream is) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            MRGSStreamUtils.copy(is, bos);
            bos.flush();
            is.close();

            // The whole stream is read and then decoded as UTF-8; an IOException or empty content
            // gives empty.
            String string = new String(bos.toByteArray(), Charset.forName("utf-8"));
            bos.close();

            if (!MRGSStringUtils.isEmpty(string)) {
                return Optional.ofNullable(MRGSJson.mapWithString(string));

            }
        } catch (IOException e) {}

        return Optional.empty();
    }

    private void notifyData() {
        LinkedList<IDataReceiver> receiverCopy;

        synchronized (dataUpdateReceivers) {
            // A snapshot lets receivers subscribe or unsubscribe inside onNewData, and the
            // callbacks run outside the lock.
            receiverCopy = new LinkedList<>(dataUpdateReceivers);
        }

        for (IDataReceiver dataReceiver : receiverCopy) {
            dataReceiver.onNewData();
        }
    }

    /**
     * Invalidate data
     */
    @Override
    public void invalidate() {
        // Only the data is dropped; receivers and lastUpdateTime stay, and the next loadData
        // downloads again.
        data = Optional.empty();
    }

    private void tryToFindUserId(MRGSMap rawData) {
        if (rawData != null) {
            String social = (String)rawData.get("social");

            if (social != null) {
                Object socialUserId = rawData.get("socialUserId");

                if (socialUserId != null) {
                    // Integer ids are turned into text; an id of any other type leaves the user id
                    // unchanged, but social is still set and saved.
                    if (socialUserId instanceof Integer) {
                        credentials.setUserId(String.valueOf(socialUserId));
                    } else if (socialUserId instanceof  String) {
                        credentials.setUserId((String)socialUserId);
                    }

                    credentials.setSocial(social);
                    credentials.save();
                }
            }
        }
    }

    private void downloadData() {
        GCCheckCampaigns.Builder builder = new GCCheckCampaigns.Builder();

        // Prefers the saved user id, falls back to the token when the id is empty, and sends the
        // request with no identity fields when neither exists.
        if (!MRGSStringUtils.isEmpty(credentials.getUserId())) {
            builder.setSocial(credentials.getSocial());
            builder.setUserId(credentials.getUserId());
        } else if (credentials.getToken() != null) {
            builder.setSocial(credentials.getSocial());
            builder.setToken(credentials.getToken());
        }

        MRGSMap request = builder.build();
        // Only queues the request; no receiver is notified here.
        MRGSTransferManager.addToSendingBuffer(request);
    }
}
