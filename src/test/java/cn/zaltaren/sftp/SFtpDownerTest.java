/*
 * Tests SFtpDowner against an SFTP server started in this JVM, serving a small tree (a.txt,
 * sub/b.txt, sub/big.bin) from a temporary directory. Before any test builds a downer, startServer
 * creates that tree, starts the server and sets user.home to a home directory holding a
 * known_hosts entry for the server's host key. The tests then call the start variants with a
 * stream factory and a progress monitor, and check a failed login and main's property-driven run.
 * Files are checked byte for byte, and the printed log is captured through printed.
 */
package cn.zaltaren.sftp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpProgressMonitor;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Runs SFtpDowner against an Apache MINA SSHD server started in-process on this machine. */
class SFtpDownerTest {
	static final List<String> FILES = List.of("a.txt", "sub/b.txt", "sub/big.bin");
	static SshServer server;
	static Path remote;
	/**
	 * Shared by every test, unlike out, which is a fresh directory per test.
	 */
	@TempDir static Path base;
	@TempDir Path out;

	@BeforeAll
	static void startServer() throws Exception {
		remote = base.resolve("remote");
		Files.createDirectories(remote.resolve("sub"));
		Files.writeString(remote.resolve("a.txt"), "alpha");
		Files.writeString(remote.resolve("sub/b.txt"), "beta");
		byte[] big = new byte[300_000];
		// A fixed seed gives the same 300,000 bytes on every run.
		new Random(1).nextBytes(big);
		Files.write(remote.resolve("sub/big.bin"), big);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider();
		server = SshServer.setUpDefaultServer();
		// Port 0 lets the system choose a free port, and getPort reports the bound port once start
		// has run.
		server.setPort(0);
		server.setKeyPairProvider(keys);
		server.setPasswordAuthenticator((user, pass, session) -> "demo".equals(user) && "demo".equals(pass));
		server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		server.start();
		Path ssh = Files.createDirectories(base.resolve("home/.ssh"));
		String key = PublicKeyEntry.toString(keys.loadKeys(null).iterator().next().getPublic());
		// For a port other than 22, known_hosts lines use the bracketed [host]:port form.
		Files.writeString(ssh.resolve("known_hosts"), "[localhost]:" + server.getPort() + " " + key + "\n");
		// This runs after known_hosts is written, so the file is in place before any connection is
		// made.
		System.setProperty("user.home", ssh.getParent().toString());
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.stop();
	}

	static SFtpDowner downer() {
		return new SFtpDowner("localhost", server.getPort(), "demo", "demo");
	}

	/** Runs r and returns what it printed to System.out and System.err. */
	static String printed(Runnable r) {
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream p = new PrintStream(buf, true, UTF_8);
		System.setOut(p);
		System.setErr(p);
		// The finally block restores both streams even when r throws, so later output is not lost
		// into buf.
		try { r.run(); } finally { System.setOut(oldOut); System.setErr(oldErr); }
		return buf.toString(UTF_8);
	}

	static void assertMirrored(Path dst) throws Exception {
		for (String f : FILES)
			assertEquals(-1, Files.mismatch(remote.resolve(f), dst.resolve(f)), f);
	}

	/** Records the monitor's calls; count returns false for the file whose name ends with stop. */
	static class Recorder implements SFtpDowner.IMonitor {
		final List<String> events = new ArrayList<>();
		final String stop;
		String src;
		Recorder(String stop) { this.stop = stop; }
		public void begin(int op, String src, String dest, long length) {
			this.src = src;
			events.add(op + " " + src + " " + dest + " " + length);
		}
		public void end() { events.add("end"); }
		/**
		 * SftpProgressMonitor.count returning false cancels that transfer, so only the file named
		 * by stop is cut short.
		 */
		public boolean count(long count) { return !src.endsWith(stop); }
	}

	@Test
	void startMirrorsRemoteTreeAndPrintsCounts() throws Exception {
		String log = printed(() -> downer().start(remote.toString(), out.toString()));
		assertMirrored(out);
		// The log should report three files and one directory (sub).
		assertTrue(log.contains("完成,文件数量:3,目录数量:1"), log);
		// A folder deep inside the root whose path repeats the root keeps its place.
		Path root = base.resolve("again"), deep = Files.createDirectories(Path.of(root + "/x" + root));
		Files.writeString(root.resolve("x/c.txt"), "top");
		Files.writeString(deep.resolve("c.txt"), "deep");
		downer().start(root.toString(), out.toString());
		assertEquals("top", Files.readString(out.resolve("x/c.txt")));
		assertEquals("deep", Files.readString(Path.of(out + "/x" + root, "c.txt")));
	}

