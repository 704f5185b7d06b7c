import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws a scrolling tile map of 24-pixel tiles and clamps the camera to the map's edges.
 */
public final class Background {
    
    // screen dimensions
    private int screenW, screenH;
    private int halfW, halfH;
    private int thirdW;
    
    // tile configuration
    public static final int TILE_SIZE = 24;  // tile size in pixels
    
    // tile offset, computed with 10-bit fixed point
    public int offsetX, offsetY;
    
    // tile starting indices
    private final int firstCol;
    private final int firstRow;
    
    // map boundaries
    public final int minX;        // left boundary
    public final int maxX;        // right boundary
    public final int maxY;        // bottom boundary
    
    public static int limitY; // bottom limit of the map
    
    // current camera position
    private int cameraX;      // left edge of viewport
    private int cameraY;      // top edge of viewport
    
    // drawing bounds
    private int drawRight;    // cameraX + screenW (right edge for clipping)
    private int clipBottom;   // cameraY + Radar.hudTop (bottom clip for depth)
    
    // tile data
    private byte[][] tiles;           // tile index map (-1 = black, -2 = blue)
    private Image[] tileImages;    // array of tile images

    // current tile rendering bounds
    private int startCol;    // first column to draw
    private int startRow;    // first row to draw
    private int subX;        // pixel offset within tile (left)
    private int subY;        // pixel offset within tile (top)
    private int endCol;      // last column to draw
    
    public int endRow;        // last row to draw 
    
    public int lastXSet = -1;
    public int lastYSet = -1;
    
    // map bounds
    public static final int[] bounds = new int[4]; // x, y, width, height


    // constructor
    public Background(Image tileSet, byte[][] tileMap, int scrW, int scrH) {
        // store screen dimensions and calculate common values
        screenW = scrW;
        screenH = scrH;
        halfW = screenW / 2;
        halfH = screenH / 2;
        thirdW = screenW / 3;
        
        // calculate tile offset using bit-shift (10-bit fixed point)
        offsetX = ((TILE_SIZE - (screenW << 10) % (TILE_SIZE << 10)) >> 10);
        offsetY = ((TILE_SIZE - (screenH << 10) % (TILE_SIZE << 10)) >> 10);
        
        // configure tileset - frames are horizontal in strip
        tileImages = sliceTiles(tileSet, TILE_SIZE, tileSet.getWidth() / TILE_SIZE);
        tiles = tileMap;

        // calculate the starting tile indices
        // how many tiles fit in screen width/height plus one extra for partial tiles
        firstCol = (screenW / TILE_SIZE + 1);
        firstRow = (screenH / TILE_SIZE - 1 + 1);
        
        // map boundaries
        minX = 0; // always start at 0
        
        // maxX: map width in pixels minus visible screen
        maxX = TILE_SIZE * (tileMap[0].length - minX) - screenW;
        
        // maxY: map height in pixels minus visible screen and one extra tile
        maxY = TILE_SIZE * tileMap.length - screenH - TILE_SIZE;
        
        // limitY lies 40 pixels below the map height used for the camera.
        limitY    = maxY + screenH + 40;

        bounds[0] = minX;
        bounds[1] = 0;
        bounds[2] = maxX + screenW - minX;
        bounds[3] = maxY + screenH - 0;

    }

    // setCameraX - set where we're looking horizontally
    // clamps to map boundaries, updates tile indices
    public void setCameraX(int x) {
        // clamp to max boundary
        int clamped = x > maxX ? maxX : x;
        // clamp to min boundary
        cameraX = clamped < minX ? minX : clamped;
        
        drawRight = cameraX + screenW;
        
        // calculate starting column (integer division)
        startCol = cameraX / TILE_SIZE;
        
        // calculate sub-pixel offset within tile
        subX = (cameraX % TILE_SIZE);
        
        // calculate end column
        endCol = firstCol + startCol;
        
        // if partial tile on right, draw one extra
        if(subX > offsetX) endCol++;
    }

    // setCameraY - set where we're looking vertically
    public void setCameraY(int y) {
        // clamp to max boundary
        int clamped = y > maxY ? maxY : y;
        // clamp to min boundary
        cameraY = clamped < 0 ? 0 : clamped;
        
        // bottom of screen for depth culling
        clipBottom = cameraY + Radar.hudTop;
        
        // calculate starting row (integer division)
        startRow = cameraY / TILE_SIZE + 1;
        
        // calculate sub-pixel offset within tile
        subY = (cameraY % TILE_SIZE);
        
        // calculate end row
        endRow = firstRow + startRow;
        
        // if partial tile on bottom, draw one extra
        if(subY > offsetY) endRow++;
        
        // flip sub-pixel for negative offset
        subY = -subY + TILE_SIZE;
    }
    
