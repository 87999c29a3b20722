/*
 * Tests run in the order of their Order numbers and drive a virtual reader whose card is a vicc
 * process; starting the process inserts the card and stopping it removes the card. PYTHONPATH gets
 * a temporary directory whose Crypto link points at the Cryptodome package, so imports of Crypto
 * resolve to it. The card is inserted before the first test, and the last test removes and
 * reinserts it several times and leaves it inserted.
 */
package com.lanvolin.jscapi;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.*;

/**
 * Prove sul lettore virtuale di vpcd con la carta vicc, avviata e fermata dal test.
 * pcscd deve essere già in esecuzione.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ReadersTest {

	static final String NAME = "Virtual PCD 00 00";
	static Path dir;
	static Process vicc;

	static void startVicc() throws Exception {
		ProcessBuilder pb = new ProcessBuilder("/usr/bin/python3", "/usr/bin/vicc", "-t", "iso7816");
		pb.environment().put("PYTHONPATH", "/usr/lib/python3/site-packages/virtualsmartcard:" + dir);
		// Output is discarded so the process cannot block on a full pipe that nobody reads.
		vicc = pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
	}

	static void stopVicc() throws Exception {
		vicc.destroy();
		// destroy asks the process to end; if it has not ended after 10 seconds it is killed
		// forcibly.
		if (!vicc.waitFor(10, TimeUnit.SECONDS))
			vicc.destroyForcibly();
	}

	static Reader reader() {
		// Looks the reader up in a fresh list on each call; FindByName gives null for an unknown
		// name.
		return Readers.getReaders().FindByName(NAME);
	}

	@BeforeAll
	static void startCard() throws Exception {
		dir = Files.createTempDirectory("vicc");
		Files.createSymbolicLink(dir.resolve("Crypto"), Paths.get("/usr/lib/python3/dist-packages/Cryptodome"));
		startVicc();
		assertTrue(reader().WaitForSmartCardInserted(10000));
	}

	@AfterAll
	static void stopCard() throws Exception {
		// vicc stays null if startCard failed before starting it.
		if (vicc != null)
			stopVicc();
		Files.deleteIfExists(dir.resolve("Crypto"));
		Files.deleteIfExists(dir);
	}

	@Test @Order(1)
	void findByName() {
		Readers readers = Readers.getReaders();
		assertEquals(NAME, readers.FindByName(NAME).getName());
		assertNull(readers.FindByName("No such reader"));
	}

	@Test @Order(2)
	void cardPresent() {
		assertTrue(reader().isSmartCardPresent());
	}

	@Test @Order(3)
	void connectReadsAtrAndProtocolThenDisconnects() {
		Reader reader = reader();
		SmartCard card = reader.connect();
		// The reader holds the connected card until disconnect clears it.
		assertSame(card, reader.getSmartCard());
		// 0x3B is the direct-convention first byte of an ATR.
		assertEquals(0x3B, card.getATR()[0]);
		assertTrue(card.getProtocol().startsWith("T="));
		card.disconnect(false);
		assertNull(reader.getSmartCard());
	}

	@Test @Order(4)
	void getChallenge() {
		SmartCard card = reader().connect();
		try {
			// GET CHALLENGE for 8 bytes returns 8 data bytes and status 90 00.
			ResponseAPDU resp = card.send(new CommandAPDU(0x00, 0x84, 0x00, 0x00, 0x08));
			assertEquals(8, resp.getData().length);
			assertEquals(0x90, resp.getSW1());
			assertEquals(0x00, resp.getSW2());
			assertTrue(resp.isSuccess());
		} finally {
			card.disconnect(false);
		}
	}

	@Test @Order(5)
	void readBinaryWithoutFile() {
		SmartCard card = reader().connect();
		try {
			// READ BINARY with no file selected is refused with status 69 86.
			ResponseAPDU resp = card.send(new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 0x00));
			assertEquals(0x69, resp.getSW1());
			assertEquals(0x86, resp.getSW2());
			assertFalse(resp.isSuccess());
		} finally {
			card.disconnect(false);
		}
	}

	// ultima: i monitor attendono sul contesto PC/SC condiviso e bloccano le altre chiamate
	@Test @Order(7)
	void listenerHearsInsertAndRemove() throws Exception {
		Reader reader = reader();
		// The card is removed first so that the listener's first event is a fresh insertion.
		stopVicc();
		assertTrue(reader.WaitForSmartCardRemoved(10000));
		Semaphore inserted = new Semaphore(0);
		Semaphore removed = new Semaphore(0);
		// Each event releases a permit, so tryAcquire counts events one at a time.
		reader.addReaderListener(new ReaderListener() {
			public void smartCardInserted(Reader r) { inserted.release(); }
			public void smartCardRemoved(Reader r) { removed.release(); }
			public void exceptionOccurred(Reader r, PCSCException ex) { }
		});
		reader.setEnableEvents(true);
		startVicc();
		assertTrue(inserted.tryAcquire(10, TimeUnit.SECONDS));
		stopVicc();
		assertTrue(removed.tryAcquire(10, TimeUnit.SECONDS));
		// spenti e riaccesi mentre il monitor attende: l'estrazione arriva una volta sola
		reader.setEnableEvents(false);
		new Thread(() -> reader.setEnableEvents(true)).start(); // attende il contesto tenuto dal monitor
		startVicc();
		assertTrue(reader.WaitForSmartCardInserted(10000));
		Thread.sleep(1000);
		stopVicc();
		assertTrue(removed.tryAcquire(10, TimeUnit.SECONDS));
		// No second permit arrives within 2 seconds, so the removal was reported once.
		assertFalse(removed.tryAcquire(2, TimeUnit.SECONDS));
		reader.setEnableEvents(false);
		// reinserita, il monitor ancora in attesa termina senza eventi
		startVicc();
		assertTrue(reader.WaitForSmartCardInserted(10000));
	}
}
