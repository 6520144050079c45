/*
 * Static helpers write info, severe and warning messages to the shared "Minecraft" logger, each
 * prefixed with "[Redeem]" so the plugin's lines are easy to pick out.
 */
package com.zalnebex.mc.Redeem;

import java.util.logging.Logger;

public class MessageHandler {

    public static Logger l = Logger.getLogger("Minecraft");

    public static void showInfo(String message){
        l.info("[Redeem] " + message);
    }

    public static void showError(String message){
        l.severe("[Redeem] " + message);
    }

    public static void showWarning(String message){
        l.warning("[Redeem] " + message);
    }

}
