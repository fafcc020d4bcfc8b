package ixdalin.littleblue.src;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * RMS-based persistence for the game; holds the saved game, the high
 * scores and the client details
 * 
 */
public final class SaveData {
	/**
	 * Game store record ids: RMS numbers a new store's records from 1, so these match the write
	 * order in saveGame.
	 */
	private static int LEVEL_ID = 1, LIVES_ID = 2, HEALTH_ID = 3;
	/**
	 * hasGameSave caches its answer after the first check; saveGame keeps gameStoreExists current
	 * afterwards.
	 */
	private static boolean gameExistsChecked = false, gameStoreExists = false;
	private static int[] hiScores = null;
	private static String clientName = null, clientEmail = null;
	private static Image clientImage = null;
	private static boolean clientImageLoaded = false;
		
	/**
	 * This checks whether the Game resource exists, either by returning the cached
	 * result of a previous check or by trying to open the Game store
	 * @return TRUE if the game store exists, or FALSE if it does not exist
	 */
	public static boolean hasGameSave() {
		// Check whether we've called the method before
		if(gameExistsChecked)
			return gameStoreExists;
		
		// Look for the Game resource
		RecordStore resource = null;
		// Opening with false fails when the store is absent, leaving resource null.
		try {
			resource = RecordStore.openRecordStore("Game", false);
		} catch(Exception e) { // Failed to locate the resource
			
		}
		
		// Close the resource if it was loaded
		try {
			resource.closeRecordStore();
		} catch(Exception e) { 
			
		}
		
		// Record whether the store could be opened
		if(resource != null)
			gameStoreExists = true;
		else
			gameStoreExists = false;		
		gameExistsChecked = true;
		return gameStoreExists;
	}	
	
	// Saves the current game state to persistence
	public static void saveGame(int level, int lives, int health) {
		// Delete the game store if it already exists
		RecordStore resource = null;
		try {
			// Deleting first makes the three records get ids 1-3 again, in the order loadGame
			// reads them.
			RecordStore.deleteRecordStore("Game");
		} catch(Exception e) { // The store had not yet been created
			// Continue processing
		}
		
		// Recreate the game store record by record, using the specified order
		try {
			resource = RecordStore.openRecordStore("Game", true);
		} catch(Exception e) { // Couldn't open the store from RMS
			gameStoreExists = false;
			return;
		}
		
		// Convert data fillers to bytes and store
		byte[] levelBytes = Integer.toString(level).getBytes(),
				livesBytes = Integer.toString(lives).getBytes(),
				healthBytes = Integer.toString(health).getBytes();
					
		// Perform the writes
		try {
			// Order matters: the record id is the field's identity.
			resource.addRecord(levelBytes, 0, levelBytes.length);
			resource.addRecord(livesBytes, 0, livesBytes.length);
			resource.addRecord(healthBytes, 0, healthBytes.length);
		}
		catch(Exception e) { // The writes failed
			gameStoreExists = false;
			return;
		}
		
		// Close the resource to complete the write
		try {
			resource.closeRecordStore();
		} catch(Exception e) { 
			
		}
		gameStoreExists = true;
	}
	
	// Attempts to load the game state returning [0] as the level, [1] the lives, and
	// [2] the health, or a null array 
	public static int[] loadGame() {
		RecordStore resource = null;
		// Any field with no record stays -1, so a short store yields -1 entries rather than null.
		int level = -1, lives = -1, health = -1;
		int[] gameData = new int[3];
		
		// Attempt to access the RMS Game record
		try {
			resource = RecordStore.openRecordStore("Game", false);
		} catch(Exception e) { // The store wasn't found
			return null;
		} 
		
		if(resource == null) // Could not legitimately load the record store
			return null;
		
		// Read the three records
		try {
			// The 8-byte buffer is replaced whenever a record is larger. Records past the third
			// are read but ignored, and a parse failure returns null.
			byte[] byteArr = new byte[8];
			for(int i = 1; i <= resource.getNumRecords(); i++) { 
				// Grow the buffer if the record is larger than it
				if(resource.getRecordSize(i) > byteArr.length)
					byteArr = new byte[resource.getRecordSize(i)];
				int nBytes = resource.getRecord(i, byteArr, 0);
				
				// Send to the data registers as necessary
				if(i == LEVEL_ID) 
					level = Integer.parseInt(new String(byteArr, 0, nBytes));
				else if(i == LIVES_ID) 
					lives = Integer.parseInt(new String(byteArr, 0, nBytes));
				else if(i == HEALTH_ID) 
					health = Integer.parseInt(new String(byteArr, 0, nBytes));
			}
		} catch(Exception e) { // RecordStore error while reading
			return null;
		}
		
		// Close and exit
		try { resource.closeRecordStore(); }
		catch(Exception e) { }
		
		// Assign the loaded data and return
		gameData[0] = level;
		gameData[1] = lives;
		gameData[2] = health;
		
		return gameData;
	}
	
