package app.text;

import java.io.DataInputStream;
import java.util.Vector;

import app.game.MenuScene;

////////////////////////////////////////////////////////////////////////////////
//
//  +SCROLLTEXT CLASS+
//
//  Renders and scrolls text on the screen.
//
////////////////////////////////////////////////////////////////////////////////

public final class ScrollText
{
	////////////////////////////////////////////////////////////////////////////////
	// VARIABLES

	private String[]	lines;
	private String		text;
	private int[]		breaks;

	// "viewWidth" and "viewHeight" are the size of the area in which the
	// text is drawn.
	private int			viewWidth, viewHeight;

	// "topLine" is the first line drawn on screen.  "pixelOffset" is the
	// offset of the top line in pixels.
	private int			topLine, pixelOffset;

	// "lineCount" is the number of lines of text.
	public int			lineCount;

	// "colorA" and "colorB" are alternating text colors.  "colorPhase" is
	// the selected color.
	private int			colorA, colorB, colorPhase=0;

	// "separator" marks the places in the text where the color alternates.
	private char		separator;

	// "visibleLines" is the number of lines shown at a time by the
	// typewriter-text blocks.
	private int			visibleLines;

	// "cursorLine" and "cursorChar" are the cursors displayed during
	// typewriter-text blocks.  They mark the current position in the text.
	private int			cursorLine, cursorChar, charTick;

	// "charDelay" is an interval (in frames):  the typewriter animation will
	// wait this many frames between adding characters to the screen.
	private int			charDelay;

	// "scrollY" and "scrollStep" determine the vertical offset of each line
	// of text during animation, and how rapidly those lines scroll.
	private int			scrollY, scrollStep;

	// The "finished" flag becomes true when all lines have scrolled off screen.
	private boolean		finished;

	// used by scrollbars:
	private int frame;

	private static Vector splitBuffer=null;

	////////////////////////////////////////////////////////////////////////////////
	// METHODS

	/**
	 * Set Text
	 *
	 * @param		inText		Text to draw
	 */
	public final void setText( String inText )
	{
		lines = new String[lineCount=1];
		lines[ 0 ] = inText;

		topLine = cursorLine = cursorChar = charTick = pixelOffset = 0;
	}

