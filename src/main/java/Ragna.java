/*
 * Hosts the game in an AWT frame. The constructor sizes a 640x400 client area, centres it, builds
 * the shared Work, Dos, Init, VRAM, Fight and Music state, hides the cursor and starts the Main
 * loop. The frame then runs as its own thread: each tick of about 16 ms calls Mouse.MOUSE_, any
 * Work.SUBADR routines, the music driver and the input and counter updates, repaints, and notifies
 * main_loop. The AWT handlers write key, mouse and space state into static fields that the tick
 * reads.
 */
import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

public class Ragna
extends Frame
implements Runnable
{
	private static final long serialVersionUID = -5208124768950195157L;

	static final int CANVAS_SIZE_X = 640;
	static final int CANVAS_SIZE_Y = 400;
	
	static final boolean IF_DO_MOUSE_POSMOVE = false;
	
	static Ragna ragna;
	static Music gmdrv;
	static Work work;
	static Init init;
	static Dos dos;
	static Main main_loop;
	boolean quit_thread = false;
	static Fight fight;
	static boolean fast_sync = false;
	static long sync_interval = -1;
	static long sync_exec = -1;

	static int space_trig = 0;

	/**
	 * The constructor finishes on the calling thread, including starting main_loop, before this
	 * frame's run loop begins.
	 */
	public static void main(String args[]) {
		new Thread(ragna = new Ragna()).start();
	}

	public Ragna() {
		super("\uff32\uff41\uff47\uff4e\uff41\uff52\u03c6\uff4b\uff4b\uff52");

		// Showing the frame once creates its native peer, so getInsets reports the real border
		// sizes for the setSize below.
		pack();
		setVisible(true);
		setVisible(false);
		pack();
		setResizable(false);

		pack();

		// 画面中央に配置
		
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// A 1920x1080 screen gives a top-left corner of (640, 340).
		this.setLocation((d.width - CANVAS_SIZE_X) / 2, (d.height - CANVAS_SIZE_Y) / 2);
		this.setSize(CANVAS_SIZE_X + getInsets().left + getInsets().right,
					 CANVAS_SIZE_Y + getInsets().top + getInsets().bottom);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				gmdrv.closeMusic();
				gmdrv = null;
				System.exit(0);
			}
		});

		// No listeners are registered, so these masks are what route input to the processXxxEvent
		// overrides below.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
		enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
		enableEvents(AWTEvent.KEY_EVENT_MASK);

		work = new Work();
		dos = new Dos();
		init = new Init();
		Vram.setupVram();

		Const.constuction.clear();
		Pole.pole.clear();

		fight = new Fight();

		setVisible(true);

		gmdrv = new Music();

		// マウスカーソルを透明にする
		Cursor cursor = Toolkit.getDefaultToolkit(). createCustomCursor(
				new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(), "");
		setCursor(cursor);

		// メインループ
		main_loop = new Main();
		main_loop.start();
	}
	
	public void closeRagna()
	{
		// run checks the flag before and after repainting, so at most the current tick finishes.
		quit_thread = true;
	}
	
	public void run()
	{
		while(!quit_thread)
		{
			Mouse.MOUSE_();
			
			if (Work.SUBADR != null) {
				Work.SUBADR.proc();
			}
			if (Work.SUBADR2 != null) {
				Work.SUBADR2.proc();
			}
			if (Work.SUBADR3 != null) {
				Work.SUBADR3.proc();
			}
			
			if(gmdrv != null) {
				gmdrv.execMusicProc();
			}

			// MS_BTN bits are active-low. A clear bit 7 leads to Z80._SET(6) on SPACE, otherwise
			// SPACE keeps only bits 6 and 7; a clear bit 5 leads to Z80._SET(7).
			if( (~Work.MS_BTN & 0x80) != 0) {
				Work.SPACE = Z80._SET(6, Work.SPACE);
			} else {
				Work.SPACE &= (0xC0);
			}
			if( (~Work.MS_BTN & 0x20) != 0) {
				Work.SPACE = Z80._SET(7, Work.SPACE);
			}
			
			if (Work.INTER != 0) { Work.INTER--; }
			Work.INTERJ++;
			Work.TIME_COUNT++;
			
			// COUNTER_W holds eight fraction bits, so COUNTER rises once every 8 ticks: after 16
			// ticks COUNTER_W is 512 and COUNTER is 2.
			Work.COUNTER_W += 32;
			Work.COUNTER = Work.COUNTER_W >> 8;
			
			repaint();
			main_loop._notify();

			if (quit_thread) { break; }
			
			// While sync_exec is -1 the wait is 17 ms; the floor of 1 keeps the loop sleeping
			// every tick.
			long sync_wait = 16 - sync_exec;
			if (sync_wait <= 0) { sync_wait = 1; }
			
			try {
				if (fast_sync) {
					Thread.sleep(2);
				} else {
					Thread.sleep(sync_wait);
				}
			} catch (Exception e) {}
		}
	}
	
	Image backGrp = null;
	public void paint(Graphics g) {
		if (backGrp == null)
		{
			// Created on first paint, when the frame is displayable.
			backGrp = createImage(CANVAS_SIZE_X, CANVAS_SIZE_Y);
		}
		
		Graphics gbg = backGrp.getGraphics();

		gbg.drawImage(Vram.loadVram(), 0, 0, this);
		
		Image ip = Mouse.loadMouse();
		if (ip != null) {
			gbg.drawImage(ip, Work.MOUS_X, Work.MOUS_Y, this);
		}

		Mon.drawMon(gbg);

		g.drawImage(backGrp, getInsets().left, getInsets().top, this);
		gbg.dispose();
	}

	/**
	 * Skipping the default clear avoids flicker, since paint redraws the whole back buffer.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			Mouse.setMouseButton(e.getButton(), 1);
		}
		if (e.getID() == MouseEvent.MOUSE_RELEASED) {
			Mouse.setMouseButton(e.getButton(), 0);
		}
	}

	public void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_MOVED || e.getID() == MouseEvent.MOUSE_DRAGGED) {
			// Subtracting the insets gives coordinates on the 640x400 canvas.
			int x = e.getX() - getInsets().left;
			int y = e.getY() - getInsets().top;
			Mouse.setMousePosition(x, y);
		}
	}
	
	// キーメモリは押下中にビットが0になる
	public void processKeyEvent(KeyEvent e)
	{
		// Release sets bit 7 and press clears it; T and Control share KEYMEM_74H, and F and Shift
		// share KEYMEM_70H.
		if (e.getID() == KeyEvent.KEY_RELEASED)
		{
			switch(e.getKeyCode())
			{
			case KeyEvent.VK_X:
				Work.KEYMEM_2AH |= 0x80;
				break;
			case KeyEvent.VK_T:
			case KeyEvent.VK_CONTROL:
				Work.KEYMEM_74H |= 0x80;
				break;
			case KeyEvent.VK_F:
			case KeyEvent.VK_SHIFT:
				Work.KEYMEM_70H |= 0x80;
				break;
			case KeyEvent.VK_S:
				Work.KEYMEM_60H |= 0x80;
				break;
			case KeyEvent.VK_SPACE:
				space_trig &= ~0xc0;
				break;
			case KeyEvent.VK_PAGE_UP:
				fast_sync = false;
				break;
			default:
				break;
			}
		}
		else if (e.getID() == KeyEvent.KEY_PRESSED) {
			switch(e.getKeyCode())
			{
			case KeyEvent.VK_X:
				Work.KEYMEM_2AH &= ~0x80;
				break;
			case KeyEvent.VK_T:
			case KeyEvent.VK_CONTROL:
				Work.KEYMEM_74H &= ~0x80;
				break;
			case KeyEvent.VK_F:
			case KeyEvent.VK_SHIFT:
				Work.KEYMEM_70H &= ~0x80;
				break;
			case KeyEvent.VK_S:
				Work.KEYMEM_60H &= ~0x80;
				break;
			case KeyEvent.VK_SPACE:
				// Bit 6 is set only when bit 7 was clear, so a repeated press while held does not
				// set it again. From 0 a press gives 0xC0; a repeat press at 0x80 adds nothing
				// because (0x40^0x40)&0x40 is 0.
				space_trig |= (((space_trig>>1)^0x40) & 0x40);
				space_trig |= 0x80;
				break;
			case KeyEvent.VK_PAGE_UP:
				// Fast sync lasts only while Page Up is held.
				fast_sync = true;
				break;
			default:
				break;
			}
		}
	}
}
