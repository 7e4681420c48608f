package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Unity's player (not rebuilt here): the host sets currentActivity, and every
 * UnitySendMessage is printed and kept in order for the example and the tests to read.
 */
public class UnityPlayer {
	public static Activity currentActivity;
	public static final List<String> messages = new ArrayList<String>();

	public static void UnitySendMessage(String object, String method, String message) {
		String line = object + "." + method + "(" + message + ")";
		System.out.println("UnitySendMessage " + line);
		synchronized (messages) {
			messages.add(line);
		}
	}
}
