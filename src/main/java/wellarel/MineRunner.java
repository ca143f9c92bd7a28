/*
 * A map-walking sprite that plans routes with an A* search over the canvas tile grid, follows the
 * resulting cell path one waypoint at a time, and shows a floating text label, progress bar or
 * animated effect through a child effect sprite. findPath fills pathBuffer and resets pathStep,
 * and the search scratch arrays (heap, costs, visit stamps, parents) live on the shared canvas, so
 * every search reuses them. Each tick stepToward calls updatePathProgress, which advances pathStep
 * and derives the next waypoint through pathX and pathY, then moves with moveTo and turns with
 * chooseFacing. tickLabel must run once per tick to age the effect, and draw paints it through
 * paintEffects.
 */
package wellarel;

import javax.microedition.lcdui.Graphics;

public class MineRunner extends Sprite {
  public static final int[] frameIndexes={1,2,4,3};
  
  public static final int NEAR_RANGE=8;
  
  public static final int MAX_TIMER_STEP=9;
  
  public static final int BOMB_RANGE=10;
  
  public byte state=0;
  
  public static final byte PLAYER_RANGE=9;
  
  public static final byte HALF_TILE=8;
  
  public static final byte STATE_IDLE=0;
  
  public static final byte[][] ammoCapacity={ {-1,20,-1,-1,-1},{-1},{-1},{-1}};
  
  public static final byte STATE_MOVING=3;
  
  public static final byte STATE_GONE=4;
  
  /**
   * STATE_GONE and STATE_ESCAPED share the value 4, so isAlive reports false for both.
   */
  public static final byte STATE_ESCAPED=4;
  
  public static final byte STATE_SEARCHING=2;
  
  public static final byte[] weaponKinds={2,2,1,-1,-1,-1,2};
  
  public static final byte[] fireIntervals={1,6,15,1,1,1,8};
  
  /**
   * applyDamage adds its argument to health, so these negative values lower health and -1000
   * exceeds every maxHealth entry.
   */
  public static final int[] weaponDamage={-15,-30,-12,-1000,0,0,-10};
  
  /**
   * Every entry lies in 0..6, a valid index into the seven-entry weaponKinds, fireIntervals and
   * weaponDamage tables; the row shapes match ammoCapacity.
   */
  public static final byte[][] slotWeaponIds={ {0,1,3,4,5},{6},{6},{2}};
  
  public static final int TARGET_KIND=2;
  
  public static final int[] typeHeights={10,45,38,38};
  
  public static final int SPEED_LEVEL=3;
  
  public static final byte ALERT_LEVEL=6;
  
  public static final byte KIND_NONE=0;
  
  public static final byte KIND_MINE=2;
  
  public static final byte KIND_WALL=5;
  
  public static final byte KIND_EXIT=7;
  
  public static final int MODE_MANUAL=0;
  
  public static final int MODE_AUTO=1;
  
  /**
   * Indexed by typeIndex in applyDamage, as moveSpeed is in the movement code, so typeIndex must
   * stay in 0..3.
   */
  public static final int[] maxHealth={100,50,70,50};
  
  public static final byte[] moveSpeed={4,2,2,2};
  
  public static byte[][] ammo=new byte[20][];
  
  public static final int TRAP_COUNT=4;
  
  public static final byte FACING_UP=1;
  
  public static final int WAIT_LIMIT=5;
  
  public static final int HINT_LIMIT=6;
  
  public static final int RESET_LIMIT=7;
  
  public static final byte FACING_DOWN=2;
  
  public static final byte FACING_LEFT=3;
  
  public static final byte FLAG_ON=1;
  
  public static final byte LABEL_COUNT=5;
  
  /**
   * Indexed by the effect's typeIndex; entry 4 is null because paintLabel draws kind 4 as a
   * shrinking bar instead of text.
   */
  public static final String[] labels={" ？"," ！","爆头","救命",null,"拆除成功","安装成功","营救成功","生命+","子弹+","护甲+"};
  
  public static final byte COLOR_SET=1;
  
  public static final byte FLAG_OFF=0;
  
