package c.b.b.a.c;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class b_2<T> {
	public final T value;

	public b_2(T value) {
		this.value = value;
	}
}
