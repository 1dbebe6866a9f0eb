/*
 * Checks PagSeguroCallback's routing: callback() calls success or failure by the response's
 * operationResult.success, a null response counts as failure, and isSuccess has no answer before
 * any callback has run.
 */
package br.com.obnelia.ps.library.androidquery.callback;

import static org.junit.Assert.assertEquals;

import br.com.obnelia.ps.library.api.vo.BaseResponseVO;

import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagSeguroCallbackTest {

    private final StringBuilder heard = new StringBuilder();

    private final PagSeguroCallback<BaseResponseVO> callback = new PagSeguroCallback<BaseResponseVO>() {
        @Override
        public void success(String url, BaseResponseVO object, AjaxStatus status) {
            heard.append("success;");
        }

        @Override
        public void failure(String url, BaseResponseVO response, AjaxStatus status) {
            heard.append("failure;");
        }
    };

    /**
     * Gson builds the response from the smallest JSON that has the flag, so only operationResult
     * is set.
     */
    private static BaseResponseVO response(boolean success) {
        return new Gson().fromJson("{\"operationResult\":{\"success\":" + success + "}}", BaseResponseVO.class);
    }

    @Test
    public void theOperationResultChoosesSuccessOrFailureAndNoResponseIsAFailure() {
        callback.callback("url", response(true), new AjaxStatus());
        callback.callback("url", response(false), new AjaxStatus());
        callback.callback("url", null, new AjaxStatus());
        // The order in heard shows that each call reached exactly one of the two methods.
        assertEquals("success;failure;failure;", heard.toString());
    }

    @Test(expected = IllegalStateException.class)
    public void isSuccessBeforeTheCallbackThrows() {
        callback.isSuccess();
    }
}
