// Stand-in for the FMOD audio engine's Java side (org.fmod.FMOD): the real one hands the context to libfmod;
// the empty stand-in libfmod has no use for it.
package org.fmod;

import android.content.Context;

public class FMOD {
    public static void init(Context context) {
    }

    public static void close() {
    }
}
