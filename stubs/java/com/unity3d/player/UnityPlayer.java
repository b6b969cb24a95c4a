/*
 * Stand-in for the Unity engine's player class (not Unity): only the two members LanvotecAdapter reaches
 * by reflection. A test sets currentActivity to the Activity that plays the Unity activity; every
 * UnitySendMessage call is recorded in SENT, in order, for the test to read.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	/** One UnitySendMessage call: the receiving game object, its method, and the message text. */
	public static final class Sent {
		public final String gameObject;
		public final String method;
		public final String message;

		Sent(String gameObject, String method, String message) {
			this.gameObject = gameObject;
			this.method = method;
			this.message = message;
		}

		@Override
		public String toString() {
			return gameObject + "." + method + "(" + message + ")";
		}
	}

	public static Activity currentActivity;

	/** Every message sent, oldest first; the adapter may send from any thread. */
	public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		SENT.add(new Sent(gameObject, method, message));
	}
}
