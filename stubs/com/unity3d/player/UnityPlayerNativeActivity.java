// Stand-in for the Unity engine's activity: it only makes its player.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
	protected UnityPlayer mUnityPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Sets no content view, unlike Unity's activity.
		mUnityPlayer = new UnityPlayer(this);
	}
}
