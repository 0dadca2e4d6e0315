import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MenuCanvas extends Canvas {

	private Vector commands;
	
	private int cursor;
	private int topIndex;
	//number of lines visible
	private int visibleRows;
	
	private int screenWidth = 0;
	private int screenHeight;
	private int lineHeight;
	private int maxLabelWidth;
	protected int menuKey = 0;
	protected int selectKey = 0;
	protected int orientation;
	
	private Font font;
	
	//cache of rotated images of rendered text
	private Hashtable imageCache = new Hashtable();
	
	public boolean visible = false;
	public boolean customMode = false;
	public boolean opened = false;
	
	private int padding = 10;
		
	//previous list of commands, restored once the menu is reopened or an item is chosen
	private Vector pendingCommands = null;
	
	public final void resetCommands()
	{
		//keep current commands as pending and start a new empty list
		pendingCommands = commands;
		commands = new Vector();
		opened = false;
		
		maxLabelWidth = -1;
		
		if(menuKey != 0)
			addMenuItem(null, "-", Command.ITEM, 65536);
	}
	
	//convert appropriate draw operation to compensate for rotated display in landscape mode
	
	public final void drawImageOriented(Graphics g, Image img, int x, int y)
    {
		if(orientation == Sprite.TRANS_NONE)
			g.drawImage(img, x, y, 0);
		else if(orientation == 1)
			g.drawImage(img, screenHeight - y - img.getWidth(), x, 0);
		else
			g.drawImage(img, y, screenWidth - x - img.getHeight(), 0);            
            
    }
	
	public final void drawLineOriented(Graphics g, int x1, int y1, int x2, int y2)
    {
		if(orientation == Sprite.TRANS_NONE)
			g.drawLine(x1, y1, x2, y2);
		else if(orientation == 1)
		   g.drawLine(screenHeight - y1 - 1, x1, screenHeight - y2 - 1, x2);
		else
			g.drawLine(y1, x1, y2, x2);
    }
	
	public final void drawRectOriented(Graphics g, int x, int y, int width, int height)
    {
        if(orientation == Sprite.TRANS_NONE)
            g.drawRect(x, y, width, height);
        else if(orientation == 1)
        	g.drawRect(screenHeight - y - height, x, height, width);
        else
            g.drawRect(y, x, height, width);
    }
	
	public final void drawText(Graphics g, String s, int x, int y)
    {
		if(orientation == Sprite.TRANS_NONE)
			g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
		else
		{
			// The key joins the label with the decimal color, so each color of the same text gets
			// its own rotated image.
			Image img = (Image)imageCache.get(s + g.getColor());
			
			if(img == null) {
				int w, h;
				
				font = g.getFont();
				w = font.stringWidth(s);
				h = font.getHeight();
				
				//create temporary image with a background contrasting the text color
				Image textImage = Image.createImage(w, h);
				Graphics textGraphics = textImage.getGraphics();
				
				// The mutable image starts opaque, so it is filled with the opposite of the text
				// color before the text is drawn.
				if(g.getColor() == 0x000000)
					textGraphics.setColor(0xffffff);
				else
					textGraphics.setColor(0x000000);
				
				textGraphics.fillRect(0, 0, w, h);
				
				//draw string to temporary image with correct color and font
				textGraphics.setColor(g.getColor());
				textGraphics.setFont(font);
				textGraphics.drawString(s, 0, 0, 0);
				
				//create rotated image of the text
				if (orientation == 1)
					img = Image.createImage(textImage, 0, 0, w, h, Sprite.TRANS_ROT90);
				else
					img = Image.createImage(textImage, 0, 0, w, h, Sprite.TRANS_ROT270);
				
				imageCache.put(s + g.getColor(), img);
			}
			
			if(orientation == 1)
				g.drawImage(img, screenHeight - y - img.getWidth(), x - (img.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(img, y, x - (img.getHeight() / 2), Graphics.TOP | Graphics.LEFT);                     
		}
    }
	
	public final void fillRectOriented(Graphics g, int x, int y, int width, int height)
    {
        if(orientation == Sprite.TRANS_NONE)
            g.fillRect(x, y, width, height);
        else if(orientation == 1)
        	g.fillRect(screenHeight - y - height, x, height, width);
        else
        	g.fillRect(y, x, height, width);
    }
	
	
	/*
	 * creates full screen canvas and adds the separator item when a menu key is set
	 */
	
	public MenuCanvas(int menuKey, int selectKey, int orientation, boolean customMode) {
		
		//if custom mode is disabled, nothing else is set up
		if(!customMode)
			return;
		
		this.customMode = true;
		this.menuKey = menuKey;
		this.selectKey = selectKey;
		this.orientation = orientation;
		
		maxLabelWidth = -1;
		
		setFullScreenMode(true);
		
		commands = new Vector();
				
		if(menuKey != 0)
			addMenuItem(null, "-", Command.ITEM, 65536);
				
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		lineHeight = font.getHeight() + 1;
	}
	
	public final Command addMenuItem(Displayable screen, String label, int type, int priority) {
		//in custom mode the command is not attached to a screen
		if(customMode)
			screen = null;
		
		Command command = CommandFactory.createCommand(screen, label, type, priority);
				
		if(customMode) {
			int index = 0;
			
			//keep list sorted by priority
			while(index < commands.size()) {
				if(((Command)commands.elementAt(index)).getPriority() >= priority)
					break;
				index++;
			}
	
			// Ties go in front of existing items of the same priority, so the separator at 65536
			// stays last unless another item has priority 65536 or more. The last element is
			// always drawn and skipped as the separator.
			commands.insertElementAt(command, index);
			
			maxLabelWidth = -1;
			
		}
				
		return command;
	}
	
	public final void removeMenuItem(Command command) {
		if(command != null) {
			if(customMode) {
				commands.removeElement(command);
				
				maxLabelWidth = -1;
				}
			else
				removeCommand(command);
			}
	}
	
	
	
	public final int translateKey(int keyCode) {
		int gameAction = getGameAction(keyCode);
				
		// Arrow keys are remapped so that up and down move along the rotated menu.
		if(orientation == 1) {
			switch(gameAction) {
				case UP:
					gameAction = LEFT;
					break;
				case LEFT:
					gameAction = DOWN;
					break;
				case RIGHT:
					gameAction = UP;
					break;
				case DOWN:
					gameAction = RIGHT;
					break;
				}
			}
		if(orientation == 2) {
			switch(gameAction) {
				case UP:
					gameAction = RIGHT;
					break;
				case LEFT:
					gameAction = UP;
					break;
				case RIGHT:
					gameAction = DOWN;
					break;
				case DOWN:
					gameAction = LEFT;
					break;
				}				
			}

		return gameAction;
	}
	
	
	
	public final Command handleKey(int keyCode) 
	{
		boolean execOption = false;
		
		//menu key or '5' toggles the menu
		if(KEY_NUM5 == keyCode || (menuKey != 0 && menuKey == keyCode)) {
			
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			visible = !visible;
			repaint();
			
			//once the menu has been opened, restore the pending commands
			if(pendingCommands != null && opened) {
				commands = pendingCommands;
				
				// Zero forces paint to read the display size again. -1 forces the label width and
				// row count to be recomputed.
				screenWidth = 0;
								
				maxLabelWidth = -1;
				pendingCommands = null;	
				}
			
			opened = true;
			return null;
		}
		
		if(!visible)
			return null;
		
		//select key chooses the current item
		if(selectKey != 0 && selectKey == keyCode)
			execOption = true;
		
		//whether we are moving up or down, have to make sure we don't move to "-"
		switch (translateKey(keyCode)) {
			//move cursor up in list
			case UP:
			{
				int currentCursor;
				
				do {
					cursor--;
					
					if(cursor < 0) {
						cursor = 0;
						if(topIndex != 0)
							topIndex--;
						else
							topIndex = commands.size() - 2;
						}
					
					currentCursor = cursor + topIndex;
					
					if(currentCursor >= commands.size())
						currentCursor -= commands.size();
					
					//break if we're not on "-" or if it's the only item
					} while(currentCursor == commands.size() - 1 && commands.size() > 1);
				
				break;
			}
			
			//left and right return current selection
			case LEFT:
			case RIGHT:
				execOption = true;
				break;
			
			//move cursor down in list
			case DOWN:
			{
				int currentCursor;
				
				do {
					cursor++;
					// The cursor stays on the last visible row, and further moves scroll the list
					// instead.
					if(cursor >= visibleRows) {
						cursor = visibleRows - 1;
						topIndex++;
						}
					
					if(topIndex >= commands.size()) {
						topIndex = 0;
						}
					
					currentCursor = cursor + topIndex;
					
					if(currentCursor >= commands.size())
						currentCursor -= commands.size();
					
					//break if we're not on "-" or if it's the only item
				} while(currentCursor == commands.size() - 1 && commands.size() > 1);
				
				break;
			}
			}
		
		repaint();
		
		if(execOption) {
			int currentCursor = cursor + topIndex;
			
			if(currentCursor >= commands.size())
				currentCursor -= commands.size();
		
			visible = false;
			
			Command ret = (Command)commands.elementAt(currentCursor);
			
			if(pendingCommands != null) {
				commands = pendingCommands;
								
				screenWidth = 0;
								
				maxLabelWidth = -1;
				pendingCommands = null;	
				}
			
			return ret;
			}
		
		return null;		
	}
	
	
	protected void paint(Graphics g) {
		try {
		
		//set screen width once
		if(screenWidth == 0) {
			if(orientation == Sprite.TRANS_NONE) {	
				screenWidth = getWidth();
				screenHeight = getHeight();
			}
			//rotated display, swap dimensions
			else {	
				screenWidth = getHeight();
				screenHeight = getWidth();
			}		
		}
			
		if(!visible) {
			// Each opening of the menu starts with the first item at the top.
			cursor = 0;
			topIndex = 0;
			}
				
		if(visible) {
			
			g.setFont(font);
			
			//check if max width needs to be set
			if(maxLabelWidth == -1) {
								
				// Any change to the list moves the cursor back to the top, because the old
				// position may no longer exist.
				cursor = 0;
				topIndex = 0;
				
				for(int i = 0; i < commands.size(); i++) {
					int width = font.stringWidth(((Command)commands.elementAt(i)).getLabel());
					
					if(width > maxLabelWidth)
						maxLabelWidth = width;
					}
								
				// For example, screenHeight 320, padding 10 and lineHeight 17 give (320 - 20) / 17
				// = 17 rows. The cap at size - 1 keeps the separator from filling a row on its own
				// when everything fits.
				visibleRows = (screenHeight - padding * 2) / lineHeight;
				
				if(visibleRows > commands.size() - 1)
					visibleRows = commands.size() - 1;
				
			}
					
			int height = visibleRows * lineHeight + padding * 2;
			
			//clamp to screen height
			if(height > screenHeight)
				height = screenHeight;
			
			// For example, a 100-pixel label gives a 140-pixel box: padding on each side of the
			// highlight and again inside it.
			int width = maxLabelWidth + padding * 4;
			
			//menu wider than screen: use full width and skip side borders
			boolean longMenu = false;
						
			if(width > screenWidth) {
				width = screenWidth;
				longMenu = true;
				}
			
			int boxX = (screenWidth - width) / 2;
			int boxY = (screenHeight - height) / 2;
						
			g.setColor(0xffffff);
			
			//draw background
			fillRectOriented(g, boxX, boxY, width, height);
			
			g.setColor(0x000000);
			
			String label = null;
			
			int y = boxY + padding + 1;
			
			// The rows wrap circularly from topIndex, so the separator marks where the list starts
			// again.
			int currentCursor = topIndex;
			
			//draw each line
			for(int i = 0; i < visibleRows; i++)
			{
				if (i == cursor) {
					g.setColor(0x000000);
					
					// A highlight the full width of the box, used when the box is as wide as the
					// screen.
					if(longMenu == false)
						fillRectOriented(g, boxX + padding, y - 1, width - padding * 2, lineHeight + 1);
					else
						fillRectOriented(g, 0, y - 1, width, lineHeight + 1);
					
					g.setColor(0xffffff);
				}
				
				if(currentCursor != commands.size() - 1)
					label = ((Command)commands.elementAt(currentCursor)).getLabel();
				//the "-" entry is drawn as a separator line
				else {
					drawLineOriented(g, boxX + padding * 2 + 1, y + lineHeight / 2 - 1, boxX + width - padding * 2 - 1, y + lineHeight / 2 - 1);
					// The middle line is one pixel longer at each end than the lines above and
					// below it, so the separator is drawn as a thick bar with tapered ends.
					drawLineOriented(g, boxX + padding * 2, y + lineHeight / 2, boxX + width - padding * 2, y + lineHeight / 2);
					drawLineOriented(g, boxX + padding * 2 + 1, y + lineHeight / 2 + 1, boxX + width - padding * 2 - 1, y + lineHeight / 2 + 1);
				}
				
				//draw text
				if(currentCursor != commands.size() - 1)
					drawText(g, label, screenWidth / 2, y);

				if(i == cursor)
					g.setColor(0x000000);
					
				y += lineHeight;
				
				currentCursor++;
				
				if(currentCursor >= commands.size())
					currentCursor = 0;
			}
			
			//top and bottom border
			drawLineOriented(g, boxX, boxY, boxX + width, boxY);
			
			drawLineOriented(g, boxX, boxY + height, boxX + width, boxY + height);
			
			//inner edge
			drawLineOriented(g, boxX + 3, boxY + 3, boxX + width - 3, boxY + 3);
			drawLineOriented(g, boxX + 3, boxY + height - 3, boxX + width - 3, boxY + height - 3);
			
			if(longMenu == false) {
				//left edge
				drawLineOriented(g, boxX, boxY, boxX, boxY + height);
				
				//right edge
				drawLineOriented(g, boxX + width, boxY, boxX + width, boxY + height);
				
				//left inner edge
				drawLineOriented(g, boxX + 3, boxY + 3, boxX + 3, boxY + height - 3);
				
				//right inner edge
				drawLineOriented(g, boxX + width - 3, boxY + 3, boxX + width - 3, boxY + height - 3);
			}
			
			//draw top and bottom scroll arrows if needed
			if(visibleRows < commands.size() - 1 || (visibleRows == commands.size() - 1 && topIndex != 0)) {
				
				for (int i = 0; i < 4; i++) {
					drawLineOriented(g, screenWidth / 2 - i, boxY + 5 + i, screenWidth / 2 + i,   boxY + 5 + i);                
				}
				
				
				for (int i = 0; i < 4; i++) {
					drawLineOriented(g, screenWidth / 2 - i, boxY + height - 5 - i, screenWidth / 2 + i,   boxY + height - 5 - i);                
				}
			}
		}
		
		}
		catch(Exception e) {
			
			// Errors are logged, so a failed paint leaves the screen as it was instead of ending
			// the application.
			CommandFactory.logException("mp", e);	
		}
		
	}
}
