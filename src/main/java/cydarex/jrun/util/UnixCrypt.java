package cydarex.jrun.util;

import java.security.SecureRandom;

/**
 * The classic DES-based crypt(3) one-way password hash. The first 8 characters of the password
 * (7 bits each) form a DES key, which encrypts a block of zeros 25 times; the 12 bits of the two
 * salt characters swap pairs of bits in the E expansion. The result is the two salt characters
 * followed by 11 characters of the 64-bit result, in the alphabet ./0-9A-Za-z.
 */
public class UnixCrypt
{
    // initial permutation
    private static final byte[] IP = {
        58, 50, 42, 34, 26, 18, 10,  2, 60, 52, 44, 36, 28, 20, 12,  4,
        62, 54, 46, 38, 30, 22, 14,  6, 64, 56, 48, 40, 32, 24, 16,  8,
        57, 49, 41, 33, 25, 17,  9,  1, 59, 51, 43, 35, 27, 19, 11,  3,
        61, 53, 45, 37, 29, 21, 13,  5, 63, 55, 47, 39, 31, 23, 15,  7 };

    // final permutation, the inverse of IP
    private static final byte[] FP = {
        40,  8, 48, 16, 56, 24, 64, 32, 39,  7, 47, 15, 55, 23, 63, 31,
        38,  6, 46, 14, 54, 22, 62, 30, 37,  5, 45, 13, 53, 21, 61, 29,
        36,  4, 44, 12, 52, 20, 60, 28, 35,  3, 43, 11, 51, 19, 59, 27,
        34,  2, 42, 10, 50, 18, 58, 26, 33,  1, 41,  9, 49, 17, 57, 25 };

    // permuted choice 1: key bits to C and D
    private static final byte[] PC1 = {
        57, 49, 41, 33, 25, 17,  9,  1, 58, 50, 42, 34, 26, 18,
        10,  2, 59, 51, 43, 35, 27, 19, 11,  3, 60, 52, 44, 36,
        63, 55, 47, 39, 31, 23, 15,  7, 62, 54, 46, 38, 30, 22,
        14,  6, 61, 53, 45, 37, 29, 21, 13,  5, 28, 20, 12,  4 };

    // permuted choice 2: C and D to the 48-bit round key
    private static final byte[] PC2 = {
        14, 17, 11, 24,  1,  5,  3, 28, 15,  6, 21, 10,
        23, 19, 12,  4, 26,  8, 16,  7, 27, 20, 13,  2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48,
        44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32 };

    // left shifts of C and D before each round
    private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

    // expansion of R from 32 to 48 bits
    private static final byte[] E = {
        32,  1,  2,  3,  4,  5,  4,  5,  6,  7,  8,  9,
         8,  9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25,
        24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32,  1 };