  public static final byte COLOR_DEFAULT=0;
  
  public static final int[] typeWidths={10,12,12,12};
  
  public int activity;
  
  public int weaponId;
  
  public int baseX;
  
  public int lastSpeed;
  
  public int stepCount;
  
  public int patrolRoute;
  
  public int turnCount;
  
  public boolean turnDue;
  
  public int health;
  
  /**
   * Static, so one pending action and its completion flag are shared by all instances.
   */
  static boolean actionPending;
  
  public int hitWeaponKind;
  
  static int actionTicks=30;
  
  public int pickedItem;
  
  static boolean actionDone;
  
  int mineLeft;
  
  int mineTop;
  
  public int pathGoalX;
  
  public int pathGoalY;
  
  public boolean firing;
  
  public boolean isTargeted;
  
  public static boolean headshot;
  
  public int pathTarget;
  
  int destX;
  
  int destY;
  
  public int cursorX;
  
  public int cursorY;
  
  int[] pathBuffer;
  
  int pathLength;
  
  int pathStep;
  
  /**
   * Value 1 means a path is being followed; updatePathProgress only advances steps in that mode,
   * stepToward clears it on arrival and applyDamage sets 2 on death.
   */
  int mode;
  
  public int fireTicks;
  
  int hintTicks;
  
  int waitTicks;
  
  public int lastCellX;
  
  public int dropCategory;
  
  /**
   * Ten fading shades picked by animTick/3; animTick runs 0..29 for text labels, so the index
   * stays in 0..9.
   */
  static final int[] colors={16773120,14865664,14339072,13681408,12958208,12234752,11510784,10590208,9932288,9142784};
  
  /**
   * Pixels the label has risen above the effect position, capped at MAX_TIMER_STEP.
   */
  int idleTicks;
  
  int animTick;
  
  public Sprite effect=new Sprite();
  
  int labelAmount;
  
  /**
   * Starts at -1 so the first setState call always takes effect.
   */
  public int previousState=-1;
  
  public int lastTarget;
  
  boolean hasEnemyTarget;
  
  int waypointX;
  
  int waypointY;
  
  public MineRunner(){
    // pathBuffer starts non-null so it can be read before the first search has run.
    this.idleTicks=this.waitTicks=this.hintTicks=this.animTick=0;
    this.pathBuffer=new int[1];
  }
  
  public void markGone() {
    setState(STATE_GONE);
  }
  
