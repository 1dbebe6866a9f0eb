/*
 * Watches card-number EditText fields and, once a field holds at least six characters, asks the
 * RestClient in a background AsyncTask for the card brand of the typed number. It then stores the
 * response and shows the brand's icon at the field's right side. The outer class keeps one
 * EditTextController per view id in a map. register creates a controller, which attaches its own
 * TextWatcher, and unregister detaches that watcher and drops the entry. Each controller holds its
 * watcher, its single pending task and its current brand response.
 */
package br.com.obnelia.ps.library.controller;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;

import br.com.obnelia.ps.library.api.RestClient;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.util.PagSegUtil;

import java.util.HashMap;
import java.util.Map;

public class CardBrandUpdaterController {

    /**
     * Keyed by EditText.getId(), so fields that share an id, for example several left at
     * View.NO_ID, share one entry.
     */
    private Map<Integer, EditTextController> registeredFields;
    private RestClient restClient;
    private Context context;

    public CardBrandUpdaterController(Context context, RestClient restClient) {
        registeredFields = new HashMap<Integer, EditTextController>();
        this.restClient = restClient;
        this.context = context;
        // Called once per controller, before any field can be registered.
        this.restClient.initDFSessionToken();
    }

    public void register(EditText cardNumber){
        EditTextController editTextController = new EditTextController(cardNumber);
        editTextController.setCardBrand(new CardBrandResponseVO());
        // Only the first controller per view id is stored; a later register for the same id leaves
        // the stored one in place and takes the new one's watcher off the field again.
        if (registeredFields.get(cardNumber.getId()) == null) {
            registeredFields.put(cardNumber.getId(), editTextController);
        } else {
            cardNumber.removeTextChangedListener(editTextController.freeTextWatcher());
        }
    }

    public String getBrandChosen(EditText editText) {
    	String name = "";
    	try {
    		// Yields the empty string when the field was never registered, no lookup has answered
    		// yet, or the response lacks a BIN, brand or name. Each missing link throws
    		// NullPointerException here, which is caught below.
    		name = registeredFields.get(editText.getId()).getCardBrand().getBin().getBrand().getName();
    	} catch(NullPointerException e) {
    		
    	}
    	return name;
    }
    
    public void unregister(EditText cardNumber){
        EditTextController editTextController = registeredFields.get(cardNumber.getId());
        if (editTextController != null && editTextController.getEditText() != null) {
            // freeTextWatcher also clears the controller's reference, so the listener removed is
            // the one its constructor attached.
            cardNumber.removeTextChangedListener(editTextController.freeTextWatcher());
        }
        registeredFields.remove(cardNumber.getId());
    }

    /**
     * An inner, non-static class, so its lookups and icons use the outer restClient and context;
     * the private constructor means only register creates one.
     */
    public class EditTextController {
        private int id;
        private EditText editText;
        private TextWatcher textWatcher;
        private CardBrandResponseVO cardBrand;
        private AsyncTask<Void, Void, CardBrandResponseVO> task;


        private EditTextController(EditText editText) {
            this.id = editText.getId();
            this.editText = editText;
            createTextWatcher();
        }

        private void createTextWatcher(){
            if (textWatcher == null) {
                textWatcher = new TextWatcher() {

                    private CharSequence lastSix = "";

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (s.length() >= 6) {
                            // A lookup starts only when the text has six or more characters and
                            // its first six are not equal to the prefix stored on the previous
                            // change.
                            if (!lastSix.equals(s.subSequence(0, Math.min(s.length(), 6)))) {
                                checkCardBrand();
                            }
                        } else {
                            // Below six characters no brand can be known, so a pending lookup is
                            // cancelled and the brand and its icon are cleared.
                            if (task != null) {
                                task.cancel(true);
                            }
                            setCardBrand(new CardBrandResponseVO());
                        }
                        // Stored after both branches, so the next change compares against this
                        // change's prefix, even when it is shorter than six.
                        lastSix = s.subSequence(0, Math.min(s.length(), 6));
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                getEditText().addTextChangedListener(textWatcher);
            }
        }

        private void checkCardBrand (){
            checkCardBrand(true);
        }

        // retryOnEmpty: query once more if the response carries no BIN
        private void checkCardBrand (final boolean retryOnEmpty){

            // Keeps at most one lookup per field; a cancelled AsyncTask gets onCancelled instead
            // of onPostExecute, so its answer is not applied.
            if(task != null && !task.isCancelled()){
                task.cancel(true);
            }

            // Sends the whole text, read here on the main thread when the lookup is made, not only
            // the six-digit prefix.
            final String number = getEditText().getText().toString();
            task = new AsyncTask<Void, Void, CardBrandResponseVO>() {
                // Copied into the task so onPostExecute can turn it off; starting from
                // checkCardBrand() this allows one retry at most.
                private boolean first = retryOnEmpty;
                @Override
                protected CardBrandResponseVO doInBackground(Void... params) {

                    return restClient.cardBrand(number);
                }

                @Override
                protected void onPostExecute(CardBrandResponseVO cardBrandResponseVO) {
                    // Example: the first response has a null BIN and first is true, so a second
                    // lookup with retryOnEmpty false starts and replaces task. The empty response
                    // is still applied just below, which clears the icon until the retry answers.
                    if (cardBrandResponseVO != null && cardBrandResponseVO.getBin() == null && first) {
                        first = false;
                        checkCardBrand(false);
                    }

                    // A null response leaves the previous brand and icon in place.
                    if (cardBrandResponseVO != null) {
                        setCardBrand(cardBrandResponseVO);
                    }
                }
            };

            task.execute();
        }

        /*============  GETTERS i SETTERS  ============*/
        public int getId() {
            return id;
        }

        public EditText getEditText() {
            return editText;
        }

        public TextWatcher getTextWatcher() {
            return textWatcher;
        }

        public CardBrandResponseVO getCardBrand() {
            return cardBrand;
        }

        private void setCardBrand(CardBrandResponseVO cardBrand) {
            this.cardBrand = cardBrand;
            Log.d("CARD_BRAND", "" + cardBrand);
            if (cardBrand != null && cardBrand.getBin() != null && cardBrand.getBin().getBrand() != null) {
                // setCompoundDrawables uses the drawable's own bounds, so the icon must arrive
                // with its bounds already set; it goes in the right slot.
                editText.setCompoundDrawables(
                        null,
                        null,
                        PagSegUtil.getDrawableFromClasspathWithIntrinsicBounds(context, PagSegUtil.getCreditCardResource(cardBrand.getBin().getBrand().getName())),
                        null);
            } else {
                editText.setCompoundDrawables(null, null, null, null);
            }
        }

        /**
         * Hands back the watcher and forgets it; a second call returns null.
         */
        public TextWatcher freeTextWatcher(){
            TextWatcher textWatcher = getTextWatcher();
            this.textWatcher = null;
            return textWatcher;
        }

    }
}
