import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* <p>The player's marble. Its motion is governed by a very simplistic physics
* engine with gravity.</p>
*/
public final class BallSprite extends Sprite
{
    private int startX;
    private int startY;

	/**
	* The ball position. In fixed point.
	*/
	private Vector2 position;

	/**
	* The current ball velocity. Represented in fixed-point format.
	*/
	private Vector2 velocity;

	/**
	* The last ball velocity.
	*/
	private Vector2 lastVelocity;

	/**
	* Creates a new specialised sprite.
	* @param image sprite image.
	* @param width sprite bounds width.
	* @param height sprite bounds height.
	*/
	public BallSprite(Image image, int width, int height)
	{
		super(image, width, height);

		// Center sprite on its position
		defineReferencePixel(width / 2, height / 2);

		// Initialize physics vectors
		position = new Vector2(0, 0);
		// Passed as raw fixed-point values, so the y component is -1/65536, a very small upward
		// speed.
		velocity = new Vector2(0, -1);
		lastVelocity = new Vector2(0, 0);

	}

	/**
	* Performs one inertia-dynamics frame on the ball for both position and
	* velocity.
	*/
	public final void update()
	{
		// Remember the position before moving
		startX = position.x;
		startY = position.y;

		// Update capsule with latest velocity
		lastVelocity.x = velocity.x;
		lastVelocity.y = velocity.y;

		// Move by the velocity and apply gravity
		position.x += velocity.x;
		position.y += velocity.y;
		// Gravity is added after the move, so it affects the next frame.
		velocity.y += GameScreen.gravity;

		this.setPosition(FixedMath.toInt(position.x), FixedMath.toInt(position.y));
	}

	/**
	* Moves the ball back to the position it had before the last update.
	*/
	public final void reset()
	{
		// Restores only the position; velocity keeps its current value.
		position.x = startX;
		position.y = startY;

		this.setPosition(FixedMath.toInt(position.x), FixedMath.toInt(position.y));

	}

	/**
	* Sets the ball's horizontal position.
	* @param x the new horizontal position.
	*/
	public final void setFixedX(int x)
	{
		position.x = FixedMath.fromInt(x);

		// Offset position to last available location
		this.setPosition(FixedMath.toInt(position.x), FixedMath.toInt(position.y));

	}

	/**
	* Sets the ball's vertical position.
	* @param y the new vertical position.
	*/
	public final void setFixedY(int y)
	{
		position.y = FixedMath.fromInt(y);

		// Offset position to last available location
		this.setPosition(FixedMath.toInt(position.x), FixedMath.toInt(position.y));

	}

	/**
	* Positions the ball at an absolute location. The position is automatically
	* transformed into a fixed-point number.
	* @param x X-axis to place ball at.
	* @param y Y-axis to place ball at.
	*/
	public final void placeAt(int x, int y)
	{
		// Transform into fixed-point format
		position.x = FixedMath.fromInt(x);
		position.y = FixedMath.fromInt(y);

		// Place ball at desired position (on the top left coordinate)
		this.setPosition(x, y);

	}

	/**
	* Sets the direction of the ball's velocity as a unit vector.
	* @param x the horizontal component of the velocity vector.
	* @param y the vertical component of the velocity vector.
	*/
	public final void setVelocity(int x, int y)
	{
		// Any nonzero input becomes a unit vector, so the magnitude is lost.
		velocity.x = FixedMath.fromInt(x);
		velocity.y = FixedMath.fromInt(y);

		// Truncate velocity vector
		velocity.normalize();

	}

	/**
	* Reflects the ball's velocity off a surface.
	* @param normal the surface normal of the collision.
	* @param elasticity the fixed-point factor applied to the speed.
	*/
	public final void bounceOff(Vector2 normal, int elasticity)
	{
		// Calculate normal of collision
		Vector2 unitNormal = new Vector2(normal);
		unitNormal.normalize();

		// Calculate reflection
		int velocityLength = velocity.length();

		if(velocityLength == 0)
		{
			velocity = new Vector2(0, 0);

		}
		else
		{
			// Speed is kept in velocityLength and reapplied after the reflection.
			velocity = new Vector2(FixedMath.divide(velocity.x, velocityLength), FixedMath.divide(velocity.y, velocityLength));

		}

		// The dot product uses unitNormal, so diagonal normals such as (1, 1) reflect correctly.
		int projection = FixedMath.multiply(unitNormal.x, velocity.x) + FixedMath.multiply(unitNormal.y, velocity.y);

		// Standard reflection: v - 2(v·n)n.
		unitNormal.scale(2 * projection);
		velocity.subtract(unitNormal);

		// Scale velocity by elasticity factor
		int power = FixedMath.multiply(velocityLength, elasticity);
		
		velocity.normalize();
		// New speed equals old speed * elasticity, for example 2.0 * 0.5 gives 1.0.
		velocity.scale(power);

	}

	public final void addVelocityY(int dy)
	{
		velocity.y += dy;

	}

	public final void addVelocityX(int dx)
	{
		velocity.x += dx;

	}

	public final int getVelocityX()
	{
		return velocity.x;

	}

	public final int getVelocityY()
	{
		return velocity.y;

	}

	public final void setVelocityX(int dx)
	{
		velocity.x = FixedMath.fromInt(dx);

	}

	public final void setVelocityY(int dy)
	{
		velocity.y = FixedMath.fromInt(dy);

	}

	public final int getSpeed()
	{
		return FixedMath.toInt(velocity.length());

	}

	public final int getSpeedFixed()
	{
		return velocity.length();

	}

	/**
	 * s is fixed-point. A zero velocity stays zero because normalize gives (0, 0), and a negative
	 * s reverses the direction.
	 */
	public final void setSpeed(int s)
	{
		velocity.normalize();

		// Apply new speed (velocity)
		velocity.scale(s);

	}

}
