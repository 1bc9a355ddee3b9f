/*
 * Merges an extension, stored as a base64-encoded gzip blob, into a JSON document that holds a
 * "schemas" object and an "operations" array. extend decodes and inflates the blob into memory
 * capped at 64 KiB, parses the bytes with GuestIdentityProtocol.parse, and then works on a Gson
 * deep copy, so the caller's object is never modified. Every extension schema and operation is
 * added to that copy. A schema key that is already present, or an operation whose "path" text
 * matches one already in the copy, aborts the whole merge with an IOException.
 */
package com.drabedex.viewer.recommendationworkspace;

import com.google.gson.JsonObject;
import com.drabedex.viewer.data.GuestIdentityProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public final class GuestRecommendationCatalog {
  /**
   * Compressed payload that is decoded and inflated again on every call to extend; nothing is
   * cached.
   */
  private static final String EXTENSION =
      "H4sIAAAAAAAC/+1aW3PiNhT+LXX3oe3AQGhCCy8dNmGzzGYhC2Rn2oR6hC2MurZFJZuGzfi/90gCLMcXLnHTmR2e1pbP+XRuOjp82SeDW3PsIW60n4zrEPNgiC3qedi3UUCoP8R/i0XxNVgtsNE26PQvbAVGxUC2TYQIcm8ZXWAWEAwoM+RyXDEY6BGGbaN9b3iIfcGBaVEbg9oCOdjk5Kt4tkLGKTMmsKpBPCU04p15wIjvSIggwMyHpT/vO9U/Jk+N6M0Pv313//DAHx5Gkx+NqGKExHSphVwJ8IbhGUh/XwPXFtTHfsBra79rN0oq0i2L9yR+gB3MYFOP+MQLPaN9Bs/oUT036tHWiwxDQe4G+04wN9rNi4ufmynTUfVrvdoyq5OfnjkQAW5GOnoB9l6UC5shD5nEBp2ABK5IAmXEIaBpush3QogBrM0RN0PfxowHCLaeuhCYcLrRyPiKQptQ+MRpyCyczuh23x3Z6F2JTKiNsgJK/E1AzxLhPas3zqMsX4pBGkmQZlTsegw2pdTFyDeigmhkSq8DBN8s6ouDZQy7l4OPH7v9q864N+jnpv426c3hqYf9ZsQJmUQTiq4D4QrmnrkE29Ua6HMBBYfAlvWbOLkuWk2R9cVk2FHi8SGrGARKk8O/Pn4EDXUkYBNu0pmoizli2FTpSVdH0jRYwL44XffGXf9y0H/Xu74bdq8ARXuZRFkeFB7cunZwzxut81bzl0brInrmdZwZGcOockw3ku3kWbgOUD2ieanwx3sgxtBKtaCe+tSoa1JFoHl9RxSmnl2AAc0B4NwfcFJlI4wqWw0/dF0jkumUtZIRphllHhJHBYzB1YB40uNESR1nS6N+/muGKXknkFE6u6RQWI8vuxCxvySM+gAs1az1gfRwMKe2Kou5oVTACNWtp9RemeBy46IpLk4wC5qN+QWvpKBDwFlppJJ2YkUbL4mF1bMFBsCmBBokg+X1oQeQGJljzrcwmxdN2EILNCUuCTSdbaUnlLeryLJgXdtCtsD43QX7fI7NhL+bRWuOXBfSpcnPwXM6mym5kGOmPSUskCu6/3IhaU6qF+nJ2XFQuppotE1kbmsfmZ/uusPfheg61Zro7WA0VkOIKMx4vbY8qy0J/gezmkxqjSVqktcgZmwlNLXw7bB7PdSpu1YvrB167xGfCxW9+o47eK28UagNs9DTWaXVTE10GQ3jed0nbCkOQKwoo5AB7mjB3A/1ehvUDLi4DPfGu5IqeYBZZ/mAAKw1MqG1hrBnRWjHbm8bRkonz79U7ynJuXQD2xt47W0GaFYH3Bv29u0oLwg5PbQEi5NNuATAjC6+fwRuPhSDpm6BEgzWrpED0KROXro2l9HeeIVAx9RSIeARPagQr+SiLBq7xsSCGfxFU9dC4Kg5wKe+JfmH9TAHgzHnIbZNJJ7x4wJ0uHhJTQdbkB2NURqtLli12Q75vhSKYpMOn9ET42mku7QDa7weqDW/99IoyldPbF4GeaRNsttBOTEoLtDKpchOp8rZcxqKr+1DJrgjp62NtYendxPMOOwy134wEr+Dygi1xg3pP3lfyOX8H1xeToh46AalUig5EdtFlaw5IFhkrsaRLJFLbDOEmc4thSKpwLfO507vpvP2pisJk/88c6/Pe+zm01SYj/udcl5vlcJV6KkttCRTPf+m1Ov7RE+c6InD6AnoFeNuf2yO3neG3VLICUvVY1Vycydq4kRNnKiJEzVxoiZO1MS3Qk2kBq4TMZFx0+SOpa9KS6Ss+FZIiZy57RUoiSzKIZIRF06qv0jJQ6YmxX3/egW1iDyRCifNe/BPa5FNHHI4ma3/IFFAnwgxxQPk/icL2CqU1ncux73PXe23Aqz1B/2u7BD7eigPJq/Jso8dla/SAFmZunu7PEmX8g6ftDa1de12OBi8M3ujEcTuQAezZvxkAvUqSWUvq3hTHmfV2XMvM7idl2Uu6VgJeStuQEX+HJWzSfQvZ3BTDs4nAAA=";

  /**
   * A private constructor keeps the class static-only.
   */
  private GuestRecommendationCatalog() {
  }

  /**
   * Returns a new document and throws if the payload cannot be read, exceeds the size bound, or
   * collides with any existing schema name or operation path; no partial result is ever returned.
   */
  public static JsonObject extend(JsonObject original)
      throws Exception {
    var raw = Base64.getDecoder().decode(EXTENSION);
    var output = new ByteArrayOutputStream();
    try (var stream = new GZIPInputStream(new ByteArrayInputStream(raw))) {
      var buffer = new byte[4096];
      int count;
      while ((count = stream.read(buffer)) != -1) {
        // Refuse to inflate the embedded extension beyond 64 KiB.
        if (output.size() + count > 65_536) {
          // The check runs before the write, so the buffer never exceeds 65,536 bytes; for
          // example, 63,000 bytes already held plus a 4,096-byte read is 67,096, which throws.
          throw new IOException("Recommendation catalog bound");
        }
        output.write(buffer, 0, count);
      }
    }
    var extension = GuestIdentityProtocol.parse(output.toByteArray());
    // Later additions go into the copy only, so a collision thrown partway leaves the input
    // untouched.
    var result = original.deepCopy();
    var schemas = result.getAsJsonObject("schemas");
    for (var key : extension.getAsJsonObject("schemas").keySet()) {
      if (schemas.has(key)) {
        throw new IOException("Recommendation schema collision");
      }
      // The extension value is copied so the result shares no elements with the parsed extension.
      schemas.add(key, extension.getAsJsonObject("schemas").get(key).deepCopy());
    }
    for (var operation : extension.getAsJsonArray("operations")) {
      // The scan covers operations added earlier in this loop too, so two extension operations
      // with the same path also collide with each other.
      for (var prior : result.getAsJsonArray("operations")) {
        if (GuestIdentityProtocol.text(prior.getAsJsonObject(), "path")
            .equals(GuestIdentityProtocol.text(operation.getAsJsonObject(), "path"))) {
          throw new IOException("Recommendation operation collision");
        }
      }
      result.getAsJsonArray("operations").add(operation.deepCopy());
    }
    return result;
  }
}