  // A* search over the map grid; the found cell path is stored in pathBuffer
  int findPath(int startXPx,int startYPx,int targetXPx,int targetYPx){
    int nodeCount=0;
    byte startCellX=(byte)(startXPx/this.canvas.tileSize);
    byte startCellY=(byte)(startYPx/this.canvas.tileSize);
    int targetCellX=targetXPx/this.canvas.tileSize;
    int targetCellY=targetYPx/this.canvas.tileSize;
    // Already in the target cell: a path under way counts as found without searching again, while
    // an unstarted one reports no path.
    if(startCellX==targetCellX&&startCellY==targetCellY&&this.pathStep>0)return 1;
    if(startCellX==targetCellX&&startCellY==targetCellY&&this.pathStep==0)return 2;
    // A walkGrid value of 2 blocks a cell, so a blocked target fails at once and the waypoint is
    // pinned to the start position.
    if(this.canvas.walkGrid[targetCellX][targetCellY]==2){this.waypointX=startXPx;this.waypointY=startYPx;return 2;}
    // restart the visit stamps before they grow too large
    if(this.canvas.stamp>1000000){
      for(int x=0;x<this.canvas.mapCols;x++)
        for(int y=0;y<this.canvas.mapRows;y++)
          this.canvas.visited[x][y]=0;
      this.canvas.stamp=16;
    }
    this.canvas.stamp+=2;
    // visited holds stamp for closed cells and openStamp for cells waiting on the open list.
    int openStamp=this.canvas.stamp-1;
    this.pathLength=0;
    this.pathStep=0;
    this.canvas.gCost[startCellX][startCellY]=0;
    // The heap is 1-based and holds node ids; queueX and queueY give each id its cell, and id 1 is
    // the start cell.
    int heapSize=1;
    this.canvas.heap[1]=1;
    this.canvas.queueX[1]=startCellX;
    this.canvas.queueY[1]=startCellY;
    int result;
    while(true){
      // An empty open list means every reachable cell was closed without reaching the target.
      if(heapSize==0){result=2;break;}
      int currCellX=this.canvas.queueX[this.canvas.heap[1]];
      int currCellY=this.canvas.queueY[this.canvas.heap[1]];
      this.canvas.visited[currCellX][currCellY]=this.canvas.stamp;
      heapSize--;
      // The last heap entry moves to the root, replacing the popped lowest-cost node, before
      // sifting down.
      this.canvas.heap[1]=this.canvas.heap[heapSize+1];
      // sift the new heap root down
      int child=1;
      while(true){
        int heapParent=child;
        if(2*heapParent+1<=heapSize){
          // Picks the cheaper child to swap with; ties go to the child because of the >=
          // comparisons.
          if(this.canvas.pathCosts[this.canvas.heap[heapParent]]>=this.canvas.pathCosts[this.canvas.heap[2*heapParent]])child=2*heapParent;
          if(this.canvas.pathCosts[this.canvas.heap[child]]>=this.canvas.pathCosts[this.canvas.heap[2*heapParent+1]])child=2*heapParent+1;
        }else if(2*heapParent<=heapSize){
          if(this.canvas.pathCosts[this.canvas.heap[heapParent]]>=this.canvas.pathCosts[this.canvas.heap[2*heapParent]])child=2*heapParent;
        }
        if(heapParent==child)break;
        int swapTmp=this.canvas.heap[heapParent];
        this.canvas.heap[heapParent]=this.canvas.heap[child];
        this.canvas.heap[child]=swapTmp;
      }
      // Scans the eight neighbours; the current cell itself is skipped because it is already
      // stamped closed.
      for(int nextCellY=(byte)(currCellY-1);nextCellY<=currCellY+1;nextCellY++){
        for(int nextCellX=(byte)(currCellX-1);nextCellX<=currCellX+1;nextCellX++){
          // Rejects cells off the map edges and cells that are closed or not free (walkGrid 0).
          if(nextCellX!=-1&&nextCellY!=-1&&nextCellX!=this.canvas.mapCols&&nextCellY!=this.canvas.mapRows)if(this.canvas.visited[nextCellX][nextCellY]!=this.canvas.stamp&&this.canvas.walkGrid[nextCellX][nextCellY]==0){
            // a diagonal step may not cut past a blocked corner
            int cornerBlock=0;
            if(nextCellX==currCellX-1){
              if(nextCellY==currCellY-1)cornerBlock=(this.canvas.walkGrid[currCellX-1][currCellY]==2||this.canvas.walkGrid[currCellX][currCellY-1]==2)?2:0;
              else if(nextCellY==currCellY+1)cornerBlock=(this.canvas.walkGrid[currCellX][currCellY+1]==2||this.canvas.walkGrid[currCellX-1][currCellY]==2)?2:0;
            }else if(nextCellX==currCellX+1){
              if(nextCellY==currCellY-1)cornerBlock=(this.canvas.walkGrid[currCellX][currCellY-1]==2||this.canvas.walkGrid[currCellX+1][currCellY]==2)?2:0;
              else if(nextCellY==currCellY+1)cornerBlock=(this.canvas.walkGrid[currCellX+1][currCellY]==2||this.canvas.walkGrid[currCellX][currCellY+1]==2)?2:0;
            }
            if(cornerBlock==0){
              // A cell not yet on the open list gets a new node id and costs g + h, where a
              // straight step costs 16 and a diagonal 22.
              if(this.canvas.visited[nextCellX][nextCellY]!=openStamp){
                nodeCount++;
                int newSlot=heapSize+1;
                this.canvas.heap[newSlot]=nodeCount;
                this.canvas.queueX[nodeCount]=nextCellX;this.canvas.queueY[nodeCount]=nextCellY;
                int stepCost;
                if(Math.abs(nextCellX-currCellX)==1&&Math.abs(nextCellY-currCellY)==1)
                  stepCost=22;
                else
                  stepCost=16;
                this.canvas.gCost[nextCellX][nextCellY]=this.canvas.gCost[currCellX][currCellY]+stepCost;
                // Manhattan distance in cells times 16; a neighbour 3 columns and 2 rows from the
                // target gets 16*5 = 80.
                this.canvas.heuristic[this.canvas.heap[newSlot]]=16*(Math.abs(nextCellX-targetCellX)+Math.abs(nextCellY-targetCellY));
                this.canvas.pathCosts[this.canvas.heap[newSlot]]=this.canvas.gCost[nextCellX][nextCellY]+this.canvas.heuristic[this.canvas.heap[newSlot]];
                this.canvas.parentX[nextCellX][nextCellY]=currCellX;this.canvas.parentY[nextCellX][nextCellY]=currCellY;
                // Sift the new node up while its cost does not exceed its parent's, so ties rise.
                for(;newSlot!=1;newSlot/=2){
                  if(this.canvas.pathCosts[this.canvas.heap[newSlot]]>this.canvas.pathCosts[this.canvas.heap[newSlot/2]])break;
                  int swapTmp=this.canvas.heap[newSlot/2];
                  this.canvas.heap[newSlot/2]=this.canvas.heap[newSlot];
                  this.canvas.heap[newSlot]=swapTmp;
                }
                heapSize++;
                this.canvas.visited[nextCellX][nextCellY]=openStamp;
              }else{
                int stepCost,newCost;
                if(Math.abs(nextCellX-currCellX)==1&&Math.abs(nextCellY-currCellY)==1)
                  stepCost=22;
                else
                  stepCost=16;
                // An already open cell is only updated when reaching it from the current cell is
                // cheaper; its heap slot is found by a linear scan and then sifted up.
                if((newCost=this.canvas.gCost[currCellX][currCellY]+stepCost)<this.canvas.gCost[nextCellX][nextCellY]){
                  this.canvas.parentX[nextCellX][nextCellY]=currCellX;this.canvas.parentY[nextCellX][nextCellY]=currCellY;this.canvas.gCost[nextCellX][nextCellY]=newCost;
                  for(int openSlot=1;openSlot<=heapSize;openSlot++){
                    if(this.canvas.queueX[this.canvas.heap[openSlot]]==nextCellX&&this.canvas.queueY[this.canvas.heap[openSlot]]==nextCellY){
                      this.canvas.pathCosts[this.canvas.heap[openSlot]]=this.canvas.gCost[nextCellX][nextCellY]+this.canvas.heuristic[this.canvas.heap[openSlot]];
                      for(int fixSlot=openSlot;fixSlot!=1;fixSlot/=2){
                        if(this.canvas.pathCosts[this.canvas.heap[fixSlot]]>=this.canvas.pathCosts[this.canvas.heap[fixSlot/2]])break;
                        int swapTmp=this.canvas.heap[fixSlot/2];
                        this.canvas.heap[fixSlot/2]=this.canvas.heap[fixSlot];
                        this.canvas.heap[fixSlot]=swapTmp;
                      }
                      break;
                    }
                  }
                }
              }
            }
          }
        }
      }
      // The search stops as soon as the target cell is put on the open list, with its parent chain
      // already recorded.
      if(this.canvas.visited[targetCellX][targetCellY]==openStamp){
        result=1;
        break;
      }
    }
    // Walks the parent chain twice, first to count steps and then to fill the buffer from its end,
    // so the path reads from the start side. The start cell is left out and the target is
    // included: from (2,2) to (4,2) via (3,2), pathLength is 2 and pathBuffer is {3,2,4,2}.
    if(result==1){
      int cellX=targetCellX,cellY=targetCellY;
      do{
        int parentCellX=this.canvas.parentX[cellX][cellY];
        int parentCellY=this.canvas.parentY[cellX][cellY];
        cellX=parentCellX;cellY=parentCellY;
        this.pathLength++;
      }while((cellX!=startCellX||cellY!=startCellY));
      this.pathBuffer=null;
      this.pathBuffer=new int[this.pathLength*2];
      cellX=targetCellX;cellY=targetCellY;
      int writeIndex=this.pathLength*2;
      do{
        writeIndex-=2;
        this.pathBuffer[writeIndex]=cellX;
        this.pathBuffer[writeIndex+1]=cellY;
        int parentCellX=this.canvas.parentX[cellX][cellY];
        int parentCellY=this.canvas.parentY[cellX][cellY];
        cellX=parentCellX;cellY=parentCellY;
      }while((cellX!=startCellX||cellY!=startCellY));
    }
    return result;
  }
  
