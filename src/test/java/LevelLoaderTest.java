/*
 * Checks that LevelLoader turns a hand-written test level, with braces and mixed white space, into
 * its typed fields. It then checks that every shipped level from 1 to 40 has exactly nine keyed
 * entries, 56 map cells and values in range, with its start and goal squares inside the 128 by 112
 * board and clear of wall and slope cells.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

import org.junit.jupiter.api.Test;

public class LevelLoaderTest
{
	@Test
	public void aLevelTextIsReadWithItsWhiteSpaceAndBracesDropped()
	{
		// src/test/resources/res/level.99: tabs, spaces, CR LF line ends and braces.
		LevelLoader level = new LevelLoader();
		level.loadLevel(99);
		assertEquals(1, level.type);
		assertEquals(3, level.colour);
		assertEquals(2, level.maxSab);
		// Gravity 0.2 becomes raw 0x3333, as in FixedMath, while gravityText keeps the text as
		// written.
		assertEquals(0x3333, level.gravity);
		assertEquals("0.2", level.gravityText);
		assertEquals(0x18000, level.speed);
		assertEquals("8,96 -1,1 100,4", level.startX + "," + level.startY + " " + level.directionX + "," + level.directionY + " " + level.goalX + "," + level.goalY);
		// The map is row-major with 8 cells to a row, so index 55 is the last cell of row 6.
		assertEquals(1, level.map[0]);
		assertEquals(9, level.map[7]);
		assertEquals(36, level.map[55]);
	}

	@Test
	public void levelsOneToFortyAreComplete()
	{
		Set<String> keys = new HashSet<String>(Arrays.asList("Type", "Colour", "MaxSAB", "Gravity", "Speed", "Start", "Direction", "Goal", "Map"));
		for(int n = 1; n <= 40; n++)
		{
			InputStream in = getClass().getResourceAsStream("/res/level." + n);
			// The \A delimiter makes Scanner return the whole stream as one token. White space and
			// braces are then removed before the entries are split.
			String text = new Scanner(in, "US-ASCII").useDelimiter("\\A").next().replaceAll("[\\s{}]", "");
			// split drops the trailing empty string, so nine entries each ending in a semicolon
			// give a length of 9. The endsWith check then makes sure the ninth entry is closed
			// too.
			String[] entries = text.split(";");
			assertEquals(9, entries.length, "level " + n + ": nine entries");
			assertTrue(text.endsWith(";"), "level " + n + ": nothing after the ninth entry");
			Set<String> found = new HashSet<String>();
			for(String entry : entries) found.add(entry.substring(0, entry.indexOf('=')));
			assertEquals(keys, found, "level " + n);
			// Splitting the text from Map= onward on commas counts the map cells: 56 cells have 55
			// commas between them.
			assertEquals(56, text.substring(text.indexOf("Map=")).split(",").length, "level " + n + ": 56 cells");

			LevelLoader level = new LevelLoader();
			level.loadLevel(n);
			String name = "level " + n;
			assertTrue(level.type == 0 || level.type == 1, name);
			assertTrue(level.colour >= 0 && level.colour <= 4, name);
			assertTrue(level.gravity > 0 && level.speed > 0, name);
			for(int cell : level.map)
			{
				// The board images hold 36 tiles of 16 x 16.
				assertTrue(cell >= 0 && cell <= 36, name + ": tile " + cell);
			}
			// The marble's square is 8 pixels and the goal's is 16.
			assertTrue(inside(level.startX, level.startY, 8) && clear(level, level.startX, level.startY, 8), name + ": start");
			assertTrue(inside(level.goalX, level.goalY, 16) && clear(level, level.goalX, level.goalY, 16), name + ": goal");
		}
	}

	private static boolean inside(int x, int y, int size)
	{
		// The board is 8 columns by 7 rows of 16 pixels, which is 128 by 112.
		return x >= 0 && y >= 0 && x + size <= 128 && y + size <= 112;
	}

	/**
	 * No wall or slope cell overlaps the square.
	 */
	private static boolean clear(LevelLoader level, int x, int y, int size)
	{
		for(int i = 0; i < 56; i++)
		{
			// Cell i sits at column i % 8 and row i / 8. For i = 55 that is column 7, row 6, a
			// square starting at 112, 96.
			int cellX = (i % 8) * 16, cellY = (i / 8) * 16;
			// Two squares overlap only when each starts before the other ends on both axes, so
			// edges that just touch do not count.
			if(level.map[i] != 0 && x < cellX + 16 && y < cellY + 16 && x + size > cellX && y + size > cellY) return false;
		}
		return true;
	}

}
