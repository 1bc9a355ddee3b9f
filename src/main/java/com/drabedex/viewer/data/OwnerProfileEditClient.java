package com.drabedex.viewer.data;

import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.security.SessionPairChanges;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads the owner's editable profile and saves a new display name against the revision it was
 * read at. A save whose result cannot be known reports UNKNOWN; a revision that moved on reports
 * CONFLICT.
 */
public final class OwnerProfileEditClient {
    private static final int MAX_RESPONSE_BYTES = 65_536;

    public enum Failure {
        CONFIGURATION, UNAUTHENTICATED, SESSION_CHANGED, INVALID_REQUEST,
        CONFLICT, UNAVAILABLE, INVALID_RESPONSE, UNKNOWN
    }

    public static final class EditException extends Exception {
        public final Failure failure;
        EditException(Failure failure) {
            super(failure.name());
            this.failure = failure;
        }
    }

    /**
     * One profile state. revision counts saves and is a decimal string; updatedAt is null until
     * the first save; changed is null for a read and says for a save whether the name changed.
     */
    public static final class Record {
        public final String userID;
        public final String displayName;
        public final String revision;
        public final String updatedAt;
        public final String asOf;
        public final Boolean changed;
        private Record(String userID, String displayName, String revision, String updatedAt,
                       String asOf, Boolean changed) {
            this.userID = userID;
            this.displayName = displayName;
            this.revision = revision;
            this.updatedAt = updatedAt;
            this.asOf = asOf;
            this.changed = changed;
        }
    }

    /** A new display name bound to the record it was prepared from. */
    public static final class Command {
        final String userID;
        final String expectedRevision;
        final String displayName;
        private Command(String userID, String expectedRevision, String displayName) {
            this.userID = userID;
            this.expectedRevision = expectedRevision;
            this.displayName = displayName;
        }
    }

    private final String baseUrl;
    private final FavoriteAccountPager.SessionSource sessions;

    public OwnerProfileEditClient(String baseUrl, FavoriteAccountPager.SessionSource sessions) {
        this.baseUrl = baseUrl;
        this.sessions = sessions;
    }

    /**
     * A name that can be saved: 1 to 120 code points, no leading or trailing whitespace, and no
     * control, format or unpaired surrogate characters.
     */
    public static boolean validTarget(String value) {
        return value != null && !value.isEmpty() && value.strip().equals(value)
                && OwnerProfileClient.displayName(value)
                && value.codePoints().noneMatch(c -> c >= 0xD800 && c <= 0xDFFF);
    }

    public static Command command(Record record, String target) throws EditException {
        if (record == null || record.revision == null || !validTarget(target)) {
            throw new EditException(Failure.INVALID_REQUEST);
        }
        return new Command(record.userID, record.revision, target);
    }

    public Record query() throws EditException {
        return call("/v1/account/profile/edit/query", null);
    }

    public Record save(Command command) throws EditException {
        if (command == null) throw new EditException(Failure.INVALID_REQUEST);
        return call("/v1/account/profile/update", command);
    }

