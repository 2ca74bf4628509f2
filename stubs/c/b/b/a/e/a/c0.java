package c.b.b.a.e.a;

import android.content.Context;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class c0 {
	/** Whether the SDK's initialization functionality is on. */
	public static final r<Boolean> M2 = new r<>(Boolean.TRUE);

	public static void a(Context context) {
	}
}
