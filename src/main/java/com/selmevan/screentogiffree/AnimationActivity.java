/*
 * Shows one GIF or PNG file, or a player with no file for any other MIME type, on a SurfaceView,
 * with the file's details in a toolbar, a bottom bar and an info panel. The static sharedAnimation
 * player is built only on a fresh start, from intent extras. It outlives recreation, so a restored
 * instance only reattaches the surface and reads the path and MIME type back from the saved
 * Bundle. A self-reposting handler message copies the player's frame count and elapsed time into
 * the bottom bar every 20 ms until onDestroy clears the queue. The player is released only when
 * the activity is finishing.
 */
package com.selmevan.screentogiffree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import screen.capture.AnimationPlayer;
import screen.capture.TextUtils;
import screen.capture.IntentUtils;
import screen.capture.LifecycleHelper;
import screen.capture.NumberUtils;
import screen.capture.ViewUtils;
import screen.capture.playback.PlaybackCallback;

import java.io.File;

/**
 * All listeners below are inner classes, so they read and change this activity's view fields and
 * the static player directly.
 */
public final class AnimationActivity extends Activity {
	/** 动画播放器。 */
	public static AnimationPlayer sharedAnimation;

	/** 页面生命周期辅助器。 */
	public LifecycleHelper adHelper;

	public ImageView previewImage;
	public SurfaceView surfaceView;
	public View infoPanel;

	public FrameLayout contentFrame;
	public Toolbar toolbar;

	public TextView nameText;
	public TextView pathText;
	public TextView sizeText;
	public TextView dateText;
	public TextView resolutionText;

	public View bottomBar;
	public TextView frameCountText;
	public TextView durationText;

	/** 文件路径。 */
	public String filePath;

	/** 媒体类型。 */
	public String mimeType;

	/** 定时处理器。 */
	public final UiHandler uiHandler = new UiHandler();

	/** 界面更新处理器。 */
	public final class UiHandler extends Handler {
		public UiHandler() {
		}

		@Override
		public final void handleMessage(Message message) {
			// 如果消息是空就不处理。
			if (message == null) return;
			// 修改状态。
			switch (message.what) {
				// 4001 is the only message code handled. Each run posts itself again, so the
				// single post from onCreate starts a loop that ends only when onDestroy removes
				// all messages.
				case 4001:
					if (frameCountText == null || durationText == null)
						break;
					// The static field is read once into a local, so the null check and both
					// setText calls see the same player.
					final AnimationPlayer player = sharedAnimation;
					if (player == null) break;
					frameCountText.setText(Integer.toString(player.frameCount));
					durationText.setText(Integer.toString(player.elapsedMs));

					// 20毫秒后再次刷新。
					uiHandler.sendEmptyMessageDelayed(4001, 20);
					break;
			}
		}
	}

	/**
	 * A new instance is handed to each AnimationPlayer built in onCreate, and onDestroy drops it
	 * from the player by nulling its callback.
	 */
	public final class PlayerCallback implements PlaybackCallback {
		public PlayerCallback() {
		}

	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置布局。
		setContentView(R.layout.t);

		// 找到框架视图。
		contentFrame = findViewById(R.id.n);
		// 给框架设置单击监听。
		contentFrame.setOnClickListener(new ContentClickListener());

		// 找到用于绘制画面的视图。
		surfaceView = findViewById(R.id.d);

		// 获取可能存在的预览图像视图。
		previewImage = findViewById(R.id.y);
		// 设置预览图像视图的单击监听。
		previewImage.setOnClickListener(new ImageToggleListener());

		// 找到信息面板视图。
		infoPanel = findViewById(R.id.m);

		// 找到顶部工具栏。
		toolbar = findViewById(R.id.a);
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
		toolbar.setOnMenuItemClickListener(new MenuItemClickListener());
		// 找到名称视图，并设置单击监听和长按监听。
		nameText = findViewById(R.id.x);
		nameText.setClickable(true);
		nameText.setLongClickable(true);
		nameText.setOnLongClickListener(new LongClickListener());
		// 找到路径视图。
		pathText = findViewById(R.id.s);
		pathText.setClickable(true);
		pathText.setLongClickable(true);
		pathText.setOnLongClickListener(new LongClickListener());
		// 找到大小视图。
		sizeText = findViewById(R.id.g);
		// 找到日期视图。
		dateText = findViewById(R.id.j);
		// 找到分辨率视图。
		resolutionText = findViewById(R.id.o);

