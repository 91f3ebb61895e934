/*
 * Runs an arcade game on a 176x220 full-screen canvas. runLoop calls initGame once, then on each
 * tick runs updateInput and updateState, and render draws into the off-screen backBuffer that
 * paint copies to the display. The integer field state drives everything: splash and menus, a
 * roadside dialogue scene (170-173), a vertically scrolling drive (101-162) and a payout scene
 * (180-187). render switches on the same numbers. All data sits in public fields shared by these
 * methods, so a state that draws an image must first load it through updateImages, and the drive
 * needs loadLevel to have filled mapData and objects first.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Game canvas built on CanvasPlus. Logic and drawing talk only through the public fields below, so
 * a field written in updateState is read by render on the same tick.
 */
public final class GameScreen extends CanvasPlus {

	/**
	 * Counts rendered frames in the logo and splash states -1 and 0. Past 15 the state advances
	 * and the counter resets.
	 */
	public int timer;
	
	/**
	 * Decides where the help screen (state 3) returns on the menu key: true goes to the main menu
	 * (2), false to the pause menu (20).
	 */
	public boolean inMainMenu;
	
	public Image logoImage;
	
	public Image menuImage;
	
	public Image buttonImage;
	
	public Image splashImage;
	
	/**
	 * In-game state to resume when leaving the pause menu (20) or the pause screen (40).
	 */
	public int savedState;
	
	public boolean running;
	
	public Random random;
	
	public int screenWidth;
	public int screenHeight;
	
	/**
	 * The value 2 asks for a full repaint. runLoop turns it into drawNow, and render repaints
	 * backgrounds and dialogue boxes only while it is 2.
	 */
	public int needsRedraw;
	/**
	 * Slot i holds "/Image/i.png" once loadSprite succeeds. imageLoaded[i] is 1 exactly while the
	 * slot was filled by loadSprite.
	 */
	public Image[] images;
	
	/**
	 * Fixed 176x220 off-screen image. Every draw call goes here, and paint only copies it to the
	 * display.
	 */
	public Image backBuffer;
	public int[] imageLoaded;
	
	/**
	 * 1 lets playMusic start tracks. 0 makes playMusic return at once; the menus toggle it.
	 */
	public int musicEnabled;
	public Player player;
	
	public int assetsLoaded;
	
	public Graphics backGraphics;
	
	/**
	 * Entry i is 1000 plus the sum of stepTable[0..i-1], filled by initGame. Example:
	 * rowOffsets[2] = 1000 + stepTable[0] + stepTable[1].
	 */
	public int[] rowOffsets;
	
	/**
	 * Code of the key currently held, set by keyPressed and cleared by keyReleased. Several states
	 * also clear it to consume a press, so it does not fire again on the next pass.
	 */
	public int keyCode;
	/**
	 * Per-tick key flags rebuilt from keyCode by updateInput. At most one flag is 1 after each
	 * call, because only one keyCode is tracked.
	 */
	public int leftSoftKey;
	public int menuKey;
	public int actionKey;
	public int upKey;
	public int downKey;
	public int leftKey;
	public int rightKey;
	public int okKey;
	public int okKeyPrev;
	
	/**
	 * lastFrameTime is the scheduled time of the next tick and moves forward by frameDelay per
	 * logic tick. frameStartTime is sampled at the top of each loop pass.
	 */
	public long frameStartTime;
	public long lastFrameTime;
	
	/**
	 * Milliseconds per logic tick. Starts at 100, then updateInput sets 66 in driving states and
	 * 33 elsewhere.
	 */
	public int frameDelay;
	
	/**
	 * 1 means ticks are paced by the wall clock. 0 means ticks run back to back and rendering is
	 * thinned by skipCounter and skipLimit.
	 */
	public int realtime;
	
	/**
	 * Used only when realtime is 0. With skipLimit n, only every n-th loop pass renders, unless a
	 * tick asked for a redraw.
	 */
	public int skipCounter;
	public int skipLimit;
	
	/**
	 * When 0, updateInput switches to unpaced running (realtime 0) while in states 100-169.
	 */
	public int pacedDriving;
	
	public int score;
	public int bestScore;
	
	/**
	 * Top-left of the view, in map units (hero coordinates divided by 10). One map tile is 12
	 * units, and drawScaledFrame doubles units to screen pixels.
	 */
	public int cameraX;
	public int cameraY;
	
	/**
	 * Camera position the view eases toward. Each driving tick closes one third of the gap.
	 */
	public int cameraTargetX;
	public int cameraTargetY;
	
	/**
	 * Tile column and row of the camera from the previous tick. A change sets columnDelta or
	 * rowDelta, which advance stepPhase.
	 */
	public int tileColumn;
	public int tileRow;
	
	public int columnDelta;
	public int rowDelta;
	
	/**
	 * Selects the level file "/<stageIndex>.dat" and the row of every per-stage table, such as
	 * startPositions, prices and dialogImageIndex.
	 */
	public int stageIndex;
	
	public int currentMusicTrack;
	
	/**
	 * 1 only on the tick the hero comes back to z 0. The collision pass reads it to treat kind-8
	 * tiles as bounce pads.
	 */
	public int landedFlag;
	
	public int spriteTotal;
	public int spriteTypeCount;
	
	/**
	 * First byte of the level file. Picks the collisionTable row, the tileset images[2 + mapStyle]
	 * and the object image (6 for styles 0 and 1, 7 for style 2).
	 */
	public int mapStyle;
	
	/**
	 * objectTotal counts all objects after loadLevel has repeated the data. objectScanStart is the
	 * first object still worth checking; it moves forward as the camera passes objects, and the
	 * early break in the scan expects objects ordered by increasing baseY.
	 */
	public int objectTotal;
	public int objectScanStart;
	public int stepPhase;
	/**
	 * While above 0, steering and braking are ignored. A stun tile sets it to 15 ticks, about one
	 * second at 66 ms.
	 */
	public int stunTimer;
	
	/**
	 * Hero y, in tenths, at which the run counts as finished (state 130). Also caps the camera and
	 * places the finish marker.
	 */
	public int levelHeight;
	/**
	 * Ride time left in driving ticks. It drops by one per tick, and reaching exactly 0 moves to
	 * the time-out state 140.
	 */
	public int bonusTimer;
	
	/**
	 * Starting value of bonusTimer for the current ride, before the 1000 floor. Used later for the
	 * best possible payout.
	 */
	public int bonusStart;
	/**
	 * Set each tick from the tiles under the hero. slideFlag makes the hero sprite jitter;
	 * slowWalk halves steering changes on the next tick.
	 */
	public int slideFlag;
	public int slowWalk;
	
	/**
	 * Next slot of the 10-entry effects ring. On wrap the oldest effect is overwritten.
	 */
	public int effectCursor;
	public int crashFlag;
	
	/**
	 * characterKind 0..3 picks the rider portrait and dialogue set. levelGroup and targetGroup
	 * 0..5 are the ride's start and destination; targetGroup never equals levelGroup.
	 */
	public int characterKind;
	public int levelGroup;
	public int targetGroup;
	
	/**
	 * dialogDone is 1 once the ride is accepted. dialogStage 0..2 follows how far the vehicle has
	 * moved into the scene. dialogLine 0..3 picks the acceptance text.
	 */
	public int dialogDone;
	public int dialogStage;
	public int dialogLine;
	
	/**
	 * winCount counts finished rides in this game. priceValue is the ride's base fare,
	 * pendingPayout is the amount still counting up into score, and payoutTotal collects the bonus
	 * earned during the drive.
	 */
	public int winCount;
	public int priceValue;
	public int pendingPayout;
	public int payoutTotal;
	
	/**
	 * attemptCount counts scene entries since the last finished ride; on the fourth, walking past
	 * x 50 accepts the ride. forceWalkFlag keeps the vehicle moving without a key.
	 */
	public int attemptCount;
	public int forceWalkFlag;
	public int animTick;
	
	/**
	 * Finished rides per stageIndex. Each one shortens that stage's time limit by 100 ticks.
	 */
	public int[] winsPerStage;
	/**
	 * Payout rating 0..2. Selects which of the first three lines of dialogTexts the rider says at
	 * state 184.
	 */
	public int resultKind;
	
	/**
	 * When not 0, render skips the map tiles and camera tile changes do not advance stepPhase.
	 */
	public int pausedFlag;
	
	/**
	 * Current screen and step. -1 starts the logo, and render and updateState both switch on it.
	 */
	public int state;
	
	/**
	 * stateTimer counts ticks inside a state and most transitions reset it. render clears drawNow
	 * at its start, and runLoop sets it when needsRedraw is 2.
	 */
	public int stateTimer;
	public int drawNow;
	
	/**
	 * updateInput sets it to 0 and a state sets it to 1 on a transition. runLoop then runs another
	 * input and update pass in the same tick, so pass-through states such as 100, 140 and 150 take
	 * no frame time.
	 */
	public int stateChanged;
	
	public int inputReady;
	
	/**
	 * Cursor rows 0..4 of the main menu and the pause menu. Both wrap at the ends.
	 */
	public int mainMenuIndex;
	public int pauseMenuIndex;
	
	/**
	 * Counts menu ticks. It scrolls the tiled background and alternates the cursor frame.
	 */
	public int menuAnimTick;
	public int frameCounter;
	
	/**
	 * Step sizes summed into rowOffsets.
	 */
	public int[] stepTable;
	
	/**
	 * Extra vertical offset, in screen pixels, that drawText adds to every string.
	 */
	public int textBaseline;
	/**
	 * When true, the next driving tick restarts the level music and clears it.
	 */
	public boolean pendingMusicChange;
	/**
	 * Counts progress of the first loop in initGame. Indices below it are not handled again.
	 */
	public int imagesLoadedUpTo;
	/**
	 * Row of the route icon in images[5] for each stageIndex. Entries not set stay 0, the first
	 * row.
	 */
	public int[] dialogImageIndex;
	public Sprite hero;
	public Sprite[] sprites;
	public Image objectImage;
	public SpriteType[] spriteTypes;
	public ObjectSprite[] objects;
	public Effect[] effects;
	/**
	 * 600 map rows of 16 tile indices. loadLevel fills them from 100 stored rows repeated six
	 * times.
	 */
	public byte[][] mapData;
	/**
	 * Collision kinds, as updateState handles them: 0 nothing, 1 launch into the air, 2 stun, 3
	 * speed boost, 4 slow steering, 5 slow and slide, 7 exit, 8 low wall or bounce pad, 9 solid
	 * wall.
	 */
	public int[][] collisionTable;
	
	/**
	 * Six destination lines, one per targetGroup, said in dialogue stage 1.
	 */
	public static String[] replyTexts;
	
	/**
	 * Indexed [characterKind][line set][line]. Line sets 0..2 follow resultKind at payout, and set
	 * 3 is used in dialogue stage 2.
	 */
	public static String[][][] dialogTexts;
	
	/**
	 * Rows of {kind, x, y} for each object, with x and y in tenths. Holds six copies of the
	 * level's objects, shifted down 12000 per copy.
	 */
	public int[][] objectData;
	
	public VolumeControl volumeControl;
	
