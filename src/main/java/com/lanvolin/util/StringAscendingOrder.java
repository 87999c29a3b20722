/*
 * Orders strings ascending: lessThen is true when obj1 compares below obj2.
 */
package com.lanvolin.util;

public class StringAscendingOrder implements Order {

  public StringAscendingOrder() {
    super();
  }

  public boolean lessThen(Object obj1, Object obj2) {
    return ( ( (String)obj1 ).compareTo((String)obj2) < 0);
  }

}
