/*
 * A pair fence whose current() asks the controller whether the activation identified by the
 * captured request id, serial, session token and playback client is still current; exceptions from
 * that check reach the caller unchanged.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.drabedex.viewer.data.ViewerPlaybackClient;
import com.drabedex.viewer.playback.ProtectedMediaSource;

final class NativePlaybackPairFence implements ProtectedMediaSource.PairFence {
  private final NativePlaybackController controller;
  private final long requestId;
  private final long serial;
  private final String sessionToken;
  private final ViewerPlaybackClient client;

  NativePlaybackPairFence(NativePlaybackController controller,
      long requestId, long serial, String sessionToken, ViewerPlaybackClient client) {
    this.controller = controller;
    this.requestId = requestId;
    this.serial = serial;
    this.sessionToken = sessionToken;
    this.client = client;
  }

  @Override
  public boolean current() throws Exception {
    return controller.isActivationCurrent(requestId, serial, sessionToken, client);
  }
}
