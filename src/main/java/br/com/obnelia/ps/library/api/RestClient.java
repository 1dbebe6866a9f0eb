/*
 * Carries out the client's network steps against two hosts, the environment's base URL and its DF
 * URL, and keeps the shared results in `BusinessContext`. `init` contacts the base URL, and
 * `initDFSessionToken` fetches and caches a DF session token that every DF request needs.
 * `cardBrand` looks up and stores the brand from the card's first six digits. `pay` reuses that
 * stored brand, so it must run after `cardBrand`. On a background task, `pay` fetches an RSA
 * public key, encrypts the card number, trades it for a durable token and then a transient token,
 * and posts the payment. It then notifies the listener on the UI thread.
 */
package br.com.obnelia.ps.library.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.PagSeguroResponse;
import br.com.obnelia.ps.library.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import br.com.obnelia.ps.library.api.security.RSACrypt;
import br.com.obnelia.ps.library.api.vo.BaseDFResponseVO;
import br.com.obnelia.ps.library.api.vo.BaseResponseVO;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.DFStartSessionResponseVO;
import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.api.vo.ModulusExponentVO;
import br.com.obnelia.ps.library.api.vo.PaymentResponseVO;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.json.GsonTransformer;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Treats REST Communication
 */

public class RestClient {

    private Context context;
    /**
     * May be null. `onSuccess` and `onFailure` check it before notifying.
     */
    private PagSeguro.PagSeguroListener listener;
    private AQuery aq;
    /**
     * A single JSON-to-object transformer shared by every request that parses into a VO class.
     */
    private Transformer gson = new GsonTransformer();
    /**
     * Shared mutable state: the environment and request are read here, and the session token, card
     * brand, durable token and transient token are written back between steps.
     */
    private BusinessContext businessContext;
    /**
     * Shown by AQuery during `init`, and shown and dismissed by hand around `pay`.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates the client and prepares its progress dialog.
     */
    public RestClient(Context context, BusinessContext businessContext, PagSeguro.PagSeguroListener listener) {
        this.context = context;
        this.businessContext = businessContext;
        this.listener = listener;
        aq = new AQuery(this.context);
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgress(0);
        // Not cancelable, so the user cannot dismiss it while a request is still running. Each
        // caller sets its own message before use.
        progressDialog.setCancelable(false);
        progressDialog.setMessage("");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        AQUtility.setDebug(true);
    }

    /**
     * Start PagSeguro Connection
     */
    public AjaxCallback init() {
        // The bare base URL with no path. The response is only logged, so `init` acts as a
        // connectivity probe.
        String url = businessContext.getEnvironment().getBaseURL();
        // Only logs the outcome. The callback is returned so the caller can inspect or wait on it.
        AjaxCallback cb = new AjaxCallback<BaseResponseVO>() {
            @Override
            public void callback(String url, BaseResponseVO response, AjaxStatus status) {
                Log.d("AQUERY","url:" + url);
                Log.d("AQUERY","response:" + response);
                Log.d("AQUERY","status code:" + status.getCode());
                Log.d("AQUERY","status error:" + status.getError());
                Log.d("AQUERY","status message:" + status.getMessage());
                Log.d("AQUERY","status headers:" + status.getHeaders());
            }
        };
        // Headers must be bound before `ajax` is issued, or they are not sent with the request.
        bindHeaders(cb);
        progressDialog.setMessage("Iniciando sessão segura com PagSeguro...");
        // Passing the dialog to `progress` lets AQuery show it and dismiss it for this request.
        aq.transformer(gson).progress(progressDialog).ajax(url, BaseResponseVO.class, cb);
        return cb;
    }

