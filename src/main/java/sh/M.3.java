package sh;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet implements Runnable {
    private MenuCanvas canvas = new MenuCanvas(this);
    boolean dirty2 = false;
    static int frameCount;
    static int focusIndex;
    boolean active3 = false;
    static int fontHeight;
    String message;
    static boolean reachedEnd = false;
    /**
     * Indexed by image id. Here 0 means the id is pending and -1 means loadAndDraw has handled it,
     * and the array length bounds the scan.
     */
    private static int[] flags;
    private static InputStream resourceStream;
    /**
     * This value selects the naming, variant and draw tables in loadAndDraw. The values acted on
     * there are 0 to 3 and 8 to 21.
     */
    private static int nextState;
    /**
     * Read in state 9 for image 4 and in state 20 to gate plain decoding.
     */
    private boolean doorOpened;
    private Graphics bufferGraphics = null;
    Image backBuffer;
    int screenWidth;
    static byte[] saveData;

    // Loads and draws the next pending image; returns 0 if one was handled, -1 if none is left.
    private synchronized int loadAndDraw() {
        // Only one thread at a time runs this method on this instance, so the scan, the buffer
        // swaps and the flag writes happen together. Ids are visited in ascending order, so an id
        // can rely only on lower ids having been loaded in the same pass. A flag of 0 means the id
        // is still to handle.
        for (int spriteId = 0; spriteId < flags.length; spriteId++) {
            if (flags[spriteId] != 0) continue;
            // && binds tighter than ||, so the last term reads (spriteId == 5 && nextState == 20).
            // Ids 61, 3, 10 and 0 are decoded again on every visit even when cached, because their
            // pixels depend on nextState. Any other id that is already cached is passed over with
            // its flag left at 0, so this method neither draws nor marks it.
            if (SpriteBank.images[spriteId] == null || (spriteId == 61 || spriteId == 3 || spriteId == 10 || spriteId == 0 || spriteId == 5 && nextState == 20)) {
                try {
                    // This runs before the whole PNG is buffered, since the read loop can grow a
                    // buffer as large as the file.
                    System.gc();
                    // The file is named by its id; for example, id 61 reads "/61.png".
                    openResource("/" + String.valueOf(spriteId) + ".png");
                    ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
                    int read;
                    // read() returns -1 only at the end of the stream, so the file is copied one
                    // byte at a time until then.
                    while ((read = resourceStream.read()) != -1) {
                        imageBuffer.write(read);
                    }
                    closeResource();
                    byte[] rawBytes = imageBuffer.toByteArray();
                    System.gc();
                    int length = rawBytes.length;
                    int variant = 0;
                    String imageName = null;
                    boolean isLight = false;
                    try {
                        // This path is taken for any id other than the four shared ones, for all
                        // four in state 0, and for 61 in state 13. Example: in state 13, id 3 goes
                        // to the else branch with variant 6, while id 61 is decoded as a plain
                        // image.
                        if (spriteId != 61 && spriteId != 3 && spriteId != 10 && spriteId != 0 || nextState == 0 || spriteId == 61 && nextState == 13) {
                            // In state 8, ids 2, 60 and 19 get named variant 1, and every other id
                            // is decoded as a plain image.
                            if (nextState == 8) {
                                imageName = null;
                                switch (spriteId) {
                                    case 2: {
                                        imageName = "final_wall";
                                        break;
                                    }
                                    case 60: {
                                        imageName = "final_blood";
                                        break;
                                    }
                                    case 19: {
                                        imageName = "final_chair";
                                    }
                                }
                                if (imageName != null) {
                                    // A new stream is built over rawBytes because the resource
                                    // stream was already read to its end and closed.
                                    SpriteBank.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else {
                                    SpriteBank.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else if (nextState == 1) {
                                imageName = null;
                                switch (spriteId) {
                                    case 25: {
                                        imageName = "d_off_desk";
                                        break;
                                    }
                                    case 34: {
                                        imageName = "d_off_shelf1";
                                        break;
                                    }
                                    case 33: {
                                        imageName = "d_off_shelf2";
                                        break;
                                    }
                                    case 149: {
                                        imageName = "d_off_paper1";
                                        break;
                                    }
                                    case 135: {
                                        imageName = "d_off_paper3";
                                        break;
                                    }
                                    case 111: {
                                        imageName = "d_off_deadplant";
                                        break;
                                    }
                                    case 67: {
                                        imageName = "d_off_drawer";
                                    }
                                }
                                if (imageName != null) {
                                    SpriteBank.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else {
                                    SpriteBank.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else if (nextState == 20) {
                                imageName = null;
                                switch (spriteId) {
                                    case 17: {
                                        imageName = "e_s_room_shelf1";
                                        break;
                                    }
                                    case 5: {
                                        // In state 20, the bytes of id 5 are decoded as
                                        // "e_s_room_ceiling" into slot 171, not slot 5.
                                        // SpriteBank.images therefore needs at least 172 slots.
                                        // imageName stays null, so slot 5 itself is filled below
                                        // only when it is empty and doorOpened is set.
                                        SpriteBank.images[171] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), "e_s_room_ceiling", 1);
                                    }
                                }
                                if (imageName != null) {
                                    SpriteBank.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else if (SpriteBank.images[spriteId] == null && this.doorOpened) {
                                    SpriteBank.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else {
                                SpriteBank.images[spriteId] = Image.createImage(rawBytes, 0, length);
                            }
                        } else {
                            // Each of the four shared ids maps to one name, and nextState picks
                            // its variant below.
                            switch (spriteId) {
                                case 0: {
                                    imageName = "walls";
                                    break;
                                }
                                case 3: {
                                    imageName = "ceiling";
                                    break;
                                }
                                case 61: {
                                    isLight = true;
                                    imageName = "light";
                                    break;
                                }
                                case 10: {
                                    imageName = "floor";
                                }
                            }
                            // States not listed here keep variant 0. Example: state 2 gives
                            // variant 3 to all four shared ids, and state 17 gives 5 to walls,
                            // ceiling and floor.
                            switch (nextState) {
                                case 1: {
                                    variant = 1;
                                    break;
                                }
                                case 2: {
                                    variant = 3;
                                    break;
                                }
                                case 17: {
                                    // isLight is set only for id 61 and is read only here.
                                    if (!isLight) {
                                        variant = 5;
                                        break;
                                    }
                                    // the light in state 17 uses the same variant as state 3
                                }
                                case 3: {
                                    variant = 2;
                                    break;
                                }
                                case 8: {
                                    variant = 7;
                                    break;
                                }
                                case 13: {
                                    variant = 6;
                                    break;
                                }
                                case 14: 
                                case 15: 
                                case 16: {
                                    variant = 4;
                                }
                            }
                            SpriteBank.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, variant);
                        }
                    } catch (Exception e) {}
                    System.gc();
                    // The id is marked handled before any drawing starts. A draw below that throws
                    // still leaves it done, and the next call moves on.
                    flags[spriteId] = -1;
                    // serviceRepaints blocks until the queued repaint has been painted. The canvas
                    // therefore shows each step before the next file is read.
                    if (reachedEnd) {
                        ((Canvas) this.canvas).repaint();
                        ((Canvas) this.canvas).serviceRepaints();
                    }
                    if (nextState == 21) {
                        switch (spriteId) {
                            case 18: {
                                // Anchor 20 is Graphics.TOP (16) | Graphics.LEFT (4), so every x,
                                // y in this method is the top-left corner of the image.
                                this.bufferGraphics.drawImage(SpriteBank.images[18], 56, 55, 20);
                                releaseImage(18);
                            }
                        }
                    } else if (nextState != 18 && nextState != 19) {
                        // This block is not keyed by spriteId. Every id handled in state 20 draws
                        // 171, flips the buffer vertically once and draws the five images below
                        // it. The number of flips therefore equals the number of ids handled in
                        // this state.
                        if (nextState == 20) {
                            this.bufferGraphics.drawImage(SpriteBank.images[171], 0, 134, 20);
                            // A Graphics draws only into the image it came from. It is dropped
                            // before the buffer is replaced, and a new one is taken from the new
                            // buffer; drawing through the old one would land in the discarded
                            // image. The returned image must be mutable, since Image.getGraphics
                            // throws IllegalStateException for an immutable one.
                            this.bufferGraphics = null;
                            this.backBuffer = flipVertical(this.backBuffer);
                            this.bufferGraphics = this.backBuffer.getGraphics();
                            this.bufferGraphics.drawImage(SpriteBank.images[5], 0, 134, 20);
                            this.bufferGraphics.drawImage(SpriteBank.images[21], 142, 149, 20);
                            this.bufferGraphics.drawImage(SpriteBank.images[2], 28, 49, 20);
                            this.bufferGraphics.drawImage(SpriteBank.images[17], 184, 70, 20);
                            this.bufferGraphics.drawImage(SpriteBank.images[24], -23, 47, 20);
                        } else if (nextState == 9) {
                            switch (spriteId) {
                                case 23: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[23], 0, 47, 20);
                                    releaseImage(23);
                                    break;
                                }
                                case 8: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[8], 181, 61, 20);
                                    releaseImage(8);
                                    break;
                                }
                                case 38: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[38], 0, 122, 20);
                                    releaseImage(38);
                                    break;
                                }
                                case 150: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[150], 66, 74, 20);
                                    releaseImage(150);
                                    break;
                                }
                                case 142: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[142], 86, 12, 20);
                                    releaseImage(142);
                                    break;
                                }
                                case 129: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[129], 206, 102, 20);
                                    releaseImage(129);
                                    break;
                                }
                                case 79: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[79], 94, 148, 20);
                                    releaseImage(79);
                                    break;
                                }
                                case 71: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[71], 157, 112, 20);
                                    releaseImage(71);
                                    break;
                                }
                                case 42: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[42], 136, 68, 20);
                                    this.bufferGraphics.drawImage(SpriteBank.images[42], 59, 63, 20);
                                    releaseImage(42);
                                    break;
                                }
                                case 4: {
                                    // Once doorOpened is set, image 4 is drawn with no flip. The
                                    // first time, the buffer is flipped vertically after the draw
                                    // and doorOpened is set. The same flag also gates plain
                                    // decoding in state 20.
                                    if (this.doorOpened) {
                                        this.bufferGraphics.drawImage(SpriteBank.images[4], 2, 0, 20);
                                        releaseImage(4);
                                        break;
                                    }
                                    this.bufferGraphics.drawImage(SpriteBank.images[4], 2, 0, 20);
                                    releaseImage(4);
                                    this.bufferGraphics = null;
                                    this.backBuffer = flipVertical(this.backBuffer);
                                    this.bufferGraphics = this.backBuffer.getGraphics();
                                    // load image 4 once more for the second half
                                    flags[4] = 0;
                                    this.doorOpened = true;
                                    break;
                                }
                                case 48: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[48], 210, 141, 20);
                                    releaseImage(48);
                                    break;
                                }
                                case 2: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[2], 27, 58, 20);
                                    releaseImage(2);
                                }
                            }
                        } else if (nextState == 10 || nextState == 11 || nextState == 12) {
                            switch (spriteId) {
                                case 2: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[2], 27, 58, 20);
                                    releaseImage(2);
                                    break;
                                }
                                case 4: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[4], 2, 0, 20);
                                    releaseImage(4);
                                    break;
                                }
                                case 5: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[5], 0, 134, 20);
                                    releaseImage(5);
                                    break;
                                }
                                case 8: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[8], 181, 61, 20);
                                    break;
                                }
                                case 23: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[23], 0, 47, 20);
                                    releaseImage(23);
                                }
                            }
                            // The draws specific to 10, 11 or 12 follow the ones those states
                            // share above.
                            if (nextState == 10) {
                                switch (spriteId) {
                                    case 9: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[9], 79, 71, 20);
                                        releaseImage(9);
                                    }
                                }
                            } else if (nextState == 11) {
                                switch (spriteId) {
                                    case 19: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[19], 63, 89, 20);
                                        releaseImage(19);
                                        break;
                                    }
                                    case 56: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[56], 196, 84, 20);
                                        releaseImage(56);
                                        break;
                                    }
                                    case 6: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[6], 109, 13, 20);
                                        releaseImage(6);
                                        break;
                                    }
                                    case 52: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[52], 92, 68, 20);
                                        releaseImage(52);
                                        break;
                                    }
                                    case 58: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[58], 0, 73, 20);
                                        releaseImage(58);
                                        break;
                                    }
                                    case 60: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[60], 115, 122, 20);
                                        releaseImage(60);
                                    }
                                }
                            } else if (nextState == 12) {
                                switch (spriteId) {
                                    case 6: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[6], 109, 13, 20);
                                        releaseImage(6);
                                        break;
                                    }
                                    case 19: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[19], 63, 89, 20);
                                        releaseImage(19);
                                        break;
                                    }
                                    case 62: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[62], 37, 150, 20);
                                        releaseImage(62);
                                        break;
                                    }
                                    case 52: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[52], 92, 68, 20);
                                        releaseImage(52);
                                        break;
                                    }
                                    case 54: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[54], 60, 92, 20);
                                        releaseImage(54);
                                        break;
                                    }
                                    case 78: {
                                        this.bufferGraphics.drawImage(SpriteBank.images[78], 118, 139, 20);
                                        releaseImage(78);
                                    }
                                }
                            }
                        } else {
                            switch (spriteId) {
                                case 0: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[0], 0, 32, 20);
                                    releaseImage(0);
                                    break;
                                }
                                case 3: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[3], 0, 0, 20);
                                    releaseImage(3);
                                    break;
                                }
                                // The floor is drawn in every state except 8. In states 2, 3 and
                                // 14 to 17 the buffer is then flipped horizontally, so every
                                // higher id in those states is drawn onto the mirrored frame.
                                case 10: {
                                    if (nextState != 8) {
                                        this.bufferGraphics.drawImage(SpriteBank.images[10], 0, 137, 20);
                                        releaseImage(10);
                                    }
                                    if (nextState != 3 && nextState != 2 && nextState != 14 && nextState != 15 && nextState != 16 && nextState != 17) break;
                                    this.bufferGraphics = null;
                                    this.backBuffer = flipHorizontal(this.backBuffer);
                                    this.bufferGraphics = this.backBuffer.getGraphics();
                                    System.gc();
                                }
                            }
                            // The label lets the state 17 cases leave both switches at once. A
                            // plain break there leaves only the inner switch.
                            block59: switch (nextState) {
                                case 1: {
                                    switch (spriteId) {
                                        case 149: {
                                            // The buffer is flipped, 149 and 111 are drawn, then
                                            // it is flipped back. Both images land in the opposite
                                            // orientation to the images drawn around them.
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            this.bufferGraphics.drawImage(SpriteBank.images[149], 0, 111, 20);
                                            // Image 111 is below 149, so in state 1 it was already
                                            // loaded under "d_off_deadplant" on its own turn,
                                            // where no case matched. It is drawn here together
                                            // with 149.
                                            this.bufferGraphics.drawImage(SpriteBank.images[111], 9, 98, 20);
                                            releaseImage(111);
                                            releaseImage(149);
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            break;
                                        }
                                        case 65: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[65], 141, 116, 20);
                                            releaseImage(65);
                                            break;
                                        }
                                        case 101: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[101], 208, 84, 20);
                                            releaseImage(101);
                                            break;
                                        }
                                        case 61: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[61], 87, 18, 20);
                                            releaseImage(61);
                                            break;
                                        }
                                        case 59: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[59], 0, 95, 20);
                                            releaseImage(59);
                                            break;
                                        }
                                        case 135: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[135], 84, 89, 20);
                                            releaseImage(135);
                                            break;
                                        }
                                        case 34: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[34], 120, 81, 20);
                                            releaseImage(34);
                                            // From here on the buffer stays flipped, so the higher
                                            // ids of state 1 (59, 61, 65, 101, 135) are drawn onto
                                            // the mirrored frame. Id 149 flips back for its own
                                            // two draws and then flips again.
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            break;
                                        }
                                        case 33: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[33], 200, 48, 20);
                                            releaseImage(33);
                                            break;
                                        }
                                        case 25: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[25], 0, 105, 20);
                                            releaseImage(25);
                                        }
                                    }
                                    break;
                                }
                                case 0: {
                                    switch (spriteId) {
                                        case 70: {
                                            // Image 81 has a higher id than 70, so this ascending
                                            // scan has not loaded it yet. It is drawn only if its
                                            // slot was filled earlier. Otherwise drawImage gets
                                            // null and throws, and the outer catch ends the call.
                                            this.bufferGraphics.drawImage(SpriteBank.images[81], 95, 46, 20);
                                            this.bufferGraphics.drawImage(SpriteBank.images[70], 93, 60, 20);
                                            releaseImage(81);
                                            releaseImage(70);
                                            break;
                                        }
                                        case 44: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[44], 36, 84, 20);
                                            releaseImage(44);
                                            break;
                                        }
                                        case 111: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[111], 102, 104, 20);
                                            releaseImage(111);
                                            break;
                                        }
                                        case 135: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[135], 84, 89, 20);
                                            releaseImage(135);
                                            break;
                                        }
                                        case 36: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[36], 76, 107, 20);
                                            releaseImage(36);
                                            break;
                                        }
                                        case 149: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[149], 0, 111, 20);
                                            releaseImage(149);
                                            break;
                                        }
                                        case 34: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[34], 120, 81, 20);
                                            releaseImage(34);
                                            break;
                                        }
                                        case 33: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[33], 200, 48, 20);
                                            releaseImage(33);
                                            break;
                                        }
                                        case 25: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[25], 0, 105, 20);
                                            releaseImage(25);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (spriteId) {
                                        case 77: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[77], 35, 82, 20);
                                            // Images 46, 28, 49 and 7 are all below 77, so the
                                            // ascending scan has already loaded them. Their own
                                            // turns in state 2 match no case and draw nothing.
                                            // They stay in the bank until this composite draws and
                                            // releases them together.
                                            this.bufferGraphics.drawImage(SpriteBank.images[46], 49, 105, 20);
                                            this.bufferGraphics.drawImage(SpriteBank.images[28], 32, 0, 20);
                                            this.bufferGraphics.drawImage(SpriteBank.images[49], 7, 104, 20);
                                            this.bufferGraphics.drawImage(SpriteBank.images[7], 80, 110, 20);
                                            releaseImage(7);
                                            releaseImage(77);
                                            releaseImage(46);
                                            releaseImage(28);
                                            releaseImage(49);
                                            break;
                                        }
                                        case 99: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[99], 193, 150, 20);
                                            releaseImage(99);
                                            break;
                                        }
                                        case 86: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[86], 192, 93, 20);
                                            releaseImage(86);
                                            break;
                                        }
                                        case 84: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[84], 237, 89, 20);
                                            releaseImage(84);
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    switch (spriteId) {
                                        case 22: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[22], 47, 56, 20);
                                            releaseImage(22);
                                            break;
                                        }
                                        case 30: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[30], 107, 122, 20);
                                            releaseImage(30);
                                            break;
                                        }
                                        case 29: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[29], 130, 85, 20);
                                            releaseImage(29);
                                            break;
                                        }
                                        case 43: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[43], 0, 119, 20);
                                            releaseImage(43);
                                            break;
                                        }
                                        case 55: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[55], 0, 55, 20);
                                            releaseImage(55);
                                            break;
                                        }
                                        case 80: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[80], 50, 40, 20);
                                            releaseImage(80);
                                            break;
                                        }
                                        case 51: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[51], 192, 104, 20);
                                            releaseImage(51);
                                            break;
                                        }
                                        case 82: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[82], 168, 116, 20);
                                            releaseImage(82);
                                            break;
                                        }
                                        case 119: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[119], 112, 105, 20);
                                            releaseImage(119);
                                            break;
                                        }
                                        case 64: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[64], 168, 137, 20);
                                            releaseImage(64);
                                        }
                                    }
                                    // This sits after the inner switch, so 76 is drawn and
                                    // released on every id handled in state 3, not on one id only.
                                    this.bufferGraphics.drawImage(SpriteBank.images[76], 207, 105, 20);
                                    releaseImage(76);
                                    break;
                                }
                                case 13: {
                                    switch (spriteId) {
                                        case 40: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[40], 90, 137, 20);
                                            releaseImage(40);
                                            break;
                                        }
                                        case 20: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[20], 0, 86, 20);
                                            releaseImage(20);
                                            break;
                                        }
                                        case 160: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[160], 168, 154, 20);
                                            releaseImage(160);
                                            break;
                                        }
                                        case 87: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[87], 86, 84, 20);
                                            releaseImage(87);
                                            break;
                                        }
                                        case 73: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[73], 179, 79, 20);
                                            releaseImage(73);
                                            break;
                                        }
                                        case 27: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[27], 222, 58, 20);
                                            releaseImage(27);
                                            break;
                                        }
                                        case 61: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[61], 87, 18, 20);
                                            releaseImage(61);
                                            break;
                                        }
                                        case 74: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[74], 107, 87, 20);
                                            releaseImage(74);
                                        }
                                    }
                                    break;
                                }
                                case 14: 
                                case 15: 
                                case 16: {
                                    switch (spriteId) {
                                        case 45: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[45], 94, 52, 20);
                                            releaseImage(45);
                                            break;
                                        }
                                        case 11: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[11], 96, 97, 20);
                                            releaseImage(11);
                                            break;
                                        }
                                        case 127: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[127], 144, 58, 20);
                                            releaseImage(127);
                                            break;
                                        }
                                        case 91: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[91], 144, 88, 20);
                                            releaseImage(91);
                                            break;
                                        }
                                        case 31: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[31], 40, 87, 20);
                                            releaseImage(31);
                                            break;
                                        }
                                        case 41: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[41], 199, 74, 20);
                                            releaseImage(41);
                                            break;
                                        }
                                        case 121: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[121], 78, 53, 20);
                                            releaseImage(121);
                                            break;
                                        }
                                        case 35: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[35], 0, 81, 20);
                                            releaseImage(35);
                                        }
                                    }
                                    // Only state 14 adds image 98. States 15 and 16 share the rest
                                    // of this case.
                                    if (nextState != 14 || spriteId != 98) break;
                                    this.bufferGraphics.drawImage(SpriteBank.images[98], 198, 102, 20);
                                    releaseImage(98);
                                    break;
                                }
                                case 17: {
                                    switch (spriteId) {
                                        case 13: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[13], 56, 74, 20);
                                            releaseImage(13);
                                            break block59;
                                        }
                                        case 17: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[17], 184, 82, 20);
                                            releaseImage(17);
                                            break block59;
                                        }
                                        // Id 32 goes through the shared block below on its own
                                        // turn before 100 does, since 32 is lower. Image 32 is
                                        // drawn again when 100 is handled.
                                        case 32: {
                                            break;
                                        }
                                        case 57: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[57], 0, 0, 20);
                                            releaseImage(57);
                                            break block59;
                                        }
                                        case 100: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[100], 121, 168, 20);
                                            releaseImage(100);
                                            break;
                                        }
                                        case 124: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[124], 163, 121, 20);
                                            releaseImage(124);
                                            break block59;
                                        }
                                        case 154: {
                                            this.bufferGraphics.drawImage(SpriteBank.images[154], 148, 120, 20);
                                            releaseImage(154);
                                            break block59;
                                        }
                                        default: {
                                            break block59;
                                        }
                                    }
                                    // only images 32 and 100 get here
                                    this.bufferGraphics.drawImage(SpriteBank.images[32], 0, 54, 20);
                                    this.bufferGraphics.drawImage(SpriteBank.images[68], 0, 134, 20);
                                    releaseImage(68);
                                    releaseImage(32);
                                }
                            }
                        }
                    } else {
                        switch (spriteId) {
                            case 1: {
                                // The right edge of image 1 sits on the screen centre: x =
                                // screenWidth/2 - width. Example: screenWidth 240 and width 100
                                // give x = 20, with the right edge at 120. The >> 1 rounds down,
                                // so 241 also gives 120.
                                this.bufferGraphics.drawImage(SpriteBank.images[1], (this.screenWidth >> 1) - SpriteBank.images[1].getWidth(), 0, 20);
                                releaseImage(1);
                                this.bufferGraphics = null;
                                // The buffer is replaced by the result of interleaveImage, so the
                                // higher ids 117, 130, 136 and 145 are drawn onto the new buffer.
                                // The same Graphics swap and mutability rule apply as for the
                                // flips.
                                this.backBuffer = interleaveImage(this.backBuffer);
                                this.bufferGraphics = this.backBuffer.getGraphics();
                                break;
                            }
                            case 117: {
                                this.bufferGraphics.drawImage(SpriteBank.images[117], 71, 59, 20);
                                releaseImage(117);
                            }
                        }
                        if (nextState == 19) {
                            switch (spriteId) {
                                case 130: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[130], 71, 99, 20);
                                    releaseImage(130);
                                    break;
                                }
                                case 136: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[136], 62, 120, 20);
                                    releaseImage(136);
                                    break;
                                }
                                case 145: {
                                    this.bufferGraphics.drawImage(SpriteBank.images[145], 71, 136, 20);
                                    releaseImage(145);
                                }
                            }
                        }
                    }
                    // This runs after the draw and release calls, once this image is no longer
                    // needed for drawing.
                    System.gc();
                }
                catch (Exception exception) {}
                flags[spriteId] = -1;
                // Each call handles exactly one id, whether its load and draw succeeded or not.
                return 0;
            }
        }
        // Returns -1 once no id has flag 0 and passes the load test. A cached id left at 0 is
        // passed over, so -1 can come back while such flags are still 0.
        return -1;
    }
}
