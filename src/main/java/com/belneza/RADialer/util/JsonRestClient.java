/*
 * Sends a JSON object as the UTF-8 body of a POST: setJson stores it and adds the JSON
 * Content-Type header, and getBody serializes it when execute asks.
 */
package com.belneza.RADialer.util;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A RestClient whose POST carries a JSON document as its body.
 */
public class JsonRestClient extends RestClient {

    private JSONObject json;

    public JsonRestClient(String url) {
        super(url);
    }

    public void setJson(JSONObject root) {
        this.json = root;
        addHeader("Content-Type", "application/json; charset=utf-8");
    }

    @Override
    protected byte[] getBody() {
        // Without a stored object there is no body, so execute sends the POST without writing any
        // output.
        return (json != null) ? json.toString().getBytes(StandardCharsets.UTF_8) : null;
    }
}
