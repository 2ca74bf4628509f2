package c.b.b.a.e.a;

import android.content.Context;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class ha {
	public static ha b;
	public Context context;

	public final void a(Context context, String unused) {
		this.context = context.getApplicationContext();
	}
}
