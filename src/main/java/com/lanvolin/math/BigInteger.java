package com.lanvolin.math;

/**
 * Immutable signed integer; the arithmetic is handed on to java.math.BigInteger.
 */
public class BigInteger {
    /**
     * Shared by every caller, which works because the wrapped value is never replaced.
     */
    public static final BigInteger ZERO = new BigInteger(java.math.BigInteger.ZERO);

    private final java.math.BigInteger value;

    private BigInteger(java.math.BigInteger value) {
        this.value = value;
    }

    /**
     * Two's-complement big-endian bytes, as java.math.BigInteger(byte[]).
     */
    public BigInteger(byte[] val) {
        this(new java.math.BigInteger(val));
    }

    /**
     * Sign (-1, 0 or 1) and big-endian magnitude, as java.math.BigInteger(int, byte[]).
     */
    public BigInteger(int signum, byte[] magnitude) {
        this(new java.math.BigInteger(signum, magnitude));
    }

    /**
     * The magnitude of val, negated when sign is negative.
     */
    BigInteger(MutableBigInteger val, int sign) {
        // The sign comes only from sign, since val never holds a negative value: val 5 with sign
        // -1 gives -5, and any sign of 0 or more gives 5.
        this(sign < 0 ? val.value.negate() : val.value);
    }

    public static BigInteger valueOf(long val) {
        return new BigInteger(java.math.BigInteger.valueOf(val));
    }

    public BigInteger add(BigInteger val) {
        return new BigInteger(value.add(val.value));
    }

    public BigInteger shiftLeft(int n) {
        return new BigInteger(value.shiftLeft(n));
    }

    /**
     * Arithmetic shift, rounding toward negative infinity: -3 shifted right by 1 gives -2, not -1.
     */
    public BigInteger shiftRight(int n) {
        return new BigInteger(value.shiftRight(n));
    }

    /**
     * The sign bit is not counted: 255 gives 8, and both 0 and -1 give 0.
     */
    public int bitLength() {
        return value.bitLength();
    }

    /**
     * Minimal two's-complement big-endian bytes, so a positive value with its top bit set gets a
     * leading zero byte.
     */
    public byte[] toByteArray() {
        // For example, 128 gives {0x00, 0x80} and -128 gives {0x80}.
        return value.toByteArray();
    }

    public boolean equals(Object x) {
        // Equal by numeric value, matching hashCode, so instances work as hash keys.
        return x instanceof BigInteger && value.equals(((BigInteger) x).value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value.toString();
    }
}
