package com.drabedex.viewer.recommendationworkspace;

final class PlaybackRestoreGate {
    private PlaybackRestoreGate() {}

    /**
     * Recovery must be explicit unless playback was freshly authorized, explicitly
     * recovered, or confirmed for restore.
     */
    static boolean requiresExplicitRecovery(boolean freshAuthorization, boolean explicitRecovery,
                                            boolean confirmedForRestore) {
        return !freshAuthorization && !explicitRecovery
            && !confirmedForRestore;
    }
}
