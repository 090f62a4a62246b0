import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with a system font in one colour, outlined if the file says so. The font resource
 * is one line of text: the colour as hex RGB, then the lcdui size, SMALL, MEDIUM or LARGE, then
 * optionally an outline colour as hex RGB.
 */
public class FontRenderer
{
	private Font font;
	private int colour = 0;
	private int outline = -1;

	public FontRenderer (String path)
	{
		StringBuffer sb = new StringBuffer ();
		try
		{
			InputStream is = getClass ().getResourceAsStream (path);
			int chr;
			while ((chr = is.read ()) != -1)
			{
				sb.append ((char)chr);
			}
			is.close ();
		}
		catch (Exception e)
		{
			Common.log ("Unable to load font: " + path);
		}

		String[] fields = splitStringToArray (" ", sb.toString ().trim ());
		int size = Font.SIZE_MEDIUM;
		try
		{
			colour = Integer.parseInt (fields[0], 16);
		}
		catch (Exception e)
		{
		}
		if (fields.length > 1)
		{
			if (fields[1].equals ("SMALL")) size = Font.SIZE_SMALL;
			else if (fields[1].equals ("LARGE")) size = Font.SIZE_LARGE;
		}
		if (fields.length > 2)
		{
			outline = Integer.parseInt (fields[2], 16);
		}
		font = Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
	}

	/**
	 * x and y are the top-left corner of the text.
	 */
	public void drawString (Graphics g, String s, int x, int y)
	{
		g.setFont (font);
		if (outline >= 0)
		{
			g.setColor (outline);
			g.drawString (s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString (s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString (s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString (s, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor (colour);
		g.drawString (s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	public void drawCenteredString (Graphics g, String s, int width, int y)
	{
		drawString (g, s, (width - stringWidth (s)) >> 1, y);
	}

	public int stringWidth (String s)
	{
		return font.stringWidth (s);
	}

	public int getHeight ()
	{
		return font.getHeight ();
	}

	/**
	 * Splits at each "\n", keeping empty lines, then breaks each line at spaces so that no line is
	 * wider than width. A single word wider than width stays whole on a line of its own.
	 */
	public String[] wrap (String text, int width)
	{
		Vector lines = new Vector ();
		String[] paragraphs = splitStringToArray ("\n", text);
		for (int p = 0; p < paragraphs.length; p++)
		{
			String[] words = splitStringToArray (" ", paragraphs[p]);
			StringBuffer line = new StringBuffer ();
			for (int w = 0; w < words.length; w++)
			{
				if (line.length () > 0 && stringWidth (line.toString () + " " + words[w]) > width)
				{
					lines.addElement (line.toString ());
					line.setLength (0);
				}
				else if (w > 0)
				{
					line.append (' ');
				}
				line.append (words[w]);
			}
			lines.addElement (line.toString ());
		}

		String[] result = new String[lines.size ()];
		lines.copyInto (result);
		return result;
	}

	public void purge ()
	{
		font = null;
	}

	/**
	 * Returns the pieces of text between delimiters, empty ones included, so "a\n\nb" gives "a",
	 * "" and "b".
	 */
	public static String[] splitStringToArray (String delimiter, String text)
	{
		Vector pieces = new Vector ();
		int start = 0;
		int end;
		while ((end = text.indexOf (delimiter, start)) >= 0)
		{
			pieces.addElement (text.substring (start, end));
			start = end + delimiter.length ();
		}
		pieces.addElement (text.substring (start));

		String[] result = new String[pieces.size ()];
		pieces.copyInto (result);
		return result;
	}
}
