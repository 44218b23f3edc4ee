/*
 * A full-screen MIDP Canvas that drives the game loop, plus static helpers the rest of the game
 * shares. A thread in run() asks for a repaint at a fixed pace, and paint() passes each frame to
 * the current state's handler before clearing the per-frame key masks. The hideNotify and
 * showNotify hooks pause and resume that loop. The helpers unpack little-endian tables into nested
 * int, short or byte arrays and read entries from a resource pack, either preloaded or streamed.
 * They also keep a 15-slot object pool whose flags mark each slot free, empty or retained, and
 * provide integer math such as a bitwise square root and polynomial sine and cosine.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] defaultValues = {50, 30, 30, 63, 50};
    private static String[] loadedTexts = null;
    static byte[][] bombs;
    static byte[] NP;
    private static String[] texts;
    private static byte[][] dataBlocks;
    public static boolean slideDone;
    static Graphics graphics;
    static int score;
    static int[] seed;
    private static Sprite self;
    public static boolean running;
    private static boolean painting;
    private static Thread thread;
    static GameHandler handler;
    /**
     * Pool storage for reusable Sprites, DisplayItems and int arrays; indexed in step with
     * poolFlags, and the pool methods walk exactly 15 slots.
     */
    private static Object[] moveLogic;
    // Per-slot state of moveLogic: -1 free for reuse, 0 empty, 1 retained
    private static byte[] poolFlags;
    private static final Random random;
    static int frameCount;
    private static boolean fullRepaint;
    private static boolean paused;
    private static int packCount;
    private static int packReadAt;
    private static int[] packOffsets;
    private static byte[][] packData;
    private static InputStream packStream;
    /**
     * Stack-like list of game states; the active one is states[stateIndex], which paint() and the
     * visibility hooks dispatch on.
     */
    private static int[] states;
    private static int stateIndex;
    /**
     * Bit masks of keys: pressedKeys and releasedKeys hold only this frame's edges, while heldKeys
     * persists until a release clears its bits in paint().
     */
    static int pressedKeys;
    static int heldKeys;
    private static int releasedKeys;
    static int keyRepeat;
    private static int auxCounter;
    private static int auxLimit;
    private static boolean needsRedraw;

    // Builds a nested int array of the given depth from the packed table, then converts it to targetType
    private static Object unpackArray(int depth, int offset, int typeOffset, int targetType, byte[] header, byte[] data) {
        int count;
        if (depth == 1) {
            count = header[offset + 1 + 4];
        } else {
            // The shift clears the low (depth-1) bytes of the key, so every entry of one array
            // shares the masked key. For depth 2 with keys 0x0200, 0x0201 and 0x0202, the masked
            // key is 0x0200 each time, lastIndex ends at 2, and count is 3.
            int shift = (depth - 1) << 3;
            int key = (readInt(header, offset + 1) >>> shift) << shift;
            int lastIndex = 0;
            byte tag = header[offset];
            int entry;
            for (int i = 0; offset < header.length && tag == header[offset + (i << 3)]
                    && ((entry = readInt(header, offset + 1 + (i << 3))) >>> shift) << shift == key; i++) {
                // Byte (depth-2) of the key is the sub-array's index, so the last matching entry
                // gives the highest index; entries must be stored in index order for count to be
                // right.
                lastIndex = entry >>> ((depth - 2) << 3) & 0xff;
            }
            count = lastIndex + 1;
        }
        Object result = null;
        switch (depth) {
            case 1:
                {
                    int[] values = new int[count];
                    // The count byte and data offset come from the same 8-byte entry; the element
                    // width (1, 2 or 4 bytes, little-endian) is chosen by the type byte at
                    // typeOffset.
                    short dataOffset = readShort(header, offset + 1 + 4 + 1);
                    for (int i = 0; i < count; i++) {
                        switch (header[typeOffset]) {
                            case 0:
                                values[i] = data[dataOffset + i];
                                break;
                            case 1:
                                values[i] = readShort(data, dataOffset + (i << 1));
                                break;
                            case 2:
                                values[i] = readInt(data, dataOffset + (i << 2));
                                break;
                            default:
                                break;
                        }
                    }
                    result = values;
                    break;
                }
            case 2:
                {
                    int[][] values = new int[count][];
                    for (int i = 0; i < count; i++) {
                        // Inner levels are always built as int arrays (target 2); narrowing to
                        // byte or short happens once, at the top level, in convertArray.
                        values[i] = (int[]) unpackArray(1, offset + i * 8, typeOffset, 2, header, data);
                    }
                    result = values;
                    break;
                }
            case 3:
                {
                    int[][][] values = new int[count][][];
                    int entryIndex = 0;
                    for (int i = 0; i < count; i++) {
                        values[i] = (int[][]) unpackArray(2, offset + entryIndex * 8, typeOffset, 2, header, data);
                        // A depth-2 child can span several 8-byte entries, so the next child's
                        // entry is found by advancing by the span entrySpan reports rather than by
                        // one.
                        entryIndex += entrySpan(offset + entryIndex * 8, 1, header);
                    }
                    result = values;
                    break;
                }
            case 4:
                {
                    int[][][][] values = new int[count][][][];
                    int entryIndex = 0;
                    for (int i = 0; i < count; i++) {
                        values[i] = (int[][][]) unpackArray(3, offset + entryIndex * 8, typeOffset, 2, header, data);
                        entryIndex += entrySpan(offset + entryIndex * 8, 2, header);
                    }
                    result = values;
                    break;
                }
            default:
                break;
        }
        return convertArray(result, targetType);
    }

    /**
     * Concatenates every innermost int row, depth-first, into one int array. At depth 1 the source
     * itself is returned rather than a copy, and an outer array with no rows yields null.
     */
    private static int[] flatten(Object source) {
        int[] result = null;
        switch (arrayDepth(source)) {
            case 1:
                result = (int[]) source;
                break;
            case 2:
                {
                    int[][] rows = (int[][]) source;
                    for (int i = 0; i < rows.length; i++) {
                        result = concat(result, flatten((Object) rows[i]));
                    }
                    break;
                }
            case 3:
                {
                    int[][][] rows = (int[][][]) source;
                    for (int i = 0; i < rows.length; i++) {
                        result = concat(result, flatten((Object) rows[i]));
                    }
                    break;
                }
            case 4:
                {
                    int[][][][] rows = (int[][][][]) source;
                    for (int i = 0; i < rows.length; i++) {
                        result = concat(result, flatten((Object) rows[i]));
                    }
                    break;
                }
            default:
                break;
        }
        return result;
    }

    // targetType: 0 = byte, 1 = short, 2 = int (unchanged)
    private static Object convertArray(Object source, int targetType) {
        int depth = arrayDepth(source);
        Object result = null;
        switch (targetType) {
            case 0:
                switch (depth) {
                    case 1:
                        {
                            int[] ints = (int[]) source;
                            byte[] bytes = new byte[ints.length];
                            arrayCopy(ints, 0, bytes, 0, ints.length);
                            result = bytes;
                            break;
                        }
                    case 2:
                        {
                            int[][] ints = (int[][]) source;
                            byte[][] bytes = new byte[ints.length][];
                            for (int i = 0; i < ints.length; i++) {
                                bytes[i] = (byte[]) convertArray((Object) ints[i], targetType);
                            }
                            result = bytes;
                            break;
                        }
                    case 3:
                        {
                            int[][][] ints = (int[][][]) source;
                            byte[][][] bytes = new byte[ints.length][][];
                            for (int i = 0; i < ints.length; i++) {
                                bytes[i] = (byte[][]) convertArray(ints[i], targetType);
                            }
                            result = bytes;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] ints = (int[][][][]) source;
                            byte[][][][] bytes = new byte[ints.length][][][];
                            for (int i = 0; i < ints.length; i++) {
                                bytes[i] = (byte[][][]) convertArray(ints[i], targetType);
                            }
                            result = bytes;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 1:
                switch (depth) {
                    case 1:
                        {
                            int[] ints = (int[]) source;
                            short[] shorts = new short[ints.length];
                            arrayCopy(ints, 0, shorts, 0, ints.length);
                            result = shorts;
                            break;
                        }
                    case 2:
                        {
                            int[][] ints = (int[][]) source;
                            short[][] shorts = new short[ints.length][];
                            for (int i = 0; i < ints.length; i++) {
                                shorts[i] = (short[]) convertArray((Object) ints[i], targetType);
                            }
                            result = shorts;
                            break;
                        }
                    case 3:
                        {
                            int[][][] ints = (int[][][]) source;
                            short[][][] shorts = new short[ints.length][][];
                            for (int i = 0; i < ints.length; i++) {
                                shorts[i] = (short[][]) convertArray(ints[i], targetType);
                            }
                            result = shorts;
                            break;
                        }
                    case 4:
                        {
                            int[][][][] ints = (int[][][][]) source;
                            short[][][][] shorts = new short[ints.length][][][];
                            for (int i = 0; i < ints.length; i++) {
                                shorts[i] = (short[][][]) convertArray(ints[i], targetType);
                            }
                            result = shorts;
                            break;
                        }
                    default:
                        break;
                }
                break;
            case 2:
                result = source;
                break;
            default:
                break;
        }
        return result;
    }

    // Number of array dimensions, counted from the '[' in the class name
    private static int arrayDepth(Object object) {
        // A null object gives an empty name and so depth 0; an int[][] has the name "[[I", which
        // gives 2.
        Class cls = object == null ? null : object.getClass();
        String name = cls == null ? "" : cls.getName();
        int depth = 0;
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) == '[') {
                depth++;
            }
        }
        return depth;
    }

    // 0 = byte, 1 = short, 2 = int, 3 = other, -1 = not an array
    private static int elementType(Object object) {
        // The last character of a primitive array's class name is its element code, so "[[B" gives
        // 0; object arrays end with ';' and so give 3.
        Class cls = object == null ? null : object.getClass();
        String name = cls == null ? "" : cls.getName();
        if (!cls.isArray()) {
            return -1;
        }
        switch (name.charAt(name.length() - 1)) {
            case 'B':
                return 0;
            case 'I':
                return 2;
            case 'S':
                return 1;
            default:
                return 3;
        }
    }

    /**
     * A null argument counts as empty, and the result is always a newly allocated array of the
     * combined length.
     */
    private static int[] concat(int[] first, int[] second) {
        int firstLength = 0;
        int secondLength = 0;
        if (first != null) {
            firstLength = first.length;
        }
        if (second != null) {
            secondLength = second.length;
        }
        int[] result = new int[firstLength + secondLength];
        if (first != null) {
            arrayCopy(first, 0, result, 0, firstLength);
        }
        if (second != null) {
            arrayCopy(second, 0, result, firstLength, secondLength);
        }
        return result;
    }

    /**
     * Identical source and target, a null source or a zero length do nothing, and arrays of
     * different depths are skipped silently. Same-type arrays go through System.arraycopy. An
     * int[] source is narrowed into a byte[] or short[] over the whole target length, and any
     * other mismatch throws ArrayStoreException.
     */
    private static void arrayCopy(Object source, int sourcePos, Object target, int targetPos, int length) {
        if (source != target && source != null && length != 0) {
            int sourceDepth = arrayDepth(source);
            int targetDepth = arrayDepth(target);
            int sourceType = elementType(source);
            int targetType = elementType(target);
            if (sourceDepth == targetDepth) {
                if (targetType == sourceType) {
                    System.arraycopy(source, 0, target, targetPos, length);
                    return;
                }
                // Narrowing copy from int[] to byte[] or short[]
                if (sourceType == 2 && sourceDepth == 1) {
                    int[] ints = (int[]) source;
                    switch (targetType) {
                        case 0:
                            {
                                byte[] bytes = (byte[]) target;
                                for (int i = 0; i < bytes.length; i++) {
                                    bytes[i] = (byte) ints[i];
                                }
                                break;
                            }
                        case 1:
                            {
                                short[] shorts = (short[]) target;
                                for (int i = 0; i < shorts.length; i++) {
                                    shorts[i] = (short) ints[i];
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
                throw new ArrayStoreException();
            }
            return;
        }
    }

    /**
     * Writes the value little-endian (low byte first) and returns the offset just past it, so
     * calls can be chained.
     */
    private static int writeShort(byte[] buffer, int offset, short value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int writeInt(byte[] buffer, int offset, int value) {
        buffer[offset++] = (byte) value;
        buffer[offset++] = (byte) (value >>> 8);
        buffer[offset++] = (byte) (value >>> 16);
        buffer[offset++] = (byte) (value >>> 24);
        return offset;
    }

    /**
     * Little-endian and signed: the bytes 0x34 0x12 give 0x1234, while 0xFF 0xFF give -1, because
     * of the short cast.
     */
    static short readShort(byte[] buffer, int offset) {
        return (short) (buffer[offset++] & 0xff | (buffer[offset] & 0xff) << 8);
    }

    /**
     * Little-endian 32-bit read; each byte is masked with 0xff so sign extension cannot leak into
     * the higher bytes.
     */
    private static int readInt(byte[] buffer, int offset) {
        return buffer[offset++] & 0xff | (buffer[offset++] & 0xff) << 8 | (buffer[offset++] & 0xff) << 16 | (buffer[offset] & 0xff) << 24;
    }

    /**
     * The short sleep yields the CPU after asking for collection; any exception, including an
     * interrupt, is swallowed.
     */
    static void collectGarbage() {
        try {
            System.gc();
            Thread.sleep(1L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reuses a Sprite from a free pool slot if there is one; otherwise it creates one and
     * registers it. A newly registered object is flagged free, so a caller that wants to keep the
     * sprite must retain() it, or findFree can return it again.
     */
    public static Sprite obtainSprite() {
        Sprite sprite;
        if ((sprite = (Sprite) findFree(1)) == null) {
            register(sprite = new Sprite(null, 0, 0));
        }
        return sprite;
    }

    public static int countNonNull(Object[] array) {
        int count = 0;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Compares by reference (==), not equals(), and scans from the first slot; it returns -1 when
     * there is no match.
     */
    public static int indexOf(Object[] array, Object value, int start) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * An object already in the array keeps its slot; otherwise it takes the first null slot. When
     * the array is full, index is -1 and the store throws ArrayIndexOutOfBoundsException.
     */
    public static int addToPool(Object[] array, Object value) {
        int index;
        if ((index = indexOf(array, value, 0)) < 0) {
            index = indexOf(array, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(array).toString();
        array[index] = value;
        return index;
    }

    /**
     * Returns the slot that was cleared, or -1 if the object was not present.
     */
    public static int removeFromPool(Object[] array, Object value) {
        int index;
        if ((index = indexOf(array, value, 0)) >= 0) {
            array[index] = null;
        }
        return index;
    }

    /**
     * Empties every slot and resets its flag to 0, dropping all pooled objects.
     */
    public static void clearPool() {
        for (int i = 0; i < 15; i++) {
            moveLogic[i] = null;
            poolFlags[i] = 0;
        }
    }

    /**
     * Keeps the objects but marks every occupied slot -1, so findFree and obtainSprite can hand
     * them out again; empty slots go back to 0.
     */
    public static void releasePool() {
        for (int i = 0; i < 15; i++) {
            if (moveLogic[i] != null) {
                poolFlags[i] = -1;
            } else {
                poolFlags[i] = 0;
            }
        }
    }

    /**
     * Marks the object's slot free without removing the object; objects not in the pool are
     * ignored.
     */
    public static void release(Object object) {
        if (object == null) {
            return;
        }
        int index;
        if ((index = indexOf(moveLogic, object, 0)) >= 0) {
            poolFlags[index] = -1;
        }
    }

    /**
     * Registers the object if needed, then flags its slot 1 so findFree skips it until it is
     * released.
     */
    public static void retain(Object object) {
        if (object == null) {
            return;
        }
        int index;
        if ((index = indexOf(moveLogic, object, 0)) < 0) {
            index = register(object);
        }
        poolFlags[index] = 1;
    }

    // Finds a free pooled object: 0 = DisplayItem of type 6 or 10, 1 = Sprite, 2 = other DisplayItem, 3 = int[]
    public static Object findFree(int kind) {
        // Returns the first slot flagged -1 whose object matches the kind. It does not change the
        // flag, so the caller must retain the result or it can be returned again. It returns null
        // when nothing matches.
        for (int i = 0; i < 15; i++) {
            if (poolFlags[i] == -1) {
                switch (kind) {
                    case 0:
                        {
                            DisplayItem item;
                            if (moveLogic[i] instanceof DisplayItem && ((item = (DisplayItem) moveLogic[i]).t == 6 || item.t == 10)) {
                                return moveLogic[i];
                            }
                            break;
                        }
                    case 1:
                        if (moveLogic[i] instanceof Sprite) {
                            return moveLogic[i];
                        }
                        break;
                    case 2:
                        {
                            DisplayItem item;
                            if (moveLogic[i] instanceof DisplayItem && ((item = (DisplayItem) moveLogic[i]).t != 6 && item.t != 10)) {
                                return moveLogic[i];
                            }
                            break;
                        }
                    case 3:
                        if (moveLogic[i] instanceof int[]) {
                            return moveLogic[i];
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return null;
    }

    /**
     * Null is refused with -1. A retained slot keeps its flag 1, and any other slot is marked -1
     * (free).
     */
    public static int register(Object object) {
        if (object == null) {
            return -1;
        }
        int index = addToPool(moveLogic, object);
        if (poolFlags[index] != 1) {
            poolFlags[index] = -1;
        }
        return index;
    }

    /**
     * Both ends are inclusive: for min 2 and max 5 the modulus is 4, so the remainder 0..3 maps to
     * 2..5. Equal bounds return max without drawing a number.
     */
    static int randomRange(int min, int max) {
        if (max != min) {
            int nextInt;
            if ((nextInt = random.nextInt()) < 0) {
                nextInt = -nextInt;
            }
            return min + nextInt % (max - min + 1);
        }
        return max;
    }

    // Polynomial sine approximation
    static int sinApprox(int angle) {
        // The angle is scaled to x, then a cubic term is subtracted. For angle 900, x is 201 and
        // the result is 201 - 8120601/98304 = 201 - 82 = 119; angle 0 gives 0.
        int x = angle * 804 / 3600;
        return x - x * x * x / 98304;
    }

    // Polynomial cosine approximation
    static int cosApprox(int angle) {
        // Uses the same scaling as sinApprox, so angle 0 gives 128; for angle 900, x is 201 and
        // the result is 128 - 40401/256 = 128 - 157 = -29.
        int x = angle * 804 / 3600;
        return 128 - x * x / 256;
    }

    // Bitwise integer square root with the given number of fractional bits
    static int isqrt(long value, int precision) {
        // Negative input or negative precision returns 0, and precision is capped at 30.
        if (value >= 0L && precision >= 0) {
            if (precision > 30) {
                precision = 30;
            }
            int bits = 30;
            // Finds the first power of 16 above the value to estimate how many result bits are
            // needed; for example, 16 is not below 16 but is below 256, so bits becomes 3.
            for (int i = 1; i <= 15; i++) {
                if (value < 1L << (i << 2)) {
                    bits = (i << 1) - 1;
                    break;
                }
            }
            int excess;
            // The value is shifted right by an even amount, so half of that shift can be restored
            // on the root. For value 16 with precision 0, excess is 4, so the shift is 4, the
            // remainder is 1 and resultShift is 2.
            int shift = (excess = (bits - 1 << 1) - precision) < 0 ? 0 : excess % 2 == 0 ? excess : excess - 1;
            long remainder = value >>> shift;
            int resultShift = shift >>> 1;
            int bit = Math.min(precision, bits);
            long root = 0L;
            long step = 1 << bit;
            // Classic bit-by-bit root: each step tries to set one more root bit and keeps it if
            // the trial square fits in the remainder. Continuing the example, the single trial of
            // 1 fits, the root becomes 1, and 1 << 2 returns 4.
            do {
                int current = bit;
                bit = current - 1;
                long trial;
                if (remainder >= (trial = (root << 1) + step << current)) {
                    root += step;
                    remainder -= trial;
                }
            } while ((step >>= 1) > 0L);
            return (int) (root << resultShift);
        }
        return 0;
    }

    /**
     * Multidimensional arrays are forced to type 3 and swapped as Object[] rows; non-array input
     * falls to the default and does nothing.
     */
    private static void swap(Object array, int first, int second) {
        int type;
        if ((type = elementType(array)) >= 0 && arrayDepth(array) > 1) {
            type = 3;
        }
        switch (type) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    byte temp = bytes[first];
                    bytes[first] = bytes[second];
                    bytes[second] = temp;
                    return;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    short temp = shorts[first];
                    shorts[first] = shorts[second];
                    shorts[second] = temp;
                    return;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    int temp = ints[first];
                    ints[first] = ints[second];
                    ints[second] = temp;
                    return;
                }
            case 3:
                {
                    Object[] objects = (Object[]) array;
                    Object temp = objects[first];
                    objects[first] = objects[second];
                    objects[second] = temp;
                    break;
                }
            default:
                break;
        }
    }

    // Insertion sort of items by their keys, up to toIndex inclusive
    static void sortByKeys(Object[] items, int[] keys, int fromIndex, int toIndex) {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(toIndex).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(keys.length).toString();
        // Insertion sort over indices 0..toIndex in ascending key order. The strict > keeps equal
        // keys in their order, and every key swap is mirrored in items so the pairs stay aligned;
        // keys {3,1,2} become {1,2,3}.
        for (int i = 0; i <= toIndex; i++) {
            for (int j = i; j > 0 && keys[j - 1] > keys[j]; j--) {
                swap(keys, j, j - 1);
                swap(items, j, j - 1);
            }
        }
    }

    /**
     * Returns the first index holding the value for byte, short or int arrays; null or other array
     * types give -1.
     */
    private static int indexOfValue(Object array, int value) {
        if (array == null) {
            return -1;
        }
        switch (elementType(array)) {
            case 0:
                {
                    byte[] bytes = (byte[]) array;
                    for (int i = 0; i < bytes.length; i++) {
                        if (bytes[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 1:
                {
                    short[] shorts = (short[]) array;
                    for (int i = 0; i < shorts.length; i++) {
                        if (shorts[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            case 2:
                {
                    int[] ints = (int[]) array;
                    for (int i = 0; i < ints.length; i++) {
                        if (ints[i] == value) {
                            return i;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return -1;
    }

    // Swaps paired values 1<->2, 3<->4, 5<->6, 7<->8; others are returned unchanged
    static int opposite(int value) {
        if (value >= 1 && value <= 8) {
            if ((value & 1) == 0) {
                return value - 1;
            }
            return value + 1;
        }
        return value;
    }

    protected final void paint(Graphics g) {
        // Guards against a repaint that arrives while a frame is still being handled.
        if (painting) {
            return;
        }
        g.setClip(0, 0, 128, 116);
        painting = true;
        graphics = g;
        // The current state's handler is called with event code 2 and then 1, in that order,
        // within the same frame.
        handleEvent(states[stateIndex], 2);
        handleEvent(states[stateIndex], 1);
        fullRepaint = true;
        needsRedraw = needsRedraw;
        setClipArea(graphics, 0, 0, 128, 116);
        // Any key press this frame asks for a redraw.
        if (pressedKeys != 0) {
            needsRedraw = true;
        }
        // Held keys lose the bits released this frame, and the edge masks are cleared only after
        // the handlers have seen them, so each press is seen in exactly one frame.
        heldKeys &= ~releasedKeys;
        pressedKeys = 0;
        releasedKeys = 0;
        keyRepeat = 0;
        frameCount++;
        painting = false;
    }

    public final void run() {
        // Each cycle requests a repaint, then busy-yields until more than 83 ms have passed and
        // sleeps 10 more. The check now >= start ends the wait if the clock goes backwards. While
        // paused, the loop only yields.
        while (running) {
            if (paused) {
                Thread.yield();
                continue;
            }
            long start = System.currentTimeMillis();
            repaint();
            for (long now = System.currentTimeMillis(); now - start <= 83L
                    && now >= start; now = System.currentTimeMillis()) {
                Thread.yield();
            }
            try {
                Thread.sleep(10L);
            } catch (Exception e) {}
        }
    }

    protected final void hideNotify() {
        // The game is suspended before the pause flag is set, and the pause handler is skipped
        // while the state is 42.
        suspend();
        paused = true;
        if (states[stateIndex] != 42) {
            pauseGame();
        }
    }

    protected final void showNotify() {
        paused = false;
        fullRepaint = true;
        needsRedraw = true;
        // If isInterrupted() reports true, the game goes to state 0 instead of resuming the
        // current state.
        if (isInterrupted()) {
            enterState(0);
            return;
        }
        if (states[stateIndex] != 42) {
            resumeGame();
        }
    }

    // Pack layout: 16-bit entry count, then 32-bit offsets, then the entry data
    static void openPack(String path, boolean preload) {
        // Any previous pack is closed first. Offsets are 32-bit little-endian, and entry i spans
        // offsets[i] to offsets[i+1], so the last offset only marks an end and packCount-1 entries
        // are readable.
        try {
            closePack();
            packStream = GloftWI08.instance.getClass().getResourceAsStream(path);
            packCount = packStream.read() & 0xff;
            packCount += (packStream.read() & 0xff) << 8;
            packOffsets = new int[packCount];
            for (int i = 0; i < packCount; i++) {
                packOffsets[i] = packStream.read() & 0xff;
                packOffsets[i] += (packStream.read() & 0xff) << 8;
                packOffsets[i] += (packStream.read() & 0xff) << 16;
                packOffsets[i] += (packStream.read() & 0xff) << 24;
            }
            // Preloading reads every non-empty entry into packData and closes the stream.
            // Otherwise the stream stays just after the offset table and packReadAt starts at 0.
            // Any exception is printed and swallowed, leaving whatever state was set.
            if (preload) {
                packData = new byte[packCount][];
                for (int i = 0; i < packCount - 1; i++) {
                    int size;
                    if ((size = packOffsets[i + 1] - packOffsets[i]) > 0) {
                        packData[i] = new byte[size];
                        new DataInputStream(packStream).readFully(packData[i]);
                    }
                }
                packStream.close();
                packStream = null;
                System.gc();
            } else {
                packReadAt = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    static void closePack() {
        packOffsets = null;
        packData = null;
        packCount = 0;
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                packStream = null;
            }
        }
        System.gc();
    }

    static byte[] readPackEntry(int index, boolean unused, byte[] buffer) {
        byte[] entry = null;
        // Valid indices run from 0 to packCount-2, because each entry needs the following offset
        // for its size; zero-size entries return null.
        if (index >= 0 && index < packCount - 1) {
            int size;
            if ((size = packOffsets[index + 1] - packOffsets[index]) == 0) {
                return null;
            }
            if (packData == null) {
                // Streamed pack: entries can only be read in increasing order
                try {
                    // An index below packReadAt has already been passed in the stream and cannot
                    // be read again, so null is returned.
                    if (index < packReadAt) {
                        return null;
                    }
                    int skip;
                    // Bytes between the read position and the entry's start are skipped one at a
                    // time; after the read, packReadAt moves past this entry.
                    if ((skip = packOffsets[index] - packOffsets[packReadAt]) > 0) {
                        for (; skip > 0; skip--) {
                            packStream.read();
                        }
                    }
                    entry = new byte[size];
                    new DataInputStream(packStream).readFully(entry);
                    packReadAt = index + 1;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.gc();
                return entry;
            }
            // In a preloaded pack the stored array itself is returned, so changes made by the
            // caller affect later reads of the same entry.
            entry = packData[index];
            return entry;
        }
        System.err.println("index Out of Pack border error!");
        return null;
    }
}
