// Stand-in for the old Facebook Android SDK's sign-in dialog error.
package com.facebook.android;

public class DialogError extends Throwable {
}
