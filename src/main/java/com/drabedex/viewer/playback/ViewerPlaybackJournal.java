package com.drabedex.viewer.playback;

import com.drabedex.viewer.data.CatalogClient;
import com.drabedex.viewer.data.GuestPlaybackClient;
import com.drabedex.viewer.data.ViewerPlaybackClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class ViewerPlaybackJournal {
    public interface BindingProvider {
        /** The binding the journal currently serves; every transaction is fenced against it. */
        String currentBinding() throws Exception;
    }
    public enum Status {
        PENDING,
        UNKNOWN,
        CONFIRMED
    }

    public static final class Ticket<T> {
        public final T record;
        public final boolean fresh;

        private Ticket(T record, boolean fresh) {
            this.record = record;
            this.fresh = fresh;
        }
    }

    public static final class Authorization {
        public final String binding;
        public final String episodeID;
        public final String drmType;
        public final String idempotencyKey;
        public final Status status;
        public final String playbackSessionID;
        public final String releaseLanguage;

        private Authorization(
                String binding,
                String episodeID,
                String drmType,
                String idempotencyKey,
                Status status,
                String playbackSessionID,
                String releaseLanguage
        ) {
            this.binding = binding;
            this.episodeID = episodeID;
            this.drmType = drmType;
            this.idempotencyKey = idempotencyKey;
            this.status = status;
            this.playbackSessionID = playbackSessionID;
            this.releaseLanguage = releaseLanguage;
        }

        @Override
        public String toString() {
            // Identity and token-minting state stay out of logs.
            return "PlaybackAuthorization[redacted]";
        }
    }

    public static final class License {
        public final String binding;
        public final String playbackSessionID;
        public final String drmType;
        public final String challengeSHA256;
        public final String requestID;
        public final Status status;

        private License(
                String binding,
                String playbackSessionID,
                String drmType,
                String challengeSHA256,
                String requestID,
                Status status
        ) {
            this.binding = binding;
            this.playbackSessionID = playbackSessionID;
            this.drmType = drmType;
            this.challengeSHA256 = challengeSHA256;
            this.requestID = requestID;
            this.status = status;
        }

        @Override
        public String toString() {
            return "PlaybackLicense[redacted]";
        }
    }

    public static final class Pulse {
        public final String binding;
        public final String playbackSessionID;
        public final long sequenceNo;
        public final long positionMS;
        public final Status status;

        private Pulse(
                String binding,
                String playbackSessionID,
                long sequenceNo,
                long positionMS,
                Status status
        ) {
            this.binding = binding;
            this.playbackSessionID = playbackSessionID;
            this.sequenceNo = sequenceNo;
            this.positionMS = positionMS;
            this.status = status;
        }

        @Override
        public String toString() {
            return "PlaybackPulse[redacted]";
        }
    }

    public static final int MAX_BYTES = 65_536;
    private static final int MAX_SESSIONS = 16;
    private static final int MAX_LICENSES = 32;
    private static final long UINT32 = 0xFFFF_FFFFL;

    private final Store store;
    private final BindingProvider bindingProvider;
    private final SecureRandom random = new SecureRandom();
    private final Set<Ticket<Authorization>> freshAuthorizations =
            Collections.newSetFromMap(new IdentityHashMap<>());

    public interface Access {
        byte[] read() throws Exception;
        void replace(byte[] value) throws Exception;

        /** Access scoped to the given binding; by default this same access. */
        default Access forBinding(String binding) throws Exception {
            return this;
        }
    }

    public interface Store {
        <T> T transaction(Transaction<T> body) throws Exception;
    }

    public interface Transaction<T> {
        T run(Access access) throws Exception;
    }

    private interface Action<T> {
        T run(Ledger ledger, Access access) throws Exception;
    }

    public ViewerPlaybackJournal(Store store, BindingProvider bindingProvider) {
        if (store == null || bindingProvider == null) {
            throw new IllegalArgumentException("invalid playback journal");
        }
        this.store = store;
        this.bindingProvider = bindingProvider;
    }

    // The binding is the SHA-256 of the access/refresh token pair.
    public static String pairBinding(String accessToken, String refreshToken)
            throws JournalException {
        if (accessToken == null || refreshToken == null
                || !accessToken.matches("at_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")
                || !refreshToken.matches("rt_[A-Za-z0-9_-]{42}[AEIMQUYcgkosw048]")) {
            // Only the token shapes are checked here.
            throw new JournalException();
        }
        try {
            byte[] canonical = ("viewer-playback-pair:v1\u0000" + accessToken
                    + "\u0000" + refreshToken)
                    .getBytes(StandardCharsets.UTF_8);
            try {
                return hex(MessageDigest.getInstance("SHA-256").digest(canonical));
            } finally {
                Arrays.fill(canonical, (byte) 0);
            }
        } catch (Exception error) {
            throw new JournalException();
        }
    }

    private <T> T transact(String binding, Action<T> action) throws JournalException {
        if (!hash(binding)) throw new JournalException();
        try {
            return store.transaction(access -> {
                // The binding is fenced before and after the action.
                fence(binding);
                Access same = access.forBinding(binding);
                Ledger ledgerAgain = decode(same.read());
                T result = action.run(ledgerAgain, same);
                fence(binding);
                return result;
            });
        } catch (Exception ignored) {
            throw new JournalException();
        }
    }

    // Keeps only the rows of the given binding; null when it owns no authorization.
    static byte[] isolateBinding(byte[] payload, String binding) throws Exception {
        Ledger ledger = decode(payload);
        if (!ledger.authorizations.removeIf(value -> !binding.equals(value.binding))) {
            return null;
        }

        ledger.licenses.removeIf(value -> !binding.equals(value.binding));
        ledger.pulses.removeIf(value -> !binding.equals(value.binding));
        return encode(ledger);
    }

    private void fence(String binding) throws Exception {
        if (!binding.equals(bindingProvider.currentBinding())) {
            throw new JournalException();
        }
    }

    private void persist(Ledger ledger, Access access) throws Exception {
        byte[] payload = encode(ledger);
        access.replace(payload);
        byte[] verify = access.read();
        // Read the write back; anything other than the same bytes fails closed.
        if (verify == null || !Arrays.equals(payload, verify)) {
            throw new JournalException();
        }
    }

    public Ticket<Authorization> beginAuthorization(String binding, String episodeID, String drmType)
            throws JournalException {
        return beginAuthorization(binding, episodeID, drmType, false);
    }

    public Ticket<Authorization> beginAuthorization(String binding, String episodeID,
                                                    String drmType, boolean explicitNewSession)
            throws JournalException {
        if (!id(episodeID) || !drm(drmType)) {
            throw new JournalException();
        }
        return beginAuthorization(binding, episodeID, drmType, null, explicitNewSession);
    }

    public Ticket<Authorization> beginAuthorization(String binding, String episodeID, String drmType,
                                                    String releaseLanguage, boolean explicitNewSession)
            throws JournalException {
        if (!id(episodeID) || !drm(drmType)
                || releaseLanguage != null && !CatalogClient.validReleaseLanguage(releaseLanguage)) {
            throw new JournalException();
        }
        String language = releaseLanguage == null ? "" : releaseLanguage;
        return transact(binding, (ledger, access) -> {
            Authorization previous = null;
            for (Authorization value : ledger.authorizations) {
                if (value.binding.equals(binding)
                        && value.episodeID.equals(episodeID)
                        && value.drmType.equals(drmType)
                        && value.releaseLanguage.equals(language)) {
                    previous = value;
                    if (value.status != Status.CONFIRMED) {
                        return new Ticket<>(value, false);
                    }
                }
            }
            for (Authorization value : ledger.authorizations) {
                if (value.binding.equals(binding)
                        && value.episodeID.equals(episodeID)
                        && value.drmType.equals(drmType)
                        && value.releaseLanguage.equals(language)
                        && value.status == Status.CONFIRMED) {
                    boolean unresolved = false;
                    for (License license : ledger.licenses) {
                        if (license.playbackSessionID.equals(value.playbackSessionID)
                                && license.status != Status.CONFIRMED) {
                            unresolved = true;
                        }
                    }
                    for (Pulse pulse : ledger.pulses) {
                        if (pulse.playbackSessionID.equals(value.playbackSessionID)
                                && pulse.status != Status.CONFIRMED) {
                            unresolved = true;
                        }
                    }
                    if (unresolved) {
                        // A session with an unsettled license or pulse is
                        // reused until that transaction is closed.
                        return new Ticket<>(value, false);
                    }
                }
            }
            if (previous != null && !explicitNewSession
                    && previous.episodeID.equals(episodeID)
                    && previous.drmType.equals(drmType)) {
                return new Ticket<>(previous, false);
            }
            // At capacity, retire a closed confirmed session of the same
            // binding and DRM, preferring one for a different episode.
            if (ledger.authorizations.size() >= MAX_SESSIONS) {
                Authorization retired = null;
                for (Authorization value : ledger.authorizations) {
                    if (!value.binding.equals(binding)
                            || !value.drmType.equals(drmType)
                            || value.status != Status.CONFIRMED) {
                        continue;
                    }
                    boolean unresolved = false;
                    for (License license : ledger.licenses) {
                        if (license.playbackSessionID.equals(value.playbackSessionID)
                                && license.status != Status.CONFIRMED) {
                            unresolved = true;
                        }
                    }
                    for (Pulse pulse : ledger.pulses) {
                        if (pulse.playbackSessionID.equals(value.playbackSessionID)
                                && pulse.status != Status.CONFIRMED) {
                            unresolved = true;
                        }
                    }
                    if (unresolved) continue;
                    if (retired == null) retired = value;
                    if (!value.episodeID.equals(episodeID)) {
                        retired = value;
                        break;
                    }
                }
                if (retired == null) throw new JournalException();
                String retiredSessionID = retired.playbackSessionID;
                ledger.licenses.removeIf(value -> value.binding.equals(binding)
                        && value.playbackSessionID.equals(retiredSessionID));
                ledger.pulses.removeIf(value -> value.binding.equals(binding)
                        && value.playbackSessionID.equals(retiredSessionID));
                ledger.authorizations.remove(retired);
            }
            Authorization record = new Authorization(
                    binding, episodeID, drmType, key("PSK-"), Status.PENDING, null, language);
            ledger.authorizations.add(record);
            persist(ledger, access);
            Ticket<Authorization> ticket = new Ticket<>(record, true);
            synchronized (freshAuthorizations) {
                freshAuthorizations.add(ticket);
            }
            return ticket;
        });
    }

    public Authorization authorization(String binding) throws JournalException {
        return transact(binding, (ledger, access) -> {
            Authorization selected = null;
            for (Authorization value : ledger.authorizations) {
                if (value.binding.equals(binding)) {
                    if (selected != null) throw new JournalException();
                    selected = value;
                }
            }
            return selected;
        });
    }

    public Authorization authorization(String binding, String episodeID, String drmType) throws JournalException {
        return authorization(binding, episodeID, drmType, null);
    }

    public Authorization authorization(
            String binding,
            String episodeID,
            String drmType,
            String releaseLanguage
    ) throws JournalException {
        if (!id(episodeID) || !drm(drmType)
                || releaseLanguage != null && !releaseLanguage.isEmpty()
                && !CatalogClient.validReleaseLanguage(releaseLanguage)) {
            throw new JournalException();
        }
        return transact(binding, (ledger, access) -> {
            return scopedAuthorization(
                    ledger, binding, episodeID, drmType,
                    releaseLanguage == null ? "" : releaseLanguage);
        });
    }

    public Authorization authorizationForSession(
            String binding,
            String episodeID,
            String drmType,
            String playbackSessionID
    ) throws JournalException {
        if (!id(episodeID) || !drm(drmType) || !typed(playbackSessionID, "PBS-")) {
            throw new JournalException();
        }
        return transact(binding, (ledger, access) ->
                currentSessionAuthorization(ledger, binding, episodeID, drmType, playbackSessionID));
    }

    // True only while the observed confirmed session is still the current
    // one for its scope and has no unsettled license or pulse.
    public boolean confirmedForRestore(String binding, Authorization observed)
            throws JournalException {
        if (observed == null
                || observed.status != Status.CONFIRMED
                || !observed.binding.equals(binding)) {
            return false;
        }
        return transact(binding, (ledger, access) -> {
            Authorization current = scopedAuthorization(
                    ledger, binding, observed.episodeID,
                    observed.drmType, observed.releaseLanguage);
            if (current == null || current.status != Status.CONFIRMED
                    || !observed.idempotencyKey.equals(current.idempotencyKey)
                    || !observed.playbackSessionID.equals(current.playbackSessionID)) {
                return false;
            }
            for (License license : ledger.licenses) {
                if (license.binding.equals(binding)
                        && license.playbackSessionID.equals(current.playbackSessionID)
                        && license.status != Status.CONFIRMED) {
                    return false;
                }
            }
            for (Pulse pulse : ledger.pulses) {
                if (pulse.binding.equals(binding)
                        && pulse.playbackSessionID.equals(current.playbackSessionID)
                        && pulse.status != Status.CONFIRMED) {
                    return false;
                }
            }
            return true;
        });
    }

    // Prefers an unconfirmed row, then a session with an unsettled license
    // or pulse, then the last matching row.
    private static Authorization scopedAuthorization(
            Ledger ledger,
            String binding,
            String episodeID,
            String drmType,
            String releaseLanguage
    ) {
        Authorization selected = null;
        for (Authorization value : ledger.authorizations) {
            if (value.binding.equals(binding)
                    && value.episodeID.equals(episodeID)
                    && value.drmType.equals(drmType)
                    && value.releaseLanguage.equals(releaseLanguage)) {
                selected = value;
                if (value.status != Status.CONFIRMED) {
                    return value;
                }
            }
        }

        for (Authorization value : ledger.authorizations) {
            if (value.binding.equals(binding)
                    && value.episodeID.equals(episodeID)
                    && value.drmType.equals(drmType)
                    && value.releaseLanguage.equals(releaseLanguage)) {
                boolean pendingLicense = false;
                boolean pendingPulse = false;
                for (License license : ledger.licenses) {
                    if (license.playbackSessionID.equals(value.playbackSessionID)
                            && license.status != Status.CONFIRMED) {
                        pendingLicense = true;
                    }
                }
                for (Pulse pulse : ledger.pulses) {
                    if (pulse.playbackSessionID.equals(value.playbackSessionID)
                            && pulse.status != Status.CONFIRMED) {
                        pendingPulse = true;
                    }
                }
                if (pendingLicense || pendingPulse) {
                    return value;
                }
            }
        }
        return selected;
    }

    private static Authorization currentSessionAuthorization(
            Ledger ledger,
            String binding,
            String episodeID,
            String drmType,
            String playbackSessionID
    ) {
        for (Authorization entry : ledger.authorizations) {
            if (entry.binding.equals(binding)
                    && entry.episodeID.equals(episodeID)
                    && entry.drmType.equals(drmType)
                    && playbackSessionID.equals(entry.playbackSessionID)) {
                return scopedAuthorization(
                        ledger, binding, episodeID, drmType, entry.releaseLanguage);
            }
        }
        return null;
    }

    public void confirmAuthorization(String binding, String idempotencyKey, String playbackSessionID)
            throws JournalException {
        if (!typed(idempotencyKey, "PSK-")
                || !typed(playbackSessionID, "PBS-")
                || !playbackSessionID.equals("PBS-" + idempotencyKey.substring("PSK-".length()))) {
            throw new JournalException();
        }
        updateAuthorization(binding, idempotencyKey, Status.CONFIRMED, playbackSessionID);
    }

    public void markAuthorizationUnknown(String binding, String idempotencyKey) throws JournalException {
        updateAuthorization(binding, idempotencyKey, Status.UNKNOWN, null);
    }

    public void retireRejectedFreshAuthorization(
            String binding,
            Ticket<Authorization> ticket,
            ViewerPlaybackClient.Failure rejection
    ) throws JournalException {
        retireFreshAuthorization(binding, ticket, rejection, false);
    }

    public void retireUnsentFreshAuthorization(
            String binding,
            Ticket<Authorization> ticket,
            ViewerPlaybackClient.Failure failure
    ) throws JournalException {
        retireFreshAuthorization(binding, ticket, failure, true);
    }

    private void retireFreshAuthorization(
            String binding,
            Ticket<Authorization> ticket,
            ViewerPlaybackClient.Failure failure,
            boolean requireNotSent
    ) throws JournalException {
        synchronized (freshAuthorizations) {
            if (ticket == null || !ticket.fresh
                    || !freshAuthorizations.remove(ticket) || failure == null) {
                throw new JournalException();
            }
        }
        Authorization record = ticket.record;
        if (record == null || !binding.equals(record.binding)
                || record.status != Status.PENDING || record.playbackSessionID != null) {
            throw new JournalException();
        }
        boolean proven = requireNotSent
                ? failure.didNotDispatchAuthorization(
                        record.episodeID, record.drmType, record.idempotencyKey)
                : failure.rejectsAuthorization(
                        record.episodeID, record.drmType, record.idempotencyKey);
        if (!proven) {
            throw new JournalException();
        }
        retirePendingAuthorization(binding, record);
    }

    public void retireRejectedFreshGuestAuthorization(
            String binding,
            Ticket<Authorization> ticket,
            GuestPlaybackClient.Failure failure
    ) throws JournalException {
        synchronized (freshAuthorizations) {
            if (ticket == null || !ticket.fresh
                    || !freshAuthorizations.remove(ticket)
                    || failure == null
                    || !failure.certainFreshAuthorizationRejection) {
                throw new JournalException();
            }
        }
        Authorization record = ticket.record;
        if (record == null || !binding.equals(record.binding)
                || record.status != Status.PENDING || record.playbackSessionID != null
                || !failure.rejectsAuthorization(
                        record.episodeID, record.drmType, record.idempotencyKey)) {
            throw new JournalException();
        }
        retirePendingAuthorization(binding, record);
    }

    private void retirePendingAuthorization(String binding, Authorization record)
            throws JournalException {
        transact(binding, (ledger, access) -> {
            // A pending PSK cannot already own a license or pulse.
            String impossibleSession = "PBS-" + record.idempotencyKey.substring("PSK-".length());
            for (License value : ledger.licenses) {
                if (impossibleSession.equals(value.playbackSessionID)) {
                    throw new JournalException();
                }
            }
            for (Pulse value : ledger.pulses) {
                if (impossibleSession.equals(value.playbackSessionID)) {
                    throw new JournalException();
                }
            }
            for (int index = 0; index < ledger.authorizations.size(); index++) {
                Authorization value = ledger.authorizations.get(index);
                if (!value.binding.equals(binding)
                        || !value.idempotencyKey.equals(record.idempotencyKey)) {
                    continue;
                }
                if (value.status != Status.PENDING || value.playbackSessionID != null
                        || !value.episodeID.equals(record.episodeID)
                        || !value.drmType.equals(record.drmType)) {
                    throw new JournalException();
                }
                ledger.authorizations.remove(index);
                persist(ledger, access);
                return null;
            }
            throw new JournalException();
        });
    }

    private void updateAuthorization(
            String binding,
            String idempotencyKey,
            Status status,
            String playbackSessionID
    ) throws JournalException {
        transact(binding, (ledger, access) -> {
            for (int index = 0; index < ledger.authorizations.size(); index++) {
                Authorization value = ledger.authorizations.get(index);
                if (!value.binding.equals(binding) || !value.idempotencyKey.equals(idempotencyKey)) {
                    continue;
                }
                if (value.status == Status.CONFIRMED) {
                    if (status != Status.CONFIRMED
                            || !value.playbackSessionID.equals(playbackSessionID)) {
                        throw new JournalException();
                    }
                    return null;
                }
                // A session ID may belong to one authorization only.
                if (status == Status.CONFIRMED) {
                    for (Authorization other : ledger.authorizations) {
                        if (playbackSessionID.equals(other.playbackSessionID)) {
                            throw new JournalException();
                        }
                    }
                }
                ledger.authorizations.set(index, new Authorization(
                        binding, value.episodeID, value.drmType, idempotencyKey, status,
                        playbackSessionID, value.releaseLanguage));
                persist(ledger, access);
                return null;
            }
            throw new JournalException();
        });
    }

    public Ticket<License> beginLicense(
            String binding,
            String playbackSessionID,
            String drmType,
            String challengeSHA256
    ) throws JournalException {
        if (!typed(playbackSessionID, "PBS-") || !drm(drmType) || !hash(challengeSHA256)) {
            throw new JournalException();
        }
        return transact(binding, (ledger, access) -> {
            requireSession(ledger, binding, playbackSessionID, drmType);
            int sameSessionRows = 0;
            for (License value : ledger.licenses) {
                if (!value.playbackSessionID.equals(playbackSessionID)) {
                    continue;
                }
                sameSessionRows++;
                if (value.binding.equals(binding)
                        && value.drmType.equals(drmType)
                        && value.challengeSHA256.equals(challengeSHA256)) {
                    return new Ticket<>(value, false);
                }
            }
            for (License value : ledger.licenses) {
                if (value.playbackSessionID.equals(playbackSessionID)
                        && value.status != Status.CONFIRMED) {
                    // Only one license per session may be unsettled.
                    throw new JournalException();
                }
            }
            if (sameSessionRows >= MAX_LICENSES) {
                throw new JournalException();
            }
            License record = new License(
                    binding, playbackSessionID, drmType, challengeSHA256,
                    key("PLK-"), Status.PENDING);
            ledger.licenses.add(record);
            persist(ledger, access);
            return new Ticket<>(record, true);
        });
    }

    public License license(
            String binding,
            String playbackSessionID,
            String drmType,
            String challengeSHA256
    ) throws JournalException {
        return transact(binding, (ledger, access) -> {
            requireSession(ledger, binding, playbackSessionID, drmType);
            for (License value : ledger.licenses) {
                if (value.binding.equals(binding)
                        && value.playbackSessionID.equals(playbackSessionID)
                        && value.drmType.equals(drmType)
                        && value.challengeSHA256.equals(challengeSHA256)) {
                    return value;
                }
            }
            return null;
        });
    }

    public License pendingLicense(String binding, String playbackSessionID)
            throws JournalException {
        return transact(binding, (ledger, access) -> {
            requireSession(ledger, binding, playbackSessionID, null);
            for (License value : ledger.licenses) {
                if (value.binding.equals(binding)
                        && value.playbackSessionID.equals(playbackSessionID)
                        && value.status != Status.CONFIRMED) {
                    return value;
                }
            }
            return null;
        });
    }

    public void confirmLicense(String binding, String requestID) throws JournalException {
        updateLicense(binding, requestID, Status.CONFIRMED);
    }

    public void markLicenseUnknown(String binding, String requestID) throws JournalException {
        updateLicense(binding, requestID, Status.UNKNOWN);
    }

    private void updateLicense(String binding, String requestID, Status status) throws JournalException {
        transact(binding, (ledger, access) -> {
            for (int index = 0; index < ledger.licenses.size(); index++) {
                License value = ledger.licenses.get(index);
                if (!value.binding.equals(binding) || !value.requestID.equals(requestID)) {
                    continue;
                }
                if (value.status == Status.CONFIRMED) {
                    if (status != Status.CONFIRMED) throw new JournalException();
                    return null;
                }
                ledger.licenses.set(index, new License(
                        binding, value.playbackSessionID, value.drmType, value.challengeSHA256,
                        requestID, status));
                persist(ledger, access);
                return null;
            }
            throw new JournalException();
        });
    }

    public Ticket<Pulse> beginPulse(String binding, String playbackSessionID, long positionMS)
            throws JournalException {
        if (!typed(playbackSessionID, "PBS-") || positionMS < 0 || positionMS > UINT32) {
            throw new JournalException();
        }
        return transact(binding, (ledger, access) -> {
            requireSession(ledger, binding, playbackSessionID, null);
            for (int index = 0; index < ledger.pulses.size(); index++) {
                Pulse value = ledger.pulses.get(index);
                if (!value.binding.equals(binding)
                        || !value.playbackSessionID.equals(playbackSessionID)) {
                    continue;
                }
                if (value.status != Status.CONFIRMED) {
                    return new Ticket<>(value, false);
                }
                if (value.sequenceNo == UINT32) throw new JournalException();
                Pulse next = new Pulse(
                        binding, playbackSessionID, value.sequenceNo + 1, positionMS, Status.PENDING);
                ledger.pulses.set(index, next);
                persist(ledger, access);
                return new Ticket<>(next, true);
            }
            Pulse initial = new Pulse(binding, playbackSessionID, 0, positionMS, Status.PENDING);
            ledger.pulses.add(initial);
            persist(ledger, access);
            return new Ticket<>(initial, true);
        });
    }

    // The final pulse needs the current confirmed session, no unsettled
    // license and an already confirmed pulse to advance from.
    public Ticket<Pulse> beginFinalPulse(
            String binding,
            String episodeID,
            String drmType,
            String playbackSessionID,
            long positionMS
    ) throws JournalException {
        if (!id(episodeID) || !drm(drmType) || !typed(playbackSessionID, "PBS-")
                || positionMS < 0 || positionMS > UINT32) {
            throw new JournalException();
        }
        return transact(binding, (ledger, access) -> {
            Authorization authorization = currentSessionAuthorization(
                    ledger, binding, episodeID, drmType, playbackSessionID);
            if (authorization == null || authorization.status != Status.CONFIRMED
                    || !playbackSessionID.equals(authorization.playbackSessionID)) {
                throw new JournalException();
            }
            for (License license : ledger.licenses) {
                if (license.binding.equals(binding)
                        && license.playbackSessionID.equals(playbackSessionID)
                        && license.status != Status.CONFIRMED) {
                    throw new JournalException();
                }
            }
            for (int index = 0; index < ledger.pulses.size(); index++) {
                Pulse value = ledger.pulses.get(index);
                if (!value.binding.equals(binding)
                        || !value.playbackSessionID.equals(playbackSessionID)) {
                    continue;
                }
                if (value.status != Status.CONFIRMED || value.sequenceNo == UINT32) {
                    throw new JournalException();
                }
                Pulse next = new Pulse(
                        binding, playbackSessionID, value.sequenceNo + 1,
                        positionMS, Status.PENDING);
                ledger.pulses.set(index, next);
                persist(ledger, access);
                return new Ticket<>(next, true);
            }
            throw new JournalException();
        });
    }

    public Pulse pulse(String binding, String playbackSessionID) throws JournalException {
        return transact(binding, (ledger, access) -> {
            requireSession(ledger, binding, playbackSessionID, null);
            for (Pulse value : ledger.pulses) {
                if (value.binding.equals(binding)
                        && value.playbackSessionID.equals(playbackSessionID)) {
                    return value;
                }
            }
            return null;
        });
    }

    public void confirmPulse(
            String binding,
            String playbackSessionID,
            long sequenceNo,
            long positionMS
    ) throws JournalException {
        updatePulse(binding, playbackSessionID, sequenceNo, positionMS, Status.CONFIRMED);
    }

    public void markPulseUnknown(
            String binding,
            String playbackSessionID,
            long sequenceNo,
            long positionMS
    ) throws JournalException {
        updatePulse(binding, playbackSessionID, sequenceNo, positionMS, Status.UNKNOWN);
    }

    private void updatePulse(
            String binding,
            String playbackSessionID,
            long sequenceNo,
            long positionMS,
            Status status
    ) throws JournalException {
        transact(binding, (ledger, access) -> {
            for (int index = 0; index < ledger.pulses.size(); index++) {
                Pulse value = ledger.pulses.get(index);
                if (!value.binding.equals(binding)
                        || !value.playbackSessionID.equals(playbackSessionID)) {
                    continue;
                }
                if (value.sequenceNo != sequenceNo || value.positionMS != positionMS) {
                    throw new JournalException();
                }
                if (value.status == Status.CONFIRMED) {
                    if (status != Status.CONFIRMED) throw new JournalException();
                    return null;
                }
                ledger.pulses.set(index, new Pulse(binding, playbackSessionID,
                        sequenceNo, positionMS, status));
                persist(ledger, access);
                return null;
            }
            throw new JournalException();
        });
    }

    // Retire only a session whose licenses and pulses are all confirmed.
    public void retireConfirmedSession(String binding, String playbackSessionID)
            throws JournalException {
        transact(binding, (ledger, access) -> {
            // An unknown session has nothing to retire.
            if (ledger.authorizations.stream()
                    .noneMatch(value -> playbackSessionID.equals(value.playbackSessionID))) {
                return null;
            }
            requireSession(ledger, binding, playbackSessionID, null);
            for (License value : ledger.licenses) {
                if (value.playbackSessionID.equals(playbackSessionID)
                        && value.status != Status.CONFIRMED) {
                    throw new JournalException();
                }
            }
            for (Pulse value : ledger.pulses) {
                if (value.playbackSessionID.equals(playbackSessionID)
                        && value.status != Status.CONFIRMED) {
                    throw new JournalException();
                }
            }
            ledger.licenses.removeIf(value -> value.binding.equals(binding)
                    && value.playbackSessionID.equals(playbackSessionID));
            ledger.pulses.removeIf(value -> value.binding.equals(binding)
                    && value.playbackSessionID.equals(playbackSessionID));
            ledger.authorizations.removeIf(value -> value.binding.equals(binding)
                    && playbackSessionID.equals(value.playbackSessionID));
            persist(ledger, access);
            return null;
        });
    }

    private String key(String prefix) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return prefix + hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
        }
        return builder.toString();
    }

    private static boolean hash(String value) {
        return value != null && value.matches("[a-f0-9]{64}");
    }

    private static boolean id(String value) {
        return value != null && value.matches("[A-Za-z0-9_-]{1,48}");
    }

    private static boolean typed(String value, String prefix) {
        return value != null && value.matches(prefix + "[a-f0-9]{32}");
    }

    private static boolean drm(String value) {
        // CLEAR is accepted only while test clear playback is enabled.
        return "WIDEVINE".equals(value)
                || "FAIRPLAY".equals(value)
                || "HLS_AES_128".equals(value)
                || ("CLEAR".equals(value)
                    && TestClearPlayback.enabled());
    }

    private static void requireSession(
            Ledger ledger,
            String binding,
            String playbackSessionID,
            String drmType
    ) throws JournalException {
        for (Authorization value : ledger.authorizations) {
            if (value.binding.equals(binding)
                    && playbackSessionID.equals(value.playbackSessionID)
                    && value.status == Status.CONFIRMED
                    && (drmType == null || value.drmType.equals(drmType))) {
                return;
            }
        }
        throw new JournalException();
    }

    private static byte[] encode(Ledger ledger) throws Exception {
        validate(ledger);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);
        boolean hasReleaseLanguage = ledger.authorizations.stream()
                .anyMatch(value -> !value.releaseLanguage.isEmpty());
        output.writeInt(0x5644504A);
        output.writeByte(hasReleaseLanguage ? 2 : 1);
        output.writeByte(ledger.authorizations.size());
        for (Authorization value : ledger.authorizations) {
            output.writeUTF(value.binding);
            output.writeUTF(value.episodeID);
            output.writeUTF(value.drmType);
            output.writeUTF(value.idempotencyKey);
            output.writeByte(value.status.ordinal());
            output.writeUTF(value.playbackSessionID == null ? "" : value.playbackSessionID);
            if (hasReleaseLanguage) {
                output.writeUTF(value.releaseLanguage);
            }
        }
        output.writeShort(ledger.licenses.size());
        for (License value : ledger.licenses) {
            output.writeUTF(value.binding);
            output.writeUTF(value.playbackSessionID);
            output.writeUTF(value.drmType);
            output.writeUTF(value.challengeSHA256);
            output.writeUTF(value.requestID);
            output.writeByte(value.status.ordinal());
        }
        output.writeByte(ledger.pulses.size());
        for (Pulse value : ledger.pulses) {
            output.writeUTF(value.binding);
            output.writeUTF(value.playbackSessionID);
            output.writeLong(value.sequenceNo);
            output.writeLong(value.positionMS);
            output.writeByte(value.status.ordinal());
        }
        output.flush();
        byte[] payload = buffer.toByteArray();
        if (payload.length > MAX_BYTES) throw new JournalException();
        return payload;
    }

    private static Status status(DataInputStream input) throws Exception {
        int ordinal = input.readUnsignedByte();
        if (ordinal >= Status.values().length) throw new JournalException();
        return Status.values()[ordinal];
    }

    private static Ledger decode(byte[] payload) throws Exception {
        Ledger ledger = new Ledger();
        if (payload == null) return ledger;
        if (payload.length == 0 || payload.length > MAX_BYTES) throw new JournalException();
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(payload));
        if (input.readInt() != 0x5644504A) throw new JournalException();
        int version = input.readUnsignedByte();
        if (version != 1 && version != 2) throw new JournalException();
        int authorizationCount = input.readUnsignedByte();
        if (authorizationCount > MAX_SESSIONS) throw new JournalException();
        for (int index = 0; index < authorizationCount; index++) {
            String binding = input.readUTF();
            String episodeID = input.readUTF();
            String drmType = input.readUTF();
            String idempotencyKey = input.readUTF();
            Status status = status(input);
            String playbackSessionID = input.readUTF();
            ledger.authorizations.add(new Authorization(
                    binding, episodeID, drmType, idempotencyKey, status,
                    playbackSessionID.isEmpty() ? null : playbackSessionID,
                    version == 2 ? input.readUTF() : ""));
        }
        int licenseCount = input.readUnsignedShort();
        if (licenseCount > MAX_LICENSES * MAX_SESSIONS) throw new JournalException();
        for (int index = 0; index < licenseCount; index++) {
            ledger.licenses.add(new License(
                    input.readUTF(), input.readUTF(), input.readUTF(), input.readUTF(),
                    input.readUTF(), status(input)));
        }
        int pulseCount = input.readUnsignedByte();
        if (pulseCount > MAX_SESSIONS) throw new JournalException();
        for (int index = 0; index < pulseCount; index++) {
            ledger.pulses.add(new Pulse(
                    input.readUTF(), input.readUTF(), input.readLong(), input.readLong(), status(input)));
        }
        if (input.read() != -1) throw new JournalException();
        validate(ledger);
        if (!Arrays.equals(payload, encode(ledger))) {
            // Only canonical encodings are accepted.
            throw new JournalException();
        }
        return ledger;
    }

    private static void validate(Ledger ledger) throws JournalException {
        if (ledger.authorizations.size() > MAX_SESSIONS
                || ledger.pulses.size() > MAX_SESSIONS
                || ledger.licenses.size() > MAX_LICENSES * MAX_SESSIONS) {
            throw new JournalException();
        }

        Set<String> keys = new HashSet<>();
        Set<String> sessions = new HashSet<>();
        Set<String> pendingAuthorizations = new HashSet<>();
        for (Authorization value : ledger.authorizations) {
            if (!hash(value.binding) || !id(value.episodeID) || !drm(value.drmType)
                    || !typed(value.idempotencyKey, "PSK-") || value.status == null
                    || !keys.add(value.idempotencyKey)
                    || !value.releaseLanguage.isEmpty()
                    && !CatalogClient.validReleaseLanguage(value.releaseLanguage)) {
                throw new JournalException();
            }
            if (value.status == Status.CONFIRMED) {
                if (!typed(value.playbackSessionID, "PBS-")
                        || !value.playbackSessionID.equals(
                                "PBS-" + value.idempotencyKey.substring("PSK-".length()))
                        || !sessions.add(value.playbackSessionID)) {
                    throw new JournalException();
                }
            } else {
                if (value.playbackSessionID != null
                        || !pendingAuthorizations.add(value.binding + ":"
                            + value.episodeID + ":" + value.drmType + ":"
                            + value.releaseLanguage)) {
                    throw new JournalException();
                }
            }
        }

        Set<String> challenges = new HashSet<>();
        Set<String> pendingLicenses = new HashSet<>();
        for (License value : ledger.licenses) {
            if (!hash(value.binding) || !drm(value.drmType) || !hash(value.challengeSHA256)
                    || !typed(value.requestID, "PLK-") || value.status == null
                    || !keys.add(value.requestID)
                    || !challenges.add(value.binding + ":" + value.playbackSessionID + ":"
                        + value.drmType + ":" + value.challengeSHA256)) {
                throw new JournalException();
            }
            requireSession(ledger, value.binding, value.playbackSessionID, value.drmType);
            if (value.status != Status.CONFIRMED
                    && !pendingLicenses.add(value.playbackSessionID)) {
                throw new JournalException();
            }
        }
        for (Authorization session : ledger.authorizations) {
            int count = 0;
            for (License value : ledger.licenses) {
                if (value.playbackSessionID.equals(session.playbackSessionID)) {
                    count++;
                }
            }
            if (count > MAX_LICENSES) throw new JournalException();
        }

        Set<String> pulseSessions = new HashSet<>();
        for (Pulse value : ledger.pulses) {
            if (value.status == null || value.sequenceNo < 0 || value.sequenceNo > UINT32
                    || value.positionMS < 0 || value.positionMS > UINT32
                    || !pulseSessions.add(value.playbackSessionID)) {
                throw new JournalException();
            }
            requireSession(ledger, value.binding, value.playbackSessionID, null);
        }
    }

    public static final class JournalException extends Exception {
        public JournalException() {
            super("playback journal unavailable");
        }
    }

    private static final class Ledger {
        final List<Authorization> authorizations = new ArrayList<>();
        final List<License> licenses = new ArrayList<>();
        final List<Pulse> pulses = new ArrayList<>();
    }

}
