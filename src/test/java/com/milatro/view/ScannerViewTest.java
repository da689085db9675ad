/*
 * A Robolectric test with native graphics that builds ScannerView from XML attributes, lays it out
 * at 200×200 and reads pixels of its drawing. It checks the mask colour, the border corners and
 * the transparent scan area, then that setBorderSize redraws a wider cut-out without another
 * layout.
 */
package com.milatro.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.milatro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerViewTest {
    @Test
    public void xmlAttributesDrawMaskAroundScanAreaAndCorners() {
        ScannerView view = new ScannerView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.maskColor, "#FFFF0000")
                .addAttribute(R.attr.borderColor, "#4000FF00")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .addAttribute(R.attr.borderStrokeWidth, "6px")
                .build());
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(size, size);
        view.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // The scan area is (50, 50)-(150, 150); its corner lines are 10 px wide and 20 px high.
        assertEquals(0xFFFF0000, bitmap.getPixel(5, 5));
        // (50, 60) lies on the left arm of the top-left corner and (50, 140) on that of the
        // bottom-left corner, so both take the border colour.
        assertEquals(0x4000FF00, bitmap.getPixel(50, 60));
        assertEquals(bitmap.getPixel(50, 60), bitmap.getPixel(50, 140));
        // The centre of the scan area keeps the fresh bitmap's transparent 0.
        assertEquals(0, bitmap.getPixel(100, 100));

        // After layout, a new border size widens the cut-out to (20, 20)-(180, 180) at once.
        view.setBorderSize(0.8f, 0.8f);
        // With the bitmap erased, a 0 at (30, 100), which was mask red in the first drawing, can
        // only come from the new, wider cut-out.
        bitmap.eraseColor(0);
        view.draw(new Canvas(bitmap));
        assertEquals(0, bitmap.getPixel(30, 100));
    }
}
