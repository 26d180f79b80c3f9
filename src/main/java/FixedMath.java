/**
* Fixed-point math arithmetic.
* <strong>Note:</strong> for simplicity some methods will accept and result with
* regular integers.
*/
public final class FixedMath
{
	/**
	* Converts from integer to fixed.
	* @param value the integer value to convert.
	* @return a fixed point representation.
	*/
	public static final int fromInt(int value)
	{
		// 16.16 format: fromInt(3) = 196608. Values beyond ±32767 overflow.
		return value << 16;

	}

	/**
	* Converts from fixed to integer.
	* @param value the fixed point value to convert.
	* @return a regular integer.
	*/
	public static final int toInt(int value)
	{
		// Division truncates toward zero, unlike >> 16: toInt(-98304) is -1, not -2.
		return value / 65536;

	}

	/**
	* Multiplies two fixed numbers.
	* @param a fixed number.
	* @param b fixed number.
	* @return fixed result.
	*/
	public static final int multiply(int a, int b)
	{
		// The long product avoids overflow before the rescale: 1.5 * 2.0 = 98304L * 131072 / 65536
		// = 196608.
		return (int)((long)a * b / FixedMath.fromInt(1));

	}

	/**
	* Divides two fixed numbers.
	* @param a fixed number.
	* @param b fixed number.
	* @return fixed result.
	*/
	public static final int divide(int a, int b)
	{
		// The dividend is widened to long before scaling; a zero b throws ArithmeticException.
		return (int)(a * 65536L / b);

	}

	/**
	* Squares a fixed number.
	* @param a fixed number.
	* @return fixed result.
	*/
	public static final int square(int a)
	{
		// Squaring values above about 181.0 overflows the int result.
		return FixedMath.multiply(a, a);

	}

	/**
	* Calculates square root of a fixed number.
	* @param v fixed number.
	* @return fixed result.
	*/
	public static final int sqrt(int v)
	{
		// Bitwise square root of the value scaled up by 16 bits
		long r = (long)v << 16;
		long q = 0L;
		// Starting bit 2^46 is the highest even power of two below 2^47, the bound of the shifted
		// input.
		long b = 70368744177664L;
		long t;

		do
		{
			t = q + b;
			q = q >> 1;

			if(t <= r)
			{
				r -= t;
				q += b;

			}

			b = b >> 2;

		}
		while(b != 0L);

		// The integer root of v * 65536 is the fixed-point root: sqrt(4.0) has r = 2^34, q = 2^17,
		// which is 2.0.
		return (int)q;
	
	}

	/**
	* Converts a fixed-point number to a readable format.
	* @param a fixed-point number.
	* @return a string.
	*/
	public static final String format(int a)
	{
		String whole = null;

		// Handle negative numbers
		if(a < 0)
		{
			whole = "-";
			// Integer.MIN_VALUE stays negative when negated.
			a = -a;

		}
		else
		{
			whole = "";

		}

		// Print the whole part
		int wholePart = toInt(a);
		whole += Integer.toString(wholePart);

		// Print the fraction
		whole += ".";

		// Only the fractional 16 bits remain, for example 0x8000 for .5.
		int fraction = a - fromInt(wholePart);

		int FRAC_DIGITS = 1;
		int SCALE = 10;

		for(int frac = 1; frac <= FRAC_DIGITS; frac++)
		{
			int c = 0;

			if(fraction != 0)
			{
				fraction *= SCALE;

				// One digit per loop: .5 gives 0x8000 * 10 = 327680, digit 5. The digit is
				// truncated, not rounded.
				if(fraction >= 0x10000)
				{
					c = fraction / 0x10000;

				}

			}

			whole += Integer.toString(c);

		}

		return whole;

	}

	/**
	* Parses a decimal string into a fixed-point number.
	* @param s a string to parse.
	* @return a fixed-point number.
	*/
	public static final int parse(String s)
	{
		// An empty string parses as 0; null throws.
		if (s.length() == 0)
		{
			return 0;

		}

		int v = 0;

		int dot;
		if ((dot = s.indexOf(".")) == -1)
		{
			// Integer.parseInt accepts a leading minus; the fraction branch below takes the sign
			// from the text, so "-1.5" and "-0.5" stay negative.
			return Integer.parseInt(s) * 0x10000;

		}
		else
		{
			if (dot != 0)
			{
				v = Integer.parseInt(s.substring(0, dot)) * 0x10000;

			}

			if (dot < s.length() - 1)
			{
				int place = 1;
				int sign = s.startsWith("-") ? -1 : 1;

				for (int k = dot + 1; k < s.length(); k++)
				{
					place *= 10;

					// Digits are kept down to 10^-5; later ones are ignored.
					if (place > 100000) break;

					// Each digit adds digit * 65536 / 10^k, truncated, so "0.5" gives 32768; a
					// negative number subtracts it.
					v += sign * ((0x10000 * Integer.parseInt(s.substring(k, k + 1))) / place);

				}

				// A trailing dot such as "3." falls through to the final return with just the
				// whole part.
				return v;

			}

		}

		return v;

	}

}
