// Part of the Firebase stand-ins: the running app process, for which each stand-in keeps its state.
// Under Robolectric every test is a new process with a new Application.
package com.google.firebase;

import android.app.Application;

public final class AppProcess {
    private AppProcess() {
    }

    /** The running Application, or null outside an Android process. */
    public static Application current() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
