package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import app.j2me.jsr.Device;
import app.j2me.jsr.KartSetup;
import app.j2me.jsr.RaceCanvas;
import app.j2me.jsr.Stub;

// Multiplayer links on BlueCove's emulated stack: the air server runs in this JVM on a free loopback port,
// the host (BluetoothScanner) here, the joining game (BluetoothClient) in a child JVM (one stack per JVM).
public class BluetoothTest
{
	// Child JVM: joins, answers each host frame with its bytes 2 and 77 (the last of the 78),
	// exits 0 once the host closes the link, 1 if nothing happened in time.
	public static void main(String[] args) throws Exception
	{
		// The joiner's buffers mirror the host's: it sends 5 bytes and receives 78.
		byte[] out = new byte[5];
		byte[] in = new byte[78];
		BluetoothClient client = new BluetoothClient(out, in);
		if (!client.start())
			System.exit(2);
		for (int i = 0; i < 300 && client.getState() != 2; i++)
			Thread.sleep(100);
		for (int i = 0; i < 300 && client.getState() == 2; i++) {
			out[0] = 1;
			// Echoing byte 2 and the last byte lets the host check that both ends of its 78-byte
			// message arrived.
			out[2] = in[2];
			out[4] = in[77];
			client.send();
			Thread.sleep(100);
		}
		// Exit 0 needs the link dropped (state 0) and round 3 seen; exit 2 means the client could
		// not start.
		System.exit(client.getState() == 0 && in[2] == 3 ? 0 : 1);
	}

	@Test
	public void hostAndJoinerExchangeFramesUntilTheHostCloses() throws Exception
	{
		int port;
		// Binding port 0 picks a free port, which is then released for the emulator's registry.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		File props = File.createTempFile("emu", ".properties");
		props.deleteOnExit();
		try (FileWriter w = new FileWriter(props)) {
			w.write("deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n");
		}
		System.setProperty("bluecove.emulator.properties", props.getPath());
		System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
		System.setProperty("bluecove.stack", "emulator");
		// The server starts in this JVM before the child, so the child finds the registry on that
		// port.
		com.intel.bluetooth.emu.EmuServer.main(new String[] { "--port", String.valueOf(port) });
		Process joiner = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dbluecove.stack=emulator",
				"-Dbluecove.emu.rmiRegistryPort=" + port, "-cp", System.getProperty("java.class.path"), BluetoothTest.class.getName())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try {
			Thread.sleep(1500); // the joiner advertises first
			byte[][] out = new byte[7][];
			byte[][] in = new byte[7][];
			byte[] hostMessage = new byte[78];
			for (int i = 0; i < 7; i++) {
				// All seven slots share one message, so a single write reaches every link.
				out[i] = hostMessage;
				in[i] = new byte[5];
			}
			BluetoothScanner host = new BluetoothScanner(out, in);
			assertTrue(host.start());
			for (int i = 0; i < 200 && host.getState() != 2; i++)
				Thread.sleep(100);
			assertEquals(2, host.getState());
			assertEquals(1, host.getMatched());
			assertEquals(1, host.countActive());
			// Slot 1 has no link, so sending to it fails.
			assertFalse(host.sendTo(1));
			for (int round = 1; round <= 3; round++) {
				hostMessage[2] = (byte) round;
				hostMessage[77] = (byte) (100 + round);
				assertTrue(host.sendTo(0));
				for (int i = 0; i < 100 && in[0][2] != round; i++)
					Thread.sleep(50);
				assertEquals(1, in[0][0]);
				assertEquals(round, in[0][2]);
				assertEquals(100 + round, in[0][4]);
			}
			// send returns how many links the message reached.
			assertEquals(1, host.send());
			host.stop(); // the final quit: every link ends
			assertEquals(0, host.countActive());
			assertEquals(0, host.send());
			assertTrue(joiner.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, joiner.exitValue()); // the joiner saw the link end
		} finally {
			// Runs even when an assert fails, so a hung joiner does not outlive the test.
			joiner.destroy();
		}
	}

	private RaceCanvas game;

	private Object get(String name) throws Exception
	{
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	private void call(String name, Object... args) throws Exception
	{
		// Picks the first method with that name, whatever its parameters.
		for (Method m : RaceCanvas.class.getDeclaredMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				m.invoke(game, args);
				return;
			}
	}

	private int kart(int player) throws Exception
	{
		return ((KartSetup[]) get("players"))[player].kart;
	}

	// A booted game on its multiplayer menu (38), with no link.
	private void newGame() throws Exception
	{
		Device.setUp();
		game = new RaceCanvas(0, 0, new Stub());
		game.start();
		for (int i = 0; i < 400 && (Integer) get("state") < 6; i++) { // boot: loading, splash
			game.run();
			Thread.sleep(10);
		}
		call("setState", 38);
	}

	// Joining side: takes only a valid player number, then the host's kart picks; six failed replies in a row lose the link.
	@Test
	public void joinerTakesItsNumberAndLosesTheLinkAfterFailedSends() throws Exception
	{
		newGame();
		byte[] hostMessage = (byte[]) get("hostMessage");
		hostMessage[0] = 1;
		// Player number 8 is refused and the local player stays 0; 2 is taken.
		hostMessage[2] = 8;
		// With no link, every reply this handler sends fails and counts toward the six.
		call("handleHostMessage");
		assertEquals(0, get("localPlayer"));
		hostMessage[2] = 2;
		call("handleHostMessage");
		assertEquals(2, get("localPlayer"));
		assertEquals(2, ((byte[]) get("clientMessage"))[2]);
		assertEquals(43, get("state"));
		hostMessage[0] = 2;
		// Bytes 4 to 11 carry the kart picks of players 0 to 7, -1 for none.
		java.util.Arrays.fill(hostMessage, 4, 12, (byte) -1);
		hostMessage[4] = 3;
		hostMessage[6] = 5;
		call("handleHostMessage");
		assertEquals(3, kart(0));
		assertEquals(-1, kart(1));
		assertEquals(5, kart(2));
		call("handleHostMessage");
		call("handleHostMessage");
		assertEquals(43, get("state")); // five failed replies so far
		call("handleHostMessage");
		assertEquals(46, get("state"));
	}

	// Host side: a client's kart pick is refused while another player has that kart; six sends reaching nobody lose the link.
	@Test
	public void hostRefusesTakenKartsAndLosesTheLinkAfterFailedSends() throws Exception
	{
		newGame();
		Field count = RaceCanvas.class.getDeclaredField("remoteCount");
		count.setAccessible(true);
		// Makes the host treat one remote as connected without a link.
		count.setInt(game, 1);
		((KartSetup[]) get("players"))[0].kart = 4;
		byte[] fromClient = ((byte[][]) get("incomingMessages"))[0];
		byte[] hostMessage = (byte[]) get("hostMessage");
		fromClient[0] = 2;
		fromClient[4] = 4;
		// Player 0 already holds kart 4, so the pick is refused and byte 5 stays -1.
		call("handleClientMessages", 2);
		assertEquals(-1, kart(1));
		assertEquals(2, hostMessage[0]);
		assertEquals(4, hostMessage[4]);
		assertEquals(-1, hostMessage[5]);
		fromClient[4] = 6;
		// Together with the earlier call this makes five failed sends; the sixth, below, loses the
		// link.
		for (int i = 0; i < 4; i++)
			call("handleClientMessages", 2);
		assertEquals(6, kart(1));
		assertEquals(6, hostMessage[5]);
		assertEquals(38, get("state"));
		call("handleClientMessages", 2);
		assertEquals(46, get("state"));
	}
}
