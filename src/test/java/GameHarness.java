import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts the real SharkM3D inside MicroEmulator without a window (record store in memory, the
 * system class loader, so the test sees the game's statics) and drives it by its key callbacks,
 * as the phone does.
 */
public abstract class GameHarness
{
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static final int STAR = 42, POUND = 35;

    static long startedAt;

    @Before
    public void startMidlet() throws Exception
    {
        startedAt = System.currentTimeMillis();
        Headless.main( new String[] { "--appclassloader", "system", "--device", "device/sharkm3d.xml", "SharkM3D" } );
        waitFor( "the main menu", () -> FlightCanvas.screen == 110 && settled() && (byte) get( "menuAnimStep" ) < 0 );
    }

    @After
    public void stopMidlet()
    {
        if ( SharkM3D.gameScreen != null )
        {
            SharkM3D.midlet.destroyApp( true );
        }
    }

    static boolean settled()
    {
        return FlightCanvas.state == 111 && FlightCanvas.phase == 111;
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void waitFor( String what, Condition condition ) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while ( !condition.holds() )
        {
            if ( System.currentTimeMillis() > end )
            {
                throw new AssertionError( "timed out waiting for " + what );
            }
            Thread.sleep( 5 );
        }
    }

    /** Presses a key once the screen has settled, and holds it for a few frames. */
    static void press( int key ) throws Exception
    {
        hold( key, 40 );
    }

    static void hold( int key, long millis ) throws Exception
    {
        waitFor( "a settled screen", GameHarness::settled );
        FlightCanvas canvas = SharkM3D.gameScreen;
        canvas.keyPressed( key );
        Thread.sleep( millis );
        canvas.keyReleased( key );
    }

    /** A menu key, then the roll animation to its end (the skipped entry included). */
    static void menuKey( int key ) throws Exception
    {
        press( key );
        waitFor( "the menu roll", () -> (byte) get( "menuAnimStep" ) < 0 && (byte) get( "menuSelection" ) != 1
                || (boolean) get( "hasSave" ) );
    }

    /** Presses a key and waits until the screen it leads to has settled. */
    static void pressTo( int key, int screen ) throws Exception
    {
        press( key );
        waitFor( "screen " + screen, () -> FlightCanvas.screen == screen && settled() );
    }

    static Object get( String name ) throws Exception
    {
        Field field = FlightCanvas.class.getDeclaredField( name );
        field.setAccessible( true );
        return field.get( null );
    }

    static void set( String name, Object value ) throws Exception
    {
        Field field = FlightCanvas.class.getDeclaredField( name );
        field.setAccessible( true );
        field.set( null, value );
    }
}
