import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the saved mission goes on after the program is started again. */
public class ContinueTest extends GameHarness
{
    @BeforeClass
    public static void recordStoreOnDisk() throws Exception
    {
        // The file record store lives under user.home, here a folder of this test run.
        File home = Files.createTempDirectory( "sharkm3d" ).toFile();
        System.setProperty( "user.home", home.getPath() );
        recordStore = "file";
    }

    /** Ends the program, which saves, then drops the save, so that the next test starts without one. */
    @After
    public void dropTheSave() throws Exception
    {
        stopMidlet();
        RecordStore.deleteRecordStore( "ka50_3d" );
    }

    @Test
    public void continueResumesTheSavedMissionAfterARestart() throws Exception
    {
        newGameInFlight();
        tap( UP );
        tap( RIGHT );
        ticks( 10 );
        tap( DOWN );
        SharkM3D.midlet.pauseApp();
        int x = FlightCanvas.posX, y = FlightCanvas.posY, heading = FlightCanvas.heading;
        pressTo( SOFT_LEFT, 110 );
        stopMidlet();
        startMidlet();
        assertEquals( "continue is preselected", 1, (byte) get( "menuSelection" ) );
        press( FIRE );
        waitForScreen( "the flight", 1 );
        assertEquals( x, FlightCanvas.posX );
        assertEquals( y, FlightCanvas.posY );
        assertEquals( heading, FlightCanvas.heading );
        assertTrue( (boolean) get( "levelLoaded" ) );
    }

    @Test
    public void aNewGameOverASavedMissionLeavesNothingOfItToContinue() throws Exception
    {
        newGameInFlight();
        code( "02" );
        waitForScreen( "the briefing of mission 2", 0 );
        SharkM3D.midlet.pauseApp();
        pressTo( SOFT_LEFT, 110 );
        menuKey( UP );
        pressTo( FIRE, 0 );
        // The phone ends the program without a word, so the save made while loading is the last.
        Thread thread = SharkM3D.gameScreen.gameThread;
        FlightCanvas.stopThread();
        thread.join( 20000 );
        SharkM3D.gameScreen = null;
        startMidlet();
        press( FIRE );
        waitFor( "mission 0", () -> FlightCanvas.screen < 2 && settled() );
        assertEquals( 0, (byte) get( "missionIndex" ) );
        assertEquals( "every object of mission 0 has its slot", (byte) get( "spriteCount" ) + (byte) get( "entityCount" )
                + ( (short[][]) get( "entityStates" ) ).length, ( (byte[]) get( "entityMap" ) ).length );
    }
}