    // the eight S-boxes, each 4 rows of 16
    private static final byte[][] S = {
        { 14,  4, 13,  1,  2, 15, 11,  8,  3, 10,  6, 12,  5,  9,  0,  7,
           0, 15,  7,  4, 14,  2, 13,  1, 10,  6, 12, 11,  9,  5,  3,  8,
           4,  1, 14,  8, 13,  6,  2, 11, 15, 12,  9,  7,  3, 10,  5,  0,
          15, 12,  8,  2,  4,  9,  1,  7,  5, 11,  3, 14, 10,  0,  6, 13 },
        { 15,  1,  8, 14,  6, 11,  3,  4,  9,  7,  2, 13, 12,  0,  5, 10,
           3, 13,  4,  7, 15,  2,  8, 14, 12,  0,  1, 10,  6,  9, 11,  5,
           0, 14,  7, 11, 10,  4, 13,  1,  5,  8, 12,  6,  9,  3,  2, 15,
          13,  8, 10,  1,  3, 15,  4,  2, 11,  6,  7, 12,  0,  5, 14,  9 },
        { 10,  0,  9, 14,  6,  3, 15,  5,  1, 13, 12,  7, 11,  4,  2,  8,
          13,  7,  0,  9,  3,  4,  6, 10,  2,  8,  5, 14, 12, 11, 15,  1,
          13,  6,  4,  9,  8, 15,  3,  0, 11,  1,  2, 12,  5, 10, 14,  7,
           1, 10, 13,  0,  6,  9,  8,  7,  4, 15, 14,  3, 11,  5,  2, 12 },
        {  7, 13, 14,  3,  0,  6,  9, 10,  1,  2,  8,  5, 11, 12,  4, 15,
          13,  8, 11,  5,  6, 15,  0,  3,  4,  7,  2, 12,  1, 10, 14,  9,
          10,  6,  9,  0, 12, 11,  7, 13, 15,  1,  3, 14,  5,  2,  8,  4,
           3, 15,  0,  6, 10,  1, 13,  8,  9,  4,  5, 11, 12,  7,  2, 14 },
        {  2, 12,  4,  1,  7, 10, 11,  6,  8,  5,  3, 15, 13,  0, 14,  9,
          14, 11,  2, 12,  4,  7, 13,  1,  5,  0, 15, 10,  3,  9,  8,  6,
           4,  2,  1, 11, 10, 13,  7,  8, 15,  9, 12,  5,  6,  3,  0, 14,
          11,  8, 12,  7,  1, 14,  2, 13,  6, 15,  0,  9, 10,  4,  5,  3 },
        { 12,  1, 10, 15,  9,  2,  6,  8,  0, 13,  3,  4, 14,  7,  5, 11,
          10, 15,  4,  2,  7, 12,  9,  5,  6,  1, 13, 14,  0, 11,  3,  8,
           9, 14, 15,  5,  2,  8, 12,  3,  7,  0,  4, 10,  1, 13, 11,  6,
           4,  3,  2, 12,  9,  5, 15, 10, 11, 14,  1,  7,  6,  0,  8, 13 },
        {  4, 11,  2, 14, 15,  0,  8, 13,  3, 12,  9,  7,  5, 10,  6,  1,
          13,  0, 11,  7,  4,  9,  1, 10, 14,  3,  5, 12,  2, 15,  8,  6,
           1,  4, 11, 13, 12,  3,  7, 14, 10, 15,  6,  8,  0,  5,  9,  2,
           6, 11, 13,  8,  1,  4, 10,  7,  9,  5,  0, 15, 14,  2,  3, 12 },
        { 13,  2,  8,  4,  6, 15, 11,  1, 10,  9,  3, 14,  5,  0, 12,  7,
           1, 15, 13,  8, 10,  3,  7,  4, 12,  5,  6, 11,  0, 14,  9,  2,
           7, 11,  4,  1,  9, 12, 14,  2,  0,  6, 10, 13, 15,  3,  5,  8,
           2,  1, 14,  7,  4, 10,  8, 13, 15, 12,  9,  0,  3,  5,  6, 11 } };

    // permutation of the S-box output
    private static final byte[] P = {
        16,  7, 20, 21, 29, 12, 28, 17,  1, 15, 23, 26,  5, 18, 31, 10,
         2,  8, 24, 14, 32, 27,  3,  9, 19, 13, 30,  6, 22, 11,  4, 25 };

    private UnixCrypt()
    {
    }