  /**
   * Called once per tick; at most one of the two branches moves the sprite, since moveTo does not
   * change pathStep.
   */
  void stepToward(int targetX,int targetY){
    updatePathProgress(this.posX,this.posY,moveSpeed[this.typeIndex]);
    if(this.pathStep<this.pathLength){
      chooseFacing(this.waypointX,this.waypointY);
      moveTo(this.waypointX,this.waypointY);
    }
    if(this.pathStep==this.pathLength){
      moveTo(targetX,targetY);
      // Within one speed unit on both axes the sprite snaps onto the target, leaves path mode and
      // enters state 1.
      if(Math.abs(this.posY-targetY)<moveSpeed[this.typeIndex]&&Math.abs(this.posX-targetX)<moveSpeed[this.typeIndex]){
        this.posX=targetX;this.posY=targetY;
        this.mode=0;
        this.hasEnemyTarget=false;
        this.frameIndex=0;
        setState(1);
      }
    }
  }
  
  void updatePathProgress(int currentX,int currentY,int range){
    boolean stepAdvanced=false;
    if(this.mode==1){
      // The first call advances to step 1 at once; later steps advance only when within range on
      // both axes. With range 4 and waypoint (40,24), a position of (37,26) advances.
      if(this.pathStep<this.pathLength&&(this.pathStep==0||Math.abs(currentX-this.waypointX)<range&&Math.abs(currentY-this.waypointY)<range)){
        this.pathStep++;
        stepAdvanced=true;
      }
      if(stepAdvanced){this.waypointX=pathX(this.pathStep,currentX);this.waypointY=pathY(this.pathStep,currentY);}
      if(this.pathStep==this.pathLength&&(Math.abs(currentX-this.destX)<range&&Math.abs(currentY-this.destY)<range))
        this.mode=0;
    }else{
      // Outside path mode the waypoint equals the current position, so stepToward's move toward it
      // does nothing.
      this.waypointX=currentX;this.waypointY=currentY;
    }
  }
  