	/**
	 * Load from Stream
	 *
	 * @param		inStream	File to load from
	 */
	public final void loadStream( DataInputStream inStream )
	{
		topLine = cursorLine = cursorChar = charTick = pixelOffset = 0;

		try
		{

			this.lineCount = inStream.readUnsignedShort();

			// Offsets are kept as short, so the total length must stay below 32768. lineStart[0]
			// stays 0 as the start of the first line.
			short[] lineStart = new short[ this.lineCount+1 ];

			for( int loop=1; loop<=this.lineCount; loop++ )
			{
				// Each line is stored as one unsigned byte of length, so a line holds at most 255
				// characters. The running sum gives start offsets: lengths 3 and 5 give lineStart
				// {0, 3, 8}.
				lineStart[ loop ] = (short)(lineStart[ loop-1 ] + inStream.readUnsignedByte());
			}

			int bytes = inStream.readInt();
			byte[] buffer = new byte[ bytes ];
			inStream.readFully( buffer, 0, bytes );
			String wholeThing = new String( buffer, 0, bytes, "UTF-8" );

			// Get the individual lines:
			this.lines = new String[ this.lineCount ];
			// The offsets index the decoded String, so the stored lengths count characters, not
			// UTF-8 bytes.
			for( int loop=0; loop<this.lineCount; loop++ ) this.lines[ loop ] = wholeThing.substring( lineStart[ loop ], lineStart[ loop+1 ] );

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Set Primary Text Color
	 *
	 * @param		inColor		New color value
	 */
	public final void setPrimaryColor( int inColor )
	{
		colorA = inColor;
	}

	/**
	 * Set Text Colors
	 *
	 * @param		inColorA	New primary color
	 * @param		inColorB	New alternating color
	 */
	public final void setColors( int inColorA, int inColorB )
	{
		colorA = inColorA;
		colorB = inColorB;
	}

	/**
	 * Set Separator Character
	 *
	 * @param		inSeparator	Ignored; the separator is always '='
	 */
	public final void setSeparator( char inSeparator )
	{
		separator = '=';
	}

	/**
	 * Initialize, Breaking Lines at Newlines
	 *
	 * @param		maxWidth	Width of view area
	 * @param		maxHeight	Height of view area
	 *
	 * @see			reflow( maxWidth, maxHeight, sepChar )
	 */
	public final void reflowDefault( int maxWidth, int maxHeight )
	{
		reflow( maxWidth, maxHeight, '\n' );
	}

	/**
	 * Break Text into Lines and Initialize
	 *
	 * @param		maxWidth	Width of view area
	 * @param		maxHeight	Height of view area
	 * @param		sepChar		Separator character
	 */
	public final void reflow( int maxWidth, int maxHeight, char sepChar )
	{
		char sC=sepChar;
		int w=maxWidth, h=maxHeight;
		ScrollText i=this;

		// Assemble the text from all the loaded separate lines:
		String fullText="";
		// Lines are joined with '\n' and nothing follows the last, so the default reflow splits at
		// the same places again.
		for( int count=0; count<i.lineCount; count++ )
		{
			if (count==i.lineCount-1)
				fullText += i.lines[count];
			else
				fullText += i.lines[count] +'\n';
		}

		// Kill the array of individual lines:
		for( int count=0; count<i.lines.length; count++ ) i.lines[ count ] = null;
		i.lines = null;
		// The order matters: findBreaks fills "text" with the separator-free string that the next
		// line wraps.
		i.breaks = i.findBreaks( fullText, i.separator );

		// Break up the text into lines, according to word wrapping and
		// separator characters.
		i.lines = wrapText( i.text, sC, w );
		i.lineCount = i.lines.length;

		viewWidth = w;
		viewHeight = h;
		// Starting scrollY at viewHeight places the first line just below the view, and a negative
		// scrollStep moves it up.
		scrollY = viewHeight;
		finished = false;
	}


	public final void setVisibleLines( int inVisibleLines )
	{
		visibleLines = 2;

		if( visibleLines < 0 ) visibleLines = 0;
		if( visibleLines > viewHeight/Draw.lineHeight ) visibleLines = viewHeight/Draw.lineHeight;
	}


	public final void drawBlock( int x, int y, TextBlock block, int w, int h, boolean keepGoing )
	{

		draw( 120, y, 17, false, true );

	}

	/**
	 * Render Text
	 *
	 * @param		x			Horizontal coordinate of display block
	 * @param		y			Vertical coordinate (top) of display block
	 * @param		align		Text alignment (anchor) value
	 * @param		centerV		Center the text vertically
	 * @param		keepGoing	Scroll by whole lines (when TRUE) or by pixels (when FALSE)
	 *
	 * The text is aligned horizontally using the alignment value.
	 */
	public final void draw( int x, int y, int align, boolean centerV, boolean keepGoing )
	{
		// vLines counts only whole lines. With viewHeight 100 and lineHeight 15, vLines is 6 and
		// 10 pixels are left over, which become 5 when centered.
		int vLines = viewHeight / Draw.lineHeight;

		int vAdjust = viewHeight-Draw.lineHeight*vLines;
		if( centerV ) vAdjust >>= 1; else vAdjust=0;

		Draw.graphics.setFont( Draw.font );

		if( keepGoing )
		{
			drawLines( lines, breaks, x, y+vAdjust, Draw.lineHeight, false, align );

			if( lineCount > vLines )
			{
				MenuScene.resources.selectFrame( 20 );

				if( topLine > 0 )
				{
					// frame counts 0 to 3, and on 3 the arrows move 2 pixels outward, which makes
					// them bounce.
					Draw.drawSprite( MenuScene.resources.image,115,(y-2+ ((frame%4==3)? -2:0)), 33,1);
					MenuScene.resources.selectFrame( 22 );
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y-3+ ((frame%4==3)? -2:0)),33 );
				}
				MenuScene.resources.selectFrame( 20 );

				if( topLine+vLines < lineCount )
				{
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y+viewHeight+2+ ((frame%4==3)? 2:0)), 17 );
					MenuScene.resources.selectFrame( 21 );
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y+viewHeight+3+ ((frame%4==3)? 2:0)), 17 );
				}
				frame++;frame%=4;


				switch( Draw.keyCode )
				{
				// Codes 50 and -1 scroll up and 56 and -2 scroll down. Other keys leave the
				// position unchanged.
				case 50:
				case -1:
					topLine--;
					if( topLine < 0 ) topLine = 0;
					break;

				case 56:
				case -2:
					topLine++;
					if( topLine+vLines >= lineCount )
					{
						// This clamps so the last page is full rather than showing blank lines
						// after the end.
						topLine = lineCount - vLines;

						return;
					}
					break;
				}
			}
		}
		else
		{
			int[] clip = new int[]{ Draw.graphics.getClipX(), Draw.graphics.getClipY(), Draw.graphics.getClipWidth(), Draw.graphics.getClipHeight() };

			// The clip is set to the whole-line area, so text shifted by pixelOffset is cut at the
			// view edges. The saved clip is restored right after.
			Draw.graphics.setClip( 0, y+vAdjust, 240, Draw.lineHeight*vLines );

			drawTypeLines( lines, breaks, x, y+vAdjust+pixelOffset, Draw.lineHeight, false, align );
			Draw.graphics.setClip( clip[0], clip[1], clip[2], clip[3] );

			if( lineCount > vLines )
			{
				MenuScene.resources.selectFrame( 20 );

				if( pixelOffset < 0 )
				{
					Draw.drawSprite( MenuScene.resources.image,115,(y-2+ ((frame%4==3)? -2:0)), 33,1);
					MenuScene.resources.selectFrame( 22 );
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y-3+ ((frame%4==3)? -2:0)),33 );
				}
				MenuScene.resources.selectFrame( 20 );

				// The lower limit for pixelOffset is lineHeight*(vLines-lineCount). With
				// lineHeight 15, vLines 6 and lineCount 10, that is -60, so the text can move up
				// four lines.
				if( pixelOffset > Draw.lineHeight*(vLines-lineCount) )
				{
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y+viewHeight+2+ ((frame%4==3)? 2:0)), 17 );
					MenuScene.resources.selectFrame( 21 );
					Draw.graphics.drawImage(MenuScene.resources.image,115,(y+viewHeight+3+ ((frame%4==3)? 2:0)), 17 );
				}
				frame++;frame%=4;
				System.out.println( "GCanvas.iKeyDown====" + Draw.keyCode + "   === " + Draw.lastKey );
				switch( Draw.keyCode )
				{
					case 50:
					case -1:
						// Pixel scrolling moves 5 pixels per frame, and the offset never goes
						// above 0, so the first line cannot move below its start.
						pixelOffset += 5;
						if( pixelOffset > 0 )
							pixelOffset = 0;
						break;

					case 56:
					case -2:
						pixelOffset -= 5;
						if( pixelOffset < Draw.lineHeight*(vLines-lineCount) )
						{
							pixelOffset = Draw.lineHeight*(vLines-lineCount);
							return;
						}
						break;
				}
			}
		}
	}

	public final boolean isAtEnd()
	{
		int vLines = viewHeight / Draw.lineHeight;

		// When the text fits in the view, the limit is zero or positive, so this is true at once.
		if( pixelOffset <= Draw.lineHeight*(vLines-lineCount) ) return true;

		return false;
	}

	/**
	 * Animate Scrolling In
	 *
	 * @param		x			Unused
	 * @param		y			Unused
	 *
	 * The text block is drawn at a fixed position.
	 */
	public final void animateIn( int x, int y )
	{
		int align = 20;
		int left = 30, top = 80;

		if( !finished )
		{
			Draw.graphics.setClip( left, top, viewWidth, viewHeight );
			Draw.graphics.setFont( Draw.font );

			// Display all lines of text.  The displayed y coordinate is
			// offset by the "scrollY" variable;	this creates the scrolling
			// effect.
			for( int lineNum=0; lineNum<lines.length; lineNum++ )
			{
				// A line is drawn only if its bottom is below the top edge and its top is above
				// the bottom edge of the view.
				if( ((lineNum+1)*Draw.lineHeight+scrollY > 0) && (lineNum*Draw.lineHeight+scrollY < viewHeight) )
				{
					// Compensate for alignment value:
					int textWidth = Draw.font.stringWidth( lines[ lineNum ] );
					// Anchor 17 centers the line on x and 24 right-aligns it; any other value is
					// left-aligned.
					int alignX = (align == 17 ? -(textWidth >> 1) : (align == 24 ? -textWidth : 0));

					drawOutlined( lines[ lineNum ], 0XFBC664, 0X542F03, left+alignX, top+scrollY+lineNum*Draw.lineHeight, 20 );
				}
			}

			// Increment the scroll:
			scrollY += scrollStep;

			// Check to see if we are done moving:
			if( scrollY+lineCount*Draw.lineHeight < 0 ) finished = true;

			// The clip is reset to the full 240x320 screen after drawing.
			Draw.graphics.setClip( 0, 0, 240, 320 );
		}
	}

	/**
	 * Draw Footer Section
	 *
	 * @param		x			Unused
	 * @param		y			Unused
	 *
	 * Draws the typewriter text block at a fixed position.
	 */
	public final void drawFooter( int x, int y )
	{
		int left = 10, top = 252, align = 20;
		int vAdjust = (viewHeight-Draw.lineHeight*visibleLines);

		vAdjust >>= 1;
		Draw.graphics.setFont( Draw.font );
		drawLines( lines, breaks, left, top+vAdjust, Draw.lineHeight, true, align );
	}

	/**
	 * Handles the Set of Keys Specific to this Class
	 *
	 * @param		inKey		Key code specific to this handler
	 *
	 * @return		TRUE when the whole text has been shown,
	 *				FALSE otherwise
	 */
	public final boolean handleKey( int inKey )
	{
		// The text is reported complete only while the last line is on the current page and typing
		// has reached its last character.
		if( (topLine < lineCount) && ((topLine+visibleLines) >= lineCount) )
		{
			if( cursorLine >= lineCount ) return true;
			if( (cursorLine == lineCount-1) && (cursorChar == lines[ cursorLine ].length()-1) ) return true;
		}

		// This section checks for keys that can show more of the text block:
		if( cursorLine < topLine+visibleLines )
		{
			if( inKey != 268435455 )
			{
				// The set cursor eliminates animation; this way, the
				// full text is available.
				cursorLine = topLine+visibleLines;
				// The key state is overwritten with the value tested at 432, so the same press is
				// not handled again on the next frame.
				Draw.keyCode=268435455;
				Draw.lastKey=268435455;
			}
		}
		else
		{
			switch( inKey )
			{
				case -5:
				case 53:
					// Advancing a page restarts typing at the first character of the new top line.
					topLine += visibleLines;
					cursorLine = topLine;
					cursorChar = 0;
					charTick = 0;

					Draw.keyCode=268435455;
					Draw.lastKey=268435455;
			}
		}

		return false;
	}

	/**
	 * Checks for Any Keys that Indicate a Back Operation
	 *
	 * @param		inKey		Key number
	 */
	public static boolean isBackKey( int inKey )
	{
		switch( inKey )
		{
			case -7:
				return true;
		}

		return false;
	}

	/**
	 * Find Line Breaks
	 *
	 * Removes every matching character from the string (the result is kept
	 * in "text").
	 *
	 * @param		s			String to scan
	 * @param		cPattern	Matching character
	 *
	 * @return		Array of integers containing the places of each break in
	 *				the stripped text
	 */
	private int[] findBreaks( String s, char cPattern )
	{
		String marker = "";
		int lastPos=-1;
		Vector pos = new Vector();
		StringBuffer fullText=new StringBuffer();

		int patPos = s.indexOf( cPattern, 0 );

		while( patPos>=0 )
		{
			fullText.append(s.substring(lastPos+1, patPos));

			lastPos=patPos;
			marker = ""+patPos;
			patPos = s.indexOf( cPattern, patPos+1 );

			pos.addElement( marker );
		}

		// This adds the text after the last separator, which is empty when the string ends with
		// one.
		if (lastPos<s.length())
		{
			fullText.append(s.substring(lastPos+1, s.length()));
		}


		int[] val = new int[ pos.size() ];
		for( int count=0; count<val.length; count++ ) val[ count ] = Integer.parseInt( (String)(pos.elementAt( count )) );

		pos.removeAllElements();
		// This side effect is the input reflow passes to wrapText, so findBreaks must run before
		// wrapText.
		text=fullText.toString();

		// Each separator removed before a break shifts it left by one, so positions become indices
		// into the stripped text. For "ab=cd=e", separators at 2 and 5 become breaks 2 and 4 in
		// "abcde".
		for( int count=0; count<val.length; count++ )
			val[count]=val[count]-count;

		return val;
	}

	private void drawLines( String[] lines, int[] breaks, int x, int y, int lineHeight, boolean typewriter, int align )
	{
		int charCount=0, startPos=0, startLine=0, lineX=0;

		// The phase is reset and then toggled so the first segment always uses colorA.
		colorPhase = 0;
		toggleColor();

		for( int lineNum=0; lineNum<lines.length; lineNum++ )
		{
			startPos = 0;

			// Compensate for alignment value:
			int textWidth = Draw.font.stringWidth( lines[ lineNum ] );
			lineX = x + (align == 17 ? -(textWidth >> 1) : (align == 24 ? -textWidth : 0));

			// charCount is where lineNum starts in the concatenated lines, and startLine carries
			// the next unused break over from earlier lines.
			for( int pos=startLine; (pos<breaks.length) && (breaks[ breaks.length-1 ] >= charCount); pos++ )
			{
				// A break inside this line ends a segment. x advances by the segment width and the
				// color flips for the next one.
				if( breaks[ pos ] < charCount+lines[ lineNum ].length() )
				{
					if( typewriter )
					{
						if( (lineNum >= topLine) && (lineNum < topLine+visibleLines) && (lineNum <= cursorLine) )
						{
							if( lineNum == cursorLine )
							{
								if( cursorChar >= startPos )
								{
									if( cursorChar < breaks[ pos ]-charCount )
									{
										drawOutlined( lines[ lineNum ].substring( startPos, cursorChar+1 ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
									}
									else
									{
										drawOutlined( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
									}
								}
							}
							else
							{
								drawOutlined( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
							}
						}

					}
					else
					{
						if( (lineNum >= topLine) && (lineNum < topLine+viewHeight/Draw.lineHeight ) )
						{
							Draw.graphics.drawString( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ), lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
						}
					}

					lineX += Draw.font.stringWidth( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ) );

					startPos = breaks[ pos ] - charCount;

					toggleColor();
				}
				else
				{
					// The next break lies on a later line; continue from it there.
					startLine = pos;

					if( typewriter )
					{
						if( (lineNum >= topLine) && (lineNum < topLine+visibleLines) && (lineNum <= cursorLine) )
						{
							if( lineNum == cursorLine )
							{
								if( cursorChar >= startPos )
								{
									if( cursorChar < lines[ lineNum ].length() )
									{
										drawOutlined( lines[ lineNum ].substring( startPos, cursorChar+1 ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
									}
									else
									{
										drawOutlined( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
									}
								}
							}
							else
							{
								drawOutlined( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
							}
						}
					}
					else
					{
						if( (lineNum >= topLine) && (lineNum < topLine+viewHeight/Draw.lineHeight ) )
						{
							Draw.graphics.drawString( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
						}
					}

					break;
				}
			}

			if (typewriter)
			{
				if( (lineNum >= topLine) && (lineNum < topLine+visibleLines) && (lineNum <= cursorLine) )
				{
					if( lineNum == cursorLine )
					{
						if( cursorChar >= startPos )
						{
							if( cursorChar < lines[ cursorLine ].length() )
							{
								drawOutlined( lines[ lineNum ].substring( startPos, cursorChar+1 ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
							}
							else
							{
								drawOutlined( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
							}
						}
					}
					else
					{
						drawOutlined( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), 0X012E37, 0XFFFFFF, lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
					}
				}

			}
			else
			{
				if( (lineNum >= topLine) && (lineNum < topLine+viewHeight/Draw.lineHeight ) )
				{
					Draw.graphics.drawString( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
				}
			}

			charCount += lines[ lineNum ].length();
		}

		if( typewriter )
		{
			// Typing stops once the cursor has passed the last visible line of the page or the end
			// of the text.
			if( cursorLine >= topLine+visibleLines ) return;
			if( cursorLine >= lineCount ) return;

			// One character is added every charDelay+1 frames. With charDelay 1, charTick runs 0,
			// 1, then resets, so a character appears every second frame.
			if( charTick >= charDelay ) { charTick = 0; cursorChar++; }
			else charTick++;

			// When the cursor passes the end of its line, it wraps to the first character of the
			// next line.
			if( cursorChar >= lines[ cursorLine ].length() ) { cursorChar = 0; cursorLine++; }
		}
	}

	private void drawTypeLines( String[] lines, int[] breaks, int x, int y, int lineHeight, boolean typewriter, int align )
	{
		int charCount=0, startPos=0, startLine=0, lineX=0;

		colorPhase = 0;
		toggleColor();

		for( int lineNum=0; lineNum<lines.length; lineNum++ )
		{
			startPos = 0;

			// Compensate for alignment value:
			int textWidth = Draw.font.stringWidth( lines[ lineNum ] );
			lineX = x + (align == 17 ? -(textWidth >> 1) : (align == 24 ? -textWidth : 0));

			for( int pos=startLine; (pos<breaks.length) && (breaks[ breaks.length-1 ] >= charCount); pos++ )
			{
				if( breaks[ pos ] < charCount+lines[ lineNum ].length() )
				{
					if (((lineNum-topLine+1)*lineHeight+pixelOffset)>0||((lineNum-topLine)*lineHeight+pixelOffset)<(viewHeight/Draw.lineHeight)*Draw.lineHeight)
						Draw.graphics.drawString( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ), lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );
					lineX += Draw.font.stringWidth( lines[ lineNum ].substring( startPos, breaks[ pos ]-charCount ));

					startPos = breaks[ pos ] - charCount;

					toggleColor();
				}
				else
				{
					// The next break lies on a later line; continue from it there.
					startLine = pos;

					if (((lineNum-topLine+1)*lineHeight+pixelOffset)>0||((lineNum-topLine)*lineHeight+pixelOffset)<(viewHeight/Draw.lineHeight)*Draw.lineHeight)
						Draw.graphics.drawString( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ), lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );

					break;
				}
			}

			if (((lineNum-topLine+1)*lineHeight+pixelOffset)>0||((lineNum-topLine)*lineHeight+pixelOffset)<(viewHeight/Draw.lineHeight)*Draw.lineHeight)
				Draw.graphics.drawString( lines[ lineNum ].substring( startPos, lines[ lineNum ].length() ),  lineX, y+(lineNum-topLine)*lineHeight, Draw.graphics.LEFT|Draw.graphics.TOP );

			charCount += lines[ lineNum ].length();
		}
	}

	/**
	 * The text is drawn 1 pixel off in four directions in color1, then color2 is drawn on top. The
	 * caller's color is restored afterwards.
	 */
	public static void drawOutlined( String text,int color1,int color2, int x, int y, int anchor )
	{
		int tempColor = Draw.graphics.getColor();

		Draw.graphics.setColor( color1 );
		Draw.graphics.drawString( text, x+1, y, anchor );
		Draw.graphics.drawString( text, x-1, y, anchor );
		Draw.graphics.drawString( text, x, y+1, anchor );
		Draw.graphics.drawString( text, x, y-1, anchor );
		Draw.graphics.setColor( color2 );
		Draw.graphics.drawString( text, x, y, anchor );
		Draw.graphics.setColor( tempColor );
	}


	private void toggleColor()
	{
		Draw.graphics.setColor( (colorPhase == 0 ? colorA : colorB) );
		colorPhase = (colorPhase == 0 ? 1 : 0);
	}

	/**
	 * Get Indexed Line
	 *
	 * @param		i		Line number
	 *
	 * @return		Indexed line of text
	 */
	public final String getLine( int i )
	{
		// An out-of-range index gives an empty string instead of throwing.
		if( (i >= 0) && (i < lineCount) ) return lines[ i ];
		return "";
	}

	/**
	 * Breaks Raw Strings into Segments by Pixel Width
	 *
	 * @param		in			String to split
	 * @param		maxWidth	Maximum pixel width of a segment
	 * @param		step		Segment length (in characters) to start from
	 *
	 * @return		Byte array:  entry 0 is the number of segments, the
	 *				following entries are the segment lengths
	 */
	public static byte[] splitByWidth(String in, int maxWidth, int step)
	{
		byte data[];
		int current=0, start=0;
		int chunk = step;

		int currentWidth=0;
		int length = in.length();

		// step must be positive. Every segment except the last holds at least step characters, so
		// length/step+1 segments plus the count entry always fit.
		data = new byte[ (length/step)+2 ];

		// Break the string into pieces:
		while( true )
		{
			// Check for end of string:
			if( length <= start+chunk )
			{
				// Set the entries at the start of the array to indicate the ending bounds of the whole array:
				current += 1;
				data[ current ] = (byte)(length - start);
				data[ 0 ] = (byte)current;

				break;
			}
			else
			{
				// Get the width of the current section:
				currentWidth = Draw.font.substringWidth( in, start, chunk+1 );

				// Check to see if it is the maximum size:
				if( currentWidth > maxWidth )
				{
					current += 1;
					// Lengths and the count are stored as bytes, so values above 127 read back
					// negative.
					data[ current ] = (byte)chunk;
					start += chunk;
					chunk = step;

					continue;
				}
			}

			// Increment (still not past line width):
			chunk += 1;
		}

		return data;
	}

	/**
	 * Strips Strings into Segments
	 *
	 * @param		s			String
	 * @param		sepChar		Matching character
	 * @param		maxWidth	Maximum line width
	 *
	 * @return		Array of strings containing the result
	 *
	 * Breaks the string at the separator character and at "\n", and
	 * wherever a line would grow wider than the maximum width.
	 */

	////////////////////////////////////////////////////////////////////////////////
	private static String[] wrapText( String s, char sepChar, int maxWidth )
	{
		int y=0, charIdx=0;
		int endOfs = s.length(), startAt = 0, lineWidth = 0;

		if( splitBuffer == null ) splitBuffer = new Vector();

		splitBuffer.removeAllElements();

		while( charIdx < endOfs )
		{
			char charCode = s.charAt( charIdx );

			lineWidth += Draw.font.charWidth( charCode );

			// Separator and newline characters end a line and are dropped. Two separators in a row
			// give an empty line.
			if( (charCode == sepChar) || (charCode == '\n') )
			{
				splitBuffer.addElement( s.substring( startAt, charIdx ) );
				lineWidth = 0;
				startAt = ++charIdx;
			}
			else if( lineWidth > maxWidth )
			{
				splitBuffer.addElement( s.substring( startAt, charIdx ) );
				lineWidth = Draw.font.charWidth( charCode );
				startAt = charIdx;
				charIdx++;
			}
			else
			{
				charIdx++;
			}
		}

		// The remainder is always added, so an empty string gives one empty line.
		splitBuffer.addElement( s.substring( startAt, charIdx ) );

		String[] splits = new String[ y=splitBuffer.size() ];

		for( int i=0; i<y; i++ )
		{
			splits[ i ] = (String)(splitBuffer.elementAt( i ));
		}

		splitBuffer.removeAllElements();
		// The buffer is released after each call, so the next call allocates a fresh Vector at
		// 830.
		splitBuffer = null;

		return splits;
	}
	////////////////////////////////////////////////////////////////////////////////

	/**
	 * Split On Specified String
	 *
	 * Empty pieces are left out of the result.
	 *
	 * @param		s			String to split
	 * @param		pattern		String to split on
	 *
	 * @return		Array of strings containing the result
	 */
	public static String[] splitOn( String s, String pattern )
	{
		String marker = "";
		int lastLoc = 0;

		Vector pos = new Vector();
		pos.removeAllElements();
		// pattern must not be empty. An empty pattern matches at lastLoc every time, and lastLoc
		// never advances.
		int patPos = s.indexOf( pattern, 0 );

		while( patPos >= 0 )
		{
			pos.addElement( s.substring( lastLoc, patPos ) );
			lastLoc = patPos+pattern.length();
			patPos = s.indexOf( pattern, lastLoc );
		}

		if( lastLoc < s.length() ) pos.addElement( s.substring( lastLoc, s.length() ) );

		// Removal walks backwards so removing an element does not shift entries still to be
		// checked. For "a,,b" split on ",", the result is "a" and "b".
		for( int count=pos.size()-1; count>=0; count-- )
		{
			if( pos.elementAt( count ).equals( "" ) ) pos.removeElementAt( count );
		}

		String[] val = new String[ pos.size() ];
		for( int count=0; count<val.length; count++ ) val[ count ] = (String)(pos.elementAt( count ));

		return val;
	}

	/**
	 * Split Into Sub-Strings at '|'
	 *
	 * @param		s			String to split
	 * @param		pattern		Ignored; the string is always split on '|'
	 *
	 * @return		Array of strings containing the result
	 *
	 * @see			splitOn
	 */
	public static String[] splitPipes( String s, char pattern )
	{
		String marker = "";
		int lastLoc = 0;

		Vector pos = new Vector();
		pos.removeAllElements();
		int patPos = s.indexOf( '|', 0 );

		while( patPos >= 0 )
		{
			pos.addElement( s.substring( lastLoc, patPos ) );
			lastLoc = patPos+1;
			patPos = s.indexOf( '|', lastLoc );
		}

		// Empty pieces between pipes are kept, but no piece is added after a trailing pipe:
		// "a||b|" gives "a", "", "b".
		if( lastLoc < s.length() ) pos.addElement( s.substring( lastLoc, s.length() ) );

		String[] val = new String[ pos.size() ];
		for( int count=0; count<val.length; count++ ) val[ count ] = (String)(pos.elementAt( count ));

		return val;
	}


	public final void setCharDelay( int inTime )
	{
		charDelay = 1;
	}

	public final boolean isFinished()
	{
		return( finished );
	}

	public final void setScrollSpeed( int inSpeed )
	{
		scrollStep = -2;
	}
}
////////////////////////////////////////////////////////////////////////////////
