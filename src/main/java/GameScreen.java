/*
 * Runs the game's menu-style screens: the sound prompt, loading, splash, title menu, level grid,
 * quick play, multiplayer lobby, settings, pause, stats, instructions, about, credits and name
 * entry, each chosen by the navigator's state number. keyPressed turns raw key codes into static
 * flags in GameBoard; each frame tick runs the current state's handler, which consumes those flags
 * and advances timers, and paint draws the same state. Screen content lives in shared static
 * fields: menuItems holds the list labels or wrapped text lines and selectedIndex the chosen row
 * or first visible line, and enterScreen or setLinkMenu rebuilds them whenever a screen or lobby
 * mode opens. As the link listener it also receives network events through notifyState, decodes
 * messages whose first byte gives their type, writes the effects into GameBoard, and offers static
 * senders that build the same byte layouts.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

public final class GameScreen
  implements GameListener
{
  /**
   * Static so the static handlers can change state; the constructor writes it, so the last
   * GameScreen built decides which navigator all of them use.
   */
  private static Dice navigator;
  /**
   * Source and sink of persistent data: best levels per puzzle, named high scores, play time, wins
   * and losses, total score, and clearing or submitting records.
   */
  private GameRecords records;
  /**
   * Lobby sub-screen set only by setLinkMenu: 0 host/join choice, 1 host picks a puzzle, 2 guest
   * sees the host's pick, 3 waiting, 4 connecting, 5 no support, 6 disconnected, 7 link could not
   * start; paint draws state 7 only for 0 to 7.
   */
  public static byte menuMode;
  /**
   * Raised when the peer sends the leave message; the next title-menu entry clears it, closes the
   * link and drops the Resume entry.
   */
  public static boolean peerLeft = false;
  /**
   * All seven fonts are rebuilt on every enterScreen, so drawing before the first enterScreen
   * would find them null.
   */
  public static TextDrawer menuFont;
  public static TextDrawer hintFont;
  public static TextDrawer dialogFont;
  public static TextDrawer headerFont;
  public static TextDrawer infoFont;
  public static TextDrawer scoreFont;
  public static TextDrawer labelFont;
  private String pendingText = "";
  /**
   * Shared by every screen: list labels for menus, wrapped text lines for the paged screens, grid
   * labels for level select, and the name prompt for name entry.
   */
  public static String[] menuItems;
  /**
   * Meaning depends on the screen: highlighted row in lists, first visible line in stats,
   * instructions and about, and the letter slot (0 to 4) in name entry.
   */
  public static byte selectedIndex;
  /**
   * Level-grid cell from 0 to 31: cells 0 to 15 form the left page and 16 to 31 the right page,
   * four cells per row, one row per puzzle.
   */
  public static byte cursorIndex;
  /**
   * Title-menu length; above 7 means a Resume Game entry sits first, which shifts every image row
   * and the saved menu index by one.
   */
  public static byte itemCount = 7;
  /**
   * Current image range of the loading loop; paintLoading reads the three progress fields to size
   * its bar.
   */
  private short progressMin;
  private short progressMax;
  private short progressValue;
  /**
   * Vertical scroll of the credits, starting at 100 and lowered by one per tick until it reaches
   * -200; the Back key works once it is -180 or lower.
   */
  private short creditsOffset = 100;
  /**
   * Open confirmation dialog, shared by the title menu (warning before discarding a saved game)
   * and settings (erase all records).
   */
  private boolean confirmOpen = false;
  /**
   * While set, settings shows the cleared notice and ignores Select until the right soft key
   * dismisses it.
   */
  private boolean recordsCleared = false;
  /**
   * While set, the pause screen shows the stage objective instead of its list and list scrolling
   * stops.
   */
  private boolean objectiveOpen = false;
  /**
   * Dialogs over the level grid; while either is set, selecting and moving on the grid are ignored
   * and the right soft key closes the dialog.
   */
  public static boolean stageLocked = false;
  public static boolean nextUnlocked = false;
  /**
   * Music and effect switches read by every handler before playing a sound; set by the sound
   * prompt and committed from the settings screens.
   */
  public static boolean sfxOn = false;
  public static boolean musicOn = false;
  /**
   * Y of the first title-menu image row; 50 with eight entries so the extra row drawn 18 px higher
   * still fits.
   */
  public static int listTop = 40;
  /**
   * Sideways nudge of the selected title-menu image: reset to 0 on each move, then grown by 5 per
   * tick until it reaches 10, so 0, 5, 10.
   */
  public static int scrollOffset = 0;
  /**
   * Cursor animation: cursorOffset gains scrollStep per tick and the selection moves one row when
   * it reaches 18; step 6 takes three ticks, the fast step 9 two.
   */
  public static short cursorBaseX = 32;
  public static short cursorOffset = 0;
  public static short scrollStep = 6;
  /**
   * Centred panel geometry, filled in by enterScreen from the 176 by 208 screen and the menu font
   * height.
   */
  private short panelWidth = 0;
  private short panelHeight = 0;
  private short panelX = 0;
  private short panelY = 0;
  /**
   * Lines shown per page by drawPageItems; enterScreen and setLinkMenu compute it from different
   * heights, so the last one called wins.
   */
  public static short visibleRows;
  /**
   * Five indices into the 27-character alphabet string (A to Z, then a space), one per name
   * letter.
   */
  private int[] nameLetters = new int[5];
  /**
   * Entries 0 to 3 hold each puzzle's best level from the records; entry 4 is reset to 10 and then
   * lowered to their minimum, which gates which levels can be played.
   */
  private byte[] bestLevels = new byte[5];
  /**
   * Fifteen named scores, five per puzzle for three puzzles; buildStatsText replaces both arrays
   * with the record object's own arrays.
   */
  private static int[] scoreValues = new int[15];
  private static String[] scoreLabels = new String[15];
  /**
   * Play time split for the stats page, each part padded to at least two digits.
   */
  public static long elapsedSeconds;
  public static String hoursText;
  public static String minutesText;
  public static String secondsText;
  /**
   * Level-grid page slide: 1 moves slideX left towards -160 to show the right page, 2 moves it
   * back to 0, 0 means at rest.
   */
  public static byte slideDirection = 0;
  public static int slideX = 0;
  /**
   * Lets the title music start only once per run rather than on every return to the title menu.
   */
  public static boolean introPending = true;
  
  /**
   * Keeps the navigator in the static field so static handlers can reach it.
   */
  public GameScreen(Dice navigator, GameRecords records)
  {
    this.navigator = navigator;
    this.records = records;
  }
  
  /**
   * Must run when a screen opens, before its tick and paint: it rebuilds fonts and panel geometry,
   * then fills menuItems and selectedIndex for the navigator's current state.
   */
  public final void enterScreen()
  {
    menuFont = new TextDrawer((short)8, GameRecords.fontWidthsLarge, (byte)12, GameRecords.fontCharsLarge);
    hintFont = new TextDrawer((short)9, GameRecords.fontWidthsSmall, (byte)10, GameRecords.fontCharsSmall);
    dialogFont = new TextDrawer((short)10, GameRecords.fontWidthsSmall, (byte)10, GameRecords.fontCharsSmall);
    dialogFont.setColor(-1);
    hintFont.setColor(-1);
    headerFont = new TextDrawer((short)11, GameRecords.fontWidthsBold, (byte)10, GameRecords.fontCharsBold);
    headerFont.setColor(-1);
    infoFont = new TextDrawer((short)12, GameRecords.fontWidthsTitle, (byte)17, GameRecords.fontCharsTitle);
    scoreFont = new TextDrawer((short)23, GameRecords.fontWidthsDigits, (byte)7, GameRecords.fontCharsDigits);
    labelFont = new TextDrawer((short)13, GameRecords.fontWidthsLabel, (byte)10, GameRecords.fontCharsDigits);
    panelWidth = 156;
    // Worked example: with a menu font 12 px high, panelHeight = 208 - 24 - 8 = 176, panelX = (176
    // - 156) / 2 = 10, panelY = 16 + 10 = 26 and visibleRows = 168 / 14 = 12.
    panelHeight = (short)(208 - menuFont.getHeight() * 2 - 8);
    panelX = (short)((176 - panelWidth) / 2);
    panelY = (short)((208 - panelHeight) / 2 + 10);
    visibleRows = (short)((panelHeight - 8) / (menuFont.getHeight() + 2));
    navigator.setTickDelay(100);
    selectedIndex = 0;
    switch (navigator.getState())
    {
    case 3: 
      break;
    case 4: 
      // Resume state 1 is set by Back to Title in the pause menu, so a game in progress adds
      // Resume Game as entry 0 and the cursor starts on it.
      if (navigator.getResumeState() == 1)
      {
        menuItems = new String[] { "Resume Game", "Challenge", "Play it Now", "Multiplayer", "Stats", "Settings", "Instructions", "About" };
        selectedIndex = 0;
      }
      else
      {
        menuItems = new String[] { "Challenge", "Play it Now", "Multiplayer", "Stats", "Settings", "Instructions", "About" };
        // Without a saved game, the cursor returns to the entry last chosen; handleMenuSelect
        // stores that index already adjusted for the seven-entry list.
        selectedIndex = GameBoard.mainMenuIndex;
      }
      itemCount = (byte)menuItems.length;
      // Eight entries need one more 18 px row, so the list starts lower.
      if (itemCount > 7) {
        listTop = 50;
      } else {
        listTop = 40;
      }
      // The peer left during a game: close the link and fall back to the seven-entry list with the
      // saved cursor.
      if (peerLeft)
      {
        peerLeft = false;
        NetworkClient.getInstance().close();
        menuItems = new String[] { "Challenge", "Play it Now", "Multiplayer", "Stats", "Settings", "Instructions", "About" };
        selectedIndex = GameBoard.mainMenuIndex;
      }
      break;
    case 5: 
      // Best levels for puzzles 0 to 3, drawn as completed cells on the grid.
      for (int puzzle = 0; puzzle < 4; puzzle++) {
        this.bestLevels[puzzle] = this.records.getBest((byte)puzzle);
      }
      // Labels indexed by cursorIndex: cells on the left page read 1 to 4 and cells on the right
      // page 5 to 8, the level each cell starts.
      menuItems = new String[] { "1", "2", "3", "4", "1", "2", "3", "4", "1", "2", "3", "4", "1", "2", "3", "4", "5", "6", "7", "8", "5", "6", "7", "8", "5", "6", "7", "8", "5", "6", "7", "8" };
      selectedIndex = GameBoard.stageGridIndex;
      break;
    case 6: 
      menuItems = new String[] { "Rotate Jewels", "Search for the Pattern", "Get the Sequence" };
      break;
    case 7: 
      // The lobby opens on the host/join choice, or on a wrapped notice when the handset reports
      // no support.
      if (BluetoothCheck.isSupported()) {
        setLinkMenu((byte)0);
      } else {
        setLinkMenu((byte)5);
      }
      break;
    case 8: 
    case 9: 
      // State 8 is settings from the title menu and has a fourth row to clear records; state 9 is
      // settings from the pause menu with only three rows.
      if (navigator.getState() == 8) {
        menuItems = new String[] { " ", " ", " ", " " };
        menuItems[3] = "Clear Records";
      } else {
        menuItems = new String[] { " ", " ", " " };
      }
      menuItems[2] = "Vibration";
      // A disabled option gets the suffix " Off" and an enabled one none; the toggles in the
      // settings handlers test that suffix to flip the label.
      if (SoundEffects.isVibrationEnabled()) {
        menuItems[2] = new StringBuffer().append(menuItems[2]).append("").toString();
      } else {
        menuItems[2] = new StringBuffer().append(menuItems[2]).append(" Off").toString();
      }
      menuItems[0] = "Music";
      menuItems[1] = "Sound Effect";
      if (musicOn) {
        menuItems[0] = new StringBuffer().append(menuItems[0]).append("").toString();
      } else {
        menuItems[0] = new StringBuffer().append(menuItems[0]).append(" Off").toString();
      }
      if (sfxOn) {
        menuItems[1] = new StringBuffer().append(menuItems[1]).append("").toString();
      } else {
        menuItems[1] = new StringBuffer().append(menuItems[1]).append(" Off").toString();
      }
      break;
    case 10: 
      if (GameBoard.mode == 0) {
        menuItems = new String[] { "Resume Game", "Objective", "Settings", "Back to Title" };
      } else {
        menuItems = new String[] { "Resume Game", "Settings", "Back to Title" };
      }
      break;
    case 11: 
      buildStatsText();
      break;
    case 13: 
      // The blank lines inside the text take rows when wrapped, so they space sections across the
      // 11-line pages handlePageInput steps through.
      String instructions = "Instructions:\nCluster and rearrange 3 or above jewels as a league. Dissolve it for scores. Fulfill stage objectives and follow the tips in the 4 games: Rotate Jewels, Search for the Pattern, Get the Sequence, and Grab the Chest. \nComplete all the 4 games in one level and the next level will be unlocked.\n\n\n\n\n\n\n\n\nObjectives:\nRotate Jewels:\nTake a look at the required scores to win and rotate 4 grids to make 3 of a kind to form a league for scores.\n\n\n\n\nSearch for the Pattern:\nHunt for the pattern shown on the screen. You have 10 chances (represented by hearts) to go.\n\n\n\n\n\nGet the Sequence:\nTake a look at the required number of pearls to win. Get 5 topazes to yield a pearl.\nForm the league with 3 of a kind according to jewels shown on the screen.\n\n\nA topaz and time allowance will be rewarded upon formation of a league in right sequence.\n\n\n\n\n\n\n\nGrab the Chest:\nTake a look at the number of steps allowed to pass. Rotate the 4 grids to solve the puzzle strategically. The number of steps left will be shown at the top right corner.\n\n\nKey Control:\n2 & Up : Move Up\n4 & Left : Move Left\n6 & Right : Move Right\n8 & Down : Move Down\n5 & Fire : Rotate the 4 Grids\n\n\n\n\nLeft Softkey : Back to Title\nRight Softkey : Paused\n* : Undo the Action taken in puzzle game\n# : Redo the Action taken in puzzle game\n\nAbbreviations:\n1P: Player 1\n2P: Player 2";
      menuItems = menuFont.wrap(instructions.toCharArray(), panelWidth - 15);
      break;
    case 14: 
      StringBuffer about = new StringBuffer();
      about.append("Brightplay\n");
      about.append("Pirate's Chest\n");
      // readVersion returns an empty string for a missing or oddly formed version, leaving that
      // line blank.
      about.append(new StringBuffer().append(readVersion()).append("\n").toString());
      about.append("Program by Brightplay.\n(c) Brightplay 2007.\nAll Rights Reserved.\n");
      about.append("http://corp.brightplay.example");
      // Wrapped 5 px narrower than the panel; handleAboutInput scrolls these lines one at a time.
      menuItems = menuFont.wrap(about.toString().toCharArray(), panelWidth - 5);
      break;
    case 16: 
      // The single prompt line drawn beside the five letters; nameLetters keeps its values from
      // any earlier entry.
      menuItems = new String[] { "Your Name: " };
      break;
    default: 
      break;
    }
  }
  
  /**
   * Dropping pending key flags keeps a press made before the screen appeared from acting on it.
   */
  public final void show()
  {
    GameBoard.clearKeyFlags();
    navigator.repaint();
  }
  
  /**
   * Sound stops and flags clear so nothing fires on resume from a key held at the moment of
   * interruption.
   */
  public final void interrupt()
  {
    SoundEffects.stopAll();
    GameBoard.clearKeyFlags();
  }
  
  /**
   * Key flags survive resuming into the sound prompt, splash, settings from pause and pause
   * states; any other state starts clean.
   */
  public final void resume()
  {
    switch (navigator.getState())
    {
    case 0: 
    case 2: 
    case 9: 
    case 10: 
      break;
    default: 
      GameBoard.clearKeyFlags();
    }
  }
  
  /**
   * Called once per frame: runs the current state's input handler and timers, then handles
   * held-key repeat.
   */
  public final void tick()
  {
    switch (navigator.getState())
    {
    case 0: 
      handleSoundKeys();
      break;
    case 2:
      // Splash timing: sounds 0 and 4 are preloaded on the first frame, ignoring any failure, and
      // after eleven ticks (frameCount counts 1 to 11) the press-any-key screen follows.
      if (Dice.frameCount == 0) {
        try
        {
          SoundEffects.preload(0);
          SoundEffects.preload(4);
        }
        catch (Exception ex) {}
      }
      // Each tick advances frameCount; once it passes 10 it resets to 0 and the state switches.
      Dice.frameCount += 1;
      if (Dice.frameCount > 10)
      {
        Dice.frameCount = 0;
        navigator.setState((byte)3);
      }
      break;
    // Only counts frames; paintPressAnyKey uses the count to blink its prompt.
    case 3: 
      Dice.frameCount += 1;
      break;
    case 4:
      // Title music starts on the fifth frame, and only when music is enabled and it has not
      // played yet this run.
      if ((Dice.frameCount == 5) && (introPending) && (musicOn))
      {
        SoundEffects.playSound(0, false);
        introPending = false;
      }
      // Grows the sideways nudge of the selected image after each move, stopping once it reaches
      // 10.
      if (scrollOffset < 10) {
        scrollOffset += 5;
      }
      handleMenuSelect();
      Dice.frameCount += 1;
      break;
    case 5:
      // frameCount stays below 2 only on the first two ticks, since it is capped at 5 below; they
      // reload best levels, which may have changed after a game, and reset itemCount.
      if (Dice.frameCount < 2)
      {
        this.bestLevels[0] = this.records.getBest((byte)0);
        this.bestLevels[1] = this.records.getBest((byte)1);
        this.bestLevels[2] = this.records.getBest((byte)2);
        this.bestLevels[3] = this.records.getBest((byte)3);
        this.bestLevels[4] = 10;
        itemCount = 7;
      }
      // The slide moves 20 px per tick, eight ticks between 0 and -160, and clears key flags so no
      // grid move starts mid-slide.
      if ((slideDirection == 1) || (slideDirection == 2))
      {
        if (slideDirection == 1)
        {
          slideX -= 20;
          GameBoard.clearKeyFlags();
          if (slideX < -160)
          {
            slideX = -160;
            slideDirection = 0;
          }
        }
        if (slideDirection == 2)
        {
          slideX += 20;
          GameBoard.clearKeyFlags();
          if (slideX > 0)
          {
            slideX = 0;
            slideDirection = 0;
          }
        }
      }
      handleStageSelect();
      // Capping frameCount at 5 keeps the first-ticks refresh from running again while the grid
      // stays open.
      if (Dice.frameCount < 5) {
        Dice.frameCount += 1;
      }
      break;
    case 6:
      handleQuickPlayInput();
      break;
    case 7:
      handleMultiplayerInput();
      // frameCount wraps at 100 so the lobby's one-in-four blink (frameCount % 4) keeps going.
      Dice.frameCount += 1;
      if (Dice.frameCount > 100) {
        Dice.frameCount = 0;
      }
      break;
    case 8:
      handleSettingsInput();
      break;
    case 9:
      handleSoundSettingsInput();
      break;
    case 10:
      handlePauseInput();
      break;
    case 11:
      handlePageInput();
      break;
    case 12:
      handleStaffRollInput();
      // Requests the credits music whenever sound 3 is not already the pending sound and music is
      // on.
      if ((Dice.frameCount >= 0) && (musicOn) && (SoundEffects.getPendingIndex() != 3)) {
        SoundEffects.playSound(3, false);
      }
      Dice.frameCount += 1;
      // Credits rise one pixel per tick; key flags clear meanwhile, so keys do nothing until the
      // roll ends at -200.
      if (this.creditsOffset > -200)
      {
        this.creditsOffset -= 1;
        GameBoard.clearKeyFlags();
      }
      break;
    case 13:
      handlePageInput();
      break;
    case 14:
      handleAboutInput();
      break;
    case 16:
      handleNameInput();
      break;
    default:
      break;
    }
    // replay a held key, fire excepted, after a short delay
    if ((GameBoard.heldKeyCode != -5) && (GameBoard.heldKeyCode != -9999) && (GameBoard.repeatDelay > 0))
    {
      // keyPressed sets the delay to 3, or to 1 when the same key repeats during name entry;
      // reaching zero replays the key, which sets a new delay, so a held key repeats every three
      // ticks and speeds up to every tick in name entry.
      GameBoard.repeatDelay -= 1;
      if (GameBoard.repeatDelay == 0) {
        keyPressed(GameBoard.heldKeyCode);
      }
    }
  }
  
  /**
   * Builds the stats page as wrapped lines: play time, total score, five named scores for each of
   * the three puzzles, then wins and losses per puzzle. Example: 3725 seconds gives hours 1,
   * minutes 125 / 60 = 2, seconds 125 % 60 = 5, shown as 01:02:05.
   */
  private void buildStatsText()
  {
    // The arrays are assigned by reference, so these fields and the records share the same arrays.
    scoreValues = this.records.highScores;
    scoreLabels = this.records.highScoreNames;
    elapsedSeconds = this.records.getPlayTime() / 1000L;
    // Only a single digit is padded; play time of 100 hours or more shows three digits.
    hoursText = String.valueOf(elapsedSeconds / 3600L);
    minutesText = String.valueOf(elapsedSeconds % 3600L / 60L);
    secondsText = String.valueOf(elapsedSeconds % 3600L % 60L);
    if (hoursText.length() < 2) {
      hoursText = new StringBuffer().append("0").append(hoursText).toString();
    }
    if (minutesText.length() < 2) {
      minutesText = new StringBuffer().append("0").append(minutesText).toString();
    }
    if (secondsText.length() < 2) {
      secondsText = new StringBuffer().append("0").append(secondsText).toString();
    }
    StringBuffer stats = new StringBuffer();
    // The runs of blank lines are part of the wrapped text and keep the sections apart by whole
    // pages.
    stats.append(new StringBuffer().append("\n").append("  ").append(hoursText).append(":").append(minutesText).append(":").append(secondsText).append("\n").toString());
    stats.append("\n\n\n\n\n\n\n\n\n\n");
    stats.append("  ").append("Total Score : ").append("").append(this.records.getTotalScore()).append("\n");
    stats.append("\n\n\n\n\n\n\n\n\n\n");
    stats.append("  ").append("Rotate Jewels").append("\n");
    stats.append("    ").append(scoreLabels[0]).append(" : ").append(scoreValues[0]).append("\n");
    stats.append("    ").append(scoreLabels[1]).append(" : ").append(scoreValues[1]).append("\n");
    stats.append("    ").append(scoreLabels[2]).append(" : ").append(scoreValues[2]).append("\n");
    stats.append("    ").append(scoreLabels[3]).append(" : ").append(scoreValues[3]).append("\n");
    stats.append("    ").append(scoreLabels[4]).append(" : ").append(scoreValues[4]).append("\n");
    stats.append("\n\n\n\n\n");
    stats.append("  ").append("Search for the Pattern").append("\n");
    stats.append("    ").append(scoreLabels[5]).append(" : ").append(scoreValues[5]).append("\n");
    stats.append("    ").append(scoreLabels[6]).append(" : ").append(scoreValues[6]).append("\n");
    stats.append("    ").append(scoreLabels[7]).append(" : ").append(scoreValues[7]).append("\n");
    stats.append("    ").append(scoreLabels[8]).append(" : ").append(scoreValues[8]).append("\n");
    stats.append("    ").append(scoreLabels[9]).append(" : ").append(scoreValues[9]).append("\n");
    stats.append("\n\n\n\n\n");
    stats.append("  ").append("Get the Sequence").append("\n");
    stats.append("    ").append(scoreLabels[10]).append(" : ").append(scoreValues[10]).append("\n");
    stats.append("    ").append(scoreLabels[11]).append(" : ").append(scoreValues[11]).append("\n");
    stats.append("    ").append(scoreLabels[12]).append(" : ").append(scoreValues[12]).append("\n");
    stats.append("    ").append(scoreLabels[13]).append(" : ").append(scoreValues[13]).append("\n");
    stats.append("    ").append(scoreLabels[14]).append(" : ").append(scoreValues[14]).append("\n");
    stats.append("\n\n\n\n\n");
    stats.append("  ").append("Rotate Jewels").append("\n");
    stats.append("    Win ").append(this.records.getWins((byte)0)).append(" : ").append(this.records.getLosses((byte)0)).append(" Lose\n");
    stats.append("  ").append("Search for the Pattern").append("\n");
    stats.append("    Win ").append(this.records.getWins((byte)1)).append(" : ").append(this.records.getLosses((byte)1)).append(" Lose\n");
    stats.append("  ").append("Get the Sequence").append("\n");
    stats.append("    Win ").append(this.records.getWins((byte)2)).append(" : ").append(this.records.getLosses((byte)2)).append(" Lose\n");
    menuItems = menuFont.wrap(stats.toString().toCharArray(), panelWidth - 15);
    // The page starts at the row GameBoard remembers, which handleMenuSelect sets to 0 when Stats
    // opens.
    selectedIndex = GameBoard.statsFirstRow;
  }
  
  /**
   * Moves the list selection with animation: up on the first row wraps to the last, down on the
   * last wraps to the first. A fast flag, set by a second press of the same direction while the
   * first is pending, switches to step 9. In lobby mode 1 each new index is sent as a type 1
   * message so the guest's cursor follows.
   */
  private static void handleListScroll()
  {
    if ((GameBoard.keyUp) || (GameBoard.keyUpFast)) {
      if (selectedIndex > 0)
      {
        if (GameBoard.keyUpFast) {
          scrollStep = 9;
        } else {
          scrollStep = 6;
        }
        cursorOffset -= scrollStep;
        // Worked example at step 6: offset goes -6, -12, -18, and at -18 the row changes and the
        // offset returns to 0; only then is the flag cleared, so one press moves exactly one row.
        if (cursorOffset <= -18)
        {
          cursorOffset = 0;
          selectedIndex = ((byte)(selectedIndex - 1));
          scrollOffset = 0;
          if (menuMode == 1)
          {
            NetworkClient.getInstance().send((byte)4, new byte[] { 1, selectedIndex });
          }
          if (GameBoard.keyUpFast)
          {
            GameBoard.keyUpFast = false;
            scrollStep = 6;
          }
          else
          {
            GameBoard.keyUp = false;
          }
        }
      }
      else
      {
        // Wrapping to the last row jumps at once, with no animation.
        selectedIndex = ((byte)(menuItems.length - 1));
        scrollOffset = 0;
        if (menuMode == 1)
        {
          NetworkClient.getInstance().send((byte)4, new byte[] { 1, selectedIndex });
        }
        GameBoard.keyUp = false;
      }
    }
    // Same as moving up, mirrored: the offset must reach +18, and down from the last row wraps to
    // row 0.
    if ((GameBoard.keyDown) || (GameBoard.keyDownFast)) {
      if (selectedIndex < menuItems.length - 1)
      {
        if (GameBoard.keyDownFast) {
          scrollStep = 9;
        } else {
          scrollStep = 6;
        }
        cursorOffset += scrollStep;
        if (cursorOffset >= 18)
        {
          cursorOffset = 0;
          selectedIndex = ((byte)(selectedIndex + 1));
          scrollOffset = 0;
          if (menuMode == 1)
          {
            NetworkClient.getInstance().send((byte)4, new byte[] { 1, selectedIndex });
          }
          if (GameBoard.keyDownFast)
          {
            GameBoard.keyDownFast = false;
            scrollStep = 6;
          }
          else
          {
            GameBoard.keyDown = false;
          }
        }
      }
      else
      {
        selectedIndex = 0;
        scrollOffset = 0;
        if (menuMode == 1)
        {
          NetworkClient.getInstance().send((byte)4, new byte[] { 1, selectedIndex });
        }
        GameBoard.keyDown = false;
      }
    }
  }
  
  /**
   * Moves the level-grid cursor over two 4 by 4 pages. Up is blocked on top rows (0 to 3, 16 to
   * 19), down on bottom rows (12 to 15, 28 to 31). Crossing between pages keeps the row and starts
   * a slide.
   */
  private static void handleGridMove()
  {
    // Up or down moves by 4 because each row holds four cells.
    if (GameBoard.keyUp)
    {
      if (((cursorIndex >= 4) && (cursorIndex < 16)) || ((cursorIndex >= 20) && (cursorIndex < 32))) {
        cursorIndex = ((byte)(cursorIndex - 4));
      }
      GameBoard.keyUp = false;
    }
    if (GameBoard.keyDown)
    {
      if (((cursorIndex >= 0) && (cursorIndex < 12)) || ((cursorIndex >= 16) && (cursorIndex < 28))) {
        cursorIndex = ((byte)(cursorIndex + 4));
      }
      GameBoard.keyDown = false;
    }
    // Left from column 0 of the right page lands on column 3 of the left page: 20 - 13 = 7, both
    // on the second row; column 0 of the left page does not move.
    if (GameBoard.keyLeft)
    {
      if (cursorIndex % 4 == 0)
      {
        if (cursorIndex > 15)
        {
          cursorIndex = ((byte)(cursorIndex - 13));
          slideDirection = 2;
        }
      }
      else if (cursorIndex > 0) {
        cursorIndex = ((byte)(cursorIndex - 1));
      }
      GameBoard.keyLeft = false;
    }
    // Right from column 3 of the left page lands on column 0 of the right page: 7 + 13 = 20; plain
    // moves stop at cell 31.
    if (GameBoard.keyRight)
    {
      if (cursorIndex % 4 == 3)
      {
        if (cursorIndex < 16)
        {
          cursorIndex = ((byte)(cursorIndex + 13));
          slideDirection = 1;
        }
      }
      else if (cursorIndex < 31) {
        cursorIndex = ((byte)(cursorIndex + 1));
      }
      GameBoard.keyRight = false;
    }
  }
  
  // loads image ranges 34..79 and 86..253 in one call; returns false when the last one is loaded,
  // as it always is
  private boolean loadSprites(SpriteDrawer drawer)
  {
    boolean more = true;
    // The drawer drops earlier images before the load starts from the first range.
    drawer.clearImages();
    this.progressMin = 34;
    this.progressMax = 79;
    this.progressValue = this.progressMin;
    while (this.progressValue <= this.progressMax)
    {
      drawer.loadImage(this.progressValue);
      this.progressValue++;
    }
    this.progressMin = 86;
    this.progressMax = 253;
    this.progressValue = this.progressMin;
    while (this.progressValue <= this.progressMax)
    {
      drawer.loadImage(this.progressValue);
      if (this.progressValue == this.progressMax) {
        more = false;
      }
      this.progressValue++;
    }
    return more;
  }
  
  /**
   * Draws the current state; the loading state does all its work here, because paint loads every
   * image and then moves to the splash.
   */
  public final void paint(SpriteDrawer drawer)
  {
    switch (navigator.getState())
    {
    case 0: 
      paintSoundPrompt(drawer);
      break;
    case 1: 
      // Loading finishes in one paint, so the state change happens before the first bar is drawn.
      if (!loadSprites(drawer)) {
        navigator.setState((byte)2);
      }
      paintLoading(drawer);
      break;
    case 2: 
      paintSplash(drawer);
      break;
    case 3: 
      paintPressAnyKey(drawer);
      break;
    case 4: 
      if (Dice.frameCount <= 1) {
        drawer.clearImages();
      }
      paintMainMenu(drawer);
      break;
    case 5: 
      paintStageSelect(drawer);
      break;
    case 6: 
      paintQuickPlayMenu(drawer);
      break;
    case 7: 
      // Lobby modes outside 0 to 7 draw nothing over the previous frame.
      switch (menuMode)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
        paintMultiplayerMenu(drawer);
        break;
      default: 
        break;
      }
      break;
    case 8: 
    case 9: 
      paintSettings(drawer);
      break;
    case 10: 
      paintPauseMenu(drawer);
      break;
    case 11: 
      paintStats(drawer, this.panelY, this.panelWidth, this.panelHeight);
      break;
    case 12: 
      paintCredits(drawer);
      break;
    case 13: 
      paintInstructions(drawer, this.panelWidth, this.panelHeight);
      break;
    case 14: 
      paintAbout(drawer);
      break;
    case 16: 
      paintNameInput(drawer);
      break;
    default: 
      break;
    }
  }
  
  /**
   * The left soft key is labelled Yes and handleSoundKeys takes it as sound on; the right soft
   * key, with no label, means sound off.
   */
  private static void paintSoundPrompt(SpriteDrawer drawer)
  {
    drawer.setColor(16777215);
    drawer.fillRect(0, 0, 176, 208);
    // Subtraction binds tighter than the shift, so y is (208 - height) / 2, centring the text
    // vertically.
    menuFont.drawAligned(drawer, 88, 208 - menuFont.getHeight() >> 1, "Enable Sound?", (byte)1);
    drawSoftKeys(drawer, "Yes", "", menuFont, false);
    drawer.setCacheEnabled(true);
  }
  
  private static void paintSplash(SpriteDrawer drawer)
  {
    drawer.setRgbColor(255, 255, 255);
    drawer.fillRect(0, 0, 176, 208);
    // Centres the image: (176 - width) >> 1 and (208 - height) >> 1 are halves of the spare space.
    drawer.drawImage(79, 176 - drawer.getImageWidth(79) >> 1, 208 - drawer.getImageHeight(79) >> 1);
  }
  
  private static void paintPressAnyKey(SpriteDrawer drawer)
  {
    drawer.drawImage(77, 0, 0);
    // The prompt hides on every fourth frame to blink.
    if (Dice.frameCount % 4 != 0) {
      menuFont.drawString(drawer, 47, 191, "Press Any Key");
    }
  }
  
  private void paintLoading(SpriteDrawer drawer)
  {
    drawer.setRgbColor(255, 255, 255);
    drawer.fillRect(0, 0, 176, 208);
    drawer.setRgbColor(0, 0, 0);
    drawer.drawRect(62, 114, 52, 7);
    drawer.fillRect(63, 115, (this.progressValue - this.progressMin) / (this.progressMax - this.progressMin) * 50, 5);
  }
  
  /**
   * Draws the title list as image pairs, 18 px apart: every label has a plain image and a
   * highlighted image one number lower. With a Resume entry the pairs shift down a row and the
   * Resume pair sits above listTop, so each label keeps its own images.
   */
  private void paintMainMenu(SpriteDrawer drawer)
  {
    drawer.setRgbColor(0, 0, 0);
    drawer.fillRect(0, 0, 176, 208);
    AnimationData.drawGroup(drawer, 13, 0, -4);
    // The plain image of the selected row is skipped and the highlighted one is drawn instead,
    // nudged right by scrollOffset.
    if ((selectedIndex != 0) && (itemCount > 7)) {
      drawer.drawImage(35, 15, listTop - 18);
    }
    if (((selectedIndex != 0) && (itemCount <= 7)) || ((selectedIndex != 1) && (itemCount > 7))) {
      drawer.drawImage(37, 15, listTop + 0);
    }
    if (((selectedIndex != 1) && (itemCount <= 7)) || ((selectedIndex != 2) && (itemCount > 7))) {
      drawer.drawImage(39, 15, listTop + 18);
    }
    if (((selectedIndex != 2) && (itemCount <= 7)) || ((selectedIndex != 3) && (itemCount > 7))) {
      drawer.drawImage(41, 15, listTop + 36);
    }
    if (((selectedIndex != 3) && (itemCount <= 7)) || ((selectedIndex != 4) && (itemCount > 7))) {
      drawer.drawImage(43, 15, listTop + 54);
    }
    if (((selectedIndex != 4) && (itemCount <= 7)) || ((selectedIndex != 5) && (itemCount > 7))) {
      drawer.drawImage(45, 15, listTop + 72);
    }
    if (((selectedIndex != 5) && (itemCount <= 7)) || ((selectedIndex != 6) && (itemCount > 7))) {
      drawer.drawImage(47, 15, listTop + 90);
    }
    if (((selectedIndex != 6) && (itemCount <= 7)) || ((selectedIndex != 7) && (itemCount > 7))) {
      drawer.drawImage(49, 15, listTop + 108);
    }
    // The same entry is one index further along when Resume Game is present, so two case tables
    // map selectedIndex to images.
    if (itemCount > 7)
    {
      switch (selectedIndex)
      {
      case 0: 
        drawer.drawImage(34, 15 + scrollOffset, listTop - 18);
        break;
      case 1: 
        drawer.drawImage(36, 15 + scrollOffset, listTop + 0);
        break;
      case 2: 
        drawer.drawImage(38, 15 + scrollOffset, listTop + 18);
        break;
      case 3: 
        drawer.drawImage(40, 15 + scrollOffset, listTop + 36);
        break;
      case 4: 
        drawer.drawImage(42, 15 + scrollOffset, listTop + 54);
        break;
      case 5: 
        drawer.drawImage(44, 15 + scrollOffset, listTop + 72);
        break;
      case 6: 
        drawer.drawImage(46, 15 + scrollOffset, listTop + 90);
        break;
      case 7: 
        drawer.drawImage(48, 15 + scrollOffset, listTop + 108);
        break;
      default: 
        break;
      }
    }
    else
    {
      switch (selectedIndex)
      {
      case 0: 
        drawer.drawImage(36, 15 + scrollOffset, listTop + 0);
        break;
      case 1: 
        drawer.drawImage(38, 15 + scrollOffset, listTop + 18);
        break;
      case 2: 
        drawer.drawImage(40, 15 + scrollOffset, listTop + 36);
        break;
      case 3: 
        drawer.drawImage(42, 15 + scrollOffset, listTop + 54);
        break;
      case 4: 
        drawer.drawImage(44, 15 + scrollOffset, listTop + 72);
        break;
      case 5: 
        drawer.drawImage(46, 15 + scrollOffset, listTop + 90);
        break;
      case 6: 
        drawer.drawImage(48, 15 + scrollOffset, listTop + 108);
        break;
      default: 
        break;
      }
    }
    // The warning appears only when a saved game would be lost, that is with eight entries.
    if ((this.confirmOpen) && (itemCount > 7))
    {
      drawBox(drawer, 0, this.panelY + 30, 176, this.panelHeight - 80);
      drawer.drawImage(14, 0, this.panelY + 30 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1);
      drawer.drawImagePreservingClip(14, 176 - AnimationData.imageWidths[14], this.panelY + 30 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1, 1);
      dialogFont.drawString(drawer, this.panelX + 52, this.panelY + 55, "");
      dialogFont.drawString(drawer, this.panelX + 2, this.panelY + 70, "Warning! The current game data will be lost!");
      dialogFont.drawString(drawer, this.panelX + 45, this.panelY + 85, "Are you sure?");
      dialogFont.drawString(drawer, this.panelX + 10, this.panelY + 115, "Yes");
      dialogFont.drawString(drawer, this.panelX + 138, this.panelY + 115, "");
    }
    drawSoftKeys(drawer, "Select", "Exit", dialogFont, true);
  }
  
  /**
   * Lobby modes 0 to 2 draw a list with the animated cursor; modes 3 to 7 blink a wrapped message
   * and offer only Back.
   */
  private void paintMultiplayerMenu(SpriteDrawer drawer)
  {
    drawer.setRgbColor(255, 255, 255);
    drawer.fillRect(0, 0, 176, 208);
    AnimationData.drawGroup(drawer, 12, 0, 0);
    switch (menuMode)
    {
    case 0: 
      for (int i = 0; i < menuItems.length; i++) {
        menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + i * (menuFont.getHeight() + 6), menuItems[i]);
      }
      AnimationData.drawAnimation(drawer, 49, cursorBaseX - AnimationData.frameWidth[49], this.panelY + 45 - 3 + 18 * selectedIndex + cursorOffset, 0);
      drawSoftKeys(drawer, "Select", "Back", dialogFont, true);
      break;
    case 1: 
    case 2: 
      for (int i = 0; i < menuItems.length; i++) {
        menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + i * (menuFont.getHeight() + 6), menuItems[i]);
      }
      // Only the host picks the puzzle, so the guest gets no Select label; its cursor follows the
      // host's messages.
      if (GameBoard.isHost) {
        drawSoftKeys(drawer, "Select", "Back", dialogFont, true);
      } else {
        drawSoftKeys(drawer, null, "Back", dialogFont, true);
      }
      AnimationData.drawAnimation(drawer, 49, cursorBaseX - AnimationData.frameWidth[49], this.panelY + 45 - 3 + 18 * selectedIndex + cursorOffset, 0);
      break;
    case 3: 
      // Waiting and connecting messages always show from their first line.
      selectedIndex = 0;
      if (Dice.frameCount % 4 != 0) {
        drawPageItems(drawer, this.panelX + 10, this.panelY + 45, this.panelHeight);
      }
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
      break;
    case 4:
      selectedIndex = 0;
      if (Dice.frameCount % 4 != 0) {
        drawPageItems(drawer, this.panelX + 10, this.panelY + 45, this.panelHeight);
      }
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
      break;
    case 5:
      if (Dice.frameCount % 4 != 0) {
        drawPageItems(drawer, this.panelX + 10, this.panelY + 45, this.panelHeight);
      }
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
      break;
    case 6:
      if (Dice.frameCount % 4 != 0) {
        drawPageItems(drawer, this.panelX + 10, this.panelY + 45, this.panelHeight);
      }
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
      break;
    case 7:
      if (Dice.frameCount % 4 != 0) {
        drawPageItems(drawer, this.panelX + 10, this.panelY + 45, this.panelHeight);
      }
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
      break;
    default: 
      break;
    }
    drawer.drawImage(40, 14, 10);
  }
  
  /**
   * Cursor y is panelY + 42 + 18 per row plus the scroll animation, the same formula as the other
   * lists.
   */
  private void paintQuickPlayMenu(SpriteDrawer drawer)
  {
    AnimationData.drawGroup(drawer, 12, 0, 0);
    menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45, "Rotate Jewels");
    menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + 18, "Search for the Pattern");
    menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + 36, "Get the Sequence");
    drawer.drawImage(38, 14, 10);
    AnimationData.drawAnimation(drawer, 49, cursorBaseX - AnimationData.frameWidth[49], this.panelY + 45 - 3 + 18 * selectedIndex + cursorOffset, 0);
    drawSoftKeys(drawer, "Select", "Back", dialogFont, true);
  }
  
  /**
   * Draws both pages of the level grid: the right page sits 160 px right of the left one and both
   * shift by slideX, so sliding moves them together. Rows at y 40, 65, 90 and 115 are puzzles 0 to
   * 3; columns on the left page start at x 18 and step 35. Completed cells, locked marks, the
   * highlighted cell, the puzzle name and the level label are drawn per page.
   */
  private void paintStageSelect(SpriteDrawer drawer)
  {
    drawer.setRgbColor(237, 212, 131);
    drawer.fillRect(0, 0, 176, 208);
    AnimationData.drawGroup(drawer, 15, slideX, 0);
    drawSoftKeys(drawer, "Select", "Back", dialogFont, true);
    // Best levels are reloaded on the first frames only, as in tick; entry 4 restarts at 10 before
    // the minimum is taken.
    if (Dice.frameCount < 2)
    {
      this.bestLevels[0] = this.records.getBest((byte)0);
      this.bestLevels[1] = this.records.getBest((byte)1);
      this.bestLevels[2] = this.records.getBest((byte)2);
      this.bestLevels[3] = this.records.getBest((byte)3);
      this.bestLevels[4] = 10;
    }
    // Entry 4 becomes the lowest best level of the four puzzles; handleStageSelect lets levels up
    // to one past it be played.
    for (int i = 0; i < 4; i++) {
      if (this.bestLevels[4] > this.bestLevels[i]) {
        this.bestLevels[4] = this.bestLevels[i];
      }
    }
    for (int i = 18; i < 150; i += 35) {
      for (int j = 40; j < 120; j += 25)
      {
        drawer.drawImage(76, slideX + i, j);
        switch (j)
        {
        case 65: 
          drawer.drawImage(85, slideX + (i + 6), j + 4);
          break;
        case 90: 
          drawer.drawImage(83, slideX + (i + 6), j + 4);
          break;
        case 115: 
          drawer.drawImage(81, slideX + (i + 6), j + 4);
        }
      }
    }
    if (this.bestLevels[0] > 0) {
      // Marks completed cells up to the best level: best 1 gives limit 40, so only the cell at 18;
      // best 2 gives 75, so cells at 18 and 53. The right page repeats this with the level lowered
      // by 4.
      for (int i = 18; (i <= (this.bestLevels[0] - 1) * 35 + 40) & (i < 158); i += 35) {
        drawer.drawImage(75, slideX + i, 40);
      }
    }
    if (this.bestLevels[1] > 0) {
      for (int i = 18; (i <= (this.bestLevels[1] - 1) * 35 + 40) & (i < 158); i += 35)
      {
        drawer.drawImage(75, slideX + i, 65);
        drawer.drawImage(84, slideX + (i + 6), 66);
      }
    }
    if (this.bestLevels[2] > 0) {
      for (int i = 18; (i <= (this.bestLevels[2] - 1) * 35 + 40) & (i < 158); i += 35)
      {
        drawer.drawImage(75, slideX + i, 90);
        drawer.drawImage(82, slideX + (i + 6), 91);
      }
    }
    if (this.bestLevels[3] > 0) {
      for (int i = 18; (i <= (this.bestLevels[3] - 1) * 35 + 40) & (i < 158); i += 35)
      {
        drawer.drawImage(75, slideX + i, 115);
        drawer.drawImage(80, slideX + (i + 6), 116);
      }
    }
    // The page arrow is highlighted when the cursor is on the right column and the next Right will
    // switch pages.
    drawer.drawImagePreservingClip(57, slideX + 137, 154, 1);
    if (cursorIndex % 4 == 3) {
      drawer.drawImagePreservingClip(58, slideX + 135, 153, 1);
    }
    // No highlight is drawn while the page slides.
    if (slideDirection == 0) {
      drawer.drawImage(78, slideX + 14 + cursorIndex % 4 * 35, 35 + cursorIndex / 4 * 25);
    }
    drawer.setColor(255);
    if (((cursorIndex >= 0) && (cursorIndex <= 3)) || ((cursorIndex >= 16) && (cursorIndex <= 19))) {
      hintFont.drawAligned(drawer, slideX + (88 - 5), 144, "Rotate Jewels", (byte)1);
    } else if (((cursorIndex >= 4) && (cursorIndex <= 7)) || ((cursorIndex >= 20) && (cursorIndex <= 23))) {
      hintFont.drawAligned(drawer, slideX + (88 - 5), 144, "Search for the Pattern", (byte)1);
    } else if (((cursorIndex >= 8) && (cursorIndex <= 11)) || ((cursorIndex >= 24) && (cursorIndex <= 27))) {
      hintFont.drawAligned(drawer, slideX + (88 - 5), 144, "Get the Sequence", (byte)1);
    } else if (((cursorIndex >= 12) && (cursorIndex <= 15)) || ((cursorIndex >= 28) && (cursorIndex <= 31))) {
      hintFont.drawAligned(drawer, slideX + (88 - 5), 144, "Grab the Chest", (byte)1);
    }
    if (slideDirection == 1) {
      // During a slide the cursor has already jumped 13 cells, so the label of the page moving
      // away uses the index before the jump.
      labelFont.drawAligned(drawer, slideX + (88 + 25), 158, menuItems[(cursorIndex - 13)], (byte)1);
    } else {
      labelFont.drawAligned(drawer, slideX + (88 + 25), 158, menuItems[cursorIndex], (byte)1);
    }
    drawer.drawImage(7, slideX + (88 - 35), 158);
    // Locked marks start one column past the lowest best level: minimum 0 gives start 61, so
    // columns 2 to 4 at 61, 96 and 131; minimum 1 starts at 96.
    for (int i = (this.bestLevels[4] + 1) * 35 + 26; (i <= 283) & (i < 138); i += 35)
    {
      drawer.drawImage(252, slideX + i, 44);
      drawer.drawImage(252, slideX + i, 69);
      drawer.drawImage(252, slideX + i, 94);
      drawer.drawImage(252, slideX + i, 119);
    }
    int pageX = 160 + slideX;
    for (int j = 23; j < 150; j += 35) {
      for (int k = 40; k < 120; k += 25)
      {
        drawer.drawImage(76, pageX + j, k);
        switch (k)
        {
        case 65: 
          drawer.drawImage(85, pageX + (j + 6), k + 4);
          break;
        case 90: 
          drawer.drawImage(83, pageX + (j + 6), k + 4);
          break;
        case 115: 
          drawer.drawImage(81, pageX + (j + 6), k + 4);
        }
      }
    }
    if (this.bestLevels[0] > 0) {
      // With the 4 subtracted, best 5 gives limit 40 and marks only the first right-page cell at
      // 23.
      for (int j = 23; (j <= (this.bestLevels[0] - 1 - 4) * 35 + 40) & (j < 140); j += 35) {
        drawer.drawImage(75, pageX + j, 40);
      }
    }
    if (this.bestLevels[1] > 0) {
      for (int j = 23; (j <= (this.bestLevels[1] - 1 - 4) * 35 + 40) & (j < 140); j += 35)
      {
        drawer.drawImage(75, pageX + j, 65);
        drawer.drawImage(84, pageX + (j + 6), 66);
      }
    }
    if (this.bestLevels[2] > 0) {
      for (int j = 23; (j <= (this.bestLevels[2] - 1 - 4) * 35 + 40) & (j < 140); j += 35)
      {
        drawer.drawImage(75, pageX + j, 90);
        drawer.drawImage(82, pageX + (j + 6), 91);
      }
    }
    if (this.bestLevels[3] > 0) {
      for (int j = 23; (j <= (this.bestLevels[3] - 1 - 4) * 35 + 40) & (j < 140); j += 35)
      {
        drawer.drawImage(75, pageX + j, 115);
        drawer.drawImage(80, pageX + (j + 6), 116);
      }
    }
    drawer.drawImagePreservingClip(57, pageX + 30, 154, 0);
    if (cursorIndex % 4 == 0) {
      drawer.drawImagePreservingClip(58, pageX + 27, 153, 0);
    }
    if (slideDirection == 0) {
      drawer.drawImage(78, pageX + 19 + cursorIndex % 4 * 35, 35 + (cursorIndex - 16) / 4 * 25);
    }
    drawer.setColor(255);
    if (((cursorIndex >= 0) && (cursorIndex <= 3)) || ((cursorIndex >= 16) && (cursorIndex <= 19))) {
      hintFont.drawAligned(drawer, pageX + 88 + 8, 144, "Rotate Jewels", (byte)1);
    } else if (((cursorIndex >= 4) && (cursorIndex <= 7)) || ((cursorIndex >= 20) && (cursorIndex <= 23))) {
      hintFont.drawAligned(drawer, pageX + 88 + 8, 144, "Search for the Pattern", (byte)1);
    } else if (((cursorIndex >= 8) && (cursorIndex <= 11)) || ((cursorIndex >= 24) && (cursorIndex <= 27))) {
      hintFont.drawAligned(drawer, pageX + 88 + 8, 144, "Get the Sequence", (byte)1);
    } else if (((cursorIndex >= 12) && (cursorIndex <= 15)) || ((cursorIndex >= 28) && (cursorIndex <= 31))) {
      hintFont.drawAligned(drawer, pageX + 88 + 8, 144, "Grab the Chest", (byte)1);
    }
    if (slideDirection == 2) {
      labelFont.drawAligned(drawer, pageX + 88 + 35, 158, menuItems[(cursorIndex + 13)], (byte)1);
    } else {
      labelFont.drawAligned(drawer, pageX + 88 + 35, 158, menuItems[cursorIndex], (byte)1);
    }
    drawer.drawImage(7, pageX + 88 - 25, 158);
    // Locked marks on the right page run leftwards from 136: minimum 4 gives limit 55, marking
    // 136, 101 and 66 (levels 6 to 8); minimum 0 also marks 31, so the whole row.
    for (int j = 136; (j >= (this.bestLevels[4] - 3) * 35 + 20) && (j >= 30); j -= 35)
    {
      drawer.drawImage(252, pageX + j, 44);
      drawer.drawImage(252, pageX + j, 69);
      drawer.drawImage(252, pageX + j, 94);
      drawer.drawImage(252, pageX + j, 119);
    }
    // Shown after choosing a level above the allowed one; only Back, the right soft key, closes
    // it.
    if (stageLocked)
    {
      drawBox(drawer, 0, this.panelY + 30, 176, this.panelHeight - 100);
      drawer.drawImagePreservingClip(14, 176 - AnimationData.imageWidths[14], this.panelY + 10 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1, 1);
      dialogFont.drawString(drawer, 140, this.panelY + 95, "Back");
      dialogFont.drawString(drawer, 25, this.panelY + 45, "Locked! To unlock, complete");
      dialogFont.drawString(drawer, 15, this.panelY + 60, "all 4 games in the previous level.");
    }
    if (nextUnlocked)
    {
      drawBox(drawer, 0, this.panelY + 30, 176, this.panelHeight - 100);
      drawer.drawImagePreservingClip(14, 176 - AnimationData.imageWidths[14], this.panelY + 10 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1, 1);
      dialogFont.drawString(drawer, 140, this.panelY + 95, "Back");
      dialogFont.drawString(drawer, 25, this.panelY + 45, "The next levels are unlocked!");
    }
  }
  
  /**
   * Shared by both settings states: the list, then the erase-confirmation dialog or, after
   * erasing, the cleared notice.
   */
  private void paintSettings(SpriteDrawer drawer)
  {
    drawBox(drawer, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    AnimationData.drawGroup(drawer, 12, 0, 0);
    for (int i = 0; i < menuItems.length; i++) {
      menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + i * (menuFont.getHeight() + 6), menuItems[i]);
    }
    drawSoftKeys(drawer, "Select", "Confirm", dialogFont, true);
    drawer.drawImage(44, 14, 10);
    AnimationData.drawAnimation(drawer, 49, cursorBaseX - AnimationData.frameWidth[49], this.panelY + 45 - 3 + 18 * selectedIndex + cursorOffset, 0);
    // The confirmation dialog takes precedence over the cleared notice; handleSettingsInput never
    // sets both at once.
    if (this.confirmOpen)
    {
      drawBox(drawer, this.panelX - 5, this.panelY + 30, this.panelWidth + 10, this.panelHeight - 80);
      drawer.drawImage(14, this.panelX + 1 - 5, this.panelY + 30 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1);
      drawer.drawImagePreservingClip(14, this.panelX + 1 + 5 + this.panelWidth - AnimationData.imageWidths[14] - 2, this.panelY + 30 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1, 1);
      dialogFont.drawString(drawer, this.panelX + 5, this.panelY + 50, "This will erase all of the records.");
      dialogFont.drawString(drawer, this.panelX + 45, this.panelY + 65, "Are you sure?");
      dialogFont.drawString(drawer, this.panelX + 13, this.panelY + 115, "Yes");
      dialogFont.drawString(drawer, this.panelX + 130, this.panelY + 115, "");
    }
    else if (this.recordsCleared)
    {
      drawBox(drawer, this.panelX, this.panelY + 30, this.panelWidth, this.panelHeight - 80);
      drawer.drawImagePreservingClip(14, this.panelX + 1 + this.panelWidth - AnimationData.imageWidths[14] - 2, this.panelY + 30 + (this.panelHeight - 80) - AnimationData.imageHeights[14] - 1, 1);
      dialogFont.drawString(drawer, this.panelX + 30, this.panelY + 65, "The record is cleared.");
      dialogFont.drawString(drawer, this.panelX + 122, this.panelY + 115, "Back");
    }
  }
  
  /**
   * Shows either the pause list or the objective text from GameBoard, chosen by objectiveOpen.
   */
  private void paintPauseMenu(SpriteDrawer drawer)
  {
    drawBox(drawer, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    AnimationData.drawGroup(drawer, 12, 0, 0);
    if (!this.objectiveOpen)
    {
      for (int i = 0; i < menuItems.length; i++) {
        menuFont.drawString(drawer, this.panelX + 30, this.panelY + 45 + i * (menuFont.getHeight() + 6), menuItems[i]);
      }
      AnimationData.drawAnimation(drawer, 49, cursorBaseX - AnimationData.frameWidth[49], this.panelY + 45 - 3 + 18 * selectedIndex + cursorOffset, 0);
      drawSoftKeys(drawer, "Select", "Resume", dialogFont, true);
    }
    else
    {
      GameBoard.drawRequirementText(drawer, 35, 65);
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
    }
    drawer.drawImage(52, 14, 10);
  }
  
  /**
   * Draws the stats page from selectedIndex; pages start every 11 lines, at 0, 11, 22, 33, 44 and
   * 55.
   */
  private void paintStats(SpriteDrawer drawer, int top, int width, int height)
  {
    drawBox(drawer, this.panelX, this.panelY, this.panelWidth, this.panelHeight);
    AnimationData.drawGroup(drawer, 12, 0, 0);
    drawPageItems(drawer, this.panelX, this.panelY + 2, this.panelHeight);
    // A header image is chosen by the first visible line: 0, exactly 11, 12 to 44, or 55 and
    // beyond.
    if (selectedIndex < 1) {
      drawer.drawImage(63, this.panelX + 10, top + 4);
    }
    if (selectedIndex == 11) {
      drawer.drawImage(64, this.panelX + 10, top + 4);
    }
    if ((selectedIndex > 11) && (selectedIndex <= 44)) {
      drawer.drawImage(65, this.panelX + 10, top + 4);
    }
    if (selectedIndex >= 55) {
      drawer.drawImage(66, this.panelX + 10, top + 4);
    }
    menuFont.drawString(drawer, this.panelX + width - 65, this.panelY + height - 20, new StringBuffer().append("Page ").append(selectedIndex / 10 + 1).append("").toString());
    // After a multiplayer game both sides can exit, and only the host can restart through Again.
    if (GameBoard.mode == 2)
    {
      if (GameBoard.isHost) {
        drawSoftKeys(drawer, "Again", "Exit", dialogFont, true);
      } else {
        drawSoftKeys(drawer, null, "Exit", dialogFont, true);
      }
    }
    else {
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
    }
    drawer.drawImage(42, 14, 10);
  }
  
  /**
   * Paged instructions use the same page numbering as stats.
   */
  private void paintInstructions(SpriteDrawer drawer, int width, int height)
  {
    AnimationData.drawGroup(drawer, 12, 0, 0);
    drawPageItems(drawer, this.panelX, this.panelY, this.panelHeight);
    menuFont.drawString(drawer, this.panelX + width - 120, this.panelY + height - 5, new StringBuffer().append("Page ").append(selectedIndex / 10 + 1).append("").toString());
    drawSoftKeys(drawer, null, "Back", dialogFont, true);
    drawer.drawImage(46, 14, 10);
  }
  
  private void paintAbout(SpriteDrawer drawer)
  {
    AnimationData.drawGroup(drawer, 12, 0, 0);
    drawPageItems(drawer, this.panelX + 5, this.panelY + 20, this.panelHeight);
    drawSoftKeys(drawer, null, "Back", dialogFont, true);
    drawer.drawImage(48, 14, 10);
  }
  
  private void paintCredits(SpriteDrawer drawer)
  {
    drawer.setRgbColor(0, 0, 0);
    drawer.fillRect(0, 0, 176, 208);
    drawer.drawImage(258, 0, 10);
    drawer.drawImage(67, 54, 121);
    String credits = "Publisher & Developer: Brightplay\n\nGame Design:\n Alex Carter\n Sam Porter\n\nGame Development:\n Sam Porter\n Chris Dale\n\nGraphic Design:\n Jordan Reyes\n Morgan Hale\n\nMusic:\n Robin Ash\n\nScript:\n Casey Moore\n\nThank You for Playing.\nBrightplay ( c ) 2007.";
    // The text is wrapped again on every frame.
    String[] lines = menuFont.wrap(credits.toCharArray(), this.panelWidth - 15);
    for (int i = 0; i < lines.length; i++) {
      if ((this.creditsOffset + i * (menuFont.getHeight() + 2) > 76) && (this.creditsOffset + i * (menuFont.getHeight() + 2) < 130)) {
        menuFont.drawString(drawer, 18, this.creditsOffset + i * (menuFont.getHeight() + 2) + 60, lines[i]);
      }
    }
    // Back appears once the roll has stopped.
    if (this.creditsOffset <= -200) {
      drawSoftKeys(drawer, null, "Back", dialogFont, true);
    }
  }
  
  /**
   * Draws at most visibleRows lines starting at selectedIndex, each height + 2 apart, skipping any
   * row whose y reaches bottom; an empty list draws nothing.
   */
  private static void drawPageItems(SpriteDrawer drawer, int x, int y, int bottom)
  {
    for (int i = selectedIndex; (i < selectedIndex + visibleRows) && (i < menuItems.length); i++)
    {
      int rowY = y + 4 + (i - selectedIndex) * (menuFont.getHeight() + 2);
      if (rowY < bottom) {
        menuFont.drawString(drawer, x + 4, y + 4 + (i - selectedIndex) * (menuFont.getHeight() + 2), menuItems[i]);
      }
    }
  }
  
  /**
   * Filled box with a one-pixel border; the border is one pixel smaller in each direction so it
   * stays inside the fill.
   */
  private static void drawBox(SpriteDrawer drawer, int x, int y, int width, int height)
  {
    drawer.setColor(0);
    drawer.fillRect(x, y, width, height);
    drawer.setColor(13412915);
    drawer.drawRect(x, y, width - 1, height - 1);
  }
  
  /**
   * Name entry over the finished board: the background group and indent follow the board layout,
   * then five letters, underscores and a caret under the current slot.
   */
  private void paintNameInput(SpriteDrawer drawer)
  {
    int indent = 20;
    switch (GameBoard.boardLayout)
    {
    case 0: 
      AnimationData.drawGroup(drawer, 11, 0, 13);
      break;
    case 1: 
      AnimationData.drawGroup(drawer, 17, 0, 13);
      indent = 50;
      break;
    case 2: 
      AnimationData.drawGroup(drawer, 16, 0, 13);
      indent = 50;
      break;
    case 3: 
      AnimationData.drawGroup(drawer, 18, -10, 13);
      indent = 50;
      GameBoard.drawSidePanel(drawer);
      break;
    default: 
      break;
    }
    GameBoard.drawScoreHud(drawer);
    menuFont.drawString(drawer, this.panelX + indent, this.panelY + 4 + 0 * (menuFont.getHeight() + 1), "Input Your Name");
    menuFont.drawString(drawer, this.panelX + indent + 10, this.panelY + 24 + 0 * (menuFont.getHeight() + 1), menuItems[0]);
    // Each letter slot is 10 px wide; the caret uses the same x formula with selectedIndex, so it
    // stays under the chosen slot.
    int lettersX = this.panelX + 20 + (this.panelWidth >> 1) - 20;
    for (int i = 0; i < 5; i++)
    {
      // The letter shown is the character at the slot's index in the 27-character alphabet string.
      menuFont.drawAligned(drawer, lettersX + i * 10 + indent - 40, this.panelY + 24 + 2 * (menuFont.getHeight() + 1), new StringBuffer().append("").append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i])).toString(), (byte)1);
      menuFont.drawAligned(drawer, lettersX + i * 10 + indent - 40, this.panelY + 24 + 2 * (menuFont.getHeight() + 1) + 3, "_", (byte)1);
    }
    menuFont.drawAligned(drawer, lettersX + selectedIndex * 10 + indent - 40, this.panelY + 24 + 2 * (menuFont.getHeight() + 1) + 13, "^", (byte)1);
    drawSoftKeys(drawer, "Confirm", null, dialogFont, true);
  }
  
  /**
   * Draws soft-key labels at the screen's bottom edge: with tabs, the tab images are drawn and the
   * label is centred near x 27 on the left or x 149 on the right. A null label draws neither tab
   * nor text.
   */
  public static void drawSoftKeys(SpriteDrawer drawer, String leftLabel, String rightLabel, TextDrawer font, boolean withTabs)
  {
    int leftX = 2;
    if (leftLabel != null)
    {
      if (withTabs)
      {
        drawer.drawImage(14, 0, 208 - AnimationData.imageHeights[14]);
        leftX = 27 - font.stringWidth(leftLabel) / 2;
      }
      // Compared with ==: Java interns string literals, so a caller passing the literal "Menu",
      // "Again", "Paused" or "Exit" gets an image instead of text, while an equal string built at
      // run time would be drawn as text.
      if (leftLabel == "Menu") {
        drawer.drawImage(19, leftX - 1, 208 - font.getHeight() + 1);
      } else if (leftLabel == "Again") {
        drawer.drawImage(21, leftX - 2, 208 - font.getHeight());
      } else {
        font.drawAligned(drawer, leftX, 208 - font.getHeight(), leftLabel, (byte)0);
      }
    }
    int rightX = 174;
    if (rightLabel != null)
    {
      if (withTabs)
      {
        drawer.drawImage(15, 122, 208 - AnimationData.imageHeights[14]);
        rightX = 149 + font.stringWidth(rightLabel) / 2 + 3;
      }
      if (rightLabel == "Paused") {
        drawer.drawImage(20, rightX - 35, 208 - font.getHeight() - 1);
      } else if (rightLabel == "Exit") {
        drawer.drawImage(22, rightX - 18, 208 - font.getHeight());
      } else {
        font.drawAligned(drawer, rightX, 208 - font.getHeight(), rightLabel, (byte)2);
      }
    }
  }
  
  /**
   * -9999 marks no key held, which stops the repeat in tick.
   */
  public final void keyReleased()
  {
    GameBoard.heldKeyCode = -9999;
  }
  
  /**
   * Turns a key code into GameBoard flags, each direction clearing the others so one flag stands
   * at a time; the flags stay set until a tick handler consumes them.
   */
  public final void keyPressed(int keyCode)
  {
    // A repeated press of the held key during name entry gets the short delay so letters cycle
    // quickly; other presses wait three ticks before repeating.
    if ((GameBoard.heldKeyCode == keyCode) && (GameBoard.heldKeyCode != -9999) && (navigator.getState() == 16)) {
      GameBoard.repeatDelay = 1;
    } else {
      GameBoard.repeatDelay = 3;
    }
    GameBoard.heldKeyCode = keyCode;
    switch (keyCode)
    {
    // This code raises the right soft flag without clearing the others.
    case -7: 
      GameBoard.keyRightSoft = true;
      break;
    // The left soft key clears every move and fire flag before raising its own.
    case -6: 
      GameBoard.keyFire = false;
      GameBoard.keyRightSoft = false;
      GameBoard.keyLeft = false;
      GameBoard.keyRight = false;
      GameBoard.keyUp = false;
      GameBoard.keyDown = false;
      GameBoard.keyLeftSoft = true;
      break;
    case -5: 
    case Canvas.KEY_NUM5: 
      // Fire is ignored while an up or down move is still pending, so a press during the scroll
      // animation does not cancel it.
      if ((!GameBoard.keyUp) && (!GameBoard.keyDown))
      {
        GameBoard.keyLeftSoft = false;
        GameBoard.keyRightSoft = false;
        GameBoard.keyLeft = false;
        GameBoard.keyRight = false;
        GameBoard.keyUp = false;
        GameBoard.keyDown = false;
        GameBoard.keyFire = true;
      }
      break;
    case -4: 
    case Canvas.KEY_NUM6: 
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      GameBoard.keyRightSoft = false;
      GameBoard.keyLeft = false;
      GameBoard.keyUp = false;
      GameBoard.keyDown = false;
      GameBoard.keyRight = true;
      break;
    case -3: 
    case Canvas.KEY_NUM4: 
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      GameBoard.keyRightSoft = false;
      GameBoard.keyRight = false;
      GameBoard.keyUp = false;
      GameBoard.keyDown = false;
      GameBoard.keyLeft = true;
      break;
    case -2: 
    case Canvas.KEY_NUM8: 
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      GameBoard.keyRightSoft = false;
      GameBoard.keyLeft = false;
      GameBoard.keyRight = false;
      GameBoard.keyUp = false;
      // Pressing down again while the last down is still pending also raises the fast flag, which
      // handleListScroll uses for the larger step.
      if (!GameBoard.keyDown)
      {
        GameBoard.keyUp = false;
        GameBoard.keyDown = true;
      }
      else
      {
        GameBoard.keyUp = false;
        GameBoard.keyDown = true;
        GameBoard.keyDownFast = true;
      }
      break;
    case -1: 
    case Canvas.KEY_NUM2: 
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      GameBoard.keyRightSoft = false;
      GameBoard.keyLeft = false;
      GameBoard.keyRight = false;
      GameBoard.keyDown = false;
      if (!GameBoard.keyUp)
      {
        GameBoard.keyDown = false;
        GameBoard.keyUp = true;
      }
      else
      {
        GameBoard.keyDown = false;
        GameBoard.keyUp = true;
        GameBoard.keyUpFast = true;
      }
      break;
    default: 
      break;
    }
    // On the press-any-key screen any key at all, mapped or not, moves on to the title menu.
    if (navigator.getState() == 3) {
      handleAnyKey();
    }
  }
  
  /**
   * Either answer enables or disables all sound and both flags, then moves to loading.
   */
  private static void handleSoundKeys()
  {
    if (GameBoard.keyLeftSoft)
    {
      SoundEffects.setSoundEnabled(true);
      sfxOn = true;
      musicOn = true;
      navigator.setState((byte)1);
    }
    if (GameBoard.keyRightSoft)
    {
      SoundEffects.setSoundEnabled(false);
      sfxOn = false;
      musicOn = false;
      navigator.setState((byte)1);
    }
  }
  
  /**
   * On the press-any-key screen it opens the title menu. Otherwise GameBoard stage 17 ends the
   * round (also telling the peer with a type 2 message in multiplayer) and stage 18 marks the
   * intro dismissed.
   */
  public static void handleAnyKey()
  {
    if (navigator.getState() == 3)
    {
      navigator.setState((byte)4);
      return;
    }
    if (GameBoard.stage == 17)
    {
      finishRound();
      GameBoard.clearKeyFlags();
      if (GameBoard.mode == 2) {
        NetworkClient.getInstance().send((byte)4, new byte[] { 2 });
      }
    }
    else if (GameBoard.stage == 18)
    {
      GameBoard.introDismissed = true;
    }
  }
  
  /**
   * Every mode moves to stage 18; quick play and multiplayer also set stateTicks to 10, challenge
   * leaves it unchanged.
   */
  private static void finishRound()
  {
    switch (GameBoard.mode)
    {
    case 0: 
      GameBoard.stage = 18;
      break;
    case 1: 
      GameBoard.stateTicks = 10;
      GameBoard.stage = 18;
      break;
    case 2: 
      GameBoard.stateTicks = 10;
      GameBoard.stage = 18;
      break;
    default: 
      break;
    }
  }
  
  /**
   * Lobby input: in mode 0 it starts hosting or joining, in mode 1 the host starts the chosen
   * puzzle, and the right soft key steps back per mode.
   */
  private void handleMultiplayerInput()
  {
    if ((GameBoard.keyFire) || (GameBoard.keyLeftSoft))
    {
      GameBoard.keyLeftSoft = false;
      GameBoard.keyFire = false;
      GameBoard.reset();
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      switch (menuMode)
      {
      case 0: 
        // Row 0 hosts and row 1 joins; host and join return whether the link could start, and a
        // failure shows the turn-on-Bluetooth notice.
        if (selectedIndex == 0)
        {
          if (NetworkClient.getInstance().host(1, "", this))
          {
            GameBoard.isHost = true;
            GameBoard.keyLeftSoft = false;
            GameBoard.keyFire = false;
            setLinkMenu((byte)3);
          }
          else
          {
            setLinkMenu((byte)7);
          }
        }
        else if (NetworkClient.getInstance().join("", this))
        {
          GameBoard.isHost = false;
          GameBoard.keyLeftSoft = false;
          GameBoard.keyFire = false;
          setLinkMenu((byte)4);
        }
        else
        {
          setLinkMenu((byte)7);
        }
        break;
      // The host sends a type 2 message; the guest, still in the lobby, starts the puzzle matching
      // its mirrored selectedIndex.
      case 1: 
        switch (selectedIndex)
        {
        case 0: 
          GameBoard.puzzle = 0;
          break;
        case 1: 
          GameBoard.puzzle = 1;
          break;
        case 2: 
          GameBoard.puzzle = 2;
          break;
        default: 
          break;
        }
        // Sent before switching to the game state so the guest starts with the host.
        NetworkClient.getInstance().send((byte)4, new byte[] { 2 });
        GameBoard.mode = 2;
        GameBoard.stage = 0;
        navigator.setState((byte)15);
        break;
      default: 
        break;
      }
    }
    // Back from the host/join choice or the no-support notice leaves for the title; every other
    // mode returns to the host/join choice.
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      switch (menuMode)
      {
      case 0: 
        navigator.setState((byte)4);
        break;
      case 1: 
        setLinkMenu((byte)0);
        break;
      case 2: 
        setLinkMenu((byte)0);
        setLinkMenu((byte)0);
        break;
      case 3: 
      case 4: 
        setLinkMenu((byte)0);
        break;
      case 5: 
        navigator.setState((byte)4);
        break;
      case 6: 
        setLinkMenu((byte)0);
        break;
      case 7: 
        setLinkMenu((byte)0);
        break;
      default: 
        break;
      }
    }
    // The guest's list in mode 2 cannot be scrolled locally; it only follows the host.
    if ((!GameBoard.isHost) && (menuMode == 2)) {
      return;
    }
    handleListScroll();
  }
  
  /**
   * Starts the level under the cursor if allowed, otherwise opens the locked dialog; the right
   * soft key closes a dialog or returns to the title.
   */
  private void handleStageSelect()
  {
    // A pick is accepted only with no dialog open.
    if (((GameBoard.keyLeftSoft) || (GameBoard.keyFire)) && (!stageLocked) && (!nextUnlocked))
    {
      GameBoard.keyLeftSoft = false;
      GameBoard.keyFire = false;
      GameBoard.mode = 0;
      GameBoard.stage = 0;
      GameBoard.reset();
      // Level is the column plus 1 on the left page and plus 5 on the right: cursor 22 gives 22 %
      // 4 = 2, so level 7.
      if (cursorIndex < 16) {
        GameBoard.level = ((byte)(cursorIndex % 4 + 1));
      } else {
        GameBoard.level = ((byte)(cursorIndex % 4 + 5));
      }
      // A level is playable up to one above the lowest best level: bests 3, 2, 4 and 2 give
      // minimum 2, so levels 1 to 3.
      if (GameBoard.level <= this.bestLevels[4] + 1)
      {
        if (sfxOn) {
          SoundEffects.playSound(4, false);
        }
        GameBoard.stageGridIndex = cursorIndex;
        int puzzle;
        // The puzzle is the row: 22 / 4 = 5, and 5 % 4 = 1 gives puzzle 1, the same row on the
        // right page.
        if ((puzzle = cursorIndex / 4) >= 4) {
          puzzle %= 4;
        }
        GameBoard.puzzle = ((byte)puzzle);
        GameBoard.stage = 0;
        navigator.setState((byte)15);
      }
      else
      {
        stageLocked = true;
        if (sfxOn) {
          SoundEffects.playSound(5, false);
        }
      }
    }
    // Back first closes whichever dialog is open; only with none open does it leave the grid.
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      GameBoard.clearKeyFlags();
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      if (stageLocked) {
        stageLocked = false;
      } else if (nextUnlocked) {
        nextUnlocked = false;
      } else {
        navigator.setState((byte)4);
      }
    }
    if ((!stageLocked) && (!nextUnlocked)) {
      handleGridMove();
    }
  }
  
  /**
   * Quick play always starts level 1 of the selected puzzle in mode 1.
   */
  private static void handleQuickPlayInput()
  {
    if ((GameBoard.keyLeftSoft) || (GameBoard.keyFire))
    {
      GameBoard.keyLeftSoft = false;
      GameBoard.keyFire = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      GameBoard.mode = 1;
      GameBoard.stage = 0;
      GameBoard.reset();
      GameBoard.level = 1;
      switch (selectedIndex)
      {
      case 0: 
        GameBoard.puzzle = 0;
        break;
      case 1: 
        GameBoard.puzzle = 1;
        break;
      case 2: 
        GameBoard.puzzle = 2;
        break;
      default: 
        break;
      }
      GameBoard.stage = 0;
      navigator.setState((byte)15);
    }
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      navigator.setState((byte)4);
    }
    handleListScroll();
  }
  
  /**
   * Pages through stats or instructions in steps of 11 lines: stats stop at a first line of 55
   * (six pages) and instructions at 88 (nine pages). Fire also turns the page forward.
   */
  private static void handlePageInput()
  {
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      // Leaving the stats of a multiplayer game tells the peer, closes the link and resets the
      // lobby before the title opens.
      if (GameBoard.mode == 2)
      {
        sendDisconnect();
        NetworkClient.getInstance().close();
        setLinkMenu((byte)0);
        GameBoard.mode = 0;
      }
      navigator.setState((byte)4);
    }
    // Again restarts only for the host; sendRestart moves both sides back to the puzzle choice.
    if (GameBoard.keyLeftSoft)
    {
      GameBoard.keyLeftSoft = false;
      if ((GameBoard.mode == 2) && (GameBoard.isHost)) {
        sendRestart();
      }
    }
    // Back a page only when a full page precedes, so the first line never drops below 0.
    if (((GameBoard.keyLeft) || (GameBoard.keyUp)) && (selectedIndex >= 11))
    {
      selectedIndex = ((byte)(selectedIndex - 11));
      GameBoard.keyLeft = false;
      GameBoard.keyUp = false;
    }
    if (((GameBoard.keyRight) || (GameBoard.keyDown) || (GameBoard.keyFire)) && (((selectedIndex < 55) && (navigator.getState() == 11)) || ((selectedIndex < 88) && (navigator.getState() == 13))))
    {
      selectedIndex = ((byte)(selectedIndex + 11));
      GameBoard.keyRight = false;
      GameBoard.keyDown = false;
      GameBoard.keyFire = false;
    }
  }
  
  /**
   * Title-menu input. With a saved game, Challenge, Play it Now and Multiplayer first open the
   * warning; choosing again with the left soft key confirms. The right soft key closes the warning
   * or quits.
   */
  private void handleMenuSelect()
  {
    if ((GameBoard.keyLeftSoft) || (GameBoard.keyFire))
    {
      // Fire is swallowed while the warning is open, so only the left soft key confirms.
      if ((this.confirmOpen) && (GameBoard.keyFire))
      {
        GameBoard.keyFire = false;
        return;
      }
      GameBoard.keyLeftSoft = false;
      GameBoard.keyFire = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      // Items are matched by label rather than index because the Resume entry shifts the indices.
      String item = menuItems[selectedIndex];
      // With Resume present the saved index is lowered by one, so it points at the same label in
      // the seven-entry list enterScreen rebuilds.
      GameBoard.mainMenuIndex = selectedIndex;
      if ((itemCount > 7) && (GameBoard.mainMenuIndex > 0)) {
        GameBoard.mainMenuIndex = ((byte)(GameBoard.mainMenuIndex - 1));
      }
      if (item.equals("Resume Game"))
      {
        navigator.setResumeState((byte)2);
        SoundEffects.stopAll();
        navigator.setState((byte)15);
      }
      else if (item.equals("Challenge"))
      {
        // The inner test repeats the outer one; the second press, with the warning open, takes the
        // else branch and starts the mode.
        if ((!this.confirmOpen) && (itemCount > 7))
        {
          if (itemCount > 7) {
            this.confirmOpen = true;
          }
        }
        else
        {
          navigator.setResumeState((byte)0);
          SoundEffects.stopAll();
          navigator.setState((byte)5);
        }
      }
      else if (item.equals("Play it Now"))
      {
        if ((!this.confirmOpen) && (itemCount > 7))
        {
          if (itemCount > 7) {
            this.confirmOpen = true;
          }
        }
        else
        {
          navigator.setResumeState((byte)0);
          SoundEffects.stopAll();
          navigator.setState((byte)6);
        }
      }
      else if (item.equals("Multiplayer"))
      {
        if ((!this.confirmOpen) && (itemCount > 7))
        {
          if (itemCount > 7) {
            this.confirmOpen = true;
          }
        }
        else
        {
          navigator.setResumeState((byte)0);
          SoundEffects.stopAll();
          navigator.setState((byte)7);
        }
      }
      else if (item.equals("Resume"))
      {
        SoundEffects.stopAll();
        navigator.setState((byte)15);
      }
      else if (item.equals("Stats"))
      {
        GameBoard.statsFirstRow = 0;
        navigator.setState((byte)11);
      }
      else if (item.equals("Settings"))
      {
        navigator.setState((byte)8);
      }
      else if (item.equals("Instructions"))
      {
        navigator.setState((byte)13);
      }
      else if (item.equals("About"))
      {
        navigator.setState((byte)14);
      }
      else if (item.equals("Exit"))
      {
        navigator.exitApp();
      }
    }
    // Key flags are cleared so no other input acts on the same tick.
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      GameBoard.clearKeyFlags();
      if (this.confirmOpen)
      {
        this.confirmOpen = false;
      }
      else
      {
        SoundEffects.stopAll();
        navigator.exitApp();
      }
    }
    if (!this.confirmOpen) {
      handleListScroll();
    }
  }
  
  /**
   * Settings input: Select flips labels only; the right soft key (Confirm) applies them. Clearing
   * records needs the confirmation dialog, and the cleared notice then blocks Select until
   * dismissed.
   */
  private void handleSettingsInput()
  {
    if ((GameBoard.keyLeftSoft) || (GameBoard.keyFire))
    {
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      // With the cleared notice up, Select does nothing.
      if (!this.recordsCleared) {
        if (this.confirmOpen)
        {
          this.records.clearRecords();
          this.confirmOpen = false;
          this.recordsCleared = true;
        }
        else if (selectedIndex == 0)
        {
          if (menuItems[0].endsWith(" Off")) {
            menuItems[0] = "Music On";
          } else {
            menuItems[0] = "Music Off";
          }
        }
        else if (selectedIndex == 1)
        {
          if (menuItems[1].endsWith(" Off")) {
            menuItems[1] = "Sound Effect On";
          } else {
            menuItems[1] = "Sound Effect Off";
          }
        }
        else if (selectedIndex == 2)
        {
          // Enabling vibration vibrates around the switch so the player feels it; disabling only
          // changes the label.
          if (menuItems[2].endsWith(" Off"))
          {
            SoundEffects.vibrate();
            menuItems[2] = "Vibration On";
            SoundEffects.setVibrationEnabled(true);
            SoundEffects.vibrate();
          }
          else
          {
            menuItems[2] = "Vibration Off";
          }
        }
        else if (selectedIndex == 3)
        {
          this.confirmOpen = true;
        }
      }
    }
    // Back closes the cleared notice or the dialog first; otherwise the labels are applied and the
    // screen returns to the title (state 8) or to the pause menu (state 9).
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      GameBoard.clearKeyFlags();
      if (this.recordsCleared)
      {
        this.recordsCleared = false;
      }
      else if (this.confirmOpen)
      {
        this.confirmOpen = false;
      }
      else
      {
        musicOn = false;
        sfxOn = false;
        if (menuItems[0].endsWith(""))
        {
          SoundEffects.setSoundEnabled(true);
          musicOn = true;
        }
        if (menuItems[1].endsWith(""))
        {
          SoundEffects.setSoundEnabled(true);
          sfxOn = true;
        }
        // When both music and effects are labelled off, sound is disabled entirely and both flags
        // are cleared.
        if ((menuItems[0].endsWith(" Off")) && (menuItems[1].endsWith(" Off")))
        {
          SoundEffects.setSoundEnabled(false);
          musicOn = false;
          sfxOn = false;
        }
        boolean vibrationOn;
        if ((!(vibrationOn = SoundEffects.isVibrationEnabled())) && (menuItems[2].endsWith(""))) {
          SoundEffects.setVibrationEnabled(true);
        } else if ((vibrationOn) && (menuItems[2].endsWith(" Off"))) {
          SoundEffects.setVibrationEnabled(false);
        }
        switch (navigator.getState())
        {
        case 8: 
          navigator.setState((byte)4);
          break;
        case 9: 
          navigator.setState((byte)10);
          break;
        default: 
          break;
        }
      }
    }
    if ((!this.confirmOpen) && (!this.recordsCleared)) {
      handleListScroll();
    }
  }
  
  /**
   * Pause input: the right soft key resumes the game or, with the objective shown, only closes it.
   */
  private void handlePauseInput()
  {
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      GameBoard.clearKeyFlags();
      if (!this.objectiveOpen)
      {
        if (sfxOn) {
          SoundEffects.playSound(4, false);
        }
        navigator.setResumeState((byte)2);
        SoundEffects.stopAll();
        navigator.setState((byte)15);
      }
      else
      {
        GameBoard.clearKeyFlags();
        this.objectiveOpen = false;
      }
    }
    if ((GameBoard.keyLeftSoft) || (GameBoard.keyFire))
    {
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      GameBoard.clearKeyFlags();
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      String item;
      // With the objective open, only Objective still matches, so Select just keeps it shown.
      if (((item = menuItems[selectedIndex]).equals("Resume Game")) && (!this.objectiveOpen))
      {
        navigator.setResumeState((byte)2);
        SoundEffects.stopAll();
        navigator.setState((byte)15);
      }
      else if (item.equals("Objective"))
      {
        this.objectiveOpen = true;
      }
      else if ((item.equals("Settings")) && (!this.objectiveOpen))
      {
        navigator.setState((byte)9);
      }
      else if ((item.equals("Back to Title")) && (!this.objectiveOpen))
      {
        // Resume state 1 makes the title menu offer Resume Game.
        navigator.setResumeState((byte)1);
        navigator.setState((byte)4);
      }
    }
    if (!this.objectiveOpen) {
      handleListScroll();
    }
  }
  
  /**
   * Settings input without the confirmation dialog; the toggles and the commit on Back match
   * handleSettingsInput.
   */
  private void handleSoundSettingsInput()
  {
    if ((GameBoard.keyLeftSoft) || (GameBoard.keyFire))
    {
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      if (selectedIndex == 0) {
        if (menuItems[0].endsWith(" Off")) {
          menuItems[0] = "Music On";
        } else {
          menuItems[0] = "Music Off";
        }
      }
      if (selectedIndex == 1) {
        if (menuItems[1].endsWith(" Off")) {
          menuItems[1] = "Sound Effect On";
        } else {
          menuItems[1] = "Sound Effect Off";
        }
      }
      if (selectedIndex == 2)
      {
        if (menuItems[2].endsWith(" Off"))
        {
          SoundEffects.vibrate();
          menuItems[2] = "Vibration On";
          SoundEffects.setVibrationEnabled(true);
          SoundEffects.vibrate();
        }
        else
        {
          menuItems[2] = "Vibration Off";
        }
      }
      else if (selectedIndex == 3)
      {
        this.records.clearRecords();
      }
    }
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      musicOn = false;
      sfxOn = false;
      if (menuItems[0].endsWith(""))
      {
        SoundEffects.setSoundEnabled(true);
        musicOn = true;
      }
      if (menuItems[1].endsWith(""))
      {
        SoundEffects.setSoundEnabled(true);
        sfxOn = true;
      }
      if ((menuItems[0].endsWith(" Off")) && (menuItems[1].endsWith(" Off")))
      {
        SoundEffects.setSoundEnabled(false);
        musicOn = false;
        sfxOn = false;
      }
      boolean vibrationOn;
      if ((!(vibrationOn = SoundEffects.isVibrationEnabled())) && (menuItems[2].endsWith(""))) {
        SoundEffects.setVibrationEnabled(true);
      } else if ((vibrationOn) && (menuItems[2].endsWith(" Off"))) {
        SoundEffects.setVibrationEnabled(false);
      }
      switch (navigator.getState())
      {
      case 8: 
        navigator.setState((byte)4);
        break;
      case 9: 
        navigator.setState((byte)10);
        break;
      default: 
        break;
      }
    }
    handleListScroll();
  }
  
  /**
   * Name entry: left and right pick one of five slots, up and down cycle that slot's letter with
   * wrap, Select saves the score under the name and shows stats.
   */
  private void handleNameInput()
  {
    if (GameBoard.keyLeft)
    {
      if (selectedIndex > 0) {
        selectedIndex = ((byte)(selectedIndex - 1));
      }
      GameBoard.keyLeft = false;
    }
    if (GameBoard.keyRight)
    {
      if (selectedIndex < this.nameLetters.length - 1) {
        selectedIndex = ((byte)(selectedIndex + 1));
      }
      GameBoard.keyRight = false;
    }
    if (GameBoard.keyUp)
    {
      // Adding the length before subtracting keeps the value non-negative: up from A (0) gives (0
      // + 27 - 1) % 27 = 26, the space.
      this.nameLetters[selectedIndex] = ((this.nameLetters[selectedIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
      GameBoard.keyUp = false;
    }
    if (GameBoard.keyDown)
    {
      // Down from the space (26) gives (26 + 27 + 1) % 27 = 0, back to A.
      this.nameLetters[selectedIndex] = ((this.nameLetters[selectedIndex] + "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() + 1) % "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length());
      GameBoard.keyDown = false;
    }
    if ((GameBoard.keyFire) || (GameBoard.keyLeftSoft))
    {
      // The name is always five characters, with trailing spaces kept.
      String name = "";
      for (int i = 0; i < 5; i++) {
        name = new StringBuffer().append(name).append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(this.nameLetters[i])).toString();
      }
      // The score is submitted for every puzzle, but a named high score is added only for puzzles
      // 0 to 2.
      this.records.submitScore(GameBoard.score);
      switch (GameBoard.puzzle)
      {
      case 0: 
        this.records.addHighScore(name, 0);
        break;
      case 1: 
        this.records.addHighScore(name, 1);
        break;
      case 2: 
        this.records.addHighScore(name, 2);
        break;
      default: 
        break;
      }
      buildStatsText();
      GameBoard.keyFire = false;
      GameBoard.keyLeftSoft = false;
      navigator.setState((byte)11);
    }
  }
  
  /**
   * About input: scrolls one line per press, stopping when the last line reaches the bottom, at
   * menuItems.length - visibleRows.
   */
  private static void handleAboutInput()
  {
    if (GameBoard.keyRightSoft)
    {
      GameBoard.keyRightSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      navigator.setState((byte)4);
    }
    if ((GameBoard.keyUp) && (selectedIndex > 0))
    {
      selectedIndex = ((byte)(selectedIndex - 1));
      GameBoard.keyUp = false;
    }
    if ((GameBoard.keyDown) && (selectedIndex < menuItems.length - visibleRows))
    {
      selectedIndex = ((byte)(selectedIndex + 1));
      GameBoard.keyDown = false;
    }
  }
  
  /**
   * Back works only near the end of the roll; earlier, tick clears the flags every frame.
   */
  private void handleStaffRollInput()
  {
    if ((GameBoard.keyRightSoft) && (this.creditsOffset <= -180))
    {
      GameBoard.keyRightSoft = false;
      if (sfxOn) {
        SoundEffects.playSound(4, false);
      }
      navigator.setState((byte)4);
    }
  }
  
  /**
   * Returns the MIDlet-Version property only when it is non-blank, at least two characters long
   * and has a dot as its second character; otherwise an empty string.
   */
  private static String readVersion()
  {
    String version;
    if (((version = navigator.getProperty("MIDlet-Version")) != null) && (!version.trim().equals("")) && (version.length() >= 2) && (version.charAt(1) == '.')) {
      return new StringBuffer().append("").append(version).toString();
    }
    return "";
  }
  
  /**
   * Link listener: event 0 shows waiting, 1 and 5 go back to the host/join choice, 2 shows
   * disconnected, 3 opens the puzzle list (picker for the host, mirror for the guest), and 4
   * carries a message.
   */
  public final void notifyState(int state, byte[] data)
  {
    try
    {
      switch (state)
      {
      case 0: 
        setLinkMenu((byte)3);
        break;
      case 1: 
        setLinkMenu((byte)0);
        break;
      case 2: 
        setLinkMenu((byte)6);
        break;
      case 3: 
        if (!GameBoard.isHost) {
          setLinkMenu((byte)2);
        } else {
          setLinkMenu((byte)1);
        }
        break;
      case 4: 
        handleNetMessage(data);
        break;
      case 5: 
        setLinkMenu((byte)0);
        break;
      default: 
        break;
      }
    }
    catch (Exception e)
    {
      // A short or malformed message throws inside the decoder, for example an index out of range;
      // catching it keeps the listener running and only prints the exception.
      System.out.println(new StringBuffer().append("").append(e).toString());
    }
  }
  
  // the first byte of a received message selects its type
  private static void handleNetMessage(byte[] data)
  {
    switch (data[0])
    {
    // Acts only when the second byte is 0 on the host or 1 on the guest, then raises the lock and
    // combo flags.
    case 0: 
      int peerSide = 0;
      if (!GameBoard.isHost) {
        peerSide = 1;
      }
      if (data[1] == peerSide)
      {
        GameBoard.lockPending = true;
        GameBoard.comboPending = true;
      }
      break;
    // Type 1 carries a cursor row in the lobby or a key code in the game.
    case 1: 
      switch (navigator.getState())
      {
      case 7: 
        // The guest's lobby cursor follows the host's row.
        if (!GameBoard.isHost) {
          selectedIndex = data[1];
        }
        break;
      case 15: 
        switch (GameBoard.stage)
        {
        case 0: 
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
        case 11: 
        case 12: 
        case 14: 
        case 15: 
        case 16: 
          // In puzzle 2, stages 0 to 16 except 13: the peer's key code 0 to 4 becomes fire, up,
          // down, left or right, and fire also forces stage 5.
          if (GameBoard.puzzle == 2)
          {
            byte key = data[1];
            GameBoard.clearKeyFlags();
            switch (key)
            {
            case 0: 
              GameBoard.keyFire = true;
              GameBoard.stage = 5;
              break;
            case 1: 
              GameBoard.keyUp = true;
              break;
            case 2: 
              GameBoard.keyDown = true;
              break;
            case 3: 
              GameBoard.keyLeft = true;
              break;
            case 4: 
              GameBoard.keyRight = true;
              break;
            default: 
              break;
            }
          }
          break;
        default: 
          break;
        }
        break;
      default: 
        break;
      }
      break;
    // Type 2 starts the guest's game from the lobby, stops the game at stage 0, arbitrates a turn
    // claim during play, or ends the round at stage 17.
    case 2: 
      switch (navigator.getState())
      {
      // The guest starts the puzzle under its mirrored cursor, in multiplayer mode.
      case 7: 
        if (!GameBoard.isHost)
        {
          GameBoard.mode = 2;
          switch (selectedIndex)
          {
          case 0: 
            GameBoard.puzzle = 0;
            break;
          case 1: 
            GameBoard.puzzle = 1;
            break;
          case 2: 
            GameBoard.puzzle = 2;
            break;
          default: 
            break;
          }
          GameBoard.stage = 0;
          navigator.setState((byte)15);
        }
        break;
      case 15: 
        switch (GameBoard.stage)
        {
        case 0: 
          GameBoard.active = false;
          break;
        case 1: 
        case 2: 
        case 3: 
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
        case 11: 
        case 12: 
        case 14: 
        case 15: 
        case 16: 
          // Claim arbitration, with data[1] the claiming side (0 host, 1 guest): the host refuses
          // a guest claim only when the board is unlocked and its own claim is accepted; the guest
          // refuses a host claim only when locked. Claims from any other side are ignored.
          if ((GameBoard.isHost) && (data[1] == 1))
          {
            if ((!GameBoard.locked) && (GameBoard.claimAccepted))
            {
              sendTurnReply((byte)1);
              break;
            }
          }
          else
          {
            if ((GameBoard.isHost) || (data[1] != 0)) {
              break;
            }
            if (GameBoard.locked)
            {
              sendTurnReply((byte)1);
              break;
            }
          }
          // Granting replies 0, stores the peer's column and row from bytes 2 and 3, and withdraws
          // this side's own acceptance.
          sendTurnReply((byte)0);
          GameBoard.peerClaimCol = data[2];
          GameBoard.peerClaimRow = data[3];
          GameBoard.peerClaimed = true;
          GameBoard.comboPending = true;
          GameBoard.claimSettled = true;
          GameBoard.claimAccepted = false;
          break;
        // The peer's type 2 message sent at stage 17 ends this side's round too.
        case 17: 
          finishRound();
          break;
        default: 
          break;
        }
        break;
      default: 
        break;
      }
      break;
    // Pattern target for the guest in multiplayer puzzle 1.
    case 3: 
      if ((!GameBoard.isHost) && (GameBoard.mode == 2) && (GameBoard.puzzle == 1))
      {
        GameBoard.patternCell = data[1];
        GameBoard.targetReceived = true;
      }
      break;
    // Balance message: byte 1 sender side, byte 2 operation, bytes 3 and 4 a big-endian short as
    // written by sendBalance.
    case 4: 
      if (GameBoard.mode == 2)
      {
        short value = 0;
        try
        {
          // If reading fails the value stays 0.
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 3, data.length - 1));
          value = in.readShort();
        }
        catch (Exception e) {}
        // Operation 0 from the other side sets the balance; operation 1 on the host subtracts and
        // clamps at 0, so 5 minus 8 gives 0.
        if ((((!GameBoard.isHost) && (data[1] == 0)) || ((GameBoard.isHost) && (data[1] == 1))) && (data[2] == 0))
        {
          GameBoard.tugBalance = value;
        }
        else if ((GameBoard.isHost) && (data[2] == 1))
        {
          GameBoard.tugBalance -= value;
          if (GameBoard.tugBalance < 0) {
            GameBoard.tugBalance = 0;
          }
        }
      }
      break;
    // The guest copies the host's board from byte 1 onward: 108 cells for layout 1, 84 for layouts
    // 2 and 3; layout 0 only flags receipt.
    case 5: 
      if (!GameBoard.isHost) {
        switch (GameBoard.boardLayout)
        {
        case 0: 
          GameBoard.boardReceived = true;
          break;
        case 1: 
          for (short cell = 0; cell < 108; cell++)
          {
            GameBoard.boardPacket[cell] = data[cell + 1];
            if (cell == 107) {
              GameBoard.boardReceived = true;
            }
          }
          break;
        case 2: 
        case 3: 
          for (short cell = 0; cell < 84; cell++)
          {
            GameBoard.boardPacket[cell] = data[cell + 1];
            if (cell == 83) {
              GameBoard.boardReceived = true;
            }
          }
          break;
        default: 
          break;
        }
      }
      break;
    // Refill cells in groups of four bytes (index, type, orientation, count); the index byte is
    // skipped, so cell 0 reads bytes 2, 3 and 4.
    case 6: 
      if (!GameBoard.isHost) {
        for (int cell = 0; cell < GameBoard.refillCells.length; cell++)
        {
          // The received flag is set after the last cell, but not at stage 0.
          GameBoard.refillCells[cell].slotType = data[(4 * (cell + 1) - 2)];
          GameBoard.refillCells[cell].orientation = data[(4 * (cell + 1) - 1)];
          GameBoard.refillCells[cell].count = data[(4 * (cell + 1))];
          if ((cell == GameBoard.refillCells.length - 1) && (GameBoard.stage != 0)) {
            GameBoard.refillReceived = true;
          }
        }
      }
      break;
    // The peer's cursor column and row, used only in puzzle 2.
    case 7: 
      if (GameBoard.puzzle == 2)
      {
        GameBoard.cursorCol = data[1];
        GameBoard.cursorRow = data[2];
      }
      break;
    // The host marks the guest's acknowledgement.
    case 8: 
      if (GameBoard.isHost) {
        GameBoard.refillAckReceived = true;
      }
      break;
    // Only bonus cell 6 is set; the catch covers a shorter cell array or message.
    case 9: 
      if ((!GameBoard.isHost) && (GameBoard.mode == 2) && (GameBoard.puzzle == 2)) {
        try
        {
          GameBoard.bonusCells[6].slotType = data[1];
        }
        catch (Exception e) {}
      }
      break;
    // The guest copies one type byte per bonus cell from byte 1 onward, then marks the target
    // received.
    case 10: 
      try
      {
        if ((!GameBoard.isHost) && (GameBoard.mode == 2) && (GameBoard.puzzle == 2))
        {
          for (int cell = 0; cell < GameBoard.bonusCells.length; cell++) {
            GameBoard.bonusCells[cell].slotType = data[cell + 1];
          }
          GameBoard.targetReceived = true;
        }
      }
      catch (Exception e) {}
      break;
    case 11: 
      GameBoard.guestReady = true;
      break;
    // A keep-alive from the other side resets the idle count that checkTimeout compares with 120.
    case 12: 
      if (((!GameBoard.isHost) && (data[1] == 0)) || ((GameBoard.isHost) && (data[1] == 1))) {
        GameBoard.linkIdleTicks = 0;
      }
      break;
    // The peer left: flag it, reset the lobby and return to the title, where enterScreen closes
    // the link.
    case 13: 
      peerLeft = true;
      menuMode = 0;
      setLinkMenu((byte)0);
      navigator.setState((byte)4);
      break;
    // Reply to this side's own claim: byte 2 is the replying side, byte 1 is 0 when granted and
    // anything else when refused.
    case 16: 
      if (((GameBoard.isHost) && (data[2] == 1)) || ((!GameBoard.isHost) && (data[2] == 0)))
      {
        if (data[1] == 0) {
          GameBoard.claimAccepted = true;
        } else {
          GameBoard.claimAccepted = false;
        }
        GameBoard.claimSettled = true;
      }
      break;
    // Each side accepts the flag only from the other side: the host from side 1, the guest from
    // side 0.
    case 17: 
      if ((GameBoard.isHost) && (data[1] == 1)) {
        GameBoard.sequenceBlocked = true;
      }
      if ((!GameBoard.isHost) && (data[1] == 0)) {
        GameBoard.sequenceBlocked = true;
      }
      break;
    // Restart: both sides return to the lobby puzzle list, the host as picker and the guest as
    // mirror.
    case 18: 
      GameBoard.stage = 0;
      navigator.setState((byte)7);
      if (GameBoard.isHost) {
        setLinkMenu((byte)1);
      } else {
        setLinkMenu((byte)2);
      }
      break;
    // Sync only matters at stage 14, where it sets the stage timer to 60.
    case 19: 
      if (GameBoard.stage == 14) {
        GameBoard.stateTicks = 60;
      }
      break;
    default: 
      break;
    }
  }
  
  /**
   * Opens a lobby mode: resets the cursor, key flags and game state, recomputes visibleRows for a
   * 170 px area, and fills menuItems. The disconnected and turn-on notices close the link first;
   * notices are wrapped to 141 px.
   */
  private static void setLinkMenu(byte menu)
  {
    Dice.frameCount = 0;
    GameBoard.clearKeyFlags();
    Dice.frameCount = 0;
    cursorOffset = 0;
    // Overrides the visibleRows enterScreen computed from the panel height.
    visibleRows = (short)(170 / (menuFont.getHeight() + 2));
    GameBoard.reset();
    switch (menu)
    {
    case 0: 
      GameBoard.mode = 0;
      menuItems = new String[] { "Host a game", "Join a game" };
      break;
    case 1: 
      menuItems = new String[] { "Rotate Jewels", "Search for the Pattern", "Get the Sequence" };
      break;
    case 2: 
      menuItems = new String[] { "Rotate Jewels", "Search for the Pattern", "Get the Sequence" };
      break;
    case 3: 
      menuItems = new String[] { "Wait for an Opponent " };
      break;
    case 4: 
      menuItems = new String[] { "Connecting Host..." };
      break;
    case 5: 
      menuItems = menuFont.wrap("Sorry, this handset does not support Bluetooth".toCharArray(), 141);
      break;
    case 6: 
      NetworkClient.getInstance().close();
      menuItems = menuFont.wrap("Disconnected. Press any Key.".toCharArray(), 141);
      break;
    case 7: 
      NetworkClient.getInstance().close();
      menuItems = menuFont.wrap("Please turn on Bluetooth".toCharArray(), 141);
      break;
    default: 
      break;
    }
    selectedIndex = 0;
    // menuMode changes last, after menuItems is ready, and the cursor restarts at row 0.
    menuMode = menu;
  }
  
  /**
   * Keep-alive layout: type 12, sender side and a counter; the receiver checks only the side.
   */
  public static void sendKeepAlive(byte sender, byte counter)
  {
    byte[] message = { 12, sender, counter };
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  /**
   * Refill layout: type 6, then four bytes per cell (index, type, orientation, count), so 1 + 4 *
   * cells bytes in all.
   */
  public static void sendRefillCells()
  {
    byte[] message = new byte[GameBoard.refillCells.length * 4 + 1];
    message[0] = 6;
    for (int i = 0; i < GameBoard.refillCells.length; i++)
    {
      // Cell i fills bytes 4i + 1 to 4i + 4: cell 0 uses bytes 1 to 4, cell 1 bytes 5 to 8.
      message[(4 * (i + 1) - 3)] = ((byte)i);
      message[(4 * (i + 1) - 2)] = GameBoard.refillCells[i].slotType;
      message[(4 * (i + 1) - 1)] = GameBoard.refillCells[i].orientation;
      message[(4 * (i + 1))] = GameBoard.refillCells[i].count;
    }
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  public static void sendRestart()
  {
    byte[] message = { 18 };
    NetworkClient.getInstance().send((byte)4, message);
    // the host goes back to the puzzle choice as the guest does
    handleNetMessage(message);
  }
  
  /**
   * Single-byte message; the receiver uses it only at stage 14.
   */
  public static void sendSync()
  {
    byte[] message = { 19 };
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  /**
   * Single-byte leave message; the peer returns to the title on receipt.
   */
  public static void sendDisconnect()
  {
    byte[] message = { 13 };
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  /**
   * Flag message with the sender side; the receiver acts only when it comes from the other side.
   */
  public static void sendFlag(byte sender)
  {
    byte[] message = { 17, sender };
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  /**
   * Carries one type byte for the peer's bonus cell 6.
   */
  public static void sendBonusCell(byte slotType)
  {
    byte[] message = { 9, slotType };
    NetworkClient.getInstance().send((byte)4, message);
  }
  
  /**
   * Balance layout: type 4, sender side, operation, then the short in big-endian order. Example:
   * 300 = 1 * 256 + 44 gives the message 4, sender, operation, 1, 44. Any exception is swallowed
   * and nothing is sent.
   */
  public static void sendBalance(byte sender, byte operation, short value)
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(bytes)).writeShort(value);
      // writeShort always writes two bytes, so the message is five bytes long.
      byte[] valueBytes = bytes.toByteArray();
      byte[] message = new byte[valueBytes.length + 3];
      System.arraycopy(valueBytes, 0, message, 3, valueBytes.length);
      message[0] = 4;
      message[1] = sender;
      message[2] = operation;
      NetworkClient.getInstance().send((byte)4, message);
      bytes.close();
      out.flush();
    }
    catch (Exception e) {}
  }
  
  /**
   * Meant to be polled during a link game: more than 120 idle ticks without a keep-alive closes
   * the link and shows the disconnected notice in the lobby.
   */
  public static void checkTimeout()
  {
    if (GameBoard.linkIdleTicks > 120)
    {
      NetworkClient.getInstance().close();
      navigator.setState((byte)7);
      setLinkMenu((byte)6);
    }
  }
  
  /**
   * Claim reply layout: type 16, 0 to grant or 1 to refuse, and the replying side (0 host, 1
   * guest), which the receiver checks is the other side.
   */
  private static void sendTurnReply(byte refused)
  {
    byte[] message;
    if (GameBoard.isHost) {
      message = new byte[] { 16, refused, 0 };
    } else {
      message = new byte[] { 16, refused, 1 };
    }
    NetworkClient.getInstance().send((byte)4, message);
  }
}
