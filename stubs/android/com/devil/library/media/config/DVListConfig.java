/*
 * Stand-in for the DVMediaSelector media picker's list options (the picker is not served).
 * Options that the stand-in can't act on here (the camera, previews) are kept, not acted on.
 */
package com.devil.library.media.config;

import com.devil.library.media.enumtype.DVMediaType;

public class DVListConfig {
    public boolean multiSelect;
    public boolean needCamera;
    public boolean isUseSystemCamera;
    public DVMediaType mediaType = DVMediaType.PHOTO;
    public int maxDuration;
    public int cameraIconResource;
    public boolean quickLoadVideoThumb;
    public boolean hasPreview;

    public static class Builder {
        private final DVListConfig config = new DVListConfig();

        public Builder multiSelect(boolean multiSelect) {
            config.multiSelect = multiSelect;
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            config.needCamera = needCamera;
            return this;
        }

        public Builder isUseSystemCamera(boolean isUseSystemCamera) {
            config.isUseSystemCamera = isUseSystemCamera;
            return this;
        }

        public Builder mediaType(DVMediaType mediaType) {
            config.mediaType = mediaType;
            return this;
        }

        public Builder maxDuration(int maxDuration) {
            config.maxDuration = maxDuration;
            return this;
        }

        public Builder cameraIconResource(int cameraIconResource) {
            config.cameraIconResource = cameraIconResource;
            return this;
        }

        public Builder quickLoadVideoThumb(boolean quickLoadVideoThumb) {
            config.quickLoadVideoThumb = quickLoadVideoThumb;
            return this;
        }

        public Builder hasPreview(boolean hasPreview) {
            config.hasPreview = hasPreview;
            return this;
        }

        public DVListConfig build() {
            return config;
        }
    }
}
