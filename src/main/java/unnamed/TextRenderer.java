/*
 * Draws and measures text with one of two bold fonts chosen by style bits, and wraps text into
 * lines that fit a pixel width. Bit 1 picks the small system font, bit 2 the medium proportional
 * one, bit 4 white and bit 8 black text; the constructor starts with 5.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer 
{
	public int lineHeight;
	
	private final Font[] fonts;
	private Font font;
	private int styleFlags;

	public TextRenderer()
	{
		fonts = new Font[ 2 ];
		fonts[ 0 ] = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
		fonts[ 1 ] = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		setStyle( 5 );
	}

    /**
     * Bit 1 wins over bit 2; with neither set, the font and lineHeight stay as they were.
     */
    public final void setStyle( int style )
    {
        if ( styleFlags == style ) 
        	return;
        
        styleFlags = style;

        if ( ( styleFlags & 1 ) != 0 ) 
        {
            font = fonts[ 0 ];
            lineHeight = 13;
            return;
        }

        if ( ( styleFlags & 2 ) != 0 )	
        {
            font = fonts[ 1 ];
            lineHeight = 13;
        }
    }

	private void applyStyle( Graphics g )
	{
		if ( ( styleFlags & 4 ) != 0 ) 
			g.setColor( 0xFFFFFF );
		else if ( ( styleFlags & 8 ) != 0 ) 
				g.setColor( 0 );
			
		g.setFont( font);
	}

	public final void drawText( String text, int x, int y, Graphics g )
    {

		applyStyle( g );
        g.drawString( text, x, y, Graphics.TOP | Graphics.LEFT );
    }
	
	public final int stringWidth( String text )
	{
		return font.stringWidth( text );
	}

	/**
	 * Adds characters until the measured line reaches width, then cuts at the last space or, when
	 * there is none, drops the last character so it is read again. Since the buffer starts at the
	 * line's first index s, endIndex works out to lastCut - s: buffer "ab cde" with pos 6 and
	 * lastCut 2 gives "ab", and reading resumes at 3. Newlines end lines, and empty text returns
	 * null.
	 */
	public final String[] wrap( String text, int width, int style ) 
	{
		setStyle( style );
		
		Vector lines = new Vector();		
		StringBuffer lineBuf = new StringBuffer();		
		int lastCut = 0;
		int pos = 0;
		int textLen = text.length();

		do
		{
			if ( pos > textLen )
				break;
			
			int lineWidth = font.stringWidth( lineBuf.toString() );

			if ( lineWidth >= width ) 
			{
				if ( lastCut > 0 ) 
				{
					int endIndex = lineBuf.toString().length() - pos + lastCut;
					lines.addElement( lineBuf.toString().substring( 0, endIndex ).trim() );

					pos = lastCut + 1;
				}
				else 
				{
					--pos;
					int endIndex = lineBuf.toString().length() - 1;
					lines.addElement( lineBuf.toString().substring( 0, endIndex ).trim() );
				}

				lineBuf.delete( 0, lineBuf.length() );
				lastCut = 0;
			}	
			else 
			{
				if ( pos < textLen ) 
				{
					char currentChar = text.charAt( pos );
					
					if ( currentChar == '\n' ) 
					{
						lines.addElement( lineBuf.toString().trim() );
						lineBuf.delete( 0, lineBuf.length() );
						lastCut = 0;
					}
					else 
					{
						lineBuf.append( currentChar );
						
						if ( currentChar == ' ' ) 
							lastCut = pos;
					}
					
					++pos;
				}
				else 
					++pos;
			}
		}
		while ( true );

		if ( lineBuf.length() > 0 )
			lines.addElement( lineBuf.toString().trim() );		
		
		String[] linesArr = null;

		if ( lines.size() > 0 ) 
		{
			linesArr = new String[ lines.size() ];
			lines.copyInto( linesArr );
		}

		return linesArr;
	}
}
