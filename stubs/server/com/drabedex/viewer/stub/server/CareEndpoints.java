/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the care area's endpoints (content
 * reports, support, appeals, account deletion, consent, promotion links, app update), one
 * registration line in ViewerStubServer.AREAS for all of them.
 */
package com.drabedex.viewer.stub.server;

final class CareEndpoints {
    private CareEndpoints() {}

    static void register(Routes routes) {
        ContentReportEndpoints.register(routes);
        SupportEndpoints.register(routes);
        AppealEndpoints.register(routes);
        DeletionEndpoints.register(routes);
        ConsentEndpoints.register(routes);
        AttributionEndpoints.register(routes);
        UpdateEndpoints.register(routes);
    }
}
