package game;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

	public static String title;
	private MenuCanvas	canvas				= new MenuCanvas(this);
	boolean					active2				= false;
	private int					offsetX					= 0;
	private int					offsetY					= 0;
	public static boolean	debugMode			= false;
	private static boolean		endingTriggered		= false;

	static int	focusIndex;

	static int	frameCount2;

	boolean		active3				= false;

	boolean		active4				= false;

	public static Font	font				= null;
	static int			fontHeight;

	static String		language			= "";
	static int			blinkPeriod			= 5;
	static boolean		reachedEnd			= false;

	private static int[]			flags;

	private static int			nextState;

	private Graphics	bufferGraphics		= null;

	Image				backBuffer;

	int					screenWidth;

	int					bufferHeight;

	private short[][]		tileMap;

	private String[] labels;

	private static String	footerText			= new StringBuffer().append("").append(String.valueOf(new char[] {}))
														.toString();

	private static String	bannerText			= new StringBuffer().append("").append(String.valueOf(new char[] {}))
														.toString();

	private static String	breakChars;

	private Vector				items;

	private int					fadeStep;

	private int					fadeMax;

	private int					fadeStart;

	private int					contentHeight;

	private int					highlightIndex;

	private byte				blinkTick;

	private boolean				blinkOn;

	boolean				dirty				= false;

	private boolean blockInput;

	private String[]			headerLines;

	private int					contentExtent;

	private int					headerHeight;

	private int					footerY;

	private boolean				menuVisible			= false;
	
	private Vector				menuEntries;														// menues with more than one screen

	private int					currentType;

	private int					pendingLines;

	private Vector				history				= new Vector();
	
	static byte[]				buffer;

	static byte[]				inventory			= new byte[16];

	static boolean[]			themes				= new boolean[35];
	
	static boolean				menuLocked;




	private void buildScreenImage() {
		backBuffer = null;
		if ((nextState == 10) || (nextState == 11)
				|| (nextState == 12)) {
			flags[4] = 0;

			flags[5] = 0;

			flags[2] = 0;

			flags[23] = 0;

			flags[8] = 0;
		} else if (nextState == 20) {
			flags[5] = 0;

			flags[2] = 0;
		} else if (nextState == 9) {
			flags[4] = 0;

			flags[2] = 0;

			flags[23] = 0;

			flags[8] = 0;
		} else if ((nextState != 4) && (nextState != 5) && (nextState != 6)
				&& (nextState != 7) && (nextState != 8) && (nextState != 18) && (nextState != 19) && (nextState != 21)) {
			flags[3] = 0;

			flags[10] = 0;

			flags[0] = 0;

		}
		if ((nextState == 4) || (nextState == 5) || (nextState == 6)
				|| (nextState == 7) || (nextState == 8) || (nextState == 21) || (nextState == 18) || (nextState == 19)) {
			screenWidth = MenuCanvas.screenWidth;

			if((nextState == 21) || (nextState == 18) || (nextState == 19)) {
				bufferHeight = 185;
			} else {
				bufferHeight = MenuCanvas.screenHeight;
			}
		} else {
			screenWidth = 262;

			bufferHeight = 185;
		}
		backBuffer = Image.createImage(screenWidth, bufferHeight);
		bufferGraphics = backBuffer.getGraphics();
		if ((nextState == 6) || (nextState == 7) || (nextState == 4)
				|| (nextState == 5)) {
			bufferGraphics.setColor(16777215);
		} else {
			bufferGraphics.setColor(0);
		}
		bufferGraphics.fillRect(0, 0, screenWidth, bufferHeight);
		drainStream();
		if ((nextState == 6) || (nextState == 7) || (nextState == 4)
				|| (nextState == 5)) {
			int section = 0;
			if (nextState == 6) {
				section = 12;
			}
			if (nextState == 7) {
				section = 15;
			}
			if (nextState == 4) {
				section = 14;
			}
			if (nextState == 5) {
				section = 16;
			}
			bufferGraphics.drawImage(SpriteBank.images[section], offsetX,
					offsetY, Graphics.TOP | Graphics.LEFT);
			if (nextState == 5) {
				if (themes[5]) {
					bufferGraphics.drawImage(SpriteBank.images[153],
							offsetX + 92, offsetY
							+ 94, Graphics.TOP | Graphics.LEFT);
				} else {
					bufferGraphics.drawImage(SpriteBank.images[164],
							offsetX + 96, offsetY
							+ 93, Graphics.TOP | Graphics.LEFT);
				}
			}
			bufferGraphics.setColor(0);
			if ((nextState != 4) && (nextState != 6)) {
				bufferGraphics.drawString("2", offsetX + 2, offsetY + 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				bufferGraphics.drawString("1", offsetX + 2, offsetY + 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		bufferGraphics = null;
	}

	private static Image flipHorizontal(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		Image flippedImage = Image.createImage(width, height);
		Graphics graphics = flippedImage.getGraphics();
		for (int i = 0; i < width; i++) {
			graphics.setClip(i, 0, 1, height);
			graphics.drawImage(img, 0 - (width - 2 * (i + 1)) - 1, 0,
					0);
		}
		return flippedImage;
	}

	private static Image flipVertical(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		Image flippedImage = Image.createImage(width, height);
		Graphics graphics = flippedImage.getGraphics();
		for (int i = 0; i < height; i++) {
			graphics.setClip(0, i, width, 1);
			graphics.drawImage(img, 0, 0 - (height - 2 * (i + 1)) - 1,
					0);
		}
		return flippedImage;
	}

	// Copies the image, then redraws each column of its right half from an odd source column.
	private static Image interleaveImage(Image src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int halfWidth = width>>1;
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int x = 0; x < halfWidth; x++) {
			g.setClip(halfWidth + x, 0, 1, height);
			g.drawImage(src, 0 + ((x << 1) + 1), 0, Graphics.TOP
					| Graphics.LEFT);
		}
		return img;
	}

	private static int indexOfValue(int[] array, int start, int length, int value) {
		for(int i = 0 + length - 1; i >= 0; i--) {
			if(value == array[i]) {
		       return i;
		     }
		}
		return -1;
	}

	final void loadTexts(int[] ids) {
		tileMap = null;
		labels = null;
		System.gc();
		int[] sorted = ids;
		if (ids != null) {
			// bubble sort, stops early once a pass makes no swap
			int swaps = -1;
			for (int end = sorted.length - 1; end > 0 && swaps != 0; end--) {
				swaps = 0;
				for (int j = 0; j < end; j++) {
					int left = sorted[j];
					int right = sorted[j + 1];
					if (left > right) {
						sorted[j] = right;
						sorted[j + 1] = left;
						swaps++;
					}
				}
			}
		}
		try {
			Vector needed = new Vector();
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("").append(language).append("_vincent.bin").toString()));
			int groupCount = in.readUnsignedByte();
			tileMap = new short[groupCount][];
			int groupStep = groupCount / 5;
			for (int i = 0; i < groupCount; i++) {
				int count = in.readUnsignedByte();
				if (ids != null && indexOfValue(ids, 0, ids.length, i) == -1) {
					in.skip(count << 1);
				} else {
					tileMap[i] = new short[count];
					for (int j = 0; j < count; j++) {
						short textId = in.readShort();
						tileMap[i][j] = textId;
						needed.addElement(new Short(textId));
					}
				}
				if (reachedEnd && i % groupStep == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			in.close();
			DataInputStream textIn = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("").append(language).append("_txt.bin").toString()));
			int textCount = textIn.readInt();
			labels = new String[textCount];
			int textStep = textCount / 15;
			// only the texts referenced by the loaded groups are kept
			for (int i = 0; i < textCount && needed.size() != 0; i++) {
				if (needed.removeElement(new Short((short) i))) {
					labels[i] = textIn.readUTF();
				} else {
					textIn.skip(textIn.readUnsignedShort());
				}
				if (reachedEnd && i % textStep == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			textIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text for a packed id: the high byte selects the group, the low byte the entry.
	 * @param id packed group and entry
	 * @return the text, "-" if no texts are loaded, "---" if this one was not loaded
	 */
	final String lookupText(int id) {
		int page = (id >> 8) & 255;
		int index = id & 255;
		String wString;
		if(labels == null) {
			wString = "-";
		} else if((wString = labels[tileMap[page][index]]) == null) {
			wString = "---";
		}
		return wString;
	}

	private static String breakWithHyphen(String str, int width, Font f) {
		String breakStr;
		int j;
		int i;
		i = str.length() - 2;
		breakStr = "";
		String s1 = null;
		for (j = 1; j < i; j++) {
			if (breakChars.indexOf(str.charAt(j)) == -1) {
				continue;
			}
			if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
				s1 = new StringBuffer().append(str.substring(0, j + 1))
						.append("-").toString();
				if (f.stringWidth(s1) > width) {
					break;
				}
				breakStr = s1;
				j++;
			}
		}
		return "".equals(breakStr) ? str : breakStr;
	}

	private static String breakAtPunctuation(String str, int width, Font f) {
		String breakStr;
		int j;
		int i;
		i = str.length() - 2;
		breakStr = "";
		String s1 = null;
		for (j = 1; j < i; j++) {
			if (breakChars.indexOf(str.charAt(j)) == -1) {
				if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
					if ("".indexOf(str.substring(j, j + 2)) == -1) {
						s1 = new StringBuffer().append(str.substring(0, j + 1))
								.append("-").toString();
						if (f.stringWidth(s1) > width) {
							break;
						}
						breakStr = s1;
						for (j += 2; (j < i)
								&& (breakChars.indexOf(str.charAt(j)) == -1); j++) {}
					}
				} else {
					j++;
				}
			}
		}
		return "".equals(breakStr) ? str : breakStr;
	}

	/**
	 * Splits a long string into smaller line-size segments.
	 * @param s original
	 * @param maxWidth how wide each line should ideally be
	 * @return array of lines
	 */
	public static String[] wrapText(String s, int maxWidth) {
		return wrapTextWithFont(s, maxWidth, font);
	}
	
	public static String[] wrapTextWithFont(String s, int maxWidth, Font f) {
		String currc;
		do {
			currc = s;
			String targetS = "\n";
			String searchS = "^";
			s = currc;
			int index;
			if ((index = currc.indexOf(searchS)) > -1) {
				s = new StringBuffer().append(s.substring(0, index))
						.append(targetS)
						.append(s.substring(index + searchS.length()))
						.toString();
			}
		} while (s != currc);
		if (f.stringWidth(s) <= maxWidth) {
			if (s.indexOf('\n') == -1) {
				return (new String[] { s.replace('+', ' ') });
			}
		}
		Vector v = new Vector();
		String lineStr = "";
		String str = null;
		while (s.length() > 0) {
			boolean done = false;
			int finalPos = s.indexOf(' ');
			int wrapPos = s.indexOf('/');
			if ((wrapPos != -1) && ((wrapPos < finalPos) || (finalPos == -1))) {
				finalPos = wrapPos;
			}
			if ((wrapPos = s.indexOf('\n')) != -1) {
				if ((wrapPos < finalPos) || (finalPos == -1)) {
					finalPos = wrapPos;
					done = true;
				}
			}
			str = finalPos != -1 ? s.substring(0, finalPos + 1) : s;
			str = str.replace('+', ' ');
			if (f.stringWidth(new StringBuffer().append(lineStr).append(str)
					.toString()) <= maxWidth) {
				lineStr = new StringBuffer().append(lineStr).append(str)
						.toString();
				s = s.substring(str.length());
			} else {
				if (lineStr.length() == 0) {
					if (language.equals("")) {
						breakChars = titleText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = hintText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = footerText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = bannerText;
						int j;
						int i;
						i = str.length() - 1;
						lineStr = "";
						String s1 = null;
						for (j = 0; j < i;) {
							if (breakChars.indexOf(str.charAt(j)) == -1) {
								if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
									if ((str.charAt(j + 1) == 'l')
											|| (str.charAt(j + 1) == 'L')
											|| (str.charAt(j + 1) == 'r')
											|| (str.charAt(j + 1) == 'R')) {
										s1 = new StringBuffer()
												.append(str.substring(0, j))
												.append("-").toString();
									} else {
										s1 = new StringBuffer()
												.append(str.substring(0, j + 1))
												.append("-").toString();
									}
									if (f.stringWidth(s1) > maxWidth) {
										break;
									}
									lineStr = s1;
									for (j += 2; (j < i)
											&& (breakChars.indexOf(str
													.charAt(j)) == -1); j++) {}
								} else {
									j++;
								}
							} else {
								j++;
							}
						}

						lineStr = "".equals(lineStr) ? str : lineStr;

					} else if (language.equals("")) {
						breakChars = captionText;
						lineStr = breakAtPunctuation(str, maxWidth, f);
					} else {
						breakChars = "";
						lineStr = breakWithHyphen(str, maxWidth, f);
					}
					s = s.substring(lineStr.length() - 1);
				}
				done = true;
			}
			if (done || (s.length() == 0)) {
				v.addElement(lineStr.replace('\n', ' ').trim());
				lineStr = "";
			}
		}
		String result[] = new String[v.size()];
		v.copyInto(result);
		return result;
	}

	private void setTextById(int id) {
		setText(lookupText(id));
	}

	private void setText(String text) {
		items = new Vector();
		contentHeight = 0;
		fadeMax = 0;
		fadeStep = 0;
		fadeStart = 0;
		blockInput = false;
		highlightIndex = -1;
		contentExtent = 0;
		headerHeight = 0;
		blinkTick = 0;
		blinkOn = true;
		if (text != null) {
			headerLines = wrapText(text, MenuCanvas.screenWidth);
		} else {
			headerLines = null;
		}
	}

	private void queueItem(int header, int firstBody) {
		int[] pagedText = { header, firstBody };
		if (menuEntries == null) {
			menuEntries = new Vector();
		}
		menuEntries.addElement((Object) pagedText);
	}

	private void processPending() {
		int body[];
		int header;
		body = (int[]) menuEntries.firstElement();
		if ((header = body[0]) != -1) {
			setTextById(header);
		} else {
			setText((String) null);
		}
		for (int i = 1; i < body.length; i++) {
			appendTextById(body[i]);
		}
	}

	private void appendTextById(int id) {
		String str;
		int marker;
		str = lookupText(id);
		if ((marker = str.indexOf("<VALUE>")) != -1) {
			str = new StringBuffer().append(str.substring(0, marker))
					.append(String.valueOf(inventory[11]))
					.append(str.substring(marker + 7, str.length())).toString();
		}
		addItem(-1, str);
	}

	private void addLocalizedItem(int index, int id) {
		addItem(index, lookupText(id));
	}

	private void addItem(int index, Object content) {
		int sizes[] = null;
		int lineCount = 1;
		blockInput |= index != -1;
		if (items.size() == 0) {
			highlightIndex = index;
		}
		if (content instanceof String) {
			sizes = (new int[] { 0, index, fontHeight + 1 });
			String lines[] = wrapText((String) content, MenuCanvas.screenWidth
					- 8);
			for (int i = 0; i < lines.length; i++) {
				items.addElement(new Object[] { sizes, lines[i] });
			}
			lineCount = lines.length;
		} else if (content instanceof Image
				|| content.getClass().getName().indexOf("Image") > -1) {
			sizes = (new int[] { 1, index,
					((Image) content).getHeight() + 3,
					((Image) content).getWidth() });
			items.addElement(new Object[] { sizes, content });
		}
		if (sizes != null) {
			contentHeight += sizes[2] * lineCount;
			contentExtent += sizes[2] * lineCount;
			contentExtent = Math.min(contentExtent, footerY);
		}
	}


	private void handleKey(boolean playSound) {
		int kc = canvas.pollKey();
		if (!playSound) {
			if (kc != -7 && kc != 22) {
				if (kc != -6 && kc != -5 && kc != 20 && kc != 21 && kc != 53) {
					if (kc == -2 || kc == 6 || kc == 56) {
						if (fadeStart < items.size() - 1) {
							fadeStart++;
						} else if (highlightIndex == -1 || items.size() <= 2) {
						} else {
							fadeStart = 0;
						}
					} else if (kc == -1 || kc == 1 || kc == 50) {
						if (fadeStart > 0) {
							fadeStart--;
						} else if (highlightIndex == -1 || items.size() <= 2) {
						} else {
							fadeStart = items.size() - 1;
						}
					}
				} else {
					if (currentType == 21) {
						return;
					}
					if (endingTriggered) {
						endingTriggered = false;
					}
					if ((blockInput && highlightIndex != -1) || !blockInput) {
						if (currentType == 10 || currentType == 11) {
							pendingLines++;
						}
						if (menuEntries != null) {
							menuEntries.removeElementAt(0);
							if (!menuEntries.isEmpty()) {
								processPending();
								beginMenu(currentType);
								playSound = true;
							} else {
								menuEntries = null;
							}
						}
						if (!playSound) {
							canvas.actionTaken = true;
							int kcs;
							leaveState(kcs = highlightIndex);
							if (kcs == 11 || kcs == 14 || kcs == 15 || kcs == 17 || kcs == 18) {
								leaveState(4);
								if (history.size() == 0) {
									dirty = false;
									currentType = -1;
									active3 = true;
									menuEntries = null;
									menuLocked = false;
								}
							}
							if (kcs == -1) {
								history.removeAllElements();
								updateTransitions();
							}
							return;
						}
					}
				}
			} else if (currentType != 10 || !endingTriggered) {
				if (currentType != 1 && currentType != 3 && currentType != 4 && currentType != 5 && currentType != 8 && currentType != 9 && currentType != 13 && currentType != 15
						&& currentType != 16 && currentType != 11) {
					if (currentType == 10) {
						history.removeAllElements();
						menuEntries = null;
						updateTransitions();
					}
					if (menuEntries != null) {
						menuEntries.removeElementAt(0);
						if (!menuEntries.isEmpty()) {
							processPending();
							beginMenu(currentType);
							playSound = true;
						} else {
							menuEntries = null;
						}
					}
					if (!playSound) {
						if (currentType != 2) {
							leaveState(4);
						} else if (history.size() == 0) {
							dirty = false;
							currentType = -1;
							active3 = true;
							menuEntries = null;
							menuLocked = false;
						}
					}
				}
				if (!playSound) {
					canvas.actionTaken = true;
					return;
				}
			}
		}
		if (kc != Integer.MIN_VALUE || playSound) {
			canvas.actionTaken = true;
			int spread = ((int[]) ((Object[]) items.elementAt(0))[0])[2];
			int maxItemsPerDisplay = (contentExtent - headerHeight) / spread;
			fadeMax = -spread;
			if (highlightIndex == -1 && fadeStart > items.size() - maxItemsPerDisplay) {
				fadeStart = items.size() - maxItemsPerDisplay;
			}
			int i = 0;
			while (i <= fadeStart) {
				if (i == fadeStart) {
					highlightIndex = ((int[]) ((Object[]) items.elementAt(i))[0])[1];
				}
				fadeMax += spread;
				i++;
			}
			if (highlightIndex != -1 && fadeStart > 0) {
				fadeMax -= spread;
				if (fadeStart >= items.size() - 1) {
					fadeMax -= spread;
				}
			}
		}
		if (menuVisible) {
			fadeStep = fadeMax;
			blinkTick++;
			if (blinkTick > blinkPeriod) {
				blinkTick = 0;
				blinkOn = !blinkOn;
			}
		}
	}

}
