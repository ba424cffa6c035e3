/*
 * Checks the rules the jobs rest on: key mapping, text wrapping, index stepping, track edges,
 * collisions, respawns, the clock, tiers, loading and the sound prompt. Race rules run on a race
 * whose loop is parked on state 7. Each step calls updateRace directly through Game.tick, so the
 * tick count is exact. enemies() frees every traffic slot first, so only the cars a test spawns
 * take part.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The rules the jobs rest on. Race rules run on a race whose loop is parked (Game.frozenRace), one
 * tick at a time.
 */
public class RulesTest {
	private static int pressed() throws Exception {
		return (Integer) Game.get(RaceCanvas.class, "pressedKeys");
	}

	private static Enemy[] enemies(final RaceCanvas canvas) throws Exception {
		final Enemy[] enemies = (Enemy[]) Game.get(canvas, "enemies");
		for (final Enemy enemy : enemies) {
			// Phase -1 is the free state that Slot.isActive checks, so traffic from earlier ticks
			// cannot touch the test's cars.
			enemy.phase = -1;
		}
		return enemies;
	}

	@Test
	public void keysMapToFlagsAndOnePressIsTakenOnceWhileTheKeyStaysHeld() throws Exception {
		final RaceCanvas canvas = Game.canvas();
		// Each phone key maps to its own bit. UP, DOWN, LEFT, RIGHT and SELECT share the bits of
		// 2, 8, 4, 6 and 5, and an unmapped key gives 0.
		final int[][] map = {{'2', 1}, {'8', 2}, {'4', 4}, {'6', 8}, {'5', 16}, {'0', 32}, {'1', 64}, {'3', 128},
			{'7', 256}, {'9', 512}, {'*', 1024}, {'#', 2048}, {Game.LEFT_SOFT, 4096}, {Game.RIGHT_SOFT, 8192},
			{Game.UP, 1}, {Game.DOWN, 2}, {Game.LEFT, 4}, {Game.RIGHT, 8}, {Game.SELECT, 16}, {'a', 0}};
		for (final int[] pair : map) {
			assertEquals("key " + pair[0], pair[1], Game.call(canvas, "mapKeyCode", pair[0]));
		}
		// State 7 parks the loop so that it does not take the press before the test does.
		canvas.changeState(7);
		Game.settle();
		canvas.keyPressed('5');
		// consumePress succeeds only for the pressed bit, and only once. isHeld still reports the
		// key while it stays down.
		assertFalse(RaceCanvas.consumePress(1));
		assertTrue(RaceCanvas.consumePress(16));
		assertFalse("taken once", RaceCanvas.consumePress(16));
		assertTrue(RaceCanvas.isHeld(16));
		// Releasing any key clears the pending press. The held bits keep UP and drop 5.
		canvas.keyPressed(Game.UP);
		canvas.keyReleased('5');
		assertEquals("any release drops the pending press", 0, pressed());
		assertFalse(RaceCanvas.isHeld(16));
		assertTrue(RaceCanvas.isHeld(1));
		canvas.keyReleased(Game.UP);
	}

	@Test
	public void wrapTextBreaksAtNewlinesAndAtTheWidth() throws Exception {
		Game.canvas();
		assertArrayEquals(new String[] {"ab", "cd"}, DrawUtil.wrapText("ab\ncd", RaceCanvas.font, 124, '\n'));
		// A leading newline gives an empty first line, and the empty string gives one empty line.
		assertArrayEquals(new String[] {"", "x"}, DrawUtil.wrapText("\nx", RaceCanvas.font, 124, '\n'));
		assertArrayEquals(new String[] {""}, DrawUtil.wrapText("", RaceCanvas.font, 124, '\n'));
		final String text = "游戏内容紧张刺激，操作方式简单上手，音乐节奏劲爆十足。";
		// At 60 pixels the text must break into several lines, each no wider than 60, with nothing
		// lost or added.
		final String[] lines = DrawUtil.wrapText(text, RaceCanvas.font, 60, '\n');
		assertTrue(lines.length > 1);
		assertEquals(text, String.join("", lines));
		for (final String line : lines) {
			assertTrue(line, RaceCanvas.font.stringWidth(line) <= 60);
		}
	}

