/*
 * success is a primitive, so it reads false when the answer omits it.
 */
package br.com.obnelia.ps.library.api.vo;

import java.io.Serializable;

/**
 * Tells whether the API carried out an operation.
 */
public class OperationResultVO implements Serializable {

    private boolean success;

    public boolean isSuccess() {
        return success;
    }
}