		// 找到底部工具栏。
		bottomBar = findViewById(R.id.i);

		// 找到帧数量视图。
		frameCountText = findViewById(R.id.r);
		// 找到时长视图。
		durationText = findViewById(R.id.f);

		// The do/while(false) exists only so that each failure path can break out; updateImage and
		// the helper setup after the loop still run after any break.
		do {
			// 如果状态为空就创建全新的播放器。
			if (savedInstanceState == null) {
				// Without an intent there is no path or MIME type to show, so the page closes and
				// setup stops.
				final Intent intent = getIntent();
				if (intent == null) {
					IntentUtils.closeActivity(this);
					break;
				}

				// The extra defaults to true, so the task moves to the back only when the caller
				// explicitly passes false.
				if (!intent.getBooleanExtra("STATUS_ANIMATION_FOREGROUND", true))
					this.moveTaskToBack(true);

				// Fallback background colour for the player, kept when the colour resource lookup
				// throws.
				int bgColor = 0xFF222222;
				try {
					bgColor = getResources().getColor(R.color.m);
				} catch (Throwable ignored) {
				}

				filePath = intent.getStringExtra("STATUS_ANIMATION_PATH");
				mimeType = intent.getStringExtra("STATUS_ANIMATION_MIME");
				// The three booleans passed to AnimationPlayer differ by branch: GIF sets the
				// first, PNG the second, and any other or missing MIME type sets only the third
				// and passes a null path.
				if ("image/gif".equalsIgnoreCase(mimeType)) {
					// For GIF and PNG a path is required; without one the page closes before any
					// player is built.
					if (NumberUtils.isMissing(filePath)) {
						IntentUtils.closeActivity(this);
						break;
					}
					// The file is handed to the media scan before the player opens it, using the
					// same path and MIME type.
					IntentUtils.scanFile(this, filePath, mimeType, null);
					sharedAnimation = new AnimationPlayer(new PlayerCallback(), this.filePath, bgColor, true, false, false);
				}
				else if ("image/png".equalsIgnoreCase(mimeType)) {
					if (NumberUtils.isMissing(filePath)) {
						IntentUtils.closeActivity(this);
						break;
					}
					IntentUtils.scanFile(this, filePath, mimeType, null);
					sharedAnimation = new AnimationPlayer(new PlayerCallback(), this.filePath, bgColor, false, true, false);
				} else
					sharedAnimation = new AnimationPlayer(new PlayerCallback(), null, bgColor, false, false, true);
			} else {
				// No player is built on this path. The one kept in the static field is reused, and
				// if it is gone the check below closes the page.
				this.setToolbarVisible(savedInstanceState.getBoolean("STATUS_TOOLBAR_VISIBLE"));
				this.setInfoVisible(savedInstanceState.getBoolean("STATUS_INFO_VISIBLE"));
				filePath = savedInstanceState.getString("STATUS_ANIMATION_PATH");
				mimeType = savedInstanceState.getString("STATUS_ANIMATION_MIME");
			}

			final AnimationPlayer player = sharedAnimation;
			// Every view used below must exist, along with the player. Otherwise the page closes
			// rather than running the setup halfway.
			if (player == null || toolbar == null || infoPanel == null || nameText == null || pathText == null || sizeText == null || dateText == null || resolutionText == null || bottomBar == null) {
				IntentUtils.closeActivity(this);
				break;
			}

			// 设置动画播放器的预览视图。
			if (surfaceView != null) {
				player.surfaceHolder = surfaceView.getHolder();
				// The surface format is set before the player is added as a callback, so a surface
				// it is told about already uses RGBA_8888.
				player.surfaceHolder.setFormat(PixelFormat.RGBA_8888);
				// 此类负责处理视图的创建、修改、销毁。
				player.surfaceHolder.addCallback(player);
			}

			// 开始定时刷新帧数和时长。
			uiHandler.sendEmptyMessageDelayed(4001, 0);

			// 如果媒体是 GIF 动图或 PNG 静态图。
			if ("image/gif".equalsIgnoreCase(mimeType) || "image/png".equalsIgnoreCase(mimeType)) {
				// inJustDecodeBounds makes decodeFile only fill outWidth and outHeight without
				// building a bitmap. A failure is swallowed, so the other details are still shown.
				final BitmapFactory.Options options = new BitmapFactory.Options();
				try {
					// 只读取图像的尺寸。
					options.inSampleSize = 1;
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(filePath, options);
				} catch (Throwable unused) {
				}
				// Name, parent folder, size and modification time all come from this File. The
				// date is formatted with '-', ' ' and ':' as separators.
				final File selectedFile = new File(filePath);
				// 启用菜单选项。
				toolbar.inflateMenu(R.menu.a);
				// 设置标题。
				toolbar.setTitle(selectedFile.getName());
				// 设置名称。
				nameText.setText(selectedFile.getName());
				// 设置路径。
				pathText.setText(selectedFile.getParent());
				// 设置大小。
				sizeText.setText(TextUtils.formatSize(selectedFile.length()));
				// 设置日期。
				dateText.setText(TextUtils.formatDate(selectedFile.lastModified(), '-', ' ', ':'));
				// 设置分辨率。
				resolutionText.setText(TextUtils.formatDimensions(null, options.outWidth, options.outHeight, " x "));
			} else
				// 其它情况下，设置默认标题。
				toolbar.setTitle(R.string.l);
		} while (false);

