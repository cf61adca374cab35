/*
 * Runs the whole game as a state machine keyed by the static field state, where each screen has
 * its own loop that run() picks when startThread launches a new thread. Key callbacks never act on
 * the game directly: they write shared fields such as keyStates, pendingKey, timer, pendingAction,
 * selectPressed, menuIndex and cursor, and the running loop reads them on its next pass. Each loop
 * pass asks for a frame with repaint and spins until paint sets frameDone, so logic and drawing
 * alternate. A screen change sets state, calls loadStateAssets to prepare images and counters, and
 * starts the next thread; the old loop then returns or polls state until the new loop changes it.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Implements Runnable so every state loop can run on its own thread. A loop that starts another
 * thread either returns at once or busy-waits on state, so at most one loop does work at a time.
 */
public class GameCanvas extends Canvas implements Runnable {
	// 主游戏类
	private MainPro	midlet;	

	/**
	 * Shared image slot reused per screen: the splash picture, the loading sprite strip, the title
	 * logo, the game-over picture, and the dialog portrait that paint loads on demand.
	 * releaseImages and several transitions set it to null.
	 */
	private Image		image;	
	/**
	 * Title screen only: a strip of 10x17 fire frames, picked by timer in drawTitle.
	 */
	private Image		fireImage;		
	/**
	 * Title screen only: a strip of 70x17 labels, one row per title menu entry, selected by
	 * menuIndex.
	 */
	private Image		wordImage;
	private Random		random;

	// 游戏控制的变量
	private static short	state;	
	/**
	 * Set by quit and by the exit entry of the title menu; every loop tests it each pass and ends.
	 */
	private static boolean	quitting;	
	/**
	 * Set by pause and cleared by resume; gameLoop and helpLoop skip logic and drawing while it is
	 * true.
	 */
	private static boolean	paused;	
	/**
	 * Shared by several screens: title row 0..5, shop row 0..3 in phase 5, and during state 0 the
	 * value loadingLoop checks, where 1 or 2 lets it switch to state 3.
	 */
	private static short	menuIndex;		

	/**
	 * The code constants serve both as pendingKey values and as keyStates indexes. Indexes 2, 4, 6
	 * and 8 hold direction keys, while 0, 1, 3, 7 and 9 are one-shot commands that only state 3
	 * accepts.
	 */
	private static final short	codeOne = 1;	
	private static final short	codeTwo = 2;	
	private static final short	codeThree = 3;	
	private static final short	codeFour = 4;	
	private static final short	codeSix = 6;	
	private static final short	codeSeven = 7;	
	private static final short	codeEight = 8;	
	private static final short	codeNine = 9;	
	private static final short	codeZero = 0;	

	/**
	 * Frame handshake: a loop clears it and calls repaint, paint sets it at the very end of a
	 * frame that did not throw, and the loop polls until it is true.
	 */
	private boolean			frameDone;	
	/**
	 * One-shot flag with a meaning per screen: any key ends the splash, it releases the finished
	 * loading bar, in the shop it means fire was pressed, and in phase 2 it means saveProgress is
	 * done.
	 */
	private boolean			pendingAction;	

	// 游戏控制的变量
	public static short		screenWidth;	
	/**
	 * Fixed to 176x204 in the constructor instead of being read from the Canvas; all layout
	 * arithmetic uses these two values.
	 */
	public static short		screenHeight;		
	private Font			font;	
	/**
	 * While true, keyPressed ignores every key except in state 1, which is tested before busy.
	 * Transitions and saves set it so input cannot change state mid-switch.
	 */
	private boolean			busy;	

	private static boolean	loaded;    

	private int				leftSoftKey;	
	private int				rightSoftKey;	
	/**
	 * Created in enterState(0); set to null when play returns to the title or the game-over scene
	 * ends.
	 */
	private Player			hero;	
	private StageLevel		battle;	
	private static int		counter;	
	/**
	 * Text for the loading bar, the help or about heading, the sound prompt, and the shop popup.
	 */
	private String 			message;	
	/**
	 * Width of the loading bar, 0..100 in steps of 4; on the game-over screen it is a 0..60
	 * counter for the red flash.
	 */
	private int				progress;	
	private int				heroPower;	
	/**
	 * Counter whose meaning depends on the screen: loading sprite frame 0..10, title fire frame
	 * 0..3, help command 1..3, shop popup countdown, and game-over tick up to 60.
	 */
	private short			timer;	
	/**
	 * In state 3 it selects the sub-screen: 0 play, 1 death, 2 save effect, 4 status, 5 shop, 6
	 * dialog. On the title it counts 0..50, and on game over it is the height of the closing black
	 * bars.
	 */
	private short			phase;	
	/**
	 * Held-key flags, indexed by the code constants: 1 while a direction key is down, 0 after
	 * release or clearKeys.
	 */
	private short[]			keyStates;	
	/**
	 * One-shot command waiting for the active loop, with -1 meaning none; gameLoop consumes it
	 * every pass and titleLoop when it equals codeOne.
	 */
	private int				pendingKey;	
	private boolean 		loadSave;	
	private Menu			menu;	
	public SoundPlayer		sound;	
	/**
	 * Sound id that other code may request; gameLoop plays it after a play step when it is above 0
	 * and then resets it to 0.
	 */
	public static short		pendingSound;	
	/**
	 * When this is 1, gameLoop drops all buffered keys on its next pass and resets it to 0.
	 */
	public static short		pendingCommand;			
	/**
	 * Pause menu labels for rows 0..4; index 5 replaces row 3 while sound is off.
	 */
	private String[]		menuItems;	
	/**
	 * Dialog rows read from resource 0. Column 0 is the level, 1 the trigger, 2 the box placement
	 * and speaker (0 top, anything else bottom, 6 adds a portrait), 3 the text id handed to
	 * Menu.init, and 4 the next row.
	 */
	private int[][]			dialogTable;	
	/**
	 * Index of the current dialog row; a negative value means no dialog is running.
	 */
	public static int		currentRow;	
	/**
	 * Counts passes of dialog phase 6 from 0 to 20; reaching 20 advances to the next row.
	 */
	private int				delayCounter;	
	/**
	 * The canvas copy of the stage's dialog trigger, compared with column 1 of a row to decide
	 * whether that row plays.
	 */
	private int				dialogTrigger;	
	/**
	 * True while the pause menu is drawn over state 3; input then moves cursor instead of the
	 * hero.
	 */
	private boolean			menuActive;	
	private int				cursor;		
	/**
	 * Set by fire in the pause menu and consumed once by gameLoop, which acts on the row under
	 * cursor.
	 */
	private boolean			selectPressed;	
	/**
	 * When true, gameLoop keeps running play steps without checking hero stats 14 and 16.
	 */
	private static boolean	debugMode;	
	private boolean 		initDone;	

