/*
 * Renders the view offscreen with Robolectric's native graphics so its corner clipping can be
 * inspected as an image. Radius attributes from system properties are built into an AttributeSet,
 * then the view is laid out and drawn over a solid blue drawable into a bitmap. The bitmap is
 * written as a PNG, and the file's absolute path is printed.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.baijiayun.liveuibase.R;
import com.baijiayun.liveuibase.widgets.RadiusImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Draws a RadiusImageView into a PNG (-Dout, target/radius.png) with the radius attributes given
 * as -Dradius=20px, -Dleft_top_radius=..., and so on, on a -Dsize square (200 pixels).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadiusImageExample {
    @Test
    public void draw() throws Exception {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        for (String name : new String[]{"radius", "left_top_radius", "right_top_radius", "right_bottom_radius", "left_bottom_radius"}) {
            if (System.getProperty(name) != null) {
                // Each property name finds its attribute id through the R.attr field of the same
                // name, by reflection. Only properties that are set are added, and their raw text,
                // such as 20px, goes to the view's attribute parsing.
                attrs.addAttribute(R.attr.class.getField(name).getInt(null), System.getProperty(name));
            }
        }
        RadiusImageView view = new RadiusImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(new ColorDrawable(Color.rgb(0, 120, 215)));
        int size = Integer.getInteger("size", 200);
        // layout alone sets the bounds the draw uses: a size-by-size square at the origin.
        view.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The parent folder must already exist (target for the default), or FileOutputStream
        // throws.
        File out = new File(System.getProperty("out", "target/radius.png"));
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println(out.getAbsolutePath());
    }
}
