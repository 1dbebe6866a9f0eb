/*
 * Adds the transaction code and total to the inherited operation result, which
 * PagSeguroResponse.isSuccess reads.
 */
package br.com.obnelia.ps.library.api.vo;

import java.math.BigDecimal;

/**
 * The answer to a payment.
 */
public class PaymentResponseVO extends BaseResponseVO {

    private String transactionCode;
    private BigDecimal total;

    public String getTransactionCode() {
        return transactionCode;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
