/*
 * Compiles a vertex shader and a fragment shader read from raw resources, links them into one GL
 * program and keeps its id, with 0 meaning a step failed. On each failure path it deletes the GL
 * objects made so far. It needs a current GL context on the calling thread.
 */
package com.belmevia.sdk.lib.gl.shader;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import com.belmevia.sdk.lib.util.NetworkUtil.ResourceReader;
import com.belmevia.sdk.lib.util.graphics.ShaderCompiler;

public class ShaderProgram {
	private final int programId;
	
	public ShaderProgram(Context context, int vertexResource, int fragmentResource) {
	        int programId = 0;

	        final String vertexCode = 
	        		ResourceReader.readRawResource(context, vertexResource);
	        final String fragmentCode = 
	        		ResourceReader.readRawResource(context, fragmentResource);
	        
	        int [] linked = new int [1];
	        
	        final int vertexShader = ShaderCompiler.loadShader(GLES20.GL_VERTEX_SHADER, vertexCode);
	        // A 0 from loadShader marks a compile failure; the fragment shader is then never
	        // compiled and the id stays 0.
	        if (vertexShader != 0) 
	        {
		        final int fragmentShader = ShaderCompiler.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentCode);
		        if ( fragmentShader == 0 )
		        {
		           GLES20.glDeleteShader(vertexShader);
		        }
		        else
		        {
			        // Create the program object
			        programId = GLES20.glCreateProgram();
			        
			        if (programId != 0) {
				        GLES20.glAttachShader(programId, vertexShader);
				        GLES20.glAttachShader(programId, fragmentShader);

				        // Link the program
				        GLES20.glLinkProgram(programId);

				        // Check the link status
				        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linked, 0);

				        // On a failed link the info log is written before the program and shaders
				        // are deleted. On success the shaders are deleted too, which only flags
				        // them, since they stay attached to the program.
				        if (linked[0] == 0) 
				        {
				           Log.e("ESShader", "Error linking program:");
				           Log.e("ESShader", GLES20.glGetProgramInfoLog(programId));      
				           GLES20.glDeleteProgram(programId);
				           GLES20.glDeleteShader(vertexShader);
				           GLES20.glDeleteShader(fragmentShader);
				           programId = 0;
				        } else {
							// Free up no longer needed shader resources
							GLES20.glDeleteShader(vertexShader);
							GLES20.glDeleteShader(fragmentShader);
				        }
			        } else {
				        GLES20.glDeleteShader(vertexShader);
				        GLES20.glDeleteShader(fragmentShader);
			        }
		        }
	        }
	        
	        this.programId = programId;
	    }
	
	public final int getProgramId() {
		return programId;
	}


	public final void useProgram() {
		// After a failed build this binds id 0, which leaves no program in use.
		GLES20.glUseProgram(programId);
	}


}
