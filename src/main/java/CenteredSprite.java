import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
* Extension to Sprite that offsets reference point.
* Sprite whose reference pixel is its frame centre, so positioning centres it.
*/
public final class CenteredSprite extends Sprite
{
	/**
	* Creates a new specialised sprite.
	* @param image sprite image.
	* @param width sprite bounds width.
	* @param height sprite bounds height.
	*/
	public CenteredSprite(Image image, int width, int height)
	{
		// Reference pixel at the center, so setRefPixelPosition places the sprite by its middle.
		super(image, width, height);

		// Translate reference pixel towards center of sprite
		defineReferencePixel(width / 2, height / 2);

	}

}
