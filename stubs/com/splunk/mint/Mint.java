// Stand-in for Splunk Mint crash reporting (a service that cannot be had here): it reports nothing.
package com.splunk.mint;

import android.content.Context;

public class Mint {
    public static void initAndStartSession(Context context, String apiKey) {
    }
}
