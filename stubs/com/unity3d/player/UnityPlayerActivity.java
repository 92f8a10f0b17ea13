// Stand-in for the Unity engine's UnityPlayerActivity: the engine is not rebuilt here. It only makes
// itself the engine's current activity, as the scripts' calls through UnityPlayer expect.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Unlike Unity's, this creates no player view and starts no engine.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
