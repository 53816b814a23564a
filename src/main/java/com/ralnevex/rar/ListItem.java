/*
 * Describes one row of a file or archive listing and orders rows by user preferences. SortFiles
 * reads "prefs_sort" and "prefs_arcfirst" only in its constructor, so a new comparator is needed
 * to pick up changed settings. The collator is static, created lazily on first comparison and
 * shared by all comparators.
 */
package com.ralnevex.rar;

import android.content.SharedPreferences;

import java.text.Collator;
import java.util.Comparator;

public class ListItem
{
  String name,namePrefix;
  boolean selected;
  long size,packedSize,mtime;
  boolean dir,encrypted;
  int flags,dictSize;

  public boolean isDummy()
  {
    // ".." and "/" are placeholder rows rather than real entries.
    return name.equals("..") || name.equals("/");
  }

  public ListItem()
  {
  }

  /**
   * Copy constructor that copies every field.
   */
  public ListItem(ListItem ai)
  {
    name=ai.name;
    namePrefix=ai.namePrefix;
    dir=ai.dir;
    size=ai.size;
    packedSize=ai.packedSize;
    mtime=ai.mtime;
    selected=ai.selected;
    flags=ai.flags;
    encrypted=ai.encrypted;
    dictSize=ai.dictSize;
  }

  public static final int FLAGS_ROOT_UPDIR=0x1;
  private static Collator collator;

  public static class SortFiles implements Comparator<ListItem>
  {
    enum SortMode { NAME,TYPE,SIZE,TIME };
    SortMode sortMode=SortMode.NAME;
    int reverse;
    boolean arcFirst;

    /**
     * The mode is chosen by the prefix of the stored string. Anything else, including the empty
     * default, keeps NAME. A "Reverse" suffix sets reverse to -1, so "SizeReverse" gives SIZE with
     * reverse -1.
     */
    SortFiles()
    {
      SharedPreferences sharedPref=SystemF.getSharedPref();
      String sort=sharedPref.getString("prefs_sort","");
      if (sort.startsWith("Size"))
      {
        sortMode=SortMode.SIZE;
      }
      if (sort.startsWith("Type"))
      {
        sortMode=SortMode.TYPE;
      }
      if (sort.startsWith("Time"))
      {
        sortMode=SortMode.TIME;
      }
      reverse=sort.endsWith("Reverse") ? -1 : 1;
      arcFirst=sharedPref.getBoolean("prefs_arcfirst",true);
    }

    private int nameCmp(String v1,String v2)
    {
      if (collator==null)
      {
        collator=Collator.getInstance();
        // PRIMARY strength ignores case and accent differences, so "File" and "file" compare
        // equal.
        collator.setStrength(Collator.PRIMARY);
      }
      return collator.compare(v1,v2);
    }

    @Override public int compare(ListItem ai1,ListItem ai2)
    {
      boolean dots1=ai1.name.equals("..");
      boolean dots2=ai2.name.equals("..");
      // ".." and then folders come before everything else, whatever the reverse setting.
      if (dots1 && !dots2 || ai1.dir && !ai2.dir)
      {
        return -1;
      }
      if (!dots1 && dots2 || !ai1.dir && ai2.dir)
      {
        return 1;
      }
      // With arcFirst, archive names and ".rev" files come before other files. This also ignores
      // reverse, and the test applies only between two files.
      if (arcFirst && !ai1.dir && !ai2.dir)
      {
        boolean arc1=PathF.isArcName(ai1.name) || ai1.name.endsWith(".rev");
        boolean arc2=PathF.isArcName(ai2.name) || ai2.name.endsWith(".rev");
        if (arc1 && !arc2)
        {
          return -1;
        }
        if (!arc1 && arc2)
        {
          return 1;
        }
      }
      switch (sortMode)
      {
        case TYPE:
        {
          String e1=PathF.getExt(ai1.name);
          String e2=PathF.getExt(ai2.name);
          int result=nameCmp(e1,e2);
          if (result==0)
          {
            // Entries with equal extensions fall back to ascending name order, which is not
            // reversed.
            return nameCmp(ai1.name,ai2.name);
          }
          return result*reverse;
        }
        case SIZE:
        {
          // By default, larger sizes or newer times sort first, because the larger value returns
          // -reverse, which is -1. Ties fall back to ascending name order.
          return (ai1.size==ai2.size) ? nameCmp(ai1.name,ai2.name) :
              (ai1.size>ai2.size) ? -reverse : reverse;
        }
        case TIME:
        {
          return (ai1.mtime==ai2.mtime) ? nameCmp(ai1.name,ai2.name) :
              (ai1.mtime>ai2.mtime) ? -reverse : reverse;
        }
        default:
        {
          int cres=nameCmp(ai1.name,ai2.name);
          return cres*reverse;
        }
      }
    }
  }
}
