/*
 * Robolectric tests of the payment screen opened from the fourth row of tab two. Setup clicks that
 * locked row, takes the recorded for-result start and builds PaymentActivity from its intent.
 * Tests then pick a way to pay, press OK and read the toast, the next start or the result. Whether
 * an order is paid depends only on BP.answerNextPayPaid, and installed packages and granted
 * permissions are set on Robolectric's shadows. assertLocked starts a new MainActivity, so an
 * unlock must outlast the activity that got the result.
 */
package com.talratra.tab03;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import c.b.BP;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Scanner;

// Issue 5: the payment screen and unlocking, from the app's start (locked).
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

	private MainActivity main;
	private IntentForResult request;
	private PaymentActivity pay;

	@Before
	public void openPaymentFromALockedLesson() {
		main = Robolectric.setupActivity(MainActivity.class);
		((ListView) main.findViewById(R.id.tab02_listview)).performItemClick(null, 3, 3);
		request = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).getNextStartedActivity(); // the same start, off the list of all starts
		pay = Robolectric.buildActivity(PaymentActivity.class, request.intent).setup().get();
	}

	private void install(String packageName) {
		// Registers a package with only its name set (versionCode stays 0), enough for the
		// activity to find the app installed.
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(pay.getPackageManager()).installPackage(info);
	}

	private void ok(int way) {
		pay.findViewById(way).performClick();
		pay.findViewById(R.id.btnOK).performClick();
	}

	// MainActivity gets the payment screen's result, as Android hands it on
	private void handBack() {
		assertTrue(pay.isFinishing());
		// Results are not delivered automatically here; the payment screen's code and data are
		// passed to MainActivity by hand, keyed by the original request.
		shadowOf(main).receiveResult(request.intent, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
	}

	// starts the app again and opens the fourth chapter
	private void assertLocked(boolean locked) {
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		ListView tab02 = again.findViewById(R.id.tab02_listview);
		// Both the fourth row's icon and the screen that its click opens show the lock state.
		assertEquals(locked ? R.drawable.tab02_04_locked : R.drawable.tab02_04,
				((Map<?, ?>) tab02.getAdapter().getItem(3)).get("img"));
		tab02.performItemClick(null, 3, 3);
		Class<?> opened = locked ? PaymentActivity.class : DetailedActivity.class;
		assertEquals(opened.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void showsItsTextAndTwoWaysToPay() {
		assertTrue(((TextView) pay.findViewById(R.id.textViewPay)).getText().toString().contains("只需支付10元"));
		RadioButton alipay = pay.findViewById(R.id.radioButtonAlipay);
		RadioButton weixin = pay.findViewById(R.id.radioButtonWeixin);
		assertEquals("支付宝", alipay.getText().toString());
		assertEquals("微信", weixin.getText().toString());
		weixin.performClick();
		assertFalse(alipay.isChecked());
		alipay.performClick();
		assertFalse(weixin.isChecked());
	}

	@Test
	public void cancelClosesAndTheAppStaysLocked() {
		pay.findViewById(R.id.btnCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).getResultCode());
		handBack();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertLocked(true);
	}

	@Test
	public void alipayMissingAsksTheMarketOrElseTheWebPage() {
		ok(R.id.radioButtonAlipay);
		assertEquals("market://details?id=com.eg.android.AlipayGphone", shadowOf(pay).getNextStartedActivity().getDataString());
		assertEquals("请安装支付宝客户端", ShadowToast.getTextOfLatestToast());
		// One start only: the first OK does no more than start the market intent and show the
		// toast.
		assertNull(shadowOf(pay).getNextStartedActivity());

		// no market app: only a browser answers
		shadowOf(pay.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.alipay.com"));
		shadowOf(pay.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		ok(R.id.radioButtonAlipay);
		assertEquals("https://www.alipay.com", shadowOf(pay).getNextStartedActivity().getDataString());
		// The screen stays open after sending the user away.
		assertFalse(pay.isFinishing());
	}

	@Test
	public void weixinWithoutThePluginInstallsItOnceStorageIsGranted() throws Exception {
		install("com.tencent.mm");
		ok(R.id.radioButtonWeixin);
		// Without the storage grant the plugin is not copied out; the screen only asks for the
		// permission.
		assertEquals(WRITE_EXTERNAL_STORAGE, shadowOf(pay).getLastRequestedPermission().requestedPermissions[0]);
		File plugin = new File(pay.getFilesDir(), "bp.db.apk");
		assertFalse(plugin.exists());

		shadowOf(pay.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		ok(R.id.radioButtonWeixin);
		// The copied file must match the bundled bp.db as text, and the installer is then started
		// on that file.
		assertEquals(new Scanner(pay.getAssets().open("bp.db"), "UTF-8").useDelimiter("\\A").next(),
				new String(Files.readAllBytes(plugin.toPath()), "UTF-8"));
		Intent installer = shadowOf(pay).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("file://" + plugin, installer.getDataString());
	}

	@Test
	public void anUnpaidOrderLeavesTheAppLocked() {
		install("com.eg.android.AlipayGphone");
		ok(R.id.radioButtonAlipay);
		// BP's pay() answers fail unless answerNextPayPaid was called first, so this order ends
		// unpaid and the screen stays open.
		assertEquals("支付中断!", ShadowToast.getTextOfLatestToast());
		assertFalse(pay.isFinishing());
		assertLocked(true);
	}

	@Test
	public void aPaidOrderUnlocksTheAppOnItsNextStart() {
		// Must come before OK: the flag is read and reset by the next pay() call only.
		BP.answerNextPayPaid();
		install("com.eg.android.AlipayGphone");
		ok(R.id.radioButtonAlipay);
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
		handBack();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("支付成功", shadowOf(dialog).getTitle().toString());
		// Confirming the dialog finishes MainActivity; idling the main looper runs any posted work
		// before the check.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertLocked(false);
	}
}
