import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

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
}
