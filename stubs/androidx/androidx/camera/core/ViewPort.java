/*
 * Stand-in for the camera device library (androidx.camera): the visible area of a PreviewView,
 * shared by the use cases of a group so a still is cropped like the preview.
 */
package androidx.camera.core;

public final class ViewPort {
    public final int width;
    public final int height;

    public ViewPort(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
