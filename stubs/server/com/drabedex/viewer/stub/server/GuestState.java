/* Part of the viewer backend stand-in (see ViewerStubServer): guests, their sessions and proofs. */
package com.drabedex.viewer.stub.server;

public final class GuestState {
}
