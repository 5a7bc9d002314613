package core;

import android.app.Application;

/**
 * Parent of the program's Application. Subclasses set up their services in onCreate() after
 * calling super.
 */
public abstract class BaseApplication extends Application {
}
