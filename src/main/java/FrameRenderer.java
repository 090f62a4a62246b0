/*
 * Draws bevelled panels and vertical colour gradients with MIDP Graphics. Each renderFrame
 * overload first converts its anchor to a top-left corner, then _renderFrame fills the interior
 * with either a clipped tiled image or plain white. It then draws a black outline, thicker on the
 * right and bottom, light shading along the top and left, dark shading along the right and bottom,
 * and single corner pixels that round the edges. fillGradient is independent and shades one colour
 * to another row by row.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameRenderer
{
	/* Colours */
	public static final int BACKGROUND_COLOUR = 0xffffff;
	public static final int OUTLINE_COLOUR = 0x000000;
	public static final int LIGHT_SHADE_COLOUR = 0xD9D9D9;
	public static final int DARK_SHADE_COLOUR = 0x777777;

	/* Functions */
	public static void renderFrame (Graphics g, int x, int y, int w, int h, int alignment, Image tile)
	{
		// VCENTER is tested before BOTTOM, and TOP or LEFT need no shift. For example, h=41 with
		// VCENTER moves y up by 20.
		if ((alignment & Graphics.VCENTER) == Graphics.VCENTER)
		{
			y -= h>>1;
		}
		else
		if ((alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
		{
			y -= h;
		}

		if ((alignment & Graphics.HCENTER) == Graphics.HCENTER)
		{
			x -= w>>1;
		}
		else
		if ((alignment & Graphics.RIGHT) == Graphics.RIGHT)
		{
			x -= w;
		}

		_renderFrame (g, x, y, w, h, tile);
	}

	public static void renderFrame (Graphics g, int x, int y, int w, int h)
	{
		renderFrame (g, x, y, w, h, Graphics.TOP | Graphics.LEFT, null);
	}

	public static void renderFrame (Graphics g, int x, int y, int w, int h, int alignment)
	{
		renderFrame (g, x, y, w, h, alignment, null);
	}

	private static void _renderFrame (Graphics g, int x, int y, int w, int h, Image tile)
	{
		/* Background */
		if (tile != null)
		{
			final int prevClipX = g.getClipX ();
			final int prevClipY = g.getClipY ();
			final int prevClipW = g.getClipWidth ();
			final int prevClipH = g.getClipHeight ();

			// setClip replaces the caller's clip rather than intersecting it, and limits the tiles
			// to the interior inset by 2 pixels. The saved clip is restored afterwards so that
			// later drawing is not clipped.
			g.setClip (x + 2, y + 2, w - 4, h - 4);

			final int tileW = tile.getWidth ();
			final int tileH = tile.getHeight ();
			for (int j = y + 2; j < y + h - 2; j += tileH)
			for (int i = x + 2; i < x + w - 2; i += tileW)
			{
				g.drawImage (tile, i, j, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip (prevClipX, prevClipY, prevClipW, prevClipH);

		} else
		{
			g.setColor (BACKGROUND_COLOUR);
			g.fillRect (x + 2, y + 2, w - 4, h - 4);
		}

		g.setColor (OUTLINE_COLOUR);

		/* Top */
		g.drawLine(x + 2, y, x + w - 4, y);

		/* Left */
		g.drawLine(x, y + 2, x, y + h - 4);

		/* Right */
		g.drawLine(x + w - 1, y + 3, x + w - 1, y + h - 3);
		// The right and bottom outlines are two pixels thick, against one on the top and left.
		g.drawLine(x + w - 2, y + 3, x + w - 2, y + h - 3);

		/* Bottom */
		g.drawLine(x + 3, y + h - 2, x + w - 3, y + h - 2);
		g.drawLine(x + 3, y + h - 1, x + w - 3, y + h - 1);

		/* Light Shade */
		g.setColor (LIGHT_SHADE_COLOUR);
		g.drawLine (x + 2, y + 1, x + w - 4, y + 1);
		g.drawLine (x + 1, y + 2, x + 1, y + h - 4);

		/* Dark Shade */
		g.setColor (DARK_SHADE_COLOUR);
		g.drawLine (x + w - 3, y + 2, x + w - 3, y + h - 4);
		g.drawLine (x + 3, y + h - 3, x + w - 4, y + h - 3);

		g.setColor (OUTLINE_COLOUR);
		// Outline and light pixels at the top-left and top-right corners form the rounded bevel.
		g.drawLine (x + 1, y + 1, x + 2, y + 1);
		g.drawLine (x + 1, y + 1, x + 1, y + 2);

		g.setColor (LIGHT_SHADE_COLOUR);
		g.drawLine (x + 2, y + 2, x + 2, y + 2);

		g.setColor (OUTLINE_COLOUR);
		g.drawLine (x + w - 4, y + 1, x + w - 3, y + 1);
		g.drawLine (x + w - 3, y + 2, x + w - 2, y + 2);

		g.setColor (LIGHT_SHADE_COLOUR);
		g.drawLine (x + w - 4, y + 2, x + w - 4, y + 2);

		/* Bottom right */
		g.setColor (OUTLINE_COLOUR);
		// A 3x3 black square fills the bottom-right corner, with one dark-shade pixel at its
		// top-left.
		g.fillRect (x + w - 4, y + h - 4, 3, 3);
		g.setColor (DARK_SHADE_COLOUR);
		g.fillRect (x + w - 4, y + h - 4, 1, 1);

		/* Bottom left */
		g.setColor (OUTLINE_COLOUR);
		g.drawLine(x + 1, y + h - 4, x + 1, y + h - 3);
		g.drawLine(x + 2, y + h - 3, x + 2, y + h - 2);

		g.setColor (LIGHT_SHADE_COLOUR);
		g.drawLine(x + 2, y + h - 4, x + 2, y + h - 4);
	}

	public static void fillGradient (Graphics g, int x, int y, int width, int height, int hexCol1, int hexCol2)
	{
		int colourHeight = height;
		int multiplier = 100;

		int startColourR = (hexCol1 >> 16) & 0xFF;
		int startColourG = (hexCol1 >> 8) & 0xFF;
		int startColourB = hexCol1 & 0xFF;

		int endColourR = (hexCol2 >> 16) & 0xFF;
		int endColourG = (hexCol2 >> 8) & 0xFF;
		int endColourB = hexCol2 & 0xFF;

		// Per-row steps are fixed-point scaled by 100, and height must be non-zero. For example,
		// blue going from 0 to 255 over 50 rows gives a bDiff of 510, so row 10 gets 51 and the
		// last row, 49, gets 249.
		int rDiff = (endColourR - startColourR) * multiplier / colourHeight;
		int gDiff = (endColourG - startColourG) * multiplier / colourHeight;
		int bDiff = (endColourB - startColourB) * multiplier / colourHeight;

		int yCounter = 0;

		for (int yCol = y; yCol < y + colourHeight; yCol++)
		{
			g.setColor (startColourR + ((yCounter * rDiff) / multiplier),
							startColourG + ((yCounter * gDiff) / multiplier),
							startColourB + ((yCounter * bDiff) / multiplier));

			g.drawLine (x, yCol, x + width - 1, yCol);
			yCounter++;
		}
	}
}
