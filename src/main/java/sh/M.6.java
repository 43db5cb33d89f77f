package sh;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// The game's MIDlet: item and object interactions, scripted event scheduling,
// vibration, sound loading and playback, and reading of the packed data tables.
public class M extends MIDlet implements Runnable {

	static M instance;
	boolean started = false;
	public static boolean shotPrepared = false;
	private static boolean bonusUnlocked = false;
	private int currentItem;
	boolean eventActive = false;
	boolean running = false;
	public static Font font = null;
	static String language = "en";
	static int volume = 5;
	String title;
	String message;
	String caption;
	long elapsedTicks = 0L;
	int currentLevel = -1;
	private static InputStream tableStream;
	World world;
	boolean dirty = false;
	private Vector menuEntries;
	private int selectedEntry;
	private int hoveredEntry;
	private static int[][] levelTables;
	private static int[][] objectTables;
	private static byte[] extraStates;
	static byte[] roomStates;
	static byte[] pickupStates;
	static byte[] secretStates;
	static byte[] spareStates;
	private static int[] valueTable;
	int itemMode;
	static byte[] inventory = new byte[16];
	boolean flagged;
	static boolean[] flags = new boolean[35];
	private static int[][] eventTables;
	private static int pendingEvent;
	private static int eventStep;
	private static int eventDeadline;
	static boolean menuLocked;
	static boolean eventPending;
	static boolean vibrationEnabled = true;
	static boolean soundEnabled = true;
	static boolean levelFinished = false;
	private static byte[][] soundData = new byte[8][];
	private static Player musicPlayer;
	private static Player shotPlayer = null;

