package c.b.b.a.e.a;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class nj2 {
	public static final nj2 j = new nj2();
	public final Flags f = new Flags();

	public static final class Flags {
		public final <T> T a(r<T> flag) {
			return flag.value;
		}
	}
}
