/*
 * Runs a MIDP canvas game. The thread started by the constructor loops forever: it steps per-frame
 * logic in updateState, then repaints and waits in serviceRepaints, so paint, through renderState,
 * draws the screen and also moves play states on (win and loss checks, minigame start, tutorial
 * steps). keyPressed first turns game actions into internal key codes, then reacts by screenState,
 * usually by setting a new screenState, resetting frame and page and calling an image loader. Each
 * loader releases the last group before loading its own, and pairImages maps whatever is loaded
 * onto the names the drawers read. keyPressed, updateState and paint are synchronized on the
 * screen object and share the static counters declared here and inherited, so frame and page mean
 * whatever the current state makes of them; progress is kept as one 44-int record in a record
 * store.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import wrapper.WrapperMIDlet;

/**
 * Canvas that owns the game loop thread and routes every key press, per-frame update and paint
 * through one integer state value. The state numbers are shared by keyPressed, updateState,
 * renderState and needsResources, so a new screen has to be handled in each of them.
 */
public final class GameScreen extends GameBase implements Runnable {

    /**
     * Key codes that must arrive in this order to toggle cheatEnabled. keyPressed moves cheatIndex
     * on by one for each match and sets it back to 0 on any other key, without testing that key as
     * a new start. So pressing the first code twice and then the other three leaves the sequence
     * unmatched, because the second press resets the count and the next code no longer matches the
     * first entry.
     */
    public static final int[] cheatKeys = {35, 48, 48, 42};
    /**
     * How many codes of cheatKeys have matched in a row; kept between key presses and set back to
     * 0 on completion or on a mismatch.
     */
    public static int cheatIndex = 0;
    /**
     * Once toggled on, the main menu lets the first and last codes of cheatKeys step the level,
     * play accepts the '7' and '0' keys, and paint writes L and the level number in the top-left
     * corner.
     */
    public static boolean cheatEnabled = false;
    /**
     * Starts true so that paint does nothing until run has finished a first updateState and
     * cleared it. It is also set while renderState runs so that a second paint call returns at
     * once instead of drawing over a frame in progress.
     */
    private static boolean painting = true;

    /**
     * The store opened by the last load, save or check; closeStore closes it and sets it back to
     * null, so between those calls it is normally null.
     */
    public static RecordStore recordStore = null;
    /**
     * Suffix of the record store name: every open uses "b_" plus this value. checkNewGame appends
     * "demo" in demo mode, so a demo keeps its save apart from the full game's.
     */
    public static String saveKey = "dpd";
    /**
     * Index of the current language in langCodes and langNames; stored in save slot 23 and clamped
     * to the found range before the first loadLanguage.
     */
    public static int langIndex = 0;
    /**
     * How many languages loadLanguages found with a text file. With more than one, optionCount
     * grows by one for the language entry, and a start without a save record opens the language
     * picker.
     */
    public static int langCount;
    /**
     * Sized to every row of the lang section, but only the first langCount entries hold codes that
     * passed the file probe, in the same order as langNames.
     */
    public static String[] langCodes;
    public static String[] langNames;
    /**
     * Temporary handle on a text file; the readers clear its sections and set it back to null when
     * they finish normally, so the memory can be collected.
     */
    public static TextResource langFile = null;
    /**
     * Holds checkNewGame's result, which is true when no save record exists yet or the store
     * cannot be read. With that and more than one language, startup opens the language picker;
     * otherwise the saved language is loaded directly.
     */
    public static boolean hasSaveData;
    /**
     * Turned on by loadDemoStrings when the demo section holds a non-empty message for the current
     * language. It blocks Continue and the cheat level keys, and the upgrade screen then ends on
     * the demo screen instead of starting the next level.
     */
    public static boolean demoMode = false;
    /**
     * Text for the demo end screen; a fixed English line is put here only when reading the demo
     * section fails and no message was read before.
     */
    public static String demoMessage;
    /**
     * Address opened by the -6 key on the demo end screen; while it is null that key does nothing
     * there and the screen only pages or goes back.
     */
    public static String demoUrl;
    /**
     * Read from the first row of the urls section, which must start with "portal="; portalEnabled
     * then keeps the portal entry in the main menu, and portalValue comes from the language's
     * portal file.
     */
    public static String portalUrl = null;
    public static String portalValue = null;
    public static boolean portalEnabled = false;
    // Per-run counters and screen state that only this class uses.
    public static int endlessBonus, prisonerTimer, prisonerY, banditTimer, errandFrame, errandPause;
    /**
     * Per-run counts; resetGame zeroes all of these except chainCount, which the minigame start
     * clears.
     */
    public static int nearMissCount, busesPassed, trucksPassed, busesShown, trucksShown, chainCount;
    /**
     * tentSaved, paddySaved and csnSaved become 1 once their special has been shown, so
     * checkSpecialTrigger offers each one only once; resetGame clears them, and loadGameState
     * restores them from slots 19 to 21. tallyTotal is the sum the tally counts up to.
     */
    public static int tentSaved, paddySaved, csnSaved, tallyTotal, stopFlag, spawnDelay, specialPending;
    /**
     * tutorialSeen is 1 once the tutorial has ended or a cheat jump happened, and decides whether
     * a new career opens the tutorial or the first briefing; it is saved in slot 11. bonusLoaded
     * lets loadBonusImages run once per session.
     */
    public static int tutorialSeen, bonusLoaded, signalColumn, dialogCount, heliCount;
    /**
     * resumeState and resumeFrame are what the pause menu returns to. pendingState is the state
     * entered when the loading screen 8195 finishes. soundDelay counts frames before afterFrame
     * serves the sound queue again. stage is the save point Continue resumes at: 0 the briefing, 1
     * the quality screen, 2 the academy, 3 the upgrade screen.
     */
    public static int resumeState, resumeFrame, pendingState, soundDelay, stage;
    /**
     * Drawing offsets that keyPressed and paint both set back to originX and originY before
     * anything is drawn.
     */
    public static int drawX, drawY;
    /**
     * transTargetX is where the menu transition's X moves to; transIcon and transTargetIcon are
     * the icons startTransition picks for its start and end.
     */
    public static int transTargetX, transIcon, transTargetIcon;
    /**
     * Which upgrade was confirmed on page 3 of the upgrade screen; page 4 applies exactly one of
     * them, and every key on page 2 clears all three.
     */
    public static int pickedSignal, pickedRadio, pickedTow;
    /**
     * The radio level saved while the tutorial raises it; -1 when nothing is saved.
     */
    public static int savedRadioLevel = -1;
    /**
     * tutorialInput marks tutorial steps that accept signal keys. signalChanged is set when a key
     * picked a signal on this press. inPauseMenu keeps resumeState from being overwritten when
     * suspendGame runs again while paused. pauseOnResume, set by hideNotify during play, makes
     * updateState open the pause menu on the next frame.
     */
    public static boolean tutorialInput, signalChanged, inPauseMenu, pauseOnResume;
    /**
     * Time the loading screen was entered; updateState keeps that screen up for at least 1200 ms
     * from it.
     */
    public static long loadStart;
    /**
     * Three values set to 0 each time the ending is entered, from the academy or the cheat key.
     */
    public static int[] endingValues = new int[3];
    /**
     * Image slots filled by the load helpers below. releaseImages clears only some of them
     * (textImage, carImage, characterImage, talkboxImage, miniCityImage, playerImage,
     * captainImage, medalImage, academyImage, bongguImage, optionImage and cachedImage), so the
     * menu and bonus images stay loaded across screens.
     */
    public static Image textImage, carImage, boxImage, turtleImage, ambulanceImage, helpImage, snowImage;
    public static Image speedImage, whereImage, optionImage, bonusImage, crashImage, endlessImage, signalImage;
    public static Image playerImage, captainImage, missionIconImage, characterImage, talkboxImage, miniCityImage;
    public static Image medalImage, academyImage, bongguImage, cachedImage;

