/*
 * Holds the word list shared by every encoder in this package. The dictionary is read once,
 * lazily, from a classpath resource, and each word's position in the list is the number that word
 * stands for in encode and decode.
 */
package com.lanvolin.otp;

import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.Vector;

public abstract class HRFEncoder {
    /**
     * Static and volatile, so all encoders share one list and readers see it only after
     * loadDictionary has filled it.
     */
    private static volatile Vector s_dictionary = null;

    static void loadDictionary() {
        Vector dictionary = new Vector();


        InputStream ins = null;

        try {
            ins = HRFEncoder.class.getResourceAsStream(
                    "/com/ugos/otp/res/dictionary.txt");
            if (ins == null) throw new RuntimeException("dictionary not found");

            int n;
            String strWord = "";
            // Each byte read is taken as one char. A comma ends a word, so only text followed by a
            // comma becomes an entry.
            while ((n = ins.read()) != -1) {
                if (n != ',') {
                    strWord += (char) n;
                } else {
                    dictionary.addElement(new String(strWord));
                    strWord = "";
                }
            }
            dictionary.trimToSize();
            s_dictionary = dictionary;
        } catch (Exception ex) {
            // Any failure, including a missing resource, surfaces as an unchecked exception that
            // carries the text of the first one.
            throw new RuntimeException(ex.toString());
        } finally {
            if (ins != null) try {
                ins.close();
            } catch (IOException e) {
            }
        }
    }

    public HRFEncoder() {
        super();
    }

    public abstract String encode(byte[] btBuffer, int nOffset, int length);

    public abstract byte[] decode(String str);

    protected static String getWord(int index) {
        if (s_dictionary == null) loadDictionary();
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the list.
        return (String)s_dictionary.elementAt(index);
    }

    /**
     * Throws NoSuchElementException for a word that is not in the dictionary.
     */
    protected static int indexOfWord(String word) {
        if (s_dictionary == null) loadDictionary();
        int index = s_dictionary.indexOf(word);
        if (index == -1)
            throw new NoSuchElementException(word);
        return index;
    }

}
