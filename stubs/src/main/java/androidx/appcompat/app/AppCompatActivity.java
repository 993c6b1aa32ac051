// Stand-in for AndroidX's AppCompatActivity: the app uses only what the platform Activity offers.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
