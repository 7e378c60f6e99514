/*
 * Steps and draws the moving units kept as rows of the shared static objectTable. advanceUnit is
 * the per-unit step. For turning states 3 and 5 it calls a movement hook. Once the move counter
 * passes a limit, it unlinks the row from one cellHeads list, rotates its direction and pushes it
 * onto another list. In other states it settles the focus of the unit named by targetIndex and
 * culls and draws it through drawUnit and drawEntityFace. Rows in states 3 to 5 are then paired
 * with every other such row below cursorOffset for resolveCollision and scoreHit. drawUnit gives
 * the target unit special sprites chosen by focusState and frameCounter4, and draws every other
 * unit as a tile strip with a blinking yellow spot.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so every instance and every caller shares one objectTable, one set
 * of list heads and one set of sprite sheets.
 */
public class GameBase extends Canvas {
	public Thread gameThread;
	/**
	 * Neighbouring entries bound one strip of tileSheet, so 17 offsets give 16 strips; strip i is
	 * barOffsets[i+1]-barOffsets[i] wide, e.g. strip 2 is 31-18 = 13 pixels.
	 */
	public static final int[] barOffsets= {0,9,18,31,44,55,66,77,88,97,106,115,124,137,150,163,176};//条行图位置
	public static final int[] menuIconIds= {6,2,0,7};
	public static final int[] menuSelectionStates= {0,1,5,0};
	public static final int[] animFrames= {2,4,6,3};
	public static final int[] animOffsets= {0,0,2,7};
	public static final int[] animDeltas= {5,5,-2,-2};
	public static ColorUtil palette;
	public static int screenState ;
	public static int screenWidth ;//宽
	public static int screenHeight ;//高
	public static int pageIndex2 ;
	public static int originX;
	public static int cursorOffset;
	public static int frameCounter4;//总计时
	public static int alertShown ;//在画面中时的通知
	public static int forcedMode ;
	public static int effectType ;//显示在画面时的效果
	public static int effectTimer ;//效果时间
	public static int frameCounter3;//关
	public static int chapter ;
	public static int bestRecord ;
	/**
	 * Heads of up to 16 doubly linked lists of objectTable rows, with -500 meaning empty;
	 * advanceUnit removes from index (direction-1)*4+routeSlot and inserts at an index built from
	 * 11 or 19.
	 */
	public static int[] cellHeads = new int[16];//物件占位
	/**
	 * Fields 5 and 9 link rows into the cellHeads lists. A row must be unlinked before fields 0 or
	 * 1 change, because the removal index is computed from them.
	 */
	public static int[][] objectTable = new int[60][15];//物件数据
		/*
         0 - direction: 1~4
	     1 - routeSlot
	     2 - tile row + 1
	     4 - x
	     5 - next index in the slot list, -500 = none
	     6 - state
	     7 - y
	     8 - collision marker, reset to -1
	     9 - previous index in the slot list, -1 = list head
	    12 - move counter
	    13 - hit count
		 */
	public long randomSeed;//随机种
	public static int bonusKind2 ;
	/**
	 * Row index of the one unit that advanceUnit and drawUnit treat specially.
	 */
	public static int targetIndex ;
	/**
	 * 0 means undecided; advanceUnit moves the target to 1, 5 or 6, and drawUnit draws an arrow,
	 * icon or actor sprite for those values.
	 */
	public static int focusState ;
	public static int bonusKind ;
	public static  boolean bonusEnabled;
	public static int bonusSubKind ;
	public static Image actorSheet;
	public static Image arrowImage2;
	public static Image iconSheetC;
	public static Image tileSheet;
	public static Image hudSheet;

