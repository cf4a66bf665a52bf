/**
 * Gathers timing, key-wait, random, digit-formatting, memory-fill and graphics block-transfer
 * helpers that all work through shared static fields. Waits hand control to
 * Ragna.main_loop._sync() until Work.INTER drops to zero or Work.SPACE shows a key in its top two
 * bits. Block transfers are set up in two steps. ADD_EDIT stores the extra per-row skips in
 * FM_AD2/TO_AD2, and BYTE_S stores the width and doubled height in TPSX/TPSY. TRANS_ or TRANS_GRCG
 * then copy the rows and leave the next addresses in last_BX/last_DX for the next plane.
 */
public class Tool{
		//メインループに戻ることで、タイマー同期を行う
	static 	void TIME_()
		{
			Ragna.main_loop._sync() ;
		}

		//インターバルを設定しそのタイマー待ちに入る
	static 	void TIME_X_(int si)
		{
			Work.INTER=si;
			// Waits for this interval to run out, because TIME_I_ spins until INTER is zero and
			// then leaves INTER at 0.
			TIME_I_(0);
		}

	static void TIME_X(int si)
		{
			TIME_X_(si);
		}

		//インターバルを変更し前のインターバル終了まで待つ
static 		void TIME_I_(int si)
		{
			// Waits for any interval already running, then starts the new one and returns at once,
			// so the caller runs while si counts down.
			while(Work.INTER!=0)
			{
				Ragna.main_loop._sync();
			}
			Work.INTER=si;
		}

	static void TIME_I(int si)
		{
			TIME_I_(si);
		}

		//インターバルを設定し、キーが押されるかインターバル終了まで待つ
		//戻り値
		//０インターバル終了
		//その他押されたキー(SPACEの上位2ビット)
static 		int TIME_R_(int si)
		{
			// Must come before INTER is set, since KEY_REP calls TIME_X(1) and would overwrite the
			// interval.
			KEY_REP();			//初期値処理
			Work.INTER=si;		//インターバルセット
			KEY_CL();			//キーバッファクリア
			for(;;)
			{
				INT_WAIT();								//割り込み待ち
				// The key test runs before the interval test, so a key seen on the same tick as
				// the timeout still wins; only the top two bits of SPACE are returned, as 0x40,
				// 0x80 or 0xC0.
				if((Work.SPACE & 0xc0)!=0)				//何かキーが押された？
				{
					return(INT_CL(Work.SPACE & 0xc0));	//スペースキー処理
				}
				if(Work.INTER==0)			//インターバル終了？
				{
					return(0);
				}
			}
		}

	static int TIME_R(int si)
		{
			return TIME_R_(si);
		}

		//キーが押された時の処理
		//メインルーチンに戻らない
static 		int INT_CL(int bl)
		{
			Work.INTER=0;			//インターバルクリア
			// After KEY_REP the interval is again 0, because its TIME_X(1) waits that one interval
			// out.
			KEY_REP();				//リピートモードに
			return(bl);				//呼び出しルーチンに戻る
		}

	static int TIME_K_(int si)
		{
			return(TIME_R_(si));
		}

		//キーとスペースクリア
static 		void KEY_CL()
		{
			Work.KEYBUF=0;
			Work.SPACE&=(0xff-0xc0);
		}

		//割り込み待ち
static 		void INT_WAIT()
		{
			Ragna.main_loop._sync();
		}

		//同期
static 		void SCAN_()
		{
			Ragna.main_loop._sync();
		}

		//乱数発生
static 		int RANDOM()
		{
			// Keeps the low byte, so the value is 0 to 255.
			int z=(int)(Math.random()*65536) & 0xff;
			return(z);
		}

		//0からal未満の乱数を得る
static 		int RND_X(int al)
		{
			// For positive al the result is 0 to al-1; for example al=100 with RANDOM()=255 gives
			// 25500>>>8 = 99.
			al*=RANDOM();
			al>>>=8;		//上位バイトを取る
			return(al);		//alに戻す
		}

