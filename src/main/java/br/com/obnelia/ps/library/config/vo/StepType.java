/*
 * Pairs each kind of step with an Android InputType bit mask and an optional string of accepted
 * characters. Only NUMBER restricts the characters; TEXT and EMAIL return null from getKeys.
 */
package br.com.obnelia.ps.library.config.vo;

import android.text.InputType;

/**
 * The kind of input of a step: its input type and the characters that it accepts.
 */
public enum StepType {
    /**
     * The caps flag asks the keyboard for capital letters, as on a printed card name.
     */
    TEXT(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, null),
    NUMBER(InputType.TYPE_CLASS_NUMBER, "0123456789"),
    EMAIL(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, null);

    private final int inputType;
    private final String keys;

    StepType(int inputType, String keys) {
        this.inputType = inputType;
        this.keys = keys;
    }

    public int getInputType() {
        return inputType;
    }

    public String getKeys() {
        return keys;
    }
}
