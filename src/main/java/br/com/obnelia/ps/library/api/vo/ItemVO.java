/*
 * Holds one cart line as given, without checks on quantity or amount. BigDecimal keeps 39.90
 * exact, and Serializable lets it travel inside PagSeguroRequest's serialized form.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * An item of the cart being paid.
 */
public class ItemVO implements Serializable {

    private String description;
    private int quantity;
    private BigDecimal amount;

    public ItemVO(String description, int quantity, BigDecimal amount) {
        this.description = description;
        this.quantity = quantity;
        this.amount = amount;
    }

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
