/*
 * Hashes a file in 524288-byte (512 KB) blocks, read in order from one buffered stream, and
 * returns one 16-byte MD5 digest per block. handleFileInput also stores the file length in
 * fileLength. Errors are printed rather than thrown, and the result is null if the file cannot be
 * opened.
 */
package net.renmeto;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Sum {

	long fileLength;
	public String[] mp;
	public File file;
	public Md5Sum(String fs) {
		file = new File(fs);
	}

	// 按512KB分块计算每块的MD5
	public byte[][] handleFileInput() {
		byte[][] md5 = null;
		MessageDigest digest = null;
		fileLength = file.length();
		BufferedInputStream bis = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			bis = new BufferedInputStream(fis);
			// 1,200,000 bytes is 2 full blocks plus 151,424 bytes left over, so 3 blocks; an empty
			// file gives 0, which is raised to 1 so one digest of no bytes comes back.
			int blockSum = (int) (file.length() / 524288L);

			if (file.length() % 524288L != 0) {
				blockSum++;
			}
			if (blockSum == 0) {
				blockSum = 1;
			}
			md5 = new byte[blockSum][16];
			for (int b = 0; b < blockSum; b++) {
				int len = 0;
				if (fileLength <= 524288L) {
					len = (int) fileLength;
				} else if (b < blockSum - 1) {
					len = 524288;
				} else {
					len = (int) (fileLength % 524288L);
					if (len == 0) {
						len = 524288;
					}
				}
				byte[] buffer = new byte[len];
				digest = MessageDigest.getInstance("MD5");
				bis.read(buffer);
				digest.update(buffer);
				md5[b] = digest.digest();
				buffer = null;
			}
			bis.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}finally{
			if(bis != null){
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5;
	}
}
