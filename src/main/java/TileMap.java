/*
 * Draws a grid of 24-pixel tiles into a fixed-size view. setScrollX and setScrollY clamp the
 * scroll position and work out which columns and rows drawMap walks, so both must run before the
 * first drawMap; until then the ranges are 0 and nothing is drawn. followTarget eases the scroll
 * toward a sprite's centre. The constructor cuts the tile strip into separate images and writes
 * the static worldHeight and bounds, which every instance shares, so the last map built sets them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
	private int width;
	private int height;

	private int halfWidth;

	private int halfHeight;

	public int subTileX;
	public int subTileY;

	private final int tilesAcross;
	private final int tilesDown;
	private int scrollZone;
	public static int worldHeight;
	public static final int[] bounds;

	private Image[] tileImages;


	private byte[][] tileMap;


	public int scrollX;
	public int scrollY;

	private int viewRight;
	private int viewBottom;

	public final int minScrollX;
	public final int maxScrollX;
	public final int maxScrollY;

	private int firstCol;
	private int firstRow;
	private int colOffset;
	private int rowOffset;
	private int endCol;
	public int endRow;
	public int lastScrollX;
	public int lastScrollY;

	public TileMap( final Image image , final byte[][] map , final int viewWidth , final int viewHeight )
	{
		super();
		this.lastScrollX = -1;
		this.lastScrollY = -1;
		this.width = viewWidth;
		this.height = viewHeight;
		this.halfWidth = this.width / 2;
		this.halfHeight = this.height / 2;
		this.scrollZone = this.width / 3;
		// Because >> binds after the subtraction, this yields 0 when the width is a multiple of
		// 24, and otherwise −(width mod 24). For example, width 176 gives −8, which makes the
		// extra-column test in setScrollX pass every time.
		this.subTileX = 6 * 4 - ( this.width << 10 ) % 24576 >> 10;
		this.subTileY = 6 * 4 - ( this.height << 10 ) % 24576 >> 10;

		final int tileSize = 24; // Tiles are 24 pixels wide
		final int numTiles = image.getWidth() / tileSize;
		this.tileImages = sliceTiles( image , tileSize , numTiles );

		this.tileMap = map;

		this.tilesAcross = this.width / 24 + 1;
		this.tilesDown = this.height / 24 - 0 + 1;

		this.minScrollX = 0 * 24;
		// A map narrower than the view makes this negative. For example, 11 columns at width 300
		// give 264 − 300 = −36.
		this.maxScrollX = 24 * ( this.tileMap[0].length - 0 ) - this.width;
		this.maxScrollY = 24 * this.tileMap.length - this.height - 0;

		// Equals the map's pixel height plus 40.
		worldHeight = this.maxScrollY + this.height + 5 * 8;

		// Holds the map's extent: both origins are 0, and the last two slots are the map's pixel
		// width and height.
		TileMap.bounds[0] = this.minScrollX;
		TileMap.bounds[1] = 0 * 24;
		TileMap.bounds[2] = this.maxScrollX + this.width - this.minScrollX;
		TileMap.bounds[3] = this.maxScrollY + this.height - 0 * 24;
	}

	public void setScrollX( final int x )
	{
		// Clamps to the maximum first and then to the minimum, so a negative maximum still leaves
		// scrollX at 0.
		this.scrollX = ( ( x > this.maxScrollX ) ? this.maxScrollX : x );
		this.scrollX = ( ( this.scrollX < this.minScrollX ) ? this.minScrollX : this.scrollX );

		this.viewRight = this.scrollX + this.width;

		this.firstCol = this.scrollX / 24;
		// The negative pixel offset of a partly hidden first column. For example, scrollX 30 gives
		// firstCol 1 and colOffset −6.
		this.colOffset = -( this.scrollX % 24 );
		this.endCol = this.tilesAcross + this.firstCol;
		if ( -this.colOffset > this.subTileX )
		{
			++this.endCol;
		}
	}

	public void setScrollY( final int y )
	{
		this.scrollY = ( ( y > this.maxScrollY ) ? this.maxScrollY : y );
		this.scrollY = ( ( this.scrollY < 0 ) ? 0 : this.scrollY );

		// Radar.hudTop is used here in place of the view height.
		this.viewBottom = this.scrollY + Radar.hudTop;

		this.firstRow = this.scrollY / 24 - 0;
		this.rowOffset = -( this.scrollY % 24 );
		this.endRow = this.tilesDown + this.firstRow;
		if ( -this.rowOffset > this.subTileY )
		{
			++this.endRow;
		}
		this.rowOffset += 0;
	}

	public boolean followTarget( final Vehicle sprite , final boolean followTarget )
	{
		if ( !followTarget )
		{
			return false;
		}
		final int type = sprite.getState();
		if ( type != 1 && type != 8 && type != 0 && type != 9 && 7 != type )
		{
			return false;
		}
		final int factor = 8;
		boolean isDistance = false;
		int spriteX = sprite.getFrameWidth() / 2;
		spriteX = sprite.toScreenX( this.scrollX - spriteX );
		int spriteY = sprite.getImageHeight() / 2;
		spriteY = sprite.toScreenY( this.scrollY - spriteY );
		if ( spriteX > this.halfWidth + 1 || spriteX < this.halfWidth - 1 )
		{
			// Moves one eighth of the gap in 10-bit fixed point. A sprite 40 px right of centre
			// scrolls by 5; one 3 px left scrolls by −1, because >> rounds down.
			int moveX = ( spriteX << 10 ) - ( this.halfWidth << 10 );
			moveX /= factor;
			moveX >>= 10;
			this.setScrollX( this.scrollX + moveX );
			if ( this.scrollX != this.lastScrollX )
			{
				isDistance = true;
				this.lastScrollX = this.scrollX;
			}
		}
		if ( spriteY > this.halfHeight + 1 || spriteY < this.halfHeight - 1 )
		{
			int moveY = ( spriteY << 10 ) - ( this.halfHeight << 10 );
			moveY /= factor;
			moveY >>= 10;
			this.setScrollY( this.scrollY + moveY );
			if ( this.scrollY != this.lastScrollY )
			{
				isDistance = true;
				this.lastScrollY = this.scrollY;
			}
		}
		// Returns true for the listed states even when the scroll did not change.
		return true;
	}

	private static final Image[] sliceTiles( final Image image , final int tileSize , final int numTiles )
	{
		final Image[] tiles = new Image[numTiles];
		final int imageHeight = image.getHeight();
		for ( int i = 0 ; i < tiles.length ; ++i )
		{
			tiles[i] = Image.createImage( tileSize , imageHeight );

			final Graphics g = tiles[i].getGraphics();

			// Drawing the strip shifted left by tileSize × i puts tile i at the new image's
			// origin. Leftover strip width under 24 px gives no tile.
			final int sx = -tileSize * i;
			final int sy = 0;

			g.drawImage( image , sx , sy , 20 );
		}
		return tiles;
	}

	public void drawMap( final Graphics g )
	{
		int yPos = this.rowOffset;

		for ( int row = this.firstRow ; row < this.endRow ; ++row )
		{
			int xPos = this.colOffset;

			for ( int col = this.firstCol ; col < this.endCol ; ++col )
			{
				byte tile = 0;
				try
				{
					tile = this.tileMap[row][col];
				}
				catch ( ArrayIndexOutOfBoundsException ex )
				{
					// Cells outside the map array are treated like tile −1 and filled black.
					tile = -1;
				}
				if ( tile == -1  )
				{
					g.setColor( 0 );
					g.fillRect( xPos , yPos , 24 , 24 );
				}
				else if ( tile == -2 ) // Tile -2 = blue tile
				{
					// Colour 255 is pure blue (0x0000FF).
					g.setColor( 255 );
					g.fillRect( xPos , yPos , 24 , 24 );
				}
				else
				{
					// Any other value indexes the sliced tiles; an anchor of 0 is taken by MIDP as
					// TOP | LEFT.
					g.drawImage( this.tileImages[tile] , xPos , yPos , 0 );
				}
				xPos += 24;
			}
			yPos += 24;
		}
	}

	static
	{

		// Allocated once when the class loads, so every TileMap writes into the same array.
		bounds = new int[4];
	}
}
