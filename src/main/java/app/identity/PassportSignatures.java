/*
 * Verifies passport chip signatures with Bouncy Castle for RSA and EC keys, and looks up the EC
 * active authentication algorithm. For RSA keys, verify decrypts the signature and checks the
 * recovered digest against the message. For EC keys, it converts the raw signature through
 * toDerSignature before standard Signature verification. activeAuthenticationAlgorithm reads the
 * chip's DG14 and returns an algorithm name of the kind verify's EC path passes to
 * Signature.getInstance.
 */
package app.identity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.jmrtd.PassportService;
import org.jmrtd.lds.ActiveAuthenticationInfo;
import org.jmrtd.lds.SecurityInfo;
import org.jmrtd.lds.icao.DG14File;

import net.sf.scuba.smartcards.CardServiceException;

public final class PassportSignatures {

    /**
     * One shared provider instance is passed explicitly to Cipher and Signature, so it need not be
     * registered globally.
     */
    public static final BouncyCastleProvider provider = new BouncyCastleProvider();

    /**
     * Returns false for a malformed RSA block or a failed check. Any exception thrown during
     * verification is wrapped in SecurityException, and a key that is neither RSA nor EC gets
     * IllegalArgumentException. hash is used only for EC keys; the RSA path picks its digest from
     * the recovered trailer.
     */
    public static boolean verify(PublicKey key, String hash, byte[] message, byte[] signature) {
        try {
            if (key instanceof RSAPublicKey) {
                // ISO 9796-2 message recovery: the decrypted block holds a part of the message,
                // the hash of the whole message and a trailer.
                Cipher cipher = Cipher.getInstance(key.getAlgorithm(), provider);
                int trailerLength = 2;
                cipher.init(Cipher.DECRYPT_MODE, key);
                byte[] afterRSA = cipher.doFinal(signature);
                // The block must be at least two bytes, since the trailer checks read the last
                // two, and must start with the expected header byte.
                if (afterRSA.length < 2 || afterRSA[0] != (byte) 0x6A) {
                    return false;
                }

                // Detect which hash algorithm has been used
                String hash_algorithm = "SHA-256";
                int digestLength = 32;
                // A single trailer byte 0xBC selects SHA-1 with a 20-byte digest. Otherwise the
                // last two bytes must be 0x34 then 0xCC, which keeps the SHA-256 defaults and the
                // two-byte trailer. Anything else fails.
                byte lastByte = afterRSA[afterRSA.length - 1];
                if (lastByte == (byte) 0xBC) {
                    hash_algorithm = "SHA-1";
                    digestLength = 20;
                    trailerLength = 1;
                } else if (lastByte != (byte) 0xCC || afterRSA[afterRSA.length - 2] != (byte) 0x34) {
                    return false;
                }
                // Worked example: a 256-byte SHA-256 block gives hpoint = 256 - 2 - 32 = 222, so
                // bytes 1..221 are the recovered message part and bytes 222..253 are the digest.
                // hpoint below 1 leaves no room after the header byte.
                int hpoint = afterRSA.length - trailerLength - digestLength;
                if (hpoint < 1) {
                    return false;
                }

                // The recovered part is placed before the caller's message before hashing, so
                // message must be only the portion not embedded in the block.
                byte[] m = Arrays.copyOfRange(afterRSA, 1, hpoint);
                byte[] m_concat_msg = Arrays.copyOf(m, m.length + message.length);
                System.arraycopy(message, 0, m_concat_msg, m.length, message.length);

                MessageDigest md_alg = MessageDigest.getInstance(hash_algorithm);
                return MessageDigest.isEqual(md_alg.digest(m_concat_msg),
                        Arrays.copyOfRange(afterRSA, hpoint, afterRSA.length - trailerLength));
            } else if (key instanceof ECPublicKey) {
                Signature s = Signature.getInstance(hash, provider);
                s.initVerify(key);
                s.update(message);
                // The chip's raw signature is not DER, so it is reformatted before
                // Signature.verify sees it.
                return s.verify(toDerSignature(signature));
            }
        } catch (Exception e) {
            throw new SecurityException(e);
        }
        throw new IllegalArgumentException("public key is neither RSA neither EC");
    }

    /**
     * The signature algorithm that DG14's ActiveAuthenticationInfo names for an EC active
     * authentication key, or null for another key or a chip that lists no DG14.
     */
    public static String activeAuthenticationAlgorithm(PassportService service, List<Integer> dataGroups, PublicKey key)
            throws CardServiceException, IOException, NoSuchAlgorithmException {
        // Returns null without touching the chip when the key is not EC or the list lacks data
        // group 14, so RSA callers never read DG14.
        if (!(key instanceof ECPublicKey) || !dataGroups.contains(14)) {
            return null;
        }
        // 224 is passed as the maximum read block size. try-with-resources closes the stream even
        // if parsing throws.
        try (InputStream in = service.getInputStream(PassportService.EF_DG14, 224)) {
            // Only the first ActiveAuthenticationInfo found is used; a DG14 without one yields
            // null.
            for (SecurityInfo info : new DG14File(in).getSecurityInfos()) {
                if (info instanceof ActiveAuthenticationInfo) {
                    return ActiveAuthenticationInfo.lookupMnemonicByOID(((ActiveAuthenticationInfo) info).getSignatureAlgorithmOID());
                }
            }
        }
        return null;
    }

    public static byte[] toDerSignature(byte[] rawEcSignature) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

            // ECDSA signature in the passport is simply "r || s", but we need to
            // convert this into an ASN.1 structure to interoperate with Java crypto APIs.

            int len = rawEcSignature.length / 2;
            // A leading zero byte keeps both values positive
            byte[] rBytes = new byte[len + 1];
            // len is half the input, rounded down, so an odd-length input's last byte is ignored.
            // A 64-byte input gives len 32, with r from bytes 0..31 and s from bytes 32..63, each
            // copied after a zero into a 33-byte array.
            rBytes[0] = 0;
            System.arraycopy(rawEcSignature, 0, rBytes, 1, len);
            byte[] sBytes = new byte[len + 1];
            sBytes[0] = 0;
            System.arraycopy(rawEcSignature, len, sBytes, 1, len);
            BigInteger r = new BigInteger(rBytes);
            BigInteger s = new BigInteger(sBytes);
            ASN1EncodableVector integers = new ASN1EncodableVector();
            integers.add(new ASN1Integer(r));
            integers.add(new ASN1Integer(s));
            // The result is a DER SEQUENCE of two INTEGERs, the ECDSA signature form
            // Signature.verify accepts.
            DERSequence sequence = new DERSequence(integers);
            sequence.encodeTo(out);
            return out.toByteArray();
        }
    }
}