		//確率計算
static 		boolean RND_100_(int al)
		{
			// RND_X(100) lies in 0..99, so al<=0 is never true and al>=100 is always true, with
			// roughly al percent in between.
			if(RND_X(100)<al)
			{
				return true;
			}
			return false;
		}

		//メモリをクリアする
//配列のstartからcnt個を0で初期化する
static 		void MEM_CL(byte[] mem,int start,int cnt)
		{
			MEM_CL2(mem,start,cnt,(byte)0);			//0初期化バージョンに渡す
			return;
		}

		//初期化値指定バージョン
		//メモリとスタートアドレスとcntとinitデータを渡す
static 		void MEM_CL2(byte[] mem,int start,int cnt,byte init)
		{
			// A cnt of 0 or less writes nothing; start..start+cnt-1 must lie inside mem or the
			// write throws.
			for(int zz=0;zz<cnt;zz++)		//cnt回ループする
			{
				mem[start+zz]=init;			// [start+ZZ]にinitデータを
			}
			return;							//リターン
		}

		//配列間のデータ転送
static 		void TRANS_MEMORY(byte[] from,int fm,byte[] to,int to_ad,int size)
		{
			System.arraycopy(from,fm,to,to_ad,size);
		}

static int HEADER_SEARCH_CX=0;
//header search
//memのsokids1から2バイトずつtargetの4バイトと一致する位置を探し
//sokids2番目に一致した位置を返す
//HEADER_SEARCH_CXにはその位置から次に一致する位置までの距離が入る
//みつからなかったら-1でかえる
static final int FONT_DT=640/8;

static 		int HEADER_SEARCH(byte[] mem,int sokids1,int sokids2,byte[] target)
		{
			int sokids=sokids1;
			// soked keeps sokids+3 inside mem, so each four-byte compare stays in bounds;
			// candidates are tested only every 2 bytes from sokids1.
			int soked=mem.length-3;
			for(;;)
			{
				if(sokids>=soked)		//見つかりませんでした終了
				{
					return(-1);
				}

				if(mem[sokids  ]==	//内容チェック
					target[0] &&
					mem[sokids+1]==
					target[1] &&
					mem[sokids+2]==
					target[2] &&
					mem[sokids+3]==
					target[3])	//一致の場合一致テーブルを飛ばす
				{
					sokids+=2;			//ids飛ばし
					break;
				}
				sokids+=2;				//ids飛ばし
			}
			for(;;)
			{
				if(sokids>=soked)		//見つかりませんでした終了
				{
					return(-1);
				}
				// sokids2 counts matches from 1: with 1 the first match is taken, otherwise each
				// pass skips to just past one more match.
				if(--sokids2==0)
				{
					break;					//発見＾＾
				}
				for(;;)
				{
					if(sokids>=soked)		//見つかりませんでした終了
					{
						return(-1);
					}
					if(mem[sokids  ]==	//内容チェック
						target[0] &&
						mem[sokids+1]==
						target[1] &&
						mem[sokids+2]==
						target[2] &&
						mem[sokids+3]==
						target[3])	//一致の場合
					{
						sokids+=2;				//一致テーブル飛ばし
						break;
					}
					sokids+=2;				//ids飛ばし
				}
			}

// 見つかった位置

			int retsokids=sokids-2;

		 // 次の一致位置を探す
			for(;;)
			{
				if(sokids>=soked)		//見つかりませんでした終了
				{
					return(-1);
				}

				if(mem[sokids  ]==	//内容チェック
					target[0] &&
					mem[sokids+1]==
					target[1] &&
					mem[sokids+2]==
					target[2] &&
					mem[sokids+3]==
					target[3])	//一致の場合
				{
					break;
				}

				sokids+=2;				//ids飛ばし

			}
//		 みつかった
			HEADER_SEARCH_CX=sokids-retsokids;// CX

			// Example: matches at 10, 20 and 30 with sokids1=0 and sokids2=2 give 20 and
			// HEADER_SEARCH_CX=10. A chosen match with no later match still returns -1.
			return(retsokids);
		}


