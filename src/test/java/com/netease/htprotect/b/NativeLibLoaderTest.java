/*
 * Tests NativeLibLoader.loadLibrary against small APKs written at run time. Each test zips an APK
 * and points the application's sourceDir at it. It then checks that the loader copies the entry
 * lib/<first supported ABI>/lib<name>.so into the app's private "lib" directory and overwrites a
 * short file left there. A missing entry must throw LoadException, with the entry path as the
 * message.
 */
package com.netease.htprotect.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeLibLoaderTest {

    /** A native library that every JDK build ships, copied into the test APKs. */
    private static final Path LIBRARY = Paths.get(System.getProperty("java.home"), "lib", "libverify.so");

    /**
     * The Robolectric application, whose ApplicationInfo every test in this class changes.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Writes an APK holding entryName (when given) and points the app's sourceDir at it. */
    private void installApk(String entryName) throws Exception {
        // Each call makes a new temporary APK, deleted when the JVM exits.
        File apk = File.createTempFile("app", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // An empty classes.dex entry means the zip is still valid when entryName is null.
            zip.putNextEntry(new ZipEntry("classes.dex"));
            if (entryName != null) {
                zip.putNextEntry(new ZipEntry(entryName));
                // A real shared object, so loading the copy can succeed on the host.
                zip.write(Files.readAllBytes(LIBRARY));
            }
        }
        // The loader reads the APK from sourceDir.
        context.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void loadLibrary_extractsTheLibraryFromTheApkAndLoadsIt() throws Exception {
        installApk("lib/" + Build.SUPPORTED_ABIS[0] + "/libsample.so");

        NativeLibLoader.loadLibrary(context, "sample");

        // The name "sample" becomes the file libsample.so in the private "lib" directory.
        assertTrue(new File(context.getDir("lib", Context.MODE_PRIVATE), "libsample.so").isFile());
    }

    @Test
    public void loadLibrary_replacesAFileLeftPartialByAnEarlierCopy() throws Exception {
        installApk("lib/" + Build.SUPPORTED_ABIS[0] + "/libpartial.so");
        File partial = new File(context.getDir("lib", Context.MODE_PRIVATE), "libpartial.so");
        // An empty file stands for a copy that stopped part way.
        assertTrue(partial.createNewFile());

        NativeLibLoader.loadLibrary(context, "partial");

        // Matching the full library size shows the empty file was replaced.
        assertEquals(Files.size(LIBRARY), partial.length());
    }

    @Test
    public void loadLibrary_throwsNamingTheEntryWhenTheApkLacksIt() throws Exception {
        installApk(null);

        RuntimeException e = assertThrows(RuntimeException.class, () -> NativeLibLoader.loadLibrary(context, "absent"));

        // Only the simple class name is compared.
        assertEquals("LoadException", e.getClass().getSimpleName());
        // The message is the exact entry path, for example lib/x86_64/libabsent.so when x86_64 is
        // the first ABI.
        assertEquals("lib/" + Build.SUPPORTED_ABIS[0] + "/libabsent.so", e.getMessage());
    }
}
