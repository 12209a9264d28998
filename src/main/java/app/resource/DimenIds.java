package app.resource;

/**
 * Holds integer identifiers for dimension resources as named constants; the class is abstract and
 * has nothing but static fields, so it is only used through its members. Each value is distinct.
 * Java treats these fields as constant variables, so code using them embeds the values, and
 * changing one means rebuilding every class that reads it.
 */
public abstract class DimenIds {

    /**
     * Declared first, though its value is higher than the compat_ group below; declaration order
     * carries no meaning here.
     */
    public static final int def_drawer_elevation = 2131165277;
    /**
     * The compat_ values run consecutively from this one to
     * compat_notification_large_icon_max_width.
     */
    public static final int compat_button_inset_horizontal_material = 2131165270;
    public static final int compat_button_inset_vertical_material = 2131165271;
    public static final int compat_button_padding_horizontal_material = 2131165272;
    public static final int compat_button_padding_vertical_material = 2131165273;
    public static final int compat_control_corner_material = 2131165274;
    public static final int compat_notification_large_icon_max_height = 2131165275;
    public static final int compat_notification_large_icon_max_width = 2131165276;
    /**
     * The notification_ values run consecutively from here to notification_top_pad_large_text.
     */
    public static final int notification_action_icon_size = 2131165965;
    public static final int notification_action_text_size = 2131165966;
    public static final int notification_big_circle_margin = 2131165967;
    public static final int notification_content_margin_start = 2131165968;
    public static final int notification_large_icon_height = 2131165969;
    public static final int notification_large_icon_width = 2131165970;
    public static final int notification_main_column_padding_top = 2131165971;
    public static final int notification_media_narrow_margin = 2131165972;
    public static final int notification_right_icon_size = 2131165973;
    public static final int notification_right_side_padding_top = 2131165974;
    public static final int notification_small_icon_background_padding = 2131165975;
    public static final int notification_small_icon_size_as_large = 2131165976;
    public static final int notification_subtext_size = 2131165977;
    public static final int notification_top_pad = 2131165978;
    public static final int notification_top_pad_large_text = 2131165979;
}