		//キー入力待ち
static 		int INPUT_()
		{
			// The mouse table, pattern data and pointer are saved here and restored after the wait
			// in reverse order, so the caller's mouse animation is unchanged.
			Mouse.MOUSE_PUSH();							//マウスのアドレスとかスタックに入れる
			byte[] ms_pat=Mouse.MS_PAT;// マウスのアニメーションデータの記録
			int ms_ad=Mouse.MS_ADR;    // マウスのデータポインタの記録
			Mouse.MOUSE_PATTRN( 20 );					//マウスパターン設定
			Mouse.MOUSE_ON();							//マウス表示
			int al=INPUT_S();
			Mouse.MOUSE_CLR();							//マウス解除
			Mouse.MS_PAT=ms_pat;						//マウスのアニメーションデータを戻す
			Mouse.MS_ADR=ms_ad;
			Mouse.MOUSE_POP();							//マウスアドレステーブルを戻す
			return(al);
		}

		//キーが押されるまで待つ
static 		int INPUT_S()
		{
			Work.INPUT_FLAG=0;					// MOUSE フラグを押されなかったにする
			int al;
			KEY_REP();							//リピート動作セット
			for(;;)
			{
				// TIME_R returns 0 only when the interval of 8 ends, so this repeats until a key
				// bit appears.
				al=TIME_R(8);						//キーまち
				if(al!=0)
				{
					break;
				}
			}
			// Waits again until the key is released before the result is formed.
			KEY_REP();							//リピートモードに
			al=Z80._BIT(6,al);					// マウス判定
			return(al);
		}

		//リピートモード
static 		void KEY_REP()
		{
			// Clears the key state and waits one interval, repeating while a key is still seen, so
			// it returns only after keys are released.
			do
			{
				KEY_CL();					//キークリア
				Work.SPACE=0;
				TIME_X(1);						//1インターバル待つ
			}while((Work.SPACE & 0xc0)!=0);//キーが入力されている
		}

		//コントロールキー入力
static 		int CTRL_DX()
		{
			// A D_FLAG other than -1 reports the key as pressed without reading the keyboard.
			if(Work.D_FLAG!=-1)			//アクティブ？
			{
				return 1;
			}
			else
			{
				return(CTRL_X());
			}
		}

