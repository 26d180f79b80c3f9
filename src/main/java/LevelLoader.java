import java.io.IOException;
import java.io.InputStream;

/**
 * A class responsible for loading a levels info during game play.
 * 
 */
public final class LevelLoader {
	
	//** minimum attributes
	
	public static final int[] defaultMap = new int[56];
	public int[] map = defaultMap;
	public int type;
	public int colour;
	
	//** Physics attributes
	/**
	 * The value for the gravity constant, which determines how quickly the
	 * player falls.
	 */
	public int gravity = 0;
	
	/**
	 * The value for the player's horizontal speed.
	 */
	public int speed = 0;
	
	//** Game attributes
	/**
	 * The total amount of Super Arrows a player gets.
	 */
	public int maxSab = 0;
	
	/**
	 * The starting horizontal position of the player.
	 */
	public int startX;
	
	/**
	 * The starting vertical position of the player.
	 */
	public int startY;
	
	/**
	 * The direction the player is initially facing when the level starts.
	 */
	public int directionX;
	public int directionY;
	
	/**
	 * The position of the level's goal.
	 */
	public int goalX;
	public int goalY;

	public String gravityText;

	/**
	 * Reads "/res/level.N", where each ';' ends one of at most nine "Key=value" entries. Spaces,
	 * braces, tabs and line breaks are dropped, so "Start = 3, 4;" becomes "Start=3,4".
	 */
	public final void loadLevel(int levelNumber) {
		InputStream levelStream = getClass().getResourceAsStream("/res/level." + levelNumber);
		int line = 0;
		String[] info = new String[9];
		info[0] = "";
		info[1] = "";
		info[2] = "";
		info[3] = "";
		info[4] = "";
		info[5] = "";
		info[6] = "";
		info[7] = "";
		info[8] = "";
		try {
			int input;
			// A tenth ';' followed by more text would index past info and throw.
			while ((input = levelStream.read()) != -1) {
				switch(input) {
					case ' ':
						break;
					case ';':
						line++;
						break;
					case '{':
						break;
					case '}':
						break;
					case '\n':
						break;
					case '\r':
						break;
					case '\t':
						break;
					default:
						// Characters after the last ';' go into the current entry, so a missing
						// final ';' still yields the entry.
						info[line] += (char)input;
						break;
				}
			}
			levelStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		String mapText = "";
		String spawn = "";
		String direction = "";
		String goal = "";
		int i = 0;
		
		for (i = 0; i < info.length; i++) {
			String value;
			int x;
			
			// With no '=', indexOf gives -1 and the increment makes 0, so value is the whole
			// entry; no key below matches at 0 in that case.
			x = info[i].indexOf("=");
			x++; // hop over the = sign.
			value = info[i].substring(x);
			
			// Keys are matched only at the start of an entry and are case-sensitive; an unknown
			// key is ignored and a missing key keeps the field's earlier value.
			x = info[i].indexOf("Type=");
			if (x == 0)
				type = Integer.parseInt(value);
			x = info[i].indexOf("Colour=");
			if (x == 0)
				colour = Integer.parseInt(value);
			x = info[i].indexOf("MaxSAB=");
			if (x == 0)
				maxSab = Integer.parseInt(value);
			x = info[i].indexOf("Gravity=");
			if (x == 0) {
				gravity = FixedMath.parse(value);
				gravityText = value;
			}
			x = info[i].indexOf("Speed=");
			if (x == 0)
				speed = FixedMath.parse(value);
			x = info[i].indexOf("Start=");
			if (x == 0)
				spawn = value;
			x = info[i].indexOf("Direction=");
			if (x == 0)
				direction = value;
			x = info[i].indexOf("Goal=");
			if (x == 0)
				goal = value;
			x = info[i].indexOf("Map=");
			if (x == 0)
				mapText = value;
		}

		int comma = 0;
		i = 0;
		
		// Runs at most once; the value must be "x,y", otherwise substring or parseInt throws.
		while (spawn.length() > 0) {
			comma = spawn.indexOf(",");
			startX = Integer.parseInt(spawn.substring(0, comma));
			startY = Integer.parseInt(spawn.substring(comma + 1));
			spawn = "";
		}

		while (direction.length() > 0) {
			comma = direction.indexOf(",");
			directionX = Integer.parseInt(direction.substring(0, comma));
			directionY = Integer.parseInt(direction.substring(comma + 1));
			direction = "";
		}

		while (goal.length() > 0) {
			comma = goal.indexOf(",");
			goalX = Integer.parseInt(goal.substring(0, comma));
			goalY = Integer.parseInt(goal.substring(comma + 1));
			goal = "";
		}

		i = 0;
		
		// Map
		while (mapText.length() > 0) {
			// More than map.length values overflow the array.
			if ((comma = mapText.indexOf(",")) >= 0) {
				// map starts as the shared defaultMap, so these writes change it for every loader
				// that has not replaced map.
				map[i] = Integer.parseInt(mapText.substring(0, comma));
				mapText = mapText.substring(comma + 1);
			} else {
				map[i] = Integer.parseInt(mapText);
				mapText = "";
			}
			i++;
		}
	
	}
	
}