  /**
   * stepIndex is 1-based, so step k reads pathBuffer[2k-2]. Already inside that column keeps the
   * current x; otherwise it aims at the cell centre, so with tileSize 16 cell 3 gives 56. Beyond
   * pathLength it returns 0.
   */
  int pathX(int stepIndex,int currentX) {
    int cellX;
    int result=0;
    if(stepIndex<=this.pathLength){
      cellX=this.pathBuffer[stepIndex*2-2];result=(currentX/this.canvas.tileSize==cellX)?currentX:cellX*this.canvas.tileSize+(this.canvas.tileSize>>1);
    }
    return result;
  }
  
  /**
   * Same rule as pathX for the row, read from pathBuffer[2k-1].
   */
  int pathY(int stepIndex,int currentY) {
    int cellY;
    int result=0;
    if(stepIndex<=this.pathLength){
      cellY=this.pathBuffer[stepIndex*2-1];result=(currentY/this.canvas.tileSize==cellY)?currentY:cellY*this.canvas.tileSize+(this.canvas.tileSize>>1);
    }
    return result;
  }
  
  public boolean isAlive(){
    return (this.activity!=STATE_GONE);
  }
  
  public void draw(Graphics g){
    // The effect is painted after the sprite so it shows on top.
    super.draw(g);
    paintEffects(g);
  }
  
