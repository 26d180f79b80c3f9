/*
 * Pins the 16.16 fixed-point helpers against raw ints, where 0x10000 is 1.0: parsing, one-decimal
 * formatting, multiply and divide, square root and toInt.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The 16.16 fixed-point arithmetic that levels and the marble's physics rest on.
 */
public class FixedMathTest
{
	@Test
	public void parseReadsWholeAndDecimalText()
	{
		assertEquals(0x20000, FixedMath.parse("2"));
		assertEquals(0x28000, FixedMath.parse("2.5"));
		// 0.2 times 65536 is 13107.2, which truncates to 13107, that is 0x3333.
		assertEquals(0x3333, FixedMath.parse("0.2"));
		assertEquals(0x8000, FixedMath.parse(".5"));
		assertEquals(-0x18000, FixedMath.parse("-1.5"));
		assertEquals(-0x8000, FixedMath.parse("-0.5"));
		assertEquals(0x30000, FixedMath.parse("3."));
		assertEquals(0, FixedMath.parse(""));
	}

	@Test
	public void formatWritesOneDecimal()
	{
		assertEquals("1.5", FixedMath.format(0x18000));
		assertEquals("-2.5", FixedMath.format(-0x28000));
		assertEquals("3.0", FixedMath.format(0x30000));
	}

	@Test
	public void multiplyAndDivideKeepTheScale()
	{
		assertEquals(0x30000, FixedMath.multiply(0x18000, 0x20000));
		assertEquals(-0x30000, FixedMath.multiply(-0x18000, 0x20000));
		// 200.0 * 100.0 overflows an int before rescaling.
		assertEquals(FixedMath.fromInt(20000), FixedMath.multiply(FixedMath.fromInt(200), FixedMath.fromInt(100)));
		assertEquals(0x18000, FixedMath.divide(0x30000, 0x20000));
		// Raw 1 over raw 5 keeps the scale: 65536 / 5 = 13107, the same 0.2 as parsed above.
		assertEquals(0x3333, FixedMath.divide(1, 5));
	}

	@Test
	public void sqrtAndToInt()
	{
		assertEquals(0x20000, FixedMath.sqrt(0x40000));
		assertEquals(0x8000, FixedMath.sqrt(0x4000));
		// The root of 2 is about 1.41421, and 1.41421 times 65536 is about 92681.9, which
		// truncates to 92681.
		assertEquals(92681, FixedMath.sqrt(0x20000));
		assertEquals(0, FixedMath.sqrt(0));
		// 16384.0 is raw 0x40000000, near the top of the int range, and its root must still come
		// out as exactly 128.0.
		assertEquals(FixedMath.fromInt(128), FixedMath.sqrt(FixedMath.fromInt(16384)));
		assertEquals(-1, FixedMath.toInt(-0x18000), "toInt truncates toward zero");
	}

}
