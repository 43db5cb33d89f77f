package sh;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The room: hotspots, pictures, animations, the cursor and the item selector, each in a numbered
// slot. M's run loop calls update() and then the per-slot methods every frame; M's paint calls
// draw(). Slot numbers never change while the room lives, callers keep them as handles.
public class GameScreen {
   /**
    * Every slot index used below is 0..SLOTS-1; take() hands out only these.
    */
   private static final int SLOTS = 32;            // slot capacity
   /**
    * objectTypes has SLOTS + 1 entries, so objectTypes[END] can be read. take() never hands out
    * END, so that entry always reads 0, a free slot that every loop over objectOrder skips.
    */
   private static final int END = SLOTS;           // free slot that fills objectOrder past its end
   /**
    * A removed slot is not 0, so take() cannot reuse it while it is still listed in objectOrder.
    * update() sets it to 0 when it drops the slot from objectOrder.
    */
   private static final int REMOVED = -1;          // objectTypes of a removed slot until update()
   // objectTypes: 2 cursor, 4 hotspot, 7 item selector, 8 animation (the run loop switches on them)
   static final int CURSOR_TYPE = 2, HOTSPOT_TYPE = 4, SELECTOR_TYPE = 7, ANIMATION_TYPE = 8;
   static final int ITEM_FRAME = 0x30000;  // frame value that picks itemImages
   private static final int STEP = 4;              // cursor move per frame, pixels
   static final int POINTER = 151;         // default cursor picture (cursorFrame)
   static final int POINTER_OVER = 159;    // cursor over a hotspot
   static final int AIM = 139, AIM_OVER = 148;  // gun cursor, and over the target
   static final int RING = 39, RING_TOP = 89;   // action ring around the cursor
   static final int RING_MARK = 140;       // marks the chosen side of the ring
   private static final int[] MARK_X = {-8, 10, -27};   // top (examine), right (take), left (items)
   private static final int[] MARK_Y = {-25, 3, 3};
   private static final int MARK_FRAMES = 3;       // frames the chosen side stays marked
   private static final int NAME_FRAMES = 9;       // frames the item name shows in the selector
   private static final int HITS_TO_WIN = 3;
   private static final int DAMAGE_TICKS = 40;     // frames between two health losses in a fight
   private static final int DAMAGE_VIBRATE = 100;  // ms
   private static final int SHOT_SOUND = 6;
   private static final int[] TARGETS = {49, 61, 116};      // fight targets (stages 9, 13, 15)
   private static final int[] WIN_FLAGS = {25, 7, 34};
   private static final int EFFECT_FRAMES = 4, EFFECT_COLOUR = 0x00FF00;
   private static final int LABEL_COLOUR = 0xFFFFFF, LABEL_Y = 2;
   // released by loadLevel on every stage change (170: read for its width), loaded again when a room starts
   private static final int[] GLOBAL_IMAGES = {39, 85, 89, 94, 96, 104, 105, 106, 107, 108, 110,
         112, 113, 116, 118, 120, 122, 123, 131, 134, 139, 140, 148, 151, 156, 157, 159, 170};

   static Image[] images;
   static M game;
   static MenuCanvas canvas;
   /**
    * Static, so it is shared by every GameScreen. prepare() allocates 128 entries, and ids 128 and
    * above are never mapped.
    */
   static int[] slotOf;        // object id -> slot; null = a new room starts
   static int activeSlot = -1; // fight target slot
   static int phase = 4;       // 4 = no fight running
   static int markerState = -1; // hits on the target
   static int subState;
   static int baseX, baseY;    // the target sits at base + offsets pair (offsetIndex)
   static int aimX, aimY;
   static int offsetIndex;
   static int markX, markY;    // target position - 5
   static int subTicks;        // frames of the running fight
   static long lastTime, startTime, stageStart;
   static int[] offsets;       // arrays.bin table 7: x,y pairs around the base point
   static int[] frames;        // arrays.bin table 13
   static Image[] itemImages;  // by image id (M.itemIcons[item]); null = reload

