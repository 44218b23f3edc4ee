/*
 * Runs the game's menus, sound playback, cheat-code detection and high-score drawing, all through
 * static state that every method reads and writes. Each frame's input arrives as the keysPressed
 * bit mask, which handleMenuKeys, drawMenu and checkCheatCode test against fixed masks. Menu
 * navigation works on menuItems, selectedItem and menuId, with menuStack and selectionStack
 * recording the parent menus up to menuDepth. Sounds are kept in parallel arrays indexed by sound
 * id, and currentSound names the one that owns playback. menuState[0] is the sound switch, and
 * playSound only plays while it is 0.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every member shown here is static, so all callers share a single set of menu, sound and cheat
 * state.
 */
public final class GameUtil extends Canvas implements Runnable {
    private static int[] DEFAULT_KEY_CODES_A = {264, 272};
    private static int[] DEFAULT_KEY_CODES_B = {265, 274};
    private static int[] DEFAULT_KEY_CODES_C = {266, 276};
    private static int[] DEFAULT_KEY_CODES_D = {270, 284};
    private static String[] buttons;
    private static GameGraphic fmedium;
    static SpriteSheet fsmallTrans;
    private static SpriteSheet fbig;
    private static SpriteSheet fbigTrans;
    static SpriteSheet fbigWhite;
    static SpriteSheet fsmall;
    public static long ctmilis;
    private static String[][] menuRecords;
    /**
     * Index 0 holds the sound switch: 0 means sound is on, and drawMenu flips it between 0 and 1.
     */
    static int[] menuState;
    private static SpriteSheet[] fsmallTransA;
    public static int currentuser;
    private static byte[] rawBytes;
    private static byte[] extraBytes;
    /**
     * Bit mask of this frame's input; the methods here only test it against masks and never work
     * out which physical key was pressed.
     */
    static int keysPressed;
    static int frameCounter;
    private static int lastKey1;
    private static int buttonIndex;
    private static int lastKey;
    private static int offsetX;
    private static int offsetY;
    private static int xPosition;
    private static int yPosition;
    private static boolean initialized;
    private static int timer;
    private static int targetIndex;
    private static int pageIndex;
    private static int pageCount;
    private static int selectedItem;
    private static int[] menuItems;
    private static int menuId;
    private static int menuDepth;
    /**
     * menuStack and selectionStack record each parent menu and the item chosen in it, and
     * menuDepth counts how many are valid.
     */
    private static int[] menuStack;
    private static int[] selectionStack;
    private static boolean menuTouched;
    static String[][] highScores;
    private static int[][] scoreColumnPos;
    static SpriteSheet buttonSprite;
    /**
     * players, soundData, soundLoops and soundPriority are parallel arrays indexed by sound id; a
     * slot in players is null until playSound builds it from soundData.
     */
    private static Player[] players;
    private static byte[][] soundData;
    private static int[] soundLoops;
    private static int[] soundPriority;
    /**
     * -1 means that no sound currently owns playback.
     */
    private static int currentSound;
    private static int pausedSound;
    private static boolean soundEnabled;
    /**
     * cheatCodes, cheatProgress and cheatActive are parallel arrays indexed by cheat number.
     */
    private static int[][] cheatCodes;
    private static int[] cheatProgress;
    private static boolean[] cheatActive;
    private static byte[] pauseItemIcons;

