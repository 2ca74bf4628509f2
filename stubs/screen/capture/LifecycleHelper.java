package screen.capture;

import android.app.Activity;
import android.view.View;

/** Stand-in for the ad SDK's banner helper of a page: it shows no ad and keeps both ad containers hidden. */
public final class LifecycleHelper {
	public View banner;
	public View secondary;

	public LifecycleHelper(Activity activity, boolean adaptive) {
	}

	public final void bind(Activity activity, View banner, View secondary) {
		this.banner = banner;
		this.secondary = secondary;
		if (banner != null) banner.setVisibility(View.GONE);
		if (secondary != null) secondary.setVisibility(View.GONE);
	}

	public final void pause() {
	}

	public final void resume() {
	}

	public final void destroy() {
		banner = null;
		secondary = null;
	}
}
