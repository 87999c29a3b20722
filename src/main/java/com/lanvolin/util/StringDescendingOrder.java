/*
 * Orders strings descending: lessThen is true when obj1 compares above obj2.
 */
package com.lanvolin.util;

public class StringDescendingOrder  implements Order {

  public StringDescendingOrder() {
    super();
  }

  public boolean lessThen(Object obj1, Object obj2) {
    return ( ( (String)obj1 ).compareTo((String)obj2) > 0);
  }

}
