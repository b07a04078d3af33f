package com.im.client.update;

import static org.junit.Assert.*;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JTable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * An update file fetched in blocks by several threads, and the table of download tasks.
 */
public class HttpMultiThreadDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 20000)
	public void aFileWhoseLengthIsNoMultipleOfTheBlocksArrivesWhole() throws Exception {
		byte[] file = new byte[23];
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) ('a' + i);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/f", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			ex.sendResponseHeaders(range == null ? 200 : 206, file.length - from);
			OutputStream out = ex.getResponseBody();
			// each range's first 4 bytes (23 / 5, the block length), then the rest
			int part = 4;
			out.write(file, from, part);
			out.flush();
			try {
				Thread.sleep(300);
				out.write(file, from + part, file.length - from - part);
			} catch (Exception e) {
				// the reader has what it wanted
			}
			ex.close();
		});
		server.start();
		CountDownLatch done = new CountDownLatch(1);
		Updater updater = new Updater() {
			@Override
			public void downloadComplete() {
				done.countDown();
			}
		};
		File saved = new File(tmp.getRoot(), "update/u.bin");
		HttpMultiThreadDownloader downloader = new HttpMultiThreadDownloader(updater,
				"http://127.0.0.1:" + server.getAddress().getPort() + "/f", saved.getPath());
		try {
			downloader.start();
			assertTrue(done.await(15, TimeUnit.SECONDS));
			assertTrue(Arrays.equals(file, Files.readAllBytes(saved.toPath())));
		} finally {
			downloader.stop();
			server.stop(0);
		}
	}

	@Test
	public void theTaskTableShowsItsColumns() {
		JTable table = new JTable(new DownloadTaskTableModel(new Vector<DownloadTask>()));
		assertEquals(3, table.getColumnCount());
	}
}
