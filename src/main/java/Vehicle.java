import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A unit whose position is 16.16 fixed point and whose look comes from a horizontal sprite strip
 * chosen by its state. It also holds body and attack boxes and one drifting overlay. Units tagged
 * "c" or "p" are static and ignore later state changes.
 */
public final class Vehicle {
    
    // shared radar reference
    private static Radar gameState;
 
    // position in 16.16 fixed point
    public int posX, posY;
    
    // offset from center
    private int anchorOffset;   
    
    private int frameHeight;         
    
    public int spawnX;
    public int spawnY;
    
    // movement/animation
    private int state = -1;        // current state
    private int prevState = -1;    // previous state
    private int frameCount = 0;        // total frames in state
    public int frameIndex = 0;        // current frame index
    private int startFrame = 0;    // animation direction start
    public int endFrame = 0;        // animation direction end
    
    private int frameWidth;
    public Image sprite;
    private short[] frameData;
    
    private int facing = 0;  // 0 or 8192 (0 or 180 degrees)
    
    private String name;
    public Autopilot controller;  // ai state machine
    
    // behavior flags
    public boolean canAct = true;           // can perform actions
    public boolean visible = true;
    public short displayTime = 2500;
    public boolean grabbing = false;       // is grabbing something
    public boolean releasePending = false;        // has grab target
    public boolean isCollectible = false;   // powerup/pickup
    public boolean isPlatform = false;      // ground platform
    public boolean isStatic = false;        // ignores state changes
    
    private int climbEdgeY;     // cached edge for jumping off grabbed item
    public boolean hitFlag = false;         // already damaged by attack
    
    // special attack overlay
    public Image overlayImage = null;
    public int overlayX = 0;
    public int overlayY = 0;
    public int driftSpeed = 0;
    
    public int actionTimer = -1;                

    public int[] hitBox = new int[4];
    public int[] attackBox = new int[4];
    
    // current stats from spawn
    private int[] stats;
    
    // ammo count (for special attacks)
    private int energy = 25;
    
    // set whenever the unit takes a hit
    public boolean wasHit = false;
    
    /**
     * The radar is kept in a static field, so every unit uses the one passed to the most recently
     * built unit. setStats runs before the tags are read, so static units still load their state 0
     * frames before isStatic locks setState.
     */
    public Vehicle(String name, short[] frameData, int[] stats,int spawnX, int spawnY,Radar radar){
     gameState = radar;
     this.name = name;
     this.frameData = frameData;
     this.spawnX = spawnX;
     this.spawnY = spawnY;
     setStats(stats);
     isCollectible = hasTag("c");
     isPlatform = hasTag("p");
     isStatic = (isCollectible || isPlatform);
     
    }
   
    public void setStat(short val){
        stats[0] = val;
    }
    
    public void setOverlay(Image image){
        overlayImage = image;
    }
    
    public void setStats(int[] newStats){
        stats = null;
        // The values are copied, so damage and healing change this unit's stats and never the
        // caller's array.
        stats = new int[newStats.length];
        System.arraycopy(newStats, 0, stats, 0, newStats.length);
        // canAct is reset before setState(0) because setState returns at once while canAct is
        // false.
        canAct = true;
        visible = true;
        setState(0);
    }
    
    // position setters (convert from pixels to 16.16 fixed point)
    public void setPosX(int tileX) { posX = tileX << 16; }
    public void setPosY(int tileY) { posY = tileY << 16; }
    
    // position getters (convert from 16.16 fixed point to pixels)
    public int getX() { return posX >> 16; }
    public int getY() { return posY >> 16; }
    
    // dimension getters
    public int getFrameWidth()  { return frameWidth; }
    public int getImageHeight() { return sprite.getHeight(); }   
    
    // screen coordinate converters
    public int toScreenX(int cameraX) { return (getX() - getAnchorX()) - cameraX; }
    /**
     * The sprite is drawn with its bottom edge on y, so y marks the feet.
     */
    public int toScreenY(int cameraY) { return (getY() - frameHeight) - cameraY; }
    
    private int getAnchorX() {
        if(!isFacingRight()) return (frameWidth - anchorOffset);
        else return anchorOffset;
    }
    
