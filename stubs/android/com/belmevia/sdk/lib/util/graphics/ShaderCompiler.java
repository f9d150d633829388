/* Stand-in for the VoIP SDK's ShaderCompiler, which no registry serves: only the members this project calls. */
package com.belmevia.sdk.lib.util.graphics;

public final class ShaderCompiler {

	/**
	 * The video renderer is not part of this build: no shader is compiled, and 0 means failure.
	 */
	public static int loadShader(int type, String code) {
		return 0;
	}
}
