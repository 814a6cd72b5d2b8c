package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns an object graph (MRGSMap, MRGSList, strings, numbers) into bytes and back with Java
 * serialization, so keys keep their types.
 */
public class MRGSArchive {
    private Object _object;
    private byte[] _data;

    private MRGSArchive() {
    }

    /**
     * This archive holds no data, so decodeObject on it returns null.
     */
    public static MRGSArchive archiveWithObject(Object object) {
        MRGSArchive archive = new MRGSArchive();
        archive._object = object;
        return archive;
    }

    public static MRGSArchive archiveWithData(byte[] data) {
        MRGSArchive archive = new MRGSArchive();
        archive._data = data;
        return archive;
    }

    /**
     * @return the object's bytes, or null when it can't be written
     */
    public byte[] encodeObject() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing flushes the object stream's buffer. Reading bytes before close could miss
            // what is still buffered.
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Every object in the graph must be Serializable; otherwise the failure is logged and
            // null returned.
            out.writeObject(_object);
            out.close();
            return bytes.toByteArray();
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * @return the object the data holds, or null when it can't be read
     */
    public Object decodeObject() {
        if (_data == null) {
            return null;
        }
        try {
            // Any read failure, such as truncated bytes or an unknown class, gives null, just as
            // missing data does.
            return new ObjectInputStream(new ByteArrayInputStream(_data)).readObject();
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return null;
        }
    }
}
