/*
 * Program for YUV video drawing that keeps the uniform locations of the three planes videoTex_y,
 * videoTex_u and videoTex_v in one TextureHandles object.
 */
package com.belmevia.sdk.lib.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

import com.belmevia.sdk.lib.opengl.es.renderer.TextureHandles;

public final class YuvProgram extends AttributedProgram{

	TextureHandles textures;
	
	public YuvProgram(Context context, int vertexResouce, int fragmentResource ) {
		super(context, vertexResouce, fragmentResource);
	}

	@Override
	protected final void initUniforms() {
        final int programObject = getProgramId();
        
        // initUniforms runs inside the superclass constructor, before this class's field
        // initializers, so the object has to be created here.
        if(textures == null) {
        	textures = new TextureHandles();
        }
        
        textures.y = GLES20.glGetUniformLocation(programObject, "videoTex_y");
		textures.u = GLES20.glGetUniformLocation(programObject, "videoTex_u");
		textures.v = GLES20.glGetUniformLocation(programObject, "videoTex_v");
	}

	public final TextureHandles getTextures() {
		return textures;
	}
}
