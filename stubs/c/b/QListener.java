/*
 * Stand-in for the payment service SDK's order query listener (billing is not rebuilt here).
 * Only the methods that PaymentActivity overrides.
 */
package c.b;

public interface QListener {

	void succeed(String status);

	void fail(int code, String reason);
}
