// Stand-in for Google Play Games' SnapshotMetadata (play-services-games): the description of a
// saved game, handed back by the saved games picker as a Parcelable extra.
package com.google.android.gms.games.snapshot;

import android.os.Parcelable;

public interface SnapshotMetadata extends Parcelable {
    String getUniqueName();
}
