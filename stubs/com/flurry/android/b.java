package com.flurry.android;

/**
 * Stand-in for Flurry's launch listener: told once a session has started.
 */
public interface b {
    void a();
}
