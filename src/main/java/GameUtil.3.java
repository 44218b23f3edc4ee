/*
 * A portrait game canvas whose run thread repaints about every 55 ms and whose paint hands the
 * current state value, keyStates[stateIndex], to handleEvent. It also holds shared helpers:
 * narrowing int arrays, little-endian byte reads and writes, random numbers, fixed-point curves
 * and a square root. A 15-slot object pool keeps its per-slot flags in musicData: 0 is empty, -1
 * can be reused and 1 is locked. Resource packs are read through shared state (resourceStream,
 * packOffsets, frameCache, cursorX, cursorY), so loadPack must run before readPackEntry, and
 * unloadPack releases everything.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameUtil extends Canvas
        implements Runnable {

    /**
     * buttonWidths is built from this once, at class initialisation, giving {50, 30, 30, 90, 50};
     * changing baseSize later does not change buttonWidths.
     */
    private static int baseSize = 50;
    private static int[] buttonWidths =
            {
                baseSize, baseSize - 20, baseSize - 20, baseSize + 40, baseSize
            };
    private static int[] keyCodesA =
            {
                264, 272
            };
    static byte[] byteBufferB;
    private static byte[] byteBufferE;
    static byte[][] attackValues;
    static byte[][] animData;
    private static String[] labels2;
    private static GameUtil instance = null;
    private static int frameCounter = 0;
    public static boolean isPaused;
    static Graphics screenGraphics;
    static int currentMode;
    static int[] optionValues;
    private static Sprite currentMenu;
    public static boolean soundEnabled;
    private static boolean loadingFlag;
    static Font smallFont;
    static Font backdrop;
    public static long startTime;
    /**
     * Parallel to musicData: slot i of musicData is the flag for objectPool[i]. The pool loops
     * only touch the first 15 slots of each.
     */
    private static Object[] objectPool;
    private static byte[] musicData;
    private static final Random random;
    static int tickCount;
    /**
     * Starts at -1, so on the first pass of run the gap to currentTimeMillis is far above 2000 ms,
     * and the hideNotify/showNotify pair runs once at startup.
     */
    private long lastRepaint = -1L;
    private static boolean loadingDone;
    private static boolean loaded2;
    private static int cursorX;
    private static int cursorY;
    /**
     * Holds one entry per pack entry plus a final end offset, so a pack with cursorX offsets has
     * cursorX - 1 readable entries; entry i is packOffsets[i+1] - packOffsets[i] bytes long.
     */
    private static int[] packOffsets;
    /**
     * Non-null only in cached mode, where every entry was read up front and the stream is already
     * closed.
     */
    private static byte[][] frameCache;
    /**
     * Stays open only in streaming mode; cursorY is then the index of the next entry the stream is
     * positioned at.
     */
    private static InputStream resourceStream;
    /**
     * keyStates[stateIndex] is the current state value that paint, sizeChanged, hideNotify and
     * showNotify compare against fixed codes.
     */
    private static int[] keyStates;
    private static int stateIndex;
    static int keyState;
    private static boolean musicMuted;
    private static byte[][] imageData;
    static boolean bubblesReady;
    private static int glyphOffset;
    private static int actionFlags;
    private static boolean needsRedraw;

    // Converts an int array of up to four dimensions to byte (0) or short (1) elements; 2 returns it unchanged.
    private static Object convertArrayType(Object paramObject, int paramInt)
    {
        Object localObject2 = null;
        // The dimension count picks the cast, and each level recurses on its sub-arrays until
        // one-dimensional int arrays reach copyArrayElements. There, each int is narrowed by a
        // cast, so out-of-range values wrap: 300 becomes byte 44 and 70000 becomes short 4464.
        int i = arrayDimensions(paramObject);
        Object localObject1 = null;
        // Any kind other than 0, 1 or 2, or an array of more than four dimensions, falls through
        // and returns null.
        switch (paramInt) {
            case 2:
                localObject1 = paramObject;
                break;
            case 1:
                switch (i) {
                    case 1:
                        int[] arrayOfInt1 = (int[]) paramObject;
                        short[] arrayOfShort1 = new short[arrayOfInt1.length];
                        copyArrayElements(arrayOfInt1, 0, arrayOfShort1, 0, arrayOfInt1.length);
                        localObject2 = arrayOfShort1;
                        break;
                    case 2:
                        int[][] arrayOfInt2 = (int[][]) paramObject;
                        short[][] arrayOfShort2 = new short[arrayOfInt2.length][];
                        for (int j = 0; j < arrayOfInt2.length; j++) {
                            arrayOfShort2[j] = ((short[]) convertArrayType((Object) arrayOfInt2[j], paramInt));
                        }
                        localObject2 = arrayOfShort2;
                        break;
                    case 3:
                        int[][][] arrayOfInt3 = (int[][][]) paramObject;
                        short[][][] arrayOfShort3 = new short[arrayOfInt3.length][][];
                        for (int j = 0; j < arrayOfInt3.length; j++) {
                            arrayOfShort3[j] = ((short[][]) convertArrayType(arrayOfInt3[j], paramInt));
                        }
                        localObject2 = arrayOfShort3;
                        break;
                    case 4:
                        int[][][][] arrayOfInt4 = (int[][][][]) paramObject;
                        short[][][][] arrayOfShort4 = new short[arrayOfInt4.length][][][];
                        for (int j = 0; j < arrayOfInt4.length; j++) {
                            arrayOfShort4[j] = ((short[][][]) convertArrayType(arrayOfInt4[j], paramInt));
                        }
                        localObject2 = arrayOfShort4;
                }
                localObject1 = localObject2;
                break;
            case 0:
                byte[] arrayOfByte;
                switch (i) {
                    case 1:
                        int[] arrayOfInt5 = (int[]) paramObject;
                        arrayOfByte = new byte[arrayOfInt5.length];
                        copyArrayElements(arrayOfInt5, 0, arrayOfByte, 0, arrayOfInt5.length);
                        localObject2 = arrayOfByte;
                        break;
                    case 2:
                        int[][] arrayOfInt6 = (int[][]) paramObject;
                        byte[][] arrayOfByte1 = new byte[arrayOfInt6.length][];
                        for (int j = 0; j < arrayOfInt6.length; j++) {
                            arrayOfByte1[j] = ((byte[]) convertArrayType((Object) arrayOfInt6[j], paramInt));
                        }
                        localObject2 = arrayOfByte1;
                        break;
                    case 3:
                        int[][][] arrayOfInt7 = (int[][][]) paramObject;
                        byte[][][] arrayOfByte2 = new byte[arrayOfInt7.length][][];
                        for (int j = 0; j < arrayOfInt7.length; j++) {
                            arrayOfByte2[j] = ((byte[][]) convertArrayType(arrayOfInt7[j], paramInt));
                        }
                        localObject2 = arrayOfByte2;
                        break;
                    case 4:
                        int[][][][] arrayOfInt8 = (int[][][][]) paramObject;
                        byte[][][][] arrayOfByte3 = new byte[arrayOfInt8.length][][][];
                        for (int j = 0; j < arrayOfInt8.length; j++) {
                            arrayOfByte3[j] = ((byte[][][]) convertArrayType(arrayOfInt8[j], paramInt));
                        }
                        localObject2 = arrayOfByte3;
                }
                localObject1 = localObject2;
        }
        return (Object) localObject1;
    }

    private static int arrayDimensions(Object paramObject) {
        // Counts the '[' characters in the runtime class name: int[][] is named "[[I" and gives 2;
        // null and non-array objects give 0.
        Class localClass = paramObject == null ? null : paramObject.getClass();
        String str = localClass == null ? "" : localClass.getName();
        int i = 0;
        for (int j = 0; j < str.length(); j++) {
            if (str.charAt(j) == '[') {
                i++;
            }
        }
        return i;
    }

    // 0 = byte, 1 = short, 2 = int, 3 = other element type, -1 = not an array.
    private static int arrayElementKind(Object paramObject) {
        Class localClass = paramObject == null ? null : paramObject.getClass();
        String str = localClass == null ? "" : localClass.getName();
        if (!localClass.isArray()) {
            return -1;
        }
        // A primitive array's class name ends with its type letter, and arrays of any depth share
        // it: "[[I" also gives 2, so callers that care about depth must check arrayDimensions too.
        // Object arrays end in ';' and give 3.
        switch (str.charAt(str.length() - 1)) {
            case 66:
                return 0;
            case 83:
                return 1;
            case 73:
                return 2;
        }
        return 3;
    }

    /**
     * A null argument counts as empty, and a new array is always returned; two nulls give a
     * zero-length array.
     */
    private static int[] concatIntArrays(int[] paramArrayOfInt1, int[] paramArrayOfInt2) {
        int i = 0;
        int j = 0;
        if (paramArrayOfInt1 != null) {
            i = paramArrayOfInt1.length;
        }
        if (paramArrayOfInt2 != null) {
            j = paramArrayOfInt2.length;
        }
        int[] arrayOfInt = new int[i + j];
        if (paramArrayOfInt1 != null) {
            copyArrayElements(paramArrayOfInt1, 0, arrayOfInt, 0, i);
        }
        if (paramArrayOfInt2 != null) {
            copyArrayElements(paramArrayOfInt2, 0, arrayOfInt, i, j);
        }
        return arrayOfInt;
    }

    private static void copyArrayElements(Object paramObject1, int paramInt1, Object paramObject2, int paramInt2, int paramInt3) {
        // Returns without copying on the same array, a null source, a zero count, or (below) a
        // dimension mismatch.
        if ((paramObject1 == paramObject2) || (paramObject1 == null)
                || (paramInt3 == 0)) {
            return;
        }
        int i = arrayDimensions(paramObject1);
        int j = arrayDimensions(paramObject2);
        int k = arrayElementKind(paramObject1);
        int m = arrayElementKind(paramObject2);
        if (i != j) {
            return;
        }
        // Arrays with the same element kind go straight to System.arraycopy.
        if (m == k) {
            System.arraycopy(paramObject1, 0, paramObject2, paramInt2, paramInt3);
        } else if ((k == 2) && (i == 1)) {
            int[] arrayOfInt = (int[]) paramObject1;
            short[] arrayOfShort;
            byte[] arrayOfByte;
            switch (m) {
                case 0:
                    arrayOfByte = (byte[]) paramObject2;
                    for (int n = 0; n < arrayOfByte.length; n++) {
                        arrayOfByte[n] = ((byte) arrayOfInt[n]);
                    }
                    break;
                case 1:
                    arrayOfShort = (short[]) paramObject2;
                    for (int n = 0; n < arrayOfShort.length; n++) {
                        arrayOfShort[n] = ((short) arrayOfInt[n]);
                    }
                    break;
            }
        } else {
            // Any other kind mismatch, such as short to int, throws.
            throw new ArrayStoreException();
        }
    }

    /**
     * Little-endian, low byte first, and returns the next free offset: 0x1234 at offset 0 writes
     * {0x34, 0x12} and returns 2.
     */
    private static int writeShort(byte[] paramArrayOfByte, int paramInt, short paramShort) {
        paramArrayOfByte[(paramInt++)] = ((byte) paramShort);
        paramArrayOfByte[(paramInt++)] = ((byte) (paramShort >>> 8));
        return paramInt;
    }

    /**
     * Same little-endian order over four bytes; the returned offset is 4 past the start.
     */
    private static int writeInt(byte[] paramArrayOfByte, int paramInt1, int paramInt2) {
        paramArrayOfByte[(paramInt1++)] = ((byte) paramInt2);
        paramArrayOfByte[(paramInt1++)] = ((byte) (paramInt2 >>> 8));
        paramArrayOfByte[(paramInt1++)] = ((byte) (paramInt2 >>> 16));
        paramArrayOfByte[(paramInt1++)] = ((byte) (paramInt2 >>> 24));
        return paramInt1;
    }

    static short readShort(byte[] paramArrayOfByte, int paramInt) {
        // Masking each byte with 0xFF stops sign extension before the bytes are combined; the
        // final short cast restores the sign, so bytes FF FF give -1.
        return (short) ((paramArrayOfByte[(paramInt++)] & 0xFF) | (paramArrayOfByte[paramInt] & 0xFF) << 8);
    }

    private static int readInt(byte[] paramArrayOfByte, int paramInt) {
        // Bytes 01 00 00 00 give 1, and bytes FF FF FF FF give -1, with no mask needed on the top
        // byte.
        return (paramArrayOfByte[(paramInt++)] & 0xFF) | (paramArrayOfByte[(paramInt++)] & 0xFF) << 8 | (paramArrayOfByte[(paramInt++)] & 0xFF) << 16 | (paramArrayOfByte[paramInt] & 0xFF) << 24;
    }

    static void collectGarbage() {
        try {
            // The short sleep gives the collector a moment to run; any exception is swallowed.
            System.gc();
            Thread.sleep(1L);
        } catch (Exception localException) {
        }
    }

    public static Sprite obtainPanel() {
        // Reuses a released Sprite if one exists; otherwise a new one is registered, which flags
        // it -1 (reusable) unless its slot is already locked, so callers that keep it should lock
        // it.
        Sprite localPanel = (Sprite) findPoolObject(1);
        if (localPanel == null) {
            localPanel = new Sprite(null, 0, 0);
            registerObject(localPanel);
        }
        return localPanel;
    }

    public static int countNonNull(Object[] paramArrayOfObject) {
        int i = 0;
        for (int j = 0; j < paramArrayOfObject.length; j++) {
            if (paramArrayOfObject[j] != null) {
                i++;
            }
        }
        return i;
    }

    public static int indexOfIdentity(Object[] paramArrayOfObject, Object paramObject, int paramInt) {
        // Matches by reference with ==, not equals, and always scans from index 0; searching for
        // null finds the first empty slot.
        for (int i = 0; i < paramArrayOfObject.length; i++) {
            if (paramArrayOfObject[i] == paramObject) {
                return i;
            }
        }
        return -1;
    }

    public static int addToPool(Object[] paramArrayOfObject, Object paramObject) {
        // An object already in the array keeps its slot, so it never takes two slots. Otherwise
        // the first null slot is used; on a full array the index stays -1 and the store throws
        // ArrayIndexOutOfBoundsException.
        int i = indexOfIdentity(paramArrayOfObject, paramObject,
                0);
        if (i < 0) {
            i = indexOfIdentity(paramArrayOfObject, null, 0);
        }
        new StringBuffer().append("Object Pool overflow @").append(paramArrayOfObject).toString();

        paramArrayOfObject[i] = paramObject;
        return i;
    }

    public static int removeFromPool(Object[] paramArrayOfObject, Object paramObject) {
        // Returns the former slot index or -1; the musicData flags are left alone, so callers who
        // need a clean flag must reset it.
        int i = indexOfIdentity(paramArrayOfObject, paramObject,
                0);
        if (i >= 0) {
            paramArrayOfObject[i] = null;
        }
        return i;
    }

    public static void clearPool() {
        // Empties the first 15 slots and resets their flags to 0.
        for (int i = 0; i < 15; i++) {
            objectPool[i] = null;
            musicData[i] = 0;
        }
    }

    public static void markPoolUsed() {
        // Every occupied slot, locked ones included, becomes -1 and can be handed out again by
        // findPoolObject.
        for (int i = 0; i < 15; i++) {
            if (objectPool[i] != null) {
                musicData[i] = -1;
            } else {
                musicData[i] = 0;
            }
        }
    }

    public static void releaseObject(Object paramObject) {
        if (paramObject == null) {
            return;
        }
        int i;
        // Objects not in the pool are ignored; a registered one becomes available to
        // findPoolObject.
        if ((i = indexOfIdentity(objectPool, paramObject, 0))
                >= 0) {
            musicData[i] = -1;
        }
    }

    public static void lockObject(Object paramObject) {
        if (paramObject == null) {
            return;
        }
        int i;
        // Registers an unknown object first, then flags it 1 so findPoolObject will skip it.
        if ((i = indexOfIdentity(objectPool, paramObject, 0))
                < 0) {
            i = registerObject(paramObject);
        }
        musicData[i] = 1;
    }

    // Returns a released pooled object (flag -1) of the requested kind; locked objects (flag 1) are skipped.
    public static Object findPoolObject(int paramInt) {
        // Finding an object does not change its flag, so until the caller locks it the same object
        // can be returned again.
        for (int i = 0; i < 15; i++) {
            if (musicData[i] == -1) {
                MovingActor localActor;
                switch (paramInt) {
                    case 1:
                        if ((objectPool[i] instanceof Sprite)) {
                            return objectPool[i];
                        }
                        break;
                    // Kind 0 wants a MovingActor of type 6 or 10, kind 2 any other MovingActor,
                    // kind 3 an int array, and kind 1 a Sprite.
                    case 0:
                        if (((objectPool[i] instanceof MovingActor))
                                && (((localActor = (MovingActor) objectPool[i]).type == 6) || (localActor.type == 10))) {
                            return objectPool[i];
                        }
                        break;
                    case 2:
                        if (((objectPool[i] instanceof MovingActor))
                                && (((localActor = (MovingActor) objectPool[i]).type != 6) && (localActor.type != 10))) {
                            return objectPool[i];
                        }
                        break;
                    case 3:
                        if ((objectPool[i] instanceof int[])) {
                            return objectPool[i];
                        }
                        break;
                    }
            }
        }
        return null;
    }

    public static int registerObject(Object paramObject) {
        if (paramObject == null) {
            return -1;
        }
        int i = addToPool(objectPool, paramObject);
        // A locked slot keeps its 1; otherwise the slot is marked reusable.
        if (musicData[i] != 1) {
            musicData[i] = -1;
        }
        return i;
    }

    static int randomInRange(int paramInt1, int paramInt2) {
        // Both bounds are inclusive: (3, 5) takes a non-negative draw modulo 3 and adds 3, giving
        // 3 to 5. Equal bounds return without drawing.
        if (paramInt2 != paramInt1) {
            int i;
            if ((i = random.nextInt()) < 0) {
                i = -i;
            }
            return paramInt1 + i % (paramInt2 - paramInt1 + 1);
        }
        return paramInt2;
    }

    static int scaleCurve(int paramInt) {
        int i;
        // Worked example: scaleCurve(900) gives i = 900*804/3600 = 201, then 201 - 8120601/98304 =
        // 201 - 82 = 119; an input of 0 gives 0.
        return (i = paramInt * 804 / 3600) - i * i * i / 98304;
    }

    static int fadeCurve(int paramInt) {
        // Worked example: fadeCurve(900) gives i = 201 and 128 - 40401/256 = 128 - 157 = -29; an
        // input of 0 gives 128.
        int i = paramInt * 804 / 3600;
        return 128 - i * i / 256;
    }

    // Bitwise integer square root with the given number of fractional bits.
    static int fixedSqrt(long paramLong, int paramInt) {
        // A negative input or a negative second argument gives 0, and the second argument is
        // capped at 30.
        if ((paramLong < 0L) || (paramInt < 0)) {
            return 0;
        }
        if (paramInt > 30) {
            paramInt = 30;
        }
        // Finds the smallest j with the value below 2^(4j) and sets i = 2j - 1. The even pre-shift
        // j drops low bits before the digit loop, and half of it is shifted back onto the root at
        // the end.
        int i = 30;
        for (int j = 1; j <= 15; j++) {
            if (paramLong < 1L << (j << 2)) {
                i = (j << 1) - 1;
                break;
            }
        }
        int j;
        if ((j = (i - 1 << 1) - paramInt) < 0) {
            j = 0;
        }
        else if (j % 2 != 0) {
            j--;
        }
        long l1 = paramLong >>> j;
        j >>>= 1;
        int k = Math.min(paramInt, i);
        long l2 = 0L;
        long l3 = 1 << k;
        // Digit by digit, each pass tries adding bit l3 to the root l2 and keeps it if the
        // remainder allows. The loop runs k + 1 times, and the shift count goes k, k-1 … 0, never
        // below zero. Example: 16 with 0 gives i = 3 and pre-shift 4, so l1 = 1 and l2 = 1, and 1
        // << 2 returns 4.
        do {
            long l4 = (l2 << 1) + l3 << k--;
            if (l1 >= l4) {
                l2 += l3;
                l1 -= l4;
            }
        } while ((l3 >>= 1) > 0L);
        return (int) (l2 << j);
    }

    static void swapElements(Object paramObject, int paramInt1,
            int paramInt2) {
        int i;
        // For multidimensional arrays the element kind reports only the innermost type, so any
        // array deeper than one level is swapped as an Object[] of sub-arrays. A non-array gives
        // -1 and nothing is swapped.
        if ((i = arrayElementKind(paramObject)) >= 0 && arrayDimensions(paramObject) > 1) {
            i = 3;
        }
        switch (i) {
            case 0:
                byte[] arrayOfByte;
                byte b = (arrayOfByte = (byte[]) paramObject)[paramInt1];
                arrayOfByte[paramInt1] = arrayOfByte[paramInt2];
                arrayOfByte[paramInt2] = b;
                break;
            case 1:
                short[] arrayOfShort;
                short s = (arrayOfShort = (short[]) paramObject)[paramInt1];
                arrayOfShort[paramInt1] = arrayOfShort[paramInt2];
                arrayOfShort[paramInt2] = s;
                break;
            case 2:
                int[] arrayOfInt;
                int j = (arrayOfInt = (int[]) paramObject)[paramInt1];
                arrayOfInt[paramInt1] = arrayOfInt[paramInt2];
                arrayOfInt[paramInt2] = j;
                break;
            case 3:
                Object[] arrayOfObject;
                Object localObject = (arrayOfObject = (Object[]) paramObject)[paramInt1];
                arrayOfObject[paramInt1] = arrayOfObject[paramInt2];
                arrayOfObject[paramInt2] = localObject;
        }
    }

    // Sorts the keys ascending up to toIndex, moving the objects along with them.
    static void insertionSort(Object[] paramArrayOfObject, int[] paramArrayOfInt, int paramInt1, int paramInt2) {
        new StringBuffer().append("fromIndex(").append(0).append(") > toIndex(").append(paramInt2).append(")").toString();
        new StringBuffer().append("Array index out of range: ").append(0).toString();
        new StringBuffer().append("Array index out of range: ").append(paramArrayOfInt.length).toString();
        // The upper bound is inclusive, so it must be below the key array's length, and the object
        // array must be at least as long. The strict > leaves equal keys in order. Example: keys
        // {3, 1, 2} become {1, 2, 3}, and the objects move with them.
        for (int i = 0; i <= paramInt2; i++) {
            for (int j = i; (j > 0) && (paramArrayOfInt[(j - 1)] > paramArrayOfInt[j]); j--) {
                swapElements(paramArrayOfInt, j, j - 1);
                swapElements(paramArrayOfObject, j, j - 1);
            }
        }
    }

    private static int indexOfValue(Object paramObject, int paramInt) {
        if (paramObject == null) {
            return -1;
        }
        int i;
        // Elements are widened to int before comparing, so a byte array finds -1 but never 255.
        // The first match wins; no match, or a non-primitive array, gives -1.
        switch (i = arrayElementKind(paramObject)) {
            case 0:
                byte[] arrayOfByte;
                for (int j = 0; j < (arrayOfByte = (byte[]) paramObject).length; j++) {
                    if (arrayOfByte[j] == paramInt) {
                        return j;
                    }
                }
                break;
            case 1:
                short[] arrayOfShort;
                for (int j = 0; j < (arrayOfShort = (short[]) paramObject).length; j++) {
                    if (arrayOfShort[j] == paramInt) {
                        return j;
                    }
                }
                break;
            case 2:
                int[] arrayOfInt;
                for (int j = 0; j < (arrayOfInt = (int[]) paramObject).length; j++) {
                    if (arrayOfInt[j] == paramInt) {
                        return j;
                    }
                }
                break;
        }
        return -1;
    }

    static int toggleParity(int paramInt) {
        // Pairs 1↔2, 3↔4, 5↔6, 7↔8: 4 gives 3 and 7 gives 8. Values outside 1 to 8 come back
        // unchanged.
        if ((paramInt < 1) || (paramInt > 8)) {
            return paramInt;
        }
        if ((paramInt & 0x1) == 0) {
            return paramInt - 1;
        }
        return paramInt + 1;
    }

    protected final void paint(Graphics paramGraphics) {
        // In landscape only the notice screen is drawn and the frame logic is skipped.
        if (getWidth() > getHeight()) {
            drawLoadingScreen(paramGraphics);
            return;
        }
        // Guards against re-entry while a frame is still being processed.
        if (loadingFlag) {
            return;
        }
        paramGraphics.setClip(0, 0, 240, 350);
        long l1 = System.currentTimeMillis();
        loadingFlag = true;
        screenGraphics = paramGraphics;
        // The current state gets event 2 first, then event 1, every frame.
        handleEvent(keyStates[stateIndex], 2);
        handleEvent(keyStates[stateIndex], 1);
        if ((keyStates[stateIndex] == 40) && (bubblesReady)) {
            drawBubbles(screenGraphics);
        }
        loadingDone = true;
        needsRedraw = needsRedraw;
        setClipRect(screenGraphics, 0, 0, 240, 350);
        // A pending key forces a redraw on the next frame.
        if (keyState != 0) {
            needsRedraw = true;
        }
        resetPointer();
        clearKeys();
        // Counts only completed portrait frames.
        tickCount += 1;

        loadingFlag = false;
    }

    // Shown while the screen is in landscape orientation.
    private static synchronized void drawLoadingScreen(Graphics g) {
        g.setClip(0, 0, 400, 240);
        g.setColor(0);
        g.fillRect(0, 0, 400, 240);
        // The font and the string table load lazily on the first landscape paint. The strings come
        // from a cached pack that is unloaded straight away, so they survive through loadStrings
        // rather than through the pack state.
        if (smallFont == null) {
            smallFont = loadSprite("/ft", true, 4, false, 3);
            smallFont.glyphData = readPackEntry(2, true, null);
            smallFont.prepare();
        }
        if (imageData[0] == null) {
            loadPack("/st", true);
            loadStrings(0, readPackEntry(0, false, null), readPackEntry(1, false, null));
            unloadPack();
        }
        String str1 = findString(0, 85);

        String str2 = findString(0, 86);
        String str3 = findString(0, 87);

        // The three fixed string entries are drawn as lines at y 50, 80 and 110 on a band from y
        // 45 to 145.
        smallFont.layoutText(str1, 380);
        g.setColor(2185236);
        g.fillRect(0, 45, 400, 100);
        g.setColor(16777215);
        g.drawString(str1, 8, 50, 0);
        int offset_y = 80;
        g.drawString(str2, 8, offset_y, 0);
        offset_y = 110;
        g.drawString(str3, 8, offset_y, 0);
    }

    public final void run() {
        // Runs until soundEnabled is cleared; while loaded2 is set (by hideNotify) the thread only
        // yields and no frames are drawn.
        while (soundEnabled) {
            if (loaded2) {
                Thread.yield();
            } else {
                long l1 = System.currentTimeMillis();
                long l2;
                // A gap of more than 2000 ms since the previous frame is treated as a suspension,
                // and a hide/show pair is replayed.
                if ((l2 = System.currentTimeMillis() - lastRepaint) > 2000L) {
                    System.out.println("FAKE_INTERRUPT_INTERVAL : 2000");
                    hideNotify();
                    showNotify();
                }
                lastRepaint = l1;
                repaint();
                System.out.println("serviceRepaints 1");
                serviceRepaints();
                musicMuted = false;
                long l3 = System.currentTimeMillis();
                // Wait out the rest of the frame; also stops if the clock goes backwards.
                while ((l3 - l1 <= 55L) && (l3 >= l1)) {
                    Thread.yield();
                    try {
                        Thread.sleep(10L);
                    } catch (Exception localException) {
                    }
                    l3 = System.currentTimeMillis();
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception localException2) {
                }
            }
        }
    }

    protected final void sizeChanged(int paramInt1, int paramInt2) {
        // Wider than tall means landscape: the current sound is queued and the loop paused. Going
        // back to portrait clears keys and resumes sound only in states 3 and 6.
        if (paramInt1 > paramInt2) {
            queueCurrentSound();
            hideNotify();
        } else {
            clearKeyState();
            if ((keyStates[stateIndex] == 3) || (keyStates[stateIndex] == 6)) {
                playQueuedSound();
            }
            showNotify();
        }
    }

    protected final void hideNotify() {
        System.out.println(new StringBuffer().append("STATE : ").append(keyStates[stateIndex]).toString());
        System.out.println("MAIN MENU STATE : 6");
        // Setting loaded2 stops run from repainting until showNotify clears it.
        clearKeyState();
        loaded2 = true;
        if (keyStates[stateIndex] != 42) {
            queueCurrentSound();
        }
    }

    protected final void showNotify() {
        loaded2 = false;
        loadingDone = true;
        needsRedraw = true;
        // A valid in-game menu gets command 0 instead of resuming sound; states 42 and 201 never
        // resume the queued sound here.
        if (isInGameMenuValid()) {
            handleMenuCommand(0);
        } else if ((keyStates[stateIndex] != 42)
                && (keyStates[stateIndex] != 201)) {
            playQueuedSound();
        }
    }

    // Pack layout: entry count (16-bit LE), one 32-bit LE offset per entry, then the entry data.
    static void loadPack(String paramString, boolean paramBoolean) {
        try {
            // Any earlier pack is closed first, since only one pack is open at a time.
            unloadPack();
            resourceStream = GloftWI08.instance.getClass().getResourceAsStream(paramString);
            cursorX = (resourceStream.read() & 0xFF);
            cursorX += ((resourceStream.read() & 0xFF) << 8);
            packOffsets = new int[cursorX];
            for (int i = 0; i < cursorX; i++) {
                packOffsets[i] = (resourceStream.read() & 0xFF);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 8);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 16);
                packOffsets[i] += ((resourceStream.read() & 0xFF) << 24);
            }
            if (paramBoolean) {
                // Cached mode reads every entry in order and then closes the stream; entries with
                // a zero or negative size stay null.
                frameCache = new byte[cursorX][];
                for (int i = 0; i < cursorX - 1; i++) {
                    int j;
                    if ((j = packOffsets[(i + 1)] - packOffsets[i]) > 0) {
                        frameCache[i] = new byte[j];
                        resourceStream.read(frameCache[i]);
                    }
                }
                resourceStream.close();
                resourceStream = null;
                System.gc();
            } else {
                // Streaming mode leaves the stream open, positioned just after the offset table,
                // at entry 0.
                cursorY = 0;
            }
        } catch (Exception localException) {
            localException.printStackTrace();
        }
        System.gc();
    }

    static void unloadPack() {
        packOffsets = null;
        frameCache = null;
        cursorX = 0;
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception localException) {
                localException.printStackTrace();
            } finally {
                resourceStream = null;
            }
        }
        System.gc();
    }

    // Without a cache the stream is read forward only, so earlier entries can no longer be read.
    static byte[] readPackEntry(int paramInt, boolean paramBoolean, byte[] paramArrayOfByte) {
        byte[] arrayOfByte = null;
        // Valid indices run from 0 to cursorX - 2, because the last offset only marks the end;
        // zero-length entries return null.
        if ((paramInt < 0) || (paramInt >= cursorX - 1)) {
            System.err.println("index Out of Pack border error!");
            return null;
        }
        int j;
        if ((j = packOffsets[(paramInt + 1)] - packOffsets[paramInt]) == 0) {
            return null;
        }
        if (frameCache == null) {
            try {
                // Entries before cursorY have already been passed and return null. Later entries
                // skip the bytes in between: with cursorY at 1 and offsets {0, 10, 25, 40}, asking
                // for entry 2 skips 15 bytes.
                if (paramInt < cursorY) {
                    return null;
                }
                int i;
                if ((i = packOffsets[paramInt] - packOffsets[cursorY]) > 0) {
                    while (i > 0) {
                        resourceStream.read();
                        i--;
                    }
                }
                // A caller buffer is reused when it is large enough, and only the first j bytes
                // are filled; otherwise a new array is made.
                if ((paramArrayOfByte != null) && (paramArrayOfByte.length >= j)) {
                    arrayOfByte = paramArrayOfByte;
                    resourceStream.read(arrayOfByte, 0, j);
                } else {
                    arrayOfByte = new byte[j];
                    resourceStream.read(arrayOfByte);
                }
                cursorY = (paramInt + 1);
            } catch (Exception localException) {
                localException.printStackTrace();
            }
            System.gc();
        } else {
            // The cached array itself is returned, so writing into it changes what later reads
            // get.
            arrayOfByte = frameCache[paramInt];
        }
        return arrayOfByte;
    }
}
