package no.sollavan.nordlys.app;

import android.graphics.Matrix;
import android.view.Surface;

/**
 * Pure helpers for camera preview orientation: rotation of the buffer from sensor and display
 * degrees, and a TextureView matrix plus a check of its aspect fidelity.
 */
public final class CameraPreviewTransform {
  private CameraPreviewTransform() { }

  public static int bufferRotation(int sensorOrientation, int displayRotation,
                                   boolean frontFacing) {
    // Both angles are normalised into 0..359 first, so negative input works.
    int sensor = ((sensorOrientation % 360) + 360) % 360;
    int display = ((displayRotation % 360) + 360) % 360;
    // Back camera, sensor 90, display 270: (90-270+360)%360 = 180. Front camera: (90+270)%360 = 0.
    return frontFacing ? (sensor + display) % 360
                       : (sensor - display + 360) % 360;
  }

  public static int jpegOrientation(int sensorOrientation, int displayRotation,
                                    boolean frontFacing) {
    return bufferRotation(sensorOrientation, displayRotation, frontFacing);
  }

  /**
   * Undoes the view's stretch of the buffer, centres on the origin, rotates, scales by the larger
   * axis ratio and moves to the view centre. View 1080x1920, buffer 1920x1080, rotation 90:
   * visual size 1080x1920, scale = max(1, 1) = 1. Invalid sizes return identity.
   */
  public static Matrix textureViewMatrix(int viewWidth, int viewHeight, int bufferWidth,
                                         int bufferHeight, int bufferRotation, boolean mirror) {
    Matrix matrix = new Matrix();
    if (viewWidth <= 0 || viewHeight <= 0 || bufferWidth <= 0 || bufferHeight <= 0)
      return matrix;
    int rotation = ((bufferRotation % 360) + 360) % 360;
    boolean quarter = rotation == 90 || rotation == 270;
    float visuallyW = quarter ? bufferHeight : bufferWidth;
    float visuallyH = quarter ? bufferWidth : bufferHeight;
    float scale = Math.max(viewWidth / visuallyW, viewHeight / visuallyH);
    matrix.setScale(bufferWidth / (float) viewWidth, bufferHeight / (float) viewHeight);
    matrix.postTranslate(-bufferWidth / 2f, -bufferHeight / 2f);
    matrix.postRotate(rotation);
    matrix.postScale(scale, scale);
    matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
    // Mirroring flips horizontally around the view centre, after all other steps.
    if (mirror) matrix.postScale(-1f, 1f, viewWidth / 2f, viewHeight / 2f);
    return matrix;
  }

  /**
   * Maps the view's x and y edges through the matrix and divides each length by the buffer size.
   * The ratio of the smaller to the larger result is 1 for uniform scaling and lower when one axis
   * is stretched. Invalid input or a collapsed axis gives 0.
   */
  public static float axisScaleRatio(Matrix matrix, int bufferWidth, int bufferHeight,
                                     int viewWidth, int viewHeight) {
    if (matrix == null || bufferWidth <= 0 || bufferHeight <= 0
        || viewWidth <= 0 || viewHeight <= 0)
      return 0f;
    float[] unit = { 0f, 0f, viewWidth, 0f, 0f, viewHeight };
    matrix.mapPoints(unit);
    float visualPerBufferX = (float) Math.hypot(unit[2] - unit[0], unit[3] - unit[1]) / bufferWidth;
    float visualPerBufferY = (float) Math.hypot(unit[4] - unit[0], unit[5] - unit[1]) / bufferHeight;
    if (visualPerBufferX <= 0f || visualPerBufferY <= 0f) return 0f;
    return Math.min(visualPerBufferX, visualPerBufferY)
        / Math.max(visualPerBufferX, visualPerBufferY);
  }

  public static int displayDegrees(int surfaceRotation) {
    switch (surfaceRotation) {
      case Surface.ROTATION_90:  return 90;
      case Surface.ROTATION_180: return 180;
      case Surface.ROTATION_270: return 270;
      // Any unknown value is treated as 0 degrees.
      case Surface.ROTATION_0:
      default:                   return 0;
    }
  }
}
