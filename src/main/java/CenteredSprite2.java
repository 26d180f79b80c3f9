import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class CenteredSprite2 extends Sprite {

	/**
	 * Sprite whose reference pixel is its frame centre, so positioning centres it.
	 */
	public CenteredSprite2(Image image, int width, int height) {
		super(image, width, height);
		defineReferencePixel(width/2, height/2);
	}
}
