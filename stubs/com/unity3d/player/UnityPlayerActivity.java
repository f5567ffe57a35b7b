package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/**
 * Stand-in for Unity's player activity. The engine is not rebuilt: this activity shows an empty
 * view where the game would render, so that subclasses can run their lifecycle.
 */
public class UnityPlayerActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(new View(this));
    }
}
