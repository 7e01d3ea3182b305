package cn.fenvaro.tools.soundmeter;

/**
 * Animation resource IDs (type byte 0x01); load them before use, never treat them as timings.
 */
public final class R$anim {
    public static int anim_silent = 0x7f010022;
    public static int from_bottom_to_top = 0x7f010037;
    public static int from_top_to_bottom = 0x7f010038;

    private R$anim() {
    }
}
