/*
 * Routes a finished AQuery request to one of two abstract handlers. `callback` stores the parsed
 * response, then calls `success` only when the response is non-null and its operation result
 * reports success, and `failure` in every other case. `isSuccess` reads the stored response, so it
 * can only be called after `callback` has run.
 */
package br.com.obnelia.ps.library.androidquery.callback;

import br.com.obnelia.ps.library.api.vo.BaseResponseVO;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

/** Extends AjaxCallback for a custom status callback via success and failure abstract class.
 * @param <T> The api response class
 */
public abstract class PagSeguroCallback<T extends BaseResponseVO> extends AjaxCallback<T> {

    /**
     * Set only by `callback`. It stays null until the first completion, and `isSuccess` relies on
     * that to detect early calls.
     */
    private T response;

    /** A callback which is invoked upon completion of the query.
     *@param url the queried url
     *@param response the response object
     *@param status the status object
     */
    @Override
    public void callback(String url, T response, AjaxStatus status) {
        // Stored before `isSuccess` is consulted on the next line, because `isSuccess` reads this
        // field and would throw `IllegalStateException` if it were still null.
        this.response = response;
        // The null check short-circuits, so `isSuccess` never throws here. A null response (for
        // example, a failed transfer or a parse error) always goes to `failure`.
        if(response != null && isSuccess())
            success(url, response, status);
        else
            failure(url, response, status);
    }

    /**
     * Tells whether the API reported the operation as successful. Only valid after the callback ran.
     * @return true if the operation result is a success
     */
    public boolean isSuccess() {
        // Guards against use before any callback has completed, and also against a completion that
        // delivered a null response.
        if(response == null)
            throw new IllegalStateException("isSuccess called before callback");
        return response.getOperationResult().isSuccess();
    }

    /**
     * A callback method which will be called when success response received from API
     * @param url the accessed url.
     * @param object the response object
     * @param status represents the status of the call- status code is important in determining an error has occured.
     *
     */
    public abstract void success(String url, T object, AjaxStatus status);

    /** A callback which is invoked upon completion of the query. It will be called when NOT received success response from API
     *@param url the queried url
     *@param response the response object
     *@param status the status object
     */
    public abstract void failure(String url, T response, AjaxStatus status);
}
