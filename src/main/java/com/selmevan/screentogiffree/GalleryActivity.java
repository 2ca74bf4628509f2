/*
 * Lists captured frame files from the app's "RAW" folder in a horizontal strip and shows the
 * details and preview of the selected frame. The user can trim, reverse-append, re-time and export
 * frames, then encode them to a GIF or PNG in the public Pictures folder on a background
 * EncodeThread. GalleryAdapter.instance holds the shared frame list, the latched frame size, the
 * selection and the marks, so it lasts across activity recreation. The static encodeThread also
 * lasts across recreation and is re-attached to the new activity's UiHandler. UiHandler applies
 * progress and results on the main thread and also drives the repeating edge auto-scroll.
 */
package com.selmevan.screentogiffree;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.capture.app.HelpDialog;
import com.capture.app.gallery.GalleryAdapter;
import com.capture.app.gallery.GalleryItem;
import screen.capture.FileUtils;
import screen.capture.IntentUtils;
import screen.capture.LifecycleHelper;
import screen.capture.NumberUtils;
import screen.capture.PermissionUtils;
import screen.capture.TextUtils;
import screen.capture.ThemeHelper;
import screen.capture.ViewUtils;
import gif.encoder.EncoderOptions;
import gif.encoder.GifEncoder;
import com.capture.app.util.encoder.png.PngEncoder;
import com.capture.app.util.foreground.ForegroundTracker;
import com.capture.app.util.task.EncodeThread;
import com.capture.app.util.task.ExportTask;
import com.capture.app.util.ui.AppDialog;
import com.capture.app.util.ui.PreviewView;
import com.capture.app.util.ui.ProgressDialog;
import com.capture.app.util.ui.WaitDialog;
import com.common.util.menu.MenuItemTitles;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The inner listener classes read and write this activity's public fields directly. Each onCreate
 * rebinds them to the shared adapter, so the adapter only ever sees the current instance's views.
 */
public final class GalleryActivity extends Activity {

    /**
     * UiHandler message codes. MSG_ENCODE and MSG_EXPORT go to the same result handler; for
     * MSG_PROGRESS the handler ignores the message's arguments and reads the counts from
     * encodeThread.
     */
    private static final int MSG_PROGRESS = 1;
    private static final int MSG_ENCODE = 2;
    private static final int MSG_EXPORT = 3;
    /**
     * The handler reads this message's obj as the index to jump to, and the message also closes
     * the wait dialog opened by the export actions.
     */
    private static final int MSG_SCROLL = 1002;
    /**
     * Auto-scroll messages carry the position already reached in arg1, and each one schedules the
     * next until a boundary or a touch-up removes them.
     */
    private static final int MSG_AUTO_SCROLL_LEFT = 3001;
    private static final int MSG_AUTO_SCROLL_RIGHT = 3002;
    /**
     * Bundle keys written in onSaveInstanceState and read back in initState when the activity is
     * recreated.
     */
    private static final String STATUS_PREVIOUS_FILE = "STATUS_PREVIOUS_FILE";
    private static final String STATUS_PREVIOUS_MIME = "STATUS_PREVIOUS_MIME";
    private static final String STATUS_TOOLBAR_VISIBLE = "STATUS_TOOLBAR_VISIBLE";
    private static final String STATUS_INFO_VISIBLE = "STATUS_INFO_VISIBLE";
    private static final String STATUS_MARK_VISIBLE = "STATUS_MARK_VISIBLE";
    private static final String STATUS_PROGRESS_ENCODE_DIALOG_SHOWING = "STATUS_PROGRESS_ENCODE_DIALOG_SHOWING";
    /**
     * Static so that a running encode outlives this activity instance. initState gives it the new
     * handler, and CancelEncodeListener clears it so a later restore does not re-attach.
     */
    public static EncodeThread encodeThread;
    /**
     * Final and created in the constructor, so it exists before any view or listener that posts to
     * it. onDestroy drops all its pending messages.
     */
    public final UiHandler handler;
    /**
     * Every call on this helper sits in try/catch, so if its construction failed and the field
     * stayed null, the lifecycle callbacks still run normally.
     */
    public LifecycleHelper adHelper;
    public Toolbar toolbar;
    public View bottomBar;
    /**
     * Holding a finger on either area starts the repeating auto-scroll toward that side of the
     * strip.
     */
    public View prevTouchArea, nextTouchArea;
    public View infoView;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public TextView nameView, pathView, sizeView, dateView, dimensionsView;
    public PreviewView previewView;
    public ImageView thumbnailView;
    public FrameLayout animationContainer;
    /**
     * The target of the most recent encode request, set before the permission check so the
     * permission result can retry with the same values. It is saved across recreation and also
     * backs the "open result" menu item.
     */
    public File outputFile;
    public String mimeType;
    /**
     * Kept as a field so onDestroy can dismiss a help dialog that is still open.
     */
    public AppDialog helpDialog;
    public WaitDialog waitDialog;
    public ProgressDialog progressDialog;
    public ItemTouchHelper itemTouchHelper;

    /**
     * The no-argument Handler binds to the looper of the constructing thread, which for an
     * activity is the main thread, so every message is handled there.
     */
    public GalleryActivity() {
        handler = new UiHandler();
    }

    /**
     * Turns a horizontal drag distance in pixels into a new first-visible position, scrolls there,
     * and returns it so the caller can use it as the next base. It returns previous unchanged when
     * there is no list yet, the width is zero, or the step rounds to zero.
     */
    public static int clampScrollPosition(GalleryActivity ctx, int previous, int rawDist, int viewWidth) {
        if (ctx.recyclerView == null || viewWidth == 0) return previous;
        GalleryAdapter ga = GalleryAdapter.instance;
        int old = previous;
        int edge = ga.getCount() - 1;
        // Convert the drag distance into an item step.
        int itemW = viewWidth / ga.getCount();
        if (itemW < 1) itemW = 1;
        else if (itemW > 5) itemW = 5;
        // Each item costs viewWidth / count pixels, clamped to 1..5. Example: width 1000 and 50
        // frames gives 20, clamped to 5, so a 23 px drag moves 4 items and a 4 px drag moves none.
        int itemCount = rawDist / itemW;
        if (itemCount != 0) {
            // A positive distance (finger moving right) lowers the position, like dragging a
            // strip. The result is held within 0..count-1: from 10 with a step of 4 the result is
            // 6, and from 2 with a step of 4 it is 0.
            int pos = previous - itemCount;
            if (pos < 0) pos = 0;
            else if (pos > edge) pos = edge;
            if (pos != old) {
                old = pos;
                ctx.recyclerView.scrollToPosition(pos);
            }
        }
        return old;
    }

