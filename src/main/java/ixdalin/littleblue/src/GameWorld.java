package ixdalin.littleblue.src;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;

/**
 * The level being played: its tiles, the hero, the enemies and entities, and
 * the effects, painted through a view that follows the hero.
 */
public final class GameWorld extends LayerManager {
	// Tile 1 is a wall; this one also hurts an Actor that lands on it
	public static final int HAZARD = 2;
	
	// The size of a tile in pixels
	private static final int TILE = 16;
	
	// Level map characters for Entities: decorations are types 0 to 4 and
	// items types 20 to 25 (spring, coin, exit and three platforms)
	private static final String DECORATIONS = "abcde", ITEMS = "soxuvw";
	
	/**
	 * The last constructed world; the constructor sets it, so a new GameWorld replaces the one
	 * getInstance returns.
	 */
	private static GameWorld instance = null;
	
	// The size of the screen the world is shown on
	private final int width, height;
	
	private final Image enemyImage, entityImage, effectImage, tileImage;
	
	private final Hero hero;
	
	// The level's Enemies and Entities, and the effects
	private final Vector sprites = new Vector(), effects = new Vector();
	
	private TiledLayer tiles = null;
	
	private int level = 0;
	
	// The top left corner of the view on the level
	private int viewX, viewY;

	public GameWorld(int width, int height) throws IOException {
		instance = this;
		this.width = width;
		this.height = height;
		hero = new Hero(Image.createImage("/ixdalin/littleblue/res/hero.png"), 9, 1);
		enemyImage = Image.createImage("/ixdalin/littleblue/res/enemies.png");
		entityImage = Image.createImage("/ixdalin/littleblue/res/entities.png");
		effectImage = Image.createImage("/ixdalin/littleblue/res/effects.png");
		tileImage = Image.createImage("/ixdalin/littleblue/res/tiles.png");
		
		// Show the first level until a game is started
		loadZone(1);
	}
	
	public static GameWorld getInstance() {
		return instance;
	}
	
	public final Hero getPlayer() {
		return hero;
	}
	
	// The level's Enemies and Entities
	public final Enumeration getSprites() {
		return sprites.elements();
	}
	
