package c.b.b.a.e.a;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class dm2 {
	public final cm2 manager;

	public dm2(cm2 manager) {
		this.manager = manager;
	}
}
