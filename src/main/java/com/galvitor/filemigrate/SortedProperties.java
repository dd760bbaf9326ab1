package com.galvitor.filemigrate;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties whose stored file lists its keys in sorted order. store walks entrySet() on JDK 9 and
 * later, so that is what is ordered here.
 */
public class SortedProperties extends Properties {
  private static final long serialVersionUID = 1L;

  @Override
  public Set<Map.Entry<Object, Object>> entrySet() {
    Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing((Map.Entry<Object, Object> e) -> e.getKey().toString()));
    sorted.addAll(super.entrySet());
    return Collections.unmodifiableSet(sorted);
  }
}
