/* Stand-in for the VoIP SDK's TextureHandles, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.opengl.es.renderer;

public class TextureHandles {
	public int y;
	public int u;
	public int v;
}
