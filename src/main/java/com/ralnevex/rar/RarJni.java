/*
 * Bridges Java to the native archiver library, which is loaded when the class initializes. Each
 * operation is a native method taking a LibCmdData that carries the command, file names, paths and
 * options. For listing, libArcOpen returns a long matching the openArcData taken by libArcGetItem
 * and libArcClose, and an FmtArcInfo is passed to libArcClose. LibCmdData also exposes public
 * methods that forward progress, prompts, messages, file operations and charset conversion to its
 * hosting BackgroundFragment; several return fixed defaults when no host is attached. It is
 * Parcelable, so command settings can be written to and restored from a Parcel.
 */
package com.ralnevex.rar;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class RarJni
{
  static 
  {
    // Runs once when the class loads; the native methods need this library, and a missing library
    // makes class loading fail with UnsatisfiedLinkError.
    System.loadLibrary("ralnevex_rar");
  }

  public static int LIBARCOPEN_OPENERROR = 1; // Open error.
  public static int LIBARCOPEN_BADARC = 2; // Incorrect archive format.
  public static int LIBARCOPEN_MAXERROR = 10;

  public enum FMTGETITEM_CODE
  {
    FMTGETITEM_SUCCESS, FMTGETITEM_EOF, FMTGETITEM_BROKEN, FMTGETITEM_UNEXPEOF,
    FMTGETITEM_READERROR, FMTGETITEM_CANCEL
  };

  public static class FmtArcInfo
  {
    int unpVer;
    int arcFormat;
    String algoName;
    boolean solid;
    boolean encHeaders;
    boolean volume;
    int volumeNumber;
    long recoverySize;
    int sfxSize;
    String hostOS;
    String arcType;
    boolean comment;
  }

  /**
   * Only the fields written in writeToParcel survive parcelling. hostFragment and arcNameCount are
   * not written, so a restored copy has no host and reports itself aborted.
   */
  public static class LibCmdData implements Parcelable
  {
    String command;
    String[] fileNames;
    int arcFormat;
    boolean rar4;
    String arcName;
    String arcPath;
    String destPath;
    int compMethod;
    int dictSize;
    int recoverySize;
    long volSize;
    boolean volPause;
    int recVolNumber;
    char password[];
    boolean encryptHeaders;
    boolean deleteFiles;
    boolean solid;
    boolean testArchived;
    boolean separateArc;
    boolean blake2;
    boolean showTime;
    boolean genArcName;
    String generateMask;
    int overwriteMode;
    boolean keepBroken;
    boolean noPath;
    boolean arcToSubfolders;
    boolean displayExtracted;
    long freeMem;

    BackgroundFragment hostFragment;
    private int arcNameCount=0;
    
    int threads;

    @Override
    public int describeContents()
    {
      return(0);
    }

    public void writeToParcel(Parcel dest, int flags)
    {
      // The write order must match the read order in the Parcel constructor, field for field.
      // Booleans travel as the bytes 1 or 0, and the password travels as a char array.
      dest.writeString(command);
      dest.writeStringArray(fileNames);
      dest.writeInt(arcFormat);
      dest.writeByte((byte) (rar4?1:0));
      dest.writeString(arcName);
      dest.writeString(arcPath);
      dest.writeString(destPath);
      dest.writeInt(compMethod);
      dest.writeInt(dictSize);
      dest.writeInt(recoverySize);
      dest.writeLong(volSize);
      dest.writeByte((byte) (volPause?1:0));
      dest.writeInt(recVolNumber);
      dest.writeCharArray(password);
      dest.writeByte((byte) (encryptHeaders?1:0));
      dest.writeByte((byte) (deleteFiles?1:0));
      dest.writeByte((byte) (solid?1:0));
      dest.writeByte((byte) (testArchived?1:0));
      dest.writeByte((byte) (separateArc?1:0));
      dest.writeByte((byte) (blake2?1:0));
      dest.writeByte((byte) (showTime?1:0));
      dest.writeByte((byte) (genArcName?1:0));
      dest.writeString(generateMask);
      dest.writeInt(overwriteMode);
      dest.writeByte((byte) (keepBroken?1:0));
      dest.writeByte((byte) (noPath?1:0));
      dest.writeByte((byte) (arcToSubfolders?1:0));
      dest.writeByte((byte) (displayExtracted?1:0));
      dest.writeLong(freeMem);
      dest.writeInt(threads);
    }

    public static final Parcelable.Creator<LibCmdData> CREATOR 
      = new Parcelable.Creator<LibCmdData>() 
      {
        public LibCmdData createFromParcel(Parcel in) 
        {
          return(new LibCmdData(in));
        }

        public LibCmdData[] newArray(int size) 
        {
          return(new LibCmdData[size]);
        }
      };
      
    public LibCmdData()
    {
      // Defaults the thread count to the CPU count; a copy restored from a Parcel takes the saved
      // count instead.
      threads=SystemF.getCpuNumber();
    }

    private LibCmdData(Parcel in)
    {
      command=in.readString();
      fileNames=in.createStringArray();
      arcFormat=in.readInt();
      rar4=(in.readByte()==1);
      arcName=in.readString();
      arcPath=in.readString();
      destPath=in.readString();
      compMethod=in.readInt();
      dictSize=in.readInt();
      recoverySize=in.readInt();
      volSize=in.readLong();
      volPause=(in.readByte()==1);
      recVolNumber=in.readInt();
      password=in.createCharArray();
      encryptHeaders=(in.readByte()==1);
      deleteFiles=(in.readByte()==1);
      solid=(in.readByte()==1);
      testArchived=(in.readByte()==1);
      separateArc=(in.readByte()==1);
      blake2=(in.readByte()==1);
      showTime=(in.readByte()==1);
      genArcName=(in.readByte()==1);
      generateMask=in.readString();
      overwriteMode=in.readInt();
      keepBroken=(in.readByte()==1);
      noPath=(in.readByte()==1);
      arcToSubfolders=(in.readByte()==1);
      displayExtracted=(in.readByte()==1);
      freeMem=in.readLong();
      threads=in.readInt();
    }

    public void alarm()
    {
      SystemF.alarm();
    }
    
    /**
     * month is a zero-based index: 0 gives month_jan and 11 gives month_dec, and any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getMonthName(int month){return(StrF.st(new int[]{R.string.month_jan,R.string.month_feb,R.string.month_mar,R.string.month_apr,R.string.month_may,R.string.month_jun,R.string.month_jul,R.string.month_aug,R.string.month_sep,R.string.month_oct,R.string.month_nov,R.string.month_dec}[month]));}
    
    public boolean isAborted()
    {
      // No host counts as aborted, so work running without an attached fragment is told to stop.
      return(hostFragment==null || hostFragment.isCancelled());
    }

    public void setAbort()
    {
      if (hostFragment!=null)
        hostFragment.cancel();
    }

    public void totalProgress(int type,long arcSize,long currentPos)
    {
      if (hostFragment!=null)
        hostFragment.api.totalProgress(type,currentPos,arcSize);
    }

    public void benchmarkProgress(long bytePos,long speed,long estTime,boolean end)
    {
      hostFragment.api.benchmarkProgress(bytePos,speed,estTime,end);
    }

    public String askReplace(String fileName,long fileSize,long fileTime,boolean exactMatch)
    {
      return(hostFragment.api.askReplace(fileName,fileSize,fileTime,exactMatch));
    }

    public String askCreateVolume(String volName,long sizeLeft)
    {
      return(hostFragment.api.askCreateVolume(volName,sizeLeft));
    }

    public String askNextVolume(String volName)
    {
      // Without a host, the fixed reply "C" is returned instead of asking.
      if (hostFragment==null)
        return("C");
      return(hostFragment.api.askNextVolume(volName));
    }

    public void startFileAdd(String name,boolean update,boolean repack,boolean analyze)
    {
      // Repack is chosen first, then update, then adding, and analyze overrides all of them. For
      // example, repack false, update true and analyze true shows analyzing.
      int actionResource=(repack ? R.string.repacking : (update ? R.string.updating : R.string.adding));
      if (analyze)
        actionResource=R.string.analyzing;
      hostFragment.api.startFileProcess(name,actionResource);
    }

    public void startFileDelete(String name,boolean moveFiles,boolean keepFile)
    {
      // moveFiles takes precedence over keepFile, which takes precedence over plain deleting.
      int actionResource=(moveFiles ? R.string.repacking : (keepFile ? R.string.copying : R.string.deleting));
      hostFragment.api.startFileProcess(name,actionResource);
    }

    public boolean startFileExtract(String name,boolean doNotFlush,boolean test,boolean skip)
    {
      if (hostFragment==null)
        return(false);
      // skip takes precedence over test, which takes precedence over extracting. The host's answer
      // is returned, or false when no host is attached.
      int actionResource=(skip ? R.string.skipping : (test ? R.string.testing : R.string.extracting));
      return(hostFragment.api.startFileProcess(name,actionResource));
    }

    public void startArchiveTitle(int itemsRemaining,String title)
    {
      hostFragment.api.startArchiveTitle(itemsRemaining,title);
    }

    public void addMessage(int messageType,String[] messages,int[] intParams)
    {
      // These checksum and bad-password messages clear the password cache before the host check,
      // so the reset happens even with no fragment attached.
      if (messageType==Messages.UIERROR_CHECKSUM.ordinal() ||
          messageType==Messages.UIERROR_CHECKSUMENC.ordinal() ||
          messageType==Messages.UIERROR_BADPSW.ordinal() ||
          messageType==Messages.UIWAIT_BADPSW.ordinal())
      {
        PasswordCache.getInstance().reset();
      }
      
      if (hostFragment==null)
        return;
      
      // Only the first UIEVENT_NEWARCHIVE copies messages[0] into the host's own cmdData.arcName,
      // because arcNameCount is past zero afterwards.
      if (messageType==Messages.UIEVENT_NEWARCHIVE.ordinal() && arcNameCount++==0)
        hostFragment.cmdData.arcName=messages[0];
      String messageText=Messages.getInstance().getMsgStr(messageType,messages,intParams);
      // Messages without text are dropped, except UIERROR_INCERRCOUNT, which is passed on with a
      // null text.
      if (messageText==null && messageType!=Messages.UIERROR_INCERRCOUNT.ordinal())
        return;
      // Routing relies on Messages ordinal ranges: an ordinal at or above UIEVENT_FIRST is an
      // event, one at or above UIWAIT_FIRST is a wait message, and the rest are listed messages.
      if (messageType>=Messages.UIEVENT_FIRST.ordinal())
        hostFragment.api.eventMessage(messageType,messageText);
      else if (messageType>=Messages.UIWAIT_FIRST.ordinal())
        hostFragment.api.waitMessage(messageText);
      else
      {
        // A message is marked as an error only when it is below UIMSG_FIRST and is not
        // UIERROR_SYSERRMSG.
        boolean error=(messageType!=Messages.UIERROR_SYSERRMSG.ordinal() && messageType<Messages.UIMSG_FIRST.ordinal());
        hostFragment.api.addMessage(messageType,messageText,error);
      }
    }

    public boolean getPassword(int passType,String paramName,char[] password)
    {
      if (hostFragment==null)
        return(false);
      final Def.UIPASSWORD_TYPE[] passwordTypes=Def.UIPASSWORD_TYPE.values();
      // passType must be an ordinal of Def.UIPASSWORD_TYPE; an out-of-range value throws
      // ArrayIndexOutOfBoundsException.
      return(hostFragment.api.getPassword(passwordTypes[passType],paramName,password));
    }

    public void debugLog(String message)
    {
      Log.v("rardebug",message);
    }

    public int createExFile(String name)
    {
      return(ExFile.createExFile(name));
    }

    public int openExFile(String name)
    {
      return(ExFile.openExFile(name));
    }

    public boolean mkdir(String name)
    {
      ExFile exFile=new ExFile(name);
      return(exFile.mkdir());
    }

    public boolean delete(String name)
    {
      ExFile exFile=new ExFile(name);
      return(exFile.delete());
    }

    public boolean rename(String oldName,String newName)
    {
      ExFile exFile=new ExFile(oldName);
      return(exFile.renameTo(new File(newName)));
    }

    public void fileNotify(String name,boolean deleted)
    {
      if (hostFragment==null)
        return;
      // Names collect in the host's scanList and are scanned once it passes 100 entries, so each
      // batch holds 101 names. A shorter remainder stays in scanList.
      hostFragment.scanList.add(name);
      if (hostFragment.scanList.size()>100) 
      {                     // Pass the list to scanMedia in limited portions.
        ScanMedia.scanMedia(hostFragment.scanList.toArray(new String[hostFragment.scanList.size()]));
        hostFragment.scanList=new ArrayList<String>();
      }
    }

    public String charToWide(byte[] src,boolean oem)
    {
      // Conversions need the host's charToWide converter; both directions return null when no host
      // is attached.
      if (hostFragment==null)
        return(null);
      return(hostFragment.charToWide.convertToWide(src,oem));
    }

    public byte[] wideToChar(String src,boolean oem)
    {
      if (hostFragment==null)
        return(null);
      return(hostFragment.charToWide.convertFromWide(src,oem));
    }
  }

  public static final int JNI_PROGRESS_ADD = 65;
  public static final int JNI_PROGRESS_EXTRACT = 69;
  public static final int JNI_PROGRESS_PROCESS = 80;
  public native void libAdd(LibCmdData cmdData);
  public native void libDelete(LibCmdData cmdData);
  public native void libRepair(LibCmdData cmdData);
  public native void libExtract(LibCmdData cmdData);
  public native void libRename(LibCmdData cmdData);
  public native String libGetComment(LibCmdData cmdData);
  public native long libArcOpen(LibCmdData cmdData);
  public native int libArcGetItem(LibCmdData cmdData,long openArcData,ListItem listItem);
  public native void libBenchmark(LibCmdData cmdData);
  public native void libArcClose(LibCmdData cmdData,long openArcData,FmtArcInfo arcInfo);

  public native static String libGetAllArcExt();
  public native static int libGetBuildYear();
}
