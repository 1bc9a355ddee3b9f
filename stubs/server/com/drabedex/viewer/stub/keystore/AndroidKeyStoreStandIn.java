/*
 * Stand-in for the device's Android Keystore (a device: plain stand-in, test scope). A JCA
 * provider named "AndroidKeyStore" that keeps keys in memory: KeyStore, KeyGenerator (AES,
 * HmacSHA256), KeyPairGenerator (EC, RSA), and KeyFactory / SecretKeyFactory that answer KeyInfo.
 * Generation reads the app's KeyGenParameterSpec by reflection (the spec's class may come from
 * another class loader than this one). The keys are software keys that the platform's own Cipher,
 * Signature and Mac use. Each key pair gets a self-signed certificate, or, when the spec sets an
 * attestation challenge, a leaf carrying the key attestation extension (1.3.6.1.4.1.11129.2.1.17)
 * signed by this device's stand-in attestation root. It reports its keys as inside secure
 * hardware, but enforces no user authentication. install() puts a fresh, empty one in place.
 */
package com.drabedex.viewer.stub.keystore;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public final class AndroidKeyStoreStandIn extends java.security.Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final String ATTESTATION_OID = "1.3.6.1.4.1.11129.2.1.17";
    private static final int ORIGIN_GENERATED = 1;
    private static final int SECURITY_LEVEL_TRUSTED_ENVIRONMENT = 1;
    private static final int UNRESTRICTED_USAGE_COUNT = -1;

    /** This device's keys by alias, in creation order. */
    private final Map<String, Entry> entries = Collections.synchronizedMap(new LinkedHashMap<>());
    private KeyPair attestationRoot;
    private Certificate attestationRootCertificate;

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Android Keystore stand-in (in memory)");
        service("KeyStore", NAME, StoreSpi::new);
        service("KeyGenerator", "AES", () -> new SecretGenerator("AES"));
        service("KeyGenerator", "HmacSHA256", () -> new SecretGenerator("HmacSHA256"));
        service("KeyPairGenerator", "EC", () -> new PairGenerator("EC"));
        service("KeyPairGenerator", "RSA", () -> new PairGenerator("RSA"));
        service("KeyFactory", "EC", PairKeyFactory::new);
        service("KeyFactory", "RSA", PairKeyFactory::new);
        service("SecretKeyFactory", "AES", SecretFactory::new);
        service("SecretKeyFactory", "HmacSHA256", SecretFactory::new);
    }

    /** Replaces any provider named "AndroidKeyStore" with a fresh, empty stand-in. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
    }

    private void service(String type, String algorithm, Supplier<Object> factory) {
        putService(new Service(this, type, algorithm, AndroidKeyStoreStandIn.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        });
    }

    /** A key of this store, with the properties it was generated under. */
    private static final class Entry {
        final Key key;
        final Certificate[] chain;
        final Spec spec;
        final int keySize;
        final Date created = new Date();

        Entry(Key key, Certificate[] chain, Spec spec, int keySize) {
            this.key = key;
            this.chain = chain;
            this.spec = spec;
            this.keySize = keySize;
        }
    }

    /** The KeyGenParameterSpec's values, read through its public getters. */
    private static final class Spec {
        final String alias;
        final int purposes;
        final int keySize;
        final AlgorithmParameterSpec algorithmParameters;
        final X500Principal subject;
        final BigInteger serial;
        final Date notBefore;
        final Date notAfter;
        final Date validityStart;
        final Date originationEnd;
        final Date consumptionEnd;
        final String[] digests;
        final String[] encryptionPaddings;
        final String[] signaturePaddings;
        final String[] blockModes;
        final boolean userAuthenticationRequired;
        final int userAuthenticationValiditySeconds;
        final int userAuthenticationType;
        final boolean validWhileOnBody;
        final boolean unlockedDeviceRequired;
        final boolean userPresenceRequired;
        final boolean invalidatedByBiometricEnrollment;
        final boolean userConfirmationRequired;
        final int maxUsageCount;
        final byte[] attestationChallenge;

        Spec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
            if (spec == null || !"android.security.keystore.KeyGenParameterSpec".equals(spec.getClass().getName())) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required, not " + spec);
            }
            try {
                alias = (String) get(spec, "getKeystoreAlias");
                purposes = (Integer) get(spec, "getPurposes");
                keySize = (Integer) get(spec, "getKeySize");
                algorithmParameters = (AlgorithmParameterSpec) get(spec, "getAlgorithmParameterSpec");
                subject = (X500Principal) get(spec, "getCertificateSubject");
                serial = (BigInteger) get(spec, "getCertificateSerialNumber");
                notBefore = (Date) get(spec, "getCertificateNotBefore");
                notAfter = (Date) get(spec, "getCertificateNotAfter");
                validityStart = (Date) get(spec, "getKeyValidityStart");
                originationEnd = (Date) get(spec, "getKeyValidityForOriginationEnd");
                consumptionEnd = (Date) get(spec, "getKeyValidityForConsumptionEnd");
                digests = (Boolean) get(spec, "isDigestsSpecified") ? (String[]) get(spec, "getDigests") : new String[0];
                encryptionPaddings = (String[]) get(spec, "getEncryptionPaddings");
                signaturePaddings = (String[]) get(spec, "getSignaturePaddings");
                blockModes = (String[]) get(spec, "getBlockModes");
                userAuthenticationRequired = (Boolean) get(spec, "isUserAuthenticationRequired");
                userAuthenticationValiditySeconds = (Integer) get(spec, "getUserAuthenticationValidityDurationSeconds");
                userAuthenticationType = (Integer) get(spec, "getUserAuthenticationType");
                validWhileOnBody = (Boolean) get(spec, "isUserAuthenticationValidWhileOnBody");
                unlockedDeviceRequired = (Boolean) get(spec, "isUnlockedDeviceRequired");
                userPresenceRequired = (Boolean) get(spec, "isUserPresenceRequired");
                invalidatedByBiometricEnrollment = (Boolean) get(spec, "isInvalidatedByBiometricEnrollment");
                userConfirmationRequired = (Boolean) get(spec, "isUserConfirmationRequired");
                maxUsageCount = (Integer) get(spec, "getMaxUsageCount");
                attestationChallenge = (byte[]) get(spec, "getAttestationChallenge");
            } catch (ReflectiveOperationException | ClassCastException unreadable) {
                throw new InvalidAlgorithmParameterException("Unreadable KeyGenParameterSpec", unreadable);
            }
        }

        private static Object get(Object spec, String getter) throws ReflectiveOperationException {
            return spec.getClass().getMethod(getter).invoke(spec);
        }
    }

    private Entry find(Key key) {
        synchronized (entries) {
            for (Entry entry : entries.values()) {
                if (entry.key == key) return entry;
            }
        }
        return null;
    }

    private void put(Spec spec, Entry entry) {
        if (spec.alias == null || spec.alias.isEmpty()) throw new IllegalArgumentException("Key alias required");
        entries.put(spec.alias, entry);
    }

    /**
     * KeyInfo through the constructor of the caller's own KeyInfo class (API 31+ form, 23
     * arguments, in the platform's order).
     */
    private <T extends KeySpec> T keyInfo(Key key, Class<T> keySpec) throws InvalidKeySpecException {
        Entry entry = find(key);
        if (entry == null) throw new InvalidKeySpecException("Not a key of this store");
        if (!"android.security.keystore.KeyInfo".equals(keySpec.getName())) {
            throw new InvalidKeySpecException("Only KeyInfo is available for " + keySpec);
        }
        Spec spec = entry.spec;
        try {
            for (Constructor<?> constructor : keySpec.getConstructors()) {
                if (constructor.getParameterCount() != 23) continue;
                // KeyInfo here always reports the key as inside secure hardware, as generated and
                // at trusted-environment level, whatever the key is; on a device these values
                // reflect where the key actually lives.
                return keySpec.cast(constructor.newInstance(spec.alias, true, ORIGIN_GENERATED, entry.keySize,
                        spec.validityStart, spec.originationEnd, spec.consumptionEnd, spec.purposes,
                        spec.encryptionPaddings, spec.signaturePaddings, spec.digests, spec.blockModes,
                        spec.userAuthenticationRequired, spec.userAuthenticationValiditySeconds,
                        spec.userAuthenticationType, spec.userAuthenticationRequired, spec.validWhileOnBody,
                        spec.unlockedDeviceRequired, spec.userPresenceRequired,
                        spec.invalidatedByBiometricEnrollment, spec.userConfirmationRequired,
                        SECURITY_LEVEL_TRUSTED_ENVIRONMENT,
                        spec.maxUsageCount > 0 ? spec.maxUsageCount : UNRESTRICTED_USAGE_COUNT));
            }
        } catch (ReflectiveOperationException failure) {
            throw new InvalidKeySpecException("KeyInfo unavailable", failure);
        }
        throw new InvalidKeySpecException("No KeyInfo constructor of the expected form");
    }

    /** The certificate chain of a new key pair: self-signed, or attested under the stand-in root. */
    private synchronized Certificate[] chain(String algorithm, KeyPair pair, Spec spec, int keySize) throws Exception {
        String signature = "EC".equals(algorithm) ? "SHA256withECDSA" : "SHA256withRSA";
        X500Principal subject = spec.subject != null ? spec.subject : new X500Principal("CN=Android Keystore Key");
        Date notBefore = spec.notBefore != null ? spec.notBefore : new Date(0);
        Date notAfter = spec.notAfter != null ? spec.notAfter : new Date(2461449600000L);
        BigInteger serial = spec.serial != null ? spec.serial : BigInteger.ONE;
        if (spec.attestationChallenge == null) {
            X509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter,
                    subject, pair.getPublic());
            return new Certificate[] {sign(leaf, pair.getPrivate(), signature)};
        }
        // The attestation root is created with the first attested key and belongs to this provider
        // instance, so each install() brings a new root. A device instead gives a chain of several
        // certificates that ends at the platform's fixed attestation root, not the two-certificate
        // chain built here.
        if (attestationRoot == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            attestationRoot = generator.generateKeyPair();
            X500Principal root = new X500Principal("CN=Android Keystore Stand-in Attestation Root");
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(root, BigInteger.ONE, new Date(0),
                    new Date(2461449600000L), root, attestationRoot.getPublic())
                    .addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            attestationRootCertificate = sign(builder, attestationRoot.getPrivate(), "SHA256withECDSA");
        }
        X509v3CertificateBuilder leaf = new JcaX509v3CertificateBuilder(
                new X500Principal("CN=Android Keystore Stand-in Attestation Root"), serial, notBefore, notAfter,
                subject, pair.getPublic())
                .addExtension(new ASN1ObjectIdentifier(ATTESTATION_OID), false, keyDescription(algorithm, spec, keySize));
        return new Certificate[] {sign(leaf, attestationRoot.getPrivate(), "SHA256withECDSA"), attestationRootCertificate};
    }

    private static Certificate sign(X509v3CertificateBuilder builder, PrivateKey key, String algorithm) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder(algorithm).build(key)));
    }

    /** The attestation KeyDescription: KeyMint 300 in a trusted environment, with the key's authorizations. */
    private static DERSequence keyDescription(String algorithm, Spec spec, int keySize) {
        ASN1EncodableVector purposes = new ASN1EncodableVector();
        for (int bit = 0; bit < 4; bit++) {
            if ((spec.purposes & (1 << bit)) != 0) purposes.add(new ASN1Integer(bit));
        }
        ASN1EncodableVector digests = new ASN1EncodableVector();
        for (String digest : spec.digests) {
            int index = List.of("NONE", "MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512").indexOf(digest);
            if (index >= 0) digests.add(new ASN1Integer(index));
        }
        // Only the entries added below go into the hardware-enforced list, and the
        // software-enforced list stays empty. A device's attestation also records its root of
        // trust, OS version and patch level, which are absent here.
        ASN1EncodableVector hardware = new ASN1EncodableVector();
        hardware.add(new DERTaggedObject(true, 1, new DERSet(purposes)));
        hardware.add(new DERTaggedObject(true, 2, new ASN1Integer("EC".equals(algorithm) ? 3 : 1)));
        hardware.add(new DERTaggedObject(true, 3, new ASN1Integer(keySize)));
        hardware.add(new DERTaggedObject(true, 5, new DERSet(digests)));
        if (!spec.userAuthenticationRequired) hardware.add(new DERTaggedObject(true, 503, DERNull.INSTANCE));
        hardware.add(new DERTaggedObject(true, 702, new ASN1Integer(0)));
        ASN1EncodableVector description = new ASN1EncodableVector();
        description.add(new ASN1Integer(300));
        description.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        description.add(new ASN1Integer(300));
        description.add(new ASN1Enumerated(SECURITY_LEVEL_TRUSTED_ENVIRONMENT));
        description.add(new DEROctetString(spec.attestationChallenge));
        description.add(new DEROctetString(new byte[0]));
        description.add(new DERSequence());
        description.add(new DERSequence(hardware));
        return new DERSequence(description);
    }

    private final class StoreSpi extends KeyStoreSpi {
        /**
         * Both load forms ignore their arguments here, while the Android Keystore rejects a
         * non-null stream or password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(KeyStore.LoadStoreParameter parameter) {
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return entries.size();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            // No certificate-only entries exist here, and engineSetCertificateEntry throws; the
            // Android Keystore can hold trusted certificate entries.
            return false;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = entries.get(alias);
            return entry == null ? null : entry.key;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain[0];
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = entries.get(alias);
            return entry == null || entry.chain == null ? null : entry.chain.clone();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = entries.get(alias);
            return entry == null ? null : new Date(entry.created.getTime());
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Entry entry = entries.get(alias);
            if (entry == null) return null;
            if (entry.key instanceof PrivateKey) {
                return new KeyStore.PrivateKeyEntry((PrivateKey) entry.key, entry.chain.clone());
            }
            return new KeyStore.SecretKeyEntry((SecretKey) entry.key);
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            synchronized (entries) {
                for (Map.Entry<String, Entry> entry : entries.entrySet()) {
                    if (entry.getValue().chain != null && entry.getValue().chain[0].equals(certificate)) return entry.getKey();
                }
            }
            return null;
        }

        /**
         * Importing keys is refused here; the Android Keystore accepts imported keys given with
         * KeyProtection parameters.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            throw new KeyStoreException("Key import is not part of the stand-in");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Key import is not part of the stand-in");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
            throw new KeyStoreException("Certificate entries are not part of the stand-in");
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The Android Keystore cannot be stored");
        }
    }

    private final class SecretGenerator extends KeyGeneratorSpi {
        private final String algorithm;
        private Spec spec;

        SecretGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec parameters, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = new Spec(parameters);
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            int bits = spec.keySize > 0 ? spec.keySize : "AES".equals(algorithm) ? 128 : 256;
            byte[] material = new byte[bits / 8];
            new SecureRandom().nextBytes(material);
            // These are plain software keys: getEncoded returns the key bytes, and the keys work
            // whatever the spec says about user authentication. Android Keystore secret and
            // private keys return null from getEncoded and are refused until the required
            // authentication has taken place.
            SecretKey key = new SecretKeySpec(material, algorithm);
            put(spec, new Entry(key, null, spec, bits));
            return key;
        }
    }

    private final class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private Spec spec;

        PairGenerator(String algorithm) {
            this.algorithm = algorithm;
        }

        @Override
        public void initialize(AlgorithmParameterSpec parameters, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            spec = new Spec(parameters);
        }

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new InvalidParameterException("Initialize with a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            try {
                KeyPairGenerator software = KeyPairGenerator.getInstance(algorithm);
                int bits = spec.keySize > 0 ? spec.keySize : "EC".equals(algorithm) ? 256 : 2048;
                if (spec.algorithmParameters != null) software.initialize(spec.algorithmParameters);
                else if ("EC".equals(algorithm)) software.initialize(new ECGenParameterSpec("secp" + bits + "r1"));
                else software.initialize(bits);
                KeyPair pair = software.generateKeyPair();
                // Only the software private key is stored, with the same open key material and no
                // user-authentication checks as the secret keys above.
                put(spec, new Entry(pair.getPrivate(), chain(algorithm, pair, spec, bits), spec, bits));
                return pair;
            } catch (Exception failure) {
                throw new IllegalStateException("Key pair generation failed", failure);
            }
        }
    }

    private final class PairKeyFactory extends java.security.KeyFactorySpi {
        @Override
        protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec) throws InvalidKeySpecException {
            // Public keys of a pair are not stored, so they fail here, and KeyInfo is the only
            // spec returned. The Android Keystore also returns X509EncodedKeySpec and the
            // algorithm's public key specs for its public keys.
            return keyInfo(key, keySpec);
        }

        @Override
        protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated, not imported, here");
        }

        @Override
        protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated, not imported, here");
        }

        @Override
        protected Key engineTranslateKey(Key key) throws InvalidKeyException {
            if (find(key) == null) throw new InvalidKeyException("Not a key of this store");
            return key;
        }
    }

    private final class SecretFactory extends SecretKeyFactorySpi {
        @Override
        protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
            return keyInfo(key, keySpec.asSubclass(KeySpec.class));
        }

        @Override
        protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
            throw new InvalidKeySpecException("Keys are generated, not imported, here");
        }

        @Override
        protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
            if (find(key) == null) throw new InvalidKeyException("Not a key of this store");
            return key;
        }
    }
}