    private static void drawMenu(int x, int y, int textGroup) {
        if (menuItems != null && menuItems.length != 0) {
            int width = buttonSprite.getFrameWidth(0);
            int height = buttonSprite.getFrameHeight(0);
            int step = height + 1;
            if (x == -1) {
                // The shift binds looser than the minus, so this centres the column on a 240-pixel
                // width: a width of 100 gives x = 70.
                x = 240 - width >> 1;
            }
            // menu item 3 toggles the sound on and off
            if (((keysPressed & 0x3050) != 0 || menuItems[selectedItem] == 3 && wasTapped(x, y + step * selectedItem, width, height)) && menuItems != null && menuItems[selectedItem] == 3) {
                // The flag is flipped before playSound is called, because playSound refuses to
                // play while menuState[0] is non-zero.
                menuState[0] = menuState[0] == 0 ? 1 : 0;
                if (menuState[0] == 0) {
                    playSound(13, false);
                } else {
                    stopCurrentSound();
                }
            }
            for (int index = 0; index < menuItems.length; index++) {
                int item = menuItems[index];
                // Items are stacked step = height + 1 pixels apart, so item i's hit box starts at
                // y + step * i.
                if (isTouched(x, y + step * index, width, height)) {
                    selectedItem = index;
                    menuTouched = true;
                }
                if (wasTapped(x, y + step * index, width, height)) {
                    // 327712 is 0x50020, the mask handleMenuKeys tests to activate the selected
                    // item, so a tap behaves like that key press.
                    keysPressed = 327712;
                    menuTouched = true;
                }
                // Buttons are drawn only once menuTouched has been set.
                if (menuTouched) {
                    drawButton(x, y + step * index, width, height, getText(textGroup, item), selectedItem == index, item == 3 ? -1 : -2);
                }
            }
        }
    }

    private static void handleMenuKeys() {
        if (menuItems != null) {
            if ((keysPressed & 0x8100) != 0) {
                // Selection wraps around: with 3 items, moving down from index 2 returns to 0, and
                // moving up from 0 goes to 2.
                if (++selectedItem >= menuItems.length) {
                    selectedItem = 0;
                }
            } else if ((keysPressed & 0x4004) != 0) {
                if (--selectedItem < 0) {
                    selectedItem = menuItems.length - 1;
                }
            } else if ((keysPressed & 0x50020) != 0) {
                // Activation is looked up by the item's id, not its position, and each branch
                // returns so that nothing else is handled in the same frame.
                switch (menuItems[selectedItem]) {
                    case 1:
                        closeMenu();
                        resumeGame();
                        return;
                    case 2:
                    case 61:
                        openMenu(21);
                        return;
                    case 4:
                        openMenu(22);
                        return;
                    case 5:
                        openMenu(24);
                        return;
                    case 26:
                        openMenu(27);
                        return;
                    case 60:
                        openMenu(30);
                        return;
                    case 70:
                        openMenu(28);
                        return;
                    case 86:
                        openMenu(23);
                        return;
                    default:
                        break;
                }
            }
        }
        // menu 27 pages left and right through its entries
        if (menuId == 27) {
            // The left tap box or a 0x1010 key moves back one page and takes priority; otherwise
            // the right box or a 0x2040 key moves forward one page.
            if ((keysPressed & 0x1010) == 0 && !wasTapped(19, 155, 50, 50)) {
                if ((keysPressed & 0x2040) != 0 || wasTapped(171, 155, 50, 50)) {
                    pageIndex++;
                }
            } else {
                pageIndex--;
            }
            // Wraps the index into range: with pageCount 4, a pageIndex of -1 becomes (4 - 1) % 4
            // = 3. pageCount must be non-zero.
            pageIndex = (pageCount + pageIndex) % pageCount;
        }
        // On 0x20000, menu 25 resets the mode and leaves. Menus 20, 26 and 29 also resume the game
        // and its music. Every other menu just closes.
        if ((keysPressed & 0x20000) != 0) {
            if (menuId == 25) {
                setGameMode(true, 3);
                quitToMainMenu();
                return;
            }
            if (menuId != 20 && menuId != 26 && menuId != 29) {
                closeMenu();
                return;
            }
            resumeGame();
            closeMenu();
            resumeMusic();
            return;
        }
        if ((keysPressed & 0x40000) != 0) {
            switch (menuId) {
                case 21:
                    {
                        refreshProgress();
                        // Looks up the state stored for the entry that was chosen one level up the
                        // menu stack; a state of 2 sends the player straight to the main menu.
                        if (getLevelStates(menuDepth < 1 ? -1 : menuStack[menuDepth - 1])[menuDepth < 1 ? -1 : selectionStack[menuDepth - 1]] == 2) {
                            quitToMainMenu();
                            return;
                        }
                        if (Game.state != 16) {
                            // Outside Game.state 16, menu 25 opens instead, and its own 0x40000
                            // branch later calls quitToMainMenu.
                            openMenu(25);
                            return;
                        }
                        boolean restart = true;
                        setGameFlags(true, false);
                        setGameMode(true, 3);
                        World.clear();
                        closeAllMenus();
                        return;
                    }
                case 24:
                    stopCurrentSound();
                    GloftWI08.exitApp();
                    return;
                case 25:
                    quitToMainMenu();
                    return;
                case 30:
                    // Stops the music, resets the game, releases screens 4 and 5, then empties the
                    // menu stack before pushing menu 26, so that menu 26 ends up alone on the
                    // stack.
                    stopCurrentSound();
                    targetIndex = -1;
                    xPosition = pickStartPosition();
                    initialized = false;
                    Game.reset();
                    releaseScreen(4);
                    releaseScreen(5);
                    closeAllMenus();
                    pushMenu(26);
                    break;
                default:
                    break;
            }
        }
    }

