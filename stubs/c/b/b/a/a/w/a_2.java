package c.b.b.a.a.w;

import android.util.Log;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class a_2 {
	public static void D2(String message) {
		Log.d("Ads", message);
	}

	public static void r2(String message, Throwable error) {
		Log.e("Ads", message, error);
	}
}
