/*
 * Gives the superclass's unsigned magnitude a sign (+1 or -1) so that values of either sign can be
 * added and subtracted in place. When the signs differ, the code subtracts the magnitudes and
 * multiplies sign by the int that subtract returns.
 */
package com.lanvolin.math;

class SignedMutableBigInteger extends MutableBigInteger {
    int sign = 1;

    SignedMutableBigInteger() {
        super();
    }

    SignedMutableBigInteger(int val) {
        super(val);
    }

    SignedMutableBigInteger(MutableBigInteger val) {
        super(val);
    }

    void signedAdd(SignedMutableBigInteger addend) {
        if (sign == addend.sign)
            add(addend);
        else
            sign *= subtract(addend);
    }

    void signedAdd(MutableBigInteger addend) {
        if (sign == 1)
            add(addend);
        else
            sign *= subtract(addend);

    }


    void signedSubtract(SignedMutableBigInteger addend) {
        if (sign == addend.sign)
            sign *= subtract(addend);

        else
            add(addend);

    }

    void signedSubtract(MutableBigInteger addend) {
        if (sign == 1)
            sign *= subtract(addend);
        else
            add(addend);
        // A zero result always gets sign +1, so zero never prints with a minus.
        if (intLen == 0)
            sign = 1;
    }

    public String toString() {
        BigInteger b = new BigInteger(this, sign);
        return b.toString();
    }
}