    private static void quitToMainMenu() {
        // Sound is stopped before the game and world are reset, so no player keeps running while
        // the main menu screen is shown.
        stopCurrentSound();
        Game.reset();
        World.clear();
        changeScreen(4);
    }

    // picks the content type from the data's header: RIFF is wav, #!AMR is amr, else midi
    private static Player createPlayer(byte[] data) {
        if (data == null) {
            return null;
        }
        // Data shorter than the header being checked throws inside the try, so it yields null just
        // as a failed Manager.createPlayer does.
        try {
            String type = "audio/midi";
            if (data[0] == 82 && data[1] == 73 && data[2] == 70 && data[3] == 70) {
                type = "audio/x-wav";
            } else if (data[0] == 35 && data[1] == 33 && data[2] == 65 && data[3] == 77 && data[4] == 82) {
                type = "audio/amr";
            }
            return Manager.createPlayer(new ByteArrayInputStream(data), type);
        } catch (Exception e) {
            return null;
        }
    }

    private static void freeSound(int id) {
        if (id < 0) {
            return;
        }
        if (id > -1 && players != null && players[id] != null) {
            try {
                players[id].deallocate();
                players[id].close();
                players[id] = null;
            } catch (Exception e) {}
            players[id] = null;
        }
        // With its bytes dropped, a later playSound for this id gets null from createPlayer and
        // returns without playing.
        soundData[id] = null;
    }

    private static void pauseMusic() {
        if (isSoundPlaying(currentSound) && (currentSound <= 3 || currentSound >= -1)) {
            // Remembers the music so that resumeMusic can start it again after the menu closes.
            pausedSound = currentSound;
        }
        stopCurrentSound();
    }

    private static void resumeMusic() {
        // If nothing was paused, pausedSound is -1 and playSound ignores it; resetting it
        // afterwards keeps a second resume from replaying the same sound.
        playSound(pausedSound, false);
        pausedSound = -1;
    }

    static void stopSound(int id) {
        // The slot is nulled both on success and on failure, so the next playSound for this id
        // always builds a fresh Player from soundData.
        if (id > -1 && players != null && players[id] != null) {
            try {
                players[id].stop();
                players[id].deallocate();
                players[id].deallocate();
                players[id].close();
                players[id] = null;
                return;
            } catch (Exception e) {
                new StringBuffer().append("STOP SOUND ").append(id).append(" FAIL").toString();
                players[id].close();
                players[id] = null;
                return;
            }
        }
    }

    static void stopCurrentSound() {
        // While soundEnabled is false this does nothing, and currentSound keeps its value.
        if (!soundEnabled) {
            return;
        }
        stopSound(currentSound);
        currentSound = -1;
    }

