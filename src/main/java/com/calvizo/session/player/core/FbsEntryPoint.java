/*
 * Holds a timestamp and four other long values, exposed through plain getters and setters and
 * printed by toString; nothing is validated, so any negative or inconsistent values are kept
 * exactly as set.
 */
package com.calvizo.session.player.core;

public class FbsEntryPoint
{
  private long timestamp;
  private long key_fpos;
  private long key_size;
  private long fbs_fpos;
  private long fbs_skip;

  public long getTimestamp()
  {
    return this.timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }

  public long getKey_fpos() {
    return this.key_fpos;
  }

  public void setKey_fpos(long key_fpos) {
    this.key_fpos = key_fpos;
  }

  public long getKey_size() {
    return this.key_size;
  }

  public void setKey_size(long key_size) {
    this.key_size = key_size;
  }

  public long getFbs_fpos() {
    return this.fbs_fpos;
  }

  public void setFbs_fpos(long fbs_fpos) {
    this.fbs_fpos = fbs_fpos;
  }

  public long getFbs_skip() {
    return this.fbs_skip;
  }

  public void setFbs_skip(long fbs_skip) {
    this.fbs_skip = fbs_skip;
  }

  /**
   * Builds one bracketed, space-separated name:value line; a timestamp of 5 with all other fields
   * 0 gives "[ timestamp:5 key_fpos:0 key_size:0 fbs_fpos:0 fbs_skip:0 ]".
   */
  @Override
  public String toString()
  {
    String s = "[ timestamp:" + this.timestamp;
    s = s + " key_fpos:" + this.key_fpos;
    s = s + " key_size:" + this.key_size;
    s = s + " fbs_fpos:" + this.fbs_fpos;
    s = s + " fbs_skip:" + this.fbs_skip + " ]";
    return s;
  }
}
