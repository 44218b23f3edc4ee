import javax.microedition.lcdui.Graphics;

/**
 * The game's own actor base: the ball (kind 6), every player (Driver extends it) and the drill
 * objects of GameScreen2. It holds a position (posX across, posY height, posZ depth, in mm with
 * the net at z 18300), a velocity in mm/s, the flight of a ball (gravity, drag, bounces) with its
 * predicted path and landing, the solving of shots, contacts with its targets, and the
 * projection to the screen. One physics step is a tenth of a second; times are in ms.
 */
public class MovingActor {
    static GameScreen screen;
    static Animation sharedSprite;
    static boolean practiceOpen;
    static int shotCounter;
    private static final int[] contactPoint = new int[3];
    private static final int[] drawPoint = new int[2];
    int kind;
    int controller;
    int posX;
    int posY;
    int posZ;
    int velX;
    int velY;
    int velZ;
    int gravity;
    int drag;
    int prevPosY;
    int prevPosZ;
    int startX;
    int startZ;
    int[] screenPos;
    Animation sprite;
    int scale;
    int sizeW;
    int sizeH;
    int shape;
    MovingActor[] targets;
    boolean done;
    boolean ready;
    int phase;
    int age;
    int bounceCount;
    int peakHeight;
    int powerLevel;
    int eventState;
    int[][] path;
    int markerX;
    int markerType;
    int flightProgress;
    int shotType;
    int spin;
    int spinBias;
    int aimOffsetX;
    int shotSpeed;
    boolean markerVisible;
    int markerTimer;
    private int markerZ;
    private int flightTime;
    private int flightElapsed;
    private int boundX1;
    private int boundZ1;
    private int boundX2;
    private int boundZ2;
    private int boundSpeed;
    private boolean boundLoop;
    private boolean boundForward;

    public MovingActor(GameScreen game, int kind) {
        screen = game;
        this.kind = kind;
        screenPos = new int[2];
        path = new int[16][2];
        targets = new MovingActor[12];
        // Not reset(): Driver has its own reset(), which needs its fields set first.
        scale = 100;
        ready = true;
        setTargetPath(null, null, null);
    }

    public MovingActor(GameScreen game, int sizeW, int sizeH, int shape, int kind) {
        this(game, kind);
        setSize(sizeW, sizeH, shape);
    }

    /**
     * Magnitude of a vector, with the given number of root bits (12 for speeds shown to the
     * player). For example, (12000, 5000, 0) gives 13000.
     */
    static int speedOf(long x, long y, long z, int precision) {
        return GameUtil.fixedSqrt(x * x + y * y + z * z, precision);
    }

    static void beginPractice() {
        practiceOpen = true;
    }

    static void endPractice() {
        practiceOpen = false;
    }

    // Called when a new point starts.
    static void resetSpriteState() {
        practiceOpen = false;
        shotCounter = 0;
    }

    // All balls share one animation, so it advances once per frame here and draw() only paints it.
    static void updateSprites() {
        if (sharedSprite != null) {
            sharedSprite.update(null, 0, 0);
        }
    }

    public void reset() {
        posX = 0;
        posY = 0;
        posZ = 0;
        velX = 0;
        velY = 0;
        velZ = 0;
        gravity = 0;
        drag = 0;
        prevPosY = 0;
        prevPosZ = 0;
        scale = 100;
        sizeW = 0;
        sizeH = 0;
        shape = 0;
        done = false;
        ready = true;
        phase = 0;
        age = 0;
        bounceCount = 0;
        peakHeight = 0;
        eventState = 0;
        boundSpeed = 0;
        detach();
        setTargetPath(null, null, null);
    }

    // Drops the targets and stops; the actor is about to leave the scene.
    public void detach() {
        for (int i = 0; i < targets.length; i++) {
            targets[i] = null;
        }
        velX = 0;
        velY = 0;
        velZ = 0;
    }

    public void setX(int x) {
        posX = x;
    }

    public void setY(int y) {
        posY = y;
        prevPosY = y;
    }

    // The previous depth moves too, so a placement never counts as crossing a target.
    public void setZ(int z) {
        posZ = z;
        prevPosZ = z;
    }

    public void setSize(int sizeW, int sizeH, int shape) {
        this.sizeW = sizeW;
        this.sizeH = sizeH;
        this.shape = shape;
    }

