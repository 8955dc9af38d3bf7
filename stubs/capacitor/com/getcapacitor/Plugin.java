// Stand-in for Capacitor's com.getcapacitor.Plugin (Capacitor is not served as a package that runs
// here): only what PridalorSessionPlugin uses, plus setActivity, the host's one way to hand the
// plugin its activity as Capacitor's bridge does.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Plugin {
    private Activity activity;

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void load() {
    }

    /**
     * Null until setActivity runs, whereas Capacitor's Plugin takes these from its bridge.
     */
    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    protected void handleOnNewIntent(Intent intent) {
    }
}
