/*
 * Fills a path with a tinted, shadowed paint, scaled about the centre of the bounds. The path is
 * built lazily: a bounds change only sets needsRefresh, and the next draw rebuilds the outline. It
 * comes from the state's ShapeModel if there is one, or else from a rounded rectangle. All look
 * values live in the shared ShapeDrawableState, so setAlpha changes them for every drawable
 * holding that state.
 */
package unnamed

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF

/** The shape's look: a rectangle with rounded corners. */
class ShapeAppearance(@JvmField val cornerRadius: Float)

/** An outline of its own that replaces the appearance's rounded rectangle. */
fun interface ShapeModel {
    fun outline(bounds: RectF, path: Path)
}

/** Draws its state's shape, filled with the state's tint; the outline is made again when needsRefresh is set. */
class StyledShapeDrawable(private val state: ShapeDrawableState) : android.graphics.drawable.Drawable() {
    @JvmField var needsRefresh = false
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path = Path()

    override fun onBoundsChange(bounds: Rect) {
        // The outline is not rebuilt here; that waits until the next draw, whatever number of
        // bounds changes came first.
        needsRefresh = true
    }

    override fun draw(canvas: Canvas) {
        if (needsRefresh) {
            val rect = RectF(bounds)
            path.reset()
            val model = state.shapeModel
            val radius = state.shapeAppearance?.cornerRadius ?: 0f
            // A model replaces the rectangle entirely. With no appearance the radius is 0, which
            // gives square corners.
            if (model != null) model.outline(rect, path) else path.addRoundRect(rect, radius, radius, Path.Direction.CW)
            needsRefresh = false
        }
        paint.style = state.paintStyle
        // The tint is picked for the drawable's current state list, and black is used when there
        // is no tint or no match.
        paint.color = state.tint?.getColorForState(getState(), Color.BLACK) ?: Color.BLACK
        // Set after the colour because setColor also replaces the paint's alpha with the colour's
        // own.
        paint.alpha = state.alpha
        paint.setShadowLayer(state.shadowRadius.toFloat(), state.shadowDx, state.shadowDy, state.shadowColor)
        canvas.save()
        // Scales about the centre: a scaleX of 0.5 halves the width and keeps the shape centred.
        canvas.scale(state.scaleX, state.scaleY, bounds.exactCenterX(), bounds.exactCenterY())
        canvas.drawPath(path, paint)
        canvas.restore()
    }

    /**
     * The state's padding is reported when set; otherwise the base Drawable's answer is used.
     */
    override fun getPadding(padding: Rect): Boolean = state.padding?.let { padding.set(it); true } ?: super.getPadding(padding)

    override fun setAlpha(alpha: Int) {
        // Written into the shared state, not the paint; draw applies it on every frame.
        state.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /**
     * Hands out the same state object, so drawables made from it share and change one state.
     */
    override fun getConstantState(): ShapeDrawableState = state
}
