/*
 * A BooleanSupplier that, each time it is polled, asks the controller whether the source
 * identified by the request id, serial and grant captured at construction is still current.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.drabedex.viewer.playback.ProtectedMediaSource;

import java.util.function.BooleanSupplier;

final class NativePlaybackGrantCheck implements BooleanSupplier {
  private final NativePlaybackController controller;
  private final long requestId;
  private final long serial;
  private final ProtectedMediaSource.Grant grant;

  NativePlaybackGrantCheck(NativePlaybackController controller, long requestId,
      long serial, ProtectedMediaSource.Grant grant) {
    this.controller = controller;
    this.requestId = requestId;
    this.serial = serial;
    this.grant = grant;
  }

  @Override
  public boolean getAsBoolean() {
    return controller.isSourceCurrent(requestId, serial, grant);
  }
}
