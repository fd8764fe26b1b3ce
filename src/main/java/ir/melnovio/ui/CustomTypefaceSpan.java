/*
 * A TypefaceSpan that hands the family name to the superclass but uses the given Typeface object,
 * and a fixed colour, when it measures and draws.
 */
package ir.melnovio.ui;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws the spanned text in the given typeface and colour.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface typeface;
    private final int color;

    public CustomTypefaceSpan(String family, Typeface typeface, int color) {
        super(family);
        this.typeface = typeface;
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(typeface);
        paint.setColor(color);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Only the typeface affects measured width; the colour is applied only when drawing.
        paint.setTypeface(typeface);
    }
}
