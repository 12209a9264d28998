/*
 * Keeps pooling state on Android views through view tags. disposeSubtree and disposeChildren go
 * over the views yielded by h0_2.a and g0_2.a respectively and notify each one's ListenerHolder of
 * release. A view without a holder first gets a new, empty one. setPoolingContainer records a
 * Boolean flag under a separate tag.
 */
package ui.pooling;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.g0_2;
import androidx.core.view.h0_2;

import java.util.Iterator;

public abstract class PoolingContainers {

    /**
     * Tag keys come from ViewTagIds; each key holds one kind of value per view.
     */
    private static final int listenerHolderTag = ViewTagIds.pooling_container_listener_holder_tag;

    private static final int isPoolingContainerTag = ViewTagIds.is_pooling_container_tag;


    public static final void disposeSubtree(View view) {

        for (Iterator iterator = h0_2.a(view).iterator(); iterator.hasNext();) {

            View child = (View) iterator.next();

            getListenerHolder(child).notifyReleased();
        }
    }

    public static final void disposeChildren(ViewGroup group) {

        for (Iterator iterator = g0_2.a(group).iterator(); iterator.hasNext();) {

            View child = (View) iterator.next();

            getListenerHolder(child).notifyReleased();
        }
    }

    // Returns the holder stored in the view's tag, creating it on first use.
    private static final ListenerHolder getListenerHolder(View view) {

        int i = listenerHolderTag;

        ListenerHolder listenerHolder = (ListenerHolder) view.getTag(i);

        if (listenerHolder == null) {

            ListenerHolder listenerHolder2 = new ListenerHolder();

            // Stored on the view so that later calls for the same view reuse this holder.
            view.setTag(i, listenerHolder2);

            return listenerHolder2;
        }

        return listenerHolder;
    }

    public static final void setPoolingContainer(View view, boolean isPoolingContainer) {

        view.setTag(isPoolingContainerTag, Boolean.valueOf(isPoolingContainer));
    }
}