    /**
     * Places the actor at (x1, z1) and moves it back and forth (loop) or once to (x2, z2) at speed
     * mm/s. Speed 0 keeps it there.
     */
    public void setBounds(int x1, int z1, int x2, int z2, int speed, boolean loop) {
        posX = x1;
        setZ(z1);
        boundX1 = x1;
        boundZ1 = z1;
        boundX2 = x2;
        boundZ2 = z2;
        boundSpeed = speed;
        boundLoop = loop;
        boundForward = true;
    }

    /**
     * Places the actor at pos (x, y, z), which also becomes its start point, with velocity vel
     * and extra vertical acceleration accel (gravity, drag); null gives 0. The old path and
     * landing are dropped.
     */
    public void setTargetPath(int[] pos, int[] vel, int[] accel) {
        if (pos != null) {
            posX = pos[0];
            posY = pos[1];
            posZ = pos[2];
            startX = posX;
            startZ = posZ;
        }
        if (vel != null) {
            velX = vel[0];
            velY = vel[1];
            velZ = vel[2];
        } else {
            velX = 0;
            velY = 0;
            velZ = 0;
        }
        if (accel != null) {
            gravity = accel[0];
            drag = accel[1];
        } else {
            gravity = 0;
            drag = 0;
        }
        prevPosY = posY;
        prevPosZ = posZ;
        bounceCount = 0;
        eventState = 0;
        flightProgress = 0;
        for (int i = 0; i < path.length; i++) {
            path[i][0] = -118850;
            path[i][1] = -118850;
        }
        setLanding(-118850, -118850, 0);
    }

    /**
     * Starts a new flight from the current position and velocity (a hit or a launch): bounces,
     * peak and age count again from here, and phase counts the flights.
     */
    public void update() {
        prevPosY = posY;
        prevPosZ = posZ;
        bounceCount = 0;
        peakHeight = posY;
        age = 0;
        phase++;
        eventState = 1;
        flightTime = landingTime(velY);
        flightElapsed = 0;
        flightProgress = 0;
        if (kind == 6) {
            shotCounter++;
        }
    }

    // ms until the ball, rising at vy, comes down to the ground.
    private int landingTime(int vy) {
        int g = 10000 - gravity - drag;
        return (int) ((vy + GameUtil.fixedSqrt((long) vy * vy + 2L * g * posY, 30)) * 1000L / g);
    }

    /**
     * One step. A ball (kind 6 or 10) flies under gravity + drag - 10000 mm/s2 and bounces,
     * keeping 60 percent of its fall speed and 80 (+ spinBias) percent of its ground speed;
     * each bounce is reported to the screen, and bounceCount counts the bounces since the ball
     * last crossed the net. Other actors move straight or along their bounds, and players then
     * run their update().
     */
    public void tick() {
        age++;
        prevPosY = posY;
        prevPosZ = posZ;
        boolean landed = false;
        if (kind == 6 || kind == 10) {
            landed = fly();
        } else if (boundSpeed != 0) {
            patrol();
        } else {
            posX += velX / 10;
            posY += velY / 10;
            posZ += velZ / 10;
        }
        // A player (kind 0, a Driver) thinks once a step: Driver.update() runs its AI.
        if (kind == 0) {
            update();
        }
        // Contacts see the landing spot before the bounce is counted.
        for (int i = 0; i < targets.length; i++) {
            MovingActor target;
            if ((target = targets[i]) != null && ready && target != this
                    && checkOverlap(contactPoint, target.shape, target.posX, target.posY, target.posZ, target.sizeH, target.sizeW)) {
                GameScreen2.onContact(this, target, contactPoint);
                GameScreen2.onContact(target, this, contactPoint);
            }
        }
        if (landed) {
            bounceCount++;
            eventState = bounceCount > 1 ? 3 : 2;
            markerVisible = true;
            markerTimer = 0;
            screen.onBounce(this, posX, posY, posZ);
            velY = -velY * 60 / 100;
            velX = velX * (80 + spinBias) / 100;
            velZ = velZ * (80 + spinBias) / 100;
            // A bounce that would not lift it for one step leaves the ball rolling.
            if (velY <= 1000) {
                velY = 0;
            }
        }
        GameScreen.projectToScreen(screenPos, posX, posY, posZ);
    }