    /**
     * Initialize DF Session Token
     */
    public void initDFSessionToken() {
        // Does nothing while a token is already held, so repeated calls from `cardBrand` and `pay`
        // cost only one request.
        if(businessContext.getDfSessionToken() == null) {
            String url = businessContext.getEnvironment().getBaseURL() + "/df-sessions";
            AjaxCallback cb = new AjaxCallback<DFStartSessionResponseVO>() {
                @Override
                public void callback(String url, DFStartSessionResponseVO response, AjaxStatus status) {
                    // A null response leaves the token null. `cardBrand` then skips its lookup,
                    // and in `pay` the token dereference throws, which is caught and reported as
                    // `PagSeguroResponse.ERROR`.
                    if(response != null)
                        businessContext.setDfSessionToken(response.getDfSession());
                }
            };
            bindHeaders(cb);
            // Posts an empty JSON object as the body, with the same vendor media type used for the
            // headers.
            aq.transformer(gson).post(url, new JSONObject(), getContentType(), DFStartSessionResponseVO.class, cb);
            // Off the main thread the caller goes on to use the session, so it waits for it here.
            if(!AQUtility.isUIThread())
                cb.block();
        }
    }

    /**
     * Looks up the card brand for the given card number, using its first six digits.
     */
    public CardBrandResponseVO cardBrand(final String cardNumber) {
        // On the UI thread the session request is not waited for, so the token may still be null
        // at the next check. In that case the lookup is skipped and whatever brand was stored
        // earlier is returned.
        initDFSessionToken();
        if(businessContext.getDfSessionToken() != null) {
            // Only the first six digits are sent. For example, "1234567890" becomes "123456". A
            // number shorter than six characters makes `substring` throw
            // `StringIndexOutOfBoundsException`.
            String urlCardBrand = new StringBuilder()
                    .append(businessContext.getEnvironment().getBaseURLDF())
                    .append("/df-fe/mvc/creditcard/v1/getBin?")
                    .append("origin=pagseguro-undefined-c-carddata&")
                    .append("tk=").append(businessContext.getDfSessionToken().getDfToken()).append("&")
                    .append("owner=").append(businessContext.getDfSessionToken().getAccessID()).append("&")
                    .append("creditCard=").append(cardNumber.substring(0,6)).toString();
            AjaxCallback<CardBrandResponseVO> cbBrand = new AjaxCallback<>();
            cbBrand.transformer(gson).type(CardBrandResponseVO.class).url(urlCardBrand);
            // Runs the request synchronously, so the result is available on the next line.
            aq.sync(cbBrand);
            // Overwrites any earlier brand, including with null if the request or parsing failed.
            businessContext.setCardBrand(cbBrand.getResult());
            Log.d("AQUERY", "" + businessContext.getCardBrand());
        }
        // Returns the stored brand whether or not a lookup ran in this call.
        return businessContext.getCardBrand();
    }

    private void onFailure(PagSeguroResponse response) {
        if(listener != null)
            listener.onFailure(response, context);
    }

    private void onSuccess(PagSeguroResponse response) {
        if(listener != null)
            listener.onSuccess(response, context);
    }

