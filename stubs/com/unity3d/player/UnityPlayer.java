// Stand-in for the Unity engine's player: the members this project calls. UnitySendMessage logs
// what the game would receive under the tag "Unity".
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;
import android.view.KeyEvent;

public class UnityPlayer
{
	/**
	 * Builds no view and starts no engine, unlike Unity's player.
	 */
	public UnityPlayer(Context context)
	{
	}

	public static void UnitySendMessage(String target, String method, String message)
	{
		Log.i("Unity", target + "." + method + "(\"" + message + "\")");
	}

	public void windowFocusChanged(boolean hasFocus)
	{
	}

	public void configurationChanged(Configuration newConfig)
	{
	}

	public boolean onKeyMultiple(int keyCode, int count, KeyEvent event)
	{
		return false;
	}
}
