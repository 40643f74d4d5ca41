/*
 * Shared constant state for StyledShapeDrawable. It holds the shape, the tints, the tint mode,
 * scale, alpha, shadow, padding and paint style. newDrawable builds a new drawable around this
 * same state object, not a copy.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ShapeDrawableState extends Drawable.ConstantState {
  public ShapeAppearance shapeAppearance;
  public ShapeModel shapeModel;
  public ColorStateList tint = null;
  public ColorStateList backgroundTint = null;
  public ColorStateList strokeTint = null;
  public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
  public Rect padding = null;
  public float scaleX = 1f;
  public float scaleY = 1f;
  public int alpha = 255;
  public float elevation;
  public int shadowColor;
  public float shadowDx = 0f;
  public float shadowDy = 0f;
  public int shadowRadius = 0;
  public Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;

  /**
   * Copy constructor: every field is copied by reference except padding, which gets its own Rect.
   * Changing one copy's padding therefore leaves the other unchanged, and a null padding stays
   * null.
   */
  public ShapeDrawableState(ShapeDrawableState orig) {
    shapeAppearance = orig.shapeAppearance;
    shapeModel = orig.shapeModel;
    elevation = orig.elevation;
    tint = orig.tint;
    backgroundTint = orig.backgroundTint;
    strokeTint = orig.strokeTint;
    tintMode = orig.tintMode;
    alpha = orig.alpha;
    scaleX = orig.scaleX;
    shadowColor = orig.shadowColor;
    scaleY = orig.scaleY;
    shadowDx = orig.shadowDx;
    shadowDy = orig.shadowDy;
    shadowRadius = orig.shadowRadius;
    paintStyle = orig.paintStyle;
    if (orig.padding != null) {
      padding = new Rect(orig.padding);
    }
  }

  public ShapeDrawableState(ShapeAppearance shapeAppearance) {
    this.shapeAppearance = shapeAppearance;
    // The remaining fields keep their defaults: no tints, SRC_IN mode, scale 1, alpha 255, no
    // shadow offset and FILL_AND_STROKE.
    shapeModel = null;
  }

  @Override
  public Drawable newDrawable() {
    StyledShapeDrawable drawable = new StyledShapeDrawable(this);
    // The drawable shares this state, so changes to the state are seen by every drawable created
    // from it.
    drawable.needsRefresh = true;
    return drawable;
  }

  @Override
  public final int getChangingConfigurations() {
    // Reports no configuration-dependent properties.
    return 0;
  }
}
