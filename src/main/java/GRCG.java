/**
 * Does a plane-masked colour fill in the active video memory. _ST turns each colour bit into a
 * full or empty byte and each mode bit into a plane enable, where a clear bit enables the plane.
 * write then sets the source bits of every enabled plane to that colour.
 */
public class GRCG {
	int GRCG_7C,GRCG_7E;
	int GRCG_7E_b,GRCG_7E_r,GRCG_7E_g,GRCG_7E_h;
	int _plane_b,_plane_r,_plane_g,_plane_h;

	GRCG(int _z)
	{
		_ON(_z);
	}

	GRCG(int _z,int _a)
	{
		_ON_MD(_z,_a);
	}

	void _ON(int _z)
	{
		_ON_MD(_z,192);
	}

	void _ON_MD(int _z,int _a)
	{
		GRCG_7C=_a;
		_ST(_z,_a);
	}

	void _ST(int _z,int _a)
	{
		GRCG_7E=_z;
		GRCG_7E_b=(_z&1)!=0?255:0;
		GRCG_7E_r=(_z&2)!=0?255:0;
		GRCG_7E_g=(_z&4)!=0?255:0;
		GRCG_7E_h=(_z&8)!=0?255:0;
		_plane_b=(_a&1)==0?255:0;
		_plane_r=(_a&2)==0?255:0;
		_plane_g=(_a&4)==0?255:0;
		_plane_h=(_a&8)==0?255:0;
	}

	void _OFF()
	{
		GRCG_7C=0;
	}

	void _RET()
	{
	}

	void write(int adr,byte src)
	{
		byte[] vram = Vram.vram_act;
		// With blue byte 0xA0, src 0x0F and the blue colour bit set, (0xA0&~0x0F)|0x0F gives 0xAF.
		vram[adr+Vram._blue]=(byte)((vram[adr+Vram._blue]&~(src&_plane_b))|(GRCG_7E_b&(src&_plane_b)));
		vram[adr+Vram._red]=(byte)((vram[adr+Vram._red]&~(src&_plane_r))|(GRCG_7E_r&(src&_plane_r)));
		vram[adr+Vram._green]=(byte)((vram[adr+Vram._green]&~(src&_plane_g))|(GRCG_7E_g&(src&_plane_g)));
		vram[adr+Vram._half]=(byte)((vram[adr+Vram._half]&~(src&_plane_h))|(GRCG_7E_h&(src&_plane_h)));
	}
}
