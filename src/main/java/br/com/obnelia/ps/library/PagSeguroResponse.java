/*
 * Immutable result handed to the host's listener: the payment answer, the request and the brand
 * name. Any of the three may be null, as in the shared ERROR instance.
 */
package br.com.obnelia.ps.library;

import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;

/**
 * What the host's listener hears of a payment.
 */
public class PagSeguroResponse {

    /**
     * Every part is null here, so isSuccess is false and getPayment returns null.
     */
    public static final PagSeguroResponse ERROR = new PagSeguroResponse(null, null, null);

    private final PaymentResponseVO payment;
    private final PagSeguroRequest request;
    private final String brandName;

    public PagSeguroResponse(PaymentResponseVO payment, PagSeguroRequest request, String brandName) {
        this.payment = payment;
        this.request = request;
        this.brandName = brandName;
    }

    /**
     * @return true only when the payment's operation result succeeded
     */
    public boolean isSuccess() {
        // A null at any link of the chain counts as failure instead of throwing.
        return payment != null && payment.getOperationResult() != null && payment.getOperationResult().isSuccess();
    }

    public PaymentResponseVO getPayment() {
        return payment;
    }

    public PagSeguroRequest getRequest() {
        return request;
    }

    public String getBrandName() {
        return brandName;
    }
}
