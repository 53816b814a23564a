package com.ralnevex.rar;

import java.util.HashMap;

// Passwords kept in memory for a limited time: per archive name, and one remembered for all archives.
public enum PasswordCache
{
  INSTANCE;

  private static class Entry
  {
    char[] psw;
    long expires;
  }

  private final HashMap<String,Entry> passwords=new HashMap<>();
  private Entry remembered;

  public static PasswordCache getInstance()
  {
    return INSTANCE;
  }

  public synchronized void reset()
  {
    passwords.clear();
    remembered=null;
  }

  // Password for the archive name, or the remembered one, or null if none is valid now.
  public synchronized char[] getPassword(String name)
  {
    long now=System.currentTimeMillis();
    Entry e=passwords.get(name);
    if (e!=null && e.expires<=now)
    {
      passwords.remove(name);
      e=null;
    }
    if (e==null && remembered!=null)
      if (remembered.expires>now)
        e=remembered;
      else
        remembered=null;
    return e==null ? null:e.psw.clone();
  }

  // Keep the password of the archive name for ms milliseconds.
  public synchronized void addPassword(String name,char[] psw,long ms)
  {
    passwords.put(name,newEntry(psw,ms));
  }

  // Offer the password for any archive during the next minutes.
  public synchronized void remember(char[] psw,int minutes)
  {
    remembered=newEntry(psw,minutes*60000L);
  }

  private static Entry newEntry(char[] psw,long ms)
  {
    Entry e=new Entry();
    e.psw=psw.clone();
    e.expires=System.currentTimeMillis()+ms;
    return e;
  }
}
