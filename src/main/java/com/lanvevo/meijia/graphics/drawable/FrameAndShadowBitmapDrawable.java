package com.lanvevo.meijia.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;

/**
 * A {@link BitmapDrawable} able to draw a shadow and a colored frame around picture.
 */
public class FrameAndShadowBitmapDrawable extends BitmapDrawable {

  /**
   * Specs read by draw. A cornerRadius of 0 or less disables all decoration, shadow included.
   */
  public static class FrameAndShadowBitmapDrawableSpecs {

    /**
     * The shadow drawn around the image. Leave it to {@code null} if you want no shadow.
     */
    protected Paint shadowPaint;

    /**
     * The number of pixels used to draw the shadow around the image.
     */
    public int shadowThickness;

    /**
     * The border corner radius, in pixels.
     */
    public float cornerRadius = 10;

    public int frameColor = Color.WHITE;

    /**
     * Builds a default specs, with a gray shadow, rounded corners, and framed with {@link Color#WHITE}.
     */
    public FrameAndShadowBitmapDrawableSpecs() {
      // The defaults are a 2 px gray shadow offset 2 px down, a 10 px corner radius and a white
      // frame.
      setShadow(2, Color.GRAY, 0, 2);
    }

    /**
     * Builds a specs from user defined specifications.
     */
    protected FrameAndShadowBitmapDrawableSpecs(Paint shadowPaint, int shadowThickness, float cornerRadius,
        int frameColor) {
      this.shadowPaint = shadowPaint;
      this.shadowThickness = shadowThickness;
      this.cornerRadius = cornerRadius;
      this.frameColor = frameColor;
    }

    /**
     * Keeps the default 10 px corners and white frame.
     */
    public static FrameAndShadowBitmapDrawableSpecs noShadow() {
      return new FrameAndShadowBitmapDrawableSpecs().setNoShadow();
    }

    /**
     * The shadow Paint is shared by reference, so mutating it through getShadowPaint affects both
     * specs.
     */
    public void apply(FrameAndShadowBitmapDrawableSpecs specs) {
      this.shadowPaint = specs.shadowPaint;
      this.shadowThickness = specs.shadowThickness;
      this.cornerRadius = specs.cornerRadius;
      this.frameColor = specs.frameColor;
    }

    public Paint getShadowPaint() {
      return shadowPaint;
    }

    /**
     * Defines the corner radius, in pixels.
     */
    public FrameAndShadowBitmapDrawableSpecs setCornerRadius(float cornerRadiusInPixels) {
      this.cornerRadius = cornerRadiusInPixels;
      return this;
    }

    /**
     * Disables the frame.
     */
    public FrameAndShadowBitmapDrawableSpecs setNoFrame() {
      // With a radius of 0, draw falls back to the plain bitmap, so the shadow is not drawn
      // either.
      this.cornerRadius = 0;
      return this;
    }

    /**
     * Disables the shadow.
     */
    public FrameAndShadowBitmapDrawableSpecs setNoShadow() {
      this.shadowPaint = null;
      this.shadowThickness = 0;
      return this;
    }

    /**
     * Defines the shadow specs, in pixels.
     */
    public FrameAndShadowBitmapDrawableSpecs setShadow(int shadowThickness, int shadowColor, int shadowDx, float shadowDy) {
      this.shadowThickness = shadowThickness;
      // The white fill is covered by the image afterwards, leaving only the shadow layer visible.
      // The thickness serves both as blur radius and as the inset draw applies to the image.
      shadowPaint = new Paint();
      shadowPaint.setAntiAlias(true);
      shadowPaint.setColor(Color.WHITE);
      shadowPaint.setShadowLayer(shadowThickness, shadowDx, shadowDy, shadowColor);
      return this;
    }
  }

  public FrameAndShadowBitmapDrawableSpecs specs;