    /**
     * One step of the edge auto-scroll. It jumps four items in the chosen direction and posts the
     * next step 20 ms later, carrying the new position, so the loop advances about four items
     * every 20 ms.
     */
    public static void autoScroll(GalleryActivity ctx, boolean forward, int previous) {
        if (ctx.layoutManager == null || ctx.recyclerView == null) return;
        // Stop auto scrolling at the list boundaries.
        int last = GalleryAdapter.instance.getCount() - 1;
        // A start at or beyond either end cancels both directions and ends the loop. This includes
        // -1, which the layout manager returns when no item is fully visible. Example: with last =
        // 30 a forward step from 28 is clamped to 30, and the next call stops there.
        if (previous <= 0 || previous >= last) {
            ctx.handler.removeMessages(MSG_AUTO_SCROLL_LEFT);
            ctx.handler.removeMessages(MSG_AUTO_SCROLL_RIGHT);
            return;
        }
        // MSG_AUTO_SCROLL_LEFT/MSG_AUTO_SCROLL_RIGHT executed on the main thread (UI thread).
        if (forward) {
            ctx.handler.removeMessages(MSG_AUTO_SCROLL_LEFT);
            // The target is clamped to the last index; the boundary test on the next call then
            // ends the loop.
            int next = previous + 4;
            if (next > last) next = last;
            ctx.recyclerView.scrollToPosition(next);
            Message msg = ctx.handler.obtainMessage(MSG_AUTO_SCROLL_RIGHT, next, next);
            ctx.handler.sendMessageDelayed(msg, 20);
        } else {
            ctx.handler.removeMessages(MSG_AUTO_SCROLL_RIGHT);
            int prev = previous - 4;
            if (prev < 0) prev = 0;
            ctx.recyclerView.scrollToPosition(prev);
            Message msg = ctx.handler.obtainMessage(MSG_AUTO_SCROLL_LEFT, prev, prev);
            ctx.handler.sendMessageDelayed(msg, 20);
        }
    }

    /**
     * Builds the encoder that matches the MIME type, wraps it and the adapter's frame list in a
     * new EncodeThread, and starts it with a progress dialog at 0 of the frame count. A MIME type
     * other than GIF or PNG starts nothing and shows no dialog.
     */
    public static void startEncoding(GalleryActivity ctx, File output, String mime) {
        GalleryAdapter ga = GalleryAdapter.instance;
        ArrayList<GalleryItem> queue = ga.items;
        // A width or height of -1 means initState accepted no frame name, so there is nothing of
        // known size to encode.
        if (queue == null || ga.width < 0 || ga.height < 0) return;
        if ("image/gif".equalsIgnoreCase(mime)) {
            // The GIF encoder gets the latched frame size and default EncoderOptions; 256 is
            // passed to the thread on this path and -1 on the PNG path.
            GifEncoder job = new GifEncoder(ga.width, ga.height, 0, new EncoderOptions());
            encodeThread = new EncodeThread(queue, output, job, 256, ga.width, ga.height);
        } else if ("image/png".equalsIgnoreCase(mime)) {
            // True only above API 23 (Android M), so M itself gets false; the flag and the frame
            // count are passed to PngEncoder.
            boolean aboveM = Build.VERSION.SDK_INT > Build.VERSION_CODES.M;
            PngEncoder job = new PngEncoder(ga.width, ga.height, queue.size(), 0, 4, aboveM);
            encodeThread = new EncodeThread(queue, output, job, -1, ga.width, ga.height);
        } else return;
        // The handler is set before start() so the thread has somewhere to post from its first
        // step. The new thread replaces any earlier one in the static field.
        encodeThread.handler = ctx.handler;
        ctx.showProgressDialog(0, queue.size());
        encodeThread.start();
    }

