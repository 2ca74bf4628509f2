package c.b.b.a.e.a;

import android.content.Context;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class cm2 {
	private static final cm2 INSTANCE = new cm2();

	/** Lock guarding the set-up flags. */
	public final Object b = new Object();
	/** Set-up started, set-up finished. */
	public boolean d, e;
	public uk2 c_4;
	public dm2 h;

	public static cm2 c() {
		return INSTANCE;
	}

	/** Makes the settings service ready. */
	public final void b(Context context) {
		if (c_4 == null) c_4 = new uk2(context.getApplicationContext());
	}

	/** The stand-in's version. */
	public final String a() {
		return "0.0.0";
	}
}
