/*
 * Holds an ordered list of arbitrary values and stores it whole through Java serialization: save
 * writes the serialized bytes through MRGSFileManager, and open reads them back and casts them to
 * MRGSList, with every failure logged and returned as null or false.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The list counterpart of MRGSMap; can be kept in a file.
 */
public class MRGSList extends ArrayList<Object> implements Serializable {
    private static final long serialVersionUID = 1L;

    public MRGSList() {
        super();
    }

    public MRGSList(int capacity) {
        super(capacity);
    }

    /**
     * Reads a list saved by save(path); null when there is no file or it can't be read.
     */
    public static MRGSList open(String path) {
        byte[] data = MRGSFileManager.readFile(path);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            return (MRGSList) in.readObject();
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return null;
        }
    }

    public boolean save(String path) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // writeObject throws when any element is not serializable; the exception is logged and
            // save returns false.
            out.writeObject(this);
            // Closing flushes the object stream's buffered bytes into the byte array, so
            // toByteArray has to come after it.
            out.close();
            return MRGSFileManager.writeFile(bytes.toByteArray(), path);
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return false;
        }
    }
}
