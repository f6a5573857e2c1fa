package unnamed;

/**
 * The portal the "more games" entry opens. MainMIDlet sets the address right after init.
 */
public final class PortalConfig {
	public static String portalUrl = "";

	public static void init() {
		portalUrl = "";
	}
}
