import java.awt.Frame;
import java.lang.reflect.Field;

import org.microemu.EmulatorContext;
import org.microemu.app.Main;

/**
 * Host configuration, not part of the MIDlet: starts MicroEmulator's window (org.microemu.app.Main,
 * with the arguments given) on a display that takes 40 ms for each repaint, as a phone's display
 * does. MicroEmulator's own display returns at once, so the game's loop, which never sleeps, would
 * run at hundreds of frames a second. Run by the start command as a single source file.
 */
public class PhoneEmulator
{
    public static void main( String[] args ) throws Exception
    {
        Main.main( args );
        Field context = Main.class.getDeclaredField( "emulatorContext" );
        context.setAccessible( true );
        for ( Frame frame : Frame.getFrames() )
        {
            if ( frame instanceof Main )
            {
                ( (EmulatorContext) context.get( frame ) ).getDisplayComponent().addDisplayRepaintListener( image -> {
                    try
                    {
                        Thread.sleep( 40 );
                    }
                    catch ( InterruptedException e )
                    {
                    }
                } );
            }
        }
    }
}