	// code: target object, eventType: item used, value: kind of action
	final void handleInput(final int code, final byte eventType, final byte value) {
		boolean processed = false;
		switch (eventType) {
		case 0:
			if (value != 2 && value != 4) {
				break;
			}
			if (isLevelLocked(currentLevel)) {
				if (currentLevel != 2) {
					changeState(2, (byte)4);
				} else {
					world.refresh(world.currentView);
				}
			} else {
				storeValue(4, 7428, 0);
			}
			processed = true;
			break;
		case 1:
			if (value == 2) {
				world.slots[world.activeSlot] = 139;
				// The shot player is prefetched ahead of time only on levels 15 and 9 while their
				// flag is still unset, so its later start has less delay.
				if ((currentLevel == 15) && !flags[34] || (currentLevel == 9) && !flags[25]) {
					prepareShotSound();
					shotPrepared = true;
				}
				world.refresh(world.currentView);
				processed = true;
				break;
			}
			if (value == 1) {
				flagged = true;
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 2:
			if (value == 1) {
				flagged = true;
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 3:
			if (value == 2) {
				// The check and the decrement use the same slot, because eventType is 3 here.
				if (inventory[3] > 0) {
					if (instance.itemMode == 5) {
						storeValue(4, 7444, 0);
					} else {
						inventory[eventType]--;
						world.refresh(eventType);
						itemMode = 5;
						flags[16] = false;
						storeValue(4, 7442, 0);
					}
				} else {
					storeValue(4, 7443, 0);
				}
				// Code -1 marks a use with no target object, so the view is left alone.
				if (code != -1) {
					world.refresh(world.currentView);
				}
				processed = true;
			}
			break;
		case 4:
			if (value == 2 && code == 89) {
				if (flags[5]) {
					storeValue(4, 7175, 0);
				} else {
					world.refresh(World.objects[89]);
					storeValue(4, 7174, 0);
					flags[5] = true;
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 5:
			if (value == 2 && code == 36) {
				if (flags[9]) {
					storeValue(4, 3603, 0);
				} else {
					storeValue(4, 3602, 0);
					flags[9] = true;
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 6:
			if (value == 2 && code == 79) {
				if (flags[29]) {
					storeValue(4, 6416, 0);
				} else {
					storeValue(4, 6415, 0);
					flags[29] = true;
					// flags[29] was just set, so the bonus depends only on flags[27].
					if (flags[29] && flags[27]) {
						bonusUnlocked = true;
						vibrate2(200);
						storeValue(10, 1, 0);
					}
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 7:
			if (value == 2 && code == 80) {
				if (flags[28]) {
					storeValue(4, 6418, 0);
				} else {
					storeValue(4, 6417, 0);
					flags[28] = true;
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 8:
			if (value == 4) {
				flags[4] = true;
			}
			break;
		case 9:
			if (value == 4) {
				flags[24] = true;
			}
			break;
		case 10:
			if (value == 2) {
				if (code == 20) {
					if (flags[13]) {
						storeValue(4, 3087, 0);
					} else if (flags[12]) {
						storeValue(4, 3085, 0);
						world.addEffect(139, 116, new int[] { 146 }, 1L, (byte) 1);
						storeValue(9, 0, 0);
						flags[13] = true;
						inventory[6] = 1;
					} else {
						storeValue(4, 3084, 0);
					}
					world.refresh(world.currentView);
					processed = true;
				} else if (code == 42) {
					if (!flags[14]) {
						world.refresh(currentItem);
						world.addEffect(136, 137, new int[] { 137 }, 1L, (byte) 1);
						storeValue(9, 5, 0);
						flags[14] = true;
						inventory[11]++;
						world.refresh(world.currentView);
						processed = true;
					}
				} else if (code == 55) {
					world.refresh(World.objects[55]);
					storeValue(9, 3, 0);
					flags[15] = true;
					inventory[11]++;
					world.refresh(world.currentView);
					processed = true;
				} else if (code == 60 || code == 61) {
					storeValue(4, 5640, 0);
					world.refresh(world.currentView);
					processed = true;
				} else if (code == 62 && flags[7] && !flags[8]) {
					storeValue(9, 6, 0);
					flags[8] = true;
					inventory[5] = 1;
					world.refresh(world.currentView);
					processed = true;
				}
			}
			break;
		case 11:
			if (value == 2 && code == 73) {
				if (inventory[11] == 4) {
					inventory[eventType] = 0;
					world.refresh(eventType);
					flags[21] = true;
					storeValue(4, 5926, 0);
				} else {
					storeValue(4, 5925, 0);
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 12:
			if (value == 2 && code == 23) {
				world.refresh(eventType);
				inventory[eventType] = 0;
				world.addEffect(198, 95, new int[] { 93 }, 1L, (byte) 1);
				flags[12] = true;
				storeValue(4, 3088, 0);
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 13:
			if (value == 2) {
				if (flags[25]) {
					storeValue(16, 1307, 7430);
				} else {
					storeValue(16, 1307, 7447);
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 14:
			if (value == 4) {
				if (flags[23]) {
					storeValue(4, 1310, 0);
				} else {
					storeValue(9, 10, 0);
					inventory[9] = 1;
					flags[23] = true;
				}
				world.refresh(world.currentView);
				processed = true;
			}
			break;
		case 15:
			if (value == 2) {
				if (code == 59) {
					if (flags[19]) {
						world.refresh(World.objects[59]);
						storeValue(9, 4, 0);
						flags[20] = true;
						inventory[11]++;
					} else {
						storeValue(4, 5385, 0);
					}
					world.refresh(world.currentView);
					processed = true;
				} else if (code == 56) {
					storeValue(4, 5129, 0);
					flags[19] = true;
					world.refresh(world.currentView);
					processed = true;
				}
			}
			break;
		default:
			break;
		}
		// Any item/action pair no case accepted falls through here. Action 4 clears the item's
		// entry in event table 0. Action 8 refreshes without the default message.
		if (!processed) {
			if (value == 4) {
				storeValue(3, eventType, 0);
				world.refresh(world.currentView);
				return;
			}
			world.refresh(world.currentView);
			if (value != 8) {
				storeValue(4, 7426, 0);
			}
		}
	}

	private void scheduleEvent(final int newState) {
		eventPending = true;
		eventStep = 3;
		// The deadline is 60 ticks after now; for example, at tick 1000 it becomes 1060. The cast
		// drops the high bits of elapsedTicks.
		eventDeadline = (int) elapsedTicks + 60;
		pendingEvent = newState;
		eventActive = false;
		dirty = false;
		menuLocked = false;
	}

	private void startNextEvent() {
		eventActive = true;
		dirty = false;
		eventPending = false;
		menuLocked = false;
		selectedEntry = -1;
		hoveredEntry = -1;
		menuEntries = null;
		// 100 marks an event without a follow-up state
		if (eventTables[pendingEvent][2] != 100) {
			changeState(eventTables[pendingEvent][2], (byte)3);
		} else if (pendingEvent == 1) {
			unloadLevel(currentLevel);
			levelFinished = true;
			World.mode = 4;
			World.targetIndex = -1;
			World.targetSlot = -1;
			ScreenManager.setState(3);
		} else {
			scheduleEvent(1);
		}
	}

	static void vibrate2(final int millis) {
		if (vibrationEnabled) {
			Display.getDisplay(instance).vibrate(millis);
		}
	}

	private static final void loadThemes(final boolean[] which) {
		if (which.length == 0) {
			return;
		}
		try {
			DataInputStream inputStream = null;
			int length2 = 0;
			// The which array must have at least 8 entries. A shorter one throws, and the catch
			// swallows it after the earlier slots are loaded.
			for (int i = 0; i < 8; i++) {
				// Slots that are already loaded are skipped, so repeated calls only read what is
				// missing.
				if (which[i] && soundData[i] == null) {
					switch (i) {
					case 0:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/bg_theme.mid"));
						break;
					case 1:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/lw_theme.mid"));
						break;
					case 2:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/ew_theme.mid"));
						break;
					case 3:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/end_theme.mid"));
						break;
					case 4:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary5.mid"));
						break;
					case 5:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary6.mid"));
						break;
					case 6:
						if (shotPlayer == null) {
							inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/shot.mid"));
						}
						break;
					case 7:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/opendrawer.mid"));
						break;
					}
					// Slot 6 is skipped while a shot player exists, because it already holds the
					// data.
					if (shotPlayer == null || i != 6) {
						// The whole resource is read in one call, with available() as the size.
						// Any failure is swallowed and leaves the slot null.
						length2 = inputStream.available();
						soundData[i] = new byte[length2];
						inputStream.read(soundData[i], 0, length2);
						inputStream.close();
						inputStream = null;
					}
				}
			}
		} catch (final Exception ex) {
		}
	}

	private static final void unloadThemes() {
		try {
			// Players are stopped before their byte arrays are dropped.
			stopAllSounds();
			for (int i = 0; i < 8; i++) {
				soundData[i] = null;
			}
		} catch (final Exception ex) {
		}
	}

	private static final void playTheme(final int n) {
		if (!soundEnabled) {
			return;
		}
		try {
			// Every play stops and discards both players first, so at most one sound plays at a
			// time.
			stopAllSounds();
			if (n == 6) {
				if (!shotPrepared) {
					loadThemes(new boolean[] { false, false, false, false, false, false, true, false });
				}
				// stopAllSounds nulled shotPlayer just above, so this always builds a fresh
				// player.
				prepareShotSound();
				shotPlayer.start();
			} else {
				InputStream stream;
				// Closing a ByteArrayInputStream has no effect, so the player keeps its data.
				musicPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(soundData[n]), "audio/midi");
				stream.close();
				// A loop count of 1 plays the sound once.
				musicPlayer.setLoopCount(1);
				musicPlayer.realize();
				musicPlayer.prefetch();
				musicPlayer.start();
			}
		} catch (final Exception ex) {
		}
	}

	public static void prepareShotSound() {
		try {
			// The player is built and realized only once. Prefetch runs on every call so a later
			// start is quick. If soundData[6] is null, the exception is swallowed and shotPlayer
			// stays null.
			if (shotPlayer == null) {
				InputStream stream;
				shotPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(soundData[6]), "audio/midi");
				stream.close();
				shotPlayer.setLoopCount(1);
				shotPlayer.realize();
			}
			shotPlayer.prefetch();
		} catch (final Exception ex) {
		}
	}
	
	public static void stopAllSounds() {
		try {
			if (shotPlayer != null) {
				shotPlayer.stop();
				shotPlayer.close();
				// Nulling the players makes the next playTheme or prepareShotSound create new
				// ones.
				shotPlayer = null;
			}
			if (musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.close();
				musicPlayer = null;
			}
		} catch (final Exception ex) {
		}
	}
	
	private static int readShort()
			throws IOException {
		// Big-endian: the first byte is the high one. For example, bytes 0x12 0x34 give 0x1234. At
		// end of stream each -1 masks to 0xFF.
		return ((tableStream.read() << 8) & 0xFF00) | (tableStream.read() & 0xFF);
	}

	/**
	 * Two big-endian shorts make one 32-bit value. At end of stream both reads return -1, which
	 * masks to 0xFFFF twice and gives -1, so an exhausted stream ends the header loop in
	 * readTables.
	 */
	private static int readInt2()
			throws IOException {
		return ((readShort() << 16) & 0xFFFF0000) | (readShort() & 0xFFFF);
	}

	// Table ids: 0-1 level tables, 2 object table, 3-5 event tables, 6 and up the single arrays
	private static final void storeValue(final int tableId, final int i,
			final long value) {
			// Slot order: 0-1 level tables, 2 object table, 3-5 event tables, 6 valueTable, 7
			// World.layout, 8 roomStates, 9 pickupStates, 10 secretStates, 11 inventory, 12
			// extraStates, 13 World.frames. Ids 14 and above write nothing. Values are cut to int
			// or byte to fit the destination.
			if (tableId < 2) {
				levelTables[tableId][i] = (int) value;
				return;
			}
			if (tableId < 3) {
				objectTables[tableId - 2][i] = (int) value;
				return;
			}
			if (tableId < 6) {
				eventTables[tableId - 2 - 1][i] = (int) value;
				return;
			}
			switch (tableId - 2 - 1 - 3) {
			case 0:
				valueTable[i] = (int) value;
				return;
			case 1:
				World.layout[i] = (int) value;
				return;
			case 2:
				roomStates[i] = (byte) value;
				return;
			case 3:
				pickupStates[i] = (byte) value;
				return;
			case 4:
				secretStates[i] = (byte) value;
				return;
			case 5:
				inventory[i] = (byte) value;
				return;
			case 6:
				extraStates[i] = (byte) value;
				return;
			case 7:
				World.frames[i] = (int) value;
				break;
			default:
				break;
			}
	}

	// Each table starts with a header: top 3 bits give the value encoding, the rest the length
	private static final void readTables()
			throws IOException {
		int bits = 0;
		int tableIndex = 0;
		int header;
		// Tables are read in a fixed order, and tableIndex alone picks the destination, so the
		// order in the data must match the slot order in storeValue.
		while ((header = readInt2()) != -1) {
			// Arithmetic shift of the top 3 bits. Math.abs turns a set sign bit into a positive
			// type; types 6 and 7 store nothing but still allocate the array.
			final int type = Math.abs(header >> 29);
			final int count = Math.abs(header & 0x1FFFFFFF);
			if (tableIndex < 2) {
				levelTables[tableIndex] = new int[count];
			} else if (tableIndex < 3) {
				objectTables[tableIndex - 2] = new int[count];
			} else if (tableIndex < 6) {
				eventTables[tableIndex - 2 - 1] = new int[count];
			} else {
				switch (tableIndex - 2 - 1 - 3) {
				case 0:
					valueTable = new int[count];
					break;
				case 1:
					World.layout = new int[count];
					break;
				case 2:
					roomStates = new byte[count];
					break;
				case 3:
					pickupStates = new byte[count];
					break;
				case 4:
					secretStates = new byte[count];
					break;
				case 5:
					// The table data replaces the initial 16-entry inventory, so its size comes
					// from the data.
					inventory = new byte[count];
					break;
				case 6:
					extraStates = new byte[count];
					break;
				case 7:
					World.frames = new int[count];
					break;
				default:
					break;
				}
			}
			for (int i = 0; i < count; ++i) {
				switch (type) {
				case 0: {
					int shift;
					// Type 0 packs eight flags per byte, least significant bit first. For example,
					// byte 0x05 yields 1, 0, 1, 0, 0, 0, 0, 0. A new byte is read only when i is a
					// multiple of 8.
					if ((shift = i % 8) == 0) {
						bits = tableStream.read();
					}
					storeValue(tableIndex, i, bits >> shift & 0x1L);
					break;
				}
				case 1:
					storeValue(tableIndex, i, tableStream.read());
					break;
				case 2:
					storeValue(tableIndex, i, readShort());
					break;
				case 3:
					// Type 3 is a 24-bit value: one high byte followed by a big-endian short.
					storeValue(tableIndex, i, ((tableStream.read() << 16) & 0xFF0000) | (readShort() & 0xFFFF));
					break;
				case 4:
					storeValue(tableIndex, i, readInt2());
					break;
				case 5:
					storeValue(tableIndex, i, ((readInt2() << 32) & ~0xFFFFFFFFL) | readInt2());
					break;
				default:
					break;
				}
			}
			tableIndex++;
			if (count == -1) {
				break;
			}
		}
	}
}
