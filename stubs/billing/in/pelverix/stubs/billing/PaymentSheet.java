// Stand-in for the payment gateway's checkout sheet (a billing service); it always answers unpaid.
package in.pelverix.stubs.billing;

import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the payment gateway's checkout sheet, a billing service that is not rebuilt here.
 * It takes no money and answers every order unpaid. Only test code may hand in another gateway.
 */
public final class PaymentSheet {

    /** What the sheet tells the app when it closes. */
    public interface Result {
        void onPaid(String paymentId, String signature);

        void onNotPaid(String reason);
    }

    /** The gateway behind the sheet. */
    public interface Gateway {
        void checkout(String keyId, String orderId, int amount, Result result);
    }

    private static final Gateway UNPAID = (keyId, orderId, amount, result) ->
            result.onNotPaid("Payment was not completed");

    private static Gateway gateway = UNPAID;

    private PaymentSheet() {}

    /** For tests: null puts back the unpaid stand-in. */
    public static void setGateway(Gateway testGateway) {
        gateway = testGateway != null ? testGateway : UNPAID;
    }

    /**
     * Opens the sheet for an order. The answer comes on the main thread once the sheet closes.
     */
    public static void open(String keyId, String orderId, int amount, Result result) {
        Gateway current = gateway;
        new Handler(Looper.getMainLooper()).post(() -> current.checkout(keyId, orderId, amount, result));
    }
}
