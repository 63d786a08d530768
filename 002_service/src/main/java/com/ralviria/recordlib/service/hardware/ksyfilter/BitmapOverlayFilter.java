/*
 * Draws a bitmap as a textured quad over the preview, either letterboxed inside the display or
 * scaled to cover it. updateLayout is the entry point: before initialization it only calls init(),
 * and after that it sizes the image from CameraSharedData's display size and the bitmap size,
 * uploads the bitmap once, and calls drawTexture. In letterbox mode the frag shader maps screen
 * coordinates into the bitmap through the bgScale, bgLeftTop and bgRightBtm uniforms. In fill mode
 * frag2 samples directly, and a quad enlarged by texScaleX and texScaleY does the scaling.
 * onDestroy deletes the texture and resets its id.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.ralviria.recordlib.service.hardware.filter.TextureLoader;
import com.ralviria.recordlib.service.streamer.camera.CameraSharedData;
import com.ralviria.recordlib.service.streamer.preview.GLUtil;
import com.ralviria.recordlib.service.streamer.preview.VertexBufferConfig;

import java.nio.FloatBuffer;

/**
 * overlay bitmap on preview
 */
public class BitmapOverlayFilter extends KSYImageFilter {

	public static boolean enabled = true;

	public int bitmapWidth;
	public int bitmapHeight;
	public int bgScaleLocation;
	public int bgLeftTopLocation;
	public int bgRightBtmLocation;
	/**
	 * Holds -1 while no texture exists; updateLayout uploads the bitmap only while it is -1, so
	 * the upload happens once per initialization.
	 */
	public int bitmapTextureId = -1;
	private Bitmap bitmap;
 
	private boolean fillScreen;

	/**
	 * Half extents of the fill-mode quad in clip space, written by updateLayout and read by
	 * drawTexture; 1 reaches the screen edge, and a larger value pushes the quad past it so that
	 * axis is cropped.
	 */
	private float texScaleX;
	private float texScaleY;

	public BitmapOverlayFilter(Bitmap bitmap) {
		super(vertext, frag);
		this.bitmap = bitmap;
		this.fillScreen = false;
	}
 
	/**
	 * With fillScreen the plain frag2 shader is used. Scaling then comes from enlarging the quad
	 * in buildVertexBuffer, not from the bg uniforms. Without it, this is the letterbox mode above.
	 */
	public BitmapOverlayFilter(Bitmap bitmap, boolean fillScreen) {
		super(vertext, fillScreen ? frag2 : frag);
		this.bitmap = bitmap;
		this.fillScreen = fillScreen;
	}

	@Override
	public void onInitialized() {
		bgScaleLocation = GLES20.glGetUniformLocation(mGLProgId, "bgScale");
		bgLeftTopLocation = GLES20.glGetUniformLocation(mGLProgId, "bgLeftTop");
		bgRightBtmLocation = GLES20
				.glGetUniformLocation(mGLProgId, "bgRightBtm");
		// Resetting here makes the next updateLayout upload the bitmap again into the freshly
		// initialized program.
		bitmapTextureId = -1;
		// The size is captured only here; with a null or recycled bitmap it stays 0, and
		// updateLayout then returns before uploading or drawing.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GLES20.glDeleteTextures(1, new int[] { bitmapTextureId }, 0);
		bitmapTextureId = -1;
	}
	 
