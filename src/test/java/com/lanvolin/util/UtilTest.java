/*
 * Tests the ordered containers and the date helper in this package by feeding them known input and
 * checking the resulting order or text. Each SortedHashtable is built from an ordering and a flag,
 * and the tests show that true orders entries by key while false orders them by value. keys() and
 * elements() are checked after puts and after removes at the head, middle and tail. SortedVector
 * is checked for ascending and descending insertion with stable ties, and XDate for formatting,
 * same-day checks and use from two threads at once.
 */
package com.lanvolin.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void sortedHashtableKeepsKeyOrderThroughPutAndRemove() {
        // With the flag true the table orders by key, so elements() lists values in the order of
        // their keys.
        SortedHashtable t = new SortedHashtable(new StringAscendingOrder(), true);
        // b alone, d after the tail, a before the head, c in the middle, e after the tail;
        // the values run the other way, so ordering by value would show
        String[] keys = {"b", "d", "a", "c", "e"}, values = {"4", "2", "5", "3", "1"};
        for (int i = 0; i < keys.length; i++) t.put(keys[i], values[i]);
        assertEquals(List.of("a", "b", "c", "d", "e"), Collections.list(t.keys()));
        assertEquals(List.of("5", "4", "3", "2", "1"), Collections.list(t.elements()));
        t.remove("a"); // head
        t.remove("c"); // middle
        t.remove("e"); // tail
        assertEquals(List.of("b", "d"), Collections.list(t.keys()));
        t.remove("d"); // its previous link must now be b
        assertEquals(List.of("b"), Collections.list(t.keys()));
        assertEquals(List.of("4"), Collections.list(t.elements()));
    }

    @Test
    void sortedHashtableKeepsValueOrderThroughPutAndRemove() {
        // With the flag false the order follows values, so keys() lists each key in its value's
        // place, not in key order.
        SortedHashtable t = new SortedHashtable(new StringDescendingOrder(), false);
        t.put("1", "b"); t.put("2", "d"); t.put("3", "a"); t.put("4", "c");
        assertEquals(List.of("d", "c", "b", "a"), Collections.list(t.elements()));
        t.remove("4");
        // Removing key 4, whose value is c, leaves the values d, b, a, so their keys read 2, 1, 3.
        assertEquals(List.of("2", "1", "3"), Collections.list(t.keys()));
        assertEquals(List.of("d", "b", "a"), Collections.list(t.elements()));
    }

    @Test
    void sortedHashtableTakesEqualKeysReplacedKeysAndAbsentKeys() {
        SortedHashtable t = new SortedHashtable(new StringAscendingOrder(), false);
        t.put("1", "b"); t.put("2", "d"); t.put("3", "a");
        // A new String makes remove find the key by equals rather than by identity.
        t.remove(new String("3")); // the head, by an equal key that is another object
        assertEquals(List.of("b", "d"), Collections.list(t.elements()));
        // The new value z sorts after d in ascending order, so key 1 moves behind key 2.
        t.put("1", "z"); // an existing key moves to its new place
        assertEquals(List.of("2", "1"), Collections.list(t.keys()));
        assertNull(t.get("3"));
        assertNull(t.remove("3"));
    }

    @Test
    void sortedVectorInsertsInOrder() {
        SortedVector asc = new SortedVector(new StringAscendingOrder());
        SortedVector desc = new SortedVector(new StringDescendingOrder());
        // Two distinct but equal strings let assertSame tell which one was stored first.
        String first = new String("b"), second = new String("b");
        for (String s : new String[] {"c", first, "a", "d", second}) { asc.addElement(s); desc.addElement(s); }
        assertEquals(List.of("a", "b", "b", "c", "d"), asc);
        assertEquals(List.of("d", "c", "b", "b", "a"), desc);
        assertSame(first, asc.get(1)); // equal elements keep insertion order
        // In descending order the equal pair sits at indexes 2 and 3, and the first one inserted
        // still comes first.
        assertSame(first, desc.get(2));
    }

    @Test
    void xDateFormatsAndTellsTheSameDay() throws InterruptedException {
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.MARCH, 5, 7, 4, 9);
        Date d = c.getTime();
        // Day comes before month, the month counts from one, and no field is zero-padded,
        // including the time fields below.
        assertEquals("5/3/2020", XDate.dateToString(d));
        assertEquals("7:4:9", XDate.timeToString(d));
        assertEquals("5/3/2020 7:4:9", XDate.toString(d));
        c.set(Calendar.HOUR_OF_DAY, 23);
        assertTrue(XDate.sameDay(d, c.getTime()));
        // Each later set changes only the day, the month or the year, so each field of the
        // comparison is checked on its own.
        c.set(2020, Calendar.MARCH, 6);
        assertFalse(XDate.sameDay(d, c.getTime()));
        c.set(2020, Calendar.APRIL, 5);
        assertFalse(XDate.sameDay(d, c.getTime()));
        c.set(2021, Calendar.MARCH, 5);
        assertFalse(XDate.sameDay(d, c.getTime()));
        // two threads at once each get their own date
        Date other = c.getTime();
        // A shared formatter could let the other thread's date leak into this thread's result,
        // which the loop below would catch.
        Thread t = new Thread(() -> { for (int i = 0; i < 100000; i++) XDate.dateToString(other); });
        t.start();
        for (int i = 0; i < 100000; i++) assertEquals("5/3/2020", XDate.dateToString(d));
        t.join();
    }
}
