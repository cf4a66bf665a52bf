/*
 * Checks the data loaded at start-up and for a new game, and that Pict.PICT_SEARCH stops at the
 * end of a short buffer.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class InitTest {

	// 起動時と新しいゲームのデータ：名前の表、アイテム、部隊、キャラクター、クラス
	@Test
	void startUpFilesArrive() {
		Game.boot();
		Ragna.init.DATA_STANDBY();
		Ragna.init.DATA_STANDBY2();
		// GET_TALK2 finds the name string in I_WORK from the table pointer at offset 4 and the
		// character's name number + 1; the five bytes compared include its 00 end.
		int name = Tos.GET_TALK2(Work.I_WORK, Z80.getAX(Work.I_WORK, 4), Sub.GET_CHR_NAMENO(Work.CHR[0]) + 1);
		assertArrayEquals(new byte[] {(byte)0xE1, (byte)0xAF, (byte)0xF6, (byte)0xAE, 0}, java.util.Arrays.copyOfRange(Work.I_WORK, name, name + 5));
		assertEquals(1, Work.UNIT[0].UN_N[0].UN_No);
		assertEquals(1, Work.UNIT[0].UN_T[0].UN_Time);
		assertEquals(3, Work.CHR[2].CH_CLASS);
		assertEquals(1, Sub.GET_CLASSADR(3).CL_SIZE);
		// 6 is the character's own HP in chr.dat and 30 is the HP of class 1.
		assertEquals(6 + 30, Work.CHR[0].CH_HPMAX);
		assertEquals(3, Work.ITEM_WORK[61].IT_TYPE);
		assertEquals(1, Work.CHR[12].CH_FLAG & 1);
	}

	// 絵の見出し "PICT" を探す：見出しのない端の数バイトで配列の外を読まない
	@Test
	void pictureSearchEndsAtTheBuffer() {
		// A lone 'P' or 'PI' at the end of the buffer is not a header and gives -1; the full
		// header at offset 2 is found.
		assertEquals(-1, Pict.PICT_SEARCH(new byte[] {0, 0, 'P'}, 1));
		assertEquals(-1, Pict.PICT_SEARCH(new byte[] {0, 0, 'P', 'I'}, 1));
		assertEquals(2, Pict.PICT_SEARCH(new byte[] {0, 0, 'P', 'I', 'C', 'T'}, 1));
	}
}
