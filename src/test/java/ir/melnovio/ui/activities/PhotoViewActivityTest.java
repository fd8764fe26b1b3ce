/*
 * Checks the photo viewer's remove action for both ways a photo can reach it. A file path with a
 * position is deleted from disk once removal is confirmed, and the screen closes. Photo bytes have
 * no file, so confirming only closes the screen.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import ir.melnovio.AppTestBase;
import ir.speedapp.driver.R;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PhotoViewActivityTest extends AppTestBase {

    /** A goods photo as the insurance screen opens it: the file and POS 87. */
    @Test
    public void removeDeletesThePhotoFileAfterConfirming() throws Exception {
        bindRealServices(); // the screen binds SpeedService
        File photo = new File(app().getFilesDir(), "speed_42.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Any valid 20×20 JPEG will do; the test only needs a real file at the path to watch
            // it disappear.
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        PhotoViewActivity screen = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app(), PhotoViewActivity.class).putExtra("lpsaw", photo.getPath()).putExtra("POS", 87)).setup().get();

        screen.findViewById(R.id.removeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 ms of idling lets the deletion and finish() run on the looper before the assertions.
        idleFor(100);
        assertFalse(photo.exists());
        assertTrue(screen.isFinishing());

        // a photo handed over as bytes has no file to delete; the screen just closes
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        // The same bitmap is compressed into memory and passed under a different extra with no
        // path, so there is no file to check.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, bytes);
        PhotoViewActivity fromBytes = Robolectric.buildActivity(PhotoViewActivity.class,
                new Intent(app(), PhotoViewActivity.class).putExtra("qw", bytes.toByteArray())).setup().get();
        fromBytes.findViewById(R.id.removeButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertTrue(fromBytes.isFinishing());
    }
}
