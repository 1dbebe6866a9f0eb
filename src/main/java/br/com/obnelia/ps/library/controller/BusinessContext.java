/*
 * Shared state of one checkout. The request and environment are fixed by the constructor, while
 * the DF session, card brand and tokens are set as the checkout talks to the API. It sits in the
 * fragment's arguments as a Serializable, so every field, the registered Checkout listeners
 * included, travels with it. Setting the card brand pushes the new value to each registered
 * Checkout.
 */
package br.com.obnelia.ps.library.controller;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.DFStartSessionResponseVO;
import br.com.obnelia.ps.library.config.Checkout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What one checkout knows: the request, the environment, the DF session and the card's brand and
 * tokens. Its listeners hear when the card brand changes.
 */
public class BusinessContext implements Serializable {

    private PagSeguroRequest request;
    private PagSeguro.Environment environment;
    /**
     * volatile, so a value written by one thread is seen by a thread polling getDfSessionToken,
     * such as ExampleRun's wait loop.
     */
    private volatile DFStartSessionResponseVO dfSessionToken;
    private CardBrandResponseVO cardBrand;
    private String durableToken;
    private String transientToken;
    /**
     * Checkouts registered through addListener, in order. The same one added twice hears each
     * change twice.
     */
    private List<Checkout> listeners = new ArrayList<Checkout>();

    public BusinessContext(PagSeguroRequest request, PagSeguro.Environment environment) {
        this.request = request;
        this.environment = environment;
    }

    public void addListener(Checkout checkout) {
        listeners.add(checkout);
    }

    public PagSeguroRequest getRequest() {
        return request;
    }

    public PagSeguro.Environment getEnvironment() {
        return environment;
    }

    public DFStartSessionResponseVO getDfSessionToken() {
        return dfSessionToken;
    }

    public void setDfSessionToken(DFStartSessionResponseVO dfSessionToken) {
        this.dfSessionToken = dfSessionToken;
    }

    public CardBrandResponseVO getCardBrand() {
        return cardBrand;
    }

    public void setCardBrand(CardBrandResponseVO cardBrand) {
        // The field is set before the listeners run, so a listener that reads getCardBrand sees
        // the new value. A null brand is passed on too, and Checkout ignores it.
        this.cardBrand = cardBrand;
        for (Checkout checkout : listeners) {
            checkout.onCardBrandChanged(cardBrand);
        }
    }

    public String getDurableToken() {
        return durableToken;
    }

    public void setDurableToken(String durableToken) {
        this.durableToken = durableToken;
    }

    public String getTransientToken() {
        return transientToken;
    }

    public void setTransientToken(String transientToken) {
        this.transientToken = transientToken;
    }
}
