/*
 * End-to-end tests that play the game through Game's key helpers in the headless emulator and read
 * its private state by reflection. Each test reaches its own starting point, such as the sound
 * prompt, the main menu or a running race. Tests that end by exiting the game rely on Game.canvas
 * starting the host again for the next test. Game statics survive between tests, so any test that
 * needs a known value sets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job, played through the keys as a player would, in MicroEmulator's headless host.
 */
public class JobsTest {
	/**
	 * This is the address the more-games and exit paths are expected to hand to the host. Tests
	 * look for it as a substring of the messages the host has logged.
	 */
	private static final String PORTAL = "http://channel.portal.example/gamecms/go/jpgd";

	/**
	 * These fields are read by reflection, so renaming them in RaceCanvas or Meter breaks the
	 * tests at run time, not at compile time.
	 */
	private static int menuIndex() throws Exception {
		return (Integer) Game.get(RaceCanvas.class, "menuIndex");
	}

	private static Player tune() throws Exception {
		return (Player) Game.get(Meter.class, "tune");
	}

	@Test
	public void soundPromptYesPlaysTheTuneThenTheLogoThenTheMenu() throws Exception {
		// changeState(0) re-enters the sound prompt wherever an earlier test left the game.
		Game.canvas().changeState(0);
		Game.waitFor("the sound prompt", () -> Game.state() == 0);
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the logo", () -> Game.state() == 2);
		// A yes answer sets the volume to one level of 30 and starts the tune.
		assertEquals(30, Meter.value);
		assertEquals(Player.STARTED, tune().getState());
		// The wait checks that the logo stays up and is not skipped by the same press that
		// answered the prompt.
		Thread.sleep(200);
		assertEquals("the answer does not skip the logo", 2, Game.state());
		Game.press('1');
		Game.waitFor("the main menu", () -> Game.state() == 3);
	}

	@Test
	public void mainMenuWrapsBothWaysAndRightSoftReturnsToTheLogo() throws Exception {
		Game.mainMenu();
		// Four downs from entry 0 reach 4, and the fifth wraps back to 0, which is what i % 5
		// expects. One up from 0 then wraps to 4.
		for (int i = 1; i <= 5; ++i) {
			Game.press(Game.DOWN);
			assertEquals(i % 5, menuIndex());
		}
		Game.press(Game.UP);
		assertEquals(4, menuIndex());
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the logo", () -> Game.state() == 2);
	}

