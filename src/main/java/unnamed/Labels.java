/*
 * Keeps the game's texts in one static table keyed by integer id. load fills the table from a
 * stream, then copies fixed ids into the public label fields and builds the menu arrays from those
 * labels. Until load runs, every label and array is null. getText reads the table directly, so an
 * id with no line yields null. Calling load again adds to the same table, and later lines replace
 * earlier ones with the same id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The texts the screens show, read from /lang.dat: one "id=text" line a text, UTF-8, where '|'
 * stands for a line break.
 */
public final class Labels
{
	/** The texts by id */
	private static Hashtable texts = new Hashtable();

	/**
	 * Each label stays null when its id has no line in the file.
	 */
	public static String play, challenge, practice, highScores, sound, help, credits, exit;
	public static String ok, cancel, back, buy, yes, no, quit, resume, instructions;
	public static String mainMenuTitle, pauseTitle, confirmQuitTitle, exitPromptTitle, warningTitle;
	public static String errorTitle, lockedTitle, upsellTitle, selectLevelTitle, selectRangeTitle;
	public static String enterNameTitle, enterNameHint, firstTableHeader, buyOption, rentOption;
	public static String waitText, creditsText, instructionsText, overwriteWarning, lastLifeWarning;
	public static String licenseErrorText, storageErrorText, loadErrorText, saveFailedText;
	public static String lockedText, upsellText, loadingText, scoreText, livesText, levelText;
	public static String startLevelHint, levelWonTitle, levelWonText, lifeLostTitle, lifeLostText;
	public static String gameOverTitle, gameOverText;

	/**
	 * These arrays are built after the single labels are set, so each holds the values those
	 * labels had at that moment.
	 */
	public static String mainMenuItems[], trialMainMenuItems[], pauseItems[], confirmQuitItems[];
	public static String newOrContinueItems[], rangeItems[], levelItems[], helpTopics[], helpTexts[];
	public static String soundOnLabels[], soundOffLabels[];

	/**
	 * Reads the texts and sets the labels from them
	 */
	public static final void load(DataInputStream dis) throws IOException
	{
		// Bytes are gathered up to the end of the stream and decoded once, so a multi-byte UTF-8
		// character is never split.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int b = dis.read(); b != -1; b = dis.read())
		{
			bytes.write(b);
		}
		String all = new String(bytes.toByteArray(), "UTF-8");
		int start = 0;
		while (start < all.length())
		{
			int end = all.indexOf('\n', start);
			if (end < 0)
			{
				end = all.length();
			}
			// trim also drops the '\r' left by CRLF line ends, along with any spaces around the
			// line.
			String line = all.substring(start, end).trim();
			// Only the first '=' splits the line, so a text may contain '='. A blank line, a line
			// with no '=', or one starting with '=' is skipped.
			int equals = line.indexOf('=');
			if (equals > 0)
			{
				// The id must be a decimal integer, or Integer.valueOf throws a
				// NumberFormatException out of load. For example, "45=Well|done" stores
				// "Well\ndone" under 45.
				texts.put(Integer.valueOf(line.substring(0, equals)), line.substring(equals + 1).replace('|', '\n'));
			}
			// When the last line has no newline, end is all.length(), so start passes the end and
			// the loop stops.
			start = end + 1;
		}

		play = getText(1);
		challenge = getText(2);
		practice = getText(3);
		highScores = getText(4);
		sound = getText(5);
		help = getText(6);
		credits = getText(8);
		exit = getText(9);
		ok = getText(10);
		cancel = getText(11);
		back = getText(12);
		buy = getText(13);
		quit = getText(14);
		resume = getText(15);
		instructions = getText(16);
		mainMenuTitle = getText(17);
		pauseTitle = getText(18);
		confirmQuitTitle = getText(19);
		warningTitle = getText(20);
		errorTitle = getText(21);
		lockedTitle = getText(22);
		selectLevelTitle = getText(23);
		selectRangeTitle = getText(24);
		enterNameTitle = getText(25);
		enterNameHint = getText(26);
		firstTableHeader = getText(27);
		waitText = getText(28);
		creditsText = getText(29);
		instructionsText = getText(30);
		overwriteWarning = getText(31);
		lastLifeWarning = getText(32);
		licenseErrorText = getText(33);
		storageErrorText = getText(34);
		loadErrorText = getText(35);
		saveFailedText = getText(36);
		lockedText = getText(37);
		upsellText = getText(38);
		loadingText = getText(39);
		scoreText = getText(40);
		livesText = getText(41);
		levelText = getText(42);
		startLevelHint = getText(43);
		levelWonTitle = getText(44);
		levelWonText = getText(45);
		lifeLostTitle = getText(46);
		lifeLostText = getText(47);
		gameOverTitle = getText(48);
		gameOverText = getText(49);

		mainMenuItems = new String[] { play, challenge, practice, highScores, sound, help, credits, exit };
		// The trial opens on the one mode it leaves open
		trialMainMenuItems = new String[] { challenge, play, practice, highScores, sound, help, credits, exit };
		pauseItems = new String[] { resume, sound, instructions, quit };
		confirmQuitItems = new String[] { getText(94), getText(227) };
		newOrContinueItems = new String[] { getText(50), getText(51) };
		soundOnLabels = new String[] { getText(52) };
		soundOffLabels = new String[] { getText(53) };
		// For example, list(60, 13) takes ids 60 through 72, in order.
		rangeItems = list(60, 13);
		levelItems = list(80, 3);
		helpTopics = list(100, 4);
		helpTexts = list(110, 4);
	}

	/**
	 * @return the texts from id first on
	 */
	private static final String[] list(int first, int count)
	{
		String items[] = new String[count];
		for (int i = 0; i < count; i++)
		{
			items[i] = getText(first + i);
		}
		return items;
	}

	/**
	 * @return the text of that id, null when there is none
	 */
	public static final String getText(int id)
	{
		// The new Integer matches the keys made in load, because Integer compares by value.
		return (String) texts.get(new Integer(id));
	}
}
