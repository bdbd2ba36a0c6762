/*
 * Checks flight in mission 0 from end to end. Each test reaches the flight screen from the main
 * menu, acts by taps, held keys and codes, and reads FlightCanvas's statics by reflection and the
 * kept frame's pixels. A tap lands between two passes of the game loop and then waits for one
 * tick, so a key acts for exactly one tick. Tests that read arrays mid-flight hold the loop with
 * holdLoop and let it go by setting paused back to false.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 to 7, 13 and 14 in mission 0, and the rules they rest on. */
public class FlightTest extends GameHarness
{
    @Test
    public void newGameLoadsAndShowsTheScrollableBriefing() throws Exception
    {
        // Pressed directly rather than through pressTo, which would wait for the briefing and miss
        // the load: the wait below catches the game still on screen 110 with command 0 while
        // loadProgress climbs.
        SharkM3D.gameScreen.keyPressed( FIRE );
        waitFor( "the loading bar", () -> FlightCanvas.command == 0 && FlightCanvas.screen == 110 && (byte) get( "loadProgress" ) > 0 );
        waitForScreen( "the briefing", 0 );
        assertEquals( 0, (byte) get( "missionIndex" ) );
        assertEquals( 11, ( (byte[][]) get( "menuLines" ) ).length );
        hold( DOWN, 150 );
        // Help text sits at a textScroll of 20 at its top (see MenuTest), so any value below 20
        // shows that the briefing moved.
        waitFor( "the briefing to scroll", () -> (short) get( "textScroll" ) < 20 );
    }

    @Test
    public void rightSoftKeyTogglesBriefingAndFlightKeepingTheWorld() throws Exception
    {
        newGameInFlight();
        ticks( 2 );
        // Row 32 shows the sky colour and row 108 lacks it, so the horizon lies between them;
        // shows waits two repaints so the kept frame is current.
        assertTrue( "sky at the top of the view", shows( 0x88BBFF, 32 ) );
        assertFalse( "terrain at the bottom of the view", shows( 0x88BBFF, 108 ) );
        assertEquals( "the lower HUD panel", 0x333333, pixel( 2, 170 ) );
        // The world array is kept by identity: if going to the briefing and back reloaded the
        // mission, assertSame below would fail.
        Object world = get( "mapObjects" );
        tap( '6' );
        int heading = FlightCanvas.heading;
        // From flight, SOFT_RIGHT leads to the briefing (screen 0) and SOFT_RIGHT again leads back
        // to flight (screen 1).
        pressTo( SOFT_RIGHT, 0 );
        pressTo( SOFT_RIGHT, 1 );
        assertSame( world, get( "mapObjects" ) );
        assertEquals( heading, FlightCanvas.heading );
        pressTo( SOFT_LEFT, 110 );
    }

    @Test
    public void turningSpeedAndHeight() throws Exception
    {
        newGameInFlight();
        tap( RIGHT );
        ticks( 1 );
        // The start heading is 90 and one tick of RIGHT lowers it, so headings fall as the craft
        // turns clockwise.
        assertTrue( "right turns clockwise", FlightCanvas.heading < 90 );
        tap( '4' );
        ticks( 1 );
        // One tick of '4' undoes the RIGHT tick, within a delta of 1.
        assertEquals( "back on the start heading", 90, FlightCanvas.heading, 1 );
        int y = FlightCanvas.posY;
        tap( UP );
        ticks( 5 );
        assertEquals( 1, (byte) get( "forwardSpeed" ) );
        assertTrue( "forward flight to the north", FlightCanvas.posY < y );
        tap( '8' );
        tap( DOWN );
        tap( DOWN );
        ticks( 1 );
        // From speed 1, these three taps leave -2; a speed below zero flies backward.
        assertEquals( "reverse", -2, (byte) get( "forwardSpeed" ) );
        y = FlightCanvas.posY;
        ticks( 5 );
        assertTrue( "reverse flight to the south", FlightCanvas.posY > y );
        tap( UP );
        tap( '2' );
        ticks( 2 );
        assertEquals( "hover", 0, (byte) get( "forwardSpeed" ) );
        // Height over the ground is groundHeight minus altitude, so a smaller altitude value is
        // higher; '9' climbs and '7' descends.
        int height = (short) get( "groundHeight" ) - FlightCanvas.altitude;
        tap( '9' );
        tap( '9' );
        ticks( 2 );
        int higher = (short) get( "groundHeight" ) - FlightCanvas.altitude;
        assertTrue( "climbs", higher > height );
        tap( '7' );
        ticks( 2 );
        assertTrue( "descends", (short) get( "groundHeight" ) - FlightCanvas.altitude < higher );
    }

