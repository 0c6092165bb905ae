/*
 * Draws one frame at a time from a vertically stacked sprite sheet, following a playback order of
 * frame numbers. nextFrame and setFrame move a cursor through that order, and paint clips to one
 * frame at the position given by setPosition.
 */
import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteAnimation
{

	    int columns;
	    int rows;
	    int frameWidth;
	    int frameHeight;
	    int frameIndex;
	    int x;
	    int y;
	    Image sheet;
	    int mirrorMode;
	    int[] frameOrder;

	    SpriteAnimation(Image sheet, int frameWidth, int frameHeight)
	    {
	        frameIndex = 0;
	        this.sheet = sheet;
	        this.frameWidth = frameWidth;
	        this.frameHeight = frameHeight;
	        // A 64x96 sheet with 32x32 frames gives 2 columns and 3 rows, so the default order is
	        // 0 to 5.
	        columns = sheet.getWidth() / frameWidth;
	        rows = sheet.getHeight() / frameHeight;
	        frameOrder = new int[columns * rows];
	        for(int i = 0; i < frameOrder.length; i++)
	            frameOrder[i] = i;

	    }

	    SpriteAnimation(SpriteAnimation source)
	    {
	        frameIndex = 0;
	        frameWidth = source.frameWidth;
	        frameHeight = source.frameHeight;
	        columns = source.columns;
	        rows = source.rows;
	        // The order array and sheet are shared with the source, while position starts at 0,0.
	        frameOrder = source.frameOrder;
	        mirrorMode = source.mirrorMode;
	        sheet = source.sheet;
	    }

	    int getFrame()
	    {
	        return frameIndex;
	    }

	    void nextFrame()
	    {
	        frameIndex++;
	        // Wraps back to the first entry after the last.
	        if(frameIndex > frameOrder.length - 1)
	            frameIndex = 0;
	    }

	    void paint(Graphics g)
	    {
	        int frame = frameOrder[frameIndex];
	        g.setClip(x, y, frameWidth, frameHeight);
	        if(mirrorMode == 0)
	            g.drawImage(sheet, x, y - frameHeight * frame, 0);
	        else
	            // non-zero mode draws the frame mirrored horizontally
	            RaceCanvas.directGraphics.drawImage(sheet,x,y - frameHeight * frame,0,DirectGraphics.FLIP_HORIZONTAL);
	        // restore the full-screen clip
	        g.setClip(0, 0, 176, 208);
	    }

	    void setFrame(int frame)
	    {
	        // Wraps into range, but frame must not be negative, since a negative remainder would index
	        // outside the order.
	        frameIndex = frame % frameOrder.length;
	    }

	    void setFrameOrder(int[] order)
	    {
	        frameOrder = order;
	        // Keeps the current cursor within the new order's length.
	        frameIndex %= order.length;
	    }

	    void setPosition(int x, int y)
	    {
	        this.x = x;
	        this.y = y;
	    }
}
