package com.ixberia.stub.server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Part of the stand-in for the app's own REST server: a small JSONObject builder that keeps the
 * checked JSONException out of the reply code.
 */
class StubJson {
    private final JSONObject mObject;

    StubJson() {
        this(new JSONObject());
    }

    StubJson(JSONObject object) {
        mObject = object;
    }

    StubJson put(String key, Object value) {
        try {
            mObject.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    JSONObject get() {
        return mObject;
    }
}
