package com.lanvolin.util;

/**
 * The order used by SortedVector and SortedHashtable.
 */
public interface Order {

  /**
   * True when obj1 goes before obj2.
   */
  boolean lessThen(Object obj1, Object obj2);

}
