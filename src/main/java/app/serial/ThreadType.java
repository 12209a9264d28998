/*
 * Two thread kinds, CMD and DATA; DataThreadHandler passes DATA to its superclass.
 */
package app.serial;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ThreadType {
    CMD,
    DATA;

    private static final EnumEntries<ThreadType> lookup = EnumEntriesKt.enumEntries(values());
}
