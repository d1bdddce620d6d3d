/*
 * Robolectric tests for the lesson lists, their detail pages, the payment start for locked rows
 * and the FAQ web page. Each test starts MainActivity afresh and clicks the third tab first so
 * that the views of pages two to four exist. The helpers click a row, read the recorded intent and
 * build the target activity from it, then check the loaded URLs against the bundled assets.
 */
package com.talratra.tab03;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.util.Map;
import java.util.Scanner;

// Issue 4: lesson lists, detail pages and the FAQ tab, from the app's start (locked).
@RunWith(RobolectricTestRunner.class)
public class LessonsTest {

	/**
	 * WebView loads the app's bundled assets under this prefix; every URL check joins it with a
	 * file name.
	 */
	private static final String ASSET = "file:///android_asset/";

	private MainActivity activity;
	private ListView tab02, tab03;
	private WebView faq;

	@Before
	public void start() {
		activity = Robolectric.setupActivity(MainActivity.class);
		// the pager holds the pages next to the current one: on the third tab, all but the first
		activity.findViewById(R.id.llMathMind).performClick();
		tab02 = activity.findViewById(R.id.tab02_listview);
		tab03 = activity.findViewById(R.id.tab03_listview);
		faq = activity.findViewById(R.id.Tab04WebView);
	}

	// the icon a row shows, as the resource id the list binds to it
	private static Object icon(ListView list, int imageView, int position) {
		// Builds the row with no recycled view to prove its image really gets a drawable, then
		// reads the bound id from the row's data map.
		View row = list.getAdapter().getView(position, null, list);
		assertNotNull(((ImageView) row.findViewById(imageView)).getDrawable());
		return ((Map<?, ?>) list.getAdapter().getItem(position)).get("img");
	}

	@Test
	public void listsShowTheirItemsWithLockedIconsFromItemFour() {
		// Tab two has nine rows and tab three twelve; position 2 is still free and position 3
		// locked in both lists, as is the last row, 11, of tab three.
		assertEquals(9, tab02.getAdapter().getCount());
		assertEquals(12, tab03.getAdapter().getCount());
		assertEquals(R.drawable.tab02_03, icon(tab02, R.id.image_view02, 2));
		assertEquals(R.drawable.tab02_04_locked, icon(tab02, R.id.image_view02, 3));
		assertEquals(R.drawable.tab03_03, icon(tab03, R.id.image_view03, 2));
		assertEquals(R.drawable.tab03_12_locked, icon(tab03, R.id.image_view03, 11));
	}

	private DetailedActivity open(ListView list, int position) {
		// The id argument just repeats the position. Starting an activity is only recorded, so the
		// detail screen is built from that intent.
		list.performItemClick(null, position, position);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DetailedActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(DetailedActivity.class, intent).setup().get();
	}

	private String asset(String name) throws IOException {
		return new Scanner(activity.getAssets().open(name), "UTF-8").useDelimiter("\\A").next();
	}

	private void assertDetail(DetailedActivity detail, String title, String page, String heading) throws IOException {
		assertEquals(title, ((TextView) detail.findViewById(R.id.DetailedTitle)).getText().toString());
		WebView web = detail.findViewById(R.id.DetailedWebView);
		assertEquals(ASSET + page, shadowOf(web).getLastLoadedUrl());
		// Checks the page file itself, not just its URL, so a renamed or emptied asset fails here.
		assertTrue(asset(page).contains("<h1>" + heading + "</h1>"));
	}

	@Test
	public void freeItemsOpenTheirDetailPage() throws IOException {
		assertDetail(open(tab02, 0), "教材全方位解析", "2_1.html", "（一）长度单位");
		assertDetail(open(tab03, 2), "看我七十二变", "3_3.html", "第03讲：植树造林忙");
	}

	@Test
	public void lockedItemOpensPaymentForResult() {
		// Row 3 on tab three is locked, so the click must start payment for a result instead of a
		// detail page.
		tab03.performItemClick(null, 3, 3);
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, started.requestCode);
		assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.intent.getIntExtra("TabIndex", -1));
		assertEquals(3, started.intent.getIntExtra("ItemIndex", -1));
	}

	// the history that the web engine keeps once the FAQ's link was followed
	private static void visitedLink(ShadowWebView web) {
		// Order matters: the last entry pushed is the current page, so a back press leads to
		// FAQ.html.
		web.pushEntryToHistory(ASSET + "FAQ.html");
		web.pushEntryToHistory(ASSET + "2_1.html");
	}

	private void back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void faqLinksStayInTheViewAndBackGoesBackThere() throws IOException {
		ShadowWebView web = shadowOf(faq);
		assertEquals(ASSET + "FAQ.html", web.getLastLoadedUrl());
		assertTrue(asset("FAQ.html").contains("<a href=\"2_1.html\">"));
		// Switches to the FAQ tab first; the client must then report the link as handled and load
		// it in the same view.
		activity.findViewById(R.id.llABC).performClick();
		assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(faq, ASSET + "2_1.html"));
		assertEquals(ASSET + "2_1.html", web.getLastLoadedUrl());
		visitedLink(web);
		// The first back press returns within the web history without finishing; the second, with
		// nothing before FAQ.html, leaves the app.
		back();
		assertEquals(ASSET + "FAQ.html", faq.getUrl());
		assertFalse(activity.isFinishing());
		back();
		assertTrue(activity.isFinishing());

		WebView detail = open(tab02, 0).findViewById(R.id.DetailedWebView);
		assertTrue(shadowOf(detail).getWebViewClient().shouldOverrideUrlLoading(detail, ASSET + "FAQ.html"));
		assertEquals(ASSET + "FAQ.html", shadowOf(detail).getLastLoadedUrl());
	}

	@Test
	public void backOffTheFaqTabLeavesTheApp() {
		// Unlike the test above, the FAQ tab is never made current here, so back finishes the
		// activity although the web view has history.
		visitedLink(shadowOf(faq));
		back();
		assertTrue(activity.isFinishing());
	}
}
