/*
 * Stand-in for the payment service's SDK: billing is not rebuilt here, and no server is asked.
 * Every order that pay() makes answers unpaid; only a test's own call to answerNextPayPaid()
 * makes the next one succeed.
 */
package c.b;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BP {

	private static final Map<String, String> orders = new HashMap<String, String>();
	private static boolean nextPayPaid = false;

	public static void init(String appId) {
		// nothing to set up: the stand-in asks no server
	}

	public static String getPaySdkVersion() {
		return "stand-in";
	}

	// true when the package is installed at versionCode or newer
	public static boolean isAppUpToDate(Context context, String packageName, int versionCode) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static void pay(String name, String body, double price, boolean isAlipay, PListener listener) {
		String orderId = UUID.randomUUID().toString();
		boolean paid = nextPayPaid;
		nextPayPaid = false;
		orders.put(orderId, paid ? "SUCCESS" : "NOTPAY");
		listener.orderId(orderId);
		if (paid)
			listener.succeed();
		else
			listener.fail(-1, "unpaid");
	}

	public static void query(String orderId, QListener listener) {
		String status = orders.get(orderId);
		if (status == null)
			listener.fail(-2, "no such order");
		else
			listener.succeed(status);
	}

	// For tests only: the next pay() answers paid.
	public static void answerNextPayPaid() {
		nextPayPaid = true;
	}
}
