// Stand-in for AndroidX's MultiDexApplication: a plain Application (no multidex loading is needed
// outside an APK).
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
