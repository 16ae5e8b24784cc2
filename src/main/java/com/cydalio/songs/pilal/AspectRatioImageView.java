package com.cydalio.songs.pilal;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself by the aspect ratio of its drawable. Optionally the proposed size
 * is limited by a fraction of the size of an ancestor view (the reference view).
 */
public class AspectRatioImageView extends ImageView {

	private final boolean keepWidthRatio;
	private final boolean keepHeightRatio;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 of fixRatio sets keepWidthRatio and bit 2 sets keepHeightRatio, so a value of 3
		// keeps both.
		keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 1) == 1;
		keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_fixRatio, 0) & 2) == 2;
		referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int paddingHorz = this.getPaddingLeft() + this.getPaddingRight();
		final int paddingVert = this.getPaddingTop() + this.getPaddingBottom();
		double proposedW = MeasureSpec.getSize(widthMeasureSpec) - paddingHorz;
		double proposedH = MeasureSpec.getSize(heightMeasureSpec) - paddingVert;
		// The ancestor is searched only when a reference id is set and at least one ratio differs
		// from 1.
		if (referenceViewId != View.NO_ID && (widthRatio != 1. || heightRatio != 1.)) {
			ViewParent parent = getParent();
			// The window's root parent is not a view: the search ends there.
			while (parent instanceof View) {
				View v = (View) parent;
				if (v.getId() == referenceViewId) {
					ViewGroup.LayoutParams p = v.getLayoutParams();
					if (p != null) {
						// A fixed positive layout size is used before the measured size. For
						// example, width 400, ratio 0.5 and padding 20 give a limit of 180.
						double splitW = ((p.width > 0) ? p.width : v.getMeasuredWidth()) * widthRatio - paddingHorz;
						double splitH = ((p.height > 0) ? p.height * heightRatio - paddingVert : v.getMeasuredHeight() * heightRatio - paddingVert);
						// The reference limit can only shrink the proposed size. A limit of zero
						// or less is ignored.
						if (splitW > 0 && proposedW > splitW) {
							proposedW = splitW;
						}
						if (splitH > 0 && proposedH > splitH) {
							proposedH = splitH;
						}
					}
					// The search stops at the first ancestor with the id, even when its layout
					// params are null.
					break;
				}
				parent = parent.getParent();
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (keepWidthRatio && keepHeightRatio) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The image is scaled to fit both proposed sizes. For example, a 200x100 image
					// in 300x300 gets scale 1.5 and becomes 300x150, plus padding.
					final double scaleW = Math.abs(proposedW / dw);
					final double scaleH = Math.abs(proposedH / dh);
					final double scale = Math.min(scaleW, scaleH);
					// make the image view by image dimensions but not more than proposed dimensions
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (dw * scale + .5) + paddingHorz, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (dh * scale + .5) + paddingVert, MeasureSpec.EXACTLY));
					return;
				}
			} else if (keepWidthRatio) {
				final double dw = d.getIntrinsicWidth();
				if (dw > 0) {
					// The height follows the proposed width. For example, width 300 and a 200x100
					// image give height 150.
					final double newHeight = proposedW * d.getIntrinsicHeight() / dw;
					// make the image view low enough to fit in the proposed width
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (.5 + newHeight) + paddingVert, MeasureSpec.EXACTLY));
					return;
				}
			} else if (keepHeightRatio) {
				final double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					final double newWidth = proposedH * d.getIntrinsicWidth() / dh;
					// make the image view wide enough to fit in the proposed height
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (.5 + newWidth) + paddingHorz, MeasureSpec.EXACTLY),
							heightMeasureSpec);
					return;
				}
			}
		}
		// This runs when there is no drawable, no ratio flag, or no positive intrinsic size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

}
