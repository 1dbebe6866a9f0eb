/*
 * Wires a RestClient to one checkout's business context and wraps the host's listener. On success
 * the checkout fragment is removed from its container before the host is told; failures go
 * straight through. start opens the API session, and pay hands the buyer's card data to the
 * client.
 */
package br.com.obnelia.ps.library.controller;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.api.RestClient;

/**
 * Runs one checkout against the API and tells the host's listener how the payment ended.
 */
public class FlowController {

    private BusinessContext businessContext;
    private RestClient restClient;

    public FlowController(BusinessContext businessContext, final Activity activity, final int container) {
        this.businessContext = businessContext;
        // Read once here, so a later PagSeguro.start with another listener does not redirect this
        // checkout's callbacks.
        final PagSeguro.PagSeguroListener listener = PagSeguro.getListener();
        restClient = new RestClient(activity, businessContext, new PagSeguro.PagSeguroListener() {
            @Override
            public void onSuccess(PagSeguroResponse response, Context context) {
                // A paid checkout leaves the host's container before the host hears of it.
                FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
                // Removes whatever fragment the container holds at that moment. commit is
                // asynchronous, so the host's callback below runs while the fragment is still
                // attached.
                fm.beginTransaction().remove(fm.findFragmentById(container)).commit();
                // With no host listener, the payment ends without notice to the host.
                if (listener != null)
                    listener.onSuccess(response, context);
            }

            @Override
            public void onFailure(PagSeguroResponse response, Context context) {
                if (listener != null)
                    listener.onFailure(response, context);
            }
        });
    }

    /**
     * Opens the session with the API.
     */
    public void start() {
        restClient.init();
    }

    public PagSeguroRequest getRequest() {
        return businessContext.getRequest();
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public void pay(String card, String name, String month, String year, String cvv) {
        // The arguments go in this order: card, name, month, year, cvv. That differs from the
        // order the screen asks for them, which starts with the name.
        restClient.pay(card, name, month, year, cvv);
    }
}
