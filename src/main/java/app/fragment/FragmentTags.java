/*
 * Declares three integer constants named for fragment view tags; the class holds no logic.
 */
package app.fragment;

public abstract class FragmentTags {
    public static final int fragment_container_view_tag = 2131296557;
    public static final int special_effects_controller_view_tag = 2131296817;
    public static final int visible_removing_fragment_view_tag = 2131296932;
}
