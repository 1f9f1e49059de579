package com.ixvovio.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.AssetLoader;
import unnamed.DataStore;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.Labels;
import unnamed.LicenseCanvas;
import unnamed.MessageCanvas;
import unnamed.SoundPlayer;

/**
 *	The GameMIDletZUMA launches the GameCanvas Top level  
 */
public class GameMIDletZUMA extends MIDlet implements CommandListener {

	/** Container object */
	public static GameMIDletZUMA instance;
	/** MIDP Display */
	public static Display display;
	/** Loads the game assets */
	public static AssetLoader assetLoader;
	/** Contains the Main Game Loop */
	public GameCanvas gameCanvas;
	/** Set when the saved game is continued instead of a new one begun */
	public boolean continueGame;
	/** Indicates Each Screen i.e Menu etc */
	public int currentScreen = -4;
	/** Used to support back operations in the menu system */
	public int previousScreen;
	/** For Displaying Message Popups General */
	public String messageText;
	/** For Displaying Message Title General */
	public String messageHeader;
	/** hasSavedGame */
	private boolean hasSavedGame = false;
	/** Used to support sound assets */
	public static SoundPlayer soundPlayer;
	/** A small Dataset containing Options saved as preferences */
	public static DataStore dataStore;
	/** Saved permission based on the license */
	public static boolean musicEnabled = true;
	/** Not currently used */
	public int pendingValue = 0;
	/** Not currently used */
	public static boolean reservedFlag = false;
	/** Checked together with musicEnabled before the game modes are opened */
	public static boolean trialExpired = false;
	/** Name of the MIDlet from the JAD */
	public static String appName = null;
	/** Game URL from the JAD */
	public static String gameUrl = null;
	/** Portal URL opened from the exit prompt */
	public static String portalUrl = "";
	/** Set when application is running */
	public boolean running = true;
	/** Set to True while the application is paused */
	public boolean paused = false;
	/** Set when the game was paused while it was being played */
	public static boolean resumeFromPause = false;
	/** Stops the sound player on pause when set */
	public static boolean sessionStarted = false;
	/** Set once the sound player has been created */
	public static boolean sessionInitialized = false;
	/** Skips stopping the sound player on the next pause */
	public boolean suppressResume = false;
	/** Set when a pause arrived while the canvas was closing */
	public boolean pendingPause = false;
	/** Active Menu Canvas */
	public MessageCanvas menuScreen;
	/** Active GameState */
	public GameState gameState;
	/** Handles to user data, score and other persistent items */
	private final static String SAVE_PATH = "s.dat";
	/** Saved state of the sound system */
	public static boolean[] soundOn = new boolean[] { true };
	/** Backup of soundOn, restored by Cancel on the sound screen */
	public static boolean[] soundOnBackup = new boolean[soundOn.length];
	/** used for displaying a users choice as input by TextBox */
	private TextField nameField;
	/** For High Scores */
	private String[][] highScoreNames;
	/** For High Scores */
	private int[][] highScoreValues;
	/** Application id */
	public static int appId;
	/** Set from the ENABLE-CHEATS property */
	public static boolean cheatsEnabled = false;
	/** Soft key placement from the JAD */
	public static int skPlacement = 0;
	
	// upsell screen vars
	/** Version of the MIDlet */
	public static String gameVersion;
	/** Soft Key Variable */
	public Command exitCommand, buyCommand, okCommand, cancelCommand, backCommand;
	/** Directional Commands */
	public Command decreaseCommand, increaseCommand;
	/** Buy URL */
	public static String buyUrl = "";
	/** Device locale sent with the score */
	public static String locale;
	/** URL the score is posted to */
	public static String scoreUrl;
	/** Body of the score request */
	public static StringBuffer scoreBody;
	/** Query part of the score URL */
	public static String scoreQuery;
	/** Position of the query in the score URL */
	public static int queryIndex = -1;
	/** Score waiting to be posted */
	public static int pendingScore = -1;
	/** Set while the score is being posted */
	public static boolean scorePosting = false;
	/** Set when the buy command could not pause the game */
	public static boolean upsellShown = false; 
	/** Pending URL to open a page, Phone Specific */
	private String pendingUrl;
	
	/**
	 *	Loads all of the commands based on skPlacement
	 */
	public final void initCommands() {
		// Priorities swap with skPlacement. In MIDP a lower number means higher priority, which
		// decides the soft key each command takes.
		if (skPlacement == 0) {
			exitCommand = new Command(Labels.exit, Command.CANCEL, 2);
			buyCommand = new Command(Labels.buy, Command.EXIT, 1);
			okCommand = new Command(Labels.ok, Command.OK, 1);
			cancelCommand = new Command(Labels.cancel, Command.BACK, 2);
			backCommand = new Command(Labels.back, Command.BACK, 2);
		} else {
			exitCommand = new Command(Labels.exit, Command.CANCEL, 1);
			buyCommand = new Command(Labels.buy, Command.EXIT, 2);
			okCommand = new Command(Labels.ok, Command.OK, 2);
			cancelCommand = new Command(Labels.cancel, Command.BACK, 1);
			backCommand = new Command(Labels.back, Command.BACK, 1);
		}
		decreaseCommand = new Command("", Command.SCREEN, 1);
		increaseCommand = new Command("", Command.SCREEN, 2);
	}

	/**
	 *	the constructor of the main game midlet
	 */
	public GameMIDletZUMA() {
		// create a static method to this instance for use on things like canvases
		instance = this;
		// passes knowledge of the actual game object to the License canvas
		LicenseCanvas.setGame(this);

		readScoreUrl();

		sessionStarted = false;

		// the buy Url used in the upsell screen and the portal url used on the
		// exit prompt
		String temp;
		if ((temp = getAppProperty("Buy_URL")) != null) {
			buyUrl = temp.trim();
		    System.out.println("upsellBuyURL: " + buyUrl);
		}
		if ((temp = getAppProperty("Portal_URL")) != null)
			portalUrl = temp.trim();
	}

	/**
	 *	Opens the pending URL and exits when the platform asks for it
	 */
	private final void openPendingUrl() {
		try {
			if (platformRequest(pendingUrl))
				notifyDestroyed();
		} catch (Exception e) {
		}
	}

