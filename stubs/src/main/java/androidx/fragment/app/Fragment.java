// Stand-in for AndroidX's Fragment: the platform Fragment, which gives getActivity and
// requestPermissions.
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