    public void updateBoxes() {
        // body hitbox
        hitBox[0] = getX() - getAnchorX();
        hitBox[1] = getY() - frameHeight;
        hitBox[2] = getFrameWidth();
        hitBox[3] = getImageHeight();
     
            // The attack box reaches stats[4] pixels to each side of x. With stats[4] = 20 it is
            // 40 wide and centred on x.
            attackBox[0] = getX() - stats[4];
            attackBox[1] = hitBox[1];
            attackBox[2] = stats[4] * 2;
            attackBox[3] = hitBox[3];

     
    }
    
    /**
     * This reuses the hitBox array, so the body box is overwritten until updateBoxes runs again.
     * overlayX is fixed point, while overlayY is already in pixels.
     */
    public int[] getOverlayRect() {
        if(driftSpeed != 0) {
            hitBox[0] = overlayX >> 16;
            hitBox[1] = overlayY;
            hitBox[2] = overlayImage.getWidth();
            hitBox[3] = overlayImage.getHeight();
            return hitBox;
        }
        return null;
    }
    
    public boolean collidesWith(Vehicle other, boolean myAttack, boolean otherAttack) {
        int[] myBox = myAttack ? attackBox : hitBox;
        int[] otherBox = otherAttack ? other.attackBox : other.hitBox;
        
        // vertical distance check first
        if(Math.abs((myBox[1] + myBox[3]) - (otherBox[1] + otherBox[3])) > 9) {
            return false;
        } else {
            // do rectangle collision check
            return rectsOverlap(myBox, otherBox);
        }
    }
    
    // handles interactions between two units (collision response / combat)
    // figures out who pushes who based on ally/enemy and position
    public void interact(Vehicle unit2, Vehicle ally, Radar g) {
        if (controller.getState() == 101 || controller.getState() == 102 || controller.getState() == 103) {
            return;
        }

        boolean unitOnLeft = getX() <= unit2.getX();

        Vehicle pusher = null;
        Vehicle pushed = null;

        if (this == ally) {
            if (unit2.isPlatform) {
                if (state == 9) {
                    return;
                }

                // check if can grab platform
                if (unit2.frameIndex == 0) {
                    if (unit2.controller.state != 51 && unit2.controller.state != 50) {
                        unit2.controller.setState(50);
                    }
                } else if (unit2.frameIndex == 2) {
                    if (state != 8) {
                        ally.controller.setState(102);
                        // This puts the ally's x at the horizontal centre of the platform.
                        ally.setPosX(unit2.getX() + unit2.getFrameWidth() / 2);
                        unit2.hitFlag = false;
                    }
                }

                return;
            }
            pusher = this;
            pushed = unit2;
            if (!pushed.isCollectible && !pushed.isPlatform) {
                pushed.controller.setState(2);
            }
        } else if (unit2 == ally) {
            pusher = unit2;
            pushed = this;
            if (pushed.hasTag("o")) {
                pushed.controller.setState(2);
            }
        } else if (isCollectible) {
            pusher = unit2;
            // let the other unit handle this collectible
            pusher.controller.handleInput(this);
        } else if (unit2.isCollectible) {
            pusher = this;
            // check if can grab
            if (pusher.controller.handleInput(unit2)) return;
        } else {
            int allyX = ally.getX();
            int leftSideX = getX();
            int rightSideX = unit2.getX();
            if (leftSideX <= allyX && rightSideX <= allyX) {
                // both on left side of ally - pusher is the one farther from ally
                pusher = (leftSideX < rightSideX) ? this : unit2;
                pushed = (leftSideX < rightSideX) ? unit2 : this;
            } else if (leftSideX >= allyX && rightSideX >= allyX) {
                // both on right side of ally - pusher is the one farther from ally
                pusher = (leftSideX > rightSideX) ? this : unit2;
                pushed = (leftSideX > rightSideX) ? unit2 : this;
            } else {
                return;
            }
        }

        // push the unit
        if (pusher.state != 9) {
            if (pusher.isFacingRight()) {
                pusher.setPosX(pusher.getX() - 1);
            } else {
                pusher.setPosX(pusher.getX() + 1);
            }
        }
    }
    
    public boolean isFacingRight() {
        return facing == 0;
    }
    
