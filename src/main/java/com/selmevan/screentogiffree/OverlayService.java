/*
 * Service that keeps the floating overlay on screen. onCreate builds one OverlayController, adds a
 * main FloatingView and a SecondaryView to its WindowManager, and stores each view and its layout
 * params on the controller. It then goes to the foreground with a notification that opens
 * MainActivity. onStartCommand only refreshes ActivityTracker and asks to be restarted if killed.
 * onDestroy removes both views and clears the controller's view, params and window-manager
 * references.
 */
package com.selmevan.screentogiffree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import screen.overlay.FloatingView;
import screen.overlay.OverlayController;
import screen.overlay.SecondaryView;
import screen.capture.ActivityTracker;
import screen.capture.IntentUtils;
import screen.capture.ViewUtils;

/** 可见浮窗所需的服务。*/
public final class OverlayService extends Service {
	public OverlayController overlayController;
	public FloatingView floatingView;
	public SecondaryView secondaryView;

	public OverlayService() {
	}

	// 通常用不到binder。
	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public final boolean onUnbind(Intent intent) {
		// Returning true means that clients binding again later get onRebind.
		return true;
	}

	// 创建时添加浮窗。
	@Override
	public final void onCreate() {
		super.onCreate();

		overlayController = new OverlayController(this);

		floatingView = new FloatingView(this);
		floatingView.setOverlayController(overlayController);
		// The view is stored on the controller before addView, so the controller holds it even if
		// adding the window throws. Its params are created at the saved overlay position.
		if (floatingView != null && floatingView != overlayController.floating) try {
			final WindowManager windowManager = overlayController.windowManager;
			overlayController.floating = floatingView;
			windowManager.addView(floatingView, overlayController.floatingParams = overlayController.createLayoutParams(ViewUtils.overlayX, ViewUtils.overlayY, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, 1832, 51));
		} catch (Throwable ignored) {
		}

		secondaryView = new SecondaryView(this);
		secondaryView.setOverlayController(overlayController);
		if (secondaryView != null && secondaryView != overlayController.secondary) try {
			final WindowManager windowManager = overlayController.windowManager;
			overlayController.secondary = secondaryView;
			// 副浮窗放在主浮窗的下方。
			windowManager.addView(secondaryView, overlayController.secondaryParams = overlayController.createLayoutParams(ViewUtils.overlayX, (ViewUtils.collapsed ? ViewUtils.collapsedHeight : ViewUtils.overlayHeight) + ViewUtils.overlayY, ViewUtils.overlayWidth, WindowManager.LayoutParams.WRAP_CONTENT, 1832, 51));
		} catch (Throwable ignored) {
		}

		ActivityTracker.refresh();

		// 开启前台服务。
		try {
			startForeground(129011, IntentUtils.buildNotification(OverlayService.this, "S2G_002", MainActivity.class, R.drawable.tb, getString(R.string.u), getString(R.string.u), getString(R.string.ur)));
		} catch (Throwable ignored) {
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		ActivityTracker.refresh();
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// ignored here, so a null one on restart is harmless.
		return Service.START_STICKY;
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		try {
			stopForeground(true);
		} catch (Throwable ignored) {
		}

		if (overlayController != null) {
			// Each view is removed only if both it and the window manager are still set. The
			// reference is cleared even when removeView throws.
			if (overlayController.floating != null && overlayController.windowManager != null) {
				try {
					overlayController.windowManager.removeView(overlayController.floating);
				} catch (Throwable ignored) {
				}
				overlayController.floating = null;
			}

			if (overlayController.secondary != null && overlayController.windowManager != null) {
				try {
					overlayController.windowManager.removeView(overlayController.secondary);
				} catch (Throwable ignored) {
				}
				overlayController.secondary = null;
			}

			overlayController.floatingParams = null;
			overlayController.secondaryParams = null;
			overlayController.windowManager = null;
		}
	}
}
