package com.lanvolin.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * It keeps the order given an Order object. See Order.java
 * The elements are ordered using the order.
 * The order is used to define the successor and predecessor of each element.
 * Every time an object is inserted, the next and previous object are found.
 **/

public class SortedHashtable extends Hashtable{

  /**
   * Head of the doubly linked chain kept inside the stored Sortable entries; null exactly when the
   * table is empty.
   */
  protected Object m_FirstKey;

  private int m_nOrder=0;

  private final Order m_order;

  private boolean m_bOrderByKey;

  /**
   * Return an empty hash table scrolled with an object that specify how to insert.
   **/
  public SortedHashtable( Order order ,boolean orderByKey) {
    super();
    if(order == null) throw new IllegalArgumentException("order not defined");
    m_order = order;
    m_FirstKey = null;
    m_bOrderByKey = orderByKey;
  }

  /**
   * Initialize the hash table with the input Hashtable and set the order.
   *@param order
   *@param tbl The data
   */

  public SortedHashtable( Order order , Hashtable tbl) {
    // m_bOrderByKey stays false here, so entries copied from tbl are ordered by value, not by key.
    super();
    if(order == null) throw new IllegalArgumentException("order not defined");
    m_order = order;
    m_FirstKey = null;
    for(Enumeration en = tbl.keys(); en.hasMoreElements();) {
       Object key = en.nextElement();
       Object val = tbl.get( key );
       put(key,val);
    }
  }

  /**
   * Removes all the keys from the sorted table.
   **/

  public synchronized void clear() {
    super.clear();
    m_FirstKey = null;
  }

  public synchronized Object remove(Object key) {
    Sortable obj = getSortable(key);
     if(obj == null) return null;
     if(key.equals(m_FirstKey)) {
         m_FirstKey = obj.getNextKey();
         if(m_FirstKey != null) {
              Sortable firstObj = getSortable(m_FirstKey);
              firstObj.setPrevKey(null);
	 }
    } else {
        //  The deleted element is always preceded.
         Sortable prevObj = getSortable(obj.getPrevKey() );
         if(obj.getNextKey() != null) {
             Sortable nextObj = getSortable(obj.getNextKey());
             prevObj.setNextKey(nextObj.getKey());
             nextObj.setPrevKey(prevObj.getKey());
         } else {
             prevObj.setNextKey(null);
         }
    }
    super.remove(key);
    return obj.getObject();
 }

 /**
  *It returns an enumerations of user's elements. Not internal sortable.
  *@return  A sortable enumeration .
  **/

 public synchronized Enumeration elements() {
   return new SortedEnumeration(this,m_FirstKey,false);
 }

 /**
  * It returns an enumeration of keys.
  **/

 public synchronized Enumeration keys() {
   return new SortedEnumeration(this,m_FirstKey,true);
 }
/**
 * It puts a new object into the sorted hashtable, using its hash code as key.
 *@param obj The object to put.
 *@return The value previously stored under the same key, or null.
 **/

  public synchronized Object put(Object obj) {
     // Two objects with the same hash code share a key, so the second replaces the first in the
     // table.
     return put(new Integer(obj.hashCode()),obj);
  }

  /**
   * Walks the chain from the head and inserts before the first entry the new one is lessThen;
   * otherwise it is appended after the last entry. Equal entries go after existing ones.
   */
  public synchronized Object put(Object key, Object obj) {
     // An existing key first leaves the chain, so it is linked once at its new place.
     Object old = remove(key);
     Sortable sortedObj;
     if( m_FirstKey == null ) {
        sortedObj = new Sortable(obj,key,null,null);
        m_FirstKey = key;
     }
     else {
       Object curKey = m_FirstKey;
       Sortable prevObj = null;
       Sortable curObj = null;
       boolean bFound = false;
       while(curKey != null && bFound == false) {
          // prevObj trails curObj by one step so the predecessor's next link can be updated on
          // insertion.
          prevObj = curObj;
          curObj = (Sortable)super.get(curKey);
          if( this.m_bOrderByKey ) {
            bFound = m_order.lessThen( key ,curKey);
          }
          else {
            bFound = m_order.lessThen( obj ,curObj.getObject());
          }
          curKey = curObj.getNextKey();
       }
       if(bFound == true) {
            curKey = curObj.getKey();
	    sortedObj = new Sortable(obj,key,curObj.getPrevKey(),curKey);
	    curObj.setPrevKey(key);
            if(prevObj != null) prevObj.setNextKey(key);
	    else m_FirstKey = key;
	}
	else {
            curKey = curObj.getKey();
	    sortedObj = new Sortable(obj,key,curKey,null);
	    curObj.setNextKey(key);
	}
     }
     // insert the new object and key in the hashtable.
     super.put(key,sortedObj);
     return old;
   }

  public Object get(Object key) {
    Sortable obj = getSortable(key);
    return obj == null ? null : obj.getObject();
  }

  /**
   * Retrieve the sortable object (internal structure)
   * @param key
   * @return returns the sortable object
   */
  
  public Sortable getSortable(Object key) {
    return (Sortable)super.get(key);
  }


}
