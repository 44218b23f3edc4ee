/*
 * Runs a map-style level picker plus profile, colour-customisation and reward-tally screens, all
 * on static state shared through keyState, animFrame (the current layout), animDelay (the selected
 * position in it) and screenId. Each item has ten shorts in itemData and each layout is a list of
 * item ids in itemLayouts. updateCursor turns pointer hits into the same keyState bits as keys,
 * steps the selection and eases the map origin (baseX, baseY). drawDetailScreen and paintMap then
 * draw that origin. leaveLevel seeds bonus, and animateStats and paintStatsPanel then count it
 * into elapsedTicks and raise displayedStats until a confirm is accepted.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas implements Runnable
{
  private static int[] buttonWidths = {50, 30, 30, 90, 50};
  private static int[] keyCodesA = {264, 272};
  private static int[] frameIdsB = {265, 274};
  private static int[] frameIdsC = {266, 276};
  private static int[] bannerX = {267, 278};
  private static int[] keyCodesE = {268, 280};
  private static int[] backKeys = {270, 284};
  private static String[] cardNames;
  static byte[] byteBufferD;
  private static String[] labels;
  private static int activeCount = 0;
  private static int lastKey;
  static Graphics screenGraphics;
  static int[] optionValues;
  private static Sprite currentMenu;
  private static Sprite currentMenu2;
  private static Sprite cancelWidget;
  private static Sprite bottomPanel;
  static Font smallFont;
  static Font textFont;
  static Font buttonText;
  static Font hintFont;
  private static Font boldFont;
  private static Font cursorSprite;
  private static Font barRenderer;
  static Font arrowSet;
  private static Font buttonSprite;
  public static long startTime;
  static int[] playerLevels;
  public static int gameState;
  public static int envStage;
  private static int screenPadding;
  private static InputStream resourceStream;
  static int keyState;
  private static int roundIndex;
  private static int hoverIndex;
  private static int countdownPhase;
  private static int countdownTarget;
  static int displayedCount;
  private static int cursorIndex;
  private static int dragStep;
  private static int listTop;
  private static int animPhase;
  private static int animSpeed;
  private static int[][] inputGrid;
  private static byte[] chunkData;
  private static int[] inputOrderB;
  private static int dialogTimer;
  private static int[] sortedIndices;
  /**
   * One row per layout, picked by animFrame; each byte is an item id into itemData, with ids 23 to
   * 27 and 28 treated specially by the code below.
   */
  private static byte[][] itemLayouts;
  /**
   * Ten shorts per item: offset 0 name string, 1 and 2 tile frames, 3 selection animation id, 4
   * and 5 map x and y, 6 description string.
   */
  private static short[] itemData;
  private static short[] itemPrices;
  private static int animStep;
  private static int animFrame;
  private static int animDelay;
  private static String playerName;
  static byte characterIndex;
  private static int energy;
  private static int elapsedTicks;
  private static int[] currentStats;
  private static int[] displayedStats;
  /**
   * Five ascending stat thresholds read by statLevel; entry 4 is also the cap applied in
   * clampGold.
   */
  private static short[] menuShortsB;
  private static byte[] counters;
  private static Font glyphSprite;
  private static Sprite glyphPanel;
  private static int baseX;
  private static int baseY;
  /**
   * Amount still to be added to elapsedTicks by animateStats; actionFlags keeps its starting value
   * so the step size stays fixed while it drains.
   */
  private static int bonus;
  private static int actionFlags;
  private static boolean glyphVisible;
  private static int currentSound;
  private static int axisY;
  static int currentDepth;
  private static byte[] levelTable;
  private static Sprite arrowLeft;
  private static Sprite arrowRight;
  private static int selectedMenuItem;
  private static int[] currentItems;
  private static int screenId;
  private static boolean needsRedraw;

  private static void drawDetailScreen()
  {
    // Screen 33 only needs the plain background and title, so it returns before any map drawing.
    if (screenId == 33)
    {
      drawMessageBackground((String) null, 6, 5);
      String title;
      showTitle(title = findString(1, currentItems[0]), -1, 32, -1, -1);
      return;
    }
    if (screenId == 36)
    {
      if (needsRedraw)
      {
        drawMessageBackground(findString(1, 309), 2, -1);
      }
    } else
    {
      // While needsRedraw is set the whole screen is cleared; otherwise only the top 133 rows are,
      // so the card drawn below survives between frames.
      if (needsRedraw)
        screenGraphics.setClip(0, 0, 240, 350);
      else
        screenGraphics.setClip(0, 0, 240, 133);
      drawMessageBackground(findString(1, 309), 2, 1);
    }
    // The map is limited to the band from y 43 to 133, 90 pixels high.
    screenGraphics.setClip(0, 43, 240, 90);
    int mapWidth = glyphSprite.frameWidth(0);

    // A second copy one map width to the side fills the gap, so the map wraps horizontally; with
    // width 300 and baseX 20 the copies sit at -280 and 20.
    if (baseX >= 0)
      paintMap(baseX - mapWidth, baseY);
    else
      paintMap(baseX + mapWidth, baseY);

    paintMap(baseX, baseY);
    screenGraphics.setClip(0, 0, 240, 350);
    int headerHeight = boldFont.frameHeight(22);
    String levelLabel = findString(1, 307) + " " + (animFrame + 1);
    int oldStyle = boldFont.getStyle();
    boldFont.setStyle(3);
    int headerWidth = boldFont.frameWidth(22);
    boldFont.drawTile(screenGraphics, 22, 0, 43, 0);
    smallFont.drawString(screenGraphics, findString(1, 307) + " " + (animFrame + 1), 0 + headerWidth / 2, 43 + headerHeight / 2, 3);
    boldFont.setStyle(oldStyle);
    barRenderer.drawTile(screenGraphics, 11, 0, 133, 0);
    byte item = itemLayouts[animFrame][animDelay];
    String itemName = findString(1, itemData[item * 10]);
    // Items 23 to 27 get a level suffix taken from GameScreen2.unlockedLevels[item - 23] plus one,
    // capped at 5.
    if (item >= 23 && item <= 27)
    {
      int level = GameScreen2.unlockedLevels[item - 23] + 1;
      if (item == 23 && level > 5)
        level = 5;
      else if (item == 24 && level > 5)
        level = 5;
      else if (item == 25 && level > 5)
        level = 5;
      else if (item == 26 && level > 5)
        level = 5;
      else if (item == 27 && level > 5)
        level = 5;
      itemName = itemName + " " + findString(1, 23) + " " + level;
    }

    int nameHeight = barRenderer.frameHeight(11);
    smallFont.setStyle(1);
    smallFont.drawString(screenGraphics, itemName, 120, 133 + nameHeight / 2, 3);
    smallFont.setStyle(0);
    cursorSprite.drawTile(screenGraphics, 3, 10, 185, 0);
    drawSpriteClipped(cancelWidget, 20, 191);
    currentMenu.setAnimation(buttonSprite, 0, 0);
    // The profile card, buttons and stat preview are drawn once and needsRedraw is then cleared,
    // so they are not repainted every frame.
    if (needsRedraw)
    {
      drawFrame(screenGraphics, 3350455, 4, 259, 87, 43);
      for (int row = 0; row < 3; ++row)
        fillAlphaRect(screenGraphics, 3350455, 6, 263 + row * 12, 83, 10, 80);

      textFont.drawString(screenGraphics, playerName.toUpperCase(), 47, 265, 17);
      textFont.drawString(screenGraphics, cardNames[characterIndex].toUpperCase(), 8, 277, 0);
      arrowSet.setStyle(0);
      textFont.drawString(screenGraphics, cardNames[characterIndex].toUpperCase(), 8, 277, 0);
      arrowSet.drawTile(screenGraphics, 22 + characterIndex, 64, 276, 0);
      textFont.drawString(screenGraphics, findString(1, 140).toUpperCase(), 8, 289, 0);
      // intervalFor turns elapsedTicks into a level shown out of 200.
      textFont.drawString(screenGraphics, (String.valueOf(intervalFor(elapsedTicks)) + "/" + 200).toUpperCase(), 88, 289, 24);
      drawButtons(104, 189);
      drawPreviewPair(104, 189, buildStatLevels(), null);
      needsRedraw = false;
    }

    String description = findString(1, itemData[itemLayouts[animFrame][animDelay] * 10 + 6]);
    // Strip is 16 pixels high and centred on a text line: 317 + (lineHeight - 16) / 2.
    fillAlphaRect(screenGraphics, 3350455, 0, 317 + (textFont.lineHeight() - 16 >> 1), 240, 16, 100);
    scrollTextAt(textFont, description, 240, 317, 0, 4, 1);
    if (screenId == 36)
    {
      String title;
      showTitle(title = findString(1, currentItems[0]), 75, -1, -1, -1);
    }
  }

  /**
   * Pointer hit boxes surround the four arrow tiles paintMap draws at (0,88), (240,88), (120,43)
   * and (120,133), plus a 60 by 40 centre box, and each sets the key bits for left, right, up,
   * down or confirm.
   */
  private static void updateCursor()
  {
    int stepX = glyphSprite.frameWidth(0);
    int mapHeight = glyphSprite.frameHeight(0);
    byte item = itemLayouts[animFrame][animDelay];
    int targetX = -itemData[item * 10 + 4] + 120;
    int targetY = -itemData[item * 10 + 5] + 43 + 45;
    int hitX = -30;
    int hitY = 88 - boldFont.frameWidth(29) / 2 - 20;
    int hitWidth = boldFont.frameWidth(29) + 60;
    int hitHeight = boldFont.frameHeight(29) + 40;
    // Only the first matching region counts, so overlapping boxes resolve in left, right, up,
    // down, centre order.
    if (hitPointer(hitX, hitY, hitWidth, hitHeight))
    {
      keyState = 4112;
    } else
    {
      hitX = 240 - boldFont.frameWidth(30) - 30;
      hitY = 88 - boldFont.frameHeight(30) / 2 - 20;
      hitWidth = boldFont.frameWidth(30) + 60;
      hitHeight = boldFont.frameHeight(30) + 40;
      if (hitPointer(hitX, hitY, hitWidth, hitHeight))
      {
        keyState = 8256;
      } else
      {
        hitX = 120 - boldFont.frameWidth(31) / 2 - 30;
        hitY = 23;
        hitWidth = boldFont.frameWidth(31) + 60;
        hitHeight = boldFont.frameHeight(31) + 40;
        if (hitPointer(hitX, hitY, hitWidth, hitHeight))
        {
          keyState = 16388;
        } else
        {
          hitX = 120 - boldFont.frameWidth(32) / 2 - 30;
          hitY = 133 - boldFont.frameHeight(32) - 20;
          hitWidth = boldFont.frameWidth(32) + 60;
          hitHeight = boldFont.frameHeight(32) + 40;
          if (hitPointer(hitX, hitY, hitWidth, hitHeight))
          {
            keyState = 33024;
          } else
          {
            hitX = 90;
            hitY = 68;
            hitWidth = 60;
            hitHeight = 40;
            if (hitPointer(hitX, hitY, hitWidth, hitHeight))
              keyState = 327712;
          }
        }
      }
    }

    // step to the previous or next visible item of the current layout
    if ((keyState & 0x5014) != 0)
    {
      // Wraps from 0 to the last position and skips items isHit reports; needs at least one item
      // in the layout where isHit is false. Left (4112) and up (16388) both match 0x5014 and land
      // here, while right and down match 0xa140.
      do
      {
        if (--animDelay < 0)
          animDelay = itemLayouts[animFrame].length - 1;
      } while (isHit(itemLayouts[animFrame][animDelay]));
      item = itemLayouts[animFrame][animDelay];
      targetX = -itemData[item * 10 + 4] + 120;
      targetY = -itemData[item * 10 + 5] + 43 + 45;
      // sortItems orders layouts by x, so stepping back normally raises targetX; a lower one means
      // the step wrapped to the last item, so baseX jumps one map width and the ease keeps its
      // direction over the wrapped copy.
      if (targetX < baseX)
        baseX -= stepX;
      selectionChanged();
    } else if ((keyState & 0xa140) != 0)
    {
      do
      {
        if (++animDelay > itemLayouts[animFrame].length - 1)
          animDelay = 0;
      } while (isHit(itemLayouts[animFrame][animDelay]));
      item = itemLayouts[animFrame][animDelay];
      targetX = -itemData[item * 10 + 4] + 120;
      targetY = -itemData[item * 10 + 5] + 43 + 45;
      // Mirror case: a wrap from last to first gives a higher targetX, so baseX moves one map
      // width the other way.
      if (targetX > baseX)
        baseX += stepX;
      selectionChanged();
    }

    // ease the map towards the selected item
    int deltaX;
    // Moves a seventh of the gap but at least one pixel; gap 70 gives 10, gap 5 gives 1 and gap 0
    // stops.
    if ((deltaX = (targetX - baseX) / 7) == 0)
      deltaX = targetX - baseX > 0 ? 1 : targetX - baseX == 0 ? 0 : -1;
    baseX += deltaX;
    int deltaY;
    if ((deltaY = (targetY - baseY) / 7) == 0)
      deltaY = targetY - baseY > 0 ? 1 : targetY - baseY == 0 ? 0 : -1;
    // Keeps the map covering the band: its top never goes below 43 and its bottom never rises
    // above 133.
    if ((baseY += deltaY) > 43)
      baseY = 43;
    else if (baseY + mapHeight < 133)
      baseY = 133 - mapHeight;

    // Restarts the selection animation only when the selected item's animation id differs, so the
    // same one keeps playing.
    if (glyphPanel.animationId != itemData[item * 10 + 3])
      glyphPanel.setAnimation(barRenderer, itemData[item * 10 + 3], 0);
    glyphPanel.update(null, 0, 0);
  }

  /**
   * Draws the map tile at the origin, then every item not reported by isHit, then the animated
   * selection and the four edge arrows.
   */
  private static void paintMap(int left, int top)
  {
    glyphSprite.drawTile(screenGraphics, 0, left, top, 0);

    // Walks item ids 0 to sortedIndices.length - 1; indexOfValue gives each id's position in the
    // current layout, or a negative value when it is not in it.
    for (int index = 0; index < sortedIndices.length; ++index)
    {
      int slot = indexOfValue(itemLayouts[animFrame], index);
      if (!isHit(index))
      {
        // Items in the current layout use frame offset 2, others offset 1.
        short frame = itemData[index * 10 + (slot >= 0 ? 2 : 1)];
        short itemX = itemData[index * 10 + 4];
        short itemY = itemData[index * 10 + 5];
        if (animFrame < 5 && slot >= 23 && slot <= 27 && slot - 23 == animFrame)
        {
          barRenderer.drawTile(screenGraphics, 88, itemX + left, itemY + top, 0);
          int labelX = itemX + left + barRenderer.frameWidth(88) / 2;
          int labelY = itemY + top + barRenderer.frameHeight(88) / 2;
          textFont.setStyle(0);
          textFont.drawString(screenGraphics, findString(1, 220), labelX, labelY, 3);
        }

        // The selected position is skipped here because glyphPanel draws it after the loop.
        if (slot != animDelay)
          barRenderer.drawTile(screenGraphics, frame, itemX + left, itemY + top, 0);
      }
    }

    short selectedX = itemData[itemLayouts[animFrame][animDelay] * 10 + 4];
    short selectedY = itemData[itemLayouts[animFrame][animDelay] * 10 + 5];
    glyphPanel.paint(screenGraphics, selectedX + left, selectedY + top);

    byte selected = itemLayouts[animFrame][animDelay];
    // The label tile is shown for a selected regular item (below 23), or for the one among 23 to
    // 27 that matches the layout.
    if (animFrame < 5 && selected >= 23 && selected <= 27 && selected - 23 == animFrame || selected < 23)
    {
      barRenderer.drawTile(screenGraphics, 88, selectedX + left, selectedY + top, 0);
      int labelX = selectedX + left + barRenderer.frameWidth(88) / 2;
      int labelY = selectedY + top + barRenderer.frameHeight(88) / 2;
      textFont.setStyle(0);
      textFont.drawString(screenGraphics, findString(1, 220), labelX, labelY, 3);
    }

    // Arrow tiles sit at the same points updateCursor hit-tests.
    boldFont.drawTile(screenGraphics, 29, 0, 88, 0);
    boldFont.drawTile(screenGraphics, 30, 240, 88, 0);
    boldFont.drawTile(screenGraphics, 31, 120, 43, 0);
    boldFont.drawTile(screenGraphics, 32, 120, 133, 0);
  }

  private static void syncCharacterData()
  {
    // Writes the two itemPrices entries for characterIndex into item 28's x and y (28 * 10 + 4 =
    // 284, + 5 = 285).
    itemData[284] = itemPrices[characterIndex << 1];
    itemData[285] = itemPrices[(characterIndex << 1) + 1];
  }

  /**
   * Insertion sort by map x (offset 4), first on sortedIndices and then on each layout; it stops
   * at the first pair already in order, so equal x values keep their order.
   */
  private static void sortItems()
  {
    for (int outer = 0; outer < sortedIndices.length; ++outer)
    {
      for (int inner = outer; inner > 0; --inner)
      {
        if (itemData[sortedIndices[inner - 1] * 10 + 4] <= itemData[sortedIndices[inner] * 10 + 4])
          break;

        swapElements(sortedIndices, inner, inner - 1);
      }
    }

    for (int layout = 0; layout < itemLayouts.length; ++layout)
    {
      byte[] items = itemLayouts[layout];
      for (int outer = 0; outer < items.length; ++outer)
      {
        for (int inner = outer; inner > 0; --inner)
        {
          if (itemData[items[inner - 1] * 10 + 4] <= itemData[items[inner] * 10 + 4])
            break;

          swapElements((Object) items, inner, inner - 1);
        }
      }
    }
  }

  /**
   * Picks the first regular item (below 23) not reported by isHit; failing that, the position of
   * item 28; failing both, position 0.
   */
  private static int findFirstFreeItem()
  {
    int found = -1;

    for (int index = 0; index < itemLayouts[animFrame].length; ++index)
    {
      if (itemLayouts[animFrame][index] < 23 && !isHit(itemLayouts[animFrame][index]))
      {
        found = index;
        break;
      }
    }

    if (found < 0)
    {
      found = 0;
      for (int index = 0; index < itemLayouts[animFrame].length; ++index)
      {
        if (itemLayouts[animFrame][index] == 28)
        {
          found = index;
          break;
        }
      }
    }

    return found;
  }

  private static void updateMenuInput()
  {
    int itemWidth = barRenderer.frameWidth(7);
    int itemHeight = barRenderer.frameHeight(7);

    // Rows start at y 79, itemHeight + 1 apart; hovering selects a row and a touch on it acts as
    // confirm (327712).
    for (int index = 0; index < currentItems.length; ++index)
    {
      if (hitPointer(135, 79 + (itemHeight + 1) * index, itemWidth, itemHeight))
        selectedMenuItem = index;

      if (hitTouch(135, 79 + (itemHeight + 1) * index, itemWidth, itemHeight))
        keyState = 327712;
    }

    // Up and down bounds 0 and 1 belong to screen 32's two rows; screen 35's list is handled
    // further down.
    if ((keyState & 16388) != 0 && screenId == 32)
    {
      if (selectedMenuItem > 0)
        --selectedMenuItem;
    } else if ((keyState & 33024) != 0 && screenId == 32)
    {
      if (selectedMenuItem < 1)
        ++selectedMenuItem;
    } else if ((keyState & 131072) != 0)
    {
      if (screenId == 32)
      {
        pop();
        popScreen();
      } else if (screenId == 33)
      {
        drawIcon();
        popScreen();
      } else if (screenId == 35)
      {
        popScreen();
      }
    } else if ((keyState & 327712) != 0)
    {
      switch (screenId)
      {
        case 32:
          if (selectedMenuItem == 0)
          {
            resetProfile();
            pushScreen(33);
          } else if (selectedMenuItem == 1)
          {
            pushScreen(35);
          }
          break;
        case 33:
          saveOrLoadRecord(true, 3);
          drawIcon();
          replaceTop(6);
          push(20);
          pushScreen(11);
          break;
        default:
          break;
      }
    }

    // Left and right cycle the chosen slot's entry in inputGrid with wrap-around; with four
    // colours, left from 0 gives 3 and right from 3 gives 0. The palette is rebuilt and
    // currentMenu recoloured after each change.
    if (screenId == 35)
    {
      int slot = inputOrderB[selectedMenuItem];
      int colorCount = inputGrid[slot].length;
      if ((keyState & 16388) != 0)
      {
        if (selectedMenuItem > 0)
          --selectedMenuItem;
      } else if ((keyState & 33024) != 0)
      {
        if (selectedMenuItem < inputOrderB.length - 1)
          ++selectedMenuItem;
      } else if ((keyState & 4112) != 0)
      {
        if (chunkData[slot] > 0)
        {
          --chunkData[slot];
        } else
        {
          chunkData[slot] = (byte) (colorCount - 1);
        }

        int[] colors = buildPalette(optionValues, chunkData);
        currentMenu.colorMap.recolor(colors, 0, null);
      } else if ((keyState & 8256) != 0)
      {
        if (chunkData[slot] < colorCount - 1)
        {
          ++chunkData[slot];
        } else
        {
          chunkData[slot] = 0;
        }

        int[] colors = buildPalette(optionValues, chunkData);
        currentMenu.colorMap.recolor(colors, 0, null);
      }
    }

  }

  /**
   * Besides drawing, screen 35 changes selectedMenuItem and keyState from pointer hover and touch,
   * so it acts on input in the same frame it is drawn.
   */
  private static void paintMenu()
  {
    if (screenId == 32)
    {
      drawMessageBackground(findString(1, 306), 2, 1);
      int itemWidth = barRenderer.frameWidth(7);
      int itemHeight = barRenderer.frameHeight(7);

      for (int index = 0; index < currentItems.length; ++index)
        drawHint(135, 79 + (itemHeight + 1) * index, index == selectedMenuItem && screenId == 32);

      textFont.drawLabel(findString(1, currentItems[0]), 135 + (itemWidth >> 1), 79 + (itemHeight >> 1), 3);
      textFont.drawLabel(findString(1, currentItems[1]), 135 + (itemWidth >> 1), 79 + (itemHeight >> 1) + 1 + itemHeight, 3);

      // Row 0 shows the name and rows 1 to 6 use label strings 226 to 231 with their values; row 4
      // shows counters[2] and counters[3] as a range.
      for (int row = 0; row < 7; ++row)
      {
        fillAlphaRect(screenGraphics, 3350455, 43, 179 + row * 15, 161, 14, 70);
        String value = "";
        switch (row)
        {
          case 1:
            value = String.valueOf(intervalFor(elapsedTicks)) + "/" + 200;
            break;
          case 2:
            value = String.valueOf(counters[0]);
            break;
          case 3:
            value = String.valueOf(counters[1]);
            break;
          case 4:
            value = counters[2] + " - " + counters[3];
            break;
          case 5:
            value = String.valueOf(counters[4]);
            break;
          case 6:
            value = String.valueOf(counters[5]);
            break;
          default:
            break;
        }

        if (row != 0)
        {
          textFont.drawString(screenGraphics, findString(1, row + 226 - 1) + " " + value, 47, 179 + row * 15 + 4, 0);
        } else
        {
          textFont.drawString(screenGraphics, playerName, 47, 183, 0);
        }
      }

      cursorSprite.drawTile(screenGraphics, 3, 40, 84, 0);
      drawSpriteClipped(cancelWidget, 50, 89);
      currentMenu.setAnimation(buttonSprite, 0, 0);
    } else if (screenId == 35)
    {
      drawMessageBackground(findString(1, 306), 2, -1);
      cursorSprite.drawTile(screenGraphics, 3, 29, 109, 0);
      drawSpriteClipped(cancelWidget, 39, 114);
      currentMenu.setAnimation(buttonSprite, 0, 0);
      paintCharacterCard(105, 119);

      for (int row = 0; row < inputOrderB.length; ++row)
      {
        if (hitPointer(29, 201 + row * 17, 160, 16))
          selectedMenuItem = row;

        // A touch on a row sends right (8256), so updateMenuInput steps that slot to its next
        // colour.
        if (hitTouch(29, 201 + row * 17, 160, 16))
          keyState = 8256;

        if (selectedMenuItem == row)
        {
          fillAlphaRect(screenGraphics, 201391872, 29, 201 + row * 17, 160, 16, 70);
          arrowLeft.drawAt(105, 206 + row * 17);
          arrowRight.drawAt(184, 206 + row * 17);
        } else
        {
          fillAlphaRect(screenGraphics, 3350455, 29, 201 + row * 17, 160, 16, 70);
          arrowSet.drawTile(screenGraphics, 45, 105, 206 + row * 17, 0);
          arrowSet.drawTile(screenGraphics, 47, 184, 206 + row * 17, 0);
        }

        int slot = inputOrderB[row];
        int color = inputGrid[slot][chunkData[slot]];
        fillAlphaRect(screenGraphics, color, 122, 204 + row * 17, 49, 6, 100);
        int labelId = currentItems[row];
        // Label 153 is swapped for 310 once playerLevels[0] reaches 2.
        if (playerLevels[0] >= 2 && labelId == 153)
          labelId = 310;

        textFont.drawString(screenGraphics, findString(1, labelId), 37, 201 + row * 17 + 8, 6);
      }
    } else
    {
      drawMessageBackground((String) null, 6, 5);
      String title;
      showTitle(title = findString(1, currentItems[0]), -1, 32, -1, -1);
    }
  }

  private static void paintCharacterCard(int left, int top)
  {
    int width = 87;
    int height = 47;
    drawFrame(screenGraphics, 3350455, 105, 119, width, height);

    for (int row = 0; row < 3; ++row)
      fillAlphaRect(screenGraphics, 3350455, 107, 123 + row * 13, 83, 10, 80);

    textFont.drawString(screenGraphics, playerName, 146, 128, 3);
    textFont.drawString(screenGraphics, cardNames[characterIndex], 112, 141, 6);
    arrowSet.setStyle(0);
    arrowSet.drawTile(screenGraphics, 22 + characterIndex, 165, 137, 0);
    textFont.drawString(screenGraphics, findString(1, 307), 112, 154, 6);
    // Combines layout and animStep, 52 levels per step; animFrame 3 with animStep 1 shows 56.
    int levelNumber = animFrame + 1 + 52 * animStep;
    textFont.drawString(screenGraphics, String.valueOf(levelNumber), 176, 154, 10);
  }

  /**
   * Returns -1 below the first threshold, 1 to 4 for the band a value falls in, and 5 at or above
   * menuShortsB[4]; with thresholds 10, 20, 40, 80, 160, 25 gives 2 and 200 gives 5.
   */
  private static int statLevel(int value)
  {
    if (value < menuShortsB[0])
      return -1;

    for (int level = 0; level < 4; ++level)
    {
      if (value >= menuShortsB[level] && value < menuShortsB[level + 1])
        return level + 1;
    }

    return 5;
  }

  /**
   * The five levels are narrowed to bytes, and -1 stays -1.
   */
  static byte[] buildStatLevels()
  {
    byte[] levels = new byte[5];

    for (int index = 0; index < 5; ++index)
    {
      levels[index] = (byte) statLevel(currentStats[index]);
    }

    return levels;
  }

  /**
   * Limits bonus so elapsedTicks + bonus stays between delayFor(200) and delayFor(1), records it
   * in actionFlags for the step size, and caps each labelled stat at menuShortsB[4].
   */
  private static void clampGold()
  {
    if (elapsedTicks + bonus > delayFor(1))
    {
      bonus = delayFor(1) - elapsedTicks;
    } else if (elapsedTicks + bonus < delayFor(200))
    {
      bonus = delayFor(200) - elapsedTicks;
    }

    actionFlags = bonus;

    for (int index = 0; index < labels.length; ++index)
    {
      if (currentStats[index] > menuShortsB[4])
        currentStats[index] = menuShortsB[4];
    }

  }

  private static void animateStats()
  {
    boolean negative = false;
    if (actionFlags < 0)
      negative = true;

    if (bonus != 0)
    {
      int step;
      // Dividing by 36 drains the bonus in about 36 frames; with actionFlags 360 the step is 10,
      // and a step of 0 becomes 1 or -1.
      if ((step = actionFlags / 36) == 0)
        step = negative ? -1 : 1;

      // If the step would reach or pass zero, the remainder is added and bonus cleared, so
      // elapsedTicks never gets more than the clamped bonus.
      if ((negative || bonus - step > 0) && (!negative || bonus - step < 0))
      {
        elapsedTicks += step;
        bonus -= step;
      } else
      {
        elapsedTicks += bonus;
        bonus = 0;
      }
    } else
    {
      boolean settled = true;

      for (int index = 0; index < 5; ++index)
        if (displayedStats[index] != currentStats[index])
          settled = false;

      // Confirm is only accepted once bonus is zero and every shown stat has caught up;
      // glyphVisible picks enterScene or replaceTop for screen 23.
      if (settled && (keyState & 327712) != 0)
      {
        if (glyphVisible)
          enterScene(23);
        else
          replaceTop(23);
      }
    }

    for (int index = 0; index < 5; ++index)
    {
      // Shown stats rise by 3 per frame and snap when within 3; a shown value above its target
      // snaps straight down.
      if (displayedStats[index] + 3 >= currentStats[index])
      {
        displayedStats[index] = currentStats[index];
      } else
      {
        displayedStats[index] += 3;
      }
    }

  }

  private static void paintStatsPanel()
  {
    int levelFrames = barRenderer.frameCount(9);
    int statFrames = barRenderer.frameCount(8);
    boolean finished = true;
    if (bonus != 0)
      finished = false;

    int titleHeight = barRenderer.frameHeight(69);
    int barHeight = barRenderer.frameHeight(12);
    int softKey = 0;
    fillAlphaRect(screenGraphics, 0, 0, 0, 240, 350, 100);
    drawMessageBackground(findString(0, 80), -1, -1);
    int level;
    // The bar fills between delayFor(level) and delayFor(level - 1); with 11 frames, start 100,
    // end 200 and 150 ticks it shows frame 10 * 50 / 100 = 5. It is skipped at level 1.
    int levelStart = delayFor(level = intervalFor(elapsedTicks));
    int levelEnd = delayFor(level - 1);
    drawBorder(47, 96, 145, 52, -1);
    smallFont.drawString(screenGraphics, playerName, 119, 96 + (titleHeight >> 1), 3);
    drawSegments(49, titleHeight + 96 + 2, 141, 10, 1, 3, 3350455);
    int lineY = titleHeight + 96 + 1 + 5;
    String line = findString(0, 82) + " " + bonus;
    textFont.drawString(screenGraphics, line, 51, lineY, 6);
    lineY += 11;
    if (level > 1)
    {
      int progress = (levelFrames - 1) * (elapsedTicks - levelStart) / (levelEnd - levelStart);
      barRenderer.drawBarFrame(screenGraphics, 9, progress, 51, lineY - (barHeight >> 1));
    }

    lineY += 11;
    line = findString(0, 83) + ": " + level + "/" + 200;
    textFont.drawString(screenGraphics, line, 51, lineY, 6);
    drawBorder(47, 164, 145, 79, -1);
    smallFont.drawString(screenGraphics, playerName, 119, 96 + (titleHeight >> 1), 3);
    drawSegments(49, titleHeight + 164 + 2, 141, 10, 1, 5, 3350455);
    int statY = titleHeight + 164 + 2 + 5;
    short rangeStart = 0;
    short rangeEnd = 0;

    for (int stat = 0; stat < 5; ++stat)
    {
      if (displayedStats[stat] != currentStats[stat])
        finished = false;

      int statValue;
      // A stat at level 5 has no next band, so no bar is drawn for it.
      if ((statValue = statLevel(displayedStats[stat])) != 5)
      {
        rangeStart = menuShortsB[statValue - 1];
        rangeEnd = menuShortsB[statValue];
      }

      StringBuffer buffer = new StringBuffer(labels[stat]).append(" ").append(findString(0, 84)).append(" ").append(statValue).append("/5");
      textFont.drawString(screenGraphics, buffer.toString(), 51, statY, 6);
      if (statValue != 5)
      {
        int fill = (statFrames - 1) * (displayedStats[stat] - rangeStart) / (rangeEnd - rangeStart);
        barRenderer.drawBarFrame(screenGraphics, 8, fill, 128, statY - (barHeight >> 1));
      }

      statY += 11;
    }

    // Soft key 3 appears only in the same settled state that animateStats requires before it
    // accepts confirm.
    softKey = -1;
    if (finished)
      softKey = 3;

    drawSoftKeys(-1, softKey, true);
  }

  static void enterLevel(boolean showScene)
  {
    leaveLevel(showScene, false);
  }

  /**
   * Only a regular item (below 23) sets a new bonus; others keep the current one. The level music
   * is stopped and sound 0 played only when no scene follows, and records 4 and 5 are reset after
   * the move to screen 26.
   */
  private static void leaveLevel(boolean showScene, boolean switchDirectly)
  {
    glyphVisible = showScene;
    byte item;
    if ((item = itemLayouts[animFrame][animDelay]) < 23)
      bonus = calcRewardAmount();

    clampEnergy(energy);
    advanceRow();
    if (!showScene)
    {
      stopCurrentSound();
      playSound(0, false);
    }

    if (switchDirectly)
    {
      switchScreen(26);
    } else
    {
      replaceTop(26);
    }

    resetRecord(4);
    resetRecord(5);
  }

  /**
   * Picks a column in an 11-byte row per depth: 7 + axisY when currentSound is -1, 10 when it is
   * 1, and no reward otherwise. At depth 2 with sound 1 it returns levelTable[32] * 10.
   */
  private static int calcRewardAmount()
  {
    int column = 7;
    if (currentSound == -1)
    {
      column = 7 + axisY;
    } else if (currentSound == 1)
    {
      column += 3;
    } else
    {
      column = -1;
    }

    if (column != -1)
      return 10 * levelTable[currentDepth * 11 + column];
    else
      return 0;
  }
}
