/*
 * Builds on the program the superclass compiles and links. It looks up a position attribute and a
 * texture-coordinate attribute, by default a_position and a_texCoord, then calls initUniforms so
 * each subclass can fetch its own uniform locations once the program id is known.
 */
package com.belmevia.sdk.lib.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

public abstract class AttributedProgram extends ShaderProgram {
    private final int positionLocation;
    private final int texCoordLocation;
    
    public AttributedProgram(Context context, int vertexResource, int fragmentResource) {
    	this(context,  vertexResource,  fragmentResource, "a_position", "a_texCoord");
    }
    public AttributedProgram(Context context, int vertexResource, int fragmentResource, 
    		String positionAttr, String coordAttr  ) {
		super(context, vertexResource, fragmentResource);
        final int programId = getProgramId();
        // glGetAttribLocation gives -1 when the name is not an active attribute of the linked
        // program.
        positionLocation = GLES20.glGetAttribLocation(programId, positionAttr);
        texCoordLocation = GLES20.glGetAttribLocation(programId, coordAttr);
        
        initUniforms();
	}
	public final int getPositionLocation() {
		return positionLocation;
	}
	public final int getTexCoordLocation() {
		return texCoordLocation;
	}
	public final void enableAttributes() {
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
	}
	
	/**
	 * Runs inside this constructor, before subclass field initializers, so fields it sets must
	 * have no initializers of their own.
	 */
	protected abstract void initUniforms();

}
