/*
 * Abstract filter: accepts tests an object, and select returns Continuation arrays.
 */
package app.filter;

import kotlin.coroutines.Continuation;

public abstract class ResultFilter {
    public abstract boolean accepts(Object obj);

    public abstract Continuation[] select(Object obj);
}
