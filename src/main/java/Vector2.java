/**
 * Two-component vector whose fields hold 16.16 fixed-point values; the constructors store fixed
 * values as given, while set converts whole integers, so set(1, 2) stores 65536 and 131072.
 */
public final class Vector2
{
	public int x;
	public int y;

	public Vector2()
	{
		x = 0;
		y = 0;

	}

	public Vector2(int fixedX, int fixedY)
	{
		x = fixedX;
		y = fixedY;

	}

	public Vector2(Vector2 other)
	{
		x = other.x;
		y = other.y;

	}

	public final void set(int x, int y)
	{
		this.x = FixedMath.fromInt(x);
		this.y = FixedMath.fromInt(y);

	}

	public final void subtract(Vector2 o)
	{
		this.x -= o.x;
		this.y -= o.y;

	}

	public final void scale(int f)
	{
		this.x = FixedMath.multiply(this.x, f);
		this.y = FixedMath.multiply(this.y, f);

	}

	public final int length()
	{
		return FixedMath.sqrt(FixedMath.square(this.x) + FixedMath.square(this.y));

	}

	public final void normalize()
	{
		int length;
		// A zero-length vector stays zero instead of dividing by zero.
		if((length = this.length()) != 0)
		{
			x = FixedMath.divide(this.x, length);
			y = FixedMath.divide(this.y, length);

		}
		else
		{
			x = 0;
			y = 0;

		}

	}

}
