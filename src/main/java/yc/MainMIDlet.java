/*
 * MIDlet entry point that sets the portal URL in PortalConfig, marks the shared GameUtil canvas
 * initialized and shows it; lifecycle callbacks forward show or hide notifications to the canvas
 * depending on GameUtil.state.
 */
package yc;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.pet.GameUtil;
import unnamed.PortalConfig;

public class MainMIDlet extends MIDlet {
	public static MainMIDlet instance;

	private static GameUtil canvas = new GameUtil();

	public static boolean urlSet;

	public MainMIDlet() {
		if (canvas == null) {
			canvas = new GameUtil();
		}

		instance = this;
		PortalConfig.init();
		String url = "http://wap.portal.example";

		PortalConfig.portalUrl = url;
		urlSet = url.length() == 0 ? false : true;
		urlSet = true;
		canvas.initialized = true;
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void startApp() {
		// Resumes only when state is 102, while pauseApp hides only in other states.
		if (canvas != null && GameUtil.state == 102) {
			canvas.showNotify();
		}
	}

	public void pauseApp() {
		if (canvas != null && GameUtil.state != 102) {
			canvas.hideNotify();
		}
	}

	public void destroyApp(boolean unconditional) {
	}

	/**
	 * Requires a live instance, which it clears after notifying the platform.
	 */
	public static void destroy() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