    /**
     * "Ahead" is measured along unit2's facing, not along this unit's facing.
     */
    public boolean isAheadOf(Vehicle unit2) {
        if(!unit2.isFacingRight()) {
            return getX() < unit2.getX();
        } else {
            return getX() > unit2.getX();
        }
    }
    
    /**
     * frameData holds three shorts per state: frame count, frame width and anchor offset. State 2
     * reads indices 6, 7 and 8.
     */
    public void setState(int newState) {
        // only change state if: can act, new state, not already in state, not static
        if(!canAct || state == newState || isStatic) return;
        
        // play state transition sounds
        // state 6 = take hit, state 7 = death
        if(newState == 6) {
            // take hit - only tag "a" has a hit sound
            if(hasTag("a")) {
                Effects.playSound((byte)11);
            }
        } else if(newState == 7) {
            // death - each unit has its own sound
            if(hasTag("g")) Effects.playSound((byte)6);
            else if(hasTag("o")) Effects.playSound((byte)4);
            else if(hasTag("t")) Effects.playSound((byte)5);
            else if(hasTag("b")) Effects.playSound((byte)7);
            else if(hasTag("a")) Effects.playSound((byte)10);
        }
        
        int stateToSet = newState;
        
        // units other than "t" use the state 7 frames for state 6
        if(!hasTag("t") && newState == 6) {
            newState = 7;
        }
        
        // track previous state
        prevState = state;
        
        // set current state
        state = newState;
        
        // get frame info
        frameCount  = frameData[(newState * 3) + 0];
        frameWidth  = frameData[(newState * 3) + 1];
        anchorOffset = frameData[(newState * 3) + 2];
        
        // set animation direction
        startFrame = isFacingRight() ? 0 : (frameCount - 1);
        endFrame   = isFacingRight() ? (frameCount - 1) : 0;
        frameIndex = startFrame;
        
        // load sprite
        sprite = null;
        sprite = Radar.getImage(name + state, state, frameData, gameState);
        
        // cache height for collision box
        frameHeight = sprite.getHeight();
        
        // apply state-specific behavior
        if(stateToSet == 6) {
            // was going to take hit
            if(!hasTag("t")) {
                // The state goes back to 6 after the state 7 sprite is loaded. paint maps 6 to 7
                // again to find the width, and update freezes while in state 6.
                state = 6;  // keep as state 6
                endFrame = startFrame;  // hold on the first frame
            }
            // tick counts this timer down and holds the hit state until the timer runs out.
            actionTimer = stats[12];
        }
    }
    
    public int getState() {
        return state;
    }
    
    // getter for energy (for HUD)
    public int getEnergy() {
        return energy;
    }
    
    public boolean isStriking() {
        // This is true only on the last frame of an attack state (2 or 3).
        if(state != 2 && state != 3) return false;
        return frameIndex == endFrame;
    }
    
    public void heal(int amount, Radar g) {
        if(hasTag("a")) {
            stats[5] += amount;
            if(stats[5] > g.playerStats[5]) {
                stats[5] = g.playerStats[5];
            }
            updateHealthBar(g);
        }
    }
    
    // setHealth - set current health
    public void setHealth(int hp) {
        if(hasTag("b")) {
            stats[5] = hp;
        }
    }

    // getHealth - get current health
    public int getHealth() {
        return stats[5];
    }

    // adjust level, clamped to 0..5
    public void adjustLevel(int amount, Radar g) {
        // The level lives on the radar, so it is shared rather than kept per unit.
        g.iconCount += amount;
        if(g.iconCount > 5) g.iconCount = 5;
        else if(g.iconCount < 0) g.iconCount = 0;
    }
    
    public void addMaxEnergy(int amount, Radar g) {
        if(hasTag("a")) {
            energy += amount;
            if(energy > 99) energy = 99;
        }
    }
    
