// Stand-in for Unity's player, the host that loads these plug-ins: it holds the game's activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