	@Test
	public void stepIndexStopsAtTheEndsAndWrapPrevWrapNextGoRound() throws Exception {
		// The fourth argument is a key bit. Up (1) and left (4) step back, and down (2) and right
		// (8) step forward, clamped to the range. So 0 with up stays 0, 3 with left gives 2, and 4
		// with right gives 5. If the third argument is below the second, the result is the third.
		assertEquals(0, Game.call(RaceCanvas.class, "stepIndex", 0, 0, 5, 1));
		assertEquals(2, Game.call(RaceCanvas.class, "stepIndex", 3, 0, 5, 4));
		assertEquals(5, Game.call(RaceCanvas.class, "stepIndex", 5, 0, 5, 2));
		assertEquals(5, Game.call(RaceCanvas.class, "stepIndex", 4, 0, 5, 8));
		assertEquals("a window longer than the text", -1, Game.call(RaceCanvas.class, "stepIndex", 0, 0, -1, 2));
		// wrapPrev and wrapNext take an index and a count and go round: 0 back gives 2 of 3, and 2
		// forward gives 0. With a count of 0 the index comes back unchanged.
		assertEquals(2, Game.call(RaceCanvas.class, "wrapPrev", 0, 3));
		assertEquals(1, Game.call(RaceCanvas.class, "wrapPrev", 2, 3));
		assertEquals(0, Game.call(RaceCanvas.class, "wrapNext", 2, 3));
		assertEquals(1, Game.call(RaceCanvas.class, "wrapNext", 0, 3));
		assertEquals("an empty list", 4, Game.call(RaceCanvas.class, "wrapPrev", 4, 0));
		assertEquals("an empty list", 4, Game.call(RaceCanvas.class, "wrapNext", 4, 0));
	}

