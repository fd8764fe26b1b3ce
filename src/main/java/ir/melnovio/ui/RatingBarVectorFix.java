/*
 * Rating bar that rebuilds its progress drawable at construction, so vector and other non-bitmap
 * star images are rasterized and drawn through a repeating bitmap shader. convertDrawable walks
 * the drawable tree. Wrappers are converted in place and layer lists are copied with their layer
 * ids. Each bitmap becomes a rounded shape tiled across the width, clipped from the left for
 * progress layers. The first bitmap reached is kept so onMeasure can give the view one star
 * image's width per star.
 */
package ir.melnovio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.support.v4.view.ViewCompat;
import android.support.v7.graphics.drawable.DrawableWrapper;
import android.support.v7.widget.AppCompatRatingBar;
import android.util.AttributeSet;
import android.view.Gravity;

import ir.speedapp.driver.R;

public class RatingBarVectorFix extends AppCompatRatingBar {

  /**
   * Set by the first BitmapDrawable that convertDrawable reaches and never replaced afterwards.
   */
  private Bitmap                                firstBitmap;

  public RatingBarVectorFix(Context context) {
    this(context, null);
  }

  public RatingBarVectorFix(Context context, AttributeSet attrs) {
    this(context, attrs, R.attr.ratingBarStyle);
  }

  public RatingBarVectorFix(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    // Runs after super has applied the style, so getProgressDrawable already returns the themed
    // drawable.
    applyVectorFix();
  }

  private BitmapDrawable drawableToBitmapDrawable(Drawable drawable) {
    // Renders at the drawable's intrinsic size. createBitmap throws when either size is zero or
    // less, which is the case for drawables that report -1.
    Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
      drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888
    );
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    return new BitmapDrawable(getResources(), bitmap);
  }

  private Drawable convertDrawable(Drawable drawable, boolean isProgress) {
    if (drawable instanceof DrawableWrapper) {
      DrawableWrapper aniDrawable = ((DrawableWrapper) drawable);
      Drawable convertedDrawable = aniDrawable.getWrappedDrawable();
      if (convertedDrawable != null) {
        // The same wrapper object is returned with only its content replaced, so anything holding
        // the wrapper sees the converted drawable.
        aniDrawable.setWrappedDrawable(convertDrawable(convertedDrawable, isProgress));
      }
      return drawable;
    }
    else if (drawable instanceof LayerDrawable) {
      LayerDrawable layerDrawable = (LayerDrawable) drawable;
      int numberOfLayers = layerDrawable.getNumberOfLayers();
      Drawable[] arrayDrawable = new Drawable[numberOfLayers];
      for (int i = 0; i < numberOfLayers; i++) {
        int id = layerDrawable.getId(i);
        // Only layers with the progress or secondaryProgress id are clipped, so the background
        // layer always shows the full row of stars.
        arrayDrawable[i] = convertDrawable(
          layerDrawable.getDrawable(i),
          id == android.R.id.progress || id == android.R.id.secondaryProgress
        );
      }
      LayerDrawable newLayerDrawable = new LayerDrawable(arrayDrawable);
      // Ids are copied so the rating bar can still find its progress layers by id in the new
      // LayerDrawable.
      for (int i = 0; i < numberOfLayers; i++) {
        newLayerDrawable.setId(i, layerDrawable.getId(i));
      }
      return newLayerDrawable;
    }
    else if (drawable instanceof BitmapDrawable) {
      BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
      Bitmap bitmap = bitmapDrawable.getBitmap();
      if (firstBitmap == null) {
        firstBitmap = bitmap;
      }
      ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());
      // REPEAT across tiles the star image along the width, and CLAMP down stretches the edge
      // pixels; a 24-px star tiled over a 120-px shape shows five stars.
      BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
      shapeDrawable.getPaint().setShader(shader);
      // Carries over any tint that was applied to the original bitmap as a color filter.
      shapeDrawable.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());
      if (isProgress) {
        // ClipDrawable shows a share of the width from the left, in proportion to the level that
        // the rating bar sets from the rating.
        return new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
      }
      return shapeDrawable;
    }
    else {
      // Any other drawable type is rasterized first and then handled by the bitmap branch.
      return convertDrawable(drawableToBitmapDrawable(drawable), isProgress);
    }
  }

  private void applyVectorFix() {
    // The top-level progress drawable must be a LayerDrawable, because only that branch returns
    // one; any other type fails this cast.
    LayerDrawable progressDrawable = (LayerDrawable) convertDrawable(getProgressDrawable(), false);
    setProgressDrawable(progressDrawable);
  }

  private Shape getDrawableShape() {
    // Eight values give the x and y radii of the four corners, each 5 px.
    float[] roundedCorners = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };
    return new RoundRectShape(roundedCorners, null, null);
  }

  @Override
  protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (firstBitmap != null) {
      // Keeps the height from super but asks for one bitmap width per star, resolved against the
      // parent's spec. A 24-px bitmap and 5 stars request 120 px, which an AT_MOST limit can
      // reduce.
      setMeasuredDimension(
        ViewCompat.resolveSizeAndState(firstBitmap.getWidth() * getNumStars(), widthMeasureSpec, 0),
        getMeasuredHeight()
      );
    }
  }
}
