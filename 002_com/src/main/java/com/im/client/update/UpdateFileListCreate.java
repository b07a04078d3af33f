/*
 * Command-line tool that walks an update directory and writes an XML file list. Each file gets one
 * element holding its path relative to the directory, its length in bytes and the hash from
 * FileUtil.getHashMD5. Files are sorted by absolute path with a Chinese-locale Collator, and
 * anything under a .svn path is skipped.
 */
package com.im.client.update;

import com.im.util.FileUtil;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpdateFileListCreate {
	private String updateFileDir;
	private String outputFileListPath;
	public static void main(String[] args) {
		// The first argument is the directory and the second the output file; each falls back to a
		// fixed path when absent.
		String updateFileDir=args.length>0?args[0]:"D:\\update\\updatefile\\";
		String outputFileListPath=args.length>1?args[1]:"D:\\update\\filelist.xml";
		
		UpdateFileListCreate flc=new UpdateFileListCreate(updateFileDir,outputFileListPath);
		try {
			flc.create();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	UpdateFileListCreate(String updateFileDir, String outputFileListPath) {
		this.updateFileDir = updateFileDir;
		this.outputFileListPath = outputFileListPath;
	}

	void create() throws Exception {
		ArrayList<File> fileList = new ArrayList();
		fileList.addAll(FileUtil.getFileList(new File(updateFileDir)));
		// Sorting fixes the order of elements in the output, whatever order the listing returns.
		Collections.sort(fileList, new Comparator<File>() {
			Collator cmp = Collator.getInstance(Locale.CHINA);

			@Override
			public int compare(File f1, File f2) {
				return cmp.compare(f1.getAbsolutePath(), f2.getAbsolutePath());
			}
		});
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		Document doc = builder.newDocument();
		Element fl = doc.createElement("filelist");
		for (File file : fileList) {
			// Both tests run with the single |; any path containing .svn is skipped.
			if (file.getName().endsWith(".svn-base")
					| file.getAbsolutePath().contains(".svn")) {
				continue;
			}
			String hash = null;
			hash = FileUtil.getHashMD5(file);
			String filePath = file.getAbsolutePath().replace(updateFileDir, "");
			System.out.println(hash + " " + filePath);
			Element fileElement = doc.createElement("file");
			Element nameElement = doc.createElement("name");
			nameElement.appendChild(doc.createTextNode(filePath));
			fileElement.appendChild(nameElement);
			Element lengthElement = doc.createElement("length");
			lengthElement.appendChild(doc.createTextNode(file
					.length() + ""));
			fileElement.appendChild(lengthElement);
			Element md5Element = doc.createElement("md5");
			md5Element.appendChild(doc.createTextNode(hash));
			fileElement.appendChild(md5Element);
			fl.appendChild(fileElement);
		}
		// The root is attached after all children are built; a default Transformer then writes the
		// tree to the output file.
		doc.appendChild(fl);
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(doc);
		StreamResult result = new StreamResult(new File(outputFileListPath));
		transformer.transform(source, result);

	}
}