		// 更新预览图像。
		updateImage();

		// Helper setup is wrapped so that a failure there never stops the page from showing; its
		// lifecycle calls below are skipped while it is null.
		try {
			// 初始化辅助器。
			adHelper = new LifecycleHelper(this, true);
			// 挂靠到本页面内。
			adHelper.bind(this, findViewById(R.id.q), findViewById(R.id.h));
		} catch (Throwable ignored) {
		}
	}

	/** 更新预览图像。 */
	public final void updateImage() {
		// 如果预览图像视图是空就不变更。
		if (previewImage == null) return;
		// 获取当前播放器。
		final AnimationPlayer animation = sharedAnimation;
		if (animation != null) {
			// The overlay image is set only while the player is previewing and has a frame; in
			// every other case it is cleared. With no player, nothing changes.
			final boolean enabled = animation.previewing && animation.hasFrame();
			if (enabled)
				previewImage.setImageResource(R.drawable.h);
			else
				previewImage.setImageDrawable(null);
		}
	}

	/** 切换普通媒体预览。 */
	public final class ImageToggleListener implements View.OnClickListener {
		public ImageToggleListener() {
		}

		@Override
		public final void onClick(View v) {
			final AnimationPlayer player = sharedAnimation;
			if (player != null) {
				// Each tap flips previewing: playing holds on the current frame, held plays.
				player.previewing = !player.previewing;
				// The field is flipped first and its new value is then passed on, so setPreviewing
				// always receives the state just toggled. updateImage then matches the icon to it.
				player.setPreviewing(player.previewing);
			}
			updateImage();
		}
	}

	/** 切换工具栏的显示状态。 */
	public final class ContentClickListener implements View.OnClickListener {
		public ContentClickListener() {
		}

		@Override
		public final void onClick(View v) {
			if (isInfoVisible())
				setInfoVisible(false);
			// The info panel is hidden first. The toolbar and bottom bar are then flipped
			// together, based only on whether the toolbar is currently visible.
			setToolbarVisible(!(toolbar == null ? false : toolbar.getVisibility() == View.VISIBLE));
		}
	}

	/** 返回上一页。 */
	public final class NavigationClickListener implements View.OnClickListener {
		public NavigationClickListener() {
		}

		@Override
		public final void onClick(View v) {
			// Going through onBackPressed means the navigation button first closes an open info
			// panel before it leaves the page.
			onBackPressed();
		}
	}

	/** 菜单选项单击后的处理。 */
	public final class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {
		public MenuItemClickListener() {
		}

		@Override
		public final boolean onMenuItemClick(MenuItem item) {
			// Every item, including null, is reported as handled. The share action uses the path
			// and MIME type restored from either the intent or the saved state.
			if (item == null) return true;
			switch (item.getItemId()) {
				case R.id.sv:
					setInfoVisible(!isInfoVisible());
					break;
				case R.id.jv:
					IntentUtils.shareFile(AnimationActivity.this, filePath, mimeType);
					break;
			}
			return true;
		}
	}

