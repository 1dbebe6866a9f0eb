/*
 * Keeps an ordered list of step definitions and a cursor into it. The constructor builds all seven
 * steps, and filterSteps drops the optional ones the request does not ask for. start resets the
 * cursor, and next and previous move it without leaving the list. When the business context
 * reports a card brand, the CVV step's length is refitted.
 */
package br.com.obnelia.ps.library.config;

import br.com.obnelia.ps.library.PagSeguroRequest;
import br.com.obnelia.ps.library.api.vo.CardBrandResponseVO;
import br.com.obnelia.ps.library.config.vo.StepInfo;
import br.com.obnelia.ps.library.config.vo.StepType;
import br.com.obnelia.ps.library.config.vo.StepVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The checkout's steps, in the order that the screen lays them out, and the current one.
 */
public class Checkout implements Serializable {

    private List<StepVO> steps = new ArrayList<StepVO>();
    /**
     * Index into steps. next and previous keep it between 0 and size - 1.
     */
    private int current;

    public Checkout() {
        // Each entry gives label, info, input type and the min and max input length. The order
        // here is the order the steps are shown.
        steps.add(new StepVO("Nome impresso no cartão", StepInfo.NAME, StepType.TEXT, 2, 50));
        steps.add(new StepVO("Número do cartão", StepInfo.CARD, StepType.NUMBER, 13, 19));
        steps.add(new StepVO("Validade", StepInfo.EXPIRATION, StepType.NUMBER, 0, 7));
        // Three or four digits until the card's brand is known.
        steps.add(new StepVO("Código de segurança", StepInfo.CVV, StepType.NUMBER, 3, 4));
        steps.add(new StepVO("CPF do titular", StepInfo.CPF, StepType.NUMBER, 11, 11));
        steps.add(new StepVO("E-mail", StepInfo.EMAIL, StepType.EMAIL, 6, 100));
        steps.add(new StepVO("Telefone com DDD", StepInfo.PHONENUMBER, StepType.NUMBER, 10, 11));
    }

    /**
     * Drops the optional steps that the request does not ask for. NAME, CARD and EXPIRATION stay.
     */
    public void filterSteps(PagSeguroRequest request) {
        // Iterator.remove is used because removing from the list inside a for-each would throw
        // ConcurrentModificationException.
        for (Iterator<StepVO> it = steps.iterator(); it.hasNext(); ) {
            StepInfo info = it.next().getInfo();
            if (info != StepInfo.NAME && info != StepInfo.CARD && info != StepInfo.EXPIRATION && !request.asks(info))
                it.remove();
        }
    }

    public void start() {
        // filterSteps does not touch current, so this index counts positions in whatever list is
        // current.
        current = 0;
    }

    public StepVO getCurrentStep() {
        // The constructor builds seven steps and filterSteps always keeps three, so index 0
        // exists; a current outside the list would throw IndexOutOfBoundsException.
        return steps.get(current);
    }

    public boolean hasNextStep() {
        // With the example's four steps, current 3 is the last one, since 3 < 4 - 1 is false.
        return current < steps.size() - 1;
    }

    public boolean hasPreviousStep() {
        return current > 0;
    }

    public void next() {
        // At the last step the cursor stays where it is.
        if (hasNextStep())
            current++;
    }

    public void previous() {
        if (hasPreviousStep())
            current--;
    }

    /**
     * @return the step, or null when it was filtered out
     */
    public StepVO getStepByInfo(StepInfo info) {
        // Linear search over at most seven steps; each info appears once, so the first match is
        // the only one.
        for (StepVO step : steps) {
            if (step.getInfo() == info)
                return step;
        }
        return null;
    }

    /**
     * Fits the CVV to the brand: four digits for amex, three for the others.
     */
    public void onCardBrandChanged(CardBrandResponseVO cardBrand) {
        StepVO cvv = getStepByInfo(StepInfo.CVV);
        // When CVV was filtered out, or the answer has no bin or brand (as for an unknown BIN),
        // the step keeps the range it had.
        if (cvv != null && cardBrand != null && cardBrand.getBin() != null && cardBrand.getBin().getBrand() != null) {
            // Exact match on the lower-case name: amex sets min and max to 4, and any other name,
            // null included, sets them to 3.
            int length = "amex".equals(cardBrand.getBin().getBrand().getName()) ? 4 : 3;
            cvv.setLength(length, length);
        }
    }
}
