/*
 * Runs one level of a side-scrolling action game. It reads a level's screen table and object
 * records from a .map resource and turns the current screen's objects into pools of enemies,
 * pickups, spike traps and a boss. update and updateProjectiles step those pools each frame;
 * render, drawProjectiles and drawHud draw them; saveGame and loadGame keep progress in a record
 * store. Each pool is a fixed int[][] whose column 0 is a state, 0 meaning free; a spawn method
 * fills the first free slot and drops the spawn when the pool is full. Changing screen through
 * changeScreen or useObjectAt reloads only the new screen's objects, while killedFlags keeps
 * per-level pickup, chest and door state across those reloads and into saves. loadMap relies on
 * loadImages having created soldierImages and terrainImages, and drawing and updates read the
 * tables from loadSpriteTables; player position and stats are static fields of Player that this
 * class reads and writes directly.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class StageLevel {

	/**
	 * Current screen's objects, one row per record read by loadMapObjects: [0] 1 while in use, [1]
	 * type, [2] x, [3] y, [4] a per-type value (save point flag, pickup kind, enemy kind, spike
	 * delay, ladder height, door target screen or hint offset), [5] draw layer 0..2 and [6] index
	 * into killedFlags.
	 */
	private int[][] mapObjects; // 地图精灵
	/**
	 * Save point effect frame: checkSavePoint sets 1 and useObjectAt sets 6; render draws frame
	 * hitEffect − 1 of effectSheet on an enabled save point for any value other than 0 and 6.
	 */
	public static short hitEffect = 0;
	/**
	 * Boss stage of the current screen: 0 none, 1 sprite boss fighting, 2 defeated countdown, 3
	 * countdown over, 4 sending waves, 5 waves spent and waiting for the summoned enemies to die.
	 */
	public static short phase = 0;
	/**
	 * Screens per row of the level grid; currentScreen % screenCount is the column, and moving one
	 * row up or down changes currentScreen by this amount.
	 */
	private short screenCount; // 每行屏幕数量
	private short screenRows; // 屏幕占据行
	public static short currentLevel = 0; // 当前地图
	/**
	 * One entry per persistent object, indexed by mapObjects[][6]; 1 marks a taken pickup, an
	 * opened chest or an unlocked door. It survives screen reloads, is written by saveGame and is
	 * sized by one header byte, so it has at most 255 entries.
	 */
	private short[] killedFlags;
	/**
	 * Per screen, in row-major order: [0] byte offset of its object records in the .map resource
	 * and [1] how many records it has.
	 */
	private int[][] chunkTable; // 地图数组
	/**
	 * Start screen, start x and start y read from the map header.
	 */
	private int[] header; // 主角位置
	/**
	 * Playfield size in pixels, one unsigned header byte each, so 0..255; pickups, monsters and
	 * soldiers leave play once they fall below levelHeight.
	 */
	private short levelWidth; // 当前地图宽度
	private short levelHeight; // 当前地图高度
	private short currentScreen;
	/**
	 * Rows from sprite table 3: [0],[1] source x,y in uiSheet and [2],[3] width and height. Rows 0
	 * and 1 are HUD icons, and a pickup's kind selects its row, so kinds double as indices here.
	 */
	private int[][] objectSizes; // 物品图块尺寸
	/**
	 * Foot soldier pool: [0] 0 free, 1 active, 2 dead and waiting, 3 spawn effect; [1] behaviour 0
	 * idle, 1 walk, 2 wind-up, 3 attack, 4 hurt, 5 fall; [2] frame; [3] map object or −1; [4] x;
	 * [5] feet y; [6] facing 0 or 2, also the drawRegion transform; [7] health; [8] timer.
	 */
	private int[][] soldiers; // 怪物数组
	/**
	 * Shot pool: [0] 1 live; [1] row of projectileTypes; [2] facing, also the drawRegion
	 * transform; [3],[4] top-left; [5] owner 0 player or 1 enemy; [6] animation frame; [7]
	 * motionSteps row or −1; [8] repeats done in that row; [9] damage.
	 */
	private int[][] bullets; // 子弹数组
	/**
	 * Pickup pool: [0] 1 resting, 2 moving; [1] map object or −1; [2] killedFlags index or −1;
	 * [3],[4] top-left; [5] kind; [6] animation frame; [7] motionSteps row or −1 while moving, and
	 * a tick counter for coins at rest.
	 */
	private int[][] pickups; // 拾取数组
	/**
	 * Walking cloud enemies: [0] 1 active, 2 waiting to enter; [1] 0 walk, 1 fall, 2 stunned; [2]
	 * frame toggle; [3] map object; [4] x; [5] feet y; [6] facing; [7] health from 50; [8] timer.
	 */
	private int[][] clouds; // 祥云浮动
	private int[][] ropeDroppers; // 绳索怪数组
	/**
	 * Archer pool: [1] 0 idle, 1 shoot, 2 volley, 3 hit, 4 wait; [7] health from 100; [8] counter;
	 * [9] volley shots left; other columns as in soldiers.
	 */
	private int[][] axSoldiers; // 弓箭兵
	/**
	 * Enabled save point found on this screen: [0] present, [1] x, [2] y.
	 */
	private int[] savePoint; // 地图存档
	/**
	 * Jumping monster pool: [1] 0 idle, 1 walk, 2 ranged shot, 3 close attack, 4 choose, 5 fall;
	 * [7] health from 150; [8] timer; [9] hit-stun frames; other columns as in soldiers.
	 */
	private int[][] monsters; // 怪物持续
	/**
	 * Index 0 is the sheet shared by every level; 1 and 2 are the walk and attack sheets that
	 * loadMap picks per level.
	 */
	private Image[] soldierImages; // 怪物图
	private Image[] terrainImages; // 地形图
	private Image uiSheet;
	/**
	 * Coin count last split into digits; update compares it with Player.stats[4] so the split is
	 * redone only after a change.
	 */
	private int lastCoins; // 当前金币
	private Image boxImage; // 底部框
	/**
	 * Screen holding the level's boss or waves; changeScreen keeps the player from scrolling off
	 * it sideways.
	 */
	private short exitScreenIndex; // BOSS所在屏
	/**
	 * Frames left on the message banner, counted down by update; 20 starts a new banner, 18
	 * replaces text already shown, and higher values hold the banner back.
	 */
	private int messageTimer; // 提示消息时间
	/**
	 * For indices 0..15 the entry matches the reward kind, so applyReward passes its kind straight
	 * to showMessage; entries from 21 on are hints chosen by map objects of type 13.
	 */
	private String[] messages; // 提示消息
	private int messageIndex; // 提示消息当前
	Random random;
	Font font;
	private Image missileImage; // 子弹
	private Image effectImage;
	private Image cloudImage; // 背景云
	private Image ladderImage; // 扶梯
	private short[] digits; // 现金显示
	/**
	 * Spike traps: [0] 1 cycling, 2 first delay; [1] 0 wait, 1 rise, 2 hold, 3 lower; [2] spike
	 * height 0..24; [3],[4] base position; [5] first delay from the map object; [6] wait length
	 * 40; [7] timer.
	 */
	private int[][] hazards; // 尖刺、地弹
	private Image axSoldierImage; // 弓箭兵图
	private Image doorImage; // 大门
	private Image gulpImage; // 龙图
	private Image headImage; // 首
	private Image[] bossImages; // BOSS图
	/**
	 * Sprite boss: [0] 1 acting, 2..4 vanish and reappear; [1] action 0 pause, 1 walk, 3 choose, 4
	 * attack, 6 summon; [2] frame; [3] boss type; [4] facing; [5] x; [6] feet y; [7] health; [8]
	 * timer; [9],[10],[11] walk, attack and summon frame widths; [14] frames before a forced
	 * choice; [15] hit flash. Wave levels reuse it with the layout updateWaves reads.
	 */
	private int[] bossState; // BOSS
	/**
	 * Particle positions: row p is particle 0..7, and columns 2s and 2s+1 hold its x and y in
	 * burst slot s, so 10 columns cover the 5 burst slots.
	 */
	private int[][] shardPositions; // 碎片
	private int[][] shardVelocities;
	/**
	 * Bursts: [0] 1 live, [1] age, [2] lifetime in frames.
	 */
	private int[][] shardBursts;
	/**
	 * Position of the last door found by activateMapObjects; useObjectAt puts the player there
	 * after passing through a door.
	 */
	private int doorX;
	private int doorY;
	private int[] targetBar;
	/**
	 * Set to 1 on reaching the exit screen and to 2 once the boss or its waves are beaten.
	 */
	public static short dialogTrigger; // 剧情对话触发
	private Image effectSheet; // 效果
	private Image powerImage; // 闪电效果
	/**
	 * Shot kinds from sprite table 4: [0],[1] sheet x,y; [2],[3] size; [4] 0 missileImage, 1 not
	 * drawn, other values effectSheet; [5] first motion row; [6] animation mode; [7] frame count;
	 * [8] 0 single hit, else it hits every overlap each frame; [9] y anchor 0 top, 1 bottom, 2
	 * middle; [10] base damage; [11] damage per level.
	 */
	private int[][] projectileTypes; // 子弹参数
	/**
	 * Movement rows from sprite table 5: [0] dx, [1] dy, [2] next row or −1 to end, [3] repeats
	 * before moving on. Pickups apply one row per frame and ignore [3].
	 */
	private int[][] motionSteps; // 移动轨迹

	private void initTables() {
		messages = new String[] { "得到回血剂", "得到凝神液", "生命上限加+10", "法力上限加+10",
				"得到钱袋", "射日弓攻击力增强", "灭魔斩攻击力增强", "防御力增加", "得到钥匙", "得到星币",
				"射日弓升级", "灭魔斩升级", "紫电破升级", "宝箱", "剩余时间增加", "空的宝箱", "一扇上锁的门","没有钥匙",
				"法力不足", "数据保存中...", "保存完毕", "4/6键左右前进", "2键跳跃", "5键'灭魔斩'攻击",
				"1键'射日弓'攻击", "3键'穿云刺'攻击", "0键'紫电破'攻击", "*键使用'回血剂'", "#键使用'凝神液'",
				"'钥匙'可打开上锁的门", "在坐标处按5键可存档", "商店可购买道具", "宝箱可得到未知的宝物",
				"通关时间增长", "漆黑的山洞...可以进入", "危险....", "剩余时间不足...", "严重受伤...", "时间到..." };
		// Every burst gives its 8 particles these same fixed per-frame drifts, so only their start
		// points vary.
		shardVelocities = new int[][] { { -2, -1 }, { -1, -2 }, { 1, -3 },
				{ 2, -3 }, { 2, 1 }, { 3, 2 }, { -1, 3 }, { -2, 4 } };
		shardPositions = new int[8][10];
	}

	/**
	 * Puts the spike trap of map object objectIndex in the first free of 6 slots, starting in
	 * state 2 so it waits the object's [4] frames before its first rise; a seventh trap on one
	 * screen is dropped.
	 */
	private void spawnHazard(int objectIndex) {
		for (short slot = 0; slot < hazards.length; slot++) {
			if (hazards[slot][0] == 0) {
				hazards[slot][0] = 2;
				hazards[slot][1] = 0;
				hazards[slot][2] = 0;
				hazards[slot][3] = mapObjects[objectIndex][2];
				hazards[slot][4] = mapObjects[objectIndex][3];
				hazards[slot][5] = mapObjects[objectIndex][4];
				hazards[slot][6] = 40;
				hazards[slot][7] = hazards[slot][6];
				return;
			}
		}
	}

	void clearPickups() {
		for (short slot = 0; slot < pickups.length; slot++) {
			if (pickups[slot][0] > 0) {
				pickups[slot][0] = 0;
			}
		}
	}

	/**
	 * Advances each trap one step per frame: after the first delay it rises, holds, lowers and
	 * waits, over and over. Rising from 0 passes heights 6, 12, 18 and 24, the next frame starts
	 * the hold, and a hold of [7] 10 lasts 11 frames because the phase changes on the frame after
	 * the count reaches 0.
	 */
	private void updateHazards() {
		for (short slot = 0; slot < hazards.length; slot++) {
			switch (hazards[slot][0]) {
			case 1:
				switch (hazards[slot][1]) {
				case 1:
					if (hazards[slot][2] < 24) {
						hazards[slot][2] = hazards[slot][2] + 6;
					} else {
						hazards[slot][1] = 2;
						hazards[slot][7] = 10;
					}
					break;
				case 0:
				case 2:
					if (hazards[slot][7] > 0) {
						hazards[slot][7] -= 1;
					} else {
						hazards[slot][7] = 0;
						hazards[slot][1] += 1;
					}
					break;
				// Lowers 6 px per frame, then reloads the wait from [6].
				case 3:
					if (hazards[slot][2] > 0) {
						hazards[slot][2] = hazards[slot][2] - 6;
					} else {
						hazards[slot][1] = 0;
						hazards[slot][7] = hazards[slot][6];
					}
					break;
				}
				break;
			// Initial delay from the map object; when it ends the trap starts rising from height
			// 0.
			case 2:
				if (hazards[slot][5] > 0) {
					hazards[slot][5] -= 1;
				} else {
					hazards[slot][0] = 1;
					hazards[slot][7] = 0;
					hazards[slot][1] = 1;
				}
				break;
			}
		}
	}

	/**
	 * Places 8 particles for a burst in the first free of 5 burst slots, two per quadrant, each
	 * randomBelow(spread) px (1..spread) from the centre, minus 2 to centre the 5 px shard. With
	 * centre (100, 50) and spread 10, a quadrant-0 particle's x lies in 88..97. A sixth burst is
	 * dropped.
	 */
	private void spawnShards(int centerX, int centerY, int spreadX, int spreadY,
			int life) {
		for (short slot = 0; slot < shardBursts.length; slot++) {
			if (shardBursts[slot][0] == 0) {
				shardBursts[slot][0] = 1;
				shardBursts[slot][1] = 0;
				shardBursts[slot][2] = life;
				for (int dir = 0; dir < 4; dir++) {
					// dir 0 is up-left, 1 up-right, 2 down-right and 3 down-left.
					int dx = (dir == 1 || dir == 2) ? 1 : -1;
					int dy = (dir < 2) ? -1 : 1;
					shardPositions[dir * 2][slot * 2] = centerX + dx
							* randomBelow(spreadX) - 2;
					shardPositions[dir * 2][slot * 2 + 1] = centerY + dy
							* randomBelow(spreadY) - 2;
					shardPositions[dir * 2 + 1][slot * 2] = centerX + dx
							* randomBelow(spreadX) - 2;
					shardPositions[dir * 2 + 1][slot * 2 + 1] = centerY + dy
							* randomBelow(spreadY) - 2;
				}
				return;
			}
		}
	}

	/**
	 * Moves each live burst's particles by their fixed velocity while age < life and frees the
	 * slot on the following frame, so a life of 6 gives 6 moves.
	 */
	private void moveShards() {
		for (short slot = 0; slot < shardBursts.length; slot++) {
			if (shardBursts[slot][0] == 1) {
				if (shardBursts[slot][1] < shardBursts[slot][2]) {
					shardBursts[slot][1] += 1;
					for (int part = 0; part < 8; part++) {
						shardPositions[part][slot * 2] += shardVelocities[part][0];
						shardPositions[part][slot * 2 + 1] += shardVelocities[part][1];
					}
				} else {
					shardBursts[slot][0] = 0;
				}
			}
		}
	}

	boolean allShardsDone() {
		for (int idx = 0; idx < shardBursts.length; idx++) {
			if (shardBursts[idx][0] == 1) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Looks for an enabled save point (type 4 with [4] > 0) within 20 px of the player on both
	 * axes. The first match starts effect frame 1 and reloads effectSheet, releasing the old image
	 * before loading; a failed load is swallowed and leaves effectSheet null.
	 */
	boolean checkSavePoint() {
		for (int idx = 0; idx < mapObjects.length; idx++) {
			if (mapObjects[idx][0] == 1 && mapObjects[idx][1] == 4
					&& mapObjects[idx][4] > 0) {
				if (Math.abs(mapObjects[idx][2] - Player.posX) <= 20
						&& Math.abs(mapObjects[idx][3] - Player.posY) <= 20) {
					hitEffect = 1;
					try {
						effectSheet = null;
						effectSheet = Image.createImage("/effect.png");
					} catch (Exception ex) {
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Per-frame step for everything except shots, which updateProjectiles handles. Enemies,
	 * pickups and particles move before the HUD counters and spike traps; then the target bar is
	 * dropped if its target stopped being active, and the boss stage runs last.
	 */
	void update() {
		updateSoldiers();
		updatePickups();
		moveShards();
		updateArchers();
		updateClouds();
		updateRopeDroppers();
		updateMonsters();
		if (lastCoins != Player.stats[4]) {
			splitCoinDigits();
		}
		if (messageTimer > 0) {
			messageTimer -= 1;
		}
		updateHazards();
		// Kinds 0..4 are checked against state 1 of their pool; the boss kinds 5 and 6 close once
		// its health is gone.
		if (targetBar[0] == 1) {
			switch (targetBar[1]) {
			case 0:
				if (soldiers[targetBar[2]][0] != 1) {
					targetBar[0] = 0;
				}
				break;
			case 1:
				if (axSoldiers[targetBar[2]][0] != 1) {
					targetBar[0] = 0;
				}
				break;
			case 2:
				if (clouds[targetBar[2]][0] != 1) {
					targetBar[0] = 0;
				}
				break;
			case 3:
				if (ropeDroppers[targetBar[2]][0] != 1) {
					targetBar[0] = 0;
				}
				break;
			case 4:
				if (monsters[targetBar[2]][0] != 1) {
					targetBar[0] = 0;
				}
				break;
			case 5:
			case 6:
				if (bossState[7] <= 0) {
					targetBar[0] = 0;
				}
			}
		}
		// Phases 3 and 5 have no work here; 5 ends in damageTarget when the last summoned enemy
		// dies, and 2 moves to 3 after bossState[8] frames.
		switch (phase) {
		case 1:
			updateBossAttack();
			break;
		case 2:
			if (bossState[8] > 0) {
				bossState[8] -= 1;
			} else {
				phase = 3;
			}
			break;
		case 4:
			updateWaves();
		}
	}

	/**
	 * Splits the coin count into thousands, hundreds and tens in digits[0..2]; 1234 gives 1, 2 and
	 * 3.
	 */
	private void splitCoinDigits() {
		lastCoins = Player.stats[4];
		digits[0] = (short) (lastCoins / 1000);
		digits[1] = (short) ((lastCoins - digits[0] * 1000) / 100);
		digits[2] = (short) ((lastCoins - digits[0] * 1000 - digits[1] * 100) / 10);
		digits[3] = (short) (lastCoins % 1000);
	}

	/**
	 * Only tables and the random source are set up here; images come from loadImages and
	 * loadEffectImages and sprite tables from loadSpriteTables before a map is loaded and drawn.
	 */
	public StageLevel() {
		initTables();
		digits = new short[4];
		random = new Random();
		currentLevel = 1;
	}

	/**
	 * Sprite table 3 becomes objectSizes, 4 projectileTypes and 5 motionSteps.
	 */
	void loadSpriteTables(GameCanvas canvas) {
		objectSizes = canvas.loadTable(3);
		projectileTypes = canvas.loadTable(4); // 子弹参数
		motionSteps = canvas.loadTable(5); // 移动轨迹
	}

	void syncLevelCounter() {
		lastCoins = Player.stats[0];
	}

	/**
	 * Returns 1..limit inclusive: the unsigned shift clears the sign bit, so the remainder is
	 * 0..limit − 1, then 1 is added. limit must be positive. randomBelow(8) − 1 gives 0..7.
	 */
	private int randomBelow(int limit) {
		return (random.nextInt() >>> 1) % limit + 1;
	}

	/**
	 * terrainImages holds the art for object types 0..3, and their widths serve as collision widths
	 * in findGroundY and the move checks. Load failures are only logged.
	 */
	void loadImages() { // 加载图像
		try {
			// Slots 1 and 2 stay empty until loadMap fills them for the level.
			soldierImages = new Image[3];
			soldierImages[0] = Image.createImage("/soldier.png");
			terrainImages = new Image[4];
			for (int idx = 0; idx < 4; idx++) {
				// Terrain images file0..file3 belong to map object types 0..3.
				terrainImages[idx] = Image.createImage("/file" + idx + ".png");
			}
			uiSheet = Image.createImage("/eat.png");
			missileImage = Image.createImage("/missile.png"); // 飞刀、子弹
			cloudImage = Image.createImage("/cloud.png"); // 云朵(背景)
			ladderImage = Image.createImage("/ladder.png"); // 扶梯
		} catch (Exception ex) {
			System.out.println("initerror: " + ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * Loads the sheets used by render, drawHud and the portrait methods; a failure is logged and
	 * leaves every image after it in the list unloaded.
	 */
	void loadEffectImages() {
		try {
			effectImage = Image.createImage("/effect1.png");
			axSoldierImage = Image.createImage("/axsoldier.png");
			boxImage = Image.createImage("/box.png"); // 底部框
			doorImage = Image.createImage("/door.png");
			gulpImage = Image.createImage("/gulp.png"); // 龙怪物
			headImage = Image.createImage("/head.png");
			powerImage = Image.createImage("/power.png");
		} catch (Exception ex) {
			System.out.println("initerror: " + ex.toString());
			ex.printStackTrace();

		}
	}

	/**
	 * Starts a level: clears boss and dialogue state, reads the header of /<level>.map, puts the
	 * player at the start point, loads this level's soldier sheets and builds the start screen.
	 * Header order: screens per row, rows, width, height, start screen, start x and y as 16-bit
	 * little-endian, flag count, exit screen, then 4 bytes per screen for chunkTable.
	 */
	void loadMap(int level) {
		currentLevel = (short) level;
		phase = 0;
		bossImages = null;
		effectSheet = null;
		bossState = null;
		hitEffect = 0;
		dialogTrigger = 0;
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(
					"/" + level + ".map");
			System.gc();
			mapObjects = null;
			chunkTable = null;
			screenCount = (short) (resourceAsStream.read() & 0xff);
			screenRows = (short) (resourceAsStream.read() & 0xff);
			levelWidth = (short) (resourceAsStream.read() & 0xff);
			levelHeight = (short) (resourceAsStream.read() & 0xff);
			header = new int[3];
			header[0] = resourceAsStream.read() & 0xff;
			currentScreen = (short) header[0];
			header[1] = resourceAsStream.read() & 0xff;
			// Little-endian: low byte first, so bytes 0x10 then 0x01 give 272.
			header[1] += (resourceAsStream.read() & 0xff) << 8;
			header[2] = resourceAsStream.read() & 0xff;
			header[2] += (resourceAsStream.read() & 0xff) << 8;
			// Stored as unsigned 16 bits; anything above 50000 is taken as negative, so 65526
			// becomes −10.
			if (header[1] > 50000) {
				header[1] -= 65536;
			}
			if (header[2] > 50000) {
				header[2] -= 65536;
			}
			Player.posX = header[1];
			Player.posY = header[2];
			// Fresh zeroed flags, so everything collected earlier on this level is available
			// again; loadGame writes saved flags over them afterwards.
			killedFlags = new short[resourceAsStream.read() & 0xff];
			exitScreenIndex = (short) (resourceAsStream.read() & 0xff);
			short chunkCount = (short) (screenCount * screenRows);
			chunkTable = new int[chunkCount][2];
			for (int chunk = 0; chunk < chunkCount; chunk++) {
				chunkTable[chunk][0] = resourceAsStream.read() & 0xff;
				chunkTable[chunk][0] += (resourceAsStream.read() & 0xff) << 8;
				chunkTable[chunk][1] = resourceAsStream.read() & 0xff;
				chunkTable[chunk][1] += (resourceAsStream.read() & 0xff) << 8;
			}
			resourceAsStream.close();
			soldierImages[1] = null;
			soldierImages[2] = null;
			// Levels share soldier sheets in pairs through (level + 1) >> 1: levels 1 and 2 use
			// soldier11 and soldier12, levels 3 and 4 soldier21 and soldier22.
			if (level == 1) {
				soldierImages[1] = Image.createImage("/soldier11.png");
				soldierImages[2] = Image.createImage("/soldier12.png");
			} else {
				soldierImages[1] = Image.createImage("/soldier" + (level + 1 >> 1) + "1.png");
				soldierImages[2] = Image.createImage("/soldier" + (level + 1 >> 1) + "2.png");
			}
			// Parses and spawns the header's start screen; any exception in this block is only
			// printed.
			loadMapObjects();
			activateMapObjects();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
		// Player.stats[16] is the remaining time that drawStats shows: 200 on levels 1 and 2, 100
		// after that.
		if (level > 2) {
			Player.stats[16] = 100;
		} else {
			Player.stats[16] = 200;
		}
	}

	/**
	 * Replaces every runtime pool with zeroed arrays, so enemies, shots, pickups and effects never
	 * carry over between screens. The sizes cap one screen at 8 soldiers, 20 shots, 10 pickups, 5
	 * bursts, 4 archers, 7 clouds, 6 traps, 6 rope droppers and 5 monsters.
	 */
	private void resetArrays() {
		soldiers = null;
		bullets = null;
		pickups = null;
		shardBursts = null;
		axSoldiers = null;
		clouds = null;
		hazards = null;
		ropeDroppers = null;
		monsters = null;
		targetBar = null;
		savePoint = null;
		soldiers = new int[8][10];
		bullets = new int[20][10];
		pickups = new int[10][8];
		shardBursts = new int[5][6];
		axSoldiers = new int[4][10];
		clouds = new int[7][10];
		hazards = new int[6][8];
		ropeDroppers = new int[6][10];
		monsters = new int[5][10];
		targetBar = new int[5];
		savePoint = new int[4];
	}

	/**
	 * Rebuilds mapObjects for currentScreen by reopening the map resource, skipping to the
	 * screen's offset from chunkTable and reading count × 10 bytes. It resets every pool first, so
	 * activateMapObjects must follow to spawn the screen's entities.
	 */
	private void loadMapObjects() {
		resetArrays();
		mapObjects = null;
		effectSheet = null;
		System.gc();
		try {
			InputStream resourceAsStream = getClass().getResourceAsStream(
					"/" + currentLevel + ".map");
			System.gc();
			resourceAsStream.skip(chunkTable[currentScreen][0]);
			int count = chunkTable[currentScreen][1];
			int index = 0;
			byte[] bytes = new byte[count * 10];
			resourceAsStream.read(bytes);
			resourceAsStream.close();
			// Record layout, 10 bytes: two unused bytes, type, x and y as 16-bit little-endian
			// with the same negative rule as the header, then [4], [5] and [6] one byte each.
			mapObjects = new int[count][7];
			int pos = 0;
			for (; index < count; index++) {
				mapObjects[index][0] = 1;
				pos += 2;
				mapObjects[index][1] = bytes[pos++] & 0xff;
				mapObjects[index][2] = bytes[pos++] & 0xff;
				mapObjects[index][2] += (bytes[pos++] & 0xff) << 8;
				if (mapObjects[index][2] > 50000) {
					mapObjects[index][2] -= 65536;
				}
				mapObjects[index][3] = bytes[pos++] & 0xff;
				mapObjects[index][3] += (bytes[pos++] & 0xff) << 8;
				if (mapObjects[index][3] > 50000) {
					mapObjects[index][3] -= 65536;
				}
				mapObjects[index][4] = bytes[pos++] & 0xff;
				mapObjects[index][5] = bytes[pos++] & 0xff;
				mapObjects[index][6] = bytes[pos++] & 0xff;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Turns mapObjects into live entities for the current screen and returns whether it has a door
	 * (type 9 or 10), which useObjectAt uses to pick the arrival point. Other types, such as
	 * terrain and ladders, stay passive and are read directly by the collision and draw code.
	 */
	private boolean activateMapObjects() {
		boolean hasDoor = false;
		for (short slot = 0; slot < mapObjects.length; slot++) {
			switch (mapObjects[slot][1]) {
			case 4:
				if (mapObjects[slot][4] > 0) {
					savePoint[0] = 1;
					savePoint[1] = mapObjects[slot][2];
					savePoint[2] = mapObjects[slot][3];
					savePoint[3] = 0;
				}
				break;
			case 6:
				// A pickup not yet taken spawns at rest; a taken closed chest (kind 13) becomes
				// the empty chest 15 so it stays visible; any other taken pickup is left out.
				if (killedFlags[mapObjects[slot][6]] == 0) {
					spawnPickup(slot, mapObjects[slot][2],
							mapObjects[slot][3], -1);
				} else if (mapObjects[slot][4] == 13) {
					mapObjects[slot][4] = 15;
					spawnPickup(slot, mapObjects[slot][2],
							mapObjects[slot][3], -1);
				}
				break;
			case 7:
				// [4] selects the enemy: 0 soldier, 1 archer, 2 monster, 5 cloud; other values
				// spawn nothing.
				switch (mapObjects[slot][4]) {
				case 0:
					spawnSoldier(slot, mapObjects[slot][2],
							mapObjects[slot][3], 0);
					break;
				case 1:
					spawnArcher(slot, mapObjects[slot][2], mapObjects[slot][3]);
					break;
				case 2:
					spawnMonster(slot, mapObjects[slot][2],
							mapObjects[slot][3], 0);
					break;
				case 5:
					spawnCloud(slot, mapObjects[slot][2], mapObjects[slot][3]);
				}
				break;
			case 8:
				spawnHazard(slot);
				break;
			case 9:
				hasDoor = true;
				doorX = mapObjects[slot][2];
				doorY = mapObjects[slot][3];
				// Type 9 is a locked door, and once its killed flag is set it loads as the open
				// door 10. Any door on the screen sets doorX and doorY, and the last one found
				// wins.
				if (killedFlags[mapObjects[slot][6]] == 1) {
					mapObjects[slot][1] = 10;
				}
				break;
			case 10:
				hasDoor = true;
				doorX = mapObjects[slot][2];
				doorY = mapObjects[slot][3];
				break;
			case 12:
				spawnRopeDropper(slot);
				break;
			case 13:
				// Hint objects show message 21 + [4]. Setting the timer to 34 after showMessage
				// holds the banner back 14 frames, since drawHud only starts it at 20.
				showMessage(21 + mapObjects[slot][4]);
				messageTimer = 34;
				break;
			}
		}
		// Runs on every entry to the exit screen, whether from a neighbour, a door or loadGame.
		if (exitScreenIndex == currentScreen) {
			setupBoss();
		}
		return hasDoor;
	}

	/**
	 * Even levels above 1 get a sprite boss (phase 1) drawn from images boss<level>0..2.png. Odd
	 * levels above 1 get waves (phase 4). dialogTrigger 1 is set on every exit screen, level 1
	 * included.
	 */
	private void setupBoss() {
		try {
			dialogTrigger = 1;
			if (currentLevel > 1) {
				if (currentLevel % 2 == 0) {
					bossImages = new Image[3];
					bossState = new int[16];
					phase = 1;
					for (short slot = 0; slot < 3; slot++) {
						bossImages[slot] = Image.createImage("/boss" + currentLevel + slot
								+ ".png");
					}
				} else {
					phase = 4;
				}
				// Level 2 gets boss type 0 and level 4 type 1; the other numbers are frame widths
				// stored in bossState[9..12].
				switch (currentLevel) {
				case 2:
					initBoss(0, 33, 28, 29, 34);
					break;
				case 3:
					// Wave boss settings: [0] 0 sends soldiers, [1] is waves left and [2] spawns
					// per wave. updateWaves runs while [1] >= 0, so 6 means 7 waves of 5.
					bossState = new int[] { 0, 6, 5, 0, 0, 0, 0, 0, 0 };
					break;
				case 4:
					initBoss(1, 39, 61, 30, 42);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * [3] is the entry side, 0 left at x -10 or otherwise right at x 146, and it swaps after each
	 * wave. [4] counts spawns in the current wave, and [5] is the delay: 18 frames between spawns
	 * and 55 between waves. Phase 5 starts in the frame of the last spawn and waits for the
	 * summoned enemies to die.
	 */
	private void updateWaves() {
		// Runs only while waves remain; [5] counts down between spawns, and [0] picks soldiers (0)
		// or monsters for the whole level.
		if (bossState[1] >= 0) {
			if (bossState[5] == 0) {
				if (bossState[0] == 0) {
					if (bossState[3] == 0) {
						// Source −1 means these enemies never respawn and are the ones phase 5
						// waits for; kind 1 drops them onto the ground and starts them walking.
						spawnSoldier(-1, -10, 50, 1);
					} else {
						spawnSoldier(-1, 146, 50, 1);
					}
				} else if (bossState[3] == 0) {
					spawnMonster(-1, -10, 50, 1);
				} else {
					spawnMonster(-1, 146, 50, 1);
				}
				bossState[4] = bossState[4] + 1;
				// With [2] = 5, the fifth spawn ends the wave, lowers the wave count and flips the
				// entry side.
				if (bossState[4] >= bossState[2]) {
					bossState[1] = bossState[1] - 1;
					bossState[4] = 0;
					bossState[5] = 55;
					if (bossState[3] == 0) {
						bossState[3] = 2;
					} else {
						bossState[3] = 0;
					}
				} else {
					bossState[5] = 18;
				}
			} else {
				bossState[5] -= 1;
			}
		}
		if (bossState[1] < 0) {
			phase = 5;
		}

	}

	/**
	 * Runs the sprite boss for one frame. [15] and [14] count down first; when [14] reaches 0 the
	 * boss is sent to choose (action 3), the only place that reloads [14], with 61..100 frames.
	 * [0] 2..4 is a vanish and reappear sequence that ends with the boss attacking at the player's
	 * x.
	 */
	private void updateBossAttack() {
		if (bossState[15] > 0) {
			bossState[15] -= 1;
		}
		if (bossState[14] > 0) {
			bossState[14] -= 1;
		}
		if (bossState[14] == 0) {
			bossState[1] = 3;
		}
		switch (bossState[0]) {
		case 1:
			switch (bossState[1]) {
			case 0:
				if (bossState[8] == 0) {
					// Roll 1..10: 8..10 pause 10 more frames, 1..2 walk on, 3 walk after turning
					// round, 4..7 choose a new action.
					int roll = randomBelow(10);
					if (roll < 4 || roll > 7) {
						if (roll > 7) {
							bossState[8] = 10;
						} else if (roll <= 2) {
							bossState[1] = 1;
						} else {
							bossState[1] = 1;
							if (bossState[4] == 0) {
								bossState[4] = 2;
							} else {
								bossState[4] = 0;
							}
						}
					} else {
						bossState[1] = 3;
					}
				} else {
					bossState[8] -= 1;
				}
				break;
			case 1:
				// Walk frames cycle 0..3 while the boss moves 6 px a frame.
				if (bossState[2] < 3) {
					bossState[2] = bossState[2] + 1;
				} else {
					bossState[2] = 0;
				}
				if (bossState[4] == 0) {
					// Turns at an edge using the centre of the walk frame: with width 33 the
					// centre is x + 16, so at x 100 on a 120 px screen the next step would reach
					// 122, and the boss turns to facing 2 and pauses 10 frames.
					if (bossState[5] + (bossState[9] >> 1) + 6 >= levelWidth) {
						bossState[4] = 2;
						bossState[1] = 0;
						bossState[8] = 10;
					} else {
						bossState[5] = bossState[5] + 6;
					}
				} else if (bossState[5] + (bossState[9] >> 1) - 6 <= 0) {
					bossState[4] = 0;
					bossState[1] = 0;
					bossState[8] = 10;
				} else {
					bossState[5] = bossState[5] - 6;
				}
				// A walk ordered by a choice has [14] set to 8, so after the decrement it returns
				// to choosing after one step; a walk started from a pause keeps going until [14]
				// runs down to 8 or an edge is reached.
				if (bossState[14] <= 8) {
					bossState[1] = 3;
				}
				break;
			case 3:
				// Faces the player, then picks by distance: over 45 px approach or, for type 1 one
				// time in three, summon; 30..45 approach; under 30 attack.
				if (bossState[5] < Player.posX) {
					bossState[4] = 0;
				} else {
					bossState[4] = 2;
				}
				int dist = Math.abs(Player.posX - bossState[5]);
				bossState[2] = 0;
				bossState[8] = 0;
				bossState[14] = 60 + randomBelow(40);
				if (dist > 45) {
					switch (randomBelow(3)) {
					case 1:
						if (bossState[3] == 0) {
							bossState[1] = 1;
							bossState[14] = 8;
						} else {
							bossState[1] = 6;
							bossState[8] = 3;
							// Summoning draws a frame [11] wide instead of [9], so x moves by
							// their difference (level 4: 30 − 39, so 9 px right); the end of
							// action 6 reverses it.
							bossState[5] -= bossState[11] - bossState[9];
						}
						break;
					case 2:
					case 3:
						bossState[1] = 1;
						bossState[14] = 8;
					}
				} else if (dist <= 45 && dist >= 30) {
					bossState[1] = 1;
					bossState[14] = 8;
				} else {
					// When facing 2, x moves left by attack width − walk width (22 px on level 4)
					// and the end of action 4 adds it back; facing 0 keeps x.
					bossState[1] = 4;
					if (bossState[4] == 2) {
						bossState[5] = bossState[5]
								- (bossState[10] - bossState[9]);
					}
				}
				break;
			case 4:
				// Attack frames go 1 then 2, the shot leaves on frame 2, and the next frame ends
				// the attack with a 10-frame pause.
				if (bossState[2] < 2) {
					bossState[2] = bossState[2] + 1;
					if (bossState[2] == 2) {
						switch (bossState[3]) {
						case 0:
							// Type 0 fires kind 10 from x + 24 or x + 5, 11 px above the feet;
							// type 1 fires kind 11 at foot level.
							fireProjectile(10, bossState[4],
									bossState[4] == 0 ? bossState[5] + 24
											: bossState[5] + 5,
									bossState[6] - 11, 1, 0);
							break;
						case 1:
							fireProjectile(11, bossState[4],
									bossState[4] == 0 ? bossState[5] - 10
											: bossState[5] + 37,
									bossState[6], 1, 0);
						}
					}
				} else {
					bossState[2] = 0;
					bossState[1] = 0;
					bossState[8] = 10;
					if (bossState[4] == 2) {
						bossState[5] = bossState[5]
								+ (bossState[10] - bossState[9]);
					}
				}
				break;
			case 6:
				// [8] starts at 3 and each frame is decremented before spawning at x − 20 + [8] ×
				// 20, giving three enemies at x + 20, x and x − 20 inside their spawn effect; type
				// 1 picks soldier or monster at random each time. The frame after the third, the
				// boss returns to pausing.
				if (bossState[8] > 0) {
					bossState[8] -= 1;
					switch (bossState[3]) {
					case 0:
						spawnMonster(-1, bossState[5] - 20 + bossState[8] * 20,
								bossState[6], 2);
						break;
					case 1:
						if (randomBelow(2) == 1) {
							spawnSoldier(-1, bossState[5] - 20 + bossState[8]
									* 20, bossState[6], 2);
						} else {
							spawnMonster(-1,
									bossState[5] - 20 + bossState[8] * 20,
									bossState[6], 2);
						}
					}
				} else {
					bossState[2] = 0;
					bossState[1] = 0;
					bossState[8] = 10;
					bossState[5] = bossState[5] + (bossState[11] - bossState[9]);
				}
			}
			break;
		case 2:
			// Vanish: 5 effect frames at the old spot, 20 hidden frames, then it reappears at the
			// player's x, plays 5 more effect frames and attacks.
			bossState[8] += 1;
			if (bossState[8] >= 5) {
				bossState[8] = 20;
				bossState[0] = 3;
				bossState[5] = Player.posX;
			}
			break;
		case 3:
			if (bossState[8] > 0) {
				bossState[8] -= 1;
			} else {
				bossState[0] = 4;
			}
			break;
		case 4:
			bossState[8] += 1;
			if (bossState[8] >= 5) {
				bossState[8] = 0;
				bossState[0] = 1;
				bossState[1] = 4;
			}
		}
	}

	/**
	 * Sets up a sprite boss 50 px left of the screen's right edge with health 800 + 100 × level
	 * (1000 on level 2, 1200 on level 4) and a first forced choice after 100 frames. Its feet go
	 * onto the first ground found 60..160 px down, in mode 1 (object top + 3).
	 */
	private void initBoss(int bossType, int walkWidth, int attackWidth, int summonWidth,
			int extraWidth) {
		bossState[0] = 1;
		bossState[1] = 0;
		bossState[2] = 0;
		bossState[3] = bossType;
		bossState[4] = 0;
		bossState[5] = GameCanvas.screenWidth - 50;
		bossState[6] = 60;
		bossState[7] = 800 + currentLevel * 100;
		bossState[8] = 0;
		bossState[9] = walkWidth;
		bossState[10] = attackWidth;
		bossState[11] = summonWidth;
		bossState[12] = extraWidth;
		bossState[13] = 0;
		bossState[14] = 100;
		bossState[15] = 0;
		bossState[6] = findGroundY(bossState[5], bossState[6],
				bossState[6] + 100, 1);
	}

	/**
	 * Opens a resting chest touched by the player's 30 × 25 box: an empty one only shows message
	 * 15, a closed one becomes empty, sets its flag so it reloads empty, and grants a random
	 * reward 0..7. Returns true for the first chest touched, false when none is.
	 */
	public boolean openChest() {
		for (short slot = 0; slot < pickups.length; slot++) {
			// Inverse of the touch test in updatePickups: a slot is skipped unless it is a resting
			// chest and the boxes meet on both axes.
			if (pickups[slot][0] != 1
					|| pickups[slot][5] != 13 && pickups[slot][5] != 15
					|| (Player.posX > pickups[slot][3] || Player.posX + 30 < pickups[slot][3])
					&& (Player.posX < pickups[slot][3] || Player.posX > pickups[slot][3]
							+ objectSizes[pickups[slot][5]][2])
					|| (Player.posY - 25 > pickups[slot][4] || Player.posY < pickups[slot][4])
					&& (Player.posY - 25 < pickups[slot][4] || Player.posY - 25 > pickups[slot][4]
							+ objectSizes[pickups[slot][5]][3])) {
			} else {
				if (pickups[slot][5] == 15) {
					showMessage(15);
				} else {
					pickups[slot][5] = 15;
					killedFlags[pickups[slot][2]] = 1;
					applyReward(randomBelow(8) - 1);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills the first free pickup slot. With a map object source it takes that object's kind and
	 * flag and rests in place. Otherwise forcedKind, or a roll 0..119 when it is −1, gives the
	 * kind, and only kinds 0..7 appear, so a random drop shows up 8 times in 120.
	 */
	private void spawnPickup(int source, int x, int y, int forcedKind) {
		for (short slot = 0; slot < pickups.length; slot++) {
			if (pickups[slot][0] == 0) {
				if (source >= 0) {
					pickups[slot][0] = 1;
					pickups[slot][1] = source;
					pickups[slot][5] = mapObjects[source][4];
					pickups[slot][2] = mapObjects[source][6];
					pickups[slot][7] = 0;
				} else {
					int kind;
					if (forcedKind == -1) {
						kind = randomBelow(120) - 1;
					} else {
						kind = forcedKind;
					}
					// Kinds 8 and up give nothing; health and mana upgrades stop dropping once the
					// maximum reaches 300 or 400 plus 100 × level, e.g. 500 and 600 on level 2.
					if (kind >= 8) {
						return;
					}
					if (kind == 2 && Player.stats[2] >= 300 + 100 * currentLevel) {
						return;
					}
					if (kind == 3 && Player.stats[3] >= 400 + 100 * currentLevel) {
						return;
					}
					pickups[slot][0] = 2;
					pickups[slot][2] = -1;
					pickups[slot][1] = -1;
					pickups[slot][5] = kind;
					// Drops start on motion row 3 in state 2 and settle on the ground in
					// updatePickups.
					pickups[slot][7] = 3;
				}
				pickups[slot][3] = x;
				pickups[slot][4] = y;
				pickups[slot][6] = 0;
				return;
			}
		}
	}

	private void updatePickups() {
		for (short slot = 0; slot < pickups.length; slot++) {
			switch (pickups[slot][0]) {
			case 1:
				// Coins (kind 9) move one frame every 2 updates through frames 0..3, which render
				// draws 15 px apart.
				if (pickups[slot][5] == 9) {
					if (pickups[slot][7] < 1) {
						pickups[slot][7] = pickups[slot][7] + 1;
					} else {
						pickups[slot][7] = 0;
						if (pickups[slot][6] < 3) {
							pickups[slot][6] = pickups[slot][6] + 1;
						} else {
							pickups[slot][6] = 0;
						}
					}
				}
				// Chests (13, and the empty chest 15) are skipped here; they open only through
				// openChest. Other pickups are taken when the player box, x..x+30 by
				// y-25..y, touches the pickup box.
				if (pickups[slot][5] != 13
						&& pickups[slot][5] != 15
						&& (Player.posX <= pickups[slot][3] && Player.posX + 30 >= pickups[slot][3] || Player.posX >= pickups[slot][3]
								&& Player.posX <= pickups[slot][3]
										+ objectSizes[pickups[slot][5]][2])
						&& (Player.posY - 25 <= pickups[slot][4] && Player.posY >= pickups[slot][4] || Player.posY - 25 >= pickups[slot][4]
								&& Player.posY - 25 <= pickups[slot][4]
										+ objectSizes[pickups[slot][5]][3])) {
					GameCanvas.pendingSound = 1;
					pickups[slot][0] = 0;
					// Map pickups set their flag so they stay gone after the screen reloads; drops
					// carry −1 and set nothing.
					if (pickups[slot][2] >= 0) {
						killedFlags[pickups[slot][2]] = 1;
					}
					applyReward(pickups[slot][5]);
				}
				break;
			case 2:
				if (pickups[slot][7] != -1) {
					pickups[slot][3] += motionSteps[pickups[slot][7]][0];
					pickups[slot][4] += motionSteps[pickups[slot][7]][1];
					pickups[slot][7] = motionSteps[pickups[slot][7]][2];
				} else {
					// Probes below the pickup's centre for ground between its bottom and 10 px
					// lower; a hit leaves it resting 2 px above that ground, a miss drops it 10 px
					// and removes it below levelHeight.
					int y = findGroundY(pickups[slot][3]
							+ (objectSizes[pickups[slot][5]][2] >> 1),
							pickups[slot][4]
									+ objectSizes[pickups[slot][5]][3],
							pickups[slot][4] + objectSizes[pickups[slot][5]][3]
									+ 10, 0);
					if (y >= 0) {
						pickups[slot][4] = y
								- objectSizes[pickups[slot][5]][3] - 2;
						pickups[slot][0] = 1;
					} else {
						pickups[slot][4] += 10;
						if (pickups[slot][4] > levelHeight) {
							pickups[slot][0] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Shows the matching message, then applies it: 0 and 1 add a potion up to 99, 2 and 3 raise
	 * max health or mana by 10 up to 1000, 4 adds 1..4 coins up to 9999, 5..7 set Player.state to
	 * that kind with a value of 400, 8 adds a key up to 4, 9 adds a coin, 10..12 raise a level up
	 * to 3, 14 adds 10 time up to 200. Other kinds change no stat.
	 */
	private void applyReward(int reward) {
		showMessage(reward);
		switch (reward) {
		case 0:
		case 1:
			if (Player.stats[reward] < 99) {
				Player.stats[reward] = Player.stats[reward] + 1;
			}
			break;
		case 2:
		case 3:
			// 995 + 10 is not below 1000, so the value becomes exactly 1000.
			if (Player.stats[reward] + 10 < 1000) {
				Player.stats[reward] = Player.stats[reward] + 10;
			} else {
				Player.stats[reward] = 1000;
			}
			break;
		case 4:
			int bonus = randomBelow(4);
			if (Player.stats[reward] + bonus < 9999) {
				Player.stats[reward] += bonus;
			} else {
				Player.stats[reward] = 9999;
			}
			break;
		case 5:
		case 6:
		case 7:
			Player.state = (short) reward;
			// drawHud draws this value >> 3 as a bar, 50 px for 400.
			Player.stats[reward] = 400;
			break;
		case 8:
			if (Player.stats[reward] < 4) {
				Player.stats[reward] = Player.stats[reward] + 1;
			}
			break;
		case 9:
			if (Player.stats[4] < 9999) {
				Player.stats[4] = Player.stats[4] + 1;
			}
			break;
		case 10:
		case 11:
		case 12:
			if (Player.stats[reward] < 3) {
				Player.stats[reward] = Player.stats[reward] + 1;
			}
			break;
		case 14:
			if (Player.stats[16] + 10 < 200) {
				Player.stats[16] += 10;
			} else {
				Player.stats[16] = 200;
			}
			break;
		}
	}

	/**
	 * Clouds enter from the side nearer their map object: x ≥ 88 starts at the right edge
	 * (levelWidth − 22) facing 2, otherwise at x 0 facing 0. The wait of 40 + 6 × slot frames
	 * staggers clouds in different slots.
	 */
	private void spawnCloud(int source, int x, int y) {
		for (int idx = 0; idx < clouds.length; idx++) {
			if (clouds[idx][0] == 0) {
				clouds[idx][0] = 2;
				clouds[idx][1] = 0;
				clouds[idx][2] = 0;
				clouds[idx][3] = source;
				clouds[idx][4] = x;
				clouds[idx][5] = y;
				if (x >= 88) {
					clouds[idx][6] = 2;
					clouds[idx][4] = levelWidth - 22;
				} else {
					clouds[idx][4] = 0;
					clouds[idx][6] = 0;
				}
				clouds[idx][7] = 50;
				clouds[idx][8] = 40 + idx * 6;
				return;
			}
		}
	}

	/**
	 * A cloud waits, then walks 7 px a frame on ground; with no floor under x + 11 it steps 6 px
	 * into the air and falls 10 px a frame until ground is within 10 px. A hit stuns it for [8]
	 * frames. Leaving the playfield frees it and spawns a fresh cloud for the same object, so
	 * clouds keep coming.
	 */
	private void updateClouds() {
		for (short slot = 0; slot < clouds.length; slot++) {
			switch (clouds[slot][0]) {
			case 1:
				switch (clouds[slot][1]) {
				case 1:
					int groundY = findGroundY(clouds[slot][4] + 11,
							clouds[slot][5], clouds[slot][5] + 10, 1);
					if (groundY == -1) {
						clouds[slot][5] += 10;
					} else {
						clouds[slot][1] = 0;
						clouds[slot][5] = groundY;
					}
					break;
				case 0:
					int floorY = findGroundY(clouds[slot][4] + 11,
							clouds[slot][5] - 5, clouds[slot][5] + 10, 1);
					// The frame alternates 0 and 1 on every walking update.
					if (clouds[slot][2] == 0) {
						clouds[slot][2] = 1;
					} else {
						clouds[slot][2] = 0;
					}
					if (floorY == -1) {
						clouds[slot][1] = 1;
						if (clouds[slot][6] == 0) {
							clouds[slot][4] += 6;
						} else {
							clouds[slot][4] -= 6;
						}
					} else {
						if (clouds[slot][5] != floorY) {
							clouds[slot][5] = floorY;
						}
						if (clouds[slot][6] == 0) {
							clouds[slot][4] += 7;
						} else {
							clouds[slot][4] -= 7;
						}
					}
					break;
				case 2:
					if (clouds[slot][8] > 0) {
						clouds[slot][8] -= 1;
					} else {
						clouds[slot][8] = 0;
						clouds[slot][1] = 0;
					}
				}
				// Off the right edge, wholly past the left edge, or 17 px below the bottom; the
				// slot is freed first, so spawnCloud may reuse it.
				if (clouds[slot][4] > levelWidth
						|| clouds[slot][4] + 22 < 0
						|| clouds[slot][5] - 17 > levelHeight) {
					clouds[slot][0] = 0;
					spawnCloud(clouds[slot][3],
							mapObjects[clouds[slot][3]][2],
							mapObjects[clouds[slot][3]][3]);
				}
				break;
			case 2:
				if (clouds[slot][8] > 0) {
					clouds[slot][8] -= 1;
				} else {
					clouds[slot][8] = 0;
					clouds[slot][0] = 1;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Draws the overlay: potion counts at top left, the target bar at top right, the message
	 * banner, the power gauge, keys, health and mana bars, and the time bar on the bottom box.
	 * Every figure comes from Player.stats or the state update set.
	 */
	void drawHud(Graphics graphics) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		GameCanvas.drawRegionAt(graphics, uiSheet, objectSizes[0][0],
				objectSizes[0][1], objectSizes[0][2], objectSizes[0][3], 2, 4);
		GameCanvas.drawRegionAt(graphics, uiSheet, 125, 29, 8, 7, 16, 19);
		// Two digits from 8 px glyphs starting at x 44: 37 uses glyphs at 68 and 100. applyReward
		// caps potions at 99, which fits.
		GameCanvas.drawRegionAt(graphics, uiSheet, 44 + 8
				* (Player.stats[0] / 10), 28, 8, 8, 23, 19);
		GameCanvas.drawRegionAt(graphics, uiSheet, 44 + 8
				* (Player.stats[0] % 10), 28, 8, 8, 31, 19);
		GameCanvas.drawRegionAt(graphics, uiSheet, objectSizes[1][0],
				objectSizes[1][1], objectSizes[1][2], objectSizes[1][3], 38, 4);
		GameCanvas.drawRegionAt(graphics, uiSheet, 125, 29, 8, 7, 54, 19);
		GameCanvas.drawRegionAt(graphics, uiSheet, 44 + 8 * (Player.stats[1] / 10),
				28, 8, 8, 63, 19);
		GameCanvas.drawRegionAt(graphics, uiSheet, 44 + 8 * (Player.stats[1] % 10),
				28, 8, 8, 71, 19);

		if (targetBar[0] == 1) {
			GameCanvas.drawRegionAt(graphics, headImage, 24, 20, 38, 6,
					GameCanvas.screenWidth - 38, 24);
			switch (targetBar[1]) {
			case 0:
				GameCanvas.drawRegionAt(graphics, headImage, 24, 0, 19, 20,
						GameCanvas.screenWidth - 19, 5);
				break;
			case 3:
				GameCanvas.drawRegionAt(graphics, missileImage, 72, 54, 20, 15,
						GameCanvas.screenWidth - 20, 9);
				break;
			case 1:
				GameCanvas.drawRegionAt(graphics, headImage, 0, 0, 24, 24,
						GameCanvas.screenWidth - 24, 0);
				break;
			case 2:
				graphics.drawRegion(missileImage, 70, 72, 23, 17, Sprite.TRANS_MIRROR,
						GameCanvas.screenWidth - 23, 7, 0);
				break;

			case 4:
				GameCanvas.drawRegionAt(graphics, headImage, 43, 0, 19, 17,
						GameCanvas.screenWidth - 19, 8);
				break;
			case 5:
				GameCanvas.drawRegionAt(graphics, headImage, 62, 0, 13, 13,
						GameCanvas.screenWidth - 13, 11);
				break;
			case 6:
				GameCanvas.drawRegionAt(graphics, headImage, 62, 13, 12, 14,
						GameCanvas.screenWidth - 12, 10);
				break;
			}
			graphics.setColor(0, 255, 0);
			// Scales the target's remaining health to a 36 px bar. targetBar[3] is the maximum
			// and must not be zero.
			int bar = targetBar[4] * 36 / targetBar[3];
			graphics.fillRect(GameCanvas.screenWidth - bar, 26, bar, 2);
		}

		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, GameCanvas.screenHeight - 32, GameCanvas.screenWidth, 32);
		// The banner grows over three frames, a quarter, a half and the full font height + 8, then
		// the centred text shows until the timer ends. A replacement starts at 18 and so appears
		// at full height.
		switch (messageTimer) {
		case 20:
			graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 2);
			break;
		case 19:
			graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8 >> 1);
			break;
		case 18:
			graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
			break;
		default:
			if (messageTimer > 0 && messageTimer < 20) {
				graphics.fillRect(0, 0, GameCanvas.screenWidth, font.getHeight() + 8);
				graphics.setColor(255, 255, 255);
				graphics.drawString(messages[messageIndex], GameCanvas.screenWidth
						- font.stringWidth(messages[messageIndex]) >> 1, 4, 0);
			}
			break;
		}

		// States 5..7 pick the icon at (state − 5) × 12, and the bar is stats[state] >> 3 px wide.
		if (Player.state > 0) {
			GameCanvas.drawRegionAt(graphics, powerImage, 0, 0, 80, 40, 0,
					GameCanvas.screenHeight - 72);
			GameCanvas.drawRegionAt(graphics, powerImage, (Player.state - 5) * 12, 40,
					12, 13, 28, GameCanvas.screenHeight - 67);
			graphics.setColor(0, 255, 0);
			graphics.fillRect(28, GameCanvas.screenHeight - 45,
					Player.stats[Player.state] >> 3, 2);
		}
		// One key icon per key, placed right to left 10 px apart.
		for (short slot = 0; slot < Player.stats[8]; slot++) {
			GameCanvas.drawRegionAt(graphics, uiSheet, 169, 15, 10, 17,
					GameCanvas.screenWidth - 10 - 10 * slot, GameCanvas.screenHeight - 49);
		}
		graphics.setColor(255, 0, 0);
		// Health and mana bars scale to 64 px: 150 of 300 draws 32 px. The maximum must not be 0.
		graphics.fillRect(7, GameCanvas.screenHeight - 24, 64
				* Player.stats[14] / Player.stats[2], 4);
		graphics.setColor(0, 0, 255);
		graphics.fillRect(104, GameCanvas.screenHeight - 24, 64
				* Player.stats[15] / Player.stats[3], 4);
		graphics.drawImage(boxImage, 0, GameCanvas.screenHeight - 32, 0);
		graphics.setColor(255, 255, 0);
		// The time bar is built from 32 px tiles plus a remainder, with a marker at its end: 100
		// gives three tiles, 4 px more and the marker at x 97.
		int fullTiles = Player.stats[16] / 32;
		for (short slot = 0; slot < fullTiles; slot++) {
			GameCanvas.drawRegionAt(graphics, uiSheet, 62, 25, 32, 3, slot * 32,
					GameCanvas.screenHeight - 32);
		}
		GameCanvas.drawRegionAt(graphics, uiSheet, 62, 25, Player.stats[16] % 32, 3,
				fullTiles * 32, GameCanvas.screenHeight - 32);
		GameCanvas.drawRegionAt(graphics, powerImage, 70, 42, 7, 10,
				Player.stats[16] - 3, GameCanvas.screenHeight - 36);
	}

	/**
	 * Draws the status page: level, health, mana, coins and remaining time, with rows at least 20
	 * px apart, and a 192 px bar across y 110.
	 */
	void drawStats(Graphics graphics) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		int height;
		if (font.getHeight() > 20) {
			height = font.getHeight();
		} else {
			height = 20;
		}
		graphics.setColor(0, 128, 192);
		graphics.drawString(
				"等级：" + Player.stats[9] + "级", 58, 8, 0);
		graphics.drawString(
				"生命：" + Player.stats[14] + "/" + Player.stats[2], 58, 8 + height, 0);
		graphics.drawString(
				"法力：" + Player.stats[15] + "/" + Player.stats[3], 58, 8 + 2 * height, 0);
		graphics.drawString(
				"星币：" + Player.stats[4], 58, 8 + 3 * height, 0);
		graphics.drawString(
				"剩余时间：" + Player.stats[16], 58, 8 + 4 * height, 0);
		for (short slot = 0; slot < 6; slot++) {
			GameCanvas.drawRegionAt(graphics, uiSheet, 62, 25, 32, 3, slot * 32,
					110);
		}
	}

	/**
	 * Sends every active soldier to the dead-and-waiting state for 90 + 30 × slot frames, so they
	 * come back one by one through the spawn effect: slot 0 after 90, slot 1 after 120.
	 */
	void pauseSoldiers() {
		for (int idx = 0; idx < soldiers.length; idx++) {
			if (soldiers[idx][0] == 1) {
				soldiers[idx][0] = 2;
				soldiers[idx][8] = 90 + idx * 30;
			}
		}
	}

	/**
	 * Draws live shots whose [4] is not 1, then the shards. Modes 0 and 3 draw one frame; 1 and 4
	 * step the source y by the frame height; 2 and 5 step the source x by the width, so frame 2 of
	 * a 10 px wide shot starts 20 px right.
	 */
	void drawProjectiles(Graphics graphics) {
		for (short slot = 0; slot < bullets.length; slot++) {
			if (bullets[slot][0] != 1 || projectileTypes[bullets[slot][1]][4] == 1) {
				continue;
			}
			switch (projectileTypes[bullets[slot][1]][6]) {
			case 0:
			case 3:
				graphics.drawRegion(missileImage,
						projectileTypes[bullets[slot][1]][0],
						projectileTypes[bullets[slot][1]][1],
						projectileTypes[bullets[slot][1]][2],
						projectileTypes[bullets[slot][1]][3],
						bullets[slot][2], bullets[slot][3], bullets[slot][4], 0);
				break;
			case 1:
			case 4:
				graphics.drawRegion(
						projectileTypes[bullets[slot][1]][4] == 0 ? missileImage
								: effectSheet,
						projectileTypes[bullets[slot][1]][0],
						projectileTypes[bullets[slot][1]][1]
								+ bullets[slot][6]
								* projectileTypes[bullets[slot][1]][3],
						projectileTypes[bullets[slot][1]][2],
						projectileTypes[bullets[slot][1]][3],
						bullets[slot][2], bullets[slot][3], bullets[slot][4], 0);
				break;
			case 2:
			case 5:
				graphics.drawRegion(
						projectileTypes[bullets[slot][1]][4] == 0 ? missileImage
								: effectSheet,
						projectileTypes[bullets[slot][1]][0]
								+ bullets[slot][6]
								* projectileTypes[bullets[slot][1]][2],
						projectileTypes[bullets[slot][1]][1],
						projectileTypes[bullets[slot][1]][2],
						projectileTypes[bullets[slot][1]][3],
						bullets[slot][2], bullets[slot][3], bullets[slot][4], 0);
				break;
			}
		}
		// Each live burst draws its 8 particles as 5 × 5 squares.
		for (short slot = 0; slot < shardBursts.length; slot++) {
			if (shardBursts[slot][0] == 1) {
				for (int idx = 0; idx < 8; idx++) {
					GameCanvas.drawRegionAt(graphics, missileImage, 85, 49, 5, 5,
							shardPositions[idx][slot * 2], shardPositions[idx][slot * 2 + 1]);
				}
			}
		}
	}

	/**
	 * Anchor 36 is Graphics.BOTTOM | Graphics.LEFT, so [5] is the left edge, [6] the feet line and
	 * [4] the transform.
	 */
	private void drawBoss(Graphics graphics) {
		switch (bossState[0]) {
		case 1:
			// Skipping values 5 and 2 of the 6-frame hit flash makes the boss blink twice after a
			// hit.
			if (bossState[15] != 5 && bossState[15] != 2) {
				switch (bossState[1]) {
				case 0:
				case 3:
					graphics.drawRegion(bossImages[0], 0, 0, bossState[9],
							bossImages[0].getHeight(), bossState[4],
							bossState[5], bossState[6], 36);
					break;
				case 1:
					graphics.drawRegion(bossImages[0], bossState[2]
							* bossState[9], 0, bossState[9],
							bossImages[0].getHeight(), bossState[4],
							bossState[5], bossState[6], 36);
					break;
				case 4:
					if (bossState[3] == 1) {
						// Type 1 shows each attack frame for two steps by halving [2].
						graphics.drawRegion(bossImages[1],
								(bossState[2] >> 1) * bossState[10], 0,
								bossState[10], bossImages[1].getHeight(),
								bossState[4], bossState[5], bossState[6], 36);
					} else {
						graphics.drawRegion(bossImages[1], bossState[2]
								* bossState[10], 0, bossState[10],
								bossImages[1].getHeight(), bossState[4],
								bossState[5], bossState[6], 36);
					}
					break;
				case 6:
					graphics.drawRegion(bossImages[2], 0, 0,
							bossImages[2].getWidth(),
							bossImages[2].getHeight(), bossState[4],
							bossState[5], bossState[6], 36);
					break;
				}
			}
			break;
		// Vanish states draw the 31 px spawn effect at frame [8].
		case 2:
		case 4:
			graphics.drawRegion(effectImage, bossState[8] * 31, 0, 31, 27, 0,
					bossState[5], bossState[6], 36);
			break;
		default:
			break;
		}
	}

	/**
	 * Moves the player delta px along x and stops it at walls: moving right (dir 0) at the left
	 * side of type 3 objects, moving left at the right side of type 2 objects. reach is the
	 * player's width; a wall counts when top..bottom spans its y + 10 or top lies in y + 10..y +
	 * 30. Example: x 50, delta 6, reach 30, wall at 84: newX 56 exceeds 54, so the player stops at
	 * 54.
	 */
	void movePlayerX(short dir, int delta, int reach, int top, int bottom) {
		int newX;
		if (dir == 0) { // 右
			newX = Player.posX + delta;
		} else {
			newX = Player.posX - delta;
		}

		if (dir == 0) {
			for (short other = 0; other < mapObjects.length; other++) {
				if (mapObjects[other][0] == 1 && mapObjects[other][1] == 3
						&& (Player.posX < mapObjects[other][2] && Player.posX
								+ delta + reach >= mapObjects[other][2] || Player.posX >= mapObjects[other][2]
								&& Player.posX <= mapObjects[other][2]
										+ terrainImages[mapObjects[other][1]]
												.getWidth()) && (top < mapObjects[other][3] + 10 && bottom >= mapObjects[other][3] + 10 || top >= mapObjects[other][3] + 10 && top <= mapObjects[other][3] + 30)
						&& newX > mapObjects[other][2] - reach) {
					newX = mapObjects[other][2] - reach;
				}
			}
		} else {
			for (short other = 0; other < mapObjects.length; other++) {
				// Left moves test newX horizontally, so a wall entered this step is caught, and
				// clamp to the wall's right edge taken from the terrainImages width.
				if (mapObjects[other][0] == 1 && mapObjects[other][1] == 2
						&& (newX < mapObjects[other][2] && Player.posX + reach >= mapObjects[other][2] || newX >= mapObjects[other][2]
								&& newX <= mapObjects[other][2]
										+ terrainImages[mapObjects[other][1]]
												.getWidth()) && (top < mapObjects[other][3] + 10 && bottom >= mapObjects[other][3] + 10 || top >= mapObjects[other][3] + 10 && top <= mapObjects[other][3] + 30)
						&& newX < mapObjects[other][2]
								+ terrainImages[mapObjects[other][1]]
										.getWidth()) {
					newX = mapObjects[other][2]
							+ terrainImages[mapObjects[other][1]].getWidth();
				}
			}
		}
		Player.posX = newX;
	}

	/**
	 * Same wall rules as movePlayerX for an enemy at x; it returns the new x, and callers treat an
	 * unchanged result as blocked.
	 */
	private int resolveMove(short dir, int x, int delta, int reach, int top,
			int bottom) {
		int newX;
		if (dir == 0) { // 右
			newX = x + delta;
		} else {
			newX = x - delta;
		}

		if (dir == 0) {
			for (short other = 0; other < mapObjects.length; other++) {
				if (mapObjects[other][0] == 1 && mapObjects[other][1] == 3
						&& (x < mapObjects[other][2] && x + delta + reach >= mapObjects[other][2] || x >= mapObjects[other][2]
								&& x <= mapObjects[other][2]
										+ terrainImages[mapObjects[other][1]]
												.getWidth()) && (top < mapObjects[other][3] + 10 && bottom >= mapObjects[other][3] + 10 || top >= mapObjects[other][3] + 10 && top <= mapObjects[other][3] + 30)
						&& newX > mapObjects[other][2] - reach) {
					newX = mapObjects[other][2] - reach;
				}
			}
		} else {
			for (short other = 0; other < mapObjects.length; other++) {
				if (mapObjects[other][0] == 1
						&& mapObjects[other][1] == 2
						&& (newX < mapObjects[other][2] && x + reach >= mapObjects[other][2] || newX >= mapObjects[other][2]
								&& newX <= mapObjects[other][2]
										+ terrainImages[mapObjects[other][1]]
												.getWidth()) && (top < mapObjects[other][3] + 10 && bottom >= mapObjects[other][3] + 10 || top >= mapObjects[other][3] + 10 && top <= mapObjects[other][3] + 30)
						&& newX < mapObjects[other][2]
								+ terrainImages[mapObjects[other][1]].getWidth()) {
					newX = mapObjects[other][2]
							+ terrainImages[mapObjects[other][1]].getWidth();
				}
			}
		}
		return newX;
	}

	/**
	 * Paints one frame back to front: background, map objects by layer [5] 0..2, pickups, spike
	 * traps, clouds, soldiers, monsters, archers, rope droppers, and the boss during phase 1.
	 */
	void render(Graphics graphics) {
		graphics.drawImage(cloudImage, 0, 0, 0);
		for (int layer = 0; layer < 3; layer++) {
			for (int idx = 0; idx < mapObjects.length; idx++) {
				if (mapObjects[idx][0] == 1 && mapObjects[idx][5] == layer) {
					switch (mapObjects[idx][1]) {
					case 0:
					case 1:
					case 2:
					case 3:
						graphics.drawImage(terrainImages[mapObjects[idx][1]],
								mapObjects[idx][2], mapObjects[idx][3], 0);
						break;
					case 4:
						if (mapObjects[idx][4] > 0) {
							// An enabled save point shows effect frames 1..5 from effectSheet, 39
							// px apart, while hitEffect is active, and the idle marker otherwise.
							if (hitEffect != 0 && hitEffect != 6) {
								GameCanvas.drawRegionAt(graphics, effectSheet,
										39 * (hitEffect - 1), 0, 39, 36,
										mapObjects[idx][2],
										mapObjects[idx][3] - 30);
							} else {
								GameCanvas.drawRegionAt(graphics, powerImage, 38, 39, 30, 14,
										mapObjects[idx][2],
										mapObjects[idx][3] - 8);
							}
						}
						break;
					case 5:
						// Ladders are cropped to height [4] from the 36 px ladder sheet.
						GameCanvas.drawRegionAt(graphics, ladderImage, 0, 0, 36,
								mapObjects[idx][4], mapObjects[idx][2],
								mapObjects[idx][3]);
						break;
					// Doors are drawn 49 px up from y, so y is their base: locked 9, open 10 and
					// doorway 11 use three 32 px frames, and 11 with [4] 1 gets an overlay.
					case 9:
						GameCanvas.drawRegionAt(graphics, doorImage, 0, 0, 32, 49,
								mapObjects[idx][2], mapObjects[idx][3] - 49);
						break;
					case 10:
						GameCanvas.drawRegionAt(graphics, doorImage, 32, 0, 32, 49,
								mapObjects[idx][2], mapObjects[idx][3] - 49);
						break;
					case 11:
						GameCanvas.drawRegionAt(graphics, doorImage, 64, 0, 32, 49,
								mapObjects[idx][2], mapObjects[idx][3] - 49);
						if (mapObjects[idx][4] == 1) {
							GameCanvas.drawRegionAt(graphics, missileImage, 92, 64, 23,
									8, mapObjects[idx][2] + 5,
									mapObjects[idx][3] - 44);
						}
						break;
					}
				}
			}
		}
		for (short slot = 0; slot < pickups.length; slot++) {
			switch (pickups[slot][0]) {
			case 1:
				switch (pickups[slot][5]) {
				case 9:
					GameCanvas.drawRegionAt(graphics, uiSheet,
							objectSizes[pickups[slot][5]][0] + 15
									* pickups[slot][6],
							objectSizes[pickups[slot][5]][1],
							objectSizes[pickups[slot][5]][2],
							objectSizes[pickups[slot][5]][3], pickups[slot][3],
							pickups[slot][4]);
					break;
				default:
					GameCanvas.drawRegionAt(graphics, uiSheet,
							objectSizes[pickups[slot][5]][0],
							objectSizes[pickups[slot][5]][1],
							objectSizes[pickups[slot][5]][2],
							objectSizes[pickups[slot][5]][3], pickups[slot][3],
							pickups[slot][4]);
				}
				break;
			case 2:
				GameCanvas.drawRegionAt(graphics, uiSheet,
						objectSizes[pickups[slot][5]][0],
						objectSizes[pickups[slot][5]][1],
						objectSizes[pickups[slot][5]][2],
						objectSizes[pickups[slot][5]][3], pickups[slot][3],
						pickups[slot][4]);
				break;
			}
		}
		for (short slot = 0; slot < hazards.length; slot++) { // 尖刺
			if (hazards[slot][0] <= 0) {
				continue;
			}
			// A raised spike is drawn [2] px tall upward from its base; the 3 px plate is drawn
			// for every live trap.
			if (hazards[slot][1] > 0) {
				graphics.drawRegion(missileImage, 84, 25, 11, hazards[slot][2],
						0, hazards[slot][3], hazards[slot][4], 36);
			}
			graphics.drawRegion(missileImage, 75, 69, 11, 3, 0,
					hazards[slot][3], hazards[slot][4], 36);
		}
		for (short slot = 0; slot < clouds.length; slot++) { // 祥云
			if (clouds[slot][0] == 1) {
				graphics.drawRegion(missileImage, 69 + clouds[slot][2] * 23,
						72, 23, 17, clouds[slot][6], clouds[slot][4],
						clouds[slot][5], 36);
			}
		}
		for (int idx = 0; idx < soldiers.length; idx++) { // 怪物移动
			if (soldiers[idx][0] == 1) {
				// Behaviours 0..2 and 5 use the walk sheet, 3 the 42 px attack sheet and 4 a fixed
				// hurt frame from the shared sheet; state 3 draws the spawn effect instead.
				switch (soldiers[idx][1]) {
				case 0:
				case 1:
				case 2:
					graphics.drawRegion(soldierImages[1], soldiers[idx][2] * 40,
							0, 40, 33, soldiers[idx][6], soldiers[idx][4],
							soldiers[idx][5], 36);
					break;
				case 3:
					graphics.drawRegion(soldierImages[2], soldiers[idx][2] * 42,
							0, 42, 33, soldiers[idx][6], soldiers[idx][4],
							soldiers[idx][5], 36);
					break;
				case 4:
					graphics.drawRegion(soldierImages[0], 0, 0, 39, 33,
							soldiers[idx][6], soldiers[idx][4],
							soldiers[idx][5], 36);
					break;
				case 5:
					graphics.drawRegion(soldierImages[1], soldiers[idx][2] * 40,
							0, 40, 33, soldiers[idx][6], soldiers[idx][4],
							soldiers[idx][5], 36);
				}
			} else if (soldiers[idx][0] == 3) {
				graphics.drawRegion(effectImage, soldiers[idx][8] * 31, 0, 31, 27,
						0, soldiers[idx][4], soldiers[idx][5], 36);
			}
		}
		for (int idx = 0; idx < monsters.length; idx++) { // 怪物跳动
			if (monsters[idx][0] == 1) {
				// Hit-stun values 5 and 1 skip drawing, which makes a hit monster blink.
				if (monsters[idx][9] == 1 || monsters[idx][9] == 5) {
					continue;
				}
				switch (monsters[idx][1]) {
				case 0:
				case 4:
					graphics.drawRegion(gulpImage, 0 + monsters[idx][2] * 35, 4, 35,
							36, monsters[idx][6], monsters[idx][4],
							monsters[idx][5], 36);
					break;
				case 2:
					graphics.drawRegion(gulpImage, 140 + monsters[idx][2] * 37, 7,
							37, 33, monsters[idx][6], monsters[idx][4],
							monsters[idx][5], 36);
					break;
				case 3:
					if (monsters[idx][2] == 0) {
						graphics.drawRegion(gulpImage, 214, 0, 30, 40,
								monsters[idx][6], monsters[idx][4],
								monsters[idx][5], 36);
					} else {
						graphics.drawRegion(gulpImage, 244, 8, 55, 32,
								monsters[idx][6], monsters[idx][4],
								monsters[idx][5], 36);
					}
					break;
				case 1:
				case 5:
					graphics.drawRegion(gulpImage, 0 + monsters[idx][2] * 35, 4, 35,
							36, monsters[idx][6], monsters[idx][4],
							monsters[idx][5], 36);
				}
			} else if (monsters[idx][0] == 3) {
				graphics.drawRegion(effectImage, monsters[idx][8] * 31, 0, 31, 27,
						0, monsters[idx][4], monsters[idx][5], 36);
			}
		}
		for (int idx = 0; idx < axSoldiers.length; idx++) { // 弓箭兵绘制
			if (axSoldiers[idx][0] == 1) {
				if (axSoldiers[idx][1] == 3) {
					// An archer in its hit state blinks on counter values 5 and 2.
					if (axSoldiers[idx][8] != 5 && axSoldiers[idx][8] != 2) {
						graphics.drawRegion(axSoldierImage, 34 * axSoldiers[idx][2],
								0, 34, 39, axSoldiers[idx][6], axSoldiers[idx][4],
								axSoldiers[idx][5], 36);
					}
				} else {
					graphics.drawRegion(axSoldierImage, 34 * axSoldiers[idx][2], 0,
							34, 39, axSoldiers[idx][6], axSoldiers[idx][4],
							axSoldiers[idx][5], 36);
				}
			} else if (axSoldiers[idx][0] == 3) {
				// The archer spawn effect is drawn at its map object, where spawnArcher will place
				// it.
				graphics.drawRegion(effectImage, axSoldiers[idx][8] * 31, 0, 31, 27, 0,
						mapObjects[axSoldiers[idx][3]][2],
						mapObjects[axSoldiers[idx][3]][3], 36);
			}
		}
		for (short slot = 0; slot < ropeDroppers.length; slot++) { // 绳索绘制
			// The rope's anchor is drawn 24 px above the object whenever the slot is in use; the
			// rope runs from the anchor to the body while active.
			if (ropeDroppers[slot][0] > 0) {
				GameCanvas.drawRegionAt(graphics, soldierImages[0], 78, 0, 28, 22,
						ropeDroppers[slot][3] - 4, mapObjects[ropeDroppers[slot][2]][3] - 24);

			}
			if (ropeDroppers[slot][0] == 1) {
				graphics.setColor(255, 255, 255);
				graphics.drawLine(ropeDroppers[slot][3] + 10,
						mapObjects[ropeDroppers[slot][2]][3] - 13,
						ropeDroppers[slot][3] + 10, ropeDroppers[slot][4] - 3);
				GameCanvas.drawRegionAt(graphics, missileImage, 72, 54, 20, 15,
						ropeDroppers[slot][3], ropeDroppers[slot][4] - 15);
			} else if (ropeDroppers[slot][0] == 3) {
				graphics.drawRegion(effectImage, ropeDroppers[slot][7] * 31, 0, 31, 27, 0,
						ropeDroppers[slot][3] - 5, ropeDroppers[slot][4], 36);
			}
		}
		if (phase == 1) { // 必须是BOSS
			drawBoss(graphics);
		}
	}

	/**
	 * Returns the ground line for a walker at x: the first solid terrain object (types 0, 2, 3)
	 * whose span meets x ± 4 and whose y + 5 lies in top..bottom. Mode 0 returns y + 5, other
	 * modes y + 3, and −1 means none. The first match in mapObjects order wins, not the highest.
	 * An object at y 100 searched over 95..110 gives 105, or 103 in mode 1.
	 */
	int findGroundY(int x, int top, int bottom, int mode) {
		for (short slot = 0; slot < mapObjects.length; slot += 1) {
			if (mapObjects[slot][0] == 1
					&& mapObjects[slot][1] < 4
					&& mapObjects[slot][1] != 1
					&& (x - 4 < mapObjects[slot][2] && x + 4 >= mapObjects[slot][2] || x - 4 >= mapObjects[slot][2]
							&& x - 4 <= mapObjects[slot][2]
									+ terrainImages[mapObjects[slot][1]]
											.getWidth()) && mapObjects[slot][3] + 5 >= top
					&& mapObjects[slot][3] + 5 <= bottom) {
				return mode == 0 ? mapObjects[slot][3] + 5
						: mapObjects[slot][3] + 3;
			}
		}
		return -1;
	}

	/**
	 * Ids past the end of messages are ignored. A banner already showing restarts at 18 so it does
	 * not grow again.
	 */
	void showMessage(int messageId) {
		if (messageId < messages.length) {
			messageIndex = messageId;
			if (messageTimer > 0) {
				messageTimer = 18;
			} else {
				messageTimer = 20;
			}
		}
	}

	/**
	 * Handles the screen edges: returns false only when the player has fallen below the screen
	 * while off a ladder, true otherwise. Sideways, crossing an edge inside the same row loads the
	 * neighbour and enters from its far side; the last column and the exit screen push the player
	 * back. With 4 screens per row, screen 5 going right loads 6, while screen 7 is pinned.
	 */
	boolean changeScreen(Player player) {
		if (Player.facing == 0) {
			// The test uses x + 18, and the arrival spots −16 and width − 20 sit clear of it, so
			// the player does not switch back on the next frame.
			if (Player.posX + 18 >= levelWidth) {
				if (currentScreen % screenCount < screenCount - 1) {
					if (exitScreenIndex != currentScreen) {
						currentScreen += 1;
						loadMapObjects();
						activateMapObjects();
						Player.posX = -16;
						player.setAction(5);
						player.updateAction(this);
					} else {
						Player.posX = levelWidth - 20;
					}
				} else {
					Player.posX = levelWidth - 20;
				}
				return true;
			}
		} else if (Player.posX + 18 <= 0) {
			if (currentScreen % screenCount > 0) {
				if (exitScreenIndex != currentScreen) {
					currentScreen -= 1;
					loadMapObjects();
					activateMapObjects();
					Player.posX = levelWidth - 20;
					player.setAction(5);
					player.updateAction(this);
				} else {
					Player.posX = -16;
				}
			} else {
				Player.posX = -16;
			}
			return true;
		}
		// Vertical moves happen only on a ladder; one row up is currentScreen − screenCount, and
		// the ladder is found again at the arrival point.
		if (Player.ladderIndex >= 0) {
			if (Player.posY - 18 <= 0) {
				currentScreen -= screenCount;
				loadMapObjects();
				activateMapObjects();
				Player.posY = levelHeight - 2;
				Player.ladderIndex = findLadder(Player.posX + 10,
						Player.posY);
				return true;
			} else if (Player.posY >= levelHeight) {
				currentScreen += screenCount;
				loadMapObjects();
				activateMapObjects();
				Player.posY = 20;
				Player.ladderIndex = findLadder(Player.posX + 10,
						Player.posY);
				return true;
			}
		} else if (Player.posY >= levelHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the first ladder (type 5, 36 px wide, [4] tall) spanning x, y, or −1.
	 */
	int findLadder(int x, int y) {
		for (int idx = 0; idx < mapObjects.length; idx++) {
			if (mapObjects[idx][0] == 1
					&& mapObjects[idx][1] == 5
					&& (x - 4 < mapObjects[idx][2] && x + 4 >= mapObjects[idx][2] || x - 4 > mapObjects[idx][2]
							&& x - 4 <= mapObjects[idx][2] + 36)
					&& y >= mapObjects[idx][3]
					&& y <= mapObjects[idx][3] + mapObjects[idx][4]) {
				return idx;
			}
		}
		return -1;
	}

	/**
	 * Acts on a door whose 32 × 49 box above its base holds x, y, and returns false when one was
	 * found, true when none. A locked door shows a message; an open door jumps to screen [4] and
	 * puts the player at that screen's door, or at (0, 44) when it has none; a doorway with [4] 0
	 * stands the player in it with action 13, otherwise sets hitEffect to 6.
	 */
	boolean useObjectAt(int x, int y, Player player) {
		for (int idx = 0; idx < mapObjects.length; idx++) {
			if (mapObjects[idx][0] == 1
					&& (mapObjects[idx][1] == 9 || mapObjects[idx][1] == 11 || mapObjects[idx][1] == 10)
					&& (x - 4 < mapObjects[idx][2] && x + 4 >= mapObjects[idx][2] || x - 4 > mapObjects[idx][2]
							&& x - 4 <= mapObjects[idx][2] + 32)
					&& y >= mapObjects[idx][3] - 49 && y <= mapObjects[idx][3]) {
				switch (mapObjects[idx][1]) {
				case 9:
					showMessage(16); // 上锁的门
					break;
				case 10:
					// The door's [4] is the target screen number itself, not an offset.
					currentScreen = (short) mapObjects[idx][4];
					loadMapObjects();
					if (activateMapObjects()) {
						Player.posX = doorX;
						Player.posY = doorY + 4;
					} else {
						Player.posX = 0;
						Player.posY = 44;
						player.setAction(5);
					}
					break;
				case 11:
					if (mapObjects[idx][4] == 0) {
						Player.posX = mapObjects[idx][2] + 12;
						Player.posY = mapObjects[idx][3] - 28;
						player.setAction(13);
					} else {
						hitEffect = 6;
					}
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses a key on a locked door at x, y: it becomes type 10 and its flag is set so it reloads
	 * open. Returns false when a locked door was found, even without a key.
	 */
	boolean unlockDoorAt(int x, int y) {
		for (int idx = 0; idx < mapObjects.length; idx++) {
			if (mapObjects[idx][0] == 1
					&& (mapObjects[idx][1] == 9 || mapObjects[idx][1] == 11 || mapObjects[idx][1] == 10)
					&& (x - 4 < mapObjects[idx][2] && x + 4 >= mapObjects[idx][2] || x - 4 > mapObjects[idx][2]
							&& x - 4 <= mapObjects[idx][2] + 32)
					&& y >= mapObjects[idx][3] - 49 && y <= mapObjects[idx][3]
					&& mapObjects[idx][1] == 9) {
				if (Player.stats[8] > 0) { // 用钥匙开门
					Player.stats[8] = Player.stats[8] - 1;
					mapObjects[idx][1] = 10;
					killedFlags[mapObjects[idx][6]] = 1;
				} else {
					showMessage(17); // 没有钥匙
				}
				return false;
			}
		}
		return true;
	}

	/**
	 * Object y plus its [4], such as the bottom of a ladder [4] tall.
	 */
	int getObjectBottom(int index) {
		return mapObjects[index][3] + mapObjects[index][4];
	}

	int getObjectX(int index) {
		return mapObjects[index][2];
	}

	int getObjectY(int index) {
		return mapObjects[index][3];
	}

	/**
	 * Starts a shot in the first free of 20 slots; a full pool drops it. Shots facing other than 0
	 * are placed so x is their right edge, and the kind's [9] makes y the top, bottom or middle.
	 * Damage is base + level × per-level + player level × 5: base 10, per-level 2, level 3 and
	 * player level 2 give 26.
	 */
	void fireProjectile(int type, int facing, int x, int y, int owner, int level) {
		for (int slot = 0; slot < bullets.length; slot++) {
			if (bullets[slot][0] == 0) {
				bullets[slot][0] = 1;
				bullets[slot][1] = type;
				bullets[slot][2] = facing;
				if (facing == 0) {
					bullets[slot][3] = x;
				} else {
					bullets[slot][3] = x - projectileTypes[type][2];
				}
				if (projectileTypes[type][9] == 0) {
					bullets[slot][4] = y;
				} else if (projectileTypes[type][9] == 1) {
					bullets[slot][4] = y - projectileTypes[type][3];
				} else if (projectileTypes[type][9] == 2) {
					bullets[slot][4] = y - (projectileTypes[type][3] >> 1);
				}
				bullets[slot][5] = owner; // 归属
				bullets[slot][6] = 0;
				bullets[slot][7] = projectileTypes[type][5];
				bullets[slot][8] = 0;
				bullets[slot][9] = projectileTypes[type][10] + level
						* projectileTypes[type][11] + Player.stats[9] * 5; // 伤害
				return;
			}
		}
	}

	/**
	 * Rectangle overlap of the shot with x, y, width, height: on each axis one box's start must
	 * lie inside the other box.
	 */
	private boolean overlapsProjectile(int bullet, int x, int y, int width, int height) {
		if (((bullets[bullet][3] > x || bullets[bullet][3] + projectileTypes[bullets[bullet][1]][2] < x) && (bullets[bullet][3] < x || bullets[bullet][3] > x
				+ width))
				|| (bullets[bullet][4] > y || bullets[bullet][4]
						+ projectileTypes[bullets[bullet][1]][3] < y)
				&& (bullets[bullet][4] < y || bullets[bullet][4] > y + height)) {
			return false;
		}
		return true;
	}

	private void hitNearestTarget(int bullet) {
		int targetKind = 0;
		int targetIndex = 0;
		// Facing 0 picks the target with the smallest left edge and other facings the largest
		// right edge; 200 and -100 are sentinels meaning nothing was hit. Hit boxes sit above the
		// feet: soldier 40x30, archer 34x34, cloud 23x17, rope-dropper 23x15, monster 30x30. The
		// boss box depends on its type and facing.
		if (bullets[bullet][2] == 0) { // 左侧目标
			int bestX = 200;
			for (int idx = 0; idx < soldiers.length; idx++) {
				if (soldiers[idx][0] != 1 || !overlapsProjectile(bullet, soldiers[idx][4], soldiers[idx][5] - 30,
						40, 30) || soldiers[idx][4] >= bestX) {
					continue;
				}
				bestX = soldiers[idx][4];
				targetIndex = idx;
			}
			for (int idx = 0; idx < axSoldiers.length; idx++) {
				if (axSoldiers[idx][0] != 1 || !overlapsProjectile(bullet, axSoldiers[idx][4], axSoldiers[idx][5] - 34,
						34, 34) || axSoldiers[idx][4] >= bestX) {
					continue;
				}
				bestX = axSoldiers[idx][4];
				targetIndex = idx;
				targetKind = 1;
			}
			for (short slot = 0; slot < clouds.length; slot++) {
				if (clouds[slot][0] != 1 || !overlapsProjectile(bullet, clouds[slot][4], clouds[slot][5] - 17,
						23, 17) || clouds[slot][4] >= bestX) {
					continue;
				}
				bestX = clouds[slot][4];
				targetIndex = slot;
				targetKind = 5;
			}
			for (short slot = 0; slot < ropeDroppers.length; slot++) {
				if (ropeDroppers[slot][0] != 1 || !overlapsProjectile(bullet, ropeDroppers[slot][3], ropeDroppers[slot][4] - 15,
						23, 15) || ropeDroppers[slot][3] >= bestX) {
					continue;
				}
				bestX = ropeDroppers[slot][3];
				targetIndex = slot;
				targetKind = 6;
			}
			for (int idx = 0; idx < monsters.length; idx++) {
				if (monsters[idx][0] != 1 || !overlapsProjectile(bullet, monsters[idx][4], monsters[idx][5] - 30,
						30, 30) || monsters[idx][4] >= bestX) {
					continue;
				}
				bestX = monsters[idx][4];
				targetIndex = idx;
				targetKind = 7;
			}
			// Boss boxes by type: 0 is 24 × 48, shifted 20 px right when facing 2; 1 is 75 × 60; 2
			// and 3 are inset boxes of 36 × 38 and 34 × 35.
			if (phase == 1) {
				switch (bossState[3]) {
				case 0:
					if (bossState[4] == 0) {
						if (overlapsProjectile(bullet, bossState[5], bossState[6] - 48,
								24, 48) && bossState[5] < bestX) {
							bestX = bossState[5];
							targetIndex = 0;
							targetKind = 8;
						}
					} else if (overlapsProjectile(bullet, bossState[5] + 20,
							bossState[6] - 48, 24, 48)
							&& bossState[5] + 20 < bestX) {
						bestX = bossState[5] + 20;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 1:
					if (overlapsProjectile(bullet, bossState[5], bossState[6] - 60,
							75, 60) && bossState[5] < bestX) {
						bestX = bossState[5];
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 2:
					if (overlapsProjectile(bullet, bossState[5] + 4, bossState[6] - 38,
							36, 38) && bossState[5] + 4 < bestX) {
						bestX = bossState[5] + 4;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 3:
					if (overlapsProjectile(bullet, bossState[5] + 2, bossState[6] - 35,
							34, 35) && bossState[5] + 2 < bestX) {
						bestX = bossState[5] + 2;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				}
			}
			if (bestX != 200) {
				bullets[bullet][0] = 0;
				damageTarget(targetKind, targetIndex, bullets[bullet][9]);
			}
		} else { // 右侧目标
			int bestX = -100;
			for (int idx = 0; idx < soldiers.length; idx++) {
				if (soldiers[idx][0] != 1 || !overlapsProjectile(bullet, soldiers[idx][4], soldiers[idx][5] - 30,
						40, 30) || soldiers[idx][4] + 40 <= bestX) {
					continue;
				}
				bestX = soldiers[idx][4] + 40;
				targetIndex = idx;
			}
			for (int idx = 0; idx < axSoldiers.length; idx++) {
				if (axSoldiers[idx][0] != 1 || !overlapsProjectile(bullet, axSoldiers[idx][4], axSoldiers[idx][5] - 34,
						34, 34) || axSoldiers[idx][4] + 34 <= bestX) {
					continue;
				}
				bestX = axSoldiers[idx][4] + 34;
				targetIndex = idx;
				targetKind = 1;
			}
			for (int idx = 0; idx < clouds.length; idx++) {
				if (clouds[idx][0] != 1 || !overlapsProjectile(bullet, clouds[idx][4], clouds[idx][5] - 17,
						23, 17) || clouds[idx][4] + 23 <= bestX) {
					continue;
				}
				bestX = clouds[idx][4] + 23;
				targetIndex = idx;
				targetKind = 5;
			}
			for (short slot = 0; slot < ropeDroppers.length; slot++) {
				if (ropeDroppers[slot][0] != 1 || !overlapsProjectile(bullet, ropeDroppers[slot][3], ropeDroppers[slot][4] - 15,
						23, 15) || ropeDroppers[slot][3] + 20 <= bestX) {
					continue;
				}
				bestX = ropeDroppers[slot][3] + 20;
				targetIndex = slot;
				targetKind = 6;
			}
			for (short slot = 0; slot < monsters.length; slot++) {
				if (monsters[slot][0] != 1 || !overlapsProjectile(bullet, monsters[slot][4], monsters[slot][5] - 30,
						30, 30) || monsters[slot][4] + 30 <= bestX) {
					continue;
				}
				bestX = monsters[slot][4] + 30;
				targetIndex = slot;
				targetKind = 7;
			}
			if (phase == 1) {
				switch (bossState[3]) {
				case 0:
					if (bossState[4] == 0) {
						if (overlapsProjectile(bullet, bossState[5], bossState[6] - 48,
								24, 48) && bossState[5] + 24 > bestX) {
							bestX = bossState[5] + 24;
							targetIndex = 0;
							targetKind = 8;
						}
					} else if (overlapsProjectile(bullet, bossState[5] + 20,
							bossState[6] - 48, 24, 48)
							&& bossState[5] + 44 > bestX) {
						bestX = bossState[5] + 44;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 1:
					if (overlapsProjectile(bullet, bossState[5], bossState[6] - 60,
							75, 60) && bossState[5] + 75 > bestX) {
						bestX = bossState[5] + 75;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 2:
					if (overlapsProjectile(bullet, bossState[5] + 4, bossState[6] - 38,
							36, 38) && bossState[5] + 40 > bestX) {
						bestX = bossState[5] + 40;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				case 3:
					if (overlapsProjectile(bullet, bossState[5] + 2, bossState[6] - 35,
							34, 35) && bossState[5] + 36 > bestX) {
						bestX = bossState[5] + 36;
						targetIndex = 0;
						targetKind = 8;
					}
					break;
				}
			}
			if (bestX != -100) {
				bullets[bullet][0] = 0;
				damageTarget(targetKind, targetIndex, bullets[bullet][9]);
			}
		}
	}

	/**
	 * Damages the player when the rectangle meets its box x + 4..x + 30 by y − 30..y and returns
	 * whether it did. Damage drops by 2 per player level above 1 and by 2 more in state 7, to at
	 * least 1: 10 at level 3 in state 7 gives 4. Health stops at 0, and a hit that leaves 25..30
	 * shows warning message 37.
	 */
	private boolean hurtPlayer(int x, int y, int width, int height, int damage) {
		if ((x > Player.posX + 4 || x + width < Player.posX + 4) && (x < Player.posX + 4 || x > Player.posX + 30)
				|| (y > Player.posY - 30 || y + height < Player.posY - 30)
				&& (y < Player.posY - 30 || y > Player.posY)) {
			return false;
		}
		int amount = damage - (Player.stats[9] - 1) * 2
				- (Player.state == 7 ? 2 : 0);
		if (amount < 1) {
			amount = 1;
		}
		Player.stats[14] -= amount;
		// A new hit does not restart a blink already running.
		if (Player.blinkTimer == 0) {
			Player.blinkTimer = 6;
		}
		if (Player.stats[14] <= 0) {
			Player.stats[14] = 0;
		}
		if (Player.stats[14] <= 30 && Player.stats[14] >= 25) {
			showMessage(37);
		}
		return true;
	}

	/**
	 * Resolves every shot effect for a frame in order: single-hit player and enemy shots cancel
	 * each other, player shots hit enemies and the boss, enemy shots and contact hazards hurt the
	 * player, then shots animate, move and are culled. Piercing shots ([8] not 0) are never
	 * cancelled and deal damage on every frame of overlap.
	 */
	void updateProjectiles() {
		for (short slot = 0; slot < bullets.length; slot++) {
			if (bullets[slot][0] != 1 || bullets[slot][5] != 0 || projectileTypes[bullets[slot][1]][8] != 0) {
				continue;
			}
			for (short other = 0; other < bullets.length; other++) {
				if (bullets[other][0] != 1 || bullets[other][5] != 1 || projectileTypes[bullets[other][1]][8] != 0 || (bullets[slot][3] > bullets[other][3]
						|| bullets[slot][3] + projectileTypes[bullets[slot][1]][2] < bullets[other][3])
						&& (bullets[slot][3] < bullets[other][3]
								|| bullets[slot][3] > bullets[other][3]
										+ projectileTypes[bullets[other][1]][2])
						|| (bullets[slot][4] > bullets[other][4]
								|| bullets[slot][4] + projectileTypes[bullets[slot][1]][3] < bullets[other][4])
						&& (bullets[slot][4] < bullets[other][4]
								|| bullets[slot][4] > bullets[other][4]
										+ projectileTypes[bullets[other][1]][3])) {
				} else {
					bullets[other][0] = 0;
					bullets[slot][0] = 0;
					break;
				}
			}
		}
		// Single-hit player shots strike only the nearest target; piercing ones hit every
		// overlapping enemy.
		for (int idx = 0; idx < bullets.length; idx++) {
			if (bullets[idx][0] != 1 || bullets[idx][5] != 0) {
				continue;
			}
			if (projectileTypes[bullets[idx][1]][8] == 0) {
				hitNearestTarget(idx);
				continue;
			}
			for (int idx2 = 0; idx2 < soldiers.length; idx2++) {
				if (soldiers[idx2][0] != 1 || !overlapsProjectile(idx, soldiers[idx2][4],
						soldiers[idx2][5] - 30, 40, 30)) {
					continue;
				}
				damageTarget(0, idx2, bullets[idx][9]);
			}
			for (int idx2 = 0; idx2 < axSoldiers.length; idx2++) {
				if (axSoldiers[idx2][0] != 1 || !overlapsProjectile(idx, axSoldiers[idx2][4],
						axSoldiers[idx2][5] - 34, 34, 34)) {
					continue;
				}
				damageTarget(1, idx2, bullets[idx][9]);
			}
			for (int idx2 = 0; idx2 < clouds.length; idx2++) {
				if (clouds[idx2][0] != 1 || !overlapsProjectile(idx, clouds[idx2][4],
						clouds[idx2][5] - 17, 23, 17)) {
					continue;
				}
				damageTarget(5, idx2, bullets[idx][9]);
			}
			for (short slot = 0; slot < ropeDroppers.length; slot++) {
				if (ropeDroppers[slot][0] != 1 || !overlapsProjectile(idx, ropeDroppers[slot][3],
						ropeDroppers[slot][4] - 15, 20, 15)) {
					continue;
				}
				damageTarget(6, slot, bullets[idx][9]);
			}
			for (short slot = 0; slot < monsters.length; slot++) {
				if (monsters[slot][0] != 1 || !overlapsProjectile(idx, monsters[slot][4],
						monsters[slot][5] - 30, 30, 30)) {
					continue;
				}
				damageTarget(7, slot, bullets[idx][9]);
			}
			if (phase == 1) {
				switch (bossState[3]) {
				case 0:
					if (bossState[4] == 0) {
						if (overlapsProjectile(idx, bossState[5],
								bossState[6] - 48, 24, 48)) {
							damageTarget(8, 0, bullets[idx][9]);
						}
					} else if (overlapsProjectile(idx, bossState[5] + 20,
							bossState[6] - 48, 24, 48)) {
						damageTarget(8, 0, bullets[idx][9]);
					}
					break;
				case 1:
					if (overlapsProjectile(idx, bossState[5], bossState[6] - 60,
							75, 60)) {
						damageTarget(8, 0, bullets[idx][9]);
					}
					break;
				case 2:
					if (overlapsProjectile(idx, bossState[5] + 4,
							bossState[6] - 38, 36, 38)) {
						damageTarget(8, 0, bullets[idx][9]);
					}
					break;
				case 3:
					if (overlapsProjectile(idx, bossState[5] + 2,
							bossState[6] - 35, 34, 35)) {
						damageTarget(8, 0, bullets[idx][9]);
					}
					break;
				}
			}
		}
		for (int idx = 0; idx < bullets.length; idx++) { // 敌方子弹伤害主角
			if (bullets[idx][0] == 1 && bullets[idx][5] == 1) {
				// An enemy single-hit shot vanishes on hitting the player; a piercing one keeps
				// hurting.
				if (projectileTypes[bullets[idx][1]][8] == 0) {
					if (hurtPlayer(bullets[idx][3], bullets[idx][4],
							projectileTypes[bullets[idx][1]][2],
							projectileTypes[bullets[idx][1]][3], bullets[idx][9])) {
						bullets[idx][0] = 0;
					}
				} else {
					hurtPlayer(bullets[idx][3], bullets[idx][4],
							projectileTypes[bullets[idx][1]][2],
							projectileTypes[bullets[idx][1]][3], bullets[idx][9]);
				}
			}
		}
		// Clouds, rope droppers and raised spikes deal 1 on contact every frame.
		for (short slot = 0; slot < clouds.length; slot++) {
			if (clouds[slot][0] == 1) {
				hurtPlayer(clouds[slot][4] + 4, clouds[slot][5] - 15, 15, 15, 1);
			}
		}
		for (short slot = 0; slot < ropeDroppers.length; slot++) {
			if (ropeDroppers[slot][0] == 1) {
				hurtPlayer(ropeDroppers[slot][3] + 2, ropeDroppers[slot][4] - 15, 16, 15, 1);
			}
		}
		for (short slot = 0; slot < hazards.length; slot++) {
			if (hazards[slot][0] == 1 && hazards[slot][1] > 0) {
				hurtPlayer(hazards[slot][3] + 2, hazards[slot][4] - hazards[slot][2],
						7, hazards[slot][2], 1);
			}
		}
		for (int idx = 0; idx < bullets.length; idx++) {
			if (bullets[idx][0] == 1) {
				// Frames advance up to [7] − 1; then modes 1 and 2 loop, 0, 4 and 5 end the shot,
				// and 3 holds the last frame.
				if (bullets[idx][6] < projectileTypes[bullets[idx][1]][7] - 1) { // 子弹动画速度
					bullets[idx][6] = bullets[idx][6] + 1;
				} else {
					switch (projectileTypes[bullets[idx][1]][6]) {
					case 1:
					case 2:
						bullets[idx][6] = 0;
						break;
					case 0:
						bullets[idx][0] = 0;
						break;
					case 5:
					case 4:
						bullets[idx][0] = 0;
						break;
					}
				}
			}
		}
		for (int slot = 0; slot < bullets.length; slot++) {
			if (bullets[slot][0] == 1 && bullets[slot][7] != -1) { // 向前移动
				// Each row moves the shot [3] times, with dx mirrored for facing other than 0;
				// then it switches to the next row and moves at once, or ends on −1.
				if (bullets[slot][8] < motionSteps[bullets[slot][7]][3]) {
					bullets[slot][8] = bullets[slot][8] + 1;
					if (bullets[slot][2] == 0) {
						bullets[slot][3] += motionSteps[bullets[slot][7]][0];
					} else {
						bullets[slot][3] -= motionSteps[bullets[slot][7]][0];
					}
					bullets[slot][4] += motionSteps[bullets[slot][7]][1];
				} else if (motionSteps[bullets[slot][7]][2] == -1) {
					bullets[slot][0] = 0;
				} else {
					bullets[slot][8] = 0;
					bullets[slot][7] = motionSteps[bullets[slot][7]][2];
					if (bullets[slot][2] == 0) {
						bullets[slot][3] += motionSteps[bullets[slot][7]][0];
					} else {
						bullets[slot][3] -= motionSteps[bullets[slot][7]][0];
					}
					bullets[slot][4] += motionSteps[bullets[slot][7]][1];
				}
			}
		}
		for (int slot = 0; slot < bullets.length; slot++) {
			if (bullets[slot][0] != 1) {
				continue;
			}
			// Culling uses the screen size, not the level size; a shot wholly off either axis is
			// freed.
			if (bullets[slot][3] >= GameCanvas.screenWidth
					|| bullets[slot][3] + projectileTypes[bullets[slot][1]][2] <= 0) {
				bullets[slot][0] = 0;
			}
			if (bullets[slot][4] < GameCanvas.screenHeight
					&& bullets[slot][4] + projectileTypes[bullets[slot][1]][3] > 0) {
				continue;
			}
			bullets[slot][0] = 0;
		}
	}

	/**
	 * Fills the first free soldier slot and returns false when all 8 are busy. Health is 60 + 10 ×
	 * ((level + 1) >> 1): 70 on levels 1 and 2, 80 on 3. kind becomes the starting behaviour, so
	 * wave soldiers (1) walk at once after being dropped onto ground found 50..140 down; summons
	 * (2) start idle inside the spawn effect.
	 */
	private boolean spawnSoldier(int source, int x, int y, int kind) {
		for (int idx = 0; idx < soldiers.length; idx++) {
			if (soldiers[idx][0] == 0) {
				soldiers[idx][0] = 1;
				soldiers[idx][4] = x;
				soldiers[idx][5] = y;
				if (x >= 88) {
					soldiers[idx][6] = 2;
				} else {
					soldiers[idx][6] = 0;
				}
				soldiers[idx][7] = 60 + 10 * (currentLevel + 1 >> 1);
				soldiers[idx][8] = 0;
				soldiers[idx][2] = 0;
				soldiers[idx][3] = source;
				soldiers[idx][1] = kind;
				switch (kind) {
				case 1:
					soldiers[idx][5] = findGroundY(x + 20, 50, 140, 0);
					break;
				case 2:
					soldiers[idx][1] = 0;
					soldiers[idx][0] = 3;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Rope-dropper columns: [0] 1 active, 2 dead, 3 spawn effect; [1] 0 wait, 1 descend, 2 wait, 3
	 * ascend; [2] map object; [3] x; [4] body y; [5] health 50; [6] dead time; [7] timer. [8] is
	 * the lowest y: 20 px above the ground below, or 100 when there is none.
	 */
	private void spawnRopeDropper(short objectIndex) {
		for (short slot = 0; slot < ropeDroppers.length; slot++) {
			if (ropeDroppers[slot][0] == 0) {
				ropeDroppers[slot][0] = 1;
				ropeDroppers[slot][1] = 0;
				ropeDroppers[slot][2] = objectIndex;
				ropeDroppers[slot][3] = mapObjects[objectIndex][2];
				ropeDroppers[slot][4] = mapObjects[objectIndex][3];
				ropeDroppers[slot][5] = 50;
				ropeDroppers[slot][6] = mapObjects[objectIndex][4];
				ropeDroppers[slot][7] = 0;
				// Ground is searched up to 120 px below the object at x + 2.
				int groundY = findGroundY(ropeDroppers[slot][3] + 2,
						ropeDroppers[slot][4], ropeDroppers[slot][4] + 120, 0);
				if (groundY == -1) {
					ropeDroppers[slot][8] = 100;
				} else {
					ropeDroppers[slot][8] = groundY - 20;
				}
				return;
			}
		}
	}

	/**
	 * Fills the first free of 5 monster slots, with 150 health; a full pool drops it. Wave
	 * monsters (kind 1) walk at once and take their y from ground near x 20 or 156 by facing, not
	 * at their spawn x; summons (2) start in the spawn effect.
	 */
	private void spawnMonster(int source, int x, int y, int kind) {
		for (short slot = 0; slot < monsters.length; slot++) {
			if (monsters[slot][0] == 0) {
				monsters[slot][2] = 1;
				monsters[slot][3] = source;
				monsters[slot][4] = x;
				monsters[slot][5] = y;
				if (monsters[slot][4] >= 88) {
					monsters[slot][6] = 2;
				} else {
					monsters[slot][6] = 0;
				}
				monsters[slot][7] = 150; // 血槽(最大)
				monsters[slot][8] = 0;
				monsters[slot][9] = 0;
				monsters[slot][0] = 1;
				monsters[slot][1] = kind;
				switch (kind) {
				case 1:
					monsters[slot][5] = findGroundY(monsters[slot][6] == 0 ? 20
							: 156, 50, 150, 1);
					break;
				case 2:
					monsters[slot][1] = 0;
					monsters[slot][0] = 3;
				}
				return;
			}
		}
	}

	/**
	 * A hit-stunned monster only counts [9] down; otherwise it acts by behaviour: idle, walk in 6
	 * px steps, ranged or close shot, choose again every sixth frame, and fall when the floor
	 * ends.
	 */
	private void updateMonsters() {
		for (short slot = 0; slot < monsters.length; slot++) {
			switch (monsters[slot][0]) {
			case 1:
				if (monsters[slot][9] > 0) {
					monsters[slot][9] -= 1;
					continue;
				}
				switch (monsters[slot][1]) {
				case 0:
					boolean overlaps;
					// Sight zone: x..x + 130 when facing 0, x − 100..x + 40 when facing 2, and 30
					// px up from the feet.
					if (monsters[slot][6] == 0) {
						overlaps = playerOverlaps(monsters[slot][4],
								monsters[slot][4] + 130, monsters[slot][5] - 30,
								monsters[slot][5]);
					} else {
						overlaps = playerOverlaps(monsters[slot][4] - 100,
								monsters[slot][4] + 40, monsters[slot][5] - 30,
								monsters[slot][5]);
					}
					if (overlaps) {
						monsters[slot][1] = 4;
						monsters[slot][8] = 0;
					} else if (monsters[slot][8] < 20) {
						monsters[slot][8] += 1;
					} else {
						// After 20 quiet frames it faces by screen half (x ≥ 88 faces 2), starts
						// walking, and turns if no ground lies just ahead.
						if (monsters[slot][4] >= 88) {
							monsters[slot][6] = 2;
						} else {
							monsters[slot][6] = 0;
						}
						monsters[slot][8] = 0;
						monsters[slot][1] = 1;
						int groundY;
						if (monsters[slot][6] == 0) {
							groundY = findGroundY(monsters[slot][4] + 40,
									monsters[slot][5] - 5,
									monsters[slot][5] + 5, 1);
						} else {
							groundY = findGroundY(monsters[slot][4] - 5,
									monsters[slot][5] - 5,
									monsters[slot][5] + 5, 1);
						}
						if (groundY == -1) {
							if (monsters[slot][6] == 0) {
								monsters[slot][6] = 2;
							} else {
								monsters[slot][6] = 0;
							}
						}
					}
					break;
				case 1:
					boolean canMove = true;
					if (monsters[slot][2] < 3) {
						monsters[slot][2] += 1;
					} else {
						monsters[slot][2] = 0;
					}
					if (monsters[slot][6] == 0) {
						overlaps = playerOverlaps(monsters[slot][4],
								monsters[slot][4] + 35, monsters[slot][5] - 30,
								monsters[slot][5]);
					} else {
						overlaps = playerOverlaps(monsters[slot][4],
								monsters[slot][4] + 35, monsters[slot][5] - 30,
								monsters[slot][5]);
					}
					if (monsters[slot][8] != 0) {
						monsters[slot][8] = 0;
					}
					if (overlaps) {
						monsters[slot][2] = 0;
						monsters[slot][1] = 3;
						monsters[slot][2] = 1;
					} else {
						int groundY;
						if (monsters[slot][6] == 0) {
							groundY = findGroundY(monsters[slot][4] + 40,
									monsters[slot][5] - 5,
									monsters[slot][5] + 5, 1);
						} else {
							groundY = findGroundY(monsters[slot][4] - 5,
									monsters[slot][5] - 5,
									monsters[slot][5] + 5, 1);
						}
						// No ground ahead: it turns and switches to falling, which drops 10 px a
						// frame until ground is within 10 px.
						if (groundY == -1) {
							if (monsters[slot][6] == 0) {
								monsters[slot][6] = 2;
							} else {
								monsters[slot][6] = 0;
							}
							monsters[slot][1] = 5;
							monsters[slot][8] = 0;
						} else {
							if (monsters[slot][5] != groundY) {
								monsters[slot][5] = groundY;
							}
							if (monsters[slot][6] == 0) {
								if (monsters[slot][4] + 30 <= levelWidth) {
									int newX = resolveMove(
											(short) monsters[slot][6],
											monsters[slot][4],
											6,
											36,
											monsters[slot][5] - 30,
											monsters[slot][5] - 3);
									if (monsters[slot][4] != newX) {
										monsters[slot][4] = newX;
									} else {
										canMove = false;
									}
								} else {
									canMove = false;
								}
								// Blocked or at the edge: shift 10 px, turn, and pick idle or walk
								// at random, since randomBelow(2) − 1 is 0 or 1.
								if (!canMove) {
									monsters[slot][4] += 10;
									monsters[slot][1] = randomBelow(2) - 1;
									monsters[slot][2] = 1;
									monsters[slot][6] = 2;
								}
							} else {
								if (monsters[slot][4] > 0) {
									int newX = resolveMove(
											(short) monsters[slot][6],
											monsters[slot][4],
											6,
											36,
											monsters[slot][5] - 30,
											monsters[slot][5] - 3);
									if (monsters[slot][4] != newX) {
										monsters[slot][4] = newX;
									} else {
										canMove = false;
									}
								} else {
									canMove = false;
								}
								if (!canMove) {
									monsters[slot][4] -= 10;
									monsters[slot][1] = randomBelow(2) - 1;
									monsters[slot][2] = 1;
									monsters[slot][6] = 0;
								}
							}
						}
					}
					break;
				case 2:
					// Ranged shot: kind 8 leaves on the second frame, and after the fourth it goes
					// back to choosing.
					monsters[slot][8] += 1;
					if (monsters[slot][8] == 2) {
						monsters[slot][2] = 1;
						fireProjectile(8, monsters[slot][6],
								monsters[slot][6] == 0 ? monsters[slot][4] + 31
										: monsters[slot][4] + 7,
								monsters[slot][5] - 17, 1, currentLevel);
					} else if (monsters[slot][8] > 3) {
						monsters[slot][2] = 1;
						monsters[slot][1] = 4;
						monsters[slot][8] = 0;
					}
					break;
				case 3:
					// Close attack: facing 2 shifts x 19 px left while firing kind 9, and the next
					// frame shifts it back.
					monsters[slot][2] = 1;
					if (monsters[slot][8] == 0) {
						monsters[slot][8] += 1;
						monsters[slot][2] = 1;
						if (monsters[slot][6] == 2) {
							monsters[slot][4] -= 19;
						}
						fireProjectile(9, monsters[slot][6],
								monsters[slot][6] == 0 ? monsters[slot][4]
										: monsters[slot][4] + 55,
								monsters[slot][5], 1, currentLevel);
					} else {
						if (monsters[slot][6] == 2) {
							monsters[slot][4] += 19;
						}
						monsters[slot][1] = 4;
						monsters[slot][8] = 0;
					}
					break;
				case 4:
					// Every sixth frame it faces the player; within 30 px it attacks close,
					// otherwise it walks, with a 1 in 4 chance of a ranged shot when the player is
					// at least 80 px away.
					if (monsters[slot][8] < 5) {
						monsters[slot][8] += 1;
					} else {
						monsters[slot][8] = 0;
						monsters[slot][2] = 0;
						if (Player.posX >= monsters[slot][4]) {
							monsters[slot][6] = 0;
							if (Player.posX <= 30 + monsters[slot][4]) {
								monsters[slot][1] = 3;
								continue;
							}
							monsters[slot][1] = 1;
							if (randomBelow(4) == 1 && Player.posX >= monsters[slot][4] + 80) {
								monsters[slot][1] = 2;
							}
							continue;
						}
						monsters[slot][6] = 2;
						if (monsters[slot][4] <= Player.posX + 30) {
							monsters[slot][1] = 3;
							continue;
						}
						monsters[slot][1] = 1;
						if (randomBelow(4) != 1 || Player.posX > monsters[slot][4] - 80) {
							continue;
						}
						monsters[slot][1] = 2;
					}
					break;
				case 5:
					int groundY = findGroundY(monsters[slot][4] + 17,
							monsters[slot][5], monsters[slot][5] + 10, 1);
					if (groundY == -1) {
						monsters[slot][5] += 10;
					} else {
						monsters[slot][5] = groundY;
						monsters[slot][1] = 0;
						monsters[slot][8] = 0;
					}
					// Past levelHeight + 35 it leaves play: map monsters wait 101..200 frames in
					// state 2, summoned ones are freed.
					if (monsters[slot][5] - 35 < levelHeight) {
						continue;
					}
					monsters[slot][0] = 0;
					if (monsters[slot][3] >= 0) {
						monsters[slot][0] = 2;
					}
					monsters[slot][8] = 100 + randomBelow(100);
				}
				break;
			case 2:
				// Respawn wait, then the spawn effect at the map object's position.
				if (monsters[slot][8] > 0) {
					monsters[slot][8] -= 1;
					break;
				}
				monsters[slot][0] = 3;
				monsters[slot][8] = 0;
				monsters[slot][4] = mapObjects[monsters[slot][3]][2];
				monsters[slot][5] = mapObjects[monsters[slot][3]][3];
				break;
			case 3:
				// After 5 effect frames a summoned monster (source −1) becomes active where it
				// stands; a map monster frees its slot and is spawned again, possibly into another
				// slot.
				monsters[slot][8] += 1;
				if (monsters[slot][8] >= 5) {
					monsters[slot][0] = 0;
					if (monsters[slot][3] == -1) {
						monsters[slot][0] = 1;
						break;
					}
					spawnMonster(monsters[slot][3],
							mapObjects[monsters[slot][3]][2],
							mapObjects[monsters[slot][3]][3], 0);
				}
				break;
			}
		}
	}

	/**
	 * Active droppers cycle: wait, descend 4 px a frame to [8], hold 11 frames, climb 4 px a frame
	 * back to the object's y, hold 11 frames. Dead ones wait [6] frames, then play the 5-frame
	 * spawn effect and resume with [7] at 10.
	 */
	private void updateRopeDroppers() {
		for (short slot = 0; slot < ropeDroppers.length; slot++) {
			switch (ropeDroppers[slot][0]) {
			case 1:
				switch (ropeDroppers[slot][1]) {
				case 1:
					// Stops exactly at [8] rather than stepping past it.
					if (ropeDroppers[slot][4] + 4 < ropeDroppers[slot][8]) {
						ropeDroppers[slot][4] = ropeDroppers[slot][4] + 4;
					} else {
						ropeDroppers[slot][4] = ropeDroppers[slot][8];
						ropeDroppers[slot][1] = 2;
						ropeDroppers[slot][7] = 10;
					}
					break;
				case 0:
				case 2:
					if (ropeDroppers[slot][7] > 0) {
						ropeDroppers[slot][7] -= 1;
					} else {
						ropeDroppers[slot][1] += 1;
					}
					break;
				case 3:
					if (ropeDroppers[slot][4] - 4 > mapObjects[ropeDroppers[slot][2]][3]) {
						ropeDroppers[slot][4] -= 4;
					} else {
						ropeDroppers[slot][4] = mapObjects[ropeDroppers[slot][2]][3];
						ropeDroppers[slot][1] = 0;
						ropeDroppers[slot][7] = 10;
					}
					break;
				}
				break;
			case 2:
				if (ropeDroppers[slot][7] < ropeDroppers[slot][6]) {
					ropeDroppers[slot][7] += 1;
				} else {
					ropeDroppers[slot][0] = 3;
					ropeDroppers[slot][7] = 0;
				}
				break;
			case 3:
				ropeDroppers[slot][7] += 1;
				if (ropeDroppers[slot][7] >= 5) {
					ropeDroppers[slot][7] = 10;
					ropeDroppers[slot][0] = 1;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * True when the player's box, x..x + 30 by y − 30..y, meets the given rectangle: on each axis
	 * the player's start lies before the rectangle and reaches it, or lies inside it.
	 */
	private boolean playerOverlaps(int left, int right, int top, int bottom) {
		if ((Player.posX <= left && Player.posX + 30 >= left || Player.posX >= left && Player.posX <= right)
				&& (Player.posY - 30 <= top && Player.posY >= top || Player.posY - 30 >= top
						&& Player.posY - 30 <= bottom)) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the first free of 4 archer slots with 100 health and a 40-frame first wait; x ≥ 88
	 * faces 2.
	 */
	private void spawnArcher(int source, int x, int y) {
		for (short slot = 0; slot < axSoldiers.length; slot++) {
			if (axSoldiers[slot][0] == 0) {
				axSoldiers[slot][0] = 1;
				axSoldiers[slot][1] = 0; // 当前状态(移动、攻击)
				axSoldiers[slot][2] = 0; // 当前步(移动、攻击)
				axSoldiers[slot][3] = source;
				axSoldiers[slot][4] = x; // X轴
				axSoldiers[slot][5] = y; // Y轴
				if (x >= 88) {
					axSoldiers[slot][6] = 2;
				} else {
					axSoldiers[slot][6] = 0;
				}
				axSoldiers[slot][7] = 100; // 血槽(最大)
				axSoldiers[slot][8] = 40; // 计数器
				axSoldiers[slot][9] = 0;
				return;
			}
		}
	}

	/**
	 * Archers never move. An idle one that sees the player within x − 30..x + 60 turns to it and
	 * waits 15 frames; otherwise each time its counter runs out it rolls 1..12: 6 stores 1..4
	 * shots and waits 4 frames, 2 or 3 starts a volley, anything else waits 50 more.
	 */
	private void updateArchers() {
		for (short slot = 0; slot < axSoldiers.length; slot++) {
			switch (axSoldiers[slot][0]) {
			case 1:
				switch (axSoldiers[slot][1]) {
				case 0:
					if (playerOverlaps(axSoldiers[slot][4] - 30,
							axSoldiers[slot][4] + 60, axSoldiers[slot][5] - 30,
							axSoldiers[slot][5])) {
						axSoldiers[slot][8] = 15;
						axSoldiers[slot][1] = 4;
						if (Player.posX >= axSoldiers[slot][4]) {
							axSoldiers[slot][6] = 0;
						} else {
							axSoldiers[slot][6] = 2;
						}
					} else {
						int roll = 0;
						if (axSoldiers[slot][8] > 0) {
							axSoldiers[slot][8] -= 1;
						} else {
							roll = randomBelow(12);
							if (roll == 6) {
								axSoldiers[slot][9] = randomBelow(4);
								axSoldiers[slot][1] = 4;
								axSoldiers[slot][8] = 4;
							} else if (roll == 2 || roll == 3) {
								axSoldiers[slot][1] = 2;
							} else {
								axSoldiers[slot][8] = 50;
							}
						}
					}
					break;
				case 1:
					// Return fire after a hit: arrow kind 7 on frame 2, then 50 idle frames.
					axSoldiers[slot][2] = axSoldiers[slot][2] + 1;
					if (axSoldiers[slot][2] < 2) {
						continue;
					}
					if (axSoldiers[slot][2] == 2) {
						fireProjectile(7, axSoldiers[slot][6],
								axSoldiers[slot][6] == 0 ? axSoldiers[slot][4] + 23
										: axSoldiers[slot][4] + 10,
								axSoldiers[slot][5] - 7, 1, currentLevel);
						continue;
					}
					axSoldiers[slot][2] = 0;
					axSoldiers[slot][1] = 0; // 状态
					axSoldiers[slot][8] = 50; // 计数器
					break;
				case 2:
					// A volley fires at least one arrow and keeps firing every 4 frames while [9]
					// is above 0, then idles 40 frames.
					if (axSoldiers[slot][8] > 0) {
						axSoldiers[slot][8] -= 1;
					} else {
						axSoldiers[slot][2] = axSoldiers[slot][2] + 1;
						if (axSoldiers[slot][2] < 2) {
							continue;
						}
						if (axSoldiers[slot][2] == 2) {
							fireProjectile(7, axSoldiers[slot][6],
									axSoldiers[slot][6] == 0 ? axSoldiers[slot][4] + 23
											: axSoldiers[slot][4] + 10,
									axSoldiers[slot][5] - 7, 1, currentLevel);
							axSoldiers[slot][9] = axSoldiers[slot][9] - 1;
							continue;
						}
						if (axSoldiers[slot][9] > 0) {
							axSoldiers[slot][2] = 0;
							axSoldiers[slot][8] = 4;
							continue;
						}
						axSoldiers[slot][2] = 0;
						axSoldiers[slot][1] = 0; // 状态
						axSoldiers[slot][8] = 40; // 计数器
					}
					break;
				case 3:
					// Hit: after the 6 frames set by damageTarget it fires back.
					if (axSoldiers[slot][8] > 0) {
						axSoldiers[slot][8] -= 1;
					} else {
						axSoldiers[slot][8] = 0;
						axSoldiers[slot][2] = 0;
						axSoldiers[slot][1] = 1; // 状态
					}
					break;
				case 4:
					if (axSoldiers[slot][8] > 0) {
						axSoldiers[slot][8] -= 1;
					} else {
						axSoldiers[slot][8] = 40;
						axSoldiers[slot][2] = 0;
						axSoldiers[slot][1] = 0; // 状态
					}
					break;
				}
				break;
			case 2:
				// Dead wait, then the spawn effect; after 5 effect frames the slot is freed and
				// the archer respawns at its map object.
				if (axSoldiers[slot][8] > 0) {
					axSoldiers[slot][8] -= 1;
				} else {
					axSoldiers[slot][0] = 3;
					axSoldiers[slot][8] = 0;
				}
				break;
			case 3:
				axSoldiers[slot][8] += 1;
				if (axSoldiers[slot][8] >= 5) {
					axSoldiers[slot][0] = 0;
					spawnArcher(axSoldiers[slot][3],
							mapObjects[axSoldiers[slot][3]][2],
							mapObjects[axSoldiers[slot][3]][3]);
				}
				break;
			}
		}
	}

	/**
	 * targetBar holds [0] show flag, [1] target kind, [2] pool index, [3] max health and [4]
	 * current health. update clears [0] once the target leaves state 1, or, for the boss, once its
	 * health is gone.
	 */
	private void showTargetBar(int kind, int index, int maxHealth, int health) {
		targetBar[0] = 1;
		targetBar[1] = kind;
		targetBar[2] = index;
		targetBar[3] = maxHealth;
		targetBar[4] = health;
	}

	/**
	 * Applies damage by the kind codes the shot code uses: 0 soldier, 1 archer, 5 cloud, 6 rope
	 * dropper, 7 monster, 8 boss. Survivors get a hit reaction and the target bar; a kill leaves a
	 * shard burst and a random drop, and map enemies come back later.
	 */
	private void damageTarget(int kind, int index, int damage) {
		switch (kind) {
		case 0: // 怪物
			// Any hit, even a killing one, puts the soldier in the hurt behaviour with frame and
			// timer reset.
			soldiers[index][1] = 4;
			soldiers[index][7] -= damage;
			soldiers[index][8] = 0;
			soldiers[index][2] = 0;
			if (soldiers[index][7] <= 0) {
				soldiers[index][7] = 0;
				// Map soldiers wait 51..250 frames before respawning; summoned ones are freed.
				if (soldiers[index][3] >= 0) {
					soldiers[index][0] = 2;
				} else {
					soldiers[index][0] = 0;
				}
				soldiers[index][8] = 50 + randomBelow(200);
				spawnShards(soldiers[index][4] + 20, soldiers[index][5] - 15,
						10, 10, 6);
				spawnPickup(-1, soldiers[index][4], soldiers[index][5] - 20, -1);
				// In phase 5 the stage clears when no slot holds a summoned soldier; then phase 2
				// counts 30 frames and dialogue 2 starts. A soldier death checks only soldiers, a
				// monster death only monsters.
				if (phase == 5) {
					boolean allDead = true;
					for (short slot = 0; slot < soldiers.length; slot++) {
						if (soldiers[slot][3] == -1 && soldiers[slot][0] > 0) {
							allDead = false;
							break;
						}
					}
					if (allDead) {
						phase = 2;
						bossState[8] = 30;
						dialogTrigger = 2;
					}
				}
			}
			if (soldiers[index][0] == 1) {
				showTargetBar(0, index, 60 + 10 * (currentLevel + 1 >> 1),
						soldiers[index][7]);
			}
			break;
		case 1:
			// Archers enter the hit state for 6 frames and fire back afterwards; a kill waits
			// 51..250 frames.
			axSoldiers[index][8] = 6;
			axSoldiers[index][1] = 3;
			axSoldiers[index][7] -= damage;
			axSoldiers[index][2] = 0;
			if (axSoldiers[index][7] <= 0) {
				axSoldiers[index][0] = 2;
				axSoldiers[index][8] = 50 + randomBelow(200);
				spawnShards(axSoldiers[index][4] + 17, axSoldiers[index][5] - 17,
						10, 10, 6);
				spawnPickup(-1, axSoldiers[index][4], axSoldiers[index][5] - 20,
						-1);
			}
			if (axSoldiers[index][0] == 1) {
				showTargetBar(1, index, 100, axSoldiers[index][7]);
			}
			break;
		case 5:
			// A cloud is stunned for 2 frames; a kill frees it and at once queues a new cloud for
			// its object.
			clouds[index][8] = 2;
			clouds[index][1] = 2;
			clouds[index][7] -= damage;
			clouds[index][2] = 0;
			if (clouds[index][7] <= 0) {
				clouds[index][0] = 0;
				spawnShards(clouds[index][4] + 11, clouds[index][5] - 8, 6, 6,
						4);
				spawnPickup(-1, clouds[index][4], clouds[index][5] - 20, -1);
				spawnCloud(clouds[index][3], mapObjects[clouds[index][3]][2],
						mapObjects[clouds[index][3]][3]);
			}
			if (clouds[index][0] == 1) {
				showTargetBar(2, index, 50, clouds[index][7]);
			}
			break;
		case 6:
			ropeDroppers[index][5] -= damage;
			// The slot is freed before spawnRopeDropper runs, so when it is the first free slot it
			// is refilled for the same map object. It is then held in state 2 for 40 frames before
			// its spawn effect.
			if (ropeDroppers[index][5] <= 0) {
				ropeDroppers[index][0] = 0;
				spawnShards(ropeDroppers[index][3] + 11, ropeDroppers[index][4] - 8, 6, 6,
						3);
				spawnRopeDropper((short) ropeDroppers[index][2]);
				ropeDroppers[index][6] = 40;
				ropeDroppers[index][0] = 2;
			}
			if (ropeDroppers[index][0] == 1) {
				showTargetBar(3, index, 50, ropeDroppers[index][5]);
			}
			break;
		case 7:
			// 5 frames of hit-stun; a kill waits 101..400 frames, or frees a summoned monster.
			monsters[index][9] = 5;
			monsters[index][7] -= damage;
			if (monsters[index][7] <= 0) {
				monsters[index][8] = 100 + randomBelow(300);
				if (monsters[index][3] >= 0) {
					monsters[index][0] = 2;
				} else {
					monsters[index][0] = 0;
				}
				spawnShards(monsters[index][4] + 20, monsters[index][5] - 15,
						10, 10, 6);
				spawnPickup(-1, monsters[index][4], monsters[index][5] - 20, -1);
				if (phase == 5) {
					boolean allDead = true;
					for (short slot = 0; slot < monsters.length; slot++) {
						if (monsters[slot][3] == -1 && monsters[slot][0] > 0) {
							allDead = false;
							break;
						}
					}
					if (allDead) {
						phase = 2;
						bossState[8] = 30;
						dialogTrigger = 2;
					}
				}
			}
			if (monsters[index][0] == 1) {
				showTargetBar(4, index, 150, monsters[index][7]);
			}
			break;
		case 8:
			// The 6-frame flash is not restarted while running. A kill ends phase 1, starts a
			// 30-frame countdown and throws 5 drops 10 px apart, each rolled 0..15 so only kinds
			// below 8 appear.
			if (bossState[15] == 0) {
				bossState[15] = 6;
			}
			bossState[7] -= damage;
			if (bossState[7] <= 0) {
				phase = 2;
				dialogTrigger = 2;
				bossState[8] = 30;
				spawnShards(bossState[5] + 20, bossState[6] - 15, 20, 20, 8);
				for (short slot = 0; slot < 5; slot++) {
					spawnPickup(-1, bossState[5] - 30 + slot * 10,
							bossState[6] - 30, randomBelow(16) - 1);
				}
			}
			// The bar's maximum repeats the formula from initBoss; bar kinds 5 and 6 are boss
			// types 0 and 1.
			if (phase == 1) {
				showTargetBar(5 + bossState[3], 0, 800 + currentLevel * 100,
						bossState[7]);
			}
			break;
		}
	}

	/**
	 * Soldiers idle, walk 5 px a frame, wind up, attack, react to hits and fall; states 2 and 3
	 * run the respawn.
	 */
	private void updateSoldiers() {
		for (short slot = 0; slot < soldiers.length; slot++) {
			switch (soldiers[slot][0]) {
			case 1:
				switch (soldiers[slot][1]) {
				case 0:
					boolean overlaps;
					// Sight zone: x..x + 90 facing 0, x − 50..x + 40 facing 2, and from 30 to 15
					// px above the feet.
					if (soldiers[slot][6] == 0) {
						overlaps = playerOverlaps(soldiers[slot][4],
								soldiers[slot][4] + 90, soldiers[slot][5] - 30,
								soldiers[slot][5] - 15);
					} else {
						overlaps = playerOverlaps(soldiers[slot][4] - 50,
								soldiers[slot][4] + 40, soldiers[slot][5] - 30,
								soldiers[slot][5] - 15);
					}
					if (overlaps) {
						soldiers[slot][1] = 1;
						soldiers[slot][2] = 0;
						soldiers[slot][8] = 0;
					} else if (soldiers[slot][8] > 0) {
						soldiers[slot][8] -= 1;
					} else {
						// When the idle timer ends it faces by screen half, tests a 5 px step
						// without moving, turns if blocked or if no ground lies ahead, and then
						// starts walking either way.
						soldiers[slot][8] = 0;
						if (soldiers[slot][4] >= 88) {
							soldiers[slot][6] = 2;
						} else {
							soldiers[slot][6] = 0;
						}
						if (resolveMove((short) soldiers[slot][6],
								soldiers[slot][4], 5, 40,
								soldiers[slot][5] - 30, soldiers[slot][5] - 3) == soldiers[slot][4]) {
							if (soldiers[slot][6] == 0) {
								soldiers[slot][6] = 2;
							} else {
								soldiers[slot][6] = 0;
							}
						} else {
							int groundY = findGroundY(
									soldiers[slot][6] == 0 ? soldiers[slot][4] + 30
											: soldiers[slot][4] + 5,
									soldiers[slot][5] - 5,
									soldiers[slot][5] + 15, 0);
							if (groundY == -1) {
								if (soldiers[slot][6] == 0) {
									soldiers[slot][6] = 2;
								} else {
									soldiers[slot][6] = 0;
								}
							} else if (soldiers[slot][5] != groundY) {
								soldiers[slot][5] = groundY;
							}
						}
						soldiers[slot][1] = 1;
						soldiers[slot][2] = 0;
					}
					break;
				case 1:
					// Attack range is 30 px at the front; the wind-up timer is 0, so the attack
					// starts on the next frame.
					if (soldiers[slot][6] == 0) {
						overlaps = playerOverlaps(soldiers[slot][4],
								soldiers[slot][4] + 30, soldiers[slot][5] - 30,
								soldiers[slot][5] - 15);
					} else {
						overlaps = playerOverlaps(soldiers[slot][4] + 5,
								soldiers[slot][4] + 35, soldiers[slot][5] - 30,
								soldiers[slot][5] - 15);
					}
					if (overlaps) {
						soldiers[slot][8] = 0;
						soldiers[slot][1] = 2;
					} else {
						if (soldiers[slot][2] < 3) {
							soldiers[slot][2] = soldiers[slot][2] + 1;
						} else {
							soldiers[slot][2] = 0;
						}
						// A blocked step, missing ground ahead or the screen edge sends it back to
						// idle for 20 frames; missing ground also undoes the 5 px step.
						int newX = resolveMove((short) soldiers[slot][6],
								soldiers[slot][4], 5, 40,
								soldiers[slot][5] - 30, soldiers[slot][5] - 3);
						if (newX == soldiers[slot][4]) {
							soldiers[slot][1] = 0;
							soldiers[slot][8] = 20;
						} else {
							soldiers[slot][4] = newX;
							int groundY = findGroundY(
									soldiers[slot][6] == 0 ? soldiers[slot][4] + 25
											: soldiers[slot][4] + 10,
									soldiers[slot][5] - 5,
									soldiers[slot][5] + 5, 0);
							if (groundY == -1) {
								soldiers[slot][1] = 0;
								soldiers[slot][8] = 20;
								if (soldiers[slot][6] == 0) {
									soldiers[slot][4] -= 5;
								} else {
									soldiers[slot][4] += 5;
								}
							} else {
								if (soldiers[slot][5] != groundY) {
									soldiers[slot][5] = groundY;
								}
								if (soldiers[slot][4] <= 0
										&& soldiers[slot][6] == 2
										|| soldiers[slot][4] + 40 >= levelWidth
										&& soldiers[slot][6] == 0) {
									soldiers[slot][1] = 0;
									soldiers[slot][8] = 20;
								}
							}
						}
					}
					break;
				case 2:
					if (soldiers[slot][8] > 0) {
						soldiers[slot][8] -= 1;
					} else {
						soldiers[slot][8] = 0;
						soldiers[slot][1] = 3;
						soldiers[slot][2] = 0;
					}
					break;
				case 3:
					// Frames go 1 and 2; kind 6 leaves on frame 2 from the front just below the
					// feet line; then it turns to a nearby player and walks.
					if (soldiers[slot][2] < 2) {
						soldiers[slot][2] = soldiers[slot][2] + 1;
						if (soldiers[slot][2] == 2) {
							fireProjectile(6, soldiers[slot][6],
									soldiers[slot][6] == 0 ? soldiers[slot][4] + 31
											: soldiers[slot][4] + 11,
									soldiers[slot][5] + 1, 1, currentLevel);
						}
					} else {
						if (playerOverlaps(soldiers[slot][4] - 40,
								soldiers[slot][4] + 80, soldiers[slot][5] - 30,
								soldiers[slot][5] - 15)) {
							if (Player.posX > soldiers[slot][4] + 10) {
								soldiers[slot][6] = 0;
							} else {
								soldiers[slot][6] = 2;
							}
						}
						soldiers[slot][2] = 0;
						soldiers[slot][1] = 1;
						soldiers[slot][8] = 0;
					}
					break;
				case 4:
					// Hurt frames alternate for 3 updates; then it either falls or settles, faces
					// the player and idles.
					if (soldiers[slot][2] == 0) {
						soldiers[slot][2] = 1;
					} else {
						soldiers[slot][2] = 0;
					}
					if (soldiers[slot][8] < 2) {
						soldiers[slot][8] = soldiers[slot][8] + 1;
					} else {
						int groundY = findGroundY(soldiers[slot][4] + 20,
								soldiers[slot][5] - 5, soldiers[slot][5] + 5, 0);
						if (groundY == -1) {
							soldiers[slot][8] = 0;
							soldiers[slot][1] = 5;
						} else {
							if (soldiers[slot][5] != groundY) {
								soldiers[slot][5] = groundY;
							}
							if (Player.posX > soldiers[slot][4] + 10) {
								soldiers[slot][6] = 0;
							} else {
								soldiers[slot][6] = 2;
							}
							soldiers[slot][8] = 0;
							soldiers[slot][1] = 0;
						}
						soldiers[slot][2] = 0;
					}
					break;
				case 5:
					// Falls 10 px a frame; once its feet are 30 px below levelHeight, map soldiers
					// wait 51..250 frames and summoned ones are freed.
					int groundY = findGroundY(soldiers[slot][4] + 20,
							soldiers[slot][5], soldiers[slot][5] + 10, 0);
					if (groundY == -1) {
						soldiers[slot][5] += 10;
						if (soldiers[slot][5] - 30 < levelHeight) {
							continue;
						}
						if (soldiers[slot][3] >= 0) {
							soldiers[slot][0] = 2;
						} else {
							soldiers[slot][0] = 0;
						}
						soldiers[slot][8] = 50 + randomBelow(200);
						continue;
					}
					if (soldiers[slot][5] != groundY) {
						soldiers[slot][5] = groundY;
					}
					soldiers[slot][2] = 0;
					soldiers[slot][1] = 0;
					soldiers[slot][8] = 0;
					break;
				}
				break;
			case 2:
				// The respawn wait ends at the map object with the 5-frame spawn effect; then
				// summoned soldiers resume in place and map ones respawn through spawnSoldier.
				if (soldiers[slot][8] > 0) {
					soldiers[slot][8] -= 1;
				} else {
					soldiers[slot][0] = 3;
					soldiers[slot][4] = mapObjects[soldiers[slot][3]][2];
					soldiers[slot][5] = mapObjects[soldiers[slot][3]][3];
					soldiers[slot][8] = 0;
				}
				break;
			case 3:
				soldiers[slot][8] = soldiers[slot][8] + 1;
				if (soldiers[slot][8] >= 5) {
					soldiers[slot][0] = 0;
					if (soldiers[slot][3] == -1) {
						soldiers[slot][0] = 1;
					} else {
						spawnSoldier(soldiers[slot][3],
								mapObjects[soldiers[slot][3]][2],
								mapObjects[soldiers[slot][3]][3], 0);
					}
				}
				break;
			}
		}
	}

	/**
	 * Replaces the whole record store with one 200-byte record: level, screen, one byte per killed
	 * flag, x and y as 16-bit little-endian, facing, state and each Player.stats entry as 16 bits.
	 * The layout needs 8 + flags + 2 × stats bytes, which must fit in 200; 30 flags and 20 stats
	 * use 78.
	 */
	public void saveGame() {
		try {
			RecordStore store = RecordStore.openRecordStore("GodPower", true);
			// 不跟随更新的枚举，边遍历边删除时不会越界
			RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
			while (enumeration.hasNextElement()) {
				store.deleteRecord(enumeration.nextRecordId());
			}
			byte[] bytes = new byte[200];
			bytes[0] = (byte) (currentLevel & 0xff);
			bytes[1] = (byte) (currentScreen & 0xff);
			int pos = 2;
			for (short slot = 0; slot < killedFlags.length; slot++) {
				bytes[pos] = (byte) (killedFlags[slot] & 0xff);
				pos++;
			}
			// x is stored as an unsigned 16-bit value, so a negative x is moved to 0 first.
			if (Player.posX < 0) {
				Player.posX = 0;
			}
			bytes[pos] = (byte) (Player.posX & 0xff);
			bytes[pos + 1] = (byte) (Player.posX >> 8 & 0xff);
			bytes[pos + 2] = (byte) (Player.posY & 0xff);
			bytes[pos + 3] = (byte) (Player.posY >> 8 & 0xff);
			pos += 4;
			bytes[pos] = (byte) (Player.facing & 0xff);
			bytes[pos + 1] = (byte) (Player.state & 0xff);
			pos += 2;
			// stats[17] carries GameCanvas.currentRow into the save, with 100 written when it is
			// −1.
			if (GameCanvas.currentRow == -1) {
				Player.stats[17] = 100;
			} else {
				Player.stats[17] = GameCanvas.currentRow;
			}
			for (short slot = 0; slot < Player.stats.length; slot++) {
				bytes[pos] = (byte) (Player.stats[slot] & 0xff);
				bytes[pos + 1] = (byte) (Player.stats[slot] >> 8 & 0xff);
				pos += 2;
			}
			// addRecord stores the bytes and returns the new id; setRecord then writes the same
			// bytes to that id.
			store.setRecord(store.addRecord(bytes, 0, bytes.length), bytes, 0, bytes.length);
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Restores from the first record: loadMap rebuilds the level, then the saved screen is loaded
	 * and killedFlags overwritten before activateMapObjects runs, so taken items and opened doors
	 * stay that way. Position and stats are read back as unsigned 16-bit values. Returns false
	 * when no record exists or anything throws.
	 */
	public boolean loadGame() {
		try {
			boolean loaded = false;
			RecordStore store = RecordStore.openRecordStore("GodPower", true);
			RecordEnumeration enumeration = store.enumerateRecords(null, null, true);
			if (enumeration.hasNextElement()) {
				byte[] record = store.getRecord(enumeration.nextRecordId());
				// loadMap resets the flags and spawns the start screen; the reload that follows
				// replaces that screen with the saved one.
				loadMap(record[0] & 0xff);
				currentScreen = (short) (record[1] & 0xff);
				loadMapObjects();
				int pos = 2;
				for (short slot = 0; slot < killedFlags.length; slot++) {
					killedFlags[slot] = (short) (record[pos] & 0xff);
					pos++;
				}
				Player.posX = record[pos] & 0xff;
				Player.posX += (record[pos + 1] & 0xff) << 8;
				Player.posY = record[pos + 2] & 0xff;
				Player.posY += (record[pos + 3] & 0xff) << 8;
				Player.facing = (short) (record[pos + 4] & 0xff);
				Player.state = (short) (record[pos + 5] & 0xff);
				pos += 6;
				for (short slot = 0; slot < Player.stats.length; slot++) {
					Player.stats[slot] = record[pos] & 0xff;
					Player.stats[slot] += (record[pos + 1] & 0xff) << 8;
					pos += 2;
				}
				activateMapObjects();
				loaded = true;
			}
			if (store != null) {
				store.closeRecordStore();
			}
			return loaded;
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Draws the 19 × 20 portrait region of headImage at x, y.
	 */
	void drawIcon(Graphics graphics, int x, int y) {
		GameCanvas.drawRegionAt(graphics, headImage, 59, 28, 19, 20, x, y);
	}

	/**
	 * Mirrored portraits at bottom right: 1 from the level's walk sheet, 2 and 3 from
	 * bossImages[0], which exists only after setupBoss on an even level.
	 */
	void drawEnemyIcon(Graphics graphics, int enemy) {
		switch (enemy) {
		case 1:
			graphics.drawRegion(soldierImages[1], 0, 0, 39, 33, Sprite.TRANS_MIRROR,
					GameCanvas.screenWidth - 41, GameCanvas.screenHeight - 37, 0);
			break;
		case 2:
			graphics.drawRegion(bossImages[0], 96, 2, 29, 32, Sprite.TRANS_MIRROR,
					GameCanvas.screenWidth - 38, GameCanvas.screenHeight - 44, 0);
			break;
		case 3:
			graphics.drawRegion(bossImages[0], 0, 0, 36, 42, Sprite.TRANS_MIRROR,
					GameCanvas.screenWidth - 40, GameCanvas.screenHeight - 48, 0);
		}
	}
}
