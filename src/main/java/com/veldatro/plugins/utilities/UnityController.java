/*
 * A single static call that hands a string to a Unity script; callers choose the object, the
 * method and the message format.
 */
package com.veldatro.plugins.utilities;

import com.unity3d.player.UnityPlayer;

/**
 * Sends results back to Unity: the named method of the named game object receives the message.
 */
public class UnityController {

    public static void sendMessageToUnity(String gameObject, String method, String message) {
        UnityPlayer.UnitySendMessage(gameObject, method, message);
    }
}
