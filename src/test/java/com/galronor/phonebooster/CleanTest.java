/*
 * Tests the clean flow. With storage permission, the main menu's second button opens the clean
 * splash, which deletes the .apk files under Downloads (at the top and in nested folders, in any
 * case) and asks the storage manager to allocate what it reports as allocatable. The done screen's
 * megabyte figure then depends on the time since the last clean. Without permission, the menu
 * first asks for both storage permissions and opens the splash whatever the answer.
 */
package com.galronor.phonebooster;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.widget.TextView;

import com.galronor.phonebooster.CleanDevice.CleanDataSplash;
import com.galronor.phonebooster.CleanDevice.CleanDeviceDone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CleanTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Device.plain(app);
        MyAdWorker.startWorker(app, null);
    }

    /**
     * Creates the folders as needed and an empty file; the assertion fails if the file already
     * exists, since createNewFile then returns false.
     */
    static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        return f;
    }

    /**
     * Reads the done screen's label as a number: "187,5 MB" becomes "187,5", then 187.5; the comma
     * swap covers locales that write a decimal comma.
     */
    static float cleanedMb(CleanDeviceDone done) {
        String text = ((TextView) done.findViewById(R.id.clean_done_mb_cleaned)).getText().toString();
        return Float.parseFloat(text.replace(" MB", "").replace(',', '.'));
    }

    /**
     * Builds the splash from the intent and idles eight seconds for it to start the done screen,
     * then builds that screen and idles three more before its figure is read.
     */
    CleanDeviceDone runClean(Intent splash) {
        CleanDataSplash splashScreen = Robolectric.buildActivity(CleanDataSplash.class, splash).setup().get();
        BoostTest.idle(8);
        Intent done = shadowOf(splashScreen).getNextStartedActivity();
        assertEquals(CleanDeviceDone.class.getName(), done.getComponent().getClassName());
        CleanDeviceDone doneScreen = Robolectric.buildActivity(CleanDeviceDone.class, done).setup().get();
        BoostTest.idle(3);
        return doneScreen;
    }

    /** The data volume, with 500 bytes that clearing cached data can free. */
    @Implements(StorageManager.class)
    public static class CachedStorage extends ShadowStorageManager {
        /**
         * Last byte count passed to allocateBytes. It is static so the test reads it through the
         * class, and it is never reset, since only one test installs this shadow.
         */
        static long allocated;

        @Implementation
        protected UUID getUuidForPath(File path) {
            return StorageManager.UUID_DEFAULT;
        }

        @Implementation
        protected long getAllocatableBytes(UUID uuid) {
            return 500;
        }

        @Implementation
        protected void allocateBytes(UUID uuid, long bytes) {
            allocated = bytes;
        }
    }

    @Test
    @Config(shadows = CachedStorage.class)
    public void cleanDeletesOnlyTheApksAndCountsUpTheMegabytes() throws IOException {
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The two .apk files, one in upper case two folders down, are to go; photo.jpg and apk.txt
        // stay, because only the extension counts.
        File top = file(downloads, "game.apk");
        File deep = file(new File(downloads, "old/setup"), "Tool.APK");
        File photo = file(downloads, "photo.jpg");
        File notes = file(new File(downloads, "old"), "apk.txt");

        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.main_menu_button_two).performClick();
        CleanDeviceDone done = runClean(shadowOf(menu).getNextStartedActivity());
        assertFalse(top.exists());
        assertFalse(deep.exists());
        assertTrue(photo.exists());
        assertTrue(notes.exists());
        // The clean asked to allocate exactly the 500 bytes the shadow reports as allocatable.
        assertEquals(500, CachedStorage.allocated);
        // no clean before: a full hour's worth, 150 to 250 MB, reached in about a second
        float first = cleanedMb(done);
        assertTrue("" + first, first >= 145 && first <= 250);

        // a minute later the figure is a minute's share of the hour
        BoostTest.idle(49);
        // The first run already idled 8 + 3 seconds, so 49 more put this clean about 60 seconds
        // after the first, capping its figure at 250 / 60, about 4.17 MB.
        float second = cleanedMb(runClean(new Intent(app, CleanDataSplash.class)));
        assertTrue("" + second, second > 0 && second <= 250 / 60f);
    }

    @Test
    public void withoutStoragePermissionItAsksThenCleansWhateverTheAnswer() {
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        // Activity.requestPermissions starts the system's request activity, which the shadow
        // records as the next started intent.
        menu.findViewById(R.id.main_menu_button_two).performClick();
        // the system's permission request, not the splash
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(menu).getNextStartedActivity().getAction());
        assertEquals(123, shadowOf(menu).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                shadowOf(menu).getLastRequestedPermission().requestedPermissions);

        // Both permissions are denied and passed back with the same request code; the menu still
        // opens the splash.
        menu.onRequestPermissionsResult(123, new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(CleanDataSplash.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
