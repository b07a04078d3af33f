/*
 * Checks the static side of CountingMultiPartEntity: one monitor thread shared by all entities,
 * and waitForUploadComplete, which registers its UploadWait under the file's absolute path in
 * uploadFileTable and must return only once writeTo has written the whole body. A wait for a path
 * that is never uploaded must also return, after its timeout.
 */
package com.im.client.connection;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.junit.Test;

/**
 * The upload body and the wait for its end that screen capture rests on, and file uploads.
 */
public class CountingMultiPartEntityTest {

	/**
	 * An entity for the file with one file part; the tests use it only through writeTo.
	 */
	private static CountingMultiPartEntity entity(File file) {
		CountingMultiPartEntity data = new CountingMultiPartEntity(null, file, "u", HttpMultipartMode.BROWSER_COMPATIBLE,
				"attachment", StandardCharsets.UTF_8);
		data.addPart("u", new FileBody(file));
		return data;
	}

	@Test(timeout = 20000)
	public void theWaiterWakesOnlyOnceTheWholeBodyIsWrittenAndUploadsShareOneMonitor() throws Exception {
		File file = Files.write(Files.createTempFile("upload", ".jpg"), new byte[] { 1, 2, 3 }).toFile();
		CountingMultiPartEntity data = entity(file);
		// Making a second entity must keep the same monitor thread.
		Thread monitor = CountingMultiPartEntity.monThread;
		entity(file);
		assertSame(monitor, CountingMultiPartEntity.monThread);

		UploadWait wait = new UploadWait();
		wait.setUploadStartTime(0);
		// One-element arrays let the lambda and the anonymous stream record times that the test
		// thread reads after join.
		long[] woke = { 0 };
		Thread waiter = new Thread(() -> {
			CountingMultiPartEntity.waitForUploadComplete(file.getAbsolutePath(), wait);
			woke[0] = System.nanoTime();
		});
		waiter.start();
		// Spins until the waiter has registered, so the body is not written before the wait
		// begins.
		while (CountingMultiPartEntity.uploadFileTable.get(file.getAbsolutePath()) != wait) {
			Thread.sleep(10);
		}
		// a slow line: each write takes 150 ms
		long[] lastWrite = { 0 };
		// Each write sleeps 150 ms and then notes its time, so the waiter must wake after the last
		// noted time.
		data.writeTo(new OutputStream() {
			public void write(int b) throws IOException {
				write(new byte[] { (byte) b }, 0, 1);
			}

			public void write(byte[] b, int off, int len) {
				try {
					Thread.sleep(150);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				lastWrite[0] = System.nanoTime();
			}
		});
		waiter.join();
		assertTrue("woken before the last byte was written", woke[0] > lastWrite[0]);
	}

	@Test(timeout = 10000)
	public void anUploadThatEndedBeforeTheWaitDoesNotHoldTheWaiterForEver() {
		UploadWait wait = new UploadWait();
		wait.setUploadStartTime(0);
		// With a so-timeout of 500, waiting on a path no entity writes must return well within the
		// test's 10-second limit.
		wait.setSoTimeout(500);
		CountingMultiPartEntity.waitForUploadComplete(new File("ended-before.jpg").getAbsolutePath(), wait);
	}
}
