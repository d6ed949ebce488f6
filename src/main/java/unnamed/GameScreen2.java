/*
 * Runs a MIDP game as a state machine on its own thread: run() shows two start-up images, then
 * loops at about 50 ms per frame, calling update() and repainting the canvas, whose drawing is
 * done by paintScreen. Key and soft-key events arrive on the UI thread through keyPressed,
 * keyReleased and commandAction, which only store the code or command and notify the lock monitor;
 * handleInput consumes them at the start of the next update. Screens are entered through the show
 * methods, which call resetState (state 0, stateReady false), load images and text and set
 * nextState; update's case 0 then moves to nextState, and that state's first frame adds its
 * commands and sets stateReady. Gameplay in state 11 is handed to the Board, which can call
 * showResult, showStats or showWinScreen to enter the result states 13 to 16, while level, world,
 * score and settings live in the static Progress fields.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ng.games.tutenstein.Tutenstein;

public final class GameScreen2 implements Runnable, CommandListener {

    /** Reference to the parent MIDlet. */
    private final Tutenstein game;

    /** The main game canvas. All rendering and input is delegated here. */
    private final GameScreen canvas;

    /**
     * The game board/level screen. Handles the actual gameplay rendering
     * and input during play.
     */
    private Board mapScreen;

    /** Resource manager for images and localized strings. */
    public ResourceLoader resources;

    /** Sound manager for playing music. */
    public SoundManager music;

    /** Font used for rendering all in-game text. */
    private Font font;

    /** Last key code that was pressed (0 = none). */
    private int pressedKey;

    /** Last key code that was released (0 = none). */
    private int releasedKey;

    /**
     * Command that was triggered but not yet processed.
     * Set by {@link #commandAction} and consumed in {@link #handleInput}.
     */
    private Command pendingCommand;

    /** Time elapsed since the last frame, in milliseconds. */
    private int frameTime;

    /** True once the first start-up in run() has begun. */
    private boolean initialized;

    /** Accumulated time in the current state, in milliseconds. */
    private int stateTime;

    // ---- State machine ----

    /** Current game state determines update logic and what is rendered. */
    public byte state;

    /** Next state to transition to. Used to defer state changes. */
    private byte nextState;

    // ---- Commands ----
    // Each command maps to a soft-key action in the UI.

    /** "OK" / "Select" command. */
    private Command okCommand;

    /** Exit command; ends the game. */
    private Command backCommand;

    /** Leads back to the main menu from sub-screens. */
    private Command cancelCommand;

    /** Command shown during gameplay; opens the pause menu. */
    private Command confirmCommand;

    /** "Start" command for beginning a level. */
    private Command startCommand;

    /** "Return" command; leads back to the main menu. */
    private Command returnCommand;

    /** "Save Name" command for the name-entry screen. */
    private Command saveNameCommand;

    /** Command that toggles the selected entry of the options menu. */
    private Command optionsCommand;

    /** Command triggered by the FIRE key in the current state. */
    private Command currentCommand;

    // ---- Rendering ----

    /** Monitor the game loop waits on between frames; notified on input. */
    private Object lock = new Object();

    /** Image used as the screen backdrop (logo, menu background, etc.). */
    private Image screenImage;

    /** Background fill color for plain text screens. */
    private int backgroundColor;

    /** Selects which portrait frame is shown on the result screens. */
    private int frameIndex;

    /** Secondary image — often a row of menu icons or glyphs. */
    private Image iconImage;

    /** Third image used as the selection cursor. */
    private Image cursorImage;

    /** Fourth image used for vertical scrollbars. */
    private Image barImage;

    /** True once the current state's initialization is complete. */
    private boolean stateReady;

    // ---- Menu state ----

    /** Number of items in the current menu. */
    private int itemCount;

    /** Index of the currently selected menu item. */
    private int selectedIndex;

    /** Array of localized menu item labels. */
    private String[] menuItems;

    // ---- Name entry state ----

    /** Character set available for entering a player name ('_' and lowercase letters). */
    private static final char[] alphabet = {
        '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o',
        'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    /** Index array mapping each name character position to an alphabet index. */
    private int[] nameIndices;

    /** Currently active character position in the name-entry field. */
    private int nameCursor;

    // ---- Text / Scrolling ----

    /**
     * Scroll direction: -1 = scroll up, 0 = stopped, 1 = scroll down.
     * Set when the player holds UP or DOWN in text-display states.
     */
    private byte scrollDirection;

    /** Current vertical scroll offset in pixels for text boxes. */
    private int scrollOffset;

    /** Lines of text to display (after word-wrapping). */
    private String[] textLines;

    /**
     * Loading screen step counter.
     * The loading process advances one step per game-loop frame,
     * keeping the UI responsive. When this reaches 9, loading is complete.
     */
    private static int initStep;

    /**
     * Creates the game canvas and makes it the current displayable.
     *
     * @param game Reference to the parent MIDlet
     *
     * Resource loading happens later in run().
     */
    public GameScreen2(Tutenstein game) {
        this.game = game;
        Display.getDisplay(game);
        // The canvas is handed this object, and the public keyPressed, keyReleased and paintScreen
        // methods below are the entry points it can call back.
        canvas = new GameScreen(this);
        // With initialized false, the first run() call performs the logo and loading start-up
        // before entering the frame loop.
        state = 0;
        initialized = false;
        DisplayManager.instance.setCurrent(canvas);
    }

    /**
     * Initializes the canvas and creates all command objects.
     * Called once as one of the loading steps.
     */
    private void resetScreen() {
        // Runs as loading step 3, after resources.loadAll in step 2, so createCommands can already
        // read the localized labels.
        canvas.initialize();
        createCommands();
    }

    /**
     * Creates all Command objects for the game's UI.
     *
     * Commands define the soft-key actions available in each state.
     * handleInput() routes these to the appropriate
     * handler based on which command was triggered.
     *
     * Commands are created from localized strings so they display
     * in the player's chosen language.
     */
    private void createCommands() {
        // handleInput tells commands apart by object identity, so every field here is replaced on
        // each call; the language switch calls resetState first, which detaches the old objects
        // from the canvas before they are replaced.
        okCommand = new Command(resources.getString((byte) 13), Command.OK, 1);
        startCommand = new Command(resources.getString((byte) 17), Command.OK, 1);
        saveNameCommand = new Command(resources.getString((byte) 19), Command.OK, 1);
        optionsCommand = new Command(resources.getString((byte) 20), Command.OK, 1);
        confirmCommand = new Command(resources.getString((byte) 16), Command.BACK, 2);
        returnCommand = new Command(resources.getString((byte) 18), Command.BACK, 1);
        cancelCommand = new Command(resources.getString((byte) 15), Command.BACK, 2);
        backCommand = new Command(resources.getString((byte) 14), Command.EXIT, 2);
        // No command answers FIRE until a state's first frame picks one.
        currentCommand = null;
    }

    /**
     * Game thread body.
     *
     * On the first start it shows the two logo images for a second each,
     * then switches to the loading screen (state 2). After that it runs the
     * frame loop: each iteration computes the frame time, updates the logic
     * and repaints while the canvas is shown.
     *
     * Game logic runs while state != 3 (not exiting).
     * When state == 3, the loop exits and the MIDlet is told to shut down.
     */
    public final void run() {
        // Taken again when state 2 starts, so the first frameTime in the loop leaves out the two
        // one-second sleeps below.
        long gameLoop = System.currentTimeMillis();

        // The guard keeps the logo and loading start-up to the first call of run().
        if (!initialized) {
			resources = new ResourceLoader();
			initialized = true;
			// paintScreen draws the per-state picture only while stateReady is true, so it is set
			// here for the logo states.
			stateReady = true;
			backgroundColor = 0xFFFFFF;
			// State 1 draws screenImage centered on the canvas.
			screenImage = ResourceLoader.loadImage("pr1");
			state = 1;
			// repaint followed by serviceRepaints makes sure the image is on screen before the
			// thread sleeps for a second.
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				// Ignore interrupted sleep
			}
			screenImage = ResourceLoader.loadImage("pr2");
			canvas.repaint();
			canvas.serviceRepaints();
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				// Ignore interrupted sleep
			}
			// The loading screen is drawn on black, with screenImage at a fixed spot above the
			// progress bar.
			backgroundColor = 0;
			screenImage = ResourceLoader.loadImage("copy");
			// Zeroed so the 3000 ms minimum checked in update's case 2 is counted from here.
			stateTime = 0;
			gameLoop = System.currentTimeMillis();
			state = 2;
			canvas.repaint();
			canvas.serviceRepaints();
		}