    @Test
    public void theCraftFollowsTheGroundAndTheMapEdgeStopsIt() throws Exception
    {
        newGameInFlight();
        // Eight UP taps send the craft north until the map edge stops it and shows message 2.
        for ( int i = 0; i < 8; i++ )
        {
            tap( UP );
        }
        waitFor( "the map edge", () -> FlightCanvas.hudMessage == message( 2 ) && (byte) get( "messageTimer" ) > 0 );
        assertTrue( FlightCanvas.posY >= 0 );
        int height = (short) get( "groundHeight" ) - FlightCanvas.altitude;
        // Terrain following keeps the craft between 1 and 80 units above the ground after the
        // hills it crossed.
        assertTrue( "above the ground within the clearance: " + height, height > 0 && height <= 80 );
    }

    @Test
    public void aShotSpendsThreeRoundsBlinksAndKillsTheTankAhead() throws Exception
    {
        newGameInFlight();
        int tank = objectOfType( 0 );
        // Called directly rather than through tap, so no tick passes before the wait starts and
        // the brief crosshair blink is not missed.
        keyBetweenPasses( FIRE );
        waitFor( "the crosshair to blink", () -> !FlightCanvas.showAim );
        waitFor( "the hit flash", () -> enemy( tank )[15] == 1 );
        // Three rounds go per shot, so one shot from the full gun of 60 leaves 57.
        assertEquals( 57, rounds() );
        assertEquals( "90 less the damage of 50", 40, enemy( tank )[12] );
        // A second hit of 50 takes the tank's remaining 40 below zero: one kill and a score of 10.
        shoot();
        waitFor( "the kill", () -> (byte) get( "killTotal" ) == 1 );
        assertEquals( 10, (short) get( "scoreTotal" ) );
        waitFor( "the wreck", () -> enemy( tank )[14] == 3 );
    }

    @Test
    public void theLockoutHoldsFireAndAnEmptyGunReloads() throws Exception
    {
        newGameInFlight();
        tap( FIRE );
        waitFor( "a shot", () -> rounds() == 57 );
        // Holds the loop so that fireLockout is read while it still runs and the FIRE below lands
        // inside it.
        holdLoop();
        assertTrue( "the lockout runs", (byte) get( "fireLockout" ) > 0 );
        keyBetweenPasses( FIRE );
        ticks( 1 );
        assertEquals( "no shot during the lockout", 57, rounds() );
        // 57 is 19 shots of three, so the loop ends at exactly 0 rounds; each shoot waits for the
        // lockout to end first.
        while ( rounds() > 0 )
        {
            shoot();
        }
        waitFor( "the lockout to end", () -> (byte) get( "fireLockout" ) == 0 );
        // FIRE with no rounds left starts a reload rather than a shot; the reload ends with 30
        // rounds and reloading false.
        tap( FIRE );
        waitFor( "the reload to the capacity", () -> rounds() == 30 && !(boolean) get( "reloading" ) );
    }

    @Test
    public void onlyAnEnemyInsideTheCrosshairBoxIsHit() throws Exception
    {
        newGameInFlight();
        int tank = objectOfType( 0 );
        for ( int i = 0; i < 10; i++ )
        {
            tap( RIGHT );
        }
        ticks( 2 );
        // 66 is the middle of the 132-pixel screen; the tank's column in slot 9 lies farther from
        // it than 20 plus half of slot 6, so the tank is outside the crosshair box and its 90
        // health stays.
        assertTrue( "the tank is off the centre", Math.abs( enemy( tank )[9] - 66 ) > 20 + enemy( tank )[6] / 2 );
        shoot();
        ticks( 3 );
        assertEquals( 90, enemy( tank )[12] );
    }

