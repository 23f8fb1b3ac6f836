public final class GameBoard
  implements GameListener
{
  public static byte mode;
  public static byte level;
  public static byte difficulty2;

   public static byte phase;
   public static byte stage;
   public static byte score;
  public static int moves = 0;
  public static byte cursorRow = 0;  
  public static short elapsedTicks = 0;
  public static short hintFrame = 0;  
  /**
   * Starts at 500. drawMoveIndicators compares it with 200, 500 and 800.
   */
  public static short startTimeout = 500;  
  public static boolean forced = false;  
  public static boolean allowMoves = true;
  public static boolean highlightOn = false;  
  public static boolean flagR = false;
  public static boolean flagS = false;

  public static boolean active = true;
  public static boolean flagU = false;  
  public static boolean dropping = false;
  public static boolean alternate = false;
  public static boolean flagX = false;
  public static boolean bonusPending = false;
  public static boolean flagC = false;  
  public static boolean flagD = false;  
  public static byte pendingRows = 0;
  public static boolean mirrorFlag;
  public static boolean armedRight;  
  public static boolean chainFlag;
  public static boolean isLevelUp;  
  /**
   * Five cells plus five for each unit of auxBytesG[7].
   */
  public static SlotRenderer[] bonusCells = new SlotRenderer[5 + 5 * 
    AnimationData.auxBytesG[7]];

  /**
   * Fixed at 72 cells, so columns * (rowCount + 1) must not exceed 72.
   */
  private SlotRenderer[] board = new SlotRenderer[72];

  private SlotRenderer[] pieceCells = new SlotRenderer[4];

  public static boolean  animating = true;
  private short animStart;
  private short  animEnd;
  public static short  animFrame;
  public static int passScore;
  private static byte levelIndex = 0;
  public static byte  requiredPearls = 5;
  private byte  comboCount2 = 0;  
   private static byte bonusLimit = 5;
  public static boolean  bonusArmedSide2;
  public static boolean  bonusArmedSide1;
  public static boolean animating2 = false;
  private static byte helpTopic = 0;
  /**
   * 1000 draws a full timer bar.
   */
  private static short timer = 1000;
  private byte effectType = 0;
  private int historyIndex = 0;

  public short cursorX;
  public short cursorY;
  public short comboX;
  public short comboY;
  public short selectedCell;
  public static short rowCount;
  public static short columns;
  public static short stateTicks = 0;
  private static short sideBonus = 0;
  private static short clickDone = 0;
  public byte difficulty = 2;
  public static int blinkCounter = 0;

  private void stepAnimation(SpriteDrawer sprites)
  {
    if (animating)
    {
      animStart = 34;
      this.animEnd = 253;
      animating = true;

      if (animFrame == 0)
      {
        sprites.clearImages();
        
        // Starts from a random topic. Outside mode 2 the phase picks it instead, and modes 1 and 2
        // roll again in phase 0, so mode 1 phase 0 ends random.
        helpTopic = ((byte)Dice.randomInt(10));
        if (mode != 2) {
          switch (phase) {
          case 0: 
            // Phases 0 and 3 index by score - 1, so score must be at least 1 here.
            helpTopic = AnimationData.auxBytesI[(score - 1)];
            break;
          case 1: 
            helpTopic = 10;
            break;
          case 2: 
            helpTopic = 2;
            break;
          case 3: 
            helpTopic = AnimationData.auxBytesK[(score - 1)];
          }
        }
        
        if ((mode == 1) || (mode == 2)) {
          if (phase == 0) {
            helpTopic = ((byte)Dice.randomInt(10));
          }
        }
        
      }
      else if (animFrame == 1) {
        // Frame 1 jumps straight to 70, so the step below turns it into 80 on this same call.
        // Frames run 0, 1, 80, 90, ... up to 260, and batch loading starts on the next call.
        animFrame = 70;
      }
      if (animFrame > 79) {
        // Loads up to ten images per call and stops at animEnd 253. The batch starting at 250
        // loads 250 to 253 and ends the animation, leaving animFrame at 260.
        for (int i = animFrame; 
          (i < animFrame + 10) && (i <= this.animEnd); i++)
        {
          sprites.loadImage(i);
          if (i == this.animEnd) {
            animating = false;
          }
        }
      }
      if (animFrame == 0) {
        animFrame = 1;
      } else if (animFrame == 1) {
        animFrame = 10;
      } else {
        animFrame = (short)(animFrame + 10);
      }
      try
      {
        // Sounds preload on every other batch, 90 through 230, one sound per call.
        switch (animFrame) {
        case 90: 
          SoundEffects.preload(10);
          break;
        case 110: 
          SoundEffects.preload(7);
          break;
        case 130: 
          SoundEffects.preload(11);
          break;
        case 150: 
          SoundEffects.preload(8);
          break;
        case 170: 
          SoundEffects.preload(9);
          break;
        case 190: 
          SoundEffects.preload(5);
          break;
        case 210: 
          SoundEffects.preload(6);
          break;
        case 230: 
          SoundEffects.preload(12);
        }
      }
      // a sound that fails to preload is skipped
      catch (Exception e) {}
    }
  }

  public final void drawScreen(SpriteDrawer sprites)
  {
    switch (stage) {
    case 0:
    case 17: 
      // The load step runs first so the bar below reflects this call's animFrame.
      stepAnimation(sprites);

      drawLoadingBar(sprites);
      break;
    case 18: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (phase == 1) {
        drawPreviewTiles(sprites);
      }
      if (phase == 2) {
        drawBoardFrame(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((phase == 1) || (phase == 2) || (phase == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawPearlCounts(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawPlacedTiles(sprites);
      drawCursor(sprites);
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (phase != 3)
        drawTimerBar(sprites);
      if (phase == 3) {
        drawUndoRedoLabels(sprites);
      }
      if ((stage == 10) && (animating2) && (stateTicks % 2 == 0)) {
        sprites.setRgbColor(255, 255, 255);
        sprites.fillRect(0, 0, 176, 208);
      }

      if (flagD) {
        drawBonusIndicator(sprites);
      }
      if ((stage == 10) && (
        (mode == 1) || ((mode == 0) && (phase == 0)))) {
        drawComboText(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      if ((((stage == 3) || (stage == 1) || (stage == 10)) && ((alternate) || (highlightOn) || (flagC) || ((bonusArmedSide2) && (!allowMoves)))) && 
        (elapsedTicks % 6 == 0)) {
        drawOverlayFrame(sprites);
        elapsedTicks = 0;
        flagC = false;
      }
      if ((mode == 2) && (Dice.turnBannerFrames < 10) && (
        (stage == 1) || (stage == 3) || (stage == 10) || (stage == 12)) && (phase == 2) && 
        ((stage == 1) || (stage == 3) || (stage == 10) || (stage == 12))) {
        drawTurnBanner(sprites);
        Dice.turnBannerFrames++;
      }
      if (stage == 18) {
        // Drawn last so the intro panel covers the board.
        drawIntroPanel(sprites);
      }
      break;
    case 1: 
    case 2: 
    case 3: 
    case 4: 
    case 6: 
    case 7: 
    case 8: 
    case 10: 
    case 11: 
    case 12: 
    case 15: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (phase == 1) {
        drawPreviewTiles(sprites);
      }
      if (phase == 2) {
        drawBoardFrame(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((phase == 1) || (phase == 2) || (phase == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawPearlCounts(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawPlacedTiles(sprites);
      drawCursor(sprites);
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (phase != 3)
        drawTimerBar(sprites);
      if (phase == 3) {
        drawUndoRedoLabels(sprites);
      }
      // In stage 10 with animating2, the whole 176 x 208 screen fills white on even stateTicks,
      // flashing every other tick.
      if ((stage == 10) && (animating2) && (stateTicks % 2 == 0)) {
        sprites.setRgbColor(255, 255, 255);
        sprites.fillRect(0, 0, 176, 208);
      }
      if (flagD) {
        drawBonusIndicator(sprites);
      }
      if ((stage == 10) && (
        (mode == 1) || ((mode == 0) && (phase == 0)))) {
        drawComboText(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      // The counter resets when the red overlay draws, so it shows at most every sixth frame.
      // flagC is cleared then, making that trigger a single flash.
      if ((((stage == 3) || (stage == 1) || (stage == 10)) && ((alternate) || (highlightOn) || (flagC) || ((bonusArmedSide2) && (!allowMoves)))) && 
        (elapsedTicks % 6 == 0)) {
        drawOverlayFrame(sprites);
        elapsedTicks = 0;
        flagC = false;
      }
      // The banner draws only while Dice.turnBannerFrames is below 10, and each draw counts one.
      if ((mode == 2) && (Dice.turnBannerFrames < 10) && (
        (stage == 1) || (stage == 3) || (stage == 10) || (stage == 12)) && (phase == 2) && 
        ((stage == 1) || (stage == 3) || (stage == 10) || (stage == 12))) {
        drawTurnBanner(sprites);
        Dice.turnBannerFrames++;
      }
      break;
    case 5: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (phase == 1) {
        drawPreviewTiles(sprites);
      }
      if (phase == 2) {
        drawBoardFrame(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((phase == 1) || (phase == 2) || (phase == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawPearlCounts(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (phase != 3)
        drawTimerBar(sprites);
      if (phase == 3) {
        drawUndoRedoLabels(sprites);
      }
      break;
    case 9: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (phase == 1) {
        drawPreviewTiles(sprites);
      }
      if (phase == 2) {
        drawBoardFrame(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((phase == 1) || (phase == 2) || (phase == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawPearlCounts(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      drawSelectedTiles(sprites);
      drawCursor(sprites);

      if (mode == 2)
        drawMoveIndicators(sprites);
      else if (phase != 3)
        drawTimerBar(sprites);
      if ((mode == 1) || ((mode == 0) && (phase == 0))) {
        drawComboText(sprites);
      }
      if (phase == 3) {
        drawUndoRedoLabels(sprites);
      }
      elapsedTicks = ((short)(elapsedTicks + 1));
      break;
    case 16: 
      drawIncorrectMessage(sprites);
      // Calls playSound on every frame drawn in stage 16, not once.
      if (GameScreen.sfxOn == true)
        SoundEffects.playSound(5, false);
      break;
    case 14: 
      drawMenuButtons(sprites);
      drawTiles(sprites);

      if (phase == 1) {
        drawPreviewTiles(sprites);
      }
      if (phase == 2) {
        drawBoardFrame(sprites);
      }
      if (((mode == 0) || (mode == 2)) && ((phase == 1) || (phase == 2) || (phase == 3)))
        drawPearlHud(sprites);
      else if (mode != 2)
        drawPearlCounts(sprites);
      else {
        sprites.drawImage(254, 0, 0);
      }
      if (phase == 3) {
        drawUndoRedoLabels(sprites);
      }
      drawSelectedTiles(sprites);
      drawHighlight2(sprites);
    }
  }

  private void drawLoadingBar(SpriteDrawer sprites)
  {
    sprites.setRgbColor(0, 0, 0);
    sprites.fillRect(0, 0, 176, 288);

    sprites.setColor(-11239286);
    sprites.drawRect(62, 194, 51, 7);
    // Relies on stepAnimation, called just before in the same stage, having set animStart 34 and
    // animEnd 253, so the divisor is 219.
    sprites.fillRect(
      63, 196, 
      50 * (animFrame - animStart) / (this.animEnd - animStart), 4);

    int i;
    
    // The last step leaves animFrame at 260, past animEnd: 100 * (260 - 34) / 219 = 103, so the
    // value is clamped to read 100%.
    if ((i = 100 * (animFrame - animStart) / (this.animEnd - animStart)) > 100) {
      i = 100;
    }

    if (i == 100) {
      if (mode == 2) {
        // In mode 2 only a forced, inactive player is prompted to press a key. Otherwise the
        // screen shows waiting.
        if (forced) {
          if (!active)
            GameScreen.dialogFont.drawString(sprites, 56, 179, "Press Any Key");
          else if (active)
            GameScreen.dialogFont.drawString(sprites, 56, 179, "Waiting for others.");
        }
        else {
          GameScreen.dialogFont.drawString(sprites, 56, 179, "Waiting for others.");
        }
      }
      else
        GameScreen.dialogFont.drawString(sprites, 56, 179, "Press Any Key");
    }
    else {
      GameScreen.dialogFont.drawString(sprites, 61, 179, 
        new StringBuffer().append("Loading... ").append(i).append("%").toString());
    }
    drawHelpText(sprites);
  }

  private static void drawMenuButtons(SpriteDrawer sprites)
  {
    // pendingRows 0 to 3 picks the background layout. Any other value draws none.
    switch (pendingRows) {
    case 0: 
      AnimationData.drawGroup(sprites, 11, 0, 13);
      break;
    case 1: 
      AnimationData.drawGroup(sprites, 17, 0, 13);
      break;
    case 2: 
      AnimationData.drawGroup(sprites, 16, 0, 13);
      break;
    case 3: 
      AnimationData.drawGroup(sprites, 18, -10, 13);
    }

    if (stage != 14) {
      if (mode != 2)
        GameScreen.drawSoftKeys(sprites, "Menu", "Paused", GameScreen.dialogFont, true);
      else {
            // "Again" is added only when forced. "Exit" is drawn either way.
            if (forced)
              GameScreen.drawSoftKeys(sprites, "Again", null, GameScreen.dialogFont, true);
          
            GameScreen.drawSoftKeys(sprites, null, "Exit", GameScreen.dialogFont, true);
        
      }
    }
  }

  private void drawTiles(SpriteDrawer sprites)
  {
    // Covers columns * (rowCount + 1) cells. Cells whose slotType and kind are both 0 are skipped.
    for (short i = 0; i < (short)(columns * (1 + rowCount)); i++) {
      if ((board[i].slotType != 0) || (board[i].kind != 0)) {
        board[i].drawSlot(pendingRows, sprites, GameScreen.scoreFont);
      }
    }
  }

  private void drawCursor(SpriteDrawer sprites)
  {
    int leftDx = 0;
    int bottomDy = 0;
    int rightDx = 0;
    int topDy = 0;

    // A nonzero sideBonus replaces the animated cursor with four corner pieces 28 px apart, with
    // the right pair mirrored. Each flag pushes one corner 10 px outward: isLevelUp left,
    // chainFlag right, mirrorFlag down, armedRight up.
    if (sideBonus != 0) {
      if (isLevelUp) leftDx = -10;
      if (chainFlag) rightDx = 10;
      if (mirrorFlag) bottomDy = 10;
      if (armedRight) topDy = -10;
      sprites.drawImage(228, cursorX + leftDx, cursorY + topDy);
      sprites.drawImage(229, cursorX + leftDx, cursorY + 28 + bottomDy);
      sprites.drawImagePreservingClip(228, cursorX + 28 + rightDx, 
        cursorY + topDy, 1);
      sprites.drawImagePreservingClip(229, cursorX + 28 + rightDx, 
        cursorY + 28 + bottomDy, 1);
    }
    else {
      AnimationData.drawFrame(sprites, 42, AnimationData.animStep[42], 
        cursorX, cursorY, 0);
    }
  }

  private void drawTimerBar(SpriteDrawer sprites)
  {
    sprites.drawImage(267, 35, 178);

    // With no effect the sprite is hidden when timer is a multiple of 9, giving a flicker. In
    // stages 9 and 12 it always shows.
    if ((effectType != 0) || (timer % 9 != 0) || (stage == 12) || (stage == 9))
    {
      AnimationData.drawFrame(sprites, 48, effectType, 
        60 + selectedCell, 160, 0); }

    // The low-time warning starts below difficulty * 50, which is 100 at the default difficulty 2,
    // and flashes on every tenth count.
    if ((timer < difficulty * 50) && (timer % 10 == 0)) {
      drawHighlight(sprites);
    }
    sprites.drawImage(31, 63, 196);

    sprites.drawImage(277, 82, 201);

    sprites.setRgbColor(255, 0, 0);

    // Scales a full timer of 1000 to 31 px, so 500 gives 15 px.
    sprites.fillRect(84, 203, 31 * timer / 1000, 1);
  }

  private void drawComboText(SpriteDrawer sprites)
  {
    short drawX = comboX;
    short drawY = comboY;

    // Keeps the text on screen: x at most 115, y at least 20.
    if (drawX > 115) {
      drawX = 115;
    }
    if (drawY < 20) {
      drawY = 20;
    }

    // The score rises 2 px per tick for ticks 0 to 5, then holds 12 px up through tick 8, where
    // tick 6 left it. The combo shows clickDone - 1, so clickDone 3 reads "combo: 2".
    if (stateTicks < 6) {
      if (clickDone >= 2) {
        GameScreen.menuFont.drawString(sprites, drawX, drawY - 12 - stateTicks * 2, "combo:");

        GameScreen.menuFont.drawString(sprites, drawX + 45, drawY - 12 - stateTicks * 2, 
          new StringBuffer().append("").append(clickDone - 1).toString());
      }

      GameScreen.infoFont.drawString(sprites, drawX, drawY - stateTicks * 2, 
        new StringBuffer().append("+").append(historyIndex).toString());
    }
    else if (stateTicks <= 8)
    {
      if (clickDone >= 2) {
        GameScreen.menuFont.drawString(sprites, drawX, drawY - 12 - 12, "combo:");

        GameScreen.menuFont.drawString(sprites, drawX + 45, drawY - 12 - 12, 
          new StringBuffer().append("").append(clickDone - 1).toString());
      }

      GameScreen.infoFont.drawString(sprites, drawX, drawY - 12, 
        new StringBuffer().append("+").append(historyIndex).toString());
    }

    // The +300 rises from tick 8. In phase 2 it starts at y 26 + 80 - 16 = 90.
    if ((stateTicks >= 8) && (
      ((phase == 2) && (bonusArmedSide2)) || (
      (phase == 1) && (bonusArmedSide1))))
    {
      int yOffset = 50;
      if (phase == 2) yOffset = 80;

      GameScreen.infoFont.drawString(sprites, 8, 26 + yOffset - stateTicks * 2, "+300");
    }
  }

  private void drawMoveIndicators(SpriteDrawer sprites)
  {
    sprites.drawImagePreservingClip(267, 35, 178, 1);
    sprites.drawImage(267, 120, 178);

    // In phase 2 the left indicator hides on every 13th startTimeout count when forced equals
    // allowMoves. That is the banner's 1P test, so the side to move blinks.
    if ((phase != 2) || (((!allowMoves) || (!forced)) && ((allowMoves) || (forced))) || 
      (startTimeout % 13 != 0))
    {
      sprites.drawImage(17, 35, 170);
    }

    // Mirror of the test above: the right indicator blinks when forced differs from allowMoves, on
    // 2P's turn.
    if ((phase != 2) || (((!allowMoves) || (forced)) && ((allowMoves) || (!forced))) || 
      (startTimeout % 13 != 0))
    {
      sprites.drawImage(18, 127, 170);
    }

    int flip = 0;
    // Mirrors the effect sprite in phase 2 on 2P's turn, or outside phase 2 once startTimeout
    // passes its starting 500.
    if (((phase != 2) && (startTimeout > 500)) || (
      (phase == 2) && (((forced) && (!allowMoves)) || ((!forced) && (allowMoves)))) || (
      (effectType != 0) && (startTimeout > 500)))
    {
      flip = 1;
    }

    AnimationData.drawFrame(sprites, 48, effectType, 
      60 + selectedCell, 160, flip);

    // Warns at opposite ends of startTimeout depending on forced: below 200 when forced, above 800
    // otherwise. blinkCounter % 3 makes it flash.
    if ((((forced) && (startTimeout < 200)) || ((!forced) && (startTimeout > 800))) && 
      (blinkCounter % 3 == 0))
    {
      drawHighlight(sprites);
    }
  }

  public static void drawPearlCounts(SpriteDrawer sprites)
  {
    sprites.drawImage(254, 0, 0);

    sprites.drawImage(3, 19, 2);

    if (phase == 1) {
      GameScreen.headerFont.drawAligned(sprites, 120, 2, 
        new StringBuffer().append("").append(moves).toString(), (byte)2);

      sprites.drawImage(30, 130, 2);

      GameScreen.headerFont.drawAligned(sprites, 160, 2, 
        new StringBuffer().append("").append(bonusLimit).toString(), (byte)2);
    }
    else {
      GameScreen.headerFont.drawAligned(sprites, 158, 2, 
        new StringBuffer().append("").append(moves).toString(), (byte)2);
    }
  }

  private void drawPearlHud(SpriteDrawer sprites) {
    sprites.drawImage(254, 0, 0);

    if ((phase != 3) && (mode != 2)) {
      // Five pearl slots at x 20 to 60. Slots up to comboCount2 get the filled sprite drawn over
      // them.
      for (int row = 1; row < 6; row++) {
        sprites.drawImage(28, 10 + row * 10, 3);

        if (comboCount2 >= row) {
          sprites.drawImage(27, 10 + row * 10, 3);
        }
      }
      sprites.drawImage(29, 75, 0);

      GameScreen.headerFont.drawAligned(sprites, 100, 2, 
        new StringBuffer().append("").append(levelIndex).toString(), (byte)2);

      // Two offset lines form the slash between levelIndex and requiredPearls.
      sprites.setRgbColor(55, 20, 50);
      sprites.drawLine(100, 10, 105, 3);
      sprites.drawLine(101, 10, 106, 3);

      GameScreen.headerFont.drawAligned(sprites, 108, 2, 
        new StringBuffer().append("").append(requiredPearls).toString(), (byte)0);
    }

    if ((phase == 1) || (phase == 3)) {
      sprites.drawImage(30, 130, 2);

      GameScreen.headerFont.drawAligned(sprites, 160, 2, 
        new StringBuffer().append("").append(bonusLimit).toString(), (byte)2);
    }
  }

  private static void drawIncorrectMessage(SpriteDrawer sprites)
  {
    GameScreen.menuFont.drawString(sprites, 67, 107, "Incorrect Pick!");
  }

  public static void drawRequirementText(SpriteDrawer sprites, int x, int y)
  {
    switch (mode) {
    case 0: 
      switch (phase) {
      case 0: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required Scores");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(passScore).toString());
        break;
      case 1: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required No. of Pearls");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(requiredPearls).toString());
        break;
      case 2: 
        GameScreen.menuFont.drawString(sprites, x, y, "Required No. of Pearls");

        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Pass: ").append(requiredPearls).toString());
        if (stage != 18) {
          StringBuffer buffer;
          (buffer = new StringBuffer()).append("Dissolve one or more specified jewels to get 1 chest");
          // Wraps the hint to 116 px, spacing lines by line height plus 2.
          String[] lines = GameScreen.menuFont.wrapLines(buffer.toString().toCharArray(), 
            116);
          for (int lineIndex = 0; lineIndex < lines.length; 
            lineIndex++) {
            int lineY = y + 30 + 
              lineIndex * (GameScreen.menuFont.lineHeight() + 2);
            GameScreen.menuFont.drawString(sprites, x, lineY, lines[lineIndex]);
          }
        }
        break;
      case 3: 
        GameScreen.menuFont.drawString(sprites, x, y, "Restricted No. of Steps");

        // Indexes auxBytesH by score - 1, so score must be at least 1.
        GameScreen.menuFont.drawString(sprites, x, y + 15, 
          new StringBuffer().append("to Clear All Items:  ").append(AnimationData.auxBytesH[
          score - 1]).toString());
      }

      if (stage == 18) {
        GameScreen.menuFont.drawString(sprites, x + 10, y + 35, "Press Any Key");
      }break;case 1: 
      if (stage == 18) {
        x = 40;
      }
      GameScreen.menuFont.drawString(sprites, x, y, "Time Attack");
      break;
    case 2: 
      if (stage == 18) {
        x = 10;
      }
      GameScreen.menuFont.drawString(sprites, x, y, "Push the Rival to its Limit");
    }
  }

  private static void drawIntroPanel(SpriteDrawer sprites)
  {
    // 8 px tiles from y 61 to 109 fill the band down to 117. Border lines at 61 to 63 and 115 to
    // 117 frame it.
    for (int x = 0; x < 176; x += 8) {
      for (int y = 61; y <= 109; y += 8) {
        sprites.drawImage(32, x, y);
      }
    }
    sprites.setRgbColor(0, 0, 1);
    sprites.drawLine(0, 61, 176, 61);
    sprites.drawLine(0, 117, 176, 117);

    sprites.setRgbColor(193, 82, 0);
    sprites.drawLine(0, 62, 176, 62);
    sprites.drawLine(0, 116, 176, 116);

    sprites.setColor(13412915);
    sprites.drawLine(0, 63, 176, 63);
    sprites.drawLine(0, 115, 176, 115);

    // Requirement text shows for ticks 0 to 10, then the animation until tick 23. From 24 on only
    // the panel remains.
    if (stateTicks <= 10) {
      drawRequirementText(sprites, 40, 65);
    }
    else if (stateTicks < 24) {
      AnimationData.drawAnimation(sprites, 43, -115, 71, 0);
    }
  }

  private static void drawTurnBanner(SpriteDrawer sprites)
  {
    String turnText = "";
    // forced equal to allowMoves means 1P's turn, otherwise 2P's. The two tests are complementary,
    // so turnText is always replaced.
    if (((forced) && (allowMoves)) || ((!forced) && (!allowMoves))) {
      turnText = "1P's turn.";
      sprites.setRgbColor(0, 10, 150);
    }
    else if (((!forced) && (allowMoves)) || ((forced) && (!allowMoves))) {
      turnText = "2P's turn.";
      sprites.setRgbColor(150, 10, 0);
    }

    sprites.fillRect(43, 145, 90, 20);
    sprites.setColor(13412915);
    sprites.drawRect(43, 145, 90, 20);
    GameScreen.menuFont.drawString(sprites, 53, 150, turnText);
  }

  private static void drawOverlayFrame(SpriteDrawer sprites)
  {
    sprites.setRgbColor(255, 0, 0);
    sprites.fillRect(0, 0, 176, 208);
  }

  private static void drawHighlight(SpriteDrawer sprites)
  {
    sprites.setRgbColor(255, 0, 0);

    // Three rectangles one pixel apart on the left, right and bottom give a 3 px red border for
    // each layout.
    switch (pendingRows) {
    case 0: 
      sprites.drawRect(6, 12, 164, 158);

      sprites.drawRect(7, 12, 162, 157);

      sprites.drawRect(8, 12, 160, 156);
      break;
    case 1: 
      sprites.drawRect(48, 12, 126, 160);

      sprites.drawRect(49, 12, 124, 159);

      sprites.drawRect(50, 12, 122, 158);
      break;
    case 2: 
      sprites.drawRect(48, 12, 126, 121);

      sprites.drawRect(49, 12, 124, 120);

      sprites.drawRect(50, 12, 122, 119);
      break;
    case 3: 
      sprites.drawRect(54, 12, 121, 118);

      sprites.drawRect(55, 12, 119, 117);

      sprites.drawRect(56, 12, 117, 116);
    }
  }

  private void drawSelectedTiles(SpriteDrawer sprites)
  {
    // Horizontal shift per pendingRows layout: 12 for 0 or any unlisted value, 54 for 1 and 2, 58
    // for 3.
    int offsetX = 12;
    switch (pendingRows) {
    case 1: 
      offsetX = 54;
      break;
    case 2: 
      offsetX = 54;
      break;
    case 3: 
      offsetX = 58;
    }
    if (
      ((stage == 15) || (stage == 10)) && 
      (mode == 2) && ((phase != 2) || (
      (phase == 2) && (bonusArmedSide2))))
      drawBonusIndicator(sprites);
    // Starts at index columns, skipping the first row that drawTiles includes. columns * (rowCount
    // + 1) must stay within the 72 cells of board.
    for (int slot = columns; slot < columns * (rowCount + 1); slot++) {
      if (board[slot].kind == 4) {
        AnimationData.drawFrame(sprites, 45, AnimationData.animStep[45], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
      else if (board[slot].kind == 6) {
        AnimationData.drawFrame(sprites, 46, AnimationData.animStep[46], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
    }
    // bonusCells[0] and pieceCells[0] are read before the phase test, so they must be populated
    // whenever this runs, not only in their phase.
    if ((bonusCells[0].kind == 4) && 
      (phase == 2)) {
      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        bonusCells[0].x + offsetX, bonusCells[0].y - 6, 0);
    }
    // The first piece cell alone decides whether all four get the marker.
    if ((pieceCells[0].kind == 4) && 
      (phase == 1)) {
      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[0].x + offsetX, pieceCells[0].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[1].x + offsetX, pieceCells[1].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[2].x + offsetX, pieceCells[2].y - 6, 0);

      AnimationData.drawFrame(sprites, 47, AnimationData.animStep[47], 
        pieceCells[3].x + offsetX, pieceCells[3].y - 6, 0);
    }
  }

  private static void drawBonusIndicator(SpriteDrawer sprites)
  {
    if (mode == 2) {
      // When this holds, the indicator goes right only if forced. When it fails, it goes right
      // only if not forced. Every other case falls to the left at x 15. From drawScreen flagD is
      // already true, so it sits right exactly when forced is false.
      if ((!flagD) && ((!alternate) || (!bonusPending)) && ((allowMoves) || (!bonusArmedSide2))) {
        if (forced) {
          AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 160, 
            155, 1);
          return;
        }
      }
      else if (!forced) {
        AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 160, 
          155, 1);
        return;
      }
      AnimationData.drawFrame(sprites, 50, AnimationData.animStep[50], 15, 155, 0);
    }
  }

  private void drawPlacedTiles(SpriteDrawer sprites)
  {
    int offsetX = 12;
    switch (pendingRows) {
    case 1: 
      offsetX = 54;
      break;
    case 2: 
      offsetX = 54;
      break;
    case 3: 
      offsetX = 58;
    }
    for (int slot = columns; slot < columns * (rowCount + 1); slot++)
      if (board[slot].active) {
        AnimationData.drawFrame(sprites, 44, AnimationData.animStep[44], 
          board[slot].x + offsetX, board[slot].y - 6, 0);
      }
  }
  
}
