/*
 * Measures AspectRatioImageView with a 200x100 drawable under EXACTLY specs and checks the size it
 * picks instead of the proposed one. The view helper sets the ratio flags and the widthRatio, and
 * always names contentAdLayout as the reference view. The second test checks both the case where
 * an ancestor carries that id and the case where none does.
 */
package com.cydalio.songs.pilal;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/**
	 * Built but not created; the views only need it as a Context.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	@Test // J14: a 200x100 image
	public void measuresByTheImagesRatio() {
		// both ratios: it fits 300x300 at scale 1.5
		assertSize(300, 150, view("keepWidthRatio|keepHeightRatio", "1"), 300, 300);
		// the height follows the width, the width follows the height
		assertSize(300, 150, view("keepWidthRatio", "1"), 300, 500);
		// Width 300 gives height 300 × 100 / 200 = 150; height 200 gives width 200 × 200 / 100 =
		// 400.
		assertSize(400, 200, view("keepHeightRatio", "1"), 500, 200);
	}

	@Test // J14: half the width of the reference ancestor, less the padding (400 * 0.5 - 20 = 180)
	public void referenceAncestorLimitsTheWidth() {
		AspectRatioImageView v = view("keepWidthRatio|keepHeightRatio", "0.5");
		v.setPadding(10, 0, 10, 0);
		FrameLayout reference = new FrameLayout(activity);
		reference.setId(R.id.contentAdLayout);
		LinearLayout between = new LinearLayout(activity);
		between.addView(v);
		reference.addView(between);
		// The outer FrameLayout gives the reference ancestor a width of 400, which the 0.5 ratio
		// applies to.
		new FrameLayout(activity).addView(reference, new FrameLayout.LayoutParams(400, 1000));
		// The measured width includes the padding: 180 + 20 = 200. The height is 180 / 2 = 90,
		// since there is no vertical padding.
		assertSize(200, 90, v, 300, 300);

		// no ancestor has the id: the search ends at the window's root, and only the image counts
		AspectRatioImageView shown = view("keepWidthRatio|keepHeightRatio", "0.5");
		// A set-up activity gives the view a window root that has no contentAdLayout.
		Robolectric.setupActivity(Activity.class).setContentView(shown);
		assertSize(300, 150, shown, 300, 300);
	}

	private AspectRatioImageView view(String flags, String widthRatio) {
		AspectRatioImageView v = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fixRatio, flags)
			.addAttribute(R.attr.widthRatio, widthRatio)
			.addAttribute(R.attr.referenceView, "@id/contentAdLayout")
			.build());
		ShapeDrawable image = new ShapeDrawable();
		image.setIntrinsicWidth(200);
		image.setIntrinsicHeight(100);
		v.setImageDrawable(image);
		return v;
	}

	private static void assertSize(int width, int height, AspectRatioImageView v, int proposedW, int proposedH) {
		v.measure(MeasureSpec.makeMeasureSpec(proposedW, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(proposedH, MeasureSpec.EXACTLY));
		// Comparing "WxH" strings makes a failure show both dimensions at once.
		assertEquals(width + "x" + height, v.getMeasuredWidth() + "x" + v.getMeasuredHeight());
	}
}