    /**
     * Hash a password.
     *
     * @param salt the salt: its first two characters are used, a missing one counts as '.'
     * @param original the password: its first 8 characters are used
     * @return the two salt characters followed by 11 hash characters
     */
    public static String crypt(String salt, String original)
    {
        StringBuffer result = new StringBuffer(13);

        // salt bits swap bit i and bit i + 24 of the E expansion
        byte[] e = E.clone();
        for (int i = 0; i < 2; i++)
        {
            char c = i < salt.length() ? salt.charAt(i) : '.';
            result.append(c);
            int v = c;
            if (v > 'Z')
                v -= 6;
            if (v > '9')
                v -= 7;
            v -= '.';
            for (int j = 0; j < 6; j++)
            {
                if (((v >> j) & 1) != 0)
                {
                    byte t = e[6 * i + j];
                    e[6 * i + j] = e[6 * i + j + 24];
                    e[6 * i + j + 24] = t;
                }
            }
        }

        // key: 7 bits of each of the first 8 characters, the parity bits left zero
        byte[] key = new byte[64];
        for (int i = 0; i < 8 && i < original.length(); i++)
        {
            int c = original.charAt(i);
            for (int j = 0; j < 7; j++)
                key[8 * i + j] = (byte) ((c >> (6 - j)) & 1);
        }
        byte[][] ks = keySchedule(key);

        byte[] block = new byte[64];
        for (int i = 0; i < 25; i++)
            block = encrypt(block, ks, e);

        // 64 bits as 11 characters of 6 bits, most significant first, the last padded with zeros
        for (int i = 0; i < 11; i++)
        {
            int c = 0;
            for (int j = 0; j < 6; j++)
            {
                int k = 6 * i + j;
                c = (c << 1) | (k < 64 ? block[k] : 0);
            }
            c += '.';
            if (c > '9')
                c += 7;
            if (c > 'Z')
                c += 6;
            result.append((char) c);
        }
        return result.toString();
    }

    /**
     * Two salt characters chosen at random from the alphabet ./0-9A-Za-z, so that the same password
     * is stored differently each time it is crypted.
     */
    public static String randomSalt()
    {
        String alphabet = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        SecureRandom random = new SecureRandom();
        return "" + alphabet.charAt(random.nextInt(64)) + alphabet.charAt(random.nextInt(64));
    }

    /**
     * Compute the 16 round keys.
     */
    private static byte[][] keySchedule(byte[] key)
    {
        byte[] cd = permute(key, PC1);
        byte[][] ks = new byte[16][];
        for (int round = 0; round < 16; round++)
        {
            for (int n = 0; n < SHIFTS[round]; n++)
            {
                // rotate C (bits 0-27) and D (bits 28-55) left by one
                byte c0 = cd[0];
                byte d0 = cd[28];
                System.arraycopy(cd, 1, cd, 0, 27);
                System.arraycopy(cd, 29, cd, 28, 27);
                cd[27] = c0;
                cd[55] = d0;
            }
            ks[round] = permute(cd, PC2);
        }
        return ks;
    }

    /**
     * Encrypt one 64-bit block (one bit per byte) with the given round keys and E table.
     */
    private static byte[] encrypt(byte[] in, byte[][] ks, byte[] e)
    {
        byte[] b = permute(in, IP);
        byte[] l = new byte[32];
        byte[] r = new byte[32];
        System.arraycopy(b, 0, l, 0, 32);
        System.arraycopy(b, 32, r, 0, 32);

        byte[] x = new byte[48];
        byte[] f = new byte[32];
        for (int round = 0; round < 16; round++)
        {
            for (int i = 0; i < 48; i++)
                x[i] = (byte) (r[e[i] - 1] ^ ks[round][i]);
            for (int s = 0; s < 8; s++)
            {
                int o = 6 * s;
                int row = (x[o] << 1) | x[o + 5];
                int col = (x[o + 1] << 3) | (x[o + 2] << 2) | (x[o + 3] << 1) | x[o + 4];
                int v = S[s][16 * row + col];
                for (int j = 0; j < 4; j++)
                    f[4 * s + j] = (byte) ((v >> (3 - j)) & 1);
            }
            byte[] t = l;
            l = r;
            r = t;
            for (int i = 0; i < 32; i++)
                r[i] ^= f[P[i] - 1];
        }

        // the output is R16 L16
        System.arraycopy(r, 0, b, 0, 32);
        System.arraycopy(l, 0, b, 32, 32);
        return permute(b, FP);
    }

    private static byte[] permute(byte[] in, byte[] table)
    {
        byte[] out = new byte[table.length];
        for (int i = 0; i < table.length; i++)
            out[i] = in[table[i] - 1];
        return out;
    }
}
