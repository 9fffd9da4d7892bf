package com.brivelor.ad.core;

/**
 * Whether the layout's window is shown, shared by the layout and the manager. It starts true, so
 * the first rotation does not wait for a window event.
 */
public class Visibility {
    private volatile boolean visible = true;

    public void set(boolean visible) {
        this.visible = visible;
    }

    public boolean get() {
        return visible;
    }
}
