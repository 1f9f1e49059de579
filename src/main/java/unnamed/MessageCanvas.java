/*
 * Shows either wrapped text in pages or a list of items inside an optional titled frame, then
 * draws the game scene over it. Keys go to the game canvas first, and unused ones are handled by
 * handleKey, which moves the selection or sends commands to the midlet. In list mode, items
 * holding a newline become two display lines, and lineMap records how many split lines come before
 * each line. That map converts between item indices (selected) and line indices for drawing and
 * lookup. wrapText is a static helper that LicenseCanvas also uses.
 */
package unnamed;

import com.ixvovio.game.GameMIDletZUMA;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class MessageCanvas extends Canvas
{

	public MessageCanvas(GameMIDletZUMA midlet)
	{
		setFullScreenMode(true);
		fullScreen = true;
		leftAligned = true;
		// splitLines writes one slot per display line, so a list can map at most 15 display lines.
		lineMap = new int[15];
		this.midlet = midlet;
		selected = 0;
		lineHeight = font.getHeight();
		height = getHeight();
		width = getWidth();
		margin = 8;
		// Called after margin is set to 8, so full-screen mode resets margin to 0 and computes the
		// content area.
		setFullScreen(true);
		// The images are created but not kept
		Image.createImage(width, height);
		int pixels[] = new int[width * height];
		for (int i = (width * height) - 1; i >= 0; i--)
		{
			pixels[i] = 0xc0000000;
		}

		Image.createRGBImage(pixels, width, height, true);
	}

	// Commands are handled by the game canvas
	public final void setCommandListener(CommandListener listener)
	{
	}

	/**
	 * Either argument may be null; only non-null commands are added, on the game canvas.
	 */
	public final void setCommands(Command left, Command right)
	{
		if (left != null)
		{
			addCommand(left);
		}
		if (right != null)
		{
			addCommand(right);
		}
		repaint();
	}

	public final void addCommand(Command command)
	{
		midlet.gameCanvas.addCommand(command);
	}

	public final void removeCommand(Command command)
	{
		midlet.gameCanvas.removeCommand(command);
	}

	public final void tick()
	{
		midlet.gameCanvas.update();
	}

	public final void paint(Graphics g)
	{
		try
		{
			g.setClip(0, 0, width, height);
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			if (active)
			{
				drawContent(g);
			}
			g.setClip(0, 0, width, height);
			// The scene is drawn after the content, so it sits on top; painting is cleared even if
			// drawing throws.
			scene.drawScene(g, fullScreen);
		}
		catch (Exception ex)
		{
		}
		GameCanvas.painting = false;
	}

	// Pauses the game while the canvas is hidden
	public final void hideNotify()
	{
		if (midlet.gameCanvas != null && GameMIDletZUMA.sessionStarted)
		{
			midlet.gameCanvas.pause();
		}
	}

	public final void showNotify()
	{
	}

	public final void keyPressed(int key)
	{
		try
		{
			// When the game canvas handles the key, handleKey is skipped.
			if (midlet.gameCanvas.onKey(key, this))
			{
				repaint();
				return;
			}
			if (handleKey(getGameAction(key)))
			{
				repaint();
			}
		}
		catch (Exception ex)
		{
		}
	}

	public final boolean isSelectable()
	{
		return active && !paged;
	}

	public final void setText(String title, String text)
	{
		this.title = title;
		// Leaves room for margins, frame padding and the scroll bar: width 240 with margin 8 gives
		// 240 - 32 - 10 = 198 px.
		lines = wrapText(text, width - (2 * (margin + 8)) - 10, font);
		active = true;
		paged = true;
	}

	public final void setItems(String title, String items[], boolean paged)
	{
		this.title = title;
		// Items are not split here; splitting happens in setFullScreen when paged is false.
		lines = items;
		active = true;
		this.paged = paged;
	}

	public final void setFullScreen(boolean fullScreen)
	{
		this.fullScreen = fullScreen;
		selected = 0;
		scrollOffset = 0;
		splitCount = 0;
		if (fullScreen)
		{
			contentHeight = height;
			contentWidth = width;
			margin = 0;
		}
		else
		{
			contentHeight = height - 16;
			contentWidth = width - 16;
			margin = 8;
		}
		// 18 px are kept below the content; drawContent adds them back when drawing the frame.
		contentHeight -= 18;
		if ((lines != null) && !paged)
		{
			splitLines(lines);
		}
		// For example, height 320 in full screen gives contentHeight 302, and 20 px lines give
		// (302 - 16) / 20 = 14 rows.
		visibleLines = (contentHeight - 16) / lineHeight;
	}

	/**
	 * Only the first newline in an item is split. For example, items A, "B\nC", D give lines A, B,
	 * C, D and lineMap 0, 0, 1, 1, so line minus lineMap gives item indices 0, 1, 1, 2.
	 */
	public final void splitLines(String items[])
	{
		Vector vector = new Vector();
		int line = 0;
		int splits = 0;
		splitCount = 0;
		for (int k = 0; k < items.length; k++)
		{
			if (items[k].indexOf("\n") != -1)
			{
				vector.addElement(items[k].substring(0, items[k].indexOf("\n")));
				lineMap[line++] = splits++;
				vector.addElement(items[k].substring(items[k].indexOf("\n") + 1, items[k].length()));
				lineMap[line++] = splits;
				splitCount++;
			}
			else
			{
				lineMap[line++] = splits;
				vector.addElement(items[k]);
			}
		}

		lines = new String[vector.size()];
		for (int l = 0; l < vector.size(); l++)
		{
			lines[l] = (String) vector.elementAt(l);
		}

	}

	public final int getSelectedLine()
	{
		// The selected item's first line is the first line that maps back to it. Out-of-range
		// selections fall back to 0 instead of indexing past lineMap.
		int line = selected;
		while ((line < lineMap.length) && ((line - lineMap[line]) < selected))
		{
			line++;
		}
		if (line < lineMap.length)
		{
			return line;
		}
		else
		{
			return 0;
		}
	}

	public final String getSelectedText()
	{
		if ((lines != null) && (selected < lineMap.length))
		{
			return lines[getSelectedLine()];
		}
		else
		{
			return "";
		}
	}

	private final boolean handleKey(int gameKey)
	{
		boolean redraw = true;
		Command command = null;
		// A title takes one of the visible rows.
		int rows = visibleLines;
		if (title != null)
		{
			rows--;
		}
		switch (gameKey)
		{
			case Canvas.UP:
				if (selected > 0)
				{
					selected--;
					if (!paged && (scrollOffset > 0))
					{
						scrollOffset--;
					}
				}
				break;

			case Canvas.DOWN:
				// Split lines are subtracted so selected stays an item index. In paged text,
				// selected is the top line and stops when the last page is full: 30 lines and 10
				// rows allow 30 - 1 - 9 = 20.
				int maxSelected = (lines.length - 1) - splitCount;
				if (paged)
				{
					maxSelected -= rows - 1;
				}
				if (selected < maxSelected)
				{
					selected++;
					// scrollOffset is the highlight's row within the view; it stops growing once
					// the bottom row is reached, and the view scrolls instead.
					if (!paged && (scrollOffset < rows - 1 - splitCount))
					{
						scrollOffset++;
					}
				}
				break;

			case Canvas.LEFT:
				command = midlet.decreaseCommand;
				break;

			case Canvas.RIGHT:
				command = midlet.increaseCommand;
				break;

			case Canvas.FIRE:
				if (title != null && title.equals(Labels.exitPromptTitle))
				{
					// The exit prompt sends List.SELECT_COMMAND so the midlet can treat it as a
					// list choice.
					command = List.SELECT_COMMAND;
					break;
				}
				command = midlet.okCommand;
				redraw = false;
				break;

			default:
				redraw = false;
				break;
		}
		if (command != null)
		{
			midlet.commandAction(command, this);
		}
		return redraw;
	}

	private final void drawContent(Graphics g)
	{
		g.setFont(font);
		g.setClip(0, 0, width, height);
		if (!fullScreen)
		{
			g.setColor(0xe8e800);
			g.drawRect(margin - 1, margin - 1, contentWidth + 1, contentHeight + 1 + 18);
		}
		// The top visible line is the selection minus its row within the view.
		int first = selected - scrollOffset;
		int pageSize = title != null ? visibleLines - 1 : visibleLines;
		int last = Math.min(first + pageSize, lines.length);
		int x = margin;
		int y = margin;
		int align = 0;
		int textX = 0;
		if (title != null)
		{

			g.setColor(0x50a0);
			g.fillRect(x, y, contentWidth, lineHeight);
			g.setColor(0xe8e800);
			g.drawString(title, width >> 1, y, Graphics.HCENTER | Graphics.TOP);
			y += lineHeight - 1;
		}
		y += 8;
		for (int line = first; line < last; y += lineHeight)
		{
			if (isSelectable() && ((line - lineMap[line]) == selected))
			{

				g.setColor(0x3b6b00);
				g.fillRect(x, y, contentWidth, lineHeight);
			}
			align = paged && leftAligned ? Graphics.LEFT | Graphics.TOP : Graphics.HCENTER | Graphics.TOP;
			textX = align == (Graphics.LEFT | Graphics.TOP) ? x : width >> 1;
			// Dark outline at small offsets, then the text on top
			g.setColor(0);
			// Black copies are drawn at (+1, 0), (+1, +1) and (0, +1) before the yellow text at
			// the original position.
			textX++;
			g.drawString(lines[line], textX, y, align);
			y++;
			g.drawString(lines[line], textX, y, align);
			textX--;
			g.drawString(lines[line], textX, y, align);
			y--;
			g.setColor(0xe8e800);
			g.drawString(lines[line], textX, y, align);
			line++;
		}

		if (lines.length > pageSize)
		{
			int barX = (margin + contentWidth) - 4;
			int barY = margin + lineHeight;
			int barHeight = contentHeight - lineHeight;
			// The thumb is scaled to the line count: 30 lines, a page of 10, barHeight 280 and
			// first 5 give thumbY 46 and thumbHeight 93.
			int thumbY = (first * barHeight) / lines.length;
			int thumbHeight = (pageSize * barHeight) / lines.length;

			g.setColor(0x50a0);
			g.fillRect(barX, barY, 4, barHeight);
			g.setColor(0xffffff);
			g.fillRect(barX, barY + thumbY, 4, thumbHeight + 1);
		}
	}

	public static final String[] wrapText(String text, int maxWidth, Font textFont)
	{
		int lineWidth = 0;
		int charWidth = 0;
		int lineStart = 0;
		int pos = 0;
		int length = text.length();
		// The initial capacity is a width estimate; maxWidth must be non-zero.
		Vector vector = new Vector(textFont.stringWidth(text) / maxWidth, 4);
		while (pos < length)
		{
			int lastSpace = -1;
			char ch;
			// Characters are added until a newline or one that would overflow maxWidth.
			while ((pos < length) && ((ch = text.charAt(pos)) != '\n') && ((charWidth = textFont.charWidth(ch)) + lineWidth) <= maxWidth)
			{
				lineWidth += charWidth;
				if (ch == ' ')
				{
					lastSpace = pos;
				}
				pos++;
			}
			// Set when the line is cut inside a word, so the next line starts at that character
			int keepChar = 0;
			if (pos < length)
			{
				switch (text.charAt(pos))
				{
					default:
						// A break falls back to the last space on the line. For "ab cd" with room
						// for four characters, the scan stops at d and backs up to the space at
						// index 2. That yields "ab", and the next line starts at c.
						if (lastSpace > 0)
						{
							pos = lastSpace;
							break;
						}
						keepChar = 1;
						// fall through

					case '\n':
					case ' ':
						break;
				}
			}
			// Consecutive newlines produce empty lines, and an empty text produces an empty array.
			vector.addElement(pos > lineStart ? text.substring(lineStart, pos) : "");
			lineWidth = 0;
			// Skips the space or newline that ended the line.
			lineStart = ++pos;
			if (keepChar != 0)
			{
				lineStart--;
			}
		}
		String result[] = new String[vector.size()];
		for (int i = 0; i < result.length; i++)
		{
			result[i] = (String) vector.elementAt(i);
		}

		return result;
	}

	private GameMIDletZUMA midlet;

	private String title;

	public int width;

	public int height;

	private int lineHeight;

	public boolean fullScreen;

	public boolean leftAligned;

	private int margin;

	public GameCanvas scene;

	private int lineMap[];

	private int splitCount;

	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	private String lines[];

	public boolean active;

	private boolean paged;

	private int scrollOffset;

	private int selected;

	private int contentWidth;

	private int contentHeight;

	private int visibleLines;
}
