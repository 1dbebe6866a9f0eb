/*
 * AQuery calls transform with each answer's raw bytes. They are decoded with the reported
 * encoding, or UTF-8 when none is given, and Gson maps them onto the requested VO class.
 */
package br.com.obnelia.ps.library.json;

import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * Turns the JSON answers of the API into their VO classes.
 */
public class GsonTransformer implements Transformer {

    private final Gson gson = new Gson();

    @Override
    public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {
        try {
            return gson.fromJson(new String(data, encoding != null ? encoding : "UTF-8"), type);
        } catch (UnsupportedEncodingException ex) {
            // An unknown encoding name yields null rather than an exception, the same result as a
            // JSON null answer.
            return null;
        }
    }
}
