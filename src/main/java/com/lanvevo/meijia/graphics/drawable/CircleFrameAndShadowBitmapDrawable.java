package com.lanvevo.meijia.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;

/**
 * A {@link BitmapDrawable} able to draw a shadow and a circle colored frame around picture.
 */
public class CircleFrameAndShadowBitmapDrawable extends BitmapDrawable {

  /**
   * Both colors are half transparent. The inner one strokes the ring around the picture, and the
   * outer one fills the shadow gradient.
   */
  private static final int SHADOW_INNER_CIRCLE_COLOR = Color.parseColor("#80FFFFFF");
  private static final int SHADOW_OUTER_CIRCLE_COLOR = Color.parseColor("#80E0E0E0");

  public static class CircleFrameAndShadowBitmapDrawableSpecs {

    /**
     * The shadow thickness, in pixels.
     */
    public int shadowThickness;

    public float innerCircleWidth;

    public int frameColor;

    /**
     * Builds a default specs, with no shadow, no frame, and framed with {@link Color#WHITE}.
     */
    public CircleFrameAndShadowBitmapDrawableSpecs() {
      // An inner width of 0 makes draw fall back to the plain bitmap.
      this(0, 0, Color.WHITE);
    }

    /**
     * Builds a specs from user defined specifications.
     */
    protected CircleFrameAndShadowBitmapDrawableSpecs(int shadowThickness, float innerCircleWidth, int frameColor) {
      this.shadowThickness = shadowThickness;
      this.innerCircleWidth = innerCircleWidth;
      this.frameColor = frameColor;
    }

    /**
     * Copies the field values, so later changes to the argument do not affect this specs.
     */
    public void apply(CircleFrameAndShadowBitmapDrawableSpecs specs) {
      this.shadowThickness = specs.shadowThickness;
      this.innerCircleWidth = specs.innerCircleWidth;
      this.frameColor = specs.frameColor;
    }

    /**
     * Disables the circle frame.
     */
    public CircleFrameAndShadowBitmapDrawableSpecs setDisabled() {
      // draw treats any width of 0 or less as no frame and draws the plain bitmap.
      this.innerCircleWidth = 0;
      return this;
    }

    /**
     * Defines the circle frame thickness, in pixels.
     */
    public CircleFrameAndShadowBitmapDrawableSpecs setInnerCircleWidth(float innerCircleWidth) {
      this.innerCircleWidth = innerCircleWidth;
      return this;
    }

    /**
     * Defines the shadow specs, in pixels.
     */
    public CircleFrameAndShadowBitmapDrawableSpecs setShadowThickness(int shadowThicknessInPixels) {
      this.shadowThickness = shadowThicknessInPixels;
      return this;
    }
  }

  public CircleFrameAndShadowBitmapDrawableSpecs specs;

  /**
   * Creates a Bitmap drawable, with default specifications, which depends on the provided bitmap.
   * 
   * @param res
   *          the resources used
   * @param resId
   *          the resource id of the image to load
   */
  public CircleFrameAndShadowBitmapDrawable(Resources res, int resId) {
    this(res, resId, null);
  }

  /**
   * Creates a Bitmap drawable, which depends on the provided bitmap.
   * 
   * @param res
   *          the resources used
   * @param resId
   *          the resource id of the image to load
   * @param specs
   *          the specs that will be used within the rounded drawable
   */
  public CircleFrameAndShadowBitmapDrawable(Resources res, int resId, CircleFrameAndShadowBitmapDrawableSpecs specs) {
    this(res, BitmapFactory.decodeResource(res, resId), specs);
  }

  /**
   * Creates a Bitmap drawable, with default specifications, which depends on the provided bitmap.
   * 
   * @param res
   *          the resources used
   * @param bitmap
   *          the bitmap used
   */
  public CircleFrameAndShadowBitmapDrawable(Resources res, Bitmap bitmap) {
    this(res, bitmap, null);
  }

  /**
   * Creates a Bitmap drawable, which depends on the provided bitmap.
   * 
   * @param res
   *          the resources used
   * @param bitmap
   *          the bitmap used
   * @param specs
   *          the specs that will be used within the rounded drawable
   */
  public CircleFrameAndShadowBitmapDrawable(Resources res, Bitmap bitmap, CircleFrameAndShadowBitmapDrawableSpecs specs) {
    super(res, bitmap);
    this.specs = specs;
  }

  /**
   * Create a circle bitmap out of an existing bitmap.
   */
  public static Bitmap getCircleBitmap(Bitmap sourceBitmap, int frameColor, float roundPx, int width, int height) {
    // The transparent ARGB_8888 canvas keeps everything outside the circle see-through. The circle
    // drawn in frameColor serves only as a mask, centered with radius roundPx.
    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final Rect rect = new Rect(0, 0, width, height);

    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(frameColor);

    canvas.drawARGB(0, 0, 0, 0);
    canvas.drawCircle(rect.centerX(), rect.centerY(), roundPx, paint);

    // SRC_IN keeps bitmap pixels only where the mask circle was drawn. The bitmap is scaled to
    // fill the whole width x height rect.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(sourceBitmap, null, rect, paint);
    return output;
  }

  @Override
  public void draw(Canvas canvas) {
    // The specs are null when built through the constructors without specs, and a recycled bitmap
    // cannot be drawn.
    if (specs == null || specs.innerCircleWidth <= 0 || getBitmap() == null || getBitmap().isRecycled()) {
      super.draw(canvas);
      return;
    }
    final RectF bounds = new RectF(getBounds());
    // The circle fits the shorter side, e.g. 100x80 bounds give a radius of 40.
    float radius = Math.min(bounds.width(), bounds.height()) / 2;
    if (specs.shadowThickness > 0) {
      // Shadow
      Paint paint = new Paint();
      paint.setAntiAlias(true);
      final float shaderRadius = radius;
      final float centerX = bounds.centerX();
      final float centerY = bounds.centerY();
      final int colors[] = { SHADOW_OUTER_CIRCLE_COLOR, SHADOW_OUTER_CIRCLE_COLOR, Color.TRANSPARENT };
      // The shadow is taken into account
      final float positions[] = { 0, (shaderRadius - specs.shadowThickness) / shaderRadius, 1 };
      paint.setShader(new RadialGradient(centerX, centerY, shaderRadius, colors, positions, Shader.TileMode.CLAMP));
      canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
    }
    // The frame disc sits inside the shadow band, e.g. 40 - 4 = 36.
    radius -= specs.shadowThickness;
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(specs.frameColor);
    paint.setStyle(Paint.Style.FILL);
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);

    // The picture circle sits inside the frame, e.g. 36 - 3 = 33. A new mask bitmap the size of
    // the bounds is allocated on every draw.
    radius -= specs.innerCircleWidth;
    canvas.drawBitmap(getCircleBitmap(getBitmap(), specs.frameColor, radius, (int) bounds.width(), (int) bounds
        .height()), bounds.left, bounds.top, null);

    paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(SHADOW_INNER_CIRCLE_COLOR);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(specs.innerCircleWidth);
    // A stroke is centered on its path, so offsetting by half the width keeps the ring inside the
    // picture edge. For example, radius 33 and width 3 give a path at 31.5 covering 30 to 33.
    canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius - specs.innerCircleWidth / 2, paint);
  }
}
