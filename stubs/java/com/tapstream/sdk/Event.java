// Stand-in for com.tapstream.sdk.Event of the Tapstream SDK (not served here): a named event with
// its key/value pairs.
package com.tapstream.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class Event {

    final String name;
    final Map<String, Object> pairs = new LinkedHashMap<>();

    /**
     * oneTimeOnly is ignored, while the SDK fires such an event only once per install.
     */
    public Event(String name, boolean oneTimeOnly) {
        this.name = name;
    }

    public void addPair(String key, Object value) {
        pairs.put(key, value);
    }
}