	/**
	 * Loads the internal hiScores array with the top scores retrieved from the 
	 * HiScores RMS resource
	 */
	private static void loadHiScores() {
		RecordStore resource = null;
		
		// Create the array, initialized to zeroes
		hiScores = new int[5];
		for(int i = 0; i < 5; i++)
			hiScores[i] = 0;
		
		// Open the HiScores store
		try {
			resource = RecordStore.openRecordStore("HiScores", false);
		} catch(Exception e) {
			// If the store was not found, ignore the error
		}
		
		// Read the stored scores if the resource was successfully loaded
		if(resource != null) {
			try {
				byte[] scoreBytes = new byte[8];
				for(int i = 1; i <= resource.getNumRecords(); i++) {
					if(resource.getRecordSize(i) > scoreBytes.length)
						scoreBytes = new byte[resource.getRecordSize(i)];
					
					int nBytes = resource.getRecord(i, scoreBytes, 0);
					// A sixth record indexes past the array, and the catch keeps the scores read
					// so far.
					hiScores[i - 1] = Integer.parseInt(new String(scoreBytes, 0, nBytes));
				}
			} catch(Exception e) {
				// Keep the scores read so far if there was an error
			}
		}
		
		// Close and exit
		try { resource.closeRecordStore(); }
		catch(Exception e) { }	
	}
	
	/**
	 * Writes the local scores to the appropriate RMS store; this method has no effect
	 * if loadHiScores() hasn't been called
	 * @return TRUE if the store was written or FALSE if it could not be opened
	 */
	private static boolean saveHiScores() {
		RecordStore resource = null;
		
		// Do nothing if the array has not been initialized
		if(hiScores == null)
			return false;
		
		// Recreate the store (losing old scores)
		try {
			// Recreating the store restarts record ids at 1, so ids follow rank order.
			RecordStore.deleteRecordStore("HiScores");
		} catch(Exception e) { // Doesn't exist; continue creating the resource
			
		}
		
		// Open a new store
		try {
			resource = RecordStore.openRecordStore("HiScores", true);
		} catch(Exception e) {
			return false;
		}
					
		// Write each score as its own record
		for(int i = 0; i < 5; i++) {
			byte[] scoreBytes = Integer.toString(hiScores[i]).getBytes();
			
			try {
				resource.addRecord(scoreBytes, 0, scoreBytes.length);
			} catch(Exception e) {
				// If the score couldn't be processed, just continue
			}
		}
		
		// Close and exit
		try { resource.closeRecordStore(); }
		catch(Exception e) { }
		
		return true;	
	}
	
	/**
	 * Adds the specified score to the existing set of hiScores (if it belongs there),
	 * writing the result to the HiScores store
	 * @param score The score to be added
	 */
	public static void addHiScore(int score) {
		// Grab the hiScores if they haven't been loaded yet
		if(hiScores == null)
			loadHiScores();
		
		// Look for the location in the set where this score should be placed
		int i = 0;
		// Equal scores go below existing ones. [50,40,30,20,10] plus 35 gives i = 2 and
		// [50,40,35,30,20]. A score not above all five leaves i = 5, yet the store is still
		// rewritten.
		while(i < 5 && score <= hiScores[i])
			i++;
		
		// Place the score into the location, shifting the lower scores down
		// and dropping the last one
		if(i < 5) {
			for(int j = 5 - 1; j > i; j--)
				hiScores[j] = hiScores[j - 1];
			hiScores[i] = score;
		}
				
		// Write the updated scores to RMS
		saveHiScores();
	}
	
	/**
	 * Retrieves an array of the existing hiScores - and initializes the
	 * internal hiScore array if it hasn't been loaded from RMS yet
	 * @return A set of hiScores stored locally
	 */
	public static int[] getHiScores() {
		if(hiScores == null)
			loadHiScores();
		// Returns the internal array itself, so caller changes alter what later gets saved.
		return hiScores;
	}
	
	/**
	 * Returns the top score from RMS in hiScores; if the array doesn't exist,
	 * load the scores from RMS
	 * @return The top score or zero if no scores are recorded
	 */
	public static int getTopScore() {
		if(hiScores == null)
			loadHiScores();
		if(hiScores == null)
			return 0;
		else
			return hiScores[0];
	}
	
