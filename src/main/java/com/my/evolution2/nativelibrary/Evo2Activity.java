/*
 * Unity game activity that attaches itself to the MCSGoogleGames helper on creation, then forwards
 * create, start, stop and activity-result events to MCSLifecycle alongside the normal superclass
 * handling.
 */
package com.my.evolution2.nativelibrary;

import android.content.Intent;
import android.os.Bundle;

import com.my.mcsocial.MCSGoogleGames;
import com.my.mcsocial.MCSLifecycle;
import com.unity3d.player.UnityPlayerActivity;

public class Evo2Activity extends UnityPlayerActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Attaching happens after the Unity activity is created and before MCSLifecycle.onCreate
        // is called.
        MCSGoogleGames.instance().attachGameActivity(this);

        // MCS Social
        MCSLifecycle.onCreate(this);
    }

    @Override
    protected void onStart()
    {
        // Unlike onCreate, the start, stop and result hooks run before the superclass call.
        MCSLifecycle.onStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {

        MCSLifecycle.onStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        MCSLifecycle.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
