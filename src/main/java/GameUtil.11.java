/*
 * Draws and drives the front-end menus of a sports game on a MIDP canvas: a cycling settings list,
 * a team-pick screen, a matchup view, tutorial and info pages, a post-match stats table and score
 * buttons. All state is static and shared. The team-pick flow keeps the highlighted row in
 * selectedItem, the top visible row of an 8-row list in countB, the number of picks made in
 * offsetX and the picked team of each slot in defaultItems, where -1 means empty.
 * initTeamSelection must run before the pick screen is drawn, handleTeamSelectionInput changes
 * these values between frames and resetTeamSelection clears them. dragOffset is set by input
 * handling so the next draw repaints the static parts once, and collectMatchStats must fill
 * statLabels and statValues before drawStatsTable reads them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable {
   private static int[] delayTable = {50, 30, 30, 90, 50};
   private static int[] rowYFirst = {267, 278};
   private static int[] rowYSecond = {269, 281};
   private static int[] rowYThird = {270, 284};
   private static String[] roleNames;
   /**
    * Role of each team, used as an index into roleNames and as an offset from icon frame 22.
    */
   static byte[] playerRoles;
   /**
    * Per-team numbers printed on the card after the label of string 243.
    */
   static short[] primaryStats;
   static byte[] secondaryStats;
   static String[] playerTitles = null;
   /**
    * Number of star frames drawn on each team's card.
    */
   private static byte[] playerStars;
   static byte[][] playerShapes;
   private static String[] labels;
   static Graphics graphics;
   private static Sprite currentMenu;
   private static Sprite currentMenu2;
   private static Sprite cancelWidget;
   private static Sprite bottomPanel;
   static SpriteSheet smallFont;
   private static SpriteSheet spareSheet;
   static SpriteSheet textFont;
   private static SpriteSheet headerSheet;
   private static SpriteSheet cardSheet;
   static SpriteSheet bannerSheet;
   private static SpriteSheet effectSheet;
   static SpriteSheet playerIcons;
   private static SpriteSheet previewSheet;
   public static long timestamp;
   /**
    * current[0] >= 2 switches the team list to the second roster: team ids gain 12 and the list
    * holds 8 teams instead of 10.
    */
   static int[] current;
   static int[] options;
   private static SpriteSheet[] flagSheets;
   public static int credits;
   public static int cursorX3;
   public static int menuStep;
   public static int activeTeam;
   public static int fourthPick;
   /**
    * Raw list index chosen for each of the four pick slots; -1 means not yet picked.
    */
   private static int[] pickHistory;
   private static final Random random;
   private static boolean showLabels;
   /**
    * Screen ids indexed by screenDepth; the pick handler checks the top entry for 54 to decide
    * whether to load level data.
    */
   private static int[] screenStack;
   private static int screenDepth;
   /**
    * Bit set of pressed keys, tested with fixed masks for up, down, back and confirm.
    */
   static int keyState;
   static int stateValue;
   static int auxValue;
   private static int[][] layoutTable;
   static boolean bonusTeamUnlocked;
   private static int menuTimer;
   private static int scrollX;
   private static int scrollY;
   private static int scrollStep;
   private static int scrollLimit;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   private static int animFrame;
   private static int animDelay;
   private static int animFrameCount;
   private static int lastEvent;
   static int levelIndex;
   /**
    * Level records of 11 bytes each; record n starts at n * 11.
    */
   private static byte[] levelData;
   private static int cursorIndex2;
   private static int loadingTotal;
   private static Sprite selectCursor;
   private static Sprite pickCursor;
   private static Sprite leftArrow;
   private static Sprite rightArrow;
   private static Sprite effectSprite;
   private static int selectedItem;
   private static int countB;
   private static int[] menuItems;
   private static int activeMenu;
   /**
    * Redraw flag: set on input, cleared once the static background and labels have been painted.
    */
   private static boolean dragOffset;
   private static int[] optionIndices;
   private static int[] itemValues;
   private static String[][] labelsTable;
   private static int offsetX;
   /**
    * Team id picked in each slot, including the roster offset of 12; -1 marks an empty slot.
    */
   private static int[] defaultItems;
   /**
    * Per-slot x positions of scrolling text; 480 means the text has not started and will restart
    * at its start x.
    */
   private static int[] scrollPositions;
   static String[][] statLabels;
   private static int[][] statValues;
   static SpriteSheet statBarSheet;
   private static int selectedTeam;

   /**
    * Rows start at y 54 and step 21 pixels; a press on a row selects it, a release cycles its
    * option, and the selected row's help text scrolls in a strip at the bottom.
    */
   private static void drawSettingsMenu() {
      drawMessageBackground(findString(1, 109), 2, 1);
      bannerSheet.drawFrame(graphics, 2, 60, 185, 0);
      flagSheets[optionIndices[4]].drawFrame(graphics, 0, 60, 196, 0);
      int rowY = 54;

      for(int item = 0; item < menuItems.length; ++item) {
         // The hit box starts 5 pixels above the row's y plus the row index and is 229 by 18
         // pixels.
         if (isPointerPressed(8, rowY + item - 5, 229, 18)) {
            System.out.println("PoPr");
            System.out.println("STARTY + i  : " + (rowY + item));
            selectedItem = item;
         }

         if (isPointerReleased(8, rowY + item - 5, 229, 18)) {
            System.out.println("PoRe");
            // Cycles forward through the row's labels; with 3 labels, index 2 becomes 3, which is
            // not below 3, so it goes back to 0.
            int next = optionIndices[item];
            ++next;
            // wrap around to the first option
            if (next >= labelsTable[item].length) {
               optionIndices[item] = 0;
            } else {
               optionIndices[item] = next;
            }
         }

         // labelsTable may be shorter than menuItems, so later rows get null labels instead of
         // reading past its end.
         drawMenuItem(menuItems[item], item < labelsTable.length ? labelsTable[item] : null, -1, rowY, 221, itemValues[item], optionIndices[item], selectedItem == item, indexOfValue(null, item) >= 0);
         rowY += 21;
      }

      // Translucent 240 by 14 strip behind the scrolling text drawn at y 316.
      fillAlphaRect(graphics, 3350455, 0, 311, 240, 14, 70);
      drawScrollingText(textFont, findString(1, menuItems[selectedItem]), 240, 316, 0, 4);
   }

   /**
    * Creates the four sprites the pick and matchup screens draw, shows the preview for team 0,
    * clears the pick history and pushes screen 52.
    */
   private static void initTeamSelection() {
      currentMenu = createPlayerSprite();
      currentMenu2 = createPlayerSprite();
      cancelWidget = createPlayerSprite();
      bottomPanel = createPlayerSprite();
      previewSheet.setFrames(buildIconRow(0), 0, null);

      for(int slot = 0; slot < 4; ++slot) {
         pickHistory[slot] = -1;
      }

      push(52);
   }

   /**
    * Draws only while fewer than four picks exist; with current[0] = 2 and selectedItem 3 the
    * shown team is 3 + 12 = 15.
    */
   private static void drawTeamSelection() {
      if (offsetX < 4) {
         int team = selectedItem + (current[0] >= 2 ? 12 : 0);
         if (dragOffset) {
            drawMessageBackground(findString(1, 30), 2, 1);
            int titleId = 31;
            // Title 32 shows when the state is active with one pick, title 33 when it is inactive
            // with one pick or active with two or more, and title 31 in every other case.
            if (!isStateActive() && offsetX == 1) {
               titleId = 33;
            } else if (isStateActive() && offsetX == 1) {
               titleId = 32;
            } else if (isStateActive() && offsetX > 1) {
               titleId = 33;
            }

            headerSheet.drawFrame(graphics, 0, 0, 35, 0);
            smallFont.drawText(findString(1, titleId), 120, 38, 1);
            if (!isStateActive()) {
               drawHint(90, 147);
               if (defaultItems[0] != -1) {
                  drawPlayerShape(90, 147, playerShapes[team], defaultItems[0] == team ? null : playerShapes[defaultItems[0]]);
               }

               drawPlayerShape(90, 147, playerShapes[team], null);
            }

            dragOffset = false;
         }

         // Draws a card for every slot up to and including the one being picked; a slot still at
         // -1 shows the highlighted team, so its card follows the cursor.
         for(int pick = 0; pick <= offsetX; ++pick) {
            if (pick == 0) {
               currentMenu.sheet.setPalette(0);
               drawPlayerCard(currentMenu, defaultItems[pick] == -1 ? team : defaultItems[pick], isStateActive() ? 83 : 70, isStateActive() ? 82 : 71, !isStateActive(), false, true);
            } else if (pick == 1) {
               if (isStateActive()) {
                  drawPlayerCard(currentMenu2, defaultItems[pick] == -1 ? team : defaultItems[pick], 115, 109, false, true, true);
               } else {
                  currentMenu2.sheet.setPalette(1);
                  drawPlayerCard(currentMenu2, defaultItems[pick] == -1 ? team : defaultItems[pick], 70, 257, true, true, true);
               }
            } else if (pick == 2) {
               drawPlayerCard(null, defaultItems[pick] == -1 ? team : defaultItems[pick], 83, 210, false, true, true);
            } else if (pick == 3) {
               drawPlayerCard(null, defaultItems[pick] == -1 ? team : defaultItems[pick], 115, 237, false, true, true);
            }
         }

         playerIcons.setPalette(1);

         // Teams in the eight visible rows that are neither picked nor highlighted are drawn with
         // palette 1.
         for(int row = 0; row < 8; ++row) {
            if (!containsValue(row + countB + (current[0] >= 2 ? 12 : 0), defaultItems) && selectedItem != row + countB) {
               playerIcons.drawFrame(graphics, row + countB + (current[0] >= 2 ? 12 : 0), 16, 76 + row * 28, 0);
            }
         }

         playerIcons.setPalette(0);

         // A picked team is drawn only if its row, its id minus countB and the roster offset, is 0
         // to 7; frame 9 marks slot 0, and slot 1 too when the state is active, while frame 11
         // marks the other slots.
         for(int pick = 0; pick < defaultItems.length; ++pick) {
            int row;
            if ((row = defaultItems[pick] - countB - (current[0] >= 2 ? 12 : 0)) >= 0 && row < 8) {
               if (pick != 0 && (!isStateActive() || pick != 1)) {
                  cardSheet.drawFrame(graphics, 11, 14, 74 + row * 28, 0);
               } else {
                  cardSheet.drawFrame(graphics, 9, 14, 74 + row * 28, 0);
               }

               playerIcons.drawFrame(graphics, defaultItems[pick], 16, 76 + row * 28, 0);
            }
         }

         // The highlighted team is drawn last so it sits above the row frames.
         playerIcons.drawFrame(graphics, team, 16, 76 + (selectedItem - countB) * 28, 0);
         // The select cursor shows for slot 0, and for slot 1 when the state is active; every
         // other slot uses the pick cursor.
         if (offsetX != 0 && (offsetX != 1 || !isStateActive())) {
            pickCursor.draw(14, 74 + (selectedItem - countB) * 28);
         } else {
            selectCursor.draw(14, 74 + (selectedItem - countB) * 28);
         }

         // Up arrow shows when the list is scrolled; the down arrow needs countB + 8 below the
         // team count, so with 10 teams plus the bonus team, 11, and countB 3 it is hidden.
         if (countB > 0) {
            cardSheet.drawFrame(graphics, 5, 30, 65, 0);
         }

         if (countB + 8 < (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0)) {
            cardSheet.drawFrame(graphics, 6, 30, 306, 0);
         }

      }
   }

   /**
    * Draws a team card: name string team + 56, role name and icon, two labelled numbers, a
    * centered title, a row of stars and, when showSprite is set, the sprite inside its frame.
    */
   private static void drawPlayerCard(Sprite sprite, int team, int x, int y, boolean showSprite, boolean wide, boolean unused) {
      int spriteX = x;
      int cardX = x + cardSheet.getFrameWidth(3);
      // The card frame normally starts right of frame 3; a plain card starts at x, and a wide card
      // starts at x with the sprite placed right of frame 4.
      if (!showSprite && !wide) {
         cardX = x;
      } else if (wide) {
         spriteX = x + cardSheet.getFrameWidth(4);
         cardX = x;
      }

      if (wide) {
         cardSheet.drawFrame(graphics, 16, cardX, y, 0);
         if (showSprite) {
            cardSheet.drawFrame(graphics, 17, spriteX, y, 0);
         }
      } else {
         cardSheet.drawFrame(graphics, 1, spriteX, y, 0);
      }

      cardSheet.drawFrame(graphics, 4, cardX, y, 0);
      smallFont.setPalette(0);
      smallFont.drawString(graphics, findString(1, team + 56), cardX + 3, y + 3, 20);
      textFont.setPalette(1);
      textFont.drawString(graphics, roleNames[playerRoles[team]].toUpperCase(), cardX + 3, y + 16, 20);
      textFont.drawString(graphics, findString(1, 243).toUpperCase(), cardX + 3, y + 27, 20);
      textFont.drawString(graphics, findString(1, 244).toUpperCase(), cardX + 3, y + 40, 20);
      textFont.setPalette(1);
      playerIcons.drawFrame(graphics, 22 + playerRoles[team], cardX + 63, y + 16, 0);
      // Each number is placed right of its measured label; the second label is measured
      // upper-cased and gets 3 extra pixels of padding.
      textFont.drawString(graphics, (primaryStats[team] + " " + findString(0, 28)).toUpperCase(), cardX + textFont.getStringWidth(findString(1, 243)) + 3 + 1, y + 27, 20);
      textFont.drawString(graphics, (secondaryStats[team] + " " + findString(0, 29)).toUpperCase(), cardX + textFont.getStringWidth(findString(1, 244).toUpperCase()) + 3 + 3, y + 40, 20);
      textFont.drawString(graphics, playerTitles[team].toUpperCase(), cardX + (cardSheet.getFrameWidth(4) >> 1), y + 54, 17);

      // Stars are 8 pixels apart from cardX + 18, so 3 stars sit at offsets 18, 26 and 34.
      for(int star = 0; star < playerStars[team]; ++star) {
         cardSheet.drawFrame(graphics, 13, cardX + 18 + (star << 3), y + 62, 0);
      }

      if (showSprite) {
         drawSpriteClipped(sprite, spriteX + 10, y + 10);
         initSpriteIfNull(sprite);
      }

   }

   /**
    * Compact label with the team name and centered title; nothing is drawn when visible is false.
    */
   private static void drawSlotLabel(int team, int x, int y, boolean visible) {
      if (visible) {
         cardSheet.drawFrame(graphics, 14, x, y, 0);
         smallFont.setPalette(1);
         smallFont.drawString(graphics, findString(1, team + 56), x + 5, y + 3, 20);
         textFont.setPalette(1);
         textFont.setPalette(1);
         textFont.drawString(graphics, playerTitles[team].toUpperCase(), x + (cardSheet.getFrameWidth(4) >> 1), y + 21, 17);
      }

   }

   /**
    * Writes -1, the empty-slot marker, into every entry.
    */
   private static void fillArray(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         values[i] = -1;
      }

   }

   /**
    * Linear search; an empty array gives false.
    */
   private static boolean containsValue(int value, int[] values) {
      for(int i = 0; i < values.length; ++i) {
         if (value == values[i]) {
            return true;
         }
      }

      return false;
   }

   // Skips entries that are already taken, moving in the given direction and turning back at either end.
   private static int findFreeSlot(int index, int base, int count, int[] taken, boolean backwards) {
      // Once a pick exists, index 20 (second roster) or 10 is also treated as taken. Example:
      // taken {3, -1, -1, -1}, base 0, index 3 moving forward gives 4. At either end the index is
      // clamped and the direction reverses.
      while(containsValue(index + base, taken) || offsetX != 0 && index == (current[0] >= 2 ? 20 : 10)) {
         if (backwards) {
            --index;
            if (index < 0) {
               index = 0;
               backwards = false;
            }
         } else {
            ++index;
            if (index >= count) {
               index = count - 1;
               backwards = true;
            }
         }
      }

      return index;
   }

   private static void handleTeamSelectionInput() {
      // Forces the next draw to repaint the static parts.
      dragOffset = true;
      System.out.println("MENU_SETPLAYER_ICON_Y : " + 76);

      for(int row = 0; row < 8; ++row) {
         // Tapping a row highlights it, moves forward past taken teams and scrolls down by one if
         // the result falls below the view.
         if (isPointerPressed(16, 76 + row * 28, 44, 24)) {
            selectedItem = row + countB;
            selectedItem = findFreeSlot(selectedItem, current[0] >= 2 ? 12 : 0, (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0), defaultItems, false);
            if (selectedItem >= 8 + countB) {
               ++countB;
            }

            previewSheet.setFrames(buildIconRow(selectedItem + (current[0] >= 2 ? 12 : 0)), offsetX, null);
            break;
         }
      }

      // Bits 16388 or a tap on the up arrow at (25, 55) move up; bits 33024 or a tap at (25, 296)
      // move down; bits 131072 go back; bits 327712 confirm.
      if ((keyState & 16388) == 0 && !isPointerPressed(25, 55, 20, 20)) {
         if ((keyState & 33024) == 0 && !isPointerPressed(25, 296, 20, 20)) {
            if ((keyState & 131072) != 0) {
               // Back leaves the screen and clears every pick so the next visit starts empty.
               popScreen();
               pop();
               restoreMenu();
               resetTeamSelection();
            } else if ((keyState & 327712) != 0) {
               // Stores the team in the current slot, then moves the highlight to the next free
               // team so the same team is not offered again.
               defaultItems[offsetX] = selectedItem + (current[0] >= 2 ? 12 : 0);
               ++selectedItem;
               if (selectedItem > (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0) - 1) {
                  selectedItem = (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0) - 1;
               }

               selectedItem = findFreeSlot(selectedItem, current[0] >= 2 ? 12 : 0, (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0), defaultItems, false);
               if (selectedItem >= 8 + countB) {
                  ++countB;
               }

               // On screen 54, level record levelIndex * 11 feeds setup: byte 4 when the state is
               // active or byte 3 otherwise goes to initPlayers, and bytes 1, 2 and 0 go to
               // current[2], current[3] and current[4]. With levelIndex 2, current[2] gets byte
               // 23.
               if (screenStack[screenDepth] == 54) {
                  lastEvent = -1;
                  initPlayers(levelData[levelIndex * 11 + (isStateActive() ? 4 : 3)]);
                  changeLevel(getK(playerOffset()), defaultItems[0], -1);
                  current[1] = 1;
                  current[2] = levelData[levelIndex * 11 + 1];
                  current[3] = levelData[levelIndex * 11 + 2];
                  current[4] = levelData[levelIndex * 11];
                  getIndexed(true);
               }

               // Picking ends after two slots when the state is inactive and after four when it is
               // active; the picked ids are copied out before screens 10 and 12 are pushed.
               if (!isStateActive() && offsetX > 0) {
                  credits = defaultItems[0];
                  cursorX3 = defaultItems[1];
                  pushScreen(10);
                  push(12);
               } else if (offsetX > 2) {
                  credits = defaultItems[0];
                  menuStep = defaultItems[1];
                  cursorX3 = defaultItems[2];
                  fourthPick = defaultItems[3];
                  pushScreen(10);
                  push(12);
               }

               // Records the raw index, then moves to the next slot; the preview is only updated
               // while a slot remains.
               pickHistory[offsetX] = selectedItem;
               ++offsetX;
               if (offsetX < 4) {
                  previewSheet.setFrames(buildIconRow(selectedItem + (current[0] >= 2 ? 12 : 0)), offsetX, null);
               }
            }
         } else {
            // Down: clamp to the last team, skip taken teams forward and scroll by one if the
            // highlight leaves the view.
            ++selectedItem;
            if (selectedItem > (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0) - 1) {
               selectedItem = (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0) - 1;
            }

            selectedItem = findFreeSlot(selectedItem, current[0] >= 2 ? 12 : 0, (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0), defaultItems, false);
            if (selectedItem >= 8 + countB) {
               ++countB;
            }

            previewSheet.setFrames(buildIconRow(selectedItem + (current[0] >= 2 ? 12 : 0)), offsetX, null);
         }
      } else {
         // Up: clamp to 0, skip taken teams backwards and move the view's top row up to the
         // highlight if it is above it.
         --selectedItem;
         if (selectedItem < 0) {
            selectedItem = 0;
         }

         selectedItem = findFreeSlot(selectedItem, current[0] >= 2 ? 12 : 0, (current[0] >= 2 ? 8 : 10) + (bonusTeamUnlocked ? 1 : 0), defaultItems, true);
         if (selectedItem < countB) {
            countB = selectedItem;
         }

         previewSheet.setFrames(buildIconRow(selectedItem + (current[0] >= 2 ? 12 : 0)), offsetX, null);
      }

   }

   /**
    * Clears every pick slot, the slot counter, the highlight and the scroll position.
    */
   private static void resetTeamSelection() {
      fillArray(-1, defaultItems);
      offsetX = 0;
      selectedItem = 0;
      countB = 0;
   }

   /**
    * Menu 41 shows only a title taken from the first item; otherwise rows from y 216 are repainted
    * on redraw frames, and a two-team or four-team layout is chosen by whether the state is
    * active.
    */
   private static void drawMatchup() {
      if (activeMenu == 41) {
         String title = findString(0, menuItems[0]);
         drawMessageBackground((String)null, 6, 5);
         showTitle(title, 189, -1, -1, 95);
         return;
      }

      if (dragOffset) {
         drawMessageBackground(findString(1, 248), 2, 1);
         int rowY = 216;

         for(int item = 0; item < menuItems.length; ++item) {
            drawMenuItem(menuItems[item], item < labelsTable.length ? labelsTable[item] : null, -1, rowY, 221, itemValues[item], optionIndices[item], false, true);
            rowY += 21;
         }
      }

      // Two-team layout: each picked team gets its sprite in its own palette, 0 or 1, and its
      // icon; the labels are redrawn only on redraw frames.
      if (!isStateActive()) {
         bottomPanel.paint(graphics, 120, 99);
         cardSheet.drawFrame(graphics, 1, 8, 66, 0);
         currentMenu.sheet.setPalette(0);
         drawSpriteClipped(currentMenu, 14, 76);
         initSpriteIfNull(currentMenu);
         playerIcons.drawFrame(graphics, credits, 75, 57, 0);
         cardSheet.drawFrame(graphics, 17, 168, 66, 0);
         cardSheet.drawFrame(graphics, 16, 168, 66, 0);
         currentMenu2.sheet.setPalette(1);
         drawSpriteClipped(currentMenu2, 174, 76);
         initSpriteIfNull(currentMenu2);
         playerIcons.drawFrame(graphics, cursorX3, 121, 112, 0);
         if (dragOffset) {
            drawSlotLabel(credits, 8, 147, showLabels);
            drawSlotLabel(cursorX3, 130, 147, showLabels);
            dragOffset = false;
         }
      } else {
         bottomPanel.paint(graphics, 120, 178);
         if (dragOffset) {
            drawSlotLabel(credits, 3, 82, showLabels);
            drawSlotLabel(menuStep, 3, 122, showLabels);
            drawSlotLabel(cursorX3, 139, 82, showLabels);
            drawSlotLabel(fourthPick, 139, 122, showLabels);
            dragOffset = false;
         }
      }
   }

   /**
    * 480 is the not-started marker, so both slots restart at their start x on the next scroll.
    */
   private static void resetScrollPositions() {
      scrollPositions[0] = 480;
      scrollPositions[1] = 480;
   }

   /**
    * Scrolls slot 0 from x 240 at y 316, moving 4 pixels per call until the text passes x 0.
    */
   private static boolean drawScrollingText(SpriteSheet font, String text, int startX, int y, int endX, int step) {
      return scrollText(font, text, 240, 316, 0, 4, 0);
   }

   // Draws the text moving left by the given step each call; returns true once it has left the area.
   private static boolean scrollText(SpriteSheet font, String text, int startX, int y, int endX, int step, int slot) {
      // Upper-cased before drawing and measuring so the width check matches the drawn text.
      text = text.toUpperCase();
      if (scrollPositions[slot] == 480) {
         scrollPositions[slot] = startX;
      }

      font.drawString(graphics, text, scrollPositions[slot], y, 20);
      scrollPositions[slot] -= step;
      // Example: text 100 pixels wide, start 240, step 4, end 0: it is drawn at 240, 236, down to
      // -100, and that 86th call leaves -104, so it resets and returns true.
      if (scrollPositions[slot] + font.getStringWidth(text) < endX) {
         scrollPositions[slot] = 480;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing when effectSheet is null; the animated sprite is created on first use and reused
    * afterwards, and the still version is frame 37.
    */
   private static void drawEffect(int x, int y, boolean animated) {
      if (effectSheet != null) {
         if (animated) {
            if (effectSprite == null) {
               effectSprite = new Sprite(effectSheet, 5, 0);
            }

            effectSprite.draw(x, y);
         } else {
            effectSheet.drawFrame(graphics, 37, x, y, 0);
         }
      }

   }

   private static void drawTutorialPage() {
      drawMessageBackground(findString(0, 26), 2, -1);
      fillColoredRect(3350455, 45, 60, 150, 53);
      textFont.drawWrapped(graphics, findString(0, 36 + cursorIndex2), 120, 86, 3, 145);
      // Pages 0 and 1 use layouts 0 and 1, and later pages use their index minus one, so page 3
      // uses layout 2; any other layout leaves tokens and marker at 0.
      int layout = cursorIndex2 >= 2 ? cursorIndex2 - 1 : cursorIndex2;
      int top = 120;
      System.out.println("MARLO MARLO" + layout);
      int height = 119;
      int width = 88;
      int centerX = top;
      // left is 120 - 44 = 76, so the 88 pixel outer box is centered on x 120, the same value as
      // top.
      int left = top - width / 2;
      graphics.setColor(3350455);
      graphics.drawRect(left, top, width, height);
      graphics.drawRect(centerX - 34, top, 68, height);
      graphics.drawRect(centerX - 34, top + 24, 68, height - 48);
      graphics.drawLine(centerX, top + 24, centerX, top + height - 24);
      graphics.drawLine(left, top + height / 2, left + width, top + height / 2);
      int tokenX = 0;
      int tokenY = 0;
      int markerX = 0;
      int markerY = 0;
      switch(layout) {
      case 0:
         tokenX = 120;
         tokenY = 208;
         markerX = 120;
         markerY = 208;
         break;
      case 1:
         tokenX = 120;
         tokenY = 148;
         markerX = 120;
         markerY = 221;
         break;
      case 2:
         tokenX = 103;
         tokenY = 160;
         markerX = 139;
         markerY = 228;
         break;
      default:
         break;
      }

      drawPlayerTokens(tokenX, tokenY, layout, -1, 0, 0, 0, true);
      graphics.setColor(16755989);
      // Filled circle of radius 9 centered on the marker, with string 12 centered on it.
      graphics.fillArc(markerX - 9, markerY - 9, 18, 18, 0, 360);
      smallFont.drawString(graphics, findString(0, 12), markerX, markerY, 3);
      smallFont.setPalette(4);
      // Page counter such as "2/5", with the font palette put back to 0 afterwards.
      smallFont.drawString(graphics, (cursorIndex2 + 1) + "/" + loadingTotal, 204, 247, 0);
      smallFont.setPalette(0);
      leftArrow.draw(39, 180);
      rightArrow.draw(201, 180);
   }

   private static void drawInfoScreen() {
      drawMessageBackground(findString(0, 70), 2, -1);
      int top = 55;
      int width = 219;
      int height = 155;
      int alpha = 80;
      // Translucent 219 by 155 panel at alpha 80 behind the two text blocks.
      fillAlphaRect(graphics, 3350455, 13, top, width, height, alpha);
      smallFont.setPalette(0);
      // Line spacing is raised by one for these blocks and lowered again after, since smallFont is
      // shared by every other screen.
      smallFont.setLineSpacing(smallFont.getLineSpacing() + 1);
      smallFont.drawWrapped(graphics, findString(0, 71), 120, 61, 17, 168);
      smallFont.drawParagraph(graphics, findString(0, 72), 36, 113, 0);
      smallFont.setLineSpacing(smallFont.getLineSpacing() - 1);
   }

   /**
    * Fills five rows of two columns, home team in column 0 and away team in column 1, for
    * drawStatsTable.
    */
   private static void collectMatchStats() {
      if (GameScreen.useGenericNames) {
         String prefix = findString(0, 14) + " ";
         statLabels[0][0] = prefix + findString(0, 12);
         statLabels[0][1] = prefix + findString(0, 11);
      } else {
         statLabels[0][0] = GameScreen.homeTeam.getName();
         statLabels[0][1] = GameScreen.awayTeam.getName();
      }

      statValues[0][0] = GameScreen.getScore(false);
      statValues[0][1] = GameScreen.getScore(true);
      // Percentage of stats[1] over stats[0], multiplied before dividing so integer division keeps
      // precision: 7 of 12 gives 700 / 12 = 58. A zero count gives 0.
      if (GameScreen.stats[0][0] != 0) {
         statValues[1][0] = 100 * GameScreen.stats[1][0] / GameScreen.stats[0][0];
      } else {
         statValues[1][0] = 0;
      }

      if (GameScreen.stats[0][1] != 0) {
         statValues[1][1] = 100 * GameScreen.stats[1][1] / GameScreen.stats[0][1];
      } else {
         statValues[1][1] = 0;
      }

      statValues[2][0] = GameScreen.stats[2][0] + GameScreen.stats[6][0];
      statValues[2][1] = GameScreen.stats[2][1] + GameScreen.stats[6][1];
      statValues[3][0] = GameScreen.stats[8][0];
      statValues[3][1] = GameScreen.stats[8][1];
      statValues[4][0] = GameScreen.sumWins(false);
      statValues[4][1] = GameScreen.sumWins(true);
   }

   /**
    * A negative value prints as "-". The left bar ends at x 94 and the right one starts at x 145,
    * each with a 23-pixel value box at x 95 or 122.
    */
   private static void drawStatRow(String label, int value, int color, int y, boolean rightSide) {
      String valueText = String.valueOf(value);
      if (value < 0) {
         valueText = "-";
      }

      int barWidth = statBarSheet.getFrameWidth(0);
      statBarSheet.setPalette(1);
      if (rightSide) {
         statBarSheet.drawFrame(graphics, 0, 145, y, 0);
      } else {
         statBarSheet.drawFrame(graphics, 0, 94 - barWidth, y, 0);
      }

      int barHeight = statBarSheet.getFrameHeight(0);
      if (rightSide) {
         fillAlphaRect(graphics, color, 122, y, 23, barHeight, 100);
      } else {
         fillAlphaRect(graphics, color, 95, y, 23, barHeight, 100);
      }

      if (rightSide) {
         // Anchor 6 is LEFT | VCENTER, 10 is RIGHT | VCENTER and 3 centers both ways; labels sit
         // outside the bars and the value sits in its box.
         textFont.drawString(graphics, label, 147, y + (barHeight >> 1), 6);
         // Only white rows use font palette 2 for the value; the palette always goes back to 0
         // after.
         if (color == 16777215) {
            textFont.setPalette(2);
         }

         textFont.drawString(graphics, valueText, 134, y + (barHeight >> 1), 3);
         textFont.setPalette(0);
      } else {
         textFont.drawString(graphics, label, 93, y + (barHeight >> 1), 10);
         if (color == 16777215) {
            textFont.setPalette(2);
         }

         textFont.drawString(graphics, valueText, 106, y + (barHeight >> 1), 3);
         textFont.setPalette(0);
      }

   }

   /**
    * Rows start at y 103 and are one bar height plus 3 pixels apart, so a 14-pixel bar puts them
    * at 103, 120, 137, 154 and 171; only row 0 is white.
    */
   private static void drawStatsTable() {
      ++selectedTeam;

      for(int row = 0; row < 5; ++row) {
         int color = row == 0 ? 16777215 : 3554362;
         int y = 103 + row * (statBarSheet.getFrameHeight(0) + 3);
         drawStatRow(statLabels[row][0], statValues[row][0], color, y, false);
         drawStatRow(statLabels[row][1], statValues[row][1], color, y, true);
      }

   }

   /**
    * Highlighted buttons use bar palette 2 plus frame 1 offset by (-1, -3); others use palette 1.
    */
   private static void drawScoreButton(int x, int y, int width, int height, String label, boolean highlighted, int score) {
      if (highlighted) {
         statBarSheet.setPalette(2);
         statBarSheet.drawFrame(graphics, 0, x, y, 0);
         statBarSheet.drawFrame(graphics, 1, x - 1, y - 3, 0);
         smallFont.setPalette(0);
      } else {
         statBarSheet.setPalette(1);
         statBarSheet.drawFrame(graphics, 0, x, y, 0);
         smallFont.setPalette(1);
      }

      int centerX = x + width / 2;
      int centerY = y + height / 2;
      // -2 draws only the centered label
      if (score == -2) {
         smallFont.drawString(graphics, label, centerX, centerY, 3);
      } else {
         int labelX = x + 13;
         int pairX = x + 46;
         int pairY = y + 1;
         drawPlayerPair(currentMenu, currentMenu2, pairX + 17, pairY + 5, 59, highlighted);
         int scoreX = pairX + 47;
         int scoreY = centerY;
         int placeholderId = options[0] == 0 ? 18 : 19;
         String scoreText = String.valueOf(score);
         if (score == -1) {
            scoreText = findString(0, placeholderId);
         }

         textFont.setPalette(0);
         textFont.drawString(graphics, scoreText, scoreX, scoreY, 3);
         if (score == -1) {
            smallFont.drawString(graphics, label, labelX, centerY, 6);
         } else {
            textFont.drawString(graphics, label, labelX, centerY, 6);
         }
      }

   }
}