	// Retrieves the client image stored in the Client store
	public static Image getClientImage() {
		// Check to see whether we already have the details loaded
		if(clientImage != null || clientImageLoaded)
			return clientImage;
		
		// Read the image information from file
		int imgWidth = 0, imgHeight = 0;
		RecordStore resource = null;
		try {
			resource = RecordStore.openRecordStore("Client", false);
		} catch(Exception e) { // The store wasn't found (first run or reset)
		}
		
		if(resource != null) {
			try {
				// Read bytes until no records remain unprocessed
				byte[] byteArr = new byte[8];
				for(int i = 1; i <= resource.getNumRecords(); i++) { 
					if(resource.getRecordSize(i) > byteArr.length)
						byteArr = new byte[resource.getRecordSize(i)];
					
					// Grab the index in question and parse according to record
					// ID
					int nBytes = resource.getRecord(i, byteArr, 0);
					// Layout: 1 name, 2 email, 3 notes, 4 width, 5 height, 6 pixels. Width and
					// height must come before the pixels because the image is built from them.
					switch(i) {
					case 1: // Held name
						new String(byteArr, 0, nBytes);
						break;
					case 2: // Held email
						new String(byteArr, 0, nBytes);
						break;
					case 3: // Held notes
						new String(byteArr, 0, nBytes);
						break;
					case 4: // Width
						imgWidth = Integer.parseInt(new String(byteArr, 0, nBytes));
						break;
					case 5: // Height
						imgHeight = Integer.parseInt(new String(byteArr, 0, nBytes));
						break;
					case 6: // Pixel data
						// Generate pixels from the stored bytes
						ByteArrayInputStream bais = new ByteArrayInputStream(byteArr);
						DataInputStream dis = new DataInputStream(bais);
						
						// Read the RGB values (no alpha in the RMS representation)
						int[] pixels = new int[nBytes / 4];
						for(int pix = 0; pix < pixels.length; pix++)
							pixels[pix] = dis.readInt();
						
						// Create the image and close the cache resources
						clientImage = Image.createRGBImage(pixels, imgWidth, imgHeight,
								false);
						bais.reset();
						dis.close();
						break;
					}
				}
			} catch(Exception e) { // RecordStore error while reading
				// Clear the record store because something went wrong
				try { RecordStore.deleteRecordStore("Client"); } catch (Exception re) {
					
				}
			}
		}
		
		// Close the resource and identify it as loaded
		try { resource.closeRecordStore(); }
		catch(Exception e) { }
		// Set even when nothing loaded, so later calls return the cached null without reading RMS
		// again.
		clientImageLoaded = true;
		return clientImage;
	}
	
	// Stores the client details and image in the Client store
	public static void saveClient(String username, String email, String bio,
			Image clientImage) {
		RecordStore resource = null;
		
		byte[] nameBytes = null, emailBytes = null, bioBytes = null,
				widthBytes = null, heightBytes = null, pixelCache = null;
		
		// Assign private variables

		SaveData.clientImage = clientImage;
		
		// Clear the existing bio
		try {
			RecordStore.deleteRecordStore("Client");
		} catch(Exception e) { 
			// Resource didn't exist, therefore nothing was deleted
		}
		
		// Re-create the store for writing
		try {
			resource = RecordStore.openRecordStore("Client", true);
		} catch(Exception e) { // Couldn't re-create store for writing
		}
		
		// Pass the data elements to the respective records
		nameBytes = username.getBytes();		
		// username, email and bio must be non-null; getBytes on null throws NullPointerException.
		emailBytes = email.getBytes();		
		bioBytes = bio.getBytes();
		
		// Deduce image information and create a data stream to hold the
		// pixel values of the image
		if(clientImage != null) {
			try {
				int imgWidth = clientImage.getWidth(),
						imgHeight = clientImage.getHeight();
				widthBytes = Integer.toString(imgWidth).getBytes();
				heightBytes = Integer.toString(imgHeight).getBytes();
				
				// Load the pixels from the image
				int[] pixels = new int[imgWidth * imgHeight];
				// A scanlength of imgWidth fills pixels row by row from the top-left corner.
				clientImage.getRGB(pixels, 0, imgWidth, 0, 0,
						imgWidth, imgHeight);
				
				// Convert the pixels to bytes using a data stream
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// writeInt stores each pixel as 4 big-endian bytes, the same layout readInt
				// expects in getClientImage.
				for(int p = 0; p < pixels.length; p++)
					dos.writeInt(pixels[p]);
				
				// Extract the bytes
				pixelCache = baos.toByteArray();

				// Close the stream
				baos.close();
			} catch(Exception e) { 
				// Do nothing if an error occurred while processing the image
				System.out.println("Error while trying to save client details; "
						+ e.toString());
			}
		}
				
		// Write the byte arrays to RMS
		try {
			resource.addRecord(nameBytes, 0, nameBytes.length);
			resource.addRecord(emailBytes, 0, emailBytes.length);
			resource.addRecord(bioBytes, 0, bioBytes.length);
			
			// Write the image width, height and pixels if there's
			// an image at all
			if(pixelCache != null) {
				System.out.println("DataAccess: Adding image to RMS");
				resource.addRecord(widthBytes, 0, widthBytes.length);
				resource.addRecord(heightBytes, 0, heightBytes.length);
				resource.addRecord(pixelCache, 0, pixelCache.length);
			}
		}
		catch(Exception e) { // The writes failed
			System.out.println("DataAccess: Trying to add image to RMS; " +
					e.toString());
		}
				
		// Close the resource to complete the write
		try {
			resource.closeRecordStore();
		} catch(Exception e) { 
			
		}
		// Prevents getClientImage from reading the store back over the cached image.
		clientImageLoaded = true;
	}
}
