/* Part of the viewer backend stand-in (see ViewerStubServer). */
package com.drabedex.viewer.stub.server;

/**
 * Answers one request. Throw {@link StubReply#refuse} for a declared error; any other exception
 * becomes 400 INVALID_REQUEST (and its trace is printed).
 */
@FunctionalInterface
public interface Endpoint {
    StubReply handle(StubCall call) throws Exception;
}
