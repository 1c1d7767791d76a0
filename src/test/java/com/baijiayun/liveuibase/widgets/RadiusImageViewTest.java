package com.baijiayun.liveuibase.widgets;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;

import com.baijiayun.liveuibase.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode is needed for getPixel to see what was drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadiusImageViewTest {
    /** Draws a 100x100 red RadiusImageView with the given radius and right top radius. */
    private static Bitmap draw(String radius, String rightTopRadius) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.radius, radius)
                .addAttribute(R.attr.right_top_radius, rightTopRadius)
                .build();
        RadiusImageView view = new RadiusImageView(RuntimeEnvironment.getApplication(), attrs);
        view.setImageDrawable(new ColorDrawable(Color.RED));
        // A raw 100 is a MeasureSpec of size 100 in UNSPECIFIED mode.
        view.measure(100, 100);
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void clipsCornersAndUnsetCornersTakeRadius() {
        Bitmap bitmap = draw("20px", "5px");
        assertEquals(Color.RED, bitmap.getPixel(50, 50));
        // left top, right bottom and left bottom were left at 0 and take radius 20
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(99, 99));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 99));
        // (4,1) is about 24.8 px from the arc centre (20,20), so it lies outside a 20 px corner.
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(4, 1));
        // right top has its own radius 5: clipped at the corner only
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(99, 0));
        // (95,1) is 4 px from the centre (95,5), inside a 5 px corner. A 20 px corner would cut it
        // (24.2 px from (80,20)), so this tells the two radii apart.
        assertEquals(Color.RED, bitmap.getPixel(95, 1));
    }

    @Test
    public void cornersClipOnlyWhenTheyFit() {
        // Corners of 60 on a 100 px side would need 120 px, so nothing is clipped.
        Bitmap bitmap = draw("60px", "0px");
        assertEquals(Color.RED, bitmap.getPixel(0, 0));
        assertEquals(Color.RED, bitmap.getPixel(99, 99));
        // corners of half the side fill the height exactly: the image is clipped round
        bitmap = draw("50px", "0px");
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(0, 99));
        // (50,97) is 47 px from the centre (50,50), inside the 50 px round.
        assertEquals(Color.RED, bitmap.getPixel(50, 97));
    }
}