   /**
    * One entry more than the other per-slot arrays; see END.
    */
   byte[] objectTypes = new byte[SLOTS + 1];
   byte[] objectOrder = new byte[SLOTS];
   byte objectCount;
   int[] frame = new int[SLOTS];
   int[] x = new int[SLOTS];
   int[] y = new int[SLOTS];
   long[] size = new long[SLOTS];      // width in bits 8..15, height in bits 0..7
   long[] objects = new long[SLOTS];   // id in bits 0..15, kind in bits 16..23
   int[][] animations = new int[SLOTS][];
   long[] frameDelays = new long[SLOTS];
   boolean[] looping = new boolean[SLOTS];
   private String[] labels = new String[SLOTS];
   private byte[] layer = new byte[SLOTS];
   private int[] state = new int[SLOTS];
   int keyCode = Integer.MIN_VALUE;
   int selected = -1;
   int cursorSlot = -1;
   int cursorFrame = POINTER;
   int selectorSlot = -1;
   boolean busy;               // the action ring is open
   int selectedObject = -1;
   byte selectedItem;
   private int hovered = -1;
   private int ringSlot = -1;  // hotspot the ring was opened on
   private int ringSide = -1;  // chosen side, -1 = none yet
   private int ringTimer;
   private int effectTimer;
   private boolean orderChanged;

   /**
    * game and canvas are static, so the screen built last sets them for all code in this class.
    * prepare() runs at once and indexes images, so images must already be allocated.
    */
   GameScreen(M game, MenuCanvas canvas) {
      GameScreen.game = game;
      GameScreen.canvas = canvas;
      prepare();
   }

   /**
    * Two text ids per item from 0x500 on. For example, item 3 gives 0x506.
    */
   static int itemTextId(int item) {
      return 0x500 + (item << 1);
   }

   void addObject(String label, int id, int kind, int x, int y, int w, int h) {
      addFlaggedObject(label, id, kind, x, y, w, h, (byte) 0);
   }

   void addFlaggedObject(String label, int id, int kind, int x, int y, int w, int h, byte flag) {
      int s = take(HOTSPOT_TYPE, x, y, -1, flag);
      if (s != -1) {
         labels[s] = label;
         // Width and height are cut to 0..255. For example, w 40 and h 20 give 0x2814, and w 300
         // is stored as 44.
         size[s] = (w & 0xff) << 8 | (h & 0xff);
         // An id of -1 masks to 0xffff, the same value take() writes for a slot with no id.
         objects[s] = (long) (kind & 0xff) << 16 | (id & 0xffff);
         // Ids outside slotOf still get a hotspot but no id-to-slot entry. slotOf is not null here
         // because take() has just run prepare().
         if (id >= 0 && id < slotOf.length) {
            slotOf[id] = s;
         }
      }
   }

   int addAnimation(int x, int y, int[] frames, long delay, byte layer) {
      // frames must hold at least one entry: frames[0] is the starting picture.
      int s = take(ANIMATION_TYPE, x, y, frames[0], layer);
      if (s != -1) {
         int[] a = new int[frames.length + 1];
         // The frames are copied from a[1] on, and a[0] starts at 1, the index of the first copied
         // frame.
         a[0] = 1;
         System.arraycopy(frames, 0, a, 1, frames.length);
         animations[s] = a;
         frameDelays[s] = delay;
         looping[s] = true;
      }
      return s;
   }

   // The cursor; data (an outline colour) is not used.
   int addCursor(int base, byte type, int x, int y, long data, byte layer) {
      // Set even when take() finds no slot. moveObject() falls back to cursorFrame whenever the
      // cursor is not over a hotspot.
      cursorFrame = base;
      return take(type, x, y, base, layer);
   }

   void setFocus(int slot) {
      selected = slot;
   }