    /**
     * Tokenizes the card and performs the payment in background, notifying the listener afterwards.
     */
    public void pay(final String cardNumber, final String holderName, final String month, final String year, final String cvv) {
        // Shown only if not already visible, so a second `pay` call does not stack dialogs.
        if(progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.setMessage("Efetuando pagamento...");
            progressDialog.show();
        }

        // Network work runs in `doInBackground`. `onPostExecute` then runs on the UI thread to
        // dismiss the dialog and call the listener.
        new AsyncTask<Void, Void, PagSeguroResponse>() {

            @Override
            protected PagSeguroResponse doInBackground(Void... args) {
                try {
                    // This runs off the UI thread, so `initDFSessionToken` blocks until the
                    // session response arrives before the token is read below.
                    initDFSessionToken();
                    // Requests the RSA modulus and exponent used to encrypt the card number.
                    String urlModToken = new StringBuilder()
                            .append(businessContext.getEnvironment().getBaseURLDF())
                            .append("/df-fe/mvc/creditcard/v1/getPublicKey?")
                            .append("origin=pagseguro-checkout-d-newcard&")
                            .append("tk=").append(businessContext.getDfSessionToken().getDfToken()).append("&")
                            .append("owner=").append(businessContext.getDfSessionToken().getAccessID()).toString();
                    AjaxCallback<ModulusExponentVO> cb = new AjaxCallback<>();
                    cb.transformer(gson).type(ModulusExponentVO.class).url(urlModToken);
                    aq.sync(cb);
                    ModulusExponentVO modulusExponentVO = cb.getResult();
                    Log.d("AQUERY", "" + modulusExponentVO);

                    RSACrypt c = new RSACrypt();
                    // Only this encrypted form of the card number goes into the durable-token
                    // request.
                    String ccCrypt = c.encrypt(cardNumber, modulusExponentVO.getModulus(), modulusExponentVO.getExponent());

                    // Reads the brand stored by an earlier `cardBrand` call. If it is absent, the
                    // dereference throws and the outer catch returns `PagSeguroResponse.ERROR`.
                    String urlAddCardToken = new StringBuilder()
                            .append(businessContext.getEnvironment().getBaseURLDF())
                            .append("/df-fe/mvc/creditcard/v1/token/getDurable/cc?")
                            .append("tk=").append(businessContext.getDfSessionToken().getDfToken()).append("&")
                            .append("owner=").append(businessContext.getDfSessionToken().getAccessID()).append("&")
                            .append("brand=").append(businessContext.getCardBrand().getBin().getBrand().getName()).append("&")
                            .append("expMonth=").append(month).append("&")
                            .append("expYear=").append(year).append("&")
                            .append("dateMandatory=true").append("&")
                            .append("encrypted-cc=").append(ccCrypt).append("&")
                            .append("origin=pagseguro-checkout-d-newcard").toString();
                    AjaxCallback<BaseDFResponseVO> cbAddCardToken = new AjaxCallback<>();
                    cbAddCardToken.transformer(gson).type(BaseDFResponseVO.class).url(  urlAddCardToken);
                    aq.sync(cbAddCardToken);
                    BaseDFResponseVO addCardResponse = cbAddCardToken.getResult();

                    // Stored in the context and read back when the transient-token URL is built.
                    businessContext.setDurableToken(addCardResponse.getDurableToken());

                    String urlCheckoutToken = new StringBuilder()
                            .append(businessContext.getEnvironment().getBaseURLDF())
                            .append("/df-fe/mvc/creditcard/v1/token/getToken/durable?")
                            .append("tk=").append(businessContext.getDfSessionToken().getDfToken()).append("&")
                            .append("owner=").append(businessContext.getDfSessionToken().getAccessID()).append("&")
                            .append("cvv=").append(cvv).append("&")
                            .append("durableToken=").append(businessContext.getDurableToken()).append("&")
                            .append("origin=pagseguro-checkout-d-newcard").toString();
                    AjaxCallback<BaseDFResponseVO> cbCheckoutToken = new AjaxCallback<>();
                    cbCheckoutToken.transformer(gson).type(BaseDFResponseVO.class).url(urlCheckoutToken);
                    aq.sync(cbCheckoutToken);

                    BaseDFResponseVO checkoutToken = cbCheckoutToken.getResult();
                    // `methods()` reads this transient token, so it must be set before
                    // `buildPayment` runs.
                    businessContext.setTransientToken(checkoutToken.getToken());

                    String urlPay = businessContext.getEnvironment().getBaseURL() + "/payments";
                    JSONObject params = new JSONObject();
                    try {
                        // `buildPayment` fills the payment from the request's vendor email, items
                        // and reference code, plus the transient token set above.
                        params.put("payment", buildPayment());
                    } catch (Exception ex) {
                        return PagSeguroResponse.ERROR;
                    }
                    AjaxCallback<PaymentResponseVO> cbPayment = new AjaxCallback<>();
                    cbPayment.transformer(gson);
                    bindHeaders(cbPayment);
                    // `post` is asynchronous. The `block` on the next line makes this worker
                    // thread wait for the result before reading it.
                    aq.post(urlPay, params, getContentType(), PaymentResponseVO.class, cbPayment);
                    cbPayment.block();
                    PaymentResponseVO result = cbPayment.getResult();
                    Log.d("AQUERY", "" + result);
                    // Combines the payment result with the original request and the card brand
                    // name for the listener.
                    return new PagSeguroResponse(
                            result,
                            businessContext.getRequest(),
                            businessContext.getCardBrand().getBin().getBrand().getName()
                    );
                } catch (Exception ex) {
                    // Any failure in the chain, such as a null result from one step being
                    // dereferenced in the next, ends here and becomes `PagSeguroResponse.ERROR`.
                    Log.e("AQUERY", "" + ex.getMessage(), ex);
                    return PagSeguroResponse.ERROR;
                }
            }

            @Override
            protected void onPostExecute(PagSeguroResponse response) {
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // The response's own `isSuccess` decides which listener method runs.
                // `PagSeguroResponse.ERROR` is routed through the same check.
                if(response.isSuccess())
                    onSuccess(response);
                else
                    onFailure(response);
            }
        }.execute();

    }