	/**
	 *	Creates the sound player once
	 */
	public static final void createSoundPlayer() {
		// Guarded so repeated calls keep the first SoundPlayer.
		if (!sessionInitialized) {
			sessionInitialized = true;
			soundPlayer = new SoundPlayer(instance, assetLoader);
		}
	}

	/**
	 *	Reads the license setting from save data
	 *	@return the setting read
	 */
	public final boolean loadMusicSetting() {
		try {
			// A missing record 5 leaves musicEnabled unchanged. A read error sets it to true.
			DataInputStream dis = GameState.openRecord("s.dat", 5);
			if (dis != null) {
				musicEnabled = dis.readBoolean();
				dis.close();
			}
		} catch (Exception e) {
			musicEnabled = true;
		}
		
		return musicEnabled;
	}

	/**
	 *	Creates the save data used to store persistent settings
	 */
	public final void createDataStore() {
		System.out.println("client");
		dataStore = new DataStore();
	}

	/**
	 *	Start app is called at startup and whenever the app is resumed from the stack
	 */
	public final void startApp() {
		System.out.println("1111");

		paused = false;

		System.out.println("asasa");
		// Called on initial GAME launch, create the canvas here
		if (display == null) {
			System.out.println("running startapp");
			initGame();
		} else if (gameCanvas != null && gameCanvas.mode == 1) {
			gameCanvas.resume();
		} else if (gameCanvas != null && gameCanvas.isGameActive() && currentScreen != 44
				&& currentScreen != 4 && currentScreen != 22) {
			navigateTo(25);
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
		}
		if (resumeFromPause) {
			resumeFromPause = false;
		}
	}

	/**
	 *  Opens a URL and exits the application
	 *	@param url a URL the phone should go to
	 */
	private final void openUrlAndExit(String url) {
		// platformRequest returns true when the MIDlet must exit before the request can be served.
		// The app exits in either case.
		try {
			if (platformRequest(url))
				notifyDestroyed();
		} catch (Throwable e) {
		}
		notifyDestroyed();
	}

	/**
	 *	Pauses the game canvas and saves the session state, only while it is running
	 */
	public final void pauseApp() {
		paused = true;

		// the keys are released while the app is paused
		if (gameState != null) {
			gameState.keyLeft = 0;
			gameState.keyRight = 0;
			gameState.keyFire = 0;
		}

		if (gameCanvas != null && !GameCanvas.pauseRequested) {
			// the canvas is still closing, the pause is handled once it has finished
			if (GameCanvas.closing) {
				pendingPause = true;
				return;
			}

			if (soundPlayer != null) {
				if (suppressResume)
					suppressResume = false;
				else
					if (sessionStarted)
						soundPlayer.stop(); // Stop the sound player whilst the app is stopped
			}

			// In mode 1 the method returns right after stopping the sound when a session has
			// started. Mode 2 also moves to the pause menu, saves the data store and flags
			// resumeFromPause.
			if (gameCanvas.mode == 1) // if currently tick
			{
				gameCanvas.pause();
				if (soundPlayer != null && sessionStarted) {
					soundPlayer.stop();
					return;
				}
			} else if (gameCanvas.mode == 2) // if currently game in motion
			{
				// shut down the gamecanvas
				gameCanvas.pause();
				navigateTo(25);
				dataStore.save();
				resumeFromPause = true;
			}
		}
	}

	public static final void showDisplayable(Displayable displayable) {
		Display display = Display.getDisplay(instance);

		display.setCurrent(displayable);
	}

	public final void initGame() {

		display = Display.getDisplay(this);

		// restore any persistent objects
		dataStore = new DataStore();
		try {
			DataInputStream dis = GameState.openRecord("s.dat", 5);
			if (dis != null) {
				musicEnabled = dis.readBoolean();
				dis.close();
			}
		} catch (Exception e) {
			musicEnabled = true;
			System.out.println("exception");
			e.printStackTrace();
		}

		// read the above jad values out
		readAppProperties();

		try {
			System.out.println("loading text");
			DataInputStream dis = new DataInputStream(getClass().getResourceAsStream("/lang.dat"));
			// The labels have to be loaded before the getText calls and before initCommands builds
			// the command labels. A load failure is ignored.
			Labels.load(dis);
			dis.close();
			System.out.println("done");
		} catch (Exception e) {
		}
		Labels.upsellTitle = Labels.getText(224);
		Labels.buyOption = Labels.getText(225);
		Labels.rentOption = Labels.getText(226);
		Labels.no = Labels.getText(94);
		Labels.yes = Labels.getText(227);
		Labels.exitPromptTitle = Labels.getText(7);

		initCommands();

		// ALLOCATE THE GAME CLASSES

		gameCanvas = new GameCanvas(this);
		assetLoader = new AssetLoader(this, gameCanvas);
		// 13 tables of 5 entries. They are allocated before ensureSaveData, which fills them with
		// defaults when the store is rebuilt.
		highScoreNames = new String[13][5];
		highScoreValues = new int[13][5];
		ensureSaveData();
		readHighScores();

		assetLoader.start();
		createDataStore();
		loadMusicSetting();
	}

	/**
	 *	Shuts down the Canvas
	 */
	public final void destroyApp(boolean unconditional) {
		// Order: stop the sound, close the store, release the canvas, then notify the platform.
		if (soundPlayer != null)
			soundPlayer.stop();
		dataStore.close();
		releaseResources();
		instance.notifyDestroyed();
		instance = null;
	}

	/**
	 *	Close down the APP
	 */
	public final void releaseResources() {
		if (gameCanvas != null) {
			gameCanvas.stop();
			gameCanvas = null;
		}

		display = null;
	}

