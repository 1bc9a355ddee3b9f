/*
 * Builds an extended protocol description from a JSON source without changing the source. A deep
 * copy gets, for each of four catalog routes, a payload schema, three proof schemas cloned from
 * the GuestRecommendation templates, and two operation entries. The source must already hold a
 * "schemas" object with the three GuestRecommendationProof* templates and an "operations" array.
 * Otherwise a getAs call yields null or a wrong type, and the method fails with an exception.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class CatalogIdentityProtocol {
  private CatalogIdentityProtocol(){}
  static JsonObject extend(JsonObject source){
    JsonObject protocol=source.deepCopy();
    JsonObject schemas=protocol.getAsJsonObject("schemas");
    JsonArray operations=protocol.getAsJsonArray("operations");
    // Each row is {name suffix, endpoint path, action constant}. The suffix builds every generated
    // name, so "Query" yields CatalogQueryPayload, CatalogQueryProofIssue,
    // CatalogQueryProofContext and CatalogQueryProofTicket.
    String[][] routes={
      {"Query","/v1/viewer/dramas/query","CATALOG_QUERY"},
      {"Detail","/v1/viewer/dramas/detail","CATALOG_DETAIL"},
      {"Episodes","/v1/viewer/dramas/episodes/query","CATALOG_EPISODES"},
      {"Poster","/v1/viewer/dramas/poster/query","CATALOG_POSTER"}
    };
    for(String[] route:routes){
      String payload="Catalog"+route[0]+"Payload";
      String issue="Catalog"+route[0]+"ProofIssue";
      String context="Catalog"+route[0]+"ProofContext";
      String ticket="Catalog"+route[0]+"ProofTicket";
      schemas.add(payload,GuestIdentityProtocol.object("type","object"));
      // Each template is deep-copied before action and payload are overridden. The shared
      // GuestRecommendation schemas therefore stay intact for the next route.
      JsonObject issueSchema=schemas.getAsJsonObject("GuestRecommendationProofIssueRequest").deepCopy();
      issueSchema.getAsJsonObject("properties").add("action",GuestIdentityProtocol.object("const",route[2]));
      issueSchema.getAsJsonObject("properties").add("payload",GuestIdentityProtocol.object("$ref","#/components/schemas/"+payload));
      schemas.add(issue,issueSchema);
      JsonObject contextSchema=schemas.getAsJsonObject("GuestRecommendationProofContext").deepCopy();
      contextSchema.getAsJsonObject("properties").add("action",GuestIdentityProtocol.object("const",route[2]));
      contextSchema.getAsJsonObject("properties").add("path",GuestIdentityProtocol.object("const",route[1]));
      schemas.add(context,contextSchema);
      JsonObject ticketSchema=schemas.getAsJsonObject("GuestRecommendationProofTicket").deepCopy();
      // The ticket's context points at this route's own context schema, which pins both the action
      // and the path.
      ticketSchema.getAsJsonObject("properties").add("context",GuestIdentityProtocol.object("$ref","#/components/schemas/"+context));
      schemas.add(ticket,ticketSchema);
      // Adds the catalog endpoint itself with ACTIVE auth, then a per-route proof endpoint with
      // PROOF_ISSUER auth and a null action.
      operations.add(GuestIdentityProtocol.object("path",route[1],"name","catalog"+route[0],"request",payload,"result","Empty","action",route[2],"auth","ACTIVE","playback","NONE"));
      operations.add(GuestIdentityProtocol.object("path","/v1/viewer/guest/catalog/"+route[0]+"/proof","name","issueGuestProof","request",issue,"result",ticket,"action",null,"auth","PROOF_ISSUER","playback","NONE"));
    }
    return protocol;
  }
}
