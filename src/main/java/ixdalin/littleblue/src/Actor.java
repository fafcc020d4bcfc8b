package ixdalin.littleblue.src;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base for moving characters: a Sprite with gravity, tile collision against GameWorld, health,
 * lives and a mode. Y grows down the screen, so a positive velocityY moves the Actor down.
 */
public abstract class Actor extends Sprite {
	protected int walkAnimation;
		
	protected int idleAnimation;
	
	protected int riseAnimation;
		
	protected int fallAnimation;
	
	// Cleared by a knock-back and set again on landing
	protected boolean onGround;
		
	// The Actor's current mode; damage is ignored while in mode 1
	protected int mode;
	
	// The current animation sequence
	protected int currentAnimation;
	
	// Animation timing; animElapsed is cleared when the animation changes
	protected long frameTime, animElapsed;
	
	/**
	 * Stays null until a subclass assigns it. advanceFrame tolerates null, but setAnimation does
	 * not.
	 */
	protected AnimationTable animations = null;
	
	// * Related to combat
	// The starting health value, which health is reset to
	protected int startHealth;
	
	// Actor state  
	// The Actor's remaining health 
	protected int health;
	
	// Lives left; each respawn after a death takes one
	protected int lives;
	
	// Default jumping speed
	protected int jumpSpeed;

	// The velocity in units of pixels of the Actor
	protected int velocityX, velocityY;
	
	// Maximum horizontal movement speed
	protected int maxSpeed;
	
	// The vertical velocity a jump starts with
	protected int jumpVelocity;
	
	// The origin of this Actor
	private int spawnX, spawnY;
	
	// Called by subclasses
	public Actor(Image image, int width, int height) {
		super(image, width, height);
		// setTransform pivots about the reference pixel, so centring it keeps a mirrored sprite in
		// place.
		defineReferencePixel(getWidth() / 2, getHeight() / 2);
		
		// The Actor stays hidden until spawn() calls reset(). init() runs inside this constructor,
		// before a subclass's own field initialisers have run.
		this.setVisible(false);
		init();
	}
	
	// Initializes this Actor and sets its spawn point to indicate that it is
	// now ready to enter the GameWorld
	public final void spawn(int startHealth, int lives, int jumpSpeed, int maxSpeed, int jumpVelocity, int originX, int originY) {
		// Grab startup parameters
		this.startHealth = startHealth;
		this.lives = lives;
		this.jumpSpeed = jumpSpeed;
		this.maxSpeed = maxSpeed;
		this.jumpVelocity = jumpVelocity;
		spawnX = originX;
		spawnY = originY;
		
		// Default to on the ground and now spawned
		onGround = true;
		
		// Reset the Actor
		reset();
	}
	
	// Restores health, clears the velocity and shows the Actor at its origin
	public final void reset() {
		// -1 is never an index returned by AnimationTable.addSequence, which starts at 0, so it
		// marks that no sequence is chosen yet.
		health = startHealth;
		velocityX = 0;
		velocityY = 0;
		mode = 5;
		currentAnimation = -1;
		// setPosition places the top-left corner, not the reference pixel.
		setPosition(spawnX, spawnY);
		setVisible(true);
	}
	
	// Hooks up the provided tilesets and animations if applicable
	public abstract void init();
	
	// Handles user input or AI programming
	public abstract void setState(int state);
	
	// Updates the movement and state of the Actor and its underlying sprite.
	// The time argument represents elapsedTime
	public void update(long time) {
		// Apply gravity; a growing vertical speed moves the Actor down the
		// screen
		if (!ignoresGravity())
			velocityY += 1;
		
		// Check for collisions and perform corrections against the GameWorld
		int xAfterMove = getX() + velocityX;
		// Horizontal and vertical moves are resolved one after the other. The vertical test starts
		// from the corrected x, so a blocked axis does not cancel the other.
		int[] horCollisionData = GameWorld.getInstance().collide(this, 
				xAfterMove, getY());
		if(horCollisionData == null)
			setPosition(xAfterMove, getY());
		else {
			// Snaps beside the hit column, one pixel clear. With columnToX = 64 and a width of 16,
			// x becomes 47.
			if(velocityX > 0) // Moving right
				setPosition(GameWorld.getInstance().columnToX(horCollisionData[0]) -
						(this.getWidth() + 1), getY());
			else if(velocityX < 0) // Moving left
				setPosition(GameWorld.getInstance().columnToX(
						horCollisionData[0] + 1) + 1, getY());
			
			// Reverse direction based on the collision
			reverseDirection();
		}
		// Gravity has already changed velocityY, so an Actor at rest still tests one pixel down
		// each update and keeps landing.
		int yAfterMove = getY() + velocityY;
		int[] vertCollisionData = GameWorld.getInstance().collide(this, getX(),
				yAfterMove);
		if(vertCollisionData == null)
			setPosition(getX(), yAfterMove);
		else {
			// Check for a hazard
			if(GameWorld.getInstance().tileAt(vertCollisionData[0],
					vertCollisionData[1]) == GameWorld.HAZARD) {
				// A hazard deals 3 damage and returns before any correction or onLand, so the
				// Actor stays where it was vertically and keeps its velocityY.
				takeDamage(3);
				return;
			}
			
			// Moving down, the bottom edge meets the row's top. Moving up, the top meets the row's
			// bottom. With velocityY at zero, the Actor is not moved, but onLand still runs.
			if(velocityY > 0) // Moving down
				setPosition(getX(), GameWorld.getInstance().rowToY(
						vertCollisionData[1]) - this.getHeight());
			else if(velocityY < 0) // Moving up
				setPosition(getX(), GameWorld.getInstance().rowToY(
						vertCollisionData[1] + 1));
			
			// Perform any effect encountered on landing, etc.
			onLand();
		}
	}
	
