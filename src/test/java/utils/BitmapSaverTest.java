/*
 * Checks BitmapSaver.save: the bitmap lands under the app's external "TemporaryFile" folder, and
 * the name's extension picks the format, JPEG for .jpg and PNG for .png. The last argument decides
 * whether the source bitmap is recycled after saving. A null bitmap or null name saves nothing and
 * returns null. NATIVE graphics mode is set so bitmaps are really drawn, encoded and decoded.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A watermarked photo is written where the preview screen reads it and its close wipes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapSaverTest {

    private static Bitmap watermarkedPhoto() {
        // 300 by 400 gray with a red band across the bottom 100 rows, so each colour can be probed
        // after the round trip.
        Bitmap photo = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 300, 300, 400, paint);
        return photo;
    }

    // decodeFile closes through a path Java 17 keeps shut to Robolectric; the bytes decode alike.
    private static Bitmap decode(String path, BitmapFactory.Options options) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    @Test
    public void photoIsSavedIntoTheTemporaryFolderAndReadsBackTheSame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap photo = watermarkedPhoto();
        String path = BitmapSaver.save(app, photo, "IMG_1.jpg", false);

        File file = new File(path);
        // The folder is compared as a File, so the returned path must sit directly in it.
        assertEquals(app.getExternalFilesDir("TemporaryFile"), file.getParentFile());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap read = decode(path, options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(300, read.getWidth());
        assertEquals(400, read.getHeight());
        // (150, 380) lies in the red band; JPEG is lossy, so ranges are checked instead of exact
        // values.
        assertTrue(Color.red(read.getPixel(150, 380)) > 200 && Color.green(read.getPixel(150, 380)) < 50);
        // Color.GRAY has green 0x88; a tolerance of 10 allows for JPEG loss.
        assertTrue(Math.abs(Color.green(read.getPixel(150, 100)) - 0x88) < 10);
        // With false the source is not recycled, so it can be saved again below.
        assertTrue(!photo.isRecycled());

        String png = BitmapSaver.save(app, photo, "IMG_2.png", true);
        // PNG is lossless, so the red pixel comes back exact; no options are needed here.
        assertEquals(Color.RED, decode(png, null).getPixel(10, 350));
        // With true the source is recycled after saving.
        assertTrue(photo.isRecycled());
    }

    @Test
    public void nothingIsSavedWithoutABitmapOrName() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(BitmapSaver.save(app, null, "IMG_3.jpg", false));
        assertNull(BitmapSaver.save(app, watermarkedPhoto(), null, false));
    }
}