  public void paintEffects(Graphics g){
    if(this.effect.isActive()){
      if(this.effect.typeIndex==-1){
        this.effect.draw(g);
      }else{
        paintLabel(g);
      }
    }
  }
  
  public void paintLabel(Graphics g){
    // Resets the clip to the whole screen so the label is not cut to the sprite's clip area.
    g.setClip(0,0,this.painter.screenWidth,this.painter.screenHeight);
    if(this.effect.typeIndex!=4){
      // The text climbs idleTicks pixels while its colour fades; at animTick 20 it uses colors[6].
      g.setColor(colors[this.animTick/3]);
      if(this.labelAmount>0){
        g.drawString(new StringBuffer().append(labels[this.effect.typeIndex]).append(this.labelAmount).toString(),this.effect.posX-this.canvas.cameraX,this.effect.posY-this.idleTicks-this.canvas.cameraY,Graphics.TOP | Graphics.HCENTER);
      }else{
        g.drawString(labels[this.effect.typeIndex],this.effect.posX-this.canvas.cameraX,this.effect.posY-this.idleTicks-this.canvas.cameraY,Graphics.TOP | Graphics.HCENTER);
      }
    }else{
      g.setColor(16773120);
      // A 30-pixel bar centred on the effect that shrinks one pixel per tick, down to 1 pixel at
      // tick 29 with the default 30 actionTicks.
      g.fillRect(this.effect.posX-15-this.canvas.cameraX,this.effect.posY-this.canvas.cameraY,30-this.animTick,1);
    }
  }
  
  /**
   * Returns 0 for a target above (smaller y), 2 right, 4 below, 6 left and odd values for
   * diagonals. The x test comes first, so from (10,10) to (14,40) with radius 5 the result is 4,
   * straight down.
   */
  public byte directionTo(int targetX,int targetY,int snapRadius){
    if(this.posX<targetX){
      if(this.posY<targetY){
        if(Math.abs(this.posX-targetX)<=snapRadius)
          return 4;
        else if(Math.abs(this.posY-targetY)<=snapRadius)
          return 2;
        else
          return 3;
      }else if(this.posY>targetY){
        if(Math.abs(this.posX-targetX)<=snapRadius)
          return 0;
        else if(Math.abs(this.posY-targetY)<=snapRadius)
          return 2;
        else
          return 1;
      }else
        return 2;
    }else if(this.posX>targetX){
      if(this.posY<targetY){
        if(Math.abs(this.posX-targetX)<=snapRadius)
          return 4;
        else if(Math.abs(this.posY-targetY)<=snapRadius)
          return 6;
        else
          return 5;
      }else if(this.posY>targetY){
        if(Math.abs(this.posX-targetX)<=snapRadius)
          return 0;
        else if(Math.abs(this.posY-targetY)<=snapRadius)
          return 6;
        else
          return 7;
      }else
        return 6;
    }else if(this.posY<targetY)
      return 4;
    else
      return 0;
  }
  
  public byte getWeaponKind(){
    // weaponId must stay within 0..6, the length of weaponKinds.
    if(weaponKinds[this.weaponId]!=-1)
      return weaponKinds[this.weaponId];
    else
      return -1;
  }
  
  public void setFacing(byte direction,int speed){
    // The direction argument is not stored; type 0 always records a speed of 1.
    this.lastSpeed=speed;
    if(this.typeIndex==0)
      this.lastSpeed=1;
  }
  
  public void applyDamage(int damage){
    this.health+=damage;
    // Healing is clamped at the type's maximum health.
    if(this.health>maxHealth[this.typeIndex])
      this.health=maxHealth[this.typeIndex];
    if(this.health<=0){
      // Going through state 1 resets previousState, so the following setState(3) is never dropped
      // as a repeat.
      setState(1);
      this.mode=2;
      setState(3);
    }
  }
  