   // Once per frame before the keys are read, and after a one-shot animation ends.
   void update() {
      // Runs first, so a new room empties the slots before the order is rebuilt.
      prepare();
      if (orderChanged) {
         // drop removed slots and keep the rest sorted by layer, in insertion order
         int n = 0;
         for (int i = 0; i < (objectCount & 0xff); i++) {
            int s = objectOrder[i] & 0xff;
            if (objectTypes[s] > 0) {
               int j = n++;
               // This sorts in place, and it is safe because n never passes i: each write lands on
               // an entry already read. The comparison is strict, so equal layers keep their
               // insertion order.
               for (; j > 0 && layer[objectOrder[j - 1] & 0xff] > layer[s]; j--) {
                  objectOrder[j] = objectOrder[j - 1];
               }
               objectOrder[j] = (byte) s;
            } else if (objectTypes[s] == REMOVED) {
               objectTypes[s] = 0;
            }
         }
         objectCount = (byte) n;
         // the run loop may still read past the new count in this frame
         for (; n < SLOTS; n++) {
            objectOrder[n] = (byte) END;
         }
         orderChanged = false;
      }
      if (effectTimer > 0) {
         effectTimer--;
      }
      if (selectorSlot != -1 && state[selectorSlot] > 0) {
         state[selectorSlot]--;
      }
   }

   // The cursor: moves, the action ring and the gun.
   void moveObject(int slot) {
      if (ringSlot != -1) {
         ring();
         return;
      }
      // No key reaches the cursor while the ring, a menu or the item selector is open.
      int key = busy || game.menuOpen || selectorSlot != -1 ? Integer.MIN_VALUE : keyCode;
      int dx = 0;
      int dy = 0;
      // Each direction takes a negative code or a keypad digit: 50 KEY_NUM2 up, 56 KEY_NUM8 down,
      // 52 KEY_NUM4 left, 54 KEY_NUM6 right.
      switch (key) {
         case -1:
         case 50:
            dy = -STEP;
            break;
         case -2:
         case 56:
            dy = STEP;
            break;
         case -3:
         case 52:
            dx = -STEP;
            break;
         case -4:
         case 54:
            dx = STEP;
            break;
         default:
            break;
      }
      // Keeps the cursor inside the buffer. For example, x 2 moved by -4 stops at 0, and with
      // bufferWidth 240 the right limit is 239.
      x[slot] = Math.max(0, Math.min(x[slot] + dx, game.bufferWidth - 1));
      y[slot] = Math.max(0, Math.min(y[slot] + dy, game.bufferHeight - 1));
      hovered = -1;
      // The first hit in objectOrder wins. Among overlapping hotspots, the one with the lowest
      // layer (drawn first) is hovered.
      for (int i = 0; i < (objectCount & 0xff); i++) {
         int s = objectOrder[i] & 0xff;
         if (objectTypes[s] == HOTSPOT_TYPE && inside(s, x[slot], y[slot])) {
            hovered = s;
            break;
         }
      }
      // Read from the frame before this move updates it.
      boolean aiming = frame[slot] == AIM || frame[slot] == AIM_OVER;
      if (key == -5 || key == 20 || key == 53) {
         canvas.actionTaken = true;
         if (aiming) {
            aiming = shoot(slot);
         } else if (hovered != -1) {
            int kind = (int) (objects[hovered] >> 16) & 0xff;
            // Kinds 0 and 2 act at once as action 1. Any other kind opens the ring on that
            // hotspot.
            if (kind == 0 || kind == 2) {
               game.onObjectAction(1, (int) objects[hovered] & 0xffff);
            } else {
               ringSlot = hovered;
               ringSide = -1;
               busy = true;
            }
         }
      }
      if (aiming) {
         frame[slot] = activeSlot != -1 && inside(activeSlot, x[slot], y[slot]) ? AIM_OVER : AIM;
      } else {
         // When shoot() has returned false, this also swaps the gun picture back to the pointer.
         frame[slot] = hovered != -1 ? POINTER_OVER : cursorFrame;
      }
   }

