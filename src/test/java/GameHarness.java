import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the real SharkM3D inside MicroEmulator without a window (record store in memory, the
 * system class loader, so the test sees the game's statics) and drives it by its key callbacks,
 * as the phone does. The emulator's display takes 15 ms for each repaint, as a phone's would, so
 * that the game, whose loop never sleeps, runs at a phone's pace; each shown frame is kept.
 */
public abstract class GameHarness
{
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;
    static final int STAR = 42, POUND = 35;

    static long startedAt;
    /** memory, or file to keep the record store on disk across starts. */
    static String recordStore = "memory";
    static final int[] shown = new int[132 * 176];
    static volatile long frames;
    /** A colour to look out for in every shown frame, and whether one showed it. */
    static volatile int watch = -1;
    static volatile boolean watchSeen;

    /** The game's statics as the class loader left them, before the first start. */
    static Map<Field, Object> freshStatics;

    @Before
    public void startMidlet() throws Exception
    {
        // A phone starts the program with fresh statics; every test does too.
        if ( freshStatics == null )
        {
            freshStatics = new HashMap<>();
            for ( Field field : FlightCanvas.class.getDeclaredFields() )
            {
                if ( Modifier.isStatic( field.getModifiers() ) && !Modifier.isFinal( field.getModifiers() ) )
                {
                    field.setAccessible( true );
                    freshStatics.put( field, field.get( null ) );
                }
            }
        }
        for ( Map.Entry<Field, Object> entry : freshStatics.entrySet() )
        {
            entry.getKey().set( null, entry.getValue() );
        }
        startedAt = System.currentTimeMillis();
        Headless.main( new String[] { "--appclassloader", "system", "--rms", recordStore, "--device", "device/sharkm3d.xml", "SharkM3D" } );
        Field context = Common.class.getDeclaredField( "emulatorContext" );
        context.setAccessible( true );
        ( (EmulatorContext) context.get( MIDletBridge.getMicroEmulator() ) ).getDisplayComponent().addDisplayRepaintListener( image -> {
            synchronized ( shown )
            {
                image.getRGB( shown, 0, 132, 0, 0, 132, 176 );
                frames++;
                for ( int i = 0; i < shown.length && !watchSeen; i++ )
                {
                    watchSeen = ( shown[i] & 0xFFFFFF ) == watch;
                }
            }
            try
            {
                Thread.sleep( 15 );
            }
            catch ( InterruptedException e )
            {
            }
        } );
        waitFor( "the main menu", () -> FlightCanvas.screen == 110 && settled() && (byte) get( "menuAnimStep" ) < 0 );
    }

    @After
    public void stopMidlet() throws Exception
    {
        if ( SharkM3D.gameScreen != null )
        {
            Thread thread = SharkM3D.gameScreen.gameThread;
            SharkM3D.midlet.destroyApp( true );
            thread.join( 20000 );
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
            Thread.yield();
        }
    }

    /**
     * Presses and releases a key between two passes of the game loop, so that in flight the key
     * acts for exactly one tick, then waits for that tick.
     */
    static void tap( int key ) throws Exception
    {
        waitFor( "a settled screen", GameHarness::settled );
        keyBetweenPasses( key );
        if ( FlightCanvas.screen == 1 && FlightCanvas.menuTimer == 0 )
        {
            ticks( 1 );
        }
    }

    /** Presses and releases a key while the game loop is held, then lets the loop go on. */
    static void keyBetweenPasses( int key ) throws Exception
    {
        holdLoop();
        SharkM3D.gameScreen.keyPressed( key );
        SharkM3D.gameScreen.keyReleased( key );
        set( "paused", false );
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
        if ( millis > 0 )
        {
            Thread.sleep( millis );
        }
        canvas.keyReleased( key );
    }

    /** A menu key once the bar has rolled, then the roll to its end (the skipped entry included). */
    static void menuKey( int key ) throws Exception
    {
        rolled();
        press( key );
        rolled();
    }

    static void rolled() throws Exception
    {
        Condition rolled = () -> (byte) get( "menuAnimStep" ) < 0 && ( (byte) get( "menuSelection" ) != 1 || (boolean) get( "hasSave" ) );
        for ( boolean steady = false; !steady; )
        {
            waitFor( "the menu roll", rolled );
            holdLoop();
            steady = rolled.holds();
            set( "paused", false );
        }
    }

    /** Presses a key and waits until the screen it leads to has settled. */
    static void pressTo( int key, int screen ) throws Exception
    {
        press( key );
        waitForScreen( "screen " + screen, screen );
    }

    /** Waits until the game shows a screen and it has settled. */
    static void waitForScreen( String what, int screen ) throws Exception
    {
        waitFor( what, () -> FlightCanvas.screen == screen && settled() );
    }

    /** Menu entry 0, the briefing of mission 0, then the flight screen. */
    static void newGameInFlight() throws Exception
    {
        pressTo( FIRE, 0 );
        pressTo( SOFT_RIGHT, 1 );
    }

    /** Enters a code in flight: #, *, two digits, *. */
    static void code( String digits ) throws Exception
    {
        tap( POUND );
        tap( STAR );
        tap( digits.charAt( 0 ) );
        tap( digits.charAt( 1 ) );
        tap( STAR );
    }

    /** Waits for a number of game ticks (each tick changes the water offset by 2). */
    static void ticks( int count ) throws Exception
    {
        for ( int i = 0; i < count; i++ )
        {
            byte wave = FlightCanvas.waveOffset;
            waitFor( "a tick", () -> FlightCanvas.waveOffset != wave );
        }
    }

    static int rounds() throws Exception
    {
        return ( (short[][]) get( "weaponSettings" ) )[0][1];
    }

    /** Fire once the lockout is over, and wait for the three rounds to go. */
    static void shoot() throws Exception
    {
        waitFor( "the lockout to end", () -> (byte) get( "fireLockout" ) == 0 );
        int before = rounds();
        tap( FIRE );
        waitFor( "a shot", () -> rounds() == before - 3 );
    }

    /** Turns until the enemy's bearing is within 3 degrees of the heading. */
    static void aimAt( int enemy ) throws Exception
    {
        for ( int off = 999; Math.abs( off ) > 3; )
        {
            off = ( ( enemy( enemy )[11] - FlightCanvas.heading ) % 360 + 540 ) % 360 - 180;
            if ( Math.abs( off ) > 30 )
            {
                hold( off > 0 ? LEFT : RIGHT, 60 );
            }
            else if ( Math.abs( off ) > 3 )
            {
                tap( off > 0 ? LEFT : RIGHT );
            }
        }
    }

    /** Index of the first map object of a type (the state table has the same order). */
    static int objectOfType( int type ) throws Exception
    {
        int[][] objects = (int[][]) get( "mapObjects" );
        for ( int i = 0; i < objects.length; i++ )
        {
            if ( objects[i][3] == type )
            {
                return i;
            }
        }
        throw new AssertionError( "no object of type " + type );
    }

    static short[] enemy( int index ) throws Exception
    {
        return ( (short[][]) get( "entityStates" ) )[index];
    }

    static byte[] message( int index ) throws Exception
    {
        return ( (byte[][]) get( "textBlocks" ) )[index];
    }

    /** A pixel of the screen as the display showed it after the next two repaints. */
    static int pixel( int x, int y ) throws Exception
    {
        repainted();
        synchronized ( shown )
        {
            return shown[y * 132 + x] & 0xFFFFFF;
        }
    }

    /**
     * Whether a colour shows anywhere on a screen row after the next two repaints (sprites and
     * scenery may hide much of it).
     */
    static boolean shows( int color, int y ) throws Exception
    {
        repainted();
        synchronized ( shown )
        {
            for ( int x = 0; x < 132; x++ )
            {
                if ( ( shown[y * 132 + x] & 0xFFFFFF ) == color )
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for two more repaints, so that the kept frame shows the game as it is now. */
    static void repainted() throws Exception
    {
        long frame = frames;
        waitFor( "two repaints", () -> frames >= frame + 2 );
    }

    /** Holds the game loop after its current pass (again if held); set paused back to false to go on. */
    static void holdLoop() throws Exception
    {
        set( "paused", true );
        Thread.sleep( 80 );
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
