/*
 * Performs RSA with javax.crypto. Keys come from decimal modulus and exponent strings, a Base64
 * X.509 encoding, built-in default components, or a newly generated 1024-bit pair. Static methods
 * encrypt or decrypt one block with PKCS#1 v1.5 padding. The BigData methods extend this to longer
 * input: they split plaintext into 117-byte chunks, encrypt each into a 128-byte block and
 * concatenate the blocks, then reverse the steps on decryption. Null or empty arguments give null,
 * while cipher and key errors propagate as exceptions.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.encrypt;

import android.util.Base64;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RSA {

    /**
     * Creates a new key pair with a 1024-bit modulus, seeded by a fresh SecureRandom.
     */
    public KeyPair generateKey()
            throws NoSuchAlgorithmException {
        // Generator of RSA keys
        KeyPairGenerator keyPairGen = KeyPairGenerator.getInstance("RSA");

        // Generating key with 1024 bits len
        keyPairGen.initialize(1024, new SecureRandom());
        KeyPair keyPair = keyPairGen.generateKeyPair();
        return keyPair;
    }

    /**
     * Both strings are parsed as decimal BigIntegers. Only the modulus is trimmed, so whitespace
     * around the exponent makes BigInteger throw NumberFormatException.
     */
    public PublicKey getPublicKey(String strModulus, String strPublicExponent)
            throws Exception {
        BigInteger modulus = new BigInteger(strModulus.trim());
        BigInteger publicExponent = new BigInteger(strPublicExponent);
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(modulus, publicExponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        return publicKey;
    }

    public PrivateKey getPrivateKey(String strModulus, String strPrivateExponent)
            throws Exception {
        BigInteger modulus = new BigInteger(strModulus.trim());
        BigInteger privateExponent = new BigInteger(strPrivateExponent);
        RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(modulus, privateExponent);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        return privateKey;
    }

    /**
     * Encrypts with the built-in default public key.
     */
    public static byte[] publicKeyCrypt(byte text[])
            throws Exception {
        PublicKey publicKey = getDefaultPublicKey();
        return publicKeyCrypt(text, publicKey);
    }

    /**
     * Decrypts with the default public key, which reverses data encrypted by the matching private
     * key.
     */
    public static byte[] publicKeyDescrypt(byte text[])
            throws Exception {
        PublicKey publicKey = getDefaultPublicKey();
        return publicKeyDecrypt(text, publicKey);
    }

    private static PublicKey getDefaultPublicKey()
            throws Exception {
        return (new RSA()).getPublicKey(DEFAULT_PUBLICKEY_MODULUS, DEFAULT_PUBLICKEY_EXPONENT);
    }

    /**
     * Encrypts with the built-in default private key.
     */
    public static byte[] privateKeyCrypt(byte text[])
            throws Exception {
        PrivateKey privateKey = getDefaultPrivateKey();
        return privateKeyCrypt(text, privateKey);
    }

    /**
     * Decrypts with the default private key.
     */
    public static byte[] privateKeyDescrypt(byte text[])
            throws Exception {
        PrivateKey privateKey = getDefaultPrivateKey();
        return privateKeyDescrypt(text, privateKey);
    }

    private static PrivateKey getDefaultPrivateKey()
            throws Exception {
        return (new RSA()).getPrivateKey(DEFAULT_PRIVATE_MODULUS, DEFAULT_PRIVATE_EXPONENT);
    }

    /**
     * Mode 1 is Cipher.ENCRYPT_MODE. With PKCS#1 padding, doFinal rejects input longer than the
     * modulus size minus 11 bytes, which is 117 bytes for a 1024-bit key.
     */
    public static byte[] publicKeyCrypt(byte text[], PublicKey pubRSA)
            throws Exception {
        boolean bArgument = checkArgument(text, pubRSA);
        if(!bArgument)
            return null;
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(1, pubRSA);
        byte result[] = cipher.doFinal(text);
        return result;
    }

    /**
     * Rejects a null text, a null key or an empty text, printing a message and returning false.
     * Callers then return null.
     */
    private static <T> boolean checkArgument(byte[] text, T rsa) {
        if(text == null || rsa == null) {
            System.out.println("Argument must be not null");
            return false;
        }
        if(text.length == 0) {
            System.out.println("Argument must be not empty");
            return false;
        }
        return true;
    }

    public static byte[] publicKeyDecrypt(byte text[], PublicKey pubRSA)
            throws Exception {
        boolean bArgument = checkArgument(text, pubRSA);
        if(!bArgument)
            return null;
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, pubRSA);
        byte result[] = cipher.doFinal(text);
        return result;
    }

    public static byte[] privateKeyCrypt(byte text[], PrivateKey priRSA)
            throws Exception {
        boolean bArgument = checkArgument(text, priRSA);
        if(!bArgument)
            return null;
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(1, priRSA);
        byte result[] = cipher.doFinal(text);
        return result;
    }

    public static byte[] privateKeyDescrypt(byte text[], PrivateKey priRSA)
            throws Exception {
        boolean bArgument = checkArgument(text, priRSA);
        if(!bArgument)
            return null;
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(2, priRSA);
        byte result[] = cipher.doFinal(text);
        return result;
    }

    public byte[] publicKeyCryptBigData(byte data[])
            throws Exception {
        PublicKey publicKey = getDefaultPublicKey();
        return publicKeyCryptBigData(data, publicKey);
    }

    public byte[] publicKeyCryptBigData(byte data[], PublicKey publicKey)
            throws Exception {
        return cryptBigData(data, publicKey);
    }

    public byte[] publicKeyDecryptBigData(byte data[])
            throws Exception {
        PublicKey publicKey = getDefaultPublicKey();
        return publicKeyDecryptBigData(data, publicKey);
    }

    public byte[] publicKeyDecryptBigData(byte data[], PublicKey publicKey)
            throws Exception {
        return decryptBigData(data, publicKey);
    }

    /**
     * Splits the ciphertext into data.length / 128 blocks of 128 bytes and decrypts each one.
     * Bytes beyond the last whole block are ignored. Every block except the last is assumed to
     * yield 117 bytes, copied at offset i * 117. The last block's plaintext fills the rest. For
     * example, 256 bytes of input that decrypt to 117 and 33 bytes give a 150-byte result.
     */
    private <T> byte[] decryptBigData(byte[] data, T rsa)
            throws Exception {
        boolean bArgument = checkArgument(data, rsa);
        if(!bArgument)
            return null;
        // Array.newInstance(byte.class, n, 128) allocates an n-by-128 byte array, one row per
        // ciphertext block.
        byte arrData[][] = (byte[][]) Array.newInstance(byte.class, data.length / 128, 128);
        byte arrRSADescrypt[][] = new byte[data.length / 128][];
        int plaintextLen = 0;
        for(int i = 0; i < data.length / 128; i++) {
            System.arraycopy(data, i * 128, arrData[i], 0, arrData[i].length);
            arrRSADescrypt[i] = decryptData(arrData[i], rsa);
            plaintextLen += arrRSADescrypt[i].length;
        }
        byte arrPlaintext[] = new byte[plaintextLen];
        int Ndx = 0;
        for(int i = 0; i < data.length / 128 - 1; i++) {
            System.arraycopy(arrRSADescrypt[i], 0, arrPlaintext, i * 117, 117);
            Ndx += 117;
        }
        System.arraycopy(arrRSADescrypt[data.length / 128 - 1], 0, arrPlaintext, Ndx, plaintextLen - Ndx);
        return arrPlaintext;
    }

    /**
     * Chooses public-key or private-key decryption by the runtime type of the key. Any other type
     * yields null.
     */
    private <T> byte[] decryptData(byte[] data, T privateKey)
            throws Exception {
        if(privateKey instanceof PublicKey)
            return publicKeyDecrypt(data, (PublicKey)privateKey);
        else
        if(privateKey instanceof PrivateKey)
            return privateKeyDescrypt(data, (PrivateKey)privateKey);
        else
            return null;
    }

    public byte[] privateKeyCryptBigData(byte data[])
            throws Exception {
        PrivateKey privateKey = getDefaultPrivateKey();
        return privateKeyCryptBigData(data, privateKey);
    }

    public byte[] privateKeyCryptBigData(byte data[], PrivateKey privateKey)
            throws Exception {
        return cryptBigData(data, privateKey);
    }

    /**
     * Counts chunks as ceil(length / 117) through (length + 116) / 117. For 250 bytes that is 366
     * / 117 = 3 chunks of 117, 117 and 16 bytes. Each chunk becomes a 128-byte block, so the
     * output is 384 bytes.
     */
    private <T> byte[] cryptBigData(byte[] data, T rsa)
            throws Exception {
        boolean bArgument = checkArgument(data, rsa);
        if(!bArgument)
            return null;
        int cnt = (data.length + 116) / 117;
        byte arrData[][] = new byte[cnt][];
        int Ndx = 0;
        for(int i = 0; i < cnt - 1; i++) {
            arrData[i] = new byte[117];
            System.arraycopy(data, i * 117, arrData[i], 0, arrData[i].length);
            Ndx += 117;
        }

        // The last chunk holds whatever remains after the full 117-byte chunks, which is between 1
        // and 117 bytes.
        arrData[cnt - 1] = new byte[data.length - Ndx];
        System.arraycopy(data, Ndx, arrData[cnt - 1], 0, arrData[cnt - 1].length);
        // The preallocated rows are replaced by the cipher outputs. Each output is 128 bytes for a
        // 1024-bit key, and the copy below relies on that length.
        byte arrRSACrypt[][] = (byte[][]) Array.newInstance(byte.class, cnt, 128);
        for(int i = 0; i < cnt; i++)
            arrRSACrypt[i] = cryptData(arrData[i], rsa);

        byte arrCiphertext[] = new byte[cnt * 128];
        for(int i = 0; i < cnt; i++)
            System.arraycopy(arrRSACrypt[i], 0, arrCiphertext, i * 128, 128);

        return arrCiphertext;
    }

    /**
     * Checks PrivateKey before PublicKey. A key of neither type yields null.
     */
    private <T> byte[] cryptData(byte[] binaryData, T rsa)
            throws Exception {
        if(rsa instanceof PrivateKey)
            return privateKeyCrypt(binaryData, (PrivateKey)rsa);
        if(rsa instanceof PublicKey)
            return publicKeyCrypt(binaryData, (PublicKey)rsa);
        else
            return null;
    }

    public byte[] privateKeyDecryptBigData(byte data[])
            throws Exception {
        PrivateKey privateKey = getDefaultPrivateKey();
        return privateKeyDecryptBigData(data, privateKey);
    }

    public byte[] privateKeyDecryptBigData(byte data[], PrivateKey privateKey)
            throws Exception {
        return decryptBigData(data, privateKey);
    }

    /**
     * Expects Base64 of an X.509 SubjectPublicKeyInfo encoding. An unsupported algorithm or a
     * rejected key spec prints the stack trace and returns null. Base64 decoding errors are not
     * caught here.
     */
    public PublicKey getPubKeyFromString(String publicKeyPEM)
    {
        PublicKey myPublicKey = null;
        try
        {
            byte[] buffer = Base64.decode(publicKeyPEM, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(buffer);
            myPublicKey = keyFactory.generatePublic(keySpec);
        }
        catch (NoSuchAlgorithmException e1)
        {
            e1.printStackTrace();
        }
        catch (InvalidKeySpecException e)
        {
            e.printStackTrace();
        }

        return myPublicKey;
    }
    /**
     * RSA in ECB mode with PKCS#1 v1.5 padding, which is why the chunk sizes are 117 and 128.
     */
    private static final String ALGORITHM = "RSA/ECB/PKCS1Padding";
    /**
     * Decimal modulus and exponent of the default public key, parsed by getDefaultPublicKey.
     */
    private static final String DEFAULT_PUBLICKEY_MODULUS = "118657754604976719947181977085873900999459435601616166007407560958657141225724084355752978239870977149994155920949348583431181474675250558569874758761799641637379807550341691442329700921142396694455392099789954616354114559085071880924240253421700038251150377870135881143688305201461509807026670166932247506769";
    private static final String DEFAULT_PUBLICKEY_EXPONENT = "65537";
    /**
     * Decimal components of the default private key, parsed by getDefaultPrivateKey.
     */
    private static final String DEFAULT_PRIVATE_MODULUS = "99489489895497491348868555781736333721422192878729860756207701241428769267831178760708897439561871989217147794284640301993998628096748278244849340770644676658960788214192798058552559915783434124768998121212684117103178709757773340674695390998563259744123915170575863627742594911936667618836171022610296114059";
    private static final String DEFAULT_PRIVATE_EXPONENT = "<PRIVATE_EXPONENT_PLACEHOLDER>";
    /**
     * 128 is the byte length of a 1024-bit modulus and 117 is 128 minus the 11 bytes of PKCS#1
     * padding overhead. The BigData methods use these same numbers as literals.
     */
    private static final int ENCRYPT_SEPLENGTH = 128;
    private static final int INITIALDATA_MAX = 117;
}