    /**
     * On a File result it opens the stored outputFile and mimeType rather than the file in the
     * message, then refreshes the menu so the "open result" item can appear. On a Throwable it
     * clears the target and shows its text in a long toast. Any other result changes nothing and
     * leaves the progress dialog open.
     */
    public static void onEncodeResult(GalleryActivity ctx, Object info) {
        if (info instanceof File) {
            ctx.dismissProgressDialog();
            ctx.openAnimation(ctx.outputFile, ctx.mimeType);
            ctx.updateMenu();
        } else if (info instanceof Throwable) {
            ctx.outputFile = null;
            ctx.mimeType = null;
            ctx.dismissProgressDialog();
            String tip = ctx.getString(R.string.yn);
            Toast.makeText(ctx, TextUtils.format(tip, info.toString()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no saved state it stops the overlay service, rescans the RAW folder and resets the
     * shared adapter, then shows the bars with the info panel hidden. With saved state the
     * adapter's list is kept as is and only the UI flags and the encode target are restored. It is
     * also called with null from the reload menu item.
     */
    public final void initState(Bundle savedState) {
        if (savedState == null) {
            try {
                // Failures to stop the overlay service are ignored so that loading the frames
                // still goes ahead.
                stopService(new Intent(this, OverlayService.class));
            } catch (Throwable ignored) {
            }
            ForegroundTracker.instance.unregister(this);
            GalleryAdapter ga = GalleryAdapter.instance;
            // A null folder or a failed listing leaves the adapter's earlier list untouched, but
            // the bars and info are still refreshed below.
            File rawDir = getExternalFilesDir("RAW");
            if (rawDir != null) {
                String[] names = rawDir.list();
                if (names != null) {
                    // Frames keep the order of their file names as sorted strings; the list is
                    // built in that order.
                    Arrays.sort(names);
                    ArrayList<GalleryItem> list = new ArrayList<>();
                    int width = -1;
                    int height = -1;
                    // Frame files are named <time>_<width>_<height>_<duration>.raw; only the size of the first name accepted whole is kept.
                    for (int i = 0; i < names.length; i++) {
                        String name = names[i];
                        if (name == null || !".raw".equals(FileUtils.getExtension(name, true))) continue;
                        // Example: "500_720_1280_33.raw" gives time 500, width 720, height 1280
                        // and duration 33. The digits "33" are fewer than eight, so the duration
                        // becomes 330. Any part that fails to parse gives a negative value and the
                        // name is skipped.
                        int sep = name.indexOf('_', 0);
                        if (sep < 0) continue;
                        long time = -1L;
                        try {
                            time = Long.parseLong(name.substring(0, sep), 10);
                        } catch (Throwable ignored) {
                        }
                        // The time stays -1 when parseLong throws, so a name with a non-numeric or
                        // negative prefix is skipped.
                        if (time < 0L) continue;
                        int start = sep + 1;
                        sep = name.indexOf('_', start);
                        if (sep < 0) continue;
                        int frameWidth = NumberUtils.parseInt(name.substring(start, sep), -1);
                        if (frameWidth < 0) continue;
                        // A frame of another width than the first accepted one is skipped.
                        if (width >= 0 && width != frameWidth) continue;
                        start = sep + 1;
                        sep = name.indexOf('_', start);
                        if (sep < 0) continue;
                        int frameHeight = NumberUtils.parseInt(name.substring(start, sep), -1);
                        if (frameHeight < 0) continue;
                        // A frame with a matching width but another height is dropped.
                        if (height >= 0 && height != frameHeight) continue;
                        start = sep + 1;
                        int dot = name.indexOf('.', start);
                        if (dot < 0) continue;
                        int duration = NumberUtils.parseInt(name.substring(start, dot), -1);
                        if (duration < 0) continue;
                        // Durations written with fewer than eight digits are scaled by ten.
                        if (dot - start < 8) duration *= 10;
                        File file = new File(rawDir, name);
                        if (file.isFile()) {
                            // The size is latched only from a name accepted whole.
                            width = frameWidth;
                            height = frameHeight;
                            // The item index is the position in the sorted name array, not in the
                            // list, so skipped names leave gaps in the index values.
                            list.add(new GalleryItem(i, file, frameWidth, frameHeight, time, duration, false));
                        }
                    }
                    // The adapter's list, size, selection and marks are all replaced together, so
                    // no mark from an older list can point into the new one.
                    ga.items = list;
                    ga.width = width;
                    ga.height = height;
                    ga.currentIndex = 0;
                    ga.markStart = -1;
                    ga.markEnd = -1;
                    ga.notifyDataSetChanged();
                }
            }
            // The UI is refreshed only after the adapter is reset, because updateMenu and
            // setToolbarVisible read its count and updateInfo reads its current index.
            setToolbarVisible(true);
            updateMenu();
            setInfoVisible(false);
            scrollToIndex(updateInfo(), true);
        } else {
            // The adapter is a singleton, so its frame list is still in memory and only the
            // activity-level fields need restoring.
            outputFile = (File) savedState.getSerializable(STATUS_PREVIOUS_FILE);
            mimeType = savedState.getString(STATUS_PREVIOUS_MIME);
            setToolbarVisible(savedState.getBoolean(STATUS_TOOLBAR_VISIBLE, true));
            updateMenu();
            setInfoVisible(savedState.getBoolean(STATUS_INFO_VISIBLE, false));
            savedState.getBoolean(STATUS_MARK_VISIBLE, false);
            scrollToIndex(updateInfo(), true);
            // Restore progress dialog only if needed
            boolean running = encodeThread != null && encodeThread.isAlive();
            boolean open = savedState.getBoolean(STATUS_PROGRESS_ENCODE_DIALOG_SHOWING, false);
            // The saved flag records whether the thread was alive at save time, and isAlive is
            // checked again here, so a dialog is reopened only for an encode that is still
            // running. It resumes from the thread's current progress and total.
            if (running && open) {
                encodeThread.handler = handler;
                showProgressDialog(encodeThread.progress, encodeThread.total);
            }
        }
    }

    /**
     * instant=true jumps to the index as given. Otherwise the target is nudged one item so the
     * neighbour also becomes visible, and the list scrolls there smoothly.
     */
    public final void scrollToIndex(int index, boolean instant) {
        if (recyclerView == null) return;
        if (instant) recyclerView.scrollToPosition(index);
        else {
            // Move the target one item further toward the nearer visible edge.
            if (layoutManager != null) {
                int startPos = layoutManager.findFirstVisibleItemPosition();
                if (startPos >= 0) {
                    int endPos = layoutManager.findLastVisibleItemPosition();
                    if (endPos >= 0) {
                        GalleryAdapter ga = GalleryAdapter.instance;
                        int dStart = Math.abs(startPos - index);
                        int dEnd = Math.abs(endPos - index);
                        int step = index;
                        // Example with items 10..15 visible: index 14 (dStart 4, dEnd 1) becomes
                        // 15 if a 16th item exists; index 11 (dStart 1, dEnd 4) becomes 10; index
                        // 10 equals startPos and also goes to the else branch, becoming 9. An
                        // index of 0 in that branch stays 0.
                        if (step > startPos && dStart >= dEnd) {
                            if (step >= dEnd || dStart > dEnd) {
                                if (++step < ga.getCount()) index = step;
                            }
                        } else if (--step > -1) index = step;
                    }
                }
            }
            // Smooth scroll through the layout manager.
            recyclerView.smoothScrollToPosition(index);
        }
    }

    /**
     * Showing is refused when there is no current item or it has no file, so the panel never opens
     * empty. Hiding always succeeds.
     */
    public final void setInfoVisible(boolean visible) {
        if (infoView == null) return;
        if (visible) {
            GalleryItem item = GalleryAdapter.instance.getItem(GalleryAdapter.instance.currentIndex);
            visible = item != null && item.file != null;
        }
        infoView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The toolbar must already be set, and onCreate does that before initState calls this.
     * Encoding to GIF or PNG and the uy item need at least two frames, the info toggle needs one,
     * and "open result" needs outputFile to exist as a regular file.
     */
    public final void updateMenu() {
        int count = GalleryAdapter.instance.getCount();
        Menu menu = toolbar.getMenu();
        if (menu == null) return;
        MenuItem item;
        item = menu.findItem(R.id.cy);
        if (item != null) item.setVisible(count > 1);
        item = menu.findItem(R.id.uy);
        if (item != null) item.setVisible(count > 1);
        item = menu.findItem(R.id.sv);
        if (item != null) item.setVisible(count > 0);
        item = menu.findItem(R.id.na);
        if (item != null) item.setVisible(count > 1);
        item = menu.findItem(R.id.ta);
        if (item != null) item.setVisible(!isMissingFile(outputFile));
    }

    /**
     * With no frames the toolbar stays visible even when asked to hide, and the bottom bar is
     * never shown. Example: count 0 and visible=false keeps the toolbar VISIBLE and the bottom bar
     * GONE.
     */
    public final void setToolbarVisible(boolean visible) {
        if (toolbar == null || bottomBar == null) return;
        int count = GalleryAdapter.instance.getCount();
        if (visible) {
            toolbar.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        } else {
            toolbar.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onCreate(Bundle savedState) {
        ThemeHelper.apply(this);
        super.onCreate(savedState);
        setContentView(R.layout.w);
        // The preview is created in code and added at child index 0, so the container draws it
        // first, beneath the children the layout already holds.
        previewView = new PreviewView(this);
        previewView.setOnClickListener(new ToggleBarsClickListener());
        animationContainer = findViewById(R.id.n);
        animationContainer.addView(previewView, 0, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ));
        // A tap on the preview or on the container around it toggles the bars.
        animationContainer.setOnClickListener(new ToggleBarsClickListener());
        toolbar = findViewById(R.id.a);
        toolbar.inflateMenu(R.menu.b);
        toolbar.setNavigationOnClickListener(new NavigationClickListener());
        toolbar.setOnMenuItemClickListener(new ToolbarMenuListener());
        nameView = findViewById(R.id.x);
        nameView.setClickable(true);
        nameView.setLongClickable(true);
        // Long-pressing the name or the path copies its text. The listener returns false, so the
        // long-press is not reported as consumed.
        nameView.setOnLongClickListener(new CopyTextLongClickListener());
        pathView = findViewById(R.id.s);
        pathView.setClickable(true);
        pathView.setLongClickable(true);
        pathView.setOnLongClickListener(new CopyTextLongClickListener());
        sizeView = findViewById(R.id.g);
        dateView = findViewById(R.id.j);
        dimensionsView = findViewById(R.id.o);
        thumbnailView = findViewById(R.id.lt);
        infoView = findViewById(R.id.m);
        recyclerView = findViewById(R.id.st);
        // Nested scrolling is off, so the strip's own scrolling is not passed to any scrolling
        // parent.
        recyclerView.setNestedScrollingEnabled(false);
        ScrollStateListener scrollListener = new ScrollStateListener();
        recyclerView.addOnScrollListener(scrollListener);
        layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // The singleton adapter is attached to each new activity's list, which is why its items
        // survive recreation.
        recyclerView.setAdapter(GalleryAdapter.instance);
        // Attach the item touch helper to the list.
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelperCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
        bottomBar = findViewById(R.id.xt);
        bottomBar.setOnTouchListener(new DragScrollTouchListener());
        prevTouchArea = findViewById(R.id.gt);
        prevTouchArea.setOnTouchListener(new EdgeScrollTouchListener(false));
        nextTouchArea = findViewById(R.id.ot);
        nextTouchArea.setOnTouchListener(new EdgeScrollTouchListener(true));
        // The inflater, highlight drawable and click listeners are reassigned on every create. The
        // inner-class listeners keep a reference to the activity that made them, so old ones would
        // act on a destroyed instance.
        GalleryAdapter ga = GalleryAdapter.instance;
        ItemClickListener clickListener = new ItemClickListener();
        ItemLongClickListener longClickListener = new ItemLongClickListener();
        ga.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Red is used when the color resource lookup throws.
        int color = Color.RED;
        try {
            color = getResources().getColor(R.color.u);
        } catch (Throwable ignored) {
        }
        ga.selectionDrawable = new ColorDrawable(color);
        ga.clickListener = clickListener;
        ga.longClickListener = longClickListener;
        // Must run after every view is bound, because it calls updateInfo, updateMenu and the
        // visibility setters, which need those fields.
        initState(savedState);
        // A failure here is swallowed and leaves adHelper null; the later lifecycle calls are
        // guarded by their own try/catch.
        try {
            adHelper = new LifecycleHelper(this, true);
            adHelper.bind(this, findViewById(R.id.q), findViewById(R.id.h));
        } catch (Throwable ignored) {
        }
    }

    @Override
    public final void onDestroy() {
        // The try also covers a null adHelper left by a failed construction in onCreate.
        try {
            adHelper.destroy();
        } catch (Throwable ignored) {
        }
        // Dialogs are closed before the activity goes away; the help dialog field is cleared so a
        // later instance starts without it.
        dismissProgressDialog();
        if (helpDialog != null) {
            helpDialog.dismiss();
            helpDialog = null;
        }
        ThemeHelper.release(this);
        // Pending progress, scroll, auto-scroll and delayed refresh messages are dropped so none
        // reaches a destroyed activity. The encode thread keeps running without this handler and
        // is re-attached in initState.
        if (encodeThread != null && encodeThread.handler == handler) encodeThread.handler = null;
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        try {
            adHelper.pause();
        } catch (Throwable ignored) {
        }
        // When the activity is finishing, it unregisters from ForegroundTracker and launches
        // MainActivity, so leaving the gallery goes back there. A pause that is not a finish only
        // sets the tracker's interacting flag.
        if (isFinishing()) {
            ForegroundTracker.instance.unregister(this);
            IntentUtils.launch(this, MainActivity.class);
        } else {
            ForegroundTracker.instance.interacting = true;
        }
        super.onPause();
    }

    /**
     * Resetting the tracker here pairs with the interacting flag set in onPause and by the touch
     * and scroll listeners.
     */
    @Override
    public final void onResume() {
        super.onResume();
        ForegroundTracker.instance.reset();
        try {
            adHelper.resume();
        } catch (Throwable ignored) {
        }
    }

    /**
     * A null bundle is passed straight to the superclass with nothing written.
     */
    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            super.onSaveInstanceState(null);
            return;
        }
        outState.putSerializable(STATUS_PREVIOUS_FILE, outputFile);
        outState.putString(STATUS_PREVIOUS_MIME, mimeType);
        outState.putBoolean(STATUS_TOOLBAR_VISIBLE, isToolbarVisible());
        outState.putBoolean(STATUS_INFO_VISIBLE, isInfoVisible());
        outState.putBoolean(STATUS_MARK_VISIBLE, false);
        // Stores whether the encode thread is alive rather than whether the dialog is open. After
        // a cancel the static thread is null, so this saves false.
        outState.putBoolean(
                STATUS_PROGRESS_ENCODE_DIALOG_SHOWING,
                encodeThread != null ? encodeThread.isAlive() : false
        );
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows the current frame's name, folder, size, date, dimensions and preview, and returns the
     * adapter's current index so callers can scroll to it. If any view is not yet bound it returns
     * the index without touching the UI.
     */
    public final int updateInfo() {
        GalleryAdapter ga = GalleryAdapter.instance;
        int index = ga.currentIndex;
        if (toolbar == null || nameView == null || pathView == null || sizeView == null || dateView == null || dimensionsView == null || previewView == null || thumbnailView == null) {
            return index;
        }
        GalleryItem gi = ga.getItem(index);
        // A missing item or a file that no longer exists clears every field, including the toolbar
        // title and both images.
        if (gi == null || isMissingFile(gi.file)) {
            toolbar.setTitle(null);
            nameView.setText(null);
            pathView.setText(null);
            sizeView.setText(null);
            dateView.setText(null);
            dimensionsView.setText(null);
            previewView.setImageDrawable(null);
            thumbnailView.setImageDrawable(null);
        } else {
            toolbar.setTitle(gi.file.getName());
            nameView.setText(gi.file.getName());
            pathView.setText(gi.file.getParent());
            sizeView.setText(TextUtils.formatSize(gi.file.length()));
            dateView.setText(TextUtils.formatDate(gi.file.lastModified(), '-', ' ', ':'));
            dimensionsView.setText(TextUtils.formatDimensions(null, gi.width, gi.height, " x "));
            // The preview and the thumbnail are filled by ForegroundTracker from the file path;
            // the remaining arguments are passed through as given.
            ForegroundTracker.instance.loadPreview(
                    previewView,
                    thumbnailView,
                    gi.file.getPath(),
                    4,
                    1
            );
        }
        return index;
    }

    /**
     * Nulling the field lets UiHandler's progress case, which needs a dialog, skip updates after
     * dismissal.
     */
    public final void dismissProgressDialog() {
        if (progressDialog == null) return;
        progressDialog.dismiss();
        progressDialog = null;
    }

    /**
     * True for null as well as for a path that is not a regular file, such as a deleted file or a
     * directory.
     */
    public final boolean isMissingFile(File file) {
        return file == null || !file.isFile();
    }

    public final boolean isInfoVisible() {
        if (infoView == null) return false;
        return infoView.getVisibility() == View.VISIBLE;
    }

    /**
     * Counts as visible when either bar is shown, so with an empty list, where the toolbar is
     * forced on, this is always true.
     */
    public final boolean isToolbarVisible() {
        if (toolbar == null || bottomBar == null) return false;
        return toolbar.getVisibility() == View.VISIBLE || bottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * For GIF or PNG the file must exist, or a long toast names the path (the raw R.string.dn text
     * when the file is null). The extras tell AnimationActivity the path, the type, and whether
     * the container is null or currently shown. Any other type, including null from the uy item,
     * starts AnimationActivity with no extras.
     */
    public final void openAnimation(File file, String mime) {
        if ("image/gif".equalsIgnoreCase(mime) || "image/png".equalsIgnoreCase(mime)) {
            if (isMissingFile(file)) {
                CharSequence tip = getString(R.string.dn);
                if (file != null) tip = TextUtils.format(tip, file.getPath());
                Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, AnimationActivity.class);
            // isShown is true only when the container and all its ancestors are visible and
            // attached.
            intent.putExtra(
                    "STATUS_ANIMATION_FOREGROUND",
                    animationContainer == null || animationContainer.isShown()
            );
            intent.putExtra("STATUS_ANIMATION_PATH", file.getPath());
            intent.putExtra("STATUS_ANIMATION_MIME", mime);
            IntentUtils.start(this, intent);
        } else IntentUtils.start(this, new Intent(this, AnimationActivity.class));
    }

    /**
     * Builds a fresh dialog on each call and stores it in progressDialog. Its negative button
     * cancels the encode through CancelEncodeListener.
     */
    public final void showProgressDialog(int progress, int total) {
        progressDialog = new ProgressDialog(this, false);
        progressDialog.setMessage(getString(R.string.jn));
        progressDialog.setProgress(progress, total);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.jq), new CancelEncodeListener());
        progressDialog.show();
    }

    /**
     * Back first brings hidden bars back, then closes an open info panel, and only then performs
     * the default back, which finishes the activity and so returns to MainActivity through
     * onPause.
     */
    @Override
    public final void onBackPressed() {
        if (isToolbarVisible()) {
            if (isInfoVisible()) setInfoVisible(false);
            else super.onBackPressed();
        } else setToolbarVisible(true);
    }

    /**
     * The GIF and PNG menu actions store outputFile and mimeType before checking permission, so
     * once the check passes for request 1001 the same encode is retried. The retry is posted 20 ms
     * later through the handler.
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1001:
                if (PermissionUtils.checkPermission(this, false)) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startEncoding(GalleryActivity.this, outputFile, mimeType);
                        }
                    }, 20);
                }
                break;
        }
    }

    /**
     * Cancels from the progress dialog's negative button.
     */
    public final class CancelEncodeListener implements DialogInterface.OnClickListener {

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            if (encodeThread != null) {
                // The handler is detached before the cancel flag is set, so no later progress or
                // result message from the thread reaches this activity. Clearing the static
                // reference keeps initState from re-attaching it.
                encodeThread.handler = null;
                encodeThread.cancelled = true;
                encodeThread = null;
            }
        }

    }

    /**
     * Handles the toolbar items and returns true for every item, including ids it does not handle.
     */
    public final class ToolbarMenuListener implements Toolbar.OnMenuItemClickListener {

        @Override
        public final boolean onMenuItemClick(MenuItem item) {
            if (item == null) return true;
            switch (item.getItemId()) {
                case R.id.ya:
                    IntentUtils.openLink(null, null);
                    break;
                case R.id.da:
                    // Its positive button has a null listener, so pressing it only closes the
                    // dialog.
                    helpDialog = new HelpDialog(GalleryActivity.this);
                    helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.oq), (DialogInterface.OnClickListener) null);
                    helpDialog.show();
                    break;
                case R.id.cy:
                    // The GIF target is the public Pictures folder with a name built from the
                    // current time using '_' separators.
                    outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            TextUtils.formatDate(System.currentTimeMillis(), '_', '_', '_') + ".gif"
                    );
                    mimeType = "image/gif";
                    // When permission is missing the action stops here; onRequestPermissionsResult
                    // retries with the target stored above.
                    if (!PermissionUtils.checkPermission(GalleryActivity.this, true)) break;
                    startEncoding(GalleryActivity.this, outputFile, mimeType);
                    break;
                case R.id.na:
                    outputFile = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            TextUtils.formatDate(System.currentTimeMillis(), '_', '_', '_') + ".png"
                    );
                    mimeType = "image/png";
                    if (!PermissionUtils.checkPermission(GalleryActivity.this, true)) break;
                    startEncoding(GalleryActivity.this, outputFile, mimeType);
                    break;
                case R.id.by:
                    // Reloading discards the current edits and rescans the RAW folder exactly as a
                    // fresh launch does.
                    initState(null);
                    break;
                case R.id.uy:
                    // A null type takes openAnimation's no-extras path.
                    openAnimation(null, null);
                    break;
                case R.id.ta:
                    openAnimation(outputFile, mimeType);
                    break;
                case R.id.sv:
                    setInfoVisible(!isInfoVisible());
                    break;
            }
            return true;
        }

    }

    /**
     * Hiding the bars also hides the info panel, so the panel never shows without them.
     */
    public final class ToggleBarsClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            if (isToolbarVisible()) {
                setToolbarVisible(false);
                setInfoVisible(false);
            } else setToolbarVisible(true);
        }

    }

    public final class NavigationClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            onBackPressed();
        }

    }

    public final class CopyTextLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(View view) {
            ViewUtils.copyText(view);
            return false;
        }

    }

    /**
     * The item view's tag holds its position as an Integer; views without such a tag are ignored.
     */
    public final class ItemClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View view) {
            if (view == null) return;
            Object tag = view.getTag();
            if (!(tag instanceof Integer)) return;
            GalleryAdapter ga = GalleryAdapter.instance;
            int index = (Integer) tag;
            ArrayList<GalleryItem> list = ga.items;
            // An index outside the list leaves the selection as it was, but the info is still
            // refreshed and the list still scrolls to the current index.
            if (list != null && -1 < index && index < list.size()) {
                ga.currentIndex = index;
                ga.notifyDataSetChanged();
            }
            // A tap scrolls smoothly with the one-item nudge, unlike the instant jumps used after
            // edits.
            scrollToIndex(updateInfo(), false);
        }

    }

    /**
     * Opens a per-frame popup and enables each action from the tapped position, the frame count,
     * whether any generated frames exist, and whether a mark start is set.
     */
    public final class ItemLongClickListener implements View.OnLongClickListener {

        @Override
        public final boolean onLongClick(View view) {
            if (view == null) return false;
            Object obj = view.getTag();
            // A view without a position tag still reports the long-press as consumed, but a null
            // view does not.
            if (!(obj instanceof Integer)) return true;
            int pos = (Integer) obj;
            PopupMenu menu = new PopupMenu(GalleryActivity.this, view);
            Menu all = menu.getMenu();
            if (all != null) {
                menu.getMenuInflater().inflate(R.menu.y, all);
                menu.setOnMenuItemClickListener(new ItemMenuListener(view, pos));
                GalleryAdapter ga = GalleryAdapter.instance;
                int count = ga.getCount();
                // The scan runs backward and stops at the first generated frame it finds, so
                // created means at least one generated frame exists.
                boolean created = false;
                ArrayList<GalleryItem> q = ga.items;
                if (q != null) {
                    int end = q.size();
                    for (int i = end - 1; i > -1; i--) {
                        GalleryItem gi = ga.items.get(i);
                        if (gi != null && gi.generated) {
                            created = true;
                            break;
                        }
                    }
                }
                boolean marked = GalleryAdapter.instance.markStart > -1;
                MenuItem item;
                // kv removes every frame before the tapped one, so it is off at position 0; rv
                // removes every frame after it, so it is off at the last position.
                item = all.findItem(R.id.kv);
                if (item != null) item.setEnabled(pos != 0);
                item = all.findItem(R.id.rv);
                if (item != null) item.setEnabled(pos != count - 1);
                item = all.findItem(R.id.qv);
                // qv appends a reversed copy and is offered only once, with three or more frames
                // and no generated frames; ev removes the generated frames and needs some to
                // exist.
                if (item != null) item.setEnabled(count >= 3 && !created);
                item = all.findItem(R.id.ev);
                if (item != null) item.setEnabled(count >= 3 && created);
                item = all.findItem(R.id.uv);
                if (item != null) item.setEnabled(pos != 0);
                item = all.findItem(R.id.bv);
                if (item != null) item.setEnabled(pos != count - 1);
                item = all.findItem(R.id.zv);
                // Only one mark start can be set at a time; setting the end and clearing both need
                // a start.
                if (item != null) item.setEnabled(!marked);
                item = all.findItem(R.id.ty);
                if (item != null) item.setEnabled(marked);
                item = all.findItem(R.id.dy);
                if (item != null) item.setEnabled(marked);
                menu.show();
            }
            return true;
        }

        /**
         * Runs the popup action for the frame at pos, the position captured when the menu opened.
         */
        public final class ItemMenuListener implements PopupMenu.OnMenuItemClickListener {
            public final View v;
            public final int pos;

            @Override
            public final boolean onMenuItemClick(MenuItem item) {
                if (item == null) return true;
                int pos = this.pos;
                // ok keeps only the result of the last updateSelection call. It decides whether
                // the view refreshes in place or jumps to a fixed position.
                boolean ok = false;
                GalleryAdapter ga;
                switch (item.getItemId()) {
                    case R.id.kv:
                        ga = GalleryAdapter.instance;
                        ArrayList<GalleryItem> q = ga.items;
                        if (q != null) {
                            int end = q.size();
                            if (pos > -1 && pos < end) {
                                // Removal runs from pos-1 down to 0, so each index still refers to
                                // the frame it had before the loop. Example: pos 3 removes indices
                                // 2, 1 and 0, and the tapped frame becomes index 0.
                                for (int i = pos - 1; i > -1; i--) {
                                    ga.items.remove(i);
                                    ga.onItemRemoved(i);
                                    ok = ga.updateSelection(i);
                                }
                                ga.notifyDataSetChanged();
                            }
                        }
                        if (ok) {
                            pos = updateInfo();
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        } else {
                            updateInfo();
                            // When the last selection update reports false, the list jumps to 0,
                            // where the tapped frame now sits.
                            pos = 0;
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        }
                        break;
                    case R.id.rv:
                        ga = GalleryAdapter.instance;
                        ArrayList<GalleryItem> q2 = ga.items;
                        if (q2 != null) {
                            int end = q2.size();
                            if (pos > -1 && pos < end) {
                                // Removal runs from the end down to pos+1, so removing one frame
                                // never shifts a frame not yet visited. The tapped frame ends up
                                // last, which is why the fallback below scrolls to pos.
                                for (int i = end - 1; i > pos; i--) {
                                    ga.items.remove(i);
                                    ga.onItemRemoved(i);
                                    ok = ga.updateSelection(i);
                                }
                                ga.notifyDataSetChanged();
                            }
                        }
                        if (ok) {
                            pos = updateInfo();
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        } else {
                            updateInfo();
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        }
                        break;
                    // Appends copies of the earlier frames in reverse order after the last frame,
                    // all marked as generated. It stops without changes if the last frame is
                    // missing, already generated, or has a negative time.
                    case R.id.qv: {
                        ga = GalleryAdapter.instance;
                        ArrayList<GalleryItem> q3 = ga.items;
                        if (q3 == null) return true;
                        int end = q3.size();
                        if (end < 1) return true;
                        GalleryItem gi = ga.items.get(end - 1);
                        if (gi == null || gi.generated) return true;
                        long last = gi.timestamp;
                        if (last < 0) return true;
                        // The walk stops before index 0, so the first frame is not copied, and the
                        // last frame is not copied either.
                        int i = end - 2;
                        int index = gi.index;
                        long old = last;
                        // Adding at the end never shifts the indices still to be read, so the walk
                        // stays on the original frames.
                        while (i > 0) {
                            gi = ga.items.get(i);
                            if (gi != null) {
                                // Each copy keeps the gap its original had to the next frame,
                                // replayed forward from the last time. Example: times 0, 100, 250,
                                // 400 give copies of 250 at 550 and of 100 at 700. Indices
                                // continue from the last frame's index.
                                ga.items.add(new GalleryItem(
                                                ++index,
                                                gi.file,
                                                gi.width,
                                                gi.height,
                                                last += old - gi.timestamp,
                                                gi.duration,
                                                true
                                        )
                                );
                                old = gi.timestamp;
                            }
                            i--;
                        }
                        ga.notifyDataSetChanged();
                        break;
                    }
                    // Scanning backward removes every generated frame, wherever it sits, without
                    // skipping any.
                    case R.id.ev:
                        ga = GalleryAdapter.instance;
                        ArrayList<GalleryItem> q4 = ga.items;
                        if (q4 != null) {
                            int end = q4.size();
                            if (end > 0) {
                                for (int i = end - 1; i > -1; i--) {
                                    GalleryItem gi2 = ga.items.get(i);
                                    if (gi2 != null && gi2.generated) {
                                        ga.items.remove(i);
                                        ga.onItemRemoved(i);
                                        ok = ga.updateSelection(i);
                                    }
                                }
                                ga.notifyDataSetChanged();
                            }
                        }
                        if (ok) {
                            pos = updateInfo();
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        } else {
                            updateInfo();
                            scrollToIndex(pos, true);
                            setToolbarVisible(true);
                            updateMenu();
                            setInfoVisible(isInfoVisible());
                        }
                        break;
                    // Both export actions show a wait dialog and start an ExportTask with the
                    // frame list, pos, a direction flag and this handler. The dialog is closed
                    // when the handler receives MSG_SCROLL.
                    case R.id.uv:
                        GalleryActivity.this.waitDialog = new WaitDialog(GalleryActivity.this);
                        GalleryActivity.this.waitDialog.show();
                        new ExportTask(
                                GalleryAdapter.instance.items,
                                pos,
                                false,
                                GalleryActivity.this.handler
                        ).start();
                        break;
                    case R.id.bv:
                        GalleryActivity.this.waitDialog = new WaitDialog(GalleryActivity.this);
                        GalleryActivity.this.waitDialog.show();
                        new ExportTask(
                                GalleryAdapter.instance.items,
                                pos,
                                true,
                                GalleryActivity.this.handler
                        ).start();
                        break;
                    // Marks are stored on the adapter, and notifyDataSetChanged redraws the rows
                    // so the change shows.
                    case R.id.zv:
                        ga = GalleryAdapter.instance;
                        ga.markStart = pos;
                        ga.notifyDataSetChanged();
                        break;
                    // Setting the end mark opens the speed choices anchored on the same row.
                    case R.id.ty:
                        ga = GalleryAdapter.instance;
                        ga.markEnd = pos;
                        ga.notifyDataSetChanged();
                        showSpeedMenu(v, pos);
                        break;
                    // applySpeed(0) runs before both marks are cleared, so it still sees the
                    // current range.
                    case R.id.dy:
                        ga = GalleryAdapter.instance;
                        ga.applySpeed(0);
                        ga.markStart = -1;
                        ga.markEnd = -1;
                        ga.notifyDataSetChanged();
                        break;
                }
                return true;
            }

            public ItemMenuListener(View view, int index) {
                super();
                v = view;
                pos = index;
            }

            /**
             * Maps each speed item to applySpeed with the multiplier shown in its title times 100,
             * for example 0.25X to 25 and 2.00X to 200.
             */
            public final class SpeedMenuListener implements PopupMenu.OnMenuItemClickListener {
                public final View v;

                @Override
                public final boolean onMenuItemClick(MenuItem item) {
                    if (item == null) return true;
                    switch (item.getItemId()) {
                        case R.id.xy:
                            GalleryAdapter.instance.applySpeed(25);
                            break;
                        case R.id.wy:
                            GalleryAdapter.instance.applySpeed(50);
                            break;
                        case R.id.sy:
                            GalleryAdapter.instance.applySpeed(75);
                            break;
                        case R.id.gy:
                            GalleryAdapter.instance.applySpeed(100);
                            break;
                        case R.id.oy:
                            GalleryAdapter.instance.applySpeed(125);
                            break;
                        case R.id.ky:
                            GalleryAdapter.instance.applySpeed(150);
                            break;
                        case R.id.ry:
                            GalleryAdapter.instance.applySpeed(175);
                            break;
                        case R.id.fy:
                            GalleryAdapter.instance.applySpeed(200);
                            break;
                    }
                    return true;
                }

                /**
                 * Only the view is kept; the index argument is not stored.
                 */
                public SpeedMenuListener(View view, int index) {
                    v = view;
                }

            }

            /**
             * Builds the speed popup from R.menu.m and gives each item a title made from the
             * R.string.eq text and its multiplier suffix.
             */
            private void showSpeedMenu(View view, int pos) {
                if (view == null) return;
                PopupMenu menu = new PopupMenu(GalleryActivity.this, view);
                Menu all = menu.getMenu();
                if (all == null) return;
                menu.getMenuInflater().inflate(R.menu.m, all);
                menu.setOnMenuItemClickListener(new ItemMenuListener.SpeedMenuListener(view, pos));
                String title = getString(R.string.eq);
                MenuItem item;
                item = all.findItem(R.id.xy);
                if (item != null) MenuItemTitles.appendTitle(title, " 0.25X", item);
                item = all.findItem(R.id.wy);
                if (item != null) MenuItemTitles.appendTitle(title, " 0.50X", item);
                item = all.findItem(R.id.sy);
                if (item != null) MenuItemTitles.appendTitle(title, " 0.75X", item);
                item = all.findItem(R.id.gy);
                if (item != null) MenuItemTitles.appendTitle(title, " 1.00X", item);
                item = all.findItem(R.id.oy);
                if (item != null) MenuItemTitles.appendTitle(title, " 1.25X", item);
                item = all.findItem(R.id.ky);
                if (item != null) MenuItemTitles.appendTitle(title, " 1.50X", item);
                item = all.findItem(R.id.ry);
                if (item != null) MenuItemTitles.appendTitle(title, " 1.75X", item);
                item = all.findItem(R.id.fy);
                if (item != null) MenuItemTitles.appendTitle(title, " 2.00X", item);
                menu.show();
            }
        }

    }

    /**
     * Runs every background result, progress tick and scroll step on the main thread.
     */
    public final class UiHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            if (msg == null) return;
            switch (msg.what) {
                case MSG_PROGRESS:
                    // A tick that arrives after dismissal or cancel finds a null dialog or thread
                    // and is dropped.
                    if (progressDialog == null || encodeThread == null) return;
                    progressDialog.setProgress(encodeThread.progress, encodeThread.total);
                    break;
                case MSG_ENCODE:
                    onEncodeResult(GalleryActivity.this, msg.obj);
                    break;
                // Export results take the same path as encode results.
                case MSG_EXPORT:
                    onEncodeResult(GalleryActivity.this, msg.obj);
                    break;
                case MSG_SCROLL:
                    // A non-Integer obj becomes -1 before it is passed on.
                    int pos = msg.obj instanceof Integer ? (Integer) msg.obj : -1;
                    scrollToIndex(pos, true);
                    if (waitDialog != null) waitDialog.dismiss();
                    break;
                // Each auto-scroll step passes its reached position back in arg1 to continue the
                // loop.
                case MSG_AUTO_SCROLL_LEFT:
                    autoScroll(GalleryActivity.this, false, msg.arg1);
                    break;
                case MSG_AUTO_SCROLL_RIGHT:
                    autoScroll(GalleryActivity.this, true, msg.arg1);
                    break;
            }
        }

    }

    /**
     * Scrubs the strip by dragging on the bottom bar. It consumes every event, which is what lets
     * it receive the moves and the up that follow the down.
     */
    public final class DragScrollTouchListener implements View.OnTouchListener {
        /**
         * pos is the running first-visible position, and x is the x of the last event, the point
         * each delta is measured from.
         */
        public int pos;
        public float x, rx;

        @Override
        public final boolean onTouch(View view, MotionEvent ev) {
            if (layoutManager == null || view == null || ev == null) return false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The drag starts from the first fully visible item; if none is, this is -1
                    // and the first step clamps it into range.
                    pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    x = ev.getX();
                    ForegroundTracker.instance.interacting = true;
                    break;
                case MotionEvent.ACTION_MOVE:
                    rx = ev.getX();
                    // The anchor moves to the current x after every event, so each event's
                    // movement is counted only once.
                    pos = clampScrollPosition(GalleryActivity.this, pos, (int) (rx - x), view.getWidth());
                    x = rx;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    rx = ev.getX();
                    pos = clampScrollPosition(GalleryActivity.this, pos, (int) (rx - x), view.getWidth());
                    x = rx;
                    ForegroundTracker.instance.reset();
                    break;
            }
            return true;
        }

    }

    /**
     * Holding a finger on an edge area starts the repeating auto-scroll in that direction; lifting
     * the finger cancels it.
     */
    public final class EdgeScrollTouchListener implements View.OnTouchListener {
        public final boolean forward;

        @Override
        public final boolean onTouch(View view, MotionEvent ev) {
            if (layoutManager == null || view == null || ev == null) return false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    int pos = 0;
                    if (forward) {
                        // Forward starts from the last fully visible item and backward from the
                        // first, so the first jump goes past what is already on screen.
                        pos = layoutManager.findLastCompletelyVisibleItemPosition();
                    }
                    else pos = layoutManager.findFirstCompletelyVisibleItemPosition();
                    autoScroll(GalleryActivity.this, forward, pos);
                    ForegroundTracker.instance.interacting = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Cancel the pending auto-scroll messages.
                    handler.removeMessages(MSG_AUTO_SCROLL_LEFT);
                    handler.removeMessages(MSG_AUTO_SCROLL_RIGHT);
                    ForegroundTracker.instance.reset();
                    break;
            }
            return true;
        }

        public EdgeScrollTouchListener(boolean forward) {
            super();
            this.forward = forward;
        }

    }

    /**
     * Lets a frame be swiped off the strip, with no drag reordering.
     */
    public final class ItemTouchHelperCallback extends ItemTouchHelper.Callback {

        /**
         * Resets what a swipe changed on the row, and posts a full adapter and UI refresh 200 ms
         * later so the list and info match the removed frame.
         */
        @Override
        public final void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            GalleryAdapter ga = GalleryAdapter.instance;
            if (ga.items != null && viewHolder != null) {
                final View v = viewHolder.itemView;
                if (v != null) v.setAlpha(1f);
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    GalleryAdapter ga = GalleryAdapter.instance;
                    ga.notifyDataSetChanged();
                    updateInfo();
                    setToolbarVisible(true);
                    updateMenu();
                    setInfoVisible(isInfoVisible());
                }
            }, 200);
            // The elevation saved under ItemTouchHelper's own tag id is restored and the tag
            // cleared, undoing the lift applied during the swipe.
            View v = viewHolder.itemView;
            Object old = v.getTag(R.id.item_touch_helper_previous_elevation);
            if (old instanceof Float) {
                float elevation = (Float) old;
                v.setElevation(elevation);
            }
            v.setTag(R.id.item_touch_helper_previous_elevation, null);
            v.setTranslationX(0f);
            v.setTranslationY(0f);
        }

        /** A frame is swiped up or down to delete it; rows are not dragged. */
        @Override
        public final int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        }

        /**
         * Returning false refuses every move, which matches the zero drag flags.
         */
        @Override
        public final boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        /** Removes the swiped frame as the long-press deletes do; clearView refreshes the page. */
        @Override
        public final void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            GalleryAdapter ga = GalleryAdapter.instance;
            // The position is -1 when the holder is no longer bound, and the range check below
            // then ignores the swipe.
            int pos = viewHolder.getAdapterPosition();
            if (ga.items == null || pos < 0 || pos >= ga.items.size()) return;
            ga.items.remove(pos);
            ga.onItemRemoved(pos);
            ga.updateSelection(pos);
        }

    }

    /**
     * Marks the user as interacting with ForegroundTracker while the strip scrolls, and resets the
     * tracker when scrolling settles.
     */
    public final class ScrollStateListener extends RecyclerView.OnScrollListener {

        @Override
        public final void onScrollStateChanged(RecyclerView rv, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) ForegroundTracker.instance.reset();
            else ForegroundTracker.instance.interacting = true;
        }

    }

}
