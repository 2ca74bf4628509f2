package c.b.b.a.e.a;

import android.content.Context;
import android.os.RemoteException;

import c.b.b.a.c.b_2;

/** Stand-in for the mobile-ads SDK that MainActivity starts: it serves no ads and makes no network calls. */
public final class uk2 {
	public final Context context;
	public na listener;
	public boolean initialized;
	public b_2<?> adapters;

	public uk2(Context context) {
		this.context = context;
	}

	public final void S5(na listener) throws RemoteException {
		this.listener = listener;
	}

	public final void v0() throws RemoteException {
		initialized = true;
	}

	public final void m6(String unused, b_2<?> wrapper) throws RemoteException {
		adapters = wrapper;
	}
}
