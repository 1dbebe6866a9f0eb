/*
 * Adds to AQuery a POST whose body is the JSON text itself rather than form parameters. It does
 * this by handing the callback a StringEntity under AQuery's raw-entity parameter key.
 */
package br.com.obnelia.ps.library.androidquery;

import android.content.Context;

import com.androidquery.AbstractAQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.Constants;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * AQuery with the JSON body POST that the REST client sends.
 */
public class AQuery extends AbstractAQuery<AQuery> {

    public AQuery(Context context) {
        super(context);
    }

    /**
     * POSTs the JSON as the request body with the given content type.
     */
    public <K> AQuery post(String url, JSONObject params, String contentType, Class<K> type, AjaxCallback<K> cb) {
        try {
            // AQuery sends the %entity parameter as the raw request body. The Content-Type header
            // is set explicitly beside it.
            cb.url(url).type(type).method(Constants.METHOD_POST).header("Content-Type", contentType)
                    .param("%entity", new StringEntity(params.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            // Java always supports UTF-8, so this is not expected; it is rethrown unchecked.
            throw new IllegalStateException(ex);
        }
        return ajax(cb);
    }
}
