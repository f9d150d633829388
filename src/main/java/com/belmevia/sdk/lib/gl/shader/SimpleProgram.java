/*
 * Program for plain textured drawing: besides the inherited attributes it looks up the u_texture
 * uniform and logs all four locations.
 */
package com.belmevia.sdk.lib.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.belmevia.lib.androidlog.Ln;

public final class SimpleProgram extends AttributedProgram{
	/**
	 * Set by initUniforms during the superclass constructor, so it must keep no initializer; -1 if
	 * the uniform is inactive.
	 */
	private int textureLocation;
	


    public SimpleProgram(Context context, int vertexResouce, int fragmentResource ) {
    	super(context, vertexResouce, fragmentResource, "a_position", "a_texCoord");
    }

	@Override
	protected final void initUniforms() {
        textureLocation = GLES20.glGetUniformLocation(getProgramId(), "u_texture");
        
        Ln.d("fc_video", "SimpleProgram.initUniforms() - %d / %d / %d / %d", getProgramId(), getPositionLocation(), getTexCoordLocation(), textureLocation);

	}

	public final int getTextureLocation() {
		return textureLocation;
	}
}
