package net.torrario.avg.nonoura_gp;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program and plays the steps of -Dsteps, saving the screen after each one under
 * target/play/. Steps, separated by ';': "tap X Y" (canvas coordinates), "back", "wait MS".
 * Run alone: mvn -q test -Dtest=Play -Dsteps="tap 680 120;wait 2000". The program asks the
 * game server of its settings (127.0.0.1:8180): start the stand-in first (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	@Test
	public void play() throws Exception {
		GameHost host = new GameHost();
		host.keepHelp = true;
		host.ownServer = false;
		host.realTime = true;
		host.start().waitMillis(1000);
		host.save(new File("target/play/00-start.png"));
		String[] steps = System.getProperty("steps", "").split(";");
		for (int i = 0; i < steps.length; i++) {
			String[] step = steps[i].trim().split("\\s+");
			if ("tap".equals(step[0]))
				host.tap(Integer.parseInt(step[1]), Integer.parseInt(step[2]));
			else if ("back".equals(step[0]))
				host.back();
			else if ("wait".equals(step[0]))
				host.waitMillis(Long.parseLong(step[1]));
			else
				continue;
			host.save(new File(String.format("target/play/%02d-%s.png", i + 1, step[0])));
		}
	}
}
