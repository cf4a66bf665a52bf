/**
 * Reads and writes little-endian 8- and 16-bit values in a byte array, moving one shared cursor
 * m_ptr toward an exclusive end m_size. Reads past the end return 0, and writes past the end are
 * dropped.
 */
public class ReadBin {
	byte[] m_buffer;
	int m_size;
	int m_ptr;
	
	ReadBin(byte[] buffer, int size)
	{
		m_buffer = buffer;
		m_size = size;
		m_ptr = 0;
	}
	
	/**
	 * Here size counts from ptr, so ptr 10 and size 4 give bytes 10 to 13.
	 */
	ReadBin(byte[] buffer, int size, int ptr)
	{
		m_buffer = buffer;
		m_size = ptr + size;
		m_ptr = ptr;
	}

	int readDBS()
	{
		if (m_ptr < m_size)
		{
			int L = m_buffer[m_ptr++];
			L&=0xff;
			// Turns the unsigned byte into a signed one, so 200 becomes -56.
			if (L >= 128) { L-=256; }
			return L;
		} else {
			return 0;
		}
	}
	
	int readDBU()
	{
		if (m_ptr < m_size)
		{
			int L = m_buffer[m_ptr++];
			L&=0xff;
			return L;
		} else {
			return 0;
		}
	}
	
	int readDW()
	{
		// Only the low byte is bounds-checked, so with one byte left the high byte reads as 0.
		if (m_ptr < m_size)
		{
			int L,H;
			int W;
			L = readDBU();
			H = readDBU();
			W = (H<<8) | L;
			// Sign-extends the word, so 0xFFFE (65534) becomes -2.
			if (W >= 32768) { W-=65536; }
			return W;
		} else {
			return 0;
		}
	}

	int readDWU()
	{
		if (m_ptr < m_size)
		{
			int L,H;
			int W;
			L = readDBU();
			H = readDBU();
			W = (H<<8) | L;
			return W;
		} else {
			return 0;
		}
	}
	
	boolean isEoF()
	{
		if (m_ptr >= m_size)
		{
			return true;
		} else {
			return false;
		}
	}
	
	void writeDBS(int L)
	{
		if (m_ptr < m_size)
		{
			m_buffer[m_ptr++] = (byte)L;
		}
	}
	void writeDBU(int L)
	{
		if (m_ptr < m_size)
		{
			m_buffer[m_ptr++] = (byte)L;
		}
	}
	
	/**
	 * Writes the low byte first, so writeDW and writeDWU store the same two bytes.
	 */
	void writeDW(int W)
	{
		int L,H;
		L = W&0xff;
		H = (W>>8)&0xff;
		writeDBU(L);
		writeDBU(H);
	}

	void writeDWU(int W)
	{
		int L,H;
		L = W&0xff;
		H = (W>>8)&0xff;
		writeDBU(L);
		writeDBU(H);
	}
}
