/*
 * Opens GalleryActivity over raw frames written by TestFrames and checks the frame strip, the
 * file-name parsing and the long-press edit menu. It also checks the frame-image exports and how
 * the selection, marks and drag scrolling behave. The tests read and change
 * GalleryAdapter.instance directly, since the activity shares that singleton. Rows are found by
 * forcing a wide layout, and popup choices are made by calling the popup's listener.
 */
package com.selmevan.screentogiffree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.ItemTouchHelper;

import com.capture.app.gallery.GalleryAdapter;
import com.capture.app.gallery.GalleryItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 4 to 6: browsing, editing and exporting frames in GalleryActivity. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	private Application app;
	/**
	 * Held as a field because the singleton outlives each activity; every test sees the adapter
	 * the page filled.
	 */
	private final GalleryAdapter ga = GalleryAdapter.instance;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		for (File file : app.getExternalFilesDir("RAW").listFiles()) file.delete();
	}

	private GalleryActivity open(int frames) throws Exception {
		// Frames sit at 1000, 1100, … ms, each 8 x 6 and 100 ms long, with colour 0x102030 * (i +
		// 1), so frame 1 is 0x204060.
		for (int i = 0; i < frames; i++) TestFrames.write(app, 1000 + i * 100, 8, 6, "00000100", 0x102030 * (i + 1));
		final GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
		// Lets work that setup posted to the main looper finish before the test looks at the page.
		shadowOf(Looper.getMainLooper()).idle();
		return gallery;
	}

	private static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}

	private void menu(GalleryActivity gallery, int id) {
		gallery.toolbar.getMenu().performIdentifierAction(id, 0);
	}

	@Test
	public void browseSelectsAFrameShowsItAndTogglesTheBars() throws Exception {
		final GalleryActivity gallery = open(3);
		assertEquals(3, ga.getCount());
		assertEquals(8, ga.width);
		// File names hold timestamp, width, height and duration; the title shows the first frame's
		// name.
		assertEquals("1000_8_6_00000100.raw", gallery.toolbar.getTitle().toString());
		row(gallery, 1).performClick();
		assertEquals(1, ga.currentIndex);
		assertEquals("1100_8_6_00000100.raw", gallery.nameView.getText().toString());
		assertEquals("8 x 6", gallery.dimensionsView.getText().toString());
		assertEquals(ga.getItem(1).file.getParent(), gallery.pathView.getText().toString());
		// The preview fills in asynchronously, so the test polls until frame 1's colour appears.
		TestFrames.await(() -> gallery.previewView.getDrawable() != null && ((BitmapDrawable) gallery.previewView.getDrawable()).getBitmap().getPixel(3, 3) == 0xFF204060);
		assertEquals(8, ((BitmapDrawable) gallery.previewView.getDrawable()).getBitmap().getWidth());
		// The thumbnail of the 8-pixel frame is 2 pixels wide.
		assertEquals(2, ((BitmapDrawable) gallery.thumbnailView.getDrawable()).getBitmap().getWidth());
		menu(gallery, R.id.sv);
		assertTrue(shown(gallery.infoView));
		// A tap hides the bars and the info; back shows the bars, then closes the info, then leaves.
		gallery.animationContainer.performClick();
		assertFalse(shown(gallery.toolbar) || shown(gallery.bottomBar) || shown(gallery.infoView));
		gallery.onBackPressed();
		assertTrue(shown(gallery.toolbar) && shown(gallery.bottomBar));
		menu(gallery, R.id.sv);
		gallery.onBackPressed();
		assertFalse(shown(gallery.infoView));
		assertFalse(gallery.isFinishing());
		gallery.onBackPressed();
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void reloadAndRotationKeepTheirState() throws Exception {
		final ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
		TestFrames.write(app, 5000, 8, 6, "00000100", 0);
		TestFrames.write(app, 6000, 8, 6, "00000100", 0);
		// Frames written after the page opened appear only after this reload item; the export item
		// is then visible.
		menu(controller.get(), R.id.by);
		assertEquals(2, ga.getCount());
		assertTrue(controller.get().toolbar.getMenu().findItem(R.id.cy).isVisible());
		controller.get().animationContainer.performClick();
		controller.recreate();
		assertEquals(2, ga.getCount());
		// The bars that were hidden before recreate stay hidden afterwards.
		assertFalse(shown(controller.get().toolbar));
	}

	@Test
	public void namesAreParsedAndTheFirstSizeIsLatched() throws Exception {
		// Stray names that sort first and are rejected late latch no size.
		new File(app.getExternalFilesDir("RAW"), "098_30_18.raw").createNewFile();
		// This name has a non-numeric duration, and the name above has too few fields.
		new File(app.getExternalFilesDir("RAW"), "099_8_9_x.raw").createNewFile();
		TestFrames.write(app, 100, 8, 6, "00000100", 0);
		TestFrames.write(app, 200, 9, 6, "00000100", 0);
		TestFrames.write(app, 300, 8, 7, "00000100", 0);
		TestFrames.write(app, 400, 8, 6, "50", 0);
		new File(app.getExternalFilesDir("RAW"), "x_8_6_00000100.raw").createNewFile();
		// These names are rejected as well: a non-numeric timestamp and an extension other than
		// raw.
		new File(app.getExternalFilesDir("RAW"), "500_8_6_00000100.png").createNewFile();
		Robolectric.buildActivity(GalleryActivity.class).setup();
		// Of the writes above, 200 has width 9, 300 has height 7, and only 100 and 400 are kept.
		assertEquals(2, ga.getCount());
		assertEquals(100, ga.getItem(0).duration);
		// Fewer than eight digits count in hundredths of a second.
		assertEquals(500, ga.getItem(1).duration);
		// index is the frame's place in the sorted folder listing, rejected names included: 100 is
		// third, index 2, and 400 sixth, index 5.
		assertEquals(Arrays.asList(2, 5), Arrays.asList(ga.getItem(0).index, ga.getItem(1).index));
		assertEquals(Arrays.asList(8, 6), Arrays.asList(ga.width, ga.height));
	}

	/** The strip's row at pos, laid out wide enough to hold every row. */
	private static View row(GalleryActivity gallery, int pos) {
		// A 10000-pixel width binds every row used here, so findViewHolderForAdapterPosition finds
		// a holder for each.
		gallery.recyclerView.measure(View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		gallery.recyclerView.layout(0, 0, 10000, 100);
		return gallery.recyclerView.findViewHolderForAdapterPosition(pos).itemView;
	}

	/** Long-presses a row and answers its menu. */
	private Menu longPress(GalleryActivity gallery, int pos) {
		row(gallery, pos).performLongClick();
		return ShadowPopupMenu.getLatestPopupMenu().getMenu();
	}

	private void choose(int id) {
		final PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's listener directly instead of showing and clicking the menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
	}

	private List<Long> timestamps() {
		final List<Long> times = new ArrayList<>();
		for (GalleryItem item : ga.items) times.add(item.timestamp);
		return times;
	}

	@Test
	public void editsFromTheLongPressMenu() throws Exception {
		final GalleryActivity gallery = open(6);
		Menu menu = longPress(gallery, 0);
		// The states follow the id order given in enabled().
		assertEquals(Arrays.asList(false, true, true, false, false, true, true, false, false), enabled(menu));
		choose(R.id.qv);
		// Copies of frames 4..1 are appended, each after the gap to its later neighbour.
		assertEquals(Arrays.asList(1000L, 1100L, 1200L, 1300L, 1400L, 1500L, 1600L, 1700L, 1800L, 1900L), timestamps());
		// generated tells the appended copies apart from the frames read from disk.
		assertTrue(ga.getItem(9).generated);
		menu = longPress(gallery, 1);
		assertEquals(Arrays.asList(true, true, false, true), enabled(menu).subList(0, 4));
		choose(R.id.ev);
		// This item brings the count back to six.
		assertEquals(6, ga.getCount());
		ga.currentIndex = 4;
		longPress(gallery, 2);
		choose(R.id.kv);
		// With frame 4 (1400) selected, this item on row 2 drops the rows before it, and the
		// selection moves to index 2 so that it stays on 1400.
		assertEquals(Arrays.asList(1200L, 1300L, 1400L, 1500L), timestamps());
		assertEquals(2, ga.currentIndex);
		longPress(gallery, 1);
		choose(R.id.rv);
		// This item on row 1 drops the rows after it; the selected 1400 is gone, so the selection
		// falls to the last frame, index 1.
		assertEquals(Arrays.asList(1200L, 1300L), timestamps());
		assertEquals(1, ga.currentIndex);
		assertTrue(gallery.toolbar.getMenu().findItem(R.id.cy).isVisible());
		// Marks: start at 0, end at 1 with a speed, then clear.
		longPress(gallery, 0);
		choose(R.id.zv);
		menu = longPress(gallery, 1);
		assertEquals(Arrays.asList(false, true, true), enabled(menu).subList(6, 9));
		choose(R.id.ty);
		final Menu speeds = ShadowPopupMenu.getLatestPopupMenu().getMenu();
		// The speed menu's 2x item is the string resource followed by " 2.00X".
		assertEquals(app.getString(R.string.eq) + " 2.00X", speeds.findItem(R.id.fy).getTitle().toString());
		choose(R.id.fy);
		// Frames 0 and 1, from the start mark to this end mark, go from 100 to 50 ms.
		assertEquals(50, ga.getItem(0).getDelay());
		assertEquals(50, ga.getItem(1).getDelay());
		longPress(gallery, 1);
		choose(R.id.ty);
		choose(R.id.xy);
		// A second speed choice sets frame 1 to 400 ms; only frame 1 is checked.
		assertEquals(400, ga.getItem(1).getDelay());
		longPress(gallery, 1);
		choose(R.id.dy);
		// Clearing returns frame 1 to 100 ms and markStart to -1.
		assertEquals(100, ga.getItem(1).getDelay());
		assertEquals(-1, ga.markStart);
		// A swipe removes its frame.
		row(gallery, 0);
		// row is called first so that the holder exists; the swipe direction is passed straight to
		// the callback.
		gallery.new ItemTouchHelperCallback().onSwiped(gallery.recyclerView.findViewHolderForAdapterPosition(0), ItemTouchHelper.UP);
		assertEquals(Arrays.asList(1300L), timestamps());
	}

	private static List<Boolean> enabled(Menu menu) {
		final List<Boolean> states = new ArrayList<>();
		for (int id : new int[]{R.id.kv, R.id.rv, R.id.qv, R.id.ev, R.id.uv, R.id.bv, R.id.zv, R.id.ty, R.id.dy}) states.add(menu.findItem(id).isEnabled());
		return states;
	}

	@Test
	public void exportFramesWritesImagesAndClosesTheWaitDialog() throws Exception {
		final GalleryActivity gallery = open(4);
		final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		longPress(gallery, 2);
		choose(R.id.bv);
		assertTrue(gallery.waitDialog.isShowing());
		// The export runs in the background, and the wait dialog closes when it ends.
		TestFrames.await(() -> !gallery.waitDialog.isShowing());
		final String[] names = pictures.list();
		Arrays.sort(names);
		assertEquals(2, names.length);
		// Starting at row 2 of four writes rows 2 and 3, named with those indexes.
		assertTrue(names[0].endsWith("_2.png") && names[1].endsWith("_3.png"));
		final android.graphics.Bitmap image = android.graphics.BitmapFactory.decodeFile(new File(pictures, names[1]).getPath());
		// Row 3's colour is 0x102030 * 4 = 0x4080C0, read back opaque.
		assertEquals(0xFF4080C0, image.getPixel(1, 1));
		// Pictures is emptied so the second export's count stands alone.
		for (File file : pictures.listFiles()) file.delete();
		longPress(gallery, 1);
		choose(R.id.uv);
		TestFrames.await(() -> !gallery.waitDialog.isShowing());
		// This item, used from row 1, also writes exactly two images.
		assertEquals(2, pictures.list().length);
	}

	@Test
	public void updateSelectionAndMarksFollowRemovals() throws Exception {
		open(5);
		ga.currentIndex = 3;
		ga.markStart = 1;
		ga.markEnd = 4;
		ga.items.remove(2);
		ga.onItemRemoved(2);
		assertTrue(ga.updateSelection(2));
		// Removing index 2 of five shifts the current frame 3 and end mark 4 down by one; start
		// mark 1 lies before the removal and stays.
		assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(ga.currentIndex, ga.markStart, ga.markEnd));
		ga.items.remove(3);
		ga.onItemRemoved(3);
		// The current frame went and the last one takes its place; the end mark follows the list.
		assertTrue(ga.updateSelection(3) == false && ga.currentIndex == 2 && ga.markEnd == 2);
		// An index past the three frames left also returns false.
		assertFalse(ga.updateSelection(5));
		ga.applySpeed(200);
		// With marks 1 and 2, applySpeed(200) halves frames 1 and 2 to 50 ms and leaves frame 0 at
		// 100.
		assertEquals(Arrays.asList(100, 50, 50), Arrays.asList(ga.getItem(0).getDelay(), ga.getItem(1).getDelay(), ga.getItem(2).getDelay()));
	}

	@Test
	public void dragAndEdgeScrollingStopAtTheEnds() throws Exception {
		final GalleryActivity gallery = open(50);
		// 1000 px over 50 frames is 20 px a frame, capped at 5: a 23 px drag moves 4 back.
		assertEquals(26, GalleryActivity.clampScrollPosition(gallery, 30, 23, 1000));
		// A 500 px drag from 3 would pass the start and clamps to 0; -500 from 45 clamps to the
		// last frame, 49.
		assertEquals(0, GalleryActivity.clampScrollPosition(gallery, 3, 500, 1000));
		assertEquals(49, GalleryActivity.clampScrollPosition(gallery, 45, -500, 1000));
		// A 4 px drag is less than one 5 px step, so position 7 stays.
		assertEquals(7, GalleryActivity.clampScrollPosition(gallery, 7, 4, 1000));
		GalleryActivity.autoScroll(gallery, true, 47);
		assertTrue(gallery.handler.hasMessages(3002));
		// Starting near the end, at 47 of 50 frames, the queued message is gone within 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		assertFalse(gallery.handler.hasMessages(3002));
		GalleryActivity.autoScroll(gallery, false, 0);
		// Stopping auto-scroll leaves nothing of the other message kind queued.
		assertFalse(gallery.handler.hasMessages(3001));
	}
}
