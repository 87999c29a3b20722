package com.lanvolin.jcryptoki;

/**
 * Reads the attributes of one object from the token, each time it is asked.
 */
public class AttributeCollection {
    private long hSession;
    private long hObject;

    AttributeCollection(long hSession, long hObject) {
        this.hSession = hSession;
        this.hObject = hObject;
    }

    /**
     * Every call goes to the token, so a changed attribute shows on the next get.
     */
    public CryptokiAttribute get(long type) {
        return EnhancedWrapper.GetAttributeValue(hSession, hObject, type);
    }
}