  /**
   * Creates a Bitmap drawable, with default specifications, which depends on the provided bitmap.
   * 
   * @param res
   *          the resources used
   * @param resId
   *          the resource id of the image to load
   */
  public FrameAndShadowBitmapDrawable(Resources res, int resId) {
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
  public FrameAndShadowBitmapDrawable(Resources res, int resId, FrameAndShadowBitmapDrawableSpecs specs) {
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
  public FrameAndShadowBitmapDrawable(Resources res, Bitmap bitmap) {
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
  public FrameAndShadowBitmapDrawable(Resources res, Bitmap bitmap, FrameAndShadowBitmapDrawableSpecs specs) {
    super(res, bitmap);
    this.specs = specs;
  }

  /**
   * Create a rounded corner bitmap out of an existing bitmap.
   */
  static Bitmap getRoundedCornerBitmap(Bitmap sourceBitmap, int frameColor, float roundPx, int widthPixels, int heightPixels, boolean top, boolean right, boolean bottom, boolean left) {
    // The rounded rect is a mask in frameColor. Each flag squares one quadrant: top gives
    // top-left, right gives top-right, bottom gives bottom-left and left gives bottom-right.
    // Halves use integer division, e.g. a width of 101 splits at 50.
    Bitmap output = Bitmap.createBitmap(widthPixels, heightPixels, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    final Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setColor(frameColor);
    final Rect rect = new Rect(0, 0, widthPixels, heightPixels);

    final RectF rectF = new RectF(rect);

    canvas.drawARGB(0, 0, 0, 0);
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

    if (top) {
      canvas.drawRect(0, 0, widthPixels / 2, heightPixels / 2, paint);
    }
    if (right) {
      canvas.drawRect(widthPixels / 2, 0, widthPixels, heightPixels / 2, paint);
    }
    if (bottom) {
      canvas.drawRect(0, heightPixels / 2, widthPixels / 2, heightPixels, paint);
    }
    if (left) {
      canvas.drawRect(widthPixels / 2, heightPixels / 2, widthPixels, heightPixels, paint);
    }

    // SRC_IN keeps source pixels only inside the mask, scaled to the full rect.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(sourceBitmap, null, rect, paint);
    return output;
  }

  @Override
  public void draw(Canvas canvas) {
    // The specs are null when built through the constructors without specs, and a recycled bitmap
    // cannot be drawn.
    if (specs == null || specs.cornerRadius <= 0 || getBitmap() == null || getBitmap().isRecycled()) {
      super.draw(canvas);
      return;
    }

    final Rect copyBounds = copyBounds();
    int imageWidth = getIntrinsicWidth();
    int imageHeight = getIntrinsicHeight();
    // Places the intrinsic-size image inside the bounds according to gravity and writes the result
    // into copyBounds.
    Gravity.apply(getGravity(), imageWidth, imageHeight, getBounds(), copyBounds);
    // Insets by the shadow thickness on every side to leave room for the blur. For example,
    // 100x100 bounds with thickness 2 give a 96x96 rect at (2,2).
    RectF rectF = new RectF(copyBounds.left + specs.shadowThickness,
        copyBounds.top + specs.shadowThickness,
        copyBounds.right - specs.shadowThickness,
        copyBounds.bottom - specs.shadowThickness);

    // The shadow is drawn first so the image covers its center and only the halo remains.
    if (specs.shadowPaint != null) {
      canvas.drawRoundRect(rectF, specs.cornerRadius, specs.cornerRadius, specs.shadowPaint);
    }

    // The mask size is truncated to whole pixels. With every flag false, all four corners are
    // rounded.
    Bitmap roundBitmap = getRoundedCornerBitmap(getBitmap(), specs.frameColor, specs.cornerRadius,
        (int) rectF.width(),
        (int) rectF.height(),
        false, false, false, false);

    if (roundBitmap != null) {
      // The rounded bitmap is scaled from its own size into the float rect.
      canvas.drawBitmap(roundBitmap, new Rect(0, 0, roundBitmap.getWidth(), roundBitmap.getHeight()), rectF, null);
    }
  }
}
