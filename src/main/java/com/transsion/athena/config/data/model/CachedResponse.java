/*
 * Public-field holder for a key, a timestamp, and a Pair of an Integer and bytes.
 */
package com.transsion.athena.config.data.model;

import android.util.Pair;

public class CachedResponse {
  public String key;
  public long timestamp;
  public Pair<Integer, byte[]> data;
}
