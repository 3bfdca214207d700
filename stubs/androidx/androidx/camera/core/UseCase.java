/*
 * Stand-in for the camera device library (androidx.camera), which no reachable registry serves:
 * the common type of Preview and ImageCapture, so a UseCaseGroup can hold both.
 */
package androidx.camera.core;

public abstract class UseCase {
}
