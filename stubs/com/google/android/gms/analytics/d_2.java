// Stand-in for Google Analytics' event hit builder: category and action into a hit map.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d_2 {
    private final Map<String, String> hit = new HashMap<>();

    public d_2 d(String category) {
        hit.put("category", category);
        return this;
    }

    public d_2 c(String action) {
        hit.put("action", action);
        return this;
    }

    public Map<String, String> a() {
        return hit;
    }
}
