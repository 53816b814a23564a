/*
 * Robolectric tests of rules that need no launch flow: path string helpers, password cache expiry,
 * how an overwrite-mode radio button maps to its result and persists, and how profiles are stored
 * and loaded.
 */
package com.ralnevex.rar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RulesTest
{
  @Test
  public void pathNames()
  {
    assertEquals("b.txt",PathF.pointToName("/a/b.txt"));
    assertEquals("/a",PathF.removeNameFromPath("/a/b.txt"));
    // The parent of a top-level name is the root "/".
    assertEquals("/",PathF.removeNameFromPath("/a"));
    // An empty path stays empty, with no slash added.
    assertEquals("",PathF.addEndSlash(""));
    assertEquals("d/",PathF.addEndSlash("d"));
    // The root keeps its only slash.
    assertEquals("/",PathF.removeEndSlash("/"));
    // A dot in a folder name is not an extension.
    assertEquals("",PathF.getExt("/a.d/name"));
    assertEquals("/a.d/name.zip",PathF.setExt("/a.d/name","zip"));
    // A null extension removes only the last one.
    assertEquals("x.tar",PathF.setExt("x.tar.gz",null));
    // The parent may end in a slash, both paths may be relative, and an empty parent counts as the
    // parent of any relative name.
    assertTrue(PathF.isParent("/a/","/a/b") && PathF.isParent("d","d/x") && PathF.isParent("","x"));
    // Only direct children count, so a grandchild does not.
    assertFalse(PathF.isParent("/a","/a/b/c"));
    // Every extension the native library reports must be recognized as an archive, in upper case
    // too.
    for (String ext : RarJni.libGetAllArcExt().split(" "))
      assertTrue(PathF.isArcName("/a/x."+ext.toUpperCase()));
    // Only the extension of the last name component decides.
    assertFalse(PathF.isArcName("/a.zip/readme") || PathF.isArcName("/a/zip") || PathF.isArcName("/a/x.txt"));
  }

  @Test
  public void passwordExpiry() throws Exception
  {
    PasswordCache cache=PasswordCache.getInstance();
    cache.reset();
    // The lifetime is in milliseconds, since the password is gone after a 150 ms sleep.
    cache.addPassword("/a.rar","one".toCharArray(),100);
    assertArrayEquals("one".toCharArray(),cache.getPassword("/a.rar"));
    assertNull(cache.getPassword("/b.rar"));
    Thread.sleep(150);
    assertNull(cache.getPassword("/a.rar"));

    // A remembered password answers for any archive name, such as /b.rar, and reset clears it too.
    cache.remember("two".toCharArray(),1);
    assertArrayEquals("two".toCharArray(),cache.getPassword("/b.rar"));
    cache.reset();
    assertNull(cache.getPassword("/b.rar"));
  }

  @Test
  public void overwriteModeChoice()
  {
    int[] ids={R.id.extropt_ovr_ask,R.id.extropt_ovr_overwrite,R.id.extropt_ovr_skip,R.id.extropt_ovr_rename};
    Intent intent=new Intent().putExtra("destpath","/d");
    for (int i=0;i<ids.length;i++)
    {
      GetExtrOptActivity opt=Robolectric.buildActivity(GetExtrOptActivity.class,intent).setup().get();
      opt.findViewById(ids[i]).performClick();
      opt.btnok_clicked(null);
      // Button i gives "?YNR".charAt(i): ask gives '?', overwrite 'Y', skip 'N' and rename 'R',
      // sent as an int extra.
      assertEquals("?YNR".charAt(i),shadowOf(opt).getResultIntent().getIntExtra("ovrmode",0));
      // A fresh screen checks the last choice, so OK saves it.
      opt=Robolectric.buildActivity(GetExtrOptActivity.class,intent).setup().get();
      assertEquals(ids[i],((RadioGroup)opt.findViewById(R.id.extropt_ovr_group)).getCheckedRadioButtonId());
    }
  }

  @Test
  public void profileStorage()
  {
    GetArcNameActivity.ArchivingOptions opt=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(opt);
    assertEquals(3,opt.compMethod);
    opt.arcFormat=1;
    // 5L<<32 is 21474836480, past the int range, so this checks that the size is stored as a long.
    opt.volSize=5L<<32;
    opt.blake2=true;
    opt.arcNameMask="m";
    ProfilesAdd.saveProfile("p",false,opt);
    opt.recVolNum=4;
    // Saving the same name again replaces the profile without adding a duplicate, and true also
    // makes it the default.
    ProfilesAdd.saveProfile("p",true,opt);

    assertEquals(Arrays.asList("p"),SystemF.prefStringsRead(SystemF.getSharedPref(),"ProfNames"));
    GetArcNameActivity.ArchivingOptions named=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.LoadProfileById(0,named);
    // Comparing optToString strings compares every field it writes.
    assertEquals(ProfilesAdd.optToString(opt),ProfilesAdd.optToString(named));
    GetArcNameActivity.ArchivingOptions def=new GetArcNameActivity.ArchivingOptions();
    ProfilesAdd.loadDefaultProfile(def);
    assertEquals(ProfilesAdd.optToString(opt),ProfilesAdd.optToString(def));
  }
}