	/**
	 *	Gets the Current Screen based on the menu Selection
	 *	@param label a menu item that was selected
	 *	@return an int representing the next screen
	 */
	private final int resolveLabelScreen(String label) {
		int next = -1;
		if (label.equals(Labels.play)) {
			// This evaluates to !musicEnabled && trialExpired. Play opens only when musicEnabled
			// is false and trialExpired is true. Every other combination leads to the locked
			// screen 198.
			if (!musicEnabled && (musicEnabled || trialExpired)) {
				continueGame = false;
				gameState.recordScores = true;
				gameState.freePlay = false;
				gameState.challenge = false;
				gameState.map.reset();
				gameState.scoreTable = 0;
				gameState.score = 0;
				hasSavedGame = loadGame(false);
				if (hasSavedGame) {
					next = 11;
				} else {
					gameState.startLevel = Math.min(gameState.highestLevel, 11);
					next = 14;
				}
			} else
				next = 198;
		} else if (label.equals(Labels.challenge)) {
			// Challenge is locked only when musicEnabled and trialExpired are both false.
			if (!musicEnabled && !trialExpired) {
				next = 198;
			} else {
				continueGame = false;
				gameState.recordScores = true;
				gameState.freePlay = true;
				gameState.map.reset();
				gameState.challenge = true;
				next = 15;
			}
		} else if (label.equals(Labels.practice)) {
			// Same test as Play: practice needs musicEnabled false and trialExpired true.
			if (!musicEnabled && (musicEnabled || trialExpired)) {
				continueGame = false;
				gameState.freePlay = true;
				gameState.recordScores = false;
				gameState.map.reset();
				gameState.challenge = false;
				next = 15;
			} else
				next = 198;
		} else if (label.equals(Labels.credits)) {
			// Credits
			next = 9;
		} else if (label.equals(Labels.highScores)) {
			gameState.viewedTable = gameState.scoreTable;
			next = 30;
		} else if (label.equals(Labels.help)) {
			next = 66;
		} else if (label.equals(Labels.sound)) {
			// Sound Screen
			next = 4;
		} else if (label.equals(Labels.exit)) {
			// exit prompt
			next = 27;
		}
		return next;
	}

	/**
	 *	Displays a menu screen with a successive screen
	 *	@param nextScreen the screen to show next
	 *	@param text what to set the build to display
	 */
	public final void showScreenWithText(int nextScreen, String text) {
		this.messageText = text;
		navigateTo(nextScreen);
	}

	/**
	 *	Displays a menu screen with a successive screen and header
	 *	@param nextScreen the screen to show next
	 *	@param text what to set the build to display
	 *  @param autoDismiss not used
	 *  @param header the title of the screen
	 */
	public final void showScreenWithTexts(int nextScreen, String text, boolean autoDismiss,
			String header) {
		this.messageText = text;
		this.messageHeader = header;
		navigateTo(nextScreen);
	}

