import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* Specialised version of sprite with animation control.
*/
public final class PipeSprite extends Sprite
{
    private int rotation;
    private int savedX;
    private int savedY;
	private CenteredSprite frontSprite;
	private CenteredSprite backSprite;
	/**
	 * strongPush is 0.2, weakPush 0.1 and impulse 0.6, all in fixed-point.
	 */
	private static int strongPush = FixedMath.divide(1, 5);
	private static int weakPush = FixedMath.divide(1, 10);
	private static int impulse = FixedMath.divide(6, 10);
    public int power = 1;
    /**
     * power stays from 1 to 3 upwards; setPower caps only the upper bound.
     */
    private static int maxPower = 3;
    public int layer;
    public boolean active;

    /**
     * Indexed by rotation 0 to 15; multiples of 4 are the four main directions.
     */
    private static final int[] transforms = new int[] {Sprite.TRANS_NONE, Sprite.TRANS_NONE, Sprite.TRANS_NONE, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_ROT90, Sprite.TRANS_ROT90, Sprite.TRANS_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_ROT180, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT270, Sprite.TRANS_ROT270, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR};
    /**
     * Cycles frames 0, 1, 2, 1 across each quarter turn.
     */
    private static final int[] frames = new int[] {0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 2, 1};

	/**
	* Creates a new specialised sprite.
	* @param image sprite image.
	* @param width sprite bounds width.
	* @param height sprite bounds height.
	*/
	public PipeSprite(Image image, int width, int height)
	{
		super(image, width, height);

		// Translate reference pixel towards center of sprite
		defineReferencePixel(width / 2, height / 2);

        rotation = 0;

	}

	/**
	 * The game turns by ±4, a quarter turn. The result wraps into 0 to 15, for example -4 becomes
	 * 12.
	 */
	public final void rotate(int direction)
	{
        // Save current position
        savedX = getX();
        savedY = getY();

        rotation += direction;

        if(rotation < 0)
        {
            rotation += 16;

        }

        if(rotation > 15)
        {
            rotation %= 16;

        }

        // Destroy extra sprites associated with top/bottom pipe ends
        detachSprites();

        // Recreate them and adjust their transformations
        attachSprites();

        // Adjust display at current angle
        setTransform(transforms[rotation]);

		// Only the four main directions set the layer; other steps keep the value that
		// attachSprites left, which is 2.
		switch(rotation)
		{
			case 0:
			{
				this.layer = 2;
				break;

			}
			case 8:
			{
				this.layer = 2;
				break;

			}
			case 4:
			{
				this.layer = 3;
				break;

			}
			case 12:
			{
				this.layer = 3;
				break;

			}

		}

        // Re-anchor pipe
        setPosition(savedX, savedY);

	}

    /**
     * Ends not yet attached are skipped, as LayerManager throws on a null layer.
     */
    public final void detachSprites()
    {
        // Remove sprites belonging to end of tube
        if (frontSprite != null) GameScreen.layers.remove(frontSprite);
        if (backSprite != null) GameScreen.layers.remove(backSprite);

        // Garbage the remains...
        frontSprite = null;
        backSprite = null;

    }

	/**
	 * attachSprites must have run first, or both end sprites are null.
	 */
	public final void setTubeVisible(boolean visible)
	{
		frontSprite.setVisible(visible);
		backSprite.setVisible(visible);
	}

    /**
     * End sprites are appended to the shared layer manager, so they draw above earlier layers.
     */
    public final void attachSprites()
    {
		// Sprite ends of tube (top)
		frontSprite = new CenteredSprite(GameScreen.airImage, 10, 16);
		GameScreen.layers.append(frontSprite);
		this.layer = 2;

        frontSprite.setFrame(frames[rotation]);
        frontSprite.setTransform(transforms[rotation]);

        // The end sprites are positioned only at multiples of 4; at other rotations they stay at
        // their default position.
        switch(rotation)
        {
            case 0:
            {
                // Up
                frontSprite.setPosition(getX() + 3, getY() - getHeight());
                break;

            }
            case 4:
            {
                // Right
                frontSprite.setPosition(getX() + getWidth(), getY() + 3);
                break;

            }
            case 8:
            {
                // Down
                frontSprite.setPosition(getX() + 3, getY() + getHeight());
                break;

            }
            case 12:
            {
                // Left
                frontSprite.setPosition(getX() - getWidth(), getY() + 3);
                break;

            }

        }

        // Sprite ends of tube (bottom)
		backSprite = new CenteredSprite(GameScreen.airImage, 10, 16);
		GameScreen.layers.append(backSprite);

        backSprite.setFrame(frames[rotation]);
        backSprite.setTransform(transforms[rotation]);

        switch(rotation)
        {
            case 0:
            {
                // Up
                backSprite.setPosition(getX() + 3, getY() + getHeight());
                break;

            }
            case 4:
            {
                // Right
                backSprite.setPosition(getX() - getWidth(), getY() + 3);
                break;

            }
            case 8:
            {
                // Down
                backSprite.setPosition(getX() + 3, getY() - getHeight());
                break;

            }
            case 12:
            {
                // Left
                backSprite.setPosition(getX() + getWidth(), getY() + 3);
                break;

            }

        }

    }

