/*
 * Subclasses such as PaymentResponseVO inherit operationResult, which stays null when the answer
 * omits it.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * Base of the API answers that carry an operation result.
 */
public class BaseResponseVO implements Serializable {

    private OperationResultVO operationResult;

    public OperationResultVO getOperationResult() {
        return operationResult;
    }
}