		//コントロールキー入力のためのルーチン
		//KEYMEM_2AHかKEYMEM_74Hのbit7が立っていれば1を返す
static 		int CTRL_X()
		{
			if(Z80._BIT(7,Work.KEYMEM_2AH)==0)
			{
				if(Z80._BIT(7,Work.KEYMEM_74H)==0)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
			else
			{
				return 1;
			}
		}

		//コントロールキー入力のためのルーチン
		//KEYMEM_74Hのbit7が立っていれば1を返す
static 		int  CTRL_D()
		{
			if(Work.D_FLAG!=-1){		//アクティブ？
				return 1;
			}else
			{
				if(Z80._BIT(7,Work.KEYMEM_74H)==0)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}
		}


		//文字表示ではなく、数字表示
		//数字はfacにＢＹＴＥＳ表示される
		//ANDH_CLには先頭の0の桁数が入る


static 		byte SUBXX_A=0;
static 		int ANDH_CL=0;
static 		byte[] ANDH_(int al)
		{
			// Writes into Work.DFAC itself and returns that same array, so the digits are
			// overwritten by the next call.
			byte[] mem=Work.DFAC;		//facに入力
			int position=0;				//ファクパックポインタ初期化

			// Each digit is stored as 80 plus its value; for example al=1234 gives
			// 80,80,80,80,81,82,83,84, then the 0 end code, and ANDH_CL=4. Values of 100000000 or
			// more give a first code above 89.
			al=SUBXX(al,10000000);			//1000万の位の計算
			mem[position]=SUBXX_A;			//fac+0にバイトを入力

			al=SUBXX(al,1000000);			//100万の位の計算
			mem[position+1]=SUBXX_A;		//fac+1にバイトを入力

			al=SUBXX(al,100000);			//10万の位の計算
			mem[position+2]=SUBXX_A;		//fac+2にバイトを入力

			al=SUBXX(al,10000);			//1万の位の計算
			mem[position+3]=SUBXX_A;		//fac+3にバイトを入力

			al=SUBXX(al,1000);			//千の位の計算
			mem[position+4]=SUBXX_A;		//fac+4にバイトを入力

			al=SUBXX(al,100);			//百の位の計算
			mem[position+5]=SUBXX_A;		//fac+5にバイトを入力

			al=SUBXX(al,10);			//十の計算
			mem[position+6]=SUBXX_A;		//fac+6にバイトを入力

			mem[position+7]=(byte) (al+80);	//一の位 fac+7にバイトを入力

			mem[position+8]=0;			//fac+8は終了コード
			ANDH_CL=0;						//先頭の0の桁数を数える

			// Counting stops at 7 so the ones digit is always kept: al=0 gives ANDH_CL=7.
			while(ANDH_CL<7 && mem[ANDH_CL]==80)
			{
				ANDH_CL++;
			}
			return(mem);
		}

		//axを引けるだけ引き、引いた回数をSUBXX_Aに数える
static 		int SUBXX(int al,int ax)
		{
			// Returns the remainder and leaves 80 plus the quotient in SUBXX_A; for example
			// SUBXX(1234,1000) returns 234 with SUBXX_A=81.
			SUBXX_A=80;			//数字の基準コード

			for(;;){
				if(al>=ax)
				{						//まだ引ける状態
					al-=ax;				//引く
					SUBXX_A++;			//桁の値を増やす
				}else
				{
					break;
				}

			}
			return(al);
		}


		//自動ロード用カウンタのクリア
static 		void DISP_CYCLE()
		{
			int di=Work.D_FLAG;				//アクティブのプログラムコードを渡す
			Work.INTERJ=0;		//自動ロード用カウンタクリア
			return;
		}

		//VRAM内の転送(4プレーン)
		//移動前(si+0)
		//移動後(di+0)
		//dl:幅(バイト) dh:高さ(2倍される)
static 		void TRANS_VV(int si,int di,int dl,int dh)
		{
			byte[] from;
			byte[] to;
			int size;
			// Rows are doubled: dh=5 copies 10 rows of dl bytes in each of the four planes, which
			// sit 32768 bytes apart, and each row advances 80 bytes.
			dh*=2;
			from=Vram.vram_act;
			to=Vram.vram_act;
			for(int ff=0;ff<dh;ff++)
			{
				size=dl;
				System.arraycopy(from,si+ 0,to,di+ 0,size);
				System.arraycopy(from,si+32768,to,di+32768,size);
				System.arraycopy(from,si+65536,to,di+65536,size);
				System.arraycopy(from,si+98304,to,di+98304,size);
					//次の表示アドレス
				si+=80;
				di+=80;
			}
			return;
		}

	static	int TPSX=0;
	static 	int TPSY=0;
	static 	int  FM_AD2=0;
	static 	int TO_AD2=0;
	static 	int SIZE_X1=640/8;
	static 	int SIZE_X2=640/8;

//-----------------------------------------------------
//FLAGから転送元・転送先の行送り量を求める
//
// bit7 1なら-(サイズ+幅)、0ならサイズ-幅
// bit6 転送元の行送りにSIZE_X1を使用する
// bit5 転送先の行送りにSIZE_X2を使用する
// bit0-3 プレーン指定
//
static 		void ADD_EDIT(int ax,int dx)// FLAGを渡す AX=FLAG DX=WIDTH C1=SIZE_X1 C2=SIZE_X2
		{
			// Example: FLAG 0x60 with width 10 and both sizes 80 sets both skips to 70, so each
			// row step is 80; with bit7 also set the skips become -90 and each row moves back 80.
			int bx=0; //FM ADRES
			int cx=0; //TO ADRES

			if(Z80._BIT(6,ax)==0)
			{					//転送元の行送りなし
				bx=0;
			}
			else
			{
				bx=EDADT(ax,SIZE_X1,dx);
			}
			FM_AD2=bx;
			if(Z80._BIT(5,ax)==0)
			{					//転送先の行送りなし
				cx=0;
			}
			else
			{
				cx=EDADT(ax,SIZE_X2,dx);
			}
			TO_AD2=cx;
			return;
		}


		//行送り量の計算
static 		int EDADT(int ax,int si,int dx)
		{
			if(Z80._BIT(7,ax)==0)			//bit7が0のとき
			{
				return(si-dx);
			}
			else
			{
				return(-(si+dx));
			}

		}

//---------------------------------------------------
//BYTES関数
//
//転送の幅と高さを設定する
//ADD_EDITしてから使う
//dl:幅 dh:高さ(2倍される)
//

static 		void BYTE_S(int dl,int dh)
		{
			TPSX=dl;		//幅
			dh*=2;
			TPSY=dh;		//縦は2倍
			return;			//リターン
		}

 //実際に転送を行う
 //
 // si:from adr   di:to adr
 // fm_ad:FMオフセット
 // to_ad:TOオフセット
 //
static 		void TRANS_(byte[] from,int si,byte[] to,int di)
		{
			boolean over=false;

			// Once the destination offset within a 32768-byte plane reaches 32000, this row and
			// every later row are skipped, but si and di still advance to the end of the full
			// block.
			for(int ff=0;ff<TPSY;ff++)
			{
				//当たり判定
				if((di & 0x7fff)>=32000) over=true;
				if(!over)
				{
					System.arraycopy(from,si,to,di,TPSX);
				}
				si+=FM_AD2+TPSX;
				di+=TO_AD2+TPSX;
			}
			// Callers read these to start the next plane's pass.
			last_BX=si;
			last_DX=di;
			return;
		}

	static int last_BX,last_DX;


//---------------------------------------------------
//
 //実際に転送を行う(MEMORY TO GRCG)
 //
 // egc:EGC si:from adr di:to adr
 // fm_ad:FMオフセット
 // to_ad:TOオフセット
 //
static 		int TRANS_GRCG(GRCG egc,byte[] from,int si,int di)
		{
			boolean over=false;

			for(int ff=0;ff<TPSY;ff++)
			{
				//当たり判定
				if((di & 0x7fff)>=32000) over=true;
				if(!over)
				{
					for(int i=0;i<TPSX;i++)
					{
						egc.write(di+i,from[si+i]);
					}
				}
				si+=FM_AD2+TPSX;
				di+=TO_AD2+TPSX;
			}
			last_BX=si;
			last_DX=di;
			// Returns the source address after the last row, the same value as last_BX.
			return(last_BX);
		}

//---------------------------------------------------
// VRAM TO MEMORY
//
//si:VRAMの座標
//to,di:転送先メモリ
//ff:FLAGを入れる
//
static 		void TRANS_VM(int si,byte[] to,int di,int dl,int dh,int ff)
		{
			ADD_EDIT(ff,dl);				//bpl相当
			BYTE_S(dl,dh);
			byte[] from;
			int plane=0;
			from=Vram.vram_act;

			int ax=ff;

			// Only bits 0-3 of ff select planes, and the plane offset grows by Vram._plane for
			// every bit, set or not, so ff=0x45 copies planes 0 and 2. Each copied plane follows
			// the previous one in the destination at last_DX.
			for(int bit=1;bit<16;bit<<=1){
				if((ax&bit)!=0)			//ax &が０でないとき実行
				{
					TRANS_(from,si+plane,to,di);	//プレーンごとに転送
					di=last_DX;
				}
				plane+=Vram._plane;
			}
			return;
		}

//---------------------------------------------------
// MEMORY TO VRAM
//from,si:転送元メモリ
//di:VRAMの座標
//ff:FLAGを入れる
//
static 		void TRANS_MV(byte[] from,int si,int di,int dl,int dh,int ff)
		{
			ADD_EDIT(ff,dl);				//bpl相当
			BYTE_S(dl,dh);
			byte[] mem;
			int plane;

			mem=Vram.vram_act;
			plane=0;
			int ax=ff;

			for(int bit=1;bit<16;bit<<=1)
			{
				if((ax&bit)!=0)			//ax &が０でないとき実行
				{
					TRANS_(from,si,mem,di+plane);
					// The next plane's source starts after this one plus Work.DT_SKP bytes.
					si=last_BX+Work.DT_SKP;
				}
				plane+=Vram._plane;
			}
			return;
		}

static void TRANS_MV_GRCG(GRCG egc,byte[] from,int si,int di,int dl,int dh,int ff)
		{
			ADD_EDIT(ff,dl);				//bpl相当
			BYTE_S(dl,dh);
			// Makes one pass only; the low bits of ff select no planes here and matter only to the
			// row skips.
			TRANS_GRCG(egc,from,si,di);
			return;
		}
//---------------------------------------------------
//GRCGを色dcで使い、指定プレーン分のデータを転送する
//次の転送元の位置を返す
//
static 		int TRANS_NEG(byte[] from,int si,int di,int dl,int dh,int ff,int dc)
		{
			GRCG egc=new GRCG(dc);


			ADD_EDIT(ff,dl);				//bpl相当
			BYTE_S(dl,dh);

			int ax=ff;

			// Each set bit among the low four makes one more pass to the same di, each reading the
			// next block of source after DT_SKP.
			for(int i=0;i<4;i++)
			{
				if((ax&0x01)!=0)			//ax &が０でないとき実行
				{
					si=TRANS_GRCG(egc,from,si,di);
					si+=Work.DT_SKP;

				}
				ax=(ax & 0xfe) >>>1;
			}
			return(si);
		}


//TRANS_OR_MDで各プレーンに使うGRCGのモード
	static 	int PLTBL[]={206,205,203,199,0 };
//転送ルーチン
//		CALL [ si スタート ] +[ di トゥ座標 ] ＋DX SIZE
//
static 		void TRANS_OR(byte[] from,int si,int di,int dl,int dh,int ff)
		{

			ADD_EDIT(ff,dl);				//bpl相当
			BYTE_S(dl,dh);
			TRANS_OR_MD(from,si,di,ff);

		}

/**
 * Uses the size and skip state left by the last ADD_EDIT and BYTE_S, so those must run first. The
 * GRCG mode for plane i is set from PLTBL[i] before every pass, even when its bit is clear; the
 * loop reads only the first four entries.
 */
static 		void TRANS_OR_MD(byte[] from,int si,int di,int ff)
		{
			GRCG egc=new GRCG(15);

			int ax=ff;

			for(int i=0;i<4;i++)
			{
				egc._ON_MD(15,PLTBL[i]);
				if((ax&0x01)!=0)			//ax &が０でないとき実行
				{
					si=TRANS_GRCG(egc,from,si,di);
					si+=Work.DT_SKP;
				}
				ax=((ax & 0xfe) >>>1);
			}
		}



//ＶＲＡＭ　CAll OK
//
static 		void TRANS_COMP(byte[] from,int si,int di,int dl,int dh,int ff)
		{

			// Keeps only plane bit 0 with the upper flag nibble, so one block is drawn in color 0
			// and the returned source points past it; the plane passes then start there with the
			// full ff.
			int next_si=TRANS_NEG(from,si,di,dl,dh,((ff&0xf0)|0x01) ,0);
			TRANS_OR_MD(from,next_si,di,ff);
		}

static 		void TRANS_COMP2(byte[] from,int si,int di,int dl,int dh,int ff)
		{

			// Unlike TRANS_COMP, both steps read from the same si, so one data set feeds both
			// passes.
			TRANS_NEG(from,si,di,dl,dh,ff ,0);
			TRANS_OR_MD(from,si,di,ff);
		}

//＜＜		MEMORY TRANSFER
// frommemm,from:転送元
// to,to_ad:転送先
// dcx:サイズ
//
static 		void TRANS_MEM32(byte[] frommemm, int from, byte[] to,int to_ad,int dcx)
		{

			System.arraycopy(frommemm,from,to,to_ad,dcx);
			return;
		}

static 		void CLEAR_MEM32(byte[] mem,int adr,int seg_size)
		{
			// A seg_size of 0 writes nothing.
			while(seg_size!=0)		//cnt回ループする
			{
				mem[adr++]=0;			// [adr]に0を書く
				seg_size--;
			}
			return;							//リターン
		}
};
