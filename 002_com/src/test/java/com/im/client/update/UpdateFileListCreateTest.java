package com.im.client.update;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * filelist.xml names every file below the folder, with its length and MD5.
 */
public class UpdateFileListCreateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void listsEveryFileBelowTheFolderWithLengthAndMd5() throws Exception {
		File dir = tmp.newFolder("update");
		new File(dir, "lib").mkdirs();
		Files.write(new File(dir, "a.txt").toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(dir, "lib/b.bin").toPath(), new byte[0]);
		File out = new File(tmp.getRoot(), "filelist.xml");

		new UpdateFileListCreate(dir.getPath() + File.separator, out.getPath()).create();

		NodeList files = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out)
				.getElementsByTagName("file");
		assertEquals(2, files.getLength());
		Map<String, Element> byName = new HashMap<String, Element>();
		for (int i = 0; i < files.getLength(); i++) {
			byName.put(text((Element) files.item(i), "name"), (Element) files.item(i));
		}
		Element a = byName.get("a.txt");
		assertEquals("3", text(a, "length"));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", text(a, "md5"));
		Element b = byName.get("lib" + File.separator + "b.bin");
		assertEquals("0", text(b, "length"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", text(b, "md5"));
	}

	private static String text(Element e, String tag) {
		return e.getElementsByTagName(tag).item(0).getTextContent();
	}
}
