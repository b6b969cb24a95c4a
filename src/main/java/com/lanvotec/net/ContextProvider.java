/*
 * Holds one static Provider that supplies an Android Context on demand; getContext returns null
 * until setProvider has been given a non-null provider.
 */
package com.lanvotec.net;

import android.content.Context;

public class ContextProvider {
    private static ContextProvider.Provider provider;

    public static void setProvider(ContextProvider.Provider provider) {
        ContextProvider.provider = provider;
    }

    public static Context getContext() {
        if (provider != null) {
            return provider.getContext();
        }
        return null;
    }

    public interface Provider {
        public Context getContext();
    }
}
