/*
 * Uploads a raw byte buffer as a texture and draws it into a cropped, optionally mirrored
 * rectangle of the screen. setSize and setData supply the pixel size, bytes and format, and
 * setData takes effect only after initialization. updateLayout calls init the first time; after
 * that it re-uploads the data through TextureLoader.loadDataTexture, passing the current textureId
 * back in, and draws using the rectangle from getVertexBuffer.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.filter.TextureLoader;
import com.ralviria.recordlib.service.streamer.preview.GLUtil;
import com.ralviria.recordlib.service.streamer.preview.VertexBufferConfig;

import java.nio.FloatBuffer;

public class ByteArrayFilter extends KSYImageFilter {

	/**
	 * -1 means no texture yet; drawing is skipped until loadDataTexture returns a real id.
	 */
	public int textureId = -1;

	public int width;
	public int height;

	private byte[] data;
	private int format;

	private float cropX;
	private float cropY;
	private float cropWidth;
	private float cropHeight;
	private boolean flipped;

	private ByteArrayFilter(String vertext, String frag) {
		super(vertext, frag);
	}

	/**
	 * cropX and cropY place the rectangle's top-left corner, and cropWidth and cropHeight give its
	 * size, all as fractions of the screen measured from the left and top edges.
	 */
	public ByteArrayFilter(boolean flipped, float cropX, float cropY,
			float cropWidth, float cropHeight) { 
		this(vertext,frag);
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		this.flipped = flipped;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void onInitialized() {
		 
		textureId = -1;
	}

	public void drawTexture(int texture2d0) {
		if (texture2d0 == -1) {
			return;
		}

		GLUtil.checkGlError("draw start");

		GLES20.glUseProgram(mGLProgId);
		GLUtil.checkGlError("glUseProgram");

		prepareDraw();

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture2d0);

		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false, mvpMatrix, 0);
		GLUtil.checkGlError("glUniformMatrix4fv");

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLUtil.checkGlError("glEnableVertexAttribArray");

		GLES20.glVertexAttribPointer(positionLocation,
				VertexBufferConfig.getCoordsPerVertex(), GLES20.GL_FLOAT,
				false, VertexBufferConfig.getVertexStride(),
				getVertexBuffer());

		GLUtil.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(textureCoordLocation);
		GLUtil.checkGlError("glEnableVertexAttribArray");

		GLES20.glVertexAttribPointer(textureCoordLocation,
				2, GLES20.GL_FLOAT, false, 2 * 4,
				VertexBufferConfig.textureCoordBuffer);
		GLUtil.checkGlError("glVertexAttribPointer");

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, firstVertex,
				VertexBufferConfig.getVertexCount());

		GLUtil.checkGlError("glDrawArrays");

		GLES20.glDisableVertexAttribArray(positionLocation);
		GLES20.glDisableVertexAttribArray(textureCoordLocation);

		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
	}

	public void updateLayout() {
		if (mIsInitialized) {

			// The data reference is not cleared after upload, so the same bytes are uploaded again
			// on every call until setData replaces them.
			if (data != null) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				textureId = TextureLoader.loadDataTexture(data, width, height,
						format, textureId);
			}

			if (textureId != -1) {
				drawTexture(textureId);
			}
		} else {
			init();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
		textureId = -1;
	} 

	@Override
	protected FloatBuffer getVertexBuffer() {
		// Passing 1 - cropX and 1 - cropY turns the left and top fractions into clip space.
		// Example: crop 0.5, 0.25, 0.5, 0.5 gives x 0, y 0.5, width 1 and height 1, so the quad
		// spans x 0..1 and y 0.5..-0.5.
		return buildCropVertices(flipped, 1 - cropX, 1 - cropY, cropWidth,
				cropHeight);
	}

	private static FloatBuffer buildCropVertices(boolean flipped, float cropX,
			float cropY, float cropWidth, float cropHeight) {
		float x = -cropX * 2 + 1;
		float y = cropY * 2 - 1;
		float width = cropWidth * 2;
		float height = cropHeight * 2;
		// Flipping swaps the left and right x values of each row, which mirrors the image
		// horizontally; unflipped, the order is top-left, top-right, bottom-left, bottom-right.
		if (flipped) {
			return GLUtil.createFloatBuffer(new float[] { x + width, y, x,
					y, x + width, y - height, x, y - height });
		} else {
			return GLUtil.createFloatBuffer(new float[] { x, y, x + width,
					y, x, y - height, x + width, y - height });
		}
	}

	private final static String vertext =
	"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"void main() {\n" +
			"    gl_Position =  aPosition;\n" +
			"    vTextureCoord = aTextureCoord.xy;\n" +
			"}\n";

	private final static String frag =
	"#extension GL_OES_EGL_image_external : require\n" +
			"precision highp float;\n" +
			"uniform sampler2D sTexture;\n" +
			"varying vec2 vTextureCoord;\n" +
			" \n" +
			" void main()\n" +
			" {\n" +
			" gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			" }";

	/**
	 * Calls made before initialization are dropped. The array is stored by reference, so later
	 * writes to it are picked up by the next upload.
	 */
	public void setData(byte[] data, int format) {
		if (mIsInitialized) {
			this.data = data;
			this.format = format;
		}
	}
}
