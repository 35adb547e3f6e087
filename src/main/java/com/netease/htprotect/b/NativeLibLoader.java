/*
 * Loads a native library by name, first through the system library path and, if that fails, from a
 * copy extracted out of the app's own APK into a private app directory. extractLibrary opens the
 * APK as a zip, picks the entry for the first ABI the device supports, and writes it to the file
 * named by getLibFile. Opening and copying are each retried up to MAX_RETRIES times. loadLibrary
 * then loads that file by absolute path. Both steps take the location from the same getLibFile
 * call, so the extracted copy and the loaded path match.
 */
package com.netease.htprotect.b;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLibLoader {

    private static final String LIB_DIR_NAME = "lib";

    /**
     * Applies separately to opening the APK and to extracting the entry, giving up to five
     * attempts for each.
     */
    private static final int MAX_RETRIES = 5; // 最大尝试次数

    private static final int BUFFER_SIZE = 4096;

    private NativeLibLoader() {
    }

    private static File getLibDir(Context context) {
        // getDir creates the directory when it is missing; the system prefixes the given name with
        // "app_".
        return context.getDir(LIB_DIR_NAME, Context.MODE_PRIVATE);
    }

    public static void loadLibrary(Context context, String libName) {
        // A null context or empty name returns without loading anything and without an error.
        if (context == null) {
            return;
        }
        if (TextUtils.isEmpty(libName)) {
            return;
        }
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            // Fall back to extracting the library from the APK into the app's private lib dir
            File libFile = getLibFile(context, libName);
            // An existing file is reused; one that fails to load, such as a partial one left by an
            // earlier failed copy, is extracted again.
            if (!libFile.exists()) {
                // extractLibrary reports most failures only by leaving the file absent or
                // incomplete, in which case the load below throws.
                extractLibrary(context, libName);
            }
            try {
                System.load(libFile.getAbsolutePath());
            } catch (UnsatisfiedLinkError partial) {
                extractLibrary(context, libName);
                // An error from this second load is not caught and reaches the caller; so does a
                // LoadException from extractLibrary when the APK holds no matching entry.
                System.load(libFile.getAbsolutePath());
            }
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // Ignore
        }
    }

    private static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, len);
        }
    }

    private static File getLibFile(Context context, String libName) {
        // mapLibraryName adds the platform prefix and suffix, so "foo" becomes "libfoo.so" on
        // Android, the same form used for the entry names inside the APK.
        String mappedName = System.mapLibraryName(libName);
        return new File(getLibDir(context), mappedName);
    }

    private static void extractLibrary(Context context, String libName) {

        ZipFile zipFile = null;
        try {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    // sourceDir is the path of the installed base APK; an IOException moves to the
                    // next attempt, and after five failures zipFile stays null.
                    zipFile = new ZipFile(new File(applicationInfo.sourceDir), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                    // Ignore
                }
            }
            if (zipFile == null) {
                return;
            }
            for (int i = 0; i < MAX_RETRIES; i++) {
                try {
                    String entryName = null;
                    ZipEntry entry;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                            && Build.SUPPORTED_ABIS.length > 0) {
                        entry = null;
                        // SUPPORTED_ABIS is ordered by preference, so the first ABI with an entry
                        // wins: on a device listing arm64-v8a then armeabi-v7a,
                        // lib/arm64-v8a/libfoo.so is chosen if present, else
                        // lib/armeabi-v7a/libfoo.so.
                        for (String supportedABI : Build.SUPPORTED_ABIS) {
                            entryName = "lib/" + supportedABI + "/" + System.mapLibraryName(libName);
                            entry = zipFile.getEntry(entryName);
                            if (entry != null) {
                                break;
                            }
                        }
                    } else {
                        // Before Lollipop only the primary ABI is tried.
                        entryName = "lib/" + Build.CPU_ABI + "/" + System.mapLibraryName(libName);
                        entry = zipFile.getEntry(entryName);
                    }
                    if (entry == null) {
                        if (entryName != null) {
                            // LoadException is a RuntimeException the IOException handlers below
                            // do not catch, so it ends all retries and leaves extractLibrary once
                            // the outer finally has closed the zip; its message is the last entry
                            // name tried.
                            throw new LoadException(entryName);
                        }
                        throw new LoadException(libName);
                    }
                    File libFile = getLibFile(context, libName);
                    // Any earlier or partial copy is deleted first; createNewFile returns false
                    // only if a file still exists there, such as when the delete failed, and that
                    // case starts the next attempt.
                    libFile.delete();
                    if (!libFile.createNewFile()) {
                        continue;
                    }
                    InputStream inputStream = null;
                    FileOutputStream outputStream = null;
                    try {
                        inputStream = zipFile.getInputStream(entry);
                        outputStream = new FileOutputStream(libFile);
                        // On a read or write error the loop moves to a new attempt, which deletes
                        // and rewrites the file; the finally block still closes both streams
                        // before the continue takes effect.
                        copyStream(inputStream, outputStream);
                    } catch (FileNotFoundException ignored) {
                        // Ignore
                        continue;
                    } catch (IOException ignored) {
                        // Ignore
                        continue;
                    } finally {
                        closeQuietly(inputStream);
                        closeQuietly(outputStream);
                    }
                    // Readable and executable by everyone; setWritable(true) applies to the owner
                    // only.
                    libFile.setReadable(true, false);
                    libFile.setExecutable(true, false);
                    libFile.setWritable(true);
                    // Stops after the first complete copy.
                    break;
                } catch (IOException ignored) {
                    // Ignore
                }
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // Ignore
                }
            }
        }
    }

    private static class LoadException extends RuntimeException {

        public LoadException(String message) {
            super(message);
        }
    }
}