    // One step of a ball; true when it reached the ground in this step (tick then bounces it).
    private boolean fly() {
        if (posY > 0 || velY > 0) {
            // Averaging the old and new vertical speed keeps the steps on the exact parabola.
            int vy = velY + (gravity + drag - 10000) / 10;
            velX += spin / 10;
            posX += velX / 10;
            posZ += velZ / 10;
            posY += (velY + vy) / 20;
            velY = vy;
            // Over the net, bounces count again for the other side.
            if (prevPosZ < 18300 != posZ < 18300) {
                bounceCount = 0;
                flightTime = landingTime(velY);
                flightElapsed = 0;
            }
            flightElapsed += 100;
            flightProgress = flightTime > 0 ? Math.min(100, flightElapsed * 100 / flightTime) : 100;
            if (posY > peakHeight) {
                peakHeight = posY;
            }
            if (posY <= 0) {
                // Back to the spot where it met the ground during this step.
                if (prevPosY > posY) {
                    posX -= velX / 10 * -posY / (prevPosY - posY);
                    posZ -= velZ / 10 * -posY / (prevPosY - posY);
                }
                posY = 0;
                return true;
            }
        } else if (velX != 0 || velZ != 0) {
            posX += velX / 10;
            posZ += velZ / 10;
            velX = velX * 90 / 100;
            velZ = velZ * 90 / 100;
            if (Math.abs(velX) + Math.abs(velZ) < 100) {
                velX = 0;
                velZ = 0;
            }
        } else if (eventState != 0) {
            eventState = 3;
        }
        return false;
    }

    private void patrol() {
        int toX = boundForward ? boundX2 : boundX1;
        int toZ = boundForward ? boundZ2 : boundZ1;
        int dx = toX - posX;
        int dz = toZ - posZ;
        int dist = GameUtil.fixedSqrt((long) dx * dx + (long) dz * dz, 30);
        int step = boundSpeed / 10;
        if (dist <= step) {
            posX = toX;
            posZ = toZ;
            if (boundLoop) {
                boundForward = !boundForward;
            } else {
                boundSpeed = 0;
            }
        } else {
            posX += dx * step / dist;
            posZ += dz * step / dist;
        }
    }

    // While the game is held, actors keep their place on the screen.
    public void tickPaused() {
        GameScreen.projectToScreen(screenPos, posX, posY, posZ);
    }

    public void move() {
        GameScreen.projectToScreen(screenPos, posX, posY, posZ);
    }

    // The live ball's net check (mode 15 net clips).
    public void applyPhysics() {
        GameScreen.checkNetClip();
    }

    /**
     * Whether this actor touches the box at (x, y, z). Shapes 1 and 2 lie flat (sizeW across,
     * sizeH deep) and are touched at or below their height; other shapes stand upright (sizeW
     * across, sizeH high) and are touched when the actor passes their depth. hit, when given,
     * receives the contact point.
     */
    public boolean checkOverlap(int[] hit, int shape, int x, int y, int z, int sizeH, int sizeW) {
        int hitY = posY;
        boolean over;
        if ((shape & 3) != 0) {
            over = posY <= y && Math.abs(posX - x) <= sizeW >> 1 && Math.abs(posZ - z) <= sizeH >> 1;
        } else {
            if ((prevPosZ > z && posZ > z) || (prevPosZ < z && posZ < z)) {
                return false;
            }
            if (posZ != prevPosZ) {
                hitY = prevPosY + (posY - prevPosY) * (z - prevPosZ) / (posZ - prevPosZ);
            }
            over = Math.abs(posX - x) <= sizeW >> 1 && hitY >= y && hitY <= y + sizeH;
        }
        if (over && hit != null) {
            hit[0] = posX;
            hit[1] = hitY;
            hit[2] = posZ;
        }
        return over;
    }

    /**
     * Fills path with the predicted ground points (x, z): slots 0..4 split the flight to the first
     * bounce (slot 4) in equal times, slots 4..15 the arc after it up to the second bounce.
     */
    public void predictPath() {
        int g = 10000 - gravity - drag;
        int t1 = landingTime(velY);
        int up = GameUtil.fixedSqrt((long) velY * velY + 2L * g * posY, 30) * 60 / 100;
        int t2 = up * 2000 / g;
        int bounceX = posX + velX * t1 / 1000;
        int bounceZ = posZ + velZ * t1 / 1000;
        int afterX = velX * (80 + spinBias) / 100;
        int afterZ = velZ * (80 + spinBias) / 100;
        for (int i = 0; i <= 4; i++) {
            path[i][0] = posX + velX * (t1 * i / 4) / 1000;
            path[i][1] = posZ + velZ * (t1 * i / 4) / 1000;
        }
        for (int i = 5; i < path.length; i++) {
            path[i][0] = bounceX + afterX * (t2 * (i - 4) / 11) / 1000;
            path[i][1] = bounceZ + afterZ * (t2 * (i - 4) / 11) / 1000;
        }
    }

