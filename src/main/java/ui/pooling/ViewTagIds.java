/*
 * Fixed integer keys under which PoolingContainers stores per-view values with View.setTag.
 */
package ui.pooling;

public abstract class ViewTagIds {

    public static final int is_pooling_container_tag = 2131296586;

    public static final int pooling_container_listener_holder_tag = 2131296715;
}
