/*
 * Static helpers find a writable folder in the app's private data directory and read, write, list,
 * copy and delete files there. getWritableAppPath builds the path from the application context and
 * prefers a Documents subfolder. When that subfolder can't be created, it falls back to the data
 * directory itself; getPastboardPath adds an mrgservice subfolder on top of either. I/O failures
 * are logged and returned as false, null, an empty string or an empty list, so callers must check
 * what they get back.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class MRGSFileManager {
    /**
     * Name of the subfolder under the app's data directory; getWritableAppPath returns it only
     * when it exists or can be created.
     */
    private static final String _documents = "Documents";

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, so a read-only mount
     * counts as unavailable.
     */
    public static boolean availableSDCard() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Uses the context held by MRGService; if none is set yet, the null branch below makes the
     * result an empty string.
     */
    public static String getWritableAppPath() {
        return MRGSFileManager.getWritableAppPath(MRGService.getAppContext());
    }

    public static String getWritableAppPath(Context context) {
        // A null context is logged with a stack trace and gives an empty string. Callers then
        // treat that string as a prefix, so getPastboardPath would return the relative
        // "mrgservice/".
        if (context == null) {
            MRGSLog.printStackTrace("MRGSFileManager.getWritableAppPath");
            return "";
        }

        ApplicationInfo appInfo = context.getApplicationInfo();

        if (appInfo == null) {
            return "";
        }

        // Example: with dataDir /data/data/pkg, the result is /data/data/pkg/Documents/ when that
        // folder exists or is created, and /data/data/pkg/ otherwise. Both end in a separator, so
        // callers can append names directly.
        String dataDir = appInfo.dataDir + File.separator;
        String docPath = dataDir + MRGSFileManager._documents + File.separator;
        if (MRGSFileManager.createDirs(docPath)) {
            return docPath;
        }
        return dataDir;
    }

    public static String getPastboardPath() {
        // Relies on the trailing separator from getWritableAppPath; the path is returned whether
        // or not createDirs succeeds.
        String path = getWritableAppPath() + "mrgservice/";
        if (!MRGSFileManager.existFile(path)) {
            MRGSFileManager.createDirs(path);
        }
        return path;
    }

    public static boolean existFile(String filePath) {
        // A separator is prepended, so an absolute path gets a doubled leading slash, which
        // java.io.File collapses. A relative name is therefore resolved from the filesystem root.
        File file = new File(File.separator + filePath);
        return file.exists();
    }

    public static boolean createDirs(String dirPath) {
        File file = new File(File.separator + dirPath);
        // True when the directory already exists, or when mkdirs creates it together with any
        // missing parents.
        return file.exists() || file.mkdirs();
    }

    /**
     * Replaces any existing file at fileName and uses the path as given, without the leading
     * separator that existFile and createDirs add. Returns false if the file can't be opened,
     * written or closed.
     */
    public static boolean writeFile(byte[] data, String fileName) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileName);
        } catch (FileNotFoundException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return false;
        }
        try {
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            return false;
        }
        return true;
    }

	/**
	 * Returns the whole file, or null when existFile (with its leading separator) finds nothing or
	 * reading fails.
	 */
	public static byte[] readFile(String fileName) {
		if (MRGSFileManager.existFile(fileName)) {
			try {
				RandomAccessFile f = new RandomAccessFile(fileName, "r");
				try {
					// The buffer is sized from the file length at this moment, so the whole file
					// is held in memory.
					byte[] b = new byte[(int) f.length()];
					f.read(b);
					return b;
				} finally {
					f.close();
				}
			} catch (IOException e) {
				Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
				return null;
			}
		}
		return null;
	}

    /**
     * Lists entries directly inside dir whose names start with filterName and end with "." +
     * filterExt; a null filter skips its test. Example: "log" and "txt" accept log1.txt but reject
     * log1.txt.bak and alog.txt.
     */
    public static MRGSList getListFilesOfDirectory(String dir, final String filterName, final String filterExt) {
        File fDir = new File(dir);
        File[] matches = fDir.listFiles(new FilenameFilter(){
            @Override
            public boolean accept(File fDir, String name) {
                return ((filterName == null || name.startsWith(filterName)) && (filterExt == null || name.endsWith("." + filterExt)));
            }
        });
        MRGSList listFiles = new MRGSList();
        // listFiles gives null when dir is missing, isn't a directory or can't be read, and an
        // empty list is returned then.
        if (matches == null) {
            return listFiles;
        }
        for (File f : matches) {
            listFiles.add(f.getPath());
        }
        return listFiles;
    }

    public static MRGSList getListFilesOfDirectory(String dir) {
        return getListFilesOfDirectory(dir, null, null);
    }

    public static boolean removeContentOfDirectory(String folder) {
        return removeContentOfDirectory(new File(folder));
    }

    /**
     * Deletes depth-first: files are deleted, subfolders are emptied by recursion, then the folder
     * itself is removed, because delete fails on a non-empty directory. The first file that can't
     * be deleted stops the walk and returns false, leaving the rest. A plain file passed as folder
     * has no listing and is deleted directly.
     */
    public static boolean removeContentOfDirectory(File folder) {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    removeContentOfDirectory(f);
                } else {
                    boolean ok = f.delete();
                    if (!ok){
                        MRGSLog.error(String.format("Fail to delete file '%s'", f.getAbsolutePath()));
                        return false;
                    }
                }
            }
        }
        return folder.delete();
    }

    /**
     * A source directory is recreated at the target with mkdir, so the target's parent must
     * already exist, and each child is copied under the same name. A file is streamed in 1 KB
     * chunks, overwriting the target. The first failure anywhere returns false.
     */
    public static boolean copyFileOrDirectory(File sourceLocation, File targetLocation) {
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                boolean ok = targetLocation.mkdir();
                if (!ok){
                    MRGSLog.error(String.format("Fail to create target directory while copying '%s' to '%s'", sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath()));
                    return false;
                }
            }
            String[] children = sourceLocation.list();
            for (String child : children) {
                boolean ok = copyFileOrDirectory(new File(sourceLocation, child), new File(targetLocation, child));
                if (!ok){
                    return false;
                }
            }
            return true;
        } else {
            try {
                InputStream in = new FileInputStream(sourceLocation);
                try {
                    OutputStream out = new FileOutputStream(targetLocation);
                    try {
                        // Copy the bits from input stream to output stream
                        byte[] buf = new byte[1024];
                        int len;
                        // Only the len bytes actually read are written, so the last partial chunk
                        // is copied exactly.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    // Streams close in reverse order of opening; an IOException from copying or
                    // closing is logged below and gives false.
                    in.close();
                }
                return true;
            } catch (IOException e) {
                MRGSLog.error(String.format("Fail to copy '%s' to '%s'", sourceLocation.getAbsolutePath(), targetLocation.getAbsolutePath()));
                return false;
            }
        }
    }
}
