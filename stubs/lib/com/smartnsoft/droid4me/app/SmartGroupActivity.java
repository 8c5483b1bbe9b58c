// A small replacement of the droid4me library, written for this project from the app's calls (the library is not served by
// any registry). Only the members that the app uses are here: the app uses this class for its 3D flip animation alone.
package com.smartnsoft.droid4me.app;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public final class SmartGroupActivity {

  private SmartGroupActivity() {
  }

  /**
   * Turns a view in 3D around its horizontal (vertical flip) or vertical axis through the given center, from one angle to
   * another, while moving it away by up to depthZ. When reverse, the view is turned half a turn more and comes back from
   * depthZ, so that the second half of a flip shows the face of the new view.
   */
  public static class Rotate3dAnimation extends Animation {

    private final float fromDegrees;

    private final float toDegrees;

    private final float centerX;

    private final float centerY;

    private final boolean isVertical;

    private final float depthZ;

    private final boolean reverse;

    private Camera camera;

    public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY, boolean isVertical, float depthZ,
        boolean reverse) {
      this.fromDegrees = fromDegrees;
      this.toDegrees = toDegrees;
      this.centerX = centerX;
      this.centerY = centerY;
      this.isVertical = isVertical;
      this.depthZ = depthZ;
      this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
      super.initialize(width, height, parentWidth, parentHeight);
      camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
      final float degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime + (reverse ? 180 : 0);
      final Matrix matrix = transformation.getMatrix();
      camera.save();
      camera.translate(0, 0, depthZ * (reverse ? 1 - interpolatedTime : interpolatedTime));
      if (isVertical) {
        camera.rotateX(degrees);
      } else {
        camera.rotateY(degrees);
      }
      camera.getMatrix(matrix);
      camera.restore();
      matrix.preTranslate(-centerX, -centerY);
      matrix.postTranslate(centerX, centerY);
    }

  }

}
