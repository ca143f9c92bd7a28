/*
 * Drives a cursor sprite that the player steers over a tile map to pick targets and to scroll the
 * camera. handleKeys moves the cursor with a speed that builds up while a key is held. On the 5
 * key it calls interact, which clears the old selection, probes the cursor bounds against enemies,
 * bombs, NPCs, monsters and supplies, and sends the player along a path to the chosen point.
 * updateCursor clamps the cursor, picks a state from what lies under it and advances its
 * animation, with setState feeding applyState and changeState so size and frames follow the state.
 * updateScroll, clampCamera, smoothScroll and centerCamera move the canvas camera fields, sharing
 * moveDirection, moveSpeed and the camera targets through static fields.
 */
package wellarel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Cursor sprite whose state (0 to 10) indexes the stateWidths, stateHeights and stateFrameSets
 * tables, so every state value must stay within their 11 entries.
 */
public class CursorController extends Sprite {
   static final byte STATE_IDLE = 0;
   static final byte STATE_TALK = 1;
   static final int STATE_FULL = 10;
   static final byte STATE_SWING = 3;
   static final byte STATE_MOVE = 4;
   static final byte STATE_ITEM = 5;
   static final byte STATE_HOLD = 6;
   static final byte STATE_ATTACK = 7;
   static final byte STATE_ACTION = 8;
   static final byte STATE_SHOP = 9;
   static final byte STATE_MENU = 10;
   static final int SPEED_BASE = 2;
   static final int SPEED_STEP = 6;
   static final byte MOVE_STEP_BASE = 2;
   static final byte TILE_HALF = 8;
   /**
    * Pixel width per state, used for the cursor box and for the horizontal edge offsets in
    * clampCamera and updateScroll; states 9 and 10 are far wider than the rest.
    */
   static final int[] stateWidths = new int[]{10, 12, 13, 15, 11, 11, 16, 16, 32, 176, 240};
   /**
    * Pixel height per state; posY is treated as the cursor's bottom edge, so posY minus this value
    * is its top.
    */
   static final int[] stateHeights = new int[]{14, 13, 13, 13, 13, 15, 18, 18, 18, 208, 288};
   /**
    * Maps frameCursor, which is set to the state itself, to a frame row within the chosen frame
    * set; pathMarker is also given this table.
    */
   static final byte[] frameIndices = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2};
   /**
    * Picks the entry of painter.extraFrames each state draws from: set 0 for states 0 to 8 and set
    * 8 for states 9 and 10.
    */
   static final int[] stateFrameSets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8};
   int currentState = 0;
   /**
    * Starts at -1 so the first setState call with any state from the tables applies, even state 0.
    */
   int previousState = -1;
   /**
    * Shared step in pixels: grows by one per held call up to 6, drops to 2 when no key is held,
    * and doubles as the camera step in updateScroll.
    */
   static int moveSpeed;
   /**
    * 0 when no direction is held, otherwise 1 up, 2 down, 3 left, 4 right as set by handleKeys.
    */
   static int moveDirection;
   /**
    * Rounded cursor-to-player distance shown in state 10, refreshed by updateCursor.
    */
   static int playerDistance;
   /**
    * Vertical offset from the probe point down to the enemy picked by interact.
    */
   static int aimHeight;
   /**
    * probeX and probeY hold the point halfway up the cursor box, recorded when interact runs in
    * states 0 to 5.
    */
   static int probeX;
   static int probeY;
   /**
    * True from centerCamera until smoothScroll reaches its target.
    */
   static boolean scrolling;
   /**
    * Marks the walk destination; activeFlag 1 means it is drawn and animated.
    */
   Sprite pathMarker = new Sprite();
   /**
    * Destination for smoothScroll; kept between calls, which is how centerCamera can reuse the
    * last target when the player is not alive.
    */
   static int cameraTargetX;
   static int cameraTargetY;
   /**
    * Last held direction, kept after release so updateScroll can keep drifting the camera that
    * way.
    */
   int holdDirection;
   /**
    * Drift per call after release in updateScroll and the edge margin tested in clampCursor.
    */
   int scrollStep = 2;
   /**
    * Progress marker printed if the animation step in updateCursor throws.
    */
   int debugStep = 0;

   /**
    * Width, height and frames are assigned only by applyState and setPosition, not here.
    */
   public CursorController(final MainCanvas gameCanvas) {
      this.canvas = gameCanvas;
      this.painter = MainCanvas.renderer;
   }

   /**
    * For states 0 to 5 the first hit among enemies, bombs, NPCs, monsters and supplies becomes the
    * selection and its position the walk target. State 7 sends the player to the tile under the
    * cursor and shows the path marker. State 6 and any other state only clear the selection.
    */
   private void interact() {
      // Runs first so a new pick never leaves an old enemy, monster or supply flagged, and so the
      // target defaults to the cursor point.
      this.clearSelection();
      switch(this.currentState) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
         probeX = this.posX;
         // posY is the bottom edge (moveCursor keeps it at least height), so this probes the
         // middle of the cursor box.
         probeY = this.posY - (this.height >> 1);
         // With player activity 4 or weapon 4 nothing is picked and no order is given, though the
         // selection was already cleared above.
         if (this.canvas.player.activity != 4 && this.canvas.player.weaponId != 4) {
            Enemy enemy = null;
            if ((enemy = this.canvas.findEnemy(this.getBounds())) != null) {
               if (enemy.ownerId != this.canvas.targetEnemyIndex) {
                  this.canvas.enemies[this.canvas.targetEnemyIndex].isTargeted = false;
               }

               enemy.isTargeted = true;
               this.canvas.selected = enemy;
               this.canvas.targetX = enemy.posX;
               this.canvas.targetY = enemy.posY;
               // ownerId is stored as the index into enemies, which the next clearSelection uses
               // to unflag this enemy.
               this.canvas.targetEnemyIndex = enemy.ownerId;
               this.canvas.player.hasEnemyTarget = true;
               this.canvas.player.firing = false;
               // Example: enemy at y 100 and probeY 93 gives aimHeight 7.
               aimHeight = enemy.posY - probeY;
            } else {
               Bomb bomb = null;
               if ((bomb = this.canvas.findBombIn(this.getBounds())) != null) {
                  // Coordinates shift by 4 to give 16-pixel tiles. A walkGrid value of 2 makes the
                  // target the tile returned by freeCell, centred with +8. For example, tile 3
                  // becomes pixel 56.
                  boolean isImpassable = this.canvas.walkGrid[bomb.posX >> 4][bomb.posY >> 4] == 2;
                  if (isImpassable) {
                     int[] freeCell = this.canvas.findFreeCell(bomb.posX >> 4, bomb.posY >> 4);
                     this.canvas.targetX = (freeCell[0] << 4) + TILE_HALF;
                     this.canvas.targetY = (freeCell[1] << 4) + TILE_HALF;
                  } else {
                     this.canvas.targetX = bomb.posX;
                     this.canvas.targetY = bomb.posY;
                  }

                  this.canvas.selected = bomb;
                  this.canvas.selectedIndex = bomb.typeIndex;
                  // Hides the player's effect sprite and raises a pending action that is not yet
                  // done.
                  this.canvas.player.effect.activeFlag = 0;
                  this.canvas.player.actionPending = true;
                  this.canvas.player.actionDone = false;
               } else {
                  Projectile projectile = null;
                  if ((projectile = this.canvas.findNpcIn(this.getBounds())) != null) {
                     this.canvas.targetX = projectile.posX;
                     this.canvas.targetY = projectile.posY;
                     this.canvas.projectileType = projectile.typeIndex;
                     this.canvas.selected = projectile;
                     this.canvas.player.effect.activeFlag = 0;
                     // Only NPC type 1 raises a pending action; other NPCs just become the walk
                     // target.
                     if (projectile.getType() == 1) {
                        this.canvas.player.actionPending = true;
                        this.canvas.player.actionDone = false;
                     }
                  } else {
                     Monster mapSprite;
                     if ((mapSprite = this.canvas.findMonsterIn(this.getBounds())) != null) {
                        if (mapSprite.typeIndex != this.canvas.mapSpriteIndex) {
                           this.canvas.monsters[this.canvas.mapSpriteIndex].isTargeted = false;
                        }

                        this.canvas.selected = mapSprite;
                        this.canvas.targetX = mapSprite.posX;
                        this.canvas.mapSpriteIndex = mapSprite.typeIndex;
                        // Code -3 targets the monster itself. Code -2 with the gate open targets
                        // the tile row below it. Any other code keeps targetY at the cursor point
                        // set by clearSelection.
                        this.canvas.interactionCode = mapSprite.getInteraction();
                        if (this.canvas.interactionCode == -3) {
                           this.canvas.targetY = mapSprite.posY;
                           mapSprite.isTargeted = true;
                        } else if (this.canvas.interactionCode == -2 && this.canvas.gateOpen) {
                           // Operator precedence makes this ((posY >> 4) + 1) << 4, the top of the
                           // next tile row: posY 70 is tile 4, giving 80.
                           this.canvas.targetY = (mapSprite.posY >> 4) + 1 << 4;
                           this.canvas.player.actionPending = true;
                           this.canvas.player.actionDone = false;
                        }
                     } else {
                        Sprite trigger;
                        if ((trigger = this.canvas.findSupply(this.getBounds())) != null) {
                           if (trigger.typeIndex != this.canvas.supplyIndex) {
                              this.canvas.supplies[this.canvas.supplyIndex].supplyOrdered = false;
                           }

                           this.canvas.selected = trigger;
                           this.canvas.player.effect.activeFlag = 0;
                           this.canvas.targetX = trigger.posX;
                           this.canvas.targetY = trigger.posY;
                           this.canvas.supplyIndex = trigger.typeIndex;
                           MapTrigger.supplyOrdered = true;
                        } else {
                           // Nothing is under the cursor, so the player walks to the cursor point
                           // itself.
                           this.canvas.targetX = this.posX;
                           this.canvas.targetY = this.posY;
                        }
                     }
                  }
               }
            }

            // Any earlier path marker is hidden; only state 7 shows a new one.
            if (this.pathMarker.activeFlag == 1) {
               this.pathMarker.activeFlag = 0;
            }

            if (this.canvas.player.effect.activeFlag == 1) {
               this.canvas.player.effect.activeFlag = 0;
            }

            this.canvas.orderAction(this.canvas.targetX, this.canvas.targetY);
            // The path is computed from the final targetX and targetY chosen above.
            this.canvas.player.mode = this.canvas.player.findPath(this.canvas.player.posX, this.canvas.player.posY, this.canvas.targetX, this.canvas.targetY);
            // destX and destY hold the same point the path was searched towards.
            this.canvas.player.destX = this.canvas.targetX;
            this.canvas.player.destY = this.canvas.targetY;
         }
         break;
      case 6:
      default:
         break;
      case 7:
         // Only a walkable tile is accepted. Example: cursor at (40, 50) with height 18 probes
         // pixel (40, 41), which is tile (2, 2).
         if (this.isBlocked(this.posX >> 4, this.posY - (this.height >> 1) >> 4)) {
            return;
         }

         // Under activity 4 no path is searched and no marker appears.
         if (this.canvas.player.activity != 4) {
            this.canvas.player.mode = this.canvas.player.findPath(this.canvas.player.posX, this.canvas.player.posY, this.posX, this.posY - (this.height >> 1));
            this.canvas.player.destX = this.posX;
            this.canvas.player.destY = this.posY - (this.height >> 1);
            // Any earlier order is cleared before the player walks to this plain point; a type 4
            // effect is hidden too.
            this.canvas.player.clearOrder();
            if (this.canvas.player.effect.typeIndex == 4) {
               this.canvas.player.effect.activeFlag = 0;
            }

            // The marker is shown only when a path was found, placed at the cursor and given the
            // cursor's current frame set.
            if (this.canvas.player.mode != this.canvas.NO_PATH) {
               this.pathMarker.init(this.canvas, -1, this.posX, this.posY, 0, frameIndices, MainCanvas.renderer.extraFrames[this.frameSetIndex], 8);
               return;
            }
            break;
         }
      }

   }

   /**
    * Forgets the held direction, which stops the drift in updateScroll, and switches to state 2.
    */
   private void resetCursorState() {
      this.holdDirection = 0;
      this.setState(2);
   }

   /**
    * An index outside walkGrid is logged and counted as blocked, so off-map probes never let
    * movement through.
    */
   private final boolean isBlocked(final int cx, final int cy) {
      try {
         return this.canvas.walkGrid[cx][cy] != this.canvas.WALKABLE;
      } catch (Exception e) {
         System.out.println("unwalk err : ,cx:" + cx + ",cy:" + cy + ",x:" + this.posX + ",y:" + this.posY + "  mapLeng; " + this.painter.mapHeightPx);
         return true;
      }
   }

   /**
    * newCameraX and newCameraY start from the current camera position. Both are clamped to the map
    * and applied only if the player can move to the cursor position.
    */
   public void clampCamera() {
      // Both values start from the current camera, so with moveDirection 0 only the clamps below
      // can change them.
      int newCameraY = this.canvas.cameraY;
      int newCameraX = this.canvas.cameraX;
      // Up and down put the cursor's top at the screen top, left puts its left edge at the
      // screen's left, and right puts its right edge at the screen's right. Example: moving right
      // with posX 300, screen 240 and width 10 gives 300 - 240 + 5 = 65.
      switch(moveDirection) {
      case 1:
      case 2:
         newCameraY = this.posY - stateHeights[this.currentState];
         newCameraX = this.canvas.cameraX;
         break;
      case 3:
         newCameraX = this.posX - (stateWidths[this.currentState] >> 1);
         newCameraY = this.canvas.cameraY;
         break;
      case 4:
         newCameraX = this.posX - this.painter.screenWidth + (stateWidths[this.currentState] >> 1);
         newCameraY = this.canvas.cameraY;
      }

      // Keeps the view inside the map: 0 at the left, map width minus screen width at the right.
      if (newCameraX < 0) {
         newCameraX = 0;
      } else if (newCameraX + this.painter.screenWidth > this.painter.mapWidthPx) {
         newCameraX = this.painter.mapWidthPx - this.painter.screenWidth;
      }

      if (newCameraY < 0) {
         newCameraY = 0;
      } else if (newCameraY + this.painter.screenHeight > this.painter.mapHeightPx) {
         newCameraY = this.painter.mapHeightPx - this.painter.screenHeight;
      }

      // The camera moves only if the player accepts the cursor position and width; otherwise the
      // computed values are dropped.
      if (this.canvas.player.canMoveTo(this.posX, this.posY, this.width)) {
         this.canvas.cameraY = newCameraY;
         this.canvas.cameraX = newCameraX;
      }

   }

   /**
    * Unflags the enemy, monster and supply at the stored indices, so those indices must be valid
    * positions even when nothing was picked. The target falls back to the cursor point and the
    * player's action flags are reset.
    */
   private void clearSelection() {
      this.canvas.enemies[this.canvas.targetEnemyIndex].isTargeted = false;
      this.canvas.monsters[this.canvas.mapSpriteIndex].isTargeted = false;
      this.canvas.supplies[this.canvas.supplyIndex].supplyOrdered = false;
      this.canvas.targetX = this.posX;
      this.canvas.targetY = this.posY;
      this.canvas.selected = null;
      this.canvas.player.hasEnemyTarget = false;
      this.canvas.player.firing = false;
      this.canvas.player.actionPending = false;
      this.canvas.player.actionDone = false;
   }

   /**
    * Keeps the cursor within one screen of the player on each side, with a 30-pixel allowance
    * above. The camera follows whenever the cursor is pulled back.
    */
   public void clampCursorNearPlayer() {
      // Gap between the cursor's left edge and the player's left edge. Beyond one screen width,
      // the cursor is pulled back so the gap equals screenWidth. Example: player left edge 100 and
      // screen 240 put the cursor's left edge, and cameraX, at 340.
      int leftDelta = this.posX - (this.width >> 1) - (this.canvas.player.posX - (this.canvas.player.width >> 1));
      if (leftDelta > this.painter.screenWidth) {
         this.posX = this.canvas.player.posX - (this.canvas.player.width >> 1) + (this.width >> 1) + this.painter.screenWidth;
         this.canvas.cameraX = this.posX - (this.width >> 1);
      }

      // Mirror image on the right: the cursor's right edge may lie at most one screen width left
      // of the player's right edge.
      int rightDelta = this.canvas.player.posX + (this.canvas.player.width >> 1) - (this.posX + (this.width >> 1));
      if (rightDelta > this.painter.screenWidth) {
         this.posX = this.canvas.player.posX + (this.canvas.player.width >> 1) - (this.width >> 1) - this.painter.screenWidth;
         this.canvas.cameraX = this.posX - (this.width >> 1);
      }

      // Compares top edges, with the player's top raised by 30, so the cursor's top may lie at
      // most screenHeight below that raised line.
      int topDelta = this.posY - this.height - (this.canvas.player.posY - this.canvas.player.height - 30);
      if (topDelta > this.painter.screenHeight) {
         this.posY = this.canvas.player.posY - this.canvas.player.height - 30 + this.height + this.painter.screenHeight;
         this.canvas.cameraY = this.posY - this.height;
      }

      // Compares bottoms: the cursor may sit at most one screen height above the player's bottom.
      int bottomDelta = this.canvas.player.posY - this.posY;
      if (bottomDelta > this.painter.screenHeight) {
         this.posY = this.canvas.player.posY - this.painter.screenHeight;
         // The camera top follows the cursor's top edge.
         this.canvas.cameraY = this.posY - this.height;
      }

   }

   /**
    * In state 10 the rounded distance to the player is drawn next to the cursor.
    */
   public void drawCursor(final Graphics graphics) {
      this.draw(graphics);
      if (this.currentState == 10) {
         this.painter.drawNumber(graphics, "" + playerDistance, 172, 63, 54, 182, 3, 5, 4, 8);
      }

   }

   /**
    * Drawn only while active and while the player has a path; updateCursor clears the flag
    * otherwise.
    */
   public void drawSprite(final Graphics graphics) {
      if (this.pathMarker.activeFlag == 1 && this.canvas.player.mode != this.canvas.NO_PATH) {
         this.pathMarker.draw(graphics);
      }

   }

   /**
    * setState runs first, so entering state 10 briefly moves the cursor to the screen bottom
    * before x and y overwrite it. Size and frames are reassigned here even when the state is
    * unchanged, which setState alone skips.
    */
   public void setPosition(final int x, final int y, final int state) {
      this.setState(state);
      this.posX = x;
      this.posY = y;
      moveSpeed = 0;
      this.width = stateWidths[state];
      this.height = stateHeights[state];
      this.frameSetIndex = stateFrameSets[state];
      this.frameMap = frameIndices;
      this.frames = this.painter.extraFrames[this.frameSetIndex];
   }

   /**
    * Each direction accepts a negative key code or the matching number key. The checks are
    * independent, so two held directions both move the cursor in one call. Later checks override
    * moveDirection and holdDirection: right over left over down over up.
    */
   public void handleKeys() {
      if (this.canvas.isKeyHeld(-1) || this.canvas.isKeyHeld(Canvas.KEY_NUM2)) {
         this.moveCursor(0, -1, true);
         moveDirection = 1;
         this.holdDirection = 1;
      }

      if (this.canvas.isKeyHeld(-2) || this.canvas.isKeyHeld(Canvas.KEY_NUM8)) {
         this.moveCursor(0, 1, true);
         moveDirection = 2;
         this.holdDirection = 2;
      }

      if (this.canvas.isKeyHeld(-3) || this.canvas.isKeyHeld(Canvas.KEY_NUM4)) {
         this.moveCursor(-1, 0, true);
         moveDirection = 3;
         this.holdDirection = 3;
      }

      if (this.canvas.isKeyHeld(-4) || this.canvas.isKeyHeld(Canvas.KEY_NUM6)) {
         this.moveCursor(1, 0, true);
         moveDirection = 4;
         this.holdDirection = 4;
      }

      if (this.canvas.isKeyHeld(Canvas.KEY_NUM5)) {
         // After interact, the 5 key is passed to the canvas keyReleased, as when the key is let
         // go.
         this.interact();
         this.canvas.keyReleased(Canvas.KEY_NUM5);
      }

      // With no key pressed, a zero move resets the speed to 2 and re-clamps the cursor.
      // moveDirection 0 then lets updateScroll switch to drifting along holdDirection.
      if (this.canvas.keyState == 0) {
         this.moveCursor(0, 0, false);
         moveDirection = 0;
         this.canvas.cursorActive = true;
      }

   }

   /**
    * Held moves ramp from the current speed up to 6: after setPosition the first step is 1 and
    * after a release it is 3. The clamps keep the box on the map: half a width from the sides, a
    * full height from the top since posY is the bottom edge, and posY below the map height.
    */
   private void moveCursor(final int dx, final int dy, final boolean held) {
      if (held) {
         moveSpeed = moveSpeed < 6 ? moveSpeed + 1 : moveSpeed;
      } else {
         moveSpeed = SPEED_BASE;
      }

      this.posX += dx * moveSpeed;
      this.posY += dy * moveSpeed;
      if (this.posX < this.width / 2) {
         this.posX = this.width / 2;
      }

      if (this.posY < this.height) {
         this.posY = this.height;
      }

      if (this.posX + (this.width >> 1) > this.painter.mapWidthPx) {
         this.posX = this.painter.mapWidthPx - (this.width >> 1);
      }

      if (this.posY >= this.painter.mapHeightPx) {
         this.posY = this.painter.mapHeightPx - 1;
      }

      // When the canvas has deactivated the cursor, the speed is replaced by the canvas default
      // after the move.
      if (!this.canvas.cursorActive) {
         moveSpeed = this.canvas.defaultMoveSpeed;
      }

   }

   /**
    * Tests use scrollStep as a margin, but a correction places the cursor flush with the screen
    * edge. Example: cameraX 100, width 10, posX 106: 106 - 2 - 100 - 5 < 0, so posX becomes 105.
    */
   public void clampCursor() {
      if (this.posX - this.scrollStep - this.canvas.cameraX - (this.width >> 1) < 0) {
         this.posX = this.canvas.cameraX + (this.width >> 1);
      }

      if (this.posX + this.scrollStep - this.canvas.cameraX + (this.width >> 1) > this.painter.screenWidth) {
         this.posX = this.canvas.cameraX - (this.width >> 1) + this.painter.screenWidth;
      }

      if (this.posY - this.scrollStep - this.canvas.cameraY - this.height < 0) {
         this.posY = this.canvas.cameraY + this.height;
      }

      if (this.posY + this.scrollStep - this.canvas.cameraY > this.painter.screenHeight) {
         this.posY = this.canvas.cameraY + this.painter.screenHeight;
      }

   }

   /**
    * While a direction is held, the camera moves by moveSpeed when the cursor's leading edge is
    * within 48 pixels of that screen edge. After release it drifts by scrollStep along
    * holdDirection while that edge stays within 64 pixels, and clears holdDirection once farther.
    * Each call moves at most one axis.
    */
   public void updateScroll() {
      int newCameraY = this.canvas.cameraY;
      int newCameraX = this.canvas.cameraX;
      int cursorCoord;
      if (moveDirection == 1) {
         cursorCoord = this.posY - stateHeights[this.currentState];
         // Example: cursor top 130 and cameraY 100 give 30 < 48, so the camera rises by moveSpeed.
         if (cursorCoord - this.canvas.cameraY < 48) {
            newCameraY -= moveSpeed;
            newCameraX = this.canvas.cameraX;
         }
      } else if (moveDirection == 2) {
         cursorCoord = this.posY;
         // Down and right use an absolute difference, so an edge slightly past the screen edge
         // also scrolls.
         if (Math.abs(cursorCoord - (this.canvas.cameraY + this.painter.screenHeight)) < 48) {
            newCameraY += moveSpeed;
            newCameraX = this.canvas.cameraX;
         }
      } else if (moveDirection == 3) {
         cursorCoord = this.posX;
         if (cursorCoord - (stateWidths[this.currentState] >> 1) - this.canvas.cameraX < 48) {
            newCameraX -= moveSpeed;
            newCameraY = this.canvas.cameraY;
         }
      } else if (moveDirection == 4) {
         cursorCoord = this.posX;
         if (Math.abs(cursorCoord + (stateWidths[this.currentState] >> 1) - (this.canvas.cameraX + this.painter.screenWidth)) < 48) {
            newCameraX += moveSpeed;
            newCameraY = this.canvas.cameraY;
         }
      } else if (moveDirection == 0 && this.canvas.cursorActive) {
         if (this.holdDirection == 1) {
            cursorCoord = this.posY - stateHeights[this.currentState];
            if (cursorCoord - this.canvas.cameraY < 64) {
               newCameraY -= this.scrollStep;
            } else {
               this.holdDirection = 0;
            }
         } else if (this.holdDirection == 2) {
            cursorCoord = this.posY;
            if (Math.abs(cursorCoord - (this.canvas.cameraY + this.painter.screenHeight)) < 64) {
               newCameraY += this.scrollStep;
            } else {
               this.holdDirection = 0;
            }
         } else if (this.holdDirection == 3) {
            cursorCoord = this.posX;
            if (cursorCoord - (stateWidths[this.currentState] >> 1) - this.canvas.cameraX < 64) {
               newCameraX -= this.scrollStep;
            } else {
               this.holdDirection = 0;
            }
         } else if (this.holdDirection == 4) {
            cursorCoord = this.posX;
            if (Math.abs(cursorCoord + (stateWidths[this.currentState] >> 1) - (this.canvas.cameraX + this.painter.screenWidth)) < 64) {
               newCameraX += this.scrollStep;
            } else {
               this.holdDirection = 0;
            }
         } else {
            newCameraY = this.canvas.cameraY;
            newCameraX = this.canvas.cameraX;
         }
      }

      // Same map clamps as clampCamera, applied before the walkability test.
      if (newCameraX < 0) {
         newCameraX = 0;
      } else if (newCameraX + this.painter.screenWidth > this.painter.mapWidthPx) {
         newCameraX = this.painter.mapWidthPx - this.painter.screenWidth;
      }

      if (newCameraY < 0) {
         newCameraY = 0;
      } else if (newCameraY + this.painter.screenHeight > this.painter.mapHeightPx) {
         newCameraY = this.painter.mapHeightPx - this.painter.screenHeight;
      }

      // If the player rejects the new camera position, the camera stays put, the cursor is
      // deactivated and the player stops moving.
      if (this.canvas.player.isWalkable(newCameraX, newCameraY)) {
         this.canvas.cameraX = newCameraX;
         this.canvas.cameraY = newCameraY;
      } else {
         this.canvas.cursorActive = false;
         this.canvas.player.stopMoving();
      }

   }

   /**
    * Moves each axis 10 pixels per call towards its target. Once within 10, the target is snapped
    * to the camera rather than the camera to the target. Example: cameraX 37 with target 20 moves
    * to 27; then 27 - 20 = 7, so the target becomes 27.
    */
   public void smoothScroll() {
      byte step = 10;
      if (this.canvas.cameraX - cameraTargetX > step) {
         this.canvas.cameraX -= step;
      } else if (cameraTargetX - this.canvas.cameraX > step) {
         this.canvas.cameraX += step;
      } else {
         cameraTargetX = this.canvas.cameraX;
      }

      if (this.canvas.cameraY - cameraTargetY > step) {
         this.canvas.cameraY -= step;
      } else if (cameraTargetY - this.canvas.cameraY > step) {
         this.canvas.cameraY += step;
      } else {
         cameraTargetY = this.canvas.cameraY;
      }

      // Once the camera arrives, the cursor jumps back onto the player and scrolling ends.
      if (this.canvas.cameraY == cameraTargetY && this.canvas.cameraX == cameraTargetX) {
         this.posX = this.canvas.player.posX;
         this.posY = this.canvas.player.posY;
         scrolling = false;
      }

   }

   /**
    * The target is recomputed only while the player is alive; otherwise the previous target is
    * reused. The upper clamps run after the zero clamps, so on a map smaller than the screen the
    * target can end up negative.
    */
   public void centerCamera(final boolean instant) {
      // Set even when instant is true; if smoothScroll runs next, it finds the camera at the
      // target and ends at once, moving the cursor onto the player.
      scrolling = true;
      if (this.canvas.player.isAlive()) {
         // Centres the player: posX 300 on a 240-wide screen gives 180.
         cameraTargetX = this.canvas.player.posX - (this.painter.screenWidth >> 1);
         cameraTargetY = this.canvas.player.posY - (this.painter.screenHeight >> 1);
      }

      if (cameraTargetX < 0) {
         cameraTargetX = 0;
      }

      if (cameraTargetX + this.painter.screenWidth >= this.painter.mapWidthPx) {
         cameraTargetX = this.painter.mapWidthPx - this.painter.screenWidth;
      }

      if (cameraTargetY < 0) {
         cameraTargetY = 0;
      }

      if (cameraTargetY + this.painter.screenHeight >= this.painter.mapHeightPx) {
         cameraTargetY = this.painter.mapHeightPx - this.painter.screenHeight;
      }

      if (instant) {
         this.canvas.cameraX = cameraTargetX;
         this.canvas.cameraY = cameraTargetY;
      }

   }

   /**
    * Entering state 10 puts the cursor at the bottom centre of the screen. Leaving 10 starts a
    * gradual recentre on the player rather than a jump.
    */
   public void changeState(final int newState, final int oldState) {
      switch(newState) {
      case 10:
         this.posX = this.canvas.cameraX + (this.painter.screenWidth >> 1);
         // posY is the bottom edge, so the cursor rests on the screen's bottom edge.
         this.posY = this.canvas.cameraY + this.painter.screenHeight;
         break;
      default:
         if (oldState == 10) {
            this.centerCamera(false);
         }
      }

   }

   /**
    * frameCursor is set to the state itself and indexes frameIndices, so states 9 and 10 use rows
    * 1 and 2 of frame set 8.
    */
   public void applyState(final int state) {
      this.frameSetIndex = stateFrameSets[state];
      this.frameMap = frameIndices;
      this.frames = this.painter.extraFrames[this.frameSetIndex];
      this.width = stateWidths[state];
      this.height = stateHeights[state];
      this.frameIndex = 0;
      this.frameCursor = state;
   }

   /**
    * Does nothing when the state is unchanged. previousState still holds the old state while
    * changeState runs, which is how leaving state 10 is detected.
    */
   public void setState(final int newState) {
      if (newState != this.previousState) {
         this.applyState(newState);
         this.changeState(newState, this.previousState);
         this.currentState = newState;
         this.previousState = newState;
      }

   }

   /**
    * Digit-by-digit root: bit starts at 2 to the 30th and drops two bits per round, adding to
    * result when the remainder can hold it. Returns the floor root, for example 50 gives 7; a
    * negative n never passes the test and gives 0.
    */
   public static final int integerSqrt(int n) {
      int result = 0;

      int bit;
      int test;
      for(bit = 1073741824; bit != 0; bit >>= 2) {
         test = result + bit;
         result >>= 1;
         if (test <= n) {
            n -= test;
            result += bit;
         }
      }

      return result;
   }

   /**
    * Squared distance from the cursor to the player, with 124 added to the vertical difference.
    * The products can overflow int once either difference passes about 46340.
    */
   public final int distanceSquared() {
      int dx = Math.abs(this.canvas.player.posX - this.posX);
      int dy = Math.abs(this.canvas.player.posY - this.posY + 124);
      return dx * dx + dy * dy;
   }

   /**
    * Outside state 10 the cursor is confined to the screen. In state 10 it is confined near
    * the player instead.
    */
   public void updateCursor() {
      // State is chosen from what lies under the cursor, checked as bombs, NPCs, enemies,
      // monsters, supplies, then the tile itself, which differs from the order used by interact.
      if (this.currentState != 10) {
         this.clampCursor();
      } else {
         this.clampCursorNearPlayer();
      }

      if (this.currentState != 10) {
         Bomb bomb;
         if ((bomb = this.canvas.findBombIn(this.getBounds())) != null) {
            // Defuse and plant bombs give state 0, a hidden bomb gives 0 only with weapon 5, and
            // every other bomb gives 7.
            if (bomb.kind != Bomb.KIND_DEFUSE && bomb.kind != Bomb.KIND_PLANT) {
               if (bomb.kind == Bomb.KIND_HIDDEN) {
                  if (this.canvas.player.weaponId == 5) {
                     this.setState(0);
                  } else {
                     this.setState(7);
                  }
               } else {
                  this.setState(7);
               }
            } else {
               this.setState(0);
            }
         } else {
            Projectile projectile;
            if ((projectile = this.canvas.findNpcIn(this.getBounds())) != null) {
               // An NPC with an animation in phase 0 gives 4; all other NPCs give 7.
               if (projectile.animIndex != -1) {
                  if (projectile.phase == 0) {
                     this.setState(4);
                  } else {
                     this.setState(7);
                  }
               } else {
                  this.setState(7);
               }
            } else {
               Sprite enemy;
               // Weapon 5 skips the enemy test. Otherwise weapon 3 gives 1, no obstacle at the
               // enemy's tile gives 2, and an obstacle gives 6.
               if (this.canvas.player.weaponId != 5 && (enemy = this.canvas.findEnemy(this.getBounds())) != null) {
                  if (this.canvas.player.weaponId == 3) {
                     this.setState(1);
                  } else if (!this.canvas.hasObstacle(this, enemy.posX >> 4, enemy.posY >> 4)) {
                     this.setState(2);
                  } else {
                     this.setState(6);
                  }
               } else {
                  Monster mapSprite;
                  if ((mapSprite = this.canvas.findMonsterIn(this.getBounds())) != null) {
                     // Code -3 gives 2 unless weapon 3 or 5 is held; code -2 gives 0 with the gate
                     // open and 6 with it shut; anything else gives 6.
                     if (this.canvas.player.weaponId != 3 && this.canvas.player.weaponId != 5 && mapSprite.getInteraction() == -3) {
                        this.setState(2);
                     } else if (mapSprite.getInteraction() == -2) {
                        if (this.canvas.gateOpen) {
                           this.setState(0);
                        } else {
                           this.setState(6);
                        }
                     } else {
                        this.setState(6);
                     }
                  } else {
                     MapTrigger trigger;
                     if ((trigger = this.canvas.findSupply(this.getBounds())) != null) {
                        this.setState(5);
                     } else {
                        // An empty spot gives 6 on a blocked tile and 7 on a walkable one, the
                        // same probe interact uses in state 7.
                        if (this.isBlocked(this.posX >> 4, this.posY - (this.height >> 1) >> 4)) {
                           this.setState(6);
                        } else {
                           this.setState(7);
                        }
                     }
                  }
               }
            }
         }
      } else if (this.canvas.player.weaponId != 4) {
         // Inside state 10, any weapon but 4 switches to state 7, and changeState then starts the
         // recentre on the player.
         this.setState(7);
      }

      // Checked after the state switch, so the distance is computed only while state 10 remains.
      if (this.currentState == 10) {
         playerDistance = integerSqrt(this.distanceSquared());
      }

      try {
         // frameCursor is reset to the state before advanceFrame reads the frame count of that
         // row.
         this.frameCursor = this.currentState;
         this.debugStep = 11;
         this.advanceFrame(this.painter.extraFrames[stateFrameSets[this.currentState]][frameIndices[this.frameCursor]].length);
         this.debugStep = 14;
         // The marker is dropped once the player has no path; otherwise it animates through row 8
         // of frame set 0.
         if (this.pathMarker.activeFlag != 1 || this.canvas.player.mode == this.canvas.NO_PATH) {
            this.pathMarker.activeFlag = 0;
         } else {
            this.pathMarker.advanceFrame(this.painter.extraFrames[stateFrameSets[0]][8].length);
         }

         this.debugStep = 15;
      } catch (Exception e) {
         System.out.println("update cursor err: >>>> " + e + this.debugStep + ",cr_state:" + this.currentState);
      }

   }
}
