/*
 * Stand-in for the Unity engine's player class, which no registry serves. It holds the engine's
 * current activity and records each message sent to a game object, so that a host or a test can
 * wait for it and read it.
 */
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** One message to a game object. */
    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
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

    private static final List<Message> messages = new ArrayList<Message>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (messages) {
            // Unity delivers this to the game object; this stub only queues it.
            messages.add(new Message(gameObject, method, message));
        }
    }

    /** Removes and returns the messages received so far, oldest first. */
    public static List<Message> takeMessages() {
        synchronized (messages) {
            List<Message> taken = new ArrayList<Message>(messages);
            messages.clear();
            return taken;
        }
    }
}