   // A hotspot's frame logic: the fight target costs the player health on a timer.
   void checkTrigger(int slot) {
      // Short-circuit order matters: subTicks counts only frames of a running fight with no menu
      // or lock. M.menuLocked is set by MenuCanvas.hideNotify while the canvas is hidden. With
      // DAMAGE_TICKS 40, health drops on every 40th counted frame.
      if (slot != activeSlot || phase == 4 || game.menuOpen || M.menuLocked || ++subTicks % DAMAGE_TICKS != 0) {
         return;
      }
      if (--game.health > 0) {
         M.vibrate(DAMAGE_VIBRATE);
      } else {
         // Clamped so health never stays below 0. The fight ends before action 6 is reported.
         game.health = 0;
         phase = 4;
         game.onObjectAction(6, (int) objects[slot] & 0xffff);
      }
   }

   void remove(int slot) {
      // Out-of-range, free and already removed slots return here, so removing a slot twice has no
      // further effect.
      if (slot < 0 || slot >= SLOTS || objectTypes[slot] <= 0) {
         return;
      }
      objectTypes[slot] = REMOVED;
      // -1 is the no-picture value that draw() checks for.
      frame[slot] = -1;
      orderChanged = true;
      if (slot == selectorSlot) {
         selectorSlot = -1;
      }
      if (slot == selectedObject) {
         selectedObject = -1;
      }
      if (slot == hovered) {
         hovered = -1;
      }
      if (slot == ringSlot) {
         closeRing();
      }
      if (slot == activeSlot) {
         activeSlot = -1;
      }
      int id = (int) objects[slot] & 0xffff;
      // The entry is cleared only if it still points at this slot, so a newer slot with the same
      // id keeps its mapping. The no-id value 0xffff fails the length check.
      if (slotOf != null && id < slotOf.length && slotOf[id] == slot) {
         slotOf[id] = -1;
      }
   }

   // An item changed: the open selector shows it.
   void refresh(byte item) {
      // item must be a valid index into M.inventory. An item that is not held leaves the selector
      // unchanged.
      if (selectorSlot != -1 && M.inventory[item] != 0) {
         selectedItem = item;
         // The high half 3 makes draw() look the picture up in itemImages. For example, icon 96
         // gives 0x30060.
         frame[selectorSlot] = ITEM_FRAME | M.itemIcons[item];
      }
   }

   // For the selector: frames to show the item name.
   void setObjectState(int slot, int value) {
      state[slot] = value;
   }

   // A short flash of the screen border (kind 2: a healing step).
   void showEffect(byte kind) {
      // The border shows for EFFECT_FRAMES frames; update() counts the timer down.
      effectTimer = EFFECT_FRAMES;
   }

   void draw(Graphics g, int dx, int dy) {
      for (int i = 0; i < (objectCount & 0xff); i++) {
         int s = objectOrder[i] & 0xff;
         int type = objectTypes[s];
         if (type <= 0) {
            continue;
         }
         int px = x[s] - dx;
         int py = y[s] - dy;
         // While the ring is open, it is drawn in place of the slot set by setFocus(), and that
         // slot's own picture is skipped.
         if (s == selected && ringSlot != -1) {
            put(g, images[RING], px, py, Graphics.HCENTER | Graphics.VCENTER);
            put(g, images[RING_TOP], px + 2, py, Graphics.HCENTER | Graphics.VCENTER);
            if (ringSide != -1) {
               put(g, images[RING_MARK], px + MARK_X[ringSide], py + MARK_Y[ringSide], Graphics.TOP | Graphics.LEFT);
            }
            continue;
         }
         int f = frame[s];
         // Only a high half of exactly 3 selects itemImages. For example, 0x30060 is item picture
         // 96, and 151 is global picture 151.
         Image[] bank = f >>> 16 == 3 ? itemImages : images;
         if (f != -1 && bank != null && (f & 0xffff) < bank.length) {
            // Cursor and selector are drawn centered on x, y. Every other slot uses x, y as its
            // top left corner, which matches inside().
            put(g, bank[f & 0xffff], px, py, type == CURSOR_TYPE || type == SELECTOR_TYPE
                  ? Graphics.HCENTER | Graphics.VCENTER : Graphics.TOP | Graphics.LEFT);
         }
      }
      // Saved and restored at the end, so the caller's colour is unchanged.
      int colour = g.getColor();
      String text = null;
      // While its timer runs, the selected item's name replaces the hover label.
      if (selectorSlot != -1 && state[selectorSlot] > 0) {
         text = game.lookupText(itemTextId(selectedItem));
      } else if (hovered != -1) {
         text = labels[hovered];
      }
      if (text != null) {
         if (M.font != null) {
            g.setFont(M.font);
         }
         g.setColor(LABEL_COLOUR);
         ScreenLayer.drawString(g, text, MenuCanvas.screenWidth >> 1, LABEL_Y, Graphics.TOP | Graphics.HCENTER);
      }
      if (effectTimer > 0) {
         g.setColor(EFFECT_COLOUR);
         g.drawRect(0, 0, MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1);
      }
      g.setColor(colour);
   }

