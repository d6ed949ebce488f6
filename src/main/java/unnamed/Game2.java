/*
 * Drives a small-screen game as a state machine: one thread loops in run, updating and repainting
 * about every 50 ms, while key and command callbacks only record input and wake that loop. The
 * state byte picks which branch of updateState, handleInput and paint runs. The show helpers call
 * clearScreen, which parks the game in state 0, and set nextState. The next update copies
 * nextState into state, and the state's first update adds its commands and sets menuReady. Input
 * is ignored and a loading message is painted until menuReady is true, so resources must be loaded
 * before that flag flips.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import ng.games.tutenstein.Tutenstein;

/**
 * Runnable so the owner can run the update loop on its own thread; CommandListener so soft-key
 * commands reach commandAction.
 */
public final class Game2 implements Runnable, javax.microedition.lcdui.CommandListener {
	// application state
	private static int initStep;					// loading progress
	private final Tutenstein midlet;
	private final GameView canvas;							// rendering surface
	/**
	 * Created during loading and ticked only in state 11. It is also paused, resumed and released
	 * from the menu handlers.
	 */
	private Board scene;						// gameplay engine
	public AssetLoader resources;					// cached assets
	public SoundPlayer sound;					// music and SFX

	// UI
	private TextRenderer font;
	/**
	 * Written by the input thread through setPressedKey and cleared to 0 by handleInput once
	 * consumed. Zero means no pending key.
	 */
	private int pressedKey;						// last key pressed
	private int releasedKey;					// last key released
	/**
	 * Set by commandAction or by FIRE in handleInput. It is acted on and cleared at the end of
	 * handleInput, so at most one command is handled per frame.
	 */
	private javax.microedition.lcdui.Command pendingCommand;// command queued for handling
	private int frameTime;						// time elapsed since the previous frame (ms)
	private boolean initialized;				// true once the startup screens have been shown

	private int stateTime;				// time elapsed since the current game state started (ms)
	public byte state;						// current game state
	private byte nextState;						// next game state
	private javax.microedition.lcdui.Command selectCommand;				// command: Select
	private javax.microedition.lcdui.Command exitCommand; 
	private javax.microedition.lcdui.Command cancelCommand;
	private javax.microedition.lcdui.Command backCommand;
	private javax.microedition.lcdui.Command nextCommand;
	private javax.microedition.lcdui.Command menuCommand;
	private javax.microedition.lcdui.Command confirmCommand;
	private javax.microedition.lcdui.Command optionsCommand;
	/**
	 * The command that FIRE triggers in the current screen, letting the fire key act like the
	 * visible soft key.
	 */
	private javax.microedition.lcdui.Command activeCommand;


	/**
	 * Monitor the run loop waits on between frames. The input setters and commandAction notify it
	 * so input ends the wait early.
	 */
	private Object lock = new Object();

	// menu and UI
	private javax.microedition.lcdui.Image image;
	private int bgColor;						// screen clear color
	/**
	 * Horizontal frame index into the splash picture. paint shifts the image left by 25 pixels per
	 * step.
	 */
	private int scrollOffset;
	private javax.microedition.lcdui.Image panelImage;
	private javax.microedition.lcdui.Image cursorImage;
	private javax.microedition.lcdui.Image scrollImage;

	/**
	 * False while a state is being entered. handleInput returns at once and paint shows the
	 * loading text until the state's first update sets it.
	 */
	private boolean menuReady;					// menu initialized and ready for interaction
	private int optionCount;
	private int selectedIndex;
	private String[] options;

	/**
	 * Name-entry characters; a name is stored as indices into this array, with index 0 also used
	 * for characters not found here.
	 */
	private static final char[] alphabet = {
		'_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
		'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
	};
	/**
	 * Always five entries once showNameEntry runs; each is cycled with UP and DOWN.
	 */
	private int[] nameChars;					// character indices for the name input
	private int cursorPos;						// current character position in the name input

	// text rendering
	private byte scrollDir;						// scrolling direction: -1 = up, 0 = none, 1 = down
	/**
	 * Pixel offset of the text block, clamped in updateState and again by drawTextBlock when
	 * painted.
	 */
	private int scrollPos;
	private String[] lines;

	/**
	 * Only builds the canvas and shows it. Resources, commands, sound and scene are created later
	 * by run and loadStep, so nothing here may touch them.
	 */
	public Game2(final Tutenstein midlet) {
		this.midlet = midlet;
		final Display display = Display.getDisplay(midlet);
		// perform the basic initialization of the game
		canvas = new GameView(this);
		canvas.setCommandListener(this);

		// State 0 makes paint draw nothing until run starts the logo sequence.
		state = 0;
		initialized = false;

		// make the canvas visible
		display.setCurrent(canvas);
	}

	/**
	 * Called once as a loading step; separate from createCommands, which the options screen calls
	 * again.
	 */
	private void initCommands() {
		createCommands();
	}

