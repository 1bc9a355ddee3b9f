/* Part of the viewer backend stand-in (see ViewerStubServer): the guest identity protocol. */
package com.drabedex.viewer.stub.server;

final class GuestEndpoints {
    private GuestEndpoints() {}

    static void register(Routes routes) {
    }
}
