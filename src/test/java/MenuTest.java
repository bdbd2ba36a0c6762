/*
 * Checks the menu side of the game, starting from the settled main menu the harness leaves: the
 * splash and the bar, a selection that wraps and skips continue without a save, the help and about
 * texts, and exit with its save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1, 2, 12 and 16: start, main menu, help and about, exit. */
public class MenuTest extends GameHarness
{
    @Test
    public void startShowsTheSplashThenTheMenuWithItsBar() throws Exception
    {
        // startedAt is taken before the emulator starts, so this measures the splash from launch.
        assertTrue( "the splash stays 2 s", System.currentTimeMillis() - startedAt >= 2000 );
        assertNull( "the splash was shown and freed", get( "splashImage" ) );
        int[][] bar = (int[][]) get( "barCells" );
        int[] cell = (int[]) get( "barCell" );
        // Each of the 10 bar cells ends on barCell's first value, its rolled-in state.
        for ( int i = 0; i < 10; i++ )
        {
            assertEquals( "bar cell " + i + " rolled in", cell[0], bar[i][0] );
        }
        assertEquals( 0, (byte) get( "menuSelection" ) );
    }

    @Test
    public void selectionWrapsAndSkipsContinueWithoutASave() throws Exception
    {
        // With no save, entry 1 (continue) is skipped, so DOWN goes from 0 to 2; '8' steps down
        // too.
        menuKey( DOWN );
        assertEquals( "continue skipped", 2, (byte) get( "menuSelection" ) );
        menuKey( '8' );
        assertEquals( 3, (byte) get( "menuSelection" ) );
        menuKey( DOWN );
        menuKey( DOWN );
        assertEquals( "wraps to the first", 0, (byte) get( "menuSelection" ) );
        menuKey( UP );
        assertEquals( "wraps to the last", 4, (byte) get( "menuSelection" ) );
        // From 4, '2' gives 3, UP gives 2, and the next UP skips 1 to reach 0.
        menuKey( '2' );
        menuKey( UP );
        menuKey( UP );
        assertEquals( "continue skipped upwards", 0, (byte) get( "menuSelection" ) );
    }

    @Test
    public void helpScrollsAndAboutShowsItsText() throws Exception
    {
        menuKey( DOWN );
        pressTo( FIRE, 2 );
        // A scroll thumb shorter than the text area means the help text is long enough to scroll.
        assertTrue( "help is longer than the view", (int) get( "thumbSize" ) < (int) get( "textAreaHeight" ) );
        hold( DOWN, 150 );
        waitFor( "help to scroll", () -> (short) get( "textScroll" ) < 20 );
        hold( UP, 500 );
        waitFor( "help back at the top", () -> (short) get( "textScroll" ) == 20 );
        pressTo( SOFT_LEFT, 110 );
        menuKey( DOWN );
        menuKey( DOWN );
        // Two more DOWN taps and the left soft key open screen 3, whose text has 5 lines.
        pressTo( SOFT_LEFT, 3 );
        assertEquals( 5, ( (byte[][]) get( "menuLines" ) ).length );
        pressTo( FIRE, 110 );
    }

    @Test
    public void exitSavesFreesTheScreenAndEndsTheMidlet() throws Exception
    {
        Thread thread = SharkM3D.gameScreen.gameThread;
        // UP from entry 0 wraps to the last entry, which ends the program.
        menuKey( UP );
        press( FIRE );
        waitFor( "the MIDlet to end", () -> SharkM3D.gameScreen == null && !thread.isAlive() );
        assertNull( "the screen's memory is freed", get( "menuLines" ) );
        assertFalse( (boolean) get( "running" ) );
        // Record 1 exists only because exit saved.
        RecordStore store = RecordStore.openRecordStore( "ka50_3d", false );
        assertNotNull( "the game saved", store.getRecord( 1 ) );
        store.closeRecordStore();
    }
}