   private static void put(Graphics g, Image image, int x, int y, int anchor) {
      if (image != null) {
         g.drawImage(image, x, y, anchor);
      }
   }

   private boolean inside(int s, int px, int py) {
      // Half-open box. For example, x 10 with w 20 covers 10..29.
      int w = (int) (size[s] >> 8) & 0xff;
      int h = (int) size[s] & 0xff;
      return px >= x[s] && px < x[s] + w && py >= y[s] && py < y[s] + h;
   }

   // A new room empties the slots and reloads the images loadLevel released.
   private void prepare() {
      // A null slotOf marks a new room: every slot is emptied and the room state is reset.
      if (slotOf == null) {
         slotOf = new int[128];
         for (int i = 0; i < slotOf.length; i++) {
            slotOf[i] = -1;
         }
         for (int s = 0; s < SLOTS; s++) {
            objectTypes[s] = 0;
            animations[s] = null;
         }
         objectCount = 0;
         orderChanged = false;
         selected = cursorSlot = selectorSlot = selectedObject = hovered = -1;
         closeRing();
         activeSlot = -1;
         phase = 4;
         markerState = -1;
         effectTimer = 0;
         for (int i = 0; i < GLOBAL_IMAGES.length; i++) {
            if (images[GLOBAL_IMAGES[i]] == null) {
               M.requestImage(GLOBAL_IMAGES[i]);
            }
         }
         M.loadPendingImages();
      }
      if (itemImages == null) {
         // the item pictures are global images, indexed by their image id
         for (int i = 0; i < M.itemIcons.length; i++) {
            if (images[M.itemIcons[i]] == null) {
               M.requestImage(M.itemIcons[i]);
            }
         }
         M.loadPendingImages();
         // itemImages refers to images itself, so an item picture is indexed by its global image
         // id.
         itemImages = images;
      }
   }

   /**
    * Takes the lowest free slot and returns -1 when all SLOTS are in use. The new slot goes to the
    * end of objectOrder, and update() sorts it by layer.
    */
   private int take(int type, int px, int py, int f, byte l) {
      prepare();
      for (int s = 0; s < SLOTS; s++) {
         if (objectTypes[s] == 0) {
            objectTypes[s] = (byte) type;
            x[s] = px;
            y[s] = py;
            frame[s] = f;
            layer[s] = l;
            // 0xffff is outside slotOf, so remove() leaves slotOf alone for a slot without an id.
            objects[s] = 0xffff;  // no id
            // objectCount never exceeds SLOTS, because a removed slot stays in objectOrder and is
            // not reused until update() drops it.
            objectOrder[objectCount & 0xff] = (byte) s;
            objectCount++;
            orderChanged = true;
            return s;
         }
      }
      return -1;
   }

