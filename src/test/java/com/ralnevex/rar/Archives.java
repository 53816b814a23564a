package com.ralnevex.rar;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The archives the tests open, made here: ZIPs, an AES ZIP, a stored RAR 4 built byte by byte, broken copies. */
class Archives
{
  static final String COMMENT="Letters of the week";
  static final String PASSWORD="s3cret";

  /** docs.zip: folder docs/ with docs/b.txt, a.txt, a comment; entries stored. */
  static File zip(File dir,String name) throws Exception
  {
    File f=new File(dir,name);
    try (ZipOutputStream out=new ZipOutputStream(new FileOutputStream(f)))
    {
      out.setComment(COMMENT);
      // Archive order is docs/, docs/b.txt, a.txt. The engine tests expect the prompt for
      // docs/b.txt to come before the one for a.txt.
      for (String[] e : new String[][]{{"docs/",""},{"docs/b.txt","beta"},{"a.txt","alpha"}})
      {
        byte[] b=e[1].getBytes(StandardCharsets.UTF_8);
        ZipEntry entry=new ZipEntry(e[0]);
        // STORED entries must carry size and CRC before putNextEntry, or ZipOutputStream throws a
        // ZipException. The folder entry has no bytes, and the CRC32 of no bytes is 0.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(b.length);
        entry.setCrc(crc(b,0,b.length));
        out.putNextEntry(entry);
        out.write(b);
      }
    }
    return f;
  }

  /** A ZIP with s1.txt and s2.txt, both AES-encrypted with PASSWORD. */
  static File aesZip(File dir,String name) throws Exception
  {
    File f=new File(dir,name);
    try (ZipFile zip=new ZipFile(f,PASSWORD.toCharArray()))
    {
      for (String e : new String[]{"s1.txt","s2.txt"})
      {
        // Each entry gets fresh parameters, so nothing set for one carries over to the next.
        ZipParameters p=new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(EncryptionMethod.AES);
        p.setFileNameInZip(e);
        zip.addStream(new ByteArrayInputStream(("secret "+e).getBytes(StandardCharsets.UTF_8)),p);
      }
    }
    return f;
  }

  /** A RAR 4 archive with stored files rdir\r.txt and top.txt and the folder rdir. */
  static File rar(File dir,String name) throws Exception
  {
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    out.write(new byte[]{'R','a','r','!',0x1a,7,0}); // Marker block.
    block(out,0x73,0,new byte[6]); // Archive header with its reserved fields.
    for (String[] e : new String[][]{{"rdir",null},{"rdir\\r.txt","rar inside"},{"top.txt","rar top"}})
    {
      byte[] data=e[1]==null ? new byte[0] : e[1].getBytes(StandardCharsets.US_ASCII);
      byte[] n=e[0].getBytes(StandardCharsets.US_ASCII);
      // The 25 fixed bytes are packed size 4, unpacked size 4, host 1, CRC 4, time 4, version 1,
      // method 1, name length 2 and attributes 4. The name follows them.
      ByteBuffer h=ByteBuffer.allocate(25+n.length).order(ByteOrder.LITTLE_ENDIAN);
      h.putInt(data.length).putInt(data.length).put((byte)2).putInt((int)crc(data,0,data.length)); // Packed, unpacked size, Windows.
      h.putInt((44<<25)|(5<<21)|(6<<16)|(7<<11)|(8<<5)).put((byte)20).put((byte)0x30); // 2024-05-06 07:08, version 2.0, stored.
      // Attribute 0x10 is the DOS directory bit and 0x20 the archive bit.
      h.putShort((short)n.length).putInt(e[1]==null ? 0x10 : 0x20).put(n);
      // With 0x8000 set, the packed size, the first field of the rest, counts the data written
      // right after this header.
      block(out,0x74,0x8000|(e[1]==null ? 0xe0 : 0),h.array()); // Long block; 0xe0 marks a folder.
      out.write(data);
    }
    block(out,0x7b,0x4000,new byte[0]); // End of archive.
    File f=new File(dir,name);
    Files.write(f.toPath(),out.toByteArray());
    return f;
  }

  // A block: header CRC (low 16 bits of the CRC32 of the rest), type, flags, size, then the rest.
  private static void block(ByteArrayOutputStream out,int type,int flags,byte[] rest)
  {
    // The size field holds 7 plus the rest in 16 bits. The archive header gives 7+6=13.
    ByteBuffer b=ByteBuffer.allocate(7+rest.length).order(ByteOrder.LITTLE_ENDIAN);
    b.put(2,(byte)type).putShort(3,(short)flags).putShort(5,(short)(7+rest.length));
    // Absolute puts leave the position at 0, so it is moved past the 7-byte head before the rest
    // goes in.
    b.position(7);
    b.put(rest);
    // This goes last because the CRC covers bytes 2 to the end. The short cast keeps its low 16
    // bits.
    b.putShort(0,(short)crc(b.array(),2,b.capacity()-2));
    out.write(b.array(),0,b.capacity());
  }

  /** A copy of docs.zip with a byte of a.txt's data flipped: a CRC error. */
  static File damaged(File zip,String name) throws Exception
  {
    byte[] b=Files.readAllBytes(zip.toPath());
    // Entries are stored, so "alpha" appears literally, and first, as a.txt's data. Flipping bit 0
    // of its first byte keeps the sizes but breaks the CRC.
    int pos=indexOf(b,"alpha".getBytes(StandardCharsets.US_ASCII));
    b[pos]^=1;
    return write(zip,name,b);
  }

  /** A copy of docs.zip cut in its central directory. */
  static File cut(File zip,String name) throws Exception
  {
    byte[] b=Files.readAllBytes(zip.toPath());
    // "PK" 1 2 starts the first central directory header. Keeping 20 bytes of it drops the rest of
    // the directory and the end record.
    return write(zip,name,Arrays.copyOf(b,indexOf(b,new byte[]{'P','K',1,2})+20));
  }

  private static File write(File near,String name,byte[] b) throws Exception
  {
    File f=new File(near.getParentFile(),name);
    Files.write(f.toPath(),b);
    return f;
  }

  static File text(File f,String text) throws Exception
  {
    f.getParentFile().mkdirs();
    Files.write(f.toPath(),text.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  static String read(File f) throws Exception
  {
    return new String(Files.readAllBytes(f.toPath()),StandardCharsets.UTF_8);
  }

  /** The names of a ZIP's entries, in archive order. */
  static List<String> entries(File zip) throws Exception
  {
    List<String> names=new ArrayList<>();
    try (ZipFile z=new ZipFile(zip))
    {
      for (FileHeader h : z.getFileHeaders())
        names.add(h.getFileName());
    }
    return names;
  }

  private static long crc(byte[] b,int off,int len)
  {
    CRC32 crc=new CRC32();
    crc.update(b,off,len);
    return crc.getValue();
  }

  /**
   * This returns the first match only. Callers search for patterns that occur in b, since the loop
   * ends only on a match.
   */
  private static int indexOf(byte[] b,byte[] what)
  {
    for (int i=0;;i++)
      if (Arrays.equals(Arrays.copyOfRange(b,i,i+what.length),what))
        return i;
  }
}
