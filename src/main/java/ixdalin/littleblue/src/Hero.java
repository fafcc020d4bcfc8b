/*
 * Defines the player actor: it turns key states into horizontal speed and jumps, picks an
 * animation from its motion, and handles death and respawn. handleInput() changes the velocities
 * that update() reads to choose idle, walk, run, rise or fall frames. A death moves it to mode 3,
 * and after 2000 ms update() moves it to mode 4. Mode 4 uses up one life and resets the hero, or
 * hides it when no lives remain. onLand() sets the ground flag again, which jumps need, and
 * applies damage from a hard fall.
 */
package ixdalin.littleblue.src;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class Hero extends Actor {

    private int runAnimation;
    private boolean jumped = false;
    private boolean invincible = false;
    /**
     * Counts the calls in a row in which the held direction matches the current motion; every
     * sixth such call adds 1 to the speed.
     */
    private int walkSteps = 0;

    public Hero(final Image image, int cols, int rows) {
        super(image, 26, 26);
    }

    /**
     * Lives are not set here; the current value is passed on to spawn(), so the caller has to set
     * lives itself.
     */
    public final void configure(int x, int y) {
        startHealth = 10;
        jumpSpeed = 5;
        maxSpeed = 8;
        jumpVelocity = -10;
        walkSteps = 0;
        super.spawn(startHealth, lives, jumpSpeed, maxSpeed, jumpVelocity, x, y);
    }

    public final void init() {

        // fill int values with the frame number from the hero spritesheet
        int[] runFrames = new int[] {4, 5, 6, 5};  // frames at full speed
        int[] walkFrames = new int[] {1, 2, 3, 2}; // walking frames
        int[] idleFrames = new int[] {0};          // standing still
        int[] riseFrames = new int[] {7};          // airborne, moving up
        int[] fallFrames = new int[] {8};          // airborne, falling
        // There are five sequences, and their order here sets the ids that update() compares
        // against currentAnimation.
        animations = new AnimationTable(5);
        walkAnimation = animations.addSequence(walkFrames, 220, -1, 0, 5);
        runAnimation = animations.addSequence(runFrames, 80, -1, 0, 5);
        idleAnimation = animations.addSequence(idleFrames, 120, -1, 0, 5);
        riseAnimation = animations.addSequence(riseFrames, 120, -1, 0, 5);
        fallAnimation = animations.addSequence(fallFrames, 120, -1, 0, 5);
    }

    public final void setState(int state) {
        if (getMode() != state) {
            mode = state;
            frameTime = 0L;
            // Mode 3 stops and hides the hero and spawns effect 2; update() later advances it to
            // mode 4 after 2000 ms.
            if (getMode() == 3) {
                setVelocityX(0);
                setVelocityY(0);
                setVisible(false);
                GameWorld.getInstance().spawnEffect(getX(), getY(), 2);
            } else if (getMode() == 4) {
                // For example, with 2 lives, mode 4 lowers lives to 1 and calls reset(). With 0
                // lives the hero is only hidden, and isAlive() then reports false.
                if (lives > 0) {
                    --lives;
                    this.reset();
                } else {
                    this.setVisible(false);
                }
            }

        }
    }

    public final void handleInput(int keyStates) {
        if (getMode() != 3 && getMode() != 4) {
            if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
                // Holding left while already moving left speeds up only slowly: at -1, five calls
                // keep -1 and the sixth gives -2. Holding left while still or moving right changes
                // the speed by 1 at once.
                if (getVelocityX() < 0) {
                    if (++walkSteps >= 6) {
                        setVelocityX(getVelocityX() - 1);
                        walkSteps = 0;
                    } else {
                        setVelocityX(getVelocityX());
                    }
                } else {
                    setVelocityX(getVelocityX() - 1);
                    walkSteps = 0;
                }
            } else if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                if (getVelocityX() > 0) {
                    if (++walkSteps >= 6) {
                        setVelocityX(getVelocityX() + 1);
                        walkSteps = 0;
                    } else {
                        setVelocityX(getVelocityX());
                    }
                } else {
                    setVelocityX(getVelocityX() + 1);
                    walkSteps = 0;
                }
            } else if (getVelocityX() < 0) {
                setVelocityX(Math.min(getVelocityX() + 1, 0));
            } else if (getVelocityX() > 0) {
                setVelocityX(Math.max(getVelocityX() - 1, 0));
            }

            if ((keyStates & GameCanvas.UP_PRESSED) != 0 || (keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                // A jump needs onGround, which is cleared at once so that holding the key cannot
                // jump again until onLand() sets it back.
                if (onGround) {
                    this.onGround = false;
                    this.setVelocityY(this.jumpVelocity);
                }
            }

        }
    }

    public final void update(long delta) {
        super.update(delta);
        this.flipByDirection();
        this.frameTime += delta;
        int animation;
        switch(getMode()) {
            case 1:
            case 2:
            case 5:
                // The vertical velocity sign picks the airborne frame: positive means falling and
                // shows the fall sequence, while zero or negative shows the rise sequence.
                if (!onGround) {
                    if (getVelocityY() > 0) {
                        animation = fallAnimation;
                    } else {
                        animation = riseAnimation;
                    }
                } else if (velocityX == 0) {
                    animation = idleAnimation;
                } else if (getVelocityX() != getMaxSpeed() && getVelocityX() != -getMaxSpeed()) {
                    animation = walkAnimation;
                } else {
                    // running at full speed
                    animation = runAnimation;
                }

                if (animation == currentAnimation) {
                    if (animElapsed >= animations.getDuration(currentAnimation)) {
                        advanceFrame();
                        animElapsed = 0L;
                        if (animations.getTriggeredNext(currentAnimation) > 0) {
                            setAnimation(animations.getTriggeredNext(currentAnimation));
                            this.setState(animations.getEventId(currentAnimation));
                            return;
                        }
                    } else {
                        animElapsed += delta;
                    }
                } else {
                    setAnimation(animation);
                    // Effect 3 is spawned 16 pixels above the bottom edge of the sprite, and only
                    // at the moment the hero switches into running.
                    if (animation == runAnimation) {
                        GameWorld.getInstance().spawnEffect(getX(), getY() + getHeight() - 16, 3);
                    }
                }
                break;
            case 3:
                // frameTime was set to zero on entering mode 3, so the hero stays dead for 2000 ms
                // before mode 4 uses up a life.
                if (this.frameTime >= 2000L) {
                    this.setState(4);
                } else {
                    this.animElapsed += delta;
                }
        }

    }

    public final void reverseDirection() {
        // Hitting an obstacle stops the hero instead of flipping its direction as the base
        // behaviour does.
        setVelocityX(0);
    }

    public final void onLand() {
        // A fall faster than 20 costs 2 health. Only downward motion counts as landing, so an
        // upward bump just cancels the vertical speed and leaves the hero airborne.
        if (getVelocityY() > 20) {
            takeDamage(2);
        }
        if (getVelocityY() > 0) {
            onGround = true;
            jumped = false;
        }

        setVelocityY(0);
    }

    public final boolean isAttacking() {
        // A hero counts as attacking when it falls onto an enemy while in the air.
        return !onGround && velocityY > 0;
    }

    public final boolean isAlive() {
        // The hero counts as alive while lives remain or while it is not in mode 3 or 4. With 0
        // lives, entering mode 3 makes this false.
        return this.lives > 0 || mode != 3 && mode != 4;
    }

}
