package com.mivorio.dev886230.app1016270;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Image view that derives one or both of its measured sizes from the drawable's intrinsic aspect
 * ratio. It can also cap the available space at a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
	private final double heightRatio;
	private final boolean scaleHeight;
	private final boolean scaleWidth;
	private final int parentId;
	private final double widthRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		
		TypedArray a = context.obtainStyledAttributes(attrs, AttrResources.Styleable.AspectRatioImageView, defStyleAttr, 0);
		// aspectScale is a bit set: bit 1 scales width, bit 2 scales height, and 3 enables both.
		scaleWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x00000001) == 1);
		scaleHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectScale, 0) & 0x00000002) == 2);
		// NO_ID means no ancestor is named, and the cap below is skipped.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		double wSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double hSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		// Limit the available size to the ratios of the ancestor view with parentId
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			ViewParent pp = getParent();
			while(pp != null) {
				View p = (View)pp;
				if (p.getId() == this.parentId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					
					if (lp != null) {
						// A positive fixed layout size is used first. MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measured size.
						// Example: width 400, widthRatio 0.5, padding 20 gives a cap of 180.
						double oW = lp.width > 0 ? lp.width : p.getMeasuredWidth();
						oW *= widthRatio;
						oW -= paddingWidth;
						double oH = lp.height > 0 ? lp.height : p.getMeasuredHeight();
						oH *= heightRatio;
						oH -= paddingHeight;
						
						// A non-positive cap is ignored, and the cap only ever shrinks the space.
						if (oW > 0 && wSize > oW)
							wSize = oW;
						if (oH > 0 && hSize > oH)
							hSize = oH;
					}
					break;
				}
				pp = p.getParent();
			}
		}
		
		Drawable image = getDrawable();

		if (image != null) {
			if (scaleWidth && scaleHeight) {
				// Try to max out amount of view used
				double aW = image.getIntrinsicWidth();
				double aH = image.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so default measuring is used, as
				// it is when neither side is limited.
				if (aW > 0 && aH > 0 && (widthMode != MeasureSpec.UNSPECIFIED || heightMode != MeasureSpec.UNSPECIFIED)) {
					// Fits inside both limits; an unspecified side (as in a scrolling container)
					// sets none. Example: 300x300 space and a 200x100 image give min(1.5, 3) = 1.5,
					// so the result is 300x150.
					double ratio = Math.min(widthMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(wSize / aW),
							heightMode == MeasureSpec.UNSPECIFIED ? Double.MAX_VALUE : Math.abs(hSize / aH));
					int newWidth = (int) ((aW * ratio) + 0.5);
					int newHeight = (int) ((aH * ratio) + 0.5);
					
					widthSize = paddingWidth + newWidth;
					heightSize = paddingHeight + newHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec( heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
			if (scaleWidth) {
				double aW = image.getIntrinsicWidth();
				if (aW > 0) {
					// Width stays as the spec gives it, and height follows the ratio. Example:
					// wSize 300 with a 200x100 image gives 150.
					int newHeight = (int)(0.5 + wSize * image.getIntrinsicHeight() / aW);

					heightSize = paddingHeight + newHeight;
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec( heightSize, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else
			if (scaleHeight) {
				
				double aH = image.getIntrinsicHeight();
				if (aH > 0) {
					int newWidth = (int)(0.5 + hSize * image.getIntrinsicWidth() / aH);
	
					widthSize = paddingWidth + newWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
		        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
	        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
