/*
 * Plays the three missions by codes that meet goals, '22' to fly to the landing target, and '01',
 * '02' and '00' to jump to a mission. The result screen's lines are checked byte for byte against
 * lines built from the game's own text blocks. Failure and retry, item pick-up and the end of the
 * last mission are followed screen by screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Jobs 8 to 11 and the mission codes, over the three missions, and the item pick-up rule. */
public class MissionTest extends GameHarness
{
    /** Lands at the markers and waits for the result screen. */
    static byte[][] land() throws Exception
    {
        // '22' puts the craft on the target; the complete message (block 1) comes before the
        // result screen, 10.
        code( "22" );
        waitFor( "the mission complete message", () -> FlightCanvas.hudMessage == message( 1 ) );
        waitForScreen( "the result screen", 10 );
        return (byte[][]) get( "menuLines" );
    }

    static byte[] line( int label, int name, int count ) throws Exception
    {
        byte[] prefix = message( label ), kind = message( name );
        // Label block, then name block, then three bytes: two fixed ones and the count as one
        // digit coded as 35 plus its value, the coding by which a score ending in 10 ends in 35;
        // only counts 0 to 9 fit.
        byte[] line = new byte[prefix.length + kind.length + 3];
        System.arraycopy( prefix, 0, line, 0, prefix.length );
        System.arraycopy( kind, 0, line, prefix.length, kind.length );
        line[line.length - 3] = 10;
        line[line.length - 2] = 58;
        line[line.length - 1] = (byte) ( 35 + count );
        return line;
    }

    @Test
    public void eachMissionsGoalThenLandingGivesTheResult() throws Exception
    {
        newGameInFlight();
        int tank = objectOfType( 0 );
        // Two shots of 50 finish the tank's 90 health.
        shoot();
        shoot();
        waitFor( "the tank destroyed", () -> enemy( tank )[14] == 3 );
        code( "11" );
        waitFor( "the goal message", () -> FlightCanvas.hudMessage == message( 4 ) );
        byte[][] result = land();
        assertEquals( "a kill line, the items line, score and time", 4, result.length );
        assertArrayEquals( "KILLED TANKS: 1", line( 11, 6, 1 ), result[0] );
        // Mission 0 has 2 items, and '11' picks up both of them.
        assertArrayEquals( "PICKED UP CARGO: 2", line( 10, 9, 2 ), result[1] );
        assertEquals( "the score line ends in 10", 35, result[2][result[2].length - 1] );
        // The time line is text block 12 followed by 8 bytes, hh:mm:ss.
        assertEquals( "the time line, hh:mm:ss", message( 12 ).length + 8, result[3].length );

        // On the result screen the left soft key leads to the next mission's briefing.
        pressTo( SOFT_LEFT, 0 );
        assertEquals( 1, (byte) get( "missionIndex" ) );
        pressTo( SOFT_RIGHT, 1 );
        code( "12" );
        waitFor( "the goal message", () -> FlightCanvas.hudMessage == message( 4 ) );
        // Nothing was killed or picked up in mission 1, so only score and time remain.
        assertEquals( "score and time", 2, land().length );

        pressTo( SOFT_LEFT, 0 );
        assertEquals( 2, (byte) get( "missionIndex" ) );
        pressTo( SOFT_RIGHT, 1 );
        code( "11" );
        code( "12" );
        // '11' and '12' leave mission 2's goal unmet while helicopters fly; '13' then completes
        // it.
        assertFalse( "no goal message while helicopters fly", FlightCanvas.hudMessage == message( 4 ) );
        code( "13" );
        waitFor( "the goal message", () -> FlightCanvas.hudMessage == message( 4 ) );
        land();
    }

    @Test
    public void zeroHealthFailsTheMissionWhichRetriesOrLeaves() throws Exception
    {
        newGameInFlight();
        int x = FlightCanvas.posX;
        // The craft leaves the start so that the reset on retry can be seen.
        tap( UP );
        tap( RIGHT );
        code( "89" );
        code( "89" );
        waitFor( "the failure message", () -> FlightCanvas.hudMessage == message( 0 ) );
        waitForScreen( "the result screen", 10 );
        // The left soft key leads to screen 20; from there the right soft key retries and the left
        // one returns to the menu.
        pressTo( SOFT_LEFT, 20 );
        pressTo( SOFT_RIGHT, 1 );
        assertEquals( "retried from the start", x, FlightCanvas.posX );
        // The retry restores the start heading of 90 and full health of 255.
        assertEquals( 90, FlightCanvas.heading );
        assertEquals( 255, (short) get( "health" ) );
        code( "89" );
        code( "89" );
        waitForScreen( "the result screen", 10 );
        pressTo( SOFT_LEFT, 20 );
        pressTo( SOFT_LEFT, 110 );
    }

