/*
 * Runnable that opens PortalConfig.portalUrl through the MIDlet's platformRequest and ignores any
 * exception.
 */
package app.pet;

import unnamed.PortalConfig;

final class UrlLauncher implements Runnable
{
    UrlLauncher(final GameUtil gameUtil) {
    }
    
    public final void run() {
        try {
            MainMIDlet.instance.platformRequest(PortalConfig.portalUrl);
        }
        catch (Exception ex) {}
    }
}
