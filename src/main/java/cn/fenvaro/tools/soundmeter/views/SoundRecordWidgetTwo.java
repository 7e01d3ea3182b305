package cn.fenvaro.tools.soundmeter.views;

/**
 * The wide recorder widget; RecorderService drives it through getInstance().
 */
public class SoundRecordWidgetTwo extends SoundRecordWidget {
    private static final SoundRecordWidgetTwo INSTANCE = new SoundRecordWidgetTwo();

    public static SoundRecordWidgetTwo getInstance() {
        return INSTANCE;
    }
}
