/*
 * Drives a Nokia full-screen canvas for a game. A background thread plays a timed splash sequence
 * and loads images. It then runs a loop of about 50 ms per pass that polls keys and either shows
 * the main menu or updates a GameWorld. A single state byte selects what paint draws. The modal
 * helpers (menu, dialog, list, help and credits pages) each block the game thread in their own
 * polling loop, then restore the previous state. Key events from the UI thread are folded into one
 * held key with a repeat delay and read back through pollKey. Settings and world state are saved
 * to, and loaded from, a single record store.
 */
package Gods;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The canvas's run method is the game thread, while paint runs on the UI thread and reads the same
 * fields, so each blocking helper sets its fields before calling repaintNow.
 */
public class Screen extends FullCanvas implements Runnable, CommandListener
{
	// screen state
	
	private static final byte ST_SPLASH = 100;
	/**
	 * State values are only compared with one another through the state field: ST_SPLASH is the
	 * start value and ST_LIST is entered only by showList.
	 */
	private static final byte ST_MENU = 101;
	private static final byte ST_GAME = 102;
	private static final byte ST_HELP = 3;
	private static final byte ST_CREDITS = 4;
	private static final byte ST_LIST = 104;
	
	// key codes
	protected static final byte M_DOWN = -2;
	/**
	 * These negative codes are the Nokia full-canvas codes for the arrow keys, the centre select
	 * key and the two soft keys; pollKey returns raw key codes and every handler switches on these
	 * values.
	 */
	protected static final byte M_UP = -1;
	protected static final byte M_RIGHT = -4;
	protected static final byte M_LEFT = -3;
	protected static final byte M_SOFTKEY_RIGHT = -7;
	protected static final byte M_SOFTKEY_LEFT = -6;
	protected static final byte M_FIRE = -5;	
	