	/**
	 * Runs one tick for row unit: relinks turning units, draws or decides focus for the rest, then
	 * pairs live units for hits; row unit must be a valid row below 60.
	 */
	public  final void advanceUnit(int unit) {
		// State 3: once field 12 exceeds 5 the counter is cleared, the row leaves its list, takes
		// the previous direction number (2 to 1, 1 to 4) and joins a new list in state 6.
		if (objectTable[unit][6] == 3) {
			updateSpriteAi(unit);
			if(objectTable[unit][12]>5){
				objectTable[unit][12]=0;
				// If the row heads list (direction-1)*4+routeSlot, e.g. 5 for direction 2 slot 1,
				// its successor becomes head with previous -1; otherwise its neighbours are joined
				// around it, which needs field 9 to hold a real row.
				if(cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]==unit){
					if(objectTable[unit][5]!=-500) {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=objectTable[unit][5];
						objectTable[objectTable[unit][5]][9]=-1;
					} else {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=-500;
					}
				}else{
					if(objectTable[unit][5]==-500) {
						objectTable[objectTable[unit][9]][5] = -500;
					} else {
						objectTable[objectTable[unit][5]][9] = objectTable[unit][9];
						objectTable[objectTable[unit][9]][5]  = objectTable[unit][5] ;
					}
				}
				// Rotation comes after unlinking because the list index above is derived from the
				// old direction.
				if(objectTable[unit][0]==1){
					objectTable[unit][0]=4;
				}else if(objectTable[unit][0]==2){
					objectTable[unit][0]=1;
				}else if(objectTable[unit][0]==3){
					objectTable[unit][0]=2;
				}else if(objectTable[unit][0]==4){
					objectTable[unit][0]=3;
				}
				// On some levels (frameCounter3) the new direction forces routeSlot to 0 or 1;
				// every other level and direction pair keeps the old slot.
				if((frameCounter3==1&&objectTable[unit][0]==4)){
					objectTable[unit][1]=1;
				}else if((frameCounter3==1&&objectTable[unit][0]==3)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==2&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==2&&objectTable[unit][0]==1)){
					objectTable[unit][1]=1;
				}else if((frameCounter3==3&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==3&&objectTable[unit][0]==1)){
					objectTable[unit][1]=1;
				}else if((frameCounter3==5&&objectTable[unit][0]==1)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==5&&objectTable[unit][0]==3)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==6&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==6&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==7&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==7&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==8&&objectTable[unit][0]==2)){
					objectTable[unit][1]=0;
				}else if((frameCounter3==8&&objectTable[unit][0]==4)){
					objectTable[unit][1]=0;
				}
				// State 6 lies outside 3 to 5, so the collision pass at the end of this call skips
				// the row.
				objectTable[unit][6]=6;
				objectTable[unit][13]=0;
				// Push onto the front of the new list: directions 1 and 3 use
				// 11-(direction-1)*4-slot, e.g. direction 3 slot 1 gives 2; directions 2 and 4 use
				// 19-(direction-1)*4-slot, e.g. direction 4 slot 0 gives 7.
				if(objectTable[unit][0]==1||objectTable[unit][0]==3){
					objectTable[unit][5]=cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}else if(objectTable[unit][0]==2||objectTable[unit][0]==4){
					objectTable[unit][5]=cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}
				// The old head, if any, points back to this row, and this row becomes head with
				// previous -1.
				if(objectTable[unit][5]!=-500) objectTable[objectTable[unit][5]][9]=unit;
				objectTable[unit][9]=-1;
			}
		}else	if (objectTable[unit][6] == 5) {
			advanceSprite(unit);
			if(objectTable[unit][12]>2){
				objectTable[unit][12]=0;
				if(cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]==unit){
					if(objectTable[unit][5]!=-500) {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=objectTable[unit][5];
						objectTable[objectTable[unit][5]][9]=-1;
					} else {
						cellHeads[(objectTable[unit][0]-1)*4+objectTable[unit][1]]=-500;
					}
				}else{
					if(objectTable[unit][5]==-500) {
						objectTable[objectTable[unit][9]][5] = -500;
					} else {
						objectTable[objectTable[unit][5]][9] = objectTable[unit][9];
						objectTable[objectTable[unit][9]][5]  = objectTable[unit][5] ;
					}
				}
				if(objectTable[unit][0]==1){
					objectTable[unit][0]=2;
				}else if(objectTable[unit][0]==2){
					objectTable[unit][0]=3;
				}else if(objectTable[unit][0]==3){
					objectTable[unit][0]=4;
				}else if(objectTable[unit][0]==4){
					objectTable[unit][0]=1;
				}
				objectTable[unit][6]=6;
				objectTable[unit][13]=0;
				if(objectTable[unit][0]==1||objectTable[unit][0]==3){
					objectTable[unit][5]=cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[11-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}else if(objectTable[unit][0]==2||objectTable[unit][0]==4){
					objectTable[unit][5]=cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]];
					cellHeads[19-(objectTable[unit][0]-1)*4-objectTable[unit][1]]=unit;
				}
				if(objectTable[unit][5]!=-500) objectTable[objectTable[unit][5]][9]=unit;
				objectTable[unit][9]=-1;
			}
		}else {
			// The target's focus is decided while it is 0. randomRange results below 5 are folded
			// to 1, so the outcome is 1, 5 or 6. A bonusKind2 or bonus combination not matched
			// below leaves it 0, and the choice is tried again on a later call.
			if (targetIndex == unit && focusState == 0) {
				if (screenState == 12294) {
					focusState = 1;
				} else {
					if (bonusKind2 != 3 && bonusKind2 != 4 && bonusKind2 != 5) {
						if (bonusKind2 == 6) {
							if (bonusEnabled) {
								focusState = randomRange(2, 5);
								if (focusState < 5) focusState = 1;
							} else {
								focusState = 5;
							}
						} else if (bonusKind2 == 7) {
							// A draw of 2 becomes 6, so this kind never yields 5.
							focusState = randomRange(1, 2);
							if (focusState == 2) focusState = 6;
						} else if (bonusKind2 == 8) {
							focusState = randomRange(4, 6);
							if (focusState < 5) focusState = 1;
						} else if (bonusKind2 == 9 || bonusKind2 == 10 || bonusKind2 == 11) {
							if (!bonusEnabled) {
								focusState = randomRange(2, 6);
								if (focusState < 5) focusState = 1;
							}
							if (bonusEnabled) {
								if (bonusKind2 == 9&&bonusKind==3) {
									if (bonusSubKind ==0) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
									if (bonusSubKind ==1) {
										focusState = randomRange(5, 6);
									}
								}
							}
						} else if (bonusKind2 == 12 || bonusKind2 == 13 || bonusKind2 == 14 || bonusKind2 == 15) {
							if (!bonusEnabled) {
								focusState = randomRange(3, 6);
								if (focusState < 5) focusState = 1;
							}
							if (bonusEnabled) {
								if (bonusKind2 == 12&&bonusKind==4) {
									if (bonusSubKind ==0) focusState = randomRange(5, 6);
									if (bonusSubKind ==1) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
								}
								if (bonusKind2 == 15&&bonusKind==5) {
									if (bonusSubKind ==0) focusState = randomRange(5, 6);
									if (bonusSubKind ==1) {
										focusState = randomRange(2, 6);
										if (focusState < 5) focusState = 1;
									}
									if (bonusSubKind ==2) {
										focusState = randomRange(5, 6);
									}
								}
							}
						}
					} else {
						// bonusKind2 values 3, 4 and 5 always give plain focus 1.
						focusState = 1;
					}
				}
			}
			// While focusState is 6, any row within 15 pixels of the edge tied to its direction
			// (top for 1, right for 2, bottom for 3, left for 4) requests command 13 and a 15-tick
			// effect of type 1. This repeats on every call while it holds.
			if (focusState == 6&&(objectTable[unit][0] == 1 && objectTable[unit][7] < 15
						|| objectTable[unit][0] == 2 && objectTable[unit][4] > screenWidth - 15
						|| objectTable[unit][0] == 3 && objectTable[unit][7] > screenHeight - 15
						|| objectTable[unit][0] == 4 && objectTable[unit][4] < 15)
						&&screenState!=4120) {
					requestCommand(13);
					effectType = 1;
					effectTimer = 15;
				}
			// A row is drawn only while its moving coordinate lies from -13, one tile height above
			// or left of the screen, up to the screen size.
			if (objectTable[unit][0] == 1 || objectTable[unit][0] == 3) {
				if (screenState != 12292) {
					if (objectTable[unit][7] >= -13 && objectTable[unit][7] <= screenHeight) {
						drawUnit(unit);
					}
				} else {
					// In screenState 12292 the listed chapter and record pairs cut vertical rows
					// off 45 pixels (30+2+13) sooner at the bottom. Because && binds tighter than
					// ||, bestRecord 100, 101 or 50 to 60 and 32 match whatever the chapter once
					// earlier branches fail.
					if (chapter == 1 && bestRecord >= 0 && bestRecord != 20) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (chapter == 2 && bestRecord >= 0 && bestRecord <= 5
							|| bestRecord == 100 || bestRecord == 101 || bestRecord >= 50
							&& bestRecord <= 60) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (chapter == 3 && bestRecord >= 0 && bestRecord <= 7
							|| bestRecord == 32) {
						if (objectTable[unit][7] >= -13
								&& objectTable[unit][7] <= screenHeight - 30 - 2 - 13) {
							drawUnit(unit);
						}
					} else if (objectTable[unit][7] >= -13
							&& objectTable[unit][7] <= screenHeight) {
						drawUnit(unit);
					}
				}
			} else if (objectTable[unit][4] >= -13 && objectTable[unit][4] <= screenWidth) {
				drawUnit(unit);
			}
			// Non-target rows above state 2 get drawEntityFace once past the current level's lane
			// bound in GameConfig.laneBounds, using column 9, 12, 1 or 4 by direction.
			if (targetIndex != unit&&objectTable[unit][6]>2) {
				if((objectTable[unit][0] == 1 && objectTable[unit][7] >= GameConfig.laneBounds[frameCounter3][9]
		|| objectTable[unit][0] == 2 && objectTable[unit][4] + 13 <= GameConfig.laneBounds[frameCounter3][12]
				|| objectTable[unit][0] == 3 && objectTable[unit][7] + 13 <= GameConfig.laneBounds[frameCounter3][1]
				|| objectTable[unit][0] == 4 && objectTable[unit][4] >= GameConfig.laneBounds[frameCounter3][4])) {
					if(!(chapter==5&&bestRecord==31)) drawEntityFace(unit);
				}
			}
			
		}
		// Every other row below cursorOffset whose state is also 3 to 5 is paired with this one;
		// in screenState 4120 or 4121 every iteration is skipped.
		if(objectTable[unit][6]>2&&objectTable[unit][6]<6){
			for (int other = 0; other < cursorOffset; other++) {
				if(screenState==4120||screenState==4121) continue;    
				if(objectTable[other][6]<=2||objectTable[other][6]>=6) continue;
				if(other==unit) continue;
				 
				resolveCollision(unit, other);
				// A hit is scored only when neither row has hits yet, screenState is not 12292 and
				// the row sits in its lane window. For example, direction 1 needs y at most
				// laneBounds[level][1]-1, and direction 2 needs x at least
				// laneBounds[level][4]-12. Command 14 follows only if scoreHit raised this row's
				// hit count.
				if (objectTable[unit][13] == 0&&(objectTable[unit][0] == 1 && objectTable[unit][7]
						<= GameConfig.laneBounds[frameCounter3][1] - 14 + 13
						|| objectTable[unit][0] == 2 && objectTable[unit][4] >= GameConfig.laneBounds[frameCounter3][4]
								+ 1 - 13
						|| objectTable[unit][0] == 3 && objectTable[unit][7] >= GameConfig.laneBounds[frameCounter3][9]
								+ 1 - 13
						|| objectTable[unit][0] == 4 && objectTable[unit][4] <= GameConfig.laneBounds[frameCounter3][12]
								- 14 + 13)&&objectTable[other][13]==0&&screenState!=12292){
					scoreHit(unit, other);
						if (objectTable[unit][13] > 0) {
							requestCommand(14);
						}
				}
			}
			// A row with hits turns forcedMode on if it was 0 and is drawn with drawPiece.
			if (objectTable[unit][13] > 0 && screenState != 4120) {
				if (forcedMode == 0) {
						forcedMode = 1;
				}
				drawPiece(unit);
			}
			// Field 8 is reset at the end of every step in states 3 to 5, so any marker left in it
			// lasts only until here.
			objectTable[unit][8]=-1;
		}
	}
	/**
	 * Draws strip index of tileSheet, taken row 13-pixel bands down, at x,y. Index must be 0 to 15
	 * so index+1 stays in barOffsets; e.g. index 3, row 2 reads from x 31, y 26, 13 wide.
	 */
	public  final void drawTile(int index,  int row,int x,int y) {
			final	int width = barOffsets[index + 1] - barOffsets[index];
		drawRegion(tileSheet, barOffsets[index], row * 13,
				width, 13, x, y);

	}

	/**
	 * The target row is drawn only through one of the early-return branches (focusState 1, 5 or 6,
	 * or frameCounter4 below 4). Every other case draws the tile strip for its direction.
	 */
	public final void drawUnit(int unit) {

		if (targetIndex == unit && focusState == 1) {
			// The arrow swaps between two 8x12 frames every 5 ticks; the second frame is one pixel
			// up and left.
			if (frameCounter4 % 10 < 5) {
				drawRegion(arrowImage2, 8, 0, 8, 12, objectTable[unit][4] - 2 + 2,
						objectTable[unit][7] + 0);
			} else {
				drawRegion(arrowImage2, 0, 0, 8, 12, objectTable[unit][4] - 3 + 2,
						objectTable[unit][7] - 1 + 0);
			}
			// Command 3 is requested once, guarded by alertShown, when the row's coordinate passes
			// -10 or size-3 for its direction.
			if (alertShown == 0&&screenState!=4120&&(objectTable[unit][0]==1&&objectTable[unit][7]>-10||objectTable[unit][0]==2&&objectTable[unit][4]<screenWidth-3
					||objectTable[unit][0]==3&&objectTable[unit][7]<screenHeight-3||objectTable[unit][0]==4&&objectTable[unit][4]>-10)) {
				requestCommand(3);
				alertShown = 1;
			}
			return;
		} else if (targetIndex == unit&& focusState == 5) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				if (frameCounter4 % 4 / 2 == 0) {
					// frameCounter4%4/2 flips every two ticks. direction/3 is 0 for 1 and 1 for 3,
					// so direction 3 reads frames 22 pixels further right; horizontal rows use
					// direction/4 and 26 pixels.
					drawRegion(iconSheetC,0 +(objectTable[unit][0]/3) * 11*2,0,11,13,
							objectTable[unit][4]-1,objectTable[unit][7]);
				} else {
					drawRegion(iconSheetC,11+(objectTable[unit][0]/3) * 11*2,0,11,13,
							objectTable[unit][4]-1,objectTable[unit][7]);
				}
			} else {
				if (frameCounter4 % 4 / 2 == 0) {
					drawRegion(iconSheetC,0+(objectTable[unit][0]/4) * 13*2,13,13,11,
							objectTable[unit][4],objectTable[unit][7]-1);
				} else {
					drawRegion(iconSheetC,13+(objectTable[unit][0]/4) * 13*2,13,13,11,
							objectTable[unit][4],objectTable[unit][7]-1);
				}
			}
			if (alertShown== 0&&screenState!=4120&&(objectTable[unit][0]==1&&objectTable[unit][7]>-10||objectTable[unit][0]==2&&objectTable[unit][4]<screenWidth-3
					||objectTable[unit][0]==3&&objectTable[unit][7]<screenHeight-3||objectTable[unit][0]==4&&objectTable[unit][4]>-10)) {
				// Same once-only guard as the arrow branch, with command 26.
				requestCommand(26);
				alertShown = 1;
			}
			return;
		} else if (targetIndex == unit&& focusState == 6) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				// Actor frames change every tick. Vertical frames are 10x15; horizontal ones are
				// 15x10, stacked at y 15 and 25. direction 4 gives 4/3 = 1, which shifts it 15
				// pixels.
				if (frameCounter4 % 2 == 0) {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 10*2,0,10,15,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				} else {
					drawRegion(actorSheet,10+(objectTable[unit][0]/3) * 10*2,0,10,15,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				}
			} else {
				if (frameCounter4 % 2 == 0) {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 15,15,15,10,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				} else {
					drawRegion(actorSheet,0+(objectTable[unit][0]/3) * 15,25,15,10,
							objectTable[unit][4]-1,objectTable[unit][7]-1);
				}
			}
			return;
		}else if (targetIndex == unit&&frameCounter4<4) {
			if (objectTable[unit][0]==1||objectTable[unit][0]==3) {
				if(frameCounter4==1) drawRegion(hudSheet,18,34,11,10,
						objectTable[unit][4]-3,objectTable[unit][7]-1);
				else if(frameCounter4==2){
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-8,objectTable[unit][7]+7-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-1,objectTable[unit][7]+7-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-8,objectTable[unit][7]+7);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+5-1,objectTable[unit][7]+7);
				}else drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+1,objectTable[unit][7]+3);
			} else {
				if(frameCounter4==1)
					drawRegion(hudSheet,18,44,11,10,objectTable[unit][4]-1,objectTable[unit][7]-3);
				else if(frameCounter4==2){
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-8,objectTable[unit][7]+5-6);

					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-1,objectTable[unit][7]+5-6);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-8,objectTable[unit][7]+5);
					drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+7-1,objectTable[unit][7]+5);
				}else drawRegion(hudSheet,18,44,6,6,objectTable[unit][4]+3,objectTable[unit][7]+1);
			}
			return;
		}


		// Direction picks the strip (1 uses 0, 3 uses 1, 4 uses 2, 2 uses 3), and field 2 minus 1
		// picks the row. In states 0 and 2 a yellow spot blinks on a 3-tick cycle: 2x2 when
		// frameCounter4%3 is 0, 4x4 when it is 1, none when it is 2. States 0 and 2 place the spot
		// at different corners.
		if (objectTable[unit][0]==1) {
				drawTile(0, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 10,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 10,
						4, 4, rgb(255, 255, 0));
				}
 				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7] + 10,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] - 1, objectTable[unit][7] + 10,
						4, 4, rgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==2) {
					drawTile(3, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7]+6,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] - 1, objectTable[unit][7]+6,
							4, 4, rgb(255, 255, 0));
				}
 				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7]+1,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] - 1, objectTable[unit][7]-1,
							4, 4, rgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==3) {
				drawTile(1, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
 				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 1, objectTable[unit][7] + 1,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] -1, objectTable[unit][7] - 1,
							4, 4, rgb(255, 255, 0));
				}
 				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 6, objectTable[unit][7] + 1,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] + 6, objectTable[unit][7] - 1,
							4, 4, rgb(255, 255, 0));
				}
		} else if (objectTable[unit][0]==4) {
						drawTile(2, objectTable[unit][2]-1,objectTable[unit][4], objectTable[unit][7]);
				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 0) {
				fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+1,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 0) {
					fillRect(objectTable[unit][4] + 10, objectTable[unit][7]-1,
							4, 4, rgb(255, 255, 0));
				}
				if (frameCounter4 % 3 == 0 && objectTable[unit][6] == 2) {
				fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+6,
						2, 2, rgb(255, 255, 0));
				} else if (frameCounter4 % 3 == 1 && objectTable[unit][6] == 2) {
					fillRect(objectTable[unit][4] + 10, objectTable[unit][7]+6,
							4, 4, rgb(255, 255, 0));
				}
		}
	}


}
