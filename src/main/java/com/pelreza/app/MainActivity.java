package com.pelreza.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * The launcher activity that hosts AppUpdateManager: it starts the launch check, forwards onResume
 * so a blocked install can go on, and destroys the manager with the activity.
 */
public final class MainActivity extends Activity {

    private AppUpdateManager updateManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateManager = new AppUpdateManager(this);
        updateManager.checkOnLaunch(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateManager.onResume();
    }

    @Override
    protected void onDestroy() {
        updateManager.destroy();
        super.onDestroy();
    }
}