	@Test
	public void helpAndAboutShowWrappedTextThatScrolls() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// Sub-state 4 is help. Its text is wrapped into more than five lines, so it can scroll.
		assertEquals(4, Game.menu());
		final String[] help = (String[]) Game.get(RaceCanvas.class, "introText");
		assertTrue(help.length > 5);
		assertTrue(String.join("", help).startsWith("本作品是一款体育类的赛车游戏。"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.UP);
		// Down, down, up leaves help scrolled by one line.
		assertEquals(1, Game.get(canvas, "introScroll"));
		// Pausing through the emulator hides the canvas. Any key then brings back the same
		// sub-state with the same scroll.
		MIDletBridge.getMIDletAccess(MyMIDlet.instance).pauseApp();
		Game.press('1');
		assertEquals("help again after a hide", 4, Game.menu());
		assertEquals(1, Game.get(canvas, "introScroll"));
		// Paints one frame to check that the help screen still draws after the resume.
		Game.pixel(0, 0);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menu());
		Game.press(Game.UP);
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		assertEquals(5, Game.menu());
		final String[] about = (String[]) Game.get(RaceCanvas.class, "contactText");
		assertEquals("网址：games.example", about[1]);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menu());
	}

	@Test
	public void moreGamesOpensThePortalAndExits() throws Exception {
		Game.mainMenu();
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// Menu entry 1 opens sub-state 13, and right soft returns to the menu.
		assertEquals(13, Game.menu());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menu());
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		Game.requests.clear();
		// The press is sent without press(), because the game exits on it and press() would wait
		// for a loop pass that never comes.
		Game.canvas().keyPressed(Game.SELECT);
		Game.waitFor("the game to exit", () -> !Game.running());
		// The host messages are collected by the listener in Game. The exit must have produced one
		// that contains the portal address.
		Game.waitFor("the portal request", () -> Game.requests.toString().contains(PORTAL));
	}

	@Test
	public void exitDialogGoesBackOrShowsTheNoticeThenExits() throws Exception {
		Game.mainMenu();
		// Up from entry 0 wraps to the last entry, which opens the exit dialog in sub-state 6.
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		assertEquals(6, Game.menu());
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menu());
		Game.press(Game.UP);
		Game.press(Game.SELECT);
		// A second select confirms and sets the static exitConfirmed. Game.canvas clears that flag
		// before the next launch.
		Game.press(Game.SELECT);
		assertTrue("the portal notice", (Boolean) Game.get(RaceCanvas.class, "exitConfirmed"));
		Game.requests.clear();
		Game.canvas().keyPressed(Game.RIGHT_SOFT);
		Game.waitFor("the game to exit", () -> !Game.running());
		// The pause gives any late request time to arrive before the test checks that none was
		// made.
		Thread.sleep(300);
		assertTrue("right soft on the notice exits without the portal", Game.requests.isEmpty());
	}

	@Test
	public void carGridMovesWrapsGrowsBarsAndLocks() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		Game.press(Game.SELECT);
		// Entry 0 opens the car grid in sub-state 11.
		assertEquals(11, Game.menu());
		Game.press(Game.LEFT);
		Game.press(Game.UP);
		assertEquals("wraps to the last cell", 11, Game.get(canvas, "chooseIndex"));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.get(canvas, "chooseIndex"));
		// The bars grow over several frames toward entries 9 and 12 of the chosen car's stats, so
		// the test polls until both reach them.
		Game.waitFor("the bars to grow", () -> (Integer) Game.get(canvas, "barFillA") == LevelData.stats[1][9]
				&& (Integer) Game.get(canvas, "sceneScrollX") == LevelData.stats[1][12]);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		assertEquals(3, Game.get(canvas, "chooseIndex"));
		// The lock on cell 3 is checked by the colour of one pixel in a freshly painted frame.
		assertEquals("a lock on a locked car", 0x960000, Game.pixel(20, 40));
		Game.press(Game.SELECT);
		// Select on a locked cell keeps the grid open. Cell 2 then opens the scene list, and two
		// right softs back out to the menu.
		assertEquals("a locked car is not taken", 11, Game.menu());
		Game.press(Game.LEFT);
		Game.press(Game.SELECT);
		assertEquals(12, Game.menu());
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.menu());
	}

	@Test
	public void sceneListStepsThroughTwentyScenesAndLoadsTheRace() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		assertEquals(12, Game.menu());
		assertEquals("中山站", Game.get(RaceCanvas.class, "sceneName"));
		// 21 downs stop at scene 19, because the scene list clamps at its ends instead of
		// wrapping.
		for (int i = 0; i < 21; ++i) {
			Game.press(Game.DOWN);
		}
		assertEquals(19, Game.get(canvas, "sceneIndex"));
		assertEquals("本次赛道为沙石越野赛，是本站的最后一场赛事。总冠军会是你吗？", Game.get(RaceCanvas.class, "sceneNote"));
		Game.press(Game.SELECT);
		// Scene 19 is still locked, so select keeps the menu state 3.
		assertEquals("a locked scene is not taken", 3, Game.state());
		for (int i = 0; i < 19; ++i) {
			Game.press(Game.UP);
		}
		final int scroll = (Integer) Game.get(canvas, "sceneScrollX");
		// The scene note scrolls on its own, so a change in sceneScrollX shows the animation is
		// running.
		Game.waitFor("the note to scroll", () -> (Integer) Game.get(canvas, "sceneScrollX") != scroll);
		// Select is held while the test waits for loading state 6. The warning shown there must be
		// one of DrawUtil.tips.
		canvas.keyPressed(Game.SELECT);
		Game.waitFor("the loading bar", () -> Game.state() == 6);
		canvas.keyReleased(Game.SELECT);
		assertTrue(java.util.Arrays.asList(DrawUtil.tips).contains(RaceCanvas.warningText));
		Game.waitFor("the race", () -> Game.state() == 4);
		assertNotNull(Track.trackImages);
	}

	@Test
	public void raceStartsWithTheBurstThenDrivesSteersAndBrakes() throws Exception {
		final RaceCanvas canvas = Game.mainMenu();
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		final GameScreen old = canvas.player;
		Game.press(Game.SELECT);
		// The race counts as started once a new player object exists.
		Game.waitFor("the race", () -> Game.state() == 4 && canvas.player != old);
		// settle lines the reads up with the loop's sleep, so the start burst and the zero speed
		// are read between ticks.
		Game.settle();
		final SpriteEffect burst = (SpriteEffect) Game.get(canvas, "burstEffect");
		assertTrue(burst.isActive());
		assertEquals(0, canvas.player.speed);
		// Speed is negative going up the track, so top speed is -maxSpeed.
		Game.waitFor("the car to reach its top speed", () -> canvas.player.speed == -canvas.player.maxSpeed);
		// 20160 is track 0's full height. A camera Y above its last view means the view has moved
		// up with the car.
		assertTrue("the view follows", RaceCanvas.screenY < 20160 - RaceCanvas.screenHeight);
		final int x = canvas.player.posX;
		// '6', '4' and '8' are held until the car has moved more than 8 pixels right, then more
		// than 8 left, then lost more than 2 of its speed.
		Game.hold('6', "the car to steer right", () -> canvas.player.posX > x + 8);
		final int right = canvas.player.posX;
		Game.hold('4', "the car to steer left", () -> canvas.player.posX < right - 8);
		Game.hold('8', "the car to brake", () -> canvas.player.speed > -canvas.player.maxSpeed + 2);
		assertEquals("the speed bar", 0x1e1e1e, Game.pixel(64, RaceCanvas.screenHeight - 2));
	}

	@Test
	public void trafficAppearsRowByRowAndDrivesUpTheTrack() throws Exception {
		final RaceCanvas canvas = Game.race(0);
		final Enemy[] enemies = (Enemy[]) Game.get(canvas, "enemies");
		// The first enemy slot fills near the top of the view, and spawnedFlags marks the row at
		// the view's top.
		Game.waitFor("a car in traffic", () -> enemies[0].isActive());
		final int y = enemies[0].posY;
		final int row = canvas.track.rowAt(RaceCanvas.screenY);
		assertTrue("it enters at the top of the view", Math.abs(y - RaceCanvas.screenY) < 40);
		assertTrue(((int[]) Game.get(RaceCanvas.class, "spawnedFlags"))[row] > 0);
		Game.waitFor("it to drive", () -> enemies[0].posY < y);
	}

	@Test
	public void finishLineOpensTheSceneListWithTheNextSceneUnlocked() throws Exception {
		final RaceCanvas canvas = Game.race(0);
		// The car is put 60 below finishY so that it crosses the line within a few ticks.
		// Finishing scene 0 moves trackIndex to 1 and unlocks scene 1.
		canvas.player.posY = canvas.track.finishY + 60;
		Game.waitFor("the scene list", () -> Game.state() == 3 && Game.menu() == 12);
		assertEquals(1, RaceCanvas.trackIndex);
		assertEquals(1, RaceCanvas.sceneUnlocked[1]);
	}

	@Test
	public void timeOutSlowsTheCarShowsTheFailureAndOffersARetryOrTheMenu() throws Exception {
		final RaceCanvas canvas = Game.race(0);
		// A clock forced to 0 ends the race. The car stops, and scene mode 4 shows the failure
		// picture, checked by one pixel.
		Game.set(canvas, "timeLeft", 0);
		Game.waitFor("the failure picture", () -> Game.scene() == 4);
		assertEquals(0, canvas.player.speed);
		assertEquals(0x780000, Game.pixel(64, 80));
		final GameScreen old = canvas.player;
		// Left soft retries with a new player object and a clock back at 100. Right soft after a
		// second failure returns to the main menu.
		Game.press(Game.LEFT_SOFT);
		Game.waitFor("the race again", () -> Game.state() == 4 && canvas.player != old && canvas.player.mode == 1);
		assertEquals(100, Game.get(canvas, "timeLeft"));
		Game.set(canvas, "timeLeft", 0);
		Game.waitFor("the failure picture", () -> Game.scene() == 4);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(3, Game.state());
		assertEquals(0, Game.menu());
	}

	@Test
	public void pauseMenuResumesShowsHelpAndConfirmsTheWayBack() throws Exception {
		final RaceCanvas canvas = Game.race(0);
		// Right soft opens the pause menu in scene mode 2, and select on its first entry resumes
		// the race.
		Game.press(Game.RIGHT_SOFT);
		assertEquals(2, Game.scene());
		Game.press(Game.SELECT);
		assertEquals(0, Game.scene());
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// The second pause entry opens help as panel state 4, which scrolls like the main-menu
		// help.
		assertEquals(4, Game.get(RaceCanvas.class, "panelState"));
		Game.press(Game.DOWN);
		assertEquals(1, Game.get(canvas, "introScroll"));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Game.get(RaceCanvas.class, "panelState"));
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.SELECT);
		// The third entry opens the MenuOverlay box. Right soft closes it and stays paused. Two
		// selects then reopen it and confirm the return.
		final MenuOverlay box = (MenuOverlay) Game.get(canvas, "backPrompt");
		assertTrue(box.isOpen());
		Game.press(Game.RIGHT_SOFT);
		assertFalse(box.isOpen());
		assertEquals(2, Game.scene());
		Game.press(Game.SELECT);
		Game.press(Game.SELECT);
		assertEquals(3, Game.state());
		assertEquals(0, Game.menu());
	}

	@Test
	public void hidingStopsTheTuneAndAnyKeyResumesTheRaceWithIt() throws Exception {
		final RaceCanvas canvas = Game.canvas();
		canvas.changeState(0);
		Game.waitFor("the sound prompt", () -> Game.state() == 0);
		// '5' answers yes, so a tune exists for the pause to stop.
		Game.press('5');
		Game.race(0);
		final GameScreen player = canvas.player;
		// Hiding puts the canvas in state 5 and stops the tune, which drops back to PREFETCHED.
		MIDletBridge.getMIDletAccess(MyMIDlet.instance).pauseApp();
		assertEquals(5, Game.state());
		assertEquals(Player.PREFETCHED, tune().getState());
		final int y = player.posY;
		Thread.sleep(200);
		// The car's Y is unchanged after 200 ms, so the race loop does not advance while hidden.
		assertEquals("the race waits", y, player.posY);
		// Any key resumes the same race with the same player and restarts the tune.
		Game.press('1');
		assertEquals(4, Game.state());
		assertEquals(player, canvas.player);
		assertEquals(Player.STARTED, tune().getState());
	}
}
