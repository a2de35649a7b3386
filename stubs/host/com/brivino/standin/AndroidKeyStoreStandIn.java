// Stand-in for the phone's hardware key store (the "AndroidKeyStore" JCA provider), which only a
// real device has. A plain JCA provider under the same name: a KeyStore of secret keys and an AES
// KeyGenerator that takes android.security.keystore.KeyGenParameterSpec. The keys are ordinary
// AES keys kept in memory, one store per running application (a new app, as in each Robolectric
// test, starts with an empty store, as a fresh installation does); nothing is hardware-backed.
package com.brivino.standin;

import android.app.ActivityThread;
import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn {
    private static final String NAME = "AndroidKeyStore";
    /** Keys by alias, per application (null when no application runs). */
    private static final Map<Object, Map<String, SecretKey>> STORES = new WeakHashMap<>();
    private static final Object NO_APPLICATION = new Object();

    private AndroidKeyStoreStandIn() {}

    /**
     * Registers the provider once. A provider of that name from another class loader (an earlier
     * Robolectric sandbox) is replaced, so the KeyGenParameterSpec class it checks is this one.
     */
    public static synchronized void install() {
        Provider present = Security.getProvider(NAME);
        if (present instanceof StandInProvider) return;
        if (present != null) Security.removeProvider(NAME);
        Security.addProvider(new StandInProvider());
    }

    private static Map<String, SecretKey> keys() {
        Object owner = ActivityThread.currentApplication();
        synchronized (STORES) {
            return STORES.computeIfAbsent(owner == null ? NO_APPLICATION : owner,
                    key -> Collections.synchronizedMap(new HashMap<>()));
        }
    }

    private static final class StandInProvider extends Provider {
        StandInProvider() {
            super(NAME, "1.0", "Stand-in for the Android hardware key store");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new Generator();
                }
            });
        }
    }

    /** Holds secret keys by alias; load(null) opens the application's store. */
    private static final class Store extends KeyStoreSpi {
        private Map<String, SecretKey> keys = new HashMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) {
            keys = keys();
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            return keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return keys.containsKey(alias);
        }

        @Override
        public void engineDeleteEntry(String alias) {
            keys.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (keys) {
                return Collections.enumeration(new java.util.ArrayList<>(keys.keySet()));
            }
        }

        @Override
        public int engineSize() {
            return keys.size();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
                throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("Only secret keys are kept");
            keys.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("Encoded keys are not imported");
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // Null here, while the platform's key store records each entry's creation date.
            return null;
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("Certificates are not kept");
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Does nothing here, while the platform's AndroidKeyStore throws
         * UnsupportedOperationException when asked to store to a stream.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
            // Kept in memory only, like keys that never leave the hardware.
        }
    }

    /** Makes an AES key under the spec's alias in the application's store. */
    private static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required");
            }
            // Only the alias and the key size are used here; the spec's purposes, block modes,
            // paddings and authentication rules, which the platform enforces on every use of the
            // key, are ignored.
            spec = (KeyGenParameterSpec) params;
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("A KeyGenParameterSpec is required");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("Not initialized");
            // With no size in the spec this makes a 256-bit key, where the platform's AES
            // generator defaults to 128 bits; other sizes are not rejected here.
            int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
            byte[] raw = new byte[size / 8];
            random.nextBytes(raw);
            // A plain SecretKeySpec, so getEncoded gives the raw key bytes here; keys from the
            // platform's AndroidKeyStore never expose their material, and their getEncoded returns
            // null.
            SecretKey key = new SecretKeySpec(raw, "AES");
            keys().put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
