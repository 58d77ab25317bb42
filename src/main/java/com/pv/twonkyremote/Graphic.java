package com.pv.twonkyremote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Sizes and rectangles of the player's art, and the bitmaps drawn from album art: the art with
 * its reflection for the player's carousel, and rounded corners for the recents carousel.
 */
public class Graphic {

	public static class PVSize {
		public int width;
		public int height;

		public PVSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public static class PVRect {
		public int left;
		public int top;
		public int width;
		public int height;

		public PVRect(int left, int top, int width, int height) {
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Which part of the art is drawn: all of it (the centre of the carousel), or only its right
	 * half (the item on the left side) or its left half (the item on the right side).
	 */
	public enum DrawReflecter { CROP_FULL, CROP_LEFT, CROP_RIGHT }

	/** The reflection is this part of the art's height. */
	private static final float REFLECTION_RATIO = 0.3f;
	/** Gap between the art and its reflection. */
	private static final int REFLECTION_GAP = 2;
	private static final float CORNER_RADIUS = 6;

	/**
	 * Scales the art to inW x inH (the centre) or, cropped, to the side size outW x outH, draws
	 * its reflection below it and adds the result to the holder.
	 */
	public static void DrawReflect(Context context, Bitmap art, int inW, int inH, int outW, int outH,
			DrawReflecter crop, LinearLayout holder) {
		if (art == null || holder == null) {
			return;
		}
		int w = (crop == DrawReflecter.CROP_FULL ? inW : outW);
		int h = (crop == DrawReflecter.CROP_FULL ? inH : outH);
		if (w <= 0 || h <= 0) {
			w = art.getWidth();
			h = art.getHeight();
		}
		Bitmap scaled = Bitmap.createScaledBitmap(art, w, h, true);
		Bitmap face = scaled;
		if (crop == DrawReflecter.CROP_LEFT) {
			face = Bitmap.createBitmap(scaled, w / 2, 0, w - w / 2, h);
		} else if (crop == DrawReflecter.CROP_RIGHT) {
			face = Bitmap.createBitmap(scaled, 0, 0, w / 2, h);
		}

		ImageView view = new ImageView(context);
		view.setImageBitmap(createReflection(face));
		holder.addView(view);
	}

	/** The bitmap with its mirrored, fading lower part drawn below it. */
	private static Bitmap createReflection(Bitmap face) {
		int width = face.getWidth();
		int height = face.getHeight();
		int reflectionHeight = Math.max(1, (int) (height * REFLECTION_RATIO));

		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap reflection = Bitmap.createBitmap(face, 0, height - reflectionHeight, width, reflectionHeight, flip, false);

		Bitmap result = Bitmap.createBitmap(width, height + REFLECTION_GAP + reflectionHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(face, 0, 0, null);
		canvas.drawBitmap(reflection, 0, height + REFLECTION_GAP, null);

		Paint fade = new Paint();
		fade.setShader(new LinearGradient(0, height + REFLECTION_GAP, 0, result.getHeight(),
				0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
		fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height + REFLECTION_GAP, width, result.getHeight(), fade);
		return result;
	}

	/** The bitmap with its corners rounded off (transparent outside the rounded rectangle). */
	public static Bitmap GetRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(TwonkyRemoteApplication.getInstance().getResources().getColor(R.color.rounded_corner_bitmap));
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(new RectF(rect), CORNER_RADIUS, CORNER_RADIUS, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
