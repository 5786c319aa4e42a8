/*
 * Holds one instance, created the first time Holder is accessed.
 */
package com.mivorio.dev698257.app729053;

public final class SharedInstance {

    static final class Holder {
        public static final SharedInstance instance = new SharedInstance();
    }
    private SharedInstance() {
    }
}