	/**
	 *	Navigates the menu system
	 *	@param nextScreen the screen to go to next
	 */
	public final void navigateTo(int nextScreen) {
		boolean autoDisplay = true;
		Displayable disp = null;
		boolean allowExit = false, allowBuy = false, allowOK = false, allowCancel = true, allowBack = false;
		boolean leftAlign = true;
		String[] items = null;
		String title = null;
		String subtitle = null;
		boolean fullScreen = true;
		boolean processed = false;

		// previousScreen moves only on a real screen change. Many cases below overwrite it with a
		// fixed back target.
		if (nextScreen != currentScreen) {
			previousScreen = currentScreen;
		}

		// tick the menu first, before going forward
		menuScreen.tick();

		switch (nextScreen) {
		case -3: {
			subtitle = Labels.waitText;
			break;
		}
		// CONFIRM QUIT
		case 0: {
			items = Labels.confirmQuitItems;
			title = Labels.confirmQuitTitle;
			allowOK = true;
			fullScreen = currentScreen != 25;
			break;
		}
		// MAIN MENU
		case 1: {
			title = Labels.mainMenuTitle;
			if (!musicEnabled && (musicEnabled || trialExpired))
				items = Labels.mainMenuItems;
			else
				items = Labels.trialMainMenuItems;
			allowExit = true;
			allowOK = true;
			allowCancel = false;
			break;
		}
		// SOUND
		case 4: {
			// sound
			title = Labels.sound;
			// capture the current state

			if (currentScreen == 1 || currentScreen == 25) {

				for (int i = 0; i < soundOn.length; i++) {
					soundOnBackup[i] = soundOn[i];
				}
			}
			if (gameCanvas.isGameActive())
				fullScreen = false;
			
			autoDisplay = false;
			items = new String[soundOn.length];
			for (int i = 0; i < soundOn.length; i++) {
				items[i] = "< " + (soundOn[i] ? Labels.soundOnLabels[i] : Labels.soundOffLabels[i]) + " >";
			}
			allowOK = true;
			allowCancel = true;
			break;
		}
		// CREDITS
		case 9: {
			subtitle = Labels.creditsText;
			title = Labels.credits;
			previousScreen = 1;
			allowOK = true;
			allowCancel = false;
			break;
		}
		// SELECT NEW OR LOAD
		case 11: {
			items = Labels.newOrContinueItems;
			title = Labels.play;
			previousScreen = 1;
			allowOK = true;
			allowBuy = false;
			break;
		}
		case 12: {
			subtitle = Labels.overwriteWarning;
			title = Labels.warningTitle;
			previousScreen = 11;
			allowOK = true;
			allowBuy = false;
			break;
		}
		case 13: {
			subtitle = Labels.lastLifeWarning;
			title = Labels.warningTitle;
			previousScreen = 11;
			allowOK = true;
			allowBuy = false;
			break;
		}
		// SELECT START LEVEL
		case 14: {
			if (gameState.highestLevel > 1)
				title = Labels.selectLevelTitle;
			else
				title = Labels.play;
			subtitle = gameState.getStartLevelText();
			leftAlign = false;
			previousScreen = 1;
			allowOK = true;
			break;
		}
		// SELECT RANGE
		case 15: {
			title = Labels.selectRangeTitle;
			// Copies all but the last entry of rangeItems into 12 slots. Slots stay null when
			// there are fewer than 13 entries.
			String[] ranges = new String[12];
			for (int i = 0; i < Labels.rangeItems.length - 1; i++) {
				ranges[i] = Labels.rangeItems[i];
			}
			items = ranges;
			previousScreen = 1;
			allowOK = true;
			break;
		}
		// SELECT LEVEL IN RANGE
		case 16: {
			title = Labels.selectLevelTitle;
			items = Labels.levelItems;
			previousScreen = 15;
			allowOK = true;
			break;
		}
		// GET READY
		case 22: {
			title = Labels.instructions;
			subtitle = Labels.instructionsText;
			// Opened from the pause menu, the instructions are not full screen and are not
			// auto-displayed.
			if (previousScreen != 25) {
				allowOK = true;
				allowCancel = true;
				break;
			}
			fullScreen = false;
			autoDisplay = false;
			allowOK = true;
			allowCancel = false;
			break;
		}
		// GAME SCREEN
		case 24: {
			// Beginning of the game, show the gamecanvas
			if (!gameCanvas.isGameActive()) {
				gameState.setState(12);

				System.out.println("writing");

				// While musicEnabled is set, starting a game stores false in record 5, so the next
				// launch reads musicEnabled as false.
				if (musicEnabled) {
					try {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						DataOutputStream dos = new DataOutputStream(baos);

						dos.writeBoolean(false);

						byte[] settings = baos.toByteArray();

						dos.close();

						GameState.writeRecord(SAVE_PATH, 5, settings);
					} catch (Exception e) {
					}
				}
				showAndRemember(gameCanvas, nextScreen);
				autoDisplay = false;
				gameCanvas.mode = 2; // game in motion
				gameCanvas.startGame();
			} else {
				if (gameState.state == 2 && !gameState.transitioning)
					allowBuy = true;
				gameCanvas.resumeGame();
			}
			disp = gameCanvas;
			gameState.map.fadeAlpha = 255;
			allowCancel = false;
			break;
		}
		// GAME PAUSED
		case 25: {
			// Game Pause Display
			items = Labels.pauseItems;
			title = Labels.pauseTitle;
			previousScreen = 24;
			allowOK = true;
			// Shown automatically only when coming straight from the game screen.
			if (currentScreen != 24) {
				autoDisplay = false;
			}
			fullScreen = false;
			break;
		}
		// EXIT PROMPT
		case 27: {
			subtitle = "";
			items = new String[] { Labels.yes, Labels.no };
			title = Labels.exitPromptTitle;
			allowOK = true;
			allowExit = false;
			// Cancel is offered only from the main menu. Elsewhere the back target is -1.
			if (currentScreen == 1) {
				allowCancel = true;
				previousScreen = 1;
			} else {
				allowCancel = false;
				previousScreen = -1;
			}
			break;
		}
		// ENTER NAME
		case 29: {
			// Enter Name Form
			Form form = new Form(Labels.enterNameTitle);

			// Names are limited to 3 characters.
			nameField = new TextField("", playerName, 3,
					TextField.ANY);
			form.append(nameField);

			form.append(Labels.enterNameHint);
			form.addCommand(okCommand);
			form.setCommandListener(this);
			showDisplayable(form);
			processed = true;
			break;
		}
		// HIGH SCORES
		case 30: {
			// High scores menu item
			menuScreen.leftAligned = false;
			showHighScores(true);
			processed = true;
			break;
		}
		// ERROR
		case 34: {
			title = Labels.errorTitle;
			previousScreen = 1;
			subtitle = messageText;
			break;
		}
		// LOAD ERROR
		case 35: {
			subtitle = messageText;
			title = Labels.errorTitle;
			allowCancel = false;
			allowExit = true;
			break;
		}
		// GAME MESSAGE
		case 44: {
			subtitle = messageText;
			title = messageHeader;
			allowOK = true;
			allowCancel = false;
			// Back is offered only in state 11, and leads to the confirm screen 46.
			if (gameState.state == 11)
				allowBack = true;
			fullScreen = false;
			break;
		}
		// CONFIRM QUIT FROM A GAME MESSAGE
		case 46: {
			items = Labels.confirmQuitItems;
			title = Labels.confirmQuitTitle;
			allowOK = true;
			fullScreen = currentScreen != 44;
			gameState.setState(11);
			previousScreen = 44;
			break;
		}
		// HELP
		case 66: {
			title = Labels.help;
			items = Labels.helpTopics;
			previousScreen = 1;
			allowOK = true;
			allowCancel = true;
			break;
		}
		// HELP ITEM
		case 67: {
			title = messageHeader;
			subtitle = messageText;
			previousScreen = 66;
			allowOK = false;
			allowCancel = true;
			break;
		}
		// LOCKED
		case 198: {
			subtitle = Labels.lockedText;
			title = Labels.lockedTitle;
			previousScreen = 1;
			break;
		}
		// UPSELL
		case 199: {
			subtitle = Labels.upsellText;
			items = new String[] { Labels.buyOption, Labels.rentOption };
			title = Labels.upsellTitle;
			allowOK = true;
			allowExit = true;
			allowCancel = false;
			previousScreen = 27;
			break;
		}
		default:
			break;
		}

		if (!processed) {
			// With no list and no text the target is the game canvas. Its commands are set one by
			// one instead of going through the menu screen.
			if (items == null && subtitle == null) {
				if (disp != null) {
					if (allowOK)
						disp.addCommand(okCommand);
					else
						disp.removeCommand(okCommand);
					if (allowCancel)
						disp.addCommand(cancelCommand);
					else
						disp.removeCommand(cancelCommand);
					if (allowBack)
						disp.addCommand(backCommand);
					else
						disp.removeCommand(backCommand);
					if (allowBuy)
						disp.addCommand(buyCommand);
					else
						disp.removeCommand(buyCommand);
					if (allowExit)
						disp.addCommand(exitCommand);
					else
						disp.removeCommand(exitCommand);
				}
			} else {
				menuScreen.leftAligned = leftAlign;
				// Set Screen, set list and title
				if (items != null) {
					menuScreen.setItems(title, items, false);
				} else {
					menuScreen.setText(title, subtitle);
				}
				// Full-screen mode changes only on a new screen or in game state 11, so re-showing
				// the same screen keeps its mode.
				if (nextScreen != currentScreen
						|| gameState.state == 11)
					menuScreen.setFullScreen(fullScreen);

				// The left command is picked by priority: cancel, then back, then buy, then exit.
				// The right command is OK or nothing.
				menuScreen
						.setCommands(
								(allowCancel ? cancelCommand
										: (allowBack ? backCommand
												: (allowBuy ? buyCommand : (allowExit ? exitCommand : null)))),
										(allowOK ? okCommand : null));

				disp = menuScreen;
			}

			if (autoDisplay) {
				// Displays the next screen and remembers the active screen
				showAndRemember(disp, nextScreen);
			}

			disp.setCommandListener(this);
		}
		currentScreen = nextScreen;
	}

