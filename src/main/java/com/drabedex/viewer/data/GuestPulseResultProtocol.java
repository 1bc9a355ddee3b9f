/*
 * Extends a protocol catalog in place with a pulse-result read operation and returns the same
 * object. Two schemas are derived from copies of HeartbeatRequest: a query that also requires
 * body_sha256, and a read result that also requires status COMMITTED. The action and path are
 * appended to the ProofContext enums together with a conditional rule, and an operation entry
 * joining path, action and both schemas is appended to operations. Each call appends again, so a
 * catalog should go through extend only once.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class GuestPulseResultProtocol {
    private static final String ACTION = "PLAYBACK_PULSE_RESULT";
    private static final String PATH = "/v1/viewer/guest/playback/pulse/result";

    private GuestPulseResultProtocol() {
    }

    static JsonObject extend(JsonObject catalog) {
        JsonObject schemas = catalog.getAsJsonObject("schemas");
        JsonObject heartbeat = schemas.getAsJsonObject("HeartbeatRequest");
        // Copying first keeps the shared HeartbeatRequest schema free of the sequence_no minimum
        // and of the added fields.
        JsonObject query = heartbeat.deepCopy();
        query.getAsJsonObject("properties").getAsJsonObject("sequence_no")
            .addProperty("minimum", 0);
        // Copied after the minimum is set but before body_sha256 is added, so the read schema
        // keeps sequence_no >= 0 without requiring the hash.
        JsonObject result = query.deepCopy();
        required(query, "body_sha256", GuestIdentityProtocol.object("$ref", "#/components/schemas/Hash"));
        required(result, "status", GuestIdentityProtocol.object("const", "COMMITTED"));
        schemas.add("GuestPulseResultQuery", query);
        schemas.add("GuestPulseResultRead", result);
        extendProofContext(schemas.getAsJsonObject("ProofContext"));
        catalog.getAsJsonArray("operations").add(GuestIdentityProtocol.object(
            "path", PATH,
            "action", ACTION,
            "request", "GuestPulseResultQuery",
            "result", "GuestPulseResultRead",
            "auth", "KEY",
            "playback", "NONE"
        ));
        return catalog;
    }

    private static void extendProofContext(JsonObject context) {
        JsonObject properties = context.getAsJsonObject("properties");
        properties.getAsJsonObject("action").getAsJsonArray("enum").add(ACTION);
        properties.getAsJsonObject("path").getAsJsonArray("enum").add(PATH);
        JsonArray whenRequired = new JsonArray();
        whenRequired.add("action");
        JsonArray allOf = context.getAsJsonArray("allOf");
        // The rule applies only when action is present and equals ACTION. It then pins path,
        // restricts command_key, and requires the capability, access, handoff and license fields
        // to be null. In the pattern, the sequence part is 0 or one to ten digits with no leading
        // zero, so ":01" fails. The final lookahead rejects any trailing character, such as a
        // newline that $ alone would allow.
        allOf.add(GuestIdentityProtocol.object(
            "if", GuestIdentityProtocol.object(
                "properties", GuestIdentityProtocol.object("action", GuestIdentityProtocol.object("const", ACTION)),
                "required", whenRequired
            ),
            "then", GuestIdentityProtocol.object("properties", GuestIdentityProtocol.object(
                "path", GuestIdentityProtocol.object("const", PATH),
                "command_key", GuestIdentityProtocol.object("type", "string", "pattern",
                    "^GPULSE:PBS-[0-9a-f]{32}:(0|[1-9][0-9]{0,9})$(?![\\s\\S])"),
                "playback_session_id", GuestIdentityProtocol.object("$ref", "#/components/schemas/PBSID"),
                "source_sha256", GuestIdentityProtocol.object("$ref", "#/components/schemas/Hash"),
                "capability_sha256", GuestIdentityProtocol.object("type", "null"),
                "playback_access_sha256", GuestIdentityProtocol.object("type", "null"),
                "handoff_id", GuestIdentityProtocol.object("type", "null"),
                "license_request_id", GuestIdentityProtocol.object("type", "null"),
                "license_challenge_sha256", GuestIdentityProtocol.object("type", "null")
            ))
        ));
    }

    private static void required(
        JsonObject schema,
        String name,
        JsonObject property
    ) {
        // Both required and properties must already exist in the schema, and the name is appended
        // even if it is already listed.
        JsonArray required = schema.getAsJsonArray("required");
        required.add(name);
        schema.getAsJsonObject("properties").add(name, property);
    }
}
