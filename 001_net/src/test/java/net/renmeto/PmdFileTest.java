/*
 * Pins down the .pmd file that Mdf.create writes: it is named by the hex MD5 of its record, holds
 * a zero short followed by that record, and Md5Sum and Pmd52f.readPmd5 must agree with it block by
 * block. A second test checks that an input that cannot be opened gives null and no output folder.
 */
package net.renmeto;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PmdFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void blockDigestFileIsWrittenUnderItsOwnDigestAndReadsBack() throws Exception {
		// Two full 512 KB blocks and a short last one.
		byte[] data = new byte[2 * 524288 + 1000];
		// A fixed seed keeps the content, and so every digest, the same on each run.
		new Random(7).nextBytes(data);
		File f = tmp.newFile("movie.mp4");
		Files.write(f.toPath(), data);
		File dir = new File(tmp.getRoot(), "pmd");

		byte[] digest = new Mdf(f, dir.getPath()).create();

		Mdb name = new Mdb(digest);
		File pmd = new File(dir, name + ".pmd");
		assertTrue(pmd.getPath(), pmd.isFile());
		// Mdb's hex text and Pmd52f.hexStringToByteArray must round-trip to the same digest.
		assertEquals(name, new Mdb(Pmd52f.hexStringToByteArray(name.toString())));

		byte[] content = Files.readAllBytes(pmd.toPath());
		// The content opens with a two-byte big-endian short equal to 0.
		assertEquals(0, ByteShortSwitch.toShort(content, 0));
		byte[] record = Arrays.copyOfRange(content, 2, content.length);
		// Record layout: one byte for the extension's length, the extension, an 8-byte length and
		// one 16-byte MD5 per block, here 1 + 3 + 8 + 48 = 60 bytes.
		assertEquals(1 + 3 + 8 + 3 * 16, record.length);
		assertEquals(name, new Mdb(MessageDigest.getInstance("MD5").digest(record)));
		assertEquals(3, record[0]);
		assertEquals("mp4", new String(record, 1, 3));
		long length = 0;
		for (int i = 0; i < 8; i++) {
			// Rebuilds record[4..11] high byte first; it must equal 2 * 524288 + 1000 = 1049576.
			length = (length << 8) | (record[4 + i] & 0xFF);
		}
		assertEquals(data.length, length);

		byte[][] blocks = new Md5Sum(f.getPath()).handleFileInput();
		assertEquals(3, blocks.length);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		for (int b = 0; b < 3; b++) {
			int from = b * 524288;
			byte[] expected = md5.digest(Arrays.copyOfRange(data, from, Math.min(data.length, from + 524288)));
			assertArrayEquals(expected, blocks[b]);
			// Block b's digest sits at record bytes 12 + 16b to 27 + 16b; the last block covers
			// only the final 1000 bytes.
			assertArrayEquals(expected, Arrays.copyOfRange(record, 12 + 16 * b, 28 + 16 * b));
		}
		assertNotEquals(new Mdb(blocks[0]), new Mdb(blocks[1]));

		// readPmd5 takes the folder with a trailing separator and the name without ".pmd", and
		// returns one hex string per block.
		String[] readBack = new Pmd52f(dir.getPath() + File.separator).readPmd5(name.toString());
		assertEquals(3, readBack.length);
		for (int b = 0; b < 3; b++)
			assertEquals(new Mdb(blocks[b]).toString(), readBack[b]);
	}

	@Test
	public void aFileThatCannotBeOpenedGivesNoDigestFile() throws Exception
	{
		File dir = new File(tmp.getRoot(), "pmd");
		assertNull(new Mdf(new File(tmp.getRoot(), "gone.mp4"), dir.getPath()).create());
		// A missing input must not leave an empty pmd folder behind.
		assertFalse(dir.exists());
	}
}
