/*
 * Holds string event parameters that are filled through an inner Builder, which writes straight
 * into the enclosing instance, so build() returns that same object and not a copy.
 * VMAnalyticManager.sendEvent reads values back with getParam when it resolves '#'-prefixed config
 * values, and appendParams and toString render the map as text.
 */
package com.sybelio.analytics.vmanalytics;

import java.util.HashMap;
import java.util.Map;

public class EventParams {

    public final Map<String, String> params = new HashMap<>();

    /**
     * Renders "{k = v, k2 = v2}" in HashMap order: each entry appends a trailing ", ", and the
     * last two characters are cut before '}'. With an empty map on a fresh builder the length
     * stays 1, so the result is "{}".
     */
    public StringBuilder appendParams(StringBuilder sb) {
        sb.append("{");
        for (Map.Entry<String, String> e : this.params.entrySet()) {
            sb.append(e.getKey()).append(" = ").append(e.getValue()).append(", ");
        }
        int len = sb.length();
        if (len > 2) {
            sb.setLength(len - 2);
        }
        sb.append('}');
        return sb;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(this.params.size() * 20);
        appendParams(sb);
        return sb.toString();
    }

    public String getParam(String key) {
        return this.params.get(key);
    }

    public static Builder builder() {
        return new EventParams().new Builder();
    }

    public class Builder {

        private Builder() {

        }

        public Builder putBoolean(String key, boolean bool) {
            // Booleans are stored as "1" or "0".
            EventParams.this.params.put(key, bool ? "1" : "0");
            return this;
        }

        public Builder putString(String key, String str) {
            // Null or empty strings are not stored, so getParam later returns null for that key
            // instead of an empty value.
            if (str != null && !str.equals("")) {
                EventParams.this.params.put(key, str);
            }
            return this;
        }

        public EventParams build() {
            return EventParams.this;
        }
    }
}
