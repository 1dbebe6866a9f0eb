/*
 * Registers a card and places payments against a wallet web service and a card-data service over
 * HTTPS, using AQuery with a shared Gson transformer that turns JSON replies into value objects.
 * loginUser saves the user's token and profile fields in DataStorageApp, then asks for a card-data
 * session in the background. tokenTransient makes blocking calls on an AsyncTask thread: it gets
 * the session if needed, gets an RSA public key, encrypts the card number, looks up the card
 * brand, gets a durable token and saves the card to the wallet. pay depends on the wallet that
 * tokenTransient stores, so it must follow a successful tokenTransient; it reports its outcome
 * through the listener. The session and wallet fields are shared by all three flows.
 */
package br.com.obnelia.ps.library.api;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.androidquery.util.AQUtility;
import br.com.obnelia.ps.library.api.security.RSACrypt;
import br.com.obnelia.ps.library.api.vo.AddCreditCardResponseVO;
import br.com.obnelia.ps.library.api.vo.BaseDFResponseVO;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.DFStartSessionResponseVO;
import br.com.obnelia.ps.library.api.vo.ModulusExponentVO;
import br.com.obnelia.ps.library.api.vo.SetupResponseVO;
import br.com.obnelia.ps.library.api.vo.VenuesPaymentResponseVO;
import br.com.obnelia.ps.library.controller.BusinessCallback;
import br.com.obnelia.ps.library.json.GsonTransformer;
import br.com.obnelia.ps.library.storage.DataStorageApp;
import br.com.obnelia.ps.library.util.PagSegUtil;
import br.com.obnelia.ps.library.util.StringUtils;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class Business {

    /**
     * Host for the card endpoints (public key, brand lookup, durable and checkout tokens); the
     * other host serves login, sessions, wallet storage and payment.
     */
    private static final String BASE_DF_URL = "https://df.obnelia.com.br";
    
    private static final String BASE_URL = "https://ws.wallet.pagseguro.obnelia.com.br";
    
    private Context context;
    
    private AQuery aq;
    
    private PagSeguro.PagSeguroListener listener;
    
    /**
     * One transformer is shared by every request; it decodes each reply body into the class passed
     * as the request type.
     */
    private Transformer gson = new GsonTransformer();
    
    /**
     * Written by the initDFSessionToken callback and by the background threads of tokenTransient
     * and pay, so it is volatile. It can hold null after a failed session request.
     */
    private volatile DFStartSessionResponseVO dfSessionToken;
    
    private PagSeguroRequest request;
    
    /**
     * Set only when tokenTransient saves a card. pay dereferences it, so calling pay first fails
     * with a NullPointerException that is reported as a failure.
     */
    private AddCreditCardResponseVO wallet;
    
    public Business(Context context, PagSeguroRequest request, PagSeguro.PagSeguroListener listener) {
        super();
        this.context = context;
        this.request = request;
        this.listener = listener;
        aq = new AQuery(this.context);
        // Turns off AQuery's debug logging for the whole process, not just this instance.
        AQUtility.setDebug(false);
    }


    /**
     * A failed login leaves the response null, so nothing is stored and no caller is told.
     */
    public void loginUser(final String email, final String pwd) {
        
        String url = BASE_URL+"/login";
        
        JSONObject params = new JSONObject();
        
        // putOpt skips null values, so a missing IMEI or device id just leaves that key out. Any
        // JSON error is ignored and the request is still sent.
        try {
            params.putOpt("email", email);
            params.putOpt("userCode", pwd);
            params.putOpt("imei", PagSegUtil.getIMEI(context));
            params.putOpt("deviceId", PagSegUtil.readDeviceID(context));
            params.putOpt("deviceModel", Build.MODEL);
        } catch (Exception ex) {

        }

        aq.transformer(gson).post(url, params, SetupResponseVO.class, new AjaxCallback<SetupResponseVO>() {

            @Override
            public void callback(String url, SetupResponseVO response, AjaxStatus status) {

                Log.d("AQUERY", ""+response);

                if(response != null) {

                    // The name is stored under three separate keys, and the token is stored even
                    // when it is blank.
                    DataStorageApp.setToken(context, response.getToken());
                    DataStorageApp.setDisplayNameTitle(context, response.getName());
                    DataStorageApp.setUserNameTitle(context, response.getName());
                    DataStorageApp.setUserName(context, response.getName());
                    DataStorageApp.setEmail(context, response.getEmail());

                    // A session is requested only with a nonblank token, because the startsession
                    // URL carries that token.
                    if(StringUtils.isNotBlank(response.getToken())) {
                        
                        initDFSessionToken();

                    }

                }
            }
        });
    }

    /**
     * Runs asynchronously, so dfSessionToken may still be null when tokenTransient starts;
     * tokenTransient checks for this.
     */
    public void initDFSessionToken() {

        String url = BASE_URL+"/startsession?token="+DataStorageApp.getToken(context);


        aq.transformer(gson).ajax(url, DFStartSessionResponseVO.class, new AjaxCallback<DFStartSessionResponseVO>(){

            @Override
            public void callback(String url, DFStartSessionResponseVO response, AjaxStatus status) {
                Log.d("AQUERY", ""+response);

                // Replaces any earlier session, even with null when the request failed.
                dfSessionToken = response;
            }

        });
    }
    
    
    /**
     * The callback receives onFailure with the caught exception, or onSuccess with the saved
     * wallet. Every aq.sync call blocks the background thread until its reply arrives.
     */
    public void tokenTransient(final String cardNumber, final String name, final String month, final String year, final BusinessCallback<AddCreditCardResponseVO> businessCallback) {
        
        Log.d("AQUERY", "tokenTransient...");
        
        new AsyncTask<Void, Void, Object>(){
            
            protected Object doInBackground(Void... args) {
                
                try {
                    
                    if (dfSessionToken == null) {
                        // The session asked for at login has not come (yet), so it is asked for here.
                        AjaxCallback<DFStartSessionResponseVO> cbSession = new AjaxCallback<DFStartSessionResponseVO>();
                        cbSession.transformer(gson).type(DFStartSessionResponseVO.class).url(BASE_URL+"/startsession?token="+DataStorageApp.getToken(context));
                        aq.sync(cbSession);
                        // If this fetch also fails, getResult is null, and the dereference below
                        // throws into the outer catch, which reports failure.
                        dfSessionToken = cbSession.getResult();
                    }
                    
                    // Each card-service call identifies the session by its DF token (tk) and
                    // access id (owner).
                    String urlModToken = BASE_DF_URL+"/df-fe/mvc/creditcard/v1/getPublicKey?origin=pagseguro-checkout-d-newcard&tk="+dfSessionToken.getDfToken()+"&owner="+dfSessionToken.getAccessID();
                    
                    AjaxCallback<ModulusExponentVO> cb = new AjaxCallback<ModulusExponentVO>();
                    
                    cb.transformer(gson).type(ModulusExponentVO.class).url(urlModToken);
                    
                    aq.sync(cb);
                    
                    ModulusExponentVO modulusExponentVO = cb.getResult();

                    Log.d("AQUERY", ""+modulusExponentVO);

                    RSACrypt c = new RSACrypt();
                    
                    // The card number is encrypted with the key from the public-key reply, and
                    // only the ciphertext goes to the durable-token call.
                    String ccCrypt = c.encrypt(cardNumber, modulusExponentVO.getModulus(), modulusExponentVO.getExponent());
                    
		    
                    // The brand lookup sends the first six digits, for example "123456" from
                    // "1234567890123456". Numbers shorter than six characters throw
                    // StringIndexOutOfBoundsException, which is reported as a failure.
                    String urlCardBrand = BASE_DF_URL+"/df-fe/mvc/creditcard/v1/getBin?origin=pagseguro-undefined-c-carddata&tk="+dfSessionToken.getDfToken()+"&owner="+dfSessionToken.getAccessID()+"&creditCard="+cardNumber.substring(0, 6);
                    
                    AjaxCallback<CardBrandResponseVO> cbBrand = new AjaxCallback<CardBrandResponseVO>();
                    
                    cbBrand.transformer(gson).type(CardBrandResponseVO.class).url(urlCardBrand);
                    
                    aq.sync(cbBrand);
                    
                    CardBrandResponseVO cardBrand = cbBrand.getResult();

                    Log.d("AQUERY", ""+cardBrand);

                    // Month and year are sent exactly as given. A missing nested brand in the
                    // lookup reply throws a NullPointerException that the outer catch handles.
                    String urlAddCardToken = BASE_DF_URL+"/df-fe/mvc/creditcard/v1/token/getDurable/cc?tk="+dfSessionToken.getDfToken()+"&owner="+dfSessionToken.getAccessID()+"&brand="+cardBrand.getBin().getBrand().getName()+"&expMonth="+month+"&expYear="+year+"&dateMandatory=true"+"&encrypted-cc="+ccCrypt+"&origin=pagseguro-checkout-d-newcard";

                    AjaxCallback<BaseDFResponseVO> cbAddCardToken = new AjaxCallback<BaseDFResponseVO>();
                    
                    cbAddCardToken.transformer(gson).type(BaseDFResponseVO.class).url(urlAddCardToken);
                    
                    aq.sync(cbAddCardToken);

                    BaseDFResponseVO addCardResponse = cbAddCardToken.getResult();
                    
                    Log.d("AQUERY", ""+addCardResponse);
                    
                    // Saving the card uses the stored wallet token, not the card-service session.
                    String urlPersistCard = BASE_URL+"/persistCreditCardWallet?token="+DataStorageApp.getToken(context);
                    
                    
                    JSONObject params = new JSONObject();

                    // A JSONException here is logged and returned, so the callback gets onFailure.
                    try {
                        params.put("expirationDate", month+"/"+year);
                        params.put("holderName", name);
                        params.put("holderCpf", "00000000000");
                        params.put("durableToken", addCardResponse.getDurableToken());
                        params.put("creditCardBrand", cardBrand.getBin().getBrand().getName());
                        params.put("postalCode", "00000000");
                        params.put("federationUnit", "SP");
                        params.put("city", "Cidade Exemplo");
                        params.put("district", "Centro");
                        params.put("street", "Rua Exemplo");
                        params.put("complement", "casa 1");
                        params.put("number", "100");
                    } catch (Exception ex) {
                        Log.e("AQUERY", ex.getMessage(), ex);
			return ex;
                    }

                    AjaxCallback<AddCreditCardResponseVO> cbPersistCard = new AjaxCallback<AddCreditCardResponseVO>();
                    
                    try {
                        // The "%entity" parameter makes AQuery send the StringEntity as the raw
                        // POST body. The header tells the server that body is JSON.
                        cbPersistCard.transformer(gson).type(AddCreditCardResponseVO.class).url(urlPersistCard).method(AQuery.METHOD_POST).header("Content-Type", "application/json").param("%entity", new StringEntity(params.toString(), "UTF-8"));
                    } catch (Exception ex) {
                        Log.e("AQUERY", ex.getMessage(), ex);
			return ex;
                    }

                    aq.sync(cbPersistCard);

                    AddCreditCardResponseVO persistCardResponse = cbPersistCard.getResult();

		    Log.d("AQUERY", ""+persistCardResponse);

                    // A null result means an HTTP error or a reply that could not be decoded; the
                    // status code is kept in the message.
                    if (persistCardResponse == null) {
                        return new IllegalStateException("Card not stored, status " + cbPersistCard.getStatus().getCode());
                    }

                    // Stored before returning so that onPostExecute and later pay calls read the
                    // same object.
                    wallet = persistCardResponse;
		    
		    return wallet;
                } catch (Exception ex) {
                    Log.e("AQUERY", ex.getMessage(), ex);
                    return ex;
                }
            }
            
            // Runs on the UI thread after doInBackground. Success hands over the wallet field
            // rather than the returned object, which are the same here.
            protected void onPostExecute(Object result) {
                
                if(result instanceof Exception) {
                    businessCallback.onFailure((Exception) result);
                } else {
                    businessCallback.onSuccess(wallet);
                }
            }
            
        }.execute();
        
        
    }
    
    
    /**
     * The exception is dropped; the listener only receives null and the context.
     */
    private void onFailure(Exception ex) {


        if (listener != null) {
            listener.onFailure(null, context);
        }

    }

    private void onSuccess() {
        if (listener != null) {

            listener.onSuccess(null, context);
        }
    }


    /**
     * Starts a new session on every call, which replaces dfSessionToken, and needs wallet from an
     * earlier successful tokenTransient.
     */
    public void pay(final String cvv) {
        

        new AsyncTask<Void, Void, Object>() {

            @Override
            protected Object doInBackground(Void... args) {

                try {

                    String urlSession = BASE_URL+"/startsession?token="+DataStorageApp.getToken(context);

                    AjaxCallback<DFStartSessionResponseVO> cb = new AjaxCallback<DFStartSessionResponseVO>();

                    cb.transformer(gson).type(DFStartSessionResponseVO.class).url(urlSession);

                    aq.sync(cb);

                    dfSessionToken = cb.getResult();

                    Log.d("AQUERY", ""+dfSessionToken);

                    
                    // The CVV and the card's stored durable token are exchanged for the token that
                    // the payment request sends as dfTokenTransient.
                    String urlCheckoutToken = BASE_DF_URL + "/df-fe/mvc/creditcard/v1/token/getToken/durable?" + 
                                "tk=" + dfSessionToken.getDfToken() + "&" +
                                "owner=" + dfSessionToken.getAccessID() + "&" +
                                "cvv=" + cvv + "&" +
                                "durableToken=" + wallet.getCreditCard().getDfToken() + "&" +
                                "origin=pagseguro-checkout-d-newcard";

                    AjaxCallback<BaseDFResponseVO> cbCheckoutToken = new AjaxCallback<BaseDFResponseVO>();

                    cbCheckoutToken.transformer(gson).type(BaseDFResponseVO.class).url(urlCheckoutToken);

                    aq.sync(cbCheckoutToken);

                    BaseDFResponseVO checkoutToken = cbCheckoutToken.getResult();

                    Log.d("AQUERY", ""+checkoutToken);

                    
                    String urlPay = BASE_URL+"/payment/place?token="+DataStorageApp.getToken(context);
                    JSONObject params = new JSONObject();

                    try {
                        params.put("email", "contato@store.example");
                        params.put("valueTransaction","1.00");
                        // The checkout reply carries that token in its durableToken field.
                        params.put("dfTokenTransient",checkoutToken.getDurableToken());
                        params.put("walletId",wallet.getCreditCard().getWalletId());
                        params.put("referenceCode","123");
                        params.put("placeCode","1");
                        params.put("cartItems", cartItems());
                    } catch (Exception ex) {
                        return ex;
                    }

                    AjaxCallback<VenuesPaymentResponseVO> cbPayment = new AjaxCallback<VenuesPaymentResponseVO>();

                    try {
                        cbPayment.transformer(gson).type(VenuesPaymentResponseVO.class).url(urlPay).method(AQuery.METHOD_POST).header("Content-Type", "application/json").param("%entity", new StringEntity(params.toString(), "UTF-8"));
                    } catch (Exception ex) {
                        return ex;
                    }

                    aq.sync(cbPayment);

                    VenuesPaymentResponseVO venuesPaymentResponseVO = cbPayment.getResult();

                    Log.d("AQUERY", ""+venuesPaymentResponseVO);

                    // Only a null reply counts as failure; the contents of a decoded reply are not
                    // checked.
                    if (venuesPaymentResponseVO == null) {
                        return new IllegalStateException("Payment not placed, status " + cbPayment.getStatus().getCode());
                    }

                } catch (Exception ex) {
                    return ex;
                }

                // A null result tells onPostExecute that the payment succeeded.
                return null;
            }

            // Both outcomes reach the listener through the private helpers, without any payment
            // data.
            protected void onPostExecute(Object o) {

                if (o instanceof Exception) {
                    onFailure((Exception) o);
                } else {
                    onSuccess();
                }
            }
        }.execute();
    }

    /**
     * Builds a single-item cart whose amount matches the valueTransaction sent by pay. JSON errors
     * are ignored, so the item could be sent with fields missing.
     */
    private JSONArray cartItems(){

        JSONArray array = new JSONArray();
        JSONObject item = new JSONObject();
        
        try {
            item.put("description", "Embed lib");
            item.put("quantity", "1");
            item.put("amount", "1.00");
            item.put("code", 1);
        } catch (Exception ex) {
            
        }
        
        array.put(item);

        return array;
    }

    
    /**
     * Reports success to the listener at once, without making any request.
     */
    public void payFake() {
        
        onSuccess();
        
    }
}
