/*
 * Uploads a raw byte buffer as a texture and letterboxes it across the display. The fixed
 * full-screen quad is built once in onInitialized. Each updateLayout re-uploads the data, derives
 * the bg uniforms from CameraSharedData's display size and the setSize dimensions, and draws. The
 * fragment shader samples only inside the resulting box and outputs transparent black elsewhere,
 * while the vertex shader applies uMVPMatrix.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.filter.TextureLoader;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.GLUtil;
import com.ralviria.recordlib.service.streamer.preview.VertexBufferConfig;

import java.nio.FloatBuffer;

public class ByteArrayOverlayFilter extends KSYImageFilter {

	public int bgScaleLocation;
	public int bgLeftTopLocation;
	public int bgRightBtmLocation;
	public int width;
	public int height;

	/**
	 * -1 means no texture; updateLayout draws only once loadDataTexture has returned a real id.
	 */
	public int textureId = -1;
	private byte[] data;

	private int format;

	/**
	 * Created once in onInitialized and reused by every draw, because this quad never changes.
	 */
	private FloatBuffer vertexBuffer;

	/**
	 * onInitialized and updateLayout still look up and set bgScale, bgLeftTop and bgRightBtm, so a
	 * replacement fragment shader that declares them receives the same letterbox values.
	 */
	public ByteArrayOverlayFilter(String vert, String frag) {
		super(vert, frag);
	}

	public ByteArrayOverlayFilter() {
		super(vertext, frag);
	}

	/**
	 * These dimensions divide the display size in updateLayout, so a 0 yields infinite or NaN
	 * uniform values.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public void onInitialized() {
		bgScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "bgScale");
		bgLeftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "bgLeftTop");
		bgRightBtmLocation = GLES20
				.glGetUniformLocation(mGLProgId, "bgRightBtm");
		textureId = -1;

		vertexBuffer = GLUtil.createFloatBuffer(VertexBufferConfig.vertexCoords);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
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
				false, VertexBufferConfig.getVertexStride(), vertexBuffer);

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

			// Re-uploads on every call while data is non-null, reusing the current textureId.
			if (data != null) {
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				textureId = TextureLoader.loadDataTexture(data, width, height,
						format, textureId);
			}

			int w = CameraSharedData.displayWidth;
			int h = CameraSharedData.displayHeight;

			// Fits the width first; a positive y means vertical space remains, so the image is
			// centred vertically. Otherwise it fits the height and centres horizontally. Example:
			// display 1920x1080 and data 640x480 give h2 1440 and y -180, so the else branch sets
			// w2 1440 and x 240, giving scale {0.75, 1}, leftTop {0.125, 0} and rightBtm {0.875,
			// 1}.
			float ratioH = 1.0f * w / width;
			float h2 = ratioH * height;
			float y = (h - h2) / 2;
			if (y > 0) {
				float[] scale = { 1, h2 / h };
				setFloatVec2(bgScaleLocation, scale);
				float[] leftTop = { 0, y / h };
				setFloatVec2(bgLeftTopLocation, leftTop);
				float[] rightButtom = { 1, y / h + h2 / h };
				setFloatVec2(bgRightBtmLocation, rightButtom);
			} else {
				float ratioW = 1.0f * h / height;
				float w2 = ratioW * width;
				float x = (w - w2) / 2;
				float[] scale = { w2 / w, 1 };
				setFloatVec2(bgScaleLocation, scale);
				float[] leftTop = { x / w, 0 };
				setFloatVec2(bgLeftTopLocation, leftTop);
				float[] rightButtom = { x / w + w2 / w, 1 };
				setFloatVec2(bgRightBtmLocation, rightButtom);
			}

			// The uniforms are already set at this point even when no texture exists and nothing
			// is drawn.
			if (textureId != -1) {
				drawTexture(textureId);
			}
		} else {
			init();
		}
	}

	private final static String vertext =
	"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uTexMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			" \n" +
			"varying vec2 vTextureCoord;\n" +
			" \n" +
			"void main()\n" +
			"{\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"    vTextureCoord = aTextureCoord.xy;\n" +
			"}";

	/**
	 * Maps the bg box onto the whole texture with (coord - bgLeftTop) / bgScale, using strict
	 * bounds, and outputs transparent black outside the box.
	 */
	private final static String frag =
	"#extension GL_OES_EGL_image_external : require\n" +
			"precision highp float;\n" +
			"uniform highp vec2 bgScale;\n" +
			"uniform highp vec2 bgLeftTop;\n" +
			"uniform highp vec2 bgRightBtm;\n" +
			"\n" +
			"uniform sampler2D sTexture;\n" +
			"varying vec2 vTextureCoord;\n" +
			" \n" +
			" void main()\n" +
			" {\n" +
			"highp vec2 bgCoor = (vTextureCoord-bgLeftTop) / bgScale;\n" +
			"bvec2 bglt = greaterThan(vTextureCoord, bgLeftTop);\n" +
			"bvec2 bgrb = lessThan(vTextureCoord, bgRightBtm);\n" +
				"if(bglt.x && bglt.y && bgrb.x && bgrb.y) {\n" +
				"gl_FragColor = texture2D(sTexture, bgCoor);\n" +
			"}\n" +
			"else {\n" +
			"gl_FragColor =vec4(0.0, 0.0, 0.0,0.0 );\n" +
			"}\n" +
			"}";

	/**
	 * Dropped before initialization; the array is kept by reference and uploaded on each later
	 * updateLayout.
	 */
	public void setData(byte[] data, int format) {
		if (mIsInitialized) {
			this.data = data;
			this.format = format;
		}
	}
}
