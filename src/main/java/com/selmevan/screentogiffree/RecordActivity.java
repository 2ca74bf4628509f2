/*
 * Short-lived page that starts a screen recording. It first ensures the permission checked by
 * PermissionUtils, then asks ScreenRecorder for media-projection consent with request code 1002.
 * When consent is granted, it copies the capture settings from ViewUtils into the shared recorder,
 * works out the crop and scale, and creates an ImageReader fed by a virtual display. It then
 * starts a new capture thread. Whatever the outcome, the page closes itself.
 */
package com.selmevan.screentogiffree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.os.Bundle;

import screen.capture.IntentUtils;
import screen.capture.PermissionUtils;
import screen.capture.ScreenRecorder;
import screen.capture.ViewUtils;

public final class RecordActivity extends Activity {

	public RecordActivity() {
	}

	// 判断权限申请结果，如果通过就开始申请录制。
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any result for request 1001 goes on to the projection request without checking
		// grantResults; any other code closes the page.
		switch (requestCode) {
			case 1001:
				ScreenRecorder.INSTANCE.requestProjection(this, 1002);
				break;
			default:
				IntentUtils.closeActivity(this);
				break;
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, so a rotation does not ask again while a request is already
		// pending.
		if (savedInstanceState == null) {
			// 已有权限就申请录屏，否则申请权限。
			if (PermissionUtils.checkPermission(RecordActivity.this, false)) {
				ScreenRecorder.INSTANCE.requestProjection(this, 1002);
			} else PermissionUtils.checkPermission(RecordActivity.this, true);
		}
	}

	// 打开媒体投影权限后。
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1002:
				// 如果结果有效。
				if (resultCode == Activity.RESULT_OK) {
					// 获取录制器实例。
					final ScreenRecorder recorder = ScreenRecorder.INSTANCE;

					// 获取用户设置。
					recorder.density = ViewUtils.screenDensity;
					recorder.width = ViewUtils.screenWidth;
					recorder.height = ViewUtils.screenHeight;

					recorder.frameRate = ViewUtils.frameRate;
					recorder.cropping = ViewUtils.cropping;
					// The crop is the overlay area inset by margin on every side. For example,
					// overlayX 50, margin 8 and overlayWidth 400 give cropX 58 and cropWidth 384.
					recorder.cropX = ViewUtils.overlayX + ViewUtils.margin;
					recorder.cropY = ViewUtils.overlayY + ViewUtils.margin;
					recorder.cropWidth = ViewUtils.overlayWidth - ViewUtils.margin * 2;
					recorder.cropHeight = ViewUtils.overlayHeight - ViewUtils.margin * 2;

					float scale = 1;
					// With scaling on, the longer crop side is reduced to 640. For example, 800 by
					// 600 gives scale 800 / 640 = 1.25; at or under 640, scale stays 1. With
					// scaling off, the rate is forced to 3 frames and cropping is turned off.
					if (recorder.scaling) {
						final int maxSide = 640;
						if (recorder.cropWidth > maxSide || recorder.cropHeight > maxSide) {
							int sourceOverlaySize = recorder.cropWidth > recorder.cropHeight ? recorder.cropWidth : recorder.cropHeight;
							scale = sourceOverlaySize / (float) maxSide;
						}
					} else {
						recorder.frameRate = 3;
						recorder.cropping = false;
					}
					recorder.scale = scale;

					recorder.frameTimeMs = 1000 / recorder.frameRate;
					// The long literal keeps the math in 64 bits. At 15 frames the interval is
					// 66,666,666 ns, while frameTimeMs is truncated to 66.
					recorder.frameIntervalNs = 1000 * 1000000L / recorder.frameRate;

					// 获取媒体投影。
					try {
						// If consent cannot be turned into a projection, the exception is
						// swallowed and the field keeps its previous value.
						recorder.projection = recorder.projectionManager.getMediaProjection(resultCode, data);
					} catch (Throwable ignored) {
					}
					recorder.nextFrameNs = 0;
					recorder.stopTimeNs = 0;
					recorder.frameCount = 0;

					// 获取截屏的期望大小。
					int expectW = recorder.width;
					int expectH = recorder.height;
					// 如果同时开启裁剪和缩放，就按比例缩小尺寸。
					boolean cropFirst = recorder.cropping && recorder.scaling;
					if (cropFirst) {
						// Only when cropping and scaling are both on are the screen sizes divided
						// by scale. For example, 1080 by 1920 at 1.25 becomes 864 by 1536.
						expectW = (int) (expectW / recorder.scale);
						expectH = (int) (expectH / recorder.scale);
					}

					// 初始化图像读取器，用于获取图像内容。
					try {
						// The reader holds at most two images, and the recorder itself receives
						// each image-available callback.
						recorder.imageReader = ImageReader.newInstance(expectW, expectH, PixelFormat.RGBA_8888, 2);
						recorder.imageReader.setOnImageAvailableListener(recorder, null);
					} catch (Throwable ignored) {
					}
					// 创建虚拟显示器。
					try {
						recorder.virtualDisplay = recorder.projection.createVirtualDisplay("RM", expectW, expectH, recorder.density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY, recorder.imageReader.getSurface(), null, null);
					} catch (Throwable ignored) {
					}

					if (recorder.handler != null) recorder.handler.sendMessageDelayed(recorder.handler.obtainMessage(102, Boolean.TRUE), 0);
					// 开启录屏线程，开始录屏。
					if (recorder.captureThread == null) recorder.captureThread = recorder.new CaptureThread();
					else {
						recorder.captureThread.halt();
						recorder.captureThread = recorder.new CaptureThread();
					}
					recorder.captureThread.start();

					recorder.running = true;
					recorder.frames.clear();
				}
				break;
		}
		// Reached for every request code and result, including a cancelled consent, so this page
		// never stays open.
		IntentUtils.closeActivity(this);
	}
}