	/** 长按复制文字。 */
	public final class LongClickListener implements View.OnLongClickListener {
		public LongClickListener() {
		}

		@Override
		public final boolean onLongClick(View v) {
			ViewUtils.copyText(v);
			// Copying happens on every long press, but false reports the event as not consumed.
			return false;
		}
	}

	/** 获取是否显示底部的信息面板。 */
	public final boolean isInfoVisible() {
		// A missing panel counts as hidden, so callers never need their own null check.
		if (infoPanel == null) return false;
		return infoPanel.getVisibility() == View.VISIBLE;
	}

	/** 设置是否显示底部的信息面板。 */
	public final void setInfoVisible(boolean visible) {
		if (infoPanel == null) return;
		infoPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/** 设置是否显示顶部和底部的工具栏。 */
	public final void setToolbarVisible(boolean visible) {
		// Both bars must exist; if either is missing, neither changes, so they never get out of
		// step.
		if (toolbar == null || bottomBar == null) return;
		final int newVisibility = visible ? View.VISIBLE : View.GONE;
		toolbar.setVisibility(newVisibility);
		bottomBar.setVisibility(newVisibility);
	}

	/** 返回键被按下的处理。 */
	@Override
	public final void onBackPressed() {
		// The first back press only hides the info panel; a second one leaves the page.
		if (isInfoVisible()) {
			setInfoVisible(false);
			return;
		}
		super.onBackPressed();
	}

	/** 暂停辅助器。 */
	@Override
	public final void onPause() {
		// The helper is paused before the activity's own pause and resumed after the activity's
		// own resume, so it only runs between the two.
		if (adHelper != null) try {
			adHelper.pause();
		} catch (Throwable ignored) {
		}
		super.onPause();
	}

	/** 恢复辅助器。 */
	@Override
	public final void onResume() {
		super.onResume();

		if (adHelper != null) try {
			adHelper.resume();
		} catch (Throwable ignored) {
		}
	}

	/** 页面销毁时释放资源。 */
	@Override
	public final void onDestroy() {
		if (adHelper != null) try {
			adHelper.destroy();
		} catch (Throwable ignored) {
		}

		// On a configuration change isFinishing is false, so the player and its decoder stay alive
		// for the recreated activity to reuse.
		if (isFinishing() && sharedAnimation != null) {
			final AnimationPlayer animation = sharedAnimation;
			// The static field is cleared before releasing, so nothing reading sharedAnimation
			// afterwards gets a released player.
			sharedAnimation = null;

			try {
				// 销毁解码器。
				if (animation.decoder != null) animation.decoder.release();

				// 销毁绘图器。
				if (animation.renderer != null)
					animation.renderer.release();

				// 销毁播放器释放表面视图。
				if (animation.surfaceHolder != null)
					animation.surfaceHolder.removeCallback(animation);

				// 设置所有引用为空。
				animation.renderer = null;
				// Counters are reset to zero, and the decoder, renderer, callback, surface holder
				// and current frame are set to null.
				animation.decoder = null;
				animation.callback = null;
				animation.surfaceHolder = null;
				animation.elapsedMs = 0;
				animation.frameCount = 0;
				animation.currentFrame = null;
			} catch (Throwable unused) {
			}
		}

		// Removing every message ends the 20 ms refresh loop, which would otherwise keep updating
		// views of a destroyed page.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** 保存状态信息。 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		// A null Bundle is passed straight to the superclass with nothing written.
		if (outState == null) {
			super.onSaveInstanceState(outState);
			return;
		}

		// 保存视图状态。
		outState.putBoolean("STATUS_TOOLBAR_VISIBLE", toolbar != null && toolbar.getVisibility() == View.VISIBLE);
		outState.putBoolean("STATUS_INFO_VISIBLE", isInfoVisible());
		outState.putString("STATUS_ANIMATION_PATH", filePath);
		outState.putString("STATUS_ANIMATION_MIME", mimeType);

		super.onSaveInstanceState(outState);
	}
}
