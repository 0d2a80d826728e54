/*
 * Drives Main end to end, both as a desktop window and as an applet, checking dictionary loading,
 * on-screen key input, pattern search and front matching. Each UI test builds a fresh Main through
 * start(), and closeWindow disposes its window afterwards. Helpers act on the event thread, then
 * join the panel's search thread and flush the event queue, so assertions read results only after
 * the search and its display updates finish.
 */
package jp.eldanex.mojipita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The program's jobs, driven as a user drives them; needs a display (Xvfb).
 */
public class MainTest {
	/**
	 * Set only by start(); tests that build their own Main leave it null, so closeWindow skips
	 * them.
	 */
	Main main;

	@After
	public void closeWindow() throws Exception {
		// Guards against no Main, no panel, or a panel never placed in a window.
		if(main != null && main.mainPanel != null && SwingUtilities.getWindowAncestor(main.mainPanel) != null){
			SwingUtilities.getWindowAncestor(main.mainPanel).dispose();
		}
	}

	/** The lines of the shipped dictionary. */
	static List<String> shippedLines() throws Exception {
		List<String> lines = new ArrayList<String>();
		// Decoded as EUC-JP, the same charset the loadDic test uses for its input.
		BufferedReader in = new BufferedReader(new InputStreamReader(
			Main.class.getResourceAsStream("dic.txt"), "EUC-JP"));
		for(String line; (line = in.readLine()) != null;){
			lines.add(line);
		}
		in.close();
		return lines;
	}

	static void assertLoaded(Main m) throws Exception {
		List<String> lines = shippedLines();
		assertEquals(lines.size(), m.dic.size());
		for(int i = 0; i < lines.size(); i++){
			// Each dic entry is a String array, and joined with tabs it must equal the shipped
			// line in field order.
			assertEquals(lines.get(i), String.join("\t", (String[])m.dic.get(i)));
		}
	}

	Main.MojipitaPanel start() throws Exception {
		main = new Main();
		main.exec(new String[0]);
		// An empty task runs only after the events queued before it, so the window is built and
		// shown on return.
		SwingUtilities.invokeAndWait(() -> {});
		return main.mainPanel;
	}

	static void press(Main.MojipitaPanel panel, String key) throws Exception {
		for(JButton b : panel.buttons){
			if(key.equals(b.getActionCommand())){
				// invokeAndWait returns only after the click's listeners have run on the event
				// thread.
				SwingUtilities.invokeAndWait(b::doClick);
				return;
			}
		}
		fail("no key " + key);
	}

	/** Types a pattern into the field and waits for its search. */
	static void type(Main.MojipitaPanel panel, String pattern) throws Exception {
		SwingUtilities.invokeAndWait(() -> panel.tf.setText(pattern));
		// Joining waits for the search the text change started; the empty task after it lets
		// queued result updates land.
		panel.searchThread.join();
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test
	public void applicationStartLoadsEveryLineAndShowsThePanel() throws Exception {
		Main.MojipitaPanel panel = start();
		assertLoaded(main);
		assertTrue(panel.isShowing());
		assertEquals("initialized.", panel.statField.getText());
	}

	@Test
	public void keysInsertAtTheInsertionPointArrowRemovesTheLastAndCClears() throws Exception {
		Main.MojipitaPanel panel = start();
		press(panel, "か");
		press(panel, "き");
		press(panel, "？");
		assertEquals("かき？", panel.tf.getText());
		// "←" drops the last character; pressed on an empty field at 103 it leaves the field
		// empty.
		press(panel, "←");
		assertEquals("かき", panel.tf.getText());
		press(panel, "く");
		assertEquals("かきく", panel.tf.getText());
		press(panel, "Ｃ");
		assertEquals("", panel.tf.getText());
		press(panel, "←");
		press(panel, "ー");
		assertEquals("ー", panel.tf.getText());
	}

	@Test
	public void searchListsMatchingWordsWithCountsAndRefusesEmptyPatterns() throws Exception {
		Main.MojipitaPanel panel = start();
		type(panel, "きっ？");
		// Each hit is a tab-separated line followed by per-length counts; "きっ？" also matches つ
		// spellings such as きつて, giving 3 three-character words.
		assertEquals("きつて\tきって\t切手\nきつね\tきつね\t狐\nきつぷ\tきっぷ\t切符\n\n3文字:3件\n",
			panel.resultArea.getText());
		assertEquals("match: 3", panel.statField.getText());
		type(panel, "");
		assertEquals("match: failed", panel.resultArea.getText());
		assertEquals("match: failed", panel.statField.getText());
		// A pattern made only of wildcards fails just like an empty one.
		type(panel, "？？");
		assertEquals("match: failed", panel.statField.getText());
	}

	@Test
	public void frontMatchWidensThePatternToLongerWords() throws Exception {
		Main.MojipitaPanel panel = start();
		type(panel, "きっ？");
		// Toggling front match starts a new search, so the thread is joined again; hits grow to 5,
		// counted as 3 of length 3, 1 of 5 and 1 of 6.
		SwingUtilities.invokeAndWait(panel.chkFrontmatch::doClick);
		panel.searchThread.join();
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals("きつさてん\tきっさてん\t喫茶店\nきつて\tきって\t切手\nきつね\tきつね\t狐\n"
			+ "きつねうどん\tきつねうどん\t狐饂飩\nきつぷ\tきっぷ\t切符\n\n3文字:3件\n5文字:1件\n6文字:1件\n",
			panel.resultArea.getText());
		assertEquals("match: 5", panel.statField.getText());
	}

	@Test
	public void loadDicReplacesTheDictionaryAndSkipsShortLines() throws Exception {
		Main m = new Main();
		m.loadDic(new ByteArrayInputStream("ねこ ねこ 猫 名詞\n".getBytes("EUC-JP")));
		assertEquals(1, m.dic.size());
		// A second load replaces the previous entries instead of appending.
		m.loadDic(new ByteArrayInputStream("いぬ いぬ 犬 名詞\nやま やま 山 名詞\n".getBytes("EUC-JP")));
		assertEquals("いぬ", ((String[])m.dic.get(0))[0]);
		assertEquals(2, m.dic.size());
		// The blank line and the two-field line are skipped, leaving one entry.
		m.loadDic(new ByteArrayInputStream("いぬ いぬ 犬 名詞\n\nやま やま\n".getBytes("EUC-JP")));
		assertEquals(1, m.dic.size());
	}

	@Test
	public void appletInitLoadsDicJarFromTheDocumentBase() throws Exception {
		final URL base = new File("target").toURI().toURL();
		Main applet = new Main();
		applet.setStub(new AppletStub(){
			public boolean isActive(){ return true; }
			public URL getDocumentBase(){ return base; }
			public URL getCodeBase(){ return base; }
			public String getParameter(String name){ return null; }
			public AppletContext getAppletContext(){ return null; }
			public void appletResize(int width, int height){}
		});
		applet.init();
		assertLoaded(applet);
		// init places the panel directly in the applet's content pane.
		assertSame(applet.getContentPane(), applet.mainPanel.getParent());
	}
}
