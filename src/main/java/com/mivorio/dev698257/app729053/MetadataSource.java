package com.mivorio.dev698257.app729053;

/**
 * A running track info lookup, which a screen keeps so that it can cancel it.
 */
public interface MetadataSource {
    /**
     * This has the same signature as AsyncTask.cancel, which MetadataFetchTask inherits to satisfy
     * it.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
