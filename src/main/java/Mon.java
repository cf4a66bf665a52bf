/*
 * Keeps a 20-row, 80-column character grid with a cursor as a text console. putchar wraps at
 * column 80 and holds output on the last row instead of scrolling. drawMon paints the rows 16
 * pixels apart in a 16-point font.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class Mon
{
//char monitor

  static char[][] console = new char[20][80];

  static int cur_x=0, cur_y=0;

  Mon()
  {
    cls();
  }

  static void cls()
  {
    for(int y=0; y<20; y++)
      for(int x=0; x<80; x++)
        console[y][x] = ' ';
    cur_x = 0;
    cur_y = 0;
  }

  static void locate(int x,int y){ cur_x=x; cur_y=y; }

  static void _cr()
  {
    cur_x = 0;
    cur_y += 1;
  }

  static void putchar(char c)
  {
    if(cur_x >= 80) _cr();
    if(cur_y >= 20) cur_y = 19;
    console[cur_y][cur_x] = c;
    cur_x += 1;
  }

  static void print(String text)
  {
    char[] tcc = text.toCharArray();
    for(int c=0; c<text.length(); c++) putchar(tcc[c]);
  }
    
  static void println(String text)
  {
    print(text); _cr();
  }

  static void drawMon(Graphics g)
  {
    Font font = new Font("ＭＳ ゴシック",Font.PLAIN,16);
    g.setFont(font);
    g.setColor(Color.WHITE);
    for(int y=0; y<20; y++)
    {
      g.drawChars(console[y],0,80,0,(y+1)*16);
    }
  }

  static Mon mon = new Mon();

}
