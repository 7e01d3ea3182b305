package cn.fenvaro.tools.soundmeter;

/**
 * Dimension IDs, type byte 0x07. Resolve them with getDimension or getDimensionPixelSize, which
 * apply screen density, rather than using the int as pixels.
 */
public final class R$dimen {
    public static int activity_horizontal_margin = 0x7f070051;
    public static int activity_vertical_margin = 0x7f070052;
    public static int calibrate_layout_padding_bottom = 0x7f07005c;
    public static int dial_width = 0x7f07009c;
    public static int drawer_width = 0x7f07009f;
    public static int fab_margin = 0x7f0700a1;
    public static int level_tv_margin_bottom = 0x7f0700b8;
    public static int level_tv_margin_top = 0x7f0700b9;
    public static int level_tv_size = 0x7f0700ba;
    public static int nav_header_height = 0x7f07032a;
    public static int nav_header_vertical_spacing = 0x7f07032b;
    public static int pro_buy_corner = 0x7f070340;
    public static int pro_buy_height = 0x7f070341;
    public static int pro_name_img = 0x7f070342;
    public static int pro_top_img = 0x7f070343;
    public static int spectrum_padding_top = 0x7f070351;
    /**
     * Though named a weight, this is a dimension ID and is resolved like the rest.
     */
    public static int top_weight = 0x7f07035b;
    public static int watermark_margin = 0x7f07035c;

    private R$dimen() {
    }
}