    /**
     * Takes the whole display and starts the game loop thread, but only while thread is still
     * null.
     */
    public GameScreen() {
        setFullScreenMode(true);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Sets screen metrics once the canvas has its size; run calls it a single time before the loop
     * starts. It centres a 120 by 60 play area: on a 176 by 208 screen originX is 28 and originY
     * is 74.
     */
    public final void initLayout() {
        paused = false;
        exitRequested = false;
        screenWidth = getWidth();
        screenHeight = getHeight();
        originY = (screenHeight - 60) / 2;
        originX = (screenWidth - 120) / 2;
        // A screen below 150 px forces the small layout; nothing here sets largeLayout true, so it
        // otherwise keeps the value it already had.
        if (screenHeight < 150) {
            largeLayout = false;
        }
        // Menu rows are 12 px when the small layout has more than 140 px or the large one more
        // than 150 px, else 11 px; a 145 px screen, which is small layout, gets 12, and a 140 px
        // screen gets 11.
        menuLineHeight = (!largeLayout && screenHeight > 140) || (largeLayout && screenHeight > 150) ? 12 : 11;
        optionRowHeight = 14;
        pauseLineHeight = 12;
        statsRowHeight = 11;
        rowSpacing = 15;
        selectionGapAbove = 0;
        selectionGapBelow = 0;
        // Short screens show fewer text lines per page: one fewer below 140 px and two fewer below
        // 126 px. The paged screens compute rangeStart and rangeEnd from linesPerPage.
        if (screenHeight < 140) {
            linesPerPage--;
        }
        // A 120 px screen passes both tests, so linesPerPage ends two below its starting value.
        if (screenHeight < 126) {
            linesPerPage--;
        }
        initTimer();
        // The back buffer matches the screen size; refreshMenu draws the menu backdrop into it
        // through bufferGraphics, and play and the menus copy it to the screen with
        // drawImage(backBuffer, 0, 0).
        backBuffer = Image.createImage(screenWidth, screenHeight);
        bufferGraphics = backBuffer.getGraphics();
        resetGame();
        // resetGame keeps tutorialFromOptions, so it is cleared here on its own.
        tutorialFromOptions = 0;
    }

    /**
     * Clears the counters of one run: the career start, the tutorial and every new screen layout.
     * It keeps tutorialFromOptions, which the extras menu sets just before calling it.
     */
    public static final void resetGame() {
        frame = 0;
        endlessLevel = 0;
        endlessBonus = 0;
        // The tutorial restarts at scene 1, step 0.
        tutorialScene = 1;
        tutorialStep = 0;
        prisonerTimer = 0;
        prisonerY = 0;
        banditTimer = 0;
        errandFrame = 0;
        errandPause = 0;
        page = 0;
        dialogIndex = 0;
        textReset = false;
        // -1 means no car is selected; drawSelection, the minigame start and checkSpecialTrigger
        // test for it.
        targetIndex = -1;
        focusState = 0;
        meterTarget = 0;
        writingTime = 0;
        meterLimit = 0;
        specialActive = false;
        crashCount = 0;
        nearMissCount = 0;
        carsPassed = 0;
        busesPassed = 0;
        trucksPassed = 0;
        bonusCount = 0;
        busesShown = 0;
        trucksShown = 0;
        careerMonths = 0;
        resultPoints = 0;
        carsPassed = 0;
        comboScore = 0;
        minigameScore = 0;
        specialScore = 0;
        tentSaved = 0;
        paddySaved = 0;
        csnSaved = 0;
        // Both meters start at 50. Outside missions play ends when baseScore reaches boardWidth or
        // drops to 0, or when congestion reaches boardWidth from level 2 on; in missions full
        // congestion is halved instead.
        baseScore = 50;
        congestion = 50;
        tallyTotal = 0;
        spawnTimer = 0;
        spawnCount = 0;
        bonusKind = 0;
        missionComplete = false;
        bonusEnabled = false;
        confirmExit = false;
        // Clears the stored radio level, so a tutorial started after this saves the player's value
        // afresh.
        savedRadioLevel = -1;

        // The mission coin counters; retries and new mission stages also clear them.
        coinCounts[0] = 0;
        coinCounts[1] = 0;
    }

    /**
     * Game loop of the thread started in the constructor; it returns only through exitRequested.
     */
    public final void run() {
        try {
            Thread.sleep(100);
        } catch (Exception e) {
        }
        // initLayout runs on this thread before the loop, so the back buffer exists before the
        // first paint.
        initLayout();
        // 12288 is the first loading state: updateState loads the text painter and images over its
        // first frames and moves on after frame 30.
        screenState = 12288;

        while (true) {
            // Checked once per pass, before any work, so the exit question's -6 key ends the loop
            // at the start of the next pass.
            if (exitRequested) {
                TrafficMayhem.quit();
                return;
            }
            long t0 = System.currentTimeMillis();
            // While hidden the loop only polls every 200 ms; frame does not advance, so every
            // frame-timed screen waits too.
            if (paused) {
                try {
                    Thread.sleep(200);
                } catch (Exception e) {
                }
            } else {
                frame++;
                // frame wraps to 0 at 100000; most states reset it on entry, so only a very long
                // stay in one state sees the wrap.
                if (frame >= 100000) {
                    frame = 0;
                }
                updateState();
                // The first pass clears painting's initial true value; after that paint itself
                // leaves it false at the end of each frame.
                painting = false;
                repaint();
                // serviceRepaints blocks until the pending paint has run, so afterFrame and the
                // timing below include drawing time.
                serviceRepaints();
                afterFrame();
                long sleep = (System.currentTimeMillis() - t0);
                // Play states pace by gameSpeed: a frame should last 160 - 25 * gameSpeed ms, from
                // 135 ms at speed 1 to 35 ms at speed 5, and every other state 100 ms. Time
                // already spent is subtracted: at speed 3 with 50 ms of work the thread sleeps 35
                // ms.
                sleep = (screenState == 12293 || screenState == 12294 ? (160 - (gameSpeed * 25)) : 100) - sleep;
                // At least 10 ms is slept even when a frame ran over its budget.
                if (sleep <= 10) {
                    sleep = 10;
                }
                try {
                    Thread.sleep(sleep);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Called by the platform when the canvas is shown again and by keyPressed after a pause; paint
     * decrements redrawFrames once per painted frame, so the next four frames see it non-zero.
     */
    public final void showNotify() {
        paused = false;
        redrawFrames = 4;
    }

    /**
     * Stops sound and halts frame stepping when the canvas is hidden. In the two play states it
     * also sets pauseOnResume, so updateState opens the pause menu on the first frame back.
     */
    public final void hideNotify() {
        stopSound();
        if (screenState == 12293 || screenState == 12294) {
            pauseOnResume = true;
        }
        paused = true;
    }

    /**
     * Opens the pause menu (12296). resumeState is taken only on the first call, so a second
     * suspend while the menu is open does not make it resume to itself; resumeFrame is taken on
     * every call.
     */
    public final void suspendGame() {
        if (!inPauseMenu) {
            resumeState = screenState;
        }
        inPauseMenu = true;
        resumeFrame = frame;
        screenState = 12296;
        stopSound();
    }

    /**
     * Handles one key press; being synchronized with updateState and paint, it never runs in the
     * middle of a frame's logic or drawing.
     */
    public final synchronized void keyPressed(int keyCode) {
        // A key while paused restarts the loop the same way showNotify does.
        if (paused) {
            showNotify();
        }
        // Some branches draw at once (drawImage, drawCharacterPanel, drawBriefing), so the draw
        // offsets are reset before the switch.
        drawX = originX;
        drawY = originY;
        // cheat key check
        if (keyCode == cheatKeys[cheatIndex]) {
            cheatIndex++;
            // On the last code the flag toggles and keyCode becomes 0, which no branch below tests
            // for, so finishing the sequence does not also act on the screen.
            if (cheatIndex == cheatKeys.length) {
                cheatIndex = 0;
                cheatEnabled = !cheatEnabled;
                keyCode = 0;
            }
        } else {
            cheatIndex = 0;
        }
        // -6 and -7 keep their raw codes. Any other key with a game action is rewritten: FIRE to
        // -804, UP to -800, DOWN to -801, LEFT to -802, RIGHT to -803. A key without an action
        // keeps its code, and getGameAction's IllegalArgumentException for an invalid code is
        // caught and leaves it unchanged.
        if (keyCode != -6 && keyCode != -7) {
            try {
                int gameAction = getGameAction(keyCode);
                if (gameAction == Canvas.FIRE) {
                    keyCode = -804;
                }
                if (gameAction == Canvas.UP) {
                    keyCode = -800;
                }
                if (gameAction == Canvas.DOWN) {
                    keyCode = -801;
                }
                if (gameAction == Canvas.LEFT) {
                    keyCode = -802;
                }
                if (gameAction == Canvas.RIGHT) {
                    keyCode = -803;
                }
            } catch (Exception e) {
            }
        }
        // The branches read the codes as mapped above. The helpers pair them as isLeftKey -800
        // (from UP), isRightKey -801 (from DOWN), isUpKey -802 (from LEFT) and isDownKey -803
        // (from RIGHT), so a branch testing isLeftKey answers to the UP action, while branches
        // that test -802 and -803 directly answer to LEFT and RIGHT.
        switch (screenState) {
            // Keys are ignored while the startup screens load.
            case 4097:
            case 12288:
                break;
            case 4098:
                // First prompt: confirm turns sound on and back turns it off. Either way the
                // choice is saved and the main menu opens.
                // The loaded save point (stage) is kept, so Continue resumes there.
                if (isSelectKey(keyCode) || keyCode == -7) {
                    if (isSelectKey(keyCode)) {
                        soundOn = 1;
                        playSound(20);
                    } else {
                        soundOn = 0;
                    }
                    // Saves with kind 0, so the loaded career is written back along with the new
                    // sound setting.
                    saveGameState(0);
                    screenState = 4099;
                    // The menu backdrop is drawn into the back buffer here, and the menu screens
                    // copy it each frame.
                    refreshMenu();
                    // frame restarts so the main menu's select check waits its three frames again.
                    frame = 0;
                }
                break;
            case 4099:
                // Cheat level stepping, main menu only and never in demo mode: the first code of
                // cheatKeys moves down and the last one up, wrapping over 1 to 15, so level 1
                // stepped down gives 15.
                if (cheatEnabled && !demoMode && (keyCode == 35 || keyCode == 42)) {
                    if (keyCode == 35) {
                        currentLevel--;
                        if (currentLevel < 1) {
                            currentLevel = 15;
                        }
                    }
                    if (keyCode == 42) {
                        currentLevel++;
                        if (currentLevel > 15) {
                            currentLevel = 1;
                        }
                    }
                    // levelQuality starts at level 2, so level 3 reads levelQuality[1]; level 1
                    // has no entry and gets 0.
                    if (currentLevel < 2) {
                        quality = 0;
                    } else {
                        quality = MapData.levelQuality[currentLevel - 2];
                    }
                    // maxLevel follows the jump, so it stays at 15 or less and the Continue rule
                    // for maxLevel above 15 is not met by a jump alone.
                    maxLevel = currentLevel;

                    // Makes sure the Continue entry is offered after a cheat jump, because
                    // hasContinue may depend on careerMonths being non-zero.
                    if (careerMonths == 0) {
                        careerMonths = 1;
                    }
                    // Level 7 or higher also unlocks endless mode, and the tutorial counts as
                    // seen; both go into the save below.
                    if (currentLevel >= 7) {
                        endlessUnlocked = 1;
                    }
                    tutorialSeen = 1;
                    saveGameState(0);
                }
                // While the exit question is open, keys are ignored until frame passes 3 (it was
                // reset when the question opened); then -6 ends the loop and -7 closes the
                // question.
                if (confirmExit) {
                    if (frame > 3) {
                        if (keyCode == -6) {
                            exitRequested = true;
                        } else if (keyCode == -7) {
                            confirmExit = false;
                            stopSound();
                            playSound(20);
                            frame = 0;
                        }
                    }
                } else if (popup > 0 && keyCode == -7) {
                    // Back closes an open popup and stays in the menu.
                    popup = 0;
                } else if (isSelectKey(keyCode)) {
                    // The title backdrop image is released on any choice from the main menu.
                    titleBackImage = null;
                    stopSound();
                    // Without a portal the menu has one entry fewer (updateState lowered
                    // mainMenuCount), so positions from 3 up shift by one to keep one number per
                    // action: 0 mode choice, 1 Continue, 2 the stats pages, 3 portal, 4 options, 5
                    // extras, 6 exit. Without a portal, position 3 becomes 4 and opens the
                    // options.
                    int menuIndex = mainMenuIndex;
                    if (!portalEnabled && menuIndex >= 3) {
                        menuIndex++;
                    }
                    if (menuIndex == 0) {
                        startTransition(4099, 4100);
                        screenState = 4100;
                        frame = 0;
                    } else if (menuIndex == 1) {
                        if (demoMode) {
                            showDemoEnd();
                        } else {
                            // A career that went past level 15 resumes at the academy, whose
                            // level-15 visit leads to the ending.
                            if (maxLevel > 15 && currentLevel >= 15) {
                                stage = 2;
                            }
                            // The bonus images load once; bonusLoaded stays 1 afterwards, and
                            // releaseImages clears only the player and captain images of that
                            // group.
                            if (bonusLoaded != 1) {
                                loadBonusImages();
                                bonusLoaded = 1;
                            }
                            frame = 0;
                            page = 0;
                            bonusSubKind = 0;

                            stopSound();

                            // Each branch loads only the images its screen draws, since every
                            // group loader releases the previous group first.
                            if (stage == 0) {
                                screenState = 12291;
                                textReset = true;
                                dialogIndex = 0;
                                loadCityImages();
                                endlessLevel = 0;
                                loadLevel(0);
                                playSound(7);
                            } else {
                                if (stage == 1) {
                                    screenState = 12305;
                                    stopSound();
                                    frame = 0;
                                    loadMedalImages();
                                    initQualityScreen();
                                } else if (stage == 2) {
                                    screenState = 12306;
                                    textReset = true;
                                    dialogIndex = 0;
                                    loadAcademyImages();
                                    redrawFrames = 2;
                                    initAcademy();
                                    playSound(7);
                                } else if (stage == 3) {
                                    screenState = 12307;
                                    loadAcademyImages();
                                    initUpgradeScreen();
                                    page = 0;
                                }
                            }
                        }
                    } else if (menuIndex == 2) {
                        // Each menu target starts the icon transition from the main menu's panel
                        // to its own before switching state.
                        startTransition(4099, 4113);
                        screenState = 4113;
                        frame = 0;
                        statsPage = 0;
                    } else if (menuIndex == 4) {
                        startTransition(4099, 4112);
                        screenState = 4112;
                        frame = 0;
                    } else if (menuIndex == 5) {
                        startTransition(4099, 4101);
                        screenState = 4101;
                        frame = 0;
                    } else if (menuIndex == 3) {
                        startTransition(4099, 8193);
                        screenState = 8193;
                        textReset = true;
                        frame = 0;
                    } else if (menuIndex == 6) {
                        // Exit only opens the question; the answer is read on later presses once
                        // frame passes 3.
                        confirmExit = true;
                        frame = 0;
                    }
                } else if (popup == 0 && (isRightKey(keyCode) || isLeftKey(keyCode))) {
                    // Left and right come through isRightKey and isLeftKey, so they answer to DOWN
                    // or 8 and UP or 2. scrollPos starts at the old entry's offset and
                    // scrollTarget is the new one's, menuLineHeight px per entry; updateState
                    // moves between them, and select is refused until it arrives.
                    menuScrolling = true;
                    scrollPos = (mainMenuIndex * menuLineHeight);
                    if (isRightKey(keyCode)) {
                        mainMenuIndex++;
                        // Continue is skipped when hasContinue is false: from entry 0 right goes
                        // to 2, and from 2 left goes back to 0.
                        if (mainMenuIndex == 1 && !hasContinue()) {
                            mainMenuIndex++;
                        }
                        // Wraps past the last entry; mainMenuCount already excludes the portal
                        // entry when there is no portal.
                        if (mainMenuIndex > MapData.mainMenuCount - 1) {
                            mainMenuIndex = 0;
                        }
                    } else if (isLeftKey(keyCode)) {
                        mainMenuIndex--;
                        if (mainMenuIndex == 1 && !hasContinue()) {
                            mainMenuIndex--;
                        }
                        if (mainMenuIndex < 0) {
                            mainMenuIndex = MapData.mainMenuCount - 1;
                        }
                    }
                    scrollTarget = (mainMenuIndex * menuLineHeight);
                }
                break;
            case 4100:
                // popup above 0 means a question is open, and the popup branches below take the
                // keys instead of the mode list.
                if (popup <= 0) {
                    if (popup == 0 && isSelectKey(keyCode)) {
                        // Reached when the choice is Endless mode, or New Game with no progress to
                        // lose. Choosing New Game with existing careerMonths instead opens the overwrite
                        // confirmation in the else branch.
                        if (modeIndex != 0 || careerMonths <= 0 || popup != 0) {
                            // Endless is still locked: a popup opens and the mode stays on
                            // endless, so the popup branch below knows which question it is.
                            if (modeIndex == 1 && endlessUnlocked == 0) {
                                modeIndex = 1;
                                popup = 1;
                                break;
                            } else {
                                if (bonusLoaded != 1) {
                                    loadBonusImages();
                                    bonusLoaded = 1;
                                }
                                // A new career resets the progress fields in memory only;
                                // renderState writes them to the save on the first intro frame
                                // (frame 1, page 0).
                                if (modeIndex == 0) {
                                    page = 0;
                                    pageCount = 0;
                                    textReset = true;
                                    screenState = 12289;
                                    maxLevel = 1;
                                    quality = 0;
                                    signalLevel = 0;
                                    panelPoints = 0;
                                    towLevel = 0;
                                    resetGame();
                                } else if (modeIndex == 1) {
                                    // Endless opens its own intro pages and leaves the career
                                    // fields as they are.
                                    screenState = 12290;
                                    page = 0;
                                    pageCount = 0;
                                    textReset = true;
                                    resetGame();
                                }
                                // The mode list is back on New Game the next time it opens.
                                modeIndex = 0;
                                frame = 0;
                                redrawFrames = 2;
                                loadCityImages();
                                updateIntro();
                                playSound(7);
                            }
                        } else {
                            // New Game over existing progress: modeIndex 0 with popup 1 is the
                            // overwrite question handled below.
                            modeIndex = 0;
                            popup = 1;
                        }
                    } else if (keyCode == -7) {
                        startTransition(4100, 4099);
                        screenState = 4099;
                        stopSound();
                        playSound(20);
                        modeIndex = 0;
                        frame = 0;
                    } else if (isRightKey(keyCode) || isLeftKey(keyCode)) {
                        menuScrolling = true;
                        scrollPos = (modeIndex * menuLineHeight);
                        modeIndex = 1 - modeIndex;
                        scrollTarget = (modeIndex * menuLineHeight);
                    }
                } else if (modeIndex == 0) {
                    // Overwrite confirmed with -6 once frame passes 2: saveGameState(3) zeroes the
                    // career both in memory and in the record before the intro starts.
                    if (keyCode == -6) {
                        if (frame > 2) {
                            if (bonusLoaded != 1) {
                                loadBonusImages();
                                bonusLoaded = 1;
                            }
                            resetGame();
                            // bonusEnabled is cleared before the save, so slot 15 starts the new
                            // career at 0.
                            bonusEnabled = false;
                            saveGameState(3);
                            popup = 0;
                            screenState = 12289;
                            page = 0;
                            pageCount = 0;
                            textReset = true;
                            maxLevel = 1;
                            quality = 0;
                            signalLevel = 0;
                            panelPoints = 0;
                            towLevel = 0;
                            modeIndex = 0;
                            frame = 0;
                            redrawFrames = 2;
                            loadCityImages();
                            updateIntro();
                            stopSound();
                            playSound(7);
                        }
                    } else if (keyCode == -7) {
                        popup = 0;
                        closePopup();
                    }
                } else if (modeIndex == 1) {
                    // The locked-endless popup closes on any key.
                    popup = 0;
                    closePopup();
                }
                break;
            case 4101:
                // Extras list: 0 the tutorial, 1 the guide pages, 2 the character pages, 3 the
                // pages of state 4117 that creditsPage turns.
                if (isSelectKey(keyCode)) {
                    if (extrasIndex == 0) {
                        if (bonusLoaded != 1) {
                            loadBonusImages();
                            bonusLoaded = 1;
                        }
                        // Set before resetGame, which keeps it; the tutorial's end checks it to
                        // come back here instead of starting a career.
                        tutorialFromOptions = 1;
                        screenState = 12292;
                        resetGame();
                        prisonerTimer = 0;
                        prisonerY = 0;
                        banditTimer = 0;
                        errandPause = 0;
                        timerPhase = 0;
                        tutorialScene = 1;
                        stopSound();
                        loadCarImages();
                        // The tutorial map loads here; if object data is still missing, the check
                        // after the switch sends the state through the loading screen first.
                        loadLevel(0);
                        frame = 0;
                    } else if (extrasIndex == 1) {
                        startTransition(4101, 4104);
                        screenState = 4104;
                        textReset = true;
                        frame = 0;
                    } else if (extrasIndex == 2) {
                        startTransition(4101, 4105);
                        screenState = 4105;
                        frame = 0;
                    } else if (extrasIndex == 3) {
                        startTransition(4101, 4117);
                        screenState = 4117;
                        textReset = true;
                        frame = 0;
                    }
                } else if (keyCode == -7) {
                    // Back returns to the main menu with the menu sound and the extras cursor on
                    // its first entry.
                    startTransition(4101, 4099);
                    screenState = 4099;
                    stopSound();
                    playSound(20);
                    extrasIndex = 0;
                    frame = 0;
                } else if (isRightKey(keyCode) || isLeftKey(keyCode)) {
                    // Four extras entries, wrapping 0 to 3 in both directions.
                    menuScrolling = true;
                    scrollPos = (extrasIndex * menuLineHeight);
                    if (isRightKey(keyCode)) {
                        extrasIndex++;
                        if (extrasIndex > 3) {
                            extrasIndex = 0;
                        }
                    } else if (isLeftKey(keyCode)) {
                        extrasIndex--;
                        if (extrasIndex < 0) {
                            extrasIndex = 3;
                        }
                    }
                    scrollTarget = (extrasIndex * menuLineHeight);
                }
                break;
            case 4104:
            case 4105:
                // On the guide and character pages only -802 and -803 (the LEFT and RIGHT actions)
                // turn pages; every other key except -7 is ignored.
                if (keyCode != -802 && keyCode != -803) {
                    if (keyCode == -7) {
                        // When pauseIndex is 1 back returns to the pause menu over the saved back
                        // buffer; otherwise it goes to the extras list with both page counters
                        // reset.
                        if (pauseIndex == 1) {
                            screenState = 12296;
                            characterPage = 0;
                            drawImage(backBuffer, 0, 0);
                        } else {
                            startTransition(screenState, 4101);
                            screenState = 4101;
                            guidePage = 0;
                            characterPage = 0;
                            frame = 0;
                        }
                    }
                } else {
                    if (screenState == 4104) {
                        if (keyCode == -802) {
                            guidePage--;
                            if (guidePage < 0) {
                                guidePage = guidePageCount - 1;
                            }
                        } else if (keyCode == -803) {
                            guidePage++;
                            if (guidePage >= guidePageCount) {
                                guidePage = 0;
                            }
                        }
                        rangeStart = guidePage * linesPerPage;
                        rangeEnd = (guidePage + 1) * linesPerPage;
                        updateGuide();
                    } else if (screenState == 4105) {
                        if (keyCode == -802) {
                            if (characterPage > 0) {
                                characterPage--;
                            } else {
                                // Four character pages, 0 to 3, wrapping both ways.
                                characterPage = 3;
                            }
                        } else if (keyCode == -803) {
                            if (characterPage < 3) {
                                characterPage++;
                            } else {
                                characterPage = 0;
                            }
                        }
                        drawCharacterPanel();
                    }
                    // frame restarts so the select delay applies on the new page.
                    frame = 0;
                }
                break;
            case 4112:
                // Leaving the options saves them. stage is set to 0 first, so the save point also
                // moves back to the briefing.
                if (keyCode == -7) {
                    // With sound on, the menu waits 20 frames before afterFrame serves the sound
                    // queue again.
                    if (soundOn == 1) {
                        soundDelay = 20;
                    }
                    stage = 0;
                    saveGameState(0);
                    startTransition(4112, 4099);
                    screenState = 4099;
                    stopSound();
                    playSound(20);
                    optionIndex = 0;
                    refreshMenu();
                    frame = 0;
                } else if (isRightKey(keyCode) || isLeftKey(keyCode)) {
                    // The options list wraps over optionCount entries, which include the language
                    // entry only when more than one language was found.
                    menuScrolling = true;
                    scrollPos = (optionIndex * menuLineHeight);
                    if (isRightKey(keyCode)) {
                        optionIndex++;
                        if (optionIndex > (optionCount - 1)) {
                            optionIndex = 0;
                        }
                    } else if (isLeftKey(keyCode)) {
                        optionIndex--;
                        if (optionIndex < 0) {
                            optionIndex = optionCount - 1;
                        }
                    }
                    scrollTarget = (optionIndex * menuLineHeight);
                } else if (isUpKey(keyCode) || isDownKey(keyCode) || isSelectKey(keyCode)) {
                    // Up, down and select change the option under the cursor. The sound entry
                    // toggles and stops or starts sound at once.
                    if (optionIndex == MapData.optionSound) {
                        soundOn = 1 - soundOn;
                        if (soundOn == 0) {
                            stopSound();
                        } else {
                            startSound();
                        }
                    } else if (optionIndex == MapData.optionSpeed) {
                        // Speed cycles 1 to 5: up lowers it (1 wraps to 5), down and select raise
                        // it (5 wraps to 1). A higher gameSpeed means shorter play frames in run.
                        if (isUpKey(keyCode)) {
                            gameSpeed--;
                            if (gameSpeed < 1) {
                                gameSpeed = 5;
                            }
                        } else {
                            gameSpeed++;
                            if (gameSpeed > 5) {
                                gameSpeed = 1;
                            }
                        }
                    } else if (optionIndex == MapData.optionLanguage) {
                        // The text image is dropped and collected before the next language,
                        // wrapping over langCount, loads its text table; refreshMenu then redraws
                        // the backdrop with the new text.
                        textImage = null;
                        System.gc();
                        if (isUpKey(keyCode)) {
                            langIndex--;
                            if (langIndex < 0) {
                                langIndex = langCount - 1;
                            }
                        } else {
                            langIndex++;
                            if (langIndex > langCount - 1) {
                                langIndex = 0;
                            }
                        }
                        loadLanguage(langIndex);
                        refreshMenu();
                    }
                }
                break;
            case 4113:
                // The two stats pages flip on either page key.
                if (keyCode == -802 || keyCode == -803) {
                    statsPage = 1 - statsPage;
                    updateHelp();
                } else if (keyCode == -7) {
                    startTransition(4113, 4099);
                    screenState = 4099;
                    stopSound();
                    playSound(20);
                    frame = 0;
                }
                break;
            case 4117:
                // These pages wrap over bestScore pages; rangeStart and rangeEnd pick linesPerPage
                // lines as on the guide pages.
                if (keyCode == -802 || keyCode == -803) {
                    if (keyCode == -802) {
                        creditsPage--;
                        if (creditsPage < 0) {
                            creditsPage = bestScore - 1;
                        }
                    } else if (keyCode == -803) {
                        creditsPage++;
                        if (creditsPage >= bestScore) {
                            creditsPage = 0;
                        }
                    }
                    rangeStart = creditsPage * linesPerPage;
                    rangeEnd = (creditsPage + 1) * linesPerPage;
                    updateGuide();
                    frame = 0;
                } else if (keyCode == -7) {
                    creditsPage = 0;
                    startTransition(4117, 4101);
                    screenState = 4101;
                    guidePage = 0;
                    characterPage = 0;
                    refreshMenu();
                    frame = 0;
                }
                break;
            case 4120:
            case 4121:
                break;
            case 4129:
                // Language picker at first start: select loads the chosen language and moves on to
                // the sound question.
                if (isSelectKey(keyCode)) {
                    loadLanguage(langIndex);
                    screenState = 4098;
                    refreshMenu();
                } else if (isRightKey(keyCode) || isLeftKey(keyCode)) {
                    menuScrolling = true;
                    scrollPos = (langIndex * menuLineHeight);
                    if (isRightKey(keyCode)) {
                        langIndex++;
                        if (langIndex > langCount - 1) {
                            langIndex = 0;
                        }
                    } else if (isLeftKey(keyCode)) {
                        langIndex--;
                        if (langIndex < 0) {
                            langIndex = langCount - 1;
                        }
                    }
                    scrollTarget = (langIndex * menuLineHeight);
                }
                break;
            case 8193:
                // -6 on the portal page opens portalUrl and then quits the application.
                if (keyCode == -6) {
                    TrafficMayhem.openUrl(portalUrl);
                    TrafficMayhem.quit();
                } else if (keyCode == -7) {
                    startTransition(8193, 4099);
                    screenState = 4099;
                    stopSound();
                    playSound(20);
                    frame = 0;
                } else if (keyCode == -802 || keyCode == -803) {
                    // Portal pages wrap over listPageCount.
                    if (keyCode == -802) {
                        portalPage--;
                        if (portalPage < 0) {
                            portalPage = listPageCount - 1;
                        }
                    } else if (keyCode == -803) {
                        portalPage++;
                        if (portalPage >= listPageCount) {
                            portalPage = 0;
                        }
                    }
                    rangeStart = portalPage * linesPerPage;
                    rangeEnd = (portalPage + 1) * linesPerPage;
                    updatePortal();
                    frame = 0;
                }
                break;
            case 8194:
                // -6 opens demoUrl and quits only when a url was read and frame has passed 5; in
                // every other case the keys go back or turn pages like the other text screens.
                if (demoUrl == null || keyCode != -6 || frame <= 5) {
                    if (keyCode == -7) {
                        startTransition(8194, 4099);
                        screenState = 4099;
                        stopSound();
                        playSound(20);
                        frame = 0;
                    } else if (keyCode == -802 || keyCode == -803) {
                        if (keyCode == -802) {
                            demoPage--;
                            if (demoPage < 0) {
                                demoPage = demoPageCount - 1;
                            }
                        } else if (keyCode == -803) {
                            demoPage++;
                            if (demoPage >= demoPageCount) {
                                demoPage = 0;
                            }
                        }
                        rangeStart = demoPage * linesPerPage;
                        rangeEnd = (demoPage + 1) * linesPerPage;
                        updateDemo();
                        frame = 0;
                    }
                } else {
                    TrafficMayhem.openUrl(demoUrl);
                    TrafficMayhem.quit();
                }
                break;
            case 12289:
                // Intro pages take select or back once frame passes 6. Select shows the next page,
                // back skips past the last one; with pageCount 3, the third select moves on.
                if (isSelectKey(keyCode) || keyCode == -7) {
                    if (frame > 6) {
                        frame = 0;
                        page++;
                        if (page >= pageCount || keyCode == -7) {
                            page = 0;
                            // A player who has seen the tutorial goes straight to the level 1
                            // briefing; otherwise the tutorial starts, through the loading screen
                            // if object data is missing.
                            if (tutorialSeen == 1) {
                                screenState = 12291;
                                textReset = true;
                                dialogIndex = 0;
                                currentLevel = 1;
                                loadLevel(0);
                                playSound(7);
                            } else {
                                screenState = 12292;
                                stopSound();
                                loadCarImages();
                                loadLevel(0);
                            }
                        } else if (keyCode != -7) {
                            updateIntro();
                        }
                    }
                }
                break;
            case 12290:
                // Endless intro: the last page starts round 1 of endless play with currentLevel
                // set to 15, whose map row endless play then uses.
                if (isSelectKey(keyCode) || keyCode == -7) {
                    if (frame > 6) {
                        frame = 0;
                        page++;
                        if (page >= pageCount || keyCode == -7) {
                            page = 0;
                            screenState = 12294;
                            stopSound();
                            loadLevelUpImages();
                            currentLevel = 15;
                            endlessLevel = 1;
                            endlessBonus = 0;
                            loadLevel(0);
                        } else if (keyCode != -7) {
                            updateIntro();
                        }
                    }
                }
                break;
            case 12291:
                if (isSelectKey(keyCode) || keyCode == -7) {
                    // Briefing keys count once frame passes 2.
                    if (frame > 2) {
                        frame = 0;
                        page++;
                        // The number of dialog boxes in the briefing depends on the mission type
                        // and stage in mission mode, and on the level otherwise. Both tables are
                        // indexed from 1, so bonusKind and level must be 1 or more here.
                        if (bonusEnabled) {
                            dialogCount = MapData.missionDialogCounts[bonusKind - 1][bonusSubKind];
                        } else {
                            dialogCount = MapData.briefingDialogCounts[currentLevel - 1];
                        }
                        // Once page passes the box's page count the next dialog box starts, and
                        // textReset is set while boxes remain.
                        if (page >= pageCount) {
                            dialogIndex++;
                            if (dialogIndex < dialogCount) {
                                textReset = true;
                            }
                        }
                        if (dialogIndex < dialogCount && keyCode != -7) {
                            if (!textReset) {
                                rangeStart = page * 3;
                                rangeEnd = (page + 1) * 3;
                            }
                        } else {
                            // Back or the last box starts the level; setupLevel first sets
                            // bonusKind from the level.
                            setupLevel();
                            page = 0;
                            endlessLevel = 0;
                            screenState = 12293;
                            stopSound();
                            loadCarImages();
                            loadLevel(0);
                        }
                    }
                }
                break;
            case 12292:
                // tutorialInput is recomputed on every key from scene and step: scene 1 steps 14
                // to 19, scene 2 steps 6 to 26, scene 3 steps 8 to 30.
                tutorialInput = false;
                if (tutorialScene == 1 && tutorialStep >= 14 && tutorialStep < 20) {
                    tutorialInput = true;
                }
                if (tutorialScene == 2 && tutorialStep > 5 && tutorialStep < 27 && tutorialStep < 50) {
                    tutorialInput = true;
                }
                if (tutorialScene == 3 && tutorialStep > 7 && tutorialStep < 31) {
                    tutorialInput = true;
                }
                // Scene 1 opening text: select advances steps 0 to 4, and step 4 jumps to 15.
                if (tutorialScene == 1 && tutorialStep < 5 && !tutorialInput && isSelectKey(keyCode)) {
                    if (tutorialStep == 4) {
                        tutorialStep = 15;
                    } else {
                        tutorialStep++;
                    }
                    frame = 0;
                } else {
                    // Scene 1 ends at step 20 on select and loads the next scene's map.
                    if (tutorialScene == 1 && tutorialStep == 20 && isSelectKey(keyCode)) {
                        tutorialScene++;
                        tutorialStep = 0;
                        frame = 0;
                        loadLevel(currentLevel);
                    } else if (tutorialScene == 2 && tutorialStep <= 3 && isSelectKey(keyCode)) {
                        // Scene 2 text: select advances steps 0 to 3, and step 3 jumps to 6.
                        if (tutorialStep == 3) {
                            tutorialStep = 6;
                        } else {
                            tutorialStep++;
                        }
                        frame = 0;
                    } else if (tutorialScene == 2 && tutorialStep >= 50 && tutorialStep <= 60 && keyCode != -7 && isSelectKey(keyCode)) {
                        // go to scene 3
                        tutorialScene = 3;
                        // Steps 50 to 60 close scene 2; select loads scene 3's map.
                        tutorialStep = 0;
                        loadLevel(currentLevel);
                        frame = 0;
                    } else if (tutorialScene == 2 && tutorialStep == 100 && isSelectKey(keyCode)) {
                        tutorialStep++;
                        frame = 0;
                    } else if (tutorialScene == 2 && tutorialStep == 101 && isSelectKey(keyCode)) {
                        // Step 100 goes on to 101 on select, and 101 returns to step 6.
                        tutorialStep = 6;
                        frame = 0;
                    } else if (tutorialScene == 3 && tutorialStep <= 4 && isSelectKey(keyCode)) {
                        // Scene 3 text: select advances steps 0 to 4, and step 4 jumps to 8.
                        if (tutorialStep == 4) {
                            tutorialStep = 8;
                        } else {
                            tutorialStep++;
                        }
                        frame = 0;
                    } else if (tutorialScene == 3 && tutorialStep > 31 && tutorialStep < 100 && isSelectKey(keyCode)) {
                        // Of the steps from 32 to 99 only 32 ends scene 3 on select; renderState
                        // also ends it by itself after 8 frames.
                        if (tutorialScene == 3 && tutorialStep == 32) {
                            tutorialScene = 4;
                            tutorialStep = 0;
                            loadLevel(currentLevel);
                            frame = 0;
                        }
                    } else if (tutorialScene == 4 && tutorialStep < 32 && isSelectKey(keyCode)) {
                        // Scene 4 on select: step 4 clears banditTimer for the colour game of
                        // steps 5 and 6, step 6 reloads the map, step 8 jumps to 31 and then to
                        // 32, and step 1 skips to 3; other steps advance by one.
                        if (tutorialStep == 4) {
                            banditTimer = 0;
                        } else if (tutorialStep == 6) {
                            loadLevel(0);
                        } else if (tutorialStep == 8) {
                            tutorialStep = 31;
                        }
                        if (tutorialStep == 1) {
                            tutorialStep = 3;
                        } else {
                            tutorialStep++;
                        }
                        frame = 0;
                    } else if ((tutorialScene == 4 && tutorialStep == 32) || keyCode == -7) {
                        // -7 never passes isSelectKey, so back always falls through to this branch
                        // and ends the tutorial from any scene and step; scene 4 step 32 ends it
                        // on any key.
                        if (tutorialScene == 4 && tutorialStep == 32) {
                            tutorialScene++;
                        }
                        tutorialStep++;
                        tutorialStep = 0;
                        frame = 0;
                        if (tutorialScene == 5 || keyCode == -7) {
                            // The tutorial's colour game set panelPoints; the player's own value
                            // is put back and the slot emptied.
                            if (savedRadioLevel != -1) {
                                panelPoints = savedRadioLevel;
                                savedRadioLevel = -1;
                            }
                            tutorialSeen = 1;
                            // From the extras list, the level kept in savedLevel comes back and
                            // the extras list reopens; otherwise a new career starts at the level
                            // 1 briefing and is saved.
                            if (tutorialFromOptions == 1) {
                                if (savedLevel != 0) {
                                    currentLevel = savedLevel;
                                    savedLevel = 0;
                                }
                                tutorialFromOptions = 0;
                                screenState = 4101;
                                stopSound();
                                loadOptionImages();
                                refreshMenu();
                                restoreExtras();
                            } else {
                                currentLevel = 1;
                                saveGameState(0);
                                screenState = 12291;
                                textReset = true;
                                dialogIndex = 0;
                                loadCityImages();
                                currentLevel = 1;
                                loadLevel(0);
                                playSound(7);
                            }
                            frame = 0;
                            tutorialScene = 1;
                        } else {
                            loadLevel(currentLevel);
                        }
                    } else if (tutorialInput) {
                        // Tutorial signal keys: each direction owns one signal and works only when
                        // the scene's row in tutorialSignals is non-zero in that signal's column:
                        // left signal 1 (column 0), down signal 2 (column 2), right signal 3
                        // (column 4), up signal 4 (column 6).
                        signalChanged = false;
                        if (isLeftKey(keyCode) && MapData.tutorialSignals[tutorialScene - 1][0] != 0) {
                            signalIndex = 1;
                            signalChanged = true;
                            signalColumn = 0;
                            if (tutorialScene == 1) {
                                if (tutorialStep == 9) {
                                    // Step 9 advances on left only when car 0's field 6 is below 3
                                    // and signal 1 is not 2, that is when this press is about to
                                    // switch it back to 2.
                                    if (objectTable[0][6] < 3 && signalStates[signalIndex - 1] != 2) {
                                        tutorialStep++;
                                        frame = 0;
                                    }
                                } else if (tutorialStep == 14) {
                                    // Step 14 advances on the first left press.
                                    tutorialStep++;
                                    frame = 0;
                                }
                            }
                        } else if (isUpKey(keyCode) && MapData.tutorialSignals[tutorialScene - 1][6] != 0) {
                            signalIndex = 4;
                            signalChanged = true;
                            signalColumn = 6;
                        } else if (isDownKey(keyCode) && MapData.tutorialSignals[tutorialScene - 1][2] != 0) {
                            signalIndex = 2;
                            signalChanged = true;
                            signalColumn = 2;
                        } else if (isRightKey(keyCode) && MapData.tutorialSignals[tutorialScene - 1][4] != 0) {
                            signalIndex = 3;
                            signalChanged = true;
                            signalColumn = 4;
                        }
                        if (signalChanged) {
                            // Each press toggles between 2 and another value. From 2 the new value
                            // comes from the signal's map entry: 1 gives 3 when the next column
                            // holds 2 or 3, else 1; 2 gives 0; 3 gives 3; any other entry leaves
                            // it at 2. From any other value it returns to 2. With entries 1 and 2
                            // the signal alternates 2, 3, 2.
                            if (signalStates[signalIndex - 1] == 2) {
                                if (MapData.tutorialSignals[tutorialScene - 1][signalColumn] == 1) {
                                    if (MapData.tutorialSignals[tutorialScene - 1][signalColumn + 1] == 2 || MapData.tutorialSignals[tutorialScene - 1][signalColumn + 1] == 3) {
                                        signalStates[signalIndex - 1] = 3;
                                    } else {
                                        signalStates[signalIndex - 1] = 1;
                                    }
                                } else {
                                    if (MapData.tutorialSignals[tutorialScene - 1][signalColumn] == 2) {
                                        signalStates[signalIndex - 1] = 0;
                                    } else {
                                        if (MapData.tutorialSignals[tutorialScene - 1][signalColumn] == 3) {
                                            signalStates[signalIndex - 1] = 3;
                                        }
                                    }
                                }
                                // cellHeads holds four slots per signal, and -500 marks an empty
                                // slot. The change sound plays only when at least one of the first
                                // two slots holds a car and none of the queued cars has a movement
                                // state above 2.
                                if (!(cellHeads[(signalIndex - 1) * 4] == -500 && cellHeads[(signalIndex - 1) * 4 + 1] == -500)) {
                                    if (!((cellHeads[(signalIndex - 1) * 4] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4]][6] > 2))) {
                                        if (!((cellHeads[(signalIndex - 1) * 4 + 1] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4 + 1]][6] > 2))) {
                                            playSound(10);
                                        }
                                    }
                                }
                            } else {
                                // Switching back to 2 plays sound 11 under the same queue test as
                                // above.
                                signalStates[signalIndex - 1] = 2;
                                if (!(cellHeads[(signalIndex - 1) * 4] == -500 && cellHeads[(signalIndex - 1) * 4 + 1] == -500)) {
                                    if (!((cellHeads[(signalIndex - 1) * 4] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4]][6] > 2))) {
                                        if (!((cellHeads[(signalIndex - 1) * 4 + 1] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4 + 1]][6] > 2))) {
                                            playSound(11);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case 12293:
            case 12294:
                // A story level opens on its stage intro (levelStarted 0); from frame 2 select
                // starts it, zeroing the per-level scores and setting signals 1 to 3 to 2. Endless
                // play has no such wait.
                if (screenState == 12293 && levelStarted == 0 && frame > 1) {
                    if (isSelectKey(keyCode)) {
                        levelStarted = 1;
                        comboScore = 0;
                        minigameScore = 0;
                        specialScore = 0;
                        spawnCount = 0;
                        spawnDelay = 0;
                        signalStates[0] = 2;
                        signalStates[1] = 2;
                        signalStates[2] = 2;
                    }
                } else {
                    // Same switching as in the tutorial, but on levelSignals' row for
                    // currentLevel; endless play reads row 15 because it keeps currentLevel at 15.
                    signalChanged = false;
                    if (isLeftKey(keyCode) && MapData.levelSignals[currentLevel - 1][0] != 0) {
                        signalIndex = 1;
                        signalChanged = true;
                        signalColumn = 0;
                    } else if (isUpKey(keyCode) && MapData.levelSignals[currentLevel - 1][6] != 0) {
                        signalIndex = 4;
                        signalChanged = true;
                        signalColumn = 6;
                    } else if (isDownKey(keyCode) && MapData.levelSignals[currentLevel - 1][2] != 0) {
                        signalIndex = 2;
                        signalChanged = true;
                        signalColumn = 2;
                    } else if (isRightKey(keyCode) && MapData.levelSignals[currentLevel - 1][4] != 0) {
                        signalIndex = 3;
                        signalChanged = true;
                        signalColumn = 4;
                    }
                    if (signalChanged) {
                        if (signalStates[signalIndex - 1] == 2) {
                            if (MapData.levelSignals[currentLevel - 1][signalColumn] == 1) {
                                if (MapData.levelSignals[currentLevel - 1][signalColumn + 1] == 2 || MapData.levelSignals[currentLevel - 1][signalColumn + 1] == 3) {
                                    signalStates[signalIndex - 1] = 3;
                                } else {
                                    signalStates[signalIndex - 1] = 1;
                                }
                            } else {
                                if (MapData.levelSignals[currentLevel - 1][signalColumn] == 2) {
                                    signalStates[signalIndex - 1] = 0;
                                } else {
                                    if (MapData.levelSignals[currentLevel - 1][signalColumn] == 3) {
                                        signalStates[signalIndex - 1] = 3;
                                    }
                                }
                            }
                            if (!(cellHeads[(signalIndex - 1) * 4] == -500 && cellHeads[(signalIndex - 1) * 4 + 1] == -500)) {
                                if (!((cellHeads[(signalIndex - 1) * 4] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4]][6] > 2))) {
                                    if (!((cellHeads[(signalIndex - 1) * 4 + 1] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4 + 1]][6] > 2))) {
                                        playSound(10);
                                    }
                                }
                            }
                        } else {
                            signalStates[signalIndex - 1] = 2;
                            if (!(cellHeads[(signalIndex - 1) * 4] == -500 && cellHeads[(signalIndex - 1) * 4 + 1] == -500)) {
                                if (!((cellHeads[(signalIndex - 1) * 4] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4]][6] > 2))) {
                                    if (!((cellHeads[(signalIndex - 1) * 4 + 1] != -500) && (objectTable[cellHeads[(signalIndex - 1) * 4 + 1]][6] > 2))) {
                                        playSound(11);
                                    }
                                }
                            }
                        }
                    }
                    // Pressing 5 or fire while a car is selected and focusState is 1 starts a
                    // minigame. In story mode this only happens from level 3, and endless mode
                    // always allows it. Every car's field 8 is cleared first.
                    if ((keyCode == Canvas.KEY_NUM5 || keyCode == -804) && targetIndex != -1 && (screenState == 12294 || currentLevel >= 3) && focusState == 1) {
                        // chainCount and stopFlag restart for the minigame.
                        chainCount = 0;
                        stopFlag = 0;
                        for (int i = 0; i < carCount; i++) {
                            objectTable[i][8] = 0;
                        }
                        frame = 0;
                        if (screenState == 12294) {
                            // Endless allows the helicopter game on every fourth round only:
                            // endlessLevel 3, 7, 11 and so on draw focusState with randomRange(2,
                            // 4), other rounds with randomRange(2, 3).
                            if (endlessLevel % 4 == 3) {
                                focusState = randomRange(2, 4);
                            } else {
                                focusState = randomRange(2, 3);
                            }
                        } else {
                            // Story levels fix the game by level: 3 the helicopter game, 4 and 8
                            // the colour game, 5 the writing game.
                            if (currentLevel == 3) {
                                focusState = 4;
                            } else if (currentLevel == 4) {
                                // colour game
                                focusState = 2;
                            } else if (currentLevel == 5) {
                                // writing game
                                focusState = 3;
                            } else if (currentLevel == 6) {
                                // Level 6 picks a game only in a mission: missionGoals[0] set
                                // gives 3, missionGoals[1] set gives 2, and with both set 2 wins
                                // because it is checked last.
                                if (bonusEnabled) {
                                    focusState = randomRange(2, 3);
                                    if (missionGoals[0]) {
                                        focusState = 3;
                                    }
                                    if (missionGoals[1]) {
                                        focusState = 2;
                                    }
                                }
                            } else if (currentLevel == 8) {
                                // colour game
                                focusState = 2;
                            } else if (currentLevel == 9 || currentLevel == 10 || currentLevel == 11) {
                                focusState = randomRange(2, 4);
                            } else if (currentLevel == 7 || currentLevel == 12 || currentLevel == 13 || currentLevel == 14 || currentLevel == 15) {
                                focusState = randomRange(2, 3);
                                if (bonusEnabled && bonusSubKind == 1) {
                                    // currentLevel / 3 is 5 only at level 15, so the goal override
                                    // applies only there with bonusSubKind 1; levels 12 to 14 give
                                    // 4.
                                    if ((currentLevel / 3) == 5) {
                                        if (missionGoals[0]) {
                                            focusState = 2;
                                        }
                                        if (missionGoals[1]) {
                                            focusState = 3;
                                        }
                                    }
                                }
                            }
                        }
                        // Each game draws its own parameter: meterTarget with randomRange(11, 20)
                        // for the colour game, writingTime with randomRange(20, 88) for the
                        // writing game, meterLimit with randomRange(45, 88) for the helicopter
                        // game.
                        if (focusState == 2) {
                            meterTarget = randomRange(11, 20);
                        }
                        if (focusState == 3) {
                            writingTime = randomRange(20, 88);
                        }
                        if (focusState == 4) {
                            meterLimit = randomRange(45, 88);
                        }
                        // renderState opens the minigame 5 frames later, and only when focusState
                        // is then 2, 3 or 4.
                        playSound(12);
                    } else if (keyCode == -7 && frame > 2) {
                        suspendGame();
                        drawImage(backBuffer, 0, 0);
                        stopSound();
                    }
                }
                if (cheatEnabled) {
                    // '7' adds 100 to baseScore, 200 in endless mode along with 100 endless bonus,
                    // and marks a running mission complete.
                    if (keyCode == '7') {
                        baseScore += 100;
                        if (bonusEnabled) {
                            missionComplete = true;
                        }
                        if (screenState == 12294) {
                            baseScore += 100;
                            endlessBonus += 100;
                        }
                    } else if (keyCode == '0') {
                        // Sets up the ending as the academy's level-15 exit does.
                        page = 0;
                        screenState = 12310;
                        creditPage = 1;
                        endingValues[0] = 0;
                        endingValues[1] = 0;
                        endingValues[2] = 0;
                        // Cheat jump to the ending. It records the current careerMonths in the normal
                        // score table on the way.
                        insertSortedValue(12293, careerMonths);
                        creditsInit = false;
                        initEnding();
                        loadCarAndLogo();
                        creditScroll = 0;
                    }
                }
                break;
            case 12295:
                // Minigame keys while minigamePhase is 5 or less; above that the result is up and
                // any key closes it.
                if (minigamePhase <= 5) {
                    if (focusState == 2) { // colour game
                        // In the intro phase select sets frame to 51, which renderState takes as
                        // the start of the game.
                        if (minigamePhase == 0) {
                            if (isSelectKey(keyCode)) {
                                frame = 51;
                            }
                        } else if (isSelectKey(keyCode)) {
                            // Only the first confirm counts. timerPhase keeps the frame it happened
                            // on, and 0 means not pressed yet.
                            if (timerPhase == 0) {
                                timerPhase = frame;
                            }
                        }
                    } else if (focusState == 3) { // writing game
                        if (minigamePhase == 0 && isSelectKey(keyCode)) {
                            frame = 51;
                        } else {
                            // Writing game: four arrows are entered in order, the first from frame
                            // 40, then 41, 42 and 43, one press each. Left stores 0, down 1, up 2,
                            // right 3, and each match with writingTarget adds 1 to meterPhase. A
                            // key without a direction leaves the slot at -1 for a later press.
                            if (writingInput[0] == -1 && frame >= 40) {
                                if (isLeftKey(keyCode)) {
                                    writingInput[0] = 0;
                                } else if (isDownKey(keyCode)) {
                                    writingInput[0] = 1;
                                } else if (isRightKey(keyCode)) {
                                    writingInput[0] = 3;
                                } else if (isUpKey(keyCode)) {
                                    writingInput[0] = 2;
                                }
                                if (writingInput[0] == writingTarget[0]) {
                                    meterPhase++;
                                }
                            } else if (writingInput[1] == -1 && frame >= 41) {
                                if (isLeftKey(keyCode)) {
                                    writingInput[1] = 0;
                                } else if (isDownKey(keyCode)) {
                                    writingInput[1] = 1;
                                } else if (isRightKey(keyCode)) {
                                    writingInput[1] = 3;
                                } else if (isUpKey(keyCode)) {
                                    writingInput[1] = 2;
                                }
                                if (writingInput[1] == writingTarget[1]) {
                                    meterPhase++;
                                }
                            } else if (writingInput[2] == -1 && frame >= 42) {
                                if (isLeftKey(keyCode)) {
                                    writingInput[2] = 0;
                                } else if (isDownKey(keyCode)) {
                                    writingInput[2] = 1;
                                } else if (isRightKey(keyCode)) {
                                    writingInput[2] = 3;
                                } else if (isUpKey(keyCode)) {
                                    writingInput[2] = 2;
                                }
                                if (writingInput[2] == writingTarget[2]) {
                                    meterPhase++;
                                }
                            } else if (writingInput[3] == -1 && frame >= 43) {
                                boolean entered = false;
                                if (isLeftKey(keyCode)) {
                                    writingInput[3] = 0;
                                    entered = true;
                                } else if (isDownKey(keyCode)) {
                                    writingInput[3] = 1;
                                    entered = true;
                                } else if (isRightKey(keyCode)) {
                                    writingInput[3] = 3;
                                    entered = true;
                                } else if (isUpKey(keyCode)) {
                                    writingInput[3] = 2;
                                    entered = true;
                                }
                                if (entered) {
                                    if (writingInput[3] == writingTarget[3]) {
                                        meterPhase++;
                                    }
                                    // Speed score from the fourth arrow, as the percent of
                                    // writingTime left. With writingTime 60 and the arrow at frame
                                    // 70, (60 - 30) * 100 / 60 = 50, between 33 and 65, giving -3;
                                    // 66 or more gives 0, and under 33, late arrows included, -6.
                                    writingBonus = (((writingTime - (frame - 40)) * 100) / writingTime);
                                    if (writingBonus >= 66) {
                                        writingBonus = 0;
                                    } else if (writingBonus >= 33) {
                                        writingBonus = -3;
                                    } else {
                                        writingBonus = -6;
                                    }
                                    // Adding 100 marks the entry finished while the match count, 0
                                    // to 4, stays in the low digits.
                                    meterPhase += 100;
                                    frame = 0;
                                }
                            }
                        }
                    } else if (focusState == 4) { // helicopter game
                        if (minigamePhase == 0 && isSelectKey(keyCode)) {
                            frame = 51;
                        } else {
                            // Helicopter game: keys count while some target still needs presses.
                            // Keys 1 to 6 (2, 4, 5 and 6 also through left, up, select and down)
                            // lower their own target by one, never below 0; every press, hit or
                            // miss, adds to heliPresses, and heliKey and heliFlash record the last
                            // key.
                            if ((heliTargets[0] + heliTargets[1] + heliTargets[2] + heliTargets[3] + heliTargets[4] + heliTargets[5]) != 0) {
                                if (keyCode == Canvas.KEY_NUM1) {
                                    if (heliTargets[0] > 0) {
                                        heliTargets[0] = heliTargets[0] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 1;
                                    heliFlash = 3;
                                } else if ((keyCode == Canvas.KEY_NUM2) || (isLeftKey(keyCode))) {
                                    if (heliTargets[1] > 0) {
                                        heliTargets[1] = heliTargets[1] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 2;
                                    heliFlash = 3;
                                } else if (keyCode == Canvas.KEY_NUM3) {
                                    if (heliTargets[2] > 0) {
                                        heliTargets[2] = heliTargets[2] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 3;
                                    heliFlash = 3;
                                } else if ((keyCode == Canvas.KEY_NUM4) || (isUpKey(keyCode))) {
                                    if (heliTargets[3] > 0) {
                                        heliTargets[3] = heliTargets[3] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 4;
                                    heliFlash = 3;
                                } else if ((keyCode == Canvas.KEY_NUM5) || (isSelectKey(keyCode))) {
                                    if (heliTargets[4] > 0) {
                                        heliTargets[4] = heliTargets[4] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 5;
                                    heliFlash = 3;
                                } else if ((keyCode == Canvas.KEY_NUM6) || (isDownKey(keyCode))) {
                                    if (heliTargets[5] > 0) {
                                        heliTargets[5] = heliTargets[5] - 1;
                                    }
                                    heliPresses++;
                                    heliKey = 6;
                                    heliFlash = 3;
                                }
                            }
                        }
                    }
                } else {
                    // A key on the result ends the minigame with the same bookkeeping as
                    // renderState's own end: endless adds resultPoints to baseScore, story adds it
                    // to minigameScore, and a result of exactly 10 also lowers congestion by 10.
                    frame = 0;
                    if (endlessLevel > 0) {
                        screenState = 12294;
                        baseScore += resultPoints;
                    } else {
                        screenState = 12293;
                        minigameScore += resultPoints;
                        if (resultPoints == 10) {
                            congestion -= 10;
                        }
                    }
                    resultPoints = 0;
                    focusState = 0;
                    minigamePhase = 0;
                    resultSoundPlayed = 0;
                }
                break;
            case 12296:
                if (confirmQuit) {
                    if (keyCode == -6) {
                        confirmQuit = false;
                        // Quitting a story level costs one unit of careerMonths and saves at the briefing
                        // stage. Quitting endless mode reloads the save to drop the run's changes
                        // while keeping the current sound setting, then records the reached round.
                        if (endlessLevel == 0) {
                            careerMonths--;
                            stage = 0;
                            saveGameState(0);
                        } else {
                            int keptSound = soundOn;
                            loadGameState();
                            if (soundOn != keptSound) {
                                soundOn = keptSound;
                                saveGameState(0);
                            }
                            insertSortedValue(12294, endlessLevel);
                            endlessLevel = 0;
                        }
                        // After the quit the pause cursor is back on its first entry and Continue
                        // is preselected in the main menu when it is offered.
                        pauseIndex = 0;
                        screenState = 4099;
                        stopSound();
                        playSound(20);
                        inPauseMenu = false;
                        if (soundOn == 1) {
                            soundDelay = 20;
                        }
                        loadOptionImages();
                        refreshMenu();
                        mainMenuIndex = hasContinue() ? 1 : 0;
                        frame = 0;
                        page = 0;
                    } else if (keyCode == -7) {
                        confirmQuit = false;
                    }
                } else if (specialActive) {
                    // A special's message pages three lines at a time with select; past the last
                    // page play resumes, the special is marked seen and saveGameState(4) writes
                    // only the special flags, language and score tables over the last saved slots.
                    if (isSelectKey(keyCode)) {
                        frame = 0;
                        page++;
                        if (page >= pageCount) {
                            screenState = 12293;
                            if (specialType == 1) {
                                tentSaved = 1;
                            } else if (specialType == 2) {
                                paddySaved = 1;
                            } else if (specialType == 3) {
                                csnSaved = 1;
                            }
                            specialActive = false;
                            saveGameState(4);
                        } else if (!textReset) {
                            rangeStart = page * 3;
                            rangeEnd = (page + 1) * 3;
                        }
                    }
                } else if (isRightKey(keyCode) || isLeftKey(keyCode)) {
                    // The pause list moves with isRightKey and isLeftKey and wraps over
                    // pauseItemCount entries.
                    menuScrolling = true;
                    scrollPos = (pauseIndex * pauseLineHeight);
                    if (isRightKey(keyCode)) {
                        pauseIndex++;
                        if (pauseIndex > (MapData.pauseItemCount - 1)) {
                            pauseIndex = 0;
                        }
                    } else if (isLeftKey(keyCode)) {
                        pauseIndex--;
                        if (pauseIndex < 0) {
                            pauseIndex = MapData.pauseItemCount - 1;
                        }
                    }
                    scrollTarget = (pauseIndex * pauseLineHeight);
                } else if (isSelectKey(keyCode)) {
                    if (pauseIndex == MapData.pauseResume) {
                        inPauseMenu = false;
                        // Resuming restores the frame taken in suspendGame, so frame-timed play
                        // continues where it stopped; a minigame paused before frame 30 is set up
                        // again with initMinigame.
                        frame = resumeFrame;
                        screenState = resumeState;
                        redrawFrames = 2;
                        if (screenState == 12295 && frame < 30) {
                            initMinigame();
                        }

                        // suspendGame stopped all sound, so focusState 1 and 5 start their sounds
                        // 3 and 26 again.
                        if (focusState == 1) {
                            playSound(3);
                        } else if (focusState == 5) {
                            playSound(26);
                        }
                    } else if (pauseIndex == MapData.pauseControls) {
                        // Controls page from the pause menu; its back key returns here when
                        // pauseIndex is 1.
                        screenState = 4105;
                    } else if (pauseIndex == MapData.pauseSound) {
                        if (soundOn == 0) {
                            soundOn = 1;
                            startSound();
                        } else {
                            soundOn = 0;
                            stopSound();
                        }
                    } else if (pauseIndex == MapData.pauseSpeed) {
                        // Speed only rises here, wrapping from 5 to 1.
                        gameSpeed++;
                        if (gameSpeed > 5) {
                            gameSpeed = 1;
                        }
                    } else if (pauseIndex == MapData.pauseQuit) {
                        // Quit only opens the question; on a later press -6 quits and -7 cancels.
                        confirmQuit = true;
                    }
                }
                break;
            case 12297:
                // A won level (baseScore above 0, congestion below boardWidth) goes to the tally
                // on a key once frame passes 10, and a key between frames 4 and 10 sets frame to
                // 10 so the next one passes. renderState sets frame to 11 on every paint of a won
                // level.
                if (baseScore > 0 && congestion < boardWidth) {
                    if (frame > 10) {
                        screenState = 12304;
                        rangeStart = 0;
                        // Each tally count starts from a random point up to 20 below its final
                        // value: with carsPassed 35 bonusCount comes from randomRange(15, 35),
                        // with 12 from randomRange(0, 12).
                        if (carsPassed > 20) {
                            rangeStart = carsPassed - 20;
                        }
                        bonusCount = randomRange(rangeStart, carsPassed);
                        rangeStart = 0;
                        if (minigameScore > 20) {
                            rangeStart = minigameScore - 20;
                        }
                        subScores[1] = randomRange(rangeStart, minigameScore);
                        rangeStart = 0;
                        if (specialScore > 20) {
                            rangeStart = specialScore - 20;
                        }
                        subScores[2] = randomRange(rangeStart, specialScore);
                        frame = 0;
                        page = 0;
                    } else if (frame > 3) {
                        frame = 10;
                    }
                } else {
                    // A lost level: an open popup closes with -6 and takes every other key.
                    if (popup > 0) {
                        if (keyCode == -6) {
                            popup = 0;
                        }
                    } else if (isSelectKey(keyCode)) {
                        frame = 0;
                        page = 0;
                        // Select retries. A story mission goes back to its briefing with goals and
                        // coin counts cleared, a plain story level restarts at once, and endless
                        // reloads the save, records the reached round and starts again from round
                        // 1.
                        if (endlessLevel == 0) {
                            if (bonusEnabled) {
                                screenState = 12291;
                                coinCounts[0] = 0;
                                coinCounts[1] = 0;
                                missionGoals[0] = false;
                                missionGoals[1] = false;
                                textReset = true;
                                dialogIndex = 0;
                                bonusSubKind = 0;
                                loadCityImages();
                                loadLevel(0);
                                stage = 0;
                                saveGameState(0);
                                playSound(7);
                                redrawFrames = 2;
                                drawBriefing();
                            } else {
                                screenState = 12293;
                                loadCarImages();
                                loadLevel(0);
                                stage = 0;
                                saveGameState(0);
                            }
                        } else {
                            screenState = 12294;
                            stopSound();
                            loadLevelUpImages();
                            // loadGameState drops this run's in-memory changes before
                            // insertSortedValue records endlessLevel and saves.
                            loadGameState();
                            insertSortedValue(12294, endlessLevel);
                            currentLevel = 15;
                            endlessLevel = 1;
                            endlessBonus = 0;
                            loadLevel(0);
                        }
                    } else if (keyCode == -7 && frame > 1) {
                        // Back to the main menu. A story level saves at the briefing stage;
                        // endless reloads the save but keeps the current sound setting, writing it
                        // back only if it changed, then records the round.
                        if (endlessLevel == 0) {
                            stage = 0;
                            saveGameState(0);
                        } else {
                            int keptSound = soundOn;
                            loadGameState();
                            if (soundOn != keptSound) {
                                soundOn = keptSound;
                                saveGameState(0);
                            }
                            insertSortedValue(12294, endlessLevel);
                            endlessLevel = 0;
                        }
                        screenState = 4099;
                        stopSound();
                        playSound(20);
                        loadOptionImages();
                        if (soundOn == 1) {
                            soundDelay = 20;
                        }
                        refreshMenu();
                        mainMenuIndex = hasContinue() ? 1 : 0;
                        resetMenu();
                        frame = 0;
                        page = 0;
                    }
                }
                break;
            case 12304:
                if (isSelectKey(keyCode)) {
                    // During the count-up the shown total is (frame - 4) * 5. A select after frame
                    // 4 jumps frame to 5 + tallyTotal / 5 so the product reaches the total: for
                    // 137 frame becomes 32 and (32 - 4) * 5 = 140. A select after the count-up
                    // turns to page 1, which renderState leaves once frame passes 7.
                    if (((frame - 4) * 5) < tallyTotal && frame > 4 && page == 0) {
                        frame = (5 + (tallyTotal / 5));
                    } else if (((frame - 4) * 5) >= tallyTotal && page == 0) {
                        page = 1;
                        frame = 0;
                    }
                }
                break;
            case 12305:
                if (isSelectKey(keyCode)) {
                    // Experience count-up: a select before expShown reaches quality or expMax
                    // jumps it there; a later select, once frame passes 1, moves on to the academy
                    // on a level-up, to the next briefing in a mission, or back to play, and the
                    // new stage is saved.
                    if ((quality == expShown || expShown == expMax) && frame > 1) {
                        frame = 0;
                        expShown = 0;
                        if (levelUp) {
                            screenState = 12306;
                            textReset = true;
                            dialogIndex = 0;
                            loadAcademyImages();
                            redrawFrames = 2;
                            initAcademy();
                            stage = 2;
                            playSound(7);
                        } else if (bonusEnabled) {
                            screenState = 12291;
                            textReset = true;
                            dialogIndex = 0;
                            loadCityImages();
                            loadLevel(0);
                            stage = 0;
                            playSound(7);
                        } else {
                            screenState = 12293;
                            stopSound();
                            loadCarImages();
                            // A restored career reaches here before the object data was read.
                            if (spriteImages == null) {
                                loadImages("/object.pak");
                            }
                            if (mapData == null) {
                                loadFrames("/object.bin");
                            }
                            loadLevel(0);
                            stage = 0;
                        }
                        saveGameState(0);
                    } else {
                        expShown = quality;
                        frame = 0;
                    }
                }
                break;
            case 12306:
                // Academy dialogs work like the briefing; page 100 marks them finished, and the
                // screen then waits for select to open the upgrade screen.
                if (page != 100) {
                    if (keyCode == -7 || isSelectKey(keyCode)) {
                        frame = 0;
                        page++;
                        // Box count per level from academyDialogCounts, indexed from level 1.
                        dialogCount = MapData.academyDialogCounts[currentLevel - 1];
                        if (page >= pageCount) {
                            dialogIndex++;
                            if (dialogIndex < dialogCount) {
                                textReset = true;
                            }
                        }
                        if (page <= 100 && (dialogIndex >= dialogCount || keyCode == -7)) {
                            // At level 15 the academy ends the career with the ending; other
                            // levels wait on page 100.
                            if (currentLevel == 15) {
                                page = 0;
                                screenState = 12310;
                                stopSound();
                                creditPage = 1;
                                endingValues[0] = 0;
                                endingValues[1] = 0;
                                endingValues[2] = 0;
                                insertSortedValue(12293, careerMonths);
                                creditsInit = false;
                                initEnding();
                                loadCarAndLogo();
                                creditScroll = 0;
                            } else {
                                page = 100;
                            }
                        } else if (!textReset) {
                            // Three lines per page as in the briefing, drawn at once.
                            rangeStart = page * 3;
                            rangeEnd = (page + 1) * 3;
                            redrawFrames = 2;
                            drawAcademy();
                        }
                    }
                } else if (isSelectKey(keyCode)) {
                    // Save point 3: Continue now reopens the upgrade screen.
                    page = 0;
                    screenState = 12307;
                    stopSound();
                    stage = 3;
                    saveGameState(0);
                    initUpgradeScreen();
                    textReset = true;
                }
                break;
            case 12307:
                // Any key on page 0 opens the choice page 2.
                if (page == 0) {
                    page = 2;
                    frame = 0;
                } else if (page == 2) {
                    // Page 2: -802 and -803 (LEFT and RIGHT actions) cycle the three upgrades with
                    // wrap, and select moves to the confirm page 3; any key here also clears the
                    // picks.
                    if (keyCode == -803) {
                        upgradeIndex++;
                        if (upgradeIndex > 2) {
                            upgradeIndex = 0;
                        }
                        frame = 0;
                    } else if (keyCode == -802) {
                        upgradeIndex--;
                        if (upgradeIndex < 0) {
                            upgradeIndex = 2;
                        }
                        frame = 0;
                    } else if (isSelectKey(keyCode)) {
                        page = 3;
                    }
                    pickedSignal = 0;
                    pickedRadio = 0;
                    pickedTow = 0;
                } else if (page == 3) {
                    // Page 3: -6 takes the upgrade under the cursor, -7 goes back to the choice.
                    if (keyCode == -6) {
                        if (upgradeIndex == 0) {
                            pickedSignal = 1;
                        } else if (upgradeIndex == 1) {
                            pickedRadio = 1;
                        } else if (upgradeIndex == 2) {
                            pickedTow = 1;
                        }
                        page = 4;
                        frame = 0;
                        playSound(14);
                    } else if (keyCode == -7) {
                        page = 2;
                        frame = 0;
                    }
                } else if (page == 4 && frame > 2) {
                    // Page 4, after frame 2: select starts the next level's briefing and applies
                    // the one pick, raising signalLevel, panelPoints or towLevel by one, and saves
                    // stage 0 with it.
                    if (isSelectKey(keyCode)) {
                        // A demo stops here on the demo end screen without starting the next
                        // level.
                        if (demoMode) {
                            showDemoEnd();
                        } else {
                            currentLevel++;
                            screenState = 12291;
                            textReset = true;
                            dialogIndex = 0;
                            loadLevel(0);
                            frame = 0;
                            page = 0;
                            upgradeIndex = 0;
                            if (pickedSignal == 1) {
                                signalLevel++;
                            } else if (pickedRadio == 1) {
                                panelPoints++;
                            } else if (pickedTow == 1) {
                                towLevel++;
                            }
                            stage = 0;
                            saveGameState(0);
                            redrawFrames = 2;

                            drawBriefing();
                            playSound(7);
                        }
                    }
                }
                break;
            case 12310:
                // The ending has pages 1 to 16. Back skips to page 16 and then to 17. Page 17
                // resets frame, so crashY can time the close.
                if (creditPage < 16 && (isSelectKey(keyCode) || isRightKey(keyCode) || isDownKey(keyCode))) {
                    creditPage++;
                    creditsInit = true;
                }
                if (keyCode == -7) {
                    if (creditPage == 1) {
                        creditPage = 2;
                        creditsInit = true;
                    } else if (creditPage > 1 && creditPage < 16) {
                        creditPage = 16;
                        creditsInit = true;
                    } else if (creditPage == 16) {
                        creditPage = 17;
                        frame = 0;
                    }
                }
                break;
        }
        // After any key, a new state that draws with object data is diverted through the loading
        // screen while mapData or spriteImages is null; pendingState keeps the target and
        // loadStart the time. The tutorial from the extras list with the data not yet loaded goes
        // 4101, 8195, then 12292.
        if (needsResources(screenState) && (mapData == null || spriteImages == null)) {
            pendingState = screenState;
            screenState = 8195;
            frame = 0;
            loadStart = System.currentTimeMillis();
        }
    }

    /**
     * True for states that draw with mapData and spriteImages. The academy needs them only at
     * level 15, because the ending follows it.
     */
    public final boolean needsResources(int state) {
        switch (state) {
            case 12289:
            case 12290:
            case 12291:
            case 12292:
            case 12294:
                return true;
            case 12306:
                return currentLevel == 15;
        }
        return false;
    }

    /**
     * Select is refused while a menu scroll runs and during frames 0 to 2 of a screen, except in
     * the tutorial, which reads keys from its first frame. FIRE (-804), -6 and the 5 key all
     * count.
     */
    public final boolean isSelectKey(int keyCode) {
        return !menuScrolling
                && (frame > 2 || screenState == 12292)
                && (keyCode == -804 || keyCode == -6 || keyCode == Canvas.KEY_NUM5);
    }

    /**
     * Accepts -800, which keyPressed makes from the UP action, and the 2 key.
     */
    public final boolean isLeftKey(int keyCode) {
        return keyCode == -800 || keyCode == Canvas.KEY_NUM2;
    }

    /**
     * Accepts -801, made from the DOWN action, and the 8 key.
     */
    public final boolean isRightKey(int keyCode) {
        return keyCode == -801 || keyCode == Canvas.KEY_NUM8;
    }

    /**
     * Accepts -802, made from the LEFT action, and the 4 key.
     */
    public final boolean isUpKey(int keyCode) {
        return keyCode == -802 || keyCode == Canvas.KEY_NUM4;
    }

    /**
     * Accepts -803, made from the RIGHT action, and the 6 key.
     */
    public final boolean isDownKey(int keyCode) {
        return keyCode == -803 || keyCode == Canvas.KEY_NUM6;
    }

    /**
     * Opens the demo end screen on the menu backdrop; Continue and the upgrade screen call it in
     * demo mode.
     */
    public final void showDemoEnd() {
        screenState = 8194;
        textReset = true;
        frame = 0;
        loadOptionImages();
        refreshMenu();
    }

    /**
     * Per-frame logic, run by the loop before each repaint. Much of play is moved on in
     * renderState, so this covers the startup loading, the loading screen, the resume pause, and
     * the menu scroll and icon animations.
     */
    public final synchronized void updateState() {
        switch (screenState) {
            case 12288:
                // Startup work is spread over frames 1 to 3, with drawProgress painting in
                // between.
                if (frame == 1) {
                    TextPainter.init();
                    loadLogoImages();
                } else if (frame == 2) {
                    loadTitleImages();
                } else if (frame == 3) {
                    transition = new Transition(1, 26);
                }
                if (frame > 30) {
                    screenState = 4097;
                    frame = 0;
                    System.gc();
                }
                break;
            case 4097:
                // Frame 1 reads the language list; a second language adds the language entry to
                // the options.
                if (frame == 1) {
                    loadLanguages();
                    if (langCount > 1) {
                        optionCount++;
                    }
                }
                // Frame 2 reads the demo and portal strings; without a portal the main menu loses
                // an entry, which keyPressed's menuIndex shift relies on.
                if (frame == 2) {
                    loadDemoStrings(0);
                    if (!portalEnabled) {
                        MapData.mainMenuCount--;
                    }
                }
                // Frame 3 checks for a save record; frame 4 loads it, or writes defaults, and
                // derives bonusKind from the saved level.
                if (frame == 3) {
                    hasSaveData = checkNewGame();
                }
                if (frame == 4) {
                    loadGameState();
                    setupLevel();
                }
                // Frame 5 loads the saved language unless the picker will open; a saved index
                // beyond the found languages falls back to 0.
                if (frame == 5 && (!hasSaveData || langCount <= 1)) {
                    if (langIndex < 0 || langIndex >= langCount) {
                        langIndex = 0;
                    }
                    loadLanguage(langIndex);
                }
                // After frame 28 the menu images load and either the picker (no save yet and
                // several languages) or the sound question opens.
                if (frame > 28) {
                    frame = 0;
                    loadMenuImages();
                    loadOptionImages();
                    if (hasSaveData && langCount > 1) {
                        screenState = 4129;
                    } else {
                        screenState = 4098;
                    }
                    refreshMenu();
                }
                break;
            case 8195:
                // The loading screen does its work on frame 2, after frame 1 has painted the black
                // screen.
                if (frame == 2) {
                    if (needsResources(pendingState)) {
                        try {
                            // Image groups are released before the object data loads; the load is
                            // wrapped so a failure still lets the pending state open.
                            releaseImages();
                            if (spriteImages == null) {
                                loadImages("/object.pak");
                            }
                            if (mapData == null) {
                                loadFrames("/object.bin");
                            }
                            // The tutorial and the level-15 academy both get the tutorial map:
                            // screenState is 12292 only while initTutorial runs, since loadLevel
                            // reads the current state, and is then set back. Other states get the
                            // city images.
                            if (pendingState == 12292 || (pendingState == 12306 && currentLevel == 15)) {
                                screenState = 12292;
                                initTutorial();
                                screenState = 8195;
                                loadCarImages();
                            } else {
                                loadCityImages();
                            }
                        } catch (Exception e) {
                        }
                    }
                    // keep the loading screen up for at least 1.2 seconds
                    long elapsed = (System.currentTimeMillis() - loadStart);
                    // The screen stays up at least 1200 ms in all: after 400 ms of loading the
                    // thread sleeps 800 ms more. The sleep holds the lock of this synchronized
                    // method, so key presses wait until it ends.
                    try {
                        if (elapsed < 1200) {
                            Thread.sleep(1200 - elapsed);
                        }
                    } catch (Exception e) {
                    }
                    // The target state starts from frame 0 with two redraw frames.
                    screenState = pendingState;
                    frame = 0;
                    redrawFrames = 2;
                }
                break;
            // Menu and text screens have no per-frame logic here.
            case 8194:
            case 8193:
            case 4129:
            case 4113:
            case 4112:
            case 4104:
            case 4101:
            case 4100:
            case 4099:
            case 4098:
                break;
            case 12293:
            case 12294:
                // After the canvas was hidden in play, the first frame back opens the pause menu,
                // except on a story level past frame 1 that still waits for its start key.
                if (!(screenState == 12293 && levelStarted == 0 && frame > 1) && pauseOnResume) {
                    pauseOnResume = false;
                    suspendGame();
                    drawImage(backBuffer, 0, 0);
                    stopSound();
                }
                break;
        }
        // Menu scroll: scrollPos moves toward scrollTarget by 4 px per frame, 12 when more than 20
        // px away and 24 when more than 50. From 0 to 60 it goes 24, 36, 48, 52, 56, 60. The step
        // is not clamped, so a distance of 10 ends at 12.
        if (menuScrolling) {
            int moveSpeed = 4;
            if (Math.abs(scrollPos - scrollTarget) > 50) {
                moveSpeed = 24;
            } else if (Math.abs(scrollPos - scrollTarget) > 20) {
                moveSpeed = 12;
            }
            if (scrollPos < scrollTarget) {
                scrollPos += moveSpeed;
                if (scrollPos >= scrollTarget) {
                    menuScrolling = false;
                }
            } else {
                scrollPos -= moveSpeed;
                if (scrollPos <= scrollTarget) {
                    menuScrolling = false;
                }
            }
        }

        if (layoutCached) {
            // Moves the menu icon from one menu's position to another. Y moves 4 or 12 px per
            // frame. X moves 1 + 4*dx/dy per frame so both axes arrive at about the same time; for
            // example, dx 60 and dy 30 gives 9 px. X is clamped so it never passes its target. The
            // transition only ends once X is within stepX px and Y has reached its target.
            int stepX = 5;
            int distX = Math.abs(transX - transTargetX);
            int distY = Math.abs(transY - transTargetY);
            // Unlike X, the Y steps are not clamped, so transY can stop a few px past
            // transTargetY.
            int speed = 4;
            if (distY > 20) {
                speed = 12;
            }
            // scrolling transition for the Y axis
            if (transY < transTargetY) {
                transY += speed;
                if (distX < stepX && transY >= transTargetY) {
                    layoutCached = false;
                }
            } else {
                transY -= speed;
                if (distX < stepX && transY <= transTargetY) {
                    layoutCached = false;
                }
            }
            // scrolling transition for the X axis
            if (distY > 0) {
                stepX = (1 + ((4 * distX) / distY));
            }
            if (transX < transTargetX) {
                transX += stepX;
                if (transX > transTargetX) {
                    transX = transTargetX;
                }
            } else if (transX > transTargetX) {
                transX -= stepX;
                if (transX < transTargetX) {
                    transX = transTargetX;
                }
            }
            // When the icon arrives the backdrop is redrawn for the new menu.
            if (!layoutCached) {
                refreshMenu();
            }
        }
    }

    /**
     * Starts the menu icon animation from one state's panel to another's, using the panel sizes as
     * start and end points. menuIcon returns -1 for every state, so transIcon is always
     * iconFor(to), which is 0, and transTargetIcon is -1.
     */
    public final void startTransition(int from, int to) {
        transFrom = from;
        transX = getPanelWidth(from);
        transY = getPanelHeight(from);
        transTargetX = getPanelWidth(to);
        transTargetY = getPanelHeight(to);
        if (menuIcon(from) == -1) {
            transIcon = iconFor(to);
        } else {
            transIcon = iconFor(from);
        }
        transTargetIcon = menuIcon(to);
        // With layoutCached on, updateState steps the animation each frame until both axes arrive.
        layoutCached = true;
    }

    /**
     * Draws one frame. It is synchronized with keyPressed and updateState, so it never runs during
     * either; the painting flag also drops a nested call.
     */
    public final synchronized void paint(Graphics g) {
        if (paused) {
            return;
        }
        if (painting) {
            return;
        }
        painting = true;
        // The drawers draw through screenGraphics; refreshMenu swaps it to the back buffer only
        // for the time it draws.
        screenGraphics = g;
        // The drawers shift originX and originY while they draw (not always back by the same
        // amount), so every frame starts again from the centred play area that initLayout sets.
        originY = (screenHeight - 60) / 2;
        originX = (screenWidth - 120) / 2;
        drawX = originX;
        drawY = originY;

        // Image names are paired again on every frame, so a load done in a key press is used by
        // the next paint.
        pairImages();
        // An exception in renderState ends that frame's drawing and is swallowed, so painting is
        // still reset below and the loop goes on.
        try {
            renderState();
        } catch (Exception e) {
        }
        // redrawFrames counts down by one per painted frame and stops at 0.
        if (redrawFrames > 0) {
            redrawFrames--;
        }
        // With cheats on, the level number is drawn over everything at 6, 6.
        if (cheatEnabled) {
            TextPainter.drawOutlinedText(screenGraphics, 6, 6, new StringBuffer("L").append(currentLevel).toString(), 2, 3);
        }
        painting = false;
    }

    /**
     * Draws the current state; for the play, tutorial, minigame, result and tally states it also
     * moves the game on, since run repaints once per frame.
     */
    public final void renderState() {
        switch (screenState) {
            case 12288:
                drawProgress();
                break;
            case 4097:
                drawLogoScreen();
                break;
            case 4129:
                drawMenu();
                break;
            case 4098:
                drawState(4098);
                break;
            case 4099:
                drawMenu();
                if (popup > 0 && mainMenuIndex == 4100) {
                    drawNewGamePopup();
                }
                break;
            case 4100:
                drawMenu();
                if (popup > 0 && modeIndex == 0) {
                    drawNewGamePopup();
                } else if (popup > 0 && modeIndex == 1) {
                    showQuitMenu();
                }
                break;
            case 4101:
                drawMenu();
                break;
            case 4104:
                drawMenu();
                break;
            case 4105:
                // With pauseIndex 0 the controls page is drawn over the menu; otherwise only the
                // character panel is drawn.
                if (pauseIndex == 0) {
                    drawMenu();
                } else {
                    drawCharacterPanel();
                }
                break;
            case 4112:
                drawMenu();
                break;
            case 4113:
                drawMenu();
                break;
            case 4117:
                drawMenu();
                break;
            case 4120:
            case 4121:
                drawHitEffect();
                break;
            case 8193:
                drawMenu();
                break;
            case 8194:
                drawMenu();
                break;
            case 8195:
                drawResourceLoading();
                break;
            case 12289:
                // The first frame of the new-career intro writes the zeroed career to the save;
                // page 0 keeps the later intro pages from saving again.
                if (frame == 1 && page == 0) {
                    currentLevel = 1;
                    careerMonths = 0;
                    maxLevel = 1;
                    quality = 0;
                    stage = 0;
                    signalLevel = 0;
                    panelPoints = 0;
                    towLevel = 0;
                    saveGameState(0);
                }
                drawIntro();
                break;
            case 12290:
                drawIntro();
                break;
            case 12291:
                drawBriefing();
                break;
            case 12292:
                // Some steps copy the back buffer without its bottom 37 px (35 + 2), others the
                // whole screen. The shorter copy is used in all of scenes 1 and 4, in scene 2's
                // steps 0 to 5, 50 to 60, 100 and 101, and in scene 3's steps 0 to 7 and 32.
                if (tutorialScene == 1) {
                    drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 35 - 2, 0, 0);
                } else if (tutorialScene == 2) {
                    if (tutorialStep <= 5 || tutorialStep == 100 || tutorialStep == 101 || (tutorialStep >= 50 && tutorialStep <= 60)) {
                        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 35 - 2, 0, 0);
                    } else {
                        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, 0, 0);
                    }
                } else if (tutorialScene == 3) {
                    if ((tutorialStep >= 0 && tutorialStep <= 7) || tutorialStep == 32) {
                        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 35 - 2, 0, 0);
                    } else {
                        drawRegion(backBuffer, 0, 0, screenWidth, screenHeight, 0, 0);
                    }
                } else if (tutorialScene == 4) {
                    drawRegion(backBuffer, 0, 0, screenWidth, screenHeight - 35 - 2, 0, 0);
                }

                if (tutorialScene == 4) {
                    // Steps 3 and 4 hold signal 1 at 3. Once car 0's field 7 passes 88 it is
                    // recorded, the field is pinned to that value until prisonerTimer reaches 10,
                    // and at 16 both reset so the hold can repeat.
                    if (tutorialStep == 3 || tutorialStep == 4) {
                        signalStates[0] = 3;
                        if (prisonerTimer == 0) {
                            if (objectTable[0][7] > 88) {
                                prisonerY = objectTable[0][7];
                                prisonerTimer++;
                            }
                        } else {
                            prisonerTimer++;
                            if (prisonerTimer >= 16) {
                                prisonerTimer = 0;
                                prisonerY = 0;
                            } else if (prisonerTimer < 10) {
                                objectTable[0][7] = prisonerY;
                            }
                        }
                    } else if (tutorialStep == 5 || tutorialStep == 6) {
                        // Steps 5 and 6: for the first 25 counts of banditTimer car 0 is selected
                        // and moving with stopFlag 1; at 25 the colour game is set with
                        // meterTarget 20; afterwards it is drawn, and on its frame 20 timerPhase
                        // becomes 20, the value keyPressed stores for a select on that frame.
                        if (banditTimer < 25) {
                            targetIndex = 0;
                            stopFlag = 1;
                            updateCars();
                            drawSelection();
                        } else if (banditTimer == 25) {
                            focusState = 2;
                            meterTarget = 20;
                            frame = 0;
                        } else {
                            if (frame == 20) {
                                timerPhase = 20;
                                // Step 6 plays the colour game again after step 5 has raised the
                                // level, so only the first save holds the player's own level.
                                if (savedRadioLevel == -1) {
                                    savedRadioLevel = panelPoints;
                                }
                                panelPoints = 1;
                            }
                            drawColourGame();
                        }
                        banditTimer++;
                    } else if (tutorialStep == 7 || tutorialStep == 8) {
                        // Steps 7 and 8 draw 40 px higher; drawY is put back at the end of the
                        // block.
                        drawY -= 40;
                        signalStates[0] = 3;
                        signalStates[1] = 0;
                        // errandFrame runs 4 to 21, and from 5 up picks row (errandFrame - 4) / 2,
                        // 0 to 8, of both errandRects tables. Columns 4 and 5, 2 and 3, then 0 and
                        // 1 feed drawRegion's arguments in that order, the last two added to drawX
                        // and drawY.
                        if (errandFrame > 4) {
                            drawRegion(carImage, MapData.errandRectsA[(errandFrame - 4) / 2][4], MapData.errandRectsA[(errandFrame - 4) / 2][5], MapData.errandRectsA[(errandFrame - 4) / 2][2], MapData.errandRectsA[(errandFrame - 4) / 2][3], drawX + MapData.errandRectsA[(errandFrame - 4) / 2][0], drawY + MapData.errandRectsA[(errandFrame - 4) / 2][1]);
                            drawRegion(carImage, MapData.errandRectsB[(errandFrame - 4) / 2][4], MapData.errandRectsB[(errandFrame - 4) / 2][5], MapData.errandRectsB[(errandFrame - 4) / 2][2], MapData.errandRectsB[(errandFrame - 4) / 2][3], drawX + MapData.errandRectsB[(errandFrame - 4) / 2][0], drawY + MapData.errandRectsB[(errandFrame - 4) / 2][1]);
                        }
                        if (errandPause == 0) {
                            errandFrame++;
                            if (errandFrame >= 22) {
                                errandFrame = 4;
                            }
                        } else {
                            errandPause++;
                            if (errandPause > 20) {
                                errandPause = 0;
                                errandFrame++;
                            }
                        }
                        // At errandFrame 12 the animation holds: errandPause rises twice per frame
                        // (once in the branch above and once here), passes 20 on the eleventh
                        // frame after it started, and errandFrame then moves to 13. The pointer is
                        // drawn while the hold lasts.
                        if (errandFrame == 12) {
                            errandPause++;
                        }
                        // The highlight blinks off one frame in six.
                        if (frame % 6 != 0) {
                            drawHighlight(drawX + 35, drawY + 52, 51, 39);
                        }
                        if (errandPause != 0) {
                            drawPointerAt(drawX + 61, drawY + 55);
                        }
                        drawY += 40;
                    }

                }

                // Signals and cars are hidden once the tutorial's colour game is up in steps 5 and
                // 6 (banditTimer past 25).
                if (tutorialScene != 4 || (tutorialStep != 5 && tutorialStep != 6) || (banditTimer <= 25)) {
                    drawSignals();
                }

                // updateScroll sets carCount for the scene and step before drawCars uses it.
                updateScroll();

                // Step 100, or step 50 once a signal was picked, puts all four signals back to 2
                // and clears signalIndex; frame is set to 1.
                if ((tutorialStep == 100) || ((tutorialStep == 50) && (signalIndex != 0))) {
                    signalStates[0] = 2;
                    signalStates[1] = 2;
                    signalStates[2] = 2;
                    signalStates[3] = 2;
                    frame = 1;
                    signalIndex = 0;
                }

                if ((tutorialScene != 4 || (tutorialStep != 5 && tutorialStep != 6)) || (banditTimer <= 25)) {
                    drawCars(carCount);
                }

                if (tutorialScene == 3) {
                    drawHud();
                }

                drawTutorialText();

                if (frame < 50) {
                    drawTutorialTitle();
                }

                drawTutorialProgress();
                // Scene 3 is a short play round that ends when either meter reaches boardWidth.
                if (((baseScore >= boardWidth) || (congestion >= boardWidth)) && tutorialScene == 3) {
                    tutorialStep = 32;
                    frame = 0;
                }

                // Step 9 also advances without a key once car 0's field 6 is 1 and the last picked
                // signal is 2.
                if (tutorialStep == 9 && objectTable[0][6] == 1 && signalStates[signalIndex - 1] == 2) {
                    tutorialStep++;
                }
                // Scene 1 ends by itself once step 18 is reached and signal 1 is 2 again.
                if (tutorialScene == 1 && tutorialStep >= 18 && signalStates[0] == 2) {
                    tutorialStep = 20;
                    frame = 0;
                }
                // Scene 2's steps 26 to 40 jump to its closing text at 50.
                if (tutorialScene == 2 && tutorialStep >= 26 && tutorialStep <= 40) {
                    tutorialStep = 50;
                    frame = 0;
                }
                // Scene 3 ends by itself 8 frames into step 32, without the map reload that the
                // select path does.
                if (tutorialScene == 3 && tutorialStep == 32 && frame > 8) {
                    tutorialScene = 4;
                    tutorialStep = 0;
                    frame = 0;
                }
                // Scene 4 ends by itself 50 frames into step 32. The exit here runs only when the
                // tutorial was seen before or was opened from the extras list, and then returns to
                // the extras list or starts the level 1 briefing.
                if (tutorialScene == 4 && tutorialStep == 32 && frame > 50) {
                    frame = 0;
                    tutorialScene = 5;
                    tutorialStep++;
                    tutorialStep = 0;
                    if (tutorialSeen == 1 || tutorialFromOptions == 1) {
                        if (tutorialScene == 5) {
                            tutorialSeen = 1;
                        }
                        if (tutorialFromOptions == 1) {
                            tutorialFromOptions = 0;
                            if (savedLevel != 0) {
                                currentLevel = savedLevel;
                                savedLevel = 0;
                            }
                            screenState = 4101;
                            stopSound();
                            loadOptionImages();
                            refreshMenu();
                            restoreExtras();
                        } else {
                            currentLevel = 1;
                            saveGameState(0);
                            screenState = 12291;
                            textReset = true;
                            dialogIndex = 0;
                            loadCityImages();
                            loadLevel(0);
                        }
                        frame = 0;
                        tutorialScene = 1;
                    }
                }
                drawButtons();
                break;
            // Story play. Until levelStarted is set the stage intro is drawn over the map; after
            // that each frame draws the signals and cars and runs the end checks below.
            case 12293:
                drawImage(backBuffer, 0, 0);
                if (levelStarted == 0) {
                    drawStageIntro();
                    drawButtons();
                } else {
                    updateCars();
                    drawSignals();
                    drawCars(carCount);
                    // A highlightX below 0 hides the marker sprite 70.
                    if (highlightX >= 0) {
                        drawImage(spriteImages[70], highlightX, highlightY);
                    }

                    drawHud();
                    drawSelection();
                    if (bonusEnabled) {
                        drawGoalCounter();
                    }

                    if (focusState == 2 || focusState == 3 || focusState == 4) {
                        // A minigame opens 5 frames after it was chosen: the map and cars are
                        // copied under it, no car stays selected, and the chosen game is set up.
                        if (frame >= 5) {
                            screenState = 12295;
                            frame = 0;
                            targetIndex = -1;
                            drawImage(backBuffer, 0, 0);
                            drawCars(carCount);
                            initMinigame();

                            if (focusState == 2) {
                                timerPhase = 0;
                            } else if (focusState == 3) {
                                // Writing game: four target arrows from randomRange(0, 3), every
                                // entry empty (-1) and no matches yet.
                                for (int i = 0; i < 4; i++) {
                                    writingTarget[i] = randomRange(0, 3);
                                    writingInput[i] = -1;
                                }
                                meterPhase = 0;
                            } else if (focusState == 4) {
                                heliPresses = 0;
                                heliKey = 0;
                                heliFlash = 0;
                                heliCount = 0;
                                // Helicopter targets: each of six keys gets 0 or 3 presses. A
                                // fourth 3 is cleared; none by slot 2 forces slot 2, one by slot 4
                                // forces slots 4 and 5, two by slot 5 forces slot 5. Checked case
                                // by case, exactly three keys end with 3, so nine hits are needed.
                                // For example 3, 0, 0, 0, then slot 4 drawing 0 forces slots 4 and
                                // 5.
                                for (int i = 0; i < 6; i++) {
                                    heliTargets[i] = randomRange(0, 1) * 3;
                                    if (heliTargets[i] == 3) {
                                        heliCount++;
                                    }
                                    if (heliCount > 3) {
                                        heliTargets[i] = 0;
                                    }
                                    if ((i == 2) && (heliCount == 0)) {
                                        heliTargets[2] = 3;
                                        heliCount = 1;
                                    } else if ((i == 4) && (heliCount == 1)) {
                                        heliTargets[4] = 3;
                                        heliTargets[5] = 3;
                                        heliCount = 3;
                                        break;
                                    } else if ((i == 5) && (heliCount == 2)) {
                                        heliTargets[5] = 3;
                                        heliCount = 3;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // spawnSpecial is called every tenth frame while specialPending is 0.
                    if (specialPending == 0 && frame % 10 == 0) {
                        spawnSpecial();
                    }
                    // Missions exist only on levels divisible by 3: level 6 keeps bonusEnabled,
                    // level 7 clears it.
                    if (currentLevel % 3 != 0) {
                        bonusEnabled = false;
                    }
                    // In a mission the meters only clamp: baseScore stops at boardWidth and full
                    // congestion drops back to half. The mission is lost at baseScore 0 and won
                    // once missionComplete is set, which both goals being met also does.
                    if (bonusEnabled) {
                        if (baseScore >= boardWidth) {
                            baseScore = boardWidth;
                        }
                        if (congestion >= boardWidth) {
                            congestion = boardWidth / 2;
                        }
                        if (missionGoals[0] && missionGoals[1]) {
                            missionComplete = true;
                        }
                        if (baseScore <= 0) {
                            playSound(24);
                            screenState = 12297;
                            frame = 0;
                            loadMedalImages();
                        } else if (missionComplete) {
                            playSound(19);
                            screenState = 12297;
                            frame = 0;
                            loadMedalImages();
                        }
                    } else if ((baseScore >= boardWidth) || ((congestion >= boardWidth) && (currentLevel != 1)) || (baseScore <= 0)) {
                        // Outside missions the level ends on a full baseScore, on full congestion
                        // from level 2 on, or at baseScore 0; both meters are clamped to
                        // boardWidth, and the win sound plays only with baseScore above 0 and
                        // congestion below boardWidth, so full congestion loses even with a full
                        // baseScore.
                        if (baseScore >= boardWidth) {
                            baseScore = boardWidth;
                        }
                        if (congestion >= boardWidth) {
                            congestion = boardWidth;
                        }
                        screenState = 12297;
                        frame = 0;
                        loadMedalImages();
                        if (baseScore > 0 && congestion < boardWidth) {
                            playSound(19);
                        } else {
                            playSound(24);
                        }
                    }
                    drawButtons();
                    checkSpecialTrigger();
                }
                break;
            case 12294:
                // In endless mode levelUp is used for the level-up banner. After 15 frames
                // the next round loads and normal play goes on.
                if (levelUp) {
                    drawCelebration();
                    if (frame == 2) {
                        playSound(14);
                    }
                    if (frame >= 15) {
                        endlessLevel++;
                        loadLevel(0);
                        levelUp = false;
                        spawnDelay = 0;
                        spawnCount = 0;
                    }
                }
                // Endless play has no stage intro and no mission; it ends only when baseScore
                // reaches 0.
                if (!levelUp) {
                    drawImage(backBuffer, 0, 0);
                    updateCars();
                    drawSignals();
                    drawCars(carCount);

                    drawHud();

                    drawSelection();
                    if ((focusState == 2) || (focusState == 3) || (focusState == 4)) {
                        if (frame >= 5) {
                            screenState = 12295;
                            frame = 0;
                            targetIndex = -1;
                            drawImage(backBuffer, 0, 0);
                            drawCars(carCount);
                            initMinigame();

                            if (focusState == 2) {
                                timerPhase = 0;
                            } else if (focusState == 3) {
                                for (int i = 0; i < 4; i++) {
                                    writingTarget[i] = randomRange(0, 3);
                                    writingInput[i] = -1;
                                }
                                meterPhase = 0;
                            } else if (focusState == 4) {
                                heliPresses = 0;
                                heliKey = 0;
                                heliFlash = 0;
                                heliCount = 0;

                                for (int i = 0; i < 6; i++) {
                                    heliTargets[i] = randomRange(0, 1) * 3;
                                    if (heliTargets[i] == 3) {
                                        heliCount++;
                                    }
                                    if (heliCount > 3) {
                                        heliTargets[i] = 0;
                                    }

                                    if ((i == 2) && (heliCount == 0)) {
                                        heliTargets[2] = 3;
                                        heliCount = 1;
                                    } else if ((i == 4) && (heliCount == 1)) {
                                        heliTargets[4] = 3;
                                        heliTargets[5] = 3;
                                        heliCount = 3;
                                        break;
                                    } else if ((i == 5) && (heliCount == 2)) {
                                        heliTargets[5] = 3;
                                        heliCount = 3;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    drawButtons();
                    if (baseScore <= 0) {
                        screenState = 12297;
                        frame = 0;
                        playSound(24);
                        loadMedalImages();
                    }
                }
                break;
            case 12295:
                // Minigame intro: frame is held at 28 while phase 0 waits; the select in
                // keyPressed sets frame to 51, which starts phase 1 here.
                if (minigamePhase == 0 && frame < 30) {
                    if (frame >= 28) {
                        frame = 28;
                    }
                } else if ((minigamePhase == 0) && (frame > 50)) {
                    // The game starts at frame 0, or 20 for the writing game so its arrows open 20
                    // frames later at frame 40; the back buffer is copied once as the base.
                    if (focusState != 3) {
                        frame = 0;
                    } else {
                        frame = 20;
                    }
                    minigamePhase = 1;
                    drawRegion(backBuffer, 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), 0, 0);
                } else if (minigamePhase > 0) {
                    if (focusState == 2) {
                        drawColourGame();
                    } else if (focusState == 3) {
                        drawMeterPanel();
                    } else if (focusState == 4) {
                        drawScorePanel();
                    }

                    // The drawers advance minigamePhase; past 30 the result is booked and play
                    // resumes, as a key does after phase 5.
                    if (minigamePhase > 30) {
                        frame = 0;
                        if (endlessLevel > 0) {
                            screenState = 12294;
                            baseScore += resultPoints;
                        } else {
                            screenState = 12293;
                            minigameScore += resultPoints;
                            if (resultPoints == 10) {
                                congestion -= 10;
                            }
                        }
                        resultPoints = 0;
                        focusState = 0;
                        minigamePhase = 0;
                        resultSoundPlayed = 0;
                    }
                }
                break;
            case 12296:
                if (specialActive) {
                    drawMessage();
                } else {
                    // The pause menu shows the paused map behind it, or black when paused from any
                    // other state.
                    if (resumeState == 12293 || resumeState == 12294) {
                        drawImage(backBuffer, 0, 0);
                    } else {
                        fillRect(0, 0, screenWidth, screenHeight, packRgb(0, 0, 0));
                    }
                    if (confirmQuit) {
                        showLevelMenu();
                    } else {
                        drawOptions();
                    }
                }
                break;
            case 12297:
                drawImage(backBuffer, 0, 0);
                if (baseScore > 0 && congestion < boardWidth) {
                    updateCars();
                    // For a won level frame is set to 11 on every paint, so the branch under it
                    // runs at once.
                    frame = 11;
                    if (frame > 10) {
                        if (bonusEnabled) {
                            // Mission kinds 3 and 4 have two stages (bonusSubKind 0 and 1) and
                            // kind 5 has three (0 to 2); with bonusKind at level / 3 that is level
                            // 9, 12 and 15. A stage other than the last opens the next stage's
                            // briefing with goals and coins cleared; the last goes to the quality
                            // screen, as kinds below 3 do at once.
                            if (bonusKind >= 3) {
                                if (bonusKind == 3 || bonusKind == 4) {
                                    if (bonusSubKind == 0) {
                                        bonusSubKind++;
                                        dialogIndex = 0;
                                        coinCounts[0] = 0;
                                        coinCounts[1] = 0;
                                        missionGoals[0] = false;
                                        missionGoals[1] = false;
                                        missionComplete = false;
                                        screenState = 12291;
                                        textReset = true;
                                        dialogIndex = 0;
                                        loadCityImages();
                                        loadLevel(0);
                                        frame = 0;
                                        redrawFrames = 2;
                                        page = 0;
                                        playSound(7);
                                        drawBriefing();
                                    } else {
                                        screenState = 12305;
                                        page = 0;
                                        frame = 0;
                                        expShown = quality;
                                        // quality gains the level's four scores while expShown
                                        // keeps the old value, so the quality screen counts up:
                                        // 200 plus 80, 10, 20 and 0 makes 310, shown rising from
                                        // 200.
                                        quality = quality + baseScore + comboScore + minigameScore + specialScore;
                                        stage = 1;
                                        saveGameState(0);
                                        initQualityScreen();
                                    }
                                } else if (bonusKind == 5) {
                                    if (bonusSubKind == 0 || bonusSubKind == 1) {
                                        bonusSubKind++;
                                        dialogIndex = 0;
                                        coinCounts[0] = 0;
                                        coinCounts[1] = 0;
                                        missionGoals[0] = false;
                                        missionGoals[1] = false;
                                        missionComplete = false;
                                        screenState = 12291;
                                        playSound(7);
                                        textReset = true;
                                        dialogIndex = 0;
                                        loadCityImages();
                                        loadLevel(0);
                                        frame = 1;
                                        page = 0;
                                        redrawFrames = 2;
                                        drawBriefing();
                                    } else {
                                        screenState = 12305;
                                        page = 0;
                                        frame = 0;
                                        expShown = quality;
                                        quality = quality + baseScore + comboScore + minigameScore + specialScore;
                                        stage = 1;
                                        saveGameState(0);
                                        initQualityScreen();
                                    }
                                }
                            } else {
                                screenState = 12305;
                                page = 0;
                                frame = 0;
                                expShown = quality;
                                quality = quality + baseScore + comboScore + minigameScore + specialScore;
                                stage = 1;
                                saveGameState(0);
                                initQualityScreen();
                            }
                        } else {
                            // Outside missions the tally follows, with the same random starting
                            // counts as keyPressed uses.
                            screenState = 12304;
                            rangeStart = 0;
                            if (carsPassed > 20) {
                                rangeStart = carsPassed - 20;
                            }
                            bonusCount = randomRange(rangeStart, carsPassed);
                            rangeStart = 0;
                            if (minigameScore > 20) {
                                rangeStart = minigameScore - 20;
                            }
                            subScores[1] = randomRange(rangeStart, minigameScore);
                            rangeStart = 0;
                            if (specialScore > 20) {
                                rangeStart = specialScore - 20;
                            }
                            subScores[2] = randomRange(rangeStart, specialScore);
                            frame = 0;
                            page = 0;
                        }
                    }
                } else if (endlessLevel == 0) {
                    // A lost level shows the story or the endless game-over panel; its keys are
                    // read in keyPressed.
                    drawGameOverPanel();
                } else {
                    drawEndlessGameOverPanel();
                }
                break;
            case 12304:
                drawImage(backBuffer, 0, 0);
                // While on page 0 the play screen and cars keep drawing under the tally.
                if (page != 1) {
                    drawHud();
                    updateCars();
                }
                // The tally stays until page 1 has run past frame 7; then the quality screen
                // starts with the four scores added, as for a mission.
                if (frame <= 7 || page != 1) {
                    drawResultsTally();
                    // The total the count-up runs to, summed after the tally has worked out comboScore.
                    tallyTotal = baseScore + comboScore + minigameScore + specialScore;
                    drawButtons();
                } else {
                    screenState = 12305;
                    page = 0;
                    frame = 0;
                    expShown = quality;
                    quality = quality + baseScore + comboScore + minigameScore + specialScore;
                    stage = 1;
                    saveGameState(0);
                    initQualityScreen();
                }
                break;
            case 12305:
                drawLevelPanel();
                break;
            case 12306:
                drawAcademy();
                break;
            case 12307:
                drawUpgradeScreen();
                break;
            case 12310:
                drawEnding();
                break;
        }
    }

    /**
     * Sets carCount for drawCars by tutorial scene and step: one car in scene 1; in scene 4 one
     * car up to step 4 and for the first 25 banditTimer counts of step 5, none after that and in
     * steps 7 to 9; five in every other scene. Other scene 4 steps keep the last count.
     */
    public final void updateScroll() {
        if (tutorialScene == 1) {
            carCount = 1;
        } else if (tutorialScene == 4) {
            if (tutorialStep <= 4) {
                carCount = 1;
            } else if (tutorialStep == 5) {
                if (banditTimer < 25) {
                    carCount = 1;
                } else {
                    carCount = 0;
                }
            } else if (tutorialStep == 7 || tutorialStep == 8 || tutorialStep == 9) {
                carCount = 0;
            }
        } else {
            carCount = 5;
        }

    }

    /**
     * Opens a special when the selected car is inside the margins: x from 26 to screenWidth - 26
     * and y from 25 to screenHeight - 51 (on 176 by 208, x 26 to 150 and y 25 to 157). The tent
     * special needs focusState other than 5 and 6, paddy needs 6 and csn needs 5; each is offered
     * until its flag is 1.
     */
    public final void checkSpecialTrigger() {
        boolean triggered = false;
        specialType = 0;

        if ((tentSaved == 0) && (!(targetIndex == -1)) && (!(focusState == 6)) && (!(focusState == 5)) && (objectTable[targetIndex][4] > 25) && (objectTable[targetIndex][4] < (screenWidth - 25)) && (objectTable[targetIndex][7] > 24) && (objectTable[targetIndex][7] < (screenHeight - 50))) {
            // tent special
            triggered = true;
            specialType = 1;
        }
        if ((paddySaved == 0) && (!(targetIndex == -1)) && (focusState == 6) && (objectTable[targetIndex][4] > 25) && (objectTable[targetIndex][4] < (screenWidth - 25)) && (objectTable[targetIndex][7] > 24) && (objectTable[targetIndex][7] < (screenHeight - 50))) {
            // paddy special
            triggered = true;
            specialType = 2;
        }
        if ((csnSaved == 0) && (!(targetIndex == -1)) && (focusState == 5) && (objectTable[targetIndex][4] > 25) && (objectTable[targetIndex][4] < (screenWidth - 25)) && (objectTable[targetIndex][7] > 24) && (objectTable[targetIndex][7] < (screenHeight - 50))) {
            // csn special
            triggered = true;
            specialType = 3;
        }

        // The special's text is shown in the pause state with specialActive set; keyPressed pages
        // through it and resumes play.
        if (triggered) {
            screenState = 12296;
            drawImage(backBuffer, 0, 0);
            stopSound();
            specialActive = true;
            textReset = true;
            frame = 0;
            page = 0;
            pageCount = 0;
        }
    }

    /**
     * loadingImages[0] holds the first loading image; releaseImages later drops the whole array.
     */
    public final void loadLogoImages() {
        try {
            loadingImages[0] = Image.createImage("/b/lm_logo1.png");
        } catch (Exception e) {
        }
    }

    /**
     * Logo, menu object and title backdrop; leaving the main menu drops the backdrop, and
     * releaseImages drops the logo and backdrop but not the menu object.
     */
    public final void loadTitleImages() {
        try {
            logoImage = Image.createImage("/b/logo.png");
            menuObjectImage = Image.createImage("/b/c_menuobject.png");
            titleBackImage = Image.createImage("/b/title_back.png");
        } catch (Exception e) {
        }
    }

    /**
     * The first four images load only when missing, the other four on every call. releaseImages
     * clears none of them, so they stay loaded for the session, play included.
     */
    public final static void loadMenuImages() {
        try {
            if (boxImage == null) {
                boxImage = Image.createImage("/b/c_box.png");
            }
            if (starImage == null) {
                starImage = Image.createImage("/b/star.png");
            }
            if (turtleImage == null) {
                turtleImage = Image.createImage("/b/turtle.png");
            }
            if (ambulanceImage == null) {
                ambulanceImage = Image.createImage("/b/ambulance.png");
            }
            helpImage = Image.createImage("/b/menuhelp.png");
            snowImage = Image.createImage("/b/snow.png");
            speedImage = Image.createImage("/b/speed.png");
            whereImage = Image.createImage("/b/where.png");
        } catch (Exception e) {
        }
    }

    /**
     * Each group loader from here on first calls releaseImages, so only one group is loaded at a
     * time besides the images releaseImages leaves alone.
     */
    public static final void loadOptionImages() {
        releaseImages();
        try {
            optionImage = Image.createImage("/b/menuoption.png");
        } catch (Exception e) {
        }
    }

    /**
     * Of this group releaseImages clears only the player and captain images; the others stay
     * loaded afterwards.
     */
    public static final void loadBonusImages() {
        releaseImages();

        try {

            bonusImage = Image.createImage("/b/bonus.png");
            crashImage = Image.createImage("/b/crashimg.png");
            endlessImage = Image.createImage("/b/endless.png");
            signalImage = Image.createImage("/b/signal.png");
            playerImage = Image.createImage("/b/player.png");
            captainImage = Image.createImage("/b/captain.png");
            missionIconImage = Image.createImage("/b/mission_icon.png");

        } catch (Exception e) {
        }
    }

    public final void loadCityImages() {
        stopSound();
        releaseImages();

        try {
            cityImage = Image.createImage("/b/bgcity.png");
            playerImage = Image.createImage("/b/player.png");
            captainImage = Image.createImage("/b/captain.png");
            // The intro pages (drawHeader) show the city with the captain in front of it.
            headerImage = cityImage;
            footerImage = captainImage;
        } catch (Exception e) {
        }
        // A lost mission's retry draws the briefing straight from its key press, before paint has
        // paired these images.
        pairImages();
    }

    /**
     * Images of play; the load helpers for the results, academy and ending replace them.
     */
    public static final void loadCarImages() {
        releaseImages();

        try {
            carImage = Image.createImage("/b/car.png");
            characterImage = Image.createImage("/b/character.png");
            talkboxImage = Image.createImage("/b/talkbox.png");
            miniCityImage = Image.createImage("/b/minicity.png");
            playerImage = Image.createImage("/b/player.png");
            captainImage = Image.createImage("/b/captain.png");
        } catch (Exception e) {
        }
    }

    /**
     * loadCarImages releases first, so the star image is loaded after it.
     */
    public final void loadLevelUpImages() {
        loadCarImages();

        try {
            levelUpStarImage = Image.createImage("/b/levelupstar.png");
        } catch (Exception e) {
        }
    }

    /**
     * Results images; playing again needs loadCarImages, which the retry and next-level paths
     * call.
     */
    public static final void loadMedalImages() {
        releaseImages();
        try {
            characterImage = Image.createImage("/b/character.png");
            medalImage = Image.createImage("/b/medal.png");
        } catch (Exception e) {
        }
    }

    public final void loadAcademyImages() {
        releaseImages();

        try {
            academyImage = Image.createImage("/b/academy.png");
            bongguImage = Image.createImage("/b/bonggu.png");
            captainImage = Image.createImage("/b/captain.png");
            playerImage = Image.createImage("/b/player.png");
        } catch (Exception e) {
        }
    }

    public final void loadCarAndLogo() {
        releaseImages();

        try {
            carImage = Image.createImage("/b/car.png");
            logoImage = Image.createImage("/b/logo.png");
        } catch (Exception e) {
        }
    }

    /**
     * Points the image names the drawers use at the images the load helpers above hold, so the
     * drawers follow every load and release.
     */
    public static final void pairImages() {
        // captainImage serves four drawer names and playerImage two more besides itself.
        headerImage = roadImage = arrowImage3 = cornerImage = captainImage;
        footerImage = cursorImage = playerImage;
        // The cars' strips and the errand frames lie in car.png; the signal posts, lamps, meters
        // and the grades of passed cars in signal.png; the car's crash smoke and the crash overlay
        // in crashimg.png.
        tileSheet = carImage;
        effectSheet = noteImage = signalImage;
        hudSheet = effectsImage = crashImage;
        // The special cars and the selection arrow of play and the controls pages, the key
        // sprites of the controls pages, the option icons, the frame tiles and the faces.
        actorSheet = ambulanceImage;
        turtleSheet = turtleImage;
        whereSheet = whereImage;
        buttonSprite = helpImage;
        arrowSprite = optionImage;
        frameSprite = boxImage;
        faceImage = characterImage;
        // The level-up banner's sparks, the speech boxes drawn like bubbleImage 7 px left and 9 px
        // above their box, and the logo that closes the ending (which loads it with the cars).
        sparkleSheet = levelUpStarImage;
        dialogFrame = panelFrame = bubbleImage;
        finalImage = logoImage;
        // The menu loads, besides the controls pages' other sheets, star, snow and speed, which
        // nothing else draws: they are the sheets of the three minigames' controls pages and games
        // (kept, like the menu's others, through play). Which is which is read from the names
        // only: speed the colour game's meter arrows, star the heli game's counts and hit flash,
        // snow the writing game's four direction arrows (also the page arrows and the marked car's
        // direction in play).
        arrowImage = speedImage;
        digitImage = starImage;
        iconImage = markerSheet = snowImage;
        // Loaded with the cars for play, the box the hints stand in; loaded on entering the tally,
        // the slots of the tally and rank screens; loaded once on entering the game and kept, the
        // mission goals' icons and the icon beside the points and bonus values.
        badgeImage = talkboxImage;
        gaugeIconImage = medalImage;
        glyphSheet = missionIconImage;
        bonusSheet = bonusImage;
    }

    /**
     * Drops the group images and the loading images array, then asks for a collection; the menu,
     * bonus and other images stay.
     */
    public static final void releaseImages() {
        cachedImage = null;
        if (loadingImages != null) {

            // release loading screens
            loadingImages[0] = null;
            loadingImages[1] = null;
            loadingImages = null;
        }
        logoImage = null;
        titleBackImage = null;
        textImage = null;
        optionImage = null;
        academyImage = null;
        cityImage = null;
        bongguImage = null;
        captainImage = null;
        carImage = null;
        characterImage = null;
        levelUpStarImage = null;
        medalImage = null;
        miniCityImage = null;
        playerImage = null;
        talkboxImage = null;

        System.gc();
    }

    /**
     * Records a value in one of two score tables. For 12293 (careerMonths) a smaller value ranks
     * higher, for 12294 (endless rounds) a larger one. The value goes in before the first entry it
     * beats, the rest shift down one and the last falls off; a value that beats none is dropped.
     * Inserting 5 into 9, 7, 4, 2, 0 gives 9, 7, 5, 4, 2.
     */
    public static final void insertSortedValue(int scene, int newVal) {
        byte[] names = normalNames;
        int[] values = normalMonths;
        if (scene == 12294) {
            names = endlessNames;
            values = endlessScores;
        }

        for (int i = 0; i < values.length; i++) {
            if (((scene == 12293) && (newVal < values[i])) || ((scene == 12294) && (newVal > values[i]))) {
                for (int j = (values.length - 1); j >= (i + 1); j--) {
                    names[j] = names[j - 1];
                    values[j] = values[j - 1];
                }
                // The new entry's name byte is 50; setting i to the length ends the loop after one
                // insert.
                names[i] = 50;
                values[i] = newVal;
                i = values.length;
            }
        }
        // Saves with kind 0, so the career fields are written too.
        saveGameState(0);
    }

    /**
     * Save slots hold flags as ints: 0 is false, anything else true.
     */
    public static final boolean toBoolean(int i) {
        if (i == 0) {
            return false;
        }
        return true;
    }

    public static final int boolToInt(boolean b) {
        if (b) {
            return 1;
        }
        return 0;
    }

    /**
     * Loads the 44-int save record. Any failure, including no record yet, falls back to defaults
     * and writes them. highScore is then always taken from the top endless score.
     */
    public final void loadGameState() {
        DataInputStream dataInput = null;
        byte[] data = null;
        try {
            // The store is created if missing; record 1 is read and the store closed before
            // parsing.
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("b_").append(saveKey).toString(), true);
            recordStore = store;
            data = store.getRecord(1);
            closeStore();

            dataInput = new DataInputStream(new ByteArrayInputStream(data));
            // Record 1 must hold at least 44 ints; a shorter record throws and falls into the
            // defaults.
            for (int i = 0; i < 44; i++) {
                saveData[i] = dataInput.readInt();
            }

            // Slot map: 0 sound, 2 speed, 3 level, 4 careerMonths, 5 maxLevel, 6 quality, 7 stage,
            // 8 to 10 the three upgrades, 11 tutorialSeen, 14 endless unlock, 15 mission flag, 19
            // to 21 the specials, 23 language, then the score tables from 24.
            soundOn = saveData[0];
            gameSpeed = saveData[2];

            currentLevel = saveData[3];
            careerMonths = saveData[4];
            maxLevel = saveData[5];
            quality = saveData[6];
            stage = saveData[7];

            signalLevel = saveData[8];
            panelPoints = saveData[9];
            towLevel = saveData[10];
            tutorialSeen = saveData[11];

            endlessUnlocked = saveData[14];
            bonusEnabled = toBoolean(saveData[15]);
            tentSaved = saveData[19];
            paddySaved = saveData[20];
            csnSaved = saveData[21];
            langIndex = saveData[23];

            // The tables are laid out as normal names from 24, endless names from 29, normal
            // values from 34 and endless values from 39.
            for (int i = 0; i < normalNames.length; i++) {
                normalNames[i] = (byte) saveData[(24 + i)];
                normalMonths[i] = saveData[(34 + i)];
            }
            for (int i = 0; i < endlessNames.length; i++) {
                endlessNames[i] = (byte) saveData[(29 + i)];
                endlessScores[i] = saveData[(39 + i)];
            }

            // Continue is preselected when a career can be continued.
            mainMenuIndex = hasContinue() ? 1 : 0;

        } catch (Exception e) {

            // Defaults on any failure, a missing record included: sound off, speed 3, level 1 and
            // no progress; the score tables keep what they hold in memory. The defaults are then
            // written as a new record.
            soundOn = 0;
            gameSpeed = 3;
            currentLevel = 1;
            careerMonths = 0;
            maxLevel = 1;

            quality = 0;
            stage = 0;
            signalLevel = 0;
            panelPoints = 0;
            towLevel = 0;

            tutorialSeen = 0;
            endlessUnlocked = 0;
            highScore = 0;
            bonusEnabled = false;
            missionComplete = false;

            tentSaved = 0;
            paddySaved = 0;
            csnSaved = 0;
            langIndex = 0;

            closeStore();
            saveGameState(0);
        }

        // highScore is taken from the top endless entry on both paths.
        highScore = endlessScores[0];
    }

    /**
     * Writes the 44-int record. Kind 0 copies settings and the whole career from memory; kind 3
     * also zeroes the career, in memory and record, for a new game; any other kind (4 is used)
     * leaves slots 0 to 17 as last loaded or saved. All kinds copy the specials, language and
     * score tables and write all 44 ints.
     */
    public final static void saveGameState(int saveKind) {
        DataOutputStream dataOut = null;
        byte[] data;

        if (saveKind == 0 || saveKind == 3) {
            saveData[0] = soundOn;
            saveData[2] = gameSpeed;
            saveData[11] = tutorialSeen;
            saveData[14] = endlessUnlocked;
            saveData[15] = boolToInt(bonusEnabled);
            saveData[17] = boolToInt(missionComplete);

            if (saveKind == 0) {
                saveData[3] = currentLevel;
                saveData[4] = careerMonths;
                saveData[5] = maxLevel;
                saveData[6] = quality;
                saveData[7] = stage;
                saveData[8] = signalLevel;
                saveData[9] = panelPoints;
                saveData[10] = towLevel;

            } else if (saveKind == 3) {
                // Each assignment sets the field and its slot together.
                saveData[3] = (currentLevel = 1);
                saveData[4] = (careerMonths = 0);
                saveData[5] = (maxLevel = 1);
                saveData[6] = (quality = 0);
                saveData[7] = (stage = 0);
                saveData[8] = (signalLevel = 0);
                saveData[9] = (panelPoints = 0);
                saveData[10] = (towLevel = 0);
            }
        }

        saveData[19] = tentSaved;
        saveData[20] = paddySaved;
        saveData[21] = csnSaved;
        saveData[23] = langIndex;

        for (int i = 0; i < normalNames.length; i++) {
            saveData[(24 + i)] = normalNames[i];
            saveData[(34 + i)] = normalMonths[i];
        }
        for (int i = 0; i < endlessNames.length; i++) {
            saveData[(29 + i)] = endlessNames[i];
            saveData[(39 + i)] = endlessScores[i];
        }

        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
        dataOut = new DataOutputStream(byteOut);

        try {
            for (int i = 0; i < 44; i++) {
                dataOut.writeInt(saveData[i]);
            }
            dataOut.flush();
            data = byteOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore(new StringBuffer("b_").append(saveKey).toString(), true);
            recordStore = store;
            // An empty store gets its first record, id 1, with addRecord; later saves overwrite
            // record 1. Failures are swallowed, so the game runs on without a save when the store
            // cannot be written.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

        } catch (Exception ex) {
        }

        closeStore();
    }

    /**
     * Returns true when the store has no record yet or cannot be opened or read, false when record
     * 1 reads; in demo mode saveKey first switches to the demo store.
     */
    public final static boolean checkNewGame() {
        if (demoMode) {
            saveKey = new StringBuffer().append(saveKey).append("demo").toString();
        }

        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer("b_").append(saveKey).toString(), true);
            if (recordStore == null || recordStore.getNumRecords() == 0) {
                closeStore();
                return true;
            }

            recordStore.getRecord(1);
        } catch (Exception ex) {
            closeStore();
            return true;
        }

        closeStore();
        return false;
    }

    /**
     * Closing a store that is null or already closed throws; the exception is caught and
     * recordStore keeps its value.
     */
    public final static void closeStore() {
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {
        }
    }

    /**
     * Reads the language list from lang.txt, whose lang section has rows "code,name", up to the
     * first empty row. A language is kept only if /b/text__<code>.txt can be opened; kept entries
     * move up, so langCodes and the rebuilt langNames share indexes 0 to langCount - 1.
     */
    public static final void loadLanguages() {
        try {
            langFile = new TextResource("lang.txt");
        } catch (Exception e) {
            return;
        }
        try {
            // The section's rows are kept and the file's sections freed before the probing.
            String[] sectionRows = langFile.getSection("lang");
            langFile.sections.clear();
            langFile = null;
            System.gc();
            langCodes = new String[sectionRows.length];
            langNames = new String[sectionRows.length];
            int i = 0;
            Vector langNamesVector = new Vector();
            for (int row = 0; row < sectionRows.length && sectionRows[row].length() != 0; row++) {
                int iComma = sectionRows[row].indexOf(",");
                langCodes[i] = sectionRows[row].substring(0, iComma);
                langNames[i] = sectionRows[row].substring(iComma + 1, sectionRows[row].length());
                try {
                    // only keep languages whose text file exists
                    DataInputStream dataIn = new DataInputStream(WrapperMIDlet.getInstance().handleGetResourceAsStream(TrafficMayhem.getInstance().getClass(), new StringBuffer("/b/text_").append("_").append(langCodes[i]).append(".txt").toString()));
                    dataIn.close();
                    System.gc();
                } catch (Exception e2) {
                    // A missing file skips the row without advancing i, so the next row overwrites
                    // this slot of langCodes and langNames.
                    continue;
                }
                langNamesVector.addElement(langNames[i]);
                i++;
            }
            langCount = i;
            // langNames is rebuilt with exactly langCount names from the vector.
            langNames = new String[langCount];
            i = 0;
            Enumeration e = langNamesVector.elements();
            while (e.hasMoreElements()) {
                langNames[i] = (String) e.nextElement();
                i++;
            }
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Loads the text table of langCodes[index] from /text__<code>.txt after refreshing the demo
     * and portal strings, which use langIndex; every caller passes langIndex, so both name the
     * same language.
     */
    public static final void loadLanguage(int index) {

        loadDemoStrings(langIndex);
        String langCode = new StringBuffer().append("__").append(langCodes[index]).toString();
        try {
            langFile = new TextResource(new StringBuffer().append("/text").append(langCode).append(".txt").toString());
            TextTable.loadTable(langFile);
            langFile.sections.clear();
            langFile = null;
            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the demo and portal strings for the current langIndex from lang.txt and the language's
     * portal file.
     */
    public static final void loadDemoStrings(int maxIndex) {
        try {
            langFile = new TextResource("lang.txt");
        } catch (Exception e) {
            return;
        }
        // demoUrl is cleared on each call, so a language without a url line ends up with none;
        // demoMessage and demoMode keep earlier values when no message line matches.
        demoUrl = null;
        try {
            String[] sectionRows = langFile.getSection("demo");
            for (int row = 0; row < sectionRows.length; row++) {
                // A demo row matches when it contains "msg__<code>" or "url__<code>" anywhere; its
                // value is whatever follows the first '='.
                if (sectionRows[row].indexOf(new StringBuffer().append("msg__").append(langCodes[langIndex]).toString()) != -1) {
                    demoMessage = valueAfterEquals(sectionRows[row]);
                    if (demoMessage.length() > 0) {
                        demoMode = true;
                    }
                }
                if (sectionRows[row].indexOf(new StringBuffer().append("url__").append(langCodes[langIndex]).toString()) != -1) {
                    demoUrl = valueAfterEquals(sectionRows[row]);
                }
            }
        } catch (Exception e2) {
            // Only a failure while reading the section sets the fixed message, and only when none
            // was read yet.
            if (demoMessage == null) {
                demoMessage = "Demo is over";
            }
        }
        try {
            String[] sectionRows = langFile.getSection("urls");
            // The portal needs the first urls row to start with "portal="; the rest of the row is
            // the address.
            if (sectionRows != null && sectionRows[0].indexOf("portal=") == 0) {
                portalUrl = sectionRows[0].substring("portal=".length());
                portalEnabled = true;
            }
        } catch (Exception e2) {
        }
        String langCode = langCodes[langIndex];
        try {
            // The first row of the portal section in portal__<code>.txt becomes portalValue; a
            // missing file ends the method here.
            langFile = new TextResource(new StringBuffer().append("portal__").append(langCode).append(".txt").toString());
            portalValue = langFile.getSection("portal")[0];
        } catch (Exception e) {
            return;
        }
        if (langFile != null) {
            langFile.sections.clear();
            langFile = null;
            System.gc();
        }
    }

    /**
     * Returns the text after the first '=': "url__xx=abc" gives "abc". A line without '=' comes
     * back whole, because indexOf gives -1 and the substring starts at 0.
     */
    public static final String valueAfterEquals(String line) {
        return line.substring(line.indexOf("=") + 1, line.length());
    }


    /**
     * Runs after each painted frame: the sound queue is served once the menu music delay has run
     * out.
     */
    public final void afterFrame() {
        // Counting down takes soundDelay frames; from then on every frame calls processPendingKey.
        if (soundDelay > 0) {
            soundDelay--;
        } else {
            processPendingKey();
        }
    }

    // The gauges and faces of the play screen.
    // The meters stand inside the corners of the faces' cells, so they are drawn over the faces.
    public final void drawHud() {
        drawFaces();
        drawScoreMeters();
    }

    // Cars are moved and drawn by drawCars; nothing else needs a per-frame step.
    public final void updateCars() {
    }

    // Frames the selected car and shows the status badges.
    public final void drawSelection() {
        // The frame is 14 px square, 2 px up and left of the car's fields 4 and 7, the same fields
        // checkSpecialTrigger tests against the screen width and height.
        if (targetIndex >= 0) {
            drawHighlight(objectTable[targetIndex][4] - 2, objectTable[targetIndex][7] - 2, 14, 14);
        }
        drawStatusBadges();
    }

    // Black screen while the object data loads.
    public final void drawResourceLoading() {
        fillColorRect(0, 0, screenWidth, screenHeight, 0);
    }

    // The quality screen opens with no level-up shown yet and the target of the level played.
    public final void initQualityScreen() {
        levelUp = false;
        loadStageTarget();
    }

    // The mission kind follows the level: one kind per three levels.
    public final void setupLevel() {
        // Level 7 gives 2 and levels 1 and 2 give 0. The briefing indexes missionDialogCounts with
        // bonusKind - 1 only while bonusEnabled, which play keeps only on levels divisible by 3,
        // where bonusKind is at least 1.
        bonusKind = currentLevel / 3;
    }

    // Sets up the tutorial map; loadLevel reads the current state.
    public final void initTutorial() {
        loadLevel(0);
    }

    // The menu icon animation has no icon.
    public final int menuIcon(int state) {
        return -1;
    }

    public final int iconFor(int state) {
        return 0;
    }

    // The paged screens read their page fields every frame, so these steps have nothing to do.
    public final void updateIntro() {
    }

    public final void updateGuide() {
    }

    public final void updateHelp() {
    }

    public final void updatePortal() {
    }

    public final void updateDemo() {
    }

    public final void closePopup() {
    }

    public final void resetMenu() {
    }

    public final void restoreExtras() {
    }

    public final void spawnSpecial() {
    }

    /**
     * Draws the menu backdrop into the back buffer, which the menu screens copy to the screen
     * first.
     */
    public final void refreshMenu() {
        // screenGraphics points at the back buffer only while drawTitle runs and is then restored,
        // so the frame being painted keeps its own graphics.
        Graphics screen = screenGraphics;
        screenGraphics = bufferGraphics;
        drawTitle();
        screenGraphics = screen;
    }

    // The upgrade screen starts on its setup page with the first upgrade under the cursor.
    public final void initUpgradeScreen() {
        page = 0;
        frame = 0;
        upgradeIndex = 0;
        pickedSignal = 0;
        pickedRadio = 0;
        pickedTow = 0;
    }

    // Game over: the medals of the results screen are loaded.
    public static final void onGameOver() {
        loadMedalImages();
    }

    // Readies the back buffer that the quality screen copies to the screen: the menu backdrop.
    public static final void prepare(int id) {
        // Static, so it reaches the screen through TrafficMayhem.instance to redraw the backdrop.
        TrafficMayhem.instance.screen.refreshMenu();
    }
}
