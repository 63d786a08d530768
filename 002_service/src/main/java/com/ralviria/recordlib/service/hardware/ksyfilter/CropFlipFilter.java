/*
 * Draws an external OES texture into a cropped, optionally mirrored rectangle of clip space. The
 * base class does the drawing, and this class only overrides getVertexBuffer. That method rebuilds
 * the quad from the crop fractions and the current flipped flag each time it is called. The vertex
 * shader applies both uMVPMatrix and uTexMatrix.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import com.ralviria.recordlib.service.streamer.preview.GLUtil;

import java.nio.FloatBuffer;

public class CropFlipFilter extends KSYImageFilter {
	private float cropX;
	private float cropY;
	private float cropWidth;
	private float cropHeight;
	private boolean flipped;

	private CropFlipFilter(String vertext, String frag) {
		super(vertext, frag);
	}

	private CropFlipFilter(String frag) {
		this(vertext, frag);
	}

	/**
	 * cropX and cropY are the top-left corner as fractions of the screen from the left and top,
	 * and cropWidth and cropHeight are the size; getVertexBuffer converts them to clip space.
	 */
	public CropFlipFilter(boolean flipped, float cropX, float cropY,
			float cropWidth, float cropHeight) {
		this(frag);
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		this.flipped = flipped;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * getVertexBuffer reads this flag each time it builds the quad, so the change applies to the
	 * next buffer it builds.
	 */
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	@Override
	protected FloatBuffer getVertexBuffer() {
		return buildCropVertices(flipped, 1 - cropX, 1 - cropY, cropWidth,
				cropHeight);
	}

	private static FloatBuffer buildCropVertices(boolean flipped, float cropX,
			float cropY, float cropWidth, float cropHeight) {
		float x = -cropX * 2 + 1;
		float y = cropY * 2 - 1;
		float width = cropWidth * 2;
		float height = cropHeight * 2;
		// Rows run bottom then top, the reverse of ByteArrayFilter's order, so the texture is
		// vertically inverted relative to it; flipping swaps left and right x.
		if (flipped) { 
			return GLUtil.createFloatBuffer(new float[] { x + width, y - height, x,
					y - height, x + width, y, x, y });
		} else { 
			return GLUtil.createFloatBuffer(new float[] { x, y - height, x + width,
					y - height, x, y, x + width, y });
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
			"    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
			"}";

	/**
	 * Samples through samplerExternalOES, so the bound input must be an external texture, such as
	 * a camera frame.
	 */
	private final static String frag = "#extension GL_OES_EGL_image_external : require\n"
			+ "precision highp float;\n"
			+ "uniform samplerExternalOES sTexture;\n"
			+ "varying vec2 vTextureCoord;\n"
			+ " \n"
			+ " void main()\n"
			+ " {\n"
			+ " gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
			+ " }";
}
