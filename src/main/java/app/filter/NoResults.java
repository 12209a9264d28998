/*
 * Holds one shared zero-length Continuation array for reuse.
 */
package app.filter;

import kotlin.coroutines.Continuation;

public abstract class NoResults {
    public static final Continuation[] EMPTY = new Continuation[0];
}
