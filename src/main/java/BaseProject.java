import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BaseProject extends MIDlet
{
    public static MIDlet midlet;
    public static Game game;
    private static Display display;
    
    public BaseProject()
    {
        // store a reference to the midlet, and create the game
        BaseProject.midlet = this;
        // Collect garbage before Game allocates its resources, so it starts with the most free
        // heap.
        System.gc();
        BaseProject.game = new Game(this);
    }

    public void startApp()
    {
        // get the display, and show the game
        BaseProject.display = Display.getDisplay(this);
        if (BaseProject.game != null)
        {
            BaseProject.display.setCurrent(BaseProject.game);
            BaseProject.game.start();
        }
    }

    public void pauseApp()
    {
    }

    public final void exitApp()
    {
        // notifyDestroyed does not call destroyApp, so the game is shut down here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }

    protected void destroyApp(final boolean unconditional)
    {
        // if there is still an active game, shut it down
        if (BaseProject.game != null)
        	Game.shutdown();
        
        // release the static resources
        Game.releaseAll();
        // With game cleared, a later startApp skips showing it.
        BaseProject.game = null;
    }
}
