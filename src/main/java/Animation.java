/*
 * Plays one animation (group) of a SpriteFont sheet. Each step is one record of the group and
 * lasts its duration byte in ticks, or stepTicks[step] while a caller sets stepTicks; one update
 * or drawAt call is one tick. loops 0 repeats forever, -n plays n times and then sets finished.
 * Steps are drawn through the sheet's drawGroup, so recolouring goes through sheet.
 */
import javax.microedition.lcdui.Graphics;

final class Animation {
	SpriteFont sheet;
	int anim;
	/**
	 * Current step; -1 after setStep(-1, ...), which ends the animation.
	 */
	int frame;
	/**
	 * Plays completed since the last play or setStep(..., true).
	 */
	int loopCount;
	boolean finished;
	/**
	 * While set the step does not advance; while hidden nothing is drawn.
	 */
	boolean locked;
	boolean hidden;
	/**
	 * Per-step durations in ticks that replace the sheet's for the steps they cover.
	 */
	byte[] stepTicks;
	private int loops;
	private int ticks;

	Animation(SpriteFont sheet, int anim, int loops) {
		play(sheet, anim, loops);
	}

	final void play(SpriteFont sheet, int anim, int loops) {
		this.sheet = sheet;
		this.anim = anim;
		this.loops = loops;
		setStep(0, true);
	}

	final void setStep(int step, boolean resetLoops) {
		frame = step;
		ticks = 0;
		finished = step == -1;
		if(resetLoops) {
			loopCount = 0;
		}
	}

	private int duration(int step) {
		if(stepTicks != null && step < stepTicks.length) {
			return stepTicks[step];
		}
		return sheet.getRecordDuration(anim, step);
	}

	/**
	 * Draws the current step when g is set, then advances one tick. Returns the step drawn, or -1
	 * once finished; a finished animation keeps drawing its last step.
	 */
	final int update(Graphics g, int x, int y) {
		if(sheet == null) {
			return -1;
		}
		int step = frame;
		if(step >= 0 && g != null && !hidden) {
			sheet.drawGroup(g, anim, step, x, y, 0, 0, 0);
		}
		if(finished) {
			return -1;
		}
		if(!locked && ++ticks >= duration(step)) {
			ticks = 0;
			if(++frame >= sheet.getRecordCount(anim)) {
				loopCount++;
				if(loops == 0 || loopCount < -loops) {
					frame = 0;
				} else {
					frame = step;
					finished = true;
					return -1;
				}
			}
		}
		return step;
	}

	final int drawAt(int x, int y) {
		return update(GameUtil.screenGraphics, x, y);
	}

	final void paint(Graphics g, int x, int y) {
		if(sheet != null && frame >= 0 && !hidden) {
			sheet.drawGroup(g, anim, frame, x, y, 0, 0, 0);
		}
	}

	final int currentFrame() {
		return finished ? -1 : frame;
	}

	/**
	 * Ticks from the start of the animation to the end of step; -1 means the last step.
	 */
	final int ticksThrough(int step) {
		if(step == -1) {
			step = sheet.getRecordCount(anim) - 1;
		}
		int total = 0;
		for(int i = 0; i <= step; i++) {
			total += duration(i);
		}
		return total;
	}
}
