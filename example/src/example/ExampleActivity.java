/*
 * Builds a screen with an answer line above an empty container and, on first creation, hands a
 * sample two-item cart to PagSeguro.start so the checkout fragment fills the container. The static
 * listener writes the outcome into the answer view of whatever activity the checkout reports. Back
 * presses go to the checkout fragment first, and the activity finishes only if the checkout lets
 * it.
 */
package example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.fragments.CheckoutFragment;
import br.com.obnelia.ps.library.util.PagSegUtil;

import java.math.BigDecimal;

/**
 * An example host app: a shop's screen that opens the checkout for a sample cart and shows how
 * the payment ended.
 */
public class ExampleActivity extends FragmentActivity {

    /**
     * View ids given to the views built in onCreate. The checkout is placed into CONTAINER and
     * looked up by it again in onBackPressed, and show writes into ANSWER.
     */
    public static final int CONTAINER = 0x00c0de01;
    public static final int ANSWER = 0x00c0de02;

    /**
     * Static, so it holds no reference to one activity instance; it reaches the screen only
     * through the context that each callback passes.
     */
    private static final PagSeguro.PagSeguroListener LISTENER = new PagSeguro.PagSeguroListener() {
        @Override
        public void onSuccess(PagSeguroResponse response, Context context) {
            show(context, "Pagamento aprovado: " + response.getBrandName() + ", transação "
                    + response.getPayment().getTransactionCode() + ", total " + PagSegUtil.formatNumberToCurrency(response.getPayment().getTotal()));
        }

        @Override
        public void onFailure(PagSeguroResponse response, Context context) {
            show(context, "Pagamento recusado");
        }
    };

    /**
     * The cast relies on the listener contract that the context is the checkout's current
     * activity, which holds the ANSWER view.
     */
    private static void show(Context context, String answer) {
        Log.i("EXAMPLE", answer);
        ((TextView) ((Activity) context).findViewById(ANSWER)).setText(answer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        TextView answer = new TextView(this);
        answer.setId(ANSWER);
        screen.addView(answer);
        FrameLayout container = new FrameLayout(this);
        container.setId(CONTAINER);
        screen.addView(container);
        setContentView(screen);
        // Only on first creation: after a recreation the fragment manager restores the checkout
        // itself, and starting again would replace it with a fresh one.
        if (savedInstanceState == null) {
            // The cart is two units at 39.90 and one at 25.00, 104.80 in all. setSteps(CVV) makes
            // CVV the only optional step asked, so the steps kept are name, card, expiry and CVV.
            PagSeguroRequest request = new PagSeguroRequest()
                    .setAuthType(PagSeguroRequest.AuthType.SELLER)
                    .setEmail("vendas@loja.example")
                    .setAuthToken("sandbox-token")
                    .setVendorEmail("vendas@loja.example")
                    .setReferenceCode("PEDIDO-1001")
                    .addItem(new ItemVO("Camiseta", 2, new BigDecimal("39.90")))
                    .addItem(new ItemVO("Boné", 1, new BigDecimal("25.00")))
                    .setSteps(StepInfo.CVV);
            PagSeguro.start(this, CONTAINER, request, PagSeguro.Environment.SANDBOX, LISTENER);
        }
    }

    @Override
    public void onBackPressed() {
        // The activity finishes when the container holds no checkout, for example after a paid
        // checkout removed itself, or when the checkout's onBackPressed returns true.
        CheckoutFragment checkout = (CheckoutFragment) getSupportFragmentManager().findFragmentById(CONTAINER);
        if (checkout == null || checkout.onBackPressed())
            finish();
    }
}