// 2. Main game loop — runs until state is 3 (exit)
        while (state != 3) {
            // Calculate how much time passed since last frame
            long currentTime = System.currentTimeMillis();
            // frameTime is the span since the previous loop top, so it includes the previous
            // iteration's update, paint and wait.
            frameTime = (int)(currentTime - gameLoop);
            gameLoop = currentTime;

            // 3. If canvas is visible, update game logic and repaint
            if (canvas.isShown()) {
                // While the canvas is hidden, neither update nor repaint runs, so stateTime and
                // the board stop advancing, but the loop keeps waiting and polling.
                try {
                    // An exception thrown inside one frame is printed and the loop goes on with
                    // the next frame.
                    update();  // Input, state updates, animations
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                canvas.repaint();           // Mark for redraw
                canvas.serviceRepaints();   // Force immediate repaint
            }

            // 4. Frame rate limiting — wait so we don't run too fast
            // Target: ~20 FPS (50ms per frame)
            synchronized (lock) {
                try {
                    // Counted from this iteration's top, so work of 30 ms gives a 20 ms wait, and
                    // 50 or more skips the wait entirely.
                    int waitTime = 50 - (int)(System.currentTimeMillis() - currentTime);  // How much time is left in the frame
                    if (waitTime > 0) {
                        // keyPressed, keyReleased and commandAction call notifyAll on the same
                        // lock, which ends this wait early so input is handled in the next
                        // iteration.
                        lock.wait(waitTime);  // Sleep until frame time is up
                    }
                } catch (Exception ex) {
                    // Ignore interrupted wait
                }
            }
            // Allow other threads to run
            Thread.yield();
        }
        // 5. Exiting — clean up and close the app
        game.shutdown();
    }

    /**
     * Main update method — called once per frame.
     *
     * Processes input, advances timers, handles state transitions,
     * and delegates gameplay updates to the mapScreen when in level mode.
     *
     * Execution flow per frame:
     * 1. handleInput() — process any keys that were pressed
     * 2. Add frameTime to stateTime
     * 3. state machine — state-specific initialization and update
     *
     * State -> behavior:
     * - 0 (Idle): transitions to nextState
     * - 1 (Logo): shown from run()
     * - 2 (Loading): shows progress bar; transitions to the splash image when done
     * - 3 (Exiting): break out of run() loop
     * - 4 (Splash image): any key advances to main menu
     * - 5 (Main menu): selectable menu
     * - 6, 7: scrollable text screens
     * - 8 (Options): toggle settings menu
     * - 9 (High score): scrollable score list
     * - 10 (Level intro): level and world display, start command begins play
     * - 11 (Gameplay): delegates to mapScreen.update()
     * - 12 (Pause menu): menu during gameplay
     * - 13 (Level complete): advances to the next level after 3s
     * - 14: final result with score, then name entry or main menu after 3s
     * - 15: result message, back to the level intro after 3s
     * - 16 (Game over): shows final score, then name entry or high scores after 3s
     * - 17 (Name entry): letter-by-letter name picker
     */
    private void update() {
        // Input is processed first, so a show method called from here resets the state before this
        // frame's state logic runs.
        handleInput();
        stateTime += frameTime;

        switch (state) {
        case 0:
            // Idle state — instantly transition to whatever nextState is set to
            state = nextState;
            // Cleared so that returning to state 0 without a new target leaves the machine idle
            // instead of repeating the old transition.
            nextState = 0;
            break;
        case 2:
            // isLoaded runs on every frame here and does one loading step per call, so the bar
            // keeps moving during the minimum 3000 ms; once loading is complete it returns true
            // without further work.
            if (isLoaded() && stateTime >= 3000) {
                // Loading finished — show the splash image once 3 seconds have passed
                screenImage = ResourceLoader.loadImage( "sp");
                // music is available here because loading step 4 created it.
                music.playMusic();
                // stateReady is still true from run(), so the splash image is drawn and accepts
                // keys at once.
                state = 4;
            }
            break;
        case 5:  // Main menu
            if (!stateReady) {
                // First frame of this state — initialize menu
                // The first entry is only offered when a saved game exists
                boolean hasSave = Progress.hasSavedGame();
                // Menu labels are the string IDs offset to 5: with a save, six entries use IDs 0
                // to 5; without one, offset is 1 and five entries use IDs 1 to 5.
                int offset = hasSave ? 0 : 1;
                itemCount = 5 - offset + 1;
                menuItems = new String[itemCount];
                for (byte i = 0; i < itemCount; i++) {
                    menuItems[i] = resources.getString((byte)(offset + i));
                }
                // resetState removed every command earlier, so each state adds only the ones it
                // needs on its first frame.
                canvas.addCommand(okCommand);
                canvas.addCommand(backCommand);
                // In handleInput, FIRE copies currentCommand into pendingCommand, so this choice
                // decides what the fire key does in this state.
                currentCommand = okCommand;  // Default to OK command
                stateReady = true;
            }
            break;
        case 10:  // Level intro screen
            if (!stateReady) {
                // Stop background music, load level intro resources
                music.stopMusic();
                resources.loadGroup(32);
                screenImage = resources.getImages((byte)13)[0];
                resources.setLocked(false);
                // paintScreen shifts screenImage left by frameIndex times 54 pixels; with 2, the
                // 54-pixel portrait clip shows image columns 108 to 161.
                frameIndex = 2;  // Portrait frame to show
                // Format text with world and level numbers
                textLines = font.wrapText( resources.getString((byte)22), 101, 1);
                StringBuffer temp = new StringBuffer();
                textLines[0] = temp.append(textLines[0]).append(" ").append(Progress.world).toString();
                temp = new StringBuffer();
                textLines[1] = temp.append(textLines[1]).append(" ").append(Progress.level).toString();
                canvas.addCommand(startCommand);
                canvas.addCommand(cancelCommand);
                currentCommand = startCommand;
                stateReady = true;
            }
            break;
        case 6:
        case 7:
        case 9:  // High scores
            if (!stateReady) {
                // Standard text screen with scrollable content
                canvas.addCommand(cancelCommand);
                currentCommand = cancelCommand;
                stateReady = true;
            } else {
                // Handle scrolling every 100ms
                if (stateTime >= 100) {
                    stateTime = 0;
                    if (scrollDirection != 0) {
                        // Scroll up or down based on button held
                        scrollOffset += scrollDirection * font.lineHeight;
                        if (scrollOffset < 0) {
                            scrollOffset = 0;  // Don't scroll above the first line
                        } else if (scrollOffset > textLines.length * font.lineHeight) {
                            scrollOffset = textLines.length * font.lineHeight;  // Don't scroll past the end
                        }
                    }
                }
            }
            break;
        // After its first-frame setup this case falls into default, which only breaks; selection
        // and toggling happen in handleInput.
        case 8:  // Options screen — toggle settings
            if (!stateReady) {
                canvas.addCommand(optionsCommand);
                canvas.addCommand(cancelCommand);
                currentCommand = optionsCommand;
                stateReady = true;
            }
        default:
            break;

        case 11: // Active gameplay — delegate to map screen
            // The first frame calls mapScreen.start instead of update; the pause menu's continue
            // path sets stateReady itself and so skips start.
            if (stateReady) {
                mapScreen.update(frameTime);  // Update game logic
            } else {
                mapScreen.start();
                canvas.setGameplayMode(true);  // Switch the canvas to gameplay mode
                canvas.addCommand(confirmCommand);
                stateReady = true;
            }
            break;
        case 13:  // Level complete — auto-advance to next level after 3s
            // The check is strictly greater than 3000 ms; level 5 of world 1 becomes level 1 of
            // world 2 before saving, and showResult routes the last level of world 3 to state 14
            // so it never reaches here.
            if (stateTime > 3000) {
                Progress.level++;  // Advance to next level
                if (Progress.level > 5) {
                    Progress.world++;  // Advance to next world
                    Progress.level = 1;  // Reset to level 1
                }
                // Progress is saved before showIntro, so the new level and world are stored even
                // if the intro is left.
                Progress.saveProgress();
                showIntro();
            }
            break;
        case 16:  // Game over screen — check for high score
            if (stateTime > 3000) {
                // A qualifying score goes straight to name entry, where the level is reset after
                // saving; otherwise the level is reset here and the high scores are shown.
                if (Progress.qualifiesForHighScore()) {
                    showNameEntry();  // Go to name entry
                } else {
                    Progress.resetLevel();
                    showHighScores();
                }
            }
            break;
        case 15:  // Back to the level intro after 3s
            // State 15 is entered from showWinScreen and always leads back to the level intro.
            if (stateTime > 3000) {
                showIntro();
            }
            break;
        case 12:  // Pause menu during gameplay
            // The pause menu's labels and images come from showSettings; only OK is offered, so
            // the menu is left through its own entries.
            if (!stateReady) {
                canvas.addCommand(okCommand);
                currentCommand = okCommand;
                stateReady = true;
            }
            break;
        case 14: // Final result — check for high score
            // Same rule as state 16, except that a non-qualifying score returns to the main menu
            // rather than the high scores.
            if (stateTime > 3000) {
                if (Progress.qualifiesForHighScore()) {
                    showNameEntry();
                } else {
                    Progress.resetLevel();
                    showMainMenu();
                }
            }
            break;
        }
    }

    /**
     * Advances the loading progress by one step.
     *
     * Each call increments initStep; relative to ResourceLoader.totalSteps
     * the steps are:
     *   1: Progress.resetProgress()
     *   2: load all resources
     *   3: initialize the canvas and create the commands
     *   4: create the sound manager
     *   5: create the map screen
     *   6: create the font
     *
     * Loading one step per frame lets the progress bar animate.
     *
     * @return true when all steps are complete (initStep reaches 9)
     */
    private boolean isLoaded() {
        // initStep is static, so its count outlives this object; once it reaches 9, no further
        // loading work is done.
        if (initStep != 9) {
            // Each call adds one to initStep, and case k runs when initStep equals
            // ResourceLoader.totalSteps plus k; the steps must run in this order, because the
            // commands read loaded strings and the sound manager receives the loaded resources.
            switch (++initStep - ResourceLoader.totalSteps) {
            case 1:
				Progress.resetProgress();
				break;
			case 2:
				resources.loadAll();
				break;
            case 3:
                resetScreen();
                break;
            case 4:
                music = new SoundManager(resources);
                break;
            case 5:
                mapScreen = new Board(this);
                break;
            case 6:
				font = new Font();
				break;
            default:
                break;
            }
        }
        // The progress bar in paintScreen is scaled to the same value 9.
        return initStep == 9;
    }

    /**
     * Processes key and command input.
     *
     * Called once per frame before any state-specific logic.
     * Converts raw key codes to game actions (UP/DOWN/LEFT/RIGHT/FIRE)
     * using the canvas's key mapping, then applies behaviors per state.
     *
     * Input handling by state:
     * - State 4 (Splash): any key → main menu
     * - State 5,8,12 (Menus): up/down navigate items, fire triggers the current command
     * - States 6,7,9 (Text only): up/down scroll text, released stops scrolling
     * - State 10 (Level intro): fire triggers the current command
     * - State 11 (Gameplay): key presses and releases are passed to the map screen
     * - State 17 (Name entry): left/right move cursor, up/down change letter
     */
    private void handleInput() {
        // Returning early leaves pressedKey, releasedKey and pendingCommand stored, so a key
        // pressed during a transition is handled on the first ready frame.
        if (!stateReady) return;  // Don't process input during state transitions

        // Handle key press events (button went down)
        if (pressedKey != 0) {
            // Convert raw keycode to a game action (UP, DOWN, LEFT, RIGHT, FIRE)
            int action = canvas.getGameAction(pressedKey);
            switch (state) {
            // Any key at all leaves the splash image, whatever its game action.
            case 4:   // Splash image — any key opens the main menu
                showMainMenu();
                break;
            case 5:   // Menu
            case 8:   // Options menu
            case 12:  // Pause menu
                // Selection wraps both ways; with six entries, UP on index 0 goes to 5 and DOWN on
                // 5 goes to 0.
                if (action == Canvas.UP) {
                    // Move selection up (wrap to bottom)
                    if (selectedIndex == 0) {
                        selectedIndex = itemCount - 1;
                    } else {
                        selectedIndex--;
                    }
                } else if (action == Canvas.DOWN) {
                    // Move selection down (wrap to top)
                    if (selectedIndex == itemCount - 1) {
                        selectedIndex = 0;
                    } else {
                        selectedIndex++;
                    }
                } else if (action == Canvas.FIRE) {
                    // FIRE only queues the command, which the pending-command block further down
                    // in this same call then carries out.
                    pendingCommand = currentCommand;
                }
                break;
            case 10:  // Level intro — FIRE triggers the start command
                if (action == Canvas.FIRE) {
                    pendingCommand = currentCommand;
                }
                break;
            case 6:
            case 7:
            case 9:   // High scores
                if (action == Canvas.UP) {
                    scrollDirection = -1;
                } else if (action == Canvas.DOWN) {
                    scrollDirection = 1;
                }
                break;
            case 11:  // Active gameplay — pass the key press to the board
                // The board receives the mapped game action, not the raw key code.
                mapScreen.steerPlayer(action);
                break;
            case 17:  // Name entry — character selection
                // UP steps forward through the alphabet, so '_' at index 0 becomes 'a', and 'z' at
                // index 26 wraps back to '_'.
                if (action == Canvas.UP) {
                    // Next character (wraps to the first)
                    nameIndices[nameCursor] = nameIndices[nameCursor] == alphabet.length - 1
                        ? 0 : nameIndices[nameCursor] + 1;
                } else if (action == Canvas.DOWN) {
                    // Previous character (wraps to the last)
                    nameIndices[nameCursor] = nameIndices[nameCursor] == 0
                        ? alphabet.length - 1 : nameIndices[nameCursor] - 1;
                }
                // The cursor moves over the five positions of nameIndices and wraps at both ends;
                // FIRE queues the save command.
                if (action == Canvas.LEFT) {
                    // Move cursor left (wrap to right end)
                    nameCursor = nameCursor == 0 ? nameIndices.length - 1 : nameCursor - 1;
                } else if (action == Canvas.RIGHT) {
                    // Move cursor right (wrap to left end)
                    nameCursor = nameCursor == nameIndices.length - 1 ? 0 : nameCursor + 1;
                } else if (action == Canvas.FIRE) {
                    pendingCommand = currentCommand;
                }
                break;
            default:
                break;
            }
            // Cleared after handling, so each stored press is processed once.
            pressedKey = 0;
        }

        // Handle key release events (button went up)
        if (releasedKey != 0) {
            // Any released key stops text scrolling, not only UP or DOWN.
            int action = canvas.getGameAction(releasedKey);
            switch (state) {
            case 6:
            case 7:
            case 9:   // Text screens — stop scrolling
                scrollDirection = 0;
                break;
            case 11:  // Active gameplay — pass the key release to the board
                // During play, the release's game action is passed on to the board through
                // firePlayer.
                mapScreen.firePlayer(action);
                break;
            default:
                break;
            }
            releasedKey = 0;
        }

        // Process soft-key command actions (triggered by commandAction())
        if (pendingCommand != null) {
            // shutdown sets state 3, so the run loop ends after this frame.
            if (pendingCommand == backCommand) {
                // Exit the game
                shutdown();
            } else if (pendingCommand == okCommand) {
                // OK serves both menus; in any other state it does nothing.
                if (state == 5) {  // Main menu — execute selected item
                    handleMainMenu(menuItems[selectedIndex]);
                } else if (state == 12) {  // Pause menu
                    handleIntroMenu(menuItems[selectedIndex]);
                }
            } else if (pendingCommand == returnCommand || pendingCommand == cancelCommand) {  // Cancel/Return
                showMainMenu();  // Return to main menu
            } else if (pendingCommand == startCommand) {
				// Start — begin the level
				resetState();
				nextState = 11;
			} else if (pendingCommand == saveNameCommand) {
				// Save Name — build player name from the indexed characters, save score
				StringBuffer name = new StringBuffer();
				for (int i = 0; i < nameIndices.length; i++) {
					name.append(alphabet[nameIndices[i]]);
				}
				Progress.playerName = name.toString();
				// The score is recorded under the new name before the level is reset and the
				// high-score list is rebuilt.
				Progress.recordScore();
				Progress.resetLevel();
				showHighScores();
			} else if (pendingCommand == optionsCommand) {
				// Options — toggle the selected setting
				String item = menuItems[selectedIndex];
				// Entries are matched by their localized label, not by position, so the order of
				// menuItems does not matter here.
				if (item.equals(resources.getString((byte)6))) {
					// Cycle the index 0..5
					if (++Progress.difficulty == 6) {
						Progress.difficulty = 0;
                    }
                    // resetState detaches the old commands before createCommands replaces them,
                    // and showOptions reloads the labels in the new language; the options screen
                    // reopens with the first entry selected.
                    resetState();
                    resources.nextLanguage();  // Cycle to next language
                    createCommands();           // Recreate commands with new language
                    showOptions();
                    Progress.saveSettings();
                } else if (item.equals(resources.getString((byte)8))) {
                    // SFX toggle
                    Progress.sfxOn = !Progress.sfxOn;
                    Progress.saveSettings();
                } else if (item.equals(resources.getString((byte)7))) {
                    // Music toggle — play/stop background music accordingly
                    Progress.musicOn = !Progress.musicOn;
                    if (Progress.musicOn) {
                        music.playMusic();
                    } else {
                        music.stopMusic();
                    }
                    Progress.saveSettings();
                }
            } else if (pendingCommand == confirmCommand && state == 11) {  // During gameplay
                showSettings();  // Open the pause menu
            }
            // Cleared so a command acts only once, even if the frame that follows is idle.
            pendingCommand = null;
        }
    }

    /**
     * Handles main menu item selection.
     *
     * @param item Selected menu item label (localized)
     */
    private void handleMainMenu(String item) {
        // The menu was filled from string IDs 0 to 5 in update's case 5, so each label maps back
        // to its ID even when ID 0 was left out.
        if (item.equals(resources.getString((byte)0))) {
            Progress.resetProgress();  // Resume from stored progress
            showIntro();
        } else if (item.equals(resources.getString((byte)1))) {
            Progress.resetLevel();  // Start over
            Progress.resetProgress();
            showIntro();
        } else if (item.equals(resources.getString((byte)2))) {
            showHighScores();  // View high scores
        } else if (item.equals(resources.getString((byte)3))) {
            showOptions();  // Settings
        } else if (item.equals(resources.getString((byte)4))) {
            // Text screen (state 6)
            resetState();
            textLines = font.wrapText(resources.getString((byte)29), 90, 9);
            resources.loadGroup(16);

            screenImage = resources.getImages((byte)9)[0];
            barImage = resources.getImages((byte)10)[0];
            resources.setLocked(false);
            stateTime = 0;
            nextState = 6;
        } else if (item.equals(resources.getString((byte)5))) {
            // Text screen (state 7)
            resetState();
            textLines = font.wrapText(resources.getString((byte)28), 90, 9);
            resources.loadGroup(16);
            screenImage = resources.getImages((byte)9)[0];
            barImage = resources.getImages((byte)10)[0];
            resources.setLocked(false);
            stateTime = 0;
            nextState = 7;
        }
    }

    /**
     * Shows the high score screen.
     * Builds scrollable score lines from saved high scores.
     */
    private void showHighScores() {
        // stateTime is zeroed so the scroll timer starts fresh, and the font alignment set here is
        // shared state that stays in force until something sets it again.
        resetState();
        stateTime = 0;
        textLines = Progress.buildHighScoreLines();
        font.setAlign(9);
        resources.loadGroup(16);  // Load background

        screenImage = resources.getImages((byte)9)[0];
        barImage = resources.getImages((byte)10)[0];
        resources.setLocked(false);
        nextState = 9;
    }

    /**
     * Shows the Options/Settings submenu.
     * Options:
     *   0 = Language index (cycles through six values)
     *   1 = Sound effects toggle
     *   2 = Music toggle
     */
    private void showOptions() {
        resetState();
        // The entry order here is the order paintScreen draws at y 65, 85 and 105, each with its
        // own indicator from iconImage.
        itemCount = 3;
        menuItems = new String[itemCount];
        menuItems[0] = resources.getString((byte)6);  // Language
        menuItems[1] = resources.getString((byte)8);  // SFX
        menuItems[2] = resources.getString((byte)7);  // Music
        resources.loadGroup(24);  // Load settings background
        screenImage = resources.getImages((byte)9)[0];
        iconImage = resources.getImages((byte)12)[0];
        resources.setLocked(false);
        stateTime = 0;
        nextState = 8;
    }

    /**
     * Dispatches the pause menu's option selection.
     *
     * @param option Selected option label (localized)
     */
    private void handleIntroMenu(String option) {
        // Continue enters state 11 directly with stateReady set, which skips case 0 and case 11's
        // first frame, so it calls mapScreen.reset and adds the confirm command itself instead of
        // relying on mapScreen.start.
        if (option.equals(resources.getString((byte)9))) {
            // Continue game
            resetState();
            mapScreen.reset();
            canvas.setGameplayMode(true);  // Enable gameplay rendering
            canvas.addCommand(confirmCommand);
            stateReady = true;
            state = 11;
        } else if (option.equals(resources.getString((byte)10))) {
            // showIntro calls mapScreen.resume and returns to the level intro in state 10.
            showIntro();  // Show level intro again
        } else if (option.equals(resources.getString((byte)11))) {
            showMainMenu();  // Return to main menu
        } else if (option.equals(resources.getString((byte)12))) {
            shutdown();  // Quit game
        }
    }

    /**
     * Shows the name entry screen after achieving a high score.
     * The player uses up/down to change letters and left/right to
     * move between positions, then presses Save to record.
     */
    private void showNameEntry() {
        // State 17 and stateReady are set directly, so name entry starts without an idle frame.
        resetState();
        textLines = font.wrapText(resources.getString((byte)27), 110, 1);
        // The name always has exactly five positions, no matter how long the stored name is.
        nameIndices = new int[5];  // 5-character name field
        nameCursor = 0;  // Start at first character
        // Initialize name characters from existing player name
        String name = Progress.playerName;
        for (int i = 0; i < nameIndices.length; i++) {
            // Characters missing from the alphabet, and positions past the end of the name, become
            // '_' at index 0.
            nameIndices[i] = i < name.length() ? indexOfChar(name.charAt(i)) : 0;
        }
		resources.loadGroup(16);
        screenImage = resources.getImages((byte)9)[0];
        resources.setLocked(false);
        canvas.addCommand(saveNameCommand);
        currentCommand = saveNameCommand;
        stateReady = true;
        state = 17;
    }

    /**
     * Finds the index of a character in the alphabet array.
     *
     * @param c Character to look up
     * @return Index in the alphabet array, or 0 if not found
     */
    private static int indexOfChar(char c) {
        // A linear search over 27 characters, where 0 means both '_' and not found.
        for (int i = 0; i < alphabet.length; i++) {
            if (alphabet[i] == c) return i;
        }
        return 0;
    }

    /**
     * Shows the pause menu (opened from within gameplay).
     * The options are string entries 9 to 12.
     */
    private void showSettings() {
        // Gameplay is paused before the screen is reset, and the labels stored here are matched by
        // handleIntroMenu.
        resetState();
        mapScreen.pause();  // Pause gameplay
        resources.loadGroup(4);  // Load menu resources

        screenImage = resources.getImages((byte)6)[0];
        iconImage = resources.getImages((byte)8)[0];
        cursorImage = resources.getImages((byte)11)[0];
        barImage = resources.getImages((byte)10)[0];
        resources.setLocked(false);
        // The four entries sit 19 pixels apart, which matches the cursor step used in paintScreen.
        itemCount = 4;
        menuItems = new String[itemCount];
        menuItems[0] = resources.getString((byte)9);   // Continue
        menuItems[1] = resources.getString((byte)10);  // Level intro
        menuItems[2] = resources.getString((byte)11);  // Main Menu
        menuItems[3] = resources.getString((byte)12);  // Quit
        nextState = 12;
    }

    /**
     * Releases all resources and ends the game loop.
     *
     * Sets state to 3, which causes the run() loop to exit.
     */
    private void shutdown() {
        // Screen fields and commands are cleared, and the board, resources and music are released
        // before their references are dropped.
        textLines = null;
        scrollOffset = 0;
        scrollDirection = 0;
        backgroundColor = 0;
        screenImage = null;
        iconImage = null;
        cursorImage = null;
        barImage = null;
        removeAllCommands();
        canvas.setGameplayMode(true);
        okCommand = null;
        startCommand = null;
        saveNameCommand = null;
        optionsCommand = null;
        confirmCommand = null;
        returnCommand = null;
        cancelCommand = null;
        backCommand = null;
        currentCommand = null;
        stateTime = 0;
        mapScreen.dispose();
        resources.releaseAll();
        music.releaseMusic();
        mapScreen = null;
        resources = null;
        music = null;
        font = null;
        // State 3 is set last; the run loop sees it after this frame and then shuts down the
        // MIDlet.
        state = 3;
    }

    /**
     * Shows the main menu.
     * Loads background and menu icons, starts background music.
     */
    private void showMainMenu() {
        // selectedIndex is reset to 0 through resetState, and the music is started again every
        // time the menu opens.
        resetState();
        resources.loadGroup(1);  // Load main menu resources

        screenImage = resources.getImages((byte)6)[0];
        iconImage = resources.getImages((byte)7)[0];
        cursorImage = resources.getImages((byte)11)[0];
        barImage = resources.getImages((byte)10)[0];
        resources.setLocked(false);
        music.playMusic();
        // The menu entries themselves are built on the first frame of state 5, after the idle
        // step.
        nextState = 5;
    }

    /**
     * Command action callback — called by MIDP when a soft-key is pressed.
     *
     * @param c The command that was triggered
     * @param d The displayable that the command applies to (unused here)
     *
     * Stores the command for processing in the next handleInput() call,
     * then wakes up the game loop thread so it processes it immediately.
     */
    public final void commandAction(Command c, Displayable d) {
        // Runs on the UI thread and keeps only the latest command, so a second command before the
        // next frame replaces the first.
        pendingCommand = c;
        synchronized (lock) {
            // Waking the loop ends its frame wait early so the command is handled sooner.
            lock.notifyAll();
        }
    }

    /**
     * Renders the current game state to the screen.
     *
     * - If the state is not ready and is not 0 or 11 → plain screen with
     *   a single status message
     * - Otherwise, switch on state for specific rendering:
     *   - 1: Logo at center
     *   - 2: Logo + progress bar
     *   - 4: Splash image
     *   - 5, 12: Menu background, entries and selection cursors
     *   - 6,7,9: Text box with scroll bar
     *   - 8: Options menu
     *   - 10,13,14,15,16: Portrait on the left, text on the right
     *   - 11: Delegate to mapScreen.paint() — full gameplay rendering
     *   - 17: Name entry — text box + 5 character picker
     */
    public final void paintScreen(Graphics g) {
        // In states 0 and 11, nothing is drawn before setup is done, so the last frame stays on
        // screen; other states show string 21 centered at x 88 on black.
        if (!stateReady) {
            if (state == 0 || state == 11) {
                return;
            }
            // States other than 0 and 11 not ready: show busy/loading screen
            backgroundColor = 0;
            clearBackground(g);
            g.setColor(0xF6E62A);
            g.drawString(resources.getString((byte)21), 88, 104, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        // States where background is drawn every frame
        if (state != 11) {
            // Gameplay skips the clear and leaves the whole frame to mapScreen.paint.
            clearBackground(g);
        }
        boolean hasSave;
        int extent;
        switch (state) {
        case 1:  // Loading logo — centered
            g.drawImage(screenImage, ((Canvas)canvas).getWidth() / 2, ((Canvas)canvas).getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        case 2:  // Loading logo + progress bar
            g.drawImage(screenImage, 26, 82, Graphics.TOP | Graphics.LEFT);
            // The bar is 123 pixels wide; at initStep 4 the filled part is 123 × 4 / 9 = 54
            // pixels, and the rest of the track is outlined.
            extent = 123 * initStep / 9;
            g.setColor(0xD0ECFF);
            g.fillRect(26, 130, extent, 5);
            g.drawRect(26 + extent, 130, 123 - extent, 5);
            return;
        case 4:  // Splash image — centered
            g.drawImage(screenImage, ((Canvas)canvas).getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            return;
        case 5:  // Main menu
            // Draw background centered at top
            g.drawImage(screenImage, ((Canvas)canvas).getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            // Draw menu entries; the first one is hidden without a saved game
            hasSave = Progress.hasSavedGame();
            // Without a saved game, the entry image is shifted up 19 pixels and its clip shortened
            // by 19, which hides the first 19-pixel row.
            extent = hasSave ? 0 : 19;
            // The cursor rows are 19 pixels apart, starting at y 40, in step with the entry rows.
            g.setClip(32, 35, 100, 114 - extent);
            g.drawImage(iconImage, 32, 35 - extent, Graphics.TOP | Graphics.LEFT);
            // Draw selection cursor on the left
            g.setClip(21, 40 + selectedIndex * 19, 11, 8);
            g.drawImage(cursorImage, 21, 40 + selectedIndex * 19, Graphics.TOP | Graphics.LEFT);
            // Also draw cursor on the right side
            g.setClip(132, 40 + selectedIndex * 19, 11, 8);
            // The right cursor is clipped at x 132 while the image starts at 121, so image columns
            // 11 to 21 appear there.
            g.drawImage(cursorImage, 121, 40 + selectedIndex * 19, Graphics.TOP | Graphics.LEFT);
            return;
        case 6:
        case 7:
        case 9:  // Text box with scroll bar
            g.drawImage(screenImage, 16, 17, Graphics.TOP | Graphics.LEFT);
            int totalH = textLines.length * font.lineHeight;
            // The clamped offset from drawTextBox is stored back, so later scrolling in update
            // starts from the visible position.
            scrollOffset = drawTextBox(textLines, 39, 40, 90, 125, 1, g, scrollOffset, totalH);
            // The percentage is the offset over the scrollable range: with 200 pixels of text and
            // a 125-pixel box, an offset of 75 gives 100. Text that fits gives 0.
            int scrollPct = totalH > 125 ? 100 * scrollOffset / (totalH - 125) : 0;
            drawScrollBar(136, 43, 122, scrollPct, g);
            return;
        case 8:  // Options menu — selected item highlighted
            g.drawImage(screenImage, 16, 17, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the full screen before each label, because the previous
            // indicator clip would otherwise cut the text.
            g.setClip(0, 0, 176, 208);
            // Language item
            font.setAlign(1 | (selectedIndex == 0 ? 4 : 8));
            font.drawText(menuItems[0], 44, 65, g);
            g.setClip(114, 65, 15, 12);
            // The indicator is a 15-pixel slice; a difficulty of 2 draws the strip at x 84, so the
            // clip from 114 to 128 shows strip columns 30 to 44.
            g.drawImage(iconImage, 114 - Progress.difficulty * 15, 65, Graphics.TOP | Graphics.LEFT);
            // SFX item
            g.setClip(0, 0, 176, 208);
            font.setAlign(1 | (selectedIndex == 1 ? 4 : 8));
            font.drawText(menuItems[1], 44, 85, g);
            g.setClip(117, 85, 9, 12);
            // The 9-pixel clip shows strip columns 90 to 98 when the option is on and 99 to 107
            // when it is off.
            g.drawImage(iconImage, 117 - (Progress.sfxOn ? 90 : 99), 85, Graphics.TOP | Graphics.LEFT);
            // Music item
            g.setClip(0, 0, 176, 208);
            font.setAlign(1 | (selectedIndex == 2 ? 4 : 8));
            font.drawText(menuItems[2], 44, 105, g);
            g.setClip(117, 105, 9, 12);
            g.drawImage(iconImage, 117 - (Progress.musicOn ? 90 : 99), 105, Graphics.TOP | Graphics.LEFT);
            return;
        case 10:  // Level intro
        case 13:  // Level complete (same layout)
        case 14:
        case 15:
        case 16:  // Game over / stats (same layout)
            // Two-panel display: portrait on left, text on right
            // frameIndex selects which portrait frame to show
            g.setClip(3, 76, 54, 56);
            // frameIndex chooses a 54-pixel slice; with 1, the clip from x 3 to 56 shows image
            // columns 54 to 107.
            g.drawImage(screenImage, 3 - frameIndex * 54, 76, Graphics.TOP | Graphics.LEFT);
            g.setClip(52, 76, 111, 56);
            // The second clip, from x 52 to 162, shows image columns 162 to 272 behind the text.
            g.drawImage(screenImage, -110, 76, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xF6E62A);
            // Flags 3 center the lines both ways inside a 36-pixel-high box, with no scrolling.
            drawTextBox(textLines, 57, 89, 101, 36, 3, g, 0, textLines.length * font.lineHeight);
            return;
        case 11:  // Active gameplay — full gameplay rendering
            mapScreen.paint(g);
            return;
        case 12:  // Pause menu
            g.drawImage(screenImage, ((Canvas)canvas).getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
            g.setClip(32, 35, 100, 80);
            g.drawImage(iconImage, 32, 35, Graphics.TOP | Graphics.LEFT);
            g.setClip(21, 40 + selectedIndex * 19, 11, 8);
            g.drawImage(cursorImage, 21, 40 + selectedIndex * 19, Graphics.TOP | Graphics.LEFT);
            g.setClip(132, 40 + selectedIndex * 19, 11, 8);
            g.drawImage(cursorImage, 121, 40 + selectedIndex * 19, Graphics.TOP | Graphics.LEFT);
            return;
        case 17:  // Name entry — text box + character picker
            g.drawImage(screenImage, 16, 17, Graphics.TOP | Graphics.LEFT);
            // The prompt is drawn at the top, and the five characters appear one blank line below
            // its last line.
            drawTextBox(textLines, 34, 65, 110, 125, 1, g, scrollOffset, textLines.length * font.lineHeight);
            // Draw each character of the name with highlight on current position
            int x = 59;
            // Characters are centered at x 59, 74, 89, 104 and 119.
            int y = 65 + (textLines.length + 1) * font.lineHeight;
            for (int i = 0; i < nameIndices.length; i++) {
                // White text for current position, black for others
                g.setColor(i == nameCursor ? 0xFFFFFF : 0);
                g.drawString(String.valueOf(alphabet[nameIndices[i]]), x, y, Graphics.TOP | Graphics.HCENTER);
                x += 15;  // Character spacing
            }
            return;
        default:
            return;
        }
    }

    /**
     * Fills the entire screen with the current background color.
     */
    private void clearBackground(Graphics g) {
        // The clip is widened to the full 176 by 208 area first, so an earlier clip cannot limit
        // the fill.
        g.setClip(0, 0, 176, 208);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Draws a text box with clipping and optional scrolling.
     *
     * @param lines     Array of text lines to render
     * @param x         X position of the text area
     * @param y         Y position of the text area
     * @param width     Width of the text area
     * @param height    Height of the text area
     * @param flags     Alignment flags (1=centered, 2=vertical center, 8=right)
     * @param g         Graphics context
     * @param scroll    Current scroll offset (will be adjusted if exceeding max)
     * @param totalLines Total height of the text in pixels (for scroll calculation)
     * @return The adjusted scroll offset
     *
     * The method first clips to slightly larger-than-requested area,
     * then renders each line with alignment and scroll applied.
     */
    private int drawTextBox(String[] lines, int x, int y, int width, int height,
            int flags, Graphics g, int scroll, int totalLines) {
        // Save current clip and clip to text area
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        // Clamp scroll to valid range
        if (totalLines > height && totalLines - scroll < height) {
            scroll = totalLines - height;
        }
        // If vertical centering is set and text is shorter than box,
        // shift the start y to center it
        if ((flags & 2) == 2 && totalLines < height) {
            // With flag 2, 24 pixels of text in a 36-pixel box start 6 pixels lower.
            y += (height - totalLines) / 2;
        }
        int startY = y;
        int curY = y - scroll;  // Apply scroll offset
        // The clip extends one pixel beyond the box on every side.
        g.setClip(x - 1, y - 1, width + 2, height + 2);
        for (int i = 0; i < lines.length; i++) {
            // Skip lines that are entirely above or below the visible area
            if (curY + font.lineHeight >= startY && curY - font.lineHeight <= startY + height) {
                int lineX = x;
                if ((flags & 8) == 8) {
                    // Right-aligned
                    lineX = width - font.textWidth(lines[i]);
                } else if ((flags & 1) == 1) {
                    // Horizontally centered
                    lineX = x + (width - font.textWidth(lines[i])) / 2;
                }
                font.drawText(lines[i], lineX, curY, g);
            }
            // curY advances for skipped lines too, so the lines that are drawn keep their
            // positions.
            curY += font.lineHeight;
        }
        // Restore original clip
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // Returns the offset after clamping, so callers can store what was actually shown.
        return scroll;
    }

    /**
     * Draws a vertical scrollbar from slices of barImage.
     *
     * @param x             X position of the scrollbar
     * @param y             Y position
     * @param totalHeight   Total scrollbar track height
     * @param scrollPercent Current scroll position (0-100)
     * @param g             Graphics context
     *
     * The scrollbar consists of, from top to bottom:
     * - Top cap (11px)
     * - Track above the thumb (proportional to scroll percentage)
     * - Thumb (5px)
     * - Track below the thumb
     * - Bottom cap (11px)
     */
    private final void drawScrollBar(int x, int y, int totalHeight, int scrollPercent, Graphics g) {
        // With the 122-pixel track used by paintScreen, 95 pixels are left for the track around
        // the thumb, and 50 percent puts 47 of them above it.
        int barH = totalHeight - 22 - 5;  // Track height minus both caps and the thumb
        int thumbH = barH * scrollPercent / 100;  // Track length above the thumb
		int capHeight =  11;

		// The code reads barImage as a vertical strip: top cap in rows 0 to 10, thumb in rows 11
		// to 15, track from row 16, and bottom cap in its last 11 of 122 rows.
		g.setClip(x, y, 11, capHeight);
		g.drawImage(barImage, x, y, Graphics.TOP | Graphics.LEFT);
		y += capHeight;
		g.setClip(x, y, 11, thumbH);
		// Each piece is clipped to its height, and the image is shifted so the matching strip rows
		// fall inside the clip.
		g.drawImage(barImage, x, y - capHeight - 5, Graphics.TOP | Graphics.LEFT);
		y += thumbH;
		g.setClip(x, y, 11, 5);
		g.drawImage(barImage, x, y - capHeight, Graphics.TOP | Graphics.LEFT);
		y += 5;
		g.setClip(x, y, 11, barH - thumbH);
		g.drawImage(barImage, x, y - capHeight - 5, Graphics.TOP | Graphics.LEFT);
		// The pieces add up to the full height: 11 + 47 + 5 + 48 + 11 = 122.
		y += barH - thumbH;
		g.setClip(x, y, 11, capHeight);
		// Shifting by 122 minus the cap height puts the strip's last 11 rows inside the bottom
		// clip.
		g.drawImage(barImage, x, y - 122 + capHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Opens the pause menu if gameplay is active.
     */
    public final void onSettingsChanged() {
        // Outside of gameplay the call does nothing.
        if (state == 11) {
            showSettings();  // Switch from gameplay to the pause menu
        }
    }

    /**
     * Prepares the level intro screen; its resources are loaded
     * when state 10 starts.
     */
    private void showIntro() {
        resetState();
        // The board is resumed before the intro, and the intro resources are loaded on state 10's
        // first frame.
        mapScreen.resume();
        nextState = 10;
    }

    /**
     * Called when a key is released.
     * Wakes up the game loop so keyRelease is handled promptly.
     */
    public final void keyReleased(int keycode) {
        // Stored separately from pressedKey, so both a press and a release between two frames are
        // kept.
        releasedKey = keycode;
        synchronized (lock) {
            lock.notifyAll();  // Wake the game loop thread
        }
    }

    /**
     * Called when a key is pressed.
     * Stores the key code and wakes up the game loop.
     *
     * @param keycode The pressed key code
     */
    public final void keyPressed(int keycode) {
        // Runs on the UI thread; only the latest press is kept until handleInput clears it.
        pressedKey = keycode;
        synchronized (lock) {
            lock.notifyAll();  // Wake the game loop thread
        }
    }

    /**
     * Same as {@link #onSettingsChanged()}.
     */
    public final void refresh() {
        onSettingsChanged();
    }

    /**
     * Releases the music, if the sound manager exists.
     */
    public final void pause() {
        // music is null before loading step 4 and after shutdown, hence the check.
        if (music != null) {
            music.releaseMusic();
        }
    }

    /**
     * Resets all screen state and per-frame variables.
     * Called before transitioning to a new state.
     *
     * Clears everything: text, scroll, images, menu selection,
     * commands, and the canvas. Repaints the empty screen.
     */
    private void resetState() {
        // nextState is not touched; every caller sets it, or sets state directly, after this call.
        state = 0;
        stateReady = false;
        // Every menu therefore opens on its first entry.
        selectedIndex = 0;
        textLines = null;
        scrollOffset = 0;
        scrollDirection = 0;
        backgroundColor = 0;
        screenImage = null;
        iconImage = null;
        cursorImage = null;
        barImage = null;
        removeAllCommands();
        canvas.setGameplayMode(false);
        // The forced repaint happens while the state is 0 and not ready, a case in which
        // paintScreen returns without drawing.
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /** Removes all command objects from the canvas. */
    private void removeAllCommands() {
        // All eight commands are removed whichever are attached; MIDP's removeCommand ignores a
        // command that is not on the displayable.
        canvas.removeCommand(backCommand);
        canvas.removeCommand(cancelCommand);
        canvas.removeCommand(confirmCommand);
        canvas.removeCommand(returnCommand);
        canvas.removeCommand(startCommand);
        canvas.removeCommand(saveNameCommand);
        canvas.removeCommand(optionsCommand);
        canvas.removeCommand(okCommand);
    }

    /**
     * Saves progress and shows result message 25 with portrait frame 1;
     * returns to the level intro after 3 seconds.
     */
    public final void showWinScreen() {
        // Unlike the show methods, no resetState is done, so stateReady stays true from play and
        // state 15 paints at once while its 3000 ms timer counts from the zeroed stateTime.
        stateTime = 0;
        removeAllCommands();
        Progress.saveProgress();
        resources.loadGroup(32);  // Load result screen resources

        screenImage = resources.getImages((byte)13)[0];
        resources.setLocked(false);
        // Frame 1 selects the portrait slice at image columns 54 to 107.
        frameIndex = 1;
        textLines = font.wrapText(resources.getString((byte)25), 101, 1);
        state = 15;
    }

    /**
     * Shows the game-over screen with the final score.
     */
    public final void showStats() {
        stateTime = 0;
        removeAllCommands();
        resources.loadGroup(32);  // Load stats screen resources

        screenImage = resources.getImages((byte)13)[0];
        resources.setLocked(false);
        frameIndex = 1;
        textLines = font.wrapText(resources.getString((byte)26), 101, 1);
        StringBuffer temp = new StringBuffer();
        // The score is appended to the second wrapped line, so string 26 must wrap to at least two
        // lines.
        textLines[1] = temp.append(textLines[1]).append(" ").append(String.valueOf(Progress.score)).toString();
        state = 16;
    }

    /**
     * Shows the level-complete result screen.
     * After the last level (world 3, level 5) the final score is shown
     * instead; otherwise a level or world completion message.
     */
    public final void showResult() {
        stateTime = 0;
        removeAllCommands();
        resources.loadGroup(32);  // Load result screen resources
        screenImage = resources.getImages((byte)13)[0];
        resources.setLocked(false);
        frameIndex = 0;
        // Only level 5 of world 3 leads to state 14; on any other level, world 2 level 5 for
        // example, string 24 is shown when the level is 5 and string 23 otherwise, before state 13
        // moves on.
        if (Progress.world == 3 && Progress.level == 5) {
            // Game completely finished!
            textLines = font.wrapText(resources.getString((byte)26), 101, 1);
            StringBuffer temp = new StringBuffer();
            textLines[1] = temp.append(textLines[1]).append(" ").append(String.valueOf(Progress.score)).toString();
            state = 14;
        } else {
            // Level won (regular)
            textLines = font.wrapText(resources.getString(Progress.level == 5 ? (byte)24 : (byte)23), 101, 1);
            state = 13;
        }
    }
}