	/**
	 * Binds the given texture on unit 0, feeds positions and the shared texture coordinates, and
	 * draws one triangle strip; -1 draws nothing.
	 */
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

		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false,
				mvpMatrix, 0);
		GLUtil.checkGlError("glUniformMatrix4fv");

		GLES20.glEnableVertexAttribArray(positionLocation);
		GLUtil.checkGlError("glEnableVertexAttribArray");

		// Fill mode builds a new enlarged quad from the current scales on every draw, while
		// letterbox mode uses the plain full-screen quad and leaves the cropping to the shader.
		if (fillScreen) {
			GLES20.glVertexAttribPointer(positionLocation,
					VertexBufferConfig.getCoordsPerVertex(), GLES20.GL_FLOAT,
					false, VertexBufferConfig.getVertexStride(),
					buildVertexBuffer(texScaleX, texScaleY));
		} else {
			GLES20.glVertexAttribPointer(positionLocation,
					VertexBufferConfig.getCoordsPerVertex(), GLES20.GL_FLOAT,
					false, VertexBufferConfig.getVertexStride(),
					GLUtil.createFloatBuffer(VertexBufferConfig.vertexCoords));
		}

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
			int width = CameraSharedData.displayWidth;
			int height = CameraSharedData.displayHeight;
			if(fillScreen){

				// Covers the display: the larger ratio fits one axis exactly and the other axis
				// overflows. Example: display 1080x1920 and bitmap 1000x1000 give ratioW 1.08 and
				// ratioH 1.92, so texScaleX = 1.92*1000/1080 ≈ 1.78 and texScaleY = 1, which crops
				// the sides.
				float ratioW = width/(float)bitmapWidth;
				float ratioH = height/(float)bitmapHeight;
				if(ratioW>ratioH){
					texScaleX = 1;
					texScaleY = ratioW*bitmapHeight/height;
				}else{
					texScaleX = ratioH*bitmapWidth/width;
					texScaleY = 1;
				}
			}else{
				// Fits the width first; if that leaves room vertically, the image is centred
				// vertically. Example: display 1080x1920 and bitmap 1080x720 give h 720 and y 600,
				// so scale {1, 0.375}, leftTop {0, 0.3125} and rightBtm {1, 0.6875}. Otherwise it
				// fits the height and centres horizontally.
				float ratioH = 1.0f * width / bitmapWidth;
				float h = ratioH * bitmapHeight;
				float y = (height - h) / 2;
				if (y > 0) {
					float[] scale = { 1, h / height };
					setFloatVec2(bgScaleLocation, scale);
					float[] leftTop = { 0, y / height };
					setFloatVec2(bgLeftTopLocation, leftTop);
					float[] rightButtom = { 1, y / height + h / height };
					setFloatVec2(bgRightBtmLocation, rightButtom);
				} else {
					float ratioV = 1.0f * height / bitmapHeight;
					float w = ratioV * bitmapWidth;
					float x = (width - w) / 2;
					float[] scale = { w / width, 1 };
					setFloatVec2(bgScaleLocation, scale);
					float[] leftTop = { x / width, 0 };
					setFloatVec2(bgLeftTopLocation, leftTop);
					float[] rightButtom = { x / width + w / width, 1 };
					setFloatVec2(bgRightBtmLocation, rightButtom);
				}
			}
			// The uniforms are set before this check, so a missing or recycled bitmap still
			// updates them but returns without drawing.
			if (bitmapTextureId == -1) {
				if (bitmap == null || bitmap.isRecycled())
					return;
				GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
				bitmapTextureId = TextureLoader.loadBitmapTexture(bitmap,
						-1, false);
			}
			if (bitmapTextureId != -1) {
				drawTexture(bitmapTextureId);
			}
		} else {
			// Only initializes; nothing is drawn on this call.
			init();
		}
	}

	protected FloatBuffer buildVertexBuffer(float scaleX, float scaleY) {
		 
		// Vertices run top-left, top-right, bottom-left, bottom-right, which is the order the
		// triangle strip needs to form a rectangle centred on the origin.
		return GLUtil.createFloatBuffer(new float[] {-scaleX, scaleY, scaleX,
				scaleY, -scaleX, -scaleY, scaleX, -scaleY});
	}

	/**
	 * Positions pass through unchanged, so the mvpMatrix uploaded in drawTexture has no effect
	 * with this shader.
	 */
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
			"    gl_Position = aPosition;\n" +
			"    vTextureCoord = aTextureCoord.xy;\n" +
			"}";

	/**
	 * Inside the bg box, (coord - bgLeftTop) / bgScale stretches that box to the whole bitmap;
	 * outside it the output is transparent black. With the example above, y 0.5 maps to (0.5 -
	 * 0.3125) / 0.375 = 0.5.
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
	 * Samples the bitmap at the incoming coordinate; the bg uniforms are declared but not read.
	 */
	private final static String frag2 =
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
			"gl_FragColor = texture2D(sTexture, vTextureCoord);\n" +
			"}";   
}