    // takeHit - process damage from attack
    public void takeHit(int damage, Vehicle attacker, int dropY, Radar g, boolean isPlayerHit) {
        wasHit = true;
        
        // player hit skips duplicate check
        if(attacker != null && !isPlayerHit) {
            // already hit by this attacker?
            if(attacker.hitFlag) return;
            attacker.hitFlag = true;
        }
        
        // check if picking up collectible (skip for player hit)
        if(isCollectible && !isPlayerHit) {
            // A pickup counts once. After canAct goes false, update shows frame 1 and setState is
            // ignored.
            if(canAct) {
                int powerup = stats[0];
                g.showPopup(MenuStrings.powerUpNames[powerup], getX(), getY() - 15, 2000);
                displayTime = 2000;
                canAct = false;
                g.chestsOpened++;  // count an opened chest
                Effects.playSound((byte)8);
            }
            return;
        }
        
        // platforms can't be attacked
        if(isPlatform) return;
        
        // already dead?
        if(state == 5 || state == 7) return;
        
        stats[5] -= damage;
        
        // check if dead
        if(stats[5] <= 0) {
            // Health is clamped to 0 after the death state is set, so overkill never leaves a
            // negative value.
            setState(7);  // death animation
            stats[5] = 0;
            driftSpeed = 0;  // stop attack effects
            
            if(hasTag("a")) {
                g.healthBar[2] = 0;
                Effects.vibrate();
            } else if(!isStatic) {
                // reward for the defeated unit
                int reward = stats[7];
                g.addScore(reward);
                
                if(hasTag("b")) {
                    g.bossBar = null;
                }
                
                // show floating text for 2s
                int notifyY = getY() - 15;
                // The reward text is kept at least 15 pixels above Background.limitY.
                if(notifyY > Background.limitY) {
                    notifyY = Background.limitY - 15;
                }
                g.kills++;
                g.showPopup("+" + reward, getX(), notifyY, 2000);
            }
        } else {
            setState(6);  // hurt animation
            
            if(hasTag("a")) {
                // update the health bar from remaining hp
                updateHealthBar(g);
            } else {
                int faceDir = (getX() <= attacker.getX()) ? 8192 : 0;
                
                controller.setState(2);
                
                // play hurt sound by hit unit
                if(hasTag("g")) {
                    Effects.playSound((byte)2);
                } else if(hasTag("o")) {
                    Effects.playSound((byte)0);
                } else if(hasTag("t")) {
                    Effects.playSound((byte)1);
                } else if(hasTag("b")) {
                    Effects.playSound((byte)3);
                }
            }
        }
    }
    
    // scale healthBar[2] by the ratio of current to max hp
    private void updateHealthBar(Radar g) {
        // Example: 50 of 100 hp gives a ratio of 0.5 (32768). With healthBarRect[2] = 70 this sets
        // healthBar[2] to 35.
        int hpRatio = divFixed(getStat(5) << 16, g.playerStats[5] << 16);
        int barWidth = mulFixed(Radar.healthBarRect[2] << 16, hpRatio);
        g.healthBar[2] = barWidth >> 16;
    }
    
    // accessors for ai
    public int getStat(int statIndex) {
        return stats[statIndex];
    }
    
    public boolean hasTag(String tag) {
        // This is true only when the whole name equals the tag.
        return name.equals(tag);
    }

    public void update(Radar g) {
        // no frame or being hit - do nothing
        if(frameIndex == -1 || state == 6) return;
        
        // special handling for collectibles (pickups)
        if(isCollectible) {
            // use frame 0 normally, frame 1 when picked up
            frameIndex = canAct ? 0 : 1;
            return;
        }
                
        if(isPlatform) return;  // don't animate
        
        // not at end frame - keep animating
        if(frameIndex != endFrame) {
            // The frame steps one place toward endFrame in the direction set by facing.
            frameIndex += isFacingRight() ? 1 : -1;
        } else {
            // at end frame
            if(state == 0 || state == 1 || state == 9) {
                // idle/move/climb loop unless a release is pending
                if(!releasePending) frameIndex = startFrame;
            } else if(state == 5 || state == 8) {
                // hold the last frame
            } else if(state == 7) {
                // dead units stop acting
                canAct = false;
            } else if(state == 11) {
                // ultimate finished - spend one level
                if(hasTag("a") && g.iconCount > 0) {
                    // The ultimate fires only when the animation finishes, and it spends one
                    // level.
                    g.triggerPendingAttacks();
                    adjustLevel(-1, g);
                    actionTimer = stats[11];
                    Effects.playSound((byte)9);
                }
                setState(0);
            } else if(state == 2) {
                // attack complete - apply cooldown and reset
                actionTimer = stats[9];
                setState(0);  // back to idle
            } else if(state == 3) {
                // heavy attack complete
                actionTimer = stats[8];
                setState(0);
            } else if(state == 4) {
                // special complete
                actionTimer = stats[10];
                setState(0);
            } else {
                setState(0);
            }
        }
    }
    
