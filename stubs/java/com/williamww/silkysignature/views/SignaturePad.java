// Stand-in for com.williamww.silkysignature.views.SignaturePad of SilkySignature (not served
// here): the served gcacace SignaturePad view, plus the fixed-size bitmap the app takes.
package com.williamww.silkysignature.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

public class SignaturePad extends com.github.gcacace.signaturepad.views.SignaturePad {

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The signature on a white background, scaled to the given size. */
    public Bitmap getFixedSizeSignatureBitmap(int desiredWidth, int desiredHeight) {
        Bitmap signature = getSignatureBitmap();
        if (signature.getWidth() == desiredWidth && signature.getHeight() == desiredHeight) {
            return signature;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(signature, desiredWidth, desiredHeight, true);
        signature.recycle();
        return scaled;
    }
}
