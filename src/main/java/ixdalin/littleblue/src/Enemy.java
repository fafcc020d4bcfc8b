/*
 * Defines an enemy actor that walks or idles, patrols for a fixed time before turning, and dies
 * into effects and score. The type passed to the constructor picks the movement stats in
 * configure() and the sprite frames in init(). configure() needs the animations that init()
 * builds, and it leaves the enemy in mode 5. isPlayerNear() works only within the world's X and Y
 * range of the player: it starts an idle enemy moving and turns it when its patrol time runs out
 * or it is blocked. update() advances the patrol timer and picks the walk or idle animation from
 * the horizontal velocity.
 */
package ixdalin.littleblue.src;

import javax.microedition.lcdui.Image;

public final class Enemy extends Actor {
	
	private int type;
    /**
     * Milliseconds of walking before isPlayerNear() turns the enemy: 20000 for type 2, 15000 for
     * type 1 and 10000 for type 3.
     */
    private long patrolTime;
    /**
     * Counts up in update() and is set back to 0 by reverseDirection(), so each patrol leg is
     * timed from the last turn.
     */
    private long elapsed = 0;

    public Enemy(final Image image, int cols, int rows, int type) {
        super(image, 24, 26);
        this.type = type;
        init();
    }

    /**
     * Types 1 and 2 differ only in patrol time; type 3 also has a lower top speed of 1. Any other
     * type keeps whatever values the fields already hold.
     */
    public final void configure(int x, int y) {
        if (type == 2) {
            startHealth = 10;
            lives = 1;
            jumpSpeed = 5;
            maxSpeed = 2;
            jumpVelocity = -2;
            patrolTime = 20000L;
            elapsed = 0L;
        } else if (type == 1) {
            startHealth = 10;
            lives = 1;
            jumpSpeed = 5;
            maxSpeed = 2;
            jumpVelocity = -2;
            patrolTime = 15000L;
            elapsed = 0L;
        } else if (type == 3) {
            startHealth = 10;
            lives = 1;
            jumpSpeed = 5;
            maxSpeed = 1;
            jumpVelocity = -2;
            patrolTime = 10000L;
            elapsed = 0L;
        }

        super.spawn(startHealth, lives, jumpSpeed, maxSpeed, jumpVelocity, x, y);
        this.setState(5);
    }

    public final void init() {
        int[] walkFrames;
        int[] idleFrames;
        int frameDelay;
        if (type == 2) {
            walkFrames = new int[]{3, 4};
            idleFrames = new int[]{3};
            frameDelay = 80;
        } else if (type == 1) {
            walkFrames = new int[]{0, 1};
            idleFrames = new int[]{0};
            frameDelay = 80;
        } else {
            walkFrames = new int[]{6, 7};
            idleFrames = new int[]{5};
            frameDelay = 450;
        }

        // The table holds two sequences, one for walking and one for idling; type 3 and any
        // unknown type use frames 6 and 7 with a slow 450 ms delay.
        animations = new AnimationTable(2);
        walkAnimation = animations.addSequence(walkFrames, frameDelay, -1, 0, 5);
        idleAnimation = animations.addSequence(idleFrames, frameDelay, -1, 0, 5);
    }

    public final void setState(int newMode) {
        // A mode change is accepted only if it differs from the current mode, and mode 4 is final.
        // From mode 3 the only move allowed is to mode 4. This way the death effects and the 10
        // points are granted at most once.
        if (getMode() != newMode && (getMode() != 3 || newMode == 4) && getMode() != 4) {
            mode = newMode;
            frameTime = 0L;
            // Entering mode 3 or 4 stops and hides the enemy, spawns effects 1 and 6 at its
            // position and awards 10 points without the coin sound.
            if (getMode() == 3 || getMode() == 4) {
                setVelocityX(0);
                setVelocityY(0);
                setVisible(false);
                GameWorld.getInstance().spawnEffect(getX(), getY(), 1);
                GameWorld.getInstance().spawnEffect(getX(), getY(), 6);
                GameView.getInstance().addScore(10, false);
            }

        }
    }

    public final void takeDamage(int amount) {
        // Damage is ignored in mode 1. With 10 starting health, 4 damage leaves 6 and spawns
        // effect 5; a later 6 damage brings health to 0 and kills the enemy through setState(3).
        if (getMode() != 1) {
            health -= amount;
            if (health <= 0) {
                this.setState(3);
            } else {
                GameWorld.getInstance().spawnEffect(getX(), getY(), 5);
            }

        }
    }

    public final void update(long delta) {
        super.update(delta);
        this.flipByDirection();
        this.frameTime += delta;
        this.elapsed += delta;
        switch(getMode()) {
            case 1:
            case 2:
            case 5:
                // Modes 1, 2 and 5 share this logic: zero horizontal velocity shows the idle
                // sequence and any other velocity shows the walk sequence.
                int animation = velocityX == 0 ? idleAnimation : walkAnimation;
                if (animation == currentAnimation) {
                    // When the sequence changes, this branch is skipped for that frame; only the
                    // next update starts counting animElapsed for the new sequence.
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
                }
        }
    }

    public final boolean isPlayerNear() {
        if (getMode() != 3 && getMode() != 4 && isVisible()) {
            int playerX = GameWorld.getInstance().getPlayer().getX();
            int playerY = GameWorld.getInstance().getPlayer().getY();

            // Subtracting the smaller value from the larger gives the absolute distance, e.g.
            // player X 40 and enemy X 100 give 60.
            int deltaX = Math.max(playerX, getX()) - Math.min(playerX, getX());
            int deltaY = Math.max(playerY, getY()) - Math.min(playerY, getY());

            if (deltaX <= GameWorld.getInstance().getRangeX() && deltaY <= GameWorld.getInstance().getRangeY()) {
                // An enemy still on its idle sequence is pushed left at its top speed, which wakes
                // it into walking.
                if (currentAnimation == idleAnimation) {
                    setVelocityX(-getMaxSpeed());
                }

                // A spent patrol timer turns the enemy first; otherwise types other than 1 and 2
                // turn when the world reports them blocked.
                if (elapsed >= patrolTime) {
                    this.reverseDirection();
                } else if (GameWorld.getInstance().isBlocked(this) && !this.ignoresGravity()) {
                    this.reverseDirection();
                }

                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final boolean ignoresGravity() {
        return type == 2 || type == 1;
    }

    public final void reverseDirection() {
        // Setting the timer back to zero here makes every turn, timed or blocked, start a fresh
        // patrol leg.
        elapsed = 0L;
        super.reverseDirection();
    }

}
