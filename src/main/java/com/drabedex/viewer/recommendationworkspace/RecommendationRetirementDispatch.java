package com.drabedex.viewer.recommendationworkspace;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Once the original navigation future completes, runs on the UI executor either the navigation
 * (on success) or the uncertain callback (on failure), but only while the owner is still current.
 */
final class RecommendationRetirementDispatch {
    private RecommendationRetirementDispatch() {}

    static void afterRetirement(CompletableFuture<Void> original,
            Executor ui, BooleanSupplier current, Runnable navigate,
            Runnable uncertain) {
        // All five arguments are required; nothing is registered if any is null.
        if (original == null || ui == null || current == null
                || navigate == null || uncertain == null) {
            throw new IllegalArgumentException(
                    "Missing original navigation owner");
        }
        // The currency check runs on the UI executor at execution time, so a retirement between
        // completion and dispatch drops both callbacks.
        original.whenComplete((value, failure) -> ui.execute(() -> {
            if (!current.getAsBoolean()) return;
            if (failure == null) navigate.run();
            else uncertain.run();
        }));
    }
}
