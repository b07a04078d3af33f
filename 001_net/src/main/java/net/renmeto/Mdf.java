package net.renmeto;

import java.io.File;

public class Mdf {

	File file;
	String MdfDir; 
	public Mdf(File f,String s){
	   this.file = f;	
	   MdfDir = s;
	}
	public byte[] create() {
		Md5Sum md5sum = new Md5Sum(file.getAbsolutePath());
		byte[][] md5 = md5sum.handleFileInput();
		// A file that cannot be read gives no digests, and then no .pmd file either.
		if (md5 == null)
			return null;
		Pmd52f md5f = new Pmd52f(MdfDir);
		 //取文件扩展名
		String fileName = file.getName();
		// With no dot, lastIndexOf gives -1, the increment makes it 0, and the whole name becomes
		// the extension.
		int index = fileName.lastIndexOf('.');
		index++;
		String fileExten = fileName.substring(index);
		return md5f.savePmd5(md5, MdfDir, file.length(),fileExten);
	}
}