    private Record call(String path, Command command) throws EditException {
        URL endpoint = OwnerProfileClient.endpoint(baseUrl, path);
        if (endpoint == null) throw new EditException(Failure.CONFIGURATION);
        long revision = SessionPairChanges.revision();
        FavoriteAccountPager.Tokens selected = current(revision);
        if (selected == null) throw new EditException(Failure.UNAUTHENTICATED);
        CurrentSessionRestoreClient.Identity owner;
        try {
            owner = new CurrentSessionRestoreClient(baseUrl, () -> current(revision)).restore();
        } catch (CurrentSessionRestoreClient.RestoreException e) {
            switch (e.failure) {
                case CONFIGURATION -> throw new EditException(Failure.CONFIGURATION);
                case SESSION_CHANGED -> throw new EditException(Failure.SESSION_CHANGED);
                case UNAVAILABLE, INVALID_RESPONSE -> throw new EditException(Failure.UNAVAILABLE);
                default -> throw new EditException(Failure.UNAUTHENTICATED);
            }
        }
        // A command prepared for another account is never sent.
        if (command != null && !owner.publicUserID.equals(command.userID)) {
            throw new EditException(Failure.SESSION_CHANGED);
        }
        byte[] body;
        if (command == null) body = new byte[] {'{', '}'};
        else {
            JsonObject request = new JsonObject();
            request.addProperty("expected_revision", new BigInteger(command.expectedRevision));
            request.addProperty("display_name", command.displayName);
            body = request.toString().getBytes(StandardCharsets.UTF_8);
        }
        Failure failure = null;
        Record parsed = null;
        boolean sent = false;
        try {
            if (!OwnerProfileClient.same(selected, current(revision))) {
                throw new EditException(Failure.SESSION_CHANGED);
            }
            sent = command != null;
            BearerJsonTransport.Reply reply = BearerJsonTransport.post(
                    endpoint, selected.access, body, MAX_RESPONSE_BYTES);
            // These statuses are definite refusals, so a refused save was not applied.
            if (reply.status == 401 || reply.status == 403) failure = Failure.UNAUTHENTICATED;
            else if (reply.status == 409 && command != null) failure = Failure.CONFLICT;
            else if (reply.status == 400) failure = Failure.INVALID_REQUEST;
            else if (reply.status != 200) failure = sent ? Failure.UNKNOWN : Failure.UNAVAILABLE;
            else {
                parsed = OwnerProfileClient.envelope(reply.body,
                        reader -> readRecord(reader, owner.publicUserID, command));
                if (parsed == null) failure = sent ? Failure.UNKNOWN : Failure.INVALID_RESPONSE;
            }
        } catch (EditException e) {
            failure = e.failure;
        } catch (BearerJsonTransport.InvalidResponse e) {
            failure = sent ? Failure.UNKNOWN : Failure.INVALID_RESPONSE;
        } catch (IOException e) {
            failure = sent ? Failure.UNKNOWN : Failure.UNAVAILABLE;
        }
        // A session change during the call outranks any other result.
        if (!OwnerProfileClient.same(selected, current(revision))) {
            throw new EditException(Failure.SESSION_CHANGED);
        }
        if (failure != null) throw new EditException(failure);
        return parsed;
    }

    private FavoriteAccountPager.Tokens current(long revision) throws EditException {
        if (revision != SessionPairChanges.revision()) throw new EditException(Failure.SESSION_CHANGED);
        try {
            FavoriteAccountPager.Tokens pair = sessions == null ? null : sessions.current();
            if (revision != SessionPairChanges.revision()) throw new EditException(Failure.SESSION_CHANGED);
            return pair;
        } catch (EditException e) {
            throw e;
        } catch (Exception e) {
            throw new EditException(Failure.UNAUTHENTICATED);
        }
    }

    /**
     * A read has exactly user_id, display_name, revision, updated_at and as_of; a save adds
     * changed, must carry the saved name, and moves the revision on exactly when changed is true.
     */
    private static Record readRecord(JsonReader reader, String expectedUser, Command command)
            throws IOException {
        if (reader.peek() != JsonToken.BEGIN_OBJECT) return null;
        reader.beginObject();
        Set<String> names = new HashSet<>();
        String user = null, name = null, revision = null, updated = null, asOf = null;
        Boolean changed = null;
        while (reader.hasNext()) {
            String field = reader.nextName();
            if (!names.add(field)) return null;
            switch (field) {
                case "user_id" -> user = OwnerProfileClient.string(reader);
                case "display_name" -> name = OwnerProfileClient.nullableString(reader);
                case "revision" -> {
                    if (reader.peek() != JsonToken.NUMBER) return null;
                    revision = reader.nextString();
                }
                case "updated_at" -> updated = OwnerProfileClient.nullableString(reader);
                case "as_of" -> asOf = OwnerProfileClient.string(reader);
                case "changed" -> {
                    if (command == null || reader.peek() != JsonToken.BOOLEAN) return null;
                    changed = reader.nextBoolean();
                }
                default -> { return null; }
            }
        }
        reader.endObject();
        if (names.size() != (command == null ? 5 : 6) || !expectedUser.equals(user)
                || !OwnerProfileClient.displayName(name)
                || revision == null || !revision.matches("0|[1-9][0-9]{0,18}")
                || (updated != null && !OwnerProfileClient.utc(updated))
                || !OwnerProfileClient.utc(asOf)) {
            return null;
        }
        if (command != null && (changed == null || !command.displayName.equals(name)
                || changed == command.expectedRevision.equals(revision))) {
            return null;
        }
        return new Record(user, name, revision, updated, asOf, changed);
    }
}
