package ixdalin.littleblue.src;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A short animation that the GameWorld spawns for a type at a place. */
public final class Effect extends Sprite {
	// How long an effect is shown, in milliseconds
	private static final int DURATION = 400;
	
	// Time elapsed since the effect was started
	private long elapsed;

	// Each type plays its frame in the upper row, then the one below it
	public Effect(Image img) {
		super(img, 16, 16);
	}

	// Shows this effect at the given place, playing the frames of its type
	public final void start(int x, int y, int type) {
		setFrameSequence(new int[] {type, type + 8});
		setPosition(x, y);
		elapsed = 0;
		setVisible(true);
	}

	// Advances the animation and hides the effect once it has played
	public final void update(long time) {
		elapsed += time;
		if (elapsed >= DURATION)
			setVisible(false);
		else
			setFrame((int) (elapsed * getFrameSequenceLength() / DURATION));
	}
}