    // paint the unit
    public void paint(Graphics g, int camX, int camY) {
        // The facing values 0 and 8192 are passed straight on as DirectGraphics manipulation
        // flags, where 8192 is FLIP_HORIZONTAL.
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int drawX = toScreenX(camX);
        int drawY = toScreenY(camY);
        
        // state 6 uses state 7 data
        int dataState = (state == 6) ? 7 : state;
        // The frames of state 6 were loaded from state 7, so the width must come from state 7's
        // entry.
        int drawWidth = frameData[(dataState * 3) + 1];

        // the "a" unit is cut off below the controller's timer line
        // while its controller is in state 102 or 103

        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipW = g.getClipWidth();
        int originalClipH = g.getClipHeight();

        int hideHeight = 0;
        if (hasTag("a") && ((controller.getState() == 102 || controller.getState() == 103))) {
                // The unit is clipped by the distance from its feet up to the controller's timer
                // line. If the line is below the feet, nothing is drawn.
                hideHeight = getY() - controller.timer;
                if (hideHeight < 0) {
                    g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
                    return;
                }
            }

        // set clip to sprite frame bounds (with clipping if needed)
        g.setClip(drawX, drawY, drawWidth, sprite.getHeight() - hideHeight);

        // offset by frame number
        int blitX = drawX - (frameIndex * drawWidth);

        // draw sprite with mirror effect based on facing
        dg.drawImage(sprite, blitX, drawY, 0, facing);

        // restore original clip
        g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);

