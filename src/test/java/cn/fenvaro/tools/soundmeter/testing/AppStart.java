package cn.fenvaro.tools.soundmeter.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import cn.fenvaro.tools.soundmeter.R;

/**
 * Starts the app as a phone would: `mvn -q test -Dtest=AppStart -Dinput=path/to.wav` (16-bit PCM
 * WAV for the microphone; without -Dinput a short one is made under target/). The user allows the
 * microphone and taps through the first-run guide; each screen is saved under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Microphone.class, Microphone.Retriever.class})
public class AppStart {

    @Test
    public void start() throws Exception {
        String input = System.getProperty("input");
        File wav = input != null && !input.isEmpty() ? new File(input)
                : Microphone.writeWav(new File("target/input.wav"),
                        300, 300, 1000, 3000, 3000, 10000, 10000, 30000, 30000, 30000, 10000, 3000, 1000, 300, 300);
        Microphone.feed(wav);
        File[] old = new File("target/screens").listFiles();
        for (File f : old == null ? new File[0] : old) f.delete();
        Device device = new Device();
        shadowOf(device.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        Activity screen = device.launch();
        device.screenshot(screen, screen.getClass().getSimpleName());
        for (View next; (next = screen.findViewById(R.id.guide_page_tv_next)) != null; ) {
            next.performClick();
            device.pump(300);
            screen = device.follow();
            device.screenshot(screen, screen.getClass().getSimpleName());
        }
        device.pump(Long.getLong("seconds", 4) * 1000);
        device.screenshot(screen, screen.getClass().getSimpleName());
        System.out.println("Reached " + screen.getClass().getName() + "; microphone fed from " + wav
                + "; screens in " + new File("target/screens").getAbsolutePath());
        device.close();
    }
}
