package com.ralnevex.rar;

import java.util.Arrays;
import java.util.HashSet;

// File name and path helpers. Names use '/' as separator.
public class PathF
{
  private static HashSet<String> arcExt; // Archive extensions known to the library.

  // Position of the name part after the last separator.
  public static int getNamePos(String path)
  {
    return path.lastIndexOf('/')+1;
  }

  public static String pointToName(String path)
  {
    return path.substring(getNamePos(path));
  }

  // Path without the name part and trailing separator. The root folder stays "/".
  public static String removeNameFromPath(String path)
  {
    int pos=path.lastIndexOf('/');
    if (pos<=0)
      return pos==0 ? "/":"";
    return path.substring(0,pos);
  }

  // Empty path stays empty, so it can be a prefix of relative archive names.
  public static String addEndSlash(String path)
  {
    if (path.isEmpty() || path.endsWith("/"))
      return path;
    return path+"/";
  }

  public static String removeEndSlash(String path)
  {
    if (path.length()>1 && path.endsWith("/"))
      return path.substring(0,path.length()-1);
    return path;
  }

  // Position of the extension dot in the name part or -1.
  private static int getExtPos(String name)
  {
    int pos=name.lastIndexOf('.');
    return pos<getNamePos(name) ? -1:pos;
  }

  // Extension without the dot, empty if none.
  public static String getExt(String name)
  {
    int pos=getExtPos(name);
    return pos==-1 ? "":name.substring(pos+1);
  }

  // Replace the extension, or remove it if ext is null.
  public static String setExt(String name,String ext)
  {
    int pos=getExtPos(name);
    if (pos!=-1)
      name=name.substring(0,pos);
    return ext==null ? name:name+"."+ext;
  }

  public static boolean cmpExt(String name,String ext)
  {
    return getExt(name).equalsIgnoreCase(ext);
  }

  // Extension is one of the archive formats supported by the library.
  // libGetAllArcExt() returns them space separated without dots, like "rar zip 7z".
  public static boolean isArcName(String name)
  {
    if (arcExt==null)
      arcExt=new HashSet<>(Arrays.asList(RarJni.libGetAllArcExt().toLowerCase().split(" ")));
    String ext=getExt(name);
    return !ext.isEmpty() && arcExt.contains(ext.toLowerCase());
  }

  public static boolean isFullPath(String path)
  {
    return path.startsWith("/");
  }

  // dir is the folder directly holding name.
  public static boolean isParent(String dir,String name)
  {
    return addEndSlash(removeNameFromPath(name)).equals(addEndSlash(dir));
  }

  public static boolean isWildcard(String name)
  {
    return name.indexOf('*')!=-1 || name.indexOf('?')!=-1;
  }
}