	/**
	 * Labels come from resources, so this needs resources.advance to have run. After resources.reloadImages
	 * it rebuilds every command with the reloaded strings. activeCommand is cleared because the
	 * old objects no longer match.
	 */
	private void createCommands() {
		// create the commands
		selectCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 13), javax.microedition.lcdui.Command.OK, 1);
		nextCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 17), javax.microedition.lcdui.Command.OK, 1);
		confirmCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 19), javax.microedition.lcdui.Command.OK, 1);
		optionsCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 20), javax.microedition.lcdui.Command.OK, 1);
		backCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 16), javax.microedition.lcdui.Command.BACK, 2);
		menuCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 18), javax.microedition.lcdui.Command.BACK, 1);
		cancelCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 15), javax.microedition.lcdui.Command.BACK, 2);
		exitCommand = new javax.microedition.lcdui.Command(resources.getString((byte) 14), javax.microedition.lcdui.Command.EXIT, 2);
		activeCommand = null;
	}

	/**
	 * The initialized guard makes the logo and loading sequence run only on the first call. Every
	 * pass then updates only while the canvas is shown, repaints, and waits on the lock for what
	 * is left of a 50 ms frame.
	 */
	public final void run() {
		// time of the previous frame
		long lastFrameTime = System.currentTimeMillis();
		if(!initialized) {
			// create the resource loader
			resources = new AssetLoader();
			// show the startup screens
			{
				// menuReady is forced true so paint draws the logo images instead of the loading
				// message, which would need strings not loaded yet.
				initialized = true;

				// show the first logo screen
				menuReady = true;
				bgColor = 0xffffff;
				image = AssetLoader.loadPng("pr1");

				// show the logo
				state = 1;
				// repaint followed by serviceRepaints forces the logo to be drawn before the
				// thread sleeps for one second.
				canvas.repaint();
				canvas.serviceRepaints();

				try { Thread.sleep(1000); } catch(InterruptedException e) {}
				// show the second logo screen
				image = AssetLoader.loadPng("pr2");

				canvas.repaint();
				canvas.serviceRepaints();

				try { Thread.sleep(1000); } catch(InterruptedException e) {}

				// start loading resources
				bgColor = 0x000000;
				image = AssetLoader.loadPng("copy");
				stateTime = 0;
				lastFrameTime = System.currentTimeMillis();
				// The loading state is drawn by paint, and loadStep advances it one step per frame
				// from here on.
				state = 2;

				// show the loading screen
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}

		for(;;) {
			// stop once the application is exiting
			if(state == 3) {
				midlet.shutdown();	// destroy the application
				return;
			}

			// update the frame time
			final long time = System.currentTimeMillis();
			// Measured between loop starts, so it includes the previous wait. updateState adds it
			// to stateTime.
			frameTime = (int) (time - lastFrameTime);
			lastFrameTime = time;

			// update the game
			if(canvas.isShown()) {
				try {
					// An exception in one state's update is printed and the loop keeps running, so
					// the frame still repaints.
					updateState();
				}
				catch(final Exception e) {
					e.printStackTrace();
				}
				canvas.repaint();
				canvas.serviceRepaints();
			}
			// wait if necessary
			synchronized (lock) {
				try {
					// For example, a 20 ms frame waits up to 30 ms. A frame at or over 50 ms skips
					// the wait, and a notify from input cuts it short.
					int delay = 50 - (int) (System.currentTimeMillis() - time);
					if(delay > 0)
						lock.wait(delay);
				} catch (Exception ignored) {
				}
			}
			Thread.yield();
		}
	}

	/**
	 * Input is handled first so a key or command can change the state before this frame's state
	 * logic runs. Most branches return right after entering or changing state, so only one
	 * transition happens per frame.
	 */
	private void updateState() {
		// manage the input devices
		handleInput();

		// update the state time
		stateTime += frameTime;

		// update the current state
		switch(state) {
			case 0:		// switching states
				// Completes a transition requested by a show helper. The new state sees menuReady
				// false on its next update and sets itself up.
				state = nextState;
				nextState = 0;
				return;
			case 2:		// loading
				// Stays in loading until every step has run and the screen has been up for 3000 ms
				// of stateTime, whichever comes later.
				if(!loadStep())
					return;

				// keep the loading screen for at least 3 seconds
				if(stateTime < 3000)
					return;

				// show the title screen
				image = AssetLoader.loadPng("sp");
				sound.playMusic();
				state = 4;
				return;
			case 5: {	// main menu
				// add the required commands
				if(!menuReady) {
					// without a saved game the first option is skipped
					final int base = HighScores.hasSave() ? 0 : 1;
					// With a save, base 0 gives 6 options from strings 0–5. Without one, base 1
					// gives 5 options from strings 1–5, so indices shift and paint hides the first
					// panel row.
					optionCount = 5 - base + 1;
					options = new String[optionCount];
					for(byte i = 0; i < optionCount; ++i)
						options[i] = resources.getString((byte) (base + i));
					canvas.addCommand(selectCommand);
					canvas.addCommand(exitCommand);
					activeCommand = selectCommand;
					menuReady = true;
					return;
				}
			}
			break;
			case 6:		// text screens
			case 7:
			case 9:		// high scores
				if(!menuReady) {
					canvas.addCommand(cancelCommand);
					activeCommand = cancelCommand;
					menuReady = true;
					return;
				}

				// allow text scrolling
				if(stateTime >= 100) {
					stateTime = 0;
					if(scrollDir != 0) {
						// scroll up/down
						scrollPos += scrollDir * font.lineHeight;
						if(scrollPos < 0)
							scrollPos = 0;
						else {
							// This only clamps to the full text height; drawTextBlock later pulls
							// scrollPos back so the last page fills the view.
							final int topLimit = lines.length * font.lineHeight;
							if(scrollPos > topLimit)
								scrollPos = topLimit;
						}
						return;
					}
				}
				break;
			case 8:		// options
				// add the required commands
				if(!menuReady) {
					canvas.addCommand(optionsCommand);
					canvas.addCommand(cancelCommand);
					activeCommand = optionsCommand;
					menuReady = true;
					return;
				}
				break;
			case 10: {	// level splash
				// prepare the screen on first entering this state
				if(!menuReady) {
					// stop playing music
					sound.stopMusic();
					// Bank, image and caching calls follow the same sequence as the other screens:
					// select a bank, load images, then turn caching off.
					resources.load(32);
					image = resources.getImages((byte) 13)[0];
					resources.clear(false);
					scrollOffset = 0;

					// prepare the text to display
					lines = font.wrap(resources.getString((byte) 22), 90, 1);
					// Appends the episode and level to the first two wrapped lines, so the wrapped
					// text must have at least two lines.
					lines[0] = new StringBuffer().append(lines[0]).append(" ").append(HighScores.episode).toString();
					lines[1] = new StringBuffer().append(lines[1]).append(" ").append(HighScores.level).toString();

					// add the required commands
					canvas.addCommand(nextCommand);
					canvas.addCommand(cancelCommand);
					activeCommand = nextCommand;
					menuReady = true;
					return;
				}
				break;
			}
			case 11:	// running
				// The first update after entering state 11 starts the scene and adds the back
				// command; later updates tick the scene by frameTime.
				if(menuReady) {
					scene.tick(frameTime);
					return;
				}
				// setup the screen
				scene.start();
				canvas.addCommand(backCommand);
				menuReady = true;
				return;
			case 12: {	// in-game menu
				// add the required commands
				if(!menuReady) {
					canvas.addCommand(selectCommand);
					activeCommand = selectCommand;
					menuReady = true;
					return;
				}
			}
			break;
			case 13:	// level completed
				// Waits 3000 ms on the result screen, then advances. For example, episode 1 level
				// 5 becomes level 6, which rolls to episode 2 level 1.
				if(stateTime > 3000) {
					// advance to the next level
					++HighScores.level;
					if(HighScores.level > 5) {
						++HighScores.episode;
						HighScores.level = 1;
					}
					HighScores.saveGame();
					showIntro();
					return;
				}
				break;
			case 14:	// game completed
				if(stateTime > 3000) {
					// A qualifying score goes to name entry, which saves after the name is
					// confirmed; otherwise progress is saved here.
					if(HighScores.isHighScore()) {
						// the score qualifies for a high score entry
						showNameEntry();
						return;
					}
					HighScores.clearGame();

					// return to the game menu
					showMainMenu();
					return;
				}
				break;
			case 15:	// restart
				if(stateTime > 3000) {
					// restart the game from an intermediary level
					showIntro();
					return;
				}
				break;
			case 16:	// game over
				// The high scores are shown after the same 3000 ms pause unless the score earns a
				// name entry first.
				if(stateTime <= 3000)
					return;
				if(HighScores.isHighScore()) {
					// the score qualifies for a high score entry
					showNameEntry();
					return;
				}
				HighScores.clearGame();

				// show the high scores
				showHighScores();
				break;
		}
	}

	/**
	 * Performs one initialization step; returns true once all steps are done.
	 */
	private boolean loadStep() {
		// run the next step, if any are left
		if(initStep != 9) {
			// Each call raises initStep once, and the case is chosen from its value relative to
			// AssetLoader.loadStep. Values that match no case do nothing here but still count
			// toward 9. Order matters: commands and sound need resources.advance, and later states
			// need scene and font.
			switch(++initStep - AssetLoader.loadStep) {
				case 1:
					// initialize the game state
					HighScores.load();
					break;
				case 2:
					// load the gameplay resources
					resources.advance();
					break;
				case 3:
					// create the commands
					initCommands();
					break;
				case 4:
					// create the sound player
					sound = new SoundPlayer(resources);
					break;
				case 5:
					// create the scene
					scene = new Board(this);

					break;
				case 6:
					// create the font
					font = new TextRenderer();
					break;
			}
		}

		// initialization has finished
		if(initStep == 9)
			return true;

		// still loading resources
		return false;
	}

	/**
	 * Updates the state of the input devices.
	 */
	private void handleInput() {
		// ignore input while transitioning between states
		if(!menuReady)
			return;

		// get the key/command pressed, if any
		if(pressedKey != 0) {
			// get the game action for this key
			final int keyAction = canvas.getGameAction(pressedKey);

			// handle the input depending on the current state
			switch(state) {
				// On the title screen any key shows the main menu.
				case 4:		// any key opens the main menu
					showMainMenu();
					break;
				case 12:
				case 5:
				case 8:
					// navigate the menu
					if(keyAction == Canvas.UP) {
						// select the appropriate option
						selectedIndex = selectedIndex == 0 ? optionCount - 1 : selectedIndex - 1;
					} else if(keyAction == Canvas.DOWN) {
						// select the appropriate option
						selectedIndex = selectedIndex == optionCount - 1 ? 0 : selectedIndex + 1;
					} else if(keyAction == Canvas.FIRE)
						pendingCommand = activeCommand;
					break;
				case 10:
					if(keyAction == Canvas.FIRE)
						pendingCommand = activeCommand;
					break;
				case 11:
					// pass the key to the game
					scene.steerPlayer(keyAction);
					break;
				case 6:
				case 7:
				case 9:
					// allow text scrolling
					if(keyAction == Canvas.UP)
						scrollDir = -1;
					else if(keyAction == Canvas.DOWN)
						scrollDir = 1;
					break;
				case 17:
					// update the selected letter
					if(keyAction == Canvas.UP)
						nameChars[cursorPos] = nameChars[cursorPos] == alphabet.length - 1 ? 0 : nameChars[cursorPos] + 1;
					else if(keyAction == Canvas.DOWN)
						nameChars[cursorPos] = nameChars[cursorPos] == 0 ? alphabet.length - 1 : nameChars[cursorPos] - 1;
					// navigate the letters
					if(keyAction == Canvas.LEFT)
						cursorPos = cursorPos == 0 ? nameChars.length - 1 : cursorPos - 1;
					else if(keyAction == Canvas.RIGHT)
						cursorPos = cursorPos == nameChars.length - 1 ? 0 : cursorPos + 1;
					else if(keyAction == Canvas.FIRE)
						pendingCommand = activeCommand;
					break;
			}

			// reset the key/command
			pressedKey = 0;
		}

		// handle the released key, if any
		if(releasedKey != 0) {
			// get the game action for this key
			final int keyAction = canvas.getGameAction(releasedKey);

			// handle the input depending on the current state
			switch(state) {
				case 6:
				case 7:
				case 9:
					// stop scrolling
					scrollDir = 0;
					break;
				case 11:
					// pass the key to the game
					scene.stopPlayer(keyAction);
					break;
				default:
					// other states do not handle key released events
					break;
			}


			// reset the key/command
			releasedKey = 0;
		}

		// handle the pending command, if any
		if(pendingCommand != null) {
			// Commands are compared by identity against the objects built by createCommands.
			if(pendingCommand == exitCommand)
				release();
			else if(pendingCommand == selectCommand) {
				// selectCommand serves both menus; the state picks which handler reads the chosen
				// option text.
				if(state == 5)
					handleMainMenu(options[selectedIndex]);
				else if(state == 12)
					handlePauseMenu(options[selectedIndex]);
			} else if(pendingCommand == menuCommand || pendingCommand == cancelCommand)
				showMainMenu();
			else if(pendingCommand == nextCommand) {
				// The splash screen's next command starts play: state 11 is entered through state
				// 0, so its setup branch calls scene.start.
				clearScreen();
				nextState = 11;
			} else if(pendingCommand == confirmCommand) {
				// read the player name
				final StringBuffer name = new StringBuffer();
				// Builds the name from five alphabet indices, so a confirmed name is always five
				// characters and may contain '_'.
				for(int i = 0; i < nameChars.length; ++i)
					name.append(alphabet[nameChars[i]]);

				// store the player name
				HighScores.playerName = name.toString();
				HighScores.addScore();

				// clear the finished game and save
				HighScores.clearGame();

				// show the high scores
				showHighScores();
			} else if(pendingCommand == this.optionsCommand) {
				// Options are matched by their text rather than their index, so the string ids
				// must match those used in showOptions.
				final String option = options[selectedIndex];
				if(option.equals(resources.getString((byte) 6))) {
					// cycle through the six languages and rebuild the screen
					++HighScores.language;
					// The language cycles through 0–5, and the options screen shows it as a
					// 15-pixel-wide frame of panelImage. Changing it reloads resources and
					// rebuilds the commands and the screen before saving.
					if(HighScores.language == 6)
						HighScores.language = 0;
					clearScreen();
					resources.reloadImages();
					createCommands();
					showOptions();
					HighScores.save();
				} else if(option.equals(resources.getString((byte) 8))) {
					HighScores.soundOn = !HighScores.soundOn;
					HighScores.save();
				} else if(option.equals(resources.getString((byte) 7))) {
					HighScores.musicOn = !HighScores.musicOn;
					if(HighScores.musicOn)
						sound.playMusic();
					else
						sound.stopMusic();
					HighScores.save();
				}
			} else if(pendingCommand == backCommand)
			{
				// The back command only pauses into the in-game menu while the game is running.
				if(state == 11)
					showPauseMenu();
			}

			// reset the pendingCommand event
			pendingCommand = null;
		}
	}

	/**
	 * Handles a main menu event.
	 */
	private void handleMainMenu(final String option) {
		// handle the menu option
		if(option.equals(resources.getString((byte) 0))) {
			// start the first level of the game
			HighScores.load();
			// Options 0 and 1 both start a new game at the intro; option 1 saves the current
			// progress first.
			showIntro();
		} else if(option.equals(resources.getString((byte) 1))) {
			// drop the saved game before starting a new one
			HighScores.clearGame();

			// create a new player
			HighScores.load();
			showIntro();
		}
		else if(option.equals(resources.getString((byte) 2))) {
			// show the high scores
			showHighScores();
		} else if(option.equals(resources.getString((byte) 3)))
			showOptions();
		else if (option.equals(resources.getString((byte) 4))) {
			clearScreen();
			// Options 4 and 5 share the scrolling text screen layout and differ only in the text
			// string and in target state 6 or 7.
			lines = font.wrap(resources.getString((byte) 29), 75, 9);
			// load the resources
			resources.load(16);
			image = resources.getImages((byte) 9)[0];
			scrollImage = resources.getImages((byte) 10)[0];
			resources.clear(false);
			stateTime = 0;
			nextState = 6;
		} else if (option.equals(resources.getString((byte) 5))) {
			clearScreen();
			lines = font.wrap(resources.getString((byte) 28), 75, 9);
			// load the resources
			resources.load(16);
			image = resources.getImages((byte) 9)[0];
			scrollImage = resources.getImages((byte) 10)[0];
			resources.clear(false);
			stateTime = 0;
			nextState = 7;
		}
	}

	/**
	 * Displays the high-score table.
	 */
	private void showHighScores() {
		// clear the screen
		clearScreen();

		// reset the state time
		stateTime = 0;

		// create the score list
		lines = HighScores.getNames();

		// format the text
		font.setStyle(9);

		// load the resources
		resources.load(16);
		// Loaded after clearScreen has dropped the previous images. The text screens need both the
		// backdrop and the scrollbar strip.
		image = resources.getImages((byte) 9)[0];
		scrollImage = resources.getImages((byte) 10)[0];
		resources.clear(false);

		// show the high scores
		nextState = 9;
	}

	/**
	 * Displays the game settings.
	 */
	private void showOptions() {
		// clear the screen
		clearScreen();

		// build the list of options
		optionCount = 3;
		// Order matches paint, which draws option 0 with the language frame and options 1 and 2
		// with on/off switches.
		options = new String[optionCount];
		options[0] = resources.getString((byte) 6);
		options[1] = resources.getString((byte) 8);
		options[2] = resources.getString((byte) 7);

		// load the resources
		resources.load(24);
		image = resources.getImages((byte) 9)[0];
		panelImage = resources.getImages((byte) 12)[0];
		resources.clear(false);

		// reset the state time
		stateTime = 0;

		// show the options
		nextState = 8;
	}

	/**
	 * Handles an in-game menu event.
	 */
	private void handlePauseMenu(final String option) {
		// handle the menu option
		if(option.equals(resources.getString((byte) 9))) {
			// resume the game
			clearScreen();
			// Resuming sets state 11 and menuReady directly, skipping state 0, so the running
			// branch ticks at once and scene.start is not called again.
			scene.resume();
			canvas.addCommand(backCommand);
			menuReady = true;
			state = 11;
		} else if(option.equals(resources.getString((byte) 10)))
			showIntro();
		else if(option.equals(resources.getString((byte) 11)))
			showMainMenu();
		else if(option.equals(resources.getString((byte) 12)))
			release();	// exit the application
	}

	/**
	 * Displays the name entry screen.
	 */
	private void showNameEntry() {
		// clear the screen
		clearScreen();

		// prepare the texts
		lines = font.wrap(resources.getString((byte) 27), 78, 1);

		// create an array with the initial name's characters
		nameChars = new int[5];
		// Starts from the stored player name, padded with '_' up to five characters. Longer names
		// are cut to five, and unknown characters become '_'.
		cursorPos = 0;
		final String name = HighScores.playerName;
		for(int i = 0; i < nameChars.length; ++i)
			nameChars[i] = i < name.length() ? charToIndex(name.charAt(i) ) : 0;

		// load the menu image
		resources.load(16);
		image = resources.getImages((byte) 9)[0];
		resources.clear(false);

		// add the required commands
		canvas.addCommand(confirmCommand);
		activeCommand = confirmCommand;
		menuReady = true;
		// Entered directly with menuReady true, unlike other screens, so its confirm command is
		// already registered when input resumes.
		state = 17;
	}

	/**
	 * Returns the index of the specified character in the alphabet.
	 */
	private static int charToIndex(final char v) {
		// Linear search over 27 entries; falls back to index 0 when the character is missing.
		for(int i = 0; i < alphabet.length; ++i)
			if(alphabet[i] == v)
				return i;
		return 0;
	}

	/**
	 * Pauses the game and displays the in-game menu.
	 */
	private void showPauseMenu() {
		// clear the screen
		clearScreen();

		// The scene is paused before the menu images replace the game images; the resume option
		// undoes this.
		scene.pause();

		// load the resources
		resources.load(4);
		image = resources.getImages((byte) 6)[0];
		panelImage = resources.getImages((byte) 8)[0];
		cursorImage = resources.getImages((byte) 11)[0];
		scrollImage = resources.getImages((byte) 10)[0];
		resources.clear(false);

		// build the list of options
		options = new String[optionCount = 4];
		options[0] = resources.getString((byte) 9);
		options[1] = resources.getString((byte) 10);
		options[2] = resources.getString((byte) 11);
		options[3] = resources.getString((byte) 12);

		// show the options
		nextState = 12;
	}

	/**
	 * Exits the game.
	 */
	private void release() {
		// Set first, so a repaint that the command removal brings paints no released image.
		state = 3;

		// release the resources
		lines = null;
		scrollPos = 0;
		scrollDir = 0;
		bgColor = 0;
		image = null;
		panelImage = cursorImage = scrollImage = null;

		// unregister the commands
		removeCommands();
		selectCommand = nextCommand = confirmCommand = optionsCommand = null;
		backCommand = menuCommand = cancelCommand = exitCommand = null;
		activeCommand = null;

		stateTime = 0;

		scene.release();
		resources.reset();
		sound.release();

		scene = null;
		resources = null;
		sound = null;
		font = null;
	}

	/**
	 * Shows the main menu.
	 */
	private void showMainMenu() {
		// clear the screen
		clearScreen();

		// load the resources
		resources.load(1);
		// Also used by cancel and menu commands from other screens, so it restarts the menu music
		// on every return.
		image = resources.getImages((byte) 6)[0];
		panelImage = resources.getImages((byte) 7)[0];
		cursorImage = resources.getImages((byte) 11)[0];
		scrollImage = resources.getImages((byte) 10)[0];
		resources.clear(false);

		// play the menu music
		sound.playMusic();

		// show the main menu
		nextState = 5;
	}

	/**
	 * Handles the menu command action.
	 */
	public final void commandAction(final javax.microedition.lcdui.Command command, final javax.microedition.lcdui.Displayable s) {
		// defer processing the input to the game update thread
		pendingCommand = command;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Renders the game on the screen.
	 */
	public final void paint(final Graphics g) {
		// ignore rendering while transitioning between states
		if(!menuReady) {
			// show a loading message, except while no state is set or the game is running
			if(state == 0 || state == 11)
				return;
			
			// The loading message uses a string from resources, so this path needs resources
			// loaded. States 0 and 11 return early with no drawing.
			bgColor = 0;
			clearBackground(g);
			g.setColor(0xF6E62A);
			g.drawString(resources.getString((byte) 21), 64, 64, Graphics.HCENTER | Graphics.TOP);
			return;
		}

		// The running scene draws its own full frame, so the clear is skipped to avoid extra work
		// and flicker.
		if(state != 11)
		{
			// clear the screen
			clearBackground(g);
		}

		// render the scene depending on the current state
		switch(state) {
			case 1:			// logo splash
				g.drawImage(image, canvas.getWidth() / 2, canvas.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case 2: {		// loading screen
				g.drawImage(image, 22, 36, Graphics.TOP | Graphics.LEFT);
				// draw the progress bar
				final int progress = 84 * initStep / 9;
				g.setColor(0xD0ECFF);
				g.fillRect(22, 97, progress, 5);
				g.drawRect(22 + progress, 97, 84 - progress, 5);
				break;
			}
			case 4:			// title screen
				g.drawImage(image, canvas.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
				break;
			case 5: {		// main menu
				// draw the menu header
				g.drawImage(image, canvas.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);
				// draw the menu options, skipping the first one without a saved game
				final int offset = HighScores.hasSave() ? 0 : 15;
				g.setClip(22, 17, 79, 90 - offset);
				g.drawImage(panelImage, 22, 17 - offset, Graphics.TOP | Graphics.LEFT);
				// draw the cursors
				g.setClip(11, 20 + selectedIndex * 15, 11, 8);
				g.drawImage(cursorImage, 11, 20 + selectedIndex * 15, Graphics.TOP | Graphics.LEFT);
				g.setClip(101, 20 + selectedIndex * 15, 11, 8);
				g.drawImage(cursorImage, 90, 20 + selectedIndex * 15, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 6:
			case 7:
			case 9:
				// draw the background
				g.drawImage(image, 14, 3, Graphics.TOP | Graphics.LEFT);
				// draw the text
				scrollPos = drawTextBlock(lines, 22, 24, 75, 80, 1, g, scrollPos, (lines.length * font.lineHeight));
				// draw the scrollbar
				drawScrollbar(97, 21, 87, lines.length * font.lineHeight > 80 ? 100 * scrollPos / (lines.length * font.lineHeight - 80) : 0, g);
				break;
			case 10:		// level splash
			case 13:
			case 14:
			case 15:
			case 16: {
				// draw the picture frame
				g.setClip(6, 44, 25, 40);
				// The image holds 25-pixel-wide frames side by side; scrollOffset chooses which
				// one shows through the 25×40 clip.
				g.drawImage(image, 6 - scrollOffset * 25, 44, Graphics.TOP | Graphics.LEFT);
				// draw the text
				g.setClip(31, 44, 90, 40);
				g.drawImage(image, 6, 44, Graphics.TOP | Graphics.LEFT);
				g.setColor(0xF6E62A);
				// Style 3 centers each line horizontally and centers the block vertically when it
				// is shorter than 40 pixels.
				drawTextBlock(lines, 31, 44, 90, 40, 3, g, 0, (lines.length * font.lineHeight));
				break;
			}
			case 11:
				scene.render(g);
				break;
			case 8: {		// options
				// draw the background
				g.drawImage(image, 14, 3, Graphics.TOP | Graphics.LEFT);
				// first option and its value
				g.setClip(0, 0, 128, 128);
				font.setStyle(1 | (selectedIndex == 0 ? 4 : 8));
				font.drawText(options[0], 24, 34, g);
				g.setClip(82, 34, 15, 12);
				// Language n shifts the strip left by 15n pixels so frame n fills the 15-pixel
				// clip.
				g.drawImage(panelImage, 82 - HighScores.language * 15, 34, Graphics.TOP | Graphics.LEFT);
				// second option and its switch
				g.setClip(0, 0, 128, 128);
				font.setStyle(1 | (selectedIndex == 1 ? 4 : 8));
				font.drawText(options[1], 24, 54, g);
				g.setClip(85, 54, 9, 12);
				// The switch picks one of two 9-pixel frames of the panel strip: 90 pixels in for
				// on, 99 for off.
				g.drawImage(panelImage, 85 - (HighScores.soundOn ? 90 : 99), 54, Graphics.TOP | Graphics.LEFT);
				// third option and its switch
				g.setClip(0, 0, 128, 128);
				font.setStyle(1 | (selectedIndex == 2 ? 4 : 8));
				font.drawText(options[2], 24, 74, g);
				g.setClip(85, 74, 9, 12);
				g.drawImage(panelImage, 85 - (HighScores.musicOn ? 90 : 99), 74, Graphics.TOP | Graphics.LEFT);
				
				break;
			}
			case 12: {		// in-game menu
				// draw the menu header
				g.drawImage(image, canvas.getWidth() / 2, 0, Graphics.HCENTER | Graphics.TOP);

				// draw the options panel
				g.setClip(22, 17, 79, 60);
				g.drawImage(panelImage, 22, 17, Graphics.TOP | Graphics.LEFT);
				
				// draw the cursors
				g.setClip(11, 20 + selectedIndex * 15, 11, 8);
				g.drawImage(cursorImage, 11, 20 + selectedIndex * 15, Graphics.TOP | Graphics.LEFT);
				g.setClip(101, 20 + selectedIndex * 15, 11, 8);
				g.drawImage(cursorImage, 90, 20 + selectedIndex * 15, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case 17:		// name entry
				// draw the text background
				g.drawImage(image, 14, 3, Graphics.TOP | Graphics.LEFT);
				// draw the text
				drawTextBlock(lines, 27, 24, 78, 80, 1, g, scrollPos, (lines.length * font.lineHeight));
				// draw the entered name
				int x = 36;
				// The name row sits one blank line below the prompt, and its letters are centered
				// at x 36, 51, 66, 81 and 96. The cursor letter is white and the others black.
				int y = 24 + (lines.length + 1) * font.lineHeight;
				for(int i = 0; i < nameChars.length; ++i) {
					g.setColor(i == cursorPos ? 0xFFFFFF : 0x000000);
					g.drawString(String.valueOf(alphabet[nameChars[i]]), x, y, Graphics.HCENTER | Graphics.TOP);
					x += 15;
				}
		}
	}

	/**
	 * Clears the background using the currently set color.
	 */
	private void clearBackground(final Graphics g) {
		// Fixed 128×128 area, resetting the clip first so earlier clipping does not limit the
		// clear.
		g.setClip(0, 0, 128, 128);
		g.setColor(bgColor);
		g.fillRect(0, 0, 128, 128);
	}

	/**
	 * Renders the text block using the specified line data and formatting parameters.
	 */
	private int drawTextBlock(final String text[], int left, int top, final int width, final int height, int style, final Graphics g, int scrollPos, final int bottomLimit) {
		// The caller's clip is saved and restored at the end, so callers can keep drawing with
		// their own clip.
		final int clipX = g.getClipX();
		final int clipY = g.getClipY();
		final int clipWidth = g.getClipWidth();
		final int clipHeight = g.getClipHeight();

		// When the text is taller than the box, scrollPos is pulled back so the last line ends at
		// the box bottom.
		if(bottomLimit > height && bottomLimit - scrollPos < height)
			scrollPos = bottomLimit - height;

		// center vertically
		if((style & 2) == 2 && bottomLimit < height)
			top += (height - bottomLimit) / 2;

		int x = left;
		int y = top - scrollPos;

		g.setClip(left - 1, top - 1, width + 2, height + 2);
		for(int i = 0; i < text.length; ++i) {
			// Only lines within one lineHeight of the visible band are drawn; the rest are skipped
			// but still advance y.
			if(y + font.lineHeight >= top && y - font.lineHeight <= top + height) {
				// draw the text
				if((style & 8) == 8)
					x = width - font.stringWidth(text[i]);
				else if((style & 1) == 1)
					x = left + (width - font.stringWidth(text[i])) / 2;
				font.drawText(text[i], x, y, g);
			}
			y += font.lineHeight;
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return scrollPos;
	}

	/**
	 * Draws a scroll position indicator with the specifed data.
	 */
	private final void drawScrollbar(final int x, final int y, final int height, final int position, final Graphics g) {
		// rail length without the buttons and the handle
		final int col = height - 22 - 5;
		// position is a percentage. With height 87 the rail is 60 pixels, so position 50 puts the
		// handle 30 pixels down.
		final int pos = col * position / 100;
		// up button
		g.setClip(x, y, 11, 11);
		g.drawImage(scrollImage, x, y, Graphics.TOP | Graphics.LEFT);
		// upper rail
		g.setClip(x, y + 11, 11, pos);
		// scrollImage is a vertical strip: the up button at rows 0–10, the handle at 11–15, the
		// rail from 16, and the down button at row 111. Each draw offsets the image so the wanted
		// slice lands inside its clip.
		g.drawImage(scrollImage, x, y + 11 - 11 - 5, Graphics.TOP | Graphics.LEFT);
		// handle
		g.setClip(x, y + 11 + pos, 11, 5);
		g.drawImage(scrollImage, x, y + 11 + pos - 11, Graphics.TOP | Graphics.LEFT);
		// lower rail
		g.setClip(x, y + 11 + pos + 5, 11, col - pos);
		g.drawImage(scrollImage, x, y + 11 + pos + 5 - 11 - 5, Graphics.TOP | Graphics.LEFT);
		// down button
		g.setClip(x, y + 11 + 5 + col, 11, 11);
		g.drawImage(scrollImage, x, y + 11 + 5 + col - 122 + 11, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Pauses the game if it is running.
	 */
	public final void pauseGame() {
		// Only a running game is paused into the in-game menu; in other states this does nothing.
		if(state == 11)
			showPauseMenu();
	}

	/**
	 * Shows the level introduction screen.
	 */
	private void showIntro() {
		// clear the screen
		clearScreen();
		// The level is loaded before the splash state is queued, and the splash shows the episode
		// and level numbers.
		scene.loadLevel();
		nextState = 10;
	}

	/**
	 * Sets the last key released value.
	 */
	public final void setReleasedKey(final int key) {
		// Stored for the game thread to handle in handleInput. The notify cuts the frame wait
		// short so the key is handled sooner.
		releasedKey = key;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Sets the last key pressed value.
	 */
	public final void setPressedKey(final int key) {
		pressedKey = key;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Pauses the game if it is running.
	 */
	public final void pause() {
		pauseGame();
	}

	/**
	 * Stops the audio player.
	 */
	public final void releaseSound() {
		// Releases the sound player rather than pausing it, and the reference is kept. The null
		// check covers calls made before loading has created it.
		if(sound != null)
			sound.release();
	}

	/**
	 * Clears the screen.
	 */
	private void clearScreen() {
		// State 0 with menuReady false blocks input and painting until a show helper's nextState
		// is applied on the next update.
		state = 0;
		menuReady = false;
		selectedIndex = 0;
		// reset the dependent resources
		lines = null;
		scrollPos = 0;
		scrollDir = 0;
		bgColor = 0;
		image = panelImage = cursorImage = scrollImage = null;
		// unregister the commands
		removeCommands();
		// Repaints at once so the old screen is replaced before the next screen's resources load.
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * Removes every command. Removing one that is not on the canvas is allowed by the canvas API.
	 */
	private void removeCommands() {
		canvas.removeCommand(exitCommand);
		canvas.removeCommand(cancelCommand);
		canvas.removeCommand(backCommand);
		canvas.removeCommand(menuCommand);
		canvas.removeCommand(nextCommand);
		canvas.removeCommand(confirmCommand);
		canvas.removeCommand(optionsCommand);
		canvas.removeCommand(selectCommand);
	}

	/**
	 * Unlike the show helpers, this sets the state directly without clearScreen, so menuReady
	 * stays as it was. State 15 then waits 3000 ms before showIntro.
	 */
	public final void showRetry() {
		stateTime = 0;
		// clear the commands
		removeCommands();

		// save the game at this level
		HighScores.saveGame();

		// load the resources
		resources.load(32);
		image = resources.getImages((byte) 13)[0];
		resources.clear(false);

		// reset the background position
		scrollOffset = 0;

		// prepare the text to display
		lines = font.wrap(resources.getString((byte) 25), 90, 1);

		// show the intermediary level info
		state = 15;
	}

	public final void showGameOver() {
		stateTime = 0;

		// clear the commands
		removeCommands();

		// load the resources
		resources.load(32);
		image = resources.getImages((byte) 13)[0];
		resources.clear(false);

		// reset the background position
		scrollOffset = 0;

		// prepare the text to display
		lines = font.wrap(resources.getString((byte) 26), 90, 1);
		// Appends the total score to the second wrapped line, so the text must wrap to at least
		// two lines. State 16 then waits 3000 ms.
		lines[1] = new StringBuffer().append(lines[1]).append(" ").append(String.valueOf(HighScores.score)).toString();

		// show the player's total score
		state = 16;
	}

	public final void showLevelComplete() {
		stateTime = 0;

		// clear the commands
		removeCommands();

		// load the resources
		resources.load(32);
		image = resources.getImages((byte) 13)[0];
		resources.clear(false);

		// reset the background position
		scrollOffset = 0;

		// check if the game has been completed
		if(HighScores.episode == 3 && HighScores.level == 5) {
			// game complete
			lines = font.wrap(resources.getString((byte) 26), 90, 1);
			lines[1] = new StringBuffer().append(lines[1]).append(" ").append(String.valueOf(HighScores.score)).toString();

			// show the player's total score
			state = 14;
		} else {
			// prepare the text to display
			lines = font.wrap(resources.getString(HighScores.level == 5 ? (byte) 24 : (byte) 23), 90, 1);

			// advance to the next level
			state = 13;
		}
	}
}
