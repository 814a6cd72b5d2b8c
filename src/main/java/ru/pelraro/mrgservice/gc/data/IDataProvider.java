/*
 * Contract for a source of GCDataItem lists: raw map data goes in, receivers subscribe for
 * onNewData, and getData supplies the list GCDataModel copies.
 */
package ru.pelraro.mrgservice.gc.data;

import java.util.List;

import ru.pelraro.mrgservice.MRGSMap;

public interface IDataProvider {
    void proceedData(MRGSMap rawData);

    void subscribe(IDataReceiver receiver);
    void unsubscribe(IDataReceiver receiver);

    boolean isDataAvailable();
    List<GCDataItem> getData();

    void loadData();
    void invalidate();

    interface IDataReceiver {
        void onNewData();
    }
}