        // draw attack overlay if active
        if(overlayImage != null && driftSpeed != 0) {
            int ovX = (overlayX >> 16) - camX;
            int ovY = overlayY - camY;
            // flip overlay based on direction
            int flipMode = (driftSpeed > 0) ? 0 : 8192;
            dg.drawImage(overlayImage, ovX, ovY, Graphics.TOP | Graphics.LEFT, flipMode);
        }
    }
    
    // unit logic per frame
    // dt = elapsed milliseconds
    public void tick(int key, int dt, Radar g) {
        // advance the overlay if one is active
        if(driftSpeed != 0) {
            applyDrift(dt, g);
        }
        
        // no input once dead
        if(state == 7) return;
        
        // no controls if running scripted mover
        if(controller.getState() == 101 || controller.getState() == 102 || controller.getState() == 103) return;
        
        boolean comboLock = false;
        
        // action timer countdown
        if(actionTimer >= 0) {
            // fall back to 40 ms when dt is not positive
            int timestep = (dt > 0) ? dt : 40;
            actionTimer -= timestep;
            
            // While the hit timer runs, an "a" unit may still move but cannot change state. Other
            // units get no input at all.
            if(state == 6 && actionTimer > 0) {
                // take hit locks control
                if(hasTag("a")) {
                    comboLock = true;
                } else {
                    return;
                }
            } else {
                // Outside a running hit lock, a timer that is counting puts the unit back to idle
                // before input is read.
                if(state != 0) setState(0);
            }
        }
        
        // only accept input in idle/walk states (or combo locked)
        boolean canAcceptInput = false;
        if(comboLock || state == 0 || state == 1 || state == 5 || state == 9) {
            canAcceptInput = true;
        }
        if(!canAcceptInput) return;

        // release/cancel input
        if(!comboLock && key == Integer.MIN_VALUE) {
            if(!grabbing) {
                setState(0);
            } else {
                releasePending = true;
            }
            return;
        }
        
        // movement input
        // left (-3 or '4'), right (-4 or '6')
        if(!grabbing && (key == -3 || key == Canvas.KEY_NUM4)) {
            // stats[3] is a speed in fixed-point pixels per second, scaled by dt/1000. At 60 px/s
            // and dt 40, x moves 2.4 pixels.
            posX -= mulFixed(stats[3], divFixed(dt << 16, 1000 << 16));
            if(isFacingRight()) {
                setFacing(8192);  // 180 degrees
            }
            if(!comboLock) setState(1);
            
        } else if(!grabbing && (key == -4 || key == Canvas.KEY_NUM6)) {
            posX += mulFixed(stats[3], divFixed(dt << 16, 1000 << 16));
            if(!isFacingRight()) {
                setFacing(0);
            }
            if(!comboLock) setState(1);
            
        // up (-1 or '2'), down (-2 or '8')
        } else if(key == -1 || key == Canvas.KEY_NUM2) {
            boolean climbing = false;
            int climbSpeed = stats[3];
            
            // "a" can grab walls
            if(!comboLock && hasTag("a")) {
                releasePending = false;
                
                // check if there's something to grab
                int[] platformRect = g.findHitBox(getX(), getY(), g.hitBoxes);
                if(platformRect != null) {
                    // The unit is centred on the climb rectangle. climbEdgeY keeps the rectangle's
                    // top y, which is used when the climb ends.
                    setPosX(platformRect[0] + (platformRect[2] / 2));  // center on platform
                    climbing = true;
                    grabbing = true;
                    climbEdgeY = platformRect[1];  // y position for cancel
                    climbSpeed /= 2;  // slower climb
                } else if(grabbing) {
                    // cancel climb when done
                    g.enterLevelFor(this);
                    // The unit is placed one pixel above the top edge, clear of the rectangle.
                    setPosY(climbEdgeY - 1);  // pop off wall
                    grabbing = false;
                }
            }
            
            posY -= mulFixed(climbSpeed, divFixed(dt << 16, 1000 << 16));
            if(!comboLock) setState(climbing ? 9 : 1);
            
        } else if(key == -2 || key == Canvas.KEY_NUM8) {
            boolean climbing = false;
            int climbSpeed = stats[3];
            
            // "a" can slide down walls
            if(!comboLock && hasTag("a")) {
                releasePending = false;
                
                // check for wall to grab
                int[] platformRect = g.findHitBox(getX(), getY(), g.hitBoxes);
                if(platformRect != null) {
                    setPosX(platformRect[0] + (platformRect[2] / 2));  // center on platform
                    climbing = true;
                    grabbing = true;
                    // When sliding down, the bottom edge is stored instead, and the unit later
                    // lands one pixel below it.
                    climbEdgeY = platformRect[1] + platformRect[3];  // bottom y
                    climbSpeed /= 2;  // slower slide
                } else if(grabbing) {
                    // cancel slide
                    g.enterLevelFor(this);
                    grabbing = false;
                    setPosY(climbEdgeY + 1);  // drop off wall
                }
            }
            
            posY += mulFixed(climbSpeed, divFixed(dt << 16, 1000 << 16));
            if(!comboLock) setState(climbing ? 9 : 1);
        }
        
        // special inputs (only if not climbing)
        if(!grabbing && !comboLock) {
            // 1/3 keys = attacks
            if(key == Canvas.KEY_NUM1 || key == Canvas.KEY_NUM3) {
                // direct facing based on key
                setFacing((key == Canvas.KEY_NUM3) ? 0 : 8192);
                // start attack (if not in cooldown)
                if(actionTimer < 0) {
                    int attackState = 2;
                    // For "a", an attack that directly follows a completed attack becomes the
                    // combo state 3.
                    if(prevState == 2 && hasTag("a")) {
                        attackState = 3;  // combo
                    }
                    // hitFlag is cleared so that the new swing can register a hit.
                    hitFlag = false;
                    setState(attackState);
                }
            }
            // 0 key = ultimate
            else if(key == Canvas.KEY_NUM0 && g.iconCount > 0) {
                hitFlag = false;
                // start ultimate (if not in cooldown)
                if(actionTimer < 0) {
                    setState(11);
                }
            }
            // 5 key = ability
            else if(key == Canvas.KEY_NUM5) {
                Effects.playSound((byte)12);
                setState(8);
            }
            // 7/9 keys = special attacks
            else if(key == Canvas.KEY_NUM7 || key == Canvas.KEY_NUM9) {
                // check if special can fire
                if(actionTimer < 0) {
                    if(driftSpeed == 0) {
                        if(overlayImage != null) {
                            // "a" consumes ammo
                            if(hasTag("a")) {
                                if(energy == 0) return;  // cant fire
                                energy--;
                            }
                            
                            // direction: 9 = right (0), 7 = left (8192)
                            int dir = (key == Canvas.KEY_NUM9) ? 0 : 8192;
                            setFacing(dir);
                            setState(4);  // special state
                            // "o" spawns its overlay 10 pixels ahead
                            int overlayOffset = 0;
                            int spawnOffset = 17;
                            if(hasTag("o")) overlayOffset = 10 << 16; // 10 units in fixed point
                            
                            // 8192000 is 125 << 16, so the overlay drifts at 125 pixels per
                            // second.
                            driftSpeed = (dir == 0) ? 8192000 : -8192000;
                            

                            // For "o", the overlay therefore starts 10 pixels on the side the unit
                            // faces.
                            if(dir == 0) overlayOffset *= -1;
                            overlayX = posX - overlayOffset;
                            overlayY = getY() - spawnOffset;

                        }
                    }
                }
            }
        }
    }
    
    // attack drift system
    public void applyDrift(int dt, Radar g) {
        if (dt <= 0) return;
        // apply drift using mulfixed for precision
        overlayX += mulFixed(driftSpeed, divFixed(dt << 16, 1000 << 16));

        // check range limit (128 pixels) - stop overlay when far enough
        int dist = Math.abs(getX() - (overlayX >> 16));
        // The overlay stops 128 pixels from the unit. With driftSpeed at 0 it is no longer drawn,
        // and getOverlayRect returns null.
        if(dist > 128) {
            driftSpeed = 0;
        }
    }
    
    // set facing direction 
    public void setFacing(int newFacing) {
        // frameIndex is mirrored so the same picture stays on screen. With 6 frames, index 1
        // becomes 4.
        facing = newFacing;
        // flip animation direction based on facing
        if(newFacing == 8192) {
            // facing left, animate backwards
            frameIndex = (frameCount - 1) - frameIndex;
            startFrame = (frameCount - 1);
            endFrame   = 0;
        } else {
            // facing right, animate forwards
            frameIndex = (frameCount - 1) - frameIndex;
            startFrame = 0;
            endFrame   = (frameCount - 1);
        }
    }
    
    // fixed-point multiply
    public static final int mulFixed(int a, int b) {
        // 64-bit multiply, shift right 16
        return (int)(((long)a * (long)b) >> 16);
    }
    
    // fixed-point divide
    public static final int divFixed(int a, int b) {
        // shift left 32, divide, shift right 16
        return (int)((((long)a << 32) / (long)b) >> 16);
    }
    
    // rectangle collision check
    public static final boolean rectsOverlap(int[] rect1, int[] rect2) {
        // check if not overlapping, then invert
        if(rect1[0] >= rect2[0] + rect2[2]) return false;
        if(rect1[1] >= rect2[1] + rect2[3]) return false;
        if(rect1[0] + rect1[2] <= rect2[0]) return false;
        if(rect1[1] + rect1[3] <= rect2[1]) return false;
        return true;
    }
    
    // point in rectangle check
    public static final boolean pointInRect(int x, int y, int[] rect) {
        // Unlike rectsOverlap, points on the far edges count as inside.
        if(x < rect[0] || x > rect[0] + rect[2]) return false;
        if(y < rect[1] || y > rect[1] + rect[3]) return false;
        return true;
    }
    
    // check if on platform
    public boolean isOnPlatform(short[] section) {
        int unitY = getY();
        int platformTop = section[1];
        int platformBottom = platformTop + section[3];
        
        // vertical check first
        if(unitY < platformTop || unitY > platformBottom) return false;
        
        // An offset of 0 means x lies between the two sloped edges.
        return getPlatformOffset(section) == 0;
    }
    
    // get platform offset (for ai positioning)
    public int getPlatformOffset(short[] section) {
        int unitX = getX();
        int unitY = getY();
        int platformTop = section[1];
        
        // right edge of platform
        int platformRight = section[0] + section[2] + (platformTop - unitY);
        if(unitX > platformRight) {
            return platformRight - unitX;
        }
        
        // left edge of platform (24-pixel tiles)
        int platformLeft = section[0] + (24 * (section[3] / 24));
        platformLeft += (platformTop - unitY);
        
        if(unitX < platformLeft) {
            return platformLeft - unitX;
        }
        
        return 0;  // on platform
    }
}
