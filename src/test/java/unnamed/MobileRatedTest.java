/*
 * Drives MobileRated through its menu commands as a user would, on one shared Stub midlet. The SMS
 * it sends is checked through the lines written to the file named by the sms.file property. The id
 * and e-mail kept in the kal_mr16 record store are checked across two instances. pick feeds list
 * selections, and awaitCurrent waits for the screen that each step leads to.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import app.j2me.jsr.Stub;

public class MobileRatedTest
{
	private static Stub midlet;
	private static File smsFile;

	@BeforeClass
	public static void setUp() throws Exception
	{
		app.j2me.jsr.Device.setUp();
		// sendSms reads this file before and after each send.
		smsFile = File.createTempFile("sms", ".txt");
		System.setProperty("sms.file", smsFile.getPath());
		midlet = new Stub();
	}

	/** Selects entry i of the list on screen, as the SELECT key does. */
	private static void pick(MobileRated mr, int i)
	{
		// A throwaway implicit list of eight entries lets any index from 0 to 7 be selected and
		// passed with SELECT_COMMAND.
		javax.microedition.lcdui.List list = new javax.microedition.lcdui.List("", Choice.IMPLICIT, "01234567".split(""), null);
		list.setSelectedIndex(i, true);
		mr.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
	}

	private static Displayable awaitCurrent(Predicate<Displayable> shown) throws InterruptedException
	{
		// Polls up to 100 times at 50 ms, about five seconds. If nothing matches, it returns
		// whatever is current.
		for (int i = 0; i < 100 && !shown.test(Display.getDisplay(midlet).getCurrent()); i++)
			Thread.sleep(50);
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Start menu -> Contarle a un amigo -> Enviar SMS -> number, Aceptar; answers the alert's text, then the lines the sms stand-in wrote. */
	private static List<String> sendSms(MobileRated mr, String number) throws Exception
	{
		// The line count before the send lets subList keep only the lines this send wrote.
		int before = Files.readAllLines(smsFile.toPath()).size();
		// Remembering the current screen keeps the wait from accepting an alert that is already
		// showing.
		Displayable old = Display.getDisplay(midlet).getCurrent();
		mr.show();
		pick(mr, 2);
		pick(mr, 0);
		mr.commandAction(MobileRated.CMD_OK, new TextBox("", number, 20, TextField.PHONENUMBER));
		Alert alert = (Alert) awaitCurrent(d -> d instanceof Alert && d != old);
		List<String> lines = Files.readAllLines(smsFile.toPath(), StandardCharsets.UTF_8);
		lines = lines.subList(before, lines.size());
		lines.add(0, alert.getString());
		return lines;
	}

	@Test
	public void smsTextReachesTheSmsConnectionOnlyWithANumber() throws Exception
	{
		MobileRated mr = new MobileRated(midlet);
		List<String> sent = sendSms(mr, "5551234");
		assertEquals("\u00a1SMS enviado!", sent.get(0));
		assertEquals(2, sent.size());
		// The kuid part varies between runs, so it is matched as digits, dashes, then digits.
		assertTrue(sent.get(1), sent.get(1).matches("sms://5551234\thttp://es\\.mobilerated\\.com/wapdir/Application/3073/"
				+ "\\?src=sms_friend&referrer_inst_id=50498&kuid=\\d+-+\\d+"));
		List<String> refused = sendSms(mr, "");
		assertTrue(refused.get(0), refused.get(0).startsWith("SMS no enviado."));
		// An empty number gives only the alert, with no line written.
		assertEquals(1, refused.size());
		assertTrue(sendSms(mr, "+345551234").get(1).startsWith("sms://+345551234\t"));
	}

	@Test
	public void recordStoreKeepsIdAndEmail() throws Exception
	{
		try
		{
			// Starts the first instance with no saved store; a store that is already missing is
			// fine.
			RecordStore.deleteRecordStore("kal_mr16");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		MobileRated first = new MobileRated(midlet);
		first.show();
		pick(first, 2);
		pick(first, 1);
		Form form = new Form("");
		form.append(new TextField("", "ana@ej.com", 50, TextField.EMAILADDR));
		form.append(new TextField("", "yo@ej.com", 50, TextField.EMAILADDR));
		first.commandAction(MobileRated.CMD_OK, form);
		List<String> firstSms = sendSms(first, "5551234");

		MobileRated second = new MobileRated(midlet);
		// A fresh instance on the same store sends the identical message, so the kuid it carries
		// was saved.
		assertEquals(firstSms, sendSms(second, "5551234"));
		pick(second, 2);
		pick(second, 1);
		Form shown = (Form) awaitCurrent(d -> d instanceof Form && ((Form) d).size() == 2);
		// The second e-mail field comes back filled with the saved address.
		assertEquals("yo@ej.com", ((TextField) shown.get(1)).getString());
	}
}
