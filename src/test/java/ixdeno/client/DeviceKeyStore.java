package ixdeno.client;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Stands in for the device's key store: the "AndroidKeyStore" security provider a phone has and
 * Robolectric lacks. It does what the AWS SDK (KeyProvider23) asks of it: a KeyStore of secret
 * keys by alias (load, containsAlias, getKey, deleteEntry) and an AES KeyGenerator that, set up
 * with a KeyGenParameterSpec, makes a key and keeps it under the spec's alias. The keys stay in
 * this JVM's memory; the SDK then encrypts with AES/GCM/NoPadding from the JVM's own provider.
 */
final class DeviceKeyStore {

    static final String NAME = "AndroidKeyStore";

    /** alias -> key, the device's keys. */
    private static final Map<String, SecretKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    private DeviceKeyStore() {
    }

    /** Registers the provider, replacing one that an earlier class loader registered. */
    static synchronized void install() {
        Provider old = Security.getProvider(NAME);
        if (old != null && old.getClass() == StandInProvider.class) {
            return;
        }
        if (old != null) {
            Security.removeProvider(NAME);
        }
        Security.addProvider(new StandInProvider());
    }

    private static final class StandInProvider extends Provider {
        private static final long serialVersionUID = 1L;

        StandInProvider() {
            super(NAME, "1.0", "stand-in for the device's key store");
            putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new Store();
                }
            });
            putService(new Service(this, "KeyGenerator", "AES", AesGenerator.class.getName(), null, null) {
                @Override
                public Object newInstance(Object constructorParameter) {
                    return new AesGenerator();
                }
            });
        }
    }

    /** The key store view of KEYS (secret keys only; no certificates on this stand-in). */
    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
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
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("encoded keys are not kept");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (KEYS) {
                return Collections.enumeration(new java.util.ArrayList<>(KEYS.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** Makes an AES key of the spec's size and keeps it under the spec's alias. */
    static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the device's key store needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            this.spec = (KeyGenParameterSpec) params;
            this.random = random;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the device's key store needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (spec == null) {
                throw new IllegalStateException("not initialised");
            }
            try {
                KeyGenerator aes = KeyGenerator.getInstance("AES", "SunJCE");
                int size = spec.getKeySize() > 0 ? spec.getKeySize() : 256;
                if (random != null) {
                    aes.init(size, random);
                } else {
                    aes.init(size);
                }
                SecretKey key = aes.generateKey();
                KEYS.put(spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