	/**
	 *	Displays a screen and remember what screen this is
	 *	@param disp the screen to display
	 *	@param screen the number of the screen
	 */
	private final void showAndRemember(Displayable disp, int screen) {
		currentScreen = screen;
		showDisplayable(disp);
		if (disp == menuScreen)
			menuScreen.serviceRepaints();

		if (gameState != null)
			gameState.needsRepaint = true;
	}

	/**
	 *	Triggers upon events and performs the relevant actions
	 *	@param c the Command to run
	 *	@param d the Displayable it was used in
	 */
	public final void commandAction(Command c, Displayable d) {
		// no commands are handled before the first screen is up
		if (currentScreen != -3 && currentScreen != -4) {
			try {
				boolean skipNavigation = false;
				int nextScreen = currentScreen;

				int selectedIndex = d instanceof List ? ((List) d).getSelectedIndex()
						: d instanceof MessageCanvas ? ((MessageCanvas) d).getSelectedLine() : -1;
				String selectedString = d instanceof List ? ((List) d).getString(selectedIndex)
						: d instanceof MessageCanvas ? ((MessageCanvas) d).getSelectedText() : null;

				// OK and list selection act on the current screen. The other commands are handled
				// further down, keyed on the command itself.
				if (c != okCommand && c != List.SELECT_COMMAND) {
					if (c == decreaseCommand) {
						switch (currentScreen) {
						case 4:
							toggleSoundOption(selectedIndex);
							break;
						case 14:
							if (gameState.startLevel > 0)
								gameState.startLevel--;
							break;
						case 30:
							if (gameState.viewedTable > 0)
								gameState.viewedTable--;
							break;
						default:
							skipNavigation = true;
							break;
						}
					} else if (c == increaseCommand) {
						switch (currentScreen) {
						case 4:
							toggleSoundOption(selectedIndex);
							break;
						case 14:
							// The start level is capped at the lower of highestLevel and 11.
							if (gameState.startLevel < Math.min(gameState.highestLevel, 11))
								gameState.startLevel++;
							break;
						case 30:
							// viewedTable stays within 0..12, the 13 tables of the high score
							// arrays.
							if (gameState.viewedTable < 12)
								gameState.viewedTable++;
							break;
						default:
							skipNavigation = true;
							break;
						}
					}
				} else {
					switch (currentScreen) {
					case 0:
						// Index 0 of the confirm list acts as cancel. Quitting from the main menu
						// or the upsell screen destroys the app. Quitting a game with musicEnabled
						// set clears it and goes to the upsell screen 199.
						if (0 == selectedIndex) {
							c = cancelCommand;
							break;
						}
						if (previousScreen == 1) {
							destroyApp(true);
							skipNavigation = true;
							break;
						}
						if (previousScreen == 199) {
							destroyApp(true);
							skipNavigation = true;
							break;
						}
						gameCanvas.stop();
						if (musicEnabled) {
							musicEnabled = false;
							nextScreen = 199;
							break;
						}
						nextScreen = 1;
						break;
					case 1:
						nextScreen = resolveLabelScreen(selectedString);
						break;
					case 4:
						if (c == List.SELECT_COMMAND) {
							toggleSoundOption(selectedIndex);
							break;
						}
						if (previousScreen == 25) {
							nextScreen = previousScreen;
							break;
						}
						nextScreen = 1;
						break;
					case 9:
						nextScreen = 1;
						break;
					case 11:
						// Index 0 continues the saved game. One life or fewer left shows the
						// last-life warning 13 first. Starting new over an existing save shows the
						// overwrite warning 12.
						if (selectedIndex == 0) {
							continueGame = true;
							loadGame(true);
							if (gameState.lives <= 1) {
								nextScreen = 13;
								break;
							}
							nextScreen = 22;
							break;
						}
						continueGame = false;
						if (hasSavedGame) {
							nextScreen = 12;
							break;
						}
						gameState.startLevel = Math.min(gameState.highestLevel, 11);
						nextScreen = 14;
						break;
					case 12:
						// Confirming the overwrite resets lives to 3 and saves before progress is
						// cleared.
						gameState.lives = 3;
						saveGame(false);
						gameState.resetProgress();
						gameState.startLevel = Math.min(gameState.highestLevel, 11);
						nextScreen = 14;
						break;
					case 13:
					case 14:
						nextScreen = 22;
						break;
					case 15:
						gameState.range = selectedIndex;
						nextScreen = 16;
						break;
					case 16:
						gameState.levelInRange = selectedIndex;
						// Table 0 belongs to the main game, so range r is recorded in table r + 1.
						// That gives 13 tables, 0 to 12.
						gameState.scoreTable = 1 + gameState.range;
						nextScreen = 22;
						break;
					case 22:
						if (previousScreen == 25) {
							nextScreen = previousScreen;
							break;
						}
						soundPlayer.stop();
						// startup the game screen
						nextScreen = 24;
						break;
					case 25:
						if (selectedString.equals(Labels.resume)) {
							c = cancelCommand;
							break;
						}
						if (selectedString.equals(Labels.sound)) {
							nextScreen = 4;
							break;
						}
						if (selectedString.equals(Labels.quit)) {
							nextScreen = 0;
							break;
						}
						if (selectedString.equals(Labels.instructions)) {
							nextScreen = 22;
						}
						break;
					case 26:
						soundPlayer.stop();
						skipNavigation = true;
						openPendingUrl();
						break;
					case 27:
						// "No" exits at once. "Yes" opens the portal URL and then exits.
						if (selectedString.equals(Labels.no)) {
							notifyDestroyed();
							break;
						}
						if (selectedString.equals(Labels.yes)) {
							openUrlAndExit(portalUrl);
						}
						break;
					case 29:
						if (insertScore(nameField.getString(),
								gameState.score, gameState.viewedTable)) {
							// Only table 0 is posted, and only when the new score is now the top
							// entry.
							if (gameState.viewedTable == 0) {
								int top[] = highScoreValues[0];
								System.out.println(top[0] + " --- "
										+ gameState.score);
								if ((top != null)
										&& top[0] == gameState.score) {
									pendingScore = gameState.score;

									// Runs on its own thread so the blocking HTTP request does not
									// hold the thread that delivers commands.
									Thread startPostingScore = new Thread() {
										public void run() {
											postScore();
										}
									};
									startPostingScore.start();
									System.out.println("done");
								}
							}
							nextScreen = 30;
							break;
						}
						showScreenWithText(34, Labels.saveFailedText);
						break;
					case 30:
						nextScreen = 1;
						break;
					case 44:
						// Only the game screen (24) or the pause menu (25) is navigated to from
						// here. Any other result leaves the display alone.
						if ((nextScreen = gameState.nextScreenAfterMessage(-1)) != 24 && nextScreen != 25) {
							skipNavigation = true;
						}
						break;
					case 46:
						if (selectedIndex == 0) {
							c = cancelCommand;
							break;
						}
						gameState.map.stop();
						gameCanvas.stop();
						nextScreen = 1;
						break;
					case 66:
						// showScreenWithTexts already navigates, so the method returns to skip a
						// second navigateTo.
						showScreenWithTexts(67,
								Labels.helpTexts[selectedIndex], true,
								Labels.helpTopics[selectedIndex]);
						return;
					case 199:
						if (selectedString.equals(Labels.buyOption)) {
							System.out.println("buying");
							openUrlAndExit(buyUrl);
							return;
						}
						if (selectedString.equals(Labels.rentOption)) {
							System.out.println("renting");
							LicenseCanvas.startWithMode(this, (byte) 6);
						}
						return;
					default:
						skipNavigation = true;
						break;
					}
				}
				// Cancel always returns to previousScreen. On the sound screen it also restores
				// the flags saved on entry and writes them back.
				if (c == cancelCommand) {
					nextScreen = previousScreen;
					switch (currentScreen) {
					case 4:
						// restore previous state
						for (int i = 0; i < soundOn.length; i++) {
							soundOn[i] = soundOnBackup[i];
						}
	
						soundPlayer.enabled = soundOn[0];
	
						writeSoundSettings();
						break;
					default:
						break;
					}
				} else if (c == buyCommand) {
					// Buy pauses the game only outside state 12, with no transition running and
					// busyCount at 0. Otherwise it just sets upsellShown and stays on the current
					// screen.
					if (gameState.state != 12
							&& !gameState.transitioning
							&& gameState.map.busyCount == 0) {
						soundPlayer.stop();
						gameCanvas.pause();
						gameState.map.fadeAlpha = 255;
						nextScreen = 25;
					} else {
						upsellShown = true;
						skipNavigation = true;
					}
				} else if (c == backCommand) {
					nextScreen = previousScreen;
					switch (currentScreen) {
					case 44:
						if (gameState.state == 11) {
							nextScreen = 46;
						}
						break;
					default:
						break;
					}
				} else if (c == exitCommand) {
					// On the load error screen this key exits. In-game screens go to the quit
					// confirmation 0. The main menu and the upsell screen go to the exit prompt
					// 27.
					if (currentScreen == 35) {
						skipNavigation = true;
						destroyApp(true);
					} else if (currentScreen != 199 && currentScreen != 1) {
						nextScreen = 0;
					} else {
						nextScreen = 27;
					}
				}

				if (!skipNavigation)
					navigateTo(nextScreen);
			} catch (Exception e) {
			}
		}
	}

