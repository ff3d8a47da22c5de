package POPZ;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Runnable{
	public static String resourcePath = "/POPZ";
	public static int languageIndex = -1;
	static Sprite mainFont;
	static Sprite textFont;
	static Sprite menuSprite = null;
	static Sprite overlaySprite = null;
	private static Sprite[] spriteCache;
	public static Sprite[] sprites;
	private static Image backgroundImage;
	private static Image splashImage;
	private static Image logoImage;
	private static Random random;
	private static Graphics graphics;
	static int gameSpeed = 2;
	public static int previousState;
	public static int currentState;
	public static int frameCounter;
	public static boolean initialized;
	static final int[] textBanks = {0};
	static final int[] storyTextBanks = {2};
	static final int[] stageTextBanks = {3};
	static final int[] stageBackgrounds;
	public static int cameraX;
	public static int cameraY;
	public static int viewWidth;
	public static int viewHeight;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int tileWidth;
	public static int tileHeight;
	public static int scrollX;
	public static int scrollY;
	public static int keyStates;
	public static int keyPresses;
	public static boolean gameOver;
	public static int cameraMode;
	public static int score;
	public static Actor selectedActor;
	private static boolean confirmDialogOpen;
	private static int rankingPage;
	static int helpMode;
	static final int[] stageTypes;
	public static int stage;
	public static boolean cutsceneActive;
	public static boolean playerSkillActive;
	public static boolean quickSwitchEnabled;
	public static int playMode;
	public static int levelEndTimer;
	public static int[] statValues;
	private static final int[] optionIds;
	private static int currentMenu;
	public static int listIndex;
	private static int[][] menuItems;
	static int stageMode;
	static final int[] stageTimeLimits;
	public static Actor targetActor;
	public static byte difficulty;
	public static int revealLevel;
	public static int transitionTimer;
	public static int bonusPoints;
	public static int comboCount;
	static byte[] levelData;
	public static Actor player;
	public static Actor partner;
	public static Actor assistActor;
	public static Actor[] actors;
	public static int actorCount;
	public static int enemyCount;
	public static Actor[] drawList;
	public static int drawCount;
	public static int killCount;
	public static int itemCount;
	public static Actor[] scriptActors;
	public static int scriptActorCount;
	public static int levelWidth;
	static int levelHeight;
	static int levelDepth;
	public static boolean soundEnabled;
	public static boolean skipPending;
	static final int[] scoreTable;
	static byte[] recordData;
	static int saveSlot;
	public static boolean repaintPending;
	public static boolean flashActive;
	public static int flashFrames;
	public static int flashColor;
	static int[] keyCodes;

private static void drawRanking()
{
	graphics.setClip(0,0,240,320);
	graphics.drawImage(backgroundImage, 0, 0, 0);
	fillAlphaRect(graphics,0,0,240,320,0xB0000000);
	menuSprite.drawFrame(graphics,17,0,0,0,0, 0, 0);
	mainFont.textStyle=1;
	mainFont.drawString(graphics, getText(textBanks[languageIndex], 5), 120, 10, 17);
	mainFont.textStyle=0;
	if(rankingPage==3) 		{
		mainFont.drawString(graphics, getText(textBanks[languageIndex], 35), 120, 72, 3);
	} else if(rankingPage==4) 		{
		mainFont.drawString(graphics, getText(textBanks[languageIndex], 36), 120, 72, 3);
	} else 		{
		mainFont.drawWrapped(graphics, getText(textBanks[languageIndex], 29 + rankingPage), 120, 72, 157, 3);
	}
	menuSprite.drawFrame(graphics,20,frameCounter%menuSprite.frameCount(20),15,70,0,0,0);
	menuSprite.drawFrame(graphics,21,frameCounter%menuSprite.frameCount(21),225,70,0,0,0);
	if(rankingPage==4) 		{
		// play time in seconds, shown as m:ss
		short fc = readShort(recordData,213);
		String ts = fc/60+":";
		int tm;
		// For example, 125 gives 2 and 5, which is padded to "2:05".
		if((tm = fc%60)<10) ts+="0";
		String timeText = ts+tm;
		mainFont.drawString(graphics, getText(textBanks[languageIndex], 73), 3, 150, 20);
		mainFont.drawString(graphics, timeText, 237, 150, 24);
		mainFont.drawString(graphics, getText(textBanks[languageIndex], 70), 3, 171, 20);
		mainFont.drawString(graphics, "" + readShort(recordData,215), 237, 171, 24);
}
else 	{
	int bj = 0, bx = 0;
	for(int i = 0; i < 7; i++)
	{
		mainFont.drawString(graphics, getLabel(2, 0) + " " + (listIndex + i + 1), 18, 117 + i * 21, 20);
		// Each page holds 9 shorts starting at byte 42. For example, page 1, listIndex 2, row 6
		// reads byte 42 + 18 + 16 = 76.
		mainFont.drawString(graphics, formatScore((long) readShort(recordData, 42 + rankingPage * 9 * 2 + (listIndex + i) * 2)), 222, 117 + i * 21, 24);
	}
		if(listIndex>0) menuSprite.drawFrame(graphics,22,frameCounter%menuSprite.frameCount(22),120,107,0,0,0);
		if(listIndex<2) menuSprite.drawFrame(graphics,23,frameCounter%menuSprite.frameCount(23),120,269,0,0,0);
}
	drawSoftkeys(getText(textBanks[languageIndex],18),"");
	if(isKeyPressed(16388))
	{
		// listIndex stays within 0 to 2, so 7 rows never pass entry 9. Page 4 has no list to
		// scroll.
		if(listIndex>0 && rankingPage<4) listIndex--;
	}
		else if(isKeyPressed(33024))
		{
			if(listIndex<2 && rankingPage<4) listIndex++;
		}
	else if(isKeyPressed(8256))
			{
			rankingPage++;
			// Pages wrap around within 0 to 4.
			if(rankingPage>4) rankingPage=0;
			}
	 else if(isKeyPressed(4112))
	{
		rankingPage--;
		if(rankingPage<0) rankingPage=4;
	}
	 else if(isKeyPressed(131072))
	{
		goBack();
	}
}
private static void drawHelp()
{
	// Help has 13 pages in mode 0 and 8 otherwise, and listIndex must be below that count on
	// entry.
	int max=helpMode==0?13:8;
	String text=getText(textBanks[languageIndex],(helpMode==0?48:61)+listIndex);
	graphics.setClip(0,0,240,320);
	if(currentState == 14 || backgroundImage == null)
	{
		graphics.setColor(0x000000);
		graphics.fillRect( 0, 0,  240, 320);
	}
		else
		{
			graphics.drawImage(backgroundImage, 0, 0, 0);
			fillAlphaRect(graphics,0,0,240,320,0xB0000000);
		}

	menuSprite.drawFrame(graphics,17,0,0,0,0, 0, 0);
	mainFont.textStyle=1;
	mainFont.drawString(graphics, getText(textBanks[languageIndex], 6), 120, 10, 17);
	int lines = textFont.countLines(text, 230);
	// This centres the box on y 160. For example, 3 lines of height 20 give yy 120 and hh 91.
	int yy=160-((lines+1)* textFont.lineHeight())/2;
	int hh=((lines)* textFont.lineHeight())+31;
	fillAlphaRect(graphics,0,yy-5,240,hh,0x80000000);
	graphics.setColor(0x3274C2);
	graphics.fillRect(0,yy-7,240,1);
	graphics.setColor(0x4DD3EA);
	graphics.fillRect(0,yy-6,240,1);
graphics.setColor(0x3274C2);
graphics.fillRect(0,yy+13,240,1);
graphics.setColor(0x4DD3EA);
graphics.fillRect(0,yy+14,240,1);
	graphics.setColor(0x4DD3EA);
	graphics.fillRect(0,yy+hh-6,240,1);
	graphics.setColor(0x3274C2);
	graphics.fillRect(0,yy+hh-5,240,1);
	yy--;
	textFont.textStyle=1;
	textFont.drawStringShadowed(graphics,getText(textBanks[languageIndex], helpMode==0?46:47), 120, yy, 17);
	yy+=22;
	textFont.textStyle=0;
	textFont.drawWrapped(graphics, text, 120, yy, 240-10, 17);
	textFont.drawStringShadowed(graphics, (listIndex+1)+"/"+max, 120, 271, 17);
	menuSprite.drawFrame(graphics,20,frameCounter%menuSprite.frameCount(20),88,275,0,0,0);
	menuSprite.drawFrame(graphics,21,frameCounter%menuSprite.frameCount(21),152,275,0,0,0);
	drawSoftkeys(getText(textBanks[languageIndex],18),"");
	if(isKeyPressed(131072))
	{ goBack();}
		else if(isKeyPressed(4112))
			{
			listIndex--;
			if(listIndex<0) listIndex=max-1;
			}
		else  if(isKeyPressed(8256))
		{
			listIndex++;
			if(listIndex>=max) listIndex=0;
}
	}
private static void drawMessageScreen()
{
	graphics.setClip(0,0,240,320);
	graphics.setColor(0x000000);
	graphics.fillRect( 0, 0,  240, 320);
	mainFont.drawStringShadowed(graphics,getText(textBanks[languageIndex], 69), 120, 160, 3);
	drawSoftkeys("",getText(textBanks[languageIndex],17));
	if(isKeyPressed(327712))
	{
		setState(2);
	}

}

private static void drawOptions()
{
	int r;
	if((r=pollToggledOption())==0)
	{
		soundEnabled = !soundEnabled;
	}
		else if(r==1)
		{
			Actor.vibrationEnabled = !Actor.vibrationEnabled;
		}
		else if(r==2) { quickSwitchEnabled = !quickSwitchEnabled; }
	// The screen is repainted only on frame 1. Input resets frameCounter so that repaint can
	// happen again.
	if(frameCounter==1)
	{
		graphics.setClip(0,0,240,320);
		graphics.setColor(0x000000);
		graphics.fillRect( 0, 0,  240, 320);
		menuSprite.drawFrame(graphics,17,0,0,0,0, 0, 0);
		 mainFont.textStyle=0;
		drawMenu(currentMenu,120);
		if(confirmDialogOpen) drawConfirmDialog();
	}
	if(hasInput()) frameCounter=0;


	// Navigation pauses while the confirm dialog is open, but selection is still handled.
	if(!confirmDialogOpen) handleMenuNavigation(menuItems[currentMenu].length);
	handleMenuSelection(currentMenu);

}

private static void drawGame()
{
	drawLevelBackground(0,0,240,320);
	drawCount=0;
	for(int i = 0; i < actorCount; i++)
	{
		Actor actor;
		// Flags 0x10 and 0x100 make an actor drawn even when it is not visible.
		if(actors[i] != null && ((actor = actors[i]).isVisible() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0))
			insertSorted(actor);
	}
	if( isScriptRunning() )
		for(int i = 0; i < scriptActorCount; i++)
		{
			Actor actor;
			if(scriptActors[i] != null && (actor = scriptActors[i]).isVisible() && (actor.flags & 0x80) == 0)
				insertSorted(actor);
		}
	// The player goes in last, so among equal layers it is drawn on top.
	if((player.flags & 0x80) == 0)
		insertSorted(player);
	for(int i = 0; i < drawCount; i++)
	{
// Negative-layer actors are left out here while a flash runs, so they can be drawn above it later.
if( flashActive && drawList[i].layer<=-1 ) continue;
		Actor actor = drawList[i];
		actor.draw();
if(actor.child!=null && actor.child.isVisible() && (actor.child.flags & 0x80) == 0)
		actor.child.draw();
	}

	Actor actor1=player;
	if(Actor.partnerControlled) actor1=partner;
	for(int j = 0; j < actorCount; j++)
	{
		if(actors[j] == null || actors[j].type!=65 || actors[j].owner!=actors[j] || actors[j].variant==-1 ) continue;
		// Only for a column whose own sprite is hidden and that lies below the controlled actor,
		// which is the partner while partnerControlled is set.
		if(!(actor1.posY < actors[j].posY) || actors[j].isVisible()) continue;
	// total height of the column: top, repeated middle segments, bottom
	int h[]=new int[4];
	actors[j].sprite.getFrameRect(h,3,0,0,0,0, 0);
	int r=0+(h[3]-h[1]);
	actors[j].sprite.getFrameRect(h,2,0,0,0,0 ,0);
	r+=(h[3]-h[1])*actors[j].segmentCount;
	actors[j].sprite.getFrameRect(h,4,0,0,0,0, 0);
	r+=h[3]-h[1];
	// The marker shows only while the actor's posY is within r of the column's posY. For example,
	// top 10, middle 8 with 3 segments and bottom 12 give r = 10 + 24 + 12 = 46.
	if(!(actor1.posY > actors[j].posY-r)) continue;
	// The marker is drawn at a fixed screen y of 300.
	sprites[6].drawFrame(graphics,44,actors[j].variant,actors[j].posX-cameraX,300,0,0, 0);
	}



	if(partner!=null && partner.action>=46 && partner.action<=50)
	{
// aiming line with dotted trajectory
graphics.setColor(0xFFFFFF);
graphics.drawLine(Actor.aimStartX-cameraX, Actor.aimStartY-cameraY, Actor.aimEndX-cameraX, Actor.aimEndY-cameraY);
// p is 1 when the aim points left, which makes the dots step -16 px; otherwise they step +16 px.
// The first dot sits 8 px from the start.
int p=(Actor.aimEndX-Actor.aimStartX>0?0:1);
for( int w=Actor.aimStartX+8*(p!=0?-1:1); (p==0 && w<Actor.aimEndX) || (p!=0 && w>Actor.aimEndX) ; w+=16*(p!=0?-1:1))
{
int l,r;
// Multiplying before dividing keeps integer precision, and l is twice the vertical offset.
l=2*(w-Actor.aimStartX)*cos(Actor.aimAngle) /sin(Actor.aimAngle)*(p!=0?-1:1);
// Halving rounds away from zero, so 7 gives 4 and -7 gives -4.
if(l>=0) r=(l+1)/2; else r=(l-1)/2;
r=Actor.aimStartY-r;
partner.sprite.drawFrame(graphics,53,Actor.aimFrame,w-cameraX,r-cameraY,0,0, 0);
}
Actor.aimFrame++;
// aimFrame wraps around the frame count of sprite 53.
if(Actor.aimFrame>=partner.sprite.frameCount(53)) Actor.aimFrame=0;
	}

	if(Actor.flashDelay>0)
	{
		Actor.flashDelay--;
		if(Actor.flashDelay==0 && flashActive && flashFrames==0)
		{
			startFlash(10,1,0);
		}
	}
	if(flashActive)
	{
		int val;
		// Positive flashFrames count down while the flash fades in, and negative ones count up
		// while it fades out. For example, 10 gives alpha 0, 0 gives 255 and -4 gives 102.
		if(flashFrames>=0)
			val=10-flashFrames;
		else
			val=-flashFrames;
		val=val*255/10;
		// This moves alpha into the top byte, so 102 becomes 0x66000000. At 255 the int goes
		// negative, but the bits are still correct for ARGB.
		val*=0x1000000;
		val|=flashColor;
		fillAlphaRect(graphics,0,0,240,320,val);
		if(flashFrames>0) flashFrames--;
		else if(flashFrames<0)
		{
			flashFrames++;
			// While flashFrames stays at 0 the overlay holds at full opacity. The flash ends only
			// when a fade-out count climbs back to 0.
			if(flashFrames==0) flashActive=false;
		}

	// actors that stay visible above the flash
	for(int i = 0; i < drawCount; i++)
	{
// This pass draws, over the overlay, the negative-layer actors skipped earlier plus the player and
// types 27, 53 and 34. Those last ones are therefore drawn twice.
if(drawList[i].layer>-1 && drawList[i]!=player && drawList[i].type!=27 && drawList[i].type!=53 && drawList[i].type!=34) continue;
		Actor actor = drawList[i];
		actor.draw();
if(actor.child!=null && actor.child.isVisible() && (actor.child.flags & 0x80) == 0)
		actor.child.draw();
	}
	}
	for(int j = 0; j < actorCount; j++)
	{
		Actor actor;
		if ((actor = actors[j]) != null)
		{
			if((actor.type==27 || actor.type==53 || (actor.type==34 && actor.variant==1) ||
					actor.type==61 || actor.type==72) &&
					actor.enabled && actor.health>0)
			{
				drawHealthBar(actor);
			}
			else if (actor.type == 34 && actor.variant==0 && revealLevel>0 && actor.health>0 )
			{
				drawHealthBar(actor);
			}
			else if (actor.type == 34 && actor.variant==1 && revealLevel>0 && actor.health>0 && actor.armor>0 )
			{
				drawHealthBar(actor);
			}
		}
	}

	if(Actor.progress>0 && !isScriptRunning())
	{
		int x,y;
	if(Actor.lockTarget!=null)
		{
		x=(player.posX+Actor.lockTarget.posX)/2;
		y=Actor.lockTarget.bounds[1]-22;
		} else
			{
		if(player.vehicle!=null)
			{
		x=player.vehicle.posX;
		y=player.vehicle.bounds[1]-22;
			}
		else
			{
		x=player.posX;
		y=player.bounds[1]-22;
			}
			}
		drawProgressBar(graphics, x-cameraX,y-cameraY, 40, Actor.progress, 0);
	}
}

// inserts an actor into the draw list, keeping it sorted for drawing order
private static void insertSorted(Actor actor)
{
	int i=0;
	// On stage type 4 the list is ordered by sortKey. Type 41 actors with action 3 or more go to
	// the front and are drawn first, and types 37 and 61 are placed after them.
	if(stageTypes[stage]==4)
	{
		if(actor.type!=41 || actor.action<3)
		for(; i<drawCount; i++)
			if(drawList[i].sortKey>=actor.sortKey && !((actor.type==37 || actor.type==61) && drawList[i].type==41 && drawList[i].action>=3)) break;
	}
	else
		while(i<drawCount && drawList[i].layer<=actor.layer) i++;
	// drawList needs room for one more entry than drawCount.
	for(int j=drawCount; j>i; --j) drawList[j] = drawList[j - 1];
	drawList[i] = actor;
	drawCount++;
}


private static void updateActors()
{
	// The current target is kept while it is type 34, or while the player is in actions 124 to
	// 126. Otherwise both the target and the checkpoint are chosen again.
	if((Actor.lockTarget == null || Actor.lockTarget.type!=34) &&
			(Actor.lockTarget == null || (player.action!=124 && player.action!=125 && player.action!=126)))
	{
		Actor.lockTarget = null;
		Actor.checkpoint = null;

		for(int i = 0; i < actorCount; i++)
		{
			// The checkpoint is the first visible type-38 actor, and none is picked on stage type
			// 4.
			if(Actor.checkpoint==null & stageTypes[stage]!=4 && actors[i] != null && actors[i].type==38 && actors[i].isVisible())
			{
				Actor.checkpoint=actors[i];
			}
			// lock onto the nearest targetable enemy in front of the player
			if(actors[i] != null && (actors[i].type == 27 ||  actors[i].type == 53 ) && actors[i].isVisible() && actors[i].posY<player.posY+100 && actors[i].posY>player.posY-20 && actors[i].isTargetable() )
			{
                if(Actor.lockTarget==null)
                {
                   Actor.lockTarget=actors[i];
                }
                else
                {
                    Actor.lockTarget.updateDistance();
                    actors[i].updateDistance();
                    if(actors[i].distance < Actor.lockTarget.distance)
                        Actor.lockTarget=actors[i];
                }
			}
		}
	}

	player.update();
	if(player.vehicle!=null)
		player.vehicle.update();
	if(player.child!=null)
		player.child.update();
	for(int i = 0; i < actorCount; i++)
	{
		// Type 15 always updates. Others need to be clear of flag 0x100 and either be awake
		// (sleepLevel under 2, no 0x20) or carry 0x10.
		if (((actors[i] != null && (actors[i].flags & 0x100 ) == 0) && (actors[i].sleepLevel < 2 && (actors[i].flags & 0x20 ) == 0 || (actors[i].flags & 0x10 ) != 0)) || (actors[i] != null && actors[i].type==15) )
		{
			actors[i].update();
			// The slot is checked again because update may clear it.
			if(actors[i]!=null && actors[i].child!=null)
				actors[i].child.update();
		}
	}


}
// updates only the actors that keep moving while the game is frozen
private static void updateFrozenActors()
{
	for(int i = 0; i < actorCount; i++)
	{
			if ((actors[i] != null && (actors[i].flags & 0x100 ) == 0) && (actors[i].sleepLevel < 2 && (actors[i].flags & 0x20 ) == 0 || (actors[i].flags & 0x10 ) != 0))
			{
				if( actors[i].type==30 ||
					actors[i].type==47 ||
					actors[i].type==50 ||
					actors[i].type==55 ||
					actors[i].type==56 ||
					actors[i].type==65 ||
					actors[i].type==66 ||
					(actors[i].type==2 && actors[i].vehicle!=null && actors[i].vehicle.type==65) ||
					actors[i].type==29 ||
					actors[i].type==57 ||
					actors[i].type==3 ||
					(actors[i].type==68 && actors[i].action==5) ||
					(actors[i].type==53 && (actors[i].action == 26 || actors[i].action == 12 || actors[i].action == 19 || actors[i].action == 20 || actors[i].action == 21 || actors[i].action == 27))
						)
					{
// While skipping, type-65 actors hold still.
if(actors[i].type==65 && skipPending)
	continue;
					actors[i].update();
					}
			 if(actors[i]!=null && ((actors[i].type==53 || actors[i].type==27 ) && actors[i].health <=0 || actors[i].type==75  )
			 )
			 actors[i].update();
			}
	} Actor.cleanup() ;


}

private static void updateGame()
{
try
{
		if( quickSwitchEnabled && isKeyPressed(2048) )
		{
			if(assistActor!=null && assistActor.isVisible())
				{
					Actor.assistMode++;
					if(Actor.assistMode>2) Actor.assistMode=0;
				}
				else
					Actor.assistToggle=!Actor.assistToggle;
		}
	enemyCount=0;
	playerSkillActive=false;
	for(int i = 0; i < actorCount; i++)
	{
		Actor actor;
		if((actor = actors[i])!=null ){
			if(actor.isStunned() && player.action==93)
				{
					playerSkillActive=true;
					// A stunned actor's zero timer becomes -1 while the player is in action 93.
					if(actor.timer==0) actor.timer=-1;
				}
			if((actor.type==27 || actor.type==34) && actor.enabled && actor.health > 0)
				enemyCount++;
		}
	}
	if(stageMode==2) Actor.updateSurvival();
	if(isScriptRunning()) runScript();

	if(!cutsceneActive && transitionTimer == 0 && playMode!=1)
	{
		updateActors();
		Actor.updateCollisions();
		Actor.tickCount++;
		// statValues[2] is divided by 1000 before the compare. With a limit of 90, 90999 still
		// passes and 91000 ends the stage.
		if(stageMode==1 && statValues[2]/1000 > stageTimeLimits[stage] )
			setState(12);
	} else
	{
		updateFrozenActors();
	}
	Actor.cleanup();
	if(skipPending)
	{
		// Script steps run with frozen updates until the script ends or skipPending is cleared.
		while(isScriptRunning() && skipPending)
		{
			runScript();
			updateFrozenActors();
		}
		skipPending=false;
		endScript();
	}
	updateEffects();
	updateCamera(cameraMode);
	updateHud();
				if(playMode==1) updateDemo();
					if(levelEndTimer>=1)
					{
						// move the player towards the middle of the level
						if(Math.abs(player.posX-levelWidth/2)>5)
							player.posX+=(levelWidth/2-player.posX)/2;
						levelEndTimer++;
						// This is 49 frames after the timer starts at 1.
						if(levelEndTimer>=50)
						{
							setState(15);
							return ;
						}
					}

// Pausing is blocked during cutscenes, demo play and the level-end walk.
if(isKeyPressed(262144) && !cutsceneActive && playMode!=1 && levelEndTimer<1)
{
listIndex=0;
	setState(14);
}

}
 catch(Exception e)
{
	// Any exception abandons the rest of this frame, and the next frame runs as normal.
	e.printStackTrace();
}

}
}
