/*
 * Mirrors the nested bin, brand and name shape of the brand answer. Any level may be null, and
 * Checkout.onCardBrandChanged checks each one before reading the name.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * The card brand of a BIN; bin is null when the BIN is unknown.
 */
public class CardBrandResponseVO implements Serializable {

    private Bin bin;

    public Bin getBin() {
        return bin;
    }

    public static class Bin implements Serializable {

        private Brand brand;

        public Brand getBrand() {
            return brand;
        }
    }

    public static class Brand implements Serializable {

        private String name;

        public String getName() {
            return name;
        }
    }
}