    @Test
    public void raysPastAHillThatFillsTheViewStillSampleTheirOwnGround() throws Exception
    {
        newGameInFlight();
        holdLoop();
        // Low and fast at the hill north-east of the start, until it fills rays to the top of the
        // view with open ground on both sides.
        FlightCanvas.posX = ( 96 << 12 ) + 2048;
        FlightCanvas.posY = 50 << 12;
        FlightCanvas.altitude = 200;
        set( "paused", false );
        ticks( 2 );
        tap( UP );
        tap( UP );
        tap( UP );
        // Each pass lets one tick run, holds the loop so the ray arrays stay still while they are
        // read, and unpauses in the loop's update.
        for ( boolean checked = false; !checked; set( "paused", false ) )
        {
            ticks( 1 );
            holdLoop();
            // Fails if the craft reaches row 40 before the pattern has appeared.
            assertTrue( "short of the hill", FlightCanvas.posY > 40 << 12 );
            int[] depth = (int[]) get( "rayDepth" ), x = (int[]) get( "rayStartX" ), y = (int[]) get( "rayStartY" );
            int hill = -1;
            // Rays 0 and 1 must both be open, since their spacing is the yardstick for every later
            // ray.
            for ( int ray = 2; ray < depth.length && depth[0] > 0 && depth[1] > 0; ray++ )
            {
                // A depth of 0 marks a ray blocked by the hill up to the top of the view.
                if ( depth[ray] == 0 )
                {
                    hill = ray;
                }
                else if ( hill > 0 )
                {
                    // An open ray's last sample lies on the farthest row, evenly spaced from ray 0.
                    checked = true;
                    // With x[0] = 100 and x[1] = 104, ray 5 must end at 120: its last sample lies
                    // on its own farthest row, not on the hill's ground.
                    assertEquals( "ray " + ray + " past the hill at " + hill, x[0] + ray * ( x[1] - x[0] ), x[ray] );
                    assertEquals( y[0] + ray * ( y[1] - y[0] ), y[ray] );
                }
            }
        }
    }

    @Test
    public void enemiesMoveTurnFireAndShowOnTheRadar() throws Exception
    {
        newGameInFlight();
        assertEquals( "the tank ahead on the radar", 0xFF0000, pixel( 67, 134 ) );
        int helicopter = objectOfType( 2 );
        int turret = objectOfType( 3 );
        // Cloned, because the row is compared later with what mapObjects holds by then.
        int[] path = ( (int[][]) get( "mapObjects" ) )[helicopter].clone();
        tap( UP );
        tap( UP );
        // The shot of object i is read from entityMap at spriteCount + 2 + i; a value other than
        // -1 means that object has a shot out.
        int shots = (byte) get( "spriteCount" ) + 2;
        waitFor( "a shot of the helicopter", () -> ( (byte[]) get( "entityMap" ) )[shots + helicopter] != -1 );
        waitFor( "a shot of the turret", () -> ( (byte[]) get( "entityMap" ) )[shots + turret] != -1 );
        waitFor( "a hit", () -> (short) get( "health" ) < 255 && (byte) get( "damageTimer" ) > 0 );
        assertFalse( "the helicopter moved",
                java.util.Arrays.equals( path, ( (int[][]) get( "mapObjects" ) )[helicopter] ) );
        assertEquals( "the helicopter keeps the player's height", FlightCanvas.altitude, enemy( helicopter )[2] );
        // Slot 5 of the turret's state is compared with its facing in the mission file, column 2.
        assertNotEquals( "the turret turned from its facing in the mission file",
                ( (int[][]) get( "mapObjects" ) )[turret][2], enemy( turret )[5] );
        // Two DOWN taps undo the two UP taps, and '99' refills health before the chase.
        tap( DOWN );
        tap( DOWN );
        code( "99" );
        code( "13" );
        aimAt( helicopter );
        tap( UP );
        // The craft flies toward the helicopter until slot 3 drops below 150, then stops and aims
        // again, since the helicopter keeps moving.
        waitFor( "the helicopter within reach", () -> enemy( helicopter )[3] < 150 );
        tap( DOWN );
        aimAt( helicopter );
        shoot();
        waitFor( "the helicopter destroyed", () -> enemy( helicopter )[14] == 3 );
        waitFor( "the wreck on the ground", () -> enemy( helicopter )[12] == -1 );
        // Larger altitude values are lower, so the wreck has fallen below the player.
        assertTrue( "fallen below the player's height", enemy( helicopter )[2] > FlightCanvas.altitude );
    }

