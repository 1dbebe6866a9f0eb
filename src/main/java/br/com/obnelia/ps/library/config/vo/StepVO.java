/*
 * Every field is set once in the constructor except min and max, which setLength changes later.
 * Checkout uses that to fit the CVV length to the card brand.
 */
package br.com.obnelia.ps.library.config.vo;

import java.io.Serializable;

/**
 * One step of the checkout, with the length that its input may have.
 */
public class StepVO implements Serializable {

    private String label;
    private StepInfo info;
    private StepType type;
    private int min;
    private int max;

    public StepVO(String label, StepInfo info, StepType type, int min, int max) {
        this.label = label;
        this.info = info;
        this.type = type;
        this.min = min;
        this.max = max;
    }

    public String getLabel() {
        return label;
    }

    public StepInfo getInfo() {
        return info;
    }

    public StepType getType() {
        return type;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    /**
     * Both bounds change together; an amex brand, for example, sets both to 4.
     */
    public void setLength(int min, int max) {
        this.min = min;
        this.max = max;
    }
}
