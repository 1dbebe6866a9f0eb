/*
 * Runs the whole checkout inside a Robolectric activity: open() aims both sandbox URLs at a local
 * GatewayStub, starts PagSeguro into the activity's container and waits for a DF session. The
 * helpers work on whatever step the CheckoutFragment shows, typing into its first EditText and
 * pressing its first Button. Listener answers land in heard and responses, and the tests read them
 * once idleUntil sees them. Tests clear the brand or the session on business to make the flow
 * fetch them again.
 */
package br.com.obnelia.ps.library;

import static example.ExampleRun.idleUntil;
import static example.ExampleRun.views;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.api.vo.ItemVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.controller.BusinessContext;
import br.com.obnelia.ps.library.controller.CardBrandUpdaterController;
import br.com.obnelia.ps.library.fragments.CheckoutFragment;

import gateway.GatewayStub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The checkout as a host app opens it, against the gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckoutFlowTest {

    /**
     * Id given both to the FrameLayout that Host shows and to PagSeguro.start, so the checkout
     * fragment can be found by it again.
     */
    private static final int CONTAINER = 4242;

    public static class Host extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout container = new FrameLayout(this);
            container.setId(CONTAINER);
            setContentView(container);
        }
    }

    private final List<String> heard = new ArrayList<String>();
    private final List<PagSeguroResponse> responses = new ArrayList<PagSeguroResponse>();
    private GatewayStub stub;
    private ActivityController<Host> controller;
    private BusinessContext business;

    @Before
    public void open() throws Exception {
        // Port 0 lets the system pick a free port, which url() then reports; both sandbox
        // properties take that one URL, so API and DF calls reach the same server.
        stub = new GatewayStub(0);
        System.setProperty("pagseguro.sandbox.url", stub.url());
        System.setProperty("pagseguro.sandbox.df.url", stub.url());
        controller = Robolectric.buildActivity(Host.class).setup();
        // The items are 2 × 10.25 = 20.50 and 3 × 1.50 = 4.50, the 25.00 total the success test
        // expects; CVV is the only optional step asked.
        PagSeguroRequest request = new PagSeguroRequest().setAuthType(PagSeguroRequest.AuthType.SELLER)
                .setEmail("seller@shop.example").setAuthToken("token").setVendorEmail("seller@shop.example")
                .setReferenceCode("REF-1").setSteps(StepInfo.CVV)
                .addItem(new ItemVO("Livro", 2, new BigDecimal("10.25"))).addItem(new ItemVO("Caneta", 3, new BigDecimal("1.50")));
        PagSeguro.start(controller.get(), CONTAINER, request, PagSeguro.Environment.SANDBOX, new PagSeguro.PagSeguroListener() {
            @Override
            public void onSuccess(PagSeguroResponse response, Context context) {
                heard.add("success");
                responses.add(response);
            }

            @Override
            public void onFailure(PagSeguroResponse response, Context context) {
                heard.add("failure");
                responses.add(response);
            }
        });
        // The fragment and the DF session may come only after start returns, so setup waits until
        // the fragment holds a context with a session token.
        idleUntil(() -> checkout() != null && context().getDfSessionToken() != null);
        business = context();
    }

    @After
    public void close() {
        stub.stop();
    }

    private CheckoutFragment checkout() {
        return (CheckoutFragment) controller.get().getSupportFragmentManager().findFragmentById(CONTAINER);
    }

    /**
     * The BusinessContext the fragment holds under its business argument; tests change this object
     * and expect the screens to follow.
     */
    private BusinessContext context() {
        return (BusinessContext) checkout().getArguments().getSerializable("business");
    }

    private View screen() {
        return checkout().getView();
    }

    private String label() {
        return views(screen(), TextView.class).get(0).getText().toString();
    }

    private Button next() {
        return views(screen(), Button.class).get(0);
    }

    private EditText field() {
        return views(screen(), EditText.class).get(0);
    }

    // Types a card's first digits and waits until the brand lookup has answered and set the flag.
    private void typeCard(String number) throws Exception {
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the card's flag
        // appears; the wait below needs it to differ from this one.
        Drawable before = field().getCompoundDrawables()[2];
        // Clearing the brand first keeps an older answer from satisfying the wait.
        business.setCardBrand(null);
        field().setText(number);
        idleUntil(() -> business.getCardBrand() != null && field().getCompoundDrawables()[2] != before);
    }

    private void step(String value) {
        field().setText(value);
        next().performClick();
    }

    private int flagColour() {
        Drawable flag = field().getCompoundDrawables()[2];
        // The pixel at (10, 10) tells one flag bitmap from another; 0 means no flag at all.
        return flag == null ? 0 : ((BitmapDrawable) flag).getBitmap().getPixel(10, 10);
    }

    @Test
    public void opensOnTheFirstStepWithTheButtonDisabledAndGetsASession() {
        // The first step asks for the printed name, and Next stays disabled while its field is
        // empty.
        assertEquals("Nome impresso no cartão:", label());
        assertFalse(next().isEnabled());
        assertNotNull(business.getDfSessionToken().getDfToken());
        assertNotNull(business.getDfSessionToken().getAccessID());
    }

    @Test
    public void cardsFirstSixDigitsSetTheBrandAndItsFlag() throws Exception {
        step("MARIA SOUZA");
        typeCard("411111");
        assertEquals("visa", business.getCardBrand().getBin().getBrand().getName());
        assertEquals(0xff1a1f71, flagColour());
        // The controller is a private field of the fragment, so it is read by reflection.
        CardBrandUpdaterController updater = ReflectionHelpers.getField(checkout(), "cardBrandUpdaterController");
        assertEquals("visa", updater.getBrandChosen(field()));
        // With fewer than six digits, the flag and the chosen brand go at once, with no lookup to
        // wait for.
        field().setText("4111");
        assertNull(field().getCompoundDrawables()[2]);
        assertEquals("", updater.getBrandChosen(field()));
        typeCard("555555");
        assertEquals("mastercard", business.getCardBrand().getBin().getBrand().getName());
        assertEquals(0xffeb001b, flagColour());
        // 999999 has no brand, so the answer carries no BIN.
        typeCard("999999");
        CardBrandResponseVO first = business.getCardBrand();
        idleUntil(() -> business.getCardBrand() != first); // the one retry that an answer with no BIN makes
        assertNull(business.getCardBrand().getBin());
        assertNull(field().getCompoundDrawables()[2]);
    }

    // Name, card, the expiry left at the pickers' first values, CVV, then Pagar; with sessionComing,
    // the card is typed and Pagar pressed while the DF session is still to come.
    private void pay(String card, boolean sessionComing) throws Exception {
        step("MARIA SOUZA");
        if (sessionComing)
            business.setDfSessionToken(null);
        typeCard(card);
        // Two clicks: card to expiry, then expiry to CVV, leaving the pickers untouched.
        next().performClick();
        next().performClick();
        field().setText("123");
        assertEquals("Pagar", next().getText().toString());
        if (sessionComing)
            business.setDfSessionToken(null);
        next().performClick();
        idleUntil(() -> !heard.isEmpty());
    }

    @Test
    public void payingWithGoodDetailsReachesOnSuccessAndLeavesTheContainer() throws Exception {
        pay("4111111111111111", false);
        assertEquals("[success]", heard.toString());
        assertEquals("visa", responses.get(0).getBrandName());
        assertEquals(new BigDecimal("25.00"), responses.get(0).getPayment().getTotal());
        assertNotNull(responses.get(0).getPayment().getTransactionCode());
        assertNull(checkout());
    }

    @Test
    public void theLookupAndThePaymentWaitForASessionThatIsStillToCome() throws Exception {
        pay("4111111111111111", true);
        assertEquals("visa", responses.get(0).getBrandName());
        assertEquals("[success]", heard.toString());
    }

    @Test
    public void expiryLeftAtThePickersFirstValuesIsTheOneSent() throws Exception {
        step("MARIA SOUZA");
        typeCard("4111111111111111");
        next().performClick();
        List<NumberPicker> pickers = views(screen(), NumberPicker.class);
        Bundle state = new Bundle();
        checkout().onSaveInstanceState(state);
        // Month picker values start at 0, so value 0 is saved as 01; the year is saved as the text
        // the year picker shows.
        assertEquals(String.format("%02d", pickers.get(0).getValue() + 1), state.getString("month"));
        assertEquals(pickers.get(1).getDisplayedValues()[pickers.get(1).getValue()], state.getString("year"));
    }

    @Test
    public void aCardThatFailsTheGatewaysChecksReachesOnFailure() throws Exception {
        // The last digit differs from 4111111111111111, so the number fails the Luhn check and no
        // durable token is issued.
        pay("4111111111111112", false);
        assertEquals("[failure]", heard.toString());
        assertFalse(responses.get(0).isSuccess());
    }

    @Test
    public void rotationKeepsFieldsAndStepAndBackGoesToThePreviousStep() throws Exception {
        step("MARIA SOUZA");
        field().setText("4111");
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        idleUntil(() -> checkout() != null && checkout().getView() != null);
        assertEquals("Número do cartão:", label());
        assertEquals("4111", field().getText().toString());
        // false: the fragment handled back by returning to the name step, with the name still in
        // its field.
        assertFalse(checkout().onBackPressed());
        assertEquals("Nome impresso no cartão:", label());
        assertEquals("MARIA SOUZA", field().getText().toString());
        // true on the first step, where there is no previous step to go to.
        assertTrue(checkout().onBackPressed());
    }
}
