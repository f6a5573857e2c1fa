/*
 * Entry point of the program. The constructor creates the shared GameUtil canvas if needed, stores
 * itself in instance, sets up PortalConfig and its portalUrl, marks ready and shows the canvas.
 * startApp and pauseApp pass resume and pause to the canvas through showNotify and hideNotify,
 * keyed on GameUtil.state. quit ends the MIDlet and clears instance, which ShopMenu and
 * UrlLauncher read.
 */
package app.pet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.PortalConfig;

public class MainMIDlet extends MIDlet {
    public static MainMIDlet instance;
    public static boolean ready;
    private static GameUtil gameCanvas = new GameUtil();

    public MainMIDlet() {
        if (gameCanvas == null) {
            gameCanvas = new GameUtil();
        }
        MainMIDlet.instance = this;
        PortalConfig.init();
        PortalConfig.portalUrl = "http://3g.gameportal.example";
        if (PortalConfig.portalUrl.length() == 0) {
            MainMIDlet.ready = false;
        }
        else {
            MainMIDlet.ready = true;
        }
        MainMIDlet.ready = true;
        gameCanvas.initialized = true;
        Display.getDisplay(this).setCurrent(gameCanvas);
    }
    
    public void startApp() {
        if (gameCanvas != null) {
            // Only a paused scene is resumed here.
            if (GameUtil.state == GameUtil.SCENE_PAUSED) {
                gameCanvas.showNotify();
            }
        }
    }
    
    public void pauseApp() {
        if (gameCanvas != null) {
            if (GameUtil.state != GameUtil.SCENE_PAUSED) {
                gameCanvas.hideNotify();
            }
        }
    }
    
    public void destroyApp(final boolean unconditional) {
    }
    
    /**
     * After this, instance is null, so nothing may call Purchase.confirm or UrlLauncher through
     * it.
     */
    public static void quit() {
        MainMIDlet.instance.destroyApp(true);
        MainMIDlet.instance.notifyDestroyed();
        MainMIDlet.instance = null;
    }
}