    // 400 is Player.STARTED
    private static boolean isSoundPlaying(int id) {
        // Returns false for a negative id, an empty slot, or a player whose state cannot be read.
        if (id > -1 && players != null && players[id] != null) {
            try {
                if (players[id].getState() != 400) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    static void playSound(int id, boolean restart) {
        if (id >= 0 && menuState[0] == 0) {
            int playing = currentSound;
            // Ids below 3 that are already started are left running rather than rewound.
            if (id < 3 && playing == id) {
                try {
                    if (players[playing].getState() == 400) {
                        return;
                    }
                } catch (Exception e) {}
            }
            // a sound only interrupts one of no higher priority unless that one has stopped
            if (playing < 0) {
                restart = true;
            } else if (soundPriority[playing] > soundPriority[id]) {
                restart = true;
            } else {
                try {
                    if (players[playing] == null || players[playing].getState() != 400) {
                        restart = true;
                    }
                } catch (Exception e) {
                    restart = true;
                }
            }
            // The same id keeps its Player and is just rewound below, so only a different sound is
            // stopped.
            if (playing >= 0 && restart && playing != id) {
                stopSound(playing);
            }
            try {
                if (restart) {
                    if (playing != id) {
                        players[id] = createPlayer(soundData[id]);
                        if (players[id] == null) {
                            System.out.println("Sound not created right");
                            return;
                        }
                        // currentSound changes only after a Player was built, so a failed build
                        // leaves the previous id in place.
                        currentSound = id;
                        try {
                            // 200 is Player.REALIZED
                            if (players[id].getState() != 200) {
                                players[id].realize();
                            }
                        } catch (Exception e) {
                            players[id].realize();
                        }
                        players[id].prefetch();
                        // Loop counts come from soundLoops, where MMAPI treats -1 as repeating
                        // without end.
                        players[id].setLoopCount(soundLoops[id]);
                    }
                    // Rewinding makes a replay of an existing Player start from the beginning.
                    players[id].setMediaTime(0L);
                    players[id].start();
                }
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
    }

    static void cancelSound(int id) {
        playSound(-1, false);
    }

    // advances through the key sequence of a cheat; true once it is fully entered
    static boolean checkCheatCode(int cheat) {
        // Call this once per frame. A frame with the next expected mask advances the progress, any
        // other key resets it to 0, and a frame with no keys leaves it unchanged. For a three-step
        // code, three matching frames take the progress to 1, 2 and 3; at 3 it equals the length,
        // so it resets and the cheat is marked active.
        if ((keysPressed & cheatCodes[cheat][cheatProgress[cheat]]) != 0) {
            cheatProgress[cheat]++;
            if (cheatProgress[cheat] == cheatCodes[cheat].length) {
                cheatProgress[cheat] = 0;
                cheatActive[cheat] = true;
                return true;
            }
        } else if (keysPressed != 0) {
            cheatProgress[cheat] = 0;
        }
        return false;
    }

    static boolean isCheatActive(int cheat) {
        // Once set, the flag stays true until clearCheat is called; checkCheatCode never clears
        // it.
        return cheatActive[cheat];
    }

    static void clearCheat(int cheat) {
        cheatActive[cheat] = false;
    }

    private static void drawPauseMenu() {
        drawTitle(getText(0, 76), 2, -1, null);
        int width = buttonSprite.getFrameWidth(0);
        int height = buttonSprite.getFrameHeight(0);
        int step = height + 1;
        for (int index = 0; index < menuItems.length; index++) {
            // Buttons start at (52, 109) and sit height + 1 pixels apart, each using the icon at
            // the same index, so pauseItemIcons must be at least as long as menuItems.
            drawButton(52, 109 + step * index, width, height, getText(2, menuItems[index]), selectedItem == index, pauseItemIcons[index]);
        }
    }

    static void drawHighScores() {
        drawBackground();
        // Five rows are drawn, so highScores and scoreColumnPos must each have at least five
        // entries of two columns. The first row gets its own colour, and only the second column
        // passes true.
        for (int row = 0; row < 5; row++) {
            int color = row == 0 ? 16777215 : 3554362;
            // Rows are frame height + 3 pixels apart: with a frame height of 20 they fall at y =
            // 129, 152, 175, 198 and 221.
            int y = 129 + row * (buttonSprite.getFrameHeight(0) + 3);
            drawScoreText(highScores[row][0], scoreColumnPos[row][0], color, y, false);
            drawScoreText(highScores[row][1], scoreColumnPos[row][1], color, y, true);
        }
    }
}
