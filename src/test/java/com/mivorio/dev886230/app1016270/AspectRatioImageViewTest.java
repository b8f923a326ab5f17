/*
 * Measures AspectRatioImageView around a 200 by 100 drawable under different aspectScale settings
 * and measure specs. The side that is free follows the 2:1 image ratio, and a share of a named
 * ancestor can cap the size.
 */
package com.mivorio.dev886230.app1016270;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Every view gets the same 200 by 100 ShapeDrawable, so each expected height is half the
     * measured width.
     */
    private AspectRatioImageView imageView(AttributeSet attrs)
    {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(200);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheImageRatio()
    {
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectScale, "width").build());
        // The width is fixed at 300 and the height may reach 1000, so the ratio gives 300 / 2 =
        // 150, well within the limit.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothScaledFitInsideAShareOfTheNamedAncestor()
    {
        FrameLayout ancestor = new FrameLayout(activity);
        // The id matches the parentId attribute given below, and the 400 by 400 layout params are
        // the size the 0.5 width share is taken from.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectScale, "width|height")
            .addAttribute(R.attr.parentId, "@id/recycler")
            .addAttribute(R.attr.widthRatio, "0.5").build());
        // Attached before measuring, so the named ancestor is in the view's parent chain when
        // measure runs.
        ancestor.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // 400 * 0.5 caps the width at 200, and the 2:1 image then needs 100 in height.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void bothScaledInAScrollingContainerFollowTheLimitedSide()
    {
        // Only aspectScale is set, so no ancestor share applies. With an unspecified height, the
        // exact width of 300 is the limiting side and yields 150.
        AspectRatioImageView view = imageView(Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectScale, "width|height").build());
        // A vertical scroll gives the height as unspecified, with size 0.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
