/*
 * Hands the Application object to the platform when it is created and notifies it on termination.
 */
package com.xxx.sdk;

import android.app.Application;

public class XApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        XPlatform.getInstance().onApplicationCreate(XApplication.this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        XPlatform.getInstance().onApplicationTerminate();

    }
}