    /**
     * Failures while adding a key are swallowed, so the payment object is returned with whichever
     * keys were put before the failure.
     */
    private JSONObject buildPayment() {
        JSONObject payment = new JSONObject();
        try {
            payment.put("email", businessContext.getRequest().getVendorEmail());
            payment.put("cartItems", cartItems());
            payment.put("methods", methods());
            payment.put("referenceCode", businessContext.getRequest().getReferenceCode());
        } catch (Exception ex) { }
        return payment;
    }

    private JSONArray cartItems() {
        JSONArray array = new JSONArray();
        // One JSON object per request item, appended in list order. An item whose `put` fails is
        // still appended, possibly partly filled.
        for (ItemVO item : businessContext.getRequest().getItems()) {
            JSONObject itemJSON = new JSONObject();
            try {
                itemJSON.put("description", item.getDescription());
                itemJSON.put("quantity", item.getQuantity());
                itemJSON.put("amount", item.getAmount());
            } catch(Exception ex){}
            array.put(itemJSON);
        }
        return array;
    }

    /**
     * Always a single-element array describing one credit-card method that carries the transient
     * token.
     */
    private JSONArray methods() {
        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();
        try {
            item.put("type", "CREDIT_CARD");
            item.put("dfTokenTransient", businessContext.getTransientToken());
            item.put("walletId", "0");
        } catch (Exception ex){}
        array.put(item);
        return array;
    }

    private void bindHeaders(AjaxCallback cb) {
        cb.header("Content-Type", getContentType());
        cb.header("Accept", getContentType());
        // The identity header depends on the auth type. With appId "a", appKey "k" and authToken
        // "t", APP gives "APP a#k#t". Otherwise the header is "SELLER " + email + "#" + authToken.
        if(businessContext.getRequest().getAuthType() == PagSeguroRequest.AuthType.APP)
            cb.header("X-MBGW-ID", "APP " + businessContext.getRequest().getAppId() +
                    "#" + businessContext.getRequest().getAppKey() + "#" + businessContext.getRequest().getAuthToken());
        else
            cb.header("X-MBGW-ID", "SELLER " + businessContext.getRequest().getEmail() + "#" + businessContext.getRequest().getAuthToken());

        // Applies the environment's socket-factory setting each time headers are bound.
        treatSSL(cb);
    }

    private String getContentType() {
        // Used for `Content-Type`, `Accept` and the JSON post bodies, so all three stay
        // consistent.
        return "application/vnd.mbgw.pagseguro.v1+json";
    }

    /**
     * Treat SSL for request environment
     * @param cb
     */
    private void treatSSL(AjaxCallback cb) {
        // `AjaxCallback.setSSF` is static, so outside production it changes the socket factory for
        // every later AQuery request, not only this callback. Any error is logged and the request
        // proceeds.
        if(businessContext.getEnvironment() != PagSeguro.Environment.PRODUCTION) {
            try {
                AjaxCallback.setSSF(trustAllCertificates());
            } catch (Exception e) {
                Log.e("AQUERY", e.getMessage(), e);
            }
        }
    }

    /**
     * Prepare SSLSocketFactory
     */
    public SSLSocketFactory trustAllCertificates()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException, KeyManagementException
    {
        // Returns the library's default socket factory from `SSLSocketFactory.getSocketFactory()`.
        return SSLSocketFactory.getSocketFactory();
    }
}
