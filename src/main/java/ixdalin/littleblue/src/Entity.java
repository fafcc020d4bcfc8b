package ixdalin.littleblue.src;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A level object. Types 0-4 and 23-25 show one fixed frame. Only types 20 and above animate in
 * update and react in onTouch.
 */
public final class Entity extends Sprite {
	// The Entity type
	private int type;
		
	// Animation information
	private AnimationTable animations = null;
	private int frameTimer; // Also used for fixed-duration animations
	private int currentSequence;
	private int sequenceId, secondSequence;
		
	// The starting point of this Entity, used when it needs a reset or refresh
	private int startX, startY;
		
	// True once the entity has landed and stopped falling
	private boolean blocked = false;
		
	// True if the entity holds still until it carries an Actor
	private boolean released = false;
		
	// Carried Actor (null if we're not carrying anyone)
	private Actor carried = null;
		
	// Step counter for the up and down bobbing motion
	private byte stepCount = 0;

	// Creates an Entity from a single-frame image
	public Entity(Image img) {
		// Call the Sprite constructor
		super(img);
	}
	
	// Creates an Entity from an image split into frames of the given size
	public Entity(Image img, int width, int height) {
		// Call the Sprite constructor
		super(img, width, height);
	}
	
	// Identifies this Entity in preparation for a layout
	public final void configure(int id, int originX, int originY) {
		// Make sure we retain the starting position
		startX = originX;
		startY = originY;
		type = id;
		
		// Update the reference pixel and internal structures for this
		// Entity type
		defineReferencePixel(getWidth() / 2, getHeight() / 2);
		// This is also the reset path for types 23-25 after they land: it restores the start
		// point, visibility, sequence and blocked state.
		setPosition(startX, startY);
		setShown(0);
			
		int startFrame;
		switch(type) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			// Identify the starting frame
			if (type == 0)
				startFrame = 0;
			else if (type == 1) 
				startFrame = 2;
			else if (type == 2) 
				startFrame = 4;
			else if (type == 3)
				startFrame = 1;
			else
				startFrame = 3;
			animations = new AnimationTable(1);
			// triggerAt is 0, so this single-frame sequence never hands off.
			sequenceId = animations.addSequence(new int[] {startFrame},
			180, 0, 1, 0);
			break;

		case 20:
			// A single frame followed by a triggered second sequence
			animations = new AnimationTable(2);
			// Type 20: the second sequence returns to the first once tickCount reaches 33.
			// tickCount counts from table creation, not from the switch.
			sequenceId = animations.addSequence(new int[] {0}, 180, 0, 1, 0);
			secondSequence = animations.addSequence(new int[] {0, 0, 1, 1, 2, 2}, 220,
			33, sequenceId, 0);
			break;

		case 21:
			// Two sequences, the second one hiding the entity when done
			animations = new AnimationTable(2);
			// Type 21: the second sequence hands off to -1 after 3 ticks, and setSequence turns
			// that into hiding the Entity.
			sequenceId = animations.addSequence(new int[] {0, 1, 3}, 180, 0, 2, 0);
			secondSequence = animations.addSequence(new int[] {0}, 90, 3, -1, 0);
			break;

		case 22:
			animations = new AnimationTable(1);
			sequenceId = animations.addSequence(new int[] {0}, 90, 0, 0, 0);
			break;

		case 23:
		case 24:
		case 25:
			// Identify the starting frame
			if (type == 23)
				startFrame = 0;
			else if (type == 25) 
				startFrame = 1;
			else if (type == 24) 
				startFrame = 2;
			else
				startFrame = 0;
			animations = new AnimationTable(1);
			sequenceId = animations.addSequence(
			new int[] {startFrame}, 180, 0, 1, 0);
			break;
		}
		// Also zeroes frameTimer.
		setSequence(sequenceId);

		// Reset the block state; these types wait until they carry an Actor
		blocked = false;
		// With released set, these types hold still until onTouch assigns carried.
		if (type == 21 || type == 25
				|| type == 23 || type == 24)
			released = true;
		
