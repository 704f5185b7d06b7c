/*
 * Draws whole numbers using a font image that holds ten equal-width glyphs side by side, 0 to 9.
 * drawNumber splits the value into a seven-slot digit buffer that every call reuses. It then trims
 * leading zeros or pads to a forced length and applies the anchor. Finally it either draws each
 * glyph through its own clip or only returns the total pixel width.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DigitFont
{
	public int height;
	private int digitWidth;
	private Image fontImage;
	private byte[] digits;

	public DigitFont( final String resourceName )
	{
		this.digits = new byte[7];
		try
		{
			this.fontImage = Image.createImage( resourceName );
			// If the image fails to load, digitWidth and height stay 0.
			this.digitWidth = this.fontImage.getWidth() / 10;
			this.height = this.fontImage.getHeight();
		}
		catch ( IOException ignored )
		{
		}
	}

	public int drawNumber( int number , final int x , final int y , final Graphics g , final int anchor , final boolean draw , int forceLength )
	{
		final byte[] digits = this.digits;
		// Fills the buffer from right to left, so 42 becomes 0,0,0,0,0,4,2 and number ends at 0;
		// only the lowest seven digits are kept.
		for ( int n = digits.length - 1 ; n >= 0 ; --n )
		{
			digits[n] = (byte) ( number % 10 );
			number /= 10;
		}

		int zeroTrim = 0;
		for ( int j = 0 ; j < digits.length && digits[j] == 0 ; ++j )
		{
			++zeroTrim;
		}
		// When nothing remains above seven digits and no length is forced, one digit is kept, so 0
		// draws as "0" rather than nothing.
		if ( number == 0 && forceLength == 0 )
		{
			forceLength = 1;
		}
		// Example: for 42 with forceLength 4 only 2 digits remain, so zeroTrim drops from 5 to 3
		// and "0042" is drawn.
		if ( forceLength > 0 && digits.length - zeroTrim < forceLength )
		{
			zeroTrim = digits.length - forceLength;
		}
		int n = digits.length - zeroTrim;
		if ( n < forceLength )
		{
			n = forceLength;
		}
		final int offset = digits.length - n;
		int drawX = x;
		int drawY = y;
		if ( ( anchor & Graphics.BASELINE ) == Graphics.BASELINE || ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM )
		{
			drawY -= this.height;
		}
		if ( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT )
		{
			drawX -= this.digitsWidth( digits , offset , n );
		}
		if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER )
		{
			drawX -= this.digitsWidth( digits , offset , n ) / 2;
		}
		if ( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER )
		{
			drawY -= this.height / 2;
		}
		// With draw false nothing is painted and only the width is returned, so a caller can
		// measure before placing.
		if ( draw )
		{
			return this.drawDigits( digits , offset , n , drawX , drawY , g );
		}
		return this.digitsWidth( digits , offset , n );
	}

	public int drawNumber( final int number , final int x , final int y , final Graphics g , final int anchor , final boolean draw )
	{
		return this.drawNumber( number , x , y , g , anchor , draw , 0 );
	}

	public int drawNumber( final int number , final int x , final int y , final Graphics g , final int anchor )
	{
		return this.drawNumber( number , x , y , g , anchor , true );
	}

	private int drawDigits( final byte[] digits , final int start , final int size , int x , int y , final Graphics g )
	{
		// drawDigit narrows the clip to each glyph's cell, so the caller's clip is saved here and
		// restored after the loop.
		final int sx = g.getClipX();
		final int sy = g.getClipY();
		final int clipw = g.getClipWidth();
		final int cliph = g.getClipHeight();
		int twidth = 0;
		for ( int i = start ; i < start + size ; ++i )
		{
			final int width = this.drawDigit( digits[i] , x , y , g );
			x += width;
			twidth += width;
		}
		g.setClip( sx , sy , clipw , cliph );
		return twidth;
	}

	private int digitsWidth( final byte[] digits , final int start , final int size )
	{
		int twidth = 0;
		for ( int i = start ; i < start + size ; ++i )
		{
			twidth += this.digitWidth;
		}
		return twidth;
	}

	private int drawDigit( final byte digit , final int x , final int y , final Graphics g )
	{
		g.setClip( x , y , this.digitWidth , this.height );
		// Shifting the strip left by digit × digitWidth puts that glyph under the clip; for
		// example, digit 3 at width 8 draws the image at x − 24.
		g.drawImage( this.fontImage , x - this.digitWidth * digit , y , Graphics.TOP | Graphics.LEFT );
		return this.digitWidth;
	}
}
