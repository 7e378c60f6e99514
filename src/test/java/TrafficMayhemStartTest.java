import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Game 1 starts from the launcher: executeMIDlet(1) creates game.TrafficMayhem, whose GameScreen
 * becomes the current screen.
 */
public class TrafficMayhemStartTest {
    @Test
    public void executeMidlet1ShowsGameScreen() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--resizableDevice", "176", "208", "MainMIDlet"});
        wrapper.WrapperMIDlet.getInstance().executeMIDlet(1);
        Displayable current = null;
        for (int i = 0; i < 200 && !(current instanceof game.GameScreen); i++) {
            Thread.sleep(50);
            current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
        }
        assertTrue("current screen: " + current, current instanceof game.GameScreen);
    }
}
