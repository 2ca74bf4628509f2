/*
 * Launcher page that gets OverlayService running, or sends the user to the overlay-permission
 * settings when it cannot. On a fresh start it first runs a lock-guarded initialization block at
 * most once. It then closes itself if a GalleryActivity is already tracked and it was started with
 * ACTION_MAIN; otherwise it registers with ActivityTracker until onDestroy. startOverlayService
 * either shows a permission dialog and returns false, or starts the service and returns true.
 * Request code 1001 links the settings screen back to onActivityResult, which tries again.
 */
package com.selmevan.screentogiffree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;

import c.b.b.a.e.a.bm2;
import c.b.b.a.e.a.c0;
import c.b.b.a.e.a.cm2;
import c.b.b.a.e.a.dm2;
import c.b.b.a.e.a.ha;
import c.b.b.a.e.a.na;
import c.b.b.a.e.a.nj2;
import c.b.b.a.e.a.r;
import c.b.b.a.e.a.uk2;
import screen.capture.ActivityTracker;
import screen.capture.IntentUtils;
import screen.capture.ScreenRecorder;
import screen.capture.ViewUtils;
import screen.capture.dialog.PreviewDialog;

@SuppressLint("NewApi")
public final class MainActivity extends Activity {
	public static final int DEVELOPMENT = 0;

	// 权限请求对话框。
	public PreviewDialog permissionDialog;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, so the block below runs only when the page starts fresh.
		if (savedInstanceState == null) {
			// 初始化移动广告 SDK。
			final cm2 manager = cm2.c();
			synchronized (manager.b) {
				// d is set to true while the lock is held, so only the first caller that finds
				// both d and e false enters this block.
				if (!manager.d && !manager.e) {
					manager.d = true;
					try {
						if (ha.b == null) {
							ha.b = new ha();
						}
						ha.b.a(this, null);
						manager.b(this);
						manager.c_4.S5(new na());
						manager.c_4.v0();
						final uk2 service = manager.c_4;
						final bm2 listener = new bm2(manager, this);
						service.m6(null, new c.b.b.a.c.b_2<>(listener));
						c0.a(this);
						final r<Boolean> flag = c0.M2;
						if (!nj2.j.f.a(flag).booleanValue() && !manager.a().endsWith("0")) {
							c.b.b.a.a.w.a_2.D2("Google Mobile Ads SDK initialization functionality unavailable for this session. Ad requests can be made at any time.");
							manager.h = new dm2(manager);
						}
					} catch (RemoteException e) {
						c.b.b.a.a.w.a_2.r2("MobileAdsSettingManager initialization failed", e);
					}
				}
			}
		}
		final Intent intent = getIntent();

		// 查找相册页面是否已经打开。
		boolean galleryOpen = false;
		synchronized (ActivityTracker.class) {
			// The tracked list is walked from the last entry to the first under the
			// ActivityTracker class lock, stopping at the first GalleryActivity found.
			for (int index = ActivityTracker.activities.size() - 1; index > -1; index--) {
				final Activity activity = ActivityTracker.activities.get(index);
				if (activity != null && GalleryActivity.class.isInstance(activity)) {
					galleryOpen = true;
					break;
				}
			}
		}
		// 如果发现已经存在就直接退出自己。
		if (galleryOpen && intent != null && Intent.ACTION_MAIN.equals(intent.getAction())) {
			IntentUtils.closeActivity(MainActivity.this);
			return;
		} else {
			ActivityTracker.register(MainActivity.this);
		}

		// 尝试通过启动服务打开浮窗。失败就返回 false。
		boolean overlay = startOverlayService((intent != null ? intent.getIntExtra(ViewUtils.EXTRA_REQUEST_CODE, -1) : -1) == 101);
		// 如果启动浮窗正确就不显示主页面。
		if (overlay) return;
		else if (savedInstanceState == null)
			requestOverlayPermission(1001);
	}

	/** 尝试显示浮窗，没有悬浮窗权限时显示权限请求对话框。 */
	public final boolean startOverlayService(boolean restart) {
		// canDrawOverlays exists from API 23 onward, so older versions skip the check and go
		// straight to starting the service.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !Settings.canDrawOverlays(this)) {
			// 显示权限请求对话框。
			// An earlier one still showing is closed first.
			if (permissionDialog != null) permissionDialog.dismiss();
			permissionDialog = new PreviewDialog(this, 0, R.layout.x, false);
			permissionDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.cr), new OverlayPermissionListener());
			permissionDialog.show();
			return false;
		}
		if (restart) {
			final ScreenRecorder recorder = ScreenRecorder.INSTANCE;
			// Whether the recorder lacks a projection manager or a projection is captured before
			// release() is called, then passed to stopRecording.
			final boolean priming = recorder.projectionManager == null || recorder.projection == null;
			recorder.release();
			recorder.stopRecording(priming);

			try {
				stopService(new Intent(MainActivity.this, OverlayService.class));
			} catch (Throwable ignored) {
			}
		}

		// 启动浮窗服务。
		final boolean foreground = IntentUtils.supportsForeground();
		try {
			// 如果版本适合的话就开启前台服务。
			if (foreground) startForegroundService(new Intent(MainActivity.this, OverlayService.class));
			else startService(new Intent(MainActivity.this, OverlayService.class));
		} catch (Throwable ignored) {
		}
		return true;
	}

	/** 打开悬浮窗权限的设置页面。 */
	public final void requestOverlayPermission(int code) {
		startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), code);
	}

	// 权限请求的回调。
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1001:
				// This runs only after returning from the settings page; a false result means
				// permission is still missing and a new dialog is already showing.
				boolean overlay = startOverlayService(false);
				if (overlay) return;
				IntentUtils.restartService(this, OverlayService.class);
				break;
		}
	}

	// 主页面的销毁方法。
	@Override
	public final void onDestroy() {
		// The dialog is dismissed and the page unregistered before destruction, so the tracker no
		// longer lists it.
		if (permissionDialog != null) permissionDialog.dismiss();
		ActivityTracker.unregister(MainActivity.this);
		super.onDestroy();
	}

	/** 打开悬浮窗权限设置。 */
	public final class OverlayPermissionListener implements DialogInterface.OnClickListener {
		public OverlayPermissionListener() {
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			requestOverlayPermission(1001);
		}
	}
}
