/*
 * Stand-in for the payment service SDK's pay listener (billing is not rebuilt here).
 * Only the methods that PaymentActivity overrides.
 */
package c.b;

public interface PListener {

	void unknow();

	void succeed();

	void orderId(String orderId);

	void fail(int code, String reason);
}
