/*
 * Tests BallSprite and PipeSprite on their own, using images from a host started once for the
 * class. Bounces are given a surface normal and a speed factor. Each pipe is placed at 32, 32 with
 * its end sprites in a new LayerManager, which is kept in GameScreen's static field, and pushBall
 * is tried on marbles placed at the pipe's ends and away from it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The marble's bounce and the pipe's turn, power and push. Images need the host's device.
 */
public class SpritesTest
{
	/**
	 * Images can only be created once a host device exists, so one host serves every test in the
	 * class.
	 */
	@BeforeAll
	public static void host()
	{
		Phone.start();
	}

	@AfterAll
	public static void stop()
	{
		Phone.stop();
	}

	/**
	 * Builds an 8 by 8 marble at x, y with direction dx, dy and a fixed-point speed.
	 */
	private static BallSprite ball(int x, int y, int dx, int dy, int speed)
	{
		BallSprite ball = new BallSprite(Image.createImage(8, 8), 8, 8);
		ball.placeAt(x, y);
		ball.setVelocity(dx, dy);
		ball.setSpeed(speed);
		return ball;
	}

	private static void assertNear(int expected, int actual)
	{
		// A difference under 64 raw units is under 0.001 in 16.16, which leaves room for rounding
		// in the bounce maths.
		assertTrue(Math.abs(expected - actual) < 64, expected + " ~ " + actual);
	}

	@Test
	public void theMarbleBouncesOffStraightAndDiagonalSurfacesLosingSpeed()
	{
		BallSprite ball = ball(0, 0, 0, 1, 0x20000);
		Vector2 floor = new Vector2();
		// The floor normal (0, -1) points up. A marble falling at 2.0, with a factor of 1.0, comes
		// back straight up at 2.0.
		floor.set(0, -1);
		ball.bounceOff(floor, 0x10000);
		assertNear(0, ball.getVelocityX());
		assertNear(-0x20000, ball.getVelocityY());

		ball = ball(0, 0, 0, 1, 0x20000);
		Vector2 slope = new Vector2();
		slope.set(-1, -1);
		// A factor of 0x8000 is 0.5, so the marble leaves the slope at half its speed.
		ball.bounceOff(slope, 0x8000);
		// Falling onto a 45 degree slope turns the marble sideways, at half the speed here.
		assertNear(-0x10000, ball.getVelocityX());
		assertNear(0, ball.getVelocityY());

		// A marble at rest stays at rest after the bounce.
		ball = ball(0, 0, 0, 0, 0);
		ball.bounceOff(floor, 0x10000);
		assertEquals(0, ball.getSpeedFixed());
	}

	private static PipeSprite pipe()
	{
		// Pipes attach their end sprites to GameScreen's static layers and air image, so each test
		// sets fresh ones.
		GameScreen.layers = new LayerManager();
		GameScreen.airImage = Image.createImage(30, 16);
		PipeSprite pipe = new PipeSprite(Image.createImage(48, 16), 16, 16);
		pipe.setPosition(32, 32);
		pipe.attachSprites();
		return pipe;
	}

	@Test
	public void aPipeTurnsInQuarterTurnsAndItsEndsFollow()
	{
		PipeSprite pipe = pipe();
		assertEquals(2, pipe.layer, "upright");
		// Four steps make a quarter turn: +4 lays the pipe flat, -8 makes the net turn -4, flat
		// the other way, and a further -4 makes it -8, upright again.
		pipe.rotate(4);
		assertEquals(3, pipe.layer, "flat");
		Sprite front = (Sprite) Phone.field(pipe, "frontSprite");
		assertEquals("48,35", front.getX() + "," + front.getY(), "the blowing end on the right");
		pipe.rotate(-8);
		assertEquals(3, pipe.layer);
		front = (Sprite) Phone.field(pipe, "frontSprite");
		assertEquals("16,35", front.getX() + "," + front.getY(), "the blowing end on the left");
		pipe.rotate(-4);
		assertEquals(2, pipe.layer);
		// Only two layers remain after three turns, so each turn replaces the end sprites rather
		// than adding to them.
		assertEquals(2, GameScreen.layers.getSize(), "the old ends are gone");

		pipe = new PipeSprite(Image.createImage(48, 16), 16, 16);
		pipe.rotate(4);
		assertEquals(3, pipe.layer, "turned before its ends were attached");
	}

	@Test
	public void pipePowerGoesUpToThree()
	{
		PipeSprite pipe = pipe();
		// setPower adds its argument to the power. Three steps of +1 from 1 would reach 4 but stop
		// at 3, and the frame shown is the power minus one.
		pipe.setPower(1);
		pipe.setPower(1);
		pipe.setPower(1);
		assertEquals(3, pipe.power);
		assertEquals(2, pipe.getFrame());
		pipe.setPower(-1);
		assertEquals(2, pipe.power);
		assertEquals(1, pipe.getFrame());
	}

	@Test
	public void aPipePushesTheMarbleAtBothEndsInItsDirection()
	{
		PipeSprite pipe = pipe();
		// The marble at 36, 20 spans y = 20 to 27, just above an upright pipe whose top is at y =
		// 32.
		BallSprite above = ball(36, 20, 0, 0, 0);
		pipe.pushBall(above);
		assertTrue(above.getVelocityY() < 0, "blown up out of the top");
		BallSprite below = ball(36, 52, 0, 0, 0);
		pipe.pushBall(below);
		assertTrue(below.getVelocityY() < 0, "sucked up into the bottom");
		// A marble far from both ends is left at rest.
		BallSprite away = ball(100, 100, 0, 0, 0);
		pipe.pushBall(away);
		assertEquals(0, away.getSpeedFixed());

		pipe.rotate(4);
		BallSprite right = ball(52, 36, 0, 0, 0);
		pipe.pushBall(right);
		assertTrue(right.getVelocityX() > 0, "blown right");
		// The marble blown from the front end is compared with the one drawn in at the bottom. At
		// the same power, the blowing end gives the larger speed.
		assertTrue(right.getVelocityX() > -below.getVelocityY(), "the blowing end pushes harder");
	}

}
