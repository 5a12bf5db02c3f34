// Stand-in for Google Play Games' SnapshotMetadataChange (play-services-games): the cover image
// and description to store with a saved game.
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Unlike Play Games' class, this stub has no getters, so the stored cover image and description
 * can't be read back.
 */
public final class SnapshotMetadataChange {

    private final Bitmap coverImage;
    private final String description;

    private SnapshotMetadataChange(Bitmap coverImage, String description) {
        this.coverImage = coverImage;
        this.description = description;
    }

    public static final class Builder {
        private Bitmap coverImage;
        private String description;

        public Builder setCoverImage(Bitmap coverImage) {
            this.coverImage = coverImage;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(coverImage, description);
        }
    }
}
