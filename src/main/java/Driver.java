/**
 * Simulates one court player as a MovingActor: it runs in eight directions at speeds from per-stat
 * tables, reads the ball path in mode 6 to pick and time a swing, and on the hit frame works out
 * the return through planShot and the ball's trajectory solvers. mode records the broad activity
 * (serve wait, toss, gauge, struck serve, idle, rally, queued action) and phase follows a swing
 * from none (0) through wind-up (1) to the swing animation (2). tickAction and tickState advance
 * swings and animations each tick, while tryLock and setLevel take key input. update runs the
 * inherited update and the court clamp, then for controller 1 chooses movement targets, aim cells
 * and serve timing. Most tables are indexed by a 1-based stat minus one, and the shared screen
 * supplies the ball, the tick and the keys.
 */
public final class Driver extends MovingActor {
	public static boolean[] slotFlags = {true,true,true,false,false,true,true,true,false,false,true,false,true,false,true,false,true,false,true,false,true,false};
	public static byte[] speedCurve;
	public static int[] maxSpeedByLevel;
	public static short[] minSpeedByLevel;
	public static short[] volleySpeeds;
	public static byte[] stretch3VolleyPercents;
	public static int[] smashTopSpeeds;
	public static short[] shotTopSpeeds;
	public static short[] risingTopSpeeds;
	public static int[] smashBaseSpeeds;
	public static short[] shotBaseSpeeds;
	public static short[] risingBaseSpeeds;
	public static byte[] stretch3Percents;
	public static byte[] stretch3RisingPercents;
	public static byte[] stretch4Percents;
	public static byte[] stretch4RisingPercents;
	public static byte[] stretch5Percents;
	public static byte[] stretch5RisingPercents;
	public static short[] aimMarginsX;
	public static short[] aimDepths;
	public static short[] aimSpreadSteps;
	/**
	 * Rows are indexed by accuracyStat - 1 and columns by lock timing, as worked out in
	 * scaleWithBonus.
	 */
	public static byte[][] bonusTable;
	public static short[] runSpeedsAcross;
	public static short[] runSpeedsForward;
	public static short[] runSpeedsBack;
	public static short[] runSpeedsForwardDiagonal;
	public static short[] runSpeedsBackDiagonal;
	/**
	 * Rows are indexed by the ball's steps to this depth when a phase-1 wind-up turns into a
	 * swing, and each row becomes anim.stepTicks.
	 */
	public static byte[][] swingSteps;
	public static byte[][] swingStepsAlt;
	public static byte[] scratchFrame = new byte[5];
	public static byte[][] stretchSteps;
	public static byte[] pathCategories;
	/**
	 * Indexed as [theme row][segment][speedStat - 1], where theme 3 shares row 2 and segment comes
	 * from the turnSegments search in setAction.
	 */
	public static byte[][][][] turnSteps;
	/**
	 * Each row is one zone holding, per speedStat, the most ticks since runStartTick that still
	 * fall inside that zone.
	 */
	public static short[][] turnSegments;
	/**
	 * Percent scales for stepPhase 2 (turn) and stepPhase 1 (start) velocities, indexed by theme
	 * row and speedStat - 1.
	 */
	public static byte[][] turnSpeedPercents;
	public static byte[][] startSpeedPercents;
	public static final int[] powersOfTwo = {1,2,4,8,16,32,64,128,256,512};
	/**
	 * One row per action 1..8 (row = action - 1) with one column per stepPhase 1..3.
	 */
	private static final byte[][] runAnims = {{11,16,3},{12,15,4},{10,14,2},{9,13,1},{10,15,6},{9,13,7},{9,15,5},{10,14,8}};
	/**
	 * Once set, chooseShot does nothing more until prepareToReturn clears it, so the computer lets
	 * this ball go.
	 */
	private boolean leavingBall;
	/**
	 * A zero in either coordinate means there is no target, and moveToTarget then only idles or
	 * walks back.
	 */
	long targetX;
	long targetY;
	/**
	 * Home spot for doubles. It is saved on placement and when a target is reached, and
	 * moveToTarget returns toward it.
	 */
	private long lastSpotX;
	private long lastSpotY;
	/**
	 * Walk-back target and the countdown (4..8 calls) before one is chosen. Either coordinate at 0
	 * means none is active.
	 */
	private long walkBackX;
	private long walkBackY;
	private int walkBackDelay;
	/**
	 * Wall-clock start of the current wait, compared in update and updateWaitPosition against
	 * millisecond tables.
	 */
	private long turnStartMillis;
	/**
	 * Set to 1 after one chase or on reaching a court edge, so the chase branch in update runs at
	 * most once per return.
	 */
	private int chaseDone;
	/**
	 * Tick of the last serve step and the tick count to wait before the next one, both read by
	 * updateAiServe.
	 */
	private int lastEventTime;
	private int eventInterval;
	/**
	 * Serve aim profile 0, 3 or 4 from pickServeProfile, read by pickServeCell.
	 */
	private int aiProfile = 0;
	int characterId;
	/**
	 * -1 means unset. iconFrame returns frame 11 as soon as namePrefix is set.
	 */
	int namePrefix;
	int nameSuffix;
	private int playerIndex;
	/**
	 * Scales the extra gravity that planShot adds when the solved flight falls short of the
	 * requested speed.
	 */
	static int spinFactor = -25000;
	int mode;
	/**
	 * Current movement direction 0..8, where 0 is standing still. pickStepType compares new
	 * directions with it.
	 */
	public int actionType;
	/**
	 * 1 is a run start, 2 a turn and 3 a steady run. It picks the runAnims column and which
	 * percent table scales the speed.
	 */
	private int stepPhase;
	public Animation anim;
	public Animation trailFx;
	public boolean facingRight;
	public boolean mirrored;
	/**
	 * During the serve gauge startTime first holds the tick the gauge stopped, then tickState
	 * turns it into the tick span up to endTime, which pickRiskLevel reads.
	 */
	private int startTime;
	private int endTime;
	/**
	 * 0 means no swing, 1 a wind-up waiting for the ball, 2 the swing animation. Most strike logic
	 * checks it first.
	 */
	int phase;
	/**
	 * Ball x where its path crosses this player's depth, set by fillSwingInfo and used as the
	 * centre of swing drift.
	 */
	int targetPos;
	int stepTargetX;
	/**
	 * Tick of the key release (or forced lock) and tick of contact. 0 in lockTick means not
	 * locked, and their difference drives bonuses and spread.
	 */
	int lockTick;
	int hitTick;
	int actionKind;
	int actionCategory;
	int lastCategory;
	int lastKind;
	int bonusOffset;
	boolean volleyed;
	/**
	 * The swing animation frame just after this step is the hit frame. The default is 5, and
	 * startTutorialFeed uses 3.
	 */
	int lastWindUpStep;
	boolean towardsPlayer;
	/**
	 * -1 means nothing chosen, 0 a special flat choice, 1..9 an aim cell in a 3x3 grid. lastLevel
	 * becomes 1 after lockStrike switches the animation.
	 */
	int level;
	int lastLevel;
	int prevLevel;
	/**
	 * Swing or gauge progress: frameMax is the last usable index, frameIndex the current one. All
	 * four are -1 after clearState.
	 */
	int frameMax;
	int frameIndex;
	int frameTarget;
	int energyFrame;
	/**
	 * Eight-int scratch arrays that the run, swing and shot code overwrite freely. A value is only
	 * valid until the next call that writes the same buffer.
	 */
	int[] outputBuf = new int[8];
	int[] resultBuf = new int[8];
	int[] landingBuf = new int[8];
	int[] spareBuf = new int[8];
	private int[][] clampedBox = new int[2][2];
	private int[][] boxCandidates = new int[2][4];
	/**
	 * Marker effect id drawn over two frames after the hit. -1 means none.
	 */
	private int pendingFx;
	/**
	 * 1-based stats from loadConfig, each used as a table index minus one, so each must be at
	 * least 1.
	 */
	protected int powerStat;
	protected int serveStat;
	protected int speedStat;
	protected int reachStat;
	protected int accuracyStat;
	/**
	 * Action waiting to play, -1 for none. queuedAt and queuedDelay give the tick it was queued
	 * and how many ticks to wait.
	 */
	private int queuedAction;
	private int queuedAt;
	private int queuedDelay;
	/**
	 * Countdown for the doubles cover-shift in updateWaitPosition. Integer.MAX_VALUE means not
	 * counting.
	 */
	private int timeoutCounter;
	public boolean autoPlay;
	boolean altCombo;
	boolean bonusPlayer;
	boolean fullPowerServe;
	int lastGap;
	/**
	 * Zero-based weight levels from loadPaces. Only computer players get this array, so any code
	 * reading it must only run for controller 1.
	 */
	public int[] paceLevels;
	/**
	 * Indexed by paceLevels[4], giving the wait in ms before repositioning and the largest allowed
	 * distance from the aim x.
	 */
	public static final int[] waitMillis = {300,300,300,300,0};
	public static final int[] maxStepDist = {3000,2000,1000,0,0};
	/**
	 * Indexed by the difficulty option gameOptions[1].
	 */
	public static final int[] startWaitMillis = {500,400,300};
	public static final int[] retryTable = {3,2,0};
	/**
	 * Percent weights indexed as [kind][choice][level], read by pickWeighted.
	 */
	public static byte[][][] probTable;
	boolean rollWon;
	/**
	 * Tick when the current run began, backdated by 3 ticks on a start. setAction measures turn
	 * zones from it.
	 */
	private int runStartTick = 0;
	private boolean pendingTurnMark;
	private int lastAction;
	static Animation fxCenter;
	static Animation fxFlipped;
	static Animation fxDown;
	static Animation fxUp;
	/**
	 * Write position in the 10-slot turnMarks ring. Each slot holds screen x, screen y and the x
	 * velocity whose sign picks the frame.
	 */
	static int turnMarkIndex;
	static int[][] turnMarks = new int[10][3];
	/**
	 * Only computer players (controller 1) get paceLevels. anim must exist before reset, because
	 * reset plays an idle animation through setAction.
	 */
	public Driver(GameScreen screen,boolean isHuman,boolean facing,int playerIdx) {
		super(screen,4000,1000,48,0);
		if(!isHuman) { this.controller = 1; this.paceLevels = new int[5]; }
		this.namePrefix = -1;
		this.nameSuffix = -1;
		this.playerIndex = playerIdx;
		this.facingRight = facing;
		this.anim = new Animation(null,0,0);
		this.reset();
	}
	final String displayName() { return GameUtil.getName(this.characterId,this.namePrefix,this.nameSuffix); }
	/**
	 * Any name prefix replaces the per-character icon with frame 11.
	 */
	final int iconFrame() { if(this.namePrefix == -1) return this.characterId; else return 11; }
	private void resetTimers() { this.queuedAction = -1; this.queuedAt = 0; this.queuedDelay = 0; }
	/**
	 * setMode(7) comes before setAction, because setAction does nothing outside modes 1, 5, 6, 7
	 * and 9.
	 */
	public final void reset() { resetTimers(); this.mirrored = true; this.setMode(7); this.clearMotion(); this.setAction(0,true); this.clearState(); }
	/**
	 * Fills out[0] with an animation id and out[1], out[2] with a velocity for one of the
	 * directions 1..8. Action 0 leaves the velocity at 0. speedStat must be 1 or more, because it
	 * indexes the run speed tables.
	 */
	private void computeRunStep(int[] out,int action) {
		// idx assumes speedStat is 1 or more. Action 0 keeps dx and dy at 0, so only the animation
		// id is set.
		int idx = this.speedStat - 1;
		int dx = 0;
		int dy = 0;
		if(action == 0) out[0] = 0;
		else if(action == 1) dy = GameUtil.identity(-runSpeedsForward[idx]);
		else if(action == 3) dx = GameUtil.identity(runSpeedsAcross[idx]);
		else if(action == 2) dy = GameUtil.identity(runSpeedsBack[idx]);
		else if(action == 4) dx = GameUtil.identity(-runSpeedsAcross[idx]);
		else if(action == 7) { dx = GameUtil.identity(-runSpeedsForwardDiagonal[idx]); dy = GameUtil.identity(-runSpeedsForwardDiagonal[idx]); }
		else if(action == 5) { dx = GameUtil.identity(runSpeedsForwardDiagonal[idx]); dy = GameUtil.identity(-runSpeedsForwardDiagonal[idx]); }
		else if(action == 6) { dx = GameUtil.identity(-runSpeedsBackDiagonal[idx]); dy = GameUtil.identity(runSpeedsBackDiagonal[idx]); }
		else if(action == 8) { dx = GameUtil.identity(runSpeedsBackDiagonal[idx]); dy = GameUtil.identity(runSpeedsBackDiagonal[idx]); }
		// runAnims has three columns, so stepPhase must be 1..3 whenever action is non-zero. Rows
		// follow action - 1.
		if(action != 0) out[0] = runAnims[action - 1][this.stepPhase - 1];
		// Facing left reverses both components, so every table value is stored for the
		// right-facing side.
		if(!this.facingRight) { dx = -dx; dy = -dy; }
		// Theme 3 shares row 2 of the percent tables. For example, a start percent of 50 turns dx
		// 3000 into 1500. stepPhase 3 keeps the full speed.
		if(this.stepPhase == 1) { dx = startSpeedPercents[(this.screen.themeId == 3 ? 2 : this.screen.themeId)][idx] * dx / 100; dy = startSpeedPercents[(this.screen.themeId == 3 ? 2 : this.screen.themeId)][idx] * dy / 100; }
		else if(this.stepPhase == 2) { dx = turnSpeedPercents[(this.screen.themeId == 3 ? 2 : this.screen.themeId)][idx] * dx / 100; dy = turnSpeedPercents[(this.screen.themeId == 3 ? 2 : this.screen.themeId)][idx] * dy / 100; }
		out[1] = dx;
		out[2] = dy;
	}
	/**
	 * Compares the new action with actionType. 3 is for a neighbouring direction 45 degrees away
	 * (the run continues), 1 is for one at 90 degrees (a fresh start), and 2 is for anything else,
	 * including reversing and stopping (a turn).
	 */
	private int pickStepType(int action) {
		int result = 2;
		if(this.actionType == 1) {
			if(action == 7 || action == 5) result = 3;
			else if(action == 4 || action == 3) result = 1;
		} else if(this.actionType == 2) {
			if(action == 6 || action == 8) result = 3;
			else if(action == 4 || action == 3) result = 1;
		} else if(this.actionType == 4) {
			if(action == 7 || action == 6) result = 3;
			else if(action == 1 || action == 2) result = 1;
		} else if(this.actionType == 3) {
			if(action == 5 || action == 8) result = 3;
			else if(action == 1 || action == 2) result = 1;
		} else if(this.actionType == 7) {
			if(action == 1 || action == 4) result = 3;
			else if(action == 5 || action == 6) result = 1;
		} else if(this.actionType == 5) {
			if(action == 1 || action == 3) result = 3;
			else if(action == 7 || action == 8) result = 1;
		} else if(this.actionType == 6) {
			if(action == 2 || action == 4) result = 3;
			else if(action == 7 || action == 8) result = 1;
		} else if(this.actionType == 8) {
			if(action == 2 || action == 3) result = 3;
			else if(action == 5 || action == 6) result = 1;
		}
		return result;
	}
	/**
	 * Used in mode 9. It returns an animation id and sets a velocity of half the matching
	 * distance. For example, runSpeedsAcross 3000 gives velX 1500 for action 3.
	 */
	private int applyReceiverStep(int action) {
		int result = 20;
		int dx = 0;
		int dy = 0;
		int idx = this.speedStat - 1;
		// Unlike computeRunStep, no start or turn phase is used here, so every mode-9 step runs at
		// the same half speed with animation 20..24.
		switch(action) {
			case 0: result = 20; break;
			case 1: result = 23; dy = -runSpeedsForward[idx]; break;
			case 2: result = 24; dy = runSpeedsBack[idx]; break;
			case 3: result = 21; dx = runSpeedsAcross[idx]; break;
			case 4: result = 22; dx = -runSpeedsAcross[idx]; break;
			case 5: result = 23; dx = runSpeedsForwardDiagonal[idx]; dy = -runSpeedsForwardDiagonal[idx]; break;
			case 6: result = 24; dx = -runSpeedsBackDiagonal[idx]; dy = runSpeedsBackDiagonal[idx]; break;
			case 7: result = 23; dx = -runSpeedsForwardDiagonal[idx]; dy = -runSpeedsForwardDiagonal[idx]; break;
			case 8: result = 24; dx = runSpeedsBackDiagonal[idx]; dy = runSpeedsBackDiagonal[idx]; break;
		}
		int hx = dx * 50 / 100;
		int hy = dy * 50 / 100;
		if(!this.facingRight) { hx = -hx; hy = -hy; }
		super.velX = hx;
		super.velZ = hy;
		return result;
	}
	/**
	 * Only acts while phase is 0 and mode is one of 1, 5, 6, 7 or 9. A repeated action is ignored
	 * unless force is set. Forcing uses stepPhase 3 and never touches runStartTick.
	 */
	public final void setAction(int action,boolean force) {
		if(this.phase != 0) return;
		if(this.mode != 6 && this.mode != 5 && this.mode != 7 && this.mode != 1 && this.mode != 9) return;
		if(this.actionType != action || force) {
			int pad = 0;
			int animArg = 0;
			int animId;
			// In mode 1 only sideways shuffles exist: action 3 or 4 moves at a fixed 2500 across,
			// and any other action stands still with animation 17.
			if(this.mode == 1 || this.mode == 9) {
				if(this.mode == 1) {
					switch(action) {
						case 3: animId = 18; if(this.facingRight) super.velX = 2500; else super.velX = -2500; super.velZ = 0; break;
						case 4: animId = 19; if(this.facingRight) super.velX = -2500; else super.velX = 2500; super.velZ = 0; break;
						default: animId = 17; super.velX = 0; super.velZ = 0; break;
					}
				} else animId = this.applyReceiverStep(action);
			} else {
				if(force) {
					this.stepPhase = 3;
					this.computeRunStep(this.outputBuf,action);
				} else {
					// Starting from standstill begins stepPhase 1 and backdates runStartTick by 3
					// ticks, so the zone lookup below sees a small positive elapsed time.
					if(this.actionType == 0) {
						this.stepPhase = 1;
						this.runStartTick = this.screen.tick - 3;
						this.computeRunStep(this.outputBuf,action);
						animArg = -1;
					} else {
						// The new stepPhase comes from how far the direction turns. For example,
						// going from action 1 to action 3 is a right-angle turn, so it restarts
						// with stepPhase 1.
						int currentPhase = this.stepPhase;
						int newPhase = this.pickStepType(action);
						// While a turn mark is pending, every change becomes stepPhase 2, and a second
						// change in phase 2 is dropped.
						if(this.pendingTurnMark) {
							newPhase = 2;
							if(currentPhase == 2) return;
						}
						this.stepPhase = newPhase;
						if(this.stepPhase == 2) {
							animArg = -1;
							// A turn keeps the velocity of the old direction, scaled by
							// turnSpeedPercents, so the player slides the old way until
							// resetStrikeStep switches over.
							this.computeRunStep(this.outputBuf,this.actionType);
							int elapsed = this.screen.tick - this.runStartTick;
							int segment = 0;
							// Finds the first zone whose per-speedStat limit covers the elapsed ticks.
							// If none does, segment stays 0, which switches straight back to phase
							// 1 with the new action.
							for(int s = 0; s < turnSegments.length; s++) {
								if(elapsed <= (int)turnSegments[s][this.speedStat - 1]) { segment = s; break; }
							}
							// Only zones 0..3 replace anim.stepTicks, and a later zone keeps the
							// current timings. A turn that falls within zone 0's limit also lands
							// in segment 0, so a very early turn starts again as phase 1.
							if(segment == 0 || segment == 1 || segment == 2 || segment == 3) {
								this.anim.stepTicks = turnSteps[(this.screen.themeId == 3 ? 2 : this.screen.themeId)][segment][this.speedStat - 1];
								if(segment == 0) { this.stepPhase = 1; this.computeRunStep(this.outputBuf,action); }
							}
						} else {
							if(this.stepPhase == 1) animArg = -1;
							this.computeRunStep(this.outputBuf,action);
						}
					}
				}
				animId = this.outputBuf[0];
				super.velX = this.outputBuf[1];
				super.velZ = this.outputBuf[2];
			}
			// Sprite set 0 holds the running animations.
			this.anim.play(this.screen.getSpriteSet(this.facingRight,0),animId,animArg);
			// lastAction keeps the last non-idle action. tickState and updateEffects read it to
			// detect a turn out of a run of action 3 or 4.
			if(this.actionType != 0) this.lastAction = this.actionType;
			this.actionType = action;
		}
	}
	/**
	 * Nothing happens when the mode is unchanged, so the entry steps below only run on a real
	 * change. mode is assigned first, so setAction in case 6 already sees mode 6.
	 */
	public final void setMode(int newMode) {
		if(this.mode == newMode) return;
		this.mode = newMode;
		switch(newMode) {
			case 6: this.setAction(0,true); break;
			case 5:
			case 8: this.clearMotion(); break;
		}
	}
	public final void updateFromInput(int action,int delay) {
		// A swing already in phase 2 is kept. queueAction then puts the player in mode 7, where
		// the queued action waits for it.
		if(this.phase == 1 || this.phase == 0) this.clearState();
		this.queueAction(action,delay);
		if(this.controller == 1) { this.clearTarget(true); this.setAction(0,false); }
	}
	/**
	 * Byte order is accuracy, power, serve, speed, reach. Each value is later used as a 1-based
	 * index.
	 */
	public final void loadConfig(byte[] bs) { this.accuracyStat = (int)bs[0]; this.powerStat = (int)bs[1]; this.serveStat = (int)bs[2]; this.speedStat = (int)bs[3]; this.reachStat = (int)bs[4]; }
	/**
	 * actionType 0 makes the next non-forced setAction take the standing-start branch.
	 */
	public final void clearMotion() { super.velX = 0; super.velY = 0; super.velZ = 0; this.stepPhase = 3; this.actionType = 0; }
	/**
	 * ticks is a duration on the same scale as the callers' steps * 1000 / 10. For example, 750
	 * units away with 5 steps gives ticks 500 and velX 1500.
	 */
	private void setSpeedToward(int target,int ticks) {
		if(ticks > 0) super.velX = (target - this.posX) * 1000 / ticks;
		else super.velX = target;
	}
	/**
	 * Picks the swing animation, a time window and a sideways target from category and kind, then
	 * starts phase 1 (kinds 1 and 2, waiting for a key or for the window) or phase 2 (kinds 3..6,
	 * when the ball is close).
	 */
	private void startSwing(int category,int kind,boolean towards) {
		int animId = -1;
		int timeLimit = 0;
		int loop = -1;
		int targetOffset = 0;
		int mirrorFlag = 0;
		this.stepTargetX = 0;
		// mirrorFlag is set when facing and towards agree, which puts the step or drift target on
		// the lower-x side of targetPos.
		if((this.facingRight && towards) || (!this.facingRight && !towards)) mirrorFlag = 1;
		if(category == 1) {
			// Category 1 only supports kind 1. Any other kind leaves animId -1 and timeLimit 0,
			// which clears the state below.
			if(kind == 1) { timeLimit = 1000; animId = 18; this.stepTargetX = this.targetPos; loop = -2; }
		} else {
			switch(kind) {
				case 1:
				case 2:
					loop = -2;
					if(category != 3 && category != 2) {
						if(towards) animId = 2; else animId = 3;
					} else { if(towards) animId = 14; else animId = 15; }
					timeLimit = 800;
					// Kinds 1 and 2 step 750 beside the ball's x, and tickAction applies this once
					// the swing begins.
					if(mirrorFlag != 0) this.stepTargetX = this.targetPos - 750; else this.stepTargetX = this.targetPos + 750;
					break;
				case 3:
					if(category == 3) {
						if(towards) animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 6 : 26;
						else animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 7 : 27;
					} else if(category == 5 || category == 4) {
						if(towards) animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 6 : 26;
						else animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 7 : 27;
					} else if(category == 2) {
						animId = towards ? 10 : 11;
					} else if(category == 6) {
						animId = towards ? 10 : (this.altCombo ? 25 : 11);
					}
					// Stretch kinds drift 1400 beside the ball's x, and setSpeedToward applies it
					// at once in phase 2.
					if(mirrorFlag != 0) targetOffset = this.targetPos - 1400; else targetOffset = this.targetPos + 1400;
					break;
				case 4:
					if(category == 3) {
						if(towards) animId = 8;
						else animId = 9;
					} else if(category == 5 || category == 4) {
						if(towards) animId = 8;
						else animId = 9;
					}
					if(mirrorFlag != 0) targetOffset = this.targetPos - 1400; else targetOffset = this.targetPos + 1400;
					break;
				case 5:
				case 6:
					if(towards) animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 6 : 26;
					else animId = (this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 ? 7 : 27;
					if(mirrorFlag != 0) targetOffset = this.targetPos - 1400; else targetOffset = this.targetPos + 1400;
					break;
			}
		}
		// For example, category 2 with kind 4 matches no animation, so the attempt is dropped.
		if(animId == -1 && timeLimit == 0) { this.clearState(); return; }
		this.actionCategory = category;
		this.actionKind = kind;
		this.towardsPlayer = towards;
		int stepsAway = 0;
		if(timeLimit != 0) {
			// gap is the time until the ball reaches this posZ. It assumes ball.velZ is non-zero;
			// a negative gap means the ball is moving away, and nothing starts.
			int gap = (super.posZ - this.screen.ball.posZ) * 1000 / this.screen.ball.velZ;
			this.lastGap = gap;
			if(gap < 0) { }
			else if(this.controller == 0) {
				int pickedKey;
				// When controller is 0, a pressed key starts the maneuver even before the time window
				// opens. The key also sets the level.
				if((pickedKey = this.screen.getPressedKey()) != -1 || gap <= timeLimit) {
					this.phase = 1;
					if(pickedKey != -1) this.setLevel(pickedKey);
					if(this.screen.ball.markerX != -118850) this.screen.ball.markerType = 3;
				}
			} else if(gap <= timeLimit) this.phase = 1;
		} else {
			// Kinds without a time limit only start when the ball is 1..5 steps from this depth.
			if((stepsAway = this.screen.ball.stepsToDepth(super.posZ)) > 0 && stepsAway <= 5) this.phase = 2;
		}
		// If nothing started, the category, kind and direction stay recorded, but no animation or
		// motion changes.
		if(this.phase == 0) return;
		this.lastWindUpStep = 5;
		this.anim.play(this.screen.getSpriteSet(this.facingRight,1),animId,loop);
		// Running is stopped before any drift is set, so the drift below is the only velocity.
		this.clearMotion();
		this.pendingFx = -1;
		if(this.phase == 2) {
			// Without a per-step row, the frame counters start at the full row length.
			this.frameMax = stretchSteps[0].length;
			this.frameIndex = stretchSteps[0].length;
			if(kind == 3) {
				// spanBase is the first step count that has its own stretchSteps row. Earlier
				// indexes use row 0 and later ones use the last row.
				int spanBase = stretchSteps[0].length - stretchSteps.length + 1;
				this.frameIndex = stepsAway;
				int idx;
				// For example, 3 rows of length 8 give spanBase 6. stepsAway 5 uses row 0,
				// stepsAway 7 uses row 1, and stepsAway 10 is clamped to row 2.
				if((idx = stepsAway - spanBase) < 0) idx = 0;
				else if(idx >= stretchSteps.length) idx = stretchSteps.length - 1;
				this.anim.stepTicks = stretchSteps[idx];
				// The drift time follows the clamped row, not stepsAway. Row 0 with spanBase 6
				// always gives 600.
				if(targetOffset != 0) this.setSpeedToward(targetOffset,(idx + spanBase) * 1000 / 10);
			} else {
				this.anim.stepTicks = null;
				// With lastWindUpStep 5, the drift lasts 5 * 1000 / 10 = 500.
				if(targetOffset != 0) this.setSpeedToward(targetOffset,this.lastWindUpStep * 1000 / 10);
			}
			this.frameTarget = this.frameIndex;
		} else this.anim.stepTicks = null;
	}
	/**
	 * Returns the swing animation for actionCategory and towardsPlayer. lastLevel of 1 or more
	 * (set by lockStrike) selects the alternate set. Category 1 and unknown categories give -1.
	 */
	private int chooseAnimation() {
		int result = -1;
		if(this.lastLevel >= 1) {
			switch(this.actionCategory) {
				case 2: if(this.towardsPlayer) result = 12; else result = 13; break;
				case 3: if(this.towardsPlayer) result = 12; else result = 13; break;
				case 4:
				case 5: if(this.towardsPlayer) result = 20; else result = 21; break;
				case 6: if(this.towardsPlayer) result = 20; else result = 21; break;
			}
		} else {
			int animId;
			switch(this.actionCategory) {
				case 2: animId = this.towardsPlayer ? 16 : 17; break;
				case 3: animId = this.towardsPlayer ? 16 : 17; break;
				case 4:
				// Categories 4 and 5 played away from the player return 24 or 5 straight away,
				// choosing by altCombo.
				case 5: if(this.towardsPlayer) animId = 4; else return this.altCombo ? 24 : 5; break;
				case 6: animId = this.towardsPlayer ? 10 : (this.altCombo ? 25 : 11); break;
				default: return result;
			}
			result = animId;
		}
		return result;
	}
	/**
	 * Only works in mode 6 with phase 0. It reports band, bandIndex, a sideA sign and a sideB sign
	 * in out[0..3] and returns false when the player is out of range.
	 */
	public final boolean fillSwingInfo(int[] out) {
		if(this.mode == 6 && this.phase == 0) {
			boolean found = false;
			int[][] ballPath = this.screen.ball.path;
			int idx;
			// Path points at or below -118850 are skipped. idx ends as the first point beyond
			// posZ in the travel direction, or ballPath.length if there is none. pathCategories
			// needs an entry for that last case too.
			if(this.facingRight) { for(idx = 0; idx < ballPath.length; idx++) { if(ballPath[idx][1] <= -118850) { } else if(super.posZ < ballPath[idx][1]) break; } }
			else { for(idx = 0; idx < ballPath.length; idx++) { if(ballPath[idx][1] <= -118850) { } else if(super.posZ > ballPath[idx][1]) break; } }
			// targetPos is refreshed on every call, even when no swing is found.
			this.targetPos = this.screen.ball.xAtDepth(super.posZ);
			// The band index becomes the swing category and band becomes the kind when tickAction
			// calls startSwing. Band index 0 means no swing at this point of the path.
			byte bandIdx = pathCategories[idx];
			int sideA;
			// The first five path points give sideA 1, and tickAction stores that as volleyed.
			if(idx <= 4) sideA = 1;
			else sideA = 0;
			if(bandIdx != 0) {
				int sideB;
				if(this.targetPos >= this.posX) sideB = 1;
				else sideB = 0;
				if(!this.facingRight) sideB = sideB == 0 ? 1 : 0;
				int dist;
				int band;
				// Distance bands grow outward. For example, a gap of 1000 gives band 2, 1900 gives
				// band 4, and anything over 3375 gives band 0, which is out of reach.
				if((dist = Math.abs(this.posX - this.targetPos)) > 3375) band = 0;
				else if(dist > 3000) band = 6;
				else if(dist > 1950) band = 5;
				else if(dist > 1800) band = 4;
				else if(dist > 1200) band = 3;
				else if(dist > 750) band = 2;
				else band = 1;
				if(band != 0) {
					found = true;
					out[0] = band;
					out[1] = (int)bandIdx;
					out[2] = sideA != 0 ? 1 : -1;
					out[3] = sideB != 0 ? 1 : -1;
				}
			}
			return found;
		}
		return false;
	}
	/**
	 * Runs only in mode 6. In phase 0 it looks for a swing, in phase 1 it waits until the ball is
	 * close enough and a level is chosen, and in phase 2 it counts energy frames. Phases 1 and 2
	 * also check for a key lock.
	 */
	public final void tickAction() {
		if(this.mode != 6) return;
		int savedPhase = this.phase;
		if(this.phase == 0) {
			// out[1] is the category and out[0] the kind, matching the startSwing parameter order.
			if(this.fillSwingInfo(this.outputBuf)) {
				this.volleyed = this.outputBuf[2] == 1;
				this.startSwing(this.outputBuf[1],this.outputBuf[0],this.outputBuf[3] == 1);
			} else this.clearState();
		}
		if(this.phase != 0) {
			if(this.phase == 1) {
				int stepsAway = this.screen.ball.stepsToDepth(super.posZ);
				int animIdx;
				if(this.actionCategory == 1) animIdx = 19;
				else animIdx = this.chooseAnimation();
				byte[][] table = swingSteps;
				int tableOffset = 0;
				// Kinds 1 and 2 in categories 4 and 5 use the alternate step table, and their
				// stretchable entry sits at index 3 instead of 0.
				if(this.actionKind <= 2 && (this.actionCategory == 4 || this.actionCategory == 5)) { table = swingStepsAlt; tableOffset = 3; }
				int length = table.length;
				// When controller is 1, the usable part of the table is shortened by the
				// difficulty-dependent retryTable entry.
				if(this.controller == 1) length -= (int)retryTable[GameUtil.gameOptions[1]];
				if(this.controller == 0 || stepsAway < length) {
					// A negative step count means the ball has already passed this depth, so the
					// wind-up is abandoned. A level of -1 keeps waiting.
					if(stepsAway < 0) { this.clearState(); this.setAction(0,true); }
					else if(this.level != -1) {
						this.anim.play(this.screen.getSpriteSet(this.facingRight,1),animIdx,-1);
						this.phase = 2;
						this.energyFrame = 0;
						this.lastWindUpStep = 5;
						this.frameMax = table.length - 1;
						this.frameIndex = stepsAway;
						this.frameTarget = this.frameIndex;
						// When the ball is further away than the table covers, the last row is
						// copied into the shared 5-byte scratchFrame, and its stretchable entry is
						// lengthened by the excess. For example, frameMax 5 with stepsAway 8 adds
						// 3. Rows must therefore have at most 5 entries.
						if(this.frameIndex > this.frameMax) {
							this.frameIndex = this.frameMax;
							System.arraycopy(table[this.frameIndex],0,scratchFrame,0,table[this.frameIndex].length);
							scratchFrame[tableOffset] = (byte)(scratchFrame[tableOffset] + (stepsAway - this.frameMax));
							this.anim.stepTicks = scratchFrame;
						} else this.anim.stepTicks = table[stepsAway];
						this.clearMotion();
						if(this.stepTargetX != 0) this.setSpeedToward(this.stepTargetX,stepsAway * 1000 / 10);
						// The marker id depends on category, facing and direction: 25..30, later
						// raised to 31..36 by strikeBall for a full-energy, well-timed hit.
						if(this.actionCategory == 1) {
							if(this.facingRight) this.pendingFx = 27; else this.pendingFx = 30;
						} else if(this.facingRight) {
							if(this.towardsPlayer) this.pendingFx = 25;
							else this.pendingFx = 26;
						} else {
							if(this.towardsPlayer) this.pendingFx = 28;
							else this.pendingFx = 29;
						}
					}
				}
			}
			// energyFrame counts ticks in phase 2 until the lock, and computeSpeed ramps speed
			// over the first 8. At 8, right-facing swings with animations 4, 5 or 24 get a trail
			// effect.
			if(this.phase == 2 && this.energyFrame >= 0) {
				if(this.lockTick == 0) {
					this.energyFrame++;
					new StringBuffer().append("UpdatePlayerStrike m_nEnergyFrameInAF=").append(this.energyFrame).toString();
					if(this.energyFrame == 8) {
						int animNow = this.anim.anim;
						if(this.facingRight && (animNow == 4 || animNow == 5 || animNow == 24)) this.trailFx = new Animation(this.screen.markerSprite,animNow == 4 ? 51 : 52,0);
					}
				} else this.trailFx = null;
				int stepsLeft;
				// When flightProgress is 100 and the ball is 3 or fewer steps from this depth, the
				// ball is retimed to reach it in exactly that many steps.
				if(this.screen.ball.flightProgress == 100 && (stepsLeft = this.screen.ball.stepsToDepth(super.posZ)) <= 3) this.screen.ball.retimeToDepth(super.posZ,stepsLeft);
			}
			if(this.phase == 1 || this.phase == 2) this.tryLock();
		} else this.phase = savedPhase;
	}
	/**
	 * Scales value by a bonus percent from the accuracyStat row. The column is lockTick -
	 * hitTick + length - 6, clamped to the row. For example, length 10, lock 100 and hit
	 * 102 give column 2. accuracyStat must be 1 or more.
	 */
	private int scaleWithBonus(int value) {
		int length = bonusTable[0].length;
		int index;
		// A lock earlier than the hit lowers the column and a later one raises it. Out-of-range
		// values clamp to the first or last column.
		if((index = this.lockTick - this.hitTick + length - 5 - 1) < 0) index = 0;
		else if(index >= length) index = length - 1;
		return value * (100 + (int)bonusTable[this.accuracyStat - 1][index]) / 100;
	}
	private void applyBonusToBall() {
		// Without a lock there is no bonus and no hit callback.
		if(this.lockTick == 0) return;
		this.screen.ball.velX = this.scaleWithBonus(this.screen.ball.velX);
		this.screen.ball.velZ = this.scaleWithBonus(this.screen.ball.velZ);
		screen.onPlayerHit(this);
	}
	/**
	 * Records the lock tick once per maneuver and only when the chosen level's key is released.
	 * In mode 4 the bonus is applied right away, because the ball is already in flight.
	 */
	public final void tryLock() {
		// The computer never locks from keys. strikeBall and updateAnim set its lockTick instead.
		if(this.controller == 1) return;
		// Only the first release of the key for the chosen level counts. A later release is
		// ignored while lockTick is non-zero.
		if(this.level == -1 || this.lockTick != 0 || !this.screen.isKeyReleased(this.level)) return;
		this.trailFx = null;
		this.lockTick = this.screen.tick;
		if(this.mode == 4) this.applyBonusToBall();
	}
	/**
	 * Puts the player into mode 6 to follow the ball. For the computer it restarts the wait clock
	 * and allows one new chase.
	 */
	public final void prepareToReturn() {
		this.clearState();
		this.setMode(6);
		this.targetPos = 0;
		if(this.controller == 1) {
			this.leavingBall = false;
			this.turnStartMillis = System.currentTimeMillis();
			this.chaseDone = 0;
		}
	}
	public final void placeToReceive(boolean forward,int altKind) {
		// dirA picks the depth side from facing, and dirB picks the x side from facing and
		// forward. For example, facing right and forward with altKind 0 gives z 30685 and x 12700.
		int dirA = 1;
		int dirB = 1;
		if(this.facingRight) { if(!forward) dirB = -1; }
		else { dirA = -1; if(forward) dirB = -1; }
		if(altKind == 0) { this.setZ(18300 + dirA * 12385); this.setX(9085 + dirB * 3615); }
		else { this.setZ(18300 + dirA * 6900); this.setX(9085 - dirB * 2712); }
		if(this.screen.isDoubles) { this.lastSpotX = this.posX; this.lastSpotY = super.posZ; }
	}
	public final void placeToServe(boolean forward,int altKind) {
		int dirA = 1;
		int dirB = 1;
		if(this.facingRight) { if(!forward) dirB = -1; }
		else { dirA = -1; if(forward) dirB = -1; }
		// Same sides as placeToReceive, with different x offsets. For example, facing right,
		// forward and altKind 0 gives x 10113.
		if(altKind == 0) { this.setZ(18300 + dirA * 12385); this.setX(9085 + dirB * 1028); }
		else { this.setZ(18300 + dirA * 6900); this.setX(9085 - dirB * 3615); }
		if(this.screen.isDoubles) { this.lastSpotX = this.posX; this.lastSpotY = super.posZ; }
	}
	public final void takeReceivingPlace(boolean forward,int kind) {
		// Kind 0 uses mode 9, where setAction plays the half-speed receiver steps. The mode is set
		// before setAction so that the idle action matches it.
		if(kind == 0) this.setMode(9);
		else this.setMode(6);
		this.setAction(0,true);
		this.clearState();
		this.resetTimers();
		this.placeToReceive(forward,kind);
		if(this.controller == 1) {
			// aiProfile is picked here and read later by pickServeCell. timeoutCounter at
			// Integer.MAX_VALUE restarts the doubles cover countdown.
			if(kind == 0) { this.lastEventTime = this.screen.tick; this.eventInterval = GameUtil.randomInRange(0,36); this.aiProfile = this.pickServeProfile(); }
			this.timeoutCounter = Integer.MAX_VALUE;
		}
	}
	public final void takeServingPlace(boolean forward,int kind) {
		if(kind == 0) this.setMode(1);
		else this.setMode(5);
		this.setAction(0,true);
		this.clearState();
		this.resetTimers();
		this.placeToServe(forward,kind);
		if(this.controller == 1) {
			// Kind 0 waits 12..48 ticks in mode 1 before updateAiServe starts the toss.
			if(kind == 0) { this.lastEventTime = this.screen.tick; this.eventInterval = GameUtil.randomInRange(12,48); }
			this.timeoutCounter = Integer.MAX_VALUE;
		}
	}
	public final void resetToStart() {
		this.setMode(6);
		this.setAction(0,true);
		this.clearState();
		this.resetTimers();
		// Layouts with tutorialStep above 44 reuse the stored start point; others use the fixed
		// baseline spot.
		if(this.screen.tutorialStep > 44) { this.posX = this.startX; super.posZ = this.startZ; }
		else { this.posX = 9085; super.posZ = 18300 + (this.facingRight ? 1 : -1) * 12385; }
	}
	/**
	 * mode is assigned directly, so setMode's side effects are skipped. Phase 2 sends tickState to
	 * updateAnim, and lastWindUpStep 3 makes frame 4 the hit frame.
	 */
	public final void startTutorialFeed() {
		this.clearMotion();
		this.clearState();
		this.mode = 6;
		this.phase = 2;
		this.lastWindUpStep = 3;
		this.posX = 9085;
		super.posZ = 18300 + (this.facingRight ? 1 : -1) * 12385;
		this.anim.play(this.screen.getSpriteSet(this.facingRight,1),24,-1);
	}
	/**
	 * Sets mid-range values for a tutorial swing. frameIndex 6 of 12 makes pickTier return 2, and
	 * energyFrame 4 puts computeSpeed halfway between floor and top.
	 */
	private void finishSequence() {
		this.frameMax = 12;
		this.frameIndex = this.frameMax >> 1;
		this.frameTarget = this.frameIndex;
		this.energyFrame = 4;
		this.setLevel(4);
		screen.updateTurn();
	}
	/**
	 * Zeroing startTime and endTime lets stopServeGauge and markEndTime record fresh ticks.
	 * bonusPlayer uses gauge animations 2 and 3 instead of 0 and 1.
	 */
	public final void startServeToss() {
		this.setMode(2);
		this.anim.play(this.screen.getSpriteSet(this.facingRight,1),0,-1);
		this.screen.targetLayer.play(this.screen.gaugeSprite,this.bonusPlayer ? 2 : 0,-1);
		this.clearMotion();
		this.startTime = 0;
		this.endTime = 0;
	}
	public final void stopServeGauge() {
		this.startTime = this.screen.tick;
		this.setMode(3);
		int slots = this.screen.targetLayer.sheet.getRecordCount(this.screen.targetLayer.anim);
		// The gauge rises and then falls, so the frame becomes a triangle index that peaks at
		// frameMax. For example, 11 records give frameMax 5, and frame 8 gives index 7, which
		// folds to 11 - 7 - 1 = 3.
		this.frameMax = (1 + slots) / 2 - 1;
		if(this.screen.targetLayer.finished) this.frameIndex = 0;
		else {
			this.frameIndex = this.screen.targetLayer.frame - 1;
			if(this.frameIndex < 0) this.frameIndex = 0;
		}
		if(this.frameIndex > this.frameMax) this.frameIndex = slots - this.frameIndex - 1;
		this.frameTarget = this.frameIndex;
		// Stopping exactly on the peak plays the second gauge animation, and for bonusPlayer it
		// marks a full-power serve.
		if(this.bonusPlayer) this.fullPowerServe = this.frameIndex == this.frameMax;
		if(this.frameIndex == this.frameMax) this.screen.targetLayer.play(this.screen.gaugeSprite,this.bonusPlayer ? 3 : 1,0);
	}
	/**
	 * Aims a non-rally shot by choosing a random point in one of two boxes for the level's cell,
	 * then mirroring it to the correct side.
	 */
	private void pickAimPoint(int[] out) {
		int risk;
		if((risk = this.pickRiskLevel()) > 3) risk = 3;
		int lvl = this.level;
		// When mirrored, left and right columns swap (1 and 3, 4 and 6, 7 and 9) before the
		// layout, and mirrorCoords flips x afterwards.
		if(this.mirrored) {
			switch(this.level) {
				case 1:
				case 4:
				case 7: lvl += 2; break;
				case 3:
				case 6:
				case 9: lvl -= 2; break;
			}
		}
		layoutSlots(this.boxCandidates,risk,lvl);
		randomPointIn(this.clampedBox[0],this.boxCandidates[0]);
		randomPointIn(this.clampedBox[1],this.boxCandidates[1]);
		// A coin flip chooses between the two boxes, which are identical for non-corner cells.
		System.arraycopy(this.clampedBox[GameUtil.randomInRange(0,1)],0,out,0,2);
		this.mirrorCoords(out);
	}
	/**
	 * Returns 1, 2 or 3 from the serve gauge timing in startTime. For example, at difficulty 1
	 * with frameIndex at 80 percent of frameMax, the limit is 9 - 2 = 7, so startTime 8 gives 3, 5
	 * gives 2 and 4 gives 1.
	 */
	private int pickRiskLevel() {
		int risk = 1;
		// Both lob-like shot types (3 and 4) always use the tightest layout.
		if(this.screen.ball.shotType == 4 || this.screen.ball.shotType == 3) return 1;
		int threshold = 11;
		if(this.frameIndex * 100 > this.frameMax * 70) threshold -= 2;
		int limit = threshold - 2 * (int)GameUtil.gameOptions[1];
		if(this.startTime > limit) risk = 3;
		else if(this.startTime > 4) risk = 2;
		return risk;
	}
	private void mirrorCoords(int[] out) {
		// Reflects x around 9085 when mirrored, and both coordinates around (9085, 18300) when
		// facing left. When both apply, the x reflections cancel.
		if(this.mirrored) out[0] = 9085 - (out[0] - 9085);
		if(!this.facingRight) {
			out[0] = 9085 - (out[0] - 9085);
			out[1] = 18300 - (out[1] - 18300);
		}
	}
	/**
	 * src is a box as x, y, width and height.
	 */
	private static void randomPointIn(int[] out,int[] src) {
		out[0] = GameUtil.randomInRange(src[0],src[0] + src[2]);
		out[1] = GameUtil.randomInRange(src[1],src[1] + src[3]);
	}
	/**
	 * Fills two boxes, as x, y, width and height, for aim cell pos at layout size kind.
	 */
	private static void layoutSlots(int[][] slots,int kind,int pos) {
		// With gameOptions[1] at 0 and no tutorialStep, the widest layout (kind 3) is never used.
		if(0 == GameUtil.gameOptions[1] && screen.tutorialStep == -1) kind = Math.min(kind,2);
		int c1 = 0;
		int c2 = 0;
		int c3 = 0;
		int c4 = 0;
		int c5 = 0;
		int c6 = 0;
		int c7 = 0;
		int c8 = 0;
		// The centre cell always uses the small grid layout.
		if(pos == 5) kind = 1;
		switch(kind) {
			case 1: {
				int col;
				// Maps pos to columns 0..2 and rows 0..2. For example, pos 5 gives column 1 and
				// row 1, so the box starts at (10731, 13900) with size 823 x 1000.
				if((col = pos % 3 - 1) < 0) col = 2;
				slots[0][0] = 9908 + col * 823;
				slots[0][1] = 12900 + (pos - 1) / 3 * 1000;
				slots[0][2] = 823;
				slots[0][3] = 1000;
				System.arraycopy(slots[0],0,slots[1],0,4);
				return;
			}
			case 2: {
				c1 = 1371;
				c2 = 823;
				c3 = 1000;
				c4 = 1666;
				c5 = 9086;
				c6 = 11900;
				c7 = 13198;
				c8 = 16900;
			}
			// Kind 2 falls through into this case, but the kind == 3 check keeps kind 2's values.
			// Any other kind leaves all sizes at 0.
			case 3:
				if(kind == 3) {
					c1 = 1920;
					c2 = 823;
					c3 = 1400;
					c4 = 2600;
					c5 = 8262;
					c6 = 10500;
					c7 = 14022;
					c8 = 18300;
				}
				break;
		}
		// Corner cells (1, 3, 7, 9) get two boxes of different sizes anchored at the same corner.
		// Edge cells (2, 4, 6, 8) get one box copied into both slots. Each fall-through case only
		// writes when pos matches.
		switch(pos) {
			case 1:
				if(pos == 1) { slots[0][0] = c5; slots[0][1] = c6; slots[1][0] = c5; slots[1][1] = c6; }
			case 3:
				if(pos == 3) { slots[0][0] = (int)c7 - c1; slots[0][1] = c6; slots[1][0] = (int)c7 - c2; slots[1][1] = c6; }
			case 7:
				if(pos == 7) { slots[0][0] = c5; slots[0][1] = (int)c8 - c3; slots[1][0] = c5; slots[1][1] = (int)c8 - c4; }
			case 9:
				if(pos == 9) { slots[0][0] = (int)c7 - c1; slots[0][1] = (int)c8 - c3; slots[1][0] = (int)c7 - c2; slots[1][1] = (int)c8 - c4; }
				slots[0][2] = c1;
				slots[0][3] = c3;
				slots[1][2] = c2;
				slots[1][3] = c4;
				break;
			case 2:
				if(pos == 2) { slots[0][0] = c5 + c1; slots[0][1] = c6; }
			case 4:
				if(pos == 4) { slots[0][0] = c5; slots[0][1] = c6 + c4; }
			case 6:
				if(pos == 6) { slots[0][0] = (int)c7 - c2; slots[0][1] = c6 + c4; }
			case 8:
				if(pos == 8) { slots[0][0] = c5 + c1; slots[0][1] = (int)c8 - c3; }
				slots[0][2] = c1;
				slots[0][3] = c3;
				System.arraycopy(slots[0],0,slots[1],0,4);
				return;
		}
	}
	/**
	 * Places grid slot 1..9 around the court centre 9085. The side margins grow with spread
	 * (frameTarget, or 5 when it is -1). The result is then clamped into this side's court band.
	 */
	private void computeSlotTarget(int[] out,int slot) {
		int spread;
		if((spread = this.frameTarget) == -1) spread = 5;
		int leftBound = (int)aimMarginsX[this.accuracyStat - 1];
		int rightBound = (int)aimMarginsX[this.accuracyStat - 1];
		int extent = 4115;
		if(this.screen.isDoubles) { leftBound += 1310; rightBound += 1310; extent = 5425; }
		// Keeps 500 plus the margin inside extent. Both bounds start equal.
		if(9085 - (500 + leftBound) < 9085 - extent) leftBound = 9085 - (9085 - extent + 500);
		else if(9085 + (500 + rightBound) > 9085 + extent) rightBound = 9085 + extent - 500 - 9085;
		int leftEdge = leftBound + spread * (int)aimSpreadSteps[this.accuracyStat - 1];
		// Each edge keeps at least 250 inside the court extent.
		if(9085 - leftEdge < 9085 - extent + 250) leftEdge = 9085 - (9085 - extent + 250);
		int rightEdge = rightBound + spread * (int)aimSpreadSteps[this.accuracyStat - 1];
		if(9085 + rightEdge > 9085 + extent - 250) rightEdge = 9085 + extent - 250 - 9085;
		int sign = 1;
		if(!this.facingRight) { sign = -1; int swap = leftEdge; leftEdge = rightEdge; rightEdge = swap; }
		// The aim row's centre sits 6400 from 18300 on the far side of the net for this player:
		// 11900 when facing right and 24700 when facing left.
		int baseY = 18300 - sign * 6400;
		// For example, aimDepths 1000 with spread 2 puts the far and near rows 2000 from baseY.
		int yOffA = (int)aimDepths[this.accuracyStat - 1] + spread * 500;
		int yOffB = (int)aimDepths[this.accuracyStat - 1] + spread * 500;
		switch(slot) {
			case 1: out[0] = 9085 - sign * leftEdge; out[1] = baseY - sign * yOffA; break;
			case 2: out[0] = 9085; out[1] = baseY - sign * yOffA; break;
			case 3: out[0] = 9085 + sign * rightEdge; out[1] = baseY - sign * yOffA; break;
			case 4: out[0] = 9085 - sign * leftEdge; out[1] = baseY; break;
			case 5: out[0] = 9085; out[1] = baseY; break;
			case 6: out[0] = 9085 + sign * rightEdge; out[1] = baseY; break;
			case 7: out[0] = 9085 - sign * leftEdge; out[1] = baseY + sign * yOffB; break;
			case 8: out[0] = 9085; out[1] = baseY + sign * yOffB; break;
			case 9: out[0] = 9085 + sign * rightEdge; out[1] = baseY + sign * yOffB; break;
		}
		// The final depth is pulled inside the target half, so facing right it lies in 6665..16550
		// after the 250 margin.
		if(this.facingRight) {
			if(out[1] + 250 > 16800) out[1] = 16550;
			else if(out[1] - 250 < 6415) out[1] = 6665;
		} else {
			if(out[1] - 250 < 19800) out[1] = 20050;
			else if(out[1] + 250 > 30185) out[1] = 29935;
		}
	}
	// Adds a random spread to the landing point depending on the shot kind and lock timing.
	private void applyOffsets(int[] out) {
		int offsetX = 0;
		int offsetY = 0;
		// Middle-row levels 4..6 and serves (mode 8) get no random offset. Kinds 1 and 2 keep all
		// ranges at 0, so they get none either.
		if((this.level < 4 || this.level > 6) && this.mode != 8) {
			int spreadBase = 0;
			int spreadRange = 0;
			int sideRange = 0;
			switch(this.actionKind) {
				case 3: spreadBase = 5; spreadRange = 40; sideRange = 4; break;
				case 4: spreadBase = 5; spreadRange = 50; sideRange = 6; break;
				case 5: spreadBase = 5; spreadRange = 50; sideRange = 6; break;
			}
			int scale = 0;
			if(this.actionKind >= 3) {
				int delay = 1;
				// Without a lock, delay stays 1, giving a scale of 0..20.
				if(this.lockTick != 0) {
					if((delay = this.hitTick - this.lockTick) > 5) delay = 5;
					else if(delay <= 0) delay = 0;
				}
				// A hit 1..5 ticks after the lock gives a random scale in ((delay-1)*20,
				// delay*20). For example, a delay of 3 gives 40..60 percent. A delay of 0 gives no
				// spread.
				if(delay > 0) scale = GameUtil.randomInRange((delay - 1) * 20,delay * 20);
			}
			int span;
			// For example, kind 4 with scale 50 gives span 2750, so the depth offset falls between
			// -2500 and 249.
			if((span = (spreadBase + spreadRange) * 100 * scale / 100) > 0) offsetY = GameUtil.randomInRange(0,span - 1) - spreadRange * 100 * scale / 100;
			// With the same numbers, side is 6 * 100 * 50 / 100 = 300. For stretch kinds it is
			// applied in full toward the swing side.
			int side = sideRange * 100 * scale / 100;
			if(this.actionKind >= 3) {
				if(side > 0) {
					if((this.facingRight && this.towardsPlayer) || (!this.facingRight && !this.towardsPlayer)) offsetX = side;
					else offsetX = -side;
				}
			} else if(side > 0) {
				if((this.facingRight && this.towardsPlayer) || (!this.facingRight && !this.towardsPlayer)) offsetX = GameUtil.randomInRange(0,side - 1);
				else offsetX = -GameUtil.randomInRange(0,side - 1);
			}
		}
		out[0] += offsetX;
		out[1] += offsetY;
		out[2] = 18300;
	}
	/**
	 * The returned speed comes from one of three sources: the serve gauge curve (mode 8), a ramp
	 * by energyFrame for kinds 1 and 2, or a reach percent of the base speed for stretch kinds. A
	 * lock adds the timing bonus last.
	 */
	private int computeSpeed() {
		int speed = 0;
		int reachIdx = this.reachStat - 1;
		int powerIdx = this.powerStat - 1;
		if(this.mode == 8) {
			// frameIndex is clamped in place. For example, min 10000, max 20000 and a curve value
			// of 50 give 15000.
			if(this.frameIndex >= speedCurve.length) this.frameIndex = speedCurve.length - 1;
			speed = minSpeedByLevel[this.serveStat - 1] + (maxSpeedByLevel[this.serveStat - 1] - minSpeedByLevel[this.serveStat - 1]) * speedCurve[this.frameIndex] / 100;
		} else if(this.actionKind == 1 || this.actionKind == 2) {
			if(this.actionCategory == 2 || this.actionCategory == 6) speed = volleySpeeds[powerIdx];
			else {
				int top = shotTopSpeeds[powerIdx];
				int floor = shotBaseSpeeds[powerIdx];
				if(this.actionCategory == 4) {
					top = risingTopSpeeds[powerIdx];
					floor = risingBaseSpeeds[powerIdx];
				} else if(this.actionCategory == 1) {
					top = smashTopSpeeds[powerIdx];
					floor = smashBaseSpeeds[powerIdx];
				}
				// The flat choice (level 0) during a swing outside category 1 always uses 12000.
				if(this.level == 0 && (this.phase == 1 || this.phase == 2) && this.actionCategory != 1) speed = 12000;
				else {
					// Linear over 8 energy frames. For example, floor 10000, top 18000 and
					// energyFrame 4 give 14000, and frame 8 or later gives 18000.
					if((speed = floor + this.energyFrame * (top - floor) / 8) > top) speed = top;
					new StringBuffer().append("m_nEnergyFrameInAF=").append(this.energyFrame).append(",nMaxSpeed=").append(top).append(",nSpeed=").append(speed).toString();
				}
			}
		} else {
			switch(this.actionKind) {
				case 3: if(this.actionCategory == 4) speed = stretch3RisingPercents[reachIdx] * risingBaseSpeeds[powerIdx] / 100; else if(this.actionCategory != 2 && this.actionCategory != 6) speed = stretch3Percents[reachIdx] * shotBaseSpeeds[powerIdx] / 100; else speed = stretch3VolleyPercents[reachIdx] * volleySpeeds[powerIdx] / 100; break;
				case 4: if(this.actionCategory == 4) speed = stretch4RisingPercents[reachIdx] * risingBaseSpeeds[powerIdx] / 100; else speed = stretch4Percents[reachIdx] * shotBaseSpeeds[powerIdx] / 100; break;
				case 5: if(this.actionCategory == 4) speed = stretch5RisingPercents[reachIdx] * risingBaseSpeeds[powerIdx] / 100; else speed = stretch5Percents[reachIdx] * shotBaseSpeeds[powerIdx] / 100; break;
			}
		}
		if(this.lockTick != 0) speed = this.scaleWithBonus(speed);
		return speed;
	}
	/**
	 * Aim cell 5 when the swing is in the first half of its frames, otherwise cell 2.
	 */
	private int pickTier() {
		int tier = 2;
		if(this.frameIndex < this.frameMax / 2) tier += 3;
		return tier;
	}
	private void planShot() {
		int depthAdj = 0;
		// A random early flat return is possible when the incoming flight is fast relative to the
		// frame progress. Otherwise depthAdj may lower the target by 500.
		if(GameUtil.randomInRange(0,this.frameMax) * (MovingActor.speedOf(this.screen.ball.velX,this.screen.ball.velY,this.screen.ball.velZ,12) / 1000 - 10) / 10 > this.frameIndex) {
			// A higher reachStat narrows the roll. At reachStat 5 the range is 0..0, so this never
			// passes. After the first shot of a rally the second check always passes.
			if(GameUtil.randomInRange(0,5 - this.reachStat) >= 1 && GameUtil.randomInRange(0,10) >= (this.screen.rallyLength > 1 ? 0 : 6)) {
				if(GameUtil.randomInRange(0,1) == 0) { this.setFlatTarget(false); return; }
				depthAdj = -500;
			}
		}
		// Lob levels 7..9 late in the swing can also shorten the target by 500.
		if(GameUtil.randomInRange(0,this.frameMax * 2) < this.frameIndex && this.level > 6) depthAdj = -500;
		int[] aimPoint = this.outputBuf;
		int[] result = this.resultBuf;
		// Gravity is reset here so that only the shortfall rule below can add spin.
		this.screen.ball.gravity = 0;
		// Modes other than 6 (such as a serve) aim at a random box through pickAimPoint, except
		// for the computer during a tutorial. Otherwise the aim comes from the grid cell.
		if(this.mode != 6 && (this.screen.tutorialStep == -1 || this.controller != 1)) this.pickAimPoint(aimPoint);
		else if(this.level == 0) {
			// Outside a swing, or in category 1, a flat choice falls back to the centre cell 5.
			if(this.phase != 1 && this.phase != 2 || this.actionCategory == 1) {
				this.setLevel(5);
				this.computeSlotTarget(aimPoint,this.level);
			} else this.computeSlotTarget(aimPoint,this.pickTier());
		} else this.computeSlotTarget(aimPoint,this.level);
		// The aimPoint becomes x, 0, y, matching the order solveTrajectory expects (x, height,
		// depth).
		aimPoint[2] = aimPoint[1];
		aimPoint[1] = 0;
		int speed = this.computeSpeed();
		this.screen.ball.setBonus(this.bonusOffset);
		// Shot type 2 (set by lockStrike) returns 10 percent slower.
		if(this.screen.ball.shotType == 2) speed = speed * 90 / 100;
		new StringBuffer().append("TARGET V=").append(speed).toString();
		if(this.screen.ball.solveTrajectory(result,aimPoint,speed,1200) >= 0) {
			// The peak height is result[1] squared over 2 * (10000 - gravity - drag), plus posY. A
			// peak over 10000 switches to the 0 variant of the solver and sets the velocity
			// directly.
			if(result[1] > 0 && (int)((long)result[1] * result[1] / (-(this.screen.ball.gravity + this.screen.ball.drag - 10000) << 1) + this.screen.ball.posY) > 10000) {
				if(this.screen.ball.solveTrajectory(result,aimPoint,speed,0) >= 0) {
					// speed is zeroed so the fallback at the end does not solve again.
					speed = 0;
					this.screen.ball.velX = result[0];
					this.screen.ball.velY = result[1];
					this.screen.ball.velZ = result[2];
				}
			} else {
				if(this.screen.ball.shotType != 2 && this.screen.ball.shotType != 5 && this.screen.ball.shotType != 4) {
					int flight = MovingActor.speedOf(result[0],result[1],result[2],10);
					int pct;
					// When the reachable flight speed falls under 90 percent of the request,
					// gravity grows with the shortfall. It is doubled at 60 percent or less
					// unless shotType is 3. For example, pct 50 gives 50 * -25000 / 100 * 2 =
					// -25000.
					if((pct = 100 * flight / speed) < 90) {
						if(pct <= 60 && this.screen.ball.shotType != 3) this.screen.ball.gravity = (100 - pct) * spinFactor / 100 << 1;
						else this.screen.ball.gravity = (100 - pct) * spinFactor / 100;
						this.screen.ball.solveTrajectory(result,aimPoint,speed,1200);
					}
					new StringBuffer().append("DIFF P=").append(pct).toString();
					new StringBuffer().append("IN V=").append(flight).toString();
					new StringBuffer().append("OUT V=").append(MovingActor.speedOf(result[0],result[1],result[2],12)).toString();
					new StringBuffer().append("auto spin a=").append(this.screen.ball.gravity).toString();
				}
				// A level-0 shot whose peak would stay under 6000 gets gravity -5000 and is solved
				// again for a 6000 peak.
				if(this.screen.ball.shotType == 5 && (int)((long)result[1] * result[1] / (-(this.screen.ball.gravity + this.screen.ball.drag - 10000) << 1) + this.screen.ball.posY) < 6000) {
					this.screen.ball.gravity = -5000;
					this.screen.ball.solveWithSpeed(result,6000,aimPoint,1200);
				}
				// From here, the landing point is predicted, moved by the random spread and
				// depthAdj, and the flight is refit to land there.
				this.screen.ball.predictLanding(this.landingBuf,result);
				this.applyOffsets(this.landingBuf);
				this.landingBuf[1] += depthAdj;
				// setFlightTo failing on the offset path throws. planShot's callers under
				// strikeServe swallow it.
				if(this.screen.ball.setFlightTo(this.landingBuf,result[3]) < 0) throw new IllegalArgumentException("time is not avalibale");
				speed = 0;
			}
		}
		// speed stays non-zero only when the first solve failed, or the re-solve after a high peak
		// failed. The 0 variant is then applied directly.
		if(speed != 0) {
			this.screen.ball.solveTrajectory(result,aimPoint,speed,0);
			this.screen.ball.velX = result[0];
			this.screen.ball.velY = result[1];
			this.screen.ball.velZ = result[2];
		}
	}
	/**
	 * A fixed flat return: velY 7000 and velZ 20000..24000 toward the other side. forward false
	 * removes the sideways 5000, and aim offset, gravity and spin bias are all zeroed.
	 */
	private void setFlatTarget(boolean forward) {
		int dirX = 1;
		int dirY = 1;
		if(this.facingRight) { dirY = -1; if(!this.towardsPlayer) dirX = -1; }
		else { if(this.towardsPlayer) dirX = -1; }
		this.screen.ball.aimOffsetX = 0;
		this.screen.ball.gravity = 0;
		this.screen.ball.spinBias = 0;
		if(!forward) dirX = 0;
		this.screen.ball.velX = dirX * 5000;
		this.screen.ball.velY = 7000;
		this.screen.ball.velZ = dirY * (20000 + GameUtil.randomInRange(0,4) * 1000);
	}
	/**
	 * Temporarily swaps screen.ball to the given ball so that planShot works on it, and
	 * restores the previous ball afterwards.
	 */
	public final void playShot(MovingActor ball) {
		MovingActor prev = null;
		if(ball != this.screen.ball) { prev = this.screen.ball; this.screen.ball = ball; }
		// Serves and non-stretch kinds always plan. Kind 5 outside a serve takes the flat return
		// on about half of the rolls.
		if(this.mode == 8 || this.actionKind != 5 || GameUtil.randomInRange(1,100) >= 50) this.planShot();
		else this.setFlatTarget(true);
		ball.shotSpeed = MovingActor.speedOf(ball.velX,ball.velY,ball.velZ,12);
		// The category, kind and level are saved as last-shot values. shouldRushNet reads
		// lastKind.
		this.lastCategory = this.actionCategory;
		this.lastKind = this.actionKind;
		this.prevLevel = this.level;
		ball.spin = 0;
		if(prev != null) this.screen.ball = prev;
	}
	public final void strikeServe() {
		try {
			GameUtil.stopSound(-1);
			GameUtil.playSound(-1,false);
			// The ball is sent to 3000 above this player's position as the toss. The computer in a
			// tutorial tosses 1000 to the side and only 1000 high.
			this.outputBuf[0] = this.posX;
			this.outputBuf[1] = 3000;
			this.outputBuf[2] = super.posZ;
			if(this.screen.tutorialStep != -1 && this.controller == 1) { this.outputBuf[0] = this.posX - 1000; this.outputBuf[1] = 1000; }
			this.screen.ball.setTargetPath(this.outputBuf,null,null);
			if(this.screen.ball.shotType == 5) this.screen.ball.shotType = 0;
			// Mode 8 is set before playShot, so computeSpeed uses the serve curve and applyOffsets
			// adds no spread.
			this.setMode(8);
			// A flight that setFlightTo cannot reach is dropped here, and the serve goes on with
			// whatever velocity the ball has.
			try { this.playShot(this.screen.ball); } catch(IllegalArgumentException ex) { }
			if(this != this.screen.playerOne) this.screen.playerOne.fullPowerServe = false;
			this.clearState();
			this.rollWon = false;
			if(this.controller == 1) this.screen.playerOne.lastGap = 0;
		} catch(Exception ex) { }
	}
	/**
	 * Ends any swing in progress and returns to mode 5. The computer restarts its wait clock.
	 */
	public final void releaseAction() {
		if(this.controller == 1) { this.turnStartMillis = System.currentTimeMillis(); this.chaseDone = 0; }
		this.setMode(5);
		if(this.phase != 0) { this.clearState(); this.setAction(0,true); }
	}
	private void strikeBall() {
		this.hitTick = this.screen.tick;
		// Sets the lock tick at the hit itself for controller == 1 or in easy and tutorialStep play. It keeps
		// an earlier lock unless tutorialStep is set.
		if(this.controller == 1 || ((int)GameUtil.gameOptions[1] <= 1 || this.screen.tutorialStep != -1) && (this.lockTick == 0 || this.screen.tutorialStep != -1)) this.lockTick = this.screen.tick;
		// The ball speed is scaled by 100 before the shot, the same call updateAnim and tickState
		// make when a swing ends.
		this.screen.ball.scaleSpeed(100);
		this.playShot(this.screen.ball);
		// Mode 4 comes after playShot, so a later key release in tryLock scales the ball already
		// in flight.
		this.setMode(4);
		screen.onSwingContact(this);
		if(this.lockTick != 0) screen.onPlayerHit(this);
		if(this.controller == 1) { this.turnStartMillis = System.currentTimeMillis(); this.chaseDone = 0; }
		// Adding 6 turns markers 25..30 into 31..36 when the swing reached 8 energy frames and the
		// lock was at most one tick before contact.
		if(this.pendingFx >= 0 && this.energyFrame >= 8 && (this.lockTick == 0 || this.hitTick - this.lockTick <= 1)) this.pendingFx += 6;
		if(this.controller == 1) this.screen.playerOne.lastGap = 0;
	}
	/**
	 * Returns the drawAt result. Callers treat -1 as the end of the animation.
	 */
	private int updateFrame() {
		this.anim.sheet.setFrameSet(this.playerIndex);
		int result = this.anim.drawAt(this.screenPos[0],this.screenPos[1]);
		if(this.screenPos[0] < 0 || this.screenPos[0] > 176) this.handleBorder();
		return result;
	}
	/**
	 * When the player is off either side of the 0..176 screen range, an edge indicator is drawn 10
	 * px above. Frames 5 and 6 are for the computer and 7 and 8 for a human.
	 */
	private void handleBorder() {
		int px = this.screenPos[0];
		int py = this.screenPos[1] - 10;
		int code = -1;
		if(px < 0) { px = 0; if(this.controller == 1) code = 5; else code = 7; }
		else if(this.screenPos[0] > 176) { px = 176; if(this.controller == 1) code = 6; else code = 8; }
		if(code != -1) GameUtil.dialogSprite.drawFrame(GameUtil.screenGraphics,code,px,py,0);
	}
	public final void clearState() {
		this.phase = 0;
		this.actionKind = 0;
		this.actionCategory = 0;
		this.bonusOffset = 0;
		this.towardsPlayer = false;
		this.lockTick = 0;
		// prevLevel keeps the last chosen level. frameTarget -1 makes computeSlotTarget use spread
		// 5.
		this.prevLevel = this.level;
		this.level = -1;
		this.lastLevel = -1;
		this.frameMax = -1;
		this.frameIndex = -1;
		this.frameTarget = -1;
		this.energyFrame = -1;
		this.trailFx = null;
	}
	private void updateAnim() {
		int frameNow = this.anim.currentFrame();
		int tied = this.screen.ball.shotType == 2 ? 1 : 0;
		// The frame after lastWindUpStep is the hit frame. The body gets a drift toward targetPos plus
		// or minus the kind's bonus over the remaining animation time.
		if(this.phase == 2 && frameNow == this.lastWindUpStep + 1) {
			this.clearMotion();
			int bonus = 0;
			switch(this.actionKind) {
				case 3: bonus = 200; break;
				case 4: bonus = 1000; break;
				case 5:
				case 6: bonus = 1000; break;
			}
			if(bonus != 0) {
				// dur is the time left from the hit frame to the end of the animation, so the
				// drift finishes as the swing ends.
				int dur = this.anim.ticksThrough(-1) * 1000 / 10 - this.anim.ticksThrough(this.lastWindUpStep) * 1000 / 10;
				if((this.facingRight && this.towardsPlayer) || (!this.facingRight && !this.towardsPlayer)) this.setSpeedToward(this.targetPos + bonus,dur);
				else this.setSpeedToward(this.targetPos - bonus,dur);
			}
			// The computer in a tutorial sets up the feed values in place of striking.
			if(this.screen.tutorialStep != -1 && this.controller == 1) this.finishSequence();
			else if(this.actionKind == 6 || this.mode != 6 || this.level == -1) this.pendingFx = -1;
			else {
				int dx = this.screen.ball.posZ - super.posZ;
				int vy = this.screen.ball.velZ;
				// Stretch kinds only strike when the ball moves toward this side and is less than
				// 800 away in depth. For example, facing right it needs velZ > 0 and a depth gap
				// under 800. Kinds 1 and 2 always strike.
				if(this.actionKind != 2 && this.actionKind != 1 && (!this.facingRight || vy <= 0 || dx >= 800) && (this.facingRight || vy >= 0 || dx <= -800)) this.pendingFx = -1;
				else this.strikeBall();
			}
		}
		// Facing left, the body is drawn before the trail and markers; facing right it is drawn
		// after them, which sets the layer order.
		if(!this.facingRight) this.updateFrame();
		if(this.trailFx != null) {
			int frameNo;
			// The trail effect is shown only on swing frame 3 and dropped once the animation
			// passes it.
			if((frameNo = this.anim.frame) == 3) this.trailFx.drawAt(this.screenPos[0],this.screenPos[1]);
			else if(frameNo > 3) {
				new StringBuffer().append("CActor_GetCurrentFrame(m_actor)=").append(this.anim.frame).toString();
				this.trailFx = null;
			}
		}
		if(this.mode == 4 && frameNow == this.lastWindUpStep + 1 && !this.anim.finished) {
			if(tied != 0 || this.screen.ball.shotType == 5) GameUtil.playSound(-1,false);
			else {
				switch(this.pendingFx) {
					case -1: GameUtil.playSound(-1,false); break;
					case 25:
					case 26:
					case 27:
					case 28:
					case 29:
					case 30: GameUtil.playSound(-1,false); break;
					case 31:
					case 32:
					case 33:
					case 34:
					case 35:
					case 36: GameUtil.playSound(-1,false); break;
				}
			}
		}
		// The marker shows frame 0 on the hit frame and frame 1 on the next frame, then ends.
		if(this.pendingFx != -1) {
			if(frameNow == this.lastWindUpStep + 1) this.screen.markerSprite.drawAnimFrame(GameUtil.screenGraphics,this.pendingFx,0,this.screenPos[0],this.screenPos[1]);
			else if(frameNow == this.lastWindUpStep + 2) { this.screen.markerSprite.drawAnimFrame(GameUtil.screenGraphics,this.pendingFx,1,this.screenPos[0],this.screenPos[1]); this.pendingFx = -1; }
		}
		if(this.facingRight) this.updateFrame();
		// If no key lock happened, one tick after the end (or at lastWindUpStep + 5) counts as a late
		// lock, so the bonus still applies.
		if(this.facingRight && (this.mode == 5 || this.mode == 4) && this.lockTick == 0 && (frameNow == -1 || frameNow == this.lastWindUpStep + 5)) { this.lockTick = this.screen.tick + 1; this.applyBonusToBall(); }
		// When the swing animation ends, the player returns to idle in mode 5, unless it is in
		// mode 7 with an action queued, which then plays.
		if(frameNow == -1) {
			this.anim.stepTicks = null;
			this.screen.ball.scaleSpeed(100);
			this.pendingFx = -1;
			this.clearState();
			if(this.mode != 7 || this.queuedAction == -1) { this.setMode(5); this.setAction(0,true); }
			else this.resumeQueued();
		}
	}
	public final void markEndTime() {
		// Only the first call after a toss records a tick.
		if(this.endTime == 0) this.endTime = this.screen.tick;
	}
	private void resumeQueued() {
		this.setMode(10);
		this.playAction(this.queuedAction);
		this.resetTimers();
	}
	/**
	 * Called when a run animation ends. It moves a start (1) on to a steady run (3), and a turn
	 * (2) on to a start in the new direction, or to a stop. Anything else becomes idle.
	 */
	private void resetStrikeStep() {
		if(this.stepPhase != 1 && this.stepPhase != 2) { this.setAction(0,true); return; }
		int animArg = 0;
		if(this.stepPhase == 1) this.stepPhase = 3;
		else if(this.stepPhase == 2) {
			if(this.actionType != 0) this.stepPhase = 1;
			else { this.stepPhase = 3; this.anim.stepTicks = null; }
			if(this.pendingTurnMark) {
				this.screen.project(this.outputBuf,this.posX,this.posY,super.posZ);
				this.screen.toScreenCoords(this.outputBuf);
				// The sign of velX picks the mark's frame in drawTurnMarks, and a velX of 0 is
				// never drawn.
				recordTurnMark(this.outputBuf[0],this.outputBuf[1],this.velX);
			}
			this.pendingTurnMark = false;
			animArg = -1;
		}
		this.computeRunStep(this.outputBuf,this.actionType);
		this.anim.play(this.screen.getSpriteSet(this.facingRight,0),this.outputBuf[0],animArg);
		super.velX = this.outputBuf[1];
		super.velZ = this.outputBuf[2];
	}
	public final void tickStateAt(int px,int py) { this.screenPos[0] = px; this.screenPos[1] = py; this.tickState(); }
	private void moveCursor() {
		int dir = 1;
		// The gauge cursor sits 20 px to the right of the player, or to the left past x 146. The
		// computer updates it without drawing.
		if(this.screenPos[0] > 146) dir = -1;
		this.screen.targetLayer.update(this.controller == 0 ? GameUtil.screenGraphics : null,this.screenPos[0] + dir * 20,this.screenPos[1]);
	}
	/**
	 * Sends each tick to one handler by mode and phase: swings to updateAnim, the serve toss and
	 * gauge (modes 2 and 3), the struck serve (mode 8), and otherwise running, with queued and
	 * delayed actions.
	 */
	public final void tickState() {
		if(this.mode == 4 || this.phase == 2) { this.updateAnim(); }
		else if(this.mode == 2) { this.anim.setStep(0,false); this.updateFrame(); this.moveCursor(); }
		else if(this.mode == 3) {
			if(this.screen.targetLayer.anim == (this.bonusPlayer ? 2 : 0) && !this.screen.targetLayer.locked) this.screen.targetLayer.setStep(this.screen.targetLayer.frame - 1,false);
			this.moveCursor();
			// When the toss animation ends, startTime becomes endTime - startTime. For example,
			// stopping at tick 100 and ending at 112 gives 12.
			if(this.updateFrame() == -1) { this.markEndTime(); this.startTime = this.endTime - this.startTime; screen.updateTurn(); this.anim.play(this.screen.getSpriteSet(this.facingRight,1),1,-1); }
		} else if(this.mode == 8) { if(this.updateFrame() == -1) { this.setMode(5); this.setAction(0,true); } }
		else {
			if(this.updateFrame() == -1) {
				if(this.phase != 0) { this.clearState(); this.anim.stepTicks = null; this.screen.ball.scaleSpeed(100); this.pendingFx = -1; this.clearMotion(); }
				// Animation 1 stops depth motion while screen.eventFlags is set.
				if(super.velZ != 0 && this.screen.eventFlags != 0 && this.anim.anim == 1) super.velZ = 0;
				if(this.queuedAction != -1) this.resumeQueued();
				else if(this.mode != 10) this.resetStrikeStep();
			} else {
				this.updateEffects();
				if(this.stepPhase == 2 && (this.lastAction == 4 || this.lastAction == 3)) this.pendingTurnMark = true;
			}
		}
		// A delayed action plays once queuedDelay ticks have passed since queuedAt.
		if(this.queuedAction != -1 && this.queuedDelay > 0 && this.screen.tick - this.queuedAt >= this.queuedDelay) this.playAction(this.queuedAction);
	}
	final void resetAll() { this.resetTimers(); this.clearMotion(); this.clearState(); this.setMode(7); }
	/**
	 * Bits 0x4 and 0x8 stop x motion, and bits 0x10 and 0x20 stop depth motion.
	 */
	public final void applyStopFlags(int flags,int unusedA,int unusedB,int unusedC) { if((0xc & flags) != 0) super.velX = 0; if((0x30 & flags) != 0) super.velZ = 0; }
	public final void clampToCourt() {
		// Clamping only runs while the player is moving.
		if(super.velX != 0 || super.velZ != 0) {
			if(this.facingRight) {
				// Each side is kept within its half of the depth. The x range narrows to one half
				// of the court in mode 1, chosen by facing and mirrored. Hitting a side sets
				// chaseDone when controller is 1.
				if(super.posZ < 19300) this.setZ(19300);
				else if(super.posZ > 35185) this.setZ(35185);
			} else {
				if(super.posZ > 17300) this.setZ(17300);
				else if(super.posZ < 1415) this.setZ(1415);
			}
			int minX = 3060;
			int maxX = 15110;
			if(this.mode == 1) {
				// Mode 1 uses the serving half: x 9285..13000 on one side of 9085, and 5170..8885
				// on the other.
				if((this.facingRight && this.mirrored) || (!this.facingRight && !this.mirrored)) { minX = 9285; maxX = 13000; }
				else { minX = 5170; maxX = 8885; }
			}
			if(this.posX < minX) {
				if(this.controller == 1) this.chaseDone = 1;
				this.setX(minX);
			} else if(this.posX > maxX) {
				if(this.controller == 1) this.chaseDone = 1;
				this.setX(maxX);
			}
		}
	}
	/**
	 * Applies once per swing, only for kinds 1 and 2 outside category 1. It switches to the
	 * alternate animation, sets bonus +32 and shot type 2, and clears the lock so that a new
	 * release can lock again.
	 */
	private void lockStrike() {
		if((this.phase == 1 || this.phase == 2) && this.actionCategory != 1 && (this.actionKind == 1 || this.actionKind == 2) && this.lastLevel != 1) {
			this.pendingFx = -1;
			this.lastLevel = 1;
			this.anim.anim = this.chooseAnimation();
			this.bonusOffset = 32;
			this.screen.ball.shotType = 2;
			this.lockTick = 0;
		}
	}
	/**
	 * Level 0 is only accepted during a maneuver outside category 1. Levels 1..9 pick the aim
	 * cell. Levels 7..9 set a negative bonus, with shotType 4 when new and shotType 3 on repeat after
	 * a lock.
	 */
	public final void setLevel(int newLevel) {
		// Choosing a level during the wind-up resets the shot type before the rules below set it.
		if(newLevel != -1 && this.phase == 1) this.screen.ball.shotType = 0;
		if(newLevel == 0) {
			if(this.phase != 1 && this.phase != 2 || this.actionCategory == 1) return;
			else {
				if(this.level != newLevel) { this.level = 0; this.lastLevel = -1; }
				this.screen.ball.shotType = 5;
				this.lockTick = 0;
			}
		} else if(newLevel < 1 || newLevel > 9) return;
		else {
			if(this.level != newLevel) {
				if(this.controller == 0) {
					// In this mode, easy and offline play, centre aim 5 is turned into 4 or 6
					// based on lastGap and the side of the court.
					if(this.screen.gameMode == 15 && 0 == GameUtil.gameOptions[1] && this.screen.tutorialStep == -1 && newLevel == 5 && this.lastGap >= 0) {
						if(super.posX > 9085) {
							if(this.lastGap > 700) newLevel = 4;
							else newLevel = 6;
						} else if(this.lastGap <= 700) newLevel = 4;
						else newLevel = 6;
					}
					// The remapped level can equal the current one, and then nothing changes.
					if(newLevel == this.level) return;
				}
				this.lastLevel = -1;
				this.level = newLevel;
				this.lockTick = 0;
				if(newLevel >= 7 && newLevel <= 9) { this.bonusOffset = -20; this.screen.ball.shotType = 4; return; }
			} else if(this.lockTick != 0) {
				if(newLevel >= 7 && newLevel <= 9) { this.bonusOffset = -20; this.screen.ball.shotType = 3; this.lastLevel = -1; this.level = newLevel; this.lockTick = 0; return; }
				this.lockStrike();
			}
		}
	}
	/**
	 * Moves to mode 7. Action -1 queues nothing and returns at once during a swing.
	 */
	public final void queueAction(int action,int delay) {
		this.setMode(7);
		if(action == -1) { if(this.phase == 2) return; }
		else {
			this.queuedAction = action;
			// During a swing only actions 20, 21, 22 and 24 start or time now. Others stay queued
			// until updateAnim ends the swing and calls resumeQueued.
			if(this.phase != 2 || action == 20 || action == 21 || action == 22 || action == 24) {
				if(delay <= 0) { this.playAction(action); return; }
				this.queuedDelay = delay;
				this.queuedAt = this.screen.tick;
			}
		}
		this.setAction(0,true);
	}
	private void playAction(int action) {
		this.setMode(10);
		this.clearMotion();
		int loop = -1;
		int velocity = 0;
		// Action 0 plays with loop -2. Action 1 moves at 600 in the facing direction.
		if(action == 0) loop = -2;
		else if(action == 1) velocity = 600;
		if(!this.facingRight) velocity = -velocity;
		super.velZ = velocity;
		this.anim.stepTicks = null;
		this.anim.play(this.screen.getSpriteSet(this.facingRight,2),action,loop);
		this.resetTimers();
	}
	/**
	 * Turns the vector to a point into a direction code 0..8 and, for any player other than
	 * playerOne, starts that step. Points closer than 100 give 0.
	 */
	private int computeDirectionCode(long toX,long toZ) {
		long dist = GameUtil.fixedSqrt((toX - this.posX) * (toX - this.posX) + (toZ - super.posZ) * (toZ - super.posZ),6);
		int dir;
		if(dist < 100) dir = 0;
		else {
			long dxl = toX - this.posX;
			long dyl = toZ - super.posZ;
			short threshold = runSpeedsForwardDiagonal[this.speedStat - 1];
			// Each axis counts only past a tenth of the diagonal run speed, using the
			// back-diagonal speed when the point lies on the player's far-from-net side. For
			// example, threshold 3000 with dx 500 and dy -10 gives direction 4, which is then
			// adjusted by toggleParity when facing right.
			if((this.facingRight && dyl > 0) || (!this.facingRight && dyl < 0)) threshold = runSpeedsBackDiagonal[this.speedStat - 1];
			if(dxl > threshold / 10) {
				if(dyl < -threshold / 10) dir = 6;
				else if(dyl > threshold / 10) dir = 7;
				else dir = 4;
			} else if(dxl < -threshold / 10) {
				if(dyl < -threshold / 10) dir = 8;
				else if(dyl > threshold / 10) dir = 5;
				else dir = 3;
			} else if(dyl > threshold / 10) dir = 1;
			else if(dyl < -threshold / 10) dir = 2;
			else dir = 0;
			if(this.facingRight) dir = GameUtil.toggleParity(dir);
		}
		if(this.screen.playerOne != this) this.setAction(dir,false);
		return dir;
	}
	private void moveToTarget() {
		if(this.targetX == 0 || this.targetY == 0) {
			// With no target in doubles, an idle player at rest waits 4..8 calls, then picks a
			// spot 500..600 past its home spot on the side away from its current x.
			if(this.screen.isDoubles && this.phase == 0 && (this.mode == 6 || this.mode == 5) && this.screen.eventFlags == 0) {
				if(this.walkBackX == 0 || this.walkBackY == 0) {
					if(this.walkBackDelay == 0) this.walkBackDelay = GameUtil.randomInRange(4,8);
					else if(--this.walkBackDelay == 0) {
						this.walkBackX = this.lastSpotX + (this.posX > this.lastSpotX ? -1 : 1) * GameUtil.randomInRange(500,600);
						this.walkBackY = this.lastSpotY;
					}
					this.setAction(0,false);
				} else if(this.computeDirectionCode(this.walkBackX,this.walkBackY) == 0) { this.walkBackDelay = 0; this.walkBackX = 0; this.walkBackY = 0; }
			} else this.setAction(0,false);
			return;
		}
		// Arriving at the target saves it as the doubles home spot and marks the chase done.
		if(this.computeDirectionCode(this.targetX,this.targetY) != 0) return;
		if(this.screen.isDoubles) { this.lastSpotX = this.targetX; this.lastSpotY = this.targetY; }
		this.clearTarget(true);
		this.chaseDone = 1;
	}
	private void clearTarget(boolean resetRetry) {
		this.targetX = 0;
		this.targetY = 0;
		// resetRetry also drops any walk-back and its delay.
		if(resetRetry) { this.walkBackX = 0; this.walkBackY = 0; this.walkBackDelay = 0; }
	}
	public final void update() {
		try {
			super.update();
			this.clampToCourt();
			// Only the computer goes on. Exceptions from its decisions are swallowed, and
			// moveToTarget still runs afterwards.
			if(this.controller != 1) return;
			if(this.screen.gameState == 2 && (this.screen.swapRequested || this.screen.messageText != null)) return;
			if(this.screen.gameState == 2) { this.updateAiServe(); return; }
			if(this.mode == 10) return;
			if(this.screen.gameState != 5 || this.mode == 7) return;
			// The wait comes from startWaitMillis by difficulty, or is 0 when both skip and fast
			// flags are set.
			int waitMs = GameUtil.skipWait && GameUtil.fastMode ? 0 : (int)startWaitMillis[GameUtil.gameOptions[1]];
			if(this.screen.eventFlags != 0) this.clearTarget(true);
			else if(this.mode == 5 && super.velX == 0 && this.velY == 0 && super.velZ == 0) this.updateWaitPosition();
			else if(this.mode == 6) {
				// During a swing the computer stops moving and makes its shot choice.
				if(this.phase != 0) { this.clearTarget(true); this.chooseShot(); }
				else if(System.currentTimeMillis() - this.turnStartMillis > waitMs && this.screen.tutorialStep == -1) {
					// A doubles partner not on autoPlay drops its target but keeps any walk-back.
					if(this.screen.isDoubles && !this.autoPlay) this.clearTarget(false);
					else {
						int[][] ballPath = this.screen.ball.path;
						// Chases the ball's target x when it is at least a tenth of a step away
						// and the path end is still ahead. Otherwise it heads for the midpoint of
						// fixed path points and sets chaseDone so this runs once.
						if(this.actionKind != 1 && Math.abs(this.targetPos - this.posX) >= (int)runSpeedsAcross[this.speedStat - 1] / 10 && this.chaseDone == 0 && (!this.facingRight || ballPath[ballPath.length - 1][1] >= super.posZ) && (this.facingRight || ballPath[ballPath.length - 1][1] <= super.posZ)) {
							if(this.targetPos != 0) { this.targetX = this.targetPos; this.targetY = super.posZ; }
							else this.clearTarget(true);
						} else {
							// A path x of -118850 marks an unused point, so the midpoint falls
							// back to other points. The >> 1 binds after the +, giving an average.
							if(ballPath[5][0] == -118850) this.targetX = ballPath[13][0] + ballPath[4][0] >> 1;
							else this.targetX = ballPath[5][0] + ballPath[3][0] >> 1;
							if(ballPath[2][0] > -118850) this.targetY = ballPath[3][1] + ballPath[2][1] >> 1;
							else if(this.facingRight) this.targetY = ballPath[3][1] - 100;
							else this.targetY = ballPath[3][1] + 100;
							this.chaseDone = 1;
						}
					}
				}
			}
		} catch(Exception ex) { }
		this.moveToTarget();
	}
	/**
	 * Runs once per swing while no level is chosen. It may decide to let the ball go, otherwise it
	 * sets an aim level and possibly the flat choice.
	 */
	private void chooseShot() {
		// Nothing is chosen while playerOne's bonus full-power serve is active.
		if(this.screen.playerOne.bonusPlayer && this.screen.playerOne.fullPowerServe) return;
		if(this.level == -1 && !this.leavingBall) {
			this.leavingBall = shouldLeaveBall();
			if(this.leavingBall) return;
			Driver opp = this.screen.getOpponent(this);
			if(this.screen.isDoubles) {
				Driver mate = this.screen.getTeammate(opp);
				// In doubles the aim is against whichever opponent is farther from depth 18300.
				if((mate.facingRight && mate.posZ > opp.posZ) || (!mate.facingRight && mate.posZ < opp.posZ)) opp = mate;
			}
			int choice = 0;
			if(this.screen.tutorialStep != -1) this.setLevel(4);
			else {
				this.setLevel(this.pickAimCell(opp));
				// The flat choice (2) is never used in doubles.
				if((choice = this.pickLobChoice(opp)) == 2 && this.screen.isDoubles) choice = 0;
			}
			if(choice == 1) {
				if(this.phase == 1 && (this.actionCategory == 5 || this.actionCategory == 4)) this.lockStrike();
			} else if(choice == 2) this.setLevel(0);
		}
	}
	private void updateAiServe() {
		switch(this.mode) {
			// The timers are in ticks. After each pickup, the next wait is a random quarter to
			// three quarters of the gaugeSprite size.
			case 1: if(this.screen.tick - this.lastEventTime >= this.eventInterval) { this.lastEventTime = this.screen.tick; int spanBase = this.screen.gaugeSprite.getRecordCount(0); this.eventInterval = GameUtil.randomInRange(spanBase / 4,spanBase * 3 / 4); this.startServeToss(); } break;
			// After the chosen wait, the cell is picked and the gauge stopped. The next wait is
			// power * 12 / 200 ticks, so power 90 gives 5. actionKind -1 marks this serve for the
			// last-shot checks.
			case 2: if(this.screen.tick - this.lastEventTime >= this.eventInterval) { this.setLevel(this.pickServeCell()); this.stopServeGauge(); this.lastEventTime = this.screen.tick; this.eventInterval = pickServePower() * 12 / 200; this.actionKind = -1; } break;
			// This sets endTime before the animation ends, so tickState's later markEndTime keeps
			// the computer's chosen timing.
			case 3: if(this.screen.tick - this.lastEventTime >= this.eventInterval) this.markEndTime(); break;
		}
	}
	private static boolean shouldLeaveBall() {
		// A non-zero zone code at path point 4 makes the computer let the ball go 90 percent of
		// the time.
		if(screen.getZoneCode(screen.ball.path[4][0],screen.ball.path[4][1]) != 0 && GameUtil.randomInRange(0,100) < 90) return true;
		return false;
	}
	private int pickServeCell() {
		try {
			// After one fault the serve aims at the centre cell 5.
			if(this.screen.serveFaults == 1) return 5;
			int result = -1;
			int roll = GameUtil.randomInRange(1,100);
			switch(this.aiProfile) {
				case 0:
					// Profile 0 spreads the aim evenly over cells 1, 3, 4 and 6. Profiles 3 and 4
					// favour one side, for example a roll of 65 under profile 3 gives 3. Any other
					// profile returns -1, which setLevel ignores.
					if(0 < roll && roll <= 25) result = 1;
					else if(25 < roll && roll <= 50) result = 3;
					else if(50 < roll && roll <= 75) result = 4;
					else if(75 < roll && roll <= 100) result = 6;
					break;
				case 3:
					if(0 < roll && roll <= 60) result = 1;
					else if(60 < roll && roll <= 70) result = 3;
					else if(70 < roll && roll <= 90) result = 4;
					else if(90 < roll && roll <= 100) result = 6;
					break;
				case 4:
					if(0 < roll && roll <= 10) result = 1;
					else if(10 < roll && roll <= 50) result = 3;
					else if(50 < roll && roll <= 60) result = 4;
					else if(60 < roll && roll <= 100) result = 6;
					break;
			}
			// When not mirrored, columns swap (1 and 4 become 3 and 6, and the reverse).
			if(!this.mirrored) {
				switch(result) {
					case 1:
					case 4: result += 2; break;
					case 3:
					case 6: result -= 2; break;
				}
			}
			return result;
		} catch(Throwable ex) {
			return 5;
		}
	}
	/**
	 * Rolls 1..10 give profile 3 when mirrored, and rolls 11..20 give it when not mirrored. The
	 * other of 3 and 4 fills the rest of those 20 rolls, and 0 covers the remaining 80.
	 */
	private int pickServeProfile() {
		try {
			int roll = GameUtil.randomInRange(1,100);
			if(0 < roll && roll <= 10) {
				if(this.mirrored) return 3;
				return 4;
			}
			if(roll <= 20) {
				if(!this.mirrored) return 3;
				return 4;
			}
			return 0;
		} catch(Throwable ex) {
			return 0;
		}
	}
	/**
	 * Finds which top-row column's x is closest to the opponent, then aims there, or at the two
	 * other columns when rollWon. The row is then chosen from this player's depth and a weighted
	 * roll.
	 */
	private int pickAimCell(Driver opponent) {
		this.rollWon = 0 == this.pickWeighted(0,new int[]{0,1});
		int[] scratch = GameUtil.scratchA;
		this.computeSlotTarget(scratch,1);
		int slot1 = scratch[0];
		this.computeSlotTarget(scratch,2);
		int slot2 = scratch[0];
		this.computeSlotTarget(scratch,3);
		int slot3 = scratch[0];
		// The three slot x values are copied into locals before scratchA is reused as pick.
		int oppX = opponent.posX;
		int d1 = Math.abs(slot1 - oppX);
		int d2 = Math.abs(slot2 - oppX);
		int d3 = Math.abs(slot3 - oppX);
		int[] pick = GameUtil.scratchA;
		int best;
		// For example, d1 800, d2 300 and d3 1200 make column 2 closest, so rollWon gives the pair
		// {1, 3} and otherwise {2, 2}.
		if(d1 <= d2) {
			best = d1;
			if(this.rollWon) { pick[0] = 2; pick[1] = 3; }
			else { pick[0] = 1; pick[1] = 1; }
		} else {
			best = d2;
			if(this.rollWon) { pick[0] = 1; pick[1] = 3; }
			else { pick[0] = 2; pick[1] = 2; }
		}
		if(best > d3) {
			if(this.rollWon) { pick[0] = 1; pick[1] = 2; }
			else { pick[0] = 3; pick[1] = 3; }
		}
		int side = GameUtil.randomInRange(0,1);
		// Within 2000 of depth 18300 the row is top or middle at random. Otherwise choice 4 from
		// weight table 1 moves to the bottom row (+6).
		if(Math.abs(super.posZ - 18300) <= 2000) return pick[side] + 3 * GameUtil.randomInRange(0,1);
		if(4 == this.pickWeighted(1,new int[]{4,5})) return pick[side] + 6;
		return pick[side] + 3 * GameUtil.randomInRange(0,1);
	}
	private int pickLobChoice(Driver opponent) {
		int choice = 0;
		// The flat choice is only considered when the opponent is within 4000 of depth 18300.
		if(Math.abs(opponent.posZ - 18300) <= 4000 && 2 == this.pickWeighted(1,new int[]{2,3})) choice = 2;
		return choice;
	}
	private boolean shouldRushNet() {
		if(this.screen.isDoubles) return false;
		// Only after a won roll, or after a last shot of kind 3 or more (not the serve's -1), is
		// the weighted chance to rush the net taken.
		if(this.rollWon || this.lastKind != -1 && this.lastKind != 2 && this.lastKind != 1) {
			if(0 == this.pickWeighted(3,new int[]{0,1})) return true;
			return false;
		}
		return false;
	}
	private static int pickServePower() {
		// A first serve uses power 80..100 and a second serve 0..20.
		if(screen.serveFaults == 0) return GameUtil.randomInRange(80,100);
		return GameUtil.randomInRange(0,20);
	}
	private void updateWaitPosition() {
		if(this.screen.tutorialStep != -1) { this.clearTarget(false); return; }
		if(this.shouldRushNet()) {
			int aim = 9085;
			// Rushing targets depth 22300 or 14300 by side and x 9085 in both branches, or stays
			// at the current x when already at 9085.
			if(this.facingRight) this.targetY = 22300;
			else this.targetY = 14300;
			if(0 < Math.abs(aim - this.posX)) {
				if(aim < this.posX) this.targetX = 9085;
				else this.targetX = 9085;
			} else this.targetX = this.posX;
			return;
		}
		if(System.currentTimeMillis() - this.turnStartMillis < waitMillis[this.paceLevels[4]]) { this.clearTarget(false); return; }
		int aim = 9085;
		this.targetY = super.posZ;
		if(this.screen.isDoubles) {
			Driver mate = this.screen.getTeammate(this);
			int mateX = mate.posX;
			this.timeoutCounter--;
			if((this.posX <= 9085 && mateX < 9085 && mate.targetX <= 0) || (this.posX >= 9085 && mateX > 9085 && mate.targetX >= 0)) {
				int rem;
				// The countdown is capped by distance from the centre. For example, posX 11797
				// gives (5425 - 2712) * 8 / 5425 = 4, so it shifts after at most 4 more calls.
				if((rem = (5425 - Math.abs(this.posX - 9085)) * 8 / 5425) < 0) this.timeoutCounter = 0;
				else if(rem < this.timeoutCounter) this.timeoutCounter = rem;
				// When both partners stay on one side long enough, this player crosses to cover
				// the other side (11797 or 6373). On opposite sides it covers its own.
				if(this.timeoutCounter == 0) {
					if(this.posX <= 9085) aim = 11797;
					else if(this.posX > 9085) aim = 6373;
					this.timeoutCounter = Integer.MAX_VALUE;
				}
			} else {
				if(this.posX <= 9085) aim = 6373;
				else if(this.posX > 9085) aim = 11797;
				this.timeoutCounter = Integer.MAX_VALUE;
			}
		}
		int offset = this.posX - aim;
		// The player only moves when more than maxStepDist from aim, and then only back to that
		// distance. For example, 2000 with posX 12000 and aim 9085 gives targetX 11085. Pace 3 or
		// 4 allows 0 and goes straight to aim.
		if(aim != 0 && Math.abs(offset) > maxStepDist[this.paceLevels[4]]) this.targetX = aim + (offset > 0 ? 1 : offset == 0 ? 0 : -1) * maxStepDist[this.paceLevels[4]];
		else this.clearTarget(false);
	}
	/**
	 * Rolls 1..100 against cumulative percent weights for each choice. For example, weights 30 and
	 * 70 with roll 45 give the second choice. If the weights total less than the roll, the last
	 * choice is used.
	 */
	private int pickWeighted(int kind,int[] choices) {
		int level = this.paceLevels[kind];
		// From a rally of 6 on, kind 0 uses a higher level by the difficulty's paceBonus, capped
		// at 4.
		if(kind == 0 && this.screen.rallyLength >= 6) { level = Math.min(level + (int)GameUtil.paceBonus[GameUtil.gameOptions[1]],4); }
		int roll = GameUtil.randomInRange(1,100);
		int cumulative = 0;
		for(int k = 0; k < choices.length; k++) {
			byte weight = probTable[kind][choices[k]][level];
			if(roll <= cumulative + weight) return choices[k];
			cumulative += weight;
		}
		return choices[choices.length - 1];
	}
	/**
	 * Bytes map to slots 0, 4, 2, 1, 3 in the order read, each stored 1-based minus one.
	 */
	final void loadPaces(byte[] bs) { this.paceLevels[0] = bs[0] - 1; this.paceLevels[1] = bs[3] - 1; this.paceLevels[2] = bs[2] - 1; this.paceLevels[3] = bs[4] - 1; this.paceLevels[4] = bs[1] - 1; }
	/**
	 * Ring of 10 entries. The oldest entry is overwritten once turnMarkIndex wraps from 9 back to 0.
	 */
	private static void recordTurnMark(int x,int y,int value) {
		turnMarks[turnMarkIndex][0] = x;
		turnMarks[turnMarkIndex][1] = y;
		turnMarks[turnMarkIndex][2] = value;
		turnMarkIndex++;
		if(turnMarkIndex >= 10) turnMarkIndex = 0;
	}
	static void clearTurnMarks() {
		for(int i = 0; i < 10; i++) { turnMarks[i][0] = 0; turnMarks[i][1] = 0; turnMarks[i][2] = 0; }
		// Clearing the marks also resets the shared shot counter.
		MovingActor.shotCounter = 0;
	}
	static void drawTurnMarks() {
		// Only theme 0 draws marks, since theme 3 maps to 2. Slots with value 0 are skipped, so
		// cleared slots stay hidden.
		if((screen.themeId == 3 ? 2 : screen.themeId) != 0) return;
		for(int i = 0; i < 10; i++) {
			if(turnMarks[i][2] == 0) { }
			else {
				int sx = turnMarks[i][0] - screen.cameraX;
				int sy = turnMarks[i][1] - screen.cameraY;
				// Marks at screen y 105 or more use frames 57 and 58, and higher marks use 59 and
				// 60. Each pair is split by the sign of the stored velocity.
				if(turnMarks[i][1] >= 105) {
					int frame = turnMarks[i][2] < 0 ? 57 : 58;
					screen.markerSprite.drawFrame(GameUtil.screenGraphics,frame,sx,sy,0);
				} else {
					int frame = turnMarks[i][2] < 0 ? 59 : 60;
					screen.markerSprite.drawFrame(GameUtil.screenGraphics,frame,sx,sy,0);
				}
			}
		}
	}
	private void updateEffects() {
		// Acts only on frame 2 of a turn out of a run of action 3 or 4. It flags a turn mark and,
		// in theme 0 outside gameMode 16, draws an effect chosen by facing and the sign of velX.
		if(this.stepPhase != 2 || this.lastAction != 4 && this.lastAction != 3 || 2 != this.anim.frame) return;
		this.pendingTurnMark = true;
		if((this.screen.themeId == 3 ? 2 : this.screen.themeId) == 0 && this.screen.gameMode != 16) {
			Animation fx = fxCenter;
			if(this.facingRight) { if(super.velX < 0) fx = fxFlipped; }
			else { if(super.velX < 0) fx = fxDown; else fx = fxUp; }
			fx.drawAt(this.screenPos[0],this.screenPos[1]);
		}
	}
}
