/*
 * Holds a list of listeners for one view. On release it acts on the last listener in the list, and
 * it does nothing when the list is empty.
 */
package ui.pooling;

import kotlin.collections.CollectionsKt;

import androidx.activity.result.d_2;

import java.util.ArrayList;

final class ListenerHolder {

    private final java.util.ArrayList listeners = new ArrayList<>();

    public final void notifyReleased() {

        int lastIndex = CollectionsKt.getLastIndex(listeners);

        if (-1 < lastIndex) {

            d_2.a(listeners.get(lastIndex));
            throw null;
        }
    }
}
