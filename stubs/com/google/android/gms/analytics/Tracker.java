// Stand-in for Google Analytics' Tracker (also written as analytics.j): accepts screen names and hits, sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void K0(String screenName) {
    }

    public void H0(Map<String, String> hit) {
    }
}
