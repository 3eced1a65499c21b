/*
 * Drives the game's frame loop, splash, title menu, help, about, score and promo screens, and
 * routes key presses to the right handler based on screenState and subState. A background thread
 * started by startThread runs run, which about every 60 ms services pending music, advances the
 * loading or battle state, repaints synchronously through refresh, then dispatches any pending key
 * through dealKeyCode. paint reads the same screenState and subState to choose what to draw, so
 * the two switches must stay in step. Keys arrive through keyPressed, which only records lastKey
 * and sets keyPending for the loop to consume. The best score is read from and written to record 1
 * of the "baijinSMS" record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable
{

   /**
    * Set to 3 at the start of dealKeyCode and shown in the error texts drawn by paint, so a crash
    * report shows whether key handling had begun.
    */
   private int debugStep;
   /**
    * Filled by run when the loop dies with an exception, prefixed with "r"; drawn by screen state
    * 9999.
    */
   String errorText = "";
   /**
    * Rebuilt from the current Graphics on every paint and in drawBackgroundPattern, so it is only
    * valid for the Graphics last passed to paint.
    */
   private static DirectGraphics directGraphics;
   static Font font = Font.getFont(
      0,
      0,
      8);
   // 启动画面图片
   Image logoImage;
   /**
    * Used for destroyApp, getAppProperty and the wap calls that hand targets to the midlet.
    */
   XConnection midlet;
   private BattleScreen battleScreen;
   public Image bufferImage;
   public Graphics bufferGraphics;
   /**
    * Top-level screen selector shared by run, paint and dealKeyCode: 0 splash, 10 music prompt, 11
    * image screen, 20 loading, 30 game, 40 menus, 100 paused by hideNotify, 101 quit prompt, 9999
    * error text.
    */
   public int screenState;
   /**
    * Only meaningful while screenState is 40: 0 title menu, 2 new-game confirmation, 4 help, 5
    * about, 8 score menu, 9 more-games screen, 10 promo.
    */
   public int subState;
   private boolean stopped = false;
   /**
    * Set by keyPressed and cleared by keyReleased, hideNotify, cycleVolume and the handlers; the
    * run loop calls dealKeyCode once per frame while it is true, so a held key is handled again
    * every frame.
    */
   public static boolean keyPending;
   public static int lastKey;
   /**
    * Frames left before keyRepeatWaiting lets a held key through again; run decrements it once per
    * frame.
    */
   private byte keyRepeatTimer = 0;
   /**
    * Gap between accepted repeats; shrinks by one per accepted repeat down to 1 and is reset to 6
    * on key release.
    */
   private byte keyRepeatDelay = 6;
   /**
    * Holds the result of the last MusicPlayer.playTrack or stop call; the run loop only replays
    * pending tracks while it is true.
    */
   private boolean musicActive = false;
   MusicPlayer musicPlayer;
   /**
    * True when the player chose music at the prompt or volume is above 0; playTrack and the resume
    * in showNotify do nothing while false.
    */
   boolean musicOn = false;
   /**
    * Together with savedScreenState and savedSubState, records where the score menu was opened
    * from so the right soft key can go back there.
    */
   public int savedScreenId;
   public int savedScreenState;
   public int savedSubState;
   /**
    * Twelve-byte block built by initProgressData and written with accessRecord(10, progressData,
    * 2) when a new game starts.
    */
   public byte[] progressData;
   public byte currentTrack = 0;
   /**
    * Steps 0, 30, 60, 90 through cycleVolume and is copied into musicPlayer.volume whenever it
    * changes.
    */
   public byte volume = 30;
   /**
    * One-off pause in milliseconds for the next frame; run sleeps that long instead of the normal
    * frame padding and then clears it.
    */
   int extraDelay;
   private long frameStart = 0L;
   private long frameTime = 0L;
   // 标题画面图片
   Image titleImage = null;
   /**
    * Filled by loadTitleScreen from fengmian.data; titleFrames and titleAnimations come from the
    * same buffer and are used together by drawSpriteShort.
    */
   private short[][] titleModules;
   private short[][][] titleFrames;
   private short[][][] titleAnimations;
   /**
    * Index into titleAnimations[0]; paint advances it and dealKeyCode jumps it to the last entry
    * when 0 is pressed.
    */
   private byte animFrame;
   private byte animTick;
   Image bar;
   // 画笔
   Graphics graphics;
   /**
    * Text drawn by screen state 101; the splash also sets it to a music question before switching
    * to state 10.
    */
   private String promptText = "";
   /**
    * Screen id the game was showing before a pause, saved by showNotify before it forces
    * BattleScreen.screenId to 98.
    */
   int resumeScreenId = 0;
   /**
    * Shared counter: the splash counts it from -1 upward, and the promo screen reuses it as the
    * width of its auto-advance bar.
    */
   private int tick = -1;
   /**
    * 1 when help was opened from inside the game, so leaving help goes back to the game menu
    * instead of the title menu.
    */
   private byte helpSource;
   private Image[] promoImages;
   private String[][] promoTexts;
   /**
    * Which of the three promo pages is shown; always wraps within 0..2.
    */
   private int promoIndex = 0;
   /**
    * Either "返回" or "退出"; the label drawn on the right soft key and also the mode flag that
    * decides whether paging is allowed and whether leaving ends the app.
    */
   private String promoBackLabel;

   /**
    * Builds the BattleScreen, initialises Launcher with the midlet, then loads the stored best
    * score.
    */
   public GameCanvas(XConnection midlet)
   {
      this.midlet = midlet;
      // this.graphics is still null at this point; paint later overwrites battleScreen.graphics
      // with the real Graphics on every call.
      this.battleScreen = new BattleScreen(
         this,
         this.graphics,
         directGraphics);
      Launcher.init( midlet );

      try
      {
         // Record 1 holds a single int, the best score (bestScore); an empty store leaves it at its
         // default. Any read failure is only printed.
         RecordStore recordStore = RecordStore.openRecordStore(
            "baijinSMS",
            true);
         // A freshly created store has no records, so getRecord(1) is only attempted when
         // something was saved before.
         if (recordStore.getNumRecords() != 0)
         {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
               recordStore.getRecord( 1 ) );
            DataInputStream dataInputStream = new DataInputStream(
               byteArrayInputStream );

            this.battleScreen.bestScore = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
         }
         recordStore.closeRecordStore();
      }
      catch (Exception exception)
      {
         exception.printStackTrace();
      }
   }

   /**
    * Serialises bestScore as a four-byte big-endian int through DataOutputStream and stores it as
    * the store's single record.
    */
   public final void saveBestScore()
   {
      try
      {
         RecordStore recordStore = RecordStore.openRecordStore(
            "baijinSMS",
            true);

         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(
            byteArrayOutputStream );

         dataOutputStream.writeInt( this.battleScreen.bestScore );
         byte[] byteArray = byteArrayOutputStream.toByteArray();
         // In an empty store addRecord creates the first record, which gets id 1, matching the id
         // the constructor and the else branch use.
         if (recordStore.getNumRecords() == 0)
         {
            recordStore.addRecord(
               byteArray,
               0,
               byteArray.length);
         }
         else
         {
            recordStore.setRecord(
               1,
               byteArray,
               0,
               byteArray.length);
         }
         dataOutputStream.close();
         byteArrayOutputStream.close();
         recordStore.closeRecordStore();
      }
      catch (Exception exception)
      {
         exception.printStackTrace();
      }
   }

   /**
    * Starts run on a new thread; calling it twice would start two loops sharing the same state.
    */
   public final void startThread()
   {
      new Thread(
         this).start();
   }

   /**
    * Stops battle sound effects through the same accessRecord(0, null, 4) call the loading screen
    * uses, then stops music if a player exists.
    */
   public final void stopSounds()
   {
      if (this.battleScreen != null)
      {
         this.battleScreen.accessRecord( 0, null, 4 );
      }
      if (this.musicPlayer != null)
      {
         stopMusic();
      }
   }

   /**
    * Loops until stopped is set, then ends the app; any exception also leaves the loop and reaches
    * destroyApp.
    */
   public final void run()
   {
      try
      {
         while (!this.stopped)
         {
            this.frameStart = System.currentTimeMillis();

            // 处理待播放的曲目
            if (this.musicPlayer != null && this.musicOn && (this.musicPlayer.player == null ||
                  this.musicPlayer.player.getState() != 0 &&
                  this.musicPlayer.player.getState() != 100 &&
                  this.musicPlayer.player.getState() != 400))
            {
               // Reached only when there is no player yet or it is not in state 0, 100 or 400, so
               // a track is not restarted over one that is still playing.
               MusicPlayer music = this.musicPlayer;
               // A pendingTrack of -1 means nothing is waiting to be replayed.
               if (music.pendingTrack > -1)
               {
                  if (this.musicActive)
                  {
                     // repeatCount -1 means loop forever: one play with loop count -1 settles the
                     // request.
                     if (music.repeatCount == -1 && music.player != null)
                     {
                        music.player.setLoopCount( -1 );
                        music.play();
                        music.pendingTrack = -1;
                     }
                     else if (music.repeatCount > 0 && music.player != null && music.player.getState() != 400)
                     {
                        // A positive repeatCount plays the track once per pass and counts down;
                        // for example 2 plays twice over two idle passes, reaches 0, and the next
                        // pass clears pendingTrack.
                        music.player.setLoopCount( 1 );
                        music.play();
                        music.repeatCount--;
                     }
                     else if (music.repeatCount == 0)
                     {
                        music.pendingTrack = -1;
                     }
                  }
                  else
                  {
                     // When the last play or stop call reported inactive, the request is dropped
                     // instead of retried.
                     music.pendingTrack = -1;
                  }
               }
            }
            // Per-frame logic step; only states 20, 30 and score-menu phone input (40 with
            // subState 8 and screenId -125) update anything here, the rest are driven by keys and
            // paint.
            switch (this.screenState)
            {
               case 20:
                  // Loading screen: loadProgress climbs by one per frame to 20 while loading runs;
                  // phase -1 forces it to 20 at once. actionState cycles 0..100 as an animation
                  // counter.
                  if (this.battleScreen.phase == -1)
                  {
                     this.battleScreen.loadProgress = 20;
                     refresh();
                  }
                  else if (this.battleScreen.loadProgress < 20)
                  {
                     this.battleScreen.loadProgress++;
                  }
                  if (++this.battleScreen.actionState > 100)
                  {
                     this.battleScreen.actionState = 0;
                  }

                  // At stage 0, once loading reports phase -1 and the gauge is full, sounds are
                  // stopped and control goes to the map.
                  if (this.battleScreen.stage == 0 && this.battleScreen.phase == -1 && this.battleScreen.loadProgress == 20)
                  {
                     this.battleScreen.accessRecord( 0, null, 4 );
                     this.battleScreen.returnToMap();
                  }
                  break;
               case 30:
                  this.battleScreen.update();
                  break;
               case 40:
                  // Phone input only needs per-frame updates while it owns the screen, marked by
                  // screenId -125.
                  if (this.subState == 8 && BattleScreen.screenId == -125)
                  {
                     this.battleScreen.phoneInput.update();
                  }
                  break;
               default:
                  break;
            }
            // Drawn before keys are handled, so a key's effect shows on the following frame.
            refresh();
            if (keyPending)
            {
               dealKeyCode();
            }
            if (this.keyRepeatTimer > 0)
            {
               this.keyRepeatTimer--;
            }
            // Measures only logic, paint and key work; the sleep below pads the frame to 60 ms,
            // e.g. 25 ms of work sleeps 35 ms, and work over 60 ms does not sleep.
            this.frameTime = System.currentTimeMillis() - this.frameStart;
            // continue skips the normal padding, so the frame lasts its own work time plus
            // extraDelay.
            if (this.extraDelay > 0)
            {
               Thread.sleep( this.extraDelay );
               this.extraDelay = 0;
               continue;
            }
            if (this.frameTime < 60L)
            {
               Thread.sleep( 60L - this.frameTime );
            }
         }
      }
      catch (Exception e)
      {
         e.printStackTrace();
         this.errorText = "r" + e.toString();
         e.printStackTrace();
      }
      // Runs on both a normal stop and an exception.
      this.midlet.destroyApp( true );
   }

   /**
    * Loads the title sprite image and data and rewinds the title animation to its first frame.
    */
   final void loadTitleScreen()
   {
      this.titleImage = BattleScreen.loadImage( "fengmian" );
      this.battleScreen.cursor = 0;

      // cursor is reset first because the three reads below consume the same buffer in sequence:
      // modules, then frames, then animations.
      byte[] data = this.battleScreen.loadResource( "fengmian.data", -1 );
      this.titleModules = this.battleScreen.readShortGrid(
         data,
         2);
      this.titleFrames = this.battleScreen.readShortCube(
         data,
         2);
      this.titleAnimations = this.battleScreen.readShortCube(
         data,
         2);
      this.animTick = 0;
      this.animFrame = 0;
   }

   /**
    * Switches to the title menu and starts track 0 without looping; bar is loaded only once and a
    * load failure leaves it null.
    */
   final void enterMainMenu()
   {
      if (this.bar == null)
      {
         try
         {
            this.bar = Image.createImage( "/3.png" );
         }
         catch (Exception e)
         {}
      }
      this.currentTrack = 0;
      playTrack(
         this.currentTrack,
         false);
      this.screenState = 40;
      this.subState = 0;
   }

   /**
    * serviceRepaints blocks until the queued paint has run, so paint finishes before the calling
    * thread goes on.
    */
   public final void refresh()
   {
      repaint();
      serviceRepaints();
   }

   /**
    * Covers the full 176 x 208 drawing area that paint clips to.
    */
   private void fillScreen( int color )
   {
      this.graphics.setColor( color );
      this.graphics.fillRect( 0, 0, 176, 208 );
   }

   /**
    * Stores the Graphics and rebuilds directGraphics for other methods, then draws according to
    * screenState and subState; exceptions are caught and drawn as text.
    */
   protected final void paint(Graphics graphics)
   {
      this.graphics = graphics;
      directGraphics = DirectUtils.getDirectGraphics( graphics );
      graphics.setFont( font );
      if (this.battleScreen == null)
      {
         this.battleScreen = new BattleScreen(
            this,
            graphics,
            directGraphics);
      }
      // BattleScreen draws with whatever Graphics the latest paint received, so this rebinding
      // must happen before any of its draw calls.
      this.battleScreen.graphics = graphics;
      graphics.setClip( 0, 0, 176, 208 );

      try
      {
         switch (this.screenState)
         {
            case 0:
               // 启动画面
               if (this.tick < 0)
               {
                  this.tick = 0;
                  break;
               }
               // Timeline by tick: -1 draws nothing, 0..24 show logo over a coloured fill, 25..49
               // show cwa on black, 50 matches no branch, and 51 leaves the splash.
               if (this.tick >= 0 && this.tick < 25)
               {
                  fillScreen( 16748544 );
                  if (this.tick == 0)
                  {
                     this.battleScreen.graphics = this.graphics;
                     this.logoImage = BattleScreen.loadImage( "logo" );
                  }
                  this.graphics.drawImage(
                     this.logoImage,
                     88,
                     104,
                     3);
               }
               else if (this.tick >= 25 && this.tick < 50)
               {
                  // The first image is dropped before the second is loaded, so only one is held at
                  // a time.
                  if (this.tick == 25)
                  {
                     this.logoImage = null;
                     this.logoImage = BattleScreen.loadImage( "cwa" );
                  }
                  fillScreen( 0 );
                  this.graphics.drawImage(
                     this.logoImage,
                     88,
                     104,
                     3);
               }
               else if (this.tick > 50)
               {
                  // The music player and a 192 x 224 off-screen buffer are created only here, so
                  // later states rely on the splash having finished.
                  this.logoImage = null;
                  this.battleScreen.choice = 0;
                  this.screenState = 10;
                  this.promptText = "是否开始音乐?";

                  this.musicPlayer = new MusicPlayer(
                     this); // 音乐区
                  this.musicPlayer.volume = this.volume;
                  this.bufferImage = Image.createImage(
                     192,
                     224);
                  this.bufferGraphics = this.bufferImage.getGraphics();
               }
               this.tick++;
               return;
            // The labels match dealKeyCode: the left soft key (-6) at the left "是" turns music on,
            // the right soft key (-7) at the right "否" turns it off.
            case 10:
               this.battleScreen.fillRectColor(
                  0,
                  0,
                  0,
                  176,
                  208);
               graphics.setColor( 16740908 );
               graphics.drawString( "是否打开音乐", 88, 104, 17 );
               graphics.drawString( "否", 172, 208, 40 );
               graphics.drawString( "是", 4, 208, 36 );
               return;
            case 11:
               // Anchor 4 + 16 is LEFT | TOP, so the image fills from the top-left corner;
               // logoImage is expected to have been set again before this state is used.
               graphics.drawImage(
                  this.logoImage,
                  0,
                  0,
                  4 + 16);
               return;
            case 20:
               // The gauge values are advanced by run's case 20, so paint only reads them.
               this.battleScreen.drawGauge(
                  true,
                  this.battleScreen.loadProgress,
                  this.battleScreen.actionState);
               return;
            case 30:
               this.battleScreen.draw( graphics );
               return;
            case 40:
               switch (this.subState)
               {
                  case 0:
                     this.battleScreen.fillRectColor(
                        0,
                        0,
                        0,
                        176,
                        208);
                     // Draws the sprite frame named by the first field of the current animation
                     // entry, centred at the screen middle (88, 104).
                     this.battleScreen.drawSpriteShort(
                        graphics,
                        this.titleImage,
                        this.titleModules,
                        this.titleFrames,
                        this.titleAnimations[ 0 ][ this.animFrame ][ 0 ],
                        88,
                        104,
                        0);

                     // The second field of an entry is its duration: the frame advances once
                     // animTick exceeds it, so a duration of 2 keeps a frame for three paints; the
                     // last frame is never advanced past.
                     if (this.animFrame < this.titleAnimations[ 0 ].length - 1 &&
                        ++this.animTick > this.titleAnimations[ 0 ][ this.animFrame ][ 1 ])
                     {
                        this.animFrame++;
                        this.animTick = 0;
                     }
                     // The menu and its arrows appear only after the intro animation reaches its
                     // last frame; before that only the skip hint is drawn.
                     if (this.animFrame >= this.titleAnimations[ 0 ].length - 1)
                     {
                        // Index 2 is the volume item, so its level bars are drawn with the current
                        // volume.
                        if (this.battleScreen.selectedIndex == 2)
                        {
                           this.battleScreen.drawSignalBars(
                              96,
                              191,
                              this.volume,
                              true);
                        }
                        this.battleScreen.drawStyledText(
                           this.battleScreen.menuItems[ this.battleScreen.selectedIndex ],
                           88,
                           204,
                           33,
                           7,
                           0);
                        this.battleScreen.drawArrows(
                           88,
                           197,
                           66,
                           true,
                           true);
                        graphics.setClip(
                           0,
                           0,
                           176,
                           208);
                        // Anchor 40 is RIGHT | BOTTOM, pinning the bar image to the bottom-right
                        // corner.
                        graphics.drawImage(
                           this.bar,
                           175,
                           207,
                           40);
                        this.battleScreen.drawSoftKeys(
                           true,
                           false);
                        break;
                     }
                     this.battleScreen.drawStyledText(
                        "按0键跳过",
                        88,
                        201,
                        33,
                        7,
                        0);
                     break;
                  case 2:
                     this.battleScreen.drawFrame(
                        0,
                        154,
                        176,
                        36,
                        2);
                     // Shows the confirmation text set by dealKeyCode when menu item 1 is chosen.
                     this.battleScreen.drawWrappedText(
                        this.battleScreen.message,
                        88,
                        156,
                        2 + 8);
                     this.battleScreen.drawSoftKeys( true, true );
                     break;
                  case 4:
                     this.battleScreen.drawFrame(
                        0,
                        0,
                        176,
                        208,
                        1);
                     // Help text prepared by openHelp, paged by linesPerPage and currentPage.
                     this.battleScreen.drawPagedList(
                        graphics,
                        this.battleScreen.messages,
                        this.battleScreen.linesPerPage,
                        88,
                        10,
                        16 + 1);
                     this.battleScreen.drawSoftKeys( false, true );
                     break;
                  case 5:
                     this.battleScreen.drawFrame(
                        0,
                        0,
                        176,
                        208,
                        1);
                     graphics.setColor(
                        0xffffff);
                     this.battleScreen.drawSoftKeys( false, true );
                     // Anchor 4 | 16 is LEFT | TOP; the lines are spaced 15 pixels apart from y
                     // 40.
                     graphics.drawString(
                        "开发商:",
                        14,
                        40,
                        4 | 16);
                     graphics.drawString(
                        "示例无线工作室",
                        16,
                        55,
                        4 | 16);
                     graphics.drawString(
                        "发行商:",
                        14,
                        70,
                        4 | 16);
                     graphics.drawString(
                        "示例发行商",
                        14,
                        85,
                        4 | 16);
                     graphics.drawString(
                        "客服电话:",
                        14,
                        100,
                        4 | 16);
                     graphics.drawString(
                        "000-00000000",
                        14,
                        115,
                        4 | 16);
                     graphics.drawString(
                        "客服Email:",
                        14,
                        130,
                        4 | 16);
                     graphics.drawString(
                        "service@support",
                        14,
                        145,
                        4 | 16);
                     graphics.drawString(
                        ".example",
                        14,
                        160,
                        4 | 16);
                     return;
                  case 8:
                     // With screenId -125 the phone input screen owns the display; otherwise the
                     // four-option score menu is drawn here.
                     if (BattleScreen.screenId == -125)
                     {
                        this.battleScreen.phoneInput.render();
                        break;
                     }
                     {
                        // 积分菜单
                        PhoneInputScreen input = this.battleScreen.phoneInput;
                        // The menu draws with the owner's current Graphics, since the one saved in
                        // the input screen may be stale after a pause.
                        input.graphics = input.game.owner.graphics;
                        input.game.drawFrame( 0, 0, 176, 213, 0 );
                        input.game.drawFrame( 0, 0, 176, 19, 0 );
                        input.game.drawStyledText( "宠物王国4白金", 88, 0, 17, 9, 0 );
                        String[] options = { "查 看 积 分",
                           "积 分 上 传",
                           "手 游 PK 台",
                           "积 分 规 则" };
                        for (int index = 0; index < options.length; index++)
                        {
                           if (index == input.messageIndex)
                           {
                              // Each row is 16 pixels tall starting at y 24, so index 2 highlights
                              // at 14 + 32 + 10 = 56.
                              input.game.drawFrame( 15, 14 + (input.messageIndex << 4) + 10, 146, 17, 0 );
                           }
                           input.graphics.setColor( 3284998 );
                           input.graphics.drawString( options[ index ], 88, 14 + (index << 4) + 2 + 10, 17 );
                        }
                        input.game.drawFrame( 0, 90, 176, 14, 0 );
                        input.graphics.setColor( 0 );
                        // Page indicator as page/pageCount, the same values the left, right and
                        // left-soft keys step in dealKeyCode.
                        input.graphics.drawString( "" + input.page + "/" + input.pageCount, 86, 194, 17 );
                        // blinkPhase cycles -3..4 for blinking.
                        if (++input.game.blinkPhase > 4)
                        {
                           input.game.blinkPhase = -3;
                        }
                        input.graphics.setClip( 0, 0, 176, 208 );
                        input.drawLines( input.graphics, input.lines, 3 );
                        // Option 1 draws its own soft key labels and returns before the shared
                        // soft keys are drawn.
                        if (input.messageIndex == 1)
                        {
                           input.graphics.drawString( "免费上传", 0, 205, 36 );
                           input.graphics.drawString( "返回游戏", 176, 205, 40 );
                           return;
                        }
                        if (input.messageIndex == 2)
                        {
                           input.game.drawSoftKeys( true, false );
                        }
                        input.game.drawSoftKeys( false, true );
                     }
                     break;
                  case 9:
                     graphics.setColor(
                        0);
                     graphics.fillRect(
                        0,
                        0,
                        176,
                        208);
                     graphics.setColor(
                        0xffffff);
                     // Anchor 32 + 1 and 16 + 1 put the two lines just above and just below the
                     // centre line, both horizontally centred.
                     graphics.drawString(
                        "更多精彩尽在",
                        88,
                        103,
                        32 + 1);
                     graphics.drawString(
                        "示例游戏中心",
                        88,
                        105,
                        16 + 1);
                     this.battleScreen.drawSoftKeys( true, true );
                     break;
                  case 10:
                     // Drawn from the state set up by initPromo; promoImages and promoTexts must
                     // be loaded before subState 10 is painted.
                     drawPromo(
                        graphics);
                     break;
                  default:
                     return;
               }
               break;
            case 60:
               return;
            case 101:
               this.battleScreen.drawTitleBar(
                  this.promptText,
                  152,
                  0);
               this.battleScreen.drawSoftKeys( true, true );
               return;
            // Error display: the same text is drawn again at x -128 and x -256 so later parts of a
            // long message scroll into view on the next lines.
            case 9999:
               graphics.setColor(
                  0xff0000);
               graphics.drawString(
                  this.screenState + " " + this.debugStep + ":" + this.errorText,
                  0,
                  20,
                  4 | 16);
               graphics.drawString(
                  this.errorText,
                  -128,
                  40,
                  4 | 16);
               graphics.drawString(
                  this.errorText,
                  -256,
                  60,
                  4 | 16);
               graphics.drawString(
                  "   " + BattleScreen.screenId,
                  0,
                  80,
                  4 | 16);
               break;
            default:
               break;
         }
      }
      catch (Exception e)
      {
         // Paint errors are drawn over whatever was already painted, together with debugStep and
         // screenState.
         e.printStackTrace();
         graphics.setClip( 0, 0, 176, 208 );
         graphics.setColor( 0 );

         e.printStackTrace();
         graphics.drawString(
            e.toString() + this.debugStep + "game" + this.screenState,
            20,
            20,
            4 | 16);
      }
   }

   /**
    * Pausing only converts the game state 30 into 100 when screenId is not one of -20, -21 or
    * -125; music stops in every case.
    */
   protected final void hideNotify()
   {
      keyPending = false;
      if (BattleScreen.screenId != -20 && BattleScreen.screenId != -21 && BattleScreen.screenId != -125)
      {
         if (this.screenState == 30)
         {
            this.screenState = 100;
         }
         if (this.musicOn)
         {
            stopMusic();
         }
         return;
      }
      if (this.musicOn)
      {
         stopMusic();
      }
   }

   /**
    * Undoes hideNotify: a paused game returns to state 30 with screenId 98, otherwise the saved
    * music track is restarted in loop mode.
    */
   protected final void showNotify()
   {
      if (this.screenState == 100 &&
         BattleScreen.screenId != -20 &&
         BattleScreen.screenId != -21 &&
         BattleScreen.screenId != -125)
      {
         this.screenState = 30;
         // When screenId is already 98 the previously saved resumeScreenId is kept instead of
         // being overwritten with 98.
         if (BattleScreen.screenId != 98)
         {
            this.resumeScreenId = BattleScreen.screenId;
         }
         BattleScreen.screenId = 98;
      }
      else if (this.musicOn &&
         BattleScreen.screenId != 99)
      {
         // Skipped for screenId 99; play is called only if the player is not already in state 400.
         playTrack(
            this.musicPlayer.savedTrack,
            true);
         if (this.musicOn &&
            this.musicPlayer.player.getState() != 400)
         {
            this.musicPlayer.play();
         }
      }
      // The phone input screen keeps its own Graphics reference, so it is refreshed after the
      // display comes back.
      if (this.battleScreen.phoneInput != null)
      {
         this.battleScreen.phoneInput.graphics = this.graphics;
      }
   }

   /**
    * Only records the key; all handling happens later on the game thread in dealKeyCode.
    */
   protected final void keyPressed(int code)
   {
      // 数字键映射为方向键
      if (this.battleScreen != null && BattleScreen.screenId != -125)
      {
         if (code == KEY_NUM2)
         {
            code = -1;
         }
         else if (code == KEY_NUM4)
         {
            code = -3;
         }
         else if (code == KEY_NUM6)
         {
            code = -4;
         }
         else if (code == KEY_NUM8)
         {
            code = -2;
         }
      }
      // A second press before the next frame overwrites lastKey, so only the latest key of a frame
      // is handled.
      keyPending = true;
      lastKey = code;
   }

   /**
    * Cycles volume 0 to 30 to 60 to 90 and back to 0, turning music off at 0 and on otherwise;
    * keyPending is cleared so the press is handled once.
    */
   final void cycleVolume(int param)
   {
      // From 90 the sum is 120, which exceeds 90 and wraps to 0.
      if ((this.volume += 30) > 90)
      {
         this.volume = 0;
      }
      if (this.volume == 0)
      {
         this.musicOn = false;
         stopMusic();
      }
      else
      {
         this.musicOn = true;
      }
      this.musicPlayer.volume = this.volume;
      keyPending = false;
   }

   protected final void keyReleased(int n)
   {
      keyPending = false;
      this.keyRepeatTimer = 0;
      this.keyRepeatDelay = 6;
   }

   /**
    * Fills the screen and tiles 16 x 16 cells with a diamond, 12 rows by 14 columns.
    */
   public final void drawBackgroundPattern()
   {
      directGraphics = DirectUtils.getDirectGraphics( this.graphics );
      fillScreen( 9989129 );
      // The four points (0,8), (8,0), (16,8), (8,16) trace a diamond touching the middle of each
      // cell edge.
      int[] xPoints = { 0, 8, 16, 8 };
      int[] yPoints = { 8, 0, 8, 16 };
      for (byte row = 0; row < 12; row++)
      {
         for (byte column = 0; column < 14; column++)
         {
            // Each translate is undone right after drawing, so the origin is back at 0,0 for the
            // next cell and after the loop.
            this.graphics.translate( column << 4, row << 4 );
            directGraphics.fillPolygon( xPoints, 0, yPoints, 0, 4, -15104 );
            this.graphics.translate( column * -16, row * -16 );
         }
      }
   }

   /**
    * The track index is used both as id and as index into musicPlayer.tracks, so it must be a
    * valid index when not -1.
    */
   final void playTrack(int track, boolean loop)
   {
      if (this.musicOn && this.musicPlayer != null && track != -1)
      {
         this.musicActive = this.musicPlayer.playTrack(
            track,
            this.musicPlayer.tracks[ track ],
            loop);
      }
   }

   /**
    * musicActive takes whatever stop returns, which also governs the replay logic in run.
    */
   final void stopMusic()
   {
      if (this.musicPlayer != null)
      {
         this.musicActive = this.musicPlayer.stop();
      }
   }

   /**
    * Opens help at 11 lines per page from the first string of data/help_d.t, wrapped to width 148.
    */
   final void openHelp(int source)
   {
      this.screenState = 40;
      this.subState = 4;
      this.helpSource = (byte) source;
      this.battleScreen.linesPerPage = 11;
      this.battleScreen.setTextLines(
         this.battleScreen.loadFirstString( "data/help_d.t" ),
         148,
         0);
   }

   // 按键连发节流：计时未到时返回 true
   public final boolean keyRepeatWaiting()
   {
      // Example while a key is held from release state: first call passes and sets the timer to 6,
      // then later passes come 6, 5, 4, 3, 2, 1, 1 frames apart as the delay shrinks.
      if (this.keyRepeatTimer == 0)
      {
         this.keyRepeatTimer = this.keyRepeatDelay;
         if (this.keyRepeatDelay > 1)
         {
            this.keyRepeatDelay--;
         }
         return false;
      }
      return true;
   }

   /**
    * Handles the key in lastKey according to screenState and subState; most branches call
    * clearKeyPending so a held key is not handled again.
    */
   private void dealKeyCode()
   {
      this.debugStep = 3;
      switch (this.screenState)
      {
         // Only the two soft keys answer the music prompt; other keys are cleared and ignored.
         case 10:
            if (lastKey == -6 || lastKey == -7)
            {
               // Choosing music with a stored volume of 0 starts it at 30, so music is never on at
               // volume 0.
               this.musicOn = lastKey == -6;
               if (this.musicOn)
               {
                  if (this.volume == 0)
                  {
                     this.volume = 30;
                  }
                  this.musicPlayer.volume = this.volume;
               }
               else
               {
                  this.musicPlayer.volume = this.volume = 0;
               }
               this.battleScreen.clearKeyPending();
               this.battleScreen.enterMenu();
            }
            this.battleScreen.clearKeyPending();
            break;
         case 11:
            if (BattleScreen.isSelectKey( lastKey ))
            {
               this.battleScreen.clearKeyPending();
               this.battleScreen.enterMenu();
            }
            break;
         case 30:
            this.battleScreen.onKey( lastKey );
            break;
         case 40:
            switch (this.subState)
            {
               case 0:
                  this.battleScreen.clearKeyPending();

                  // Key 0 skips the intro; any other key during the intro is swallowed by the
                  // break below.
                  if (lastKey == KEY_NUM0)
                  {
                     this.animFrame = (byte) (this.titleAnimations[ 0 ].length - 1);
                     this.animTick = 0;
                  }
                  else if (this.animFrame < this.titleAnimations[ 0 ].length - 1)
                  {
                     break;
                  }
                  // Select keys act on the highlighted item: 0 start, 1 new game, 2 volume, 3
                  // help, 4 about, 5 more games, 6 score menu, 7 promo.
                  if (BattleScreen.isSelectKey( lastKey ))
                  {
                     switch (this.battleScreen.selectedIndex)
                     {
                        // Title assets are released before the loading screen so memory is free
                        // for the game data.
                        case 0:
                           this.bar = null;
                           this.battleScreen.releaseCaches(true);
                           System.gc();
                           this.battleScreen.world.mode = 0;
                           this.battleScreen.loadProgress = 0;
                           this.screenState = 20;
                           this.titleImage = null;
                           this.titleModules = null;
                           this.titleAnimations = null;
                           this.titleFrames = null;
                           refresh();
                           new BattleMenu( this.battleScreen, 0 );
                           break;
                        // Starting over needs a confirmation first because it erases the saved
                        // data.
                        case 1:
                           this.subState = 2;
                           this.battleScreen.message = "这将清除您之前的所有记录，是否继续？";
                           break;
                        case 2:
                           // Restarting the current track in loop mode applies the new volume; at
                           // 0 cycleVolume has turned music off and playTrack then does nothing.
                           cycleVolume( 0 );
                           playTrack(
                              this.currentTrack,
                              true);
                           break;
                        case 3:
                           openHelp( 0 );
                           break;
                        case 4:
                           this.subState = 5;
                           break;
                        case 5:
                           this.subState = 9;
                           break;
                        case 6:
                           this.savedScreenId = BattleScreen.screenId;
                           this.savedScreenState = this.screenState;
                           this.savedSubState = this.subState;
                           this.subState = 8;
                           // The caller's screen id and states are saved first so the right soft
                           // key can restore them; -127 marks the score menu as open without phone
                           // input.
                           BattleScreen.screenId = -127;
                           if (this.battleScreen.phoneInput == null)
                           {
                              this.battleScreen.phoneInput = new PhoneInputScreen(
                                 this.battleScreen,
                                 this.battleScreen.graphics);
                           }
                           this.battleScreen.phoneInput.page = 1;
                           this.battleScreen.phoneInput.messageIndex = 0;
                           this.battleScreen.phoneInput.initMessages();
                           break;
                        case 7:
                           // From the menu the promo opens on a random page in "退出" mode.
                           initPromo(
                              BattleScreen.randomInt( 3 ),
                              true);
                           break;
                        default:
                           break;
                     }
                     break;
                  }
                  // The right soft key on the title menu opens the promo at page 0 in "返回" mode.
                  if (lastKey == -7 && this.subState == 0)
                  {
                     initPromo(
                        0,
                        false);
                     break;
                  }
                  // Left and right wrap the selection across all menu items.
                  if (BattleScreen.isLeftRightKey( lastKey ))
                  {
                     this.battleScreen.selectedIndex = BattleScreen
                        .wrapIndex(
                           this.battleScreen.selectedIndex,
                           0,
                           this.battleScreen.menuItems.length - 1,
                           lastKey);
                  }
                  break;
               case 2:
                  if (BattleScreen.isSelectKey( lastKey ))
                  {
                     this.bar = null;
                     this.battleScreen.releaseCaches(true);
                     // The new game goes ahead only when accessRecord(0, null, 5) returns null;
                     // any other result shows the storage-space message and stays on the
                     // confirmation.
                     if (this.battleScreen.accessRecord( 0, null, 5 ) == null)
                     {
                        System.gc();
                        this.battleScreen.world.mode = 0;
                        this.screenState = 20;
                        this.battleScreen.loadProgress = 0;
                        this.titleImage = null;
                        this.titleModules = null;
                        this.titleAnimations = null;
                        this.titleFrames = null;
                        refresh();
                        // Order matters: the old save is handled first, then fresh progressData is
                        // built and written to record 10 before the battle menu starts.
                        this.battleScreen.accessRecord( 0, null, 3 );
                        initProgressData();
                        this.battleScreen.accessRecord( 10, this.progressData, 2 );
                        new BattleMenu( this.battleScreen, 0 );
                     }
                     else
                     {
                        this.battleScreen.showMessage( "存储空间不足！", 0 );
                     }
                     this.battleScreen.messages = null;
                  }
                  else if (BattleScreen.isBackKey( lastKey ))
                  {
                     this.subState = 0;
                     this.battleScreen.messages = null;
                  }
                  this.battleScreen.clearKeyPending();
                  break;
               case 4:
                  if (lastKey == -7)
                  {
                     this.battleScreen.messages = null;
                     // Returning to the game reopens menu 2 with the cursor on column 1 and row 2.
                     if (this.helpSource == 1)
                     {
                        this.screenState = 30;
                        this.battleScreen.setLevel( 0 );
                        this.battleScreen.openMenu( 2 );
                        this.battleScreen.cursorCol = 1;
                        this.battleScreen.rowCursor = 2;
                        this.battleScreen.setupMenu(
                           this.battleScreen.cursorCol);
                     }
                     else
                     {
                        enterMainMenu();
                        this.battleScreen.selectedIndex = 3;
                     }
                  }
                  else if (BattleScreen.isUpDownKey( lastKey ) ||
                     BattleScreen.isLeftRightKey( lastKey ))
                  {
                     // Every arrow key wraps the help page within 0..pageCount-1.
                     this.battleScreen.currentPage = BattleScreen
                        .wrapIndex(
                           this.battleScreen.currentPage,
                           0,
                           this.battleScreen.pageCount - 1,
                           lastKey);
                  }
                  this.battleScreen.clearKeyPending();
                  break;
               case 5:
                  if (BattleScreen.isBackKey( lastKey ))
                  {
                     this.battleScreen.clearKeyPending();
                     enterMainMenu();
                  }
                  break;
               case 8:
                  if (BattleScreen.screenId != -125)
                  {
                     // The right soft key leaves the score menu, so the later -7 branch inside the
                     // else is not reached.
                     if (lastKey == -7)
                     {
                        // Only a menu opened from screen id 97 restores the saved screen id and
                        // states; all other origins go back to the title menu.
                        if (this.savedScreenId == 97)
                        {
                           BattleScreen.screenId = this.savedScreenId;
                           this.battleScreen.owner.screenState = this.battleScreen.owner.savedScreenState;
                           this.battleScreen.owner.subState = this.battleScreen.owner.savedSubState;
                           this.savedScreenId = BattleScreen.screenId;
                           this.savedScreenState = this.screenState;
                           this.savedSubState = this.subState;
                           this.battleScreen.world.walkFrame = 0;
                        }
                        else
                        {
                           this.screenState = 40;
                           this.subState = 0;
                        }
                     }
                     else
                     {
                        // 积分菜单按键
                        PhoneInputScreen input = this.battleScreen.phoneInput;
                        int key = lastKey;
                        // Left soft key pages forward, and on the last page performs the option's
                        // action: 1 switches to phone input with text 4, 2 hands target 1 to the
                        // midlet.
                        if (key == -6)
                        {
                           if (input.page < input.pageCount)
                           {
                              input.page++;
                           }
                           else
                           {
                              switch (input.messageIndex)
                              {
                                 case 1:
                                    BattleScreen.screenId = -125;
                                    input.lines = input.splitText( input.messages[ 4 ], (byte) 10 );
                                    break;
                                 case 2:
                                    input.game.owner.midlet.wap( 1 );
                                    break;
                                 default:
                                    break;
                              }
                           }
                        }
                        else if (key == -1)
                        {
                           // Post-decrement wraps option 0 to 3; the page resets and the option's
                           // text is split again with width 10.
                           if (input.messageIndex-- == 0)
                           {
                              input.messageIndex = 3;
                           }
                           input.page = 1;
                           input.lines = input.splitText( input.messages[ input.messageIndex ], (byte) 10 );
                        }
                        else if (key == -2)
                        {
                           if (input.messageIndex++ == 3)
                           {
                              input.messageIndex = 0;
                           }
                           input.page = 1;
                           input.lines = input.splitText( input.messages[ input.messageIndex ], (byte) 10 );
                        }
                        else if (key == -7)
                        {
                           input.page = 1;
                        }
                        else if (key == -3)
                        {
                           if (input.page > 1)
                           {
                              input.page--;
                           }
                        }
                        else if (key == -4 && input.page < input.pageCount)
                        {
                           input.page++;
                        }
                        input.game.clearKeyPending();
                     }
                  }
                  else
                  {
                     // While phone input is active it gets every key.
                     this.battleScreen.phoneInput.handleKey( lastKey );
                  }
                  this.battleScreen.clearKeyPending();
                  break;
               case 9:
                  // Left soft key hands target 0 to the midlet and ends the app; right soft key
                  // goes back to the title menu.
                  if (lastKey == -6)
                  {
                     this.midlet.wap( 0 );
                     this.stopped = true;
                     this.midlet.destroyApp( true );
                  }
                  else if (lastKey == -7)
                  {
                     this.screenState = 40;
                     this.subState = 0;
                  }
                  this.battleScreen.clearKeyPending();
                  break;
               case 10:
                  // Any key restarts the auto-advance bar, so the page stays while the player is
                  // pressing keys.
                  this.tick = 0;
                  // Paging is only allowed in "返回" mode; up, left and 2 go back, wrapping 0 to 2.
                  if ((lastKey == -3 || lastKey == -1 || lastKey == KEY_NUM2) &&
                     this.promoBackLabel.equals( "返回" ))
                  {
                     if (this.promoIndex > 0)
                     {
                        this.promoIndex--;
                     }
                     else
                     {
                        this.promoIndex = 2;
                     }
                  }
                  else if ((lastKey == -4 || lastKey == -2 || lastKey == KEY_NUM8 || lastKey == KEY_NUM7 || lastKey == KEY_NUM9 ||
                     lastKey == KEY_STAR || lastKey == KEY_POUND || lastKey == KEY_NUM1 || lastKey == KEY_NUM3 || lastKey == KEY_NUM0) &&
                     this.promoBackLabel.equals( "返回" ))
                  {
                     // Right, down and the other listed number keys go forward, wrapping 2 to 0.
                     if (this.promoIndex < 2)
                     {
                        this.promoIndex++;
                     }
                     else
                     {
                        this.promoIndex = 0;
                     }
                  }
                  else if (lastKey == -6 || lastKey == KEY_NUM5 || lastKey == -5)
                  {
                     String[] resourceIds = { "MA2009112700102",
                        "MA2009030300010",
                        "MA2009091800010" };
                     String brand = "Nokia";
                     // The series parameter comes from the app property Term, so the link depends
                     // on the JAD entry.
                     String series = this.midlet.getAppProperty( "Term" );
                     String url = "http://downloads.example/g/s?cid=gamejx&aid=g_downApp&downType=bySeries&resId="
                        + resourceIds[ this.promoIndex ]
                        + "&chargeMethod=S&feeType=F&brand=" + brand
                        + "&series=" + series;
                     // The download link uses the resource id of the page currently shown.
                     this.midlet.wap( url );
                     // In "退出" mode the app is ended right after the download request is handed to
                     // the midlet.
                     if (this.promoBackLabel.equals( "退出" ))
                     {
                        this.stopped = true;
                        this.midlet.destroyApp( true );
                     }
                  }
                  else if (lastKey == -7)
                  {
                     // In "返回" mode the promo data is dropped and the menu reentered; in "退出" mode
                     // the app ends.
                     if (this.promoBackLabel.equals( "返回" ))
                     {
                        this.promoImages = null;
                        this.promoTexts = null;
                        this.promoIndex = 0;
                        this.battleScreen.enterMenu();
                     }
                     else
                     {
                        this.stopped = true;
                        this.midlet.destroyApp( true );
                     }
                  }
                  this.battleScreen.clearKeyPending();
                  break;
               default:
                  break;
            }
            break;
         case 101:
            // A select key ends the loop, and run then calls destroyApp; the right soft key
            // returns to the title menu.
            if (BattleScreen.isSelectKey( lastKey ))
            {
               this.stopped = true;
            }
            else if (lastKey == -7)
            {
               this.subState = 0;
               this.screenState = 40;
            }
            this.battleScreen.clearKeyPending();
            break;
         default:
            break;
      }
   }

   /**
    * Replaces progressData with a new 12-byte array each call, so earlier references keep the old
    * contents.
    */
   public final void initProgressData()
   {
      this.progressData = new byte[]
                        {
                           -1,0,0,1,
                           0,0,0,0,
                           0,0,0,0
      };
   }

   /**
    * Loads the three promo images and texts and switches to subState 10; an image that fails to
    * load stays null.
    */
   private void initPromo(int index, boolean exitOnBack)
   {
      this.promoIndex = index;
      // The auto-advance bar starts empty (the splash leaves tick past 50).
      this.tick = 0;
      this.promoBackLabel = exitOnBack ? "退出" : "返回";
      this.promoImages = new Image[ 3 ];
      // Images are read from /tuijian/0.png to /tuijian/2.png, one per promo page.
      for (int i = 0; i < this.promoImages.length; ++i)
      {
         try
         {
            this.promoImages[ i ] = Image.createImage( "/tuijian/" + i + ".png" );
         }
         catch (Exception ex)
         {
            ex.printStackTrace();
         }
      }
      // Three text blocks, one per page, in the same order as the images and download ids.
      this.promoTexts = new String[][] {
         new String[]
         {
            "特别推荐", "亲手打造您的妖兽", "亲手熔炼您的武器",
            "修仙炼妖传闪亮登场", "免费下载(不含通信费)"
         },
         new String[]
         {
            "系列第三作来袭", "<宠物王国金>震撼登场！", "种类繁多的宠物", "另您目不暇接！",
            "免费下载(不含通信费)"
         },
         new String[]
         {
            "斩妖伏魔录2", "巅峰动作游戏！", "体验无尽爽快！",
            "免费下载(不含通信费)"
         }
      };
      this.subState = 10;
   }

   /**
    * Draws the current page, its progress bar and soft labels, then advances tick; this method
    * also moves to the next page, so paging depends on paint being called.
    */
   private void drawPromo(Graphics graphics)
   {
      graphics.setColor( 0 );
      graphics.fillRect( 0, 0, 176, 208 );
      graphics.drawImage( this.promoImages[ this.promoIndex ], 88, 5, 16 + 1 );
      graphics.setColor( 0xffffff );
      // Text lines start under the image and are one font height apart.
      for (int i = 0; i < this.promoTexts[ this.promoIndex ].length; ++i)
      {
         graphics.drawString( this.promoTexts[ this.promoIndex ][ i ],
            88,
            5 + this.promoImages[ this.promoIndex ].getHeight() + i *
            GameCanvas.font.getHeight(),
            16 + 1 );
      }
      graphics.setColor( 0xffffff );
      graphics.drawRect( 18,
         179,
         140,
         7);
      // 自动翻页进度条
      graphics.setColor( 0xDE3024 );
      // The bar starts at x 20 inside the outline at x 18 that is 140 wide, and tick never exceeds
      // 135 when drawn.
      graphics.fillRect(
         20, 182, this.tick, 3);
      if (this.promoBackLabel.equals( "返回" ))
      {
         graphics.drawString( String.valueOf( this.promoIndex + 1 ) + "/" + String.valueOf( 3 ), 88,
            188,
            4 | 16);
      }
      graphics.drawString( "免费下载", 1, 207,
         4 | 32);
      graphics.drawString( this.promoBackLabel, 175, 207, 8 | 32 );
      // Tick runs 0, 3, ..., 135 over 46 paints; reaching 138 passes 136, so the bar resets and
      // the page advances, wrapping 2 to 0.
      this.tick += 3;
      if (this.tick > 136)
      {
         this.tick = 0;
         ++this.promoIndex;
         if (this.promoIndex > 2)
         {
            this.promoIndex = 0;
         }
      }
   }

}
