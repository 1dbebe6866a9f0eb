/*
 * Entry point of the library. start stores the host's listener statically, builds the checkout
 * fragment with the container id, the request and a new BusinessContext as arguments, and swaps
 * the fragment into the container. Environment picks the API base URLs: fixed for PRODUCTION, and
 * read from system properties for SANDBOX.
 */
package br.com.obnelia.ps.library;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.fragments.CheckoutFragment;

/**
 * The library's entry: places the checkout in the host's container.
 */
public class PagSeguro {

    /**
     * Hears how the payment ended. The context given is the checkout's current activity.
     */
    public interface PagSeguroListener {
        void onSuccess(PagSeguroResponse response, Context context);

        void onFailure(PagSeguroResponse response, Context context);
    }

    /**
     * The API hosts. SANDBOX reads its two base URLs from the system properties
     * pagseguro.sandbox.url and pagseguro.sandbox.df.url.
     */
    public enum Environment {
        PRODUCTION("https://ws.wallet.pagseguro.obnelia.com.br", "https://df.obnelia.com.br"),
        /**
         * The URL fields are null here because the getters never read them for SANDBOX.
         */
        SANDBOX(null, null);

        private final String baseURL;
        private final String baseURLDF;

        Environment(String baseURL, String baseURLDF) {
            this.baseURL = baseURL;
            this.baseURLDF = baseURLDF;
        }

        public String getBaseURL() {
            // Read on each call, so a property set after the enum loads still takes effect. An
            // unset property gives null.
            return this == PRODUCTION ? baseURL : System.getProperty("pagseguro.sandbox.url");
        }

        public String getBaseURLDF() {
            return this == PRODUCTION ? baseURLDF : System.getProperty("pagseguro.sandbox.df.url");
        }
    }

    // Kept here, not in the fragment's arguments, so that it outlives a rotation.
    private static PagSeguroListener listener;

    public static PagSeguroListener getListener() {
        return listener;
    }

    /**
     * Opens the checkout in the given container of the host.
     * @return the checkout, whose onBackPressed the host calls
     */
    public static CheckoutFragment start(FragmentActivity activity, int container, PagSeguroRequest request,
                                         Environment environment, PagSeguroListener listener) {
        // Only one listener is kept; each start overwrites the one before.
        PagSeguro.listener = listener;
        Bundle args = new Bundle();
        args.putInt("pagSeguroContainer", container);
        args.putParcelable("request", request);
        // The request goes into the arguments twice: on its own under request, and inside the
        // business context, which a checkout reads back under business.
        args.putSerializable("business", new BusinessContext(request, environment));
        CheckoutFragment checkout = new CheckoutFragment();
        checkout.setArguments(args);
        // replace drops whatever fragment the container held. commit only schedules the
        // transaction, so the checkout attaches when the main looper runs it.
        activity.getSupportFragmentManager().beginTransaction().replace(container, checkout).commit();
        return checkout;
    }
}