	@Test
	public void traceTrackFindsTheEdgesOfStraightAndSlantedPieces() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final GameScreen car = canvas.player;
		// track 0, bottom up: straight (19200-20160) at x 16, slanted right (18720-19200), straight at
		// 40, slanted left (17280-17760); the road is 96 wide
		assertNull(canvas.traceTrack(car, 64, 20000));
		assertEquals(-1, car.side);
		// A point left of the straight's edge at x 16 returns that edge at the same y and sets
		// side 0. A point right of 16 + 96 = 112 returns 112 and sets side 1.
		assertArrayEquals(new int[] {16, 20000}, canvas.traceTrack(car, 10, 20000));
		assertEquals(0, car.side);
		assertArrayEquals(new int[] {112, 20000}, canvas.traceTrack(car, 120, 20000));
		assertEquals(1, car.side);
		// On a slanted piece the edge moves with y. One pixel below the top of the right-slanted
		// piece, the left edge is already at 40, the x of the straight above.
		assertArrayEquals(new int[] {40, 18721}, canvas.traceTrack(car, 20, 18721));
		assertNull(canvas.traceTrack(car, 20, 19200));
		assertArrayEquals(new int[] {113, 19200}, canvas.traceTrack(car, 130, 19200));
		assertEquals(1, car.side);
		assertNull(canvas.traceTrack(car, 30, 17281));
		assertArrayEquals(new int[] {39, 17760}, canvas.traceTrack(car, 30, 17760));
		assertNull("above the track", canvas.traceTrack(car, 0, -5));
	}

	@Test
	public void touchingACarBouncesBothApartAndTheCarSlidesBack() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final GameScreen car = canvas.player;
		final Enemy other = enemies(canvas)[0];
		// Places an enemy 4 pixels right of the player at the same y, so their bounds overlap.
		other.spawn(0, 0, car.posX + 4, car.posY, 0, -8);
		final int speed = car.speed;
		Game.call(canvas, "collideWithEnemies");
		// A hit from the right puts the player in mode 2 and gives it side speed -turnStep × 5/6,
		// pushing it left. It also cuts its speed to 5/6, for example -6 to -5, and sets dir 0.
		assertEquals(2, car.mode);
		assertEquals(-car.turnStep * 5 / 6, car.sideSpeed);
		assertEquals(speed * 5 / 6, car.speed);
		assertEquals(0, car.dir);
		assertTrue(other.bounced);
		final int x = other.posX;
		// Over six updates the bounced enemy drifts 10 pixels right, then stops with bounced
		// cleared.
		for (int i = 0; i < 6; ++i) {
			other.update();
		}
		assertFalse(other.bounced);
		assertEquals(0, other.velX);
		assertEquals(x + 10, other.posX);
		// With the enemy on the left everything is mirrored. The player is pushed right with dir
		// 1, and the enemy gets side speed -2.
		other.posX = car.posX - 4;
		other.posY = car.posY;
		Game.call(canvas, "collideWithEnemies");
		assertEquals(car.turnStep * 5 / 6, car.sideSpeed);
		assertEquals(1, car.dir);
		assertEquals(-2, other.velX);
	}

	@Test
	public void theColourChangingCarAddsTimeAndBonusAndLeaves() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final Enemy pickUp = enemies(canvas)[0];
		// This is a type-11 car, the colour-cycling row of Entity.frames. Touching it adds 10 to
		// the clock and 100 to the bonus and frees it, and the player is not bounced.
		pickUp.spawn(0, 11, canvas.player.posX, canvas.player.posY - 10, 0, -8);
		final int time = (Integer) Game.get(canvas, "timeLeft");
		final int bonus = (Integer) Game.get(RaceCanvas.class, "bonusTotal");
		Game.call(canvas, "collideWithEnemies");
		assertEquals(time + 10, Game.get(canvas, "timeLeft"));
		assertEquals(bonus + 100, Game.get(RaceCanvas.class, "bonusTotal"));
		assertFalse(pickUp.isActive());
		assertEquals("no bounce", 1, canvas.player.mode);
	}

	@Test
	public void aWreckingCarWrecksTheCarWhichComesBackThereTwentyTicksLater() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final GameScreen car = canvas.player;
		final Enemy truck = enemies(canvas)[0];
		truck.spawn(0, 13, car.posX, car.posY, 0, -8);
		Game.call(canvas, "collideWithEnemies");
		// A type-13 car wrecks the player: mode 4, hidden after one tick, and back 20 ticks later
		// at the same spot.
		assertEquals(4, car.mode);
		final int x = car.posX;
		final int y = car.posY;
		Game.tick(canvas, 1);
		assertFalse(car.isActive());
		int ticks = 0;
		while (!car.isActive() && ticks < 100) {
			Game.tick(canvas, 1);
			++ticks;
		}
		assertEquals(20, ticks);
		assertEquals(x, car.posX);
		assertEquals(y, car.posY);
		// After reappearing, the car waits in mode 0 for 19 ticks and drives on the 20th.
		Game.tick(canvas, 19);
		assertEquals("it waits before it drives", 0, car.mode);
		Game.tick(canvas, 1);
		assertEquals(1, car.mode);
	}

	@Test
	public void aTrackEdgeWrecksASteeringCarButOnlyStopsAStraightOne() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final GameScreen car = canvas.player;
		final Image frame = Image.createImage(RaceCanvas.screenWidth, RaceCanvas.screenHeight);
		car.posY = 20000;
		car.posX = 15;
		car.steer(0, 0);
		// The car has crossed the left edge at x 16. render puts it back at 16, and with no side
		// speed it keeps driving.
		car.render(frame.getGraphics());
		assertEquals(16, car.posX);
		assertEquals(1, car.mode);
		car.posX = 17;
		// The same edge wrecks a car that is steering into it.
		car.steer(-car.turnStep, 0);
		car.render(frame.getGraphics());
		assertEquals(16, car.posX);
		assertEquals(4, car.mode);
		// The loop ticks until the wreck is over and the car is active again. It then sits twice
		// respawnOffset inside the edge it hit.
		for (int i = 0; i < 100 && (car.mode == 4 || !car.isActive()); ++i) {
			Game.tick(canvas, 1);
		}
		assertEquals("beside the edge, twice respawnOffset in", 16 + (car.respawnOffset << 1), car.posX);
	}

	@Test
	public void wreckingCarsWreckTrafficTrafficBouncesAndTheRedCarSteersAtThePlayer() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		final Enemy[] enemies = enemies(canvas);
		final int y = canvas.player.posY - 100;
		enemies[0].spawn(0, 12, 40, y, 0, -8);
		enemies[1].spawn(1, 0, 44, y, 0, -8);
		enemies[2].spawn(2, 5, 80, y, 0, -8);
		enemies[3].spawn(3, 6, 84, y, 0, -8);
		// The type-12 car frees the type-0 car it touches and survives. The type-5 and type-6 cars
		// bounce apart with side speeds -2 and 2.
		Game.call(canvas, "collideEnemies");
		assertFalse(enemies[1].isActive());
		assertTrue(enemies[0].isActive());
		assertEquals(-2, enemies[2].velX);
		assertEquals(2, enemies[3].velX);
		assertTrue(enemies[2].bounced && enemies[3].bounced);
		// A type-1 car starts 30 pixels right of the player and moves one pixel toward it on its
		// first update.
		enemies[4].spawn(4, 1, canvas.player.posX + 30, y, 0, -8);
		enemies[4].update();
		assertEquals(canvas.player.posX + 29, enemies[4].posX);
		// Three screen heights below the view's top, the car is freed on its next update.
		enemies[4].posY = RaceCanvas.screenY + RaceCanvas.screenHeight * 3;
		enemies[4].update();
		assertFalse("freed out of view", enemies[4].isActive());
	}

	@Test
	public void theClockRunsOutOnlyAfterItsLastSecondAndNotAfterTheFinish() throws Exception {
		final RaceCanvas canvas = Game.frozenRace();
		Game.set(canvas, "timeLeft", 0);
		Game.set(canvas, "timeTicks", 0);
		// With 0 seconds left and timeTicks at 0, the race fails only on the 36th tick, once the
		// last second has run out. The clock then stays at 0.
		Game.tick(canvas, 35);
		assertFalse(RaceCanvas.failed);
		Game.tick(canvas, 1);
		assertTrue(RaceCanvas.failed);
		assertEquals("the clock stops at 0", 0, Game.get(canvas, "timeLeft"));

		final RaceCanvas next = Game.frozenRace();
		// Placing the car noseLength below finishY finishes it on the next tick and stops it. A
		// negative clock after that does not fail the race. Eighteen more ticks open the scene
		// list.
		next.player.posY = next.track.finishY + next.player.noseLength;
		Game.tick(next, 1);
		assertTrue(RaceCanvas.finished);
		assertEquals(0, next.player.speed);
		Game.set(next, "timeLeft", -1);
		Game.tick(next, 1);
		assertFalse("a finished race does not fail", RaceCanvas.failed);
		Game.tick(next, 18);
		assertEquals(3, Game.state());
		assertEquals(12, Game.menu());
	}

	@Test
	public void tiersUnlockCarsAndScenesAndTheLastTierEndsTheGame() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		try {
			final GameScreen old = canvas.player;
			// selectTrack(7, 0) picks a tier-1 scene on track 2. Afterwards the first six cars and
			// scenes 0 to 7 are unlocked.
			canvas.selectTrack(7, 0);
			assertEquals(1, Game.get(RaceCanvas.class, "raceTier"));
			assertEquals(2, RaceCanvas.trackIndex);
			Game.waitFor("the race", () -> Game.state() == 4 && canvas.player != old);
			Game.mainMenu();
			Game.press(Game.SELECT);
			assertArrayEquals(new int[] {1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0}, RaceCanvas.carUnlocked);
			Game.press(Game.SELECT);
			for (int i = 0; i < 20; ++i) {
				assertEquals("scene " + i, i <= 7 ? 1 : 0, RaceCanvas.sceneUnlocked[i]);
			}
			// Scene 20, past the last scene, shows the end picture and starts no load. Scene 2
			// sets the tier back to 0.
			canvas.selectTrack(20, 0);
			assertEquals("the end picture", 3, Game.scene());
			assertFalse("no race to load", ResourceLoader.loading);
			canvas.selectTrack(2, 0);
			assertEquals("a first-tier scene", 0, Game.get(RaceCanvas.class, "raceTier"));
		}
		finally {
			// the last tier has no traffic table: other tests race on tier 0
			Game.set(RaceCanvas.class, "raceTier", 0);
		}
	}

	@Test
	public void theLoadingBarWaitsForTheLoaderThenHandsOverToTheRace() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		// While loading is true, a new changeState(4) is dropped and the menu stays.
		ResourceLoader.loading = true;
		canvas.changeState(4);
		assertEquals("a second load is dropped", 3, Game.state());
		Resources.load();
		ResourceLoader.stage = 4;
		Game.set(RaceCanvas.class, "screenState", 6);
		// With the images loaded and stage 4 set, the bar stops at 190 until loading becomes
		// false.
		Game.waitFor("the bar to hold short of full", () -> (Integer) Game.get(RaceCanvas.class, "loadProgress") == 190);
		assertEquals(6, Game.state());
		final GameScreen old = canvas.player;
		ResourceLoader.loading = false;
		Game.waitFor("the race", () -> Game.state() == 4 && canvas.player != old);
		Game.settle();
		// The handover resets the bar to 0, its step to 10 and the clock to 100.
		assertEquals(0, Game.get(RaceCanvas.class, "loadProgress"));
		assertEquals(10, Game.get(RaceCanvas.class, "loadStep"));
		assertEquals(100, Game.get(canvas, "timeLeft"));
		// An out-of-range trackIndex makes the load fail, and loading must still end so that the
		// bar does not hold forever.
		RaceCanvas.trackIndex = Track.tracks.length;
		ResourceLoader.loading = true;
		new ResourceLoader(canvas).run();
		assertFalse("a failed load ends too", ResourceLoader.loading);
		RaceCanvas.trackIndex = 0;
	}

	@Test
	public void theSoundPromptWaitsForASoftKeyAndNoLeavesItSilent() throws Exception {
		final RaceCanvas canvas = Game.canvas();
		canvas.changeState(0);
		Game.waitFor("the sound prompt", () -> Game.state() == 0);
		// '1' is not an answer, so the prompt stays.
		Game.press('1');
		assertEquals(0, Game.state());
		// Answering no leaves the volume at 0, creates no tune and leaves musicOn false.
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the logo", () -> Game.state() == 2);
		assertEquals(0, Meter.value);
		assertNull(Game.get(Meter.class, "tune"));
		assertFalse((Boolean) Game.get(canvas, "musicOn"));
	}
}