	/**
	 *	Used to refresh the game screen
	 */
	public final void refreshGameScreen() {
		try {

			gameState.map.chain.clear();
			gameState.map.shooter.reset();
			gameState.map.challenge = gameState.challenge;
			if (gameState.freePlay) {
				gameState.map.selectRange(gameState.range);
				// Each range holds 7 levels, so levelInRange 2 gives offset 14.
				gameState.map.levelOffset = gameState.levelInRange * 7;
			} else if (!continueGame) {
				gameState.map.startLevel = gameState.startLevel;
				gameState.map.levelOffset = 0;
			}
			gameState.map.setup(true, false);
			if (!gameState.freePlay) {
				if (continueGame) {
					loadGame(true);
					gameState.map.setup(false, !gameState.continued);
					// A continued game spends a life and saves before the zero-lives check, so the
					// saved count is already reduced.
					gameState.lives--;
					saveGame(false);
					if (gameState.lives <= 0) {
						gameState.resetProgress();
					}
				} else {
					// A fresh game writes 3 lives and clears progress.
					gameState.lives = 3;
					saveGame(false);
					gameState.resetProgress();
				}
			}
			gameState.map.fadeAlpha = 255;
			gameCanvas.showGame(); // show the game screen, this resumes things
			gameCanvas.addCommand(buyCommand);
		} catch (Exception e) {
		}
	}

	/**
	 *	Shows high scores
	 *	@param paging whether or not this is because you want to view past scores
	 */
	private final void showHighScores(boolean paging) {
		String title = null;
		String content = "";

		String[] names = null;
		int[] values = null;

		if (paging) {
			title = Labels.highScores;
			names = highScoreNames[gameState.viewedTable];
			values = highScoreValues[gameState.viewedTable];
		}

		if (paging) {
			// Table 0 has its own header. Table n shows range n - 1. ">>" appears while a higher
			// table exists.
			if (gameState.viewedTable == 0) {
				content += Labels.firstTableHeader;
			} else {
				content += "<<"
						+ Labels.rangeItems[gameState.viewedTable - 1];
			}
			if (gameState.viewedTable < 12) {
				content += ">>";
			}
		}
		String s = content + "\n";
		s += "\n";
		for (int i = 0; i < 5; ++i) {
			s += "" + (i + 1) + ". " + names[i] + "\n";
			s += values[i];
			s += "\n----------\n";
		}
		content = s;
		menuScreen.setText(title, content);
		menuScreen.setFullScreen(true);
		menuScreen.setCommands(null, okCommand);

		// Shown directly only when coming from the game or the name entry. Otherwise the caller
		// displays it.
		if (previousScreen == 24
				|| previousScreen == 29)
			showDisplayable(menuScreen);
	}

