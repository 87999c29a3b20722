package com.lanvolin.math;

/**
 * A magnitude (never negative) changed in place; the arithmetic is handed on to
 * java.math.BigInteger.
 */
class MutableBigInteger {
    java.math.BigInteger value;

    /**
     * Number of 32-bit words the magnitude takes; 0 exactly when it is zero.
     */
    int intLen;

    MutableBigInteger() {
        value = java.math.BigInteger.ZERO;
    }

    /**
     * val is read as an unsigned 32-bit magnitude.
     */
    MutableBigInteger(int val) {
        // The mask keeps negative ints unsigned: -1 becomes 4294967295, intLen 1.
        setValue(java.math.BigInteger.valueOf(val & 0xFFFFFFFFL));
    }

    MutableBigInteger(MutableBigInteger val) {
        // Sharing the java.math.BigInteger is enough, since every change assigns a new one rather
        // than altering it.
        value = val.value;
        intLen = val.intLen;
    }

    void add(MutableBigInteger addend) {
        setValue(value.add(addend.value));
    }

    /**
     * Leaves |this - b| in this and returns the sign of this - b: 1, -1 or 0.
     */
    int subtract(MutableBigInteger b) {
        // Compared before value is replaced, because the difference stored is only its absolute
        // value.
        int sign = value.compareTo(b.value);
        setValue(value.subtract(b.value).abs());
        return sign;
    }

    private void setValue(java.math.BigInteger val) {
        value = val;
        // Rounds the bit count up to whole words: 32 bits give 1, 33 give 2, 0 gives 0.
        intLen = (val.bitLength() + 31) >>> 5;
    }
}
