package com.lanvolin.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks the chain of a SortedHashtable from firstKey, giving either the keys or the user's
 * objects. It follows the table's live links, not a copy, so the table must not change while it
 * is in use.
 */
public class SortedEnumeration implements Enumeration {

  private final SortedHashtable m_table;

  private Object m_curKey;

  private final boolean m_bKeys;

  public SortedEnumeration(SortedHashtable table, Object firstKey, boolean keys) {
    m_table = table;
    m_curKey = firstKey;
    m_bKeys = keys;
  }

  public boolean hasMoreElements() {
    return m_curKey != null;
  }

  public Object nextElement() {
    // Past the end it throws, as Enumeration requires, instead of returning null.
    if(m_curKey == null) throw new NoSuchElementException();
    Sortable obj = m_table.getSortable(m_curKey);
    // The next key is taken before returning, so the walk stops after the entry whose next key is
    // null.
    m_curKey = obj.getNextKey();
    return m_bKeys ? obj.getKey() : obj.getObject();
  }

}
