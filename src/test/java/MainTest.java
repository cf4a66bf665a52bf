/*
 * Checks a full boot into the world map on the real Main.run, that a tune keeps playing past its
 * end, and that mouse cursors show their drawn colours.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class MainTest {

	// 起動：共通データを読み、新しいゲームでワールドマップに入る
	@Test
	void bootsToTheWorldMap() {
		Game.start(null);
		// The world map is up once PN_TWK[0] has x0 2 and slot 6 is filled.
		assertTrue(Game.until(() -> Work.PN_TWK[0] != null && Work.PN_TWK[0].x0 == 2 && Work.PN_TWK[6] != null, 600));
		assertEquals(0, Work.NOW_MODE);
		assertEquals(1, Work.CHR[0].CH_ID);
		assertEquals(4, Work.FLAG_WORK[0].FLG_UNIT);
		assertEquals(1, Work.FLAG_WORK[0].FLG_PAT);
	}

	// 曲：ループの印から繰り返し、曲の長さ（m-05 は約４秒）を過ぎても鳴り続ける
	@Test
	void tunePlaysOn() throws InterruptedException {
		Game.boot();
		Ragna.gmdrv.startMusic(5);
		// Game.tick does not step the music, so the test waits in real time; status 1 means the
		// tune is still playing.
		Thread.sleep(6000);
		assertEquals(1, Ragna.gmdrv.getMusicStat());
		Ragna.gmdrv.stopMusic();
	}

	// マウスカーソル：マスクと４枚のプレーンから、描いた色のとおりに出る（矢印 0 は色 7、矢印 1 は色 13）
	@Test
	void cursorShowsItsColours() {
		Game.boot();
		Ragna.init.DATA_STANDBY();
		for (int k = 0; k < 2; k++) {
			// Cursor k starts 800 bytes after cursor k - 1, and band 0 of pixel (2, 10) is its
			// colour index.
			Mouse.MS_WRT(Work.ICON, 800 * k);
			BufferedImage cursor = (BufferedImage)Mouse.loadMouse();
			assertEquals(new int[] {7, 13}[k], cursor.getRaster().getSample(2, 10, 0));
		}
	}
}