		// Type 22 starts hidden
		if (type == 22)
			setVisible(false);
	}
	
	// Moves and animates this Entity
	public final void update(long elapsedTime) {
		// Let the entity fall until it lands
		if(!blocked && (!released || carried != null)) {
			// Pixels fallen per update: 1 by default, 3 for type 25, 4 for type 24 while loaded.
			int dy = 1;
			if(type == 25)
				dy = 3;
			else if(type == 24 && carried != null)
				dy = 4;
			
			// Move a carried Actor along with the drop and release it
			if((type == 25 || type == 23 ||
					type == 24) && 
					carried != null) {
				// The Actor follows the drop one pixel short and is let go at once. It stays
				// carried only while onTouch keeps setting carried again.
				carried.move(0, dy - 1);
				carried = null;
			}
			int[] collisionData = GameWorld.getInstance().collide(this, 
					getX(), getY() + dy);
			if(collisionData == null)
				setPosition(getX(), getY() + dy);
			else {
				// Correct the Entity's placement if it ended up in the floor
				if(dy > 0) // Moving downward
					setPosition(getX(), GameWorld.getInstance().rowToY(
							collisionData[1]) - getHeight());
				else if(dy < 0) // Moving upward
					setPosition(getX(), GameWorld.getInstance().rowToY(
							collisionData[1] + 1));
				
				// Stop falling once landed
				blocked = true;
				
				// Spawn a particle effect and reset types 23 to 25 to their
				// starting point
				if(type == 25 || type == 23 ||
						type == 24) {
					// configure clears blocked and restores the start point, so types 23-25 return
					// for another drop after landing.
					GameWorld.getInstance().spawnEffect(getX(), getY(), 0);
					
					// Reset the Entity
					configure(type, startX, startY);
				}
			}
		}
		
		// Type 22 is only shown once no coins are left
		if(type == 22) {
			// While coins remain, type 22 returns before animating, so its bobbing waits too.
			if(GameWorld.getInstance().getCoinsLeft() != 0)
				return;
			setVisible(true);
		}
		
		// Only visible entities of type 20 and above are animated
		if(type >= 20 && isVisible()) {
			// Animate if we've crossed the duration for the current sequence
			if(frameTimer >= animations.getDuration(currentSequence)) {
				// Advance the frame and process the frame
				nextFrame();
				// One tick per wrap to frame 0, as in Actor.advanceFrame.
				if (animations != null && this.getFrame() == 0)
					animations.tick();
					
				switch(type) {
				case 21:
					// Rise while the second sequence plays
					if(currentSequence == secondSequence)
						setPosition(getX(), getY() - 2);
					break;
						
				case 22:
					// Bob up and down
					if(stepCount <= 4) {
						move(0, -1);
						stepCount++;
					} else if(stepCount <= 9) {
						move(0, 1);
						stepCount++;
					} else
						stepCount = 0;
					break;
				} 
					
				// Reset the frame timer when a new cycle is entered
				frameTimer = 0;
					
				// Jump to next sequences on timed cues if necessary
				if(animations.getTriggeredNext(currentSequence) >= 0) {
					// The event is read after setSequence has changed currentSequence, so it
					// belongs to the sequence just entered.
					setSequence(animations.getTriggeredNext(currentSequence));
					setShown(animations.getEventId(currentSequence));
				}
			} else
				frameTimer += elapsedTime;
		}
	}
	
	// Handles activation of this Entity or the collection of it by an Actor
	public final void onTouch(Actor player) {
		// Ignore all events for lower types or non-visible entities
		if(type >= 20 && isVisible()) {
			// Handle activations based on type
			switch(type) {
			case 20:
				// Switch to the second sequence and bounce a knocked-back
				// Actor that is falling
				if (player.isAirborne() && player.getVelocityY() > 0) {
					setSequence(secondSequence);
					// Reverses and doubles a falling speed, capped at -20: 6 becomes -12, and 15
					// becomes -20. Only a knocked-back Actor counts as airborne.
					player.setVelocityY(Math.max(player.getVelocityY() * -2, -20));
				}
				break;
				
			case 21:
				// Hide the entity, create a particle explosion and award points
				setShown(1);
				GameWorld.getInstance().spawnEffect(getX(), getY(), 7);
				GameView.getInstance().addScore(5, true);
				break;
					
			case 22:
				// Continue the game
				GameView.getInstance().continueGame();
				break;
					
			// A touch counts as landing only when the Actor is not rising and its top lies above
			// getY() - getHeight()/3. The Actor is then placed so it overlaps the Entity by 4
			// pixels when both heights match.
			case 23:
			case 24:
			case 25:
				// Carry an Actor that lands on top of this Entity
				if(player.getVelocityY() >= 0 &&
						player.getY() < getY() - getHeight() / 3) {
					// Pull the Actor out of overlap and back onto the lifted
					// Entity
					player.setPosition(player.getX(), getY() - getHeight() / 2 -
							player.getHeight() / 2 + 4);
							
					// Properly process a landing event
					player.onLand();
						
					// Associate the Entity with the player
					this.carried = player;
					// Type 24 keeps released, so it falls only while carried is set. Types 23 and
					// 25 keep falling after the Actor is let go.
					if (type != 24)
						released = false;
				}
				break;
			}
		}
	}
	
	// Event 0 shows the Entity and event 1 hides it
	private void setShown(int event) {
		if(event == 0)
			setVisible(true);
		if(event == 1)
			setVisible(false);
	}
	
	// Returns the type of this Entity
	public final int getType() {
		return type;
	}
	
	/**
	 * A negative id hides the Entity and keeps the current sequence and timer.
	 */
	private void setSequence(int id) {
		if(id < 0) {
			setShown(1);
			return;
		}

		this.currentSequence = id;
		
		setFrameSequence(animations.getFrames(currentSequence));
		setFrame(0);
		frameTimer = 0;
	}
}