	@Test
	void startWritesEachFileToItsStreamAndSkipsNullStreams() {
		Map<String, ByteArrayOutputStream> got = new HashMap<>();
		Set<String> closed = new HashSet<>();
		// A null stream for a.txt means that file is skipped, and the downer closes each stream it
		// does get.
		downer().start(remote.toString(), out.toString(), dst -> dst.endsWith("a.txt") ? null
				: got.computeIfAbsent(dst, k -> new ByteArrayOutputStream() { public void close() { closed.add(k); } }));
		assertEquals(got.keySet(), closed);
		// Destination keys are out plus a slash-joined relative path.
		assertEquals(Set.of(out + "/sub/b.txt", out + "/sub/big.bin"), got.keySet());
		assertEquals("beta", got.get(out + "/sub/b.txt").toString(UTF_8));
		assertEquals(300_000, got.get(out + "/sub/big.bin").size());
		assertFalse(Files.exists(out.resolve("a.txt")));
	}

	@Test
	void monitorSeesEachTransferAndCanStopOne() throws Exception {
		Recorder monitor = new Recorder("big.bin");
		downer().start(remote.toString(), out.toString(), monitor);
		// "alpha" is 5 bytes, so a.txt's begin event ends in its length 5.
		assertTrue(monitor.events.contains(SftpProgressMonitor.GET + " " + remote + "/a.txt " + out + "/a.txt 5"), monitor.events.toString());
		// Three files give three begin events plus three ends, and they alternate, so indexes 1, 3
		// and 5 hold "end".
		assertEquals(6, monitor.events.size());
		for (int i = 1; i < 6; i += 2) assertEquals("end", monitor.events.get(i));
		assertEquals("beta", Files.readString(out.resolve("sub/b.txt")));
		// Recorder stops big.bin, so only part of its 300,000 bytes is written.
		assertTrue(Files.size(out.resolve("sub/big.bin")) < 300_000);
	}

	@Test
	void missingRootIsReportedAndNothingWritten() {
		Path dst = out.resolve("dst");
		String log = printed(() -> downer().start(remote + "/missing", dst.toString()));
		assertTrue(log.contains("No such file") && log.contains("文件数量:0"), log);
		// The destination root is not created when the remote root is missing.
		assertFalse(Files.exists(dst));
	}

	@Test
	void failedLoginIsThrownFromTheConstructor() {
		Exception e = assertThrows(IllegalStateException.class, () -> new SFtpDowner("localhost", server.getPort(), "demo", "wrong"));
		// A rejected password surfaces as an IllegalStateException whose cause is JSch's
		// exception.
		assertInstanceOf(JSchException.class, e.getCause());
	}

	@Test
	void streamAndMonitorFromConstructorAreUsedByStart() {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		// No file name ends with "none", so no transfer is cancelled.
		Recorder monitor = new Recorder("none");
		new SFtpDowner("localhost", server.getPort(), "demo", "demo",
				dst -> dst.endsWith("a.txt") ? a : new ByteArrayOutputStream(), monitor)
				.start(remote.toString(), out.toString());
		assertEquals("alpha", a.toString(UTF_8));
		assertEquals(6, monitor.events.size());
		assertEquals("end", monitor.events.get(5));
	}

	@Test
	void mainReadsItsSettingsFromSystemProperties() throws Exception {
		// The properties stay set for the rest of the JVM, because they are never cleared.
		System.setProperty("sftp.host", "localhost");
		System.setProperty("sftp.port", String.valueOf(server.getPort()));
		System.setProperty("sftp.user", "demo");
		System.setProperty("sftp.pass", "demo");
		System.setProperty("sftp.root", remote.toString());
		System.setProperty("sftp.dst", out.resolve("main").toString());
		SFtpDowner.main(new String[0]);
		assertMirrored(out.resolve("main"));
	}
}
