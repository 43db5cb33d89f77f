package game;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {
    static GameMidlet instance;
    boolean active2 = false;
    public static boolean debugMode = false;
    private int currentPage;
    private int hintSelection;
    /**
     * One slot per digit of the five-digit code entered through cases 105..114. Only slots 0..4
     * are written.
     */
    private int[] digitValues = new int[5];
    /**
     * Number of digits entered so far, 0..5. At 5 the code has just been checked; the next digit
     * press resets it to 0.
     */
    private int armState = 0;
    /**
     * World index of the marker added after a five-digit check, or -1 when there is none. It is
     * removed before the next digit is stored.
     */
    private int chosenIndex = -1;
    public static Font font = null;
    static int fontHeight;
    static int blinkPeriod = 5;
    int stage = -1;
    World world;
    static byte[] saveData;
    /**
     * 16 entries, so indexes 0..15 are valid; case 65 writes the highest one. Entries are bytes,
     * so repeated increments wrap past 127 to negative values.
     */
    static byte[] inventory = new byte[16];
    /**
     * 35 entries, so indexes 0..34 are valid; case 77 reads flags[34], the highest one.
     */
    static boolean[] flags = new boolean[35];
    private int direction = 0;
    static int mode = -1;

    /**
     * Handles one interaction: keyCode picks the case and eventType picks the response. Most cases
     * open one dialog for event type 3 and another for event type 1. Any other event type clears
     * handled, and the method then ends in enterState(1). Where a case touches the world, the case
     * value is also the index into World.objectIndex, so keyCode doubles as an object id.
     */
    public final void onKeyEvent(int eventType, int keyCode) {
        // Stays 1 for codes that match no case, so the default path never calls enterState(1).
        int handled = 1;
        // scene is used only while flags[30] is false and altScene only while it is true. A case
        // may set one, both or neither, and the block after the switch picks between them.
        int scene = -1;
        int altScene = -1;
        switch (keyCode) {
            case 20:
                if (eventType == 3) {
                    openDialog(4, 3072, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3081, 0);
                } else {
                    handled = 0;
                }
                break;
            case 21:
                if (eventType == 3) {
                    openDialog(4, 3076, 0);
                } else if (eventType == 1) {
                    inventory[10] = 1;
                    openDialog(5, 10, 0);
                    this.world.remove(World.objectIndex[21]);
                    flags[6] = true;
                } else {
                    handled = 0;
                }
                break;
            case 22:
                if (eventType == 3) {
                    openDialog(4, 3075, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3083, 0);
                } else {
                    handled = 0;
                }
                break;
            case 23:
                if (eventType == 3) {
                    if (flags[12]) {
                        openDialog(4, 3074, 0);
                    } else {
                        openDialog(4, 3073, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 3082, 0);
                } else {
                    handled = 0;
                }
                break;
            case 24:
                if (eventType == 3) {
                    openDialog(4, 3329, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3347, 0);
                } else {
                    handled = 0;
                }
                break;
            case 25:
                if (eventType == 3) {
                    openDialog(4, 3330, 0);
                } else if (eventType == 1) {
                    if (flags[31]) {
                        openDialog(4, 3348, 0);
                    } else {
                        // Moves the object left by 7 and swaps its frame. This runs once only,
                        // because flags[31] then routes every later event type 1 to the dialog
                        // branch.
                        this.world.objX[World.objectIndex[25]] -= 7;
                        this.world.objFrame[World.objectIndex[25]] = 63;
                        this.world.remove(World.objectIndex[30]);
                        flags[31] = true;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 26:
                if (eventType == 3) {
                    openDialog(4, 3331, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 27:
                if (eventType == 3) {
                    openDialog(4, 3334, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 28:
                if (eventType == 3) {
                    openDialog(4, 3335, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 29:
                if (eventType == 3) {
                    openDialog(4, 3333, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 30:
                if (eventType == 3) {
                    openDialog(4, 3332, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 31:
                if (eventType == 3) {
                    openDialog(4, 3336, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 32:
                if (eventType == 3) {
                    openDialog(4, 3328, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3346, 0);
                } else {
                    handled = 0;
                }
                break;
            case 33:
                if (eventType == 3) {
                    openDialog(4, 3586, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3596, 0);
                } else {
                    handled = 0;
                }
                break;
            case 34:
                if (eventType == 3) {
                    openDialog(4, 3585, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3595, 0);
                } else {
                    handled = 0;
                }
                break;
            case 35:
                if (eventType == 3) {
                    openDialog(4, 3584, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3594, 0);
                } else {
                    handled = 0;
                }
                break;
            case 36:
                if (eventType == 3) {
                    openDialog(4, 3588, 0);
                } else if (eventType == 1) {
                    // Needs flags[9] set beforehand, and flags[10] makes the reward one-shot.
                    // Without flags[9], event type 1 only shows a dialog.
                    if (flags[9]) {
                        if (flags[10]) {
                            openDialog(4, 3601, 0);
                        } else {
                            openDialog(9, 1, 0);
                            this.world.objFrame[World.objectIndex[36]] = 47;
                            flags[10] = true;
                            inventory[12] = 1;
                        }
                    } else {
                        openDialog(4, 3599, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 37:
                if (eventType == 3) {
                    openDialog(4, 3587, 0);
                } else if (eventType == 1) {
                    if (flags[11]) {
                        openDialog(4, 3598, 0);
                    } else {
                        // mode is set before openDialog, so the dialog opens with mode already at
                        // 7.
                        mode = 7;
                        openDialog(9, 2, 0);
                        this.world.objFrame[World.objectIndex[37]] = 170;
                        int[] xs = this.world.objX;
                        int index = World.objectIndex[37];
                        // shift left by the new sprite's width minus the width stored in bits 8..15
                        xs[index] = (int) (xs[index] - (World.sprites[170].getWidth() - (this.world.objData[World.objectIndex[37]] >> 8 & 0xffL)));
                        // flags[11] makes this branch one-shot. Without it, x would shift left
                        // again and inventory[11] would grow again on every event type 1.
                        flags[11] = true;
                        inventory[11]++;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 38:
                if (eventType == 3) {
                    openDialog(4, 3840, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3848, 0);
                } else {
                    handled = 0;
                }
                break;
            case 39:
                if (eventType == 3) {
                    openDialog(4, 3841, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3849, 0);
                } else {
                    handled = 0;
                }
                break;
            case 40:
                if (eventType == 3) {
                    openDialog(4, 3842, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3850, 0);
                } else {
                    handled = 0;
                }
                break;
            case 41:
                if (eventType == 3) {
                    openDialog(4, 3843, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3851, 0);
                } else {
                    handled = 0;
                }
                break;
            case 42:
                if (eventType == 3) {
                    if (flags[14]) {
                        openDialog(4, 4097, 0);
                    } else {
                        openDialog(4, 4096, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 4103, 0);
                } else {
                    handled = 0;
                }
                break;
            case 43:
                if (eventType == 3) {
                    openDialog(4, 4098, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4104, 0);
                } else {
                    handled = 0;
                }
                break;
            case 44:
                if (eventType == 3) {
                    openDialog(4, 4099, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4105, 0);
                } else {
                    handled = 0;
                }
                break;
            case 45:
                if (eventType == 3) {
                    openDialog(4, 4352, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4358, 0);
                } else {
                    handled = 0;
                }
                break;
            case 46:
                if (eventType == 3) {
                    openDialog(4, 4353, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4359, 0);
                } else {
                    handled = 0;
                }
                break;
            case 47:
                if (eventType == 3) {
                    openDialog(4, 4354, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4360, 0);
                } else {
                    handled = 0;
                }
                break;
            case 48:
            case 49:
            case 116:
            case 117:
                // The four codes share this case, which is the only one answering event type 6.
                if (eventType == 6) {
                    openDialog(8, 7438, 0);
                } else if (eventType == 3) {
                    openDialog(4, 7429, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7437, 0);
                } else {
                    handled = 0;
                }
                break;
            case 50:
                if (eventType == 3) {
                    openDialog(4, 4622, 0);
                } else if (eventType == 1) {
                    inventory[7] = 1;
                    openDialog(5, 7, 0);
                    this.world.remove(World.objectIndex[50]);
                    flags[26] = true;
                } else {
                    handled = 0;
                }
                break;
            case 51:
                if (eventType == 3) {
                    openDialog(4, 4865, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4870, 0);
                } else {
                    handled = 0;
                }
                break;
            case 52:
                if (eventType == 3) {
                    openDialog(4, 4864, 0);
                } else if (eventType == 1) {
                    // Adds 10 rather than setting a value. Since inventory is a byte array, the
                    // count wraps negative above 127.
                    inventory[2] += 10;
                    openDialog(5, 2, 0);
                    this.world.remove(World.objectIndex[52]);
                    this.world.remove(this.currentPage);
                    flags[17] = true;
                } else {
                    handled = 0;
                }
                break;
            case 53:
                if (eventType == 3) {
                    openDialog(4, 4866, 0);
                } else if (eventType == 1) {
                    inventory[3]++;
                    openDialog(5, 3, 0);
                    this.world.remove(World.objectIndex[53]);
                    flags[16] = true;
                } else {
                    handled = 0;
                }
                break;
            case 54:
                if (eventType == 3) {
                    openDialog(4, 5120, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5126, 0);
                } else {
                    handled = 0;
                }
                break;
            case 55:
                if (eventType == 3) {
                    openDialog(4, 5121, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5127, 0);
                } else {
                    handled = 0;
                }
                break;
            case 56:
                if (eventType == 3) {
                    openDialog(4, 5122, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5128, 0);
                } else {
                    handled = 0;
                }
                break;
            case 57:
                if (eventType == 3) {
                    openDialog(4, 5376, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5382, 0);
                } else {
                    handled = 0;
                }
                break;
            case 58:
                if (eventType == 3) {
                    openDialog(4, 5378, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5384, 0);
                } else {
                    handled = 0;
                }
                break;
            case 59:
                if (eventType == 3) {
                    openDialog(4, 5377, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5383, 0);
                } else {
                    handled = 0;
                }
                break;
            case 60:
            case 61:
                if (eventType == 3) {
                    openDialog(4, 5634, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5639, 0);
                } else {
                    handled = 0;
                }
                break;
            case 62:
                if (eventType == 3) {
                    if (flags[7]) {
                        openDialog(4, 5633, 0);
                    } else {
                        openDialog(4, 5632, 0);
                    }
                } else if (eventType == 1) {
                    if (flags[7]) {
                        openDialog(4, 5637, 0);
                    } else {
                        openDialog(4, 5637, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 63:
                if (eventType == 3) {
                    openDialog(4, 5896, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5921, 0);
                } else {
                    handled = 0;
                }
                break;
            case 64:
                if (eventType == 3) {
                    openDialog(4, 5888, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5912, 0);
                } else {
                    handled = 0;
                }
                break;
            case 65:
                if (eventType == 3) {
                    if (flags[18]) {
                        openDialog(4, 5890, 0);
                    } else {
                        openDialog(4, 5889, 0);
                    }
                } else if (eventType == 1) {
                    if (flags[18]) {
                        openDialog(4, 5914, 0);
                    } else {
                        // Removes the object at hintSelection, not World.objectIndex[65], before
                        // the one-shot reward guarded by flags[18].
                        this.world.remove(this.hintSelection);
                        openDialog(9, 7, 0);
                        flags[18] = true;
                        inventory[15] = 1;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 66:
                if (eventType == 3) {
                    openDialog(4, 5891, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5915, 0);
                } else {
                    handled = 0;
                }
                break;
            case 67:
                if (eventType == 3) {
                    openDialog(4, 5892, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5916, 0);
                } else {
                    handled = 0;
                }
                break;
            case 68:
                if (eventType == 3) {
                    openDialog(4, 5894, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5918, 0);
                } else {
                    handled = 0;
                }
                break;
            case 69:
                if (eventType == 3) {
                    openDialog(4, 5897, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5922, 0);
                } else {
                    handled = 0;
                }
                break;
            case 70:
                if (eventType == 3) {
                    openDialog(4, 5899, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5924, 0);
                } else {
                    handled = 0;
                }
                break;
            case 71:
                if (eventType == 3) {
                    openDialog(4, 5893, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5917, 0);
                } else {
                    handled = 0;
                }
                break;
            case 72:
                // Event types 3 and 1 act the same here. Setting flags[30] makes cases 96..100 use
                // their altScene values and drop the scene values of cases 92..95 and 101.
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                changeState(15, (byte) 3);
                flags[30] = true;
                break;
            case 73:
                if (eventType == 3) {
                    openDialog(4, 5898, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5923, 0);
                } else {
                    handled = 0;
                }
                break;
            case 74:
                if (eventType == 3) {
                    openDialog(4, 5895, 0);
                } else if (eventType == 1) {
                    // Needs flags[21], and flags[22] keeps the reward one-shot. Without flags[21],
                    // the same dialog as the already-taken case appears.
                    if (flags[21]) {
                        if (flags[22]) {
                            openDialog(4, 5919, 0);
                        } else {
                            openDialog(9, 8, 0);
                            flags[22] = true;
                            inventory[14] = 1;
                        }
                    } else {
                        openDialog(4, 5919, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 75:
                if (eventType == 3) {
                    openDialog(4, 6144, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6149, 0);
                } else {
                    handled = 0;
                }
                break;
            case 76:
                if (eventType == 3) {
                    openDialog(4, 6145, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6150, 0);
                } else {
                    handled = 0;
                }
                break;
            case 77:
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                // Leaving is blocked while flags[8] is set and flags[34] is not. Only the allowed
                // path clears flags[30], which returns cases 96..100 to their scene values.
                if (!flags[34] && flags[8]) {
                    openDialog(4, 7428, 0);
                    break;
                }
                changeState(14, (byte) 3);
                flags[30] = false;
                break;
            case 78:
                if (eventType == 3) {
                    // The dialog changes only once flags[27], flags[28] and flags[29] are all set.
                    if (flags[27] && flags[28] && flags[29]) {
                        openDialog(4, 6416, 0);
                    } else {
                        openDialog(4, 6405, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6413, 0);
                } else {
                    handled = 0;
                }
                break;
            case 79:
                if (eventType == 3) {
                    if (flags[29]) {
                        openDialog(4, 6416, 0);
                    } else {
                        openDialog(4, 6403, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6411, 0);
                } else {
                    handled = 0;
                }
                break;
            case 80:
                if (eventType == 3) {
                    if (flags[28]) {
                        openDialog(4, 6418, 0);
                    } else {
                        openDialog(4, 6406, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6414, 0);
                } else {
                    handled = 0;
                }
                break;
            case 81:
                // Both event types behave the same. Until the code sets flags[27], they switch to
                // state 1, and afterwards they show a dialog.
                if (eventType == 3) {
                    if (flags[27]) {
                        openDialog(4, 6412, 0);
                    } else {
                        changeState(1, (byte) 4);
                    }
                } else if (eventType == 1) {
                    if (flags[27]) {
                        openDialog(4, 6412, 0);
                    } else {
                        changeState(1, (byte) 4);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 82:
                if (eventType == 3) {
                    openDialog(4, 6913, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6925, 0);
                } else {
                    handled = 0;
                }
                break;
            case 83:
                if (eventType == 3) {
                    openDialog(4, 6914, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6926, 0);
                } else {
                    handled = 0;
                }
                break;
            case 84:
                if (eventType == 3) {
                    openDialog(4, 6912, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6924, 0);
                } else {
                    handled = 0;
                }
                break;
            case 85:
                if (eventType == 3) {
                    openDialog(4, 6915, 0);
                } else if (eventType == 1) {
                    inventory[13] = 1;
                    openDialog(5, 13, 0);
                    this.world.remove(World.objectIndex[85]);
                    flags[1] = true;
                } else {
                    handled = 0;
                }
                break;
            case 86:
                if (eventType == 3) {
                    openDialog(4, 6916, 0);
                } else if (eventType == 1) {
                    if (flags[3]) {
                        openDialog(4, 6928, 0);
                    } else {
                        // As in case 37, mode becomes 7 before the dialog opens. flags[3] keeps
                        // the frame change and inventory[8] from repeating.
                        mode = 7;
                        openDialog(9, 9, 0);
                        this.world.objFrame[World.objectIndex[86]] = 67;
                        flags[3] = true;
                        inventory[8] = 1;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 87:
                if (eventType == 3) {
                    openDialog(4, 6917, 0);
                } else if (eventType == 1) {
                    inventory[4] = 1;
                    openDialog(5, 4, 0);
                    this.world.objFrame[World.objectIndex[87]] = -1;
                    this.world.remove(World.objectIndex[87]);
                    flags[0] = true;
                } else {
                    handled = 0;
                }
                break;
            case 88:
                if (eventType == 3) {
                    openDialog(4, 7168, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7172, 0);
                } else {
                    handled = 0;
                }
                break;
            case 89:
                if (eventType == 3) {
                    openDialog(4, 7169, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7173, 0);
                } else {
                    handled = 0;
                }
                break;
            // Cases 90 and 91 differ only in direction and do not check eventType, so every event
            // type switches state.
            case 90:
                this.direction = 1;
                changeState(2, (byte) 4);
                break;
            case 91:
                this.direction = 0;
                changeState(2, (byte) 4);
                break;
            // Cases 92..95 set only scene. While flags[30] is true they fall through to handled =
            // 0 and enterState(1) instead of changing scene.
            case 92:
                scene = 18;
                break;
            case 93:
                scene = 5;
                break;
            case 94:
                scene = 4;
                break;
            case 95:
                scene = 16;
                break;
            case 96:
                if (flags[30]) {
                    altScene = 13;
                    break;
                }
                scene = 12;
                break;
            case 97:
                if (flags[30]) {
                    altScene = 15;
                    break;
                }
                scene = 14;
                break;
            // While flags[30] is true, altScene 9 is used only once flags[27] and flags[29] are
            // both set. Otherwise neither scene is set and the event counts as unhandled.
            case 98:
                if (flags[30]) {
                    if (flags[27] && flags[29]) {
                        altScene = 9;
                    }
                    break;
                }
                scene = 6;
                break;
            case 99:
                if (flags[30]) {
                    altScene = 10;
                    break;
                }
                scene = 7;
                break;
            case 100:
                if (flags[30]) {
                    altScene = 11;
                    break;
                }
                scene = 8;
                break;
            // flags[5] picks scene 3 or 19. Both are dropped while flags[30] is true, as in cases
            // 92..95.
            case 101:
                if (flags[5]) {
                    scene = 3;
                    break;
                }
                scene = 19;
                break;
            // Event types 3 and 1 share one dialog, and other types are unhandled.
            case 102:
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                openDialog(4, 7433, 0);
                break;
            // Neither code checks eventType. The stage result chooses between the state change and
            // the dialog.
            case 103:
            case 104:
                if (isLevelLocked(this.stage)) {
                    changeState(2, (byte) 4);
                    break;
                }
                openDialog(4, 7428, 0);
                break;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                // digit buttons 0..9: collect a five-digit code and check it once complete
                if (!flags[27]) {
                    // A sixth press after a finished check starts a new code. The previous result
                    // marker is removed first, so only one marker is shown at a time.
                    if (this.armState == 5) {
                        this.armState = 0;
                    }
                    if (this.chosenIndex != -1) {
                        this.world.remove(this.chosenIndex);
                        this.chosenIndex = -1;
                    }
                    if (this.armState < 5) {
                        // keyCode 105 gives digit 0 and 114 gives digit 9. For example, 107 stores
                        // 2.
                        this.digitValues[this.armState] = keyCode - 105;
                        this.armState++;
                    }
                    // The code is checked only when the fifth digit lands. A wrong code adds the
                    // marker at x 95 with frame 168, and the right one adds it at x 78 with frame
                    // 167.
                    if (this.armState == 5) {
                        if (this.digitValues[0] == 2 && this.digitValues[1] == 1 && this.digitValues[2] == 5 && this.digitValues[3] == 3 && this.digitValues[4] == 6 && this.armState == 5) {
                            this.chosenIndex = this.world.add(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                            flags[27] = true;
                        } else {
                            this.chosenIndex = this.world.add(95, 61, new int[]{168, -1}, 2L, (byte) 2);
                        }
                        // Vibration and the dialog need flags[29] as well. They only fire on the
                        // press that sets flags[27], because later presses are skipped by the
                        // guard above.
                        if (flags[29] && flags[27]) {
                            vibrate2(200);
                            openDialog(10, 1, 0);
                        }
                    }
                }
                break;
            // Runs for every event type, with no eventType check.
            case 115:
                changeState(16, (byte) 3);
                break;
            default:
                break;
        }
        // Example: case 93 sets scene 5. If flags[30] is false, state 5 is entered. If it is true,
        // altScene is -1, so handled becomes 0 and enterState(1) runs instead.
        if (scene != -1 || altScene != -1) {
            if (!flags[30] && scene != -1) {
                changeState(scene, (byte) 3);
            } else if (flags[30] && altScene != -1) {
                changeState(altScene, (byte) 3);
            } else {
                handled = 0;
            }
        }
        // Every unhandled path ends here, including wrong event types and a scene that does not
        // match flags[30].
        if (handled == 0) {
            enterState(1);
        }
    }

}
