package cn.fenvaro.tools.soundmeter.views;

/**
 * The small recorder widget; RecorderService drives it through getInstance().
 */
public class SoundRecordWidgetOne extends SoundRecordWidget {
    private static final SoundRecordWidgetOne INSTANCE = new SoundRecordWidgetOne();

    public static SoundRecordWidgetOne getInstance() {
        return INSTANCE;
    }
}
