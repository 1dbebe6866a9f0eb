/*
 * Names each step; ExampleRun uses the lower-cased names as property keys.
 */
package br.com.obnelia.ps.library.config.vo;

/**
 * What a checkout step collects.
 */
public enum StepInfo {
    NAME, CARD, EXPIRATION, CVV, CPF, EMAIL, PHONENUMBER
}
