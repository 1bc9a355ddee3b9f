/*
 * Forwards each output-guard change, with its reason and unsafe flag, to the controller together
 * with the request id and serial fixed at construction.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.drabedex.viewer.playbackoutput.PlaybackOutputGuard;

final class NativePlaybackOutputListener implements PlaybackOutputGuard.Listener {
  private final NativePlaybackController controller;
  private final long requestId;
  private final long serial;

  NativePlaybackOutputListener(
      NativePlaybackController controller, long requestId, long serial) {
    this.controller = controller;
    this.requestId = requestId;
    this.serial = serial;
  }

  @Override
  public void changed(PlaybackOutputGuard.Reason reason, boolean unsafe) {
    controller.handleOutputChange(requestId, serial, reason, unsafe);
  }
}