	/**
	 *	Sets the sound on state, based on the selected setting
	 *	@param selected whether to toggle the setting first
	 */
	public final void setSoundOn(boolean selected) {
		// true flips the flag before it is applied. false only applies the current flag.
		if (selected)
			soundOn[0] = !soundOn[0];
		soundPlayer.enabled = soundOn[0];
	}

	/**
	 *	Checks App Data, creating it with default values when the header is missing
	 *	@return true if present and enough space is left
	 */
	private final boolean ensureSaveData() {
		boolean success = false;
		byte[] fileHeader;

		fileHeader = GameState.readRecord(SAVE_PATH, 1);
		if (fileHeader != null && fileHeader.length == 4 && fileHeader[0] == 1
				&& fileHeader[1] == 1
				&& fileHeader[2] == 1
				&& fileHeader[3] == 1) {

			success = true;
		} else {
			success = false;
			// A missing or wrong header means the data can't be relied on, so the whole store is
			// removed before the defaults are written.
			GameState.deleteStore(SAVE_PATH);

			// Set some default values
			for (int i = 0; i < 13; ++i) {
				for (int j = 0; j < 5; ++j) {
					highScoreNames[i][j] = new String("XXX");
					highScoreValues[i][j] = 0;
				}
			}

			playerName = "";

			success = writeHighScores();
			if (success) {
				success = writeSoundSettings();
				if (success) {
					// Record layout in s.dat: 1 is the four-byte header, 2 the high scores, 3 the
					// sound flags, 4 the saved game (80 zero bytes by default) and 5 the single
					// musicEnabled boolean.
					success = GameState.writeRecord(SAVE_PATH, 4, new byte[80]);
					if (success) {
						// header record (needs to be last!)
						fileHeader = new byte[] { 1, 1, 1, 1 };
						success = GameState.writeRecord(SAVE_PATH, 1, fileHeader);
					}
				}
			}
		}

		if (success) {
			// Even a valid store reports failure when less than 5 * 1024 = 5120 bytes remain.
			if (GameState.availableSize(SAVE_PATH) < 5 * 1024)
				success = false;
		}

		return success;
	}

	/**
	 *	Reads High Scores from DB
	 */
	private final void readHighScores() {
		try {
			DataInputStream dataInput;

			dataInput = GameState.openRecord(SAVE_PATH, 2);

			// Must read in exactly the order writeHighScores writes: 13 tables of 5 (UTF name,
			// int) pairs, then the player name. On any exception the entries already read stay and
			// the rest keep their previous values.
			for (int table = 0; table < 13; ++table) {
				for (int score = 0; score < 5; ++score) {
					highScoreNames[table][score] = new String(dataInput
							.readUTF());
					highScoreValues[table][score] = dataInput.readInt();
				}
			}

			playerName = dataInput.readUTF();

			dataInput.close();
		} catch (Exception e) {
		}
	}

	/**
	 *	Compare user score with local database
	 *	@param score the user score
	 *	@param table the table to compare it against
	 *	@return true if is higher
	 */
	public final boolean beatsLowestScore(int score, int table) {
		int values[] = highScoreValues[table];
		if (score > values[4]) {
			return true;
		}
		return false;
	}

	/**
	 *	Inserts a score into the high score list
	 *	@param initials your name
	 *	@param score your score
	 *	@param table the table to insert it into
	 *	@return returns if the save was correct
	 */
	private final boolean insertScore(String initials, int score, int table) {
		boolean success;

		String names[] = highScoreNames[table];
		int values[] = highScoreValues[table];

		// Find out where the new score should be inserted
		int where;
		// Scores are kept highest first. A score equal to an existing one goes below it because
		// the test is strict. Example: values {500,400,300,200,100} with score 350 gives where = 2
		// and the list {500,400,350,300,200}.
		for (where = 0; where < 5; ++where) {
			if (score > values[where]) {
				break;
			}
		}

		// Moves the potential lowest score along
		for (int i = 4; i > where; --i) {
			names[i] = names[i - 1];
			values[i] = values[i - 1];
		}

		playerName = initials;

		names[where] = initials;
		values[where] = score;

		success = writeHighScores();

		return success;
	}

	/** The name last entered for a high score */
	private String playerName;

	/**
	 *	Saves High Scores to File system
	 *	@return returns whether the save was successful
	 */
	private final boolean writeHighScores() {
		boolean success = false;

		ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOutput);
		try {
			for (int i = 0; i < 13; ++i) {
				for (int j = 0; j < 5; ++j) {
					dataOutput.writeUTF(highScoreNames[i][j]);
					dataOutput.writeInt(highScoreValues[i][j]);
				}
			}

			dataOutput.writeUTF(playerName);

			byte[] buffer = byteOutput.toByteArray();
			dataOutput.close();

			success = GameState.writeRecord(SAVE_PATH, 2, buffer);
		} catch (Exception e) {
		}

