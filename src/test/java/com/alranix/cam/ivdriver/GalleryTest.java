/*
 * Checks PhotosListAcitivity against real files in the app's storage folders. Helpers empty a
 * folder, write small PNG files with chosen modified times, and wait until the grid has laid out a
 * cell. The tests then open the list, read its adapter, click cells and check the viewer intent
 * and the delete dialog. Recordings are reached through MainActivity's record button; pictures are
 * shown when the list opens with no extras.
 */
package com.alranix.cam.ivdriver;

import static com.alranix.cam.ivdriver.StandInCamera.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.alranix.cars.iveco_cam.R;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import alranix.ufo.sdk.utils.StoragePaths;

/** The gallery of recordings and pictures. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Creates the folder if it is missing and empties it, so each test sees only its own files.
     */
    private static File dir(String sub) {
        File dir = new File(StoragePaths.rootDir + "/DCIM/UFO" + sub);
        dir.mkdirs();
        for (File f : dir.listFiles()) {
            f.delete();
        }
        return dir;
    }

    private static File file(File dir, String name, long modified) throws IOException {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // Every file, .mp4 names included, holds a decodable 8x8 PNG so the list can load it
            // as a thumbnail.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        f.setLastModified(modified);
        return f;
    }

    private static View cell(GridView grid, int position) {
        // Child views appear only after layout, which can lag behind the adapter, so this waits
        // for the cell.
        idleUntil(() -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    @Test
    public void recordingsShowThumbnailsOpenInViewerAndDeleteAfterConfirm() throws Exception {
        File videos = dir(StoragePaths.videoDir);
        file(videos, "old.mp4", 1_000_000_000_000L);
        file(videos, "old.png", 1_000_000_000_000L);
        File newest = file(videos, "new.mp4", 1_100_000_000_000L);
        File newestPng = file(videos, "new.png", 1_100_000_000_000L);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.iv_record).performClick();
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // MainActivity is torn down before the list opens; only its started intent is needed.
        main.pause().stop().destroy();
        PhotosListAcitivity list = Robolectric.buildActivity(PhotosListAcitivity.class, open).setup().get();
        GridView grid = list.findViewById(R.id.gv_photos);
        // Two .mp4 files are listed, without their .png companions, and the newer one comes first.
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(newest, grid.getAdapter().getItem(0));
        ImageView thumb = cell(grid, 0).findViewById(R.id.iv_pic_gridivew);
        // The thumbnail loads asynchronously; a rounded drawable shows the loader has finished.
        idleUntil(() -> thumb.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);

        grid.performItemClick(cell(grid, 0), 0, 0);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(Uri.fromFile(newest), viewer.getData());
        assertEquals("video/*", viewer.getType());

        cell(grid, 0).findViewById(R.id.iv_delete_icon_gridview).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // This dialog button dismisses the dialog without deleting anything.
        ask.findViewById(R.id.tv_goto_wifi_dialog).performClick();
        assertFalse(ask.isShowing());
        assertTrue(newest.exists());

        cell(grid, 0).findViewById(R.id.iv_delete_icon_gridview).performClick();
        // This button confirms: the recording and its .png thumbnail are both removed, and the
        // adapter drops to one item.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_goto_play_dialog).performClick();
        assertFalse(newest.exists());
        assertFalse(newestPng.exists());
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void defaultTypeShowsPicturesAndOpensImageViewer() throws Exception {
        // The recordings folder is emptied so that only the picture could appear.
        dir(StoragePaths.videoDir);
        File picture = file(dir(StoragePaths.imageDir), "shot.png", 1_000_000_000_000L);
        PhotosListAcitivity list = Robolectric.buildActivity(PhotosListAcitivity.class).setup().get();
        GridView grid = list.findViewById(R.id.gv_photos);
        // With no extra, the list shows pictures.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(cell(grid, 0), 0, 0);
        Intent viewer = shadowOf(list).getNextStartedActivity();
        assertEquals(Uri.fromFile(picture), viewer.getData());
        assertEquals("image/*", viewer.getType());
    }
}