	/**
	 * Every text measurement and row height (wrapText, measureMax, menu, dialog and list layout)
	 * derives from this font.
	 */
	private Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM );
	private Image splashImage;
	private byte state = ST_SPLASH;
	/**
	 * Counts 500 ms splash ticks down; keyPressed drops it to 1 to skip a logo, and paint treats a
	 * value of 0 or below as the final loading screen.
	 */
	private byte splashCounter;
	private Thread thread;
	/**
	 * exiting ends the main loop and turns repaintNow into a no-op; hidden makes the main loop
	 * idle instead of polling keys.
	 */
	private boolean exiting = false, hidden = false;

	/**
	 * These three flags are the first three booleans of the saved record, in this order.
	 */
	static boolean musicEnabled = true;
	static boolean soundEnabled = true;
	static boolean hasSave = false;
	
	/**
	 * heldKey is the last key pressed; pendingKey non-zero marks a release to apply at the next
	 * poll; keyRepeatDelay is -1 after a fresh press, positive while waiting, and 0 while
	 * repeating every poll.
	 */
	private short heldKey = 0;
	private short pendingKey = 0;
	private short keyRepeatDelay = 0;
	/**
	 * Defaults only; the constructor replaces them with the real canvas size, and all layout reads
	 * these statics.
	 */
	static short screenWidth = 176;
	static short screenHeight = 208;
	
	private GameWorld world;
	
	/**
	 * The entry order is the index handleMenuChoice switches on; run swaps the label of entry 0
	 * between the main menu and the in-game menu.
	 */
	protected String mainMenu[] = { "\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u4fdd\u5b58\u6e38\u620f", "\u5e2e\u52a9", "\u5de5\u4f5c\u7ec4", "\u9000\u51fa\u6e38\u620f" };
	
	/**
	 * Per-item flags of the menu currently open; null means every item is selectable.
	 */
	private boolean[] menuEnabled;	
	/**
	 * Index 2 (save) is switched off at the main menu and on in game by run.
	 */
	private boolean[] menuEnabledFlags = new boolean[] {
		true, true, false, true, true, true
		};	
	/**
	 * Non-null only while showMenu runs; paintMenu uses it to choose between drawing the menu and
	 * drawing the plain soft-key images.
	 */
	private String[] currentItems;
	private short[] itemWidths;
	private short maxItemWidth;
	private boolean centered = true;
	/**
	 * Highlighted menu row; showMenu sets it to -1 when the menu is cancelled.
	 */
	private byte selectedIndex = 0;

	protected Image cancelLeftImage, selectRightImage, selectLeftImage, cancelRightImage;
	/**
	 * Three cursor animation frames; the width of frame 0 sets the left margin of menus, dialog
	 * options and lists.
	 */
	protected Image[] cursorImages = { null, null, null };
	
	private String recordStoreName = "gods";
	/**
	 * Shared animation tick, cycled 0..99 by advanceAnim and reset to 0 when a menu or dialog
	 * opens.
	 */
	private byte animFrame = 0;
	/**
	 * Drawn by drawBox in the order top-left, top-right, bottom-left, bottom-right.
	 */
	private Image[] cornerImages = { null, null, null, null };
	/**
	 * helpLines is wrapped once in run. scrollOffset is the first visible help line, or the number
	 * of whole rows the credits are shifted up.
	 */
	private String[] helpLines;
	private short scrollOffset = 0;
	
	/**
	 * Index 0 labels the close button (and the list cancel button), 1 the cancel button and 2 the
	 * confirm button, matching dialog mode bits 4, 2 and 1.
	 */
	protected String[] dialogButtons = { "\u5173\u95ed", "\u53d6\u6d88", "\u786e\u8ba4" };
	private String[] creditLines = { "\u7b56\u5212:\u5f20\u4e09,\u674e\u56db", "\u5236\u4f5c:\u674e\u56db", "\u7f8e\u5de5:\u738b\u4e94", "\u6d4b\u8bd5:\u8d75\u516d" };
	private Image creditsTitleImage;
	private Image digitImage;
	
	// dialog variables
	
	private String[] dialogLines;
	private String[] optionLabels;
	/**
	 * dialogFlags holds the mode bits of the open dialog; dialogLines is non-null only while a
	 * dialog is open, which paintDialog and drawList both check.
	 */
	private int dialogWidth, dialogHeight, dialogFlags;
	private int optionIndex;
	
	// list variables
	
	private int listSelected, listScroll;
	private String[] listItems;
	/**
	 * Column-major table: listColumns[c][row], with the row count taken from column 0.
	 */
	private String[][] listColumns;
	protected String listTitle, listFooter;
	private boolean[] listEnabled;
	private boolean listHasCancel;
	private int[] columnWidths;
	

	/* PUBLIC METHODS */
	
	public Screen() {
		
		// world is still null here, so loadGame must run with applyData false and reads only the
		// three settings flags; run resets splashCounter before using it.
		try {
			// read stored settings only
			loadGame( false );
			
			// The canvas size is only reliable once the FullCanvas exists, so it is read here
			// rather than kept at the defaults.
			Screen.screenWidth = (short)getWidth();
			Screen.screenHeight = (short)getHeight();
			
			// load initial images & frames
			
			splashImage = Image.createImage( "/mt.png" );
			splashCounter = 10;
			
			// start rendering
			
			thread = new Thread( this );
			// The remaining loading runs on this thread, so the splash can be painted while images
			// and text are prepared.
			thread.start();
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	
	/* MIDLET CALLBACKS */
	
	protected void hideNotify() { hidden = true; }
	/**
	 * While hidden, the main loop sleeps 50 ms per pass instead of polling keys.
	 */
	protected void showNotify() { hidden = false; }
	
	
	/* PRIVATE METHODS */
	
	void sleepMs( int millis ) {
		// An interrupt only ends the pause early; callers carry on.
		try { Thread.sleep( millis ); }
		catch( Exception e ) { }
	}	
	
	void advanceAnim() {
		// Wraps at 100 so the tick stays inside a byte; users take it modulo the cursor frame
		// count.
		if( animFrame + 1 < 100 ) animFrame++;
		else animFrame = 0;
	}	
	
	public void run() {
		
		try {
			// Counter 5 paints the first logo four times, 500 ms apart (at 4, 3, 2, 1). At 0 it
			// loads the next logo and breaks without painting. A key press sets the counter to 1,
			// so the next pass reaches 0 at once.
			splashCounter = 5;
			while( splashCounter > 0 ) {
				splashCounter--;
				
				if( splashCounter <= 0 )
				{
					// switch logos
					
					splashImage = Image.createImage( "/box.png" );
					break;
				}
				
				repaintNow();
				sleepMs( 500 );
			}
			
			// The second logo gets three painted ticks before the third image is loaded.
			splashCounter = 4;
			while( splashCounter > 0 ) {
				splashCounter--;
				
				if( splashCounter <= 0 ) {
					// switch logos
					
					splashImage = Image.createImage( "/co.png" );
					break;
				}
				
				repaintNow();
				sleepMs( 500 );
			}
			// This loop has no break. At 0 the last image is loaded and painted once more, and
			// paint, seeing the counter at 0, switches to a black background plus loading text
			// while the rest loads.
			splashCounter = 4;
			while( splashCounter > 0 ) {
				splashCounter--;
				
				if( splashCounter <= 0 ) {
					// switch logos
					
					splashImage = Image.createImage( "/st.png" );
				}
				
				repaintNow();
				sleepMs( 500 );
			}
			
			// Wrapped 6 px narrower than the screen; paint tints lines that start with the heading
			// marker character in a different colour.
			helpLines = wrapText("\u3010\u63cf\u8ff0\u3011\n\u8bdd\u8bf4\u4e09\u5206\u5929\u4e0b\uff0c\u5206\u4e45\u5fc5\u5408\u3002\u5218\uff0c\u5173\uff0c\u5f20\u4e09\u4eba\u65e9\u5df2\u8fd0\u7b79\u5e37\u5e44\u3001\u62db\u8d24\u7eb3\u4ed5\u3001\u6469\u62f3\u64e6\u638c\u3001\u51c6\u5907\u4e00\u7edf\u6c5f\u5c71\u3002\u6e38\u620f\u4e2d\uff0c\u5bcc\u6709\u6311\u6218\u6027\u7684\u63a2\u7d22-\u5efa\u8bbe-\u6269\u5f20\u4f53\u7cfb\uff0c\u80fd\u5e2e\u52a9\u4f60\u65e9\u65e5\u5b9e\u73b0\u5b8f\u56fe\u9738\u4e1a\u3002\n" +
					"\u3010\u89c4\u5219\u3011\n\u8be5\u6e38\u620f\u662f\u4e00\u6b3e\u4ee5\u4e09\u56fd\u4e3a\u80cc\u666f\u7684\u5373\u65f6\u7b56\u7565\u6e38\u620f\uff0c\u73a9\u5bb6\u9700\u8981\u901a\u8fc7\u5149\u6807,\u914d\u5408\u53f3\u952e\u5728\u7a7a\u5730\u4e0a\u4fee\u5efa\u5efa\u7b51\uff0c\u62db\u52df\u5404\u8def\u82f1\u96c4\uff0c\u6536\u96c6\u8d44\u6e90\u7b49\u5b8c\u6210\u5404\u79cd\u6307\u5b9a\u7684\u76ee\u6807\u3002\u6e38\u620f\u4e2d\u4f1a\u6709\u8be6\u7ec6\u63d0\u793a\u3002\n" +
					"\u3010\u64cd\u4f5c\u3011\n\u5de6\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355\uff0c\u8fd9\u65f6\u6309\u53f3\u529f\u80fd\u952e\u53ef\u4ee5\u53d6\u6d88\u83dc\u5355\uff1b\u53f3\u529f\u80fd\u952e\u53ef\u4ee5\u770b\u5404\u79cd\u60c5\u62a5\uff0c\u7ed3\u96c6\u90e8\u961f\uff0c\u5728\u7a7a\u5730\u4e0a\u4fee\u5efa\u5efa\u7b51\uff0c\u5728\u672a\u63a2\u7d22\u533a\u57df\u4fa6\u5bdf\u3002\u65b9\u5411\u952e\u63a7\u5236\u5149\u6807\u79fb\u52a8\u3002\u6570\u5b57\u952e1\u56de\u5230\u57ce\u6c60\uff0c\u6570\u5b57\u952e3\u67e5\u770b\u6b63\u5728\u4fa6\u5bdf\u7684\u5c06\u519b\uff0c\u6570\u5b57\u952e4\u8fdb\u5165\u4eba\u4e8b\u83dc\u5355\uff0c\u6570\u5b57\u952e5\u8fdb\u5165\u5c06\u519b\u83dc\u5355\uff0c\u6570\u5b57\u952e6\u8fdb\u884c\u90e8\u961f\u7ed3\u96c6\uff0c\u6570\u5b57\u952e7\u4fdd\u5b58\u6e38\u620f\uff0c\u6570\u5b57\u952e8\u4fee\u5efa\u5efa\u7b51\uff0c\u6570\u5b57\u952e9\u6307\u6d3e\u5c06\u519b\u8fdb\u884c\u4fa6\u5bdf\u3002\n" +
					"1.\u6570\u5b572\u952e\u5728\u5df1\u65b9\u5efa\u7b51\u4e2d\u8fdb\u884c\u5207\u6362  2.\u8d44\u6e90\u9875\u9762\uff0c\u659c\u6760\u524d\u9762\u7684\u6570\u503c\u4ee3\u8868\u5df2\u7ecf\u83b7\u53d6\u7684\u8d44\u6e90\uff0c\u50a8\u5b58\u5728\u57fa\u5730\u91cc\u9762\u3002\u540e\u9762\u7684\u6570\u503c\u4ee3\u8868\u8d44\u6e90\u7684\u603b\u6570\uff0c\u5b83\u4eec\u7684\u5dee\u503c\u5c31\u662f\u5373\u5c06\u53ef\u4ee5\u83b7\u53d6\u7684\u8d44\u6e90\u3002\n" +
					"\u3010\u63d0\u793a\u3011\n\u83b7\u53d6\u6e38\u620f\u653b\u7565\uff0c\u67e5\u627e\u66f4\u591a\u4fe1\u606f\u8bf7\u7528\u624b\u673a\u8bbf\u95ee\uff1ahttp://wap.studio.example\n" +
					"\u3010\u5ba2\u670d\u3011\n\u793a\u4f8b\u516c\u53f8-\u4e2d\u56fd\u624b\u673a\u5a31\u4e50\u7b2c\u4e00\u95e8\u6237\n\u4e2d\u56fd\u5730\u533a\u72ec\u5bb6\u53d1\u884c\nwww.publisher.example\n\u5ba2\u670d\u7535\u8bdd:010-55501234\nservice@publisher.example\n" +
					"\u3010\u5185\u5bb9\u63d0\u4f9b\u3011\n\u793a\u4f8b\u5de5\u4f5c\u5ba4",  Screen.screenWidth - 6 );

			// load menu & dialog images & frames
			cancelLeftImage = Image.createImage( "/mm.png" );
			// cancelLeftImage and cancelRightImage are drawn when no menu is open, selectLeftImage
			// and selectRightImage while one is up; cancelLeftImage also serves as the back button
			// on the help and credits pages.
			selectLeftImage = Image.createImage( "/ms.png" );
			selectRightImage = Image.createImage( "/rs.png" );
			cancelRightImage = Image.createImage( "/mp.png" );
			cursorImages[0] = Image.createImage( "/ma0.png" ); // cursor frames
			cursorImages[1] = Image.createImage( "/ma1.png" );
			cursorImages[2] = Image.createImage( "/ma2.png" );
			
			// load digits & frame images
	
			digitImage = Image.createImage( "/ft.png" ); // digit graphics
			// Corner images are overlaid by drawBox on every boxed panel.
			cornerImages[0] = Image.createImage( "/f0.png" ); // frame corner
			cornerImages[1] = Image.createImage( "/f1.png" ); // frame corner
			cornerImages[2] = Image.createImage( "/f2.png" ); // frame corner
			cornerImages[3] = Image.createImage( "/f3.png" ); // frame corner

			// create game world
			
			world = new GameWorld( font, this );
			// The world must exist before ST_MENU, because the first pass of the main loop calls
			// showMenu, which calls world.requestRedraw.
			state = ST_MENU;
			
			// init key & render
			
			resetKeys();
			
			// set main loop
			
			repaintNow();
			// Frame timing: each pass is padded to at least 50 ms, measured from the end of the
			// previous pause.
			long time = System.currentTimeMillis();
			while( !exiting ) {
				
				// handle input
				
				if( hidden ) sleepMs( 50 );
				else {
					// Zero means nothing to report, including during the pause before a held key
					// repeats.
					int ev = pollKey();
					if( ev != 0 ) {
						input:
						switch( state ) {
						
							// In game, the left soft key opens the pause menu unless the world has
							// its own menu open. break input then skips world.handleKey. Any other
							// key, or the left soft key while the world's menu is open, falls
							// through to default and reaches the world.
							case ST_GAME:
								switch(ev) {
								
									case M_SOFTKEY_LEFT:
										if( !world.isInMenu() ) {
											// In-game variant: entry 0 gets its other label and
											// save is enabled; the ST_MENU branch below undoes
											// both.
											mainMenu[0] = "\u8f7d\u5165\u6e38\u620f";
											menuEnabledFlags[2] = true;
											selectedIndex = showMenu( mainMenu, true, menuEnabledFlags );
											
											handleMenuChoice(selectedIndex);
											break input;
										}
									
									default:
								}
								
								// send key to game world
								
								world.handleKey(ev);
								break;
								
							default:
						}
					}
					
					// update application states & menus
					
					switch( state ) {
						// The loop blocks inside showMenu until a choice is made. The right soft
						// key is ignored in ST_MENU, so a real index always reaches
						// handleMenuChoice.
						case ST_MENU:
							
							// show main menu
							mainMenu[0] = "\u7ee7\u7eed\u6e38\u620f";
							menuEnabledFlags[2] = false;
							selectedIndex = showMenu( mainMenu, true, menuEnabledFlags );
							handleMenuChoice(selectedIndex);
							
							break;
							
						case ST_GAME:
							// update returning true ends the game: the title image is restored, a
							// fresh world replaces the old one, and the next pass shows the main
							// menu.
							if( world.update() ) {
								splashImage = Image.createImage( "/st.png" );
								world = new GameWorld( font, this );
								state = ST_MENU;
							}
							break;
					}
				}
				
				// pause for next frame
				
				long newTime = System.currentTimeMillis();
				// Example: a pass that took 30 ms sleeps 20 ms; a pass over 50 ms does not sleep.
				if(newTime - time < 50) Thread.sleep(50 - (newTime - time));
				
				time = System.currentTimeMillis();
			}
		} catch( Exception e ) { e.printStackTrace(); }
	}
	
	
	/**
	 * Blocks on the help or credits page. Up and down move scrollOffset with wraparound inside
	 * limit, through stepIndex and a byte cast. A soft key or fire ends the wait, restores the
	 * given state (the parameter shadows the field, hence this.state), clears keys and forces a
	 * world redraw.
	 */
	private void waitForInput(int limit, byte state) {
		
		int k = 1;
		while( k != 0) {
			int ev = pollKey();
			if( ev != 0 ) {
				
				// wait for user input
				
				scrollOffset = (short)(byte)stepIndex(scrollOffset, limit, ev);
				
				switch(ev) {
					case M_SOFTKEY_RIGHT:
					case M_SOFTKEY_LEFT:
					case M_FIRE:
						k = 0;
						// The state is restored before the repaint below, so the closing frame
						// shows the screen underneath.
						this.state = state;
						resetKeys();
						world.requestRedraw(true, true);
					
					default:
				}
				repaintNow();
			}
			sleepMs( 50 );
		}
	}
	
	/**
	 * menuIndex follows mainMenu order; the -1 from a cancelled in-game menu matches no case and
	 * changes nothing.
	 */
	private void handleMenuChoice( int menuIndex ) throws Exception {
		resetKeys();
		switch( menuIndex ) {
					case 0:
						splashImage = null;
					
						// ST_MENU means the game has not started. World resources are loaded here,
						// then the saved game is tried, falling back to a new game.
						if( state == ST_MENU ) { // first entry
							state = ST_GAME;
							world.loadResources();
							if( !loadGame( true ) ) world.newGame();
						} else { // reload saved game
							// In game, reloading is offered only when a save exists. Dialog mode 3
							// shows confirm and cancel, and a result of 1 means confirm.
							if( hasSave ) {
								if( showDialog( "\u73b0\u6709\u8fdb\u5ea6\u5c06\u88ab\u8986\u76d6\uff0c\u4f60\u786e\u8ba4\u8981\u8f7d\u5165\u6e38\u620f?", 3, 0, null, true ) == 1 ) {
									state = ST_GAME;
									if( !loadGame( true ) ) world.newGame();
								}
							}
						}
						
						break;
					
					case 1:
						// paint in ST_GAME never draws splashImage; run reloads it when the game
						// ends.
						splashImage = null;
						state = ST_GAME;
						world.newGame();
						break;
					
					case 2:
						// Saving happens only in game; the entry is also disabled at the main
						// menu.
						if( state == ST_GAME) saveGame();
						break;
					
					case 3:
						byte nextState = state;
						state = ST_HELP;
						scrollOffset = 0;
						repaintNow();
						// Example: with a font height of 14, charHeight is 16, 208/16 gives 13
						// rows, minus 3 is 10. Forty wrapped lines give a limit of 40 - 10 + 2 =
						// 32, so scrollOffset wraps over 0..31.
						int charHeight = font.getHeight() + 2;
						
						waitForInput(helpLines.length - (screenHeight / charHeight - 3) + 2, nextState);
						
						// waitForInput has already restored this state; it is set again here and
						// repainted.
						state = nextState; // return state
						repaintNow();
						break;
					
					case 4:
						byte nextState2 = state;
						state = ST_CREDITS;
						scrollOffset = 0;
						// The title image is loaded each time the credits open; its height reduces
						// the room left for lines.
						creditsTitleImage = Image.createImage( "/work.png" );
						repaintNow();
						
						charHeight = font.getHeight() + 2;
						// Counts the credit lines that do not fit below the title image, which
						// become the scroll range; clamped to 0 when all of them fit.
						int offset = (creditLines.length - (screenHeight - creditsTitleImage.getHeight()) / charHeight);
						if (offset < 0)
							offset = 0;
						waitForInput( offset, nextState2 );
						break;
					
					case 5:
						// In game the player is first asked whether to save; from the main menu
						// the exit is immediate. exiting stops the loop and repaints before
						// control passes to CatMID.shutdown.
						if( state == ST_GAME ) {
							if( showDialog( "\u4fdd\u5b58\u8fdb\u5ea6?", 3, 0, null, true ) == 1 ) saveGame();
						}
						exiting = true;
						CatMID.shutdown();
						break;

			default:
		}//switch
		
	}
	
	
	/* KEY HANDLING */
	
	protected synchronized void resetKeys() {
		// Clears the held key, the pending release and the repeat timer, so a key still down when
		// a modal opens or closes is not read again.
		pendingKey = heldKey = keyRepeatDelay = 0;
	}
	
	
	/**
	 * Raw held key, unaffected by the repeat delay or a pending release.
	 */
	protected int getHeldKey() {
		return heldKey;
	}
	
	
	/**
	 * A fresh press (delay -1) is returned at once and the delay becomes 6, so the next six polls
	 * return 0. From the seventh poll on, the key comes back every poll while it stays held. A
	 * pending release clears keys only after this poll, so a tap shorter than one poll is still
	 * reported once.
	 */
	protected synchronized int pollKey() {
		short key = 0;
		
		// apply repeat timer
		if( keyRepeatDelay > 0 ) {
			keyRepeatDelay--;
		} else if( heldKey != 0 ) { // key held
			key = heldKey;
			if( keyRepeatDelay < 0 ) keyRepeatDelay = 6;
		}
		
		// apply pending key
		if( pendingKey != 0 ) resetKeys();
		
		return key;
	}
	
	
	/* DIALOG HANDLER */
	
	public void commandAction( Command command, Displayable displayable ) {
		// Makes this canvas current again through CatMID.setScreen and asks the world for a full
		// redraw.
		CatMID.setScreen( this );
		world.requestRedraw( true, true );
	}
	
	
	/* RENDERER */
	
	protected void paint( Graphics g ) {
		// Each state repaints the whole screen from scratch; in ST_MENU and ST_GAME the menu and
		// dialog are layered on top of the background.
		g.setFont( font );
		
		switch( state ) {
			
			// render splash screen
			
			case ST_SPLASH:
				
				// white background until the splash sequence ends
				if( splashCounter <= 0 ) g.setColor( 0x0 );
				else g.setColor( 0xffffff );
				
				// clear background
				
				g.fillRect( 0, 0, screenWidth, screenHeight );
				
				// draw image
				
				if(splashImage != null) g.drawImage( splashImage, Screen.screenWidth / 2, Screen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				
				// draw loading text
				
				int charHeight = font.getHeight() + 5;
				if( splashCounter <= 0 ) {
					drawShadowText( "\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 4, Screen.screenHeight - charHeight, g, 0x0, 0xffffff );
				}
				
				break;
				

			
			// render main menu
			
			case ST_MENU:
				
				// clear background
				
				g.setColor( 0x0 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				
				// draw splash image
				
				if( splashImage != null ) g.drawImage(splashImage, Screen.screenWidth / 2, Screen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER );
				
				// draw default menu
					
				paintMenu( g );
				paintDialog( g );
				
				break;
			
			case ST_HELP:

				// draw title bar
				
				charHeight = font.getHeight() + 2;
				int height = charHeight + 3;
				drawFrame( 0, 0, screenWidth, height, g, false, 128, 78, 3289778);
				// The title bar uses drawFrame's raised style; the title is centred by its
				// measured width.
				drawShadowText( "\u5e2e\u52a9", (screenWidth - font.stringWidth( "\u5e2e\u52a9" )) / 2, 2, g, 16777136, 1 );
				
				int y = charHeight + 3;
				
				g.setColor(0);
				g.fillRect(0, y, screenWidth, screenHeight - (charHeight + 3));
				
				// Lines are drawn from scrollOffset until y passes the bottom of the screen; empty
				// lines still advance y, keeping the paragraph gaps.
				for( int a = scrollOffset; a < helpLines.length; a++ ) {
					if( helpLines[a].length() > 0 ){
						g.setColor( helpLines[a].substring( 0, 1 ).equals( "\u3010" ) ? 0xd0d0ff : 0xd0ffd0 );
						g.drawString( helpLines[a], 0, y, Graphics.LEFT | Graphics.TOP );
					}
					
					y += charHeight;
					if( y >= screenHeight ) break;
				}
				
				// show back button
				
				y = screenHeight - cancelLeftImage.getHeight() - 2;
				
				g.drawImage( cancelLeftImage, 1, y, Graphics.LEFT | Graphics.TOP );
				
				break;
			
			case ST_CREDITS:
				
				// show credits
				
				charHeight = font.getHeight() + 2;
				// Block height is the title image + 2 + one row per line. Example: charHeight 16,
				// four lines and a 40 px title give 106, so y = (208 - 106) / 2 = 51. If the block
				// is taller than the screen, it is shifted up by scrollOffset whole rows instead.
				height = (charHeight * creditLines.length) + creditsTitleImage.getHeight() + 2;
				y = (screenHeight - height) / 2;
				if( y < 0 ) y = -scrollOffset*charHeight;
				
				int centerX = screenWidth / 2;
				
				g.setColor( 0x0 );
				g.fillRect( 0, 0, screenWidth, screenHeight );
				
				g.drawImage( creditsTitleImage, centerX, y, Graphics.HCENTER | Graphics.TOP );
				
				y += creditsTitleImage.getHeight() + 2;
				
				g.setColor( 0xffffe0 );
				for(int n=0; n < creditLines.length; n++) {
					g.drawString( creditLines[n], centerX, y, Graphics.HCENTER| Graphics.TOP );
					y += charHeight;
				}
				
				// show back button
				
				y = screenHeight - 1;
				g.drawImage( cancelLeftImage, 1, y, Graphics.LEFT | Graphics.BOTTOM );
				
				break;
			
			// The world paints first, so the pause menu and dialogs overlay it.
			case ST_GAME:
			
				// render game image
				
				world.paint(g);
				
				// draw game menu
			
				paintMenu( g );
				paintDialog( g );
				
				break;
			
			// The list box covers the whole screen; the footer label sits at the left fifth only
			// when the selected row is enabled, and cancel sits at the right.
			case ST_LIST:
				
				// draw background frame
				
				drawBox( g, 0, 0, screenWidth, screenHeight );
				
				// show list contents
				
				drawList( g, listItems, listColumns, columnWidths, listEnabled, listSelected, listScroll, 6, 6, screenWidth - 12, screenHeight - 18 - font.getHeight() );
				
				// show ok
				
				y = screenHeight - 2;
				if( ( listEnabled == null || listEnabled[listSelected] ) && listFooter != null )
					drawLabel( screenWidth / 5, y - 6, g, listFooter );
				
				// show cancel
				
				if( listHasCancel ) drawLabel( screenWidth - ( screenWidth / 5), y - 6, g, dialogButtons[0] );
				
				break;
		}
	}
	
	// draw a menu at the bottom screen
	
	private void paintMenu(Graphics g) {
		
		// draw soft key images at the bottom corners
		
		int x, y = Screen.screenWidth - 1;
		// y first holds the right-edge x for right-aligned soft-key images; it is reused below as
		// the row y.
		int finaly = Screen.screenHeight - 1;
		
		// With no menu open, both soft-key images are drawn, except in game while the world shows
		// its own menu.
		if( currentItems == null ) {
			if ( state != ST_GAME || !world.isInMenu() ) {
				g.drawImage(cancelLeftImage, 1, finaly, Graphics.LEFT | Graphics.BOTTOM );
				g.drawImage(cancelRightImage, y, finaly, Graphics.RIGHT | Graphics.BOTTOM );
			}
		} else {
			
			// get animation frame
			
			int animIndex = ( ( animFrame / 2 ) % cursorImages.length);
			
			// show menu items
			
			g.drawImage( selectLeftImage, 1, finaly, Graphics.LEFT | Graphics.BOTTOM );
			// The right select image appears only after the game has started, since showMenu
			// ignores the right soft key in ST_MENU.
			if( state != ST_MENU ) // if not the first entry (game not started)
				g.drawImage( selectRightImage, y, finaly, Graphics.RIGHT | Graphics.BOTTOM );
			
			// draw background
			
			int width = maxItemWidth + 16 + cursorImages[0].getWidth();
			
			// Example: six items with a font height of 14 give (14 + 2) * 6 + 12 = 108 px; with bg
			// false the box stays at the top-left corner.
			int menuHeight = (font.getHeight() + 2) * currentItems.length + 12;
			int menu_x = 0, menu_y = 0;
			if( centered ) {
				menu_x = (Screen.screenWidth - width) / 2;
				menu_y = (Screen.screenHeight - menuHeight) / 2;
			}
			
			drawBox( g, menu_x, menu_y, width, menuHeight );
			
			// show menu items
			
			y = menu_y + 6;
			int charHeight = font.getHeight() + 2;
			int leftMargin = cursorImages[0].getWidth();
			x = menu_x + leftMargin + 6 + 1;
			// The cursor frame is (animFrame / 2) % 3, so it changes every second tick.
			for( int i = 0; i < currentItems.length; i++ ) {
				boolean selected = ( i == selectedIndex );
				// The selection bar spans the inner width, and the cursor is right-aligned just
				// left of the item text.
				if( selected ) {
					
					// render selection bar
					
					g.setColor( 0x816e53 );
					g.fillRect(menu_x + 6, y, width - 12 + 1, charHeight);
					g.drawImage( cursorImages[animIndex], x - 2, y + (charHeight / 2), Graphics.RIGHT | Graphics.VCENTER );
				}
				
				// Disabled entries are greyed and can't be landed on, because showMenu skips them.
				if( menuEnabled != null && !menuEnabled[i] )
					drawShadowText(currentItems[i], x, y, g, 0x7f7f7f, 0x101010);
				else
					drawShadowText(currentItems[i], x, y, g, selected ? 0xffffa0 : 0xffffff, 0x010101);
				
				y += charHeight;
			}
		}
	}
	
	
	/* HELPER FUNCTIONS */
	
	void repaintNow() {
		// serviceRepaints blocks until paint has finished, so each modal loop renders
		// synchronously between polls.
		if( exiting ) return;
		repaint(); serviceRepaints();
	}
	
	
	/**
	 * A shadow of exactly 0 means no shadow, so callers that want a near-black shadow pass 1 or
	 * 0x010101.
	 */
	static void drawShadowText( String text, int x, int y, Graphics g, int color,
			int shadow ) {
		if( shadow != 0 ) {
			g.setColor( shadow );
			g.drawString( text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
		}
		
		g.setColor( color );
		g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
	}
	
	
	/**
	 * A release is recorded only while a key is held, and it is applied by the next pollKey rather
	 * than here, so the key is still reported once; which key was released is not checked.
	 */
	protected synchronized void keyReleased( int key ) {
		if( heldKey == 0 ) return;
		pendingKey = -1;
	}
	
	
	/**
	 * During the splash, with more than one tick left, a press only shortens the countdown and is
	 * not recorded as a key. The same key again does nothing. A different key pressed while one is
	 * held gets a delay of 0, so it is reported on the next poll and repeats every poll with no
	 * initial pause.
	 */
	protected synchronized void keyPressed( int key ) {
		if( state == ST_SPLASH && splashCounter > 1 ) {
			splashCounter = 1; // skip intro
		} else
			
		if( heldKey != key )
		{
			// bind first new key
			if( heldKey == 0 )
				keyRepeatDelay = -1;
			
			// set held key
			else keyRepeatDelay = 0;
			heldKey = (short)key;
			pendingKey = 0;
		}
	}
	
	
	/**
	 * x is the horizontal centre and y the bottom edge; the frame is text width + 12 by font
	 * height + 6.
	 */
	void drawLabel( int x, int y, Graphics g, String text ) {
		int width = font.stringWidth( text ) + 12;
		int height = font.getHeight() + 6;
		x -= width / 2; y -= height;
		
		drawFrame( x, y, width, height, g, false, 0x593c21, 0x1d0a00, 0x816e53);
		
		drawShadowText( text, x + 6, y + 3, g, 0xffffff, 0x010101 );
	}
	
	
	/**
	 * a must have at least one element, and w, when given, at least as many; w receives each width
	 * and the largest is returned as a short.
	 */
	short measureMax( String[] a, short[] w ) {
		short max = (short)font.stringWidth( a[0] );
		
		if( w != null )
			w[0] = max;
		
		for( int i = 1; i < a.length; i++ ) {
			short s = (short)font.stringWidth( a[i] );
			if( w != null )
				w[i] = s;
			
			if( max < s )
				max = s;
		}
		
		return max;
	}
	
	
	/**
	 * Greedy per-character wrapping: a character that would push the line past wrapWidth starts a
	 * new line, so words may split anywhere. Example: 4 px characters and a 10 px width turn
	 * 'abcd' into 'ab' and 'cd'. Each newline ends a line, so two newlines give an empty line, and
	 * a trailing newline adds nothing. A first character wider than wrapWidth yields an empty line
	 * ahead of it.
	 */
	String[] wrapText( String text, int wrapWidth ) {
		Vector lines = new Vector();
		
		int len = text.length();
		String ms = "";
		
		for( int i = 0; i < len; i++ ) {
			char c = text.charAt( i );
			if( c == '\n' ) {
				lines.addElement( ms );
				ms = "";
				continue;
			}
			
			String b = ms + c;
			if( font.stringWidth( b ) > wrapWidth ) {
				lines.addElement( ms );
				ms = "" + c;
			} else ms = b;
		}
		
		if( ms.length() > 0 ) lines.addElement( ms );
		
		String[] result = new String[lines.size()];
		for( int i = 0; i < lines.size(); i++ )
			result[i] = (String)lines.elementAt( i );
		
		lines.removeAllElements();
		return result;
	}
	
	
	/* DRAWING FUNCTIONS */
	
	// draw the game border with shadow
	
	void drawBox( Graphics g, int x, int y, int width, int height ) {
		// draw shadow
		
		width -= 1; height -= 1;
		// Width and height were reduced by one because drawRect covers width + 1 pixels, which
		// keeps the outlines inside the requested area. Layers: a black shadow offset 3 px, a red
		// base, a brown panel inset 5, two-tone outlines, then the four corner images.
		g.setColor( 0x0 );
		g.fillRect( x + 3, y + 3, width, height );
		g.setColor( 0xcf0000 );
		g.fillRect( x, y, width, height );
		
		// draw background
		
		g.setColor( 0x593c21 );
		g.fillRect( x + 5, y + 5, width - 9, height - 10 );
		
		// draw border
		g.setColor( 0xad8e42 );
		g.drawRect( x, y + 1, width, height - 2 );
		g.drawRect( x + 4, y + 4, width - 7, height - 8 );
		
		
		g.setColor( 0xf7df7b );
		g.drawRect( x + 1, y, width - 1, height );
		g.setColor( 0x0 );
		g.drawRect( x + 5, y + 5, width - 9, height - 10 );
		
		// draw corners
		g.drawImage( cornerImages[0], x, y, Graphics.TOP | Graphics.LEFT );
		g.drawImage( cornerImages[1], x + width, y, Graphics.TOP | Graphics.RIGHT );
		g.drawImage( cornerImages[2], x, y + height, Graphics.BOTTOM | Graphics.LEFT );
		g.drawImage( cornerImages[3], x + width, y + height, Graphics.BOTTOM | Graphics.RIGHT );
	}
	
	
	// draw border frame
	
	void drawFrame( int x, int y, int width, int height, Graphics g, boolean sunken,
			int background, int darkBorder, int lightBorder ) {
		
		// Raised: background fill, light top and left edges, dark bottom and right edges. Sunken
		// swaps the edge colours and fills with a fixed colour, ignoring background. The corner
		// pixels are not painted by the edges.
		if( !sunken ) {
			g.setColor( background );
			g.fillRect(x, y, width, height);
			
			g.setColor( lightBorder );
			g.fillRect( x, y + 1, 1, height - 2 );
			g.fillRect( x + 1, y, width - 2, 1 );
			
			g.setColor( darkBorder );
			g.fillRect( x + 1, y + height - 1, width - 2, 1 );
			g.fillRect( x + width - 1, y + 1, 1, height - 2 );
		} else {
			g.setColor( 0x2f2f );
			g.fillRect( x + 1, y + 1, width - 2, height - 2 );
			
			g.setColor( darkBorder );
			g.fillRect( x, y + 1, 1, height - 2 );
			g.fillRect( x + 1, y, width - 2, 1 );
			
			g.setColor( lightBorder );
			g.fillRect( x + 1, y + height - 1, width - 2, 1 );
			g.fillRect( x + width - 1, y + 1, 1, height - 2 );
		}
	}
	
	
	// move cursor left and right
	
	static int moveCursor( int pos, int limit, int event ) {
		// Left and right wrap around: pos 5 with limit 6 goes right to 0, and pos 0 goes left to
		// 5. Any other event returns pos unchanged, so callers may pass every key. With a limit of
		// 0, left yields -1.
		switch( event ) {
			case M_RIGHT:
				if( pos + 1 < limit ) pos++;
				else pos = 0;
				break;
			
			case M_LEFT:
				if( pos > 0 ) pos--;
				else pos = limit - 1;
				break;
		}
		
		return pos;
	}
	
	
	// move cursor up and down
	
	static int stepIndex( int pos, int limit, int event ) {
		// Same wrapping rule for up and down: pos 4 with limit 5 goes down to 0. Other events
		// leave pos as it is.
		switch( event ) {
			case M_DOWN:
				if( pos + 1 < limit ) pos++;
				else pos = 0;
				break;
			
			case M_UP:
				if( pos > 0 ) pos--;
				else pos = limit - 1;
				break;
		}
		
		return pos;
	}
	
	
	/* USER INTERFACE */
	
	// load game from records
	
	boolean loadGame( boolean applyData ) {
		// Returns true only when a record was parsed to the end. Any record-store exception ends
		// the load and returns false.
		boolean result = false;
		RecordStore rs = null;
		
		try {
			// open database and loop through records
			
			rs = RecordStore.openRecordStore( recordStoreName, true );
			int created;
			// Record ids start at 1; the first non-empty record is taken, and saveGame keeps only
			// one.
			for( created = 1; created < rs.getNextRecordID(); created++ ) {
				if( rs.getRecordSize( created ) > 0 ) {
					byte[] data = rs.getRecord( created );
					if( data == null ) continue;
					
					// parse record
					
					ByteArrayInputStream bis = new ByteArrayInputStream( data,0,data.length );
					DataInputStream dis = new DataInputStream( bis );
					
					// The order must match saveGame: music, sound, save flag, then world data. A
					// read failure leaves result false but keeps the flags already read.
					try {
						// load settings
						
						Screen.musicEnabled = dis.readBoolean();
						Screen.soundEnabled = dis.readBoolean();
						Screen.hasSave = dis.readBoolean();
						
						// load world data
						
						if( applyData ) world.readState( dis );
						result = true;
					} catch( Exception e ) { }
					
					dis.close();
					// Only the first non-empty record is read. Afterwards the store is closed and,
					// on success with applyData, world.readState is called once more with null to
					// finish loading.
					break;
				}
			}
			
			// close records
			
			rs.closeRecordStore();
			
			// let the world finish loading
			
			if( result && applyData ) world.readState( null );
		} catch( Exception e ) { }
		
		return result;
	}
	
	
	// save game to records
	
	void saveGame() {
		// Serialises the three settings and the world into memory first, then replaces the whole
		// store with a single record, and confirms with a message dialog.
		RecordStore rs = null;
		
		// create data stream
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( bos );
		
		// write to stream
		
		try {
			try {
				// write settings
				
				dos.writeBoolean( Screen.musicEnabled );
				dos.writeBoolean( Screen.soundEnabled );
				// hasSave is set before it is written, so the stored flag is true and the in-game
				// load entry works after a restart.
				Screen.hasSave = true;
				dos.writeBoolean( Screen.hasSave );
				
				// write game data
				
				world.writeState( dos );
				// The store is deleted so the record added below is the only one. Any exception in
				// this block, including the one raised when the store doesn't exist yet on a first
				// save, is swallowed, and the bytes written so far are still stored.
				RecordStore.deleteRecordStore( recordStoreName );
			} catch( Exception e ) { }
			
			dos.close();
			byte[] data = bos.toByteArray();
			
			// add data
			
			rs = RecordStore.openRecordStore( recordStoreName, true );   
			// The store is recreated empty, so this record takes the first id that loadGame scans.
			rs.addRecord( data, 0, data.length );
			rs.closeRecordStore();
			
			// show message
			
			showMessage( GameWorld.texts[7] );
		} catch( Exception e ) {
			// a failed add leaves the store open, and an open store cannot be deleted by later saves
			try { if( rs != null ) rs.closeRecordStore(); } catch( Exception e2 ) { }
		}
	}
	
	
	/**
	 * Mode 4 shows only a close button with no timeout, so this blocks until the player dismisses
	 * it.
	 */
	void showMessage( String message ) {
		showDialog( message, 4, 0, null, true );
	}
	
	
	// mode bits: 1 = confirm, 2 = cancel, 4 = close; 0 = plain message
	
	int showDialog( String s, int mode, int delay, String[] options, boolean wait ) {
		// Blocks until a result: 1 confirm, 2 cancel, 4 close; a plain dialog (mode 0) closes on
		// any key with 4. delay, counted in loop passes, auto-closes close or plain dialogs with
		// 1. With options, the chosen index is packed from bit 8 up: confirm on the third option
		// returns 1 | (2 << 8) = 513.
		world.requestRedraw( true, true );
		
		dialogWidth = screenWidth;
		// A plain message is sized to its text plus 12 px padding; every other mode spans the
		// screen width.
		if( mode == 0 ) dialogWidth = font.stringWidth( s ) + 12;
		
		dialogFlags = mode;
		dialogLines = wrapText( s, dialogWidth - 12 );
		dialogHeight = dialogLines.length * (font.getHeight() + 1);
		
		// Example: two lines at a font height of 14 with mode 3 give 2 * 15 + 24 + 12 = 66 px.
		if( dialogFlags != 0 )
			dialogHeight += font.getHeight() + 6 + 4; // button height
		if( options != null ) {
			optionLabels = options;
			dialogHeight += options.length * (font.getHeight() + 1);
		}

		dialogHeight += 12;
		
		int result = 0;
		optionIndex = 0;
		
		repaintNow();

		// wait for input
		
		int timer = 0;
		
		animFrame = 0;
		resetKeys();
		while( result == 0 ) {
			
			// handle input
			
			int ev = pollKey();
			if( ev != 0 ) {
				if( dialogFlags == 0 ) result = 4;
				else {
					// Up and down move the option cursor with wraparound; other keys leave it
					// unchanged.
					if( options != null ) optionIndex = stepIndex( optionIndex, options.length, ev );
					
					switch( ev ) {
						// The right soft key prefers cancel over close when both bits are set.
						case M_SOFTKEY_RIGHT:
							if((dialogFlags & 2) == 2) {
								result = 2;
							} else {
								if((dialogFlags & 4) == 4) {
									result = 4;
								}
							}
							break;
						
						// Left or fire sets confirm, but if the close bit is also set, it
						// overrides to 4.
						case M_SOFTKEY_LEFT:
						case M_FIRE:
							if((dialogFlags & 1) == 1) {
								result = 1;
							}
							if((dialogFlags & 4) == 4) {
								result = 4;
							}
							break;
					}
				}
			}
			
			// render frame
			
			repaintNow();
			advanceAnim();
			
			sleepMs( 50 );
			// Each pass takes at least 50 ms plus a repaint, so delay is measured in such passes;
			// a delay of 0 never times out.
			timer++;
			
			// check delay timer
			
			if( delay > 0 && timer > delay ) {
				if(((dialogFlags & 4) == 4) || ( dialogFlags == 0) )
					result = 1;
			}
		}
		
		resetKeys();
		// optionLabels is non-null here only when options were given, so plain dialogs return the
		// bare result.
		if( optionLabels != null ) result |= optionIndex << 8;
		
		dialogLines = null;
		optionLabels = null;
		
		// With wait set, the world is redrawn after the dialog fields are cleared, so the box
		// disappears at once.
		if( wait ) {
			world.requestRedraw( true, true );
			repaintNow();
		}
		
		return result;
	}
	
	/**
	 * Anchored to the bottom of the screen unless the dialog is plain, which is centred. Text
	 * lines come first, then options with a cursor animated every tick (animFrame % 3). Example
	 * buttons: 176 / 5 = 35, so close or cancel is centred at x 141 and confirm at x 35, both with
	 * bottoms at 200; close and cancel share the right slot.
	 */
	private void paintDialog(Graphics g) {
		
		// draw text
		
		if(dialogLines == null) return;
		
		int charHeight = font.getHeight() + 1;
		int y = Screen.screenHeight - dialogHeight;
		int x;
		if(dialogFlags == 0) y = (Screen.screenHeight - dialogHeight) / 2;
		int dialogY = y;
		x = (Screen.screenWidth - dialogWidth) >> 1;
		
		drawBox( g, x, y, dialogWidth, dialogHeight );
		int maxLines = ((dialogHeight - 12) / charHeight) - 1;
		if(maxLines < 1) maxLines = 1;
		x += 6; y += 6;
		
		for(int a = 0; a < dialogLines.length; a++) {
			drawShadowText(dialogLines[a], x, y, g, 0xffffff, 0x010101);
			y += charHeight;
		}
		
		 // get menu options
			if( optionLabels != null ) {
				x = x + cursorImages[0].getWidth();
				
				for( int i = 0; i < optionLabels.length; i++ ) {
					drawShadowText(optionLabels[i], x + 2, y, g, i == optionIndex ? 0xffffa0 : 0xffffff, 0x010101);
					
					if( i == optionIndex )
						g.drawImage( cursorImages[animFrame % cursorImages.length], x, y + (charHeight/2), Graphics.RIGHT | Graphics.VCENTER );
					
					y+=charHeight;
				}
			}
		
		//draw small dialog buttons at the bottom
		x = Screen.screenWidth / 5; // first 2/10 of screen
		y = Screen.screenHeight - 6 - 2;
		
		if((dialogFlags & 4) == 4) {
			drawLabel( Screen.screenWidth - x, y, g, dialogButtons[0]);
		}
		
		if((dialogFlags & 2) == 2) {
			drawLabel( Screen.screenWidth - x, y, g, dialogButtons[1] );
		}
		
		if((dialogFlags & 1) == 1) {
			drawLabel( x, y, g, dialogButtons[2]);
		}
	}
	
	// display a list in full canvas view
	
	int showList( String[] colLabels, String[][] cols, boolean[] enabled, String ok, boolean hasCancel, String title ) {
		// Blocks in ST_LIST until a row is accepted or cancelled, then restores the previous
		// state. Returns the selected row, or -1 on cancel.
		listTitle = title;
		listFooter = ok;
		byte nextState = state;
		listScroll = 0;
		listItems = colLabels;
		listColumns = cols;
		listEnabled = enabled;
		listHasCancel = hasCancel;
		state = ST_LIST;
		
		columnWidths = computeColumnWidths( colLabels, cols, Screen.screenWidth );
		
		// show the list
		
		listScroll = 0;
		listSelected = 0;
		repaintNow();
		
		int i = 1;
		while (i != 0) {
			
			int ev = pollKey();
			if( ev != 0 ) {
				// read user input
				
				switch( ev ) {
					case Screen.M_SOFTKEY_LEFT:
					case Screen.M_FIRE:
						
						// Accepting needs a footer label and an enabled selected row; otherwise
						// left or fire does nothing.
						if( listFooter != null &&
							( enabled == null || enabled[listSelected] ) ) i = 0;
						break;
					
					// Without a cancel button the right soft key is ignored.
					case Screen.M_SOFTKEY_RIGHT:
						if( !hasCancel ) break;
						
						// return cancel flag
						
						listSelected = -1;
						i = 0;
						break;
				}
				
				// handle scrolling
				
				listScroll = Screen.moveCursor( listScroll, listColumns.length - 1, ev );
				// Left and right move listScroll over 0..cols.length-2 hidden columns with
				// wraparound; up and down move the row over cols[0].length rows. After a cancel,
				// ev is the right soft key, which neither call changes, so -1 survives.
				listSelected = Screen.stepIndex( listSelected, listColumns[0].length, ev );
			}
			
			// render next frame
			
			if(i != 0) {
				repaintNow();
				sleepMs( 50 );
				advanceAnim();
			}
		}
		
		// restore previous screen
		
		listTitle = null;
		listEnabled = null;
		listItems = null;
		listColumns = null;
		columnWidths = null;
		// The previous state is restored after the list fields are cleared, then the world is
		// fully redrawn.
		state = nextState;
		
		world.requestRedraw( true, true );
		resetKeys();
		repaintNow();
		
		return listSelected;
	}
	
	// figure out the width of each column
	
	int[] computeColumnWidths( String[] labels, String[][] cols, int table_width ) {
		// Each width is the larger of the widest cell and the label + 6, plus 6. Leftover space is
		// shared out evenly: widths 46 and 56 with an 8 px arrow in a 176 px table gain (176 - 102
		// - 8) / 2 = 33 each, becoming 79 and 89. labels, when given, needs an entry per column.
		int[] widths = new int[cols.length];
		int width = 0;
		
		 // get max column widths
		for( int i = 0; i < cols.length; i++ ) {
			widths[i] = measureMax( cols[i], null );
			if( labels != null ) {
				int labelWidth = font.stringWidth( labels[i] ) + 6;
				if( widths[i] < labelWidth )
					widths[i] = labelWidth;
			}
			
			widths[i] += 6;
			width += widths[i];
		}
		
		// fill extra space
		
		int arrow_width = cursorImages[0].getWidth();
		if( ( width + arrow_width ) < table_width ) {
			int a = ( (table_width - width) - arrow_width) / cols.length;
			for( int i = 0; i < widths.length; i++ )
				widths[i] += a;
		}
		
		return widths;
	}
	
	
	// draw a list of columns
	
	int drawList( Graphics g, String[] labels, String[][] cols, int[] widths, boolean[] enabled, int sel, int startCol, int x, int y, int table_width, int table_height ) {
		// Draws the optional title, the column labels, a scrollbar and the visible rows. Column 0
		// stays fixed while columns 1..startCol are hidden. Returns the first row drawn.
		table_width += 1;
		
		int originalY = y;
		
		int charHeight = font.getHeight() + 2;
		int arrow_width = cursorImages[0].getWidth();
		
		// show list title
		
		if(listTitle != null) {
			int a = font.stringWidth( listTitle );
			drawShadowText( listTitle, x + ( (table_width - a) / 2 ), y, g, 0xffffa0, 1 );
			y += charHeight;
			table_height -= charHeight;
		}
		
		// The title and the header each take one row's worth of the available height.
		int rows = (table_height / (charHeight));
		
		if( labels != null )
			rows--; // subtract header
		
		// get table location
		
		int label_x = x + arrow_width;
		g.setClip( x, y, table_width, table_height );
		
		// columns label
		
		if( labels != null ) {
			for( int i = 0; i < labels.length; i++ ) {
				// Hidden columns 1..startCol are skipped, so the next visible label slides left
				// next to column 0.
				if( i > 0 && i <= startCol )
					continue; // support label scrolling
				
				if( label_x > x + table_width )
					break;
				
				// draw label background
				
				if( i == 0 )
					drawFrame( x, y, widths[i] + arrow_width, 
							charHeight + 2, g, false, 0x593c21, 0x1d0a00, 0x816e53 );
				else drawFrame( label_x, y, widths[i], charHeight + 2, g, false,
						0x593c21, 0x1d0a00, 0x816e53 );
				
				// label scroll indicator
				
				if( i == 0 && labels.length > 3 ) {
					// '<' shows that columns are hidden on the left; '>' shows while startCol + 2
					// is below the label count.
					String scroll_label = "";
					if( startCol > 0 ) scroll_label += "<";
					if( startCol + 2 < labels.length ) scroll_label += ">";
					drawShadowText( scroll_label, x + 2, y + 1, g, 0xffffa0, 0x101010 );
				}
				drawShadowText( labels[i], label_x + 3, y + 1, g, 0xffffff, 0x010101);
				
				label_x += widths[i];
			}
			
			y += charHeight + 2;
		}
		
		// draw scrollbar
		
		if( cols[0].length > 1 ) {
			// A 10 px track with a 24 px thumb: thumbY = (trackHeight - 24) * sel / (rows - 1), so
			// the first row sits at the top and the last at the bottom. Example: track 124, 11
			// rows, sel 5 gives 100 * 5 / 10 = 50.
			int scrollbarHeight = table_height - charHeight - 2;
			g.setColor( 0x7f7f8f );
			g.fillRect( x, y, 10, scrollbarHeight );
			
			int thumbY = ( (scrollbarHeight - 24) * sel) / (cols[0].length - 1);
			
			g.setColor( 0x75905d );
			g.fillRect(x, y + thumbY, 10, 24);
			g.setColor( 0xfaffd1 );
			g.drawRect(x, y + thumbY, 9, 23);
		}
		
		// draw the list
		
		int charPivot = sel - rows + 3;
		
		// charPivot = sel - rows + 3 keeps two rows below the selection in view: 8 rows with sel
		// 10 draws rows 5..12. It is one row further down while a dialog is open, and clamped to 0
		// near the top.
		if( dialogLines != null ) charPivot += 1;
		if(charPivot < 0) charPivot = 0;
		
		// draw each row
		
		for( int i = charPivot; i < (charPivot + rows)
			&& i < cols[0].length; i++ ) {
			
			// draw selection bar
			
			if( i == sel ) {
				// The selection bar starts right of the 10 px scrollbar.
				g.setColor( 0x816e53 );
				g.fillRect( x + 10, y, table_width, charHeight );
				g.setClip( x, originalY, table_width, table_height );
			}
			
			// draw each column
			
			int local_x = x + arrow_width + 3;
			for( int c = 0; c < cols.length; c++ ) {
				if( c > 0 && c <= startCol )
					continue;
				
				if( local_x > x + table_width )
					break;
				
				// draw column
				
				String s = cols[c][i];
				
				// Disabled rows use a dim colour with a shadow; enabled rows alternate between two
				// colours by row parity and have no shadow.
				if( enabled != null && !enabled[i] ) {
					drawShadowText( s, local_x, y, g, 0xe8f8f8f, 1);
				} else {
					drawShadowText( s, local_x, y, g, i % 2 == 1 ? 0xffffff : 0xffffb0, 0);
				}
				
				local_x += widths[c];
			}
			
			y += charHeight;
		}
		
		g.setClip( 0, 0, screenWidth, screenHeight );
		
		// The full-screen clip is restored before returning, so later drawing is not cut to the
		// table.
		return charPivot;
	}
	
	
	// draw a string with 5x8 digit images
	
	int drawNumber( Graphics g, int x, int y, String n ) {
		
		// The digit strip holds 5x8 glyphs: 0-9, then '-' at 10 and '/' at 11. A 5 px clip window
		// shows one glyph while the strip is shifted left by value * 5. A space leaves a gap.
		// Example: "12/30" is 25 px wide.
		for( int i = 0; i < n.length(); i++ ) {
			char c = n.charAt( i );
			int value = 0;
			
			if( c != ' ' ) {
				if( c == '-' ) value = 10;
				else if( c == '/' ) value = 11;
				else value = c - '0';
				
				g.setClip( x, y, 5, 8 );
				g.drawImage(digitImage, x - (value * 5), y, Graphics.TOP | Graphics.LEFT );
			}
			
			x += 5;
		}
		
		g.setClip( 0, 0, screenWidth, screenHeight );
		return n.length() * 5;
	}
	
	
	// format a number as a string
	
	protected String formatNumber( int value, int places, boolean leadingSpaces ) {
		// With places of 0 or less, the digit count of value is used. Digits are built right to
		// left. With leadingSpaces false, positions after the last non-zero digit become spaces:
		// 42 with 5 places gives "   42". With it true they stay zeros: "00042". Too few places
		// keep only the low digits: 12345 with 3 gives "345".
		int original = value;
		String result = "";
		
		if( places <= 0 ) {
			places = 1;
			while( original >= 10 ) {
				original /= 10;
				places++;
			}
		}
		
		boolean done = false;
		for( int i = 0; i < places; i++ ) {
			int digit = value % 10;
			result = (done ? ' ' : ((char)('0' + digit))) + result;
			
			value /= 10;
			if( value <= 0 && !leadingSpaces ) done = true;
		}
		return result;
	}
	
	
	// displays a short menu with optional background
	byte showMenu( String[] labels, boolean bg, boolean[] disabled ) {
		
		// create menu
		
		centered = bg;
		// Blocks until a choice and returns its index, or -1 when the right soft key cancels
		// outside ST_MENU. The labels array is held only while open. disabled must mark at least
		// one entry enabled, or skipping never ends.
		currentItems = labels;
		menuEnabled = disabled;
		itemWidths = new short[currentItems.length];
		selectedIndex = 0;
		animFrame = 0;
		
		// get menu metrics
		
		maxItemWidth = measureMax( currentItems, itemWidths );
		
		// render frame
		
		world.requestRedraw( true, true );
		repaintNow();
		
		// wait for selection
		
		resetKeys();
		
		int i = 1;
		while (i != 0) {
			
			advanceAnim();
			
			int ev = pollKey();
			if( ev != 0 ) {
				// move menu bar
				
				selectedIndex = (byte)Screen.stepIndex( selectedIndex, currentItems.length, ev);
				// Up/down and left/right both move the bar, each with wraparound.
				selectedIndex = (byte)Screen.moveCursor( selectedIndex, currentItems.length, ev);
				
				// skip disabled entries
				
				if( menuEnabled != null && !menuEnabled[selectedIndex] ) {
					// Landing on a disabled entry keeps moving in the same direction; n - 1 acts
					// as -1 modulo n. Example: six items with 2 disabled: down from 1 lands on 2
					// and moves to 3; up from 3 moves to (2 + 5) % 6 = 1.
					int offset = ( ev == Screen.M_UP || ev == Screen.M_LEFT ) ? (currentItems.length - 1) : 1;
					while( !menuEnabled[selectedIndex] )
						selectedIndex = (byte)( (selectedIndex + offset) % currentItems.length );
				}
				
				switch( ev ) {
					case Screen.M_SOFTKEY_LEFT:
					case Screen.M_FIRE:
						i = 0;
						break;
					
					case Screen.M_SOFTKEY_RIGHT:
						// At the main menu the right soft key is ignored, so there is always a
						// choice.
						if( state == Screen.ST_MENU ) break;
						
						i = 0;
						selectedIndex = -1;
						break;
				}
				
			}
			
			// render next frame
			
			if( i != 0 ) {
				repaintNow();
				sleepMs( 50 );
			}
		}
		
		// assign back menu state
		
		resetKeys();
		currentItems = null;
		itemWidths = null;
		world.requestRedraw( true, true );
		// At the main menu no repaint is made here; the next menu or state change repaints.
		if( state != ST_MENU) repaintNow();
		return selectedIndex;
	}
}
