/*
 * Declares the mod's common entry point, whose initialization hook is empty.
 */
package valdarel.vlastconnect;

import net.fabricmc.api.ModInitializer;

public class Vlastconnect implements ModInitializer {
	@Override
	public void onInitialize() {}
}
