package cn.fenvaro.tools.soundmeter;

/**
 * Every field is a resource ID in 0xPPTTEEEE form: 0x7f is the app package, 0x06 the color type
 * and the low four hex digits the entry index. For example, 0x7f060430 is color entry 0x0430. The
 * int is not an ARGB colour. Resolve it with ContextCompat.getColor or Resources.getColor before
 * painting. Passed straight to a Paint or setBackgroundColor, 0x7f060430 would be read as alpha
 * 0x7f, about half transparent, over RGB 0x060430. That gives a wrong, nearly black tint rather
 * than the intended colour.
 */
public final class R$color {
    /**
     * These fields are static but not final, so they are not constant expressions. They cannot
     * serve as case labels in a switch; compare them with if/else instead.
     */
    public static int authorize_btn_bg = 0x7f060022;
    public static int authorize_btn_bg_black = 0x7f060023;
    public static int black = 0x7f060029;
    public static int black_translucent = 0x7f060036;
    public static int blue = 0x7f060037;
    public static int btn_dark_gray_color = 0x7f060042;
    public static int btn_gray_color = 0x7f060043;
    public static int calibrate_btn_text_color_light = 0x7f060046;
    public static int camera_dark_text_color = 0x7f060049;
    public static int camera_light_text_color = 0x7f06004a;
    public static int camera_theme_01_amplitude_gradient_bg_end = 0x7f06004b;
    public static int camera_theme_01_amplitude_gradient_bg_start = 0x7f06004c;
    public static int camera_theme_02_amplitude_gradient_bg_end = 0x7f06004d;
    public static int camera_theme_02_amplitude_gradient_bg_start = 0x7f06004e;
    /**
     * Entry indices are not contiguous: 0x0053 is followed by 0x0055 and 0x0054 is skipped. A
     * neighbouring ID can never be found by adding an offset to another one, so look each colour
     * up by its field.
     */
    public static int colorAccent = 0x7f060053;
    public static int colorPrimary = 0x7f060055;
    public static int colorPrimary2 = 0x7f060056;
    public static int colorPrimaryDark = 0x7f060057;
    public static int colorPrimaryDark2 = 0x7f060058;
    public static int dark = 0x7f060065;
    public static int dark_background_content = 0x7f060066;
    public static int dark_des_text = 0x7f060067;
    public static int dark_des_text_color = 0x7f060068;
    public static int dark_divider = 0x7f060069;
    public static int dark_text_color = 0x7f06006a;
    public static int dialog_operate_menu_positive_button_bg = 0x7f060091;
    public static int dialog_theme_02_context_text = 0x7f060092;
    public static int dialog_theme_02_delete = 0x7f060093;
    public static int dialog_theme_04_context_text = 0x7f060094;
    public static int dialog_theme_04_delete = 0x7f060095;
    public static int dialog_warning_method_dark = 0x7f060096;
    public static int dialog_warning_method_text_white = 0x7f060097;
    public static int gray_light = 0x7f0600a8;
    public static int grey_text_color = 0x7f0600a9;
    public static int guide_bg_end = 0x7f0600aa;
    public static int guide_bg_round_default = 0x7f0600ab;
    public static int guide_bg_round_selected = 0x7f0600ac;
    public static int guide_bg_start = 0x7f0600ad;
    public static int guide_btn_color = 0x7f0600ae;
    public static int guide_btn_press_color = 0x7f0600af;
    public static int guide_btn_text_color = 0x7f0600b0;
    public static int guide_text_color = 0x7f0600b1;
    public static int guide_text_des_color = 0x7f0600b2;
    public static int guide_text_start_color = 0x7f0600b3;
    public static int history_dark_title_background = 0x7f0600b6;
    public static int history_dark_title_sub_background = 0x7f0600b7;
    public static int history_dark_title_sub_text_color = 0x7f0600b8;
    public static int history_dark_title_text_color = 0x7f0600b9;
    public static int history_delete_btn_color = 0x7f0600ba;
    public static int history_delete_item_selected_dark = 0x7f0600bb;
    public static int history_top_tip = 0x7f0600bc;
    public static int ic_circle_green = 0x7f0600bd;
    public static int ic_circle_grey = 0x7f0600be;
    public static int ic_circle_red = 0x7f0600bf;
    public static int ic_launcher_background = 0x7f0600c0;
    public static int item_history_bg = 0x7f0600c1;
    public static int item_history_dark_bg = 0x7f0600c2;
    public static int item_history_dividing_line_dark = 0x7f0600c3;
    public static int item_history_dividing_line_white = 0x7f0600c4;
    public static int item_history_duration_color = 0x7f0600c5;
    public static int item_history_duration_dark_color = 0x7f0600c6;
    public static int item_history_start_time_text = 0x7f0600c7;
    public static int item_history_text_dark = 0x7f0600c8;
    public static int item_history_text_white = 0x7f0600c9;
    public static int light_background_content = 0x7f0600ca;
    public static int light_des_text_color = 0x7f0600cb;
    public static int light_divider = 0x7f0600cc;
    public static int light_text_color = 0x7f0600cd;
    /**
     * The index jumps from 0x00cd to 0x0283 here. This is another gap, so the fields cannot be
     * walked as a dense range.
     */
    public static int main_divider_bg = 0x7f060283;
    public static int main_divider_dark_bg = 0x7f060284;
    public static int mark_color = 0x7f060285;
    public static int mark_dark_color = 0x7f060286;
    public static int mark_list_default_btn_bg = 0x7f060287;
    public static int mark_list_default_btn_bg_dark = 0x7f060288;
    public static int mark_list_default_btn_stroke = 0x7f060289;
    public static int mark_list_default_btn_stroke_dark = 0x7f06028a;
    public static int mark_list_selected_btn_bg = 0x7f06028b;
    public static int mark_list_selected_btn_bg_dark = 0x7f06028c;
    public static int mark_list_selected_btn_stroke = 0x7f06028d;
    public static int mark_list_selected_btn_stroke_dark = 0x7f06028e;
    public static int mark_note_bg = 0x7f06028f;
    public static int mark_note_dark_bg = 0x7f060290;
    public static int mark_recycle_dark_bg = 0x7f060291;
    public static int mark_recycle_white_bg = 0x7f060292;
    /**
     * Despite the names, these two hold colour IDs, not decibel limits. Reading them as numeric
     * bounds yields large resource numbers, not levels.
     */
    public static int max_db_value = 0x7f060337;
    public static int min_db_value = 0x7f060338;
    public static int my_spectrum_view_draw_grey_paint = 0x7f060370;
    public static int my_spectrum_view_draw_light_paint = 0x7f060371;
    public static int my_spectrum_view_draw_paint = 0x7f060372;
    public static int my_spectrum_view_draw_warning_paint = 0x7f060373;
    public static int my_spectrum_view_gradient_bg_end = 0x7f060374;
    public static int my_spectrum_view_gradient_bg_start = 0x7f060375;
    public static int my_spectrum_view_grey_text = 0x7f060376;
    public static int my_spectrum_view_inside_axis = 0x7f060377;
    public static int my_spectrum_view_inside_axis_dark = 0x7f060378;
    public static int my_spectrum_view_light_text = 0x7f060379;
    public static int my_spectrum_view_outside_axis = 0x7f06037a;
    public static int my_spectrum_view_outside_axis_dark = 0x7f06037b;
    public static int notification_text = 0x7f06037e;
    public static int pause_record_time_text = 0x7f06037f;
    public static int play_sound_view_black_bg = 0x7f060380;
    public static int play_sound_view_black_scale_color = 0x7f060381;
    public static int play_sound_view_black_scale_text_color = 0x7f060382;
    public static int play_sound_view_black_volume_color = 0x7f060383;
    public static int play_sound_view_white_bg = 0x7f060384;
    public static int play_sound_view_white_scale_color = 0x7f060385;
    public static int play_sound_view_white_scale_text_color = 0x7f060386;
    public static int play_sound_view_white_volume_color = 0x7f060387;
    public static int privacy_primary_color = 0x7f060391;
    public static int pro_version_btn_bg = 0x7f060392;
    public static int record_delete_theme_02_selected = 0x7f0603d9;
    public static int record_delete_theme_03_selected = 0x7f0603da;
    public static int record_delete_theme_04_selected = 0x7f0603db;
    public static int record_detail_content_dark_bg = 0x7f0603dc;
    public static int record_warning_bg = 0x7f0603dd;
    public static int record_warning_dark_bg = 0x7f0603de;
    public static int record_warning_text_color = 0x7f0603df;
    public static int red = 0x7f0603e0;
    public static int setting_seekbar_dark_color = 0x7f0603e9;
    public static int setting_sub_dark_text_enable_color = 0x7f0603ea;
    public static int setting_sub_text_disable_color = 0x7f0603eb;
    public static int setting_sub_text_enable_color = 0x7f0603ec;
    public static int setting_sub_white_text_disable_color = 0x7f0603ed;
    public static int setting_sub_white_text_enable_color = 0x7f0603ee;
    public static int setting_white_text_enable_color = 0x7f0603ef;
    public static int share_data_bg_black = 0x7f0603f0;
    public static int share_data_bg_bottom_black = 0x7f0603f1;
    public static int share_data_content_bg_black = 0x7f0603f2;
    public static int share_data_divider_dark = 0x7f0603f3;
    public static int share_data_gray_text_dark = 0x7f0603f4;
    public static int share_data_gray_text_white = 0x7f0603f5;
    public static int sound_meter_bg = 0x7f0603f6;
    public static int sound_meter_bg_dark = 0x7f0603f7;
    public static int sound_meter_bg_stroke = 0x7f0603f8;
    public static int sound_meter_bg_stroke_dark = 0x7f0603f9;
    public static int sound_meter_theme_01_amplitude_line = 0x7f0603fa;
    public static int sound_meter_theme_01_nav_bar_selected = 0x7f0603fb;
    public static int sound_meter_theme_02_amplitude_line = 0x7f0603fc;
    public static int sound_meter_theme_04_amplitude_line = 0x7f0603fd;
    public static int sound_meter_theme_04_nav_bar_selected = 0x7f0603fe;
    public static int sound_spectrum_bg = 0x7f0603ff;
    public static int sound_spectrum_bg_dark = 0x7f060400;
    public static int sound_spectrum_bg_stroke = 0x7f060401;
    public static int sound_spectrum_bg_stroke_dark = 0x7f060402;
    public static int splashBackgroundColor = 0x7f060403;
    public static int splashBackgroundEndColor = 0x7f060404;
    public static int splashBackgroundStartColor = 0x7f060405;
    public static int splashButtonDisableColor = 0x7f060406;
    public static int splashButtonDisableEndColor = 0x7f060407;
    public static int splashButtonDisableStartColor = 0x7f060408;
    public static int splashButtonDisableTextColor = 0x7f060409;
    public static int splashButtonEndColor = 0x7f06040a;
    public static int splashButtonExitEndColor = 0x7f06040b;
    public static int splashButtonExitPressedEndColor = 0x7f06040c;
    public static int splashButtonExitPressedStartColor = 0x7f06040d;
    public static int splashButtonExitStartColor = 0x7f06040e;
    public static int splashButtonExitTextColor = 0x7f06040f;
    public static int splashButtonPressedColor = 0x7f060410;
    public static int splashButtonPressedEndColor = 0x7f060411;
    public static int splashButtonPressedStartColor = 0x7f060412;
    public static int splashButtonStartColor = 0x7f060413;
    public static int splashButtonTextColor = 0x7f060414;
    public static int splashCheckBoxCheckColor = 0x7f060415;
    public static int splashCheckBoxUnCheckColor = 0x7f060416;
    public static int splashPrivacyTextColor = 0x7f060417;
    public static int splashTermOfServiceContentTextColor = 0x7f060418;
    public static int splashTermOfServiceTextColor = 0x7f060419;
    public static int splashTextColor = 0x7f06041a;
    /**
     * Each theme-numbered colour is its own independent ID. Switching theme means choosing a
     * different field, not deriving one ID from another.
     */
    public static int theme_01_current_db_bg = 0x7f060421;
    public static int theme_01_mark_note_bg = 0x7f060422;
    public static int theme_02_default_text = 0x7f060423;
    public static int theme_02_describe_text = 0x7f060424;
    public static int theme_02_mark_note_bg = 0x7f060425;
    public static int theme_04_default_text = 0x7f060426;
    public static int theme_04_describe_text = 0x7f060427;
    public static int translucent = 0x7f06042b;
    public static int translucent_white = 0x7f06042c;
    public static int transparent = 0x7f06042d;
    public static int white = 0x7f060430;
    public static int white_translucent = 0x7f06043d;
    /**
     * As with the others, these IDs must be resolved against a Context. A widget or notification
     * built in another process still needs this app's resources to resolve them.
     */
    public static int widget_circular_pause_recording = 0x7f06043e;
    public static int widget_circular_recording = 0x7f06043f;
    public static int widget_one_text = 0x7f060440;

    /**
     * The class only carries static IDs; the private constructor keeps it from being instantiated.
     */
    private R$color() {
    }
}
