package app.filter;

import Z0.d_2;

public abstract class ResultFilter {
    /**
     * accepts and select take the same untyped argument; a zero-length result can reuse
     * NoResults.EMPTY.
     */
    public abstract boolean accepts(Object obj);

    public abstract d_2[] select(Object obj);
}
