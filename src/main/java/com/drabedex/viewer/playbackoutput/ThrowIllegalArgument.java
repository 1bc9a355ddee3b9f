package com.drabedex.viewer.playbackoutput;

/** Rejects an object that the resource closer cannot close. */
public final class ThrowIllegalArgument {
    private ThrowIllegalArgument() {
    }

    /**
     * Always throws without a message; the argument is not used.
     */
    public static void fail(Object resource) {
        throw new IllegalArgumentException();
    }
}
