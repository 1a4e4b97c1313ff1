/*
 * Drives a Tinyserver applet through its stub host against a MiniServer listening on the loopback
 * port, and checks what the device prints or answers. setUp writes a readings file, starts the
 * server thread, then runs init; tearDown stops the applet before closing the socket and joining
 * the thread. Buttons are reached through nameToComp and clicked, and device traffic is read back
 * from its printed list.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Each job through Tinyserver.init with the launcher's stub, against the device stand-in.
public class TinyserverTest {
	Path readings;
	MiniServer device;
	Thread serving;
	Tinyserver applet;

	@Before
	public void setUp() throws Exception {
		// 75 readings, 20.00 to 20.74: the ring's oldest sits in slot 15
		readings = Files.createTempFile("readings", ".txt");
		StringBuilder s = new StringBuilder();
		// Locale.ROOT keeps a dot as the decimal separator, so the device can parse each line;
		// j/100.0 yields 20.00 up to 20.74.
		for (int j = 0; j < 75; j++) s.append(String.format(Locale.ROOT, "%.2f%n", 20 + j / 100.0));
		Files.writeString(readings, s);
		device = new MiniServer(14001, readings);
		serving = new Thread(device::serve);
		serving.start();
		applet = new Tinyserver();
		applet.setStub(new AppletHost(new URL("http://127.0.0.1/")));
		applet.init();
		// Drops the commands that init sent, so each test sees only its own traffic.
		device.printed.clear();
	}

	@After
	public void tearDown() throws Exception {
		applet.stop();
		device.close();
		serving.join(5000);
		Files.deleteIfExists(readings);
	}

	void click(String name) {
		((AbstractButton) applet.nameToComp.get(name)).doClick();
	}

	@Test
	public void initLaysOutRowsAndFetchesGraph() {
		List<String> titles = new ArrayList<String>();
		for (Component c : applet.getContentPane().getComponents()) {
			// Only Panel children count as rows, and each row's title is its first component, a
			// Label.
			if (c instanceof Panel) titles.add(((Label) ((Panel) c).getComponent(0)).getText());
		}
		assertEquals(Arrays.asList("時刻", "メッセージ", "TV", "エアコン", "温度"), titles);
		// The graph follows the five rows, at index 5.
		assertSame(applet.tg1h, applet.getContentPane().getComponent(5));
		assertEquals(20.74, applet.tg1h.data[59], 1e-9);
	}

	@Test
	public void enterAndSendShowJapaneseMessage() {
		JTextField tf = (JTextField) applet.nameToComp.get("tf_mesg");
		tf.setText("温度は二十度");
		tf.postActionEvent();
		// Enter sends four commands, and the device echoes each with "> "; the message survives
		// the Shift_JIS round trip only because "mb sjis" precedes "ma".
		assertEquals(Arrays.asList("> ev on", "> mb sjis", "> ma 温度は二十度", "> mss", "monitor: 温度は二十度"),
				device.printed);
		device.printed.clear();
		tf.setText("こんにちは");
		click("mes_send");
		// Index 4 skips the four echoed commands sent by the button.
		assertEquals("monitor: こんにちは", device.printed.get(4));
	}

	@Test
	public void tvButtonsSendIrCodes() {
		for (String b : new String[] { "tv_onoff", "tv_1ch", "tv_4ch", "tv_6ch", "tv_8ch", "tv_fm" }) click(b);
		assertEquals(Arrays.asList("IR k 40 04 01 00 bc bd", "IR k 40 04 01 00 18 19", "IR k 40 04 01 00 c8 c9",
				"IR k 40 04 01 00 58 59", "IR k 40 04 01 00 a8 a9", "IR k 40 04 01 00 77 76"), irCodes());
	}

	@Test
	public void airConButtonsSendIrCodes() {
		click("ac_on");
		click("ac_off");
		assertEquals(Arrays.asList("IR c 14 86 bc 08 f7 ec 13 b6 ff 00 ff 00 b3 ff 00 ff 00",
				"IR c 14 86 bc 08 f7 e4 1b b6 ff 00 ff 00 b3 ff 00 ff 00"), irCodes());
	}

	List<String> irCodes() {
		List<String> ir = new ArrayList<String>();
		// The device prints each txir payload with an "IR " prefix.
		for (String s : device.printed) if (s.startsWith("IR ")) ir.add(s);
		return ir;
	}

	@Test
	public void setButtonSetsDeviceClock() throws Exception {
		applet.cmd("date 2001 2 3 4 5 6 6");
		assertTrue(applet.cmd("date").startsWith("2001/02/03 04:05"));
		click("time_set");
		Date device = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(applet.cmd("date").trim());
		// The button overwrote the 2001 clock; three seconds of slack covers the round trips.
		assertEquals(System.currentTimeMillis() / 1000.0, device.getTime() / 1000.0, 3);
	}

	@Test
	public void workerShowsTemperatureAndClockUntilStop() throws Exception {
		applet.start();
		waitFor("現在:20.74");
		assertTrue(applet.label_time1.getText().matches("ミニサーバの時刻:\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\s*"));
		// With no readings, temp returns no D line, which the label shows as xx.xx.
		Files.writeString(readings, "");
		waitFor("現在:xx.xx");
		applet.stop();
		applet.bgth.join(5000);
		assertFalse(applet.bgth.isAlive());
	}

	void waitFor(String temp) throws InterruptedException {
		// Polls every 100 ms for up to about five seconds, then asserts so a timeout reports the
		// last text.
		for (int i = 0; i < 50 && !applet.label_temp.getText().equals(temp); i++) Thread.sleep(100);
		assertEquals(temp, applet.label_temp.getText());
	}

	@Test
	public void graphFollowsRingAndClickFetchesAgain() throws Exception {
		TempGraph1h g = applet.tg1h;
		// With 75 readings, slot j%60 holds reading j for j from 15 to 74, and the device reports
		// 15 as the oldest slot, so unrolling from there gives data[k] = 20.15 + k/100.
		for (int k = 0; k < 60; k++) assertEquals(20.15 + k / 100.0, g.data[k], 1e-9);
		Files.writeString(readings, "25.00\n26.00\n", StandardOpenOption.APPEND);
		g.updateData(false);
		// updateData(false) leaves the data unchanged.
		assertEquals(20.74, g.data[59], 1e-9);
		g.dispatchEvent(new MouseEvent(g, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));
		// The click refetches: 77 readings move the oldest slot to 17, so data[0] is 20.17 and
		// data[59] is 26.00.
		assertEquals(26.00, g.data[59], 1e-9);
		assertEquals(20.17, g.data[0], 1e-9);
	}

	@Test
	public void cmdJoinsPayloadsAndIsEmptyWithoutDevice() throws Exception {
		// the device answers with one D line of about 300 bytes
		String[] values = applet.cmd("rtd H 0 60").trim().split("\\s+");
		assertEquals(60, values.length);
		// rtd returns slots in slot order, so slot 0 holds reading 60 (2060) and slot 14 holds
		// reading 74 (2074).
		assertEquals("2060", values[0]);
		assertEquals("2074", values[14]);
		device.close();
		serving.join(5000);
		// With the device closed, cmd returns an empty string.
		assertEquals("", applet.cmd("temp"));
	}
}
