/* Part of the viewer backend stand-in (see ViewerStubServer): a guest request whose proof was checked. */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonObject;

/**
 * A proof-bound guest request after {@link GuestEndpoints#verify}: the ticket's context and what its
 * auth kind bound (registration, guest, guest session, signed-in member).
 */
public final class GuestCall {
    public final StubCall call;
    public final String action;
    /** The proof ticket's context as it was issued. */
    public final JsonObject context;
    /** The registration (every auth kind; for BOOTSTRAP_KEY the only binding). */
    public final GuestState.Registration registration;
    /** The guest; null for BOOTSTRAP_KEY. */
    public final GuestState.Guest guest;
    /** The guest session whose capability was presented (ACTIVE, PRINCIPAL, RENEW_LOCATOR); else null. */
    public final GuestState.Session session;
    /** The signed-in member's session (USER_AND_KEY); else null. */
    public final StubState.Session member;

    GuestCall(StubCall call, String action, JsonObject context, GuestState.Registration registration,
              GuestState.Guest guest, GuestState.Session session, StubState.Session member) {
        this.call = call;
        this.action = action;
        this.context = context;
        this.registration = registration;
        this.guest = guest;
        this.session = session;
        this.member = member;
    }

    public JsonObject json() { return call.json(); }

    public GuestState guests() { return call.state.guests; }

    /** The X-Guest-Playback-Access token (its hash matched the proof); null for other actions. */
    public String playbackAccess() { return call.header("X-Guest-Playback-Access"); }
}
