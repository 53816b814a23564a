// Stands in for the maker's closed native archive library "ralnevex_rar": the JNI shim
// stubs/native/ralnevex_rar.c hands each RarJni native to the static method of the same name here.
// ZIP through zip4j, RAR 4 (read only) through junrar; it talks to the program only through
// LibCmdData, ListItem, FmtArcInfo and the codes RarJni defines, as the native library does.
package com.ralnevex.rar;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.MainHeader;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class RarEngine
{
  // An opened archive: zip4j or junrar and its headers in archive order.
  private static class Arc
  {
    ZipFile zip;
    Archive rar;
    List<?> headers;
    int next;
  }

  private static final HashMap<Long,Arc> openArcs=new HashMap<>();
  private static long lastHandle=RarJni.LIBARCOPEN_MAXERROR;

  private static final CompressionLevel[] LEVELS={CompressionLevel.FASTEST,CompressionLevel.FAST,
    CompressionLevel.NORMAL,CompressionLevel.MAXIMUM,CompressionLevel.ULTRA};
  private static final String NO_RAR="This archive engine can't create or modify RAR archives, only ZIP: ";
  private static final String[] RAR_HOSTS={"MS DOS","OS/2","Windows","Unix","macOS","BeOS"};

  public static String libGetAllArcExt()
  {
    return("rar zip");
  }

  public static int libGetBuildYear()
  {
    return(2026);
  }

  public static synchronized long libArcOpen(RarJni.LibCmdData d)
  {
    if (!new File(d.arcName).canRead())
      return(RarJni.LIBARCOPEN_OPENERROR);
    Arc a=open(d,d.arcName);
    if (a==null)
      return(RarJni.LIBARCOPEN_BADARC);
    openArcs.put(++lastHandle,a);
    return(lastHandle);
  }

  public static synchronized int libArcGetItem(RarJni.LibCmdData d,long handle,ListItem li)
  {
    Arc a=openArcs.get(handle);
    if (a.next>=a.headers.size())
      return(RarJni.FMTGETITEM_CODE.FMTGETITEM_EOF.ordinal());
    fill(d,a.headers.get(a.next++),li);
    return(RarJni.FMTGETITEM_CODE.FMTGETITEM_SUCCESS.ordinal());
  }

  public static synchronized void libArcClose(RarJni.LibCmdData d,long handle,RarJni.FmtArcInfo fi)
  {
    Arc a=openArcs.remove(handle);
    if (fi!=null)
    {
      fi.algoName="";
      fi.hostOS="";
      for (Object o:a.headers)
        if (a.rar!=null)
        {
          com.github.junrar.rarfile.FileHeader h=(com.github.junrar.rarfile.FileHeader)o;
          fi.unpVer=Math.max(fi.unpVer,h.getUnpVersion()/10*256+h.getUnpVersion()%10);
          fi.hostOS=RAR_HOSTS[h.getHostOS().ordinal()];
        }
        else
        {
          FileHeader h=(FileHeader)o;
          fi.unpVer=Math.max(fi.unpVer,h.getVersionNeededToExtract()/10*256+h.getVersionNeededToExtract()%10);
          int host=h.getVersionMadeBy()>>8;
          fi.hostOS=host==0 ? "MS DOS" : host==3 ? "Unix" : host==10 ? "Windows" : host==19 ? "macOS" : "";
        }
      if (a.rar!=null)
      {
        MainHeader mh=a.rar.getMainHeader();
        fi.arcFormat=0;
        fi.arcType="RAR4";
        fi.solid=mh.isSolid();
        fi.volume=mh.isMultiVolume();
        fi.encHeaders=mh.isEncrypted();
        fi.recoverySize=mh.isProtected() ? -1 : 0;
        fi.comment=mh.hasArchCmt();
      }
      else
      {
        fi.arcFormat=1;
        fi.arcType="ZIP";
        fi.comment=libGetComment(d)!=null;
      }
    }
    close(a);
  }

  public static String libGetComment(RarJni.LibCmdData d)
  {
    try (ZipFile zip=new ZipFile(d.arcName))
    {
      String comment=zip.getComment();
      return(comment==null || comment.isEmpty() ? null : comment);
    }
    catch (Exception e)
    {
      return(null);
    }
  }

  public static void libExtract(RarJni.LibCmdData d)
  {
    extract(d,d.arcName,d.fileNames,d.arcPath,d.command.equals("T"));
  }

  // Extracts or tests the selected entries, returns the number of errors.
  private static int extract(RarJni.LibCmdData d,String arcName,String[] names,String arcPath,boolean test)
  {
    Arc a=open(d,arcName);
    if (a==null)
    {
      message(d,Messages.UIERROR_BADARCHIVE,arcName);
      return(1);
    }
    String prefix=trim(arcPath)+"/";
    boolean solid=a.rar!=null && a.rar.getMainHeader().isSolid();
    char[] psw=chars(d.password);
    long arcSize=new File(arcName).length(),done=0;
    int count=0,errors=0;
    try
    {
      for (Object h:a.headers)
      {
        ListItem li=new ListItem();
        fill(d,h,li);
        if (!selected(li.name,names))
        {
          if (solid && !li.dir) // A solid stream is unpacked in order.
            a.rar.extractFile((com.github.junrar.rarfile.FileHeader)h,OutputStream.nullOutputStream());
          continue;
        }
        count++;
        String rel=li.name.startsWith(prefix) ? li.name.substring(prefix.length()) : li.name;
        File dest=new File(d.destPath,d.noPath ? li.name.substring(li.name.lastIndexOf('/')+1) : rel);
        if (li.dir)
        {
          if (!test && !d.noPath)
            mkdirs(d,dest);
          continue;
        }
        if (!test && (dest=replace(d,dest,li))==null)
          continue;
        if (!d.startFileExtract(li.name,false,test,false))
          break;
        if (li.encrypted)
        {
          char[] buf=new char[128];
          if (psw==null && !d.getPassword(Def.UIPASSWORD_TYPE.UIPASSWORD_FILE.ordinal(),li.name,buf))
            break;
          if (psw==null)
            psw=chars(buf);
          if (a.zip!=null)
            a.zip.setPassword(psw);
          else
            a.rar.setPassword(new String(psw));
        }
        if (!test)
          mkdirs(d,dest.getParentFile());
        try (OutputStream out=test ? OutputStream.nullOutputStream() : new FileOutputStream(dest))
        {
          if (a.zip!=null)
            try (InputStream in=a.zip.getInputStream((FileHeader)h))
            {
              byte[] buf=new byte[65536];
              for (int n;(n=in.read(buf))>0;)
                out.write(buf,0,n);
            }
          else
            a.rar.extractFile((com.github.junrar.rarfile.FileHeader)h,out);
        }
        catch (FileNotFoundException e)
        {
          message(d,Messages.UIERROR_FILECREATE,arcName,dest.getPath());
          errors++;
          continue;
        }
        catch (Exception e)
        {
          ZipException.Type type=e instanceof ZipException ? ((ZipException)e).getType() : null;
          if (type==ZipException.Type.WRONG_PASSWORD)
            psw=null; // Ask again for the next encrypted file.
          message(d,type==ZipException.Type.WRONG_PASSWORD ? Messages.UIERROR_BADPSW :
                  type==ZipException.Type.UNKNOWN_COMPRESSION_METHOD ? Messages.UIERROR_UNKNOWNMETHOD :
                  li.encrypted ? Messages.UIERROR_CHECKSUMENC : Messages.UIERROR_CHECKSUM,arcName,li.name);
          errors++;
          if (!test && !d.keepBroken)
            d.delete(dest.getPath());
          continue;
        }
        if (!test)
        {
          dest.setLastModified(li.mtime);
          d.fileNotify(dest.getPath(),false);
        }
        done+=li.packedSize;
        d.totalProgress(RarJni.JNI_PROGRESS_EXTRACT,arcSize,done);
      }
    }
    catch (Exception e) // Unpacking a skipped solid file failed.
    {
      message(d,Messages.UIERROR_ARCBROKEN,arcName);
      errors++;
    }
    if (count==0)
      message(d,Messages.UIERROR_NOFILESTOEXTRACT);
    close(a);
    return(errors+(count==0 ? 1 : 0));
  }

  // Applies overwriteMode ('R' renames automatically) and askReplace to an existing file: the file to write or null to skip.
  private static File replace(RarJni.LibCmdData d,File dest,ListItem li)
  {
    while (dest.exists() && d.overwriteMode!='Y')
    {
      if (d.overwriteMode=='N')
        return(null);
      String answer=d.overwriteMode=='R' ? "AR" : d.askReplace(dest.getPath(),li.size,li.mtime/1000,false);
      if (answer.equals("C"))
      {
        if (!d.isAborted()) // Not yet cancelled from the progress screen.
          d.setAbort();
        return(null);
      }
      if (answer.equals("AR"))
      {
        String path=dest.getPath();
        int dot=path.lastIndexOf('.');
        if (dot<=path.lastIndexOf('/'))
          dot=path.length();
        for (int i=1;dest.exists();i++)
          dest=new File(path.substring(0,dot)+"("+i+")"+path.substring(dot));
        return(dest);
      }
      if (answer.startsWith("R"))
      {
        File name=new File(answer.substring(1));
        dest=name.isAbsolute() ? name : new File(dest.getParentFile(),answer.substring(1));
        continue;
      }
      return(answer.endsWith("N") ? null : dest);
    }
    return(dest);
  }

  public static void libAdd(RarJni.LibCmdData d)
  {
    String arcName=d.genArcName ? genArcName(d) : d.arcName;
    File arc=new File(arcName);
    boolean update=arc.exists();
    if (update ? isRar(arc) : d.arcFormat==0)
    {
      message(d,Messages.UIERROR_GENERALERRMSG,NO_RAR+arcName);
      return;
    }
    d.startArchiveTitle(update ? 'U' : 'A',arcName);

    String prefix=trim(d.arcPath).isEmpty() ? "" : trim(d.arcPath)+"/";
    LinkedHashMap<String,File> files=new LinkedHashMap<>();
    for (String fileName:d.fileNames)
    {
      File f=new File(fileName);
      File[] list=PathF.isWildcard(f.getName()) ? f.getParentFile().listFiles() : new File[]{f};
      if (list!=null)
        for (File item:list)
          if (item==f || item.getName().matches(regex(f.getName())))
            collect(d,files,item,prefix+item.getName());
    }
    if (files.isEmpty())
    {
      message(d,Messages.UIERROR_NOFILESTOADD);
      return;
    }

    ZipParameters par=new ZipParameters();
    par.setCompressionMethod(d.compMethod==0 ? CompressionMethod.STORE : CompressionMethod.DEFLATE);
    if (d.compMethod>0)
      par.setCompressionLevel(LEVELS[d.compMethod-1]);
    char[] psw=chars(d.password);
    if (psw!=null && psw.length>0)
    {
      par.setEncryptFiles(true);
      par.setEncryptionMethod(EncryptionMethod.AES);
    }
    long total=0,done=0;
    for (File f:files.values())
      total+=f.length();
    ArrayList<File> added=new ArrayList<>();
    try (ZipFile zip=new ZipFile(arc,psw))
    {
      if (update && !zip.isValidZipFile())
      {
        message(d,Messages.UIERROR_BADARCHIVE,arcName);
        return;
      }
      if (update)
        utf8Names(d,zip.getFileHeaders());
      for (Map.Entry<String,File> e:files.entrySet())
      {
        if (d.isAborted())
          break;
        boolean exists=update && zip.getFileHeader(e.getKey())!=null;
        d.startFileAdd(e.getKey(),exists,false,false);
        par.setFileNameInZip(e.getKey());
        try
        {
          if (!exists || !e.getValue().isDirectory()) // Replacing a folder entry would drop its contents.
            zip.addFile(e.getValue(),par);
          added.add(e.getValue());
        }
        catch (ZipException ex)
        {
          message(d,Messages.UIERROR_FILEREAD,arcName,e.getValue().getPath());
        }
        done+=e.getValue().length();
        d.totalProgress(RarJni.JNI_PROGRESS_ADD,total,done);
      }
    }
    catch (Exception e)
    {
      message(d,Messages.UIERROR_GENERALERRMSG,arcName+": "+e.getMessage());
    }
    if (!arc.exists())
      return;
    message(d,Messages.UIEVENT_NEWARCHIVE,arcName);
    d.fileNotify(arcName,false);

    int errors=0;
    if (d.testArchived)
    {
      message(d,Messages.UIEVENT_TESTADDEDSTART);
      errors=extract(d,arcName,new String[]{"*"},null,true);
      message(d,Messages.UIEVENT_TESTADDEDEND);
    }
    if (d.deleteFiles && errors==0 && !d.isAborted())
      for (int i=added.size()-1;i>=0;i--) // Folder contents before the folder.
        if (d.delete(added.get(i).getPath()))
          d.fileNotify(added.get(i).getPath(),true);
  }

  // Adds a file or a folder with its contents under the archived name.
  private static void collect(RarJni.LibCmdData d,Map<String,File> files,File f,String name)
  {
    if (!f.exists())
    {
      message(d,Messages.UIERROR_FILEOPEN,d.arcName,f.getPath());
      return;
    }
    File[] list=f.listFiles();
    files.put(list!=null ? name+"/" : name,f);
    if (list!=null)
      for (File item:list)
        collect(d,files,item,name+"/"+item.getName());
  }

  // The archive name with the date made from generateMask ("YYYYMMDDHHMMSS" default;
  // Y year, M month, MMM month name, D day, H hour, I minute, S second) before the extension.
  private static String genArcName(RarJni.LibCmdData d)
  {
    String mask=d.generateMask==null || d.generateMask.isEmpty() ? "YYYYMMDDHHMMSS" : d.generateMask;
    Calendar c=Calendar.getInstance();
    StringBuilder date=new StringBuilder();
    for (int i=0,n;i<mask.length();i+=n)
    {
      char ch=Character.toUpperCase(mask.charAt(i));
      for (n=1;i+n<mask.length() && Character.toUpperCase(mask.charAt(i+n))==ch;n++);
      int field="YMDHIS".indexOf(ch);
      if (field<0)
        date.append(mask,i,i+n);
      else if (ch=='Y')
        date.append(String.valueOf(c.get(Calendar.YEAR)).substring(Math.max(0,4-n)));
      else if (ch=='M' && n==3)
        date.append(d.getMonthName(c.get(Calendar.MONTH)));
      else
      {
        int[] fields={0,Calendar.MONTH,Calendar.DAY_OF_MONTH,Calendar.HOUR_OF_DAY,Calendar.MINUTE,Calendar.SECOND};
        date.append(String.format("%02d",c.get(fields[field])+(ch=='M' ? 1 : 0)));
      }
    }
    String name=d.arcName;
    int dot=name.lastIndexOf('.');
    if (dot<=name.lastIndexOf('/'))
      dot=name.length();
    return(name.substring(0,dot)+date+name.substring(dot));
  }

  public static void libDelete(RarJni.LibCmdData d)
  {
    Arc a=openZip(d);
    if (a==null)
      return;
    ArrayList<String> names=new ArrayList<>();
    for (Object h:a.headers)
    {
      ListItem li=new ListItem();
      fill(d,h,li);
      if (selected(li.name,d.fileNames))
      {
        d.startFileDelete(li.name,false,false);
        names.add(((FileHeader)h).getFileName());
      }
    }
    try
    {
      if (names.isEmpty())
        message(d,Messages.UIERROR_NOFILESTODELETE);
      else
        a.zip.removeFiles(names);
      d.fileNotify(d.arcName,false);
    }
    catch (ZipException e)
    {
      message(d,Messages.UIERROR_GENERALERRMSG,d.arcName+": "+e.getMessage());
    }
    close(a);
  }

  public static void libRename(RarJni.LibCmdData d)
  {
    Arc a=openZip(d);
    if (a==null)
      return;
    String from=trim(d.fileNames[0]),to=trim(d.fileNames[1]);
    HashMap<String,String> names=new HashMap<>();
    for (Object h:a.headers)
    {
      ListItem li=new ListItem();
      fill(d,h,li);
      if (li.name.equals(from) || li.name.startsWith(from+"/"))
        names.put(((FileHeader)h).getFileName(),to+li.name.substring(from.length())+(li.dir ? "/" : ""));
    }
    try
    {
      a.zip.renameFiles(names);
      d.fileNotify(d.arcName,false);
    }
    catch (ZipException e)
    {
      message(d,Messages.UIERROR_FILERENAME,d.arcName,d.fileNames[0],d.fileNames[1]);
    }
    close(a);
  }

  // Rebuilds a ZIP from its local headers into destPath/rebuilt.<name>, keeping the entries that read whole.
  public static void libRepair(RarJni.LibCmdData d)
  {
    File arc=new File(d.arcName);
    byte[] b;
    try
    {
      b=Files.readAllBytes(arc.toPath());
    }
    catch (Exception e)
    {
      message(d,Messages.UIERROR_FILEOPEN,d.arcName,d.arcName);
      return;
    }
    if (isRar(arc))
    {
      message(d,Messages.UIERROR_GENERALERRMSG,NO_RAR+d.arcName);
      return;
    }
    ByteBuffer in=ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    ByteArrayOutputStream out=new ByteArrayOutputStream(),dir=new ByteArrayOutputStream();
    int count=0;
    for (int pos=0;pos+30<=b.length && !d.isAborted();pos++)
    {
      if (in.getInt(pos)!=0x04034b50)
        continue;
      int flags=in.getShort(pos+6),method=in.getShort(pos+8),nameLen=in.getShort(pos+26)&0xffff;
      int data=pos+30+nameLen+(in.getShort(pos+28)&0xffff);
      long crc=in.getInt(pos+14)&0xffffffffL,packSize=in.getInt(pos+18)&0xffffffffL,size=in.getInt(pos+22)&0xffffffffL;
      if (data>b.length)
        break;
      byte[] rawName=Arrays.copyOfRange(b,pos+30,pos+30+nameLen);
      String name=(flags&0x800)!=0 ? new String(rawName,StandardCharsets.UTF_8) : d.charToWide(rawName,true);
      long end=data+packSize;
      boolean checked=(flags&1)==0 && (method==0 || method==8); // Unencrypted data is read and checked.
      if (checked)
      {
        CRC32 crc32=new CRC32();
        long unpSize=packSize;
        if (method==0 && end<=b.length)
          crc32.update(b,data,(int)packSize);
        if (method==8)
        {
          Inflater inf=new Inflater(true);
          inf.setInput(b,data,b.length-data);
          byte[] buf=new byte[65536];
          try
          {
            while (!inf.finished() && !inf.needsInput())
              crc32.update(buf,0,inf.inflate(buf));
            unpSize=inf.getBytesWritten();
            end=inf.finished() ? data+inf.getBytesRead() : b.length+1L;
          }
          catch (DataFormatException e)
          {
            unpSize=-1; // Reported as a checksum error.
          }
          inf.end();
        }
        if ((flags&8)!=0 && end+16<=b.length) // Data descriptor with the sizes and CRC.
        {
          int desc=(int)end+(in.getInt((int)end)==0x08074b50 ? 4 : 0);
          crc=in.getInt(desc)&0xffffffffL;
          packSize=in.getInt(desc+4)&0xffffffffL;
          size=in.getInt(desc+8)&0xffffffffL;
          end=desc+12;
        }
        if (end<=b.length && (crc32.getValue()!=crc || unpSize!=size))
        {
          message(d,Messages.UIERROR_CHECKSUM,d.arcName,name);
          continue;
        }
      }
      if (end>b.length || (flags&8)!=0 && !checked)
      {
        message(d,Messages.UIERROR_UNEXPEOF);
        continue;
      }
      ByteBuffer cd=ByteBuffer.allocate(46+data-pos-30).order(ByteOrder.LITTLE_ENDIAN);
      cd.putInt(0x02014b50).putShort((short)20).put(b,pos+4,10).putInt((int)crc).putInt((int)packSize).putInt((int)size);
      cd.put(b,pos+26,4).putInt(0).putShort((short)0).putInt(name.endsWith("/") ? 0x10 : 0).putInt(out.size());
      cd.put(b,pos+30,data-pos-30);
      dir.write(cd.array(),0,cd.capacity());
      out.write(b,pos,(int)(end-pos));
      count++;
      d.totalProgress(RarJni.JNI_PROGRESS_PROCESS,b.length,end);
      pos=(int)end-1;
    }
    if (count==0)
    {
      message(d,Messages.UIERROR_NOFILESREPAIRED);
      return;
    }
    ByteBuffer eocd=ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
    eocd.putInt(0x06054b50).putInt(0).putShort((short)count).putShort((short)count).putInt(dir.size()).putInt(out.size());
    File rebuilt=new File(d.destPath,"rebuilt."+arc.getName());
    try (OutputStream f=new FileOutputStream(rebuilt))
    {
      out.writeTo(f);
      dir.writeTo(f);
      f.write(eocd.array());
    }
    catch (Exception e)
    {
      message(d,Messages.UIERROR_FILECREATE,d.arcName,rebuilt.getPath());
      return;
    }
    d.fileNotify(rebuilt.getPath(),false);
  }

  // Deflates and inflates generated data until cancelled, reporting size and speed in KB/s.
  public static void libBenchmark(RarJni.LibCmdData d)
  {
    byte[] src=new byte[1<<20],packed=new byte[(1<<20)+4096],unp=new byte[1<<20];
    Random random=new Random(1);
    for (int i=0;i<src.length;i++)
      src[i]=(byte)('a'+random.nextInt(1+i/4096%26));
    long start=System.currentTimeMillis(),done=0;
    boolean error=false;
    while (!d.isAborted() && !error)
    {
      Deflater def=new Deflater();
      def.setInput(src);
      def.finish();
      int n=def.deflate(packed);
      def.end();
      Inflater inf=new Inflater();
      inf.setInput(packed,0,n);
      try
      {
        inf.inflate(unp);
      }
      catch (DataFormatException e)
      {
        error=true;
      }
      inf.end();
      error|=!Arrays.equals(src,unp);
      done+=src.length;
      long speed=done*1000/1024/Math.max(1,System.currentTimeMillis()-start);
      d.benchmarkProgress(done,speed,done>=100<<20 ? speed : 0,error);
    }
  }

  // Opens a RAR 4 or ZIP archive, setting arcFormat and rar4; null if it is neither or can't be read.
  private static Arc open(RarJni.LibCmdData d,String arcName)
  {
    Arc a=new Arc();
    try
    {
      File f=new File(arcName);
      if (isRar(f))
      {
        a.rar=new Archive(f);
        a.headers=a.rar.getFileHeaders();
      }
      else
      {
        a.zip=new ZipFile(f);
        if (!a.zip.isValidZipFile())
          return(null);
        a.headers=a.zip.getFileHeaders();
      }
    }
    catch (Exception e)
    {
      return(null);
    }
    d.arcFormat=a.rar!=null ? 0 : 1;
    d.rar4=a.rar!=null;
    return(a);
  }

  // Opens an archive to modify: only ZIP, the rest is reported.
  private static Arc openZip(RarJni.LibCmdData d)
  {
    Arc a=open(d,d.arcName);
    if (a==null || a.zip==null)
    {
      if (a==null)
        message(d,Messages.UIERROR_BADARCHIVE,d.arcName);
      else
        message(d,Messages.UIERROR_GENERALERRMSG,NO_RAR+d.arcName);
      close(a);
      return(null);
    }
    utf8Names(d,a.headers);
    return(a);
  }

  // zip4j writes every name back as UTF-8: names not marked UTF-8 are decoded by charToWide and marked.
  private static void utf8Names(RarJni.LibCmdData d,List<?> headers)
  {
    for (Object o:headers)
      if (!((FileHeader)o).isFileNameUTF8Encoded())
      {
        FileHeader h=(FileHeader)o;
        h.setFileName(d.charToWide(h.getFileName().getBytes(Charset.forName("Cp437")),true));
        h.getGeneralPurposeFlag()[1]|=8;
        h.setFileNameUTF8Encoded(true);
      }
  }

  private static void close(Arc a)
  {
    try
    {
      if (a!=null && a.zip!=null)
        a.zip.close();
      if (a!=null && a.rar!=null)
        a.rar.close();
    }
    catch (Exception ignored)
    {
    }
  }

  private static boolean isRar(File f)
  {
    byte[] sig=new byte[7];
    try (InputStream in=new FileInputStream(f))
    {
      return(in.read(sig)==7 && new String(sig,StandardCharsets.ISO_8859_1).startsWith("Rar!\u001a\u0007"));
    }
    catch (Exception e)
    {
      return(false);
    }
  }

  // Fills a ListItem from a zip4j or junrar header; ZIP names not marked UTF-8 go through charToWide.
  private static void fill(RarJni.LibCmdData d,Object hdr,ListItem li)
  {
    if (hdr instanceof FileHeader)
    {
      FileHeader h=(FileHeader)hdr;
      li.name=h.isFileNameUTF8Encoded() ? h.getFileName() :
              d.charToWide(h.getFileName().getBytes(Charset.forName("Cp437")),true);
      li.size=h.getUncompressedSize();
      li.packedSize=h.getCompressedSize();
      li.mtime=h.getLastModifiedTimeEpoch();
      li.dir=h.isDirectory();
      li.encrypted=h.isEncrypted();
    }
    else
    {
      com.github.junrar.rarfile.FileHeader h=(com.github.junrar.rarfile.FileHeader)hdr;
      li.name=h.getFileName();
      li.size=h.getFullUnpackSize();
      li.packedSize=h.getFullPackSize();
      li.mtime=h.getMTime()==null ? 0 : h.getMTime().getTime();
      li.dir=h.isDirectory();
      li.encrypted=h.isEncrypted();
    }
    li.name=trim(li.name);
  }

  // Selected by a name: the entry itself, a folder's contents, or a wildcard ("*", "dir/*", "*.txt").
  private static boolean selected(String name,String[] masks)
  {
    for (String mask:masks)
    {
      mask=trim(mask);
      if (name.startsWith(mask+"/") || name.matches(regex(mask)))
        return(true);
    }
    return(false);
  }

  private static String regex(String mask)
  {
    return("\\Q"+mask.replace("*","\\E.*\\Q").replace("?","\\E.\\Q")+"\\E");
  }

  // A name with '/' separators and no leading or trailing '/'.
  private static String trim(String name)
  {
    return(name==null ? "" : name.replace('\\','/').replaceAll("^/+|/+$",""));
  }

  // The characters up to the terminating zero, null for no password.
  private static char[] chars(char[] psw)
  {
    if (psw==null)
      return(null);
    int len=0;
    while (len<psw.length && psw[len]!=0)
      len++;
    return(Arrays.copyOf(psw,len));
  }

  private static void mkdirs(RarJni.LibCmdData d,File dir)
  {
    if (dir==null || dir.exists())
      return;
    mkdirs(d,dir.getParentFile());
    d.mkdir(dir.getPath());
  }

  private static void message(RarJni.LibCmdData d,Messages msg,String... strings)
  {
    d.addMessage(msg.ordinal(),strings,new int[0]);
  }
}