		return success;
	}

	/**
	 *	Saves sound configurations
	 *	@return true if save went ok
	 */
	public final boolean writeSoundSettings() {
		boolean success = false;
		try {
			ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
			DataOutputStream dataOutput = new DataOutputStream(byteOutput);
			for (int loop = 0; loop < soundOn.length; ++loop) {
				dataOutput.writeBoolean(soundOn[loop]);
			}

			byte[] buffer = byteOutput.toByteArray();
			dataOutput.close();

			success = GameState.writeRecord(SAVE_PATH, 3, buffer);
		} catch (Exception e) {
		}

		return success;
	}

	/**
	 *	reads sound settings from db
	 */
	private final void readSoundSettings() {
		try {
			DataInputStream dataInput;

			dataInput = GameState.openRecord(SAVE_PATH, 3);
			if (dataInput != null) {
				for (int i = 0; i < soundOn.length; ++i) {
					soundOn[i] = dataInput.readBoolean();
				}

				dataInput.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 *	Loads a game
	 *	@param continueGame whether the saved game is taken up to go on with it
	 */
	private final boolean loadGame(boolean continueGame) {
		return gameState.loadState(GameState.openRecord(SAVE_PATH, 4), continueGame);
	}

	/**
	 *	Saves a game
	 *	@param continueGame not used, the record holds the game in play either way
	 */
	public final boolean saveGame(boolean continueGame) {
		return GameState.writeRecord(SAVE_PATH, 4, gameState.saveState(false, continueGame));
	}

	/**
	 *	Toggles a sound option and saves the settings
	 *	@param band
	 */
	private final void toggleSoundOption(int band) {
		if (band < soundOn.length)
			soundOn[band] = !soundOn[band];
		// Band 0 is flipped above. setSoundOn(false) then applies the new state without flipping
		// it again. Turning it on plays sound 32.
		if (band == 0) {
			setSoundOn(false);
			if (soundOn[0]) {
				playSoundEffect(32);
			} else {			
				soundPlayer.stop();
			}
		}
		writeSoundSettings();
	}

	/**
	 *	Comes back from the Assetloader with the load result
	 *	@param result 0 when the assets are ready, else an error code
	 *	@param resourceCount
	 */
	public final void onLoadResult(int result, String resourceCount) {
		gameState = new GameState(this);
		menuScreen = new MessageCanvas(this);
		gameCanvas.init(gameState, this, menuScreen);
		if (result == 0) {
			assetLoader.setStage(1, 1);
			// Link the ingame state before showing the screen

			gameState.setCanvas(gameCanvas);
			readSoundSettings();

			createSoundPlayer();
			soundPlayer.enabled = soundOn[0];

			// wait until the application is no longer paused
			while (paused) {
				System.out.println("Dummy");
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
			}

			// A pause that arrived while the canvas was closing is replayed here. The loop then
			// waits until pendingPause becomes false.
			if (pendingPause) {
				GameCanvas.pauseRequested = true;
				gameCanvas.serviceRepaints();
			}

			while (pendingPause) {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}

			}

			gameCanvas.splash = assetLoader.getImage(1);

			// The splash image is shown, then a timer set for 3000 ms is scheduled.
			gameCanvas.schedule(1, 3000);
			return;
		}
		String message;
		switch (result) {
		case 1:
			message = Labels.licenseErrorText;
			break;
		// Codes 3 and 4 both show the storage error. Code 1 shows the license error. Any other
		// nonzero code shows the general load error.
		case 3:
			message = Labels.storageErrorText;
			break;
		case 4:
			message = Labels.storageErrorText;
			break;
		default:
			message = Labels.loadErrorText;
			break;
		}
		showScreenWithText(35, message);
	}

	/**
	 *	plays a sound
	 *	@param soundid the id used to identify the sound
	 */
	public static final void playSoundEffect(int soundid) {
		if (soundOn[0] && soundid >= 0 && soundPlayer != null)
			soundPlayer.play(soundid, 0);
	}

	/**
	 *	Reads application properties 
	 */
	public final void readAppProperties() {
		appId = 0xE4;
		String temp;
		if ((temp = getAppProperty("MIDlet-Version")) != null)
			temp = temp.trim();

		if (temp != null)
			gameVersion = temp;
		else
			gameVersion = "1.0.1";
		cheatsEnabled = false;

		if ((temp = getAppProperty("ENABLE-CHEATS")) != null
				&& temp.equals("true"))
			cheatsEnabled = true;

		if ((temp = getAppProperty("JAD_SK_PLACEMENT")) != null)
			skPlacement = Integer.parseInt(temp);
		appName = getAppProperty("MIDlet-Name");
		gameUrl = getAppProperty("H3GGAMEURL");
		System.out.println("app property: "+gameUrl);
	}

	/**
	 *	Restarts the game
	 */
	public final void restartGame() {
		running = false;
		assetLoader.setStage(1, 3);
		gameCanvas.splash = null;

		assetLoader.setStage(1, 2);
		gameCanvas.mode = 0;

		// With musicEnabled false the license screen starts instead of the main menu.
		if (!musicEnabled) {
			LicenseCanvas.start(this);
			return;
		}
		navigateTo(1);
	}

	/**
	 *	Comes back from AssetLoader with its state
	 */
	public final void onAssetLoaded(int state) {
		if (state == 3) {
			gameCanvas.reloading = true; // set the reloading mode
		}

		if (state == 1)
			navigateTo(1);
	}

	/**
	 *	Reads the score URL and splits off its query
	 */
	public final void readScoreUrl() {
		try {
			locale = System.getProperty("microedition.locale");
		    System.out.println("MLocale"+locale);
		    scoreUrl = this.getAppProperty("H3GGAMEURLPOSTSCORE");
		    System.out.println("URL: "+scoreUrl);
		    queryIndex = scoreUrl.indexOf("?");
		    System.out.println("Index is "+queryIndex);
		    if (queryIndex > -1)
		        {
			    scoreQuery = scoreUrl.substring(queryIndex+1);
		        System.out.println("Temp: "+scoreQuery);
		        scoreUrl = scoreUrl.substring(0,queryIndex);
		        System.out.println(scoreUrl);
		        }
    	} catch (Exception e) {
    	    }
	}

	/**
	 *	Posts the pending score to the score URL
	 */
	public static final void postScore() {
		System.out.println("Starting here");
		if (scoreUrl != null && pendingScore > -1) {
			// With scoreQuery "a=b" and pendingScore 1234, the body is "a=b&score=1234". A URL
			// without a query gives "&score=1234".
			scoreBody = new StringBuffer(scoreQuery != null ? scoreQuery : "");
			scoreBody.append("&score=" + pendingScore);

			byte[] data = scoreBody.toString().getBytes();

			// Cleared before the request is sent, so a failed post is not retried.
			pendingScore = -1;
			HttpConnection conn = null;
			OutputStream os = null;
			try {

				conn = (HttpConnection) Connector.open(scoreUrl,
						Connector.READ_WRITE, true);
				scorePosting = true;
				System.out.println("" + scorePosting );
				conn.setRequestMethod(HttpConnection.POST);
				conn.setRequestProperty("User-Agent",
						"Profile/MIDP-2.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Language", locale);
				conn.setRequestProperty("Accept", "application/xml");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Connection", "close");

				os = conn.openOutputStream();
				os.write(data);
				os.flush();

				conn.getResponseCode();
				os.close();

				conn.close();
				scorePosting = false;
			}

			catch (Exception ex) {
				scorePosting = false;
				try {
					if (os != null)
						os.close();
					if (conn != null)
						conn.close();
				} catch (Exception e) {
				}
			}
		}
	}
	
}
