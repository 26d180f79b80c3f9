import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* Sprite with its reference pixel at its center.
*/
public final class PivotSprite extends Sprite
{

	/**
	* Creates a new specialised sprite.
	* @param image sprite image.
	* @param width sprite bounds width.
	* @param height sprite bounds height.
	*/
	public PivotSprite(Image image, int width, int height)
	{
		// Reference pixel at the center, so rotations and transforms pivot around the sprite's
		// middle.
		super(image, width, height);

		// Translate reference pixel towards center of sprite
		defineReferencePixel(width / 2, height / 2);

	}

}
