/*
 * Holds one flag that accepted sets and reset clears. canSubmit allows a submission only while no
 * receipt is held and neither the outcome nor the upload is unknown.
 */
package com.drabedex.viewer.ui;

/** Gates appeal submission until the service accepts one request. */
final class AppealReceiptState {
    private boolean received;

    void reset() {
        received = false;
    }

    void accepted() {
        received = true;
    }

    boolean canSubmit(boolean outcomeUnknown, boolean uploadUnknown) {
        return !received && !outcomeUnknown && !uploadUnknown;
    }

    boolean hasReceipt() {
        return received;
    }

    /**
     * Reports a failure when either detail flag is set, unless the outcome is unknown.
     */
    static boolean isDetailReadFailure(boolean detailRead, boolean detailScreen,
            boolean outcomeUnknown) {
        return (detailRead || detailScreen) && !outcomeUnknown;
    }
}
