/*
 * Base for storage objects. Each getter looks up one CKA_ attribute in the map that getAttributes
 * returns and converts its value to a boolean or a String.
 */
package com.lanvolin.jcryptoki;

public abstract class Storage extends CryptokiObject implements ClientInterface {
    Storage(long hSession, long hObject) {
        super(hSession, hObject);
    }

    public boolean isToken() {
        return getAttributes().get(CKA_TOKEN).getValueBool();
    }

    public String getLabel() {
        return getAttributes().get(CKA_LABEL).getValueStr();
    }

    public boolean isPrivate() {
        return getAttributes().get(CKA_PRIVATE).getValueBool();
    }

    public boolean isModifiable() {
        return getAttributes().get(CKA_MODIFIABLE).getValueBool();
    }
}
