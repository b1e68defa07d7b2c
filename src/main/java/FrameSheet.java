/*
 * Loads a PNG sprite sheet and a binary table of frame records, then draws one frame at a time by
 * clipping the context to that frame's size and drawing the whole sheet shifted so the frame lands
 * at the target point. Each record's first two shorts give the frame's top-left in the sheet; the
 * next two give its width and height.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FrameSheet
{
	Image sheetImage = null;
		
	short frameBounds[];
		
	int frameDataLength;
	
	byte[] frameIndexMap=null;
	int mapLength;
	
	FrameSheet(int blockID)
	{
				
		int framesLength;
		InputStream is=null;
		
		try
		{
			sheetImage = Image.createImage("/" + blockID + ".png");
			
			// frame bounds: six little-endian shorts per frame
			is = getClass().getResourceAsStream("/" + blockID + ".bin");
		
			// The fixed 2042-byte buffer caps the table at 1021 shorts, or 170 whole frames.
			byte[] framesData = new byte[2042];
			framesLength = 0;
			int n;
			while((n = is.read(framesData, framesLength, framesData.length - framesLength)) > 0)
				framesLength += n;

			is.close();
			is = null;

			short i;
			
			frameDataLength = framesLength/2;

			frameBounds = new short[frameDataLength];

			for(i=0; i < framesLength/2; ++i)
			{
				frameBounds[i] = framesData[2*i];
				// Masking undoes the byte's sign extension, so bytes 0xFE,0x00 give 254, not -2.
				frameBounds[i] &= 0xff;
				frameBounds[i] |= (framesData[(2*i)+1] << 8);
			}
		}
		catch(Exception ex)
		{
			try
			{
				is.close();
			}
			catch (Exception e)
			{
			}
		}
		
	}


	void drawFrame(Graphics g, int x, int y, int anchor, int frameID)
	{
		int oldX = g.getClipX(), oldY = g.getClipY();
		int oldW = g.getClipWidth(), oldH = g.getClipHeight();
		
		// These shifts turn the anchor into a top-left point; HCENTER with width 16 moves x left
		// by 8.
		if ((anchor & g.BOTTOM) != 0)
			y -= frameBounds[(frameID*6) + 3];
		if ((anchor & g.RIGHT) != 0)
			x -= frameBounds[(frameID*6) + 2];
		if ((anchor & g.VCENTER) != 0)
			y -= frameBounds[(frameID*6) + 3]/2;
		if ((anchor & g.HCENTER) != 0)
			x -= frameBounds[(frameID*6) + 2]/2;
		
		g.clipRect(x, y, frameBounds[(frameID*6) + 2],frameBounds[(frameID*6) + 3]);
		
		g.drawImage(sheetImage,
			x - frameBounds[(frameID*6) + 0],
			y - frameBounds[(frameID*6) + 1],
			g.TOP|g.LEFT
		);
		
		// Restoring the caller's clip keeps later drawing from being confined to this frame.
		g.setClip(oldX, oldY, oldW, oldH);
	}


	void drawMapped(Graphics g, int i, int x, int y)
	{
		if(frameIndexMap!=null) // indexed
		{
			if(i >= 0 && i < mapLength)
				i = frameIndexMap[i]; // valid index, apply the map
			else
				i = frameIndexMap[(i % mapLength + mapLength) % mapLength]; // wrap
		
			if(i < 0)
				return; // draw nothing
		}
		
		if((i*6) >= frameDataLength)
			i = 0; // out of range, fall back to the first frame
	 
		drawFrame(g, x, y, (g.LEFT|g.TOP), i);
	}
	
	
	int getFrameWidth(int i)
	{
		if(i >= 0 && (i*6) < frameDataLength)
			return frameBounds[((i*6) + 2)];
		else
			return 0;
	}
	
	int getFrameHeight(int i)
	{
		if(i >= 0 && (i*6) < frameDataLength)
			return frameBounds[((i*6) + 3)];
		else
			return 0;
	}
		
		
}
