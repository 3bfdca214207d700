/*
 * Stand-in for the camera device library (androidx.camera): a still that could not be taken.
 */
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