    // The landing marker: x, z and its type (1 low, 2 high); x -118850 hides it.
    public void setLanding(int x, int z, int type) {
        markerX = x;
        markerZ = z;
        markerType = type;
    }

    // x of the ball when it reaches depth z; bounces keep its direction.
    public int xAtDepth(int z) {
        if (velZ == 0) {
            return posX;
        }
        return posX + (int) ((long) velX * (z - posZ) / velZ);
    }

    // Steps until the ball reaches depth z, counting the slower speed after the bounce; -1 if never.
    public int stepsToDepth(int z) {
        if (velZ == 0) {
            return -1;
        }
        int t1 = landingTime(velY);
        int bounceZ = posZ + velZ * t1 / 1000;
        int t;
        if (velZ > 0 ? z <= bounceZ : z >= bounceZ) {
            t = (z - posZ) * 1000 / velZ;
        } else {
            t = t1 + (z - bounceZ) * 1000 / (velZ * (80 + spinBias) / 100);
        }
        if (t < 0) {
            return -1;
        }
        return t / 100;
    }

    // Re-times the ball so that it reaches depth z after the given number of steps.
    public void retimeToDepth(int z, int steps) {
        if (steps <= 0 || velZ == 0) {
            return;
        }
        int newVelZ = (z - posZ) * 10 / steps;
        velX = (int) ((long) velX * newVelZ / velZ);
        velZ = newVelZ;
    }

    public void scaleSpeed(int percent) {
        velX = velX * percent / 100;
        velY = velY * percent / 100;
        velZ = velZ * percent / 100;
    }

    // A shot's bonus lightens (or, negative, adds to) the pull on the ball: 32 gives drag 3200.
    public void setBonus(int bonus) {
        drag = bonus * 100;
    }

    /**
     * Velocity that carries the ball from here to target (x, y, z) on the flat arc of the given
     * launch speed. When clearance is above 0, the flight crosses the net (z 18300) and that arc
     * passes it lower than clearance (or cannot reach at all), the arc through the net at height
     * clearance is taken instead, whatever its speed; callers compare the speeds. out gets vx,
     * vy, vz and the flight time in ms, which is also returned; -1 when no arc fits (out then
     * holds the farthest arc of that speed).
     */
    public int solveTrajectory(int[] out, int[] target, int speed, int clearance) {
        // Solved in cm so that speed^4 fits in a long.
        long s = speed / 10;
        long g = (10000 - gravity - drag) / 10;
        long dx = target[0] + aimOffsetX - posX;
        long dz = target[2] - posZ;
        long d = GameUtil.fixedSqrt(dx * dx + dz * dz, 30) / 10;
        long y0 = posY / 10;
        long dh = target[1] / 10 - y0;
        if (d == 0) {
            d = 1;
        }
        long disc = s * s * s * s - g * (2 * dh * s * s + g * d * d);
        int result = 0;
        long root = 0;
        if (disc < 0) {
            result = -1;
        } else {
            root = GameUtil.fixedSqrt(disc, 30);
        }
        // The launch slope is num / den.
        long num = s * s - root;
        long den = g * d;
        long len = GameUtil.fixedSqrt(num * num + den * den, 30);
        long h = s * den / len;
        long v = s * num / len;
        if (clearance > 0 && dz != 0 && (long) (posZ - 18300) * (target[2] - 18300) < 0) {
            // dn: distance to the net along the flight, both in cm.
            long dn = d * (18300 - posZ) / dz;
            long c = clearance / 10;
            if (h == 0 || result < 0 || y0 + v * dn / h - g * dn * dn / (2 * h * h) < c) {
                // The parabola through the net point and the target: height at distance r is
                // y0 + a*r - b*r*r, with b = numB / denB = g / (2*h*h).
                long numB = (c - y0) * d - dh * dn;
                long denB = dn * d * (d - dn);
                if (numB <= 0 || dn <= 0) {
                    return -1;
                }
                h = GameUtil.fixedSqrt(g * denB / (2 * numB), 30);
                v = h * ((c - y0) * denB / dn + numB * dn) / denB;
                result = 0;
            }
        }
        // dx and dz are in mm and d in cm, so h * dx / d is already mm/s.
        out[0] = (int) (h * dx / d);
        out[1] = (int) (v * 10);
        out[2] = (int) (h * dz / d);
        out[3] = h == 0 ? 0 : (int) (d * 1000 / h);
        if (result == 0) {
            result = out[3];
        }
        return result;
    }