	/**
	 * Sets the defaults the loop relies on: state -1 for the logo, 1 for music, paced timing with
	 * a 100 ms tick, single-entry sprite and sprite type arrays, and the fixed back buffer. Images
	 * other than the canvas buffer are loaded later, in initGame and updateImages.
	 */
	public GameScreen(tabaxi midlet){
		timer = 0;
		inMainMenu = true;
		logoImage = null;
		menuImage = null;
		buttonImage = null;
		splashImage = null;
		savedState = 0;
		running = true;
		random = new Random();
		needsRedraw = 0;
		images = new Image[21];
		backBuffer = Image.createImage(176, 220);
		imageLoaded = new int[21];
		musicEnabled = 1;
		assetsLoaded = 0;
		rowOffsets = new int[52];
		leftSoftKey = 0;
		menuKey = 0;
		actionKey = 0;
		upKey = 0;
		downKey = 0;
		leftKey = 0;
		rightKey = 0;
		okKey = 0;
		okKeyPrev = 0;
		frameStartTime = 0;
		lastFrameTime = 0;
		frameDelay = 100;
		realtime = 1;
		skipCounter = 0;
		skipLimit = 0;
		pacedDriving = 1;
		score = 0;
		bestScore = 0;
		cameraX = 0;
		cameraY = 0;
		cameraTargetX = 0;
		cameraTargetY = 0;
		tileColumn = 0;
		tileRow = 0;
		columnDelta = 0;
		rowDelta = 0;
		stageIndex = 0;
		currentMusicTrack = 0;
		landedFlag = 0;
		spriteTotal = 1;
		spriteTypeCount = 1;
		mapStyle = 0;
		objectTotal = 0;
		objectScanStart = 0;
		stepPhase = 0;
		stunTimer = 0;
		levelHeight = 0;
		bonusTimer = 0;
		bonusStart = 0;
		slideFlag = 0;
		slowWalk = 0;
		effectCursor = 0;
		crashFlag = 0;
		characterKind = 0;
		levelGroup = 0;
		targetGroup = 0;
		dialogDone = 0;
		dialogStage = 0;
		dialogLine = 0;
		winCount = 0;
		priceValue = 0;
		pendingPayout = 0;
		payoutTotal = 0;
		attemptCount = 0;
		forceWalkFlag = 0;
		animTick = 0;
		winsPerStage = new int[24];
		resultKind = 0;
		pausedFlag = 0;
		state = -1;
		stateTimer = 0;
		drawNow = 0;
		stateChanged = 0;
		inputReady = 0;
		mainMenuIndex = 0;
		pauseMenuIndex = 0;
		menuAnimTick = 0;
		frameCounter = 0;
		stepTable = new int[52];
		textBaseline = 0;
		pendingMusicChange = false;
		imagesLoadedUpTo = 0;
		
		// Stages not listed keep icon row 0. The listed ones use row 1 or 2 of the route icons.
		dialogImageIndex = new int[24];
		
		
		dialogImageIndex[2] = 2;
		dialogImageIndex[3] = 2;
		dialogImageIndex[6] = 2;
		dialogImageIndex[7] = 2;
		dialogImageIndex[8] = 1;
		dialogImageIndex[9] = 1;
		dialogImageIndex[12] = 1;
		dialogImageIndex[13] = 1;
		dialogImageIndex[16] = 2;
		dialogImageIndex[17] = 2;
		dialogImageIndex[18] = 1;
		dialogImageIndex[19] = 1;
		dialogImageIndex[20] = 2;
		dialogImageIndex[21] = 2;
		dialogImageIndex[22] = 1;
		dialogImageIndex[23] = 1;  
		
		// Sized from spriteTotal and spriteTypeCount, both 1. initGame fills them, and
		// hero.typeIndex must stay below spriteTypeCount.
		sprites = new Sprite[spriteTotal];
		spriteTypes = new SpriteType[spriteTypeCount];
		effects = new Effect[10];
		// 600 rows by 16 columns. The collision pass and render bound their reads to these sizes.
		mapData = new byte[600][16];
		// Tile index -> collision kind, one table per map style
		collisionTable = new int[][] {
				{ 0, 0, 0, 0, 0, 0, 8, 9, 9,
				  0, 0, 0, 0, 0, 0, 8, 9, 9,
				  0, 0, 0, 0, 0, 0, 8, 9, 9,
				  0, 0, 0, 0, 2, 0, 0, 9, 9,
				  0, 0, 0, 8, 3, 1, 1, 9, 9,
				  0, 7, 0, 0, 0, 8, 8, 9, 9,
				  0, 0, 0, 0, 0, 8, 8, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 0, 0, 0, 5, 5, 5, 5, 9, 9,
				  2, 3, 8, 0, 0, 0, 0, 9, 9,
				  0, 0, 0, 1, 1, 8, 8, 9, 9,
				  0, 7, 0, 0, 0, 8, 8, 9, 9,
				  0, 0, 0, 0, 0, 8, 8, 9, 9,
				  5, 0, 0, 5, 0, 8, 8, 0, 0,
				  5, 0, 0, 5, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0 },
				{ 4, 5, 4, 8, 0, 4, 4, 9, 9,
				  2, 3, 8, 0, 0, 4, 4, 9, 9,
				  4, 4, 4, 0, 0, 4, 4, 9, 9,
				  4, 7, 4, 4, 4, 0, 0, 9, 9,
				  4, 4, 4, 4, 4, 1, 1, 9, 9,
				  0, 0, 0, 0, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0,
				  0, 0, 0, 0, 0, 0, 0, 0, 0 } };
		this.objectData = null;
		volumeControl = null;
		state = -1;
		// Full-screen mode gives the canvas the whole display, matching the 176x220 buffer.
		setFullScreenMode(true);
		
		// Taken once. Every draw helper receives this Graphics, and each one restores the
		// full-screen clip after drawing.
		backGraphics = backBuffer.getGraphics();
		
		Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);		
		
