/*
 * Parcelable creator that rebuilds bubble state objects from a parcel and allocates typed arrays
 * of them, as Android's parcel unmarshalling expects. Each interface method delegates to a public
 * helper that does the same work.
 */
package com.raldator.android.views;

import android.os.Parcel;
import android.os.Parcelable;

final class BubbleStateCreator implements Parcelable.Creator {
    @Override
    public ViewSceneComposer.ViewNubbinBubble.BubbleState createFromParcel(Parcel source) {
        return createBubbleState(source);
    }

    public ViewSceneComposer.ViewNubbinBubble.BubbleState createBubbleState(Parcel source) {
        // The parcel constructor must read values in the same order they were written to the
        // parcel.
        return new ViewSceneComposer.ViewNubbinBubble.BubbleState(source);
    }

    @Override
    public ViewSceneComposer.ViewNubbinBubble.BubbleState[] newArray(int size) {
        return newBubbleStateArray(size);
    }

    public ViewSceneComposer.ViewNubbinBubble.BubbleState[] newBubbleStateArray(int size) {
        // Entries start as null; the caller fills them.
        return new ViewSceneComposer.ViewNubbinBubble.BubbleState[size];
    }
}
