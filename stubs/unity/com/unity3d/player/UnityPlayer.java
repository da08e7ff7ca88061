package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which hosts this plug-in in a game: only the
 * members that UnityBridge uses. UnitySendMessage prints what the game object
 * would receive.
 */
public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage " + gameObject + " " + method + " " + message);
	}
}
