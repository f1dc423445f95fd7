// Stand-in for the cocos2d-x engine's Cocos2dxActivity (the game's GL activity): a plain Activity that remembers the running instance.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    public static Context getContext() {
        return sContext;
    }

    /**
     * Unlike cocos2d-x, this sets up no GL view or engine and only records the instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
    }
}
