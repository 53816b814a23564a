package com.ralnevex.rar;

// Definitions shared with the native library.
public class Def
{
  // Password request type, passed by the library as ordinal.
  public enum UIPASSWORD_TYPE { UIPASSWORD_GLOBAL, UIPASSWORD_FILE, UIPASSWORD_ARCHIVE }
}