  /**
   * Each axis moves by moveSpeed or snaps the last few pixels, so diagonal travel moves on both
   * axes in one tick. With speed 4, posX 10 and target 13, posX becomes 13.
   */
  public void moveTo(int targetX,int targetY){
    if(this.posX<targetX){
      if((targetX-this.posX)<moveSpeed[this.typeIndex])
        this.posX+=targetX-this.posX;
      else
        this.posX+=moveSpeed[this.typeIndex];
    }
    if(this.posX>targetX){
      if((this.posX-targetX)<moveSpeed[this.typeIndex])
        this.posX-=this.posX-targetX;
      else
        this.posX-=moveSpeed[this.typeIndex];
    }
    if(this.posY<targetY){
      if((targetY-this.posY)<moveSpeed[this.typeIndex])
        this.posY+=targetY-this.posY;
      else
        this.posY+=moveSpeed[this.typeIndex];
    }
    if(this.posY>targetY){
      if((this.posY-targetY)<moveSpeed[this.typeIndex])
        this.posY-=this.posY-targetY;
      else
        this.posY-=moveSpeed[this.typeIndex];
    }
    if(this.effect.isActive()){
      // An active effect follows the sprite, 60 pixels above it.
      this.effect.posX=this.posX;
      this.effect.posY=this.posY-60;
    }
  }
  
  public void spawnEffect(int kind,int x,int y){
    // A running effect is never replaced; a new one starts only after the current one has ended.
    if(this.effect.activeFlag==0){
      this.animTick=0;
      this.idleTicks=0;
      this.effect.init(this.canvas,kind,x,y,-1,null,null,-1);
    }
  }
  
  public void chooseFacing(int targetX,int targetY){
    // Within NEAR_RANGE on one axis and beyond it on the other, the sprite faces straight along
    // the far axis: dy 5 and dx 20 face right or left.
    if(Math.abs(this.posY-targetY)<=NEAR_RANGE&&Math.abs(this.posX-targetX)>NEAR_RANGE){
      if(this.posX<targetX)
        this.dir=2;
      if(this.posX>targetX)
        this.dir=6;
    }else{
      if(Math.abs(this.posX-targetX)<=NEAR_RANGE&&Math.abs(this.posY-targetY)>NEAR_RANGE){
        if(this.posY<targetY)
          this.dir=4;
        if(this.posY>targetY)
          this.dir=0;
      }else{
        // When both offsets are within range and one of them is zero, no diagonal matches and dir
        // keeps its old value.
        if(this.posX<targetX&&this.posY<targetY)
          this.dir=3;
        if(this.posX<targetX&&this.posY>targetY)
          this.dir=1;
        if(this.posX>targetX&&this.posY<targetY)
          this.dir=5;
        if(this.posX>targetX&&this.posY>targetY)
          this.dir=7;
      }
    }
  }
  
  /**
   * Repeated requests for the same state are ignored, so activity changes only on a real transition.
   */
  public void setState(int newState){
    if(newState!=this.previousState){
      this.activity=newState;
      this.previousState=newState;
    }
  }
  
  public void tickLabel(){
    if(this.effect.isActive()){
      // Sprite effects loop their frames until something else stops them; text labels and bars age
      // through advanceTimer instead.
      if(this.effect.typeIndex==-1){
        this.effect.frameIndex++;
        if(this.effect.frameIndex>=this.effect.frameCount)
          this.effect.frameIndex=0;
      }else{
        advanceTimer();
      }
    }
  }
  
  public void advanceTimer(){
    if(this.effect.typeIndex!=4){
      this.idleTicks++;
      if(this.idleTicks>MAX_TIMER_STEP)
        this.idleTicks=MAX_TIMER_STEP;
      this.animTick++;
      // After 30 ticks the label ends and its counters and labelAmount reset.
      if(this.animTick>29){
        this.animTick=0;
        this.idleTicks=0;
        this.effect.activeFlag=0;
        this.labelAmount=0;
      }
    }else{
      this.animTick++;
      // The kind 4 bar sets actionDone and clears actionPending after actionTicks ticks.
      if(this.animTick>=actionTicks){
        actionPending=false;
        actionDone=true;
        this.animTick=0;
        this.effect.activeFlag=0;
      }
    }
  }
}
