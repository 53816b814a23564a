package com.ralnevex.rar;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

// Conversion of non-Unicode archive names. The "prefs_arc_charset" setting holds the ANSI
// charset of the chosen language, the OEM (DOS) charset is the one paired with it.
public class CharToWide
{
  // Display name, ANSI charset, OEM charset, locales using it.
  private static final String[][] CHARSETS={
    {"Western European","windows-1252","cp437",""},
    {"Central European","windows-1250","cp852","pl cs sk hu ro hr sl bs sq"},
    {"Cyrillic","windows-1251","cp866","ru uk be bg sr mk kk"},
    {"Greek","windows-1253","cp737","el"},
    {"Turkish","windows-1254","cp857","tr az"},
    {"Hebrew","windows-1255","cp862","he iw"},
    {"Arabic","windows-1256","cp864","ar fa ur"},
    {"Baltic","windows-1257","cp775","lt lv et"},
    {"Vietnamese","windows-1258","windows-1258","vi"},
    {"Thai","TIS-620","TIS-620","th"},
    {"Japanese","Shift_JIS","Shift_JIS","ja"},
    {"Korean","EUC-KR","EUC-KR","ko"},
    {"Chinese Traditional","Big5","Big5","zh_TW zh_HK"},
    {"Chinese Simplified","GBK","GBK","zh"}
  };

  private final Charset ansi,oem;

  public CharToWide()
  {
    String name=SystemF.getSharedPref().getString("prefs_arc_charset",getDefaultLocale());
    String[] cs=CHARSETS[0];
    for (String[] c:CHARSETS)
      if (c[1].equals(name))
        cs=c;
    ansi=Charset.forName(cs[1]);
    oem=Charset.forName(cs[2]);
  }

  public String convertToWide(byte[] src,boolean oem)
  {
    return new String(src,oem ? this.oem:ansi);
  }

  public byte[] convertFromWide(String src,boolean oem)
  {
    return src.getBytes(oem ? this.oem:ansi);
  }

  // Display name -> charset name of every selectable language.
  public Map<String,String> getLocaleNames()
  {
    Map<String,String> map=new LinkedHashMap<>();
    for (String[] c:CHARSETS)
      map.put(c[0],c[1]);
    return map;
  }

  // Charset name of the current locale.
  public String getDefaultLocale()
  {
    String loc=Locale.getDefault().toString();
    for (String[] c:CHARSETS)
      for (String code:c[3].split(" "))
        if (!code.isEmpty() && (loc.equals(code) || loc.startsWith(code+"_")))
          return c[1];
    return CHARSETS[0][1];
  }
}
