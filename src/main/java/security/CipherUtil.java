/*
 * Thin static helpers over javax.crypto.Cipher that wrap, unwrap, encrypt and decrypt, each using
 * a transformation and key named by the caller.
 */
package security;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CipherUtil {

    public static byte[] wrapKey(String wrappingAlgorithm, Key keyUsedForWrapping, Key keyToBeWrapped)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException {
        // A new Cipher is made on every call, because Cipher instances hold state and are not
        // thread-safe.
        Cipher wrappingCipher = Cipher.getInstance(wrappingAlgorithm);
        wrappingCipher.init(Cipher.WRAP_MODE, keyUsedForWrapping);
        // Wrap mode takes a Key object instead of raw bytes, so key material does not have to be
        // exported first.
        return wrappingCipher.wrap(keyToBeWrapped);
    }

    public static byte[] encrypt(String encryptingAlgorithm, Key encryptingKey, byte[] bytesToEncrypted)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
        Cipher encryptingCipher = Cipher.getInstance(encryptingAlgorithm);
        encryptingCipher.init(Cipher.ENCRYPT_MODE, encryptingKey);
        // doFinal processes the whole array in one pass; the input must fit what the
        // transformation allows in a single operation.
        return encryptingCipher.doFinal(bytesToEncrypted);
    }

    public static Key unwrapKey(String wrappingAlgorithm, Key keyUsedForUnWrapping, String wrappedKeyAlgorithm, byte[] wrappedKey)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {

        Cipher unwrapCipher = Cipher.getInstance(wrappingAlgorithm);
        unwrapCipher.init(Cipher.UNWRAP_MODE, keyUsedForUnWrapping);
        // The result is always typed as a secret key, so this helper cannot return unwrapped
        // public or private keys.
        return unwrapCipher.unwrap(wrappedKey, wrappedKeyAlgorithm, Cipher.SECRET_KEY);

    }

    public static byte[] decryt(String decryptingAlgorithm, Key decryptingKey, byte[] bytesToDecrypt)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {


        Cipher decryptCipher = Cipher.getInstance(decryptingAlgorithm);
        decryptCipher.init(Cipher.DECRYPT_MODE, decryptingKey);
        // With a wrong key or mismatched padding, doFinal fails here with BadPaddingException or
        // IllegalBlockSizeException instead of returning bytes.
        return decryptCipher.doFinal(bytesToDecrypt);
    }
}
