package com.lanvolin.jcryptoki;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of CK_ATTRIBUTE: a type and a value held in native memory.
 */
@SuppressWarnings({ "rawtypes" })
public class CryptokiAttribute extends Structure {
    // Types and order must match CK_ATTRIBUTE. CK_ULONG is a native long: 4 bytes on Windows, 8 on
    // 64-bit Unix.
    public NativeLong type;
    public Pointer pValue;
    public NativeLong ulValueLen;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("type", "pValue", "ulValueLen");
    }

    /** A CK_ULONG value, such as a class or a key type. */
    public CryptokiAttribute(long type, Integer value) {
        this.type = new NativeLong(type);
        // One CK_ULONG: 8 bytes on 64-bit Linux and 4 on Windows, and ulValueLen says the same.
        Memory memory = new Memory(NativeLong.SIZE);
        memory.setNativeLong(0, new NativeLong(value.longValue()));
        pValue = memory;
        ulValueLen = new NativeLong(NativeLong.SIZE);
    }

    /** A character value, such as a label, as UTF-8 without a terminator. */
    public CryptokiAttribute(long type, String value) {
        this(type, value.getBytes(StandardCharsets.UTF_8));
    }

    public CryptokiAttribute(long type, byte[] value) {
        this.type = new NativeLong(type);
        setValue(value);
    }

    /** Sets the value buffer; null or empty leaves pValue NULL, which asks the token for the length. */
    void setValue(byte[] value) {
        int len = value == null ? 0 : value.length;
        pValue = null;
        if (len > 0) {
            Memory memory = new Memory(len);
            memory.write(0, value, 0, len);
            pValue = memory;
        }
        ulValueLen = new NativeLong(len);
    }

    public byte[] getValue() {
        // Reads exactly ulValueLen bytes, the length the token set on the last GetAttributeValue
        // call.
        return pValue == null ? new byte[0] : pValue.getByteArray(0, ulValueLen.intValue());
    }

    public Long getValueLong() {
        return pValue.getNativeLong(0).longValue();
    }

    public String getValueStr() {
        return new String(getValue(), StandardCharsets.UTF_8);
    }

    /** A CK_BBOOL value: any nonzero byte is true. */
    public boolean getValueBool() {
        return getValue()[0] != 0;
    }
}
