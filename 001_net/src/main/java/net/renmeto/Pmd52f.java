/*
 * Writes and reads .pmd files, which hold a file's extension, its length and its per-block MD5
 * digests, and converts between bytes and hex text. savePmd5 builds the record from the digests
 * Md5Sum produces, names the file after the record's own MD5 in lowercase hex, and writes a 2-byte
 * flag of 0 ahead of the record. readPmd5 is given that hex name and returns the block digests as
 * hex strings. The static hex helpers are also used by Mdb.
 */
package net.renmeto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 生产pmd文件
 */
public class Pmd52f {
	/**
	 * Directory prefix used only by readPmd5, which joins it to the name by plain string
	 * concatenation, so it must end with a path separator; savePmd5 takes its own directory
	 * argument instead.
	 */
	String MdfDir;
  Pmd52f(String s){
	     MdfDir = s;
  }
  //把byte[][] 转换成string并生成传输的byte数组
  private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
	  "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
  
  /**
   * fid is the lowercase hex name savePmd5 produced, without the .pmd suffix; a missing file
   * throws FileNotFoundException to the caller.
   */
  public String[] readPmd5(String fid) throws IOException {
	  File file = new File(MdfDir + fid + ".pmd");
	  FileInputStream fis = new FileInputStream(file);
	  DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));
	  // The layout read here is the one savePmd5 writes: the 2-byte delete flag, the extension's
	  // length and bytes, the 8-byte file length, then 16 bytes per block; a 62-byte file for
	  // "mp4" gives (62-2-1-3-8)/16 = 3 records.
	  int ver = dis.readShort();
	  int extLen = dis.readUnsignedByte();
	  dis.skipBytes(extLen + 8);
	  // The record count comes from the file size, not from a stored count; integer division drops
	  // any trailing bytes short of 16.
	  int p = (int) ((file.length()-2-1-extLen-8)/16);
	  String[] str = new String[p];
	  // One 16-byte buffer is reused for every record; each pass turns it into a new String before
	  // the next readFully overwrites it.
	  byte[] sByte = new byte[16];
	  // With a flag other than 0 (not hidden) the array is returned full of nulls.
	  if(ver == 0) {
		 for(int i =0 ; i<p;i++) {
				 dis.readFully(sByte);
			     // Each block's digest comes back as 32 lowercase hex digits.
			     str[i] = byteArrayToHexString(sByte);
		 }
	   }
	  dis.close();
	  return str;
  }
  
  /**
   * Lays out the record as the extension length (1 byte), the extension bytes, 8 bytes of file
   * length, then the digests in block order, and returns the record's MD5, which is also the file
   * name. Write failures are only printed, so the digest can come back even if no file was
   * written; null comes back only when MD5 is unavailable.
   */
  public byte[] savePmd5(byte[][] mtby, String MdfDir, long length,String fileExten) {
	byte[] mdb = null;  
	String Name = null;
	// getBytes uses the platform default charset, and the length goes into one byte that readPmd5
	// reads unsigned, so up to 255 bytes round-trip. For "mp4" with 2 blocks the record is
	// 1+3+8+32 = 44 bytes.
	byte[] exten=fileExten.getBytes();
	byte[] record = new byte[1+exten.length+8+16*mtby.length];
	record[0]=(byte)exten.length;
	System.arraycopy(exten, 0, record, 1,exten.length);
	  ByteLongSwitch.toByteArray(length, record, 1+exten.length);
	  
	  File dir = new File(MdfDir);
	  if(!dir.exists())
		  dir.mkdirs();
	  // Each digest must hold at least 16 bytes; block a lands at offset 1+extLen+8+16a.
	  for (int a = 0; a < mtby.length; a++) {
		     System.arraycopy(mtby[a], 0, record, 1+exten.length+8 + a*16, 16);
	     }	   
		 MessageDigest digest;
		 try {
			 // The name is hashed from the record alone, without the flag, so equal inputs give
			 // the same name, and the later stream overwrites any existing file of that name.
			 digest = MessageDigest.getInstance("MD5");
			 digest.update(record);
			 mdb = digest.digest();
			 Name = byteArrayToHexString(mdb);
			 
			 String fName = Name + ".pmd";
			 File file = new File(dir, fName);
			 System.out.println("TTTTTTTTTTTT  " + file.getAbsolutePath());
			 file.createNewFile();
			 FileOutputStream fos = new FileOutputStream(file);
			 BufferedOutputStream bos = new BufferedOutputStream(fos);
			 DataOutputStream dos = new DataOutputStream(bos);
		  //删除标志符    0：未隐藏    1：隐藏
			 dos.writeShort(0);
			 dos.write(record);
			 dos.flush();
			 dos.close();
		} catch (NoSuchAlgorithmException e2) {
			e2.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		 return mdb;
  }
  
  
  /**
   * Appends two lowercase hex digits per byte in array order, so {0x0f, (byte) 0xa0} gives "0fa0"
   * and a 16-byte digest gives 32 characters.
   */
  public static String byteArrayToHexString(byte[] b) {
	    StringBuffer resultSb = new StringBuffer();
	    for (int i = 0; i < b.length; i++) {
	      resultSb.append(byteToHexString(b[i]));
	    }
	    return resultSb.toString();
	  }

  /**
   * Decodes hex digits of either case in pairs, with the first digit as the high nibble.
   * Characters that are not hex digits match no case and are skipped, so "0f:A0" decodes like
   * "0fa0"; an odd number of hex digits throws RuntimeException at the end.
   */
  public static byte[] hexStringToByteArray(String hexString)
  {
      ByteArrayOutputStream result = new ByteArrayOutputStream();
      byte sum = 0x00;
      // True when the next hex digit starts a new byte; false while a high nibble waits in sum.
      boolean nextCharIsUpper = true;
      for(int i = 0; i < hexString.length(); i++)
      {
          char c = hexString.charAt(i);
          switch(Character.toUpperCase(c))
          {
          case '0':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x00;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x00;
                  result.write(sum);
              }
              break;
          case '1':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x10;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x01;
                  result.write(sum);
              }
              break;
          case '2':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x20;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x02;
                  result.write(sum);
              }
              break;
          case '3':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x30;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x03;
                  result.write(sum);
              }
              break;
          case '4':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x40;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x04;
                  result.write(sum);
              }
              break;
          case '5':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x50;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x05;
                  result.write(sum);
              }
              break;
          case '6':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x60;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x06;
                  result.write(sum);
              }
              break;
          case '7':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x70;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x07;
                  result.write(sum);
              }
              break;
          case '8':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x80;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x08;
                  result.write(sum);
              }
              break;
          case '9':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0x90;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x09;
                  result.write(sum);
              }
              break;
          case 'A':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xA0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0A;
                  result.write(sum);
              }
              break;
          case 'B':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xB0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0B;
                  result.write(sum);
              }
              break;
          case 'C':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xC0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0C;
                  result.write(sum);
              }
              break;
          case 'D':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xD0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0D;
                  result.write(sum);
              }
              break;
          case 'E':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xE0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0E;
                  result.write(sum);
              }
              break;
          case 'F':
              if(nextCharIsUpper)
              {
                  nextCharIsUpper = false;
                  sum = (byte) 0xF0;
              }
              else
              {
                  nextCharIsUpper = true;
                  sum |= (byte) 0x0F;
                  result.write(sum);
              }
              break;
          }
      }

      // Ending with a high nibble still pending, as in "A0f", means the digits were unpaired: 'A'
      // and '0' wrote 0xA0, and 'f' is left over.
      if(nextCharIsUpper)
          return result.toByteArray();
      throw new RuntimeException("The String did not contain an equal number of hex digits");
  }
  /**
   * Shifts a negative byte into 0..255 before splitting it: (byte) 0xff is -1, becomes 255 and
   * gives digits 15 and 15, "ff"; 0x3c is 60, giving 3 and 12, "3c".
   */
  static String byteToHexString(byte b) {
	    int n = b;
	    if (n < 0)
	      n += 256;
	    int d1 = n / 16;
	    int d2 = n % 16;
	    return hexDigits[d1] + hexDigits[d2];
	  }

}