		this.timer = 0;
	}
	
	/**
	 * Loads "/Image/<name>.png". If loading fails it prints the name and returns null, so callers
	 * get null instead of an exception.
	 */
	private Image loadImage(String name)
	{
		Image img = null;
		try {
			img = Image.createImage("/Image/" + name + ".png");
		} catch (Exception ex) {
			System.out.println(name);
		}
		return img;
	}
	/**
	 * Copies the finished back buffer in one call. Anchor 0 means top-left, so the buffer covers
	 * the screen from the origin.
	 */
	public final void paint(Graphics g){
		g.drawImage(backBuffer, 0, 0, 0);
	}
	/**
	 * One-time setup run by runLoop before the first tick. Loads the menu and logo images, clears
	 * the buffer, computes rowOffsets and creates the hero, sprites and sprite types. Any
	 * exception is printed and setup stops at that point.
	 */
	public final void initGame() {
		try {
			
			this.state = -1;
				
			this.screenWidth = 176;
			this.screenHeight = 220;	
				
			this.menuImage = loadImage("s");
			this.buttonImage = loadImage("aa");
			
		
			clearScreen(this.backGraphics);		
		
			int n = 0;
			

			
			// First pass over the 52 slots. The logo and splash images are loaded on its first
			// iteration, and rowOffsets is filled for indices below 21.
			if (this.assetsLoaded == 0) {
					

				
				for (int i = 0; i < 52; i++) {
					
					
					if (this.logoImage == null) {
	
						this.logoImage = loadImage("logo");
						
						this.splashImage = loadImage("logo1");
					} 
					
					if (i >= this.imagesLoadedUpTo) {
	
						// Indices 21..27 are skipped by moving the loop counter, so the pass goes
						// on from 28.
						if (i >= 21 && i < 28) {
							i = 28;
						}
						
						// Running sum: entry i adds stepTable[0..i-1] to 1000. Example: stepTable
						// starting {5, 7} gives rowOffsets[2] = 1012.
						if (i < 21) {
							n = 1000;
							for (int k = 0; k < i; k++) {
								n += this.stepTable[k];
							}
							this.rowOffsets[i] = n;
						}
						

						this.imagesLoadedUpTo++;
					}
					
				}
			}
			n = 0;
			this.backGraphics.setColor(0, 0, 0);
			
			// Recomputes all 52 entries the same way, so indices skipped by the first pass are
			// filled too.
			for (int i = 0; i < 52; i++) {
				n = 1000;
				for (int k = 0; k < i; k++) {
					n += this.stepTable[k];
				}
				this.rowOffsets[i] = n;
			}	
	
			// Starts the clock now, so the first loop pass does not see a huge gap from time 0.
			this.lastFrameTime = System.currentTimeMillis();	
			
			// Placeholder hero. State 101 replaces it with one at the stage's start position, and
			// states 170 and 180 with scene positions.
			this.hero = new Sprite(0, 1600, 1600);
			
			for(n = 0; n < this.spriteTotal; ++n){
				this.sprites[n] = new Sprite(n, 0, 0);
			}

			for(n = 0; n < this.spriteTypeCount; ++n){
				this.spriteTypes[n] = new SpriteType(n);
			}
		} catch (Exception err) {
			System.err.println(err);
		}
	}
	
	/**
	 * Main thread body. It sets up, then loops until running is false: catch up logic ticks, then
	 * render and repaint. Leaving the loop, or an exception inside it, ends the application.
	 */
	public final void runLoop() {
		
		this.initGame();	
		this.repaint();
		this.serviceRepaints();
		
		this.state = -1;
						
		try {
			while (this.running) {	
				if(this.realtime == 1){
					this.frameStartTime = System.currentTimeMillis();
					// If more than four ticks behind, the backlog is dropped and only one tick
					// runs. Example: delay 66 and a 500 ms stall give lastFrameTime = now - 66, so
					// exactly one tick follows.
					if (this.frameStartTime - this.lastFrameTime > this.frameDelay * 4) {
						this.lastFrameTime = this.frameStartTime - this.frameDelay;
					}
					// Wait until a full frame interval has passed
					if (this.frameStartTime - this.lastFrameTime < this.frameDelay) {
						continue;
					}
				}	
				
				// Runs logic ticks until caught up with the clock. In unpaced mode (realtime 0)
				// the condition always holds, and the break below limits it to one tick per pass.
				while (((this.frameStartTime - this.lastFrameTime) >= this.frameDelay) || (this.realtime == 0)) {
					this.lastFrameTime += this.frameDelay;								
				
					// Repeats input and update while a state reports a transition. A chain such as
					// 140, 141, 120, 121 completes within one tick.
					do {	
						updateInput();						
						updateState();						
					} while (this.stateChanged == 1);							
		
					if (this.needsRedraw == 2) {
						this.drawNow = 1;
					}
		
					// Stops catching up after a tick that asked for a redraw, so that frame is
					// drawn before more ticks run. Example at 66 ms: 140 ms elapsed and no redraw
					// gives two ticks, then one render.
					if ((this.drawNow == 1) || (this.realtime == 0)) {
						break;
					}
				}
			
				// Frame thinning in unpaced mode. With skipLimit 3, passes 1 and 2 skip rendering
				// and pass 3 renders. With skipLimit 0, every pass renders. A redraw request
				// resets the count.
				this.frameCounter++;
				if (this.realtime == 0) {
					
					this.skipCounter++;
					if (this.drawNow == 1) {
						this.skipCounter = 0;
					}
					if (this.skipCounter >= this.skipLimit) {
						this.skipCounter = 0;
					} else if (this.skipCounter >= 1) {
						continue;
					}
				}

				render();							
				this.repaint();
				this.serviceRepaints();
			}
		} catch (Exception e) {
			System.err.println(e);
		}
		// Reached when a menu set running to false or an exception left the loop. The application
		// is destroyed through the shared tabaxi instance.
		tabaxi.instance.destroyApp(true);
	}
	
	/**
	 * Any release clears the held key, even if another key is still down, because only one code is
	 * tracked.
	 */
	public final void keyReleased(int key)
	{
		this.keyCode = 0;
	}
	
	/**
	 * Stores the raw code. updateInput turns it into flags on the next tick.
	 */
	public final void keyPressed(int key)
	{
		this.keyCode = key; }
	
	/**
	 * Called first in each update pass. It clears every flag and stateChanged, sets one flag from
	 * keyCode, then picks the tick length and pacing mode for the current state.
	 */
	public final void updateInput() {
		try {
			this.leftSoftKey = 0;
			this.menuKey = 0;
			this.actionKey = 0;
			this.upKey = 0;
			this.downKey = 0;
			this.leftKey = 0;
			this.rightKey = 0;
			this.okKey = 0;
			this.okKeyPrev = 0;		
		
			this.stateChanged = 0;								
			// Negative codes are navigation and soft keys.
			switch (this.keyCode) {
				case -1:
				case KEY_NUM2:			
					this.upKey = 1;
					break;
				case -2:
				case KEY_NUM8:				
					this.downKey = 1;
					break;
				case -3:
				case KEY_NUM4:
					this.leftKey = 1;
					break;
				case -4:
				case KEY_NUM6:				
					this.rightKey = 1;
					break;
				case -5:
					this.okKey = 1;
					break;
				case KEY_NUM5:				
					this.actionKey = 1;
					break;
				case -6:
					this.leftSoftKey = 1;
					break;
				case -11:
				case -7:
					this.menuKey = 1;
			}
			
			this.okKeyPrev = this.okKey;			
			this.inputReady = 1;					
			// Driving states 100-169 tick every 66 ms, all others every 33 ms. With pacedDriving
			// 0, driving runs unpaced. Leaving driving restores pacing and restarts the clock so
			// no catch-up burst follows.
			if ((this.state >= 100) && (this.state < 170)) {
				this.frameDelay = 66;
				if (this.pacedDriving == 0) {
					if (this.realtime == 1) {
						this.realtime = 0;
					}
				}
				if (this.pacedDriving == 1) {
					if (this.realtime == 0) {
						this.realtime = 1;
					}
				}
			}
			else {
				this.frameDelay = 33;
				if (this.pacedDriving == 0) {
					if (this.realtime == 0) {
						this.realtime = 1;
						this.frameStartTime = System.currentTimeMillis();
						this.lastFrameTime = this.frameStartTime;
					}
				}
			}
		} catch (Exception err) {
			System.err.println(err);
		}
	}
	
	/**
	 * Advances the state machine by one step from the current key flags. Each case does its work,
	 * sets the next state, and sets stateChanged when the next state should run in the same tick.
	 * Exceptions are printed, and the pause check after the switch still runs.
	 */
	public final void updateState(){
		
		try{
			switch(this.state){
				// Goes straight to state 0 without setting stateChanged, so the next step happens
				// on the next tick.
				case -1:
					
					this.state = 0;

					break;
				// Loads only images 1 (title) and 8 (HUD) and unloads the others. Then starts
				// track 0; a loop count other than 100 plays it once.
				case 0:
					int[] flags = new int[21];
					flags[1] = 1;
					flags[8] = 1;
					updateImages(flags);
					
					// playMusic stops the old player before creating the new one.
					playMusic(0, 1);	
					
					this.state += 1;
					this.needsRedraw = 2;
					this.stateChanged = 1;
					this.keyCode = 0;
					break;			
				// Title screen: any key, including one still held from before, goes to the main
				// menu and stops the music.
				case 1:

					if (this.keyCode != 0) {
						this.state += 1;
						this.needsRedraw = 2;
						this.stateChanged = 1;
						stopMusic();
					}
					this.keyCode = 0;
					break;
				// Main menu. up and down move the cursor with wraparound, so up from row 0 goes to
				// row 4. OK or the left soft key runs the selected row.
				case 2:
					this.keyCode = 0;
					this.menuAnimTick += 1;
		
					if ((this.upKey == 1) || ((this.upKey > 10) && (this.upKey % 2 == 1))) {
						this.mainMenuIndex -= 1;
						if (this.mainMenuIndex < 0) {
							this.mainMenuIndex = 4;
						}
					}		
		
					if ((this.downKey == 1) || ((this.downKey > 10) && (this.downKey % 2 == 1))) {
						this.mainMenuIndex += 1;
						if (this.mainMenuIndex > 4) {
							this.mainMenuIndex = 0;
						}
					}		
					// Without OK or the left soft key, this tick only moves the cursor.
					if ((this.okKey != 1) && (this.leftSoftKey != 1)) {
						break;
					}
					this.leftSoftKey = 0;
					
					// Row 0 starts a game. Row 1 toggles music, row 2 opens help, row 3 opens the
					// about screen and row 4 quits.
					if (this.mainMenuIndex == 0) {
						this.state = 100;
						this.stateChanged = 1;
					}

					if (this.mainMenuIndex == 1) {
						// Turning music on does not start a track; the next playMusic call does.
						// Turning it off also stops the current track.
						if (this.musicEnabled == 0) {
							this.musicEnabled = 1;
						}
						else {
							this.musicEnabled = 0;
							stopMusic();
						}
						this.needsRedraw = 2;
					}
					
					if (this.mainMenuIndex == 2) {
						this.inMainMenu = true;
						this.state = 3;
					}					
					if (this.mainMenuIndex == 3) {
						this.state = 4;
					}										
					// running false ends the while loop in runLoop, which then destroys the
					// application.
					if (this.mainMenuIndex == 4) {
						this.running = false;
					}		
					this.needsRedraw = 2;			
					break;				
				// Help screen. The menu key returns to whichever menu opened it, as recorded in
				// inMainMenu.
				case 3:
					this.menuAnimTick += 1;
					if (this.menuKey == 1) {
						if (this.inMainMenu) {
							this.state = 2;
						}
						else {
							this.state = 20;
						}
						this.menuKey = 0;
					}
					this.keyCode = 0;
					break;				
				case 4:
					this.menuAnimTick += 1;
					if (this.menuKey == 1) {
						this.state = 2;
					}
					this.keyCode = 0;
					break;							
				// Sets stateChanged on OK but does not change state, so the extra pass runs this
				// case again.
				case 6:
					this.menuAnimTick += 1;
					if (this.okKey == 1) {
						this.stateChanged = 1;
					}
					this.keyCode = 0;
					break;				
				// Pause menu, with the same cursor rules as the main menu. Row 0 resumes, 1
				// toggles music, 2 opens help, 3 goes back to the main menu and 4 quits.
				case 20:
					this.menuAnimTick += 1;
					this.keyCode = 0;		
					
					if ((this.upKey == 1) || ((this.upKey > 10) && (this.upKey % 2 == 1))) {
						this.pauseMenuIndex -= 1;
						if (this.pauseMenuIndex < 0) {
							this.pauseMenuIndex = 4;
						}
					}					
					if ((this.downKey == 1) || ((this.downKey > 10) && (this.downKey % 2 == 1))) {
						this.pauseMenuIndex += 1;
						if (this.pauseMenuIndex > 4) {
							this.pauseMenuIndex = 0;
						}
					}		
					if ((this.okKey != 1) && (this.leftSoftKey != 1)) {
						break;
					}
					this.leftSoftKey = 0;		
			
					if (this.pauseMenuIndex == 0) {
						// Resumes the state saved when the pause opened and restarts the last
						// track. Tracks above 4 play once, the others loop forever (loop code
						// 100).
						this.state = this.savedState;
						if (this.currentMusicTrack > 4)
							playMusic(this.currentMusicTrack, 1);
						else {
							playMusic(this.currentMusicTrack, 100);
						}
					}		
					
					if (this.pauseMenuIndex == 1) {
						if (this.musicEnabled == 0) {
							this.musicEnabled = 1;
						}
						else {
							this.musicEnabled = 0;
							stopMusic();
						}
						this.needsRedraw = 2;
					}		
					
					if (this.pauseMenuIndex == 2) {
						this.inMainMenu = false;
						this.state = 3;
					}		
					
					// The main menu cursor resets to row 0, so the next OK there starts a new
					// game.
					if (this.pauseMenuIndex == 3) {
						this.state = 2;
						this.mainMenuIndex = 0;
					}									
					
					if (this.pauseMenuIndex == 4) {
						this.running = false;
					}		
					this.needsRedraw = 2;
					break;								
				// Pause screen opened by the left soft key or by hiding the canvas. The same key
				// resumes, restarting music as the pause menu does.
				case 40:
					this.menuAnimTick += 1;
					if (this.leftSoftKey == 1) {
						this.leftSoftKey = 0;
						
						this.state = this.savedState;
						if (this.currentMusicTrack > 4)
							playMusic(this.currentMusicTrack, 1);
						else {
							playMusic(this.currentMusicTrack, 100);
						}
					}
					this.keyCode = 0;
					break;		
				// New game: clears per-stage wins, score and counters, and draws a start group.
				// Skips 101 and goes straight to the dialogue scene 170, which picks the first
				// stage.
				case 100:
		
					for (int i = 0; i < 24; i++) {
						this.winsPerStage[i] = 0;
					}
		
					// Unsigned shift clears the sign bit, so the remainder is in 0..5.
					this.levelGroup = ((this.random.nextInt() >>> 1) % 6);
		
					this.attemptCount = 0;
					this.score = 0;
					this.stateTimer = 0;

					this.winCount = 0;
					this.stageIndex = 0;
		
					this.state = 170;
					this.stateChanged = 1;		
					break;
				// Start banner shown for 45 ticks, about three seconds at 66 ms, before driving
				// begins in 103.
				case 102:
					this.stateTimer += 1;
					if (this.stateTimer == 45) {
						this.okKey += 1;			
						this.state += 1;
						this.stateTimer = 0;			
						this.stateChanged = 1;
					}			
					break;
				// Prepares a drive. Loads the stage, swaps images to the driving set, places hero
				// and camera, clears effects and per-run flags, then starts the level music on
				// loop. It moves to 102 and runs it in the same tick.
				case 101:					
					loadLevel(this.stageIndex);	

					// Driving images: 0 hero, 8 HUD, 20 banners, 9 + characterKind rider portrait,
					// 2 + mapStyle tileset, and 6 or 7 for objects. Every unflagged image is
					// unloaded first.
					int[] newFlags = new int[21];
					newFlags[0] = 1;
					newFlags[8] = 1;
					newFlags[20] = 1;				
	
					// Must come after loadLevel, because mapStyle comes from the level file.
					newFlags[(9 + this.characterKind)] = 1;
					newFlags[(2 + this.mapStyle)] = 1;
					if (this.mapStyle == 0) {
						newFlags[6] = 1;
					}
					if (this.mapStyle == 1) {
						newFlags[6] = 1;
					}
					if (this.mapStyle == 2) {
						newFlags[7] = 1;
					}
	
					updateImages(newFlags);					
					if (this.mapStyle == 0) {
						this.objectImage = this.images[6];
					}					
					if (this.mapStyle == 1) {
						this.objectImage = this.images[6];
					}					
					if (this.mapStyle == 2) {
						this.objectImage = this.images[7];
					} 	
	
	
					this.stateTimer = 0;
					this.state += 1;	
	
					// Start position per stageIndex, in tenths of map units. Example: {960, 960}
					// is map unit 96, 96, in tile column 8.
					int[][] startPositions = new int[][] { { 720, 960 }, { 960, 960 }, { 960, 960 }, { 960, 960 }, { 960, 960 }, { 720, 960 }, { 960, 960 }, { 960, 960 }, { 960, 960 }, { 960, 960 }, { 960, 1320 }, { 960, 960 }, { 720, 960 }, { 960, 960 }, { 600, 960 }, { 720, 1200 }, { 960, 960 }, { 960, 1200 }, { 960, 960 }, { 960, 1200 }, { 1440, 960 }, { 960, 960 }, { 960, 960 }, { 960, 960 } };	
					this.hero = new Sprite(0, startPositions[this.stageIndex][0], startPositions[this.stageIndex][1]);	
					// Puts the hero 48 units from the left and 36 from the top. Example: hero at
					// 960, 960 gives camera 48, 60 and tile column 48 / 12 = 4.
					this.cameraX = (this.hero.x / 10 - 48);
					this.cameraY = (this.hero.y / 10 - 36);	
					this.cameraTargetX = this.cameraX;
					this.cameraTargetY = this.cameraY;	
					this.tileColumn = (this.cameraX / 12);
					this.tileRow = (this.cameraY / 12);
	
					for (int i = 0; i < 10; i++) {
						this.effects[i] = null;
					}
					this.landedFlag = 0;
					this.objectScanStart = 0;
					this.stunTimer = 0;

					this.slideFlag = 0;
					this.crashFlag = 0;
					this.payoutTotal = 0;	
	
					// 48000 tenths is 4800 units, or 400 of the 600 map rows.
					this.levelHeight = 48000;
	
					System.gc();
					
					this.needsRedraw = 2;
					this.stateChanged = 1;
					playMusic(2 + this.mapStyle, 100);
					break;
		
				
				// One driving tick. Updates timers and speeds from keys, moves along x then y with
				// tile collisions, applies tile effects, hits objects, handles flight, effects and
				// camera, then checks for a crash or the finish.
				case 103:
					if (this.pendingMusicChange == true) {
						playMusic(2 + this.mapStyle, 100);
						this.pendingMusicChange = false;
					}			
					
					this.stateTimer += 1;
				
					this.stunTimer -= 1;
					this.bonusTimer -= 1;				
					
					// Timer checked with ==, so it fires on the single tick it reaches 0.
					if (this.bonusTimer == 0){
						this.state = 140;
						this.stateChanged = 1;
						break;
					}									
					if (this.stunTimer < 0){
						this.stunTimer = 0;
					}									
					// Forward speed while on the ground. Below 58 it gains 2; at 58 or 59 it snaps
					// to 60; above 60, after a boost, it loses 1 per tick. Example: 56 → 58 → 60,
					// and 100 → 99.
					if (this.hero.z == 0) {
						if (this.hero.velocityY < 58) {
							this.hero.velocityY += 2;
						}
						else if (this.hero.velocityY < 60) {
							this.hero.velocityY = 60;
						}
						else {
							this.hero.velocityY -= 1;
						}		
					}				
					// Gravity on the vertical speed, capped at 80. Negative z is height above the
					// road.
					this.hero.velocityZ += 8;
					if (this.hero.velocityZ > 80) {
						this.hero.velocityZ = 80;
					}								
					
					// Steering adds 16 per tick, or 8 when slowWalk is set. slowWalk here still
					// holds the previous tick's tile result, because it is reset and recomputed
					// further down.
					if (this.stunTimer == 0) {
						if (this.leftKey >= 1) {
							this.hero.velocityX -= 8;
							if (this.slowWalk == 0) {
								this.hero.velocityX -= 8;
							}
						}				
						if (this.rightKey >= 1) {
							this.hero.velocityX += 8;
							if (this.slowWalk == 0) {
								this.hero.velocityX += 8;
							}
						}				
						// With no steering key, sideways speed decays by 4 (or 2 when slowWalk)
						// and snaps to 0 within ±2. Example: 10 → 6 → 2 → 0.
						if ((this.leftKey == 0) && (this.rightKey == 0)) {
							if (this.hero.velocityX > 2 || this.hero.velocityX < -2){
								if (this.hero.velocityX > 0){
									this.hero.velocityX -= 2;
									if (this.slowWalk == 0) {
										this.hero.velocityX -= 2;
									}									
								}
								else if (this.hero.velocityX < 0){
									this.hero.velocityX += 2;
									if (this.slowWalk == 0) {
										this.hero.velocityX += 2;
									}
								}
							}
							else{
								this.hero.velocityX = 0;	
							}								
						}
						
						
					}				
					if (this.hero.velocityX > 60) {
						this.hero.velocityX = 60;
					}				
					if (this.hero.velocityX < -60) {
						this.hero.velocityX = -60;
					}
					
					// Braking removes 8 forward speed per tick. A result below 0 becomes 1, so a
					// brake never reverses the hero; an exact 0 stays 0.
					if (this.stunTimer == 0) {
						if ((this.okKey >= 1) || (this.actionKey == 1)) {
							this.hero.velocityY -= 8;		
							
							if (this.hero.velocityY < 0) {
								this.hero.velocityY = 1;
							}
						}
					}
					
					int slowTile = 0;
					boolean bouncePad = false;
					boolean speedUp = false;
					boolean stunTile = false;
					boolean bonusTile = false;
					boolean exitTile = false;
	
					// Reset before the probes, so these flags describe only the tiles touched this
					// tick.
					this.slideFlag = 0;
					this.slowWalk = 0;
	
					// Move along x (axis 0), then along y (axis 1), checking the tiles at the leading edge
					for (int axis = 0; axis < 2; axis++) {
						boolean blocked = false;
						int nextX = 0;
						int nextY = 0;
						int impactSpeed = 0;
						int halfSize = 0;
			
						// nextX and nextY are the proposed position. impactSpeed, used for damage, is
						// velocityX / 3 or velocityY / 2. Example: forward speed 60 into a wall gives
						// impactSpeed 30, so health drops by 3.
						if (axis == 0) {
							nextX = this.hero.x + this.hero.velocityX;
							nextY = 0;
							impactSpeed = this.hero.velocityX / 3;
							halfSize = spriteTypes[this.hero.typeIndex].halfHeight;
						}
						if (axis == 1) {
							nextX = 0;
							nextY = this.hero.y + this.hero.velocityY;
							impactSpeed = this.hero.velocityY / 2;
							halfSize = spriteTypes[this.hero.typeIndex].halfWidth;
						}
						if (impactSpeed < 0) {
							impactSpeed = -impactSpeed;
						}
			
						// hit is 1 for a block on x and 2 for a block on y. probedTiles layer 0
						// marks tiles on the full outline, for walls, and layer 1 marks tiles on
						// the outline shrunk by 4, for surface effects.
						int hit = 0;
						int[][][] probedTiles = new int[2][16][16];
						// The probe window is 8 by 8 tiles and starts 4 tiles up and left of the
						// hero's tile. Example: hero.x 960 is tile 8, so baseX is 4 and the window
						// covers columns 4..11.
						int baseY = this.hero.y / 120 - 4;
						int baseX = this.hero.x / 120 - 4;		
						
						for (int j = 0; j < 2; j++) {
							
							int inset = 0;
							int cell = 0;
							if (j == 0) {
								inset = 0;
							}
							else {
								inset = 4;
							}
							
							// Probes go on the side the hero moves toward. With zero velocity on
							// an axis they go on the negative side.
							int direction = -1;
							if ((axis == 0) && (this.hero.velocityX > 0)) {
							direction = 1;
							}
							else if ((axis == 1) && (this.hero.velocityY > 0)) {
							direction = 1;
							}		
						
							// Probes spaced 14 units along the leading edge. The count is
							// (halfSize - inset) * 2 / 12 + 1. Example: halfHeight 10 and inset 0
							// give 2 probes, at y - 10 and y + 4.
							for (int i = 0; i < (halfSize - inset) * 2 / 12 + 1; i++) {
								int px = 0;
								int py = 0;
								if (axis == 0) {
									py = (this.hero.y / 10 - (spriteTypes[this.hero.typeIndex].halfHeight - inset) + i * 14) / 12;							
									px = (nextX / 10 + direction * (spriteTypes[this.hero.typeIndex].halfWidth - inset)) / 12;
								}							
								if (axis == 1) {
									py = (nextY / 10 + direction * (spriteTypes[this.hero.typeIndex].halfHeight - inset)) / 12;							
									px = (this.hero.x / 10 - (spriteTypes[this.hero.typeIndex].halfWidth - inset) + i * 14) / 12;
								}									
								
								// Probes outside the 8 by 8 window are dropped.
								if ((py - baseY >= 0) && (py - baseY < 8) && (px - baseX >= 0) && (px - baseX < 8)) {
									probedTiles[j][(py - baseY)][(px - baseX)] = 1;
								}
							}
							
							
							// Adds one probe at the far end of the edge, which the 14-unit row may
							// not reach. In the example above that is y + 10.
							int px = 0;
							int py = 0;
							if (axis == 0) {
								py = (this.hero.y / 10 + (spriteTypes[this.hero.typeIndex].halfHeight - inset)) / 12;						
								px = (nextX / 10 + direction * (spriteTypes[this.hero.typeIndex].halfWidth - inset)) / 12;
							}						
							if (axis == 1) {
								py = (nextY / 10 + direction * (spriteTypes[this.hero.typeIndex].halfHeight - inset)) / 12;						
								px = (this.hero.x / 10 + (spriteTypes[this.hero.typeIndex].halfWidth - inset)) / 12;
							}										
							
							if ((py - baseY >= 0) && (py - baseY < 8) && (px - baseX >= 0) && (px - baseX < 8)) {
								probedTiles[j][(py - baseY)][(px - baseX)] = 1;
							}															
						}	
						
						
						// Only the first 8 columns can be marked. The bounds check keeps reads
						// inside the 600 by 16 map.
						for (int x = 0; x < 16; x++) {
							for (int y = 0; y < 8; y++) {
								if ((y + baseY >= 0) && (y + baseY < 600) && (x + baseX >= 0) && (x + baseX < 16)) {
									if (probedTiles[0][y][x] == 1) {
										// Tile kinds come from collisionTable[mapStyle]. Each
										// table has 81 entries, a 9 by 9 tileset grid, so map
										// bytes must stay in 0..80. Kind 9 always blocks. Kind 8
										// blocks at ground level, but on the tick right after a
										// landing (landedFlag 1) it acts as a bounce pad
										// instead.
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 8) && (this.landedFlag == 1)) {
											bouncePad = true;
										}									
										if (this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 9) {
											blocked = true;
											hit = axis + 1;
										}								
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 8) && (this.hero.z == 0) &&(this.landedFlag == 0)) {
											blocked = true;
											hit = axis + 1;
										}								
									}
									if (probedTiles[1][y][x] == 1) {
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 1) && (this.hero.z == 0)) {
											speedUp = true;
										}								
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 2) && (this.hero.z == 0)) {
											stunTile = true;
										}						
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 3) && (this.hero.z == 0)) {
											bonusTile = true;
										}						
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 4) && (this.hero.z == 0)) {
											this.slowWalk = 1;
										}						
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 5) && (this.hero.z == 0)) {
											slowTile = 1;
											this.slideFlag = 1;
											this.slowWalk = 1;
										}
										if ((this.collisionTable[this.mapStyle][(this.mapData[(y + baseY)][(x + baseX)])] == 7) && (this.hero.z == 0)) {
											exitTile = true;
										}
									}
								}
							}
						}
			
						// Horizontal limits: x below 120 or above 1800 tenths, about tile 1 to
						// tile 15 of 16, counts as hitting a wall on x.
						if ((axis == 0) && ((this.hero.x + this.hero.velocityX < 120) || (this.hero.x + this.hero.velocityX > 1800))) {
							hit = 1;
						}
			
						// Side hit: sideways speed reverses at a quarter and forward speed drops
						// by 2. Example: 40 becomes -10.
						if (hit == 1){
							this.hero.velocityX = (-this.hero.velocityX / 4);
							this.hero.velocityY -= 2;		
						}								
						// Front hit: forward speed reverses at an eighth. Example: 60 becomes -7.
						if (hit == 2) {
							this.hero.velocityY = (-this.hero.velocityY / 8);
						}
						// The move is applied right after each axis, so the y probes on the second
						// pass use the already updated x.
						if (axis == 0) {
							this.hero.x += this.hero.velocityX;
						}				
						if (axis == 1) {
							this.hero.y += this.hero.velocityY;
						}
						// Damage uses impactSpeed from before the bounce. Example: steering at -60
						// into a wall gives impactSpeed 20, so health drops by 2.
						if (blocked) {
							this.hero.health -= impactSpeed / 10;
						}
					}
					// Bounce pad: earns 25, costs health equal to a tenth of the landing speed,
					// and throws the hero back up at two thirds of that speed. Example: 80 costs 8
					// and gives -53.
					if (bouncePad == true) {
						this.payoutTotal += 25;
						this.hero.health -= this.hero.velocityZ / 10;
						this.hero.velocityZ = (-this.hero.velocityZ * 2 / 3);
					}				
					// Launch tile: -80 vertical speed lifts the hero. While z is below 0, ground
					// tiles and low walls no longer apply.
					if (speedUp == true) { 
						this.hero.velocityZ = -80;
					}				
					// The exit only counts when vertical speed is positive, which on the ground is
					// the gravity-capped value.
					if ((exitTile == true) && (this.hero.velocityZ > 0)) { 
						this.payoutTotal += 25;
						this.state = 160;
						this.stateChanged = 1;
						break;
					}				
					// Stun lasts 15 ticks and is restarted on every tick the hero touches such a
					// tile.
					if (stunTile == true) {
						this.stunTimer = 15;
					}				
					// Boost: forward speed jumps to 100, then the ground rule removes 1 per tick,
					// and 5 is added to the payout.
					if (bonusTile == true) {
						this.payoutTotal += 5;					
						this.hero.velocityY = 100;					
					}	
					
					// Slow surface brings forward speed down by 4 per tick to 40. Example: 60 → 56
					// → … → 44 → 40.
					if (slowTile == 1) {
						if (this.hero.velocityY > 44) {
							this.hero.velocityY -= 4;
						}
						else if (this.hero.velocityY > 40) {
							this.hero.velocityY = 40;
						}
						slowTile = 0;	
					}					
					if (slowTile == 2) {
						if (this.hero.velocityY > 54) {
							this.hero.velocityY -= 4;
						}
						else if (this.hero.velocityY > 50) {
							this.hero.velocityY = 50;
						} 	
					}	
					// The slide jitter stops once forward speed falls below 30.
					if (this.hero.velocityY < 30) {
						this.slideFlag = 0;
					}					
					// Walks objects from objectScanStart and stops at the first one more than 128
					// units below the camera top. Objects above the camera move objectScanStart
					// forward, so later ticks and render skip them.
					for (int i = this.objectScanStart; i < this.objectTotal;i++) {
						
						if (this.objects[i].baseY / 10 < this.cameraY) {
							this.objectScanStart = i;
						}
						
						if (this.objects[i].baseY / 10 > this.cameraY + 128) {
							break;
						}
		
						if (this.objects[i].state == 0) {			
							
							// Overlap test in map units: x spans compare half widths, y compares
							// the object's footprint from y - depth to y with the hero's height
							// span.
							if ((this.objects[i].x / 10 + this.objects[i].halfWidth > this.hero.x / 10 - spriteTypes[this.hero.typeIndex].halfWidth) && (this.objects[i].x / 10 - this.objects[i].halfWidth < this.hero.x / 10 + spriteTypes[this.hero.typeIndex].halfWidth)) {

								if ((this.objects[i].y / 10 > this.hero.y / 10 - spriteTypes[this.hero.typeIndex].halfHeight) && (this.objects[i].y / 10 - this.objects[i].depth < this.hero.y / 10 + spriteTypes[this.hero.typeIndex].halfHeight)) { 
									
									// -z / 10 is the hero's height above the road. Objects at
									// least that tall are hit. Example: z -300 is height 30, so
									// objects under 30 are jumped over.
									if (-this.hero.z / 10 <= this.objects[i].height) {
										if (this.objects[i].collidable == 1) {
											this.objects[i].state = 1;
											// Hit object flies off, with speed scaled by 14 / mass
											// and thrown upward by the sum of its speeds. Example:
											// mass 10, hero speed (20, 60) gives (14, 84) and
											// vertical -91.
											this.objects[i].velocityX = (this.hero.velocityX * 14 / this.objects[i].mass / 2);
											this.objects[i].velocityY = (this.hero.velocityY * 14 / this.objects[i].mass);
											this.objects[i].velocityZ = ((this.objects[i].velocityX < 0 ? this.objects[i].velocityX / 2 : -this.objects[i].velocityX / 2) + (this.objects[i].velocityY < 0 ? this.objects[i].velocityY : -this.objects[i].velocityY));
											// Hero keeps 10 / (10 + (mass - 10) / 2) of its speed.
											// Example: mass 10 keeps all, mass 30 keeps half. The
											// payout gains mass / 2.
											this.hero.velocityX = (this.hero.velocityX * 10 / (10 + (this.objects[i].mass - 10) / 2));
											this.hero.velocityY = (this.hero.velocityY * 10 / (10 + (this.objects[i].mass - 10) / 2));
											this.payoutTotal += this.objects[i].mass / 2;
											// Spark placed halfway between hero and object, in the
											// ring slot after the last one used.
											this.effects[this.effectCursor] = new Effect(this.hero.x + (this.objects[i].x - this.hero.x) / 2, this.hero.y + (this.objects[i].y - this.hero.y) / 2);
											this.effectCursor += 1;
											if (this.effectCursor == 10) {
												this.effectCursor = 0;
											}
										}
									}
								}
							}
						}	
		
						// Flying object: gravity 8 per tick. Once z goes above 0 it gets state 2,
						// and render no longer draws it.
						if (this.objects[i].state == 1) {		
							
							this.objects[i].velocityZ += 8;
							this.objects[i].z += this.objects[i].velocityZ;		
							if (this.objects[i].z > 0) {
								this.objects[i].state = 2;	
							}		
							
							this.objects[i].x += this.objects[i].velocityX;
							this.objects[i].y += this.objects[i].velocityY;
						}
					}		
					// landedFlag is 1 only on the tick the hero lands. The next tick's collision
					// pass reads it for bounce pads.
					this.landedFlag = 0;
					// Height changes only while in the air or rising. Reaching the road clamps z
					// to 0 and marks the landing.
					if ((this.hero.z < 0) || (this.hero.velocityZ < 0)) {
						this.hero.z += this.hero.velocityZ;
						if (this.hero.z >= 0) {
							this.hero.z = 0;
							this.landedFlag = 1;
						}
					}		
					
					// Each spark lives 6 ticks. render shows frame / 2, so three images.
					for (int i = 0; i < 10; i++) {
						if (this.effects[i] != null) {
							this.effects[i].frame += 1;	
						
							if (this.effects[i].frame == 6) {
								this.effects[i] = null;	
					
								System.gc();
							}
						}
					}		
					
					// Camera target keeps the hero 60 units from the left and 16 from the top,
					// leaving most of the view for the road ahead.
					this.cameraTargetX = (this.hero.x / 10 - 60);
					this.cameraTargetY = (this.hero.y / 10 - 16);	
					
					if (this.cameraTargetX < 0) {
						this.cameraTargetX = 0;
					}
				
					// Clamps the horizontal target to 0..105.
					if (this.cameraTargetX > 105) {
						this.cameraTargetX = 105;
					}
				
					// Stops the camera 128 units before levelHeight, for example 4672 with 48000.
					if (this.cameraTargetY > this.levelHeight / 10 - 128) {
						this.cameraTargetY = (this.levelHeight / 10 - 128);
					}		
					// Moves a third of the remaining gap. Example: from 0 toward 30: 10, 16, 20.
					this.cameraX += (this.cameraTargetX - this.cameraX) / 3;
					int tile = this.cameraX / 12;	
					
					// Crossing a tile column sets a direction. stepPhase then advances by 2 modulo
					// 3, cycling 0, 2, 1.
					if (this.tileColumn != tile) {
						if (this.tileColumn > tile) { 
							this.columnDelta = 1;
						}
					
						if (this.tileColumn < tile) {
							this.columnDelta = -1;
						}
					}
					
					this.tileColumn = tile;	
					if ((this.columnDelta != 0) && (this.pausedFlag == 0)) {
						this.stepPhase += 2;
						if (this.stepPhase >= 3) {
							this.stepPhase -= 3;
						}
						this.columnDelta = 0;
					}		
					this.cameraY += (this.cameraTargetY - this.cameraY) / 3;
					tile = (this.cameraY / 16);	
					
					if (this.tileRow != tile) {
						if (this.tileRow > tile) {
						this.rowDelta = 1;
						}
						
						if (this.tileRow < tile) {
						this.rowDelta = -1;
						}
					}
					
					this.tileRow = tile;
					
					if ((this.rowDelta != 0) && (this.pausedFlag == 0)) {
						this.stepPhase += 2;
						if (this.stepPhase >= 3) {
							this.stepPhase -= 3;
						}
						this.rowDelta = 0;
					}
					
					// Health is checked before the finish line, so a crash on the last tick still
					// ends as a crash.
					if (this.hero.health <= 0) {
						this.hero.health = 0;
						this.state = 150;
						this.stateChanged = 1;
						break;
					}	
					
					if (this.hero.y > this.levelHeight) {
						this.state = 130;
						this.stateChanged = 1;
					}
					break;						
				// Game over. Plays track 5 once and shows the result until OK or action, then
				// records the best score and goes back to the main menu.
				case 120:	
		
					playMusic(5, 0);
					this.stateTimer = 0;
					this.state += 1;
					this.stateChanged = 1;
					break;
				case 121:
					this.stateTimer += 1;
					if ((this.okKey == 1) || (this.actionKey == 1)) {
						if (this.score > this.bestScore) {
							this.bestScore = this.score;
						}		
					
						this.state = 2;
						this.stateChanged = 1;
						this.keyCode = 0;
						stopMusic();
					}
					break;			
				// Finish line: track 6 plays once, the hero settles for 30 ticks and then 18 more
				// in 132, then the payout scene 180 follows.
				case 130:	    
					playMusic(6, 0);
					this.state += 1;
					this.stateChanged = 1;
					this.stateTimer = 0;
					break;
				case 131:
					this.stateTimer += 1;
					this.hero.velocityZ += 8;
					if (this.hero.velocityZ > 80) {
						this.hero.velocityZ = 80;
					} 	
					this.hero.z += this.hero.velocityZ;
					if (this.hero.z >= 0) {
						this.hero.z = 0;
						this.landedFlag = 1;
					}		
					if (this.stateTimer == 30) {
						this.stateTimer = 0;
						this.state += 1;
						this.stateChanged = 1;
					}
					break;	
				case 132:   
					this.stateTimer += 1;
					this.hero.velocityZ += 8;
					if (this.hero.velocityZ > 80) {
						this.hero.velocityZ = 80;
					}
		
					this.hero.z += this.hero.velocityZ;
					if (this.hero.z >= 0) {
						this.hero.z = 0;
						this.landedFlag = 1;
					}		
					if (this.stateTimer == 18) {
						this.state = 180;
						this.stateChanged = 1;
					}
					break;				
				// Time ran out: goes through 141 straight to game over 120 in the same tick.
				case 140:
					this.state += 1;
					this.stateChanged = 1;
					this.stateTimer = 0;
					break; 
				case 141:
					this.state = 120;
					this.stateChanged = 1;
					break;				
				// Crash: crashFlag makes the game-over screen draw the wrecked hero. 151 plays a
				// 10-tick animation, then goes to 120.
				case 150:
					this.crashFlag = 1;
					this.state += 1;
					this.stateChanged = 1;
					this.stateTimer = 0;
					break; 
				case 151:
					this.stateTimer += 1;
					// In unpaced mode the tick sleeps 20 ms, so the short animation stays visible.
					if(this.realtime == 0){
						Thread.sleep(20L);
					}
					if (this.stateTimer == 10) {
						this.state = 120;
						this.stateChanged = 1;
					}
					break;
				// Exit tile: 8 ticks of shrink animation, then 60 health is taken. With health
				// left, 162 shows 10 ticks of reverse animation and drops the hero back in;
				// otherwise game over.
				case 160:
					this.state += 1;
					this.stateChanged = 1;
					this.stateTimer = 0;
					break;	
				case 161:
					this.stateTimer += 1;
					if(this.realtime == 0){
						Thread.sleep(20L);
					}
					
					if (this.stateTimer == 8) {
						this.hero.health -= 60;
						if (this.hero.health < 0) {
							this.hero.health = 0;
						}				
						if (this.hero.health > 0) {
							this.state += 1;
							this.stateTimer = 0;
							this.stateChanged = 1;									
						}	
						else{

							this.state = 120;
							this.stateChanged = 1;
						}
					}
					break;						
				case 162:
					this.stateTimer += 1;
					if(this.realtime == 0){
						Thread.sleep(20L);
					}
					// Re-entry: the hero restarts with forward speed 30 and lifted by vertical
					// speed -60, back in the driving tick 103.
					if (this.stateTimer == 10) {
						this.hero.velocityX = 0;
						this.hero.velocityY = 30;
						this.hero.velocityZ = -60;

						this.state = 103;
						this.stateChanged = 1;					
					}	
					break;			
				// Starts the dialogue scene. Loads the scene images, picks rider, line and
				// destination, and works out stageIndex, time limit and fare.
				case 170:
					flags = new int[21];
					flags[5] = 1;
					flags[9] = 1;
					flags[10] = 1;
					flags[11] = 1;
					flags[12] = 1;
					flags[13] = 1;
					flags[14] = 1;
					flags[18] = 1;
					flags[19] = 1;
					flags[20] = 1;
					// Backgrounds are shared by pairs of groups: groups 0-1 use image 15, 2-3 use
					// 16 and 4-5 use 17.
					flags[(15 + this.levelGroup / 2)] = 1;					
				
					updateImages(flags);					

					playMusic(1, 100);					

					this.dialogDone = 0;
					this.dialogStage = 0;					

					this.characterKind = ((this.random.nextInt() >>> 1) % 4);
					this.dialogLine = ((this.random.nextInt() >>> 1) % 4);
					// Adds 1..5 before taking the remainder, so the destination always differs
					// from the start group.
					this.targetGroup = ((this.levelGroup + (this.random.nextInt() >>> 1) % 5 + 1) % 6);
					// Example: start 2 and destination 5 give 8 + 5 - 2 = 11; start 2 and
					// destination 0 give 8. Start 0 and destination 1 give -1, which the next
					// check raises to 0.
					this.stageIndex = (this.levelGroup * 4 + this.targetGroup);
					if (this.targetGroup > this.levelGroup) {
						this.stageIndex -= 2;
					}
					if (this.stageIndex < 0) {
						this.stageIndex = 0;
					}					
					
					int[] bonusStarts = new int[] { 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000, 3000 };	
					int[] prices = new int[] { 2000, 6500, 4500, 8400, 4400, 8500, 2100, 6500, 2000, 6800, 4200, 9200, 4100, 8900, 2300, 6600, 2100, 6400, 4100, 8000, 4300, 8700, 2100, 6300 };				
					
					// Scene coordinates are screen pixels, not tenths. The vehicle enters from x
					// -32.
					this.hero = new Sprite(0, -32, 63);				
					// Start and destination in the same background pair: a token ride with 100
					// ticks, fare 100 and health 0. The scene then skips the drive.
					if (this.levelGroup / 2 == this.targetGroup / 2) {

						this.hero.health = 0;
						this.bonusTimer = 100;
						this.priceValue = 100;
					}
					else {
						// Time limit shrinks by 100 ticks per finished ride in this game and per
						// earlier win on this stage, but never below 1000. Example: 5 rides and 2
						// stage wins give 2300.
						this.bonusStart = (bonusStarts[this.stageIndex] - (this.winCount + this.winsPerStage[this.stageIndex]) * 100);			
						this.bonusTimer = this.bonusStart;
						if (this.bonusTimer < 1000) {
							this.bonusTimer = 1000;
						}		
						// Fare is the stage base plus 100 per finished ride.
						this.priceValue = (prices[this.stageIndex] + this.winCount * 100);
					}			
					this.attemptCount += 1;
					this.forceWalkFlag = 0;
					this.state += 1;			
				
					this.needsRedraw = 2;
					this.stateTimer = 0;
					this.animTick = 0;
					this.stateChanged = 1;					
					break;							
				// Wipe-in lasting 16 ticks, then the interactive scene.
				case 171:
				
					this.stateTimer += 1;							
					if ((this.stateTimer == 16) ) {

						this.state += 1;
						this.stateTimer = 0;
						this.stateChanged = 1;
						this.needsRedraw = 2;
					}
					break;				
				// Vehicle rolls 2 pixels per tick while right is held or forceWalkFlag is set.
				// Past x 10 the rider speaks (stage 1), past 55 stage 2 starts, and past 93 the
				// scene ends.
				case 172:
					this.stateTimer += 1;
					this.animTick += 1;							
					
					if (((this.rightKey >= 1) ) || (this.forceWalkFlag == 1)) {
						// On the fourth scene since the last ride, driving past x 50 accepts
						// without a key.
						if ((this.attemptCount == 4) && (this.hero.x > 50) && (this.dialogDone == 0)) {	
							this.dialogDone = 1;

							this.needsRedraw = 2;
						}		
						this.hero.x += 2;				
						if (this.hero.x > 55) {
							if (this.dialogStage == 1) {

								this.needsRedraw = 2;
							}	
							this.dialogStage = 2;
						}
						else if (this.hero.x > 10) {
							if (this.dialogStage == 0) {

								this.needsRedraw = 2;
							}	
							this.dialogStage = 1;
							// Auto-walk started in stage 0 stops at x 25 if the ride is not yet
							// accepted, so the player can accept.
							if ((this.dialogDone == 0) && (this.hero.x > 25)) {
								this.forceWalkFlag = 0;
							}
						}
					}
					if (this.upKey >= 1) {
						this.hero.y -= 1;
						if (this.hero.y < 60) {
							this.hero.y = 60;
						}
					}
					
					if (this.downKey >= 1) {
						this.hero.y += 1;
						if (this.hero.y > 64) {
							this.hero.y = 64;
						}
					}			
					// OK or action starts auto-walk in stage 0 or once accepted.
					if (((this.okKey == 1) || (this.actionKey == 1)) && ((this.dialogDone == 1) || (this.dialogStage == 0))) {
						this.forceWalkFlag = 1;
					}
					
					// OK or action during stage 1 accepts the ride.
					if (((this.okKey == 1) || (this.actionKey == 1)) && (this.dialogStage == 1) && (this.dialogDone == 0)) {	
						this.dialogDone = 1;		
						this.needsRedraw = 2;
					}
					
					if (this.hero.x > 93) { 
			
						this.state += 1;	
						this.needsRedraw = 2;
						this.stateTimer = 0;						
						this.stateChanged = 1;
					}
					break;				
				// Wipe-out lasting 18 ticks. An accepted ride goes to the drive (101), or straight
				// to arrival for a token ride. A refused ride starts a new scene with a new rider.
				case 173:
					this.stateTimer += 1;
					this.animTick += 1;						
					
					if (this.stateTimer == 18) {
						if (this.dialogDone == 1) {
							if (this.levelGroup / 2 == this.targetGroup / 2) {
								this.state = 180;
								this.stateChanged = 1;
							}
							else{
								this.state = 101;
								this.stateChanged = 1;
							}
						}
						else{
							this.state = 170;
							this.stateChanged = 1;
						}
					}
					break;
			
				// Arrival scene. Loads the destination background, credits the stage win, works
				// out the payout and its rating, and places the vehicle at x -48.
				case 180:
					flags = new int[21];
							
					flags[5] = 1;
					flags[9] = 1;
					flags[10] = 1;
					flags[11] = 1;
					flags[12] = 1;
					flags[13] = 1;
					flags[14] = 1;		
					flags[18] = 1;
					flags[19] = 1;	
					flags[20] = 1;							
					flags[(15 + this.targetGroup / 2)] = 1;		
	
					updateImages(flags);				
	
					playMusic(1, 100);						

					this.attemptCount = 0;							
							
					if (this.levelGroup / 2 != this.targetGroup / 2) {
					this.winsPerStage[this.stageIndex] += 1;
					}
					
					// Bonus: a third of the remaining time plus 5 per health point, added to what
					// the drive earned.
					this.payoutTotal += this.bonusTimer / 3;				
					this.payoutTotal += this.hero.health * 5;
				
					// Scaled by fare / 3000, so a 6000 fare doubles the bonus.
					this.payoutTotal = (this.payoutTotal * this.priceValue / 3000);
				
					// Best case: full health at 7 per point plus half the starting time, with the
					// same scaling.
					int bestPayout = ((this.hero.maxHealth * 7 + this.bonusStart / 2) * this.priceValue / 3000);
				
					// Rating is the payout in thirds of the best case, capped at 2. Example: fare
					// 3000, maxHealth 100, bonusStart 3000 gives best 2200 and thirds of 733; a
					// payout of 850 rates 1.
					this.resultKind = (this.payoutTotal / (bestPayout / 3));
									
					if (this.resultKind > 2) {
						this.resultKind = 2;
					}				
					// Token rides always pay 1 and get the lowest rating.
					if (this.levelGroup / 2 == this.targetGroup / 2) {
						this.payoutTotal = 1;
						this.resultKind = 0;	
					}				
	
					this.hero = new Sprite(0, -48, 64);
					this.state += 1;	
					
					this.needsRedraw = 2;
					this.stateChanged = 1;						
					this.stateTimer = 0;
					break;					
				case 181:
					this.stateTimer += 1;
					if ((this.stateTimer == 16) ) {
	
						this.state += 1;
						this.needsRedraw = 2;
						this.stateTimer = 0;
						this.stateChanged = 1;
					}
					break;
				// Vehicle rolls in to x 25 and the rider waits for confirmation.
				case 182:
					this.stateTimer += 1;
					if (this.upKey >= 1) {
						this.hero.y -= 1;
						if (this.hero.y < 60) {
							this.hero.y = 60;
						}
					}
					
					if (this.downKey >= 1) {
						this.hero.y += 1;
						if (this.hero.y > 64) {
							this.hero.y = 64;
						}
					}					

					this.hero.x += 2;
							
					if (this.hero.x > 25) {

						this.state += 1;
						this.needsRedraw = 2;						
						this.stateChanged = 1;
					}
					break;			
				// On OK or action the fare is queued for counting into score.
				case 183:
					this.stateTimer += 1;
					if ((this.okKey == 1) || (this.actionKey == 1)) {
	
						this.pendingPayout = this.priceValue;
	
						this.state += 1;	
						this.needsRedraw = 2;
						this.stateChanged = 1;				
						this.keyCode = 0;
					}
					break;							
				// Counts a quarter of what remains into score each tick, at least 1 while anything
				// remains. Example: 2000 gives 500, 375, 281, ….
				case 184:
					this.stateTimer += 1;
						
				
					int step = this.pendingPayout / 4;
					if ((this.pendingPayout > 0) && (step == 0)) {					
						step = 1;
					}	
					this.score += step;
					this.pendingPayout -= step;
		
					if ((this.okKey == 1) || (this.actionKey == 1)) {
		
						this.state += 1;	
						this.needsRedraw = 2;						
						this.stateChanged = 1;		
						this.keyCode = 0;
		 			}
					break;
				// Keeps counting. OK or action queues payoutTotal on top of whatever is still
				// counting.
				case 185:
					this.stateTimer += 1;
					
					step = this.pendingPayout / 4;
					if ((this.pendingPayout > 0) && (step == 0)) {					
						step = 1;
					} 	
					this.score += step;
					this.pendingPayout -= step;		
					if ((this.okKey == 1) || (this.actionKey == 1)) {
						this.pendingPayout += this.payoutTotal;			
					
						this.state +=1;	
						this.needsRedraw = 2;						
						this.stateChanged = 1;				
						this.keyCode = 0;
					}		
					break;			
				// Vehicle drives off while the counting continues, and the scene ends past x 95.
				case 186:
					this.stateTimer += 1;
					if (this.upKey >= 1) {
						this.hero.y -= 1;
						if (this.hero.y < 60) {
							this.hero.y = 60;
						}
					}
					
					if (this.downKey >= 1) {
						this.hero.y += 1;
						if (this.hero.y > 64) {
							this.hero.y = 64;
						}
					}			
					
					step = this.pendingPayout / 4;
					if ((this.pendingPayout > 0) && (step == 0)) {					
						step = 1;
					}				
					this.score += step;
					this.pendingPayout -= step;		
					
					this.hero.x += 2;					
					
					if (this.hero.x > 95) {	
			
						this.state += 1;	
						this.needsRedraw = 2;						
						this.stateTimer = 0;						
						this.stateChanged = 1;					
					}
					break;				
				// After 18 ticks any amount still counting goes into score at once. The
				// destination becomes the new start and the next scene begins.
				case 187:
					this.stateTimer += 1;						
			
					step = this.pendingPayout / 4;
					if ((this.pendingPayout > 0) && (step == 0)) {					
						step = 1;
					}			
					this.score += step;
					this.pendingPayout -= step;					
					
					if (this.stateTimer == 18) {
						if (this.pendingPayout > 0) {
							this.score += this.pendingPayout;
							this.pendingPayout = 0;
						}	
						this.winCount += 1;						
						
						this.levelGroup = this.targetGroup;						
						
						this.state = 170;						
						this.stateChanged = 1;	
					}
					break;			
			}		
		}catch(Exception err){
			System.err.println(err);
		}	
		// These are the in-game states. The menu key opens the pause menu (20) and the left soft
		// key the pause screen (40). savedState remembers where to resume. This runs after the
		// switch even if the switch threw.
		if ((this.state == 102) || (this.state == 103) || (this.state == 121) || (this.state == 131) || (this.state == 132) || (this.state == 141) || (this.state == 151) || (this.state == 161) || (this.state == 162) || (this.state == 171) || (this.state == 172) || (this.state == 173) || (this.state == 181) || (this.state == 182) || (this.state == 183) || (this.state == 184) || (this.state == 185) || (this.state == 186) || (this.state == 187)) {
			if (this.menuKey == 1) {
				this.savedState = this.state;
				this.state = 20;
				this.pauseMenuIndex = 0;
				this.keyCode = 0;
				stopMusic();
			}			
			
			if (this.leftSoftKey == 1) {
				this.savedState = this.state;
				this.state = 40;
				this.keyCode = 0;
				stopMusic();
			}
		}
	}
	
	/**
	 * Fills the screen with 24-unit tiles from the top-left of menuImage, scrolled diagonally by
	 * menuAnimTick % 48 / 2. Example: tick 10 shifts them 5 units, or 10 pixels.
	 */
	public final void drawBackground(Graphics g){
		for (int i = 0; i < 10; i++) {
			for (int j = 0; j < 14; j++) {
				drawScaledFrame(g, this.menuImage, i * 24 - 
				this.menuAnimTick % 48 / 2, j * 24 - this.menuAnimTick % 48 / 2, 0, 0, 24, 24);
			}
		}
	}
	
	
	/**
	 * Draws the current state into backBuffer. States not listed draw nothing and keep the
	 * previous picture. It clears drawNow first and prints any exception.
	 */
	public final void render() {
		try {
			
			this.drawNow = 0;
			
			switch (this.state) {
				
				// Logo screen. After 15 frames this also moves the state to 0.
				case -1:
					this.timer += 1;
					this.backGraphics.drawImage(this.logoImage, 0, 0, 0);
					drawFrame(logoImage, 0, 0, 0, 0, 176, 208, backGraphics);
					if (this.timer > 15) {
						this.state = 0;
						this.timer = 0;
					}
					break;

				case 0:
					this.backGraphics.setColor(255, 255, 255);
					this.backGraphics.fillRect(0, 0, 176, 220);
					this.timer += 1;
					this.backGraphics.drawImage(this.splashImage, 0, 0, 0);
					if (this.timer > 15) {
						this.state = 1;
						this.timer = 0;
					}
					break;
				// Title image drawn only when a full redraw is requested, so the picture stays
				// until the menu replaces it.
				case 1:
					
					if (this.needsRedraw == 2) {
						drawScaledFrame(this.backGraphics, 
						this.images[1], 0, 0, 0, 0, 88, 110);					
					}
					
					break;
				// Drops the splash, logo and title images so they can be reclaimed, then draws the
				// five menu rows 30 pixels apart. The music icon shows its off or on frame.
				case 2:
					this.splashImage = null;
					this.logoImage = null;			
					this.images[1] = null;
					drawBackground(backGraphics);					
					drawFrame(menuImage, 53, 35, 51, 0, 72, 17, backGraphics);
					drawFrame(menuImage, 53, 65, 51, 34, 36, 17, backGraphics);
					drawFrame(menuImage, 53, 95, 51, 17, 72, 17, backGraphics);
					drawFrame(menuImage, 53, 125, 0, 85, 50, 17, backGraphics);
					drawFrame(menuImage, 53, 155, 51, 68, 72, 17, backGraphics);
					if (musicEnabled == 0) {
						drawFrame(menuImage, 100, 65, 105, 34, 18, 18, backGraphics);
					}	 				
					else {
						drawFrame(menuImage, 100, 65, 88, 34, 16, 17, backGraphics);
					}
					// Cursor beside the selected row. Its source frame alternates between x 0 and
					// 24 with menuAnimTick.
					drawFrame(menuImage, 20, 35 + this.mainMenuIndex * 30, 
					this.menuAnimTick % 2 * 24, 50, 24, 17, backGraphics);
					drawFrame(buttonImage, 0, 200, 0, 0, 42, 20, backGraphics);
					break;
				// Fixed lines of help text over the scrolling background, with the back label at
				// the bottom right.
				case 3:
					drawBackground(backGraphics);
					this.backGraphics.setColor(255, 255, 255);
					this.backGraphics.drawString("操作说明", 64, 10, 0);
					this.backGraphics.drawString("左软键：确定/暂停", 18, 40, 0);
					this.backGraphics.drawString("右软键：菜单", 18, 60, 0);
					this.backGraphics.drawString("导航键左/数字键4：", 18, 80, 0);
					this.backGraphics.drawString("向左走", 98, 100, 0);
					this.backGraphics.drawString("导航键右/数字键6：", 18, 120, 0);
					this.backGraphics.drawString("向右走", 98, 140, 0);
					this.backGraphics.drawString("数字键5/确定键：", 18, 160, 0);
					this.backGraphics.drawString("刹车", 98, 180, 0);
					drawFrame(buttonImage, 134, 200, 42, 0, 42, 20, backGraphics);
					break;
				// Fixed lines of about text, laid out like the help screen.
				case 4:
					drawBackground(backGraphics);
					this.backGraphics.setColor(255, 255, 255);
					this.backGraphics.drawString("关于", 64, 10, 0);
					this.backGraphics.drawString("业务名称:疯狂的士", 18, 40, 0);
					this.backGraphics.drawString("版本:1.00", 18, 60, 0);
					this.backGraphics.drawString("提供商:示例公司", 18, 80, 0);
					this.backGraphics.drawString("开发商:示例公司", 18, 100, 0);
					this.backGraphics.drawString("客服电话:", 18, 120, 0);
					this.backGraphics.drawString("000-12345678", 18, 140, 0);
					this.backGraphics.drawString("EMAIL:", 18, 160, 0);
					this.backGraphics.drawString("service@mail.example ", 18, 180, 0);
					drawFrame(buttonImage, 134, 200, 42, 0, 42, 20, backGraphics);
					break;				
				// Pause menu, laid out like the main menu with a different first row.
				case 20:
					drawBackground(backGraphics);
					drawFrame(menuImage, 53, 35, 51, 85, 72, 17, backGraphics);
					drawFrame(menuImage, 53, 65, 51, 34, 36, 17, backGraphics);
					drawFrame(menuImage, 53, 95, 51, 17, 72, 17, backGraphics);
					drawFrame(menuImage, 53, 125, 51, 51, 72, 17, backGraphics);
					drawFrame(menuImage, 53, 155, 51, 68, 72, 17, backGraphics);
					if (this.musicEnabled == 0) {
						drawFrame(menuImage, 100, 65, 105, 34, 18, 17, backGraphics);
					}
					else {
						drawFrame(menuImage, 100, 65, 88, 34, 16, 17, backGraphics);
					}
					drawFrame(menuImage, 20, 35 + this.pauseMenuIndex * 30, 
					this.menuAnimTick % 2 * 24, 50, 24, 17, backGraphics);
					drawFrame(buttonImage, 0, 200, 0, 0, 42, 20, backGraphics);
					break;
				// Pause banner from images[20], source row 56.
				case 40:
					drawBackground(backGraphics);
					drawFrame(images[20], 28, 90, 0, 56, 120, 28, backGraphics);
					break;
				// Driving view: tiles, hero, objects, HUD, airborne hero, sparks, then the banners
				// for the state.
				case 102:
				case 103:	
				case 121:	
				case 131:	
				case 132:	
				case 141:	
				case 151:	
				case 161:	
				case 162:						
					if (this.pausedFlag == 0) {
						for (int i = 0; i < 17; i++) {
							for (int j = 0; j < 22; j++) {
								// Draws a 17 by 22 tile window from the camera's tile and skips
								// cells outside the 600 by 16 map. drawScaledFrame culls what
								// falls off screen.
								if ((this.cameraX / 12 + i >= 0) && (this.cameraX / 12 + i < 16) && (this.cameraY / 12 + j >= 0) && (this.cameraY / 12 + j < 600)) {
									// Tile byte b sits at column b % 9 and row b / 9 of the
									// tileset; 12 is added to y to leave room for the HUD.
									// Example: 31 is column 4, row 3, so source (48, 36).
									drawScaledFrame(this.backGraphics, this.images[(this.mapStyle + 2)], i * 12 - this.cameraX % 12, j * 12 - this.cameraY % 12 + 12, (this.mapData[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] % 9 * 12), (this.mapData[(this.cameraY / 12 + j)][(this.cameraX / 12 + i)] / 9 * 12), 12, 12);
								}
							}
						}
					}
					
					// The hero is hidden on the game-over and crash screens, which draw it
					// separately. Exit-tile states animate through the second row; otherwise only
					// a grounded hero is drawn here.
					if ((this.state != 121) && (this.state != 151)) {
						if (this.state == 161) {
							drawScaledFrame(this.backGraphics, this.images[0], 
							this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, 
							this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12, 
							this.stateTimer / 2 * spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight, 
							spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);
						}
						else if (this.state == 162) {
							drawScaledFrame(this.backGraphics, this.images[0], 
							this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, 
							this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12, 
							(9 - this.stateTimer) / 2 * spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight, spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);
						}
						else if (this.hero.z == 0) {

							drawHero();
						}
					}
					
					
					// Draws from objectScanStart until an object lies 192 units below the camera,
					// keeping only those inside the 128-unit view.
					for (int i = this.objectScanStart; (i < this.objectTotal) && (this.objects[i].baseY / 10 <= this.cameraY + 128 + 64); i++) {
						if ((this.objects[i].x / 10 + this.objects[i].frameWidth / 2 > this.cameraX) && (this.objects[i].x / 10 - this.objects[i].frameWidth / 2 < this.cameraX + 128)) {
							if ((this.objects[i].y / 10 + this.objects[i].frameHeight / 2 > this.cameraY) && (this.objects[i].y / 10 - this.objects[i].frameHeight / 2 < this.cameraY + 128)) {
								if (this.objects[i].state == 1) {
									// Flying objects get a shadow at road level.
									drawScaledFrame(this.backGraphics, this.images[8], 
									this.objects[i].x / 10 - this.cameraX - 8, this.objects[i].y / 10 - this.cameraY - 8 + 12, 54, 12, 12, 8);
								}
								
								if (this.objects[i].state <= 1) {
									drawScaledFrame(this.backGraphics, this.objectImage, 
									this.objects[i].x / 10 - this.cameraX - this.objects[i].frameWidth / 2, 
									this.objects[i].y / 10 - this.cameraY - this.objects[i].frameHeight + this.objects[i].z / 10 + 8, 
									this.objects[i].frameX, this.objects[i].frameY, this.objects[i].frameWidth, this.objects[i].frameHeight);
								}
							}
						}
					}					
					// HUD: rider portrait, bar frame, health bar, time bar and two progress
					// markers.
					drawScaledFrame(this.backGraphics, this.images[(this.characterKind + 9)], 0, 0, 0, 0, 18, 18);
					drawFrame(this.images[8], 36, 0, 0, 0, 144, 25, backGraphics);
					// Bar lengths are out of 45 pixels. Example: health 50 of maxHealth 100 is 22.
					drawFrame(this.images[8], 60, 12, 0, 25, this.hero.health * 45 / this.hero.maxHealth, 3, backGraphics);
					// Time bar is full at 3000 ticks, so 1500 draws 22 pixels.
					drawFrame(this.images[8], 130, 12, 45, 25, this.bonusTimer * 45 / 3000, 3, backGraphics);
					// Progress markers map 96000 tenths onto 120 pixels: the finish at 48000 sits
					// at x 98, and a hero at 24000 at x 68.
					drawFrame(this.images[8], 38 + this.levelHeight * 120 / 96000, 1, 90, 25, 1, 5, backGraphics);
					drawFrame(this.images[8], 38 + this.hero.y * 120 / 96000, 1, 91, 25, 2, 5, backGraphics);
					// An airborne hero is drawn after the HUD, so it appears on top.
					if ((this.hero.z < 0) && (this.hero.health > 0)) {
						drawHero();
					}
					if (this.state == 151) {
						// Crash frames by (stateTimer - 1) / 2: columns 0, 1, 2, then 3 held.
						int[] anim = new int[23];
						anim[1] = 1;
						anim[2] = 2;
						anim[3] = 3;
						anim[4] = 3;
						anim[5] = 3;
						anim[6] = 3;
						anim[7] = 3;
						anim[8] = 3;
						anim[9] = 3;
						anim[10] = 3;
						anim[11] = 3;
						anim[12] = 3;
						anim[13] = 3;
						anim[14] = 3;
						anim[15] = 3;
						anim[16] = 3;
						anim[17] = 3;
						anim[18] = 3;
						anim[19] = 3;
						anim[20] = 3;
						anim[21] = 3;
						anim[22] = 3;
						drawScaledFrame(this.backGraphics, this.images[0], this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12, anim[((this.stateTimer - 1) / 2)] * spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight * 2, 18, 23);
					}				
					// After a crash, the game-over screen keeps showing the wrecked hero frame.
					if ((this.state == 121) && (this.crashFlag == 1)) {
						drawScaledFrame(this.backGraphics, this.images[0], 
						this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, 
						this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12, 
						3 * spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight * 2, 18, 23);
					}				
					for (int i = 0; i < 10; i++) {
						if (this.effects[i] != null) {
							drawScaledFrame(this.backGraphics, this.images[8], 
							this.effects[i].x / 10 - this.cameraX - 12, 
							this.effects[i].y / 10 - this.cameraY - 12 + 16, this.effects[i].frame / 2 * 18, 15, 18, 18);
						}
					}
					// Game-over band with red edges and banner row 84.
					if (this.state == 121) {
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(0, 88, 256, 80);
						this.backGraphics.setColor(255, 0, 0);
						this.backGraphics.drawLine(0, 88, 240, 88);
						this.backGraphics.drawLine(0, 168, 240, 168);
						drawFrame(this.images[20], 28, 115, 0, 84, 120, 28, backGraphics);
						this.backGraphics.setColor(255, 0, 0);
					}				
					if (this.state == 102) {
						drawScaledFrame(this.backGraphics, this.images[20], 14, 49, 0, 0, 60, 14);
					}				
					if ((this.state == 131) || (this.state == 132)) {
						drawScaledFrame(this.backGraphics, this.images[20], 14, 49, 0, 14, 60, 14);					
					}	
					
					break;
				// Dialogue scene. On a full redraw it clears and draws the background, otherwise
				// only its lower part, then route, dialogue box, rider and vehicle.
				case 171:	
				case 172:	
				case 173:	
					if (this.needsRedraw == 2) {
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(0, 0, 176, 220);
					}
					// The wipe-in state redraws the whole background every frame, because the
					// black band uncovers it.
					if ((this.needsRedraw == 2) || (this.state == 171)) {
						drawScaledFrame(this.backGraphics, this.images[(15 + this.levelGroup / 2)], 0, 30, 0, 0, 120, 60);
					}
					else {
						drawScaledFrame(this.backGraphics, this.images[(15 + this.levelGroup / 2)], 0, 38, 0, 8, 120, 52);
					}
					
					// From stage 1: a row of 8 route dots with a highlight moving along them,
					// start and destination icons, and the route icon for the stage.
					if (this.dialogStage > 0) {
						for (int i = 0; i < 8; i++) {
							drawFrame(this.images[5], (18 + i * 7) * 2, 176, 96, 0, 12, 11, backGraphics);
						}
						drawFrame(this.images[5], (18 + this.animTick / 2 % 8 * 7) * 2, 176, 96, 11, 12, 11, backGraphics);
						drawScaledFrame(this.backGraphics, this.images[5], 2, 85, this.levelGroup % 2 * 15, this.levelGroup / 2 * 9, 15, 9);
						drawScaledFrame(this.backGraphics, this.images[5], 72, 85, this.targetGroup % 2 * 15, this.targetGroup / 2 * 9, 15, 9);
						
						// Row 3 marks a token ride and is not drawn. Other stages use their
						// dialogImageIndex row.
						int iconRow = 0;												
						if (this.stageIndex < 24) {
							iconRow = dialogImageIndex[this.stageIndex];
						}
						
						if (this.levelGroup / 2 == this.targetGroup / 2) {
							iconRow = 3;
						}									
						
						if (iconRow <= 2) {
							drawScaledFrame(this.backGraphics, this.images[5], 35, 85, 30, iconRow * 9, 18, 9);
						}	
					}				
					// Box frame from images[14]: top, three middle strips and bottom.
					if ((this.needsRedraw == 2) && (this.dialogStage > 0)) {
						drawScaledFrame(this.backGraphics, this.images[14], 0, 0, 0, 0, 120, 4);
						for (int i = 0; i < 3; i++) {
							drawScaledFrame(this.backGraphics, this.images[14], 0, 4 + i * 8, 0, 4, 88, 8);
						}
						drawScaledFrame(this.backGraphics, this.images[14], 0, 26, 0, 12, 120, 10);
						this.backGraphics.setColor(255, 255, 255);
						this.backGraphics.setColor(0, 0, 0);
					}				
					// Text is drawn only on full redraws. Accepted rides show the player's reply
					// chosen by dialogLine; otherwise the rider's lines for the current stage.
					if (this.needsRedraw == 2) {
						if (this.dialogDone == 1) {
							drawScaledFrame(this.backGraphics, this.images[13], 3, 6, 1, 1, 22, 22);
							if (this.dialogLine == 0) {
								drawText(this.backGraphics, "那地方我清楚", 24, 1);
								drawText(this.backGraphics, "就是闭眼也能到", 24, 11);
								drawText(this.backGraphics, "", 36, 39);
							}
							else if (this.dialogLine == 1) {
								drawText(this.backGraphics, "没问题兄弟", 24, 1);
								drawText(this.backGraphics, "这事包我身上", 24, 11);
								drawText(this.backGraphics, "交给我还不放心？", 24, 21);
							}
							else if (this.dialogLine == 2) {
								drawText(this.backGraphics, "啥？你和我谈钱？", 24, 1);
								drawText(this.backGraphics, "你是看不起我？", 24, 11);
								drawText(this.backGraphics, "", 24, 21);
							}
							else if (this.dialogLine == 3) {
								drawText(this.backGraphics, "上了我的车，", 24, 1);
								drawText(this.backGraphics, "你可坐牢了！哦！", 24, 11);
								drawText(this.backGraphics, "", 24, 21);
							}
						} else {
							
							if ((this.dialogStage == 1) || (this.dialogStage == 2)) {
								drawScaledFrame(this.backGraphics, this.images[(9 + this.characterKind)], 3, 6, 1, 1, 22, 22);
							}
							if (this.dialogStage == 1) {
								drawText(this.backGraphics, replyTexts[this.targetGroup], 24, 1);
								drawText(this.backGraphics, "谢谢", 24, 11);
								// Time limit shown in seconds at 15 ticks each. Example: 3000
								// ticks show 200.
								drawText(this.backGraphics, this.bonusTimer / 15 + "秒以内要到.", 24, 21);
							}
							if (this.dialogStage == 2) {
								drawText(this.backGraphics, dialogTexts[this.characterKind][3][0], 24, 1);
								drawText(this.backGraphics, dialogTexts[this.characterKind][3][1], 24, 11);
								drawText(this.backGraphics, dialogTexts[this.characterKind][3][2], 24, 21);
							}
						}
					}				
					// Rider stands at the roadside until accepted. From stage 2 the second pose is
					// used.
					if (this.dialogDone == 0) {
						if (this.dialogStage < 2) {
							drawScaledFrame(this.backGraphics, this.images[19], 32, 41, this.characterKind * 24, 0, 24, 27);
						} else {
							drawScaledFrame(this.backGraphics, this.images[19], 32, 41, this.characterKind * 24, 27, 24, 27);
						}
					}
					// Vehicle body bobs one pixel every 6 ticks. Once accepted, the rider frame is
					// drawn in it.
					drawFrame(this.images[18], this.hero.x, this.hero.y - this.stateTimer / 6 % 2 + 1 - 12, 0, 0, 41, 27, backGraphics);
					drawFrame(this.images[18], this.hero.x, this.hero.y + 27 - 12, 0, 27, 41, 3, backGraphics);
					if (this.dialogDone == 1) {
						drawFrame(this.images[19], this.hero.x, this.hero.y - 1
						 - 12 - this.stateTimer / 6 % 2, this.characterKind * 24, 54, 24, 18, backGraphics);
					}				
					// Wipe-in: a black band starts at 16 * t and is 176 - 8t wide. Example: at t 5
					// it starts at x 80.
					if (this.state == 171) {
						int bandWidth = 176 - this.stateTimer * 8;
						if (bandWidth < 0) {
							bandWidth = 0;
						}
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(this.stateTimer * 16, 0, bandWidth, 220);
					}				
					// Wipe-out: black fills from the left by 16 pixels per tick.
					if (this.state == 173) {
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(0, 0, this.stateTimer * 16, 220);
					}					
					break;
					
				// Arrival and payout scene. It uses the destination background and shows fare,
				// rating and payout lines in 183-185, with the same vehicle, rider and wipes as
				// the dialogue scene.
				case 181:	
				case 182:	
				case 183:	
				case 184:	
				case 185:	
				case 186:	
				case 187:	
					if (this.needsRedraw == 2) {
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(0, 0, 176, 220);
					}				
					if ((this.needsRedraw == 2) || (this.state == 181)) {
						drawScaledFrame(this.backGraphics, this.images[(15 + this.targetGroup / 2)], 0, 30, 0, 0, 120, 60);
					}
					else {
						drawScaledFrame(this.backGraphics, this.images[(15 + this.targetGroup / 2)], 0, 38, 0, 8, 120, 52);
					}
					this.backGraphics.setColor(0, 0, 0);
					this.backGraphics.fillRect(0, 220, 176, 36);
					this.backGraphics.setColor(255, 255, 255);				
					
					if (this.needsRedraw == 2) {
						this.backGraphics.setColor(0, 0, 0);
						if ((this.state == 183) || (this.state == 184) || (this.state == 185)) {
							drawScaledFrame(this.backGraphics, this.images[14], 0, 0, 0, 0, 88, 4);
							for (int i = 0; i < 3; i++) {
								drawScaledFrame(this.backGraphics, this.images[14], 0, 4 + i * 8, 0, 4, 88, 8);
							}	
							drawScaledFrame(this.backGraphics, this.images[14], 0, 26, 0, 12, 88, 10);
						}				
						if (this.state == 183) {
							drawScaledFrame(this.backGraphics, this.images[13], 3, 6, 1, 1, 22, 22);
							// Shows the fare, then asks for confirmation.
							drawText(this.backGraphics, this.priceValue + "块钱", 24, 1);
							drawText(this.backGraphics, "那就这样？", 24, 11);
							drawText(this.backGraphics, "", 28, 27);
						}
						if (this.state == 184) {
							drawScaledFrame(this.backGraphics, this.images[(9 + this.characterKind)], 3, 6, 1, 1, 22, 22);
							drawText(this.backGraphics, dialogTexts[this.characterKind][this.resultKind][0], 24, 1);
							drawText(this.backGraphics, dialogTexts[this.characterKind][this.resultKind][1], 24, 11);
							drawText(this.backGraphics, dialogTexts[this.characterKind][this.resultKind][2], 24, 21);							
						}
						if (this.state == 185) {
							drawScaledFrame(this.backGraphics, this.images[(9 + this.characterKind)], 3, 6, 1, 1, 22, 22);
							drawText(this.backGraphics, "下次再找你", 24, 1);
							drawText(this.backGraphics, this.payoutTotal + "块钱", 24, 11);
							drawText(this.backGraphics, "", 24, 27);							
						}
					}
					// From confirmation on, the rider stands outside the vehicle.
					if (this.state >= 183) {
						drawScaledFrame(this.backGraphics, this.images[19], 32, 41, this.characterKind * 24, 0, 24, 27);
					}
					drawFrame(this.images[18], this.hero.x, this.hero.y - 
					this.stateTimer / 6 % 2 + 1 - 12, 0, 0, 41, 27, backGraphics);
					drawFrame(this.images[18], this.hero.x, this.hero.y + 27 - 12, 0, 27, 41, 3, backGraphics);
					if (this.state == 182) {
						drawFrame(this.images[19], this.hero.x, this.hero.y - 1 - this.stateTimer / 6 % 2 - 12, this.characterKind * 24, 54, 24, 18, backGraphics);
					}				
					if (this.state == 181) {
						int bandWidth = 176 - this.stateTimer * 8;
						
						if (bandWidth < 0) 
							bandWidth = 0;
						
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(this.stateTimer * 16, 0, bandWidth, 220);
					}				
					if (this.state == 187) {
						this.backGraphics.setColor(0, 0, 0);
						this.backGraphics.fillRect(0, 0, this.stateTimer * 16, 220);
					}
						
			}
		} catch (Exception err) {
			System.err.println(err);
		}
	} 
	
	/**
	 * Plays "/snd/<id>.mid" through a new Player, replacing any old one. A loops value of 100
	 * repeats forever; any other plays once. It does nothing while music is off. Errors are
	 * printed, and currentMusicTrack keeps the last track that got that far.
	 */
	public final void playMusic(int id, int loops) {
		if (this.musicEnabled == 0) {
			return;
		}	
		stopMusic();		
		try {
			this.player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
			this.player.realize();
			this.player.prefetch();			
			this.player.addPlayerListener(new PlayerListener() { public final void playerUpdate(Player p, String s, Object o) {
				}
				
		});			
			this.volumeControl = 
			((VolumeControl)this.player.getControl("javax.microedition.media.control.VolumeControl"));				
			
			if (this.volumeControl != null) {
				this.volumeControl.setLevel(100);
			}			
			
			if (loops == 100) {
				this.player.setLoopCount(-1);
			}			
			
			// Recorded so the pause menu and pause screen can restart the same track.
			this.currentMusicTrack = id;
			
			synchronized (this.player) {
				// Any state after UNREALIZED is started.
				if(this.player.getState() != Player.UNREALIZED) {
					this.player.start(); 
					Thread.yield();
				}
			}
		}catch (Exception ex) {
			System.out.println(id);
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stops and releases the current player. Any exception is printed and the remaining steps are
	 * skipped.
	 */
	public final void stopMusic() {
		try {
			for (int i = 0; i < 7; i++) { 
				this.player.stop();	
			}
			
			// close releases the device player and its sequencer between tracks. Each track
			// gets a new player.
			this.player.deallocate();	
			this.player.close();
			Thread.yield();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Brings the loaded set in line with the 21 flags: unflagged images are dropped first so their
	 * memory can be reclaimed before flagged ones load.
	 */
	public final void updateImages(int[] currentFlags) { 
		for (int i = 0; i < 21; i++) {
			if ((currentFlags[i] == 0) && (this.imageLoaded[i] == 1)) {
				unloadSprite(i);
			}
		}		
		for (int i = 0; i < 21; i++) {
			if ((currentFlags[i] == 1) && (this.imageLoaded[i] == 0)) {
				loadSprite(i);
			}
		}		
		System.gc();
	}
	
	/**
	 * Loads slot spriteID. If loading fails with an I/O error or runs out of memory, imageLoaded
	 * stays 0, and a later updateImages call tries again.
	 */
	public final void loadSprite(int spriteID) { 
		
		if (this.imageLoaded[spriteID] == 1) {
			return;
		}		
		try {
			this.images[spriteID] = Image.createImage("/Image/" + spriteID + ".png");
			this.imageLoaded[spriteID] = 1;		
			
			System.gc();
		} catch (IOException ex) {
			System.err.println(ex);
		} catch (OutOfMemoryError err) {
			System.err.println(err);
		}
	}
	
	/**
	 * Clears the slot and its flag. Calling it for a slot not loaded does nothing.
	 */
	public final void unloadSprite(int spriteID) {
		if (this.imageLoaded[spriteID] == 0) {
			return;
		}
		this.images[spriteID] = null;
		this.imageLoaded[spriteID] = 0;		
		System.gc();
	}
	
	/**
	 * Draws the hero at road level from column 3 of its sprite type, then the body lifted by -z /
	 * 10. The body uses column 1 when steering left, 2 when right and 0 when straight, and rises a
	 * pixel on odd ticks while sliding.
	 */
	public final void drawHero(){
		drawScaledFrame(this.backGraphics, this.images[0], this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + 12, spriteTypes[this.hero.typeIndex].frameX + spriteTypes[this.hero.typeIndex].frameWidth * 3, spriteTypes[this.hero.typeIndex].frameY, spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);	
		if (this.leftKey >= 1) {
			drawScaledFrame(this.backGraphics, this.images[0], this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12 - this.slideFlag * this.stateTimer % 2, spriteTypes[this.hero.typeIndex].frameX + spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameY, spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);
		}	
		else if (this.rightKey >= 1) {
			drawScaledFrame(this.backGraphics, this.images[0], this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12 - this.slideFlag * this.stateTimer % 2, spriteTypes[this.hero.typeIndex].frameX + spriteTypes[this.hero.typeIndex].frameWidth * 2, spriteTypes[this.hero.typeIndex].frameY, spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);
		} 
		
		else {
			drawScaledFrame(this.backGraphics, this.images[0], this.hero.x / 10 - this.cameraX - spriteTypes[this.hero.typeIndex].frameWidth / 2, this.hero.y / 10 - this.cameraY - spriteTypes[this.hero.typeIndex].frameHeight / 2 + this.hero.z / 10 + 12 - this.slideFlag * this.stateTimer % 2, spriteTypes[this.hero.typeIndex].frameX, spriteTypes[this.hero.typeIndex].frameY, spriteTypes[this.hero.typeIndex].frameWidth, spriteTypes[this.hero.typeIndex].frameHeight);		
		}
	}	

	/**
	 * Full-resolution blit of one frame: clips to the frame size at the target and shifts the
	 * image so (frameX, frameY) lands there. Example: frame (51, 34) at (53, 65) draws the image
	 * at (2, 31). Far off-screen targets are skipped.
	 */
	public final void drawFrame(Image img, int drawX, int drawY, int frameX, int frameY, int frameW, int frameH, Graphics g){	
		if ((drawX < 176) && (drawY < 220) && (drawX > -100) && (drawY > -70)) {	
			g.setClip(drawX, drawY, frameW, frameH);
			g.drawImage(img, drawX - frameX, drawY - frameY, 0); 
			g.setClip(0, 0, 176, 220);
		}
	}
	
	/**
	 * Music stops whenever the canvas is hidden.
	 */
	public final void hideNotify(){
	this.stopMusic();
		// Hiding or showing the canvas parks any in-game state on the pause screen (40). Resuming
		// then needs the left soft key.
		if ((this.state == 102) || (this.state == 103) || (this.state == 121) || (this.state == 131) || (this.state == 132) || (this.state == 141) || (this.state == 151) || (this.state == 161) || (this.state == 162) || (this.state == 171) || (this.state == 172) || (this.state == 173) || (this.state == 181) || (this.state == 182) || (this.state == 183) || (this.state == 184) || (this.state == 185) || (this.state == 186) || (this.state == 187)) {
			this.savedState = this.state;
			this.state = 40;
			this.keyCode = 0;
		} 
	}
	
	public final void showNotify(){
		this.stopMusic();
		if ((this.state == 102) || (this.state == 103) || (this.state == 121) || (this.state == 131) || (this.state == 132) || (this.state == 141) || (this.state == 151) || (this.state == 161) || (this.state == 162) || (this.state == 171) || (this.state == 172) || (this.state == 173) || (this.state == 181) || (this.state == 182) || (this.state == 183) || (this.state == 184) || (this.state == 185) || (this.state == 186) || (this.state == 187)) {
			this.savedState = this.state;
			this.state = 40;
			this.keyCode = 0;
		} 
	}
	
	/**
	 * Reads "/<stageIndex>.dat": the style byte, 100 rows of 16 tile bytes, an object count and
	 * per-object kind, column and row. Everything is repeated six times to make a 600-row course.
	 * An error is printed and leaves whatever was filled so far.
	 */
	public final void loadLevel(int stageIndex) {	
		try {
			DataInputStream loadDataStream = new DataInputStream(getClass().getResourceAsStream("/" + stageIndex + ".dat"));			
			this.mapStyle = loadDataStream.read();			
			// 100 map rows are read and repeated six times
			for (int r = 0; r < 100; r++) {
				for (int c = 0; c < 16; c++) {
					this.mapData[r][c] = loadDataStream.readByte();					
					this.mapData[(r + 100)][c] = this.mapData[r][c];
					this.mapData[(r + 200)][c] = this.mapData[r][c];
					this.mapData[(r + 300)][c] = this.mapData[r][c];
					this.mapData[(r + 400)][c] = this.mapData[r][c];
					this.mapData[(r + 500)][c] = this.mapData[r][c];
				}
			}
			// Object data is laid out as six blocks of objectTotal entries: block j holds copy j.
			this.objectTotal = loadDataStream.readShort();			
			this.objectData = new int[this.objectTotal * 6][3];			
			for (int i = 0; i < this.objectTotal; i++) {
				this.objectData[i][0] = (loadDataStream.read() - 1);
				// Column byte and row short become tenths by multiplying by 120, one tile.
				// Example: row 10 becomes y 1200.
				this.objectData[i][1] = (loadDataStream.read() * 120);
				this.objectData[i][2] = (loadDataStream.readShort() * 120);				
				
				// Copy j moves down 12000 tenths, exactly 100 rows, to match the repeated map.
				// Example: 1200 becomes 13200, 25200 and so on.
				for (int j = 1; j < 6; j++) {
					this.objectData[(i + this.objectTotal * j)][0] = this.objectData[i][0];
					this.objectData[(i + this.objectTotal * j)][1] = this.objectData[i][1];
					this.objectData[(i + this.objectTotal * j)][2] = (this.objectData[i][2] + 12000 * j);
				}
			} 
			this.objectTotal *= 6;
			
			this.objects = new ObjectSprite[this.objectTotal];
			for (int i = 0; i < this.objectTotal; i++) {
				this.objects[i] = new ObjectSprite(this.objectData[i][0], this.objectData[i][1], this.objectData[i][2], this.mapStyle);
			}			
			loadDataStream.close();
			System.gc();
		} catch (Exception ex) {
			System.err.println(ex);
		}
	} 
	
	
	
	/**
	 * Uses screenWidth and screenHeight, which initGame sets to 176 and 220 before its first call
	 * here.
	 */
	public final void clearScreen(Graphics g){
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, this.screenWidth, this.screenHeight);
	}
		
	// Coordinates are in half-resolution units and doubled when drawn
	public final void drawScaledFrame(Graphics g, Image image, int drawImageX, int drawImageY, int frameX, int frameY, int frameW, int frameH) {	
		// Positions and frame sizes are doubled, but the image is drawn unscaled, so its art must
		// be laid out at twice the frame coordinates. Example: frame (30, 9) at (35, 85) draws the
		// image at (10, 152). The bounds cull targets well off screen.
		if ((drawImageX < 88) && (drawImageY < 110) && (drawImageX > -50) && (drawImageY > -35)) {
				
			g.setClip(drawImageX * 2, drawImageY * 2, frameW * 2, frameH * 2);	
			g.drawImage(image, (drawImageX - frameX) * 2, (drawImageY - frameY) * 2, 0);
			g.setClip(0, 0, 176, 220);
		}
	}	
	
	/**
	 * Doubles the position like drawScaledFrame and adds textBaseline to y.
	 */
	public final void drawText(Graphics g, String text, int x, int y) {
		g.drawString(text, x * 2, y * 2 + this.textBaseline, 0);
	}

	static {
		// Six destination lines, indexed by targetGroup in dialogue stage 1.
		replyTexts = new String[] {
				"新街口去不？", "不会亏待你的", "不就是钱吗？", "你要多少？", "就是新街口艾！", "对了，新街口"
		};
		
		// Four riders, each with four sets of three lines. Empty strings leave a line blank.
		dialogTexts = new String[][][] {
				{
					{
						"珠穆朗玛去不？", "我赶时间", ""
					}, 
					{
						"累死我了，", "带我一程吧！快！", ""
					}, 
					{
						"深圳而已，很近的，", "带我随便走走好了。", ""
					}, 
					{
						 "啥？嫌太近", "你居然敢拒载！", ""
					}
				}, 
				{
					{
						"带我逛逛吧！", "", ""}, 
					{
						"最近忙啥呢？兄弟", "上海，就去那地儿！", ""
					}, 
					{
						"吃了吗？", "还没吃？", "上我家吃去！"
					}, 
					{
						"喂！喂！喂！", "我加钱啊！！", "你别走啊！\u3000"
					}
				}, 
				{
					{
						"这地方太乱，", "我不敢一个人回家", ""
					}, 
					{
						"又见到你了，好人", "上次多谢你了！", ""
					}, 
					{
						"带我去最高的地方", "矮的地方我怕自杀", "不了！跌不死！"
					},	
					{
						"你居然敢不带我？", "咱走着瞧！", ""
					}
				}, 
				{
					{
						"不就是钱的问题", "", ""
					}, 
					{
						"又见到你了！", "", ""
					}, 
					{
						"见到我兴奋不？", "恩，对了，对！", "我就是上帝！"
					}, 
					{
						"啥？没听见？", "有种你给我站住", ""
					}
				}
		}; 
	}

}
