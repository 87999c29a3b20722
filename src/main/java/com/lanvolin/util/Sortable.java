package com.lanvolin.util;

/**
 * The entry SortedHashtable keeps for each key: the user's object and the keys of its
 * predecessor and successor in the order (null at the ends).
 */
public class Sortable {

  private final Object m_obj;

  /**
   * Kept in the entry so an enumeration can return the key from the entry alone.
   */
  private final Object m_key;

  /**
   * The links are mutable, unlike the object and key, so neighbours can be relinked when entries
   * are added or removed.
   */
  private Object m_prevKey;

  private Object m_nextKey;

  public Sortable(Object obj, Object key, Object prevKey, Object nextKey) {
    m_obj = obj;
    m_key = key;
    m_prevKey = prevKey;
    m_nextKey = nextKey;
  }

  public Object getObject() {
    return m_obj;
  }

  public Object getKey() {
    return m_key;
  }

  public Object getPrevKey() {
    return m_prevKey;
  }

  public void setPrevKey(Object prevKey) {
    m_prevKey = prevKey;
  }

  public Object getNextKey() {
    return m_nextKey;
  }

  public void setNextKey(Object nextKey) {
    m_nextKey = nextKey;
  }

}
