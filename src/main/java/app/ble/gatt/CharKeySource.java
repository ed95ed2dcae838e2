/*
 * Holds sixteen long values as separate static fields and steps them with an xorshift-style
 * generator. The static initializer replaces the field defaults with fixed values before any
 * method runs. nextValue advances a shared cursor, rewrites one value and returns it multiplied by
 * a constant. nextInt runs ten such steps once under a double-checked lock, then keeps returning
 * the same truncated seed. Each accessor at the end returns either that cached int or one of the
 * fixed constants.
 */
package app.ble.gatt;

public class CharKeySource {
    public static long slot0 = 0;
    public static long slot1 = 1;
    public static long slot2 = 2;
    public static long slot3 = 3;
    public static long slot4 = 4;
    public static long slot5 = 5;
    public static long slot6 = 6;
    public static long slot7 = 7;
    public static long slot8 = 8;
    public static long slot9 = 9;
    public static long slot10 = 10;
    public static long slot11 = 11;
    public static long slot12 = 12;
    public static long slot13 = 13;
    public static long slot14 = 14;
    public static long slot15 = 15;
    /**
     * Set only after the ten warm-up steps finish, so nextInt runs the warm-up once.
     */
    public static boolean ready = false;
    /**
     * Holds the tenth warm-up output; nextInt returns its low 32 bits.
     */
    public static long seed = 16;
    /**
     * Cursor of the slot most recently written by nextValue, kept within 0 to 15 by the mask
     * there.
     */
    public static int index = 0;
    /**
     * Monitor that lets only one thread run the warm-up at a time.
     */
    public static Object lock = new Object();

    static {
        // Fixed starting values make the generator deterministic, so the same output sequence
        // comes out on every run.
        slot0 = 4878841984220591042L;
        slot1 = 111259689500718921L;
        slot2 = 8884344400385945886L;
        slot3 = 7444391879526386670L;
        slot4 = 1370143283388088482L;
        slot5 = -3278023161027331040L;
        slot6 = 5047499932142338636L;
        slot7 = 5462257913138122244L;
        slot8 = -6734094616418477587L;
        slot9 = -1073942081694571446L;
        slot10 = -4832738458943688656L;
        slot11 = -7258921357914058538L;
        slot12 = -3902560656110354470L;
        slot13 = 6081984302568009123L;
        slot14 = 6309519138934403923L;
        slot15 = 6694865451249426404L;
    }

    /**
     * Maps 0 to 15 onto the matching field; any other index reads as 0 instead of throwing.
     */
    public static long getSlot(int idx) {
        switch (idx) {
            case 0:
                return slot0;
            case 1:
                return slot1;
            case 2:
                return slot2;
            case 3:
                return slot3;
            case 4:
                return slot4;
            case 5:
                return slot5;
            case 6:
                return slot6;
            case 7:
                return slot7;
            case 8:
                return slot8;
            case 9:
                return slot9;
            case 10:
                return slot10;
            case 11:
                return slot11;
            case 12:
                return slot12;
            case 13:
                return slot13;
            case 14:
                return slot14;
            case 15:
                return slot15;
            default:
                return 0;
        }
    }

    /**
     * Writes the matching field; an index outside 0 to 15 changes nothing.
     */
    public static void setSlot(int idx, long value) {
        switch (idx) {
            case 0:
                slot0 = value;
                break;
            case 1:
                slot1 = value;
                break;
            case 2:
                slot2 = value;
                break;
            case 3:
                slot3 = value;
                break;
            case 4:
                slot4 = value;
                break;
            case 5:
                slot5 = value;
                break;
            case 6:
                slot6 = value;
                break;
            case 7:
                slot7 = value;
                break;
            case 8:
                slot8 = value;
                break;
            case 9:
                slot9 = value;
                break;
            case 10:
                slot10 = value;
                break;
            case 11:
                slot11 = value;
                break;
            case 12:
                slot12 = value;
                break;
            case 13:
                slot13 = value;
                break;
            case 14:
                slot14 = value;
                break;
            case 15:
                slot15 = value;
                break;
        }
    }

    // One xorshift-style step over the 16-slot state, scrambled by a multiplier.
    public static long nextValue() {
        long current = getSlot(index);
        // Masking with 15 wraps the cursor, so 15 steps to 0.
        int nextIndex = (index + 1) & 15;
        index = nextIndex;
        long next = getSlot(nextIndex);
        // Bits shifted past bit 63 are dropped, so the left shift spreads low bits upward without
        // overflow errors.
        long mixed = next ^ (next << 31);
        // The shifts are arithmetic, so negative values shift ones in at the top; the new slot
        // mixes the old current slot with the value it replaces.
        setSlot(index, mixed ^ current ^ (mixed >> 11) ^ (current >> 30));
        // The multiplication wraps modulo 2^64, and the stored slot keeps the unmultiplied value,
        // so only the returned number is scrambled.
        return getSlot(index) * 1181783497276652981L;
    }

    // Warms the generator up once, then returns the last output truncated to int.
    public static int nextInt() {
        // The outer check skips the lock after warm-up; the inner check stops a thread that waited
        // on the lock from running the ten steps again.
        if (!ready) {
            synchronized (lock) {
                if (!ready) {
                    long round = 0;
                    while (round < 10) {
                        // Each step overwrites seed, so only the tenth output remains.
                        seed = nextValue();
                        ++round;
                    }
                    ready = true;
                }
            }
        }
        // The cast keeps the low 32 bits; seed is not advanced again, so every later call returns
        // this same value.
        return (int) seed;
    }

    // The four key-source families; the f501 one is this generator's own output.
    public static final int KF501 = 0xf5012992;
    public static final int K9CBC = 0x9cbc946c;
    public static final int K0EAA = 0x0eaac60a;
    public static final int K55F0 = 0x55f0d5a2;

    /**
     * This and most accessors below delegate to nextInt and so return the same warmed-up value.
     */
    public static int charKey() { return nextInt(); }
    /**
     * Returns a fixed constant instead of the generator output.
     */
    public static int charOne() { return K0EAA; }
    public static int code() { return nextInt(); }
    public static int code1() { return nextInt(); }
    public static int code4() { return nextInt(); }
    public static int codeFour() { return nextInt(); }
    public static int getKey() { return nextInt(); }
    public static int key() { return nextInt(); }
    public static int keyChar() { return nextInt(); }
    public static int keyMask() { return nextInt(); }
    public static int keySeed() { return nextInt(); }
    public static int keySource() { return nextInt(); }
    public static int keySource1() { return nextInt(); }
    /**
     * Also a fixed constant, not the generator output.
     */
    public static int nextCharKey() { return K55F0; }
    public static int nextMaskB() { return nextInt(); }
    public static int part1() { return nextInt(); }
    public static int part4() { return nextInt(); }
    public static int partC() { return nextInt(); }
    public static int seed() { return nextInt(); }
    /**
     * Returns the same constant as charOne.
     */
    public static int sourceKey() { return K0EAA; }
    /**
     * Triggers the one-time warm-up if no earlier accessor has run it yet.
     */
    public static int value() { return nextInt(); }
}
