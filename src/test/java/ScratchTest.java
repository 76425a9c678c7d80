import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Test;

public class ScratchTest extends FrontEnd
{
    static void st(String w) { int[] p = Game.m_LevelPlayers[0]; System.out.println(w + ": master " + Game.m_masterState + " scene " + Game.m_gameState + " menu " + XMLMenuSystem.m_CurrMenu + " popup " + XMLMenuSystem.m_popupMenuOn + " sel " + XMLMenuSystem.m_Selection + " hand " + Game.m_numCardsInHand + " sub " + Game.m_subTurnId + " turn " + Game.m_turnId + " player " + (p[1] >> 21) + "," + (p[2] >> 21) + " f" + p[20] + " hp " + p[7] + " g2hp " + Game.m_LevelPlayers[2][7] + " alert " + Game.vars[25] + " eq " + Game.m_Equipment[0][0] + "/" + Game.m_Equipment[0][1]); }
    static void shot(String n) throws Exception { ImageIO.write(emu.screen(), "png", new File("/tmp/work/" + n + ".png")); }

    @Test
    public void look() throws Exception
    {
        emu = MicroEmuHarness.start();
        firstRun(true);
        keys(SELECT, SELECT);
        emu.toPlayerTurn();
        st("turn");
        int[] p = Game.m_LevelPlayers[0];
        p[1] = (6 << 21) + (1 << 20); p[2] = (7 << 21) + (1 << 20); p[20] = 64;
        Game.m_CardsInHand[0] = 5; Game.m_CardsInHand[1] = 4; Game.m_CardsInHand[2] = 13;
        keys(FIRE); st("menu5"); keys(FIRE); st("target"); shot("w1"); keys(FIRE); st("shot"); Thread.sleep(2500); st("after");
        keys(FIRE); st("grenade menu"); keys(FIRE); st("grid"); shot("w2"); keys(RIGHT, RIGHT); st("moved"); keys(FIRE); st("thrown"); Thread.sleep(300); shot("w3"); Thread.sleep(3000); st("after2");
        emu.destroy();
    }
}
