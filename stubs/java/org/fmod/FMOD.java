// Stand-in for the FMOD audio engine's Java side (org.fmod.FMOD): keeps the context the real one hands to libfmod.
package org.fmod;

import android.content.Context;

public class FMOD {
    private static Context gContext = null;

    public static void init(Context context) {
        gContext = context;
    }

    public static void close() {
        gContext = null;
    }
}