    // getters
    public int getCameraX() { return cameraX; }
    public int getCameraY() { return cameraY; }

    // followTarget - camera follows player smoothly
    public boolean followTarget(Vehicle target, boolean follow) {
        // camera only moves when asked: on a frame's first step, or on entering a section
        if(!follow) return false;
        
        // only scroll during these states
        int state = target.getState();
        boolean canScroll = false;
        
        // Only idle, walk, ability, climb and dead states let the camera scroll.
        if(state == 1) canScroll = true;
        else if(state == 8) canScroll = true;
        else if(state == 0) canScroll = true;
        else if(state == 9) canScroll = true;  // climbing
        else if(state == 7) canScroll = true;  // dead
        
        if(!canScroll) return false;
        
        // screen position of the unit sprite's center
        // Shifting the camera by half the frame size moves the measured point from the sprite's
        // top-left corner to its centre.
        int zeroX = target.toScreenX(getCameraX() - (target.getFrameWidth()/2));
        int zeroY = target.toScreenY(getCameraY() - (target.getImageHeight()/2));
        
        // scroll fraction (smooth, 8 steps)
        int scrollFrac = 8;
        int moveX = 0;
        
        // recenter when the target is more than one pixel off center
        
        // X Axis
        if(zeroX > halfW + 1 || zeroX < halfW - 1) {
            int diff = (zeroX << 10) - (halfW << 10);
            moveX = (diff / scrollFrac) >> 10;
            setCameraX(cameraX + moveX);
            if (cameraX != lastXSet) {
                lastXSet=cameraX;
            }
        }
        
        // Y Axis
        if(zeroY > halfH + 1 || zeroY < halfH - 1) {
            int diff = (zeroY << 10) - (halfH << 10);
            moveX = (diff / scrollFrac) >> 10; // Reusing moveX variable for Y delta
            setCameraY(cameraY + moveX);
            if (cameraY != lastYSet) {
                lastYSet=cameraY;
            }
        }
        
        return true;
    }

    // sliceTiles - split tileset image into individual tiles
    // tileSet = source image, tileSize = size in pixels, count = number of tiles
    private static final Image[] sliceTiles(Image tileSet, int tileSize, int count) {
        Image[] slices = new Image[count];
        
        int height = tileSet.getHeight();
        
        // create each tile from source image
        for(int i = 0; i < slices.length; i++) {
            // Each slice takes the full strip height, so a map value is a tile's position in the
            // strip.
            slices[i] = Image.createImage(tileSize, height);
            // draw source offset for this tile
            slices[i].getGraphics().drawImage(tileSet, -tileSize * i, 0, 
                                             Graphics.TOP | Graphics.LEFT);
        }
        
        return slices;
    }

    // drawTiles - render visible tiles to screen
    public void drawTiles(Graphics g) {
        // starting vertical position (with sub-pixel offset)
        int drawY = subY;
        
        // loop through visible rows
        for(int row = startRow; row < endRow; row++) {
            // starting horizontal position (with sub-pixel offset)
            int drawX = -subX;
            
            // loop through visible columns
            for(int col = startCol; col < endCol; col++) {
                // get tile index (may be empty)
                int tileIdx = 0;
                
                // Rows and columns outside the map are drawn as black, so the view may extend past
                // the map's edges.
                try {
                    tileIdx = tiles[row][col];
                } catch(ArrayIndexOutOfBoundsException e) {
                    // out of map bounds - draw as black
                    tileIdx = -1; 
                }
                
                // -1 = black, -2 = blue
                if(tileIdx == -1) {
                    // black rectangle
                    g.setColor(0x000000);
                    g.fillRect(drawX, drawY, TILE_SIZE, TILE_SIZE);
                } else if(tileIdx == -2) {
                    // blue rectangle
                    g.setColor(0x0000ff);
                    g.fillRect(drawX, drawY, TILE_SIZE, TILE_SIZE);
                } else {
                    // draw regular tile
                    g.drawImage(tileImages[tileIdx], drawX, drawY, 0);
                }
                
                // move to next column
                drawX += TILE_SIZE;
            }
            
            // move to next row
            drawY += TILE_SIZE;
        }
    }
}
