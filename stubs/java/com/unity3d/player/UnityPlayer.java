package com.unity3d.player;

/**
 * Stand-in for the Unity engine's UnityPlayer (the engine is not rebuilt here): only
 * UnitySendMessage, which prints each message so that a run shows what Unity would receive.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("Unity <- " + gameObject + "." + method + ": " + message);
    }
}