   // Open ring: up examines, right takes or operates, left opens the item selector; any other
   // key closes it. The chosen side stays marked for a few frames before the action runs.
   private void ring() {
      if (ringSide != -1) {
         // The ring closes before the action runs, so the action may open the ring or the selector
         // again.
         if (--ringTimer <= 0) {
            int target = ringSlot;
            int side = ringSide;
            closeRing();
            if (side == 2) {
               openSelector(target);
            } else {
               // Side 0 (top) reports action 3; side 1 (right) reports action 1.
               game.onObjectAction(side == 0 ? 3 : 1, (int) objects[target] & 0xffff);
            }
         }
         return;
      }
      if (keyCode == Integer.MIN_VALUE || game.menuOpen) {
         return;
      }
      canvas.actionTaken = true;
      switch (keyCode) {
         case -1:
         case 50:
            ringSide = 0;
            break;
         case -4:
         case 54:
            ringSide = 1;
            break;
         case -3:
         case 52:
            ringSide = 2;
            break;
         default:
            closeRing();
            return;
      }
      // The chosen side stays marked for MARK_FRAMES calls of ring(), and then the action runs.
      ringTimer = MARK_FRAMES;
   }

   private void closeRing() {
      ringSlot = -1;
      ringSide = -1;
      busy = false;
   }

   private void openSelector(int target) {
      int item = 0;
      // Opens on the first held item among 0..15. With no item held, or nothing set by setFocus(),
      // nothing opens.
      while (item < 16 && M.inventory[item] == 0) {
         item++;
      }
      if (item == 16 || selected == -1) {
         return;
      }
      // The selector sits on the position of the focused slot at layer 3.
      int s = take(SELECTOR_TYPE, x[selected], y[selected], ITEM_FRAME | M.itemIcons[item], (byte) 3);
      if (s != -1) {
         selectorSlot = s;
         selectedItem = (byte) item;
         selectedObject = target;
         state[s] = NAME_FRAMES;
      }
   }

   // Fire with the gun. Returns whether the gun stays up: with no target in the room or no
   // round left it is lowered, so the ring (and the items, to reload) can be reached again.
   private boolean shoot(int cursor) {
      if (activeSlot == -1 || game.rounds <= 0) {
         return false;
      }
      // A shot uses a round and plays the sound even when it misses.
      game.rounds--;
      M.pendingTrack = SHOT_SOUND;
      if (!inside(activeSlot, x[cursor], y[cursor])) {
         return true;
      }
      // markerState advances only while a fight runs. Starting from -1, the first three hits move
      // the target and the fourth ends the fight.
      if (phase != 4 && ++markerState < HITS_TO_WIN) {
         // the target jumps to another pair of its group of three
         int group = offsetIndex - offsetIndex % 3;
         // group is offsetIndex rounded down to a multiple of 3, and % 3 keeps the result inside
         // that group. For example, offsetIndex 4 is in group 3; a draw of 0 gives 5 and a draw of
         // 1 gives 3.
         offsetIndex = group + (offsetIndex - group + 1 + M.nextRandom(2)) % 3;
         // offsets holds x,y pairs, so pair n starts at 2n. For example, baseX 100 with offset x
         // 30 gives markX 120, and the target moves to x 125.
         markX = baseX + offsets[offsetIndex << 1] - 10;
         markY = baseY + offsets[(offsetIndex << 1) + 1] - 10;
         x[activeSlot] = markX + 5;
         y[activeSlot] = markY + 5;
         return true;
      }
      int id = (int) objects[activeSlot] & 0xffff;
      // WIN_FLAGS runs parallel to TARGETS. For example, target id 61 sets flag 7.
      for (int i = 0; i < TARGETS.length; i++) {
         if (TARGETS[i] == id) {
            M.eventFlags[WIN_FLAGS[i]] = true;
         }
      }
      remove(activeSlot);
      phase = 4;
      activeSlot = -1;
      markerState = -1;
      // false lowers the gun.
      return false;
   }
}
