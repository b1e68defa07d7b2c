/*
 * Runs a word-finding game on a 9-column letter grid of 64 rows. startLevel fills the grid with
 * dictionary words, and each cursor move stamps a rising id into cellIds. A word read backward
 * along that path from the cursor is looked up by binary search over the dictionary and scored.
 * updateAnimation is the per-tick state machine: it reveals a new bottom row when dropTimer runs
 * out, moves the cursor, commits words, and flies each removed word's letters one at a time into
 * the word strip. drawBoard keeps boardImage as a cache that repaints only changed cells, and all
 * state is static, saved per mode into App.saveData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends PageScreen
{
	/**
	 * Rows to reveal beyond the visible board for each level; levels past the last entry reuse 48.
	 * With 10 visible rows, level 0 needs rowCount to reach 18.
	 */
	static final int[] levelLimits= { 8, 10, 12, 16, 20, 24, 28, 32, 34, 36, 38, 39, 40, 42, 43, 44, 45, 46, 47, 48};

	/**
	 * Set by the constructor; static code such as startLevel and loadGame uses it to change
	 * commands.
	 */
	static GameScreen instance;

	/**
	 * rowCount at which the level is cleared (state 2); also the denominator of the right-hand
	 * progress bar.
	 */
	static int targetRows;

	/** game state 1:playing, 2:target rows reached, 4:next level, 32:game over */
	static int state;

	/**
	 * Always 576 after startLevel: 64 rows of 9 cells, index = row*9 + column.
	 */
	static int cellCount;

	/**
	 * Rows revealed so far; only cells below rowCount*9 are reachable, and the board scrolls so
	 * the last revealed row sits at the bottom.
	 */
	static int rowCount;

	/**
	 * Ticks since the last row drop or committed word; a row drops once it passes 200-(level>>1),
	 * e.g. 190 at level 20.
	 */
	static int dropTimer;

	/** cursor move offsets: left, right, up, down */
	static final int[] offsets={ -1, 1, -9, 9 };

	/** next cell word sequence id */
	static int nextId;

	/** current cell index */
	static int cursor;

	/** cell index where the selection started */
	static int anchor;

	/** id of cells to be selected */
	static int selectedId;

	/**
	 * Zero-based; shown as level+1, and it raises word scores and shortens the drop interval.
	 */
	static int level;

	static int score;

	/**
	 * Bombs left, 3 per new game; each # press with bombs>0 spends one, and paintContent draws one
	 * marker per bomb.
	 */
	static int bombs;

	/** popup score */
	static int comboScore;

	/** popup score position */
	static int popupX, popupY;

	/** char matrix, 0 is none */
	static byte[] letters;

	/** cell word sequence ids */
	static int[] cellIds;

	/** removed char matrix */
	static byte[] removedLetters;

	/** word removing temp */
	static int[] cellRuns;

	/** word removing list */
	static int[] chain;

	/** current cell index in list */
	static int chainIndex;

	/**
	 * Number of committed word tails queued in chain; chainIndex trails it while their letters
	 * fly.
	 */
	static int chainLength;

	/**
	 * Slot count of the word being flown into the strip; 0 hides the strip.
	 */
	static int wordLength;

	/**
	 * Letters that have landed in the strip, by slot; 0 marks a slot still empty.
	 */
	static byte[] wordBuffer=new byte[128];

	/**
	 * True while a letter is in flight; stepFly clears it on landing.
	 */
	static boolean animating;

	static byte flyChar;

	/**
	 * wordBuffer slot the flying letter lands in.
	 */
	static int flyIndex;

	/**
	 * Flight length in pixels: the larger of vertical and horizontal travel, so progress of 8 per
	 * tick holds on the dominant axis.
	 */
	static int flyDistance;

	/** char move position */
	static int flyProgress;

	/**
	 * Screen position of the source cell, from columnX/rowY.
	 */
	static int flyStartX, flyStartY;

	/**
	 * Top-left of the target slot in the word strip.
	 */
	static int flyEndX, flyEndY;

	/** key repeat counter */
	static int keyRepeat;

	/** current key code */
	static int keyCode;

	/** input range shift Y offset */
	static int shakeOffset;

	/** char height */
	static int charHeight;

	/** text line height */
	static int rowHeight;

	/** board area height */
	static int boardHeight;

	/**
	 * Rows that fit in boardHeight at 13 pixels each; boardImage holds one more for the row being
	 * scrolled out.
	 */
	static int visibleRows;

	/** input range start pixel position */
	static int boardX, boardY;

	static int wordY;

	/** image cache for performance */
	static Image boardImage;

	/**
	 * Screen-sized copy of the static frame from drawStatic; paintContent starts every frame by
	 * drawing it.
	 */
	static Image screenImage;

	/**
	 * Bomb counter icon, and the image drawn at a flying letter's straight-line position.
	 */
	static Image markerImage, flyImage;

	/**
	 * Supplies the explosion frames drawn over cells whose cellIds is negative.
	 */
	static FrameSheet frameSheet;

	/**
	 * Graphics of boardImage; drawTile and drawBoard compare against it by identity to pick
	 * cache-only behaviour.
	 */
	static Graphics boardGraphics;

	static Graphics screenGraphics;

	/** visible cell char state */
	static byte[] drawnState;

	/** current cell draw color */
	static int[] drawnColor;

	/**
	 * Its line height sets charHeight and rowHeight.
	 */
	static BitmapFont font;

	/** high score rank of score, <0 none */
	static int rank;

	/**
	 * 0: words are found automatically after every move; 1: FIRE marks the start and end of a
	 * word. Also selects the save slot.
	 */
	static byte mode;

	/** word dictionary */
	static byte[] dictText;

	/** word string start offset, last=char count */
	static int[] dictOffsets;

	/**
	 * Number of dictionary words, one per byte of the .bin resource.
	 */
	static int dictCount;

	public static Random random=new Random();

	/**
	 * startLevel depends on what this sets (instance, visibleRows, dictText), so it can only run
	 * after construction.
	 */
	GameScreen()
	{
		instance=this;

		backgroundImage=App.backImage;
		titleImage=App.menuImage;
		font=App.fontBold;
		charHeight=font.getLineHeight();
		rowHeight=font.getLineHeight()+4;
		// Height left for the board inside the 156-pixel body after the top and bottom border
		// frames.
		boardHeight=156-PageScreen.tiles.getFrameHeight(14)-PageScreen.tiles.getFrameHeight(2);
		textColor=16777215;

		// Cells are 13 pixels square; e.g. a 140-pixel area gives 10 visible rows and a 117 by 143
		// cache image.
		visibleRows=boardHeight/13;
		boardImage=Image.createImage(9*13,(1+visibleRows)*13);
		boardGraphics=boardImage.getGraphics();
		screenImage=Image.createImage(176,220);
		screenGraphics=screenImage.getGraphics();
		// Static parts are painted once here; paintContent only draws the changing values over
		// them.
		drawStatic(screenGraphics);
		wordY=188-(PageScreen.tiles.getFrameHeight(14)+13)/2;
		loadDictionary();
		addCommand(App.nextCommand);
		addCommand(App.pauseCommand);
	}

	/** paint forground cache */
	void drawStatic(Graphics g)
	{
		paintTiledBackground(g);
		int bodyY=32;
		int bodyH=156;
		int bodyX=0;
		int bodyW=130;
		paintTitle(g);
		PageScreen.paintHeaderPanel(g,bodyX,bodyY,bodyW,bodyH,backgroundImage);
		g.clipRect(128,0,47,220);
		// Three labelled strips at body offsets 0, 1/4 and 1/2; paintContent prints level, score
		// and bomb markers just below each.
		paintEdgeStrip(g,128,bodyY,47,rowHeight,true);
		g.setColor(16776960);
		PageScreen.setFont(font);
		PageScreen.drawText(g,App.text(91),132,bodyY+rowHeight/2,Graphics.VCENTER|Graphics.LEFT);
		g.setColor(16776960);
		paintEdgeStrip(g,128,bodyY+bodyH/4,47,rowHeight,true);
		PageScreen.drawText(g,App.text(90),132,bodyY+rowHeight/2+bodyH/4,Graphics.VCENTER|Graphics.LEFT);
		paintEdgeStrip(g,128,bodyY+bodyH/2,47,rowHeight,true);
		g.setColor(16776960);
		PageScreen.drawText(g,App.text(92),132,bodyY+rowHeight/2+bodyH/2,Graphics.VCENTER|Graphics.LEFT);
	}

	void paintContent(Graphics g)
	{
		// Clip is saved because the board drawing narrows it and the overlays after it need the
		// full area again.
		int savedClipX=g.getClipX();
		int savedClipY=g.getClipY();
		int savedClipW=g.getClipWidth();
		int savedClipH=g.getClipHeight();
		int bodyY=32;
		int bodyH=156;
		int bodyX=0;
		int bodyW=130;
		int buttonY=bodyY+boardHeight+PageScreen.tiles.getFrameHeight(2);

		g.drawImage(screenImage,0,0,Graphics.TOP|Graphics.LEFT);
		PageScreen.setFont(font);
		g.setColor(720381);
		// Values are centred in the 47-pixel right column, one row below the labels drawn by
		// drawStatic.
		PageScreen.drawText(g,""+(level+1),153,bodyY+4+rowHeight+rowHeight/2,Graphics.VCENTER|Graphics.HCENTER);
		PageScreen.drawText(g,""+score,153,bodyY+rowHeight+4+rowHeight/2+bodyH/4,Graphics.VCENTER|Graphics.HCENTER);
		// Two markers per row: i&1 picks the right-anchored column at x 150 or 170, i/2 the row.
		for(int i=0; i<bombs; i++)
			g.drawImage(markerImage,130+(1+(i&1))*20,bodyY+bodyH/2+rowHeight+4+i/2*markerImage.getHeight(),Graphics.TOP|Graphics.RIGHT);

		g.setClip(savedClipX,savedClipY,savedClipW,savedClipH);
		// Clips to the whole rows of the board, centred in boardHeight, so the extra cached row
		// and shake motion stay hidden.
		g.clipRect(bodyX+PageScreen.tiles.getFrameWidth(1),bodyY+PageScreen.tiles.getFrameHeight(2)+(boardHeight-visibleRows*13)/2,bodyW-PageScreen.tiles.getFrameWidth(1)*2,visibleRows*13);
		// Passing shakeOffset in y eases the board into place after a drop and slides it away when
		// a level is cleared.
		drawBoard(g,bodyX+PageScreen.tiles.getFrameWidth(1),bodyY+PageScreen.tiles.getFrameHeight(2)+shakeOffset,bodyW-PageScreen.tiles.getFrameWidth(1)*2,boardHeight);
		g.setClip(savedClipX,savedClipY,savedClipW,savedClipH);
		drawWord(g);
		// Left bar grows from buttonY with dropTimer; halfway through the interval it is half of
		// boardHeight.
		int timerHeight=boardHeight*dropTimer/(200-(level>>1));
		int timerY=buttonY-timerHeight;
		if(timerHeight>8)
			PageScreen.drawVerticalBorder(g,bodyX,timerY,timerHeight,19,20,21);
		// Right bar shows rowCount as a fraction of targetRows; the check avoids dividing by zero.
		if(targetRows>0)
		{
			int progressHeight=boardHeight*rowCount/targetRows;
			int progressY=buttonY-progressHeight;
			if(progressHeight>8)
				PageScreen.drawVerticalBorder(g,bodyW-PageScreen.tiles.getFrameWidth(1),progressY,progressHeight,19,20,21);
		}
		if(animating)
			drawFlyingChar(g);
		drawPopup(g);
		if(state==32)
			paintBoxDefault(g,App.text(68),10,110-rowHeight,110,rowHeight*2);
		if(state==4)
			paintBoxDefault(g,App.text(81)+(level+1)+".",10,110-rowHeight,110,rowHeight*2);
	}

	/** shadow=7181123, tile=7712814, rim=878592, light=9879385 */
	static void drawTile(Graphics g,int x,int y,int lightColor,int fillColor,int rimColor)
	{
		// Only the cached board gets the 14-pixel shadow square, which also erases the old cell;
		// tiles drawn straight on screen skip it.
		if(g==boardGraphics)
		{
			g.setColor(7181123);
			g.fillRect(x-1,y-1,14,14);
		}
		g.setColor(fillColor);
		g.fillRect(x,y,12,12);
		g.setColor(lightColor);
		g.fillRect(x,y,11,1);
		g.fillRect(x,y,1,11);
		g.setColor(rimColor);
		g.fillRect(x+1,y+13-2,11,1);
		g.fillRect(x+13-2,y+1,1,11);
	}

	/**
	 * Draws the last word's score at popupX/popupY while comboScore is non-zero; updateAnimation
	 * raises it 4 pixels per tick.
	 */
	static void drawPopup(Graphics g)
	{
		if(comboScore!=0)
		{
			PageScreen.setFont(App.fontBold);
			g.setColor(16711680);
			PageScreen.drawText(g,comboScore+"",popupX,popupY,Graphics.BOTTOM|Graphics.LEFT);
		}
	}

	/** check word */
	static boolean inWord(int i)
	{
		// True when cell i leads, through lettered neighbours whose ids rise by exactly 1, to the
		// cell holding nextId; only the first matching neighbour is followed.
		if(cellIds[i]>0)
		{
			if(cellIds[i]==nextId)
				return true;
			if(letters[i]!=0)
			{
				for(int d=0; d<4; d++)
				{
					// E.g. ids 5, 6, 7 on adjacent lettered cells with nextId 7: the 5 cell steps
					// to 6, then to 7, and returns true.
					if(i+offsets[d]>=0&&i+offsets[d]<cellCount&&cellIds[i+offsets[d]]==cellIds[i]+1&&letters[i+offsets[d]]!=0)
						return inWord(i+offsets[d]);
				}
			}
		}
		return false;
	}

	/** draw char */
	static void drawLetter(Graphics g,char letter,int x,int y)
	{
		g.setColor(16777215);
		// Centres the glyph at x+6 in the 12-pixel face and vertically in the 13-pixel cell; &0xFF
		// keeps bytes above 127 positive.
		App.fontBold.drawChar(g,(char)(letter&0xFF),x+6,y+(13-charHeight)/2,Graphics.TOP|Graphics.HCENTER,0);
	}

	/**
	 * Screen x of a cell's column, valid once drawBoard has set boardX; e.g. index 20 is column 2,
	 * boardX+26.
	 */
	static int columnX(int index)
	{
		return boardX+(index%9)*13;
	}

	/**
	 * Screen y of a cell's row; boardY moves up 13 pixels per revealed row, so the result follows
	 * the scrolling.
	 */
	static int rowY(int index)
	{
		return boardY+(index/9)*13;
	}

	/** render character matrix to image */
	static void drawBoard(Graphics g,int x,int y,int width,int height)
	{
		// With the cache Graphics, repaints changed cells of the visible rows into boardImage;
		// with a screen Graphics, positions and blits that image.
		if(g==boardGraphics)
		{
			int cacheIndex=0;
			// The first cached row is rowCount-1-visibleRows, so the row scrolling out keeps a
			// place; cacheIndex counts cells from that row to match the image.
			int i=Math.max(0,rowCount-1-visibleRows)*9;
			int minRow=Math.max(0,rowCount-1-visibleRows);
			for(int row=i/9; row<rowCount; row++)
			{
				for(int col=0; col<9; col++)
				{
					// drawnState holds the letter last painted in this slot so unchanged cells are
					// skipped; updateAnimation sets it to -1 after every drop to force a full
					// repaint.
					boolean changed=drawnState[cacheIndex]!=(letters[i]|removedLetters[i]);
					int cellX=13*col;
					int cellY=(row-minRow)*13;
					boolean redraw;
					// The cursor cell is always repainted with three concentric discs forming a
					// ring; drawnColor 0 makes it repaint again once the cursor leaves.
					if(cursor==i)
					{
						if(removedLetters[i]!=0)
							drawTile(g,cellX,cellY,9879385,7712814,878592);
						else
							drawTile(g,cellX,cellY,16026949,15556895,13438465);
						drawCircle(g,cellX-1,cellY-1,14,255);
						drawCircle(g,cellX,cellY,12,16776960);
						drawCircle(g,cellX+1,cellY+1,10,removedLetters[i]!=0?7712814:15556895);
						drawnColor[cacheIndex]=0;
						redraw=true;
					}
					else if(cellIds[i]>0&&cellIds[i]>nextId-14&&((mode==0&&inWord(i))||(selectedId>0&&cellIds[i]>=selectedId)||cellIds[i]==nextId))
					{
						// Highlighted: a path cell within the last 13 ids that links to the cursor
						// in mode 0, lies in the selection in mode 1, or holds the cursor's id.
						redraw=changed||drawnColor[cacheIndex]!=15556895;
						drawnColor[cacheIndex]=15556895;
					}
					else
					{
						// Cells that drop out of the highlighted path lose their id, so later path
						// walks stop there.
						if(cellIds[i]>0)
							cellIds[i]=0;
						if(removedLetters[i]!=0)
						{
							redraw=changed||drawnColor[cacheIndex]!=7712814;
							drawnColor[cacheIndex]=7712814;
						}
						else
						{
							redraw=changed||drawnColor[cacheIndex]!=12891278;
							drawnColor[cacheIndex]=12891278;
						}
					}
					if(redraw)
					{
						// Three tile styles keyed by drawnColor: removed letter, plain,
						// highlighted.
						if(drawnColor[cacheIndex]==7712814)
							drawTile(g,cellX,cellY,9879385,7712814,878592);
						else if(drawnColor[cacheIndex]==12891278)
							drawTile(g,cellX,cellY,14274225,12891278,7756589);
						else if(drawnColor[cacheIndex]==15556895)
							drawTile(g,cellX,cellY,16026949,15556895,13438465);
						// A removed letter stays visible until startFly takes it.
						if(letters[i]!=0)
							drawLetter(g,(char)letters[i],cellX,cellY);
						else if(removedLetters[i]!=0)
							drawLetter(g,(char)removedLetters[i],cellX,cellY);
						drawnState[cacheIndex]=(byte)(letters[i]|removedLetters[i]);
					}
					// Negative ids run a bomb explosion: -4 counts up one per pass, drawing frames
					// 3, 2, 1 and 0, and the highlight colour set here makes the next pass repaint
					// a plain tile.
					if(cellIds[i]<0)
					{
						cellIds[i]++;
						frameSheet.drawMapped(g,-cellIds[i],cellX,cellY);
						drawnColor[cacheIndex]=15556895;
					}
					i++;
					cacheIndex++;
				}
			}
		}
		else
		{
			// Shows at most visibleRows+1 rows; boardY puts the last revealed row at the bottom of
			// the centred area, and boardX/boardY are kept for columnX and rowY.
			int drawRows=Math.min(rowCount,1+visibleRows);
			// (width-117)/2 centres the 9 columns of 13 pixels.
			boardX=x+1+(width-117)/2;
			boardY=y+height-rowCount*13-(height-13*visibleRows)/2;
			int visibleY=y+height-drawRows*13-(height-13*visibleRows)/2;
			g.clipRect(boardX,visibleY,9*13,drawRows*13);
			g.drawImage(boardImage,boardX,visibleY,Graphics.TOP|Graphics.LEFT);
		}
	}

	static void drawWord(Graphics g)
	{
		// Centres wordLength slots in the 130-pixel body, e.g. 5 letters start at x 32; empty
		// slots are skipped without advancing, so landed letters sit side by side from the left of
		// that span.
		if(wordLength>0)
		{
			PageScreen.setFont(App.fontBold);
			int startX=0+(130-13*wordLength)/2;
			for(int i=0; i<wordLength; i++)
			{
				if(wordBuffer[i]!=0)
				{
					drawTile(g,startX,wordY,9879385,7712814,878592);
					drawLetter(g,(char)wordBuffer[i],startX,wordY);
					startX+=13;
				}
			}
		}
	}

	static void drawFlyingChar(Graphics g)
	{
		// Linear position between start and end; flyImage marks the straight path while the tile
		// rides an arc.
		int flyX=(flyEndX*flyProgress+flyStartX*(flyDistance-flyProgress))/flyDistance;
		int baseY=(flyEndY*flyProgress+flyStartY*(flyDistance-flyProgress))/flyDistance;
		g.drawImage(flyImage,flyX,baseY,Graphics.TOP|Graphics.LEFT);
		// Arc offset is k*(d-p)*p/d² with k = min(3*(startY-endY), 32), zero at both ends and k/4
		// midway; a flight from y 100 to 180 with d 80 gives k -240, lifting the tile 60 pixels at
		// p 40.
		int arcY=baseY+Math.min(3*(flyStartY-flyEndY),32)*(flyDistance-flyProgress)*flyProgress/(flyDistance*flyDistance);
		drawTile(g,flyX,arcY,9879385,7712814,878592);
		drawLetter(g,(char)flyChar,flyX,arcY);
	}

	static void startFly(int cellIndex,int targetSlot)
	{
		// Clearing removedLetters lets drawBoard repaint the source cell empty and lets
		// updateAnimation pick the next letter.
		flyChar=removedLetters[cellIndex];
		removedLetters[cellIndex]=0;
		flyIndex=targetSlot;
		flyStartX=columnX(cellIndex);
		flyStartY=rowY(cellIndex);
		// Same slot geometry as drawWord: centred span plus 13 pixels per slot.
		flyEndX=0+(130-13*wordLength)/2+13*targetSlot;
		flyEndY=wordY;
		flyDistance=Math.max(flyEndY-flyStartY,Math.abs(flyEndX-flyStartX));
		flyProgress=0;
		animating=true;
	}

	static void stepFly()
	{
		// On arrival the letter lands in its wordBuffer slot and the next letter may start.
		flyProgress+=8;
		if(flyProgress>=flyDistance)
		{
			wordBuffer[flyIndex]=flyChar;
			animating=false;
		}
	}

	/**
	 * Quadratic in length and scaled by level: 4 letters score 4*3*5/2 = 30 at level 0 and 60 at
	 * level 5.
	 */
	static int wordScore(int length)
	{
		return length*(length-1)*(5+level)/2;
	}

	/** add current word to removing list */
	static void commitWord(int wordIndex)
	{
		// A negative index means no word was found and nothing changes.
		if(wordIndex>=0)
		{
			// Finding a word resets the drop countdown.
			dropTimer=0;
			// Length comes from the dictionary entry, so exactly that many cells are removed,
			// walking back from the cursor by descending ids.
			int wordLen=dictOffsets[wordIndex+1]-dictOffsets[wordIndex];
			int tailCell=cursor;
			// Only the tail cell is queued; updateAnimation rebuilds the rest of the run from
			// cellRuns.
			chain[chainLength++]=cursor;
			comboScore=wordScore(wordLen);
			popupX=columnX(tailCell);
			popupY=rowY(tailCell);
			score+=comboScore;
			for(int i=0; i<wordLen; i++)
			{
				// cellRuns keeps the path ids because drawBoard clears cellIds of cells that lose
				// their letter.
				cellRuns[tailCell]=cellIds[tailCell];
				removedLetters[tailCell]=letters[tailCell];
				letters[tailCell]=0;
				tailCell=findNeighbor(tailCell,nextId-i-1);
			}
			App.vibrate();
		}
	}

	/** mark current word for clearing */
	static void checkWord()
	{
		// Reads letters backward from the cursor by descending ids, stopping at the selection
		// start or after 128 letters, then commits only an exact dictionary match.
		byte[] cells=new byte[128];
		int cell=cursor;
		int pos=nextId;
		int[] result=new int[1];
		int length=0;
		do
		{
			cells[length++]=letters[cell];
			pos--;
			cell=findNeighbor(cell,pos);
		}
		while(cell>=0&&pos>=selectedId&&pos>nextId-128);
		int wordIndex=searchWord(cells,result);
		// result[0] is 0 only for an exact match, as findPrefix defines.
		if(result[0]==0)
		{
			commitWord(wordIndex);
			App.vibrate();
		}
	}

	void updateAnimation()
	{
		// Each call is one tick: a running page transition comes first, then per-state handling;
		// all paths except leaving after game over end by repainting the board cache and screen.
		if(transitionState!=0)
			super.updateAnimation();
		else if(state==2)
		{
			// Level cleared: shakeOffset starts at -4 and doubles each tick, sliding the board up;
			// once it passes boardHeight the level-complete message waits for FIRE.
			shakeOffset*=2;
			if(boardHeight<Math.abs(shakeOffset))
			{
				wordLength=0;
				comboScore=0;
				state=4;
				addCommand(App.continueCommand);
				lastKeyCode=0;
			}
		}
		else if(state==4)
		{
			try
			{
				int action=PageScreen.mapKeyCode(keyCode);
				// fire
				if(action==Canvas.FIRE)
				{
					state=1;
					// FIRE advances the level and rebuilds the board; both key codes are cleared
					// so the press does not also act in the new level.
					level++;
					keyCode=0;
					lastKeyCode=0;
					removeCommand(App.continueCommand);
					startLevel(level);
				}
			}
			catch(Exception e)
			{
			}
		}
		else if(state==32)
		{
			try
			{
				int action=PageScreen.mapKeyCode(keyCode);
				// fire
				if(action==Canvas.FIRE)
				{
					// The game-over state is saved before leaving; a ranked score goes to name
					// entry, any other marks the slot empty and returns to the menu.
					saveGame();
					if(rank>=0)
					{
						App.nameEntryPage.addCommand(App.quitCommand);
						App.nameEntryPage.removeCommand(App.doneCommand);
						App.nameEntryPage.startInput(HighScores.nameEntered?HighScores.defaultName:"",App.text(42),10,false);
						App.show(App.nameEntryPage);
						SoundPlayer.stopPlayback();
					}
					else
					{
						App.setSavedGame(mode,false);
						App.show(App.menuPage);
					}
					return;
				}
			}
			catch(Exception e)
			{
			}
		}
		else if(state!=32)
		{
			// Letter flight for the oldest queued word: walk its run backward from the tail by
			// descending cellRuns, noting the earliest cell still holding a removed letter.
			if(chainIndex<chainLength)
			{
				int cell=chain[chainIndex];
				int lastRemoved=-1;
				int previous=lastRemoved;
				do
				{
					previous=cell;
					if(removedLetters[cell]!=0)
						lastRemoved=cell;
					cell=findRunNeighbor(cell,cellRuns[cell]-1);
				}
				while(cell>=0);
				// If that is the run's first cell, nothing has flown yet: size the strip and fly
				// it to slot 0. Later letters go to slot wordLength-tailId+cellId-1, so in a run
				// with ids 7..10 (wordLength 4) the id-8 cell lands in slot 1 and the tail in slot
				// 3.
				if(lastRemoved==previous&&lastRemoved>=0)
				{
					wordLength=cellRuns[chain[chainIndex]]-cellRuns[previous]+1;
					for(int i=0; i<wordLength; i++)
						wordBuffer[i]=0;
					startFly(lastRemoved,0);
				}
				else if(animating)
					stepFly();
				else if(lastRemoved>=0)
					startFly(lastRemoved,wordLength-cellRuns[chain[chainIndex]]+cellRuns[lastRemoved]-1);
				else
				{
					// All letters landed: zero the run's cellRuns so findRunNeighbor cannot reach
					// it again, then move to the next queued word.
					cell=chain[chainIndex];
					do
					{
						int previousRun=cellRuns[cell]-1;
						cellRuns[cell]=0;
						cell=findRunNeighbor(cell,previousRun);
					}
					while(cell>=0);
					chainIndex++;
				}
			}
			dropTimer++;
			// key 0 drops a new row at once
			if(dropTimer>200-(level>>1)||keyCode==Canvas.KEY_NUM0)
			{
				// A drop scrolls the board up one row; shakeOffset 13 then halves each tick, and
				// every cache slot is invalidated because rows shift in boardImage.
				shakeOffset=13;
				rowCount++;
				dropTimer=0;
				if(keyCode==Canvas.KEY_NUM0)
					lastKeyCode=0;
				for(int i=0; i<drawnState.length; i++)
					drawnState[i]=-1;
				// Once rows exceed the visible count, the row just scrolled out loses its ids, and
				// if all 9 of its cells hold letters the game ends.
				if(rowCount>visibleRows)
				{
					int filled=0;
					for(int i=(rowCount-visibleRows-1)*9; i<(rowCount-visibleRows)*9; i++)
					{
						cellIds[i]=0;
						if(letters[i]!=0)
							filled++;
					}
					if(filled==9)
					{
						// Game over: undo the drop, keep the cursor's id, swap the next command
						// for done and compute the high-score rank.
						state=32;
						cellIds[cursor]=nextId;
						shakeOffset=0;
						rowCount--;
						removeCommand(App.nextCommand);
						addCommand(App.doneCommand);
						rank=HighScores.rankOf(score);
						App.vibrate();
						App.playSound(8);
					}
					else
					{
						// Otherwise the cursor is pushed down a row at a time until it is inside
						// the visible rows, extending its path ids.
						while(cursor<(rowCount-visibleRows)*9)
						{
							cursor+=9;
							nextId++;
							cellIds[cursor]=nextId;
						}
						if(rowCount>=targetRows)
						{
							state=2;
							shakeOffset=-4;
							App.playSound(7);
						}
					}
				}
			}
			if(shakeOffset!=0)
				shakeOffset/=2;
			if(comboScore!=0)
			{
				// Score popup rises 4 pixels per tick and is parked at 0 once above y 32.
				popupY-=4;
				if(popupY<32)
					popupY=0;
			}
			int action=0;
			// A held key repeats every tick after the first two; keyPressed resets keyRepeat.
			if(keyRepeat++>1&&lastKeyCode!=0)
				keyCode=lastKeyCode;
			try
			{
				action=PageScreen.mapKeyCode(keyCode);
			}
			catch(IllegalArgumentException e)
			{
			}
			boolean moved=false;
			switch(action)
			{
				case Canvas.UP:
					// Moves stay between the first visible row and the last revealed row; left and
					// right use cursor%9 so they never wrap past a row end.
					if(cursor+offsets[2]>=Math.max(rowCount-visibleRows,0)*9)
					{
						moved=true;
						cursor+=offsets[2];
					}
					break;
				case Canvas.LEFT:
					if(cursor+offsets[0]>=0&&cursor%9>0)
					{
						moved=true;
						cursor+=offsets[0];
					}
					break;
				case Canvas.RIGHT:
					if(cursor+offsets[1]<cellCount&&cursor%9<8)
					{
						moved=true;
						cursor+=offsets[1];
					}
					break;
				case Canvas.DOWN:
					if(cursor+offsets[3]<rowCount*9)
					{
						moved=true;
						cursor+=offsets[3];
					}
					break;
				// Mode 1: the first FIRE on a letter anchors a selection at the current id, the
				// next checks the selected letters and clears it; lastKeyCode is cleared so FIRE
				// never repeats.
				case Canvas.FIRE:
					if(mode==1)
					{
						if(selectedId==0&&letters[cursor]!=0)
						{
							selectedId=nextId;
							anchor=cursor;
						}
						else
						{
							checkWord();
							selectedId=0;
						}
					}
					lastKeyCode=0;
			}
			// key # uses a bomb
			if(keyCode==Canvas.KEY_POUND&&bombs>0)
			{
				// The bomb clears the cursor and its visible neighbours without column wrap,
				// starting the -4 explosion countdown; a selection whose anchor is cut off is
				// dropped.
				letters[cursor]=0;
				cellIds[cursor]=-4;
				for(int i=0; i<4; i++)
					if(cursor+offsets[i]>=Math.max(rowCount-visibleRows,0)*9&&cursor+offsets[i]<rowCount*9&&Math.abs(cursor%9-(cursor+offsets[i])%9)<2)
					{
						letters[cursor+offsets[i]]=0;
						cellIds[cursor+offsets[i]]=-4;
					}
				if(selectedId!=0&&!inWord(anchor))
					selectedId=0;
				bombs--;
				lastKeyCode=0;
			}
			// Each move spends a new id; only a lettered cell takes it, so empty cells break the
			// path.
			if(moved)
			{
				int oldId=0;
				nextId++;
				if(letters[cursor]!=0)
				{
					oldId=cellIds[cursor];
					cellIds[cursor]=nextId;
				}
				if(mode==0)
				{
					// Mode 0 looks up a word after every move and commits the longest one found.
					commitWord(findWordIndex());
				}
				else if(mode==1)
				{
					if(selectedId!=0)
					{
						// Stepping back onto the selected path rewinds nextId to that cell's id
						// and clears every later id, trimming the selection there.
						if(oldId>=selectedId)
						{
							nextId=oldId;
							cellIds[cursor]=nextId;
							for(int i=Math.max(0,rowCount-1-visibleRows)*9; i<rowCount*9&&i<cellIds.length; i++)
								if(cellIds[i]>oldId)
									cellIds[i]=0;
						}
						if(!inWord(anchor))
							selectedId=0;
					}
				}
			}
		}
		// Consumes the press so it acts once unless repeated through lastKeyCode.
		keyCode=0;
		drawBoard(boardGraphics,0,0,boardImage.getWidth(),boardImage.getHeight());
		repaint();
		serviceRepaints();
	}

	protected void keyPressed(int keyCode)
	{
		if(keyCode==-10)
			return;
		if(transitionState!=0)
		{
			transitionState=0;
			return;
		}
		keyRepeat=0;
		// Codes -21 and -22 go to PageScreen's handling instead of the game and do not repeat.
		if(keyCode==-21||keyCode==-22)
		{
			lastKeyCode=0;
			super.keyPressed(keyCode);
		}
		else
		{
			// Other keys are kept for the next tick, both as the pending press and as the repeat
			// source.
			lastKeyCode=keyCode;
			GameScreen.keyCode=lastKeyCode;
		}
	}

	public void onHide()
	{
	}

	/**
	 * Stops key repeat.
	 */
	public void resetSlide()
	{
		lastKeyCode=0;
	}

	/**
	 * Switches mode and starts a new game at level 0.
	 */
	static void setMode(byte mode)
	{
		GameScreen.mode=mode;
		resetGame();
	}

	/** save game state to array */
	static boolean saveGame()
	{
		try
		{
			// Layout: 11 ints, 576 letter bytes, then 576 cellIds ints, 2924 bytes in all, copied
			// into the 3500-byte slot at 500+3500*mode; removedLetters, cellRuns and the flight
			// queue are not written.
			ByteArrayOutputStream bytes=new ByteArrayOutputStream();
			DataOutputStream dataStream=new DataOutputStream(bytes);
			dataStream.writeInt(level);
			dataStream.writeInt(score);
			dataStream.writeInt(bombs);
			dataStream.writeInt(cursor);
			dataStream.writeInt(nextId);
			dataStream.writeInt(anchor);
			dataStream.writeInt(selectedId);
			dataStream.writeInt(rowCount);
			dataStream.writeInt(dropTimer);
			dataStream.writeInt(state);
			dataStream.writeInt(shakeOffset);
			dataStream.write(letters,0,letters.length);
			for(int i=0; i<cellIds.length; i++)
			{
				dataStream.writeInt(cellIds[i]);
			}
			byte[] data=bytes.toByteArray();
			System.arraycopy(data,0,App.saveData,500+3500*mode,data.length);
			App.setSavedGame(mode,true);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	/** load game state from array */
	static boolean loadGame()
	{
		try
		{
			// Reads in the order saveGame writes; returns false on success and true if reading
			// fails, the reverse of saveGame.
			ByteArrayInputStream bytes=new ByteArrayInputStream(App.saveData,500+3500*mode,3500);
			DataInputStream dataStream=new DataInputStream(bytes);
			level=dataStream.readInt();
			// startLevel runs first to allocate the arrays and reset per-level fields; the saved
			// values then overwrite its random board.
			startLevel(level);
			score=dataStream.readInt();
			bombs=dataStream.readInt();
			cursor=dataStream.readInt();
			nextId=dataStream.readInt();
			anchor=dataStream.readInt();
			selectedId=dataStream.readInt();
			rowCount=dataStream.readInt();
			dropTimer=dataStream.readInt();
			state=dataStream.readInt();
			shakeOffset=dataStream.readInt();
			dataStream.read(letters,0,letters.length);
			for(int i=0; i<cellIds.length; i++)
			{
				cellIds[i]=dataStream.readInt();
			}
			// Restores the commands matching the saved state.
			instance.addCommand(state!=32?App.nextCommand:App.doneCommand);
			if(state==4)
				instance.addCommand(App.continueCommand);
		}
		catch(Exception e)
		{
			return true;
		}
		// Rebuilds the board cache from the loaded cells.
		drawBoard(boardGraphics,0,0,boardImage.getWidth(),boardImage.getHeight());
		return false;
	}

	/** load word list from file */
	static void loadDictionary()
	{
		// Both resources are chosen by App.saveData[1]: the .txt holds all words back to back, the
		// .bin one length byte per word.
		dictText=App.readResource("/dictionary"+App.saveData[1]+".txt");
		byte[] wordLengths=App.readResource("/dictionary"+App.saveData[1]+".bin");
		if(wordLengths!=null)
		{
			dictCount=wordLengths.length;
			// Offsets are running sums, e.g. lengths 3 and 5 give 0, 3, 8; word k spans
			// dictOffsets[k] up to dictOffsets[k+1].
			dictOffsets=new int[dictCount+1];
			dictOffsets[0]=0;
			for(int i=0; i<dictCount; i++)
				dictOffsets[i+1]=dictOffsets[i]+wordLengths[i];
		}
	}

	/**
	 * Compares word wordIndex with a zero-terminated byte string: 0 if equal, positive if the word
	 * sorts before it, negative if after, the size being one more than the first differing
	 * position. E.g. CAT against CAR gives -3, against CATS gives 4, and against CA gives -3. -1
	 * also marks a bad index or an exhausted string.
	 */
	static int findPrefix(int wordIndex,byte[] prefix)
	{
		if(wordIndex<0||wordIndex>=dictCount||prefix==null)
			return -1;
		int start=dictOffsets[wordIndex];
		int length=dictOffsets[wordIndex+1]-start;
		int i;
		for(i=0; ; i++)
		{
			if(i>=prefix.length)
				return -1;
			if(i>=length)
				break;
			char wordChar=(char)(dictText[start+i]&0xFF);
			char prefixChar=(char)(prefix[i]&0xFF);
			if(wordChar<prefixChar)
				return i+1;
			if(wordChar>prefixChar)
				return -(i+1);
		}
		if(prefix[i]==0)
			return 0;
		return i+1;
	}

	/** find next word char cell index */
	static int findNeighbor(int cellIndex,int nextIndex)
	{
		// Returns the first of the four neighbours whose id equals nextIndex, or -1; ids of 0 or
		// less never match.
		if(nextIndex>0)
		{
			for(int i=0; i<4; i++)
			{
				if(cellIndex+offsets[i]>=0&&cellIndex+offsets[i]<cellCount&&cellIds[cellIndex+offsets[i]]==nextIndex)
					return cellIndex+offsets[i];
			}
			return -1;
		}
		return -1;
	}

	/**
	 * Same search as findNeighbor over cellRuns, used to walk a removed word's run after its
	 * cellIds are cleared.
	 */
	static int findRunNeighbor(int cellIndex,int nextIndex)
	{
		if(nextIndex>0)
		{
			for(int i=0; i<4; i++)
			{
				if(cellIndex+offsets[i]>=0&&cellIndex+offsets[i]<cellCount&&cellRuns[cellIndex+offsets[i]]==nextIndex)
					return cellIndex+offsets[i];
			}
			return -1;
		}
		return -1;
	}

	/** search dictionary for word */
	static int searchWord(byte[] word,int[] match)
	{
		// Binary search returning the exact match or else the first word sorting after the input,
		// with its findPrefix result in match[0]; inputs before the first word give 0, at or after
		// the last give dictCount-1.
		int lowIndex=0;
		int highIndex=dictCount-1;
		match[0]=findPrefix(lowIndex,word);
		if(match[0]<=0)
			return lowIndex;
		match[0]=findPrefix(highIndex,word);
		if(match[0]>=0)
			return highIndex;
		while(lowIndex+1<highIndex)
		{
			// >> binds looser than +, so this is (low+high)/2.
			int midIndex=lowIndex+highIndex>>1;
			match[0]=findPrefix(midIndex,word);
			if(match[0]==0)
				return midIndex;
			if(match[0]<0)
				highIndex=midIndex;
			else
				lowIndex=midIndex;
		}
		match[0]=findPrefix(highIndex,word);
		return highIndex;
	}

	/** search dictionary for the longest word start from cursor */
	static int findWordIndex()
	{
		// Builds the word backward from the cursor, starting at two letters, and scans forward
		// through the dictionary as it grows; each exact match overwrites bestIndex, so the
		// longest is returned, or -1.
		int[] search=new int[1];
		byte[] word=new byte[128];
		int bestIndex=-1;
		if(nextId>1)
		{
			word[0]=letters[cursor];
			int cell=cursor;
			int pos=nextId-1;
			cell=findNeighbor(cell,pos);
			if(cell>=0)
			{
				int prefixCheck=0;
				word[1]=letters[cell];
				int index=searchWord(word,search);
				if(search[0]==0)
					bestIndex=index;
				// Extension goes on while the first word sorting after the string differs from it
				// no earlier than its last letter, and stays within the 128-byte buffer.
				do
				{
					pos--;
					cell=findNeighbor(cell,pos);
					if(cell<0)
						continue;
					word[nextId-pos]=letters[cell];
					// Step past words that sort before the string, noting an exact match; stop at
					// the first word sorting after it.
					do
					{
						prefixCheck=findPrefix(index,word);
						if(prefixCheck==0)
							bestIndex=index;
						if(prefixCheck<0)
							continue;
						index++;
					}
					while(prefixCheck>=0&&index<dictCount);
				}
				while(cell>=0&&-prefixCheck>nextId-pos&&nextId-pos<127);
				return bestIndex;
			}
		}
		return bestIndex;
	}

	/** draw cicle with specifid diameter and color */
	static void drawCircle(Graphics g,int x,int y,int diameter,int color)
	{
		// Fills a disc by tracing a quarter of its outline from the top, each step taking the
		// diagonal, vertical or horizontal move with least error; when the row changes it fills
		// that row's span and its mirror at the bottom.
		int x1=1-(diameter&1);
		int y1=diameter;
		int e=x1;
		g.setColor(color);
		while(x1<diameter||y1>0)
		{
			int prevY=(diameter-y1)/2;
			int prevX=(diameter-x1)/2;
			int dx=x1+x1+1;
			int dy=1-y1-y1;
			if(Math.abs(e+dx+dy)<Math.abs(e+dx)&&Math.abs(e+dx+dy)<Math.abs(e+dy))
			{
				x1++;
				y1--;
				e+=dx+dy;
			}
			else if(Math.abs(e+dy)<Math.abs(e+dx))
			{
				y1--;
				e+=dy;
			}
			else
			{
				x1++;
				e+=dx;
			}
			if(prevY!=(diameter-y1)/2)
			{
				g.fillRect(x+prevX,y+prevY,diameter-prevX*2,1);
				g.fillRect(x+prevX,y+diameter-1-prevY,diameter-prevX*2,1);
			}
		}
		// Odd diameters have a middle row that the mirrored spans miss.
		if((diameter&1)!=0)
			g.fillRect(x,y+diameter/2,diameter,1);
	}

	/** new game */
	static void resetGame()
	{
		// New game: level 0, score 0, 3 bombs, no rank.
		level=0;
		score=0;
		bombs=3;
		rank=-1;
		startLevel(0);
	}

	/** generate word at specifid position */
	static boolean placeWord(int x,int wordIndex,int offset)
	{
		// Writes letter number offset of the word into cell x, then recurses into a free neighbour
		// for the next letter; returns true once the last letter is written.
		if(offset<dictOffsets[wordIndex+1]-dictOffsets[wordIndex])
		{
			if(letters[x]==0)
			{
				letters[x]=dictText[dictOffsets[wordIndex]+offset];
				if(offset<dictOffsets[wordIndex+1]-dictOffsets[wordIndex]-1)
				{
					// XOR with a random 0..3 visits the four directions in one of four shuffled
					// orders; the column test stops left and right moves wrapping to another row.
					int start=random.nextInt()&3;
					for(int i=0; i<4; i++)
						if(x+offsets[i^start]>=0&&x+offsets[i^start]<cellCount&&Math.abs(x%9-(x+offsets[i^start])%9)<=1&&placeWord(x+offsets[i^start],wordIndex,offset+1))
							return true;
					return false;
				}
				return true;
			}
			return false;
		}
		return true;
	}

	static void startLevel(int level)
	{
		// Fresh arrays for a 64-row board.
		cellCount=576;
		letters=new byte[cellCount];
		cellIds=new int[cellCount];
		removedLetters=new byte[cellCount];
		cellRuns=new int[cellCount];
		chain=new int[cellCount];
		// Uses the static level field; each caller here sets it before calling.
		targetRows=levelLimits[Math.min(GameScreen.level,levelLimits.length-1)]+visibleRows;
		state=1;
		instance.removeCommand(App.doneCommand);
		instance.addCommand(App.nextCommand);
		drawnState=new byte[cellCount];
		drawnColor=new int[cellCount];
		chainLength=chainIndex=0;
		// Three rows start revealed, and shakeOffset 52 eases the board in over the first ticks.
		rowCount=3;
		shakeOffset=13*4;
		wordLength=0;
		flyChar=0;
		animating=false;
		dropTimer=0;
		comboScore=0;
		nextId=0;
		cursor=0;
		anchor=0;
		selectedId=0;
		// Scatters min(level,100)% of 576 random dictionary bytes, e.g. 28 at level 5, before
		// words are planted; positions may repeat.
		int count=cellCount*Math.min(level,100)/100;
		for(int i=0,pos; i<count; i++)
		{
			pos=Math.abs(random.nextInt())%cellCount;
			letters[pos]=dictText[Math.abs(random.nextInt())%dictText.length];
		}
		int i;
		// Plants random words from random empty cells, scanning forward with wrap for a free cell,
		// until a full scan finds none and the board is full.
		do
		{
			i=Math.abs(random.nextInt())%cellCount;
			int pos=i;
			while(i<cellCount&&letters[i]!=0)
			{
				i++;
				if(i==cellCount)
					i=0;
				if(i==pos)
					i=cellCount;
			}
			if(i<cellCount)
				placeWord(i,Math.abs(random.nextInt())%dictCount,0);
		}
		while(i<cellCount);
		// Cursor starts at cell 0 with id 1.
		nextId=1;
		cellIds[cursor]=nextId;
		SoundPlayer.stopPlayback();
	}

	protected void paint(Graphics g)
	{
		// During a page transition PageScreen paints instead of the game.
		if(transitionState==0)
		{
			paintContent(g);
			paintCommands(g);
		}
		else
			super.paint(g);
	}
}
