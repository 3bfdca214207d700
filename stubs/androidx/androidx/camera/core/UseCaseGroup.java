/*
 * Stand-in for the camera device library (androidx.camera): use cases bound together, with an
 * optional shared ViewPort.
 */
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class UseCaseGroup {
    /**
     * These are public fields here; CameraX's UseCaseGroup exposes them through getUseCases and
     * getViewPort.
     */
    public final List<UseCase> useCases;
    public final ViewPort viewPort;

    private UseCaseGroup(List<UseCase> useCases, ViewPort viewPort) {
        this.useCases = useCases;
        this.viewPort = viewPort;
    }

    public static final class Builder {
        private final List<UseCase> useCases = new ArrayList<>();
        private ViewPort viewPort;

        public Builder addUseCase(UseCase useCase) { useCases.add(useCase); return this; }

        public Builder setViewPort(ViewPort viewPort) { this.viewPort = viewPort; return this; }

        public UseCaseGroup build() { return new UseCaseGroup(useCases, viewPort); }
    }
}
