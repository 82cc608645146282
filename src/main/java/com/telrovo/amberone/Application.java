/*
 * Application class whose onCreate adds nothing beyond the base class's own startup.
 */
package com.telrovo.amberone;

public final class Application extends app.BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