	/**
    * Applies an acceleration to ball so it becomes pushed out of the pipe. Also
    * handles the marble colliding into the pipe ends.
    * @param ball an instance of the level's ball.
    */
    public final void pushBall(BallSprite ball)
    {
            int x = ball.getX();
            int y = ball.getY();

            // Inclusive bounding-box overlap test between the ball and the front end sprite.
            if(x <= frontSprite.getX() + frontSprite.getWidth() &&
               y <= frontSprite.getY() + frontSprite.getHeight() &&
               x + ball.getWidth() >= frontSprite.getX() &&
               y + ball.getHeight() >= frontSprite.getY())
            {
                // Collision with top end
                switch(this.rotation)
                {
                    // Speed change is strongPush * power, for example 0.2 * 3 = 0.6 per frame of
                    // contact.
                    case 0:
                    {
                        // Up
						ball.addVelocityY(-impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityY() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() + strongPush * this.power);
	
						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() - strongPush * this.power);

						}

                    	break;

                    }
                    case 4:
                    {
                        // Right
						ball.addVelocityX(impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityX() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() - strongPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() + strongPush * this.power);

						}

                    	break;

                    }
                    case 8:
                    {
                        // Down
						ball.addVelocityY(impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityY() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() - strongPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() + strongPush * this.power);

						}

                    	break;

                    }
                    case 12:
                    {
                        // Left
						ball.addVelocityX(-impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityX() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() + strongPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() - strongPush * this.power);

						}

                    	break;

                    }

                }

            }

            // The back end uses weakPush, half the front strength.
            if(x <= backSprite.getX() + backSprite.getWidth() &&
               y <= backSprite.getY() + backSprite.getHeight() &&
               x + ball.getWidth() >= backSprite.getX() &&
               y + ball.getHeight() >= backSprite.getY())
            {
                // Collision with bottom end
                switch(this.rotation)
                {
                    case 0:
                    {
                        // Up
						ball.addVelocityY(-impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityY() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() + weakPush * this.power);
	
						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() - weakPush * this.power);

						}

                    	break;

                    }
                    case 4:
                    {
						// Right
						ball.addVelocityX(impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityX() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() - weakPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() + weakPush * this.power);

						}

                    	break;

                    }
                    case 8:
                    {
                        // Down
						ball.addVelocityY(impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityY() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() - weakPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() + weakPush * this.power);

						}
                    	break;

                    }
                    case 12:
                    {
                        // Left
						ball.addVelocityX(-impulse);

						// Push (weakly) or pull marble
						if(ball.getVelocityX() < 0)
						{
							// ball sucked in to pipe
							ball.setSpeed(ball.getSpeedFixed() + weakPush * this.power);

						}
						else
						{
							// Ball is blown out of pipe
							ball.setSpeed(ball.getSpeedFixed() - weakPush * this.power);

						}

                    	break;

                    }

                }

            }

    }

    /**
     * Increases past maxPower are ignored. Decreases are not bounded below, so power can fall to 0
     * or less, which matches no frame case.
     */
    public final void setPower(int c)
    {
        if(this.power + c <= PipeSprite.maxPower)
        {
            this.power += c;

        }

        switch(this.power)
        {
            case 1:
            {
                this.setFrame(0);
                break;

            }
            case 2:
            {
                this.setFrame(1);
                break;

            }
            case 3:
            {
                this.setFrame(2);
                break;

            }

        }

    }

}
