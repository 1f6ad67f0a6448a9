/*
 * Encrypts and decrypts text with AES in CBC mode, using a key and IV read from mCons or built-in
 * defaults, which the constructor writes back to mCons when none are set. encrypt zero-pads the
 * text to a multiple of 16 bytes and returns raw cipher bytes. bytesToHex turns those into
 * lowercase hex, and decrypt takes that hex back through hexToBytes. The one Cipher built in the
 * constructor is re-initialised on every call, so encrypt and decrypt can alternate on one
 * instance. encryptFile and decryptFile are static and ignore these fields: they use the
 * provider's default AES transformation with a key from the caller and no IV.
 */
package in.ixradex.discover_branding;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DSENCRYPT {
    /**
     * Field initialisers run before the constructor body, so both strings already hold either the
     * mCons value or the default.
     */
    private String iv  = mCons.getMcrypt_IV()==null?"YOUR_IV_16_BYTES":mCons.getMcrypt_IV();
    private String SecretKey  = mCons.getMcrypt_Key()==null?"YOUR_KEY_16BYTES":mCons.getMcrypt_Key();
    /**
     * Built from the string bytes. CBC needs a 16-byte IV and AES a 16, 24 or 32-byte key; with
     * other lengths cipher.init fails inside encrypt or decrypt, and the error is rethrown with
     * that method's prefix.
     */
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    DSENCRYPT() {

        if(mCons.getMcrypt_IV()==null){
            mCons.setMcrypt_IV(iv);
        }
        if(mCons.getMcrypt_Key()==null){
            mCons.setMcrypt_Key(SecretKey);
        }
        ivspec = new IvParameterSpec(iv.getBytes());

        keyspec = new SecretKeySpec(SecretKey.getBytes(), "AES");

        try {

            // NoPadding requires input whose length is a multiple of 16, which is why encrypt
            // passes the text through padString. If getInstance throws, cipher stays null and
            // every later encrypt or decrypt fails.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }

    }

    public byte[] encrypt(String text) throws Exception
    {
        if(text == null || text.length() == 0)
            throw new Exception("Empty string");

        byte[] encrypted = null;

        try {
            // Re-initialising resets the CBC chain to the same IV, so equal texts always give
            // equal bytes.
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
            // For example, "hello" is 5 bytes, padded to 16, giving a single 16-byte block.
            encrypted = cipher.doFinal(padString(text).getBytes());

        } catch (Exception e)
        {
            // Any cipher error, including one from a null cipher, surfaces as a plain Exception
            // whose message starts with "[encrypt]".
            throw new Exception("[encrypt] " + e);
        }

        return encrypted;
    }

    public byte[] decrypt(String code) throws Exception
    {
        if(code == null || code.length() == 0)
            throw new Exception("Empty string");

        byte[] decrypted = null;

        try {

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            // Takes hex as produced by bytesToHex. The zero bytes that padString added are not
            // removed from the returned array.
            decrypted = cipher.doFinal(hexToBytes(code));

        } catch (Exception e)
        {
            throw new Exception("[decrypt] " + e);
        }
        return decrypted;
    }

    public static String bytesToHex(byte[] data)
    {
        if (data==null)
        {
            return null;
        }

        int len = data.length;
        String str = "";
        for (int i=0; i<len; i++) {
            // Masking with 0xFF makes the value unsigned, and values below 16 get a leading zero
            // so every byte is two characters: 10 becomes "0a", -1 becomes "ff".
            if ((data[i]&0xFF)<16)
                str = str + "0" + Integer.toHexString(data[i]&0xFF);
            else
                str = str + Integer.toHexString(data[i]&0xFF);
        }
        return str;
    }

    private static byte [] hexToBytes(String str)
    {
        if (str==null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // With an odd length the last character is dropped: "abc" parses only "ab" into one
            // byte.
            int len = str.length() / 2;
            byte [] buffer = new byte [len];
            for (int i=0; i<len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }
    }

    private static String padString(String source)
    {
        char paddingChar = 0;
        int size = 16;
        // The cipher takes the text's bytes, so the padding fills up those to a block.
        int x = source.getBytes().length % size;
        // When the byte count is already a multiple of 16, x is 0 and a whole extra block of 16
        // zero characters is added; a 20-byte text gets 12.
        int padLength = size - x;

        for (int i = 0; i < padLength; i++) {
            source += paddingChar;
        }

        return source;
    }

    static void encryptFile(String inputFile,String outputFile,String Mcrypt_key) throws IOException, NoSuchAlgorithmException,NoSuchPaddingException, InvalidKeyException {
        FileInputStream fileInputStream= new FileInputStream(inputFile);
        try {
            FileOutputStream fileOutputStream= new FileOutputStream(outputFile);
            try {

                SecretKeySpec secretKeySpec = new SecretKeySpec(Mcrypt_key.getBytes(),"AES");

                // "AES" alone leaves mode and padding to the provider's default and no IV is
                // passed; decryptFile builds the same transformation, so the two match each other.
                Cipher cipher1 = Cipher.getInstance("AES");
                cipher1.init(Cipher.ENCRYPT_MODE,secretKeySpec);

                CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher1);

                byte[] buffer = new byte[8];
                int len;
                while((len = fileInputStream.read(buffer)) != -1){
                    cipherOutputStream.write(buffer, 0, len);
                }
                cipherOutputStream.flush();
                // Closing the cipher stream writes the final padded block, without which the file
                // would lack its last block. It also closes fileOutputStream, so the second close
                // in finally has no further effect.
                cipherOutputStream.close();
            } finally {
                fileOutputStream.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Reverses encryptFile with the same key and returns the whole plaintext held in memory.
     */
    static byte[] decryptFile(String inputFile,String Mcrypt_key) throws IOException,NoSuchAlgorithmException, NoSuchPaddingException,InvalidKeyException {
        FileInputStream fileInputStream= new FileInputStream(inputFile);
        try {
            ByteArrayOutputStream fileOutputStream= new ByteArrayOutputStream();

            SecretKeySpec secretKeySpec1 = new SecretKeySpec(Mcrypt_key.getBytes(),"AES");

            Cipher cipher2 = Cipher.getInstance("AES");
            cipher2.init(Cipher.DECRYPT_MODE,secretKeySpec1);

            CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream , cipher2);
            byte[] buffer2 = new byte[8];
            int len2;
            while((len2 = cipherInputStream.read(buffer2)) !=-1){
                fileOutputStream.write(buffer2, 0, len2);
            }
            // Taken after the stream has reported end of input, by which time the cipher's final
            // block has been read.
            byte[] fileBytes = fileOutputStream.toByteArray();
            fileOutputStream.flush();
            fileOutputStream.close();
            cipherInputStream.close();
            return fileBytes;
        } finally {
            fileInputStream.close();
        }
    }
}
