package app.filter;

import Z0.d_2;

public abstract class NoResults {
    /**
     * One shared zero-length array; with no elements there is nothing to change, so callers can
     * reuse it.
     */
    public static final d_2[] EMPTY = new d_2[0];
}
