package sh;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet implements Runnable
{

	public static boolean active;
	private int offsetX = 0;
	private int offsetY = 0;
	private int currentPage;
	private int bonusSelection;
	private int hintSelection;
	static int frameCount;
	static int focusIndex;
	static int frameCount2;
	private int armState = 0;

	boolean active3 = false;
	boolean active4 = false;
	public static Font font = null;
	static int fontHeight;
	static String language = "en";
	static int blinkPeriod = 5;

	String title;
	String appVendor;

	long elapsedTicks = 0L;
	static boolean reachedEnd = false;
	static int lives = 0;
	static int lastKey = -1;

	int stage = -1;
	private int passCount = 0;
	byte status = 0;
	short statusTimer = 0;

	GameScreen world;
	Image backBuffer;
	static Image arrowUpImage;
	static Image arrowDownImage;
	int screenWidth;
	int bufferHeight;

	boolean dirty = false;

	private static int lastMenu;

	private static byte[] levelData;
	static byte[] saveData;
	static byte[] inventory = new byte[16];
	private int counterA;
	/**
	 * Indices 0 to 34 are used, and index 34 is the highest one read.
	 */
	static boolean[] flags = new boolean[35];

	private int direction = 0;

	private static int lastSubState;
	private static int highlightColor = 0xA6;

	static int mode = -1;
	static boolean clearSave = false;

	private void drawStage() {
		// Registers the objects of the current stage with the game screen.
		switch (stage) {
			case 1:
				world.addObject(null, 105, 2, 83, 117, 14, 14);
				world.addObject(null, 106, 2, 67, 69, 14, 14);
				world.addObject(null, 107, 2, 83, 69, 14, 14);
				world.addObject(null, 108, 2, 99, 69, 14, 14);
				world.addObject(null, 109, 2, 67, 85, 14, 14);
				world.addObject(null, 110, 2, 83, 85, 14, 14);
				world.addObject(null, 111, 2, 99, 85, 14, 14);
				world.addObject(null, 112, 2, 67, 101, 14, 14);
				world.addObject(null, 113, 2, 83, 101, 14, 14);
				world.addObject(null, 114, 2, 99, 101, 14, 14);

				return;
			case 2:
				switch (direction) {
					case 0:
						world.addObject(null, 90, 2, offsetX + 73, offsetY + 29, 16, 14);

						world.addObject(null, 97, 2, offsetX + 100, offsetY + 98, 31, 31);
						world.addObject(null, 96, 2, offsetX + 100, offsetY + 63, 31, 31);
						// Once flag 0x1e is set, this page shows only its first three entries.
						if (flags[0x1e] != true)
						{
							world.addObject(null, 95, 2, offsetX + 93, offsetY + 38, 10, 14);
							world.addObject(null, 94, 2, offsetX + 30, offsetY + 98, 31, 31);
							world.addObject(null, 92, 2, offsetX + 30, offsetY + 63, 31, 31);
							world.addObject(null, 93, 2, offsetX + 30, offsetY + 28, 31, 31);
						}
						break;

					case 1:
						world.addObject(null, 91, 2, offsetX + 73, offsetY + 49, 16, 14);
						if (isLevelOpen(0x62))
						{
							world.addObject(null, 0x62, 2, offsetX + 100, offsetY + 48, 31, 31);
						} else
						{
							// A closed entry is added as id 102 with kind 1 and a text, in place
							// of the kind 2 entry 0x62.
							world.addObject(lookupText(7434), 102, 1, offsetX + 100, offsetY + 48, 31, 31);
						}
						world.addObject(null, 99, 2, offsetX + 30, offsetY + 48, 31, 31);
						world.addObject(null, 100, 2, offsetX + 30, offsetY + 83, 31, 31);

						if (flags[0x1e] != true)
						{
							if (isLevelOpen(0x65))
							{
								world.addObject(null, 0x65, 2, offsetX + 100, offsetY + 83, 31, 31);
							} else
							{
								// When 0x65 is closed, a smaller id 101 sits at a different spot
								// in place of the full entry.
								world.addObject(null, 101, 2, offsetX + 93, offsetY + 94, 11, 12);
							}
						}
						break;

					default:
						break;
				}
				// outline the selected entry when it lies on the shown page
				if (lastSubState == direction && counterA >= 0  && counterA > 2)
				{
					// Entries in levelData are three bytes each, and counterA 3 maps to entry 0.
					// With counterA 5 this reads bytes 7 and 8 as the x and y of the outline,
					// relative to offsetX and offsetY.
					byte btLevelObject = levelData[(counterA - 3)*3+1];
					byte btLevelObjectPos = levelData[(counterA - 3)*3+2];
					int fg [] = {highlightColor,-1};
					world.addAnimation(offsetX + btLevelObject, offsetY + btLevelObjectPos, fg, 0x4L, (byte) 1);
				}
				return;

			case 3:
				// The bottom strip is 8 high at bufferHeight minus 8. Stages 16 and 19 instead
				// start it at x 0 and span MenuCanvas.screenWidth.
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				if (flags[6] == false)
				{
					world.addObject(lookupText(0xc08), 21, 1, 108, 121, 10, 14);
					// This comes after the addObject for id 21, so the slotOf lookup refers to the
					// object just added. The same order holds for every imageIndex and objectX
					// change below.
					world.imageIndex[GameScreen.slotOf[21]] = 0x8d;
				}
				if (flags[12] == true)
				{
					world.addAnimation(198, 95, new int[]{93}, 1L, (byte) 1);
				}
				if (flags[13] == true)
				{
					world.addAnimation(139, 116, new int[]{146}, 1L, (byte) 1);
				}
				world.addObject(lookupText(0xc05), 20, 1, 139, 116, 27, 21);
				world.addObject(lookupText(0xc05), 20, 1, 110, 127, 47, 16);
				world.addObject(lookupText(0xc07), 22, 1, 86, 145, 90, 30);
				world.addObject(lookupText(0xc06), 23, 1, 193, 94, 29, 27);
				return;
			case 4:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);

				world.addObject(lookupText(3345), 31, 1, 0, 113, 15, 6);
				world.addObject(lookupText(3340), 26, 1, 32, 109, 13, 6);
				world.addObject(lookupText(3343), 27, 1, 58, 104, 13, 6);
				world.addObject(lookupText(3344), 28, 1, 243, 100, 17, 9);
				world.addObject(lookupText(3342), 29, 1, 222, 97, 12, 6);
				if (flags[0x1f] != true)
				{
					world.addObject(lookupText(3341), 30, 1, 182, 97, 14, 6);
				}

				world.addObject(lookupText(3338), 24, 1, 0, 87, 20, 88);
				world.addObject(lookupText(3338), 24, 1, 29, 87, 19, 81);
				world.addObject(lookupText(3338), 24, 1, 58, 88, 15, 55);
				world.addObject(lookupText(3338), 24, 1, 241, 61, 21, 114);
				world.addObject(lookupText(3338), 24, 1, 222, 71, 15, 98);
				world.addObject(lookupText(3339), 25, 1, 179, 79, 21, 63);
				if (flags[0x1f] == true)
				{
					// With flag 0x1f the object swaps to image 63 and is drawn 10 to the left of
					// its hit area's x.
					world.objectX[GameScreen.slotOf[25]] -= 10;
					world.imageIndex[GameScreen.slotOf[25]] = 63;
				}
				world.addObject(lookupText(3337), 32, 1, 106, 138, 60, 37);
				return;
			case 5:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(3592), 37, 1, 204, 136, 28, 38);
				if (flags[11] == true)
				{
					// keep the right edge in place when the wider image is shown
					world.objectX[GameScreen.slotOf[37]] -= (GameScreen.images[0xaa].getWidth() - ((world.packedSize[GameScreen.slotOf[37]] >> 8) & 0xff));
					// This must come after the shift above, which reads the old width from bits 8
					// to 15 of packedSize. If those bits read 28 and image 0xaa is 40 wide, the
					// object moves 12 left.
					world.imageIndex[GameScreen.slotOf[37]] = 0xaa;
				}
				world.addObject(lookupText(3590), 34, 1, 142, 117, 33, 48);
				world.addObject(lookupText(3591), 33, 1, 183, 112, 17, 12);
				world.addObject(lookupText(3591), 33, 1, 200, 117, 19, 12);
				world.addObject(lookupText(3591), 33, 1, 219, 126, 31, 12);
				world.addObject(lookupText(3589), 35, 1, 85, 103, 53, 35);
				world.addObject(lookupText(3593), 36, 1, 0, 96, 30, 79);
				if (flags[10] == true)
				{
					world.imageIndex[GameScreen.slotOf[36]] = 0x2f;
				}
				return;

			case 6:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0xf04), 38, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0xf04), 38, 1, 100, 99, 49, 21);
				world.addObject(lookupText(0xf05), 39, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0xf06), 40, 1, 55, 100, 23, 15);
				world.addObject(lookupText(0xf07), 41, 1, 195, 101, 49, 27);
				return;

			case 7:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1005), 43, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0x1006), 44, 1, 55, 100, 23, 15);
				if (flags[0xe] == true)
				{
					world.addAnimation(136, 137, new int[]{137}, 1L, (byte) 1);
				} else
				{
					// The handle is stored only when flag 0xe is unset. Otherwise bonusSelection
					// keeps its earlier value.
					bonusSelection = world.addAnimation(136, 138, new int[]{163}, 1L, (byte) 1);
				}
				world.addObject(lookupText(0x1004), 42, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0x1004), 42, 1, 100, 99, 49, 21);
				return;

			case 8:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1103), 45, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0x1103), 45, 1, 100, 99, 49, 21);
				world.addObject(lookupText(0x1104), 46, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0x1105), 47, 1, 55, 100, 23, 15);
				return;

			case 9:
				world.addObject(lookupText(7435), 48, 1, 93, 78, 27, 42);
				if (flags[0x19] == true && flags[0x1a] != true)
				{
					world.addFlaggedObject(lookupText(0x1210), 50, 1, 163, 161, 23, 12, (byte) 1);
					world.imageIndex[GameScreen.slotOf[50]] = 0x8f;
				}
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				return;

			case 10:
				if (flags[0x10] != true)
				{
					world.addObject(lookupText(0x1305), 53, 1, 120, 131, 31, 18);
					world.imageIndex[GameScreen.slotOf[53]] = 0x53;
				}
				if (flags[0x11] != true)
				{
					world.addObject(lookupText(0x1303), 52, 1, 111, 119, 14, 9);
					// currentPage keeps its earlier value when flag 0x11 is already set.
					currentPage = world.addAnimation(111, 119, new int[]{0x84}, 1L, (byte) 1);
				}
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1304), 51, 1, 109, 90, 51, 85);
				return;

			case 11:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				if (flags[0xf] != true)
				{
					world.addObject(lookupText(0x1404), 55, 1, 128, 142, 6, 4);
					world.imageIndex[GameScreen.slotOf[55]] = 0xa2;
				}
				world.addObject(lookupText(0x1405), 56, 1, 118, 140, 36, 13);
				world.addObject(lookupText(0x1403), 54, 1, 109, 90, 51, 85);
				return;

			case 12:
				if (flags[0x14] != true)
				{
					world.addObject(lookupText(0x1504), 59, 1, 121, 167, 33, 17);
				}
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1503), 57, 1, 0, 140, 38, 28);
				world.addObject(lookupText(0x1505), 58, 1, 0, 51, 25, 83);
				return;

			case 13:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				if (flags[7] == true)
				{
					world.addObject(lookupText(0x1603), 62, 1, 71, 137, 68, 38);
					// frameCount2 is reassigned in both branches, but frameCount and focusIndex
					// are set only when flag 7 is unset.
					frameCount2 = world.addAnimation(65, 137, new int[]{37}, 1L, (byte) 1);
				} else {
					world.addObject(lookupText(0x1604), 61, 3, 107, 19, 13, 19);
					// activeSlot points at id 61, the only object in this stage added with kind 3.
					GameScreen.activeSlot = GameScreen.slotOf[61];
					world.addObject(lookupText(0x1604), 60, 1, 99, 38, 26, 29);
					world.addObject(lookupText(0x1603), 62, 1, 87, 67, 43, 47);

					frameCount2 = world.addAnimation(85, 20, new int[]{0x1a}, 1L, (byte) 1);
					frameCount = world.addAnimation(94, 110, new int[]{0x85}, 1L, (byte) 1);
					focusIndex = world.addAnimation(71, 162, new int[]{0x67}, 1L, (byte) 1);
				}
				return;

			case 14:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(5908), 63, 1, 169, 137, 14, 17);
				world.addObject(lookupText(5908), 63, 1, 168, 154, 17, 26);
				world.addObject(lookupText(5908), 63, 1, 211, 146, 16, 24);
				world.addObject(lookupText(5900), 64, 1, 0, 145, 27, 30);
				world.addObject(lookupText(5901), 65, 1, 28, 135, 14, 36);
				if (!flags[0x12]) {
					hintSelection = world.addAnimation(29, 149, new int[]{0x9b}, 1L, (byte) 1);
				}
				world.addObject(lookupText(5901), 65, 1, 15, 141, 13, 12);
				world.addObject(lookupText(5902), 66, 1, 112, 140, 55, 35);
				world.addObject(lookupText(5902), 66, 1, 55, 115, 49, 36);
				world.addObject(lookupText(5903), 67, 1, 58, 62, 50, 53);
				world.addObject(lookupText(5905), 68, 1, 2, 58, 25, 65);
				world.addObject(lookupText(5911), 70, 1, 185, 150, 25, 13);
				world.addObject(lookupText(5909), 69, 1, 185, 149, 26, 25);
				world.addObject(lookupText(5907), 72, 1, 208, 107, 19, 17);
				world.addObject(lookupText(5904), 71, 1, 205, 104, 31, 27);
				world.addObject(lookupText(5906), 74, 1, 167, 106, 6, 8);
				world.addObject(lookupText(5910), 73, 1, 142, 88, 27, 47);

				return;

			case 15:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				// The same flag test guards the matching setup in updateStage, so the object and
				// the falling item appear together.
				if (flags[8] == true && flags[34] != true) {
					world.addObject(lookupText(7435), 117, 1, 104, 130, 20, 37);
				}
				world.addObject(lookupText(6146), 75, 1, 165, 122, 41, 30);
				world.addObject(lookupText(6146), 75, 1, 219, 147, 28, 28);

				world.addObject(lookupText(0x1803), 76, 1, 17, 128, 45, 26);
				world.addObject(lookupText(0x1803), 76, 1, 56, 127, 38, 21);

				world.addObject(lookupText(0x1804), 77, 1, 207, 103, 17, 17);
				return;

			case 16:
				world.addObject(null, 103, 0, 0, bufferHeight - 8, MenuCanvas.screenWidth, 8);
				world.addObject(lookupText(0x1907), 79, 1, 72, 137, 10, 10);
				world.addObject(lookupText(0x1908), 81, 1, 71, 100, 13, 19);
				world.addObject(lookupText(6410), 80, 1, 63, 121, 19, 13);
				world.addObject(lookupText(0x1c02), 78, 1, 64, 54, 49, 105);

				return;

			case 17:
				return;

			case 18:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);

				world.addObject(lookupText(6919), 82, 1, 88, 109, 10, 9);
				world.addObject(lookupText(6919), 82, 1, 83, 118, 15, 25);
				world.addObject(lookupText(6919), 82, 1, 86, 132, 21, 13);
				world.addObject(lookupText(6918), 84, 1, 88, 147, 20, 15);

				if (flags[1] != true)
				{
					world.addObject(lookupText(6921), 85, 1, 23, 132, 13, 7);
					world.imageIndex[GameScreen.slotOf[85]] = 0x98;
				}

				if (flags[0] != true)
				{
					world.addObject(lookupText(6923), 87, 1, 29, 83, 4, 34);
					world.imageIndex[GameScreen.slotOf[87]] = 0x6d;
				}
				world.addObject(lookupText(6922), 86, 1, 30, 136, 26, 32);
				if (flags[3] == true)
				{
					world.imageIndex[GameScreen.slotOf[86]] = 0x43;
				}

				world.addObject(lookupText(6920), 83, 1, 14, 130, 25, 11);
				world.addObject(lookupText(6920), 83, 1, 30, 124, 22, 13);
				world.addObject(lookupText(6920), 83, 1, 47, 115, 18, 18);
				world.addObject(lookupText(6920), 83, 1, 66, 109, 16, 17);

				return;

			case 19:
				world.addObject(null, 104, 0, 0, bufferHeight - 8, MenuCanvas.screenWidth, 8);
				if (flags[5] != true)
				{
					world.addObject(lookupText(7171), 89, 1, 68, 101, 18, 19);
				}
				world.addObject(lookupText(0x1c02), 88, 1, 64, 54, 49, 105);
				return;

			default:
				break;
		}
	}

	private void updateStage() {
		// Applies the entry actions of the current stage, then sets up the centred highlight.
		switch (stage) {
			case 1:
				if (flags[0x1b] == true && stage == 1)
				{
					// armState is reset to 0 on every entry to stage 1 unless flag 0x1b is set.
					armState = 5;
				} else {
					armState = 0;
				}
				break;
			case 9:
				if (flags[0x19] == false)
				{
					// Stage 9 without flag 0x19 moves on to state 10 at once, which matches
					// isLevelLocked.
					enterState(10, 0, 0);
				}
				break;
			case 11:
				mode = 4;
				break;
			case 14:
				if (passCount == 15)
				{
					mode = 1;
				}
				break;
			case 15:
				if (passCount == 14)
				{
					mode = 2;
				}
				if (flags[0x20] != true && flags[0x1b] == true && flags[0x1d] == true && flags[0x1c] != true)
				{
					// The flag is set before syncSave so the saved state already holds it, and
					// this block then never runs again.
					flags[0x20] = true;
					syncSave(true);
					showStage(13);
				}

				// Each entry picks a random preset offset and resets the fall, motion and timing
				// state, so the item always starts fresh.
				if (flags[8] == true && flags[34] != true)
				{
					GameScreen.fallState = 0;
					GameScreen.originX = 100;
					GameScreen.originY = 130;
					GameScreen.targetX = 80;
					GameScreen.targetY = 130;
					GameScreen.direction = 3 + nextRandom(3);
					// The direction doubled indexes an x,y pair in directionOffsets, so direction
					// 4 reads entries 8 and 9.
					GameScreen.itemX = GameScreen.originX + (GameScreen.directionOffsets[(GameScreen.direction << 1)] - 10);
					GameScreen.itemY = GameScreen.originY + (GameScreen.directionOffsets[(GameScreen.direction << 1) + 1] - 10);
					GameScreen.itemStep = 0;
					// itemX and itemY sit 10 below the chosen offset point, so adding 5 to a 10 by
					// 10 box centres it on that point. With an x offset of 20 the box spans 115 to
					// 125.
					world.addFlaggedObject(lookupText(7435), 116, 3, GameScreen.itemX + 5, GameScreen.itemY + 5, 10, 10, (byte) 1);
					GameScreen.activeSlot = GameScreen.slotOf[116];
					GameScreen.motionState = 0;
					GameScreen.motionTicks = 0;

					// The three timestamps come from separate calls and can differ by a
					// millisecond.
					GameScreen.lastMoveTime = System.currentTimeMillis();
					GameScreen.lastFrameTime = System.currentTimeMillis();
					GameScreen.startTime = System.currentTimeMillis();
				} // place the falling item at one of the preset offsets and restart its timers
				break;

			case 17:
				lastMenu = 1;
				enterState(11, 0, 0);
				mode = 3;
				break;

			case 18:
				if (flags[0x21] != true)
				{
					mode = 5;
					flags[0x21] = true;
				}
				break;

			default:
				break;
		}

		// The highlight starts at the canvas centre, so a 240 by 320 canvas gives 120, 160. Focus
		// is set only once the slot is known.
		world.highlightSlot = world.addHighlight(world.baseLayer, (byte) 2, GameScreen.canvas.width >> 1, GameScreen.canvas.height >> 1, 0xFF0000L, (byte) 3);
		world.setFocus(world.highlightSlot);
	}

	private void resetGame2() {
		setSuspended(true);

		lastKey = 0;
		GameScreen.motionState = 4;
		GameScreen.activeSlot = -1;
		GameScreen.itemStep = -1;
		// world is null from here on. drawStage and updateStage dereference it, so they must not
		// run until a new GameScreen is assigned.
		world = null;

		clearSave = true;
	}

	static boolean hasInventoryItem(int item) {
		// The item argument only excludes item 2. Any other value is true whenever inventory slot
		// 1 holds a positive count.
		return (item != 0x2 && inventory[0x1] > 0);
	}

	private static boolean isLevelLocked(int level) {
		// This is false only for level 9 while flag 0x19 is unset. Every other level counts as
		// locked.
		return !(level == 0x9 && flags[0x19] == false);
	}

	private static boolean isLevelOpen(int level) {
		// Any level not listed here is always open.
		if (level == 0x65)
		{
			// Level 0x65 needs flag 5 and closes once flag 0x1e is set.
			return flags[0x05] != false && flags[0x1e] != true;
		} else if (level == 0x5e)
		{
			return flags[0x1e] != true;
		} else if (level == 0x5c)
		{
			return flags[0x1e] != true;
		} else if (level == 0x5d)
		{
			return flags[0x1e] != true;
		} else if (level == 0x62)
		{
			// Level 0x62 stays open after flag 0x1e when flags 0x1b and 0x1d are both set.
			return flags[0x1e] != true || (flags[0x1b] == true && flags[0x1d] == true);
		} else {
			return true;
		}
	}
}
