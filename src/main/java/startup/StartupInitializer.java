package startup;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * Runs the library start-up that the manifest's providers would otherwise do: Firebase must be
 * initialised before crash reporting, analytics and push are touched.
 */
public final class StartupInitializer {
    private StartupInitializer() {
    }

    public static void initialize(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context);
        }
    }
}
