package com.lanvolin.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * In a sorted vector some object will be inserted in the right position
 **/


public class SortedVector extends Vector {

  private final Order m_order;

  /**
   *@param order The order used to insert the new element.
   */

  public SortedVector( Order order ) {
    super();
    if(order == null) throw new IllegalArgumentException("order not defined");
    m_order = order;
  }

  /**
   * Initialize the vector with the input vector and set the order.
   *@param order
   *@param vect The data
   */

  public SortedVector( Order order , Vector vect) {
    super();
    if(order == null) throw new IllegalArgumentException("order not defined");
    m_order = order;
    for(Enumeration e = vect.elements(); e.hasMoreElements();) {
      Object val = e.nextElement();
      addElement( val );
    }
  }

  /**
   * Linear scan: inserts before the first element that obj is lessThen, so equal elements keep
   * insertion order. Example: adding 2 to [1,3] stops at i=2 and inserts at index 1.
   */
  public synchronized void addElement( Object obj ) {
    boolean bFound = false;
    int i = 0;
      while( bFound == false && i < this.size() ) {
	bFound = m_order.lessThen( obj, this.elementAt(i));
	i++;
      }
      // i was incremented after the match, so i-1 is the matching position.
      if(bFound == true) insertElementAt( obj, i-1);
      else super.addElement(obj); // else put the element in the last position
  }
}