	// Returns true while this Actor is off the ground
	public final boolean isAirborne() {
		return !onGround;
	}
	
	// Knocks this Actor upwards and deactivates it until it lands
	public final void knockBack(boolean fromLeft, int strength) {
		// Deactivate the Actor
		onGround = false;
		
		// Set up a fixed upward knock-back
		velocityY = -8;
	}
	
	// Flips the sprite as appropriate based on the Actor's current direction
	public final void flipByDirection() {
		// A zero velocityX keeps the current transform, so a stopped Actor faces its last
		// direction.
		if (velocityX > 0)
			this.setTransform(TRANS_NONE);
		else if (velocityX < 0)
			this.setTransform(TRANS_MIRROR);
	}
	
	/**
	 * Health can drop below zero. setState(3) is called again on every later hit while health
	 * stays at or below zero outside mode 1.
	 */
	public void takeDamage(int amount) {
		// This doesn't apply while the Actor is in mode 1
		if (mode != 1) {
			health -= amount;
	
			// Handle death, if applicable
			if(health <= 0) {
				// Transition to "dead" mode
				setState(3);
			}
		}
	}
	
	// If true, gravity is not applied on update
	public boolean ignoresGravity() {
		// Default to not ignoring gravity
		return false;
	}
	
	// Controls whether this Actor has its horizontal velocity reversed upon
	// collision
	public void reverseDirection() {
		// Default to reversing direction
		setVelocityX(-velocityX);
	}
	
	// Invoked upon landing after colliding with GameWorld tiles or when an
	// Entity catches this Actor
	public void onLand() {
		// A Fall's gotta hurt
		if(velocityY > 20)
			takeDamage(2);
		
		// Unfreeze this Actor if applicable
		if(velocityY > 0)
			onGround = true;
		
		// Halt vertical velocity
		velocityY = 0;
	}
	
	// The damage this Actor deals: a stomp's to an Enemy, or a touch's to
	// the hero on every frame of contact
	public final int getDamage() {
		// A fixed amount, independent of mode or health.
		return 2;
	}
	
	// Returns this Actor's mode
	public final int getMode() {
		return mode;
	}
	
	// Gets the lives this Actor has left
	public final int getLives() {
		return lives;
	}
	
	// Updates the lives this Actor has left
	public final void setLives(int lives) {
		this.lives = lives;
	}
	
	// Gets the upward jumping speed of this Actor
	public final int getJumpSpeed() {
		return jumpSpeed;
	}
	
	// Gets the current horizontal velocity of this Actor
	public final int getVelocityX() {
		return velocityX;
	}
	
	// Sets the horizontal velocity of this Actor, effective upon next update
	public final void setVelocityX(int velocityX) {
		// Do _not_ exceed maximum run speed
		if(velocityX < 0)
			this.velocityX = Math.max(-maxSpeed, velocityX);
		else
			this.velocityX = Math.min(maxSpeed, velocityX);
	}
	
	// Returns the current vertical velocity of this Actor
	public final int getVelocityY() {
		return velocityY;
	}
	
	// Updates the vertical velocity of this Actor, effective upon next update
	public final void setVelocityY(int velocityY) {
		this.velocityY = velocityY;
	}
	
	// Gets the maximum movement speed
	public final int getMaxSpeed() {
		return maxSpeed;
	}
	
	// Convenience method for advancing the frame and ticking the animation table
	protected final void advanceFrame() {
		// The table is ticked once per completed cycle, when nextFrame wraps back to frame 0.
		nextFrame();
		if (animations != null && this.getFrame() == 0)
			animations.tick();			
	}
	
	// Switches to another sequence of the animation table
	protected final void setAnimation(int id) {
		// Update our current animation
		currentAnimation = id;
		
		// Point the parent at the new sequence and reset the ticker
		setFrameSequence(animations.getFrames(currentAnimation));
		// The new sequence starts at its first frame, and its elapsed time restarts from zero.
		setFrame(0);
		animElapsed = 0;
		
		// Ensure that the sprite is flipped appropriately
		flipByDirection();
	}
}