	/**
	 * No thread starts here; the game stays in state 1 until resume starts the splash loop. If
	 * creating SoundPlayer throws, the splash image is never loaded, because both calls share one
	 * try block.
	 */
	public GameCanvas(MainPro midlet) {
		// 初始一些游戏参数
		this.midlet = midlet;
		setFullScreenMode(true);

		// Raw key codes compared in keyPressed, where the left soft key acts as fire and the right
		// as back (menu, no, return).
		leftSoftKey = 22;
		rightSoftKey = 21;
		screenWidth = 176;
		screenHeight = 204;
		// 状态: 0为加载进度条界面，1为启动画面，2为标题菜单界面，3为游戏界面
		// 4为帮助和关于界面，6为询问是否开启音效界面，7为游戏结束界面，8为保存进度
		quitting = false;
		state = 1;
		pendingAction = false;
		pendingSound = 0;
		try {
			sound = new SoundPlayer();
			image = Image.createImage("/flash.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Ten slots cover every code constant, 0 through 9.
		keyStates = new short[10];
	}

	/**
	 * Runs on the thread of the loop that asked for it while a loading-bar thread animates. Step 0
	 * builds the hero and stage, step 1 prepares a new or saved game, and step 2 loads the next
	 * level. An exception in step 0 is swallowed and leaves initDone false.
	 */
	private void enterState(int step) {
		
		// Clears keys first so input from the previous screen cannot leak into the new one.
		clearKeys();
		pendingSound = 0;

		switch (step) {
		case 0:
			// 初始化人物和关卡
			try {
				this.hero = new Player();

				this.hero.loadTables(this);

				// The short sleeps between loading steps give the loading-bar thread time to draw
				// its frames.
				Thread.sleep(20);

				this.hero.reset();
				Thread.sleep(10);

				this.hero.initPattern();
				Thread.sleep(20);

				this.battle = new StageLevel();

				this.battle.loadSpriteTables(this);

				Thread.sleep(20);

				this.battle.loadImages();

				Thread.sleep(20);

				this.battle.loadMap(1);

				Thread.sleep(20);

				this.battle.pauseSoldiers();

				Thread.sleep(20);

				this.heroPower = this.hero.posX;
				this.battle.loadEffectImages();
				this.initDone = true;

			} catch (Exception e) {

			}
			break;

		// 游戏开始界面
		case 1:
			// Built only once per visit to the title, where loadStateAssets sets it back to null;
			// currentRow also starts at 0 here.
			if (this.menuItems == null) {
				this.menuItems = new String[] { "继续游戏", "载入进度", "人物状态", "开启声音","回主菜单","关闭声音"};
				this.currentRow = 0;
			}

			// 对话数据
			if (this.dialogTable == null) {
				// Resource 0 is read through loadTable; a missing or empty table leaves this null.
				this.dialogTable = this.loadTable(0);
			}

			this.hero.reset();
			// loadSave comes from the title or pause menu. A new game, or a load that finds no
			// save, starts map 2 with dialog row 0 and trigger 0.
			if (!loadSave) {
				this.currentRow = 0;
				this.battle.loadMap(2);
				this.dialogTrigger = 0;
				this.showCurrentMenu();
			} else {
				this.dialogTrigger = 0;
				if (!this.battle.loadGame()) {// 没有记录的时候从头开始游戏
					this.currentRow = 0;
					this.battle.loadMap(2);

					this.showCurrentMenu();
				} else {// 有记录的时候从记录继续
					this.phase = 0;
					Player.blinkTimer = 0;
					// Resumes the dialog chain from saved stat 17. A saved value of 100 becomes
					// -1, which showCurrentMenu treats as no dialog.
					this.currentRow = Player.stats[17];
					if (this.currentRow == 100) {
						this.currentRow = -1;
					}
				}
			}
			this.battle.syncLevelCounter();
			this.hero.stop();
			break;

		// 过关界面
		case 2:
			this.progress = 0;
			this.timer = 0;
			// Loads the map after the current one; syncLevelCounter and stop then run in the same
			// order as in step 1.
			this.battle.loadMap(StageLevel.currentLevel + 1);// 装载下一关
			this.battle.syncLevelCounter();
			this.hero.stop();
			this.dialogTrigger = 0;
			this.showCurrentMenu();
			break;
		}
	}

	// 显示对话菜单
	private void showCurrentMenu() {

		// Starts the dialog row at currentRow only when its level and trigger match; otherwise
		// play resumes in phase 0. For example, with currentLevel 2 and dialogTrigger 0, a row
		// whose first two columns are 2 and 0 plays, and any other row does not.
		if (this.currentRow < 0) {
			this.phase = 0;
			this.menu = null;
			this.clearKeys();
		} else if (this.dialogTable[this.currentRow][0] == StageLevel.currentLevel
				&& this.dialogTable[this.currentRow][1] == this.dialogTrigger) {

			// A row plays only while its column 0 equals the current level and its column 1 equals
			// the trigger in dialogTrigger.
			this.menu = null;
			this.menu = new Menu();
			// A column 2 of zero places a 135x50 box at (36,4), beside the hero portrait that
			// paint draws at (4,4). Any other value places it at (4, screenHeight-46), which is
			// (4,158) on this screen.
			if (this.dialogTable[this.currentRow][2] == 0) {
				this.menu.init(this.dialogTable[this.currentRow][3],
						36, 4, 135, 50,
						20, 0, true, 1);
			} else {
				this.menu.init(this.dialogTable[this.currentRow][3],
						4, this.screenHeight - 46,
						135, 50, 20, 0,
						true, 1);
			}

			// Phase 6 hands control to the dialog timer in gameLoop, starting from zero.
			this.delayCounter = 0;
			this.phase = 6;
		}else{
			this.phase = 0;
			this.menu = null;
			this.clearKeys();
		}

	}

	// 清除不必要的图片信息
	private void releaseImages() {
		// Drops the references so the images can be garbage-collected before the next screen loads
		// its own.
		this.image = null;
		this.wordImage = null;
		this.message = null;
		this.fireImage=null;
	}

	/**
	 * Prepares fields for the screen named by state. Callers set state first and start that
	 * state's thread after this returns. Image load failures are printed and leave the field null.
	 */
	private void loadStateAssets() {

		switch (state) {
		case 0:
			// 等待进度条
			this.menuActive = false;
			this.selectPressed = false;
			this.cursor = 0;
			this.releaseImages();
			this.pendingAction = false;

			// 初始进度条
			this.timer = 0;
			this.progress = 0;
			this.message = "数据装载中...";

			try {
				this.image = Image.createImage("/sword.png");
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;

		case 2:
			// 标题界面
			// 重置游戏信息
			this.dialogTable = null;
			
			this.releaseImages();
			this.menuItems = null;

			// The logo screen first moves the hero to screenWidth + 70, which is 246.
			this.hero.posX = screenWidth + 70;

			this.phase = 0;
			// Half the screen height, 102 here.
			this.progress = screenHeight >> 1;
			this.menuIndex = 0;
			this.timer = 0;

			try {
				// 为logo界面加载图片
				this.image = Image.createImage("/logo.png");
				this.fireImage= Image.createImage("/fire.png");
				this.wordImage = Image.createImage("/word.png");
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		// 帮助界面和关于页面
		case 4:
			this.message = null;
			this.menu = null;

			// Title row 4 opens the about text with Menu content 0; any other entry into state 4,
			// which is title row 2, opens help with content 1.
			if (this.menuIndex == 4) {// 关于信息
				this.menu = new Menu();
				this.menu.init(0, 0,
						30, 176,
						170, 20, 0, true, 1);
				this.message = "关于信息";
			} else {// 帮助信息
				this.menu = new Menu();
				this.menu.init(1, 0,
						30, 176,
						170, 20, 0, true, 1);
				this.message = "游戏帮助";
			}
			// timer在帮助循环中是按键命令，清除标题火焰的计数
			this.timer = 0;
			this.busy = false;
			break;

		// 询问是否开启声音界面
		case 6:
			this.message = "是否开启音效?";
			this.busy = false;

			break;

		// 游戏结束界面
		case 7:
			// 初始游戏计数器
			this.timer = 0;
			// Phase and timer restart at 0 here because gameOverLoop uses them as the bar height
			// and the tick count.
			this.phase = 0;
			this.hero.posY = this.screenHeight + 40;
			try {
				// 为游戏结束画面加载图片
				this.image = Image.createImage("/over.png");

			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}

	// 从暂停中恢复
	void resume() {
		// Clears stale keys before unpausing. In state 1 this starts the splash loop, since the
		// constructor starts no thread.
		this.clearKeys();
		paused = false;
		this.sound.setPaused(false);
		if (state == 1) {
			startThread();
		}
	}

	// 暂停游戏并打开游戏菜单
	void pause() {
		// Pausing during play also opens the pause menu with the cursor on the first row and mutes
		// sound. After resume the menu stays open until the player picks a row or presses back.
		paused = true;
		if (state == 3) {
			this.menuActive = true;
			this.selectPressed = false;
			this.cursor = 0;
			this.clearKeys();
			this.sound.setPaused(true);
		}
	}

	void startThread() {
		new Thread(this).start();
	}

	/**
	 * Synchronized with keyReleased so the two callbacks never interleave. In state 1 any key ends
	 * the splash, and a busy flag blocks everything else. Soft keys and digit keys are matched
	 * first, and remaining codes go through getGameAction.
	 */
	protected synchronized void keyPressed(int keyCode) {
		int gameAction = 0;

		if (this.state == 1) {
			this.pendingAction = true;
			return;
		}

		if (!this.busy) {
			// 一些键盘和手机键按键的处理
			if (keyCode == leftSoftKey) {
				this.fire();
			} else if (keyCode == rightSoftKey) {
				this.back();
			} else if (keyCode == KEY_NUM0) {

				// Digit 0, digit 1, pound, star and digit 3 only queue one-shot commands during
				// play; key 7 is ignored.
				if (this.state == 3) {
					this.pendingKey = codeZero;
				}

			} else if (keyCode == KEY_NUM1) {

				if (this.state == 3) {
					this.pendingKey = codeOne;
				}

			} else if (keyCode == KEY_POUND) {

				if (this.state == 3) {
					this.pendingKey = codeNine;
				}

			} else if (keyCode == KEY_STAR) {

				if (this.state == 3) {
					this.pendingKey = codeSeven;
				}

			} else if (keyCode == KEY_NUM3) {

				if (this.state == 3) {
					this.pendingKey = codeThree;
				}

			} else if (keyCode == KEY_NUM4) {// 向左走按键

				this.moveLeft();

			} else if (keyCode == KEY_NUM2) {// 向上走按键

				this.moveUp();

			} else if (keyCode == KEY_NUM5) {// 攻击按键

				this.fire();

			} else if (keyCode == KEY_NUM7) {

			} else if (keyCode == KEY_NUM6) {// 向右走按键

				this.moveRight();

			} else if (keyCode == KEY_NUM8) {// 向下走的按键

				this.moveDown();

			} else {// 其他按键

				gameAction = this.getGameAction(keyCode);
				switch (gameAction) {
				case UP:
					this.moveUp();
					break;
				case DOWN:
					this.moveDown();
					break;
				case LEFT:
					this.moveLeft();
					break;
				case RIGHT:
					this.moveRight();
					break;
				case FIRE:
					this.fire();
					break;

				}

			}
		}
	}

	/**
	 * Only play tracks held keys, so other states ignore releases. FIRE needs no release handling
	 * because fire queues a one-shot command rather than a held flag.
	 */
	protected synchronized void keyReleased(int keyCode) {
		int gameAction = 0;
		// 松开方向键时清除对应的按键状态
		if (this.state == 3) {

			if (keyCode == KEY_NUM2) {// 上方向

				this.keyStates[codeTwo] = 0;

			} else if (keyCode == KEY_NUM8) {// 下方向

				this.keyStates[codeEight] = 0;

			} else if (keyCode == KEY_NUM4) {// 左方向

				this.keyStates[codeFour] = 0;

			} else if (keyCode == KEY_NUM6) {// 右方向

				this.keyStates[codeSix] = 0;

			} else {

				gameAction = this.getGameAction(keyCode);

				switch (gameAction) {
				case UP:
					this.keyStates[codeTwo] = 0;
					break;
				case DOWN:
					this.keyStates[codeEight] = 0;
					break;
				case LEFT:
					this.keyStates[codeFour] = 0;
					break;
				case RIGHT:
					this.keyStates[codeSix] = 0;
					break;
				case FIRE:

					break;
				}

			}
		}
	}

	// 向左走
	private void moveLeft() {
		// On the title, left acts as up: it moves one row back and wraps from 0 to 5.
		switch (this.state) {

		// 菜单页向上移动一个菜单选项
		case 2:
			if (this.menuIndex > 0) {
				this.menuIndex--;
			} else {
				this.menuIndex = 5;
			}
			break;

		// 游戏页向左移动
		case 3:
			this.keyStates[codeFour] = 1;
			break;

		// 游戏结束页
		case 7:
			break;
		}
	}

	// 向右走
	private void moveRight() {
		switch (this.state) {

		// 菜单页向下移动一个菜单选项
		case 2:
			if (this.menuIndex < 5) {
				this.menuIndex++;
			} else {
				this.menuIndex = 0;
			}
			break;

		case 3:
			this.keyStates[codeSix] = 1;
			break;

		}
	}

	// 攻击
	private void fire() {
		// In play, a single fire press is taken by the first case that matches: an open pause
		// menu, the shop, a running dialog (delayCounter 20 skips the wait), the status screen,
		// and otherwise attack command 5. In state 6 it answers yes, turns sound on and returns to
		// state 2, which ends titleLoop's wait.
		switch (this.state) {

		case 2:
			this.pendingKey = codeOne;// 选中当前菜单选项

			break;

		case 3:
			if (this.menuActive) {
				this.selectPressed = true;
			} else if (this.phase == 5) {
				this.pendingAction = true;
			} else if (this.phase == 6) {
				this.delayCounter = 20;
			} else if (this.phase == 4) {
				this.phase = 0;
			} else {

				this.pendingKey = 5;
			}

			break;

		case 7:
			break;
		case 6:
			this.sound.setSoundOn(true);
			this.state = 2;
			break;
		case 4:
			// In state 4, timer 3 is the return command that helpLoop reads on its next pass.
			this.timer = 3;
			break;
		}
	}

	// 返回
	private void back() {
		// During play, back closes an open pause menu, leaves the shop or status screen, or else
		// opens the pause menu. In state 6 it answers no, turns sound off and returns to the
		// title.
		switch (this.state) {
		case 2:

			break;

		case 3:
			if (this.menuActive) {
				this.clearKeys();
				this.menuActive = false;
			} else if (this.phase == 5
					|| this.phase == 4) {
				this.phase = 0;
			} else {
				this.menuActive = true;
				this.selectPressed = false;
				this.cursor = 0;
			}

			break;

		case 6:
			this.sound.setSoundOn(false);
			this.state = 2;
			break;

		case 4:
			// 帮助和关于信息页返回
			this.timer = 3;
			break;
		}
	}

	// 向上走
	private void moveUp() {
		switch (this.state) {

		case 2:
			if (this.menuIndex > 0) {
				this.menuIndex--;
			} else {
				this.menuIndex = 5;
			}
			break;

		case 3:
			// Up moves the pause cursor through rows 0..4 and the shop selection through rows
			// 0..3, both wrapping; only plain play sets the held flag.
			if (this.menuActive) {
				if (this.cursor > 0) {
					this.cursor--;
				} else {
					this.cursor = 4;
				}
			} else if (this.phase == 5) {
				if (this.menuIndex > 0) {
					this.menuIndex--;
				} else {
					this.menuIndex = 3;
				}
			} else {

				this.keyStates[codeTwo] = 1;

			}
			break;

		case 4:
			this.timer = 1;
			break;

		case 5:
			break;

		case 7:
			break;
		}
	}

	// 向下走
	private void moveDown() {
		switch (this.state) {
		case 2:
			if (this.menuIndex < 5) {
				this.menuIndex++;
			} else {
				this.menuIndex = 0;
			}
			break;

		case 3:
			if (this.menuActive) {
				if (this.cursor < 4) {
					this.cursor++;
				} else {
					this.cursor = 0;
				}
			} else if (this.phase == 5) {
				if (this.menuIndex < 3) {
					this.menuIndex++;
				} else {
					this.menuIndex = 0;
				}
			} else {
				this.keyStates[codeEight] = 1;
			}
			break;

		case 4:
			// Down sets help command 2, the scroll-down case in helpLoop.
			this.timer = 2;
			break;
		}
	}

	// 退出游戏
	void quit() {
		// The flag is set before the MIDlet is destroyed, so every running loop sees it and stops.
		quitting = true;
		midlet.notifyDestroyed();
	}

	// 清空按键缓冲区
	private void clearKeys() {
		// Resets every held flag and the one-shot command together.
		for (short i = 0; i < 10; i++) {
			this.keyStates[i] = 0;
		}
		this.pendingKey = -1;
	}

	// 找到输入的按键
	private int pollKey() {
		// The lowest held index wins: with keys 2 and 6 both held it returns 2. With nothing held
		// it returns pendingKey, which is -1 when no command is queued.
		for (short i = 0; i < 10; i++) {
			if (this.keyStates[i] == 1) {
				return i;
			}
		}

		if (this.pendingKey != -1) {
			return this.pendingKey;
		} else {
			return -1;
		}
	}

	// 游戏主循环
	private void gameLoop() {
		// Drives play in state 3 until quitting, a return to the title, death, or the final level
		// hands control to another thread. Each unpaused pass runs one step: the pause menu or the
		// current phase, then one drawn frame.
		try {
			busy = false;
			int key;
			clearKeys();
			while (!quitting) {
				if (!paused) {

					if (pendingCommand == 1) {
						clearKeys();
						pendingCommand = 0;
					}

					key = pollKey();
					// A held direction takes priority; pendingKey is then cleared so a one-shot
					// command acts on a single pass only.
					if (key == -1) {
						key = pendingKey;
					}
					pendingKey = -1;

					if (menuActive) {
						// 处理游戏菜单的选择
						if (selectPressed) {
							selectPressed = false;
							// Blocks keys while the chosen row runs, then busy is cleared after
							// the switch.
							busy = true;

							switch (cursor) {
							case 0:// 继续游戏
								menuActive = false;
								break;

							case 1:// 载入进度
								this.menuActive = false;
								// Loads the save without rebuilding hero or stage. The loading
								// thread shows the bar while enterState(1) runs here, and this
								// thread polls until loadingLoop sets state 3, then carries on as
								// the game loop.
								this.state = 0;// 等待

								this.loadStateAssets();
								this.loadSave = true;
								this.menuIndex = 1;
								this.phase = 0;

								startThread();

								this.enterState(1);// 加载进度数据
								this.pendingAction = true;// 结束进度条后的下一步
								while (this.state != 3) {
									if (quitting) {
										return;
									}
									Thread.sleep(10L);
								}
								this.image = null;
								break;

							case 2:// 人物状态
								menuActive = false;
								this.phase = 4;
								break;

							case 3:// 开关声音
								// Toggles sound; paint then shows menuItems[3] or menuItems[5] on
								// this row.
								if (SoundPlayer.enabled){
									this.sound.setSoundOn(false);
								}else{
									this.sound.setSoundOn(true);
								}
								break;

							case 4:// 回主菜单
								// Drops hero and stage so they can be collected, starts the title
								// thread, and ends this loop.
								this.battle = null;
								this.hero = null;
								System.gc();
								
								this.state = 2;// logo动画
								this.loadStateAssets();
								this.startThread();

								return;
							}

							busy = false;
						}
					} else {

						switch (phase) {

						default:

							// The default case covers phase 0 and any phase value not listed
							// below.
							battle.updateProjectiles();

							// hitEffect 1 is a save point in use. Input is blocked, phase 2 plays its
							// effect, and a state-8 thread saves the game and sets pendingAction.
							if (battle.hitEffect == 1) {
								busy = true;// 此时不再响应按键

								pendingAction = false;
								clearKeys();

								battle.showMessage(19);

								this.phase = 2;
								this.state = 8;// 保存进度状态

								// While state is 8, paint() draws nothing but still sets
								// frameDone, so this loop keeps running. saveProgress then moves
								// state to 3.
								startThread();

							} else if (battle.hitEffect == 6) {// 进入商店

								// Clears the shop trigger so the shop does not open again on the
								// next pass.
								battle.hitEffect = 0;

								phase = 5;
								pendingAction = false;
								this.menuIndex = 0;
								this.timer = 0;

							} else if (battle.dialogTrigger == 0) {

								// Play continues only while stats 14 and 16 are both above zero;
								// otherwise phase 1 ends the run on the next pass.
								if (debugMode // 体力和魔法都还有时可以继续游戏
										|| (hero.stats[14] > 0 && hero.stats[16] > 0)) {

									hero.handleKey(key, battle);

									// 根据键盘输入情况设置动画
									hero.updateAction(battle);

									battle.update();

									// A false result from changeScreen also sends the hero to
									// death.
									if (!battle.changeScreen(hero)) {
										phase = 1;
									}
								} else { // 体力或魔法耗尽
									if (hero.stats[16] == 0) {
										battle.showMessage(38);
									}
									phase = 1;
								}

								// 判断是不是玩到最后章节了
								if (battle.phase == 3
										&& battle.currentLevel >= 4) {

									this.battle = null;
									this.hero = null;
									System.gc();
									state = 2;
									this.loadStateAssets();
									this.startThread();
									return;
								} else if (battle.phase == 3) {
									sound.playSound(2, false);
									pendingSound = 0;

									// Same handover as loading a save: the loading thread animates
									// while enterState(2) runs here, then this thread resumes play
									// once state is 3.
									busy = true;

									state = 0;// 等待
									this.loadStateAssets();

									startThread();

									pendingSound = 0;
									menuIndex = 1;
									this.enterState(2); // 进入新的一关
									this.pendingAction = true;// 结束进度条后的下一步
									while (state != 3) {
										if (quitting) {
											return;
										}
										Thread.sleep(10L);
									}
									this.image = null;
								}

							} else { // 显示对话
								// Any other nonzero dialogTrigger of the level starts a dialog. It
								// is copied to the canvas's own and cleared, so it fires once.
								this.dialogTrigger = battle.dialogTrigger;
								battle.dialogTrigger = 0;
								this.showCurrentMenu();					

							}

							// Sound requests made during the step play after it, once each.
							if (pendingSound > 0) {
								sound.playSound(pendingSound, false);
								pendingSound = 0;
							}

							break;

						// The save effect counts hitEffect from 1 up to 5, one step per pass, with
						// stage updates skipped during the count. It then runs battle.update each
						// pass and waits for pendingAction from saveProgress before showing
						// message 20 and going back to phase 0.
						case 2:
							battle.updateProjectiles();
							if (battle.hitEffect < 5) {
								battle.hitEffect++;
								break;
							}
							if (pendingAction) {
								clearKeys();
								battle.showMessage(20);
								battle.hitEffect = 0;
								phase = 0;
								busy = false;
							}
							battle.update();
							break;

						case 6:
							// A dialog line advances after 20 loop passes of at least 80 ms each.
							// fire() sets delayCounter to 20 to skip the wait.
							if (this.delayCounter < 20) {
								this.delayCounter++;
							}
							if (this.delayCounter == 20) {
								this.delayCounter = 0;
								// Column 4 gives the next row; a negative value ends the dialog in
								// showCurrentMenu.
								this.currentRow = this.dialogTable[this.currentRow][4];
								this.showCurrentMenu();
							}

							// 增加延迟等待时间
							Thread.sleep(20L);
							break;

						// The popup countdown lasts 20 passes. A fire press while it shows only
						// closes it, so buying needs a second press.
						case 5:
							if (this.timer > 0) {
								timer--;
							}
							if (this.pendingAction) {
								this.pendingAction = false;
								busy = true;

								// 在有文字显示的时候按键只关闭文字
								if (this.timer > 0) {
									this.timer = 0;
								} else {
									switch (menuIndex) {
									// 直接离开
									case 0:
										this.phase = 0;
										break;

									// 回血剂
									case 1:
										// Stat 4 pays for every purchase. For example, with 35 the
										// healing item costs 20 and leaves 15; a second try shows
										// the not-enough message. Stats 0 and 1 stop at 99.
										this.timer = 20;
										if (this.hero.stats[4] >= 20) {
											if (this.hero.stats[0] < 99) {
												this.hero.stats[0]++;
												this.message = "回血剂购买成功";
												this.hero.stats[4] -= 20;
											} else {
												this.message = "回血剂已满";
											}
										} else {
											this.message = "星币不足";
										}
										break;

									// 凝神液
									case 2:
										this.timer = 20;

										if (this.hero.stats[4] >= 15) {
											if (this.hero.stats[1] < 99) {
												this.hero.stats[1]++;
												this.message = "凝神液购买成功";
												this.hero.stats[4] -= 15;
											} else {
												this.message = "凝神液已满";
											}
										} else {
											this.message = "星币不足";
										}
										break;

									// 增加等级
									case 3:
										// A level-up costs 50, adds 50 to stats 2 and 3, and
										// copies them into stats 14 and 15.
										this.timer = 20;
										if (this.hero.stats[4] >= 50) {
											this.hero.stats[4] -= 50;
											this.message = "等级提升";
											this.hero.stats[2] += 50;
											this.hero.stats[14] = this.hero.stats[2];
											this.hero.stats[3] += 50;
											this.hero.stats[15] = this.hero.stats[3];
										} else {
											this.message = "星币不足";
										}
										break;
									}
								}

								busy = false;
							}
							break;

						case 1:// 人物死亡
							// Input is blocked, state 7 runs gameOverLoop on a new thread, and this
							// loop ends.
							busy = true;
							sound.playSound(4, false);
							pendingSound = 0;

							menuIndex = 0;
							state = 7;// 游戏结束画面
							this.loadStateAssets();

							startThread();
							return;

						case 3:
							break;
						case 4:
							break;

						}
					}

					frameDone = false;
					repaint();
					// Blocks until paint() has finished a whole frame and set frameDone, so the
					// game advances at most one step per drawn frame. paint sets the flag only at
					// the end of its try block. The sleep after it makes a frame of play last at
					// least 60 ms, as a tick of the game-over scene.
					while (!frameDone) {
						Thread.sleep(5L);
					}
				}
				// This sleep also runs while paused, so a paused loop wakes every 60 ms.
				Thread.sleep(60L);
			}
		} catch (Exception e) {
			 System.out.println("runerror: " + e.toString());
			e.printStackTrace();

		}
	}



	/**
	 * Picks a loop from state at the moment the thread starts. States 5 and 6 have no loop, so
	 * state 6 is driven by key callbacks while titleLoop waits.
	 */
	public void run() {
		switch (state) {
		// 启动画面
		case 1:
			this.splashLoop();
			break;

		case 2:
			this.titleLoop();
			break;

		case 3:
			this.gameLoop();
			break;

		case 4:
			this.helpLoop();
			break;

		case 0:
			// 加载进度条
			this.loadingLoop();
			break;

		case 7:
			this.gameOverLoop();
			break;
		case 8:
			this.saveProgress();
			break;
		}
	}

	// 游戏结束画面的计时循环
	private void gameOverLoop() {

		// Runs 60 ticks of at least 60 ms each, animating the stage, then returns to the title.
		// Progress cycles 0..60 for the red flash. After tick 45, each tick adds 8 to phase while
		// it is below 102, so the bars stop at 104 after 13 steps, before tick 60.
		try {
			while (!quitting) {
				if (this.progress < 60) {
					this.progress++;
				} else {
					this.progress = 0;
				}

				// 检测动画是不是播放完毕
				if (this.timer < 60) {
					this.battle.updateProjectiles();
					this.battle.update();

					this.timer++;
					// 上下黑边逐渐合拢
					if (this.timer > 45
							&& this.phase < (this.screenHeight >> 1)) {
						phase += 8;
					}

					this.repaintAndWait(60);
				} else {
					this.battle = null;
					this.hero = null;
					System.gc();

					this.state = 2;//logo动画
					this.loadStateAssets();
					this.startThread();
					return;
				}
			}
		} catch (Exception e) {

		}
		
	}

	/**
	 * Sets state 3 first so paint draws the game again and gameLoop's frame wait ends. The
	 * pendingAction that follows lets phase 2 finish.
	 */
	private void saveProgress() {
		try {
			this.state = 3;// 显示游戏画面
			// The game is saved at a save point.
			this.battle.saveGame();

			this.pendingAction = true;
		} catch (Exception e) {

		}
	}

	// 进行绘图以及暂停等待的函数
	private void repaintAndWait(final int time) {
		try {
			// Waits for paint to finish the frame, then sleeps time ms more, so each call lasts at
			// least time ms.
			this.frameDone = false;
			repaint();
			while (!this.frameDone) {
				Thread.sleep(10L);
			}
			// Exceptions, including an interrupted sleep, end the wait silently.
			Thread.sleep(time);
		} catch (Exception e) {

		}
	}

	// 帮助和关于页面的循环
	private void helpLoop() {

		try {
			while (!quitting) {
				if (!paused) {
					// 取出按键命令并清零
					short command = this.timer;
					this.timer = 0;

					// In state 4, keyPressed writes timer as a command: moveUp sets 1, moveDown
					// sets 2, and fire or back set 3.
					switch (command) {
					case 1:// 向上

						this.menu.scrollUp();
						break;

					case 2:// 向下
						this.menu.scrollDown();
						break;

					// Setting state 2 releases titleLoop's wait; this thread then ends.
					case 3:// 返回
						this.state = 2;
						this.menu = null;
						return;
					}

					this.repaintAndWait(20);
				} else {
					Thread.sleep(30L);
				}
			}
		} catch (Exception e) {

		}
	}

	// 启动画面的等待循环
	private void splashLoop() {
		try {
			int i = 0;

			// Ends when a key sets pendingAction or after 20 frames. At frame 10 the image changes
			// to mbox.png.
			while (!quitting && !pendingAction) {
				this.frameDone = false;
				repaint();

				while (!this.frameDone) {
					Thread.sleep(50L);
				}

				i++;

				if (i == 10) {
					this.menuIndex = 1;
					try {
						this.image = Image.createImage("/mbox.png");

					} catch (Exception e) {

						e.printStackTrace();
					}

				}

				if (i >= 20) {
					this.pendingAction = true;
				}

				Thread.sleep(10L);
			}

			if (quitting) {
				return;
			}

			// 然后进入下一个状态
			this.busy = true;
			// busy stays true until titleLoop clears it at its start.
			this.state = 2;//logo动画
			this.loadStateAssets();
			this.startThread();
			return;
		} catch (Exception e) {

		}
	}

	// 初始加载画面
	private void loadingLoop() {
		// Animates the bar and keys stay blocked; progress grows by 4 per pass, 0 to 100 in 25
		// passes. It then waits for pendingAction and, for menuIndex 1 or 2, switches to state 3,
		// which the waiting loop polls for.
		this.busy = true;
		try {
			while (!quitting) {
				if (this.timer < 10) {
					this.timer++;
				} else {
					this.timer = 0;
				}

				// 开始加载进度
				if (this.progress < 100) {
					this.progress += 4;
				} else {
					// 当加载完毕时候
					if (this.pendingAction) {
						// Any other menuIndex leaves state unchanged, so a loop polling for state
						// 3 keeps waiting.
						switch (menuIndex) {
						case 1:
						case 2:
							this.state = 3;// 进入游戏状态
							break;

						default:
							break;

						}
						this.busy = false;
						return;
					}
				}
				this.repaintAndWait(20);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 标题菜单循环
	private void titleLoop() {
		// Animates the fire frames and waits for a select command in pendingKey. Help, about and
		// the sound prompt run while this thread polls state until it is 2, then the title carries
		// on.
		busy = false;
		try {
			while (!quitting) {
				// 火焰动画帧
				if (this.timer < 3) {
					this.timer++;
				} else {
					this.timer = 0;
				}

				if (phase < 50) {
					phase++;
				} else {
					this.phase = 0;
				}
				// 有按键对应时候的选项
				if (pendingKey == codeOne) {
					pendingKey = -1;
					this.busy = true;

					switch (this.menuIndex) {

					case 0:
					case 1:

						// New game or load: the loading thread starts, both init steps run here,
						// and once state is 3 a fresh gameLoop thread starts and this loop ends.
						this.state = 0;
						this.loadStateAssets();
						this.phase = 0;

						// loadSave only chooses between a new game (false) and loading the save
						// (true) in enterState(1).
						if (this.menuIndex == 0) {// 0为新游戏，1为载入进度
							this.loadSave = false;
						} else {
							this.loadSave = true;
						}
						this.menuIndex = 1;
						startThread();

						this.initDone = false;
						this.enterState(0);// 初始化人物和关卡
						this.enterState(1);// 加载进度数据
						this.pendingAction = true;// 结束进度条后的下一步
						while (this.state != 3) {
							if (quitting) {
								return;
							}
							Thread.sleep(10L);
						}
						this.image = null;
						startThread();
						return;

					// 打开帮助界面
					case 2:
						state = 4;// 打开帮助画面
						this.loadStateAssets();
						startThread();

						while (state != 2) {
							if (quitting) {
								return;
							}
							Thread.sleep(10L);
						}
						break;
					// 设置开关音效
					case 3:
						// The sound prompt has no loop of its own: one repaint, then fire or back
						// in keyPressed set state 2.
						state = 6;
						this.loadStateAssets();
						repaint();
						while (state != 2) {
							if (quitting) {
								return;
							}
							Thread.sleep(10L);
						}
						break;

					// 查看关于信息
					case 4:
						state = 4;
						this.loadStateAssets();
						startThread();

						while (state != 2) {
							if (quitting) {
								return;
							}
							Thread.sleep(10L);
						}
						break;

					// 点击退出游戏
					case 5:
						quitting = true;
						this.midlet.notifyDestroyed();
						return;
					}
				}

				this.repaintAndWait(35);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 在指定区域内绘制图片的一部分
	public static void drawRegionAt(Graphics g, Image img, int sx, int sy,
			int w, int h, int dx, int dy) {
		// Clips to the destination rectangle and offsets the whole image so source corner (sx, sy)
		// lands at (dx, dy). For example, sx 20 and dx 37 draw the image at x 17, and only x
		// 37..46 shows for a width of 10. The clip is then reset to the full screen.
		g.setClip(dx, dy, w, h);
		g.drawImage(img, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	// 显示标题
	private void drawTitle(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(image, 13, 21, Graphics.LEFT | Graphics.TOP);

		// timer runs 0..3, so timer>>1 picks fire frame 0 or 1, at source x 0 or 10. The left
		// flame goes at (37,165) and its mirror at (129,165).
		drawRegionAt(g, fireImage, (timer>>1)*10, 0, 10, 17, 28+9, 138+27);
		
		// 水平镜像的火焰
		g.drawRegion(fireImage, (timer>>1)*10, 0, 10, 17, Sprite.TRANS_MIRROR, 129, 138+27, Graphics.LEFT | Graphics.TOP);
		
		
		// Label row menuIndex*17, centred at x (176-70)>>1 = 53.
		drawRegionAt(g, wordImage, 0, 17*menuIndex, 70, 17, ((screenWidth-70)>>1), 164);
	}

	protected void paint(Graphics g) {
		// Forces a collection when the runtime reports less than 250000 bytes free before drawing.
		if (Runtime.getRuntime().freeMemory() < 250000) {
			System.gc();
		}

		try {
			switch (state) {
			case 0://初始加载
				this.drawLoading(g);
				break;

			case 1://启动画面
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.drawImage(this.image, ((screenWidth - this.image.getWidth()) >> 1),((screenHeight - this.image.getHeight()) >> 1), Graphics.LEFT | Graphics.TOP);
				break;

			case 2://标题画面
				this.drawTitle(g);
				break;

			case 3:
				// 游戏菜单
				if (this.menuActive) {
					this.font = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(this.font);
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, screenWidth, screenHeight);

					// 显示菜单选项
					for (short i = 0; i < 5; i++) {
						g.setColor(255, 255, 255);// 白色


						if (this.cursor == i) {
							
							g.setColor(255, 255, 0);
							hero.drawIcon(g,
									((screenWidth - this.font
											.stringWidth(menuItems[1])) >> 1)
											- 27, 

									((screenHeight - this.font.getHeight() * 5 - 20) >> 1)
											+ i 
											* (this.font.getHeight() + 4)
											+ (font.getHeight() - 22));
						}
						if (i == 3){
							if (SoundPlayer.enabled){
								g.drawString(
										menuItems[i],
										((screenWidth - this.font
												.stringWidth(menuItems[1])) >> 1),
										((screenHeight - this.font.getHeight()
												* 5 - 20) >> 1)
												+ i
												* (this.font.getHeight() + 4),
										Graphics.LEFT | Graphics.TOP);
								
							}else{
								g.drawString(
										menuItems[5],
										((screenWidth - this.font
												.stringWidth(menuItems[1])) >> 1),
										((screenHeight - this.font.getHeight()
												* 5 - 20) >> 1)
												+ i
												* (this.font.getHeight() + 4),
										Graphics.LEFT | Graphics.TOP);
							}
						}else{
							g.drawString(
									menuItems[i],
									((screenWidth - this.font
											.stringWidth(menuItems[1])) >> 1),
									((screenHeight - this.font.getHeight()
											* 5 - 20) >> 1)
											+ i
											* (this.font.getHeight() + 4),
									Graphics.LEFT | Graphics.TOP);

							
						}

						
					}
					break;
				}

				// 分别进行不同的画面
				switch (phase) {
				// The play field is drawn in a fixed order: map, hero, projectiles, then HUD on
				// top.
				default:
					battle.render(g);

					hero.draw(g);

					battle.drawProjectiles(g);
					// 显示武器的动画
					battle.drawHud(g);

					break;

				case 4:
					// 绘制人物状态画面
					g.setColor(212, 212,212);
					g.fillRect(0, 0, screenWidth, screenHeight);
					hero.drawPortrait(g, 12, 8);
					battle.drawStats(g);

					g.setColor(255, 255, 255);

					g.drawRect(0, 0, screenWidth - 3,
							screenHeight - 3);
					g.setColor(0, 0, 0);
					g.drawRect(1, 1, screenWidth - 3,
							screenHeight - 3);
					g.setColor(128, 0, 64);
					font = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(font);
					g.drawString("灭魔斩(5键):" + hero.stats[11] + "级", 7, 116,
							Graphics.LEFT | Graphics.TOP);
					g.drawString("射日弓(1键):" + hero.stats[10] + "级", 7,
							116 + font.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.drawString("紫电破(0键):" + hero.stats[12] + "级", 7, 116 + 2
							* font.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.setColor(0, 0, 255);
					g.drawString("返回", 3, screenHeight - font.getHeight()
							- 3, Graphics.LEFT | Graphics.TOP);
					g.drawString("确认",
									(screenWidth - font.stringWidth("确认")) - 3,
									(screenHeight - font.getHeight()) - 3,
									Graphics.LEFT | Graphics.TOP);

					break;

				case 5:
					// 绘制商店画面
					g.setColor(212, 212,212);
					g.fillRect(0, 0, screenWidth, screenHeight);
					hero.drawPortrait(g, 12, 8);
					battle.drawStats(g);

					g.setColor(255, 255, 255);

					g.drawRect(0, 0, screenWidth - 3,
							screenHeight - 3);
					g.setColor(0, 0, 0);
					g.drawRect(1, 1, screenWidth - 3,
							screenHeight - 3);
					g.setColor(128, 0, 64);
					font = Font.getFont(Font.FACE_SYSTEM,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
					g.setFont(font);

					g.drawString("名称", 7, 116,
							Graphics.LEFT | Graphics.TOP);
					g.drawString("价格", 80, 116,
							Graphics.LEFT | Graphics.TOP);
					g.setColor(0, 0, 0);

					g.drawString("回血剂", 7, 116 + font.getHeight(),
							Graphics.LEFT | Graphics.TOP);
					g.drawString("20星币", 80, 116 + font.getHeight(),
							Graphics.LEFT | Graphics.TOP);
					g.drawString("凝神液", 7, 116 + font.getHeight()* 2,
							Graphics.LEFT | Graphics.TOP);
					g.drawString("15星币", 80, 116 + font.getHeight()
							* 2, Graphics.LEFT | Graphics.TOP);
					g.drawString("提升等级", 7, 116 + font.getHeight()
							* 3, Graphics.LEFT | Graphics.TOP);
					g.drawString("50星币", 80, 116 + font.getHeight()
							* 3, Graphics.LEFT | Graphics.TOP);

					g.setColor(0, 0, 255);

					// Button rows match the shop cases of gameLoop: leave is row 0, the two buys
					// rows 1 and 2, and level-up row 3. The highlight box moves by menuIndex*fh.
					g.drawString("购买",
							((screenWidth - font.stringWidth("确认")) - 4),
							(116 + 2 * font.getHeight()),
							Graphics.LEFT | Graphics.TOP);
					g.drawString("购买",
							((screenWidth - font.stringWidth("确认")) - 4),
							(116 + font.getHeight()), Graphics.LEFT | Graphics.TOP);
					g.drawString("升级",
							((screenWidth - font.stringWidth("确认")) - 4),
							(116 + 3 * font.getHeight()),
							Graphics.LEFT | Graphics.TOP);
					g.drawString("离开",
							((screenWidth - font.stringWidth("确认")) - 4),
							(116), Graphics.LEFT | Graphics.TOP);

					g.drawRect(
							(screenWidth - font.stringWidth("确认")) - 5,
							116 + menuIndex * font.getHeight(),
							font.stringWidth("确认") + 2, font.getHeight());

					// 判读消息是不是显示
					if (timer > 0) {
						g.setColor(255, 255, 255);

						g.fillRect(((screenWidth - font.stringWidth(message)) - 10) >> 1,((screenWidth - (font.getHeight()) - 10) >> 1),
								font.stringWidth(message) + 10,font.getHeight() + 10);
						g.setColor(0, 0, 0);
						g.drawRect(
								((screenWidth - font.stringWidth(message)) - 10) >> 1,
								((screenWidth - (font.getHeight()) - 10) >> 1),
								font.stringWidth(message) + 10,
								font.getHeight() + 10);
						g.drawRect(
								(((screenWidth - font.stringWidth(message)) - 10) >> 1)
										+ 2,
								(((screenWidth - (font.getHeight()) - 10) >> 1)
										+ 2),
								(font.stringWidth(message) + 10 - 4),
								(font.getHeight() + 10 - 4));
						g.drawString(
								message,
								(((screenWidth - font.stringWidth(message)) - 10) >> 1)
										+ 5, (((screenWidth - (font
										.getHeight()) - 10) >> 1)
										+ 5), Graphics.LEFT | Graphics.TOP);
					}

					break;

				// 对话框
				case 6:
					battle.render(g);

					hero.draw(g);

					battle.drawProjectiles(g);
					// 显示武器的动画
					battle.drawHud(g);

					// Column 2 of the current row chooses the layout: 0 draws the top box with the
					// hero portrait, and any other value draws the bottom box with that speaker's
					// icon.
					if (dialogTable[this.currentRow][2] == 0) {// 显示到顶上的

						g.setColor(0, 0, 0);
						g.fillRect(0, 0, screenWidth, 50);

						g.setColor(153, 0, 51);

						g.drawRect(0, 1, screenWidth - 1,
								50);
						g.drawRect(2, 3, screenWidth - 5,
								46);

						hero.drawPortrait(g, 4, 4);
					} else {// 显示到下面的
						g.setColor(0, 0, 0);
						g.fillRect(0, screenHeight - 50, screenWidth,
								50);
						// 表示有人物面像对话框
						if (dialogTable[this.currentRow][2] == 6) {
							if (this.image == null) {
								// Loaded on first use into the shared image slot and kept until a
								// transition clears it.
								this.image = Image.createImage("/girl1.png");
							}

							g.drawRegion(this.image, 0,
									0, 24,
									39, Sprite.TRANS_MIRROR,
									screenWidth - 30, screenHeight - 43,
									0);

						}
						battle.drawEnemyIcon(g,
								dialogTable[this.currentRow][2]);

						g.setColor(153, 0, 51);
						 
						g.drawRect(0, screenHeight - 51, screenWidth
								- 1, 50);
						g.drawRect(2, screenHeight - 49, screenWidth
								- 5, 46);
					}

					this.menu.draw(g);

					break;

				}
				break;

			case 4:
				// 画帮助或者关于信息页面
				this.drawHelp(g);
				break;


			case 6:// 询问处理画面
				this.drawYesNo(g);
				break;

			case 7:// 显示游戏结束画面
				this.drawDeath(g);
				break;
			}

			// 完成更新画面
			this.frameDone = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 显示游戏结束的画面
	private void drawDeath(Graphics g) {
		battle.render(g);

		// 显示子弹
		battle.drawProjectiles(g);
		// 显示武器的动画
		battle.drawHud(g);

		// The picture blinks off on ticks divisible by 3. The whole screen flashes red whenever
		// progress is 0, 20, 40 or 60.
		if (timer % 3 != 0) {
			g.drawImage(this.image,
					(screenWidth - this.image.getWidth()) >> 1,
					40, Graphics.LEFT | Graphics.TOP);
		}

		if (progress % 20 == 0) {
			g.setColor(255, 0, 0);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}

		g.setColor(0, 0, 0);
		// Black bars of height phase close in from the top and bottom.
		g.fillRect(0, 0, screenWidth, phase);
		g.fillRect(0, screenHeight - phase, screenWidth, phase);
	}

	// 显示动态加载画面
	private void drawLoading(Graphics g) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(this.font);

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		// timer 0..10 selects one of 11 frames, each 17 px wide and 59 high. The bar sits at x
		// (176-100)>>1 = 38, y (204-6)>>1 = 99, and its fill width equals progress, so 100 fills
		// the box.
		drawRegionAt(g, this.image, (timer)*17, 0, 17, 59,
				(((screenWidth - 100) >> 1)-20), (screenHeight-90) >> 1);

		g.setColor(255, 255, 255);
		g.drawString(this.message, (screenWidth - 100) >> 1,
				(((screenHeight - 6) >> 1) - this.font
						.getHeight()) - 5, Graphics.LEFT | Graphics.TOP);
		g.drawRect((screenWidth - 100) >> 1, (screenHeight - 6) >> 1,
				100, 6);

		g.fillRect((screenWidth - 100) >> 1, (screenHeight - 6) >> 1,
				progress, 6);
	}

	// 显示帮助画面
	private void drawHelp(Graphics g) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(this.font);

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// 显示标题
		g.setColor(255, 255, 0);
		g.drawString(this.message, (screenWidth - font.stringWidth(message)) >> 1,
				5, Graphics.LEFT | Graphics.TOP);

		// Scrolling is handled by Menu; this method only paints the black background, the heading
		// and then the menu.
		this.menu.draw(g);
	}

	// 显示是否开启音效的询问画面
	private void drawYesNo(Graphics g) {
		this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		g.setFont(this.font);

		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		// 在屏幕中央显示标题
		g.setColor(255, 255, 255);
		g.drawString(this.message,
				(screenWidth - this.font.stringWidth(this.message)) >> 1,
				(screenHeight - this.font.getHeight()) >> 1, Graphics.LEFT
						| Graphics.TOP);

		// Yes sits bottom-left and no bottom-right, matching the left soft key (fire) and the
		// right soft key (back).
		g.drawString("是", 0, screenHeight - this.font.getHeight(),
				Graphics.LEFT | Graphics.TOP);
		g.drawString("否", (screenWidth - this.font.stringWidth("否")),
				screenHeight - this.font.getHeight(), Graphics.LEFT
						| Graphics.TOP);
	}

	// 读取数据文件，每项为两字节小端整数
	int[][] loadTable(int type) {
		// Reads resource "/<type>.GSR": one byte for rows, one for columns, then rows*columns
		// two-byte values, low byte first. Values above 60000 become negative: bytes FF FF give
		// 65535, then -1. A row count of 0 or any exception returns null.
		int[][] data;

		try {
			InputStream ips = this.getClass().getResourceAsStream(
					"/" + type + ".GSR");

			System.gc();

			int rows = ips.read() & 0xFF;
			int columns = ips.read() & 0xFF;

			if (rows > 0) {
				data = new int[rows][columns];

				for (int i = 0; i < rows; i++) {
					for (int j = 0; j < columns; j++) {
						data[i][j] = ips.read() & 0xFF;
						data[i][j] += ((ips.read()) & 0xFF) << 8;
						// 大于60000的值按负数处理
						if (data[i][j] > 60000) {
							data[i][j] -= 65536;
						}
					}
				}
			} else {
				data = null;
			}

			ips.close();
			ips = null;

			System.gc();

		} catch (Exception e) {
			e.printStackTrace();
			data = null;
		}

		return data;
	}

}