    // GameScreen2's launches ignore the net.
    public int computeLaunch(int[] out, int[] target, int speed) {
        return solveTrajectory(out, target, speed, 0);
    }

    /**
     * Velocity of an arc that tops out at height peak and comes down on target (x, y, z); out and
     * the result as in solveTrajectory. The clearance is met by the peak the caller picks.
     */
    public int solveWithSpeed(int[] out, int peak, int[] target, int clearance) {
        int g = 10000 - gravity - drag;
        int rise = Math.max(0, peak - posY);
        int fall = Math.max(0, peak - target[1]);
        int v = GameUtil.fixedSqrt(2L * g * rise, 30);
        int time = v * 1000 / g + GameUtil.fixedSqrt(2000000L * fall / g, 30);
        if (time <= 0) {
            return -1;
        }
        out[0] = (target[0] + aimOffsetX - posX) * 1000 / time;
        out[1] = v;
        out[2] = (target[2] - posZ) * 1000 / time;
        out[3] = time;
        return time;
    }

    // out[0], out[1] = x, z where a flight from here with velocity vel (vx, vy, vz) first lands.
    public void predictLanding(int[] out, int[] vel) {
        int time = landingTime(vel[1]);
        out[0] = posX + vel[0] * time / 1000;
        out[1] = posZ + vel[2] * time / 1000;
    }

    // Sets the velocity that lands the ball on point (x, z) after time ms; -1 if time is not positive.
    public int setFlightTo(int[] point, int time) {
        if (time <= 0) {
            return -1;
        }
        int g = 10000 - gravity - drag;
        velX = (point[0] - posX) * 1000 / time;
        velZ = (point[1] - posZ) * 1000 / time;
        velY = -posY * 1000 / time + (int) ((long) g * time / 2000);
        return time;
    }

    public void draw() {
        GameScreen.projectToScreen(screenPos, posX, posY, posZ);
        if (scale > 0) {
            drawShadow();
        }
        if (sprite != null) {
            sprite.drawAt(screenPos[0], screenPos[1]);
        } else if (kind == 6 || kind == 10) {
            // The ball's look follows its power level (0..2).
            if (sharedSprite == null) {
                sharedSprite = new Animation(GameScreen.markerSprite, 44 + powerLevel, 0);
            } else if (sharedSprite.anim != 44 + powerLevel) {
                sharedSprite.play(GameScreen.markerSprite, 44 + powerLevel, 0);
            }
            sharedSprite.paint(GameUtil.screenGraphics, screenPos[0], screenPos[1]);
        }
    }

    // A dark ellipse on the ground below the actor, scale percent of 10 pixels wide.
    public void drawShadow() {
        GameScreen.projectToScreen(drawPoint, posX, 0, posZ);
        int w = 10 * scale / 100;
        Graphics g = GameUtil.screenGraphics;
        g.setColor(0x202020);
        g.fillArc(drawPoint[0] - (w >> 1), drawPoint[1] - (w >> 2), w, w >> 1, 0, 360);
    }

    // Tutorial aid: the predicted path as dots, the landing marker, then the ball itself.
    public void drawGuide() {
        Graphics g = GameUtil.screenGraphics;
        g.setColor(0xffffff);
        for (int i = 0; i < path.length; i++) {
            if (path[i][0] != -118850) {
                GameScreen.projectToScreen(drawPoint, path[i][0], 0, path[i][1]);
                g.fillRect(drawPoint[0] - 1, drawPoint[1] - 1, 2, 2);
            }
        }
        if (markerX != -118850) {
            GameScreen.projectToScreen(drawPoint, markerX, 0, markerZ);
            g.drawArc(drawPoint[0] - 4, drawPoint[1] - 2, 8, 4, 0, 360);
        }
        draw();
    }
}
