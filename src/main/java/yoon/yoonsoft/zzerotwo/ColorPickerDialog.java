package yoon.yoonsoft.zzerotwo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * A dialog showing a field of colours: hue across, and down from white through the pure hue to
 * black. A ring marks where the colour it starts from lies. A touch on the field picks the colour
 * under it, reports it and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private OnColorChangedListener mListener;
	private String mTitle;
	private int mInitialColor;

	public ColorPickerDialog(Context context, int initialColor, String title,
			OnColorChangedListener listener) {
		super(context);
		mListener = listener;
		mTitle = title;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(mTitle);
		setContentView(new ColorFieldView(getContext()));
	}

	/**
	 * The colour at a point of a field of the given size, the same one the field draws there.
	 */
	private static int colorAt(float x, float y, int width, int height) {
		float fx = Math.max(0f, Math.min(1f, x / Math.max(1, width)));
		float fy = Math.max(0f, Math.min(1f, y / Math.max(1, height)));
		float hue = Math.min(fx * 360f, 359.99f);
		float sat;
		float val;
		if (fy < 0.5f) {
			// upper half: from white to the pure hue
			sat = fy * 2f;
			val = 1f;
		} else {
			// lower half: from the pure hue to black
			sat = 1f;
			val = (1f - fy) * 2f;
		}
		return Color.HSVToColor(new float[] { hue, sat, val });
	}

	private class ColorFieldView extends View {
		private Paint mHuePaint = new Paint();
		private Paint mShadePaint = new Paint();
		private Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		ColorFieldView(Context context) {
			super(context);
			mRingPaint.setStyle(Paint.Style.STROKE);
			mRingPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			float density = getResources().getDisplayMetrics().density;
			setMeasuredDimension(resolveSize((int) (280 * density), widthMeasureSpec),
					resolveSize((int) (200 * density), heightMeasureSpec));
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			int[] hues = { Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
					Color.MAGENTA, Color.RED };
			mHuePaint.setShader(new LinearGradient(0, 0, w, 0, hues, null,
					Shader.TileMode.CLAMP));
			int[] shades = { Color.WHITE, 0x00FFFFFF, 0x00000000, Color.BLACK };
			float[] stops = { 0f, 0.5f, 0.5f, 1f };
			mShadePaint.setShader(new LinearGradient(0, 0, 0, h, shades, stops,
					Shader.TileMode.CLAMP));
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawRect(0, 0, getWidth(), getHeight(), mHuePaint);
			canvas.drawRect(0, 0, getWidth(), getHeight(), mShadePaint);
			// The inverse of colorAt: a colour darker than its pure hue lies in the lower half.
			float[] hsv = new float[3];
			Color.colorToHSV(mInitialColor, hsv);
			float fy = hsv[2] < 1f ? 1f - hsv[2] / 2f : hsv[1] / 2f;
			mRingPaint.setColor(fy < 0.5f ? Color.BLACK : Color.WHITE);
			canvas.drawCircle(hsv[0] / 360f * getWidth(), fy * getHeight(),
					8 * getResources().getDisplayMetrics().density, mRingPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mListener.colorChanged(colorAt(event.getX(), event.getY(), getWidth(),
						getHeight()));
				dismiss();
			}
			return true;
		}
	}
}
