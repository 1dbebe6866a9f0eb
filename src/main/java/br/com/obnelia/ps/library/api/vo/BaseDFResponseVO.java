/*
 * Has only getters, so both tokens are set by reflective JSON parsing such as GsonTransformer's,
 * and stay null when the answer lacks them.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * A card token issued by the DF service: durable for a card, or transient for one payment.
 */
public class BaseDFResponseVO implements Serializable {

    private String durableToken;
    private String token;

    public String getDurableToken() {
        return durableToken;
    }

    public String getToken() {
        return token;
    }
}
