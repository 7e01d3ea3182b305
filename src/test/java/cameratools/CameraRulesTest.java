/*
 * Robolectric tests for ExifHelper's orientation reading and degree conversion and for
 * CameraUtils.roundOrientation. NATIVE graphics mode lets Bitmap produce real JPEG bytes. One test
 * writes an orientation tag into a file with ExifInterface and reads it back from the raw bytes.
 * The other checks rounding of device angles to 0, 90, 180 or 270 with and without a previous
 * step.
 */
package cameratools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import exif.ExifHelper;

/** The rules a captured photo is turned by: the JPEG's EXIF orientation and the device's angle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 40×30 JPEG at quality 90; nothing here gives it an orientation tag.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void photoIsTurnedByItsExifOrientationAndLeftAsIsWithoutOne() throws Exception {
        byte[] plain = jpeg();
        // Without a tag, the orientation reads as NORMAL, which means 0°. Bytes that are not a
        // JPEG also give 0°.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, ExifHelper.readOrientation(plain));
        assertEquals(0, ExifHelper.toDegrees(ExifHelper.readOrientation(plain)));
        assertEquals(0, ExifHelper.toDegrees(ExifHelper.readOrientation(new byte[]{1, 2, 3})));

        File file = folder.newFile("p.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(plain);
        }
        // The tag is written into a file because ExifInterface saves to a path; the helper then
        // reads it from the file's bytes.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        int tag = ExifHelper.readOrientation(Files.readAllBytes(file.toPath()));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, tag);
        assertEquals(90, ExifHelper.toDegrees(tag));
        assertEquals(180, ExifHelper.toDegrees(ExifInterface.ORIENTATION_ROTATE_180));
        assertEquals(270, ExifHelper.toDegrees(ExifInterface.ORIENTATION_ROTATE_270));
    }

    @Test
    public void deviceAngleRoundsToQuarterTurnsWithHysteresis() {
        // With -1 as the previous step, the angle rounds to the nearest quarter turn: 30 gives 0,
        // 60 gives 90, and 350 wraps to 0.
        assertEquals(0, CameraUtils.roundOrientation(30, -1));
        assertEquals(90, CameraUtils.roundOrientation(60, -1));
        assertEquals(0, CameraUtils.roundOrientation(350, -1));
        // Near a boundary the previous step holds until the angle is clearly past it.
        assertEquals(0, CameraUtils.roundOrientation(48, 0));
        assertEquals(90, CameraUtils.roundOrientation(52, 0));
        // Around 225° from a previous 270, 222 stays at 270 but 218 moves to 180.
        assertEquals(270, CameraUtils.roundOrientation(222, 270));
        assertEquals(180, CameraUtils.roundOrientation(218, 270));
    }
}