    @Test
    public void poundTogglesTheSoundWithItsNoticeAndTheSettingIsSaved() throws Exception
    {
        newGameInFlight();
        // The first # turns the sound off and shows notice 1 of soundNotices.
        tap( POUND );
        assertArrayEquals( "sound off notice", ( (byte[][]) get( "soundNotices" ) )[1], (byte[]) get( "soundNotice" ) );
        waitFor( "the notice to go", () -> get( "soundNotice" ) == null );
        assertEquals( -1, (byte) get( "musicState" ) );
        // pauseApp saves; byte 1 of record 1 in the ka50_3d store holds the sound setting, -1 for
        // off.
        SharkM3D.midlet.pauseApp();
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore( "ka50_3d", false );
        assertEquals( "saved off", -1, store.getRecord( 1 )[1] );
        store.closeRecordStore();
        tap( POUND );
        waitFor( "the notice to go", () -> get( "soundNotice" ) == null );
        assertEquals( 1, (byte) get( "musicState" ) );
    }

    @Test
    public void codesActOnHealthGoalsEnemiesAndPosition() throws Exception
    {
        newGameInFlight();
        code( "55" );
        // '55' deals 10 damage: 255 becomes 245.
        waitFor( "damage", () -> (short) get( "health" ) == 245 );
        code( "99" );
        assertEquals( 255, (short) get( "health" ) );
        code( "95" );
        assertEquals( 1, (int) get( "itemsCollected" ) );
        // '12' zeroes the first tank's health and sets the first helicopter's to 140.
        code( "12" );
        assertEquals( 0, enemy( objectOfType( 0 ) )[12] );
        assertEquals( 140, enemy( objectOfType( 2 ) )[12] );
        // '11' picks up the remaining items and brings message 4, the goal notice.
        code( "11" );
        assertEquals( get( "itemCount" ), get( "itemsCollected" ) );
        waitFor( "the goal message", () -> FlightCanvas.hudMessage == message( 4 ) );
        code( "22" );
        // '22' puts the craft on the target; posX carries 8 more fraction bits than targetX, hence
        // the shift.
        assertEquals( (int) get( "targetX" ), FlightCanvas.posX >> 8 );
        waitFor( "the mission to end", () -> FlightCanvas.hudMessage == message( 1 ) );
    }

    @Test
    public void aShotThatLandsOnWaterSplashes() throws Exception
    {
        newGameInFlight();
        tap( UP );
        waitFor( "over the lake", () -> FlightCanvas.posY >> 8 < 860 );
        tap( DOWN );
        // Six '7' taps bring the craft low over the water, so the shot lands on it.
        for ( int i = 0; i < 6; i++ )
        {
            tap( '7' );
        }
        // The repaint listener sets watchSeen when any shown frame contains this colour, which the
        // splash in the second palette draws.
        watch = 0xDDEEFF;
        shoot();
        waitFor( "the splash", () -> get( "projectile" ) != null && ( (short[]) get( "projectile" ) )[11] == 1 );
        waitFor( "the splash drawn in the second palette", () -> watchSeen );
    }

    @Test
    public void afterTheGameIsHiddenAndShownItGoesOnPainting() throws Exception
    {
        newGameInFlight();
        // Pressed and never released: a held key that hiding the game has to clear.
        SharkM3D.gameScreen.keyPressed( RIGHT );
        ticks( 2 );
        // Showing another Displayable hides the canvas, which pauses the game and drops yawInput
        // to 0.
        SharkM3D.display.setCurrent( new javax.microedition.lcdui.Form( "call" ) );
        waitFor( "the game hidden", () -> (boolean) get( "paused" ) );
        assertEquals( "held keys are released", 0, FlightCanvas.yawInput );
        SharkM3D.display.setCurrent( SharkM3D.gameScreen );
        waitFor( "the game shown", () -> !(boolean) get( "paused" ) );
        int heading = FlightCanvas.heading;
        tap( LEFT );
        assertTrue( "flying on", FlightCanvas.heading != heading );
        long frame = frames;
        waitFor( "new frames", () -> frames > frame + 5 );
        assertTrue( "the flight screen painted", shows( 0x88BBFF, 32 ) );
    }
}