    @Test
    public void destroyingAnItemFailsMissionZero() throws Exception
    {
        newGameInFlight();
        // Type 5 is an item; a shot that destroys it brings the failure message.
        int item = objectOfType( 5 );
        aimAt( item );
        shoot();
        waitFor( "the failure message", () -> FlightCanvas.hudMessage == message( 0 ) );
        waitForScreen( "the result screen", 10 );
        pressTo( SOFT_LEFT, 20 );
    }

    @Test
    public void anItemIsPickedUpOnlyCloseAndLow() throws Exception
    {
        newGameInFlight();
        int[][] objects = (int[][]) get( "mapObjects" );
        // In mission 0 the last object is the item straight south of the start.
        int item = objects.length - 1;
        assertEquals( "the item straight south of the start", FlightCanvas.posX >> 8, objects[item][0] );
        int itemY = objects[item][1];
        // Six '9' taps climb and two DOWN taps fly backward, south over the item; the craft is too
        // high, so message 3 asks it to come closer.
        for ( int i = 0; i < 6; i++ )
        {
            tap( '9' );
        }
        tap( DOWN );
        tap( DOWN );
        waitFor( "come closer", () -> FlightCanvas.hudMessage == message( 3 ) && (byte) get( "messageTimer" ) > 0 );
        waitFor( "the item passed", () -> FlightCanvas.posY >> 8 > itemY + 30 );
        assertEquals( "too high to pick it up", 0, (int) get( "itemsCollected" ) );
        // Three UP taps turn -2 back into forward speed north, and eight '7' taps bring the craft
        // low enough to take the item.
        tap( UP );
        tap( UP );
        tap( UP );
        for ( int i = 0; i < 8; i++ )
        {
            tap( '7' );
        }
        waitFor( "the pick-up", () -> (int) get( "itemsCollected" ) == 1 );
        // The item's slot follows the sprite and entity slots; -1 there means it is no longer
        // shown.
        assertEquals( "the item is gone", -1, ( (byte[]) get( "entityMap" ) )[(byte) get( "spriteCount" ) + (byte) get( "entityCount" ) + item] );
    }

    @Test
    public void nextMissionsThenTheFinishedScreen() throws Exception
    {
        newGameInFlight();
        code( "11" );
        land();
        press( SOFT_LEFT );
        // Screen 109 comes between the result screen and the next briefing.
        waitFor( "the stop between missions", () -> FlightCanvas.screen == 109 );
        waitForScreen( "the briefing of mission 1", 0 );
        assertEquals( 5, ( (byte[][]) get( "menuLines" ) ).length );
        pressTo( SOFT_RIGHT, 1 );
        assertEquals( 1, (byte) get( "missionIndex" ) );
        code( "02" );
        waitForScreen( "the briefing of mission 2", 0 );
        pressTo( SOFT_RIGHT, 1 );
        code( "13" );
        land();
        // After the last mission the left soft key leads to screen 30, with its three finished
        // lines.
        pressTo( SOFT_LEFT, 30 );
        assertEquals( 3, ( (byte[][]) get( "finishedLines" ) ).length );
        pressTo( FIRE, 110 );
        assertEquals( 0, (byte) get( "missionIndex" ) );
    }

    @Test
    public void codesJumpToAMissionThroughAFullReload() throws Exception
    {
        newGameInFlight();
        // '95' picks up an item first, so the zero count after the jump shows a full reload.
        code( "95" );
        code( "01" );
        waitForScreen( "the briefing of mission 1", 0 );
        assertEquals( 1, (byte) get( "missionIndex" ) );
        assertEquals( "mission 1 has eight objects", 8, ( (int[][]) get( "mapObjects" ) ).length );
        assertEquals( "counts start again", 0, (int) get( "itemsCollected" ) );
        pressTo( SOFT_RIGHT, 1 );
        code( "00" );
        waitForScreen( "the briefing of mission 0", 0 );
        assertEquals( 0, (byte) get( "missionIndex" ) );
        // '00' reloads mission 0 with its 2 items.
        assertEquals( 2, (int) get( "itemCount" ) );
    }
}
