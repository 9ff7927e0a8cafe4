/*
 * Runs an isometric strategy map made of a 32 by 32 grid of packed tile ints, a pool of 100
 * workers, 85 building slots, three sides with resource stocks, and the menus that give the
 * player's orders. update advances the tick, the weather particles, enemy hiring and attacks,
 * every worker's act step and the per-tile growth timers, then asks the screen to repaint when a
 * dirty flag is set; paint draws according to mode. Modal screens (pickBuildType, openMenu,
 * selectUnits) run their own key-polling loops, set mode so paint draws them, and set mode back to
 * 0 on exit. newGame or readState must fill tiles, stats and castleIds before update or paint run,
 * and writeState writes fields in exactly the order readState reads them. Several methods share
 * the candidates and listRows scratch fields, so one must finish with them before another starts.
 */
package Gods;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameWorld {
   /**
    * Font used for row heights (height + 2) and text widths in the build list, the panel and the
    * selection list.
    */
   private Font font;
   protected Screen screen;
   /**
    * Seeded from the clock in the constructor; randomInt is the only reader of it here.
    */
   private Random random = new Random();
   /**
    * Counts update calls while the game runs. Worker logic runs when tick % 4 == 2, animation
    * frames use tick >> 2, and assignJobs grows the attack size with it and holds attacks back
    * until it passes 12000. It is saved and restored with the game.
    */
   private int tick = 0;
   // Sprite source rectangles: x, y, width, height and optional anchor x, anchor y
   private short[][] spriteRects = new short[][]{
	  {0, 0, 30, 24, 15, 21},
	  {114, 0, 38, 19},
	  {30, 0, 35, 14, 17, 10},
	  {30, 14, 35, 13, 17, 10},
	  {65, 0, 35, 14, 18, 10},
	  {65, 14, 35, 13, 18, 9},
	  {0, 24, 48, 36, 24, 24},
	  {48, 27, 33, 27, 17, 18},
	  {49, 53, 24, 38, 12, 31},
	  {21, 134, 9, 9},
	  {15, 134, 6, 9},
	  {154, 16, 26, 28, 6, 21},
	  {154, 16, 26, 28, 6, 21},
	  {154, 16, 26, 28, 6, 21},
	  {154, 16, 26, 28, 6, 21},
	  {154, 16, 26, 28, 6, 21},
	  {145, 44, 35, 33, 17, 25},
	  {129, 19, 25, 27, 12, 20},
	  {116, 45, 29, 26, 15, 19},
	  {0, 60, 48, 26, 24, 15},
	  {0, 86, 40, 28, 20, 22},
	  {115, 71, 31, 34, 16, 27},
	  {73, 50, 42, 34, 21, 27},
	  {40, 138, 19, 5},
	  {18, 7, 12, 16, 6, 14},
	  {0, 0, 18, 24, 9, 23},
	  {152, 0, 11, 10},
	  {163, 0, 17, 16},
	  {152, 0, 28, 16},
	  {60, 132, 11, 6},
	  {71, 130, 17, 13},
	  {60, 130, 28, 13},
	  {135, 0, 10, 8},
	  {138, 8, 14, 10},
	  {114, 5, 21, 14},
	  {49, 0, 11, 7},
	  {47, 0, 18, 14},
	  {30, 0, 17, 14},
	  {30, 14, 12, 8},
	  {30, 14, 18, 13},
	  {42, 14, 23, 13},
	  {82, 0, 13, 7},
	  {65, 0, 17, 14},
	  {82, 0, 18, 14},
	  {65, 14, 11, 8},
	  {84, 14, 16, 12},
	  {65, 14, 19, 13},
	  {192, 0, 48, 23},
	  {100, 0, 7, 7, 0, 0},
	  {100, 6, 7, 7, 0, 0},
	  {100, 12, 7, 7, 0, 0},
	  {100, 18, 7, 7, 0, 0},
	  {30, 135, 10, 8},
	  {0, 114, 11, 21, 6, 19},
	  {79, 104, 13, 20, 7, 18},
	  {92, 105, 17, 21, 9, 19},
	  {109, 106, 17, 20, 9, 18},
	  {11, 114, 16, 20, 8, 18},
	  {27, 114, 12, 21, 7, 19},
	  {40, 112, 12, 24, 8, 22},
	  {52, 111, 15, 21, 4, 19},
	  {165, 76, 15, 20, 8, 18},
	  {154, 98, 11, 21, 8, 19},
	  {167, 96, 12, 24, 8, 22},
	  {147, 76, 17, 21, 4, 19},
	  {99, 127, 23, 16, 12, 12},
	  {127, 106, 18, 18, 9, 16},
	  {127, 124, 18, 19, 9, 17},
	  {145, 120, 17, 20, 8, 18},
	  {162, 120, 17, 20, 9, 18},
	  {67, 111, 12, 18, 6, 10},
	  {88, 125, 11, 18, 6, 10},
	  {40, 91, 19, 20, 12, 18},
	  {59, 91, 17, 20, 10, 18},
	  {95, 84, 18, 21, 10, 19},
	  {76, 84, 19, 20, 8, 18},
	  {107, 18, 7, 7},
	  {145, 108, 9, 12, 4, 10},
	  {0, 136, 10, 7, 0, 0},
	  {0, 143, 11, 21, 5, 19},
	  {24, 143, 13, 20, 6, 18},
	  {37, 143, 17, 21, 8, 19},
	  {54, 143, 17, 20, 8, 18},
	  {83, 143, 16, 20, 8, 18},
	  {71, 143, 12, 21, 7, 19},
	  {11, 134, 12, 24, 4, 22},
	  {99, 143, 15, 21, 11, 19},
	  {37, 164, 15, 20, 7, 18},
	  {53, 164, 11, 21, 3, 19},
	  {168, 160, 12, 24, 4, 22},
	  {64, 164, 17, 21, 13, 19},
	  {98, 164, 18, 18, 9, 16},
	  {80, 165, 18, 19, 9, 17},
	  {134, 163, 17, 20, 9, 18},
	  {117, 163, 17, 20, 8, 18},
	  {113, 143, 12, 18, 6, 10},
	  {125, 143, 11, 18, 5, 10},
	  {153, 141, 19, 20, 7, 18},
	  {136, 143, 17, 20, 7, 18},
	  {19, 163, 18, 21, 8, 19},
	  {0, 164, 19, 20, 11, 18},
};
   /**
    * jobNames is indexed by Unit2.kind. Kind 11 is the kind that selectUnits offers and that
    * attack, rally and scout orders move.
    */
   static String[] jobNames = new String[]{"君主", "搬运工", "建筑工", "伐木工", "矿工", "技师", "农夫", "牧工", "渔夫", "园林工", "军师", "将军"};
   /**
    * Indexed by tile object type minus 1. describeTile also reaches the last entries with ground
    * type plus 19, so ground type 4 names entry 23.
    */
   static String[] buildingNames = new String[]{"树木", "石头", "铜", "金", "煤", "铁", "城堡", "兵营", "箭塔", "栅栏", "栅栏", "采石场", "铜矿", "金矿", "煤矿", "铁矿", "伐木场", "农场", "牧场", "渔场", "苗圃", "武器厂", "农具厂", "道路", "农田", "羊群", "鱼群"};
   /**
    * Many entries are cut into two-character labels with substring: texts[1] in pairs by resource
    * index, and texts[0] one character per side. Entries holding %0 to %3 are filled by
    * formatText.
    */
   static final String[] texts = new String[]{"蜀吴魏地形可开采资源数量建筑", "木材石料金子食物肉食鲜鱼武器工具煤炭生铁熟铜战士", "只有靠近道路的空地才能修建建筑", "建筑国家消耗生产工作材料效果休息", "---建设---", "开始施工", "将军升级了", "保存游戏成功", "招聘转职解雇情报经验能力状态转职招聘武将", "将%0(%1将军)转职为%2(消耗%3工具)?", "你确认要解雇%0将军(%1)?", "没有可以招聘的将军", "花%0金招聘%1将军？", "我们的军队占领了一个%0国的%1", "我们俘虏了%0国的%1将军", "不能修建更多的建筑!", "你确定要拆除建筑:%0?", "指派将军侦察", "部队集结", "部队进攻", "没有选择部队", "张飞:大哥，我们终于在新野落脚了，当务之急是赶快建设好这里...", "关羽:大哥，曹操不会就此罢休的，我看得抓紧招兵。", "工地启动了，但只有建筑工到达后建设才会开始。", "建筑工已经到位，要完成建设还需要搬运工运来足够的资源", "%0建设完毕，需要一个%1来工作", "%0已经到位，该建筑消耗:%1,生产:%2", "%0是由%1生产的，要获得%0需要建设%1", "未探索区域，你可以通过建筑或侦察来扩充势力", "%0将军被%1国俘虏了", "国被消灭了", "经过努力，你统一了天下", "新野被占领，任务失败了!", "取消%0的建设?", "我们俘虏了工作中的%0将军", "张飞:先建一个采石场和伐木厂吧!"};
   /**
    * tipBits records which of tips 0-17 showTip has shown, and tipBitsHigh the later ones; both
    * are saved with the game and reset by newGame.
    */
   int tipBits = 0;
   int tipBitsHigh = 0;
   /**
    * Number of filled entries at the front of visibleWorkers; reset to 0 at the start of each map
    * redraw.
    */
   private byte trackedCount;
   /**
    * Building slot index of each side's castle, indexed by side 0 to 2. For sides 1 and 2 a value
    * of 0 means the side is gone; checkDefeat sets that and assignJobs checks it.
    */
   private byte[] castleIds = new byte[]{0, 0, 0};
   /**
    * Per-side counters; update lowers each positive entry by one on every worker step and stops at
    * 0.
    */
   protected byte[] cooldowns = new byte[]{0, 0, 0};
   /**
    * Fixed pool; the constructor builds each Unit2 with its array index, and orders and lists
    * refer to workers by that index held in a byte.
    */
   protected Unit2[] workers;
   /**
    * Scratch for paint: the on-screen workers kept in comparePosition order so drawWorkers can
    * paint them interleaved with the tiles.
    */
   protected Unit2[] visibleWorkers;
   /**
    * stats[side][resource] for three sides and twelve resources. The bottom bar shows columns 0-2
    * of side 0, hiring spends column 2 and job changes spend column 7.
    */
   protected short[][] stats;
   /**
    * Building slots; tile bits 23-29 hold an index into this array, and a slot whose col is
    * negative is taken as free by doMenuAction.
    */
   protected Unit[] buildings;
   static int[][] diagOffsets = new int[][]{{-1, -1}, {-1, 1}, {1, 1}, {1, -1}};
   /**
    * The four orthogonal neighbours as {dx, dy}; direction r is bit r in neighborMask and a choice
    * index in findNearbyBuildSpot.
    */
   static byte[][] dirOffsets = new byte[][]{{0, -1}, {-1, 0}, {0, 1}, {1, 0}};
   /**
    * Indices of workers offered for hire, each put in state 14 by update. It holds at most 8, and
    * adding a ninth sends the oldest back to state 0. It is null when empty, because removeAt
    * returns null for the last element.
    */
   private byte[] selectedIds;
   /**
    * Which screen paint draws: 0 map, 1 build picker, 2 tabbed panel, 3 multi-select unit list.
    * isInMenu reports any nonzero value.
    */
   private byte mode = 0;
   /**
    * Selected row of the current list; pickBuildType sets it to -1 when cancelled.
    */
   private byte cursor;
   /**
    * Shared by several screens: pickBuildType stores the tile's ground type here as a typeGroups
    * index, and openMenu stores the side being viewed. assignJobs reads whatever value was stored
    * last.
    */
   private byte faction;
   /**
    * First candidate row shown on panel tab 3, recomputed from cursor by buildListRows.
    */
   private byte scroll;
   /**
    * Current panel tab, an index into tabNames and into the first four headers.
    */
   private byte menuMode;
   /**
    * Scratch byte list with more than one meaning: action ids from setTileMenuCurrent, or worker
    * indices from rebuildCandidates, selectUnits, assignJobs and pickIdleWorker. Each filler
    * starts from null, so a later call replaces earlier contents.
    */
   private byte[] candidates;
   /**
    * Column widths from computeColumnWidths, matched to the current listRows and headers.
    */
   private int[] listState;
   private String[] tabNames = new String[]{"资源", "人事", "建筑", "将军"};
   /**
    * Column-major table: listRows[column][row].
    */
   private String[][] listRows;
   private String title;
   /**
    * Column titles. Entries 0-3 belong to panel tabs 0-3, entry 4 to the job-change list, 5 to the
    * hire list and 6 to the unit selection list.
    */
   private String[][] headers = new String[][]{{"资源", "总计"}, {"职业", "人数", "需要"}, {"建筑", "数量", "生产"}, {"姓名", "职业", "等级"}, {"职业", "已有"}, {"将军", "费用", "能力", "职业", "等级"}, {"将军", "士兵", "能力"}};
   /**
    * Set by checkDefeat; update then drops both images and returns true on each call.
    */
   private boolean gameOver = false;
   /**
    * Set by update, centerOn and requestRedraw; paint clears it after redrawing the map and
    * workers.
    */
   private boolean redraw = true;
   private boolean redrawHud = true;
   /**
    * Bottom and top edges of the map viewport; the 32 pixels above viewTop and the 46 below
    * viewBottom are left to the bars, and map drawing is clipped to the space between.
    */
   protected short viewBottom;
   protected short viewTop;
   /**
    * mapImage holds ground tiles as 48-pixel-wide cells, cell n at x = 48 * n; objectImage is the
    * sprite sheet that spriteRects addresses.
    */
   private Image mapImage;
   private Image objectImage;
   // Tile bits: 0-7 ground, 8-15 object type, 16-22 amount/stage, 23-29 building index, 30 built, 31 explored
   protected int[][] tiles;
   /**
    * Cursor tile as column and row; a byte is enough for the 32 by 32 map.
    */
   private byte cursorX;
   private byte cursorY;
   /**
    * Scroll offsets added to unscrolled tile positions; centerOn recomputes them.
    */
   private short offsetX;
   private short offsetY;
   /**
    * Shared result buffer: tileToScreen writes here when passed null, and each call overwrites the
    * previous position.
    */
   private short[] screenPos = new short[]{0, 0};
   /**
    * Names of action ids 0-9; doMenuAction switches on the same ids and handleKey shows the names
    * of the candidate ids.
    */
   private String[] menuNames = new String[]{"情报", "修建建筑", "进攻", "部队集结", "工作", "停止工作", "取消修建", "拆除建筑", "武将情报", "侦察"};
   /**
    * 0 means no effect; with 1 paint draws slanted streaks that fall 5 pixels per tick, and with 2
    * small crosses that fall 3 pixels and jitter sideways.
    */
   private byte effectMode;
   private byte effectCursor;
   /**
    * Ten rows of six particles, each packed as (y + 128) << 16 | (x + 128); a row whose first
    * entry is 0 is unused.
    */
   private int[][] effects;
   /**
    * Ticks since the effect mode last changed.
    */
   private int effectTimer = 0;

   /**
    * Sets the viewport to leave 32 pixels at the top and 46 at the bottom, and fills both pools.
    * Unit2.world and Unit.game are assigned before the first Unit2 and Unit objects are made.
    */
   public GameWorld(Font font, Screen screen) throws Exception {
      this.font = font;
      this.screen = screen;
      this.effects = new int[10][6];
      this.viewBottom = (short)(Screen.screenHeight - 46);
      this.viewTop = 32;
      this.random.setSeed(System.currentTimeMillis());
      this.workers = new Unit2[100];
      this.visibleWorkers = new Unit2[100];
      // A building slot index is stored in the 7-bit field at tile bits 23-29, so the slot count
      // must stay below 128.
      this.buildings = new Unit[85];
      Unit2.world = this;
      Unit.game = this;

      byte i;
      for(i = 0; i < this.workers.length; ++i) {
         this.workers[i] = new Unit2(i);
      }

      for(i = 0; i < this.buildings.length; ++i) {
         this.buildings[i] = new Unit(i);
      }

   }

   /**
    * Draws the ground of each explored tile as a 48 by 23 diamond. Each row j moves the start 24
    * right and 12 down, and each column step from right to left moves 24 left and 12 down, so on
    * the 32 by 32 map the tile at column i, row j has its top-left at (24 * (i + j) + offsetX, 12
    * * (31 - i + j) + offsetY). Tile (0, 0) sits at (offsetX, 372 + offsetY).
    */
   private void drawMap(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight - 14);
      int w = this.tiles[0].length;
      int h = this.tiles.length;
      int py = this.offsetY;
      int px = 24 * (h - 1) + this.offsetX;

      for(int j = 0; j < h; ++j) {
         int yy = py;
         int xx = px;

         for(int i = w - 1; i >= 0; --i) {
            // Only explored tiles (bit 31) that overlap the viewport are drawn, and the clip is
            // cut at viewTop and viewBottom so ground never covers the bars.
            if ((this.tiles[j][i] >> 31 & 1) != 0 && xx < Screen.screenWidth && yy < this.viewBottom && xx + 48 > 0 && yy + 23 > this.viewTop) {
               int tt = this.tiles[j][i] & 255;
               int ww = xx + 48 < Screen.screenWidth ? 48 : Screen.screenWidth - xx;
               int hh = yy + 23 < this.viewBottom ? 23 : this.viewBottom - yy;
               if (yy > this.viewTop) {
                  g.setClip(xx, yy, ww, hh);
               } else {
                  g.setClip(xx, this.viewTop, ww, hh - (this.viewTop - yy));
               }

               // Ground type 5 is taken from objectImage at sheet position (81, 27); any other
               // type is cell tt of mapImage, shifted left so only that cell shows through the
               // clip.
               if (tt == 5) {
                  g.drawImage(this.objectImage, xx - 81, yy - 27, Graphics.TOP | Graphics.LEFT);
               } else {
                  g.drawImage(this.mapImage, xx - tt * 48, yy, Graphics.TOP | Graphics.LEFT);
               }
            }

            xx -= 24;
            yy += 12;
         }

         px += 24;
         py += 12;
      }

      // Later drawing in paint expects the full-screen clip back.
      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
   }

   /**
    * Draws the screen chosen by mode. In mode 0 the map, workers, cursor and weather are redrawn
    * only when redraw is set, and the bottom resource bar only when redrawHud is set, so an
    * unchanged frame draws nothing.
    */
   void paint(Graphics g) {
      switch(this.mode) {
      case 0:
         if (this.redraw) {
            this.drawMap(g);
            // The depth list is rebuilt from scratch on every redraw, because workers move and the
            // scroll may have changed.
            this.trackedCount = 0;

            for(int i = 0; i < this.workers.length; ++i) {
               this.insertSorted(this.workers[i]);
            }

            this.drawWorkers(g);
            this.tileToScreen(this.cursorX, this.cursorY, this.screenPos, true);
            // The cursor animates one frame per four ticks; tick 37 with four cursor images gives
            // frame 9 % 4 = 1.
            int idx = (this.tick >> 2) % this.screen.cursorImages.length;
            g.drawImage(this.screen.cursorImages[idx], this.screenPos[0], this.screenPos[1], Graphics.RIGHT | Graphics.VCENTER);
            g.setClip(0, this.viewTop, Screen.screenWidth, this.viewBottom - this.viewTop);
            if (this.effectMode > 0) {
               g.setColor(16777215);

               for(int k = 0; k < this.effects.length; ++k) {
                  if (this.effects[k][0] != 0) {
                     for(int j = 0; j < this.effects[k].length; ++j) {
                        // Undoes the +128 packing; a stored 0x00A00090 gives x = 144 - 128 = 16
                        // and y = 160 - 128 = 32.
                        int x = (this.effects[k][j] & '\uffff') - 128;
                        int y = (this.effects[k][j] >> 16 & '\uffff') - 128;
                        if (this.effectMode == 2) {
                           g.drawLine(x - 1, y, x + 1, y);
                           g.drawLine(x, y - 1, x, y + 1);
                        } else {
                           g.drawLine(x + 1, y - 3, x - 1, y + 3);
                        }
                     }
                  }
               }
            }

            g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
            this.redraw = false;
         }

         if (this.redrawHud) {
            int y = Screen.screenHeight - 14;
            // The bar shows side 0's stock of resources 0, 1 and 2 with four digits each, laid out
            // left to right by the x that drawSpriteLabel returns.
            this.screen.drawFrame(0, y, Screen.screenWidth, 14, g, false, 10913329, 7951360, 14530645);
            int x = 10;
            y += 2;
            x = this.drawSpriteLabel(g, x, y, 52, this.stats[0][0], 4);
            x = this.drawSpriteLabel(g, x, y, 32, this.stats[0][1], 4);
            x = this.drawSpriteLabel(g, x, y, 38, this.stats[0][2], 4);
            this.redrawHud = false;
         }
         break;
      // Build picker: the types available for the ground type held in faction are listed on the
      // left, and the selected type's nonzero costs on the right.
      case 1: {
         int th = this.font.getHeight() + 2;
         this.screen.drawBox(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
         int w = this.font.stringWidth(buildingNames[22]) + 6;
         int ml = 8;
         int mtm = 7;
         int mtx = Screen.screenWidth >> 1;
         g.setColor(0);
         g.drawString(texts[4], mtx + 1, mtm + 1, Graphics.TOP | Graphics.HCENTER);
         g.setColor(14483454);
         g.drawString(texts[4], mtx, mtm, Graphics.TOP | Graphics.HCENTER);
         int mt = mtm + (th + 2);
         // Number of rows that fit between the title and the button labels at the bottom.
         int mh = (Screen.screenHeight - mt - th - 6 - 8 - 2) / th;
         this.screen.drawFrame(ml, mt, w, mh * th + 2, g, true, 5848097, 1903104, 8482387);
         // Scrolls so the row after the cursor stays visible; with 8 rows and cursor 9 the list
         // starts at row 3 and ends at row 10.
         int line = this.cursor - mh + 2;
         if (line < 0) {
            line = 0;
         }

         int tby = mt;
         ml += 1;
         mt += 1;

         // Build lists hold tile types. buildingNames is indexed by type - 1 and unitStats by
         // type - 7, so every entry must be 7 or more.
         for(int x = line; x < line + mh && x < Unit.typeGroups[this.faction].length; ++x) {
            int sw = x == this.cursor ? 1 : 0;
            byte building = Unit.typeGroups[this.faction][x];
            if (sw != 0) {
               g.setColor(1536880);
               g.fillRect(ml, mt, w - 2, th);
            }

            Screen.drawShadowText(buildingNames[building - 1], ml + 2, mt, g, sw != 0 ? 16777120 : 16777215, 1);
            mt += th;
         }

         int x = ml + (w + 2);
         Screen.drawShadowText(texts[3].substring(10, 12) + ':', x, tby, g, 16777215, 1);
         tby += th;
         byte building = Unit.typeGroups[this.faction][this.cursor];

         // Columns 0-2 of unitStats are the amounts of the first three texts[1] resources. Zero
         // amounts are not listed.
         for(int k = 0; k < 3; ++k) {
            if (Unit.unitStats[building - 7][k] != 0) {
               Screen.drawShadowText("--" + texts[1].substring(k * 2, k * 2 + 2) + ":" + Unit.unitStats[building - 7][k], x, tby, g, 16777120, 1);
               tby += th;
            }
         }

         int count = Screen.screenHeight - 6 - 2;
         int idx = Screen.screenWidth / 4;
         this.screen.drawLabel(mtx - idx, count, g, this.screen.dialogButtons[2]);
         this.screen.drawLabel(mtx + idx, count, g, this.screen.dialogButtons[1]);
         break;
      }
      case 2:
         this.drawPanel(g);
         break;
      // Multi-select unit list: drawList draws the rows, then a check sprite (78) is drawn beside
      // each candidate whose high bit marks it selected, starting at the first row drawList shows.
      case 3: {
         int th = this.font.getHeight() + 2;
         this.screen.drawBox(g, 0, 0, Screen.screenWidth, Screen.screenHeight);
         this.screen.listTitle = this.title;
         int margin = 6;
         int first = this.screen.drawList(g, this.headers[6], this.listRows, this.listState, null, this.cursor, 0, margin, margin, Screen.screenWidth - margin * 2, Screen.screenHeight - margin * 2 - th - 6);
         // Starts below the title and header rows and centres the 7-pixel-high check sprite in its
         // row.
         int y = margin + th * 2 + 2 + (th - 7) / 2;

         for(int i = first; i < this.candidates.length; ++i) {
            if ((this.candidates[i] & 128) != 0) {
               this.drawSprite(g, margin + 1, y, 78, false, 0);
            }

            y += th;
            if (y > Screen.screenHeight - margin * 2 - th) {
               break;
            }
         }

         int count = Screen.screenHeight - 2 - 6;
         int idx = Screen.screenWidth / 5;
         this.screen.drawLabel(idx, count, g, this.screen.dialogButtons[2]);
         this.screen.drawLabel(Screen.screenWidth - idx, count, g, this.screen.dialogButtons[0]);
         this.screen.listTitle = null;
         break;
      }
      default:
         break;
      }

   }

   /**
    * Draws a sprite and a framed number after it and returns the x where the next label should
    * start. The sprite's anchor is placed at x plus the anchor, so its left edge lands at x. For
    * sprite 52 (10 pixels wide, no anchor) and 4 digits starting at x = 10, the number frame
    * starts at 21 and the call returns 46.
    */
   private int drawSpriteLabel(Graphics g, int x, int y, int idx, int value, int digits) {
      int px = this.spriteRects[idx][2] >> 1;
      if (this.spriteRects[idx].length > 4) {
         px = this.spriteRects[idx][4];
      }

      x += this.drawSprite(g, x + px, y + 5, idx, false, 0) + 1;
      String str = this.screen.formatNumber(value, digits, false);
      this.screen.drawFrame(x, y, digits * 5 + 4, 10, g, true, 10913329, 7951360, 14530645);
      this.screen.drawNumber(g, x + 2, y + 1, str);
      return x + (digits * 5 + 5);
   }

   /**
    * This method has two modes. With from < 0, only the tile (x, y) is examined: it must be a built
    * type 7-23. Castles always pass, fences never do, and other buildings pass only when castleOnly
    * is false; here team <= 0 accepts any team. With from >= 0, buildings are scanned round-robin
    * from index from with wrap-around. A match must stand on an explored tile and have the given
    * team (team < 0 accepts any), and with castleOnly it must stand on a castle tile. Returns null
    * when nothing matches.
    */
   private Unit findBuilding(int x, int y, int team, int from, boolean castleOnly) {
      // Single-tile mode: the tile's object type decides whether it can match at all.
      if (from < 0) {
         int i = this.tiles[y][x] >> 8 & 255;
         if (i >= 7 && i <= 23) {
            switch(i) {
            case 7:
               break;
            case 10:
            case 11:
               return null;
            default:
               if (castleOnly) {
                  return null;
               }
               break;
            }

            if ((this.tiles[y][x] >> 30 & 1) != 0) {
               // Bits 23-29 give the building slot standing on a built tile; an emptied slot is no
               // match even if the tile still names it.
               int k = this.tiles[y][x] >> 23 & 127;
               if (this.buildings[k].isEmpty()) {
                  return null;
               }

               if (team <= 0 || this.buildings[k].getTeam() == team) {
                  return this.buildings[k];
               }
            }
         }

         return null;
      }

      int start = from >= 0 ? from : 0;

      for(int j = 0; j < this.buildings.length; ++j) {
         // Wraps past the end, so from = 83 with 85 slots checks 83, 84, 0, 1 and so on; the first
         // match wins.
         int ii = (start + j) % this.buildings.length;
         if (!this.buildings[ii].isEmpty() && (this.tiles[this.buildings[ii].row][this.buildings[ii].col] >> 31 & 1) != 0 && (team < 0 || this.buildings[ii].getTeam() == team) && (from >= 0 || x == this.buildings[ii].col && y == this.buildings[ii].row) && (!castleOnly || (this.tiles[this.buildings[ii].row][this.buildings[ii].col] >> 8 & 255) == 7)) {
            return this.buildings[ii];
         }
      }

      return null;
   }

   /**
    * Returns the lowest-index worker standing on (x, y), passing over states 0, 1, 9, 10 and 14.
    * When ww is given, workers on ww's side are passed over too.
    */
   private Unit2 findWorkerAt(int x, int y, Unit2 ww) {
      for(int i = 0; i < this.workers.length; ++i) {
         switch(this.workers[i].state) {
         case 0:
         case 1:
         case 9:
         case 10:
         case 14:
            break;
         default:
            if ((ww == null || this.workers[i].side != ww.side) && this.workers[i].cellX == x && this.workers[i].cellY == y) {
               return this.workers[i];
            }
         }
      }

      return null;
   }

   /**
    * Handles one key on the map screen; the modal menus opened from here block until closed.
    */
   void handleKey(int k) {
      switch(k) {
      case Screen.M_SOFTKEY_RIGHT:
      case Screen.M_FIRE:
         this.screen.resetKeys();
         // Fills candidates with the action ids for the cursor tile; an unexplored tile leaves it
         // null and shows a message instead.
         this.setTileMenuCurrent(this.cursorX, this.cursorY);
         if (this.candidates != null) {
            byte by;
            // A single action runs at once; otherwise the player picks from a menu, and a negative
            // choice means cancel.
            if (this.candidates.length == 1) {
               by = 0;
            } else {
               String[] tt = new String[this.candidates.length];

               for(int value = 0; value < tt.length; ++value) {
                  tt[value] = this.menuNames[this.candidates[value]];
               }

               by = this.screen.showMenu(tt, false, null);
            }

            if (by < 0) {
               break;
            }

            this.doMenuAction(this.candidates[by]);
         }
         break;
      case Screen.M_RIGHT:
      case Screen.M_LEFT:
      case Screen.M_DOWN:
      case Screen.M_UP:
         // Rows move by moveCursor. The column is mirrored before and after stepIndex (x becomes
         // 31 - x on the 32-wide map), so the step applies in the reverse column direction. The
         // view then centres on the new cursor.
         this.cursorY = (byte)Screen.moveCursor(this.cursorY, this.tiles.length, k);
         this.cursorX = (byte)(this.tiles[0].length - 1 - Screen.stepIndex(this.tiles[0].length - 1 - this.cursorX, this.tiles[0].length, k));
         this.centerOn(this.cursorX, this.cursorY);
         break;
      case Canvas.KEY_NUM1:
      case Canvas.KEY_NUM2: {
         int by;
         boolean hg;
         if (k == Canvas.KEY_NUM1) {
            by = -1;
            hg = true;
         } else {
            by = 0;
            hg = false;
         }

         // The first search, at the cursor tile, decides where cycling resumes: after the building
         // found there (owner + 1), or from index 0. Repeated presses therefore step through the
         // buildings. Key 49 cycles castles of any team; key 50 cycles team-0 buildings.
         Unit building = this.findBuilding(this.cursorX, this.cursorY, by, -1, hg);
         if (building == null) {
            building = this.findBuilding(this.cursorX, this.cursorY, by, 0, hg);
         } else {
            building = this.findBuilding(this.cursorX, this.cursorY, by, building.owner + 1, hg);
         }

         if (building != null) {
            this.cursorX = building.col;
            this.cursorY = building.row;
            this.centerOn(this.cursorX, this.cursorY);
         }

         this.screen.resetKeys();
         break;
      }
      case Canvas.KEY_NUM3: {
         // Jumps to the first active kind-11 worker of side 0, starting from index 1; states 0, 1,
         // 10 and 14 are passed over. Repeated presses find the same worker.
         for(int i = 1; i < this.workers.length; ++i) {
            if (this.workers[i].side == 0 && this.workers[i].kind == 11) {
               switch(this.workers[i].state) {
               case 0:
               case 1:
               case 10:
               case 14:
                  break;
               default:
                  this.centerOn(this.workers[i].cellX, this.workers[i].cellY);
                  return;
               }
            }
         }
         break;
      }
      // Number keys are shortcuts: 4 opens the panel on tab 1, 5 on tab 3, 6 rallies, 7 saves
      // after the dialog returns 1, 8 builds and 9 scouts.
      case Canvas.KEY_NUM4:
         this.openMenu(0, (byte)1);
         break;
      case Canvas.KEY_NUM5:
         this.openMenu(0, (byte)3);
         break;
      case Canvas.KEY_NUM6:
         this.doMenuAction(3);
         break;
      case Canvas.KEY_NUM7:
         if (this.screen.showDialog(this.screen.mainMenu[2] + "?", 3, 0, null, true) != 1) {
            break;
         }

         this.screen.saveGame();
         break;
      case Canvas.KEY_NUM8:
         this.doMenuAction(1);
         break;
      case Canvas.KEY_NUM9:
         this.doMenuAction(9);
         break;
      default:
         break;
      }

   }

   /**
    * Second diamond walk in the same order as drawMap, with each origin 24 right and 12 down, at
    * the tile's centre. For each explored tile it draws the object or building, then every sorted
    * worker that comes up to this tile, so nearer things cover farther ones.
    */
   private void drawWorkers(Graphics g) {
      int w = this.tiles[0].length;
      int h = this.tiles.length;
      int x = 0;
      int py = this.offsetY + 12;
      int px = 24 * h + this.offsetX;

      for(int j = 0; j < h; ++j) {
         int yy = py;
         int xx = px;

         for(int i = w - 1; i >= 0; --i) {
            if (this.tiles[j][i] >> 31 != 0 && xx < Screen.screenWidth && yy < this.viewBottom && xx + 48 > 0 && yy + 23 > this.viewTop) {
               int tt = this.tiles[j][i] >> 8 & 255;
               int q;
               switch(tt) {
               case 0:
                  tt = -1;
                  break;
               case 1:
                  // Type 1 shows the sprite for its stage in bits 16-17: stages 0-2 use sprites
                  // 23-25 and stage 3 uses sprite 0.
                  q = this.tiles[j][i] >> 16 & 3;
                  if (q <= 2) {
                     tt = 23 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 2:
                  // Resource types show a smaller sprite while the amount in bits 16-29 is low.
                  // Type 2 with 350 left gives 350 / 200 = 1, sprite 33; with 400 or more it shows
                  // the full sprite tt - 1 = 1.
                  q = (this.tiles[j][i] >> 16 & 16383) / 200;
                  if (q < 2) {
                     tt = 32 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 3:
                  q = (this.tiles[j][i] >> 16 & 16383) / 60;
                  if (q < 2) {
                     tt = 35 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 4:
                  q = (this.tiles[j][i] >> 16 & 16383) / 40;
                  if (q < 2) {
                     tt = 38 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 5:
                  q = (this.tiles[j][i] >> 16 & 16383) / 120;
                  if (q < 2) {
                     tt = 41 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 6:
                  q = (this.tiles[j][i] >> 16 & 16383) / 100;
                  if (q < 2) {
                     tt = 44 + q;
                  } else {
                     --tt;
                  }
                  break;
               case 25:
                  tt = -1;
                  break;
               case 26:
               case 27:
                  q = this.tiles[j][i] >> 16 & 3;
                  if (q > 2) {
                     q = 2;
                  }

                  // Types 26 and 27 each have three sprites by stage, capped at 2; type 27 at
                  // stage 3 gives (27 - 26) * 3 + 26 + 2 = 31.
                  tt = (tt - 26) * 3 + 26 + q;
                  break;
               default:
                  // An unbuilt building shows spriteRects[type - 1]. A built one is drawn by the
                  // building named in bits 23-29.
                  if ((this.tiles[j][i] >> 30 & 1) == 0) {
                     --tt;
                     break;
                  }

                  this.buildings[this.tiles[j][i] >> 23 & 127].draw(xx, yy, g, this.tiles[j][i], this.tick >> 2);
                  tt = -1;
                  break;
               }

               if (tt >= 0) {
                  this.drawSprite(g, xx, yy, tt, true, 0);
               }

               // Draw the depth-sorted workers that stand on or before this tile
               while(x < this.trackedCount && this.visibleWorkers[x].cellY <= j && this.visibleWorkers[x].cellX >= i) {
                  if ((this.tiles[this.visibleWorkers[x].cellY][this.visibleWorkers[x].cellX] >> 31 & 1) != 0) {
                     this.visibleWorkers[x].paint(g, this.offsetX, this.offsetY);
                  }

                  ++x;
               }
            }

            xx -= 24;
            yy += 12;
         }

         px += 24;
         py += 12;
      }

      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
   }

   /**
    * Enemy turn for sides 1 and 2, run on worker steps. m is the number of ready fighters an
    * attack needs: 1, plus 1 for each right shift by 2 until tick is 5000 or less. For tick 30000,
    * 30000 becomes 7500 and then 1875, so m = 3.
    */
   private void assignJobs() {
      int m = 1;

      for(int t = this.tick; t > 5000; ++m) {
         t >>= 2;
      }

      for(byte side = 1; side <= 2; ++side) {
         // Only sides whose castle entry is nonzero take a turn.
         if (this.castleIds[side] > 0) {
            byte i;
            byte kind;
            if (this.selectedIds != null) {
               // Hires at most one worker from the pool per turn: the first with a nonzero side
               // whose cost is at most a third of the side's column 2 stock. Only half the cost is
               // paid, and the worker is placed at the side's castle in state 1.
               for(kind = 0; kind < this.selectedIds.length; ++kind) {
                  Unit2 worker = this.workers[this.selectedIds[kind]];
                  if (worker.side != 0) {
                     short cost = worker.getCooldown();
                     if (cost <= this.stats[side][2] / 3) {
                        this.stats[side][2] -= cost / 2;
                        this.selectedIds = removeAt(this.selectedIds, kind);
                        worker.state = 1;
                        worker.side = side;
                        this.updateWorkerPos(worker);
                        break;
                     }
                  }
               }
            }

            // candidates collects this side's kind-11 workers in state 1 whose load has reached
            // capacity.
            this.candidates = null;

            for(i = 0; i < this.workers.length; ++i) {
               if (this.workers[i].side == side && this.workers[i].state == 1) {
                  if (this.workers[i].kind != 11) {
                     // Whether a worker turns into kind 11 depends on the faction field. Values 0
                     // and 1 never convert. Value 2 converts once the side has more than one
                     // active worker of that job. Any other value converts once the active workers
                     // exceed the buildings whose checkAction asks for that job. Conversion resets
                     // the load.
                     switch(this.faction) {
                     case 0:
                     case 1:
                        break;
                     case 2:
                        if (this.countUnits(side, this.workers[i].kind, 0) > 1) {
                           this.workers[i].load = 0;
                           this.workers[i].kind = 11;
                        }
                        break;
                     default:
                        if (this.countUnits(side, this.workers[i].kind, 0) > this.countUnits(side, this.workers[i].kind, 1)) {
                           this.workers[i].load = 0;
                           this.workers[i].kind = 11;
                        }
                        break;
                     }
                  } else if (this.workers[i].load >= this.workers[i].getCapacity() && this.workers[i].state != 10) {
                     this.candidates = appendByte(this.candidates, i);
                  }
               }
            }

            // After tick 12000, once at least m are ready, the first m are sent with order 19
            // against one team-0 building that has no slots. Side 1 picks the one with the largest
            // col, side 2 the one with the smallest row, with ties going to the lowest slot.
            if (this.tick > 12000 && this.candidates != null && this.candidates.length >= m) {
               Unit target = null;

               for(i = 0; i < this.buildings.length; ++i) {
                  if (!this.buildings[i].isEmpty() && this.buildings[i].getTeam() == 0 && this.buildings[i].slots == null) {
                     if (target == null) {
                        target = this.buildings[i];
                     } else if (side == 1) {
                        if (target.col < this.buildings[i].col) {
                           target = this.buildings[i];
                        }
                     } else if (target.row > this.buildings[i].row) {
                        target = this.buildings[i];
                     }
                  }
               }

               if (target != null) {
                  for(kind = 0; kind < m; ++kind) {
                     this.workers[this.candidates[kind]].releaseTarget(false);
                     this.workers[this.candidates[kind]].setOrder(target.col, target.row, 19, target.owner, 0);
                  }
               }
            }

            // Cleared so no menu later reads these worker indices as its own list.
            this.candidates = null;
         }
      }

   }

   /**
    * Drives the weather effect one tick. A quiet spell lasts 400 ticks and an effect 300; at each
    * change a random mode 0-2 is chosen. Rows of six particles start just above viewTop, spaced
    * screenWidth / 5 apart with random jitter, fall each tick and are cleared once the row passes
    * viewBottom.
    */
   private void updateEffects() {
      ++this.effectTimer;
      // With screenWidth 176, xx = 35, so particle j starts at screen x 35 * j + 4 plus 0 to 16.
      int xx = Screen.screenWidth / (this.effects[0].length - 1);
      int yy = this.effectMode == 0 ? 400 : 300;
      if (this.effectTimer > yy) {
         this.effectTimer = 0;
         this.effectMode = (byte)this.randomInt(3);
         if (this.effectMode > 0) {
            this.effectCursor = 1;

            for(int x = 0; x < this.effects.length; ++x) {
               for(int j = 0; j < this.effects[x].length; ++j) {
                  if (x > 0) {
                     this.effects[x][j] = 0;
                  } else {
                     int y = j * xx + 132 + this.randomInt(xx / 2);
                     // The +128 on both coordinates keeps each packed half positive even when a
                     // particle starts a little above the screen.
                     int yyy = this.viewTop - this.randomInt(12) + 128;
                     this.effects[x][j] = yyy << 16 | y;
                  }
               }
            }

            this.redraw = true;
         }
      } else if (this.effectMode > 0) {
         for(int x = 0; x < this.effects.length; ++x) {
            if (this.effects[x][0] != 0) {
               // A row is done once its first particle is 8 pixels below viewBottom on screen,
               // which makes its stored y exceed viewBottom + 136.
               int gone = (this.effects[x][0] >> 16 & '\uffff') > this.viewBottom + 136 ? 1 : 0;

               for(int j = 0; j < this.effects[x].length; ++j) {
                  if (gone != 0) {
                     this.effects[x][j] = 0;
                  } else {
                     int xxx = this.effects[x][j] & '\uffff';
                     int yyy = (this.effects[x][j] >> 16 & '\uffff') + (this.effectMode == 1 ? 5 : 3);
                     if (this.effectMode == 1) {
                        --xxx;
                     } else {
                        xxx += this.randomInt(7) - 3;
                     }

                     this.effects[x][j] = yyy << 16 | xxx;
                  }
               }
            }
         }

         int y = (this.viewBottom - this.viewTop) / 4;
         // A new row starts every fifth tick in the next free slot, but not during the last
         // (viewBottom - viewTop) / 4 ticks of the effect, so rows can fall out before it ends.
         if (this.effectTimer < yy - y && this.effectTimer % 5 == 4 && this.effects[this.effectCursor][0] == 0) {
            for(int x = 0; x < this.effects[this.effectCursor].length; ++x) {
               int j = x * xx + 132 + this.randomInt(xx / 2);
               int yyy = this.viewTop - this.randomInt(12) + 128;
               this.effects[this.effectCursor][x] = yyy << 16 | j;
            }

            this.effectCursor = (byte)((this.effectCursor + 1) % this.effects.length);
         }

         this.redraw = true;
      }

   }

   /**
    * Advances the game one tick. Returns true once the game is over, after dropping both images,
    * and false otherwise.
    */
   boolean update() {
      if (this.gameOver) {
         this.mapImage = null;
         this.objectImage = null;
         return true;
      }

      ++this.tick;
      this.updateEffects();
      // Worker steps run on one tick in four. With step s = tick >> 2, s % 64 == 1 adds a worker
      // to the hire pool and other s % 8 == 1 steps run assignJobs, so tick 6 (s = 1) fills the
      // pool and tick 38 (s = 9) runs the enemy turn. Since s % 64 == 1 also passes s % 8 == 1,
      // those steps skip assignJobs.
      if (this.tick % 4 == 2) {
         if ((this.tick >> 2) % 64 == 1) {
            byte value = this.pickIdleWorker();
            if (value >= 0) {
               this.workers[value].state = 14;
               this.selectedIds = appendByte(this.selectedIds, value);
               if (this.selectedIds.length > 8) {
                  this.workers[this.selectedIds[0]].state = 0;
                  this.selectedIds = removeAt(this.selectedIds, 0);
               }
            }
         } else if ((this.tick >> 2) % 8 == 1) {
            this.assignJobs();
         }

         for(int i = 0; i < this.workers.length; ++i) {
            this.workers[i].act();
         }

         for(int i = 0; i < this.cooldowns.length; ++i) {
            if (this.cooldowns[i] > 0) {
               this.cooldowns[i]--;
            }
         }

         this.redraw = true;

         // Tile timers, run once per worker step. For types 1 and 25-27, bits 18-22 count 0 to 31
         // steps, 128 ticks in all; on wrapping, the stage in bits 16-17 moves on.
         for(int x = 0; x < this.tiles.length; ++x) {
            for(int y = 0; y < this.tiles[x].length; ++y) {
               int uu = (this.tiles[x][y] >> 30 & 1) == 0 ? 1 : 0;
               int value = this.tiles[x][y] >> 8 & 255;
               switch(value) {
               case 0:
                  if ((this.tiles[x][y] & 255) != 5) {
                     break;
                  }

                  // Bare ground of type 5 keeps only bit 31, so it turns into ground type 0 with
                  // nothing on it.
                  this.tiles[x][y] &= Integer.MIN_VALUE;
                  break;
               case 1: {
                  int stage = this.tiles[x][y] >> 16 & 3;
                  // A type 1 tile stops once bit 30 is set, unless it is at stage 0.
                  if (uu == 0 && stage != 0) {
                     break;
                  }

                  int i = this.tiles[x][y] >> 18 & 31;
                  if (i < 31) {
                     ++i;
                  } else {
                     i = 0;
                     // On wrapping, stage 0 removes the object; a higher stage grows by one while
                     // it is below a random limit of 2 or 3, else bit 30 is set. Stage 2 with
                     // limit 2 sets bit 30, and growth stops there.
                     if (stage == 0) {
                        value = 0;
                     } else if (stage < this.randomInt(2) + 2) {
                        ++stage;
                     } else {
                        this.tiles[x][y] |= 1073741824;
                     }
                  }

                  // The mask keeps the ground byte and bits 30-31 and clears bits 8-29, so the new
                  // type, stage and timer can be ORed in; for type 1 this also clears bits 23-29.
                  this.tiles[x][y] &= -1073741569;
                  this.tiles[x][y] |= value << 8 | stage << 16 | i << 18;
                  break;
               }
               case 25:
               case 26:
               case 27:
                  // Types 25-27 advance only while bit 30 is clear. Bits 23-29 hold a building
                  // index, which is read here and written back with the other fields.
                  if (uu != 0) {
                     int stage = this.tiles[x][y] >> 16 & 3;
                     int i = this.tiles[x][y] >> 18 & 31;
                     int j = this.tiles[x][y] >> 23 & 127;
                     if (i < 31) {
                        ++i;
                     } else {
                        i = 0;
                        if (stage < 3) {
                           ++stage;
                        } else {
                           // After stage 3 wraps, the linked building's applyEffect(0) is called.
                           // The tile then reverts to type 0 with index 0.
                           this.buildings[j].applyEffect(0);
                           if (value == 25) {
                              // Type 25 also loses its ground byte; the rewrite below then clears
                              // its object type as well.
                              this.tiles[x][y] &= -256;
                           }

                           j = 0;
                           stage = 0;
                           value = 0;
                        }
                     }

                     this.tiles[x][y] &= -1073741569;
                     this.tiles[x][y] |= stage << 16 | value << 8 | i << 18 | j << 23;
                  }
                  break;
               default:
                  break;
               }
            }
         }
      }

      // A repaint is requested only when a dirty flag is set.
      if (this.redraw || this.redrawHud) {
         this.screen.repaintNow();
      }

      return false;
   }

   /**
    * Reads the starting map from the "/data.png" resource as plain data, in this order: 32 by 32
    * tile ints, 3 by 12 stat shorts, then each worker's basic record. The images are loaded only
    * once. Every building slot is then cleared, so newGame must place the buildings. Any exception
    * is caught and ignored, and reading stops there.
    */
   void loadResources() {
      try {
         InputStream is = this.getClass().getResourceAsStream("/data.png");
         DataInputStream ds = new DataInputStream(is);
         this.tiles = null;
         this.tiles = new int[32][32];

         int x;
         int y;
         for(x = 0; x < this.tiles.length; ++x) {
            for(y = 0; y < this.tiles[x].length; ++y) {
               this.tiles[x][y] = ds.readInt();
            }
         }

         this.stats = new short[3][12];

         for(x = 0; x < 3; ++x) {
            for(y = 0; y < 12; ++y) {
               this.stats[x][y] = ds.readShort();
            }
         }

         for(x = 0; x < this.workers.length; ++x) {
            this.workers[x].readBasic(ds);
         }

         ds.close();
         if (this.mapImage == null) {
            this.mapImage = Image.createImage("/maps.png");
            this.objectImage = Image.createImage("/objs.png");
         }

         for(x = 0; x < this.buildings.length; ++x) {
            this.buildings[x].clear(false);
         }
      } catch (Exception ex) {
      }

   }

   /**
    * Starts a new game: resets flags and the tick, loads the starting map, then gives resource
    * tiles random amounts and each building a slot.
    */
   boolean newGame() {
      this.effectMode = 0;
      this.effectTimer = 0;
      this.tipBits = 0;
      this.tipBitsHigh = 0;
      this.gameOver = false;
      this.requestRedraw(true, true);
      this.mode = 0;
      this.tick = 0;
      this.loadResources();
      byte count = 0;

      for(byte row = 0; row < this.tiles.length; ++row) {
         for(byte col = 0; col < this.tiles[row].length; ++col) {
            int type = this.tiles[row][col] >> 8 & 255;
            if (type > 0) {
               // An amount of -1 leaves bits 16-30 as the map data set them, which is how castles
               // keep their side.
               int amount = -1;
               switch(type) {
               case 1:
                  // Ranges per type: type 1 gets stage 1-3, type 2 200-599, type 3 120-299, type 4
                  // 100-199, type 5 200-499 and type 6 160-399.
                  amount = 1 + this.randomInt(3);
                  break;
               case 2:
                  amount = 200 + this.randomInt(400);
                  break;
               case 3:
                  amount = 120 + this.randomInt(180);
                  break;
               case 4:
                  amount = 100 + this.randomInt(100);
                  break;
               case 5:
                  amount = 200 + this.randomInt(300);
                  break;
               case 6:
                  amount = 160 + this.randomInt(240);
                  break;
               case 7: {
                  // A castle tile carries its side in bits 16-17 and castleIds is indexed by it,
                  // so the map must hold sides 0..2 only. count is the building slot the
                  // fall-through below will fill.
                  int side = this.tiles[row][col] >> 16 & 3;
                  // assignJobs and checkDefeat treat castleIds[side] > 0 as alive, so an enemy
                  // castle must not take slot 0.
                  this.castleIds[side] = count;
                  if (side == 0) {
                     this.cursorX = col;
                     this.cursorY = row;
                  }
               }
                  // fall through: a castle is placed like any other building
               default:
                  if (this.buildings[count].setUnit(col, row, type, 0, true)) {
                     ++count;
                  }
                  break;
               // Fences (types 10, 11) get neither a building slot nor an amount.
               case 10:
               case 11:
                  break;
               }

               if (amount >= 0) {
                  // The mask keeps bit 31 and the low 16 bits, and the amount then fills bits
                  // 16-30. For type 3 with 250, drawWorkers computes 250 / 60 = 4, so the full
                  // sprite shows.
                  this.tiles[row][col] &= -2147418113;
                  this.tiles[row][col] |= amount << 16;
               }
            }
         }
      }

      // State-1 workers are placed at their side's castle, which requires castleIds to be filled
      // by the loop above.
      for(int i = 0; i < this.workers.length; ++i) {
         this.updateWorkerPos(this.workers[i]);
      }

      this.redraw = true;
      this.redrawHud = true;
      this.selectedIds = null;
      this.centerOn(this.cursorX, this.cursorY);
      // The three opening messages show in this order.
      this.screen.showMessage(texts[21]);
      this.screen.showMessage(texts[22]);
      this.screen.showMessage(texts[35]);
      return true;
   }

   boolean isInMenu() {
      if (this.mode != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Returns 0 to range - 1 for a positive range; for range 0 or less it returns the raw random
    * int, sign included.
    */
   int randomInt(int range) {
      int value = this.random.nextInt();
      if (range <= 0) {
         return value;
      } else {
         return Math.abs(value) % range;
      }
   }

   /**
    * Restores a game in the order writeState wrote it: tick, three castle bytes, both tip masks,
    * tiles, stats, building slots, workers, then the hire pool with a count byte in front.
    */
   void readState(DataInputStream ds) throws Exception {
      this.redrawHud = true;
      this.gameOver = false;
      this.tick = ds.readInt();
      ds.read(this.castleIds);
      this.tipBits = ds.readInt();
      this.tipBitsHigh = ds.readInt();
      this.tiles = new int[32][32];

      int i;
      int j;
      for(i = 0; i < this.tiles.length; ++i) {
         for(j = 0; j < this.tiles[i].length; ++j) {
            this.tiles[i][j] = ds.readInt();
         }
      }

      this.stats = new short[3][12];

      for(i = 0; i < 3; ++i) {
         for(j = 0; j < 12; ++j) {
            this.stats[i][j] = ds.readShort();
         }
      }

      for(i = 0; i < this.buildings.length; ++i) {
         this.buildings[i].load(ds);
      }

      for(i = 0; i < this.workers.length; ++i) {
         this.workers[i].readFrom(ds);
      }

      // The cursor starts on the player's castle, which needs castleIds and the buildings read
      // first.
      this.cursorX = this.buildings[this.castleIds[0]].col;
      this.cursorY = this.buildings[this.castleIds[0]].row;
      byte count = ds.readByte();
      if (count <= 0) {
         this.selectedIds = null;
      } else {
         this.selectedIds = new byte[count];
         ds.read(this.selectedIds);
      }

      this.centerOn(this.cursorX, this.cursorY);
   }

   /**
    * Returns a new array one longer with value at the end; null counts as empty. appendByte({3,
    * 5}, 9) gives {3, 5, 9}.
    */
   static byte[] appendByte(byte[] values, byte value) {
      byte[] nn;
      if (values == null) {
         nn = new byte[1];
      } else {
         nn = new byte[values.length + 1];

         for(int i = 0; i < values.length; ++i) {
            nn[i] = values[i];
         }
      }

      nn[nn.length - 1] = value;
      return nn;
   }

   /**
    * Returns a copy without element idx, or null when the only element is removed, so callers test
    * for null rather than for length 0. removeAt({3, 5, 9}, 1) gives {3, 9}.
    */
   static byte[] removeAt(byte[] values, int idx) {
      byte removed = values[idx];
      byte[] nn;
      if (values.length <= 1) {
         nn = null;
      } else {
         nn = new byte[values.length - 1];

         int i;
         for(i = 0; i < idx; ++i) {
            nn[i] = values[i];
         }

         for(i = idx + 1; i < values.length; ++i) {
            nn[i - 1] = values[i];
         }
      }

      return nn;
   }

   /**
    * Writes the save in the order readState expects; a change here needs the same change there.
    */
   void writeState(DataOutputStream ds) throws Exception {
      ds.writeInt(this.tick);
      ds.write(this.castleIds);
      ds.writeInt(this.tipBits);
      ds.writeInt(this.tipBitsHigh);

      int i;
      int j;
      for(i = 0; i < this.tiles.length; ++i) {
         for(j = 0; j < this.tiles[i].length; ++j) {
            ds.writeInt(this.tiles[i][j]);
         }
      }

      for(i = 0; i < 3; ++i) {
         for(j = 0; j < 12; ++j) {
            ds.writeShort(this.stats[i][j]);
         }
      }

      for(i = 0; i < this.buildings.length; ++i) {
         this.buildings[i].save(ds);
      }

      for(i = 0; i < this.workers.length; ++i) {
         this.workers[i].writeTo(ds);
      }

      // The pool is written as a count byte followed by the ids; a count of 0 stands for an empty
      // pool.
      if (this.selectedIds == null) {
         ds.writeByte(0);
      } else {
         ds.writeByte(this.selectedIds.length);
         ds.write(this.selectedIds);
      }

   }

   /**
    * Only raises the flags; paint clears them.
    */
   void requestRedraw(boolean screen, boolean panel) {
      this.redraw |= screen;
      this.redrawHud |= panel;
   }

   /**
    * Gives the screen point of a tile's centre, 24 right and 11 down from the top-left that
    * drawMap uses. On the 32-wide map tile (0, 0) gives (24, 383) before scrolling; scrolled adds
    * offsetX and offsetY. A null result writes into screenPos.
    */
   short[] tileToScreen(int col, int row, short[] result, boolean scrolled) {
      if (result == null) {
         result = this.screenPos;
      }

      result[0] = (short)(24 * (col + row + 1));
      result[1] = (short)(12 * (this.tiles[0].length - col + row) - 1);
      if (scrolled) {
         result[0] += this.offsetX;
         result[1] += this.offsetY;
      }

      return result;
   }

   /**
    * Moves the cursor to (x, y) and scrolls so the tile centre is at the horizontal middle and
    * halfway down the viewport. Returns true and marks a redraw only when the offsets changed.
    * With screenWidth 176, tile (0, 0) gives offsetX 88 - 24 = 64.
    */
   boolean centerOn(int x, int y) {
      this.cursorX = (byte)x;
      this.cursorY = (byte)y;
      int xx = this.offsetX;
      int yy = this.offsetY;
      this.tileToScreen(x, y, this.screenPos, false);
      int cx = this.screenPos[0];
      int cy = this.screenPos[1];
      this.offsetX = (short)((Screen.screenWidth >> 1) - cx);
      this.offsetY = (short)((this.viewBottom + this.viewTop >> 1) - cy);
      if (xx == this.offsetX && yy == this.offsetY) {
         return false;
      } else {
         this.redraw = true;
         return true;
      }
   }

   /**
    * Returns pos minus entry 5 of the sprite rect, or minus half of entry 3 when the rect has no
    * entry 5.
    */
   int toSpriteX(int pos, int idx) {
      short[] v = this.spriteRects[idx];
      return pos - (v.length > 5 ? v[5] : v[3] >> 1);
   }

   /**
    * Draws from mapImage instead of objectImage by swapping the field for the one drawSprite call
    * and putting it back afterwards.
    */
   protected int drawMapSprite(Graphics g, int xx, int yy, int idx, int frame) {
      Image tmp = this.objectImage;
      this.objectImage = this.mapImage;
      int w = this.drawSprite(g, xx, yy, idx, true, frame);
      this.objectImage = tmp;
      return w;
   }

   /**
    * Draws sprite idx with its anchor at (xx, yy) and returns its width whether or not anything
    * showed. The anchor is entries 4 and 5 of the rect, or its centre when they are missing. With
    * clip the sprite is cut to the viewport, otherwise only to the screen.
    */
   protected int drawSprite(Graphics g, int xx, int yy, int idx, boolean clip, int frame) {
      short[] rc = this.spriteRects[idx];
      int ax = rc.length > 4 ? rc[4] : rc[2] >> 1;
      int ay = rc.length > 5 ? rc[5] : rc[3] >> 1;
      int px = xx - ax;
      int pw = px + rc[2] > Screen.screenWidth ? Screen.screenWidth - px : rc[2];
      short maxY = (short)(clip ? this.viewBottom : Screen.screenHeight);
      int py = yy - ay;
      int ph = py + rc[3] > maxY ? maxY - py : rc[3];
      // A frame from 1 to 29 shows only the lower part of the sprite: (30 - frame) * width / 30
      // pixels are cut from the top, so frame 15 on a 30-wide sprite hides its top 15 rows.
      if (frame > 0) {
         int hh = (30 - frame) * rc[2] / 30;
         py += hh;
         ph -= hh;
      }

      if (clip && py < this.viewTop) {
         ph -= this.viewTop - py;
         py = this.viewTop;
      }

      if (pw > 0 && ph > 0 && px + pw > 0 && py + ph > 0) {
         g.setClip(px, py, pw, ph);
         // The whole sheet is drawn shifted by the rect's origin, and the clip window lets only
         // that rect show.
         g.drawImage(this.objectImage, xx - ax - rc[0], yy - ay - rc[1], Graphics.TOP | Graphics.LEFT);
         g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
         return rc[2];
      } else {
         return rc[2];
      }
   }

   /**
    * Inserts at position n by shifting later entries up one; when the list is full the worker is
    * dropped.
    */
   private void insertWorker(Unit2 worker, int n) {
      if (this.trackedCount >= this.visibleWorkers.length) return;
      for(int i = this.trackedCount; i > n; --i) {
         this.visibleWorkers[i] = this.visibleWorkers[i - 1];
      }

      this.visibleWorkers[n] = worker;
      ++this.trackedCount;
   }

   /**
    * Adds an on-screen worker to visibleWorkers in comparePosition order with a binary search. The
    * loop narrows low and high until they are adjacent or an equal position is found.
    */
   private void insertSorted(Unit2 worker) {
      if (worker.isOnScreen(this.offsetX, this.offsetY)) {
         if (this.trackedCount == 0) {
            this.visibleWorkers[0] = worker;
            ++this.trackedCount;
         } else {
            int low = 0;
            int high = this.trackedCount - 1;
            int mid = (low + high) / 2;

            while(high - low > 1) {
               int yy = worker.comparePosition(this.visibleWorkers[mid]);
               if (yy == 0) {
                  low = mid;
                  break;
               }

               if (yy > 0) {
                  low = mid;
               } else {
                  high = mid;
               }

               mid = (low + high) / 2;
            }

            // The worker goes before low if not after it, after high if not before it, else
            // between them. With entries A, B, C and a worker between B and C, low ends at 1 and
            // high at 2, so it is inserted at 2.
            if (worker.comparePosition(this.visibleWorkers[low]) <= 0) {
               this.insertWorker(worker, low);
            } else if (worker.comparePosition(this.visibleWorkers[high]) >= 0) {
               this.insertWorker(worker, high + 1);
            } else {
               this.insertWorker(worker, low + 1);
            }
         }
      }
   }

   /**
    * A worker in state 1 is parked on its side's castle tile, with its unscrolled screen position
    * taken from tileToScreen. A kind 0 worker is also tied to the castle both ways: its tileIndex
    * names the castle slot and the castle's partner names the worker.
    */
   void updateWorkerPos(Unit2 worker) {
      if (worker.state == 1) {
         byte idx = worker.side;
         if (idx < this.castleIds.length) {
            worker.cellX = this.buildings[this.castleIds[idx]].col;
            worker.cellY = this.buildings[this.castleIds[idx]].row;
            this.tileToScreen(worker.cellX, worker.cellY, this.screenPos, false);
            worker.offsetX = this.screenPos[0];
            worker.offsetY = this.screenPos[1];
            if (worker.kind == 0) {
               worker.tileIndex = this.castleIds[idx];
               this.buildings[this.castleIds[idx]].partner = worker.owner;
            }
         }
      }

   }

   /**
    * Returns true for a negative coordinate, or one past the row count or that row's length.
    */
   boolean isOutOfBounds(int x, int y) {
      if (x >= 0 && y >= 0) {
         if (y >= this.tiles.length) {
            return true;
         }
         if (x >= this.tiles[y].length) {
            return true;
         }
         return false;
      }
      return true;
   }

   /**
    * Tests the ground byte for a category: 0 accepts ground 4, 1 accepts ground 1 or 4, 2 accepts
    * ground 1; any other category accepts nothing.
    */
   boolean isTerrainOk(int x, int y, int category) {
      int t = this.tiles[y][x] & 255;
      switch(category) {
      case 0:
         if (t == 4) return true;
         break;
      case 1:
         if (t == 1 || t == 4) return true;
         break;
      case 2:
         if (t == 1) return true;
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Returns value + delta clamped to lower..upper; for example, (8, 5, 0, 10) gives 10.
    */
   int clampInt(int value, int delta, int lower, int upper) {
      int r = value + delta;
      if (r < lower) {
         r = lower;
      }

      if (r > upper) {
         r = upper;
      }

      return r;
   }

   /**
    * Bit r is set when neighbour dirOffsets[r] is on the map and passes isTerrainOk for category.
    * skip leaves out one direction; -1 checks all four.
    */
   byte neighborMask(int x, int y, int skip, int category) {
      byte mask = 0;

      for(int r = 0; r < dirOffsets.length; ++r) {
         if (r != skip) {
            int xx = x + dirOffsets[r][0];
            int yy = y + dirOffsets[r][1];
            if (!this.isOutOfBounds(xx, yy) && this.isTerrainOk(xx, yy, category)) {
               mask |= 1 << r;
            }
         }
      }

      return mask;
   }

   /**
    * Modal build picker for the cursor tile; ground is the tile's ground type and selects the list
    * in Unit.typeGroups. Returns the chosen tile type, or 0 when cancelled or when the ground type
    * has no list.
    */
   private byte pickBuildType(int ground) {
      this.faction = (byte)ground;
      if (this.faction >= Unit.typeGroups.length) return 0;
      this.cursor = 0;
      this.mode = 1;
      this.screen.repaintNow();
      boolean m = true;

      // Polls keys every 50 milliseconds until fire or the left soft key accepts, or the right
      // soft key cancels; any other key moves the cursor through the list.
      while(m) {
         int k = this.screen.pollKey();
         if (k != 0) {
            switch(k) {
            case Screen.M_SOFTKEY_RIGHT:
               this.cursor = -1;
               m = false;
               this.screen.resetKeys();
               break;
            case Screen.M_SOFTKEY_LEFT:
            case Screen.M_FIRE:
               m = false;
               this.screen.resetKeys();
               break;
            default:
               this.cursor = (byte)Screen.stepIndex(this.cursor, Unit.typeGroups[this.faction].length, k);
               break;
            }

            if (m) {
               this.screen.repaintNow();
            }
         }

         this.screen.sleepMs(50);
      }

      // Mode goes back to 0 and a full redraw is marked before returning, so the map replaces the
      // picker.
      this.requestRedraw(true, true);
      this.mode = 0;
      this.screen.repaintNow();
      if (this.cursor >= 0) {
         return Unit.typeGroups[this.faction][this.cursor];
      }
      return 0;
   }

   /**
    * Draws a tab outline open at the bottom with cut corners and returns its width, the label
    * width plus 4. An unselected tab is 2 pixels lower and shorter.
    */
   private int drawTab(Graphics g, int x, int y, String label, Font font, boolean selected) {
      int w = font.stringWidth(label) + 4;
      int h = font.getHeight() + 2;
      if (!selected) {
         y += 2;
         h -= 2;
      }

      int[] xx = new int[]{x, x, x + 2, x + w - 2, x + w, x + w};
      int[] yy = new int[]{y + h, y + 2, y, y, y + 2, y + h};
      g.setColor(selected ? 16711680 : 8323072);

      for(int k = 0; k < xx.length - 1; ++k) {
         g.drawLine(xx[k], yy[k], xx[k + 1], yy[k + 1]);
      }

      g.setColor(selected ? 16777215 : 8355711);
      g.drawString(label, x + 2, y + 1, Graphics.TOP | Graphics.LEFT);
      return w;
   }

   /**
    * Draws the tabbed panel: a red frame, the tab row, the list for menuMode and the button
    * labels.
    */
   private void drawPanel(Graphics g) {
      Font ft = this.font;
      int ch = ft.getHeight() + 2;
      g.setColor(0);
      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
      g.setColor(16711680);
      g.drawLine(0, ch, 0, Screen.screenHeight - 1);
      g.drawLine(0, Screen.screenHeight - 1, Screen.screenWidth - 1, Screen.screenHeight - 1);
      g.drawLine(Screen.screenWidth - 1, ch, Screen.screenWidth - 1, Screen.screenHeight - 1);
      int sx = 0;
      int ssx = 0;
      int cc = this.tabNames.length;

      // Unselected tabs are drawn in place; the selected one only reserves its width here and is
      // drawn last, so its outline sits on top.
      for(int i = 0; i < cc; ++i) {
         if (i == this.menuMode) {
            ssx = sx;
            sx += ft.stringWidth(this.tabNames[i]) + 4;
         } else {
            sx += this.drawTab(g, sx, 0, this.tabNames[i], ft, false);
         }
      }

      g.setColor(16711680);
      // The line under the tabs is drawn left and right of the selected tab, which leaves that tab
      // open into the list.
      if (ssx > 0) {
         g.drawLine(0, ch, ssx, ch);
      }

      int x = ssx + this.drawTab(g, ssx, 0, this.tabNames[this.menuMode], ft, true);
      g.setColor(16711680);
      g.drawLine(x, ch, Screen.screenWidth, ch);
      this.screen.drawList(g, this.headers[this.menuMode], this.listRows, this.listState, null, this.cursor - this.scroll, 0, 2, ch + 1, Screen.screenWidth - 4, Screen.screenHeight - ch * 2 - 8);
      int y = Screen.screenWidth >> 1;
      x = Screen.screenWidth / 3;
      this.screen.drawLabel(y + x, Screen.screenHeight - 2, g, this.screen.dialogButtons[0]);
      // The left button is shown only for side 0, with the same tests openMenu uses: tab 1 shows
      // the hire label, and tab 3 shows the job-change label for a worker that is not kind 0 and
      // whose cost fits in column 7.
      if (this.faction != 0) return;
      switch(this.menuMode) {
      case 1:
         this.screen.drawLabel(y - x, Screen.screenHeight - 2, g, texts[8].substring(0, 2));
         break;
      case 3:
         if (this.workers[this.candidates[this.cursor]].kind != 0 && this.workers[this.candidates[this.cursor]].getScaledSize() <= this.stats[this.faction][7]) {
            this.screen.drawLabel(y - x, Screen.screenHeight - 2, g, texts[8].substring(2, 4));
         }
         break;
      default:
         break;
      }

   }

   /**
    * The game is lost when the player's castle is empty. An enemy side falls when it has
    * no active workers or its castle is empty; it is then marked with castleIds 0. The game is
    * won once every enemy side has fallen.
    */
   void checkDefeat() {
      if (this.buildings[this.castleIds[0]].isEmpty()) {
         this.screen.showMessage(texts[32]);
         this.gameOver = true;
      } else {
         boolean allDefeated = true;

         for(int side = 1; side < this.castleIds.length; ++side) {
            if (this.castleIds[side] > 0) {
               if (this.countUnits(side, -1, 0) == 0 || this.buildings[this.castleIds[side]].isEmpty()) {
                  this.castleIds[side] = 0;
                  this.screen.showMessage(texts[0].substring(side, side + 1) + texts[30]);

                  // Remaining workers of the fallen side go to state 0, except those waiting in
                  // the hire pool in state 14.
                  for(int i = 0; i < this.workers.length; ++i) {
                     if (this.workers[i].side == side && this.workers[i].state != 14) {
                        this.workers[i].state = 0;
                     }
                  }
               } else {
                  allDefeated = false;
               }
            }
         }

         if (allDefeated) {
            this.screen.showMessage(texts[31]);
            this.gameOver = true;
         }
      }
   }

   /**
    * The mode what selects the count. 0 counts active workers (state not 0 or 14) of a side, where
    * type < 0 means any kind. 1 counts buildings whose checkAction needs kind type. 2 counts
    * buildings on tiles of tile type type owned by the side. 3 counts buildings whose team is side.
    */
   private int countUnits(int side, int type, int what) {
      int c = 0;
      int k;
      switch(what) {
      case 0:
         for(k = 0; k < this.workers.length; ++k) {
            if (this.workers[k].state != 0 && this.workers[k].state != 14 && this.workers[k].side == side && (type < 0 || this.workers[k].kind == type)) {
               ++c;
            }
         }
         break;
      case 1:
         for(k = 0; k < this.buildings.length; ++k) {
            if (!this.buildings[k].isEmpty() && this.buildings[k].checkAction(type, side, false) > 0) {
               ++c;
            }
         }
         break;
      case 2:
         for(k = 0; k < this.buildings.length; ++k) {
            if (!this.buildings[k].isEmpty()) {
               int tt = this.tiles[this.buildings[k].row][this.buildings[k].col];
               if ((tt >> 16 & 3) == side && (tt >> 8 & 255) == type) {
                  ++c;
               }
            }
         }
         break;
      case 3:
         for(k = 0; k < this.buildings.length; ++k) {
            if (this.buildings[k].getTeam() == side) {
               ++c;
            }
         }
         break;
      default:
         break;
      }

      return c;
   }

   /**
    * Builds listRows and the column widths for the current tab and faction.
    */
   private void buildListRows() {
      int i;
      int k;
      switch(this.menuMode) {
      // Tab 0: each of the 12 resources with its stock.
      case 0:
         this.listRows = new String[2][12];

         for(i = 0; i < this.listRows[0].length; ++i) {
            this.listRows[0][i] = texts[1].substring(i * 2, i * 2 + 2);
            k = this.stats[this.faction][i];

            for(int j = 0; j < this.buildings.length; ++j) {
               k += this.buildings[j].getAmount(this.faction, i);
            }

            // Each row shows the stock, then the stock plus the amounts held by all buildings.
            this.listRows[1][i] = this.stats[this.faction][i] + "/" + k;
         }
         break;
      case 1:
         // Tab 1: for each job, the active workers of that kind and the buildings that ask for
         // one.
         this.listRows = new String[3][jobNames.length];

         for(i = 0; i < this.listRows[0].length; ++i) {
            this.listRows[0][i] = jobNames[i];
            this.listRows[1][i] = String.valueOf(this.countUnits(this.faction, i, 0));
            this.listRows[2][i] = String.valueOf(this.countUnits(this.faction, i, 1));
         }
         break;
      case 2:
         // Tab 2: the 15 building types 7-23 without the fences 10 and 11, each with its count for
         // this side and the resource it makes.
         this.listRows = new String[3][15];
         k = 0;

         for(i = 7; i < 24; ++i) {
            if (i != 10 && i != 11) {
               this.listRows[0][k] = buildingNames[i - 1];
               this.listRows[1][k] = String.valueOf(this.countUnits(this.faction, i, 2));
               byte tt = Unit.unitStats[i - 7][5];
               // Column 5 of unitStats is the produced resource; 13 means none.
               this.listRows[2][k] = tt == 13 ? "---" : texts[1].substring(tt * 2, tt * 2 + 2);
               ++k;
            }
         }
         break;
      case 3: {
         int th = this.font.getHeight() + 2;
         int max = (Screen.screenHeight - th * 2 - 2) / th;
         // After a dismissal the cursor moves up to the new last row.
         if (this.cursor >= this.candidates.length) {
            this.cursor = (byte)(this.candidates.length - 1);
         }

         // Keeps two rows below the cursor visible. With 10 rows that fit and cursor 9, scroll is
         // 2; with 11 candidates only 9 rows are built, for candidates 2 to 10.
         this.scroll = (byte)(this.cursor - max + 3);
         if (this.scroll < 0) {
            this.scroll = 0;
         }

         if (this.scroll + max > this.candidates.length) {
            max = this.candidates.length - this.scroll;
         }

         this.listRows = new String[3][max];

         for(i = 0; i < max; ++i) {
            this.listRows[0][i] = this.workers[this.candidates[i + this.scroll]].name;
            this.listRows[1][i] = jobNames[this.workers[this.candidates[i + this.scroll]].kind];
            this.listRows[2][i] = String.valueOf(this.workers[this.candidates[i + this.scroll]].level);
         }
         break;
      }
      default:
         break;
      }

      this.listState = this.screen.computeColumnWidths(this.headers[this.menuMode], this.listRows, Screen.screenWidth);
   }

   /**
    * The pick is weighted by chance: a later match replaces the current one when randomInt(2 *
    * best) exceeds its distance, so nearer buildings are likely but not certain to win. Returns
    * index | (target & 15) << 8, and 0 when nothing is found.
    */
   short findClosestBuilding(int team, int kind, int x, int y) {
      int best = 0;
      byte j = 0;
      byte cc = 0;

      for(byte i = 0; i < this.buildings.length; ++i) {
         // Flag 4 is the stop flag that doMenuAction sets with action 5 and clears with action 4;
         // stopped buildings and those with flag 1 are skipped.
         if (this.buildings[i].getTeam() == team && !this.buildings[i].hasFlag(4) && !this.buildings[i].hasFlag(1)) {
            byte w = this.buildings[i].findBestTarget(kind);
            if (w != 0) {
               int ww = Math.abs(this.buildings[i].col - x) + Math.abs(this.buildings[i].row - y);
               if (best == 0 || this.randomInt(best << 1) > ww) {
                  best = ww;
                  j = i;
                  cc = (byte)(w & 15);
               }
            }
         }
      }

      return (short)(j | cc << 8);
   }

   /**
    * Returns the first kind-11 worker of another side that seeker is hostile to. In states 8, 18,
    * 19 and 21 it must be within squared distance 9 of a building of the given side or under 10 of
    * seeker. In state 16 its target must be a worker of that side; in state 17 its target must be a
    * building of that side.
    */
   Unit2 findTarget(int side, Unit2 seeker) {
      for(int j = 0; j < this.workers.length; ++j) {
         if (this.workers[j].side != side && this.workers[j] != seeker && this.workers[j].kind == 11 && seeker.isHostileTo(this.workers[j], false)) {
            switch(this.workers[j].state) {
            case 8:
            case 18:
            case 19:
            case 21: {
               for(int i = 0; i < this.buildings.length; ++i) {
                  if (this.buildings[i].getTeam() == side) {
                     int ww = Math.abs(this.buildings[i].col - this.workers[j].cellX);
                     int hh = Math.abs(this.buildings[i].row - this.workers[j].cellY);
                     if (ww * ww + hh * hh <= 9) {
                        return this.workers[j];
                     }
                  }
               }

               int xxx = Math.abs(this.workers[j].cellX - seeker.cellX);
               int yyy = Math.abs(this.workers[j].cellY - seeker.cellY);
               if (xxx * xxx + yyy * yyy < 10) {
                  return this.workers[j];
               }
               break;
            }
            case 16: {
               byte k = this.workers[j].tileIndex;
               if (this.workers[k].side == side) {
                  return this.workers[j];
               }
               break;
            }
            case 17: {
               byte w = this.workers[j].tileIndex;
               if (this.buildings[w].getTeam() == side) {
                  return this.workers[j];
               }
               break;
            }
            default:
               break;
            }
         }
      }

      return null;
   }

   /**
    * Returns the slot of the nearest building, by row plus column distance, that holds some of
    * resource for side, or -1. Buildings with flag 2 are skipped unless they are castles.
    */
   byte findNearestFreeBuilding(int side, int resource, int x, int y) {
      int best = 0;
      if (side == 0) {
         // For side 0 this also shows the one-time tip for the resource.
         this.showTip(resource + 34);
      }

      byte result = -1;

      for(byte j = 0; j < this.buildings.length; ++j) {
         if (!this.buildings[j].isEmpty() && (!this.buildings[j].hasFlag(2) || this.buildings[j].getType() == 7) && this.buildings[j].getStat(side, resource) != 0) {
            int ww = Math.abs(this.buildings[j].col - x) + Math.abs(this.buildings[j].row - y);
            // A castle found earlier is replaced by any later match regardless of distance, so a
            // castle is kept only when nothing after it holds the resource.
            if (best == 0 || best > ww || this.buildings[result].getType() == 7) {
               best = ww;
               result = j;
            }
         }
      }

      return result;
   }

   /**
    * Returns level << 8 | index. Example: level 2 at building 17 gives 529, and 0 means no building.
    */
   int findBuildingFor(Unit2 worker) {
      byte best = 0;
      byte idx = 0;

      for(byte j = 0; j < this.buildings.length; ++j) {
         byte ac = this.buildings[j].checkAction(worker.kind, worker.side, true);
         if (ac > 0 && best < ac) {
            // A level above 1 counts only while the side has stock of the resource in bits 4-7 of
            // findBestTarget(-1); otherwise the building is skipped.
            if (ac > 1) {
               byte w = this.buildings[j].findBestTarget(-1);
               if (this.stats[worker.side][w >> 4 & 15] <= 0) continue;
            }

            best = ac;
            idx = j;
         }
      }

      return best << 8 | idx;
   }

   /**
    * Shows a worker's side, job, level, experience, strength, state and speed. For a side 0 worker
    * that is not kind 0 a dismiss button is offered, and confirming it calls releaseTarget(true).
    */
   private void showWorkerInfo(Unit2 worker) {
      String[][] text = new String[][]{{texts[3].substring(2, 4), this.headers[1][0], this.headers[3][2], texts[8].substring(8, 10), texts[8].substring(10, 12), texts[8].substring(12, 14), texts[8].substring(14, 16)}, {texts[0].substring(worker.side, worker.side + 1), jobNames[worker.kind], String.valueOf(worker.level), String.valueOf(worker.experience), String.valueOf(worker.strength), worker.state == 1 ? texts[3].substring(14, 16) : texts[3].substring(8, 10), String.valueOf(worker.speed)}};
      if (this.screen.showList(null, text, null, worker.side != 0 || worker.kind == 0 ? null : texts[8].substring(4, 6), true, worker.name + texts[8].substring(6, 8)) >= 0) {
         String[] ll = new String[]{worker.name, jobNames[worker.kind]};
         if (this.screen.showDialog(formatText(texts[10], ll), 3, 0, null, true) == 1) {
            worker.releaseTarget(true);
         }
      }

   }

   /**
    * Lists active workers (not state 0 or 14) of faction in index order; panel tab 3 rows and its
    * cursor index into this list.
    */
   void rebuildCandidates() {
      this.candidates = null;

      for(byte i = 0; i < this.workers.length; ++i) {
         if (this.workers[i].state != 0 && this.workers[i].state != 14 && this.workers[i].side == this.faction) {
            this.candidates = appendByte(this.candidates, i);
         }
      }

   }

   /**
    * Modal tabbed panel for side, opened on tab, polling keys every 50 milliseconds until the
    * right soft key. Hiring, dismissal and job changes work only when side is 0; other sides can
    * only be viewed.
    */
   private void openMenu(int side, byte tab) {
      this.faction = (byte)side;
      this.cursor = 0;
      this.scroll = 0;
      this.menuMode = tab;
      this.mode = 2;
      this.rebuildCandidates();
      this.buildListRows();
      this.screen.repaintNow();
      boolean m = true;

      while(m) {
         int k = this.screen.pollKey();
         this.screen.advanceAnim();
         if (k != 0) {
            switch(k) {
            case Screen.M_SOFTKEY_RIGHT:
               m = false;
               this.screen.resetKeys();
               break;
            case Screen.M_SOFTKEY_LEFT:
            case Screen.M_FIRE:
               if (this.faction != 0) {
                  break;
               }

               switch(this.menuMode) {
               case 1: {
                  // Hiring: the pool is listed with costs, rows the player cannot pay from column
                  // 2 are marked, and a confirmed choice pays the full cost, leaves the pool and
                  // joins side 0 at the castle in state 1.
                  if (this.selectedIds == null) {
                     this.screen.showMessage(texts[11]);
                     break;
                  }

                  String[][] tr = new String[5][this.selectedIds.length];
                  boolean[] affordable = new boolean[this.selectedIds.length];

                  for(int i = 0; i < this.selectedIds.length; ++i) {
                     Unit2 ww = this.workers[this.selectedIds[i]];
                     tr[0][i] = ww.name;
                     short cost = ww.getCooldown();
                     affordable[i] = cost <= this.stats[0][2];
                     tr[1][i] = String.valueOf(cost);
                     tr[2][i] = String.valueOf(ww.strength);
                     tr[3][i] = jobNames[ww.kind];
                     tr[4][i] = String.valueOf(ww.level);
                  }

                  int choice = this.screen.showList(this.headers[5], tr, affordable, this.screen.dialogButtons[2], true, texts[8].substring(16, 20));
                  if (choice >= 0) {
                     Unit2 ww = this.workers[this.selectedIds[choice]];
                     String[] ll = new String[]{String.valueOf(ww.getCooldown()), ww.name};
                     if (this.screen.showDialog(formatText(texts[12], ll), 3, 0, null, true) == 1) {
                        this.stats[0][2] -= ww.getCooldown();
                        this.selectedIds = removeAt(this.selectedIds, choice);
                        ww.side = 0;
                        ww.state = 1;
                        this.updateWorkerPos(ww);
                        this.rebuildCandidates();
                        this.buildListRows();
                     }
                  }
                  break;
               }
               case 3: {
                  Unit2 ww = this.workers[this.candidates[this.cursor]];
                  if (ww.kind == 0) {
                     break;
                  }

                  String[][] pp = new String[2][10];
                  int row = 0;
                  // A job change costs getScaledSize from column 7; when that is unaffordable
                  // nothing opens. The list offers jobs 1 to 11 except the current one.
                  short tt = ww.getScaledSize();
                  if (tt <= this.stats[0][7]) {
                     for(int rr = 1; rr <= 11; ++rr) {
                        if (rr != ww.kind) {
                           pp[0][row] = jobNames[rr];
                           pp[1][row] = String.valueOf(this.countUnits(0, rr, 0));
                           ++row;
                        }
                     }

                     int i = this.screen.showList(this.headers[4], pp, null, this.screen.dialogButtons[2], true, ww.name + texts[8].substring(2, 4));
                     if (i >= 0) {
                        // Row i maps back to job i + 1, plus one more at or past the current job;
                        // for kind 3, row 1 is job 2 and row 2 is job 4.
                        ++i;
                        // The current job is not listed, so skip over it
                        if (i >= ww.kind) {
                           ++i;
                        }

                        String[] ll = new String[]{jobNames[ww.kind], ww.name, jobNames[i], String.valueOf(tt)};
                        if (this.screen.showDialog(formatText(texts[9], ll), 3, 0, null, true) == 1) {
                           ww.releaseTarget(false);
                           ww.load = 0;
                           this.stats[0][7] -= tt;
                           ww.kind = (byte)i;
                           // A change raises speed by one up to 100, and sends a worker that is
                           // not at the castle back to it with assign.
                           if (ww.speed < 100) {
                              ++ww.speed;
                           }

                           if (ww.state != 1) {
                              ww.assign(this.castleOf(0), 0, 4);
                           }

                           this.buildListRows();
                        }
                     }
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            case Screen.M_RIGHT:
            case Screen.M_LEFT:
               this.menuMode = (byte)Screen.moveCursor(this.menuMode, this.tabNames.length, k);
               this.cursor = 0;
               this.scroll = 0;
               this.buildListRows();
               break;
            case Screen.M_DOWN:
            case Screen.M_UP:
               // On tab 3 the cursor ranges over all candidates, since listRows there holds only
               // the visible window, which is rebuilt after each move.
               this.cursor = (byte)Screen.stepIndex(this.cursor, this.menuMode == 3 ? this.candidates.length : this.listRows[0].length, k);
               if (this.menuMode == 3) {
                  this.buildListRows();
               }
               break;
            case Canvas.KEY_NUM1:
               if (side != 0) {
                  break;
               }

               switch(this.menuMode) {
               case 3: {
                  // Row 0 cannot be dismissed.
                  if (this.cursor <= 0) break;
                  Unit2 ww = this.workers[this.candidates[this.cursor]];
                  String[] ll = new String[]{ww.name, jobNames[ww.kind]};
                  if (this.screen.showDialog(formatText(texts[10], ll), 3, 0, null, true) == 1) {
                     ww.releaseTarget(true);
                     this.rebuildCandidates();
                     this.buildListRows();
                  }
                  break;
               }
               default:
                  break;
               }
               break;
            case Canvas.KEY_NUM2:
               if (this.menuMode == 3) {
                  this.showWorkerInfo(this.workers[this.candidates[this.cursor]]);
                  this.rebuildCandidates();
                  this.buildListRows();
               }
               break;
            default:
               break;
            }
         }

         this.screen.repaintNow();
         this.screen.sleepMs(50);
      }

      // The scratch lists are cleared on exit so no later screen reads stale rows.
      this.candidates = null;
      this.listRows = null;
      this.listState = null;
      this.requestRedraw(true, true);
      this.mode = 0;
      this.screen.repaintNow();
   }

   /**
    * Picks a random worker in state 0 and returns its index, or -1 when there is none; candidates
    * is used as scratch and cleared.
    */
   byte pickIdleWorker() {
      this.candidates = null;

      for(byte i = 0; i < this.workers.length; ++i) {
         if (this.workers[i].state == 0) {
            this.candidates = appendByte(this.candidates, i);
         }
      }

      if (this.candidates == null) {
         return -1;
      } else {
         byte result = this.candidates[this.randomInt(this.candidates.length)];
         this.candidates = null;
         return result;
      }
   }

   /**
    * Searches squares of half-width 1 to r around (x, y) and returns the first match as y << 8 |
    * x, or -1. Each square is scanned whole, so inner tiles are checked again. A match at (5, 3)
    * returns 773.
    */
   int findTileNear(int x, int y, int tt, int r) {
      for(int k = 1; k <= r; ++k) {
         for(int i = -k; i <= k; ++i) {
            for(int j = -k; j <= k; ++j) {
               int xx = x + i;
               int yy = y + j;
               if (!this.isOutOfBounds(xx, yy)) {
                  int m = this.tiles[yy][xx];
                  switch(tt) {
                  case 1:
                     // Type 1 matches only with a nonzero stage in bits 16-17.
                     if ((this.tiles[yy][xx] >> 16 & 3) == 0) {
                        continue;
                     }
                     break;
                  case 100:
                  case 101:
                     // Codes 100 and 101 match a tile whose low 16 bits equal 0 or 1, that is no
                     // object and ground type 0 or 1.
                     if ((m & '\uffff') == tt - 100) {
                        return yy << 8 | xx;
                     }
                     continue;
                  default:
                     break;
                  }

                  if ((m >> 8 & 255) == tt) {
                     return yy << 8 | xx;
                  }
               }
            }
         }
      }

      return -1;
   }

   /**
    * Replaces %0 to %9 with the matching entry of values; a missing or null entry is dropped.
    * formatText("%0 and %1", {"a", "b"}) gives "a and b".
    */
   static String formatText(String src, String[] values) {
      String ss = "";

      for(int i = 0; i < src.length(); ++i) {
         char ch = src.charAt(i);
         if (ch == '%') {
            ++i;
            ch = src.charAt(i);
            if (ch >= '0' && ch <= '9') {
               int j = ch - 48;
               if (j < values.length && values[j] != null) {
                  ss += values[j];
               }
            } else {
               src += ch;
            }
         } else {
            ss += ch;
         }
      }

      return ss;
   }

   /**
    * Adds an action id once; the order of first additions becomes the menu order.
    */
   private void addCandidateIfMissing(int action) {
      if (this.candidates != null) {
         for(int k = 0; k < this.candidates.length; ++k) {
            if (this.candidates[k] == action) {
               return;
            }
         }
      }

      this.candidates = appendByte(this.candidates, (byte)action);
   }

   /**
    * Shows what a tile holds. Ground 4 and up with no object shows the ground name, resources show
    * their stage or amount, and a built castle opens the panel for its side instead of a message.
    */
   private void describeTile(int tile) {
      int tt = tile >> 8 & 255;
      int t;
      switch(tt) {
      case 0:
         t = tile & 255;
         if (t >= 4) {
            this.screen.showMessage(texts[0].substring(3, 5) + ":" + buildingNames[t + 19]);
         }
         break;
      case 1:
         this.screen.showMessage(texts[0].substring(5, 10) + ":" + buildingNames[tt - 1] + '\n' + texts[0].substring(10, 12) + ':' + (tile >> 16 & 3));
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         this.screen.showMessage(texts[0].substring(5, 10) + ":" + buildingNames[tt - 1] + '\n' + texts[0].substring(10, 12) + ':' + (tile >> 16 & 16383));
         break;
      case 25:
      case 26:
      case 27:
         this.screen.showMessage(buildingNames[tt - 1]);
         break;
      default:
         if ((tile >> 30 & 1) != 0) {
            t = tile >> 23 & 127;
            if (tt == 7) {
               this.openMenu(tile >> 16 & 3, (byte)0);
               break;
            }

            this.screen.showMessage(this.buildings[t].describe(tile));
            break;
         }

         this.screen.showMessage(texts[0].substring(12, 14) + ":" + buildingNames[tt - 1]);
         break;
      }

   }

   /**
    * Lets the player choose among side 0's active kind-11 workers, listed with name, load and
    * strength. With multi false one is picked from a list; with multi true a checklist runs in
    * mode 3. Returns the chosen worker indices, or null when there are none or the player cancels.
    */
   private byte[] selectUnits(boolean multi, String hint) {
      this.candidates = null;

      for(byte i = 0; i < this.workers.length; ++i) {
         if (this.workers[i].side == 0 && this.workers[i].kind == 11 && this.workers[i].state != 0 && this.workers[i].state != 14) {
            this.candidates = appendByte(this.candidates, i);
         }
      }

      if (this.candidates == null) {
         return null;
      }

      this.listRows = new String[3][this.candidates.length];
      this.title = hint;
      byte[] result = null;

      for(int i = 0; i < this.candidates.length; ++i) {
         this.listRows[0][i] = this.workers[this.candidates[i]].name;
         this.listRows[1][i] = String.valueOf(this.workers[this.candidates[i]].load);
         this.listRows[2][i] = String.valueOf(this.workers[this.candidates[i]].strength);
      }

      if (!multi) {
         int choice = this.screen.showList(this.headers[6], this.listRows, null, this.screen.dialogButtons[2], true, hint);
         if (choice >= 0) {
            result = appendByte(result, this.candidates[choice]);
         }
      } else {
         this.mode = 3;
         this.cursor = 0;
         this.listState = this.screen.computeColumnWidths(this.headers[6], this.listRows, Screen.screenWidth);
         this.screen.repaintNow();
         boolean mm = true;

         // The high bit of each candidate marks it as selected
         while(mm) {
            int key = this.screen.pollKey();
            this.screen.advanceAnim();
            if (key != 0) {
               // stepIndex sees every key first, so arrow keys move the cursor before the switch
               // handles the action keys.
               this.cursor = (byte)Screen.stepIndex(this.cursor, this.candidates.length, key);
               int k;
               switch(key) {
               case Screen.M_SOFTKEY_RIGHT:
                  mm = false;
                  break;
               case Screen.M_SOFTKEY_LEFT:
                  // Confirming collects the marked ids with the high bit removed; with nothing
                  // marked a message shows and the list stays open.
                  for(k = 0; k < this.candidates.length; ++k) {
                     if ((this.candidates[k] & 128) != 0) {
                        result = appendByte(result, (byte)(this.candidates[k] & 127));
                     }
                  }

                  if (result == null) {
                     this.screen.showMessage(texts[20]);
                     break;
                  }

                  mm = false;
                  break;
               case Screen.M_FIRE:
               case Canvas.KEY_NUM1:
               case Canvas.KEY_NUM5:
                  // Fire, 1 and 5 toggle the mark on the cursor row, 2 marks all and 3 clears all.
                  // Worker indices below 100 fit in 7 bits, which leaves bit 7 free as the mark.
                  if ((this.candidates[this.cursor] & 128) != 0) {
                     this.candidates[this.cursor] &= 127;
                     break;
                  }

                  this.candidates[this.cursor] |= 128;
                  break;
               case Canvas.KEY_NUM2:
                  for(k = 0; k < this.candidates.length; ++k) {
                     this.candidates[k] |= 128;
                  }
                  break;
               case Canvas.KEY_NUM3:
                  for(k = 0; k < this.candidates.length; ++k) {
                     this.candidates[k] &= 127;
                  }
                  break;
               default:
                  break;
               }
            }

            if (mm) {
               this.screen.repaintNow();
               this.screen.sleepMs(50);
            }
         }

         this.mode = 0;
         this.requestRedraw(true, true);
         this.screen.repaintNow();
      }

      this.candidates = null;
      this.listRows = null;
      this.title = null;
      this.listState = null;
      return result;
   }

   /**
    * Runs action id action, the menuNames index, on the cursor tile.
    */
   private void doMenuAction(int action) {
      int tt = this.tiles[this.cursorY][this.cursorX];
      Unit building = null;
      switch(action) {
      case 0:
         this.describeTile(tt);
         break;
      case 1:
         // Building needs bits 8-23 clear (no object, no amount, bit 23 clear) and a neighbour on
         // ground 4. The first free slot then takes the chosen type through setUnit.
         if ((tt & 16776960) == 0 && this.neighborMask(this.cursorX, this.cursorY, -1, 0) != 0) {
            byte t = this.pickBuildType(this.tiles[this.cursorY][this.cursorX] & 255);
            if (t > 0) {
               Unit free = null;

               for(int i = 0; i < this.buildings.length; ++i) {
                  // A building with col < 0 is an unused slot.
                  if (this.buildings[i].col < 0) {
                     free = this.buildings[i];
                     break;
                  }
               }

               if (free != null) {
                  free.setUnit(this.cursorX, this.cursorY, t, 0, false);
                  this.showTip(0);
               } else {
                  this.screen.showMessage(texts[15]);
               }
            }
            break;
         }

         this.screen.showMessage(texts[2]);
         break;
      case 2: {
         Unit2 worker = this.findWorkerAt(this.cursorX, this.cursorY, null);
         // If a kind-11 worker stands on the tile, it becomes the target (order 18). Otherwise the
         // building there, of any team, is targeted (order 19).
         if (worker == null || worker.kind != 11) {
            worker = null;
            building = this.findBuilding(this.cursorX, this.cursorY, 0, -1, false);
            if (building == null) {
               break;
            }
         }

         byte[] selected = this.selectUnits(true, texts[19]);
         if (selected != null) {
            for(int i = 0; i < selected.length; ++i) {
               this.workers[selected[i]].releaseTarget(false);
               if (worker != null) {
                  this.workers[selected[i]].setOrder(this.cursorX, this.cursorY, 18, worker.owner, 0);
               } else {
                  this.workers[selected[i]].setOrder(this.cursorX, this.cursorY, 19, building.owner, 0);
               }
            }
         }
         break;
      }
      case 3: {
         byte[] selected = this.selectUnits(true, texts[18]);
         if (selected != null) {
            for(int i = 0; i < selected.length; ++i) {
               this.workers[selected[i]].releaseTarget(false);
               this.workers[selected[i]].setOrder(this.cursorX, this.cursorY, 22, 0, 0);
            }
         }
         break;
      }
      case 4:
         building = this.findBuilding(this.cursorX, this.cursorY, 0, -1, false);
         // Action 4 clears all building flags so the building works again; action 5 sets flag 4 to
         // stop it.
         if (building != null) {
            building.flags = 0;
         }
         break;
      case 5:
         building = this.findBuilding(this.cursorX, this.cursorY, 0, -1, false);
         if (building != null) {
            building.flags |= 4;
         }
         break;
      case 6:
         building = this.findBuilding(this.cursorX, this.cursorY, 0, -1, false);
         if (building != null) {
            String[] ll = new String[]{buildingNames[(this.tiles[this.cursorY][this.cursorX] >> 8 & 255) - 1]};
            if (this.screen.showDialog(formatText(texts[33], ll), 3, 0, null, true) == 1) {
               // Cancel (6) and demolish (7) both clear the building after a confirm; they differ
               // only in the dialog text.
               building.clear(true);
            }
         }
         break;
      case 7:
         building = this.findBuilding(this.cursorX, this.cursorY, 0, -1, false);
         if (building != null) {
            String[] ll = new String[]{buildingNames[(this.tiles[this.cursorY][this.cursorX] >> 8 & 255) - 1]};
            if (this.screen.showDialog(formatText(texts[16], ll), 3, 0, null, true) == 1) {
               building.clear(true);
            }
         }
         break;
      case 8: {
         Unit2 worker = this.findWorkerAt(this.cursorX, this.cursorY, null);
         if (worker != null) {
            this.showWorkerInfo(worker);
         }
         break;
      }
      case 9: {
         // Scouting needs an explored target tile and sends one chosen worker with order 21.
         if ((this.tiles[this.cursorY][this.cursorX] >> 31 & 1) == 0) {
            break;
         }

         byte[] selected = this.selectUnits(false, texts[17]);
         if (selected != null) {
            this.workers[selected[0]].releaseTarget(false);
            this.workers[selected[0]].setOrder(this.cursorX, this.cursorY, 21, 0, 0);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Fills candidates with the action ids valid for tile (x, y). count, the player's active
    * kind-11 workers, gates the attack, rally and scout actions.
    */
   void setTileMenuCurrent(int x, int y) {
      int tt = this.tiles[y][x];
      this.candidates = null;
      if ((this.tiles[y][x] >> 31 & 1) > 0) {
         Unit2 worker = this.findWorkerAt(x, y, null);
         int count = this.countUnits(0, 11, 0);
         if (worker != null) {
            this.addCandidateIfMissing(8);
            if (worker.side > 0 && worker.kind == 11) {
               this.addCandidateIfMissing(2);
            }
         }

         int tp = tt & 255;
         int type = tt >> 8 & 255;
         int sp = tt >> 23 & 127;
         // built is bit 30; the slot sp from bits 23-29 is read only for a castle or a built
         // building.
         int built = (tt >> 30 & 1) != 0 ? 1 : 0;
         switch(type) {
         case 0:
            if (this.neighborMask(x, y, -1, 0) > 0) {
               this.addCandidateIfMissing(1);
            }

            if (tp >= 4) {
               this.addCandidateIfMissing(0);
            }
            break;
         case 7:
            if (this.buildings[sp].getTeam() != 0) {
               this.addCandidateIfMissing(2);
            }
            // fall through
         default:
            this.addCandidateIfMissing(0);
            break;
         case 8:
         case 9:
         case 12:
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
         case 21:
         case 22:
         case 23:
            if (built != 0) {
               Unit building = this.buildings[sp];
               if (building.getTeam() > 0) {
                  // An enemy building can be attacked when the player has kind-11 workers and the
                  // building has no slots. A player building with slots offers cancel (6). Any
                  // other player building offers stop or resume, plus demolish (7).
                  if (count > 0 && building.slots == null) {
                     this.addCandidateIfMissing(2);
                  }
               } else if (building.slots != null) {
                  this.addCandidateIfMissing(6);
               } else {
                  if (building.hasFlag(4)) {
                     this.addCandidateIfMissing(4);
                  } else {
                     this.addCandidateIfMissing(5);
                  }

                  this.addCandidateIfMissing(7);
               }
            }

            this.addCandidateIfMissing(0);
            break;
         }

         // Rally needs at least one such worker, and scouting also needs an unexplored neighbour.
         if (count > 0) {
            this.addCandidateIfMissing(3);
            if (this.findNearbyBuildSpot(x, y) >= 0) {
               this.addCandidateIfMissing(9);
            }
         }
      } else {
         this.screen.showMessage(texts[28]);
      }

   }

   /**
    * Picks a random unexplored neighbour of (x, y) from dirOffsets and returns it as row << 8 |
    * col, or -1. For (4, 6) with only the upper neighbour unexplored the result is 5 << 8 | 4 =
    * 1284.
    */
   short findNearbyBuildSpot(int x, int y) {
      byte[] vv = null;

      int xx;
      int yy;
      for(byte j = 0; j < dirOffsets.length; ++j) {
         xx = x + dirOffsets[j][0];
         yy = y + dirOffsets[j][1];
         if (!this.isOutOfBounds(xx, yy) && (this.tiles[yy][xx] >> 31 & 1) == 0) {
            vv = appendByte(vv, j);
         }
      }

      if (vv == null) {
         return -1;
      } else {
         byte j = vv[this.randomInt(vv.length)];
         xx = x + dirOffsets[j][0];
         return (short)(y + dirOffsets[j][1] << 8 | xx);
      }
   }

   /**
    * Returns the first active kind-11 worker not of faction within squared distance 5 of (x, y),
    * such as an offset of (2, 1); states 0, 1, 9, 10 and 14 are skipped.
    */
   Unit2 findWorkerNear(int x, int y, int faction) {
      for(int j = 0; j < this.workers.length; ++j) {
         if (this.workers[j].kind == 11 && this.workers[j].side != faction) {
            switch(this.workers[j].state) {
            case 0:
            case 1:
            case 9:
            case 10:
            case 14:
               break;
            default:
               int xx = this.workers[j].cellX - x;
               int yy = this.workers[j].cellY - y;
               if (xx * xx + yy * yy <= 5) {
                  return this.workers[j];
               }
            }
         }
      }

      return null;
   }

   /**
    * Returns the first building whose team differs from team and is 2 or less, within squared
    * distance 5 of (x, y).
    */
   Unit findBuildingNear(int x, int y, int team) {
      for(int j = 0; j < this.buildings.length; ++j) {
         byte t = this.buildings[j].getTeam();
         if (t != team && t <= 2) {
            int xx = this.buildings[j].col - x;
            int yy = this.buildings[j].row - y;
            if (xx * xx + yy * yy <= 5) {
               return this.buildings[j];
            }
         }
      }

      return null;
   }

   /**
    * Each tip shows once. Indices 0-17 use tipBits bit idx; 18 and up use tipBitsHigh bit idx -
    * 18. 0-1 show texts 23-24. 2-17 show the building of type idx + 5 and its job. 18-33 show
    * unitStats row idx - 18. 34 and up show resource idx - 34 and its first producer.
    */
   void showTip(int idx) {
      String[] ll;
      if (idx < 2) {
         if ((this.tipBits >> idx & 1) != 0) {
            return;
         }

         this.tipBits |= 1 << idx;
         this.screen.showMessage(texts[23 + idx]);
      } else if (idx < 18) {
         if ((this.tipBits >> idx & 1) != 0) {
            return;
         }

         this.tipBits |= 1 << idx;
         ll = new String[]{buildingNames[idx + 4], jobNames[Unit.unitStats[idx - 2][4]]};
         this.screen.showMessage(formatText(texts[25], ll));
      } else if (idx >= 34) {
         // Resource tips: idx 36 uses tipBitsHigh bit 18 and then names resource 2.
         idx -= 18;
         if ((this.tipBitsHigh >> idx & 1) != 0) {
            return;
         }

         this.tipBitsHigh |= 1 << idx;
         idx -= 16;
         ll = new String[]{texts[1].substring(idx * 2, idx * 2 + 2), "---"};

         for(int i = 0; i < Unit.unitStats.length; ++i) {
            if (Unit.unitStats[i][5] == idx) {
               // unitStats row i is tile type i + 7, named buildingNames[i + 6].
               ll[1] = buildingNames[i + 6];
               break;
            }
         }

         this.screen.showMessage(formatText(texts[27], ll));
      } else {
         idx -= 18;
         if ((this.tipBitsHigh >> idx & 1) != 0) {
            return;
         }

         this.tipBitsHigh |= 1 << idx;
         byte tt = Unit.unitStats[idx][5];
         ll = new String[]{jobNames[Unit.unitStats[idx][4]], "", tt == 13 ? "---" : texts[1].substring(tt * 2, tt * 2 + 2)};
         if (Unit.targetIds[idx] == null) {
            ll[1] = "---";
         } else {
            for(int j = 0; j < Unit.targetIds[idx].length; ++j) {
               byte t = Unit.targetIds[idx][j];
               ll[1] += texts[1].substring(t * 2, t * 2 + 2);
            }
         }

         this.screen.showMessage(formatText(texts[26], ll));
      }

   }

   /**
    * Returns the castle slot of side, or null when its castleIds entry is 0.
    */
   Unit castleOf(int side) {
      return this.castleIds[side] <= 0 ? null : this.buildings[this.castleIds[side]];
   }
}
