/** Z80用メソッド群  *
 */
public class Z80 {
	public static final int Bit0 = 0x01;
	public static final int Bit1 = 0x02;
	public static final int Bit2 = 0x04;
	public static final int Bit3 = 0x08;
	public static final int Bit4 = 0x10;
	public static final int Bit5 = 0x20;
	public static final int Bit6 = 0x40;
	public static final int Bit7 = 0x80;

	public static int _BIT(int N,int REG) {
		return (REG & (1<<N))==0 ? 0 : 1;
	}

	public static int _RES(int N,int REG) {
		REG&=~(1<<N);
		return REG;
	}

	public static int _SET(int N,int REG) {
		REG|=(1<<N);
		return REG;
	}


	/**
	 * 符号無し1Byte　読み込み <br>
	 * readByte
	 * @param m
	 * @param address
	 * @return
	 */
	public static int getAL(byte[] m,int address) {
		int r=m[address];
		return r & 0xff;
	}

	/**
	 * 符号無し2Byte読み込み
	 * @param m
	 * @param address
	 * @return
	 */
	public static int getAX(byte[] m,int address) {
		int al=getAL(m,address);
		int ah=getAL(m,address+1);
		return (ah << 8) | al;
	}


	/**
	 * 符号無し1Byte書き込み
	 * @param m
	 * @param address
	 * @param value
	 */
	public static void putAL(byte[] m,int address,int value) {
		m[address]=(byte) value;
	}

	/**
	 * 符号無し2Byte書き込み
	 * @param m
	 * @param address
	 * @param value
	 */
	public static void putAX(byte[] m,int address,int value) {
		putAL(m,address,value & 0xff);
		putAL(m,address+1,(value>>8) & 0xff);
	}

}
