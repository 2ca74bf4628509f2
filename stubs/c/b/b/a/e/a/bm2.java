package c.b.b.a.e.a;

import android.content.Context;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class bm2 {
	public final cm2 manager;
	public final Context context;

	public bm2(cm2 manager, Context context) {
		this.manager = manager;
		this.context = context;
	}
}