	public final Enumeration getEffects() {
		return effects.elements();
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final int getHighScore() {
		return SaveData.getTopScore();
	}
	
	// A new game starts from the first level
	public final void resetGame() {
		level = 1;
	}
	
	public final void loadLevel() {
		loadZone(level);
	}
	
	// Takes the game on to the next level, keeping the hero's lives and
	// health; false after the last level
	public final boolean loadNextLevel() {
		// Health is read before the load and written back after it, so whatever configure does to
		// it, the level change keeps it.
		int health = hero.health;
		if (!loadZone(level + 1))
			return false;
		hero.health = health;
		return true;
	}
	
	// Loads a level map, a character a tile and a line a row; false when
	// there is no such level
	public final boolean loadZone(int zone) {
		InputStream in = getClass().getResourceAsStream(
				"/ixdalin/littleblue/res/level" + zone + ".txt");
		// No resource means no such level, which is how loadNextLevel finds the last one.
		if (in == null)
			return false;
		Vector rows = new Vector();
		StringBuffer row = new StringBuffer();
		int columns = 0;
		try {
			int c;
			do {
				c = in.read();
				// End of stream closes the row just like a newline, so a last line without one
				// still counts. Empty lines are dropped, which pulls later rows up.
				if (c == '\n' || c == -1) {
					if (row.length() > 0)
						rows.addElement(row.toString());
					columns = Math.max(columns, row.length());
					row.setLength(0);
				} else if (c != '\r')
					row.append((char) c);
			} while (c != -1);
			in.close();
		} catch (IOException e) {
			return false;
		}
		
		// Drop the previous level; the hero is on top, the tiles at the bottom
		while (getSize() > 0)
			remove(getLayerAt(0));
		sprites.removeAllElements();
		effects.removeAllElements();
		// Shorter rows leave their extra cells at 0, which is empty. A file with no non-empty line
		// gives zero rows, which TiledLayer rejects.
		tiles = new TiledLayer(columns, rows.size(), tileImage, TILE, TILE);
		// LayerManager paints index 0 on top: the hero is appended first, Enemies and Entities
		// come next, and the tiles go last, at the bottom.
		append(hero);
		for (int r = 0; r < rows.size(); r++) {
			String line = (String) rows.elementAt(r);
			for (int col = 0; col < line.length(); col++) {
				char ch = line.charAt(col);
				int type = DECORATIONS.indexOf(ch);
				// For example, 'x' is at index 2 of ITEMS, giving type 22, the exit.
				if (type < 0 && ITEMS.indexOf(ch) >= 0)
					type = 20 + ITEMS.indexOf(ch);
				
				// Any character not matched here leaves the cell empty.
				if (ch == '#')
					tiles.setCell(col, r, 1);
				else if (ch == '^')
					tiles.setCell(col, r, HAZARD);
				else if (ch == 'P') // Actors stand on the bottom of their tile
					hero.configure(columnToX(col), rowToY(r + 1) - hero.getHeight());
				else if (ch >= '1' && ch <= '3') {
					// The digit gives the enemy kind, 1 to 3.
					Enemy enemy = new Enemy(enemyImage, 8, 1, ch - '0');
					enemy.configure(columnToX(col), rowToY(r + 1) - enemy.getHeight());
					sprites.addElement(enemy);
					append(enemy);
				} else if (type >= 0) {
					Entity entity = new Entity(entityImage, TILE, TILE);
					// Entities are one tile in size and sit at the tile's top.
					entity.configure(type, columnToX(col), rowToY(r));
					sprites.addElement(entity);
					append(entity);
				}
			}
		}
		append(tiles);
		// The level number changes only once a map has loaded.
		level = zone;
		// Centres the view on the hero's new place.
		update(0);
		return true;
	}
	
	// Keeps the view on the hero, inside the level's bounds
	public final void update(long time) {
		// The hero's centre 200 on a 176-wide screen gives 112, clamped to 0 through the level
		// width minus the screen width. A level narrower than the screen gives 0.
		viewX = Math.max(0, Math.min(hero.getX() + hero.getWidth() / 2 - width / 2,
				tiles.getWidth() - width));
		viewY = Math.max(0, Math.min(hero.getY() + hero.getHeight() / 2 - height / 2,
				tiles.getHeight() - height));
	}
	
	// Paints the view within the given region of the screen
	public final void paint(Graphics g, int x, int y, int width, int height) {
		// The window takes the region's size, not the screen size kept in the fields.
		setViewWindow(viewX, viewY, width, height);
		paint(g, x, y);
	}
	
	// The tile at a cell; outside the level counts as a wall
	public final int tileAt(int col, int row) {
		// Reporting a wall outside the level stops sprites at its edges.
		if (col < 0 || row < 0 || col >= tiles.getColumns() || row >= tiles.getRows())
			return 1;
		return tiles.getCell(col, row);
	}
	
	public final int columnToX(int col) {
		return col * TILE;
	}
	
	public final int rowToY(int row) {
		return row * TILE;
	}
	
	// Returns {column, row} of a blocking tile that the sprite's frame would
	// overlap at (x, y), or null
	public final int[] collide(Sprite sprite, int x, int y) {
		// The last pixel is y + height - 1; for y 20 and height 26 that covers rows 1 to 2. Any
		// non-zero tile blocks, hazards included.
		for (int row = y / TILE; row <= (y + sprite.getHeight() - 1) / TILE; row++)
			for (int col = x / TILE; col <= (x + sprite.getWidth() - 1) / TILE; col++)
				if (tileAt(col, row) != 0)
					return new int[] {col, row};
		return null;
	}
	
	// True where a walking Actor faces a wall or the edge of its floor
	public final boolean isBlocked(Actor actor) {
		if (actor.getVelocityX() == 0)
			return false;
		// This is the column just past the leading edge.
		int col = (actor.getVelocityX() > 0 ? actor.getX() + actor.getWidth()
				: actor.getX() - 1) / TILE;
		int bottom = actor.getY() + actor.getHeight();
		// The bottom is one past the feet, so this is the tile under the next step.
		int below = tileAt(col, bottom / TILE);
		// A wall at foot height, a gap, or a hazard ahead turns walkers back.
		return tileAt(col, (bottom - 1) / TILE) != 0 || below == 0 || below == HAZARD;
	}
	
	// How near the hero an Enemy must be to act: within a screen
	public final int getRangeX() {
		return width;
	}
	
	public final int getRangeY() {
		return height;
	}
	
	// The coins still to collect; the exit shows once none are left
	public final int getCoinsLeft() {
		int coins = 0;
		for (Enumeration e = sprites.elements(); e.hasMoreElements();) {
			Object sprite = e.nextElement();
			// Taken coins stay in the list, hidden, so only visible ones count.
			if (sprite instanceof Entity && ((Entity) sprite).getType() == 21
					&& ((Entity) sprite).isVisible())
				coins++;
		}
		return coins;
	}
	
	// Starts an effect of the given type, reusing a hidden one
	public final void spawnEffect(int x, int y, int type) {
		Effect effect = null;
		// The list only grows; hidden effects are reused before a new one is made.
		for (int i = 0; i < effects.size() && effect == null; i++)
			if (!((Effect) effects.elementAt(i)).isVisible())
				effect = (Effect) effects.elementAt(i);
		if (effect == null) {
			effect = new Effect(effectImage);
			effects.addElement(effect);
			// Inserting at index 0 paints effects above the hero.
			insert(effect, 0);
		}
		effect.start(x, y, type);
	}
	
	public final void playCoinSound() {
		try {
			// MIDI note 84, two octaves above middle C (60), for 100 ms at volume 80 of 100.
			Manager.playTone(84, 100, 80);
		} catch (Exception e) {
			// A device without sound plays on silently
		}
	}
}
