// Stand-in for Google Analytics' screen-view hit builder: builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class g_2 {
    public Map<String, String> a() {
        return new HashMap<>();
    }
}
