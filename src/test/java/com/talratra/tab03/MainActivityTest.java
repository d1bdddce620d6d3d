/*
 * Robolectric tests for the four bottom tabs and the textbook page viewer on the first tab. Each
 * test starts MainActivity afresh. assertSelected checks that the pager's page, the selected icon
 * and the selected label all agree. The textbook checks compare the shown bitmap pixel for pixel
 * with the asset image the page number names.
 */
package com.talratra.tab03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.IOException;

// Issue 2 (tabs) and issue 3 (textbook), from the app's start.
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * The three arrays are indexed by tab, 0 to 3, in the same order as the pager's pages.
	 */
	private static final int[] ITEMS = { R.id.llTextBook, R.id.llRefBook, R.id.llMathMind, R.id.llABC };
	private static final int[] ICONS = { R.id.ivTextBookIcon, R.id.ivRefBookIcon, R.id.ivMathMindIcon, R.id.ivABCIcon };
	private static final int[] LABELS = { R.id.tvTextBookIcon, R.id.tvRefBookIcon, R.id.tvMathMindIcon, R.id.tvABCIcon };

	private MainActivity activity;
	private NoScrollViewPager pager;
	private ImageView page;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		pager = activity.findViewById(R.id.NoScrollViewPager);
		page = activity.findViewById(R.id.ivTextBook);
	}

	private void assertSelected(int tab) {
		assertEquals(tab, pager.getCurrentItem());
		for (int i = 0; i < 4; i++) {
			assertEquals(i == tab, activity.findViewById(ICONS[i]).isSelected());
			assertEquals(i == tab, activity.findViewById(LABELS[i]).isSelected());
		}
	}

	@Test
	public void opensOnTheTextbookTab() {
		assertEquals(4, pager.getAdapter().getCount());
		assertSelected(0);
	}

	@Test
	public void eachBottomItemShowsItsPage() {
		// Starts at tab 1 and ends back on 0, so every item is clicked once, including the one
		// current at start.
		for (int tab : new int[] { 1, 2, 3, 0 }) {
			activity.findViewById(ITEMS[tab]).performClick();
			assertSelected(tab);
		}
	}

	@Test
	public void swipeDoesNotChangeThePage() {
		long t = 0;
		// A leftward drag from x 300 to 20 in 20-pixel steps, 10 ms apart, which would bring up
		// the next page if swiping were on.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
		for (int x = 280; x >= 20; x -= 20)
			pager.dispatchTouchEvent(MotionEvent.obtain(0, t += 10, MotionEvent.ACTION_MOVE, x, 100, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, 20, 100, 0));
		assertSelected(0);
	}

	private void assertPage(int n) throws IOException {
		Bitmap shown = ((BitmapDrawable) page.getDrawable()).getBitmap();
		Bitmap expected = BitmapFactory.decodeStream(activity.getAssets().open("a" + n + ".jpg"));
		assertTrue("page " + n, shown.sameAs(expected));
	}

	private void tap(float x) {
		// A single down event counts as the tap; x 300 turns forward and x 10 turns back, as the
		// test below shows.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
	}

	private void pickChapter(int k) {
		activity.findViewById(R.id.btnTextbookIndex).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		Menu menu = popup.getMenu();
		// Thirteen chapters; menu item k opens its chapter's first page, for example item 3 opens
		// page 16 and item 12 opens page 112.
		assertEquals(13, menu.size());
		menu.performIdentifierAction(menu.getItem(k).getItemId(), 0);
	}

	@Test
	public void textbookShowsPageOneAtStart() throws IOException {
		assertPage(1);
	}

	@Test
	public void tapsTurnPagesBetweenOneAnd112() throws IOException {
		tap(300);
		assertPage(2);
		tap(10);
		assertPage(1);
		// Page 1 is the floor.
		tap(10);
		assertPage(1);
		// Chapter 12 opens page 112, the last page, so a forward tap stays there while a back tap
		// still turns.
		pickChapter(12);
		tap(300);
		assertPage(112);
		tap(10);
		assertPage(111);
	}

	@Test
	public void indexOpensTheChapterPage() throws IOException {
		pickChapter(3);
		assertPage(16);
		pickChapter(12);
		assertPage(112);
	}
}
