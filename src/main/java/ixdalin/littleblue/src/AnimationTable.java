package ixdalin.littleblue.src;

/**
 * Parallel arrays indexed by sequence id. A single tickCount is shared by every sequence and is
 * never reset here, so triggers compare against ticks counted since the table was built.
 */
public final class AnimationTable {
	// Array-based representation of the sprite frames to use for given a
	// sequence
	private int[][] frames;
	
	// The amount of time each animation takes to cover all frames
	private int[] durations;
	
	// Array used to determine how many animation ticks should pass before
	// switching to the next sequence
	private int[] triggerAt;
	
	// The next sequence to go to once enough ticks have passed
	private int[] nextSequence;
	
	// The index of the last added sequence
	private int lastIndex;
	// The event ID applied when switching sequences
	private int[] eventId;
	
	// The number of ticks that have cycled so far
	private int tickCount;
	
	// Creates a new AnimationTable with room for the specified number of
	// frame sequences
	public AnimationTable(int length) {
		// Index/bookkeeping parameters
		lastIndex = -1;
		
		// Create arrays and initialize counters
		durations = new int[length];
		triggerAt = new int[length];
		nextSequence = new int[length];
		eventId = new int[length];
		frames = new int[length][];
		tickCount = 0;
	}
	
	// Adds a new frame sequence and returns its index
	public final int addSequence(int[] frameList, int duration, int triggerAt,
			int nextSequence, int eventId) {
		// Update the index and see if we need to reallocate the underlying arrays
		if(++lastIndex >= frames.length) {
			// Each extra sequence grows the arrays by one slot. frames is copied inline because
			// growArray only handles int[].
			int[][] grownFrames = new int[frames.length + 1][];
			System.arraycopy(frames, 0, grownFrames, 0, frames.length);
			frames = grownFrames;
			durations = ArrayUtil.growArray(durations, 1);
			this.triggerAt = ArrayUtil.growArray(this.triggerAt, 1);
			this.eventId = ArrayUtil.growArray(this.eventId, 1);
			this.nextSequence = ArrayUtil.growArray(this.nextSequence, 1);
		}
					
		// Register the provided frame list under this ID
		frames[lastIndex] = frameList;
		durations[lastIndex] = duration;
		this.triggerAt[lastIndex] = triggerAt;
		this.eventId[lastIndex] = eventId;
		this.nextSequence[lastIndex] = nextSequence;
		
		// Pass the generated index back to the caller
		return lastIndex;
	}
	
	// Returns the duration of a single frame of the specified animation
	public final int getDuration(int id) {
		// Integer division: 220 over 6 frames gives 36 per frame. An empty frame list throws
		// ArithmeticException.
		return durations[id] / frames[id].length;
	}
	
	// Returns the frame animation with the specified ID 
	public final int[] getFrames(int id) {
		return frames[id];
	}
	
	// Returns the next sequence triggered based on the current tick count
	public final int getTriggeredNext(int id) {
		// See if we need to ignore this request
		if(triggerAt[id] <= 0)
			return -1;
		else if(tickCount >= triggerAt[id] )
			return nextSequence[id];
		
		// We do not yet have a response (and possibly never will)
		return -1;
	}
	
	// Gets the event associated with the specified animation ID
	public final int getEventId(int id) {
		return eventId[id];
	}
	
	// Updates the tick counter
	public final void tick() {
		// tickCount only grows. getTriggeredNext returns a sequence's next once tickCount reaches
		// its triggerAt; a triggerAt of zero or less never fires.
		tickCount++;
	}
}
