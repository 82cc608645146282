package app;

/**
 * The app's base application class; the app adds no startup work of its own.
 */
public class BaseApplication extends android.app.Application {
}
