/*
 * Exercises Checkout's step list on its own, without a screen: filterSteps builds the list from a
 * request, start puts the cursor on the first step, and next and previous move it. The last test
 * hooks the Checkout to a BusinessContext as a listener, so brand changes reach its CVV step.
 */
package br.com.obnelia.ps.library.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.obnelia.ps.library.PagSeguro;
import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.controller.BusinessContext;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Asks for CVV and EMAIL only, so CPF and PHONENUMBER must be left out.
     */
    private final PagSeguroRequest request = new PagSeguroRequest().setSteps(StepInfo.CVV, StepInfo.EMAIL);

    @Test
    public void filterStepsKeepsTheFixedStepsAndTheOptionalOnesAsked() {
        Checkout checkout = new Checkout();
        checkout.filterSteps(request);
        checkout.start();
        StringBuilder steps = new StringBuilder(checkout.getCurrentStep().getInfo().name());
        while (checkout.hasNextStep()) {
            checkout.next();
            steps.append(",").append(checkout.getCurrentStep().getInfo());
        }
        // NAME, CARD and EXPIRATION come first whatever was asked, and the asked steps follow
        // them.
        assertEquals("NAME,CARD,EXPIRATION,CVV,EMAIL", steps.toString());
        assertNull(checkout.getStepByInfo(StepInfo.CPF));
        assertNull(checkout.getStepByInfo(StepInfo.PHONENUMBER));
    }

    @Test
    public void nextAndPreviousStopAtBothEnds() {
        Checkout checkout = new Checkout();
        checkout.filterSteps(new PagSeguroRequest());
        checkout.start();
        assertFalse(checkout.hasPreviousStep());
        // At either end the move does nothing rather than wrap or throw.
        checkout.previous();
        assertEquals(StepInfo.NAME, checkout.getCurrentStep().getInfo());
        checkout.next();
        checkout.next();
        assertEquals(StepInfo.EXPIRATION, checkout.getCurrentStep().getInfo());
        // A bare request keeps only the three fixed steps, so EXPIRATION is last.
        assertFalse(checkout.hasNextStep());
        checkout.next();
        assertEquals(StepInfo.EXPIRATION, checkout.getCurrentStep().getInfo());
        assertTrue(checkout.hasPreviousStep());
        checkout.previous();
        assertEquals(StepInfo.CARD, checkout.getCurrentStep().getInfo());
    }

    @Test
    public void cvvFollowsTheBrandThatTheContextHears() {
        Checkout checkout = new Checkout();
        checkout.filterSteps(request);
        BusinessContext context = new BusinessContext(request, PagSeguro.Environment.SANDBOX);
        context.addListener(checkout);
        context.setCardBrand(brand("amex"));
        // amex gives a four-digit CVV, and a later visa brand brings both bounds back to three.
        assertEquals(4, checkout.getStepByInfo(StepInfo.CVV).getMin());
        assertEquals(4, checkout.getStepByInfo(StepInfo.CVV).getMax());
        context.setCardBrand(brand("visa"));
        assertEquals(3, checkout.getStepByInfo(StepInfo.CVV).getMin());
        assertEquals(3, checkout.getStepByInfo(StepInfo.CVV).getMax());
    }

    private static CardBrandResponseVO brand(String name) {
        // Only bin.brand.name is filled; the rest of the response stays null.
        return new Gson().fromJson("{\"bin\":{\"brand\":{\"name\":\"" + name + "\"}}}", CardBrandResponseVO.class);
    }
}
