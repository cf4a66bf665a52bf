/*
 * Plays a Standard MIDI File through the Java Sound default synthesizer, stepping through its
 * first track from a fixed-rate Timer task. startMusic loads a resource into a shared buffer,
 * closeSMFData stops any previous sequence, and setupSMFData builds a BcSmfseq whose channel
 * wrappers reset the synthesizer channels. While a sequence exists, each timer tick calls SMFTics,
 * which counts down delta times and decodes due events into calls on channel wrappers that track
 * held notes and send MIDI messages. The timer thread and callers share smf_seq, so readers copy
 * it into a local first, and a tempo meta event reschedules the timer task.
 */
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;

// MIDI sequencer driven by a timer task
public class Music {
	Synthesizer    synthe = null;
	MidiChannel[]  midiChs = null;
	Instrument[]   instrs = null;
	Soundbank      sb = null;
	/**
	 * Timer period in milliseconds between sequencer ticks; starts at 10 and is recomputed from
	 * tempo meta events.
	 */
	int            smf_tempo = 10;
	volatile int   smf_sync = 0;
	final static int smf_vol_ratio = 8;
	/**
	 * Master scale applied as master * level / 128 when volume is sent; setMusicFader sets it to
	 * level * 8, so fader 10 gives 80.
	 */
	int            smf_master_vol = 80;
	/**
	 * Countdown in calls to execMusicProc; zero means no fade is running.
	 */
	int            smf_auto_fader = 0;
	SMFStep        gmstep = null;
	Timer          gmtimer = null;
	/**
	 * Set by the constructor to the newest instance; the sequencer's tempo handler reschedules the
	 * timer through it.
	 */
	static Music   now_music_drv = null;
	/**
	 * Holds the loaded file and is shared with the running sequence; smf_size holds the count
	 * returned by the single read into it.
	 */
	byte[]         smf_buffer = new byte[32768];
	int            smf_size = 0;

	// union for half data
	class UnionWord{
		/**
		 * A 16-bit value built one byte at a time; setting one byte keeps the other, and MSB 0
		 * with LSB 0 gives 0.
		 */
		int w = 0;
		public UnionWord() { w = 0; }
		public void _setMSB( int data ) { w = (w & ~0xff00) | ((data & 0xff) << 8); return; }
		public void _setLSB( int data ) { w = (w & ~0xff) | (data & 0xff); return; }
		public int _getWord() { return w; }
	}
	// union for quad data
	class UnionQuad{
		int w = 0;
		public UnionQuad() { w = 0; }
		/**
		 * Builds a 24-bit value from three bytes, e.g. 0x07, 0xA1, 0x20 gives 0x07A120 = 500000.
		 */
		public void _setHSB( int data ) { w = (w & ~0xff0000) | (( data & 0xff ) << 16 ); return; }
		public void _setMSB( int data ) { w = (w & ~0xff00) | (( data & 0xff ) << 8 ); return; }
		public void _setLSB( int data ) { w = (w & ~0xff) | (data & 0xff); return; }
		public int _getQuad() { return w; }
	}
	//------------------------------------------------------------------
	//              MIDI channel parameter status
	//------------------------------------------------------------------
	class BcMIDIch{
		int          ch;
		int          program;
		int          level;
		int          pan;
		int          pitch;
		int          range;
		int          reverb;
		UnionWord    RPN;
		KeyInfo      key_info;
		class KeyInfo {
			/**
			 * A bitmap of 256 bits, one per note number, marking notes currently held on this
			 * channel.
			 */
			byte key_flags[] = new byte[32];
			int idx, mask;
			KeyInfo(){
				int c;
				for( c = 0; c < 32; ++c ) key_flags[c] = 0;
			}
			void set_ref( int note ){
				// note / 8 picks the byte and note & 7 the bit, e.g. note 60 gives byte 7 with
				// mask 0x10; set, reset and test read these fields, so each must call this first.
				idx = note / 8; mask = 1<<(note & 7 );
			}
			void set(int note){
				set_ref( note );
				key_flags[idx] |= (byte)mask;
			}
			void reset(int note){
				set_ref( note ); 
				key_flags[idx] &= (byte)~mask;
			}
			boolean test(int note){
				set_ref( note ); 
				if( (key_flags[idx] & mask ) != 0 )
					return true;
				else
					return false;
			}
		}
		// -------------------------------
		public BcMIDIch( int ch ){
			this.ch = ch;
			_resetParam();
			key_info = new KeyInfo();
		}
		/**
		 * Restores defaults and sends each of them to the synthesizer channel, so midiChs must
		 * already be filled; controllers 100 and 101 set to 0 select RPN 0.
		 */
		public void _resetParam(){
			program = 0;
			level   = 100;
			pan     = 64;
			pitch   = 0x00;
			range   = 2;
			reverb  = 0;
			RPN = new UnionWord();
			midiChs[ch].allNotesOff();
			_VolumeSet( this.level );
			_PanSet( this.pan );
			_ProgramSet( this.program );
			_PitchSet( this.pitch );
			_PitchRange( this.range );
			_ReverbSet( this.reverb );
			_ControlChange( 100, 0 );
			_ControlChange( 101, 0 );
			return;
		}
		public void _NoteOn( int note, int vel ) {
			// A note-on for a note already marked as held first sends a note-off for it.
			if( key_info.test( note ) != false )
				_NoteOff( note ); // turn off old note

			midiChs[ch].noteOn( note, vel );
			key_info.set( note );
			return;
		}
		public void _NoteOff( int note ) {
			midiChs[ch].noteOff( note );
			key_info.reset( note );
			return;
		}
		public void _VolumeSet( int vol ) {
			level = vol;
			// level keeps the unscaled value so refreshVolume can rescale later, e.g. level 100
			// with master 80 sends 8000 / 128 = 62.
			vol = (smf_master_vol * vol) / 128;
			_ControlChange( 7, vol );
			return;
		}
		public void _PanSet( int pan ) {
			this.pan = pan;
			_ControlChange( 10, pan );
			return;
		}
		public void _ProgramSet( int prg ) {
			this.program = prg;
			midiChs[ch].programChange(prg);
			return;
		}
		public void _PitchSet( int pitch ) {
			this.pitch = pitch;
			// pitch is kept signed around zero; adding 0x2000 maps it onto the 0..16383 bend
			// range, so 0 sends the center value 8192.
			midiChs[ch].setPitchBend( pitch + 0x2000 );
			return;
		}
		public void _PitchRange( int range ) {
			// Only records the range; the data entry value itself reaches the synthesizer through
			// MIDIChOut.
			this.range = range;

			return;
		}
		public void _ReverbSet( int rev ) {
			this.reverb = rev;
			_ControlChange( 91, rev );
			return;
		}
		public void _RPN_SetMSB( int data ) {
			RPN._setMSB( data );
			return;
		}
		public void _RPN_SetLSB( int data ) {
			RPN._setLSB( data );
			return;
		}
		public int _RPN_Get( ) { return RPN._getWord( ); }
		public void _ControlChange( int cont, int data ){
			midiChs[ch].controlChange(cont, data);
			return;
		}
		public void _AllOff( ) {
			System.out.println("_AllOff");
			midiChs[ch].allNotesOff();
			midiChs[ch].allSoundOff();
			return;
		}
	};
	class BcSmfseq {
		final static int MIDI_CH_MAX = 16;
		byte smf_data[];
		int dtp_cur;
		int dtp_loop;
		int step_count;
		static final int BG_EoT    = 0x40;
		static final int BG_LoT    = 0x20;
		/**
		 * Bit flags: BG_EoT stops further ticks, BG_LoT records that an end-of-track event was
		 * met.
		 */
		volatile int status;
		static final int BG_One_FR = 0x00;
		static final int BG_Repeat = 0x01;
		int repeat;
		BcMIDIch midi[] = new BcMIDIch[MIDI_CH_MAX];
		/**
		 * Running status: the last status byte and its data byte count, reused when an event
		 * starts with a data byte.
		 */
		int midi_status,data_length;
		/**
		 * True while a tick is inside SMFTics, so SMFStop can wait for it to finish.
		 */
		volatile boolean is_Tics;

		BcSmfseq( byte [] smfData ){
			this.smf_data = smfData;
			for( int c=0; c<MIDI_CH_MAX; ++c ){
				midi[c] = new BcMIDIch( c );
			}
			resetSeqTrace();
			midi_status = 0;
			data_length = 0;
			is_Tics = false;
		}
		void SMFStart() {
			System.out.println("SMFStart");
			resetSeqTrace();
		}
		void SMFStop() {
			System.out.println("SMFStop");
			// Setting EoT first makes new ticks return at once; the wait then lets a tick in
			// progress finish before notes are silenced, so no note-on lands after the all-off.
			setSMF_EoT();
			while( is_Tics ){
				try { Thread.sleep( 1 ); } catch( Exception e ){}
			}
			stopSeqTrace();
		}
		void SMFTics() {
			is_Tics = true;
			if( isSMF_EoT() || smf_size == 0 ){
				is_Tics = false;
				return;
			}
			// Reading past the loaded bytes ends playback.
			if( dtp_cur < 0 || dtp_cur >= smf_size ){
				status |= ( BG_EoT|BG_LoT );
			}
			else{
				stepSeqTrace();
			}
			is_Tics = false;
			return;
		}
		void setSMF_EoT(){ status |= BG_EoT; }    // end of track
		boolean isSMF_EoT(){ if( ( status & BG_EoT ) != 0 ) return true; else return false; }    // end of track
		void setSMF_LoT(){ status |= BG_LoT; }    // last of track
		boolean SMF_LoT(){ if( ( status & BG_LoT ) != 0 ) return true; else return false; }    // last of track
		void resetSeqTrace(){
			System.out.println("resetSeqTrace");
			// 0x16 is 22 bytes, the 14-byte file header plus the 8-byte header of the first track
			// chunk, so only the first track is played.
			dtp_cur  = 0x16;
			dtp_loop = dtp_cur;
			repeat   = 0;
			status   = 0;
			step_count = 0;
			for( int c=0; c<MIDI_CH_MAX; ++c )
				midi[c]._resetParam();
			return;
		}
		void stepSeqTrace(){
			// step_count is ticks left before the next event; with delta 3 the delta is read on
			// one tick, two ticks return early, and the events load on the fourth.
			if( step_count != 0 ){
				step_count--;
				if( step_count != 0 ){
					return;
				}
			}
			else{
				step_count = read_var_len();
			}
			// Events with a zero delta are all loaded within the same tick.
			while( step_count == 0 ){
				LoadEvent();
				if( isSMF_EoT() != false ){
					break;
				}
				step_count = read_var_len();
			}
		}
		void stopSeqTrace(){
			System.out.println("stopSeqTrace");
			for( int c=0; c<MIDI_CH_MAX; ++c )
				midi[c]._AllOff();
			return;
		}
		//--------------------------------------------------------
		// BGM volume control for fader
		void refreshVolume(){
			System.out.println("refreshVolume");
			int vol;
			for( int c=0; c<MIDI_CH_MAX; ++c ){
				BcMIDIch mch = midi[c];
				// Rescales every channel from its stored level without changing that level.
				vol = smf_master_vol * mch.level / 128;
				mch._ControlChange( '\7', vol );
			}
		}
		//--------------------------------------------------------
		void MIDIChOut( int status, int[]midi_data, int index ) {
			// Low nibble is the channel, high nibble the command.
			int ch = status & 0xf;
			int cm = status & 0xf0;
			BcMIDIch mch = midi[ch];
			switch( cm ){
				case 0x80: {	// note off
						int note = midi_data[index+0];
						mch._NoteOff( note );
					} break;
				case 0x90: {	// note on
						int note = midi_data[index+0];
						int vel  = midi_data[index+1];
						// Velocity 0 is treated as note-off, as the MIDI standard allows.
						if( vel != 0 )
							mch._NoteOn( note, vel );
						else
							mch._NoteOff( note );
					} break;
				case 0xb0: {	// control change
						int cont = midi_data[index+0];
						int data = midi_data[index+1];
						switch( cont ){
							// The character cases are controller numbers: '\7' is 7, '\n' is 10,
							// '[' is 91 and '\6' is 6.
							case '\7': { 	mch._VolumeSet( data ); } break; // level
							case '\n': {	mch._PanSet( data ); } break;   // pan
							case '[':  {	mch._ReverbSet( data ); } break; // reverb
							case 100: { 	// RPN set MSB
								mch._RPN_SetMSB( data );
								mch._ControlChange( cont, data );
							} break;
							case 101: { 	// RPN set LSB
								mch._RPN_SetLSB( data );
								mch._ControlChange( cont, data );
							} break;
							case '\6': { 	// data entry: pitch bend range when RPN is 0
								// RPN 0 makes data entry set the pitch bend range.
								if( mch._RPN_Get() == 0 )
									mch._PitchRange( data );
								mch._ControlChange( cont, data );
							} break;
							default: {
								mch._ControlChange( cont, data );
							} break;
						}
					} break;
				case 0xc0: {	// inst set
						int prg  = midi_data[index+0];
						mch._ProgramSet( prg );
					} break;
				case 0xe0: {	// pitch set
						int lo  = midi_data[index+0];
						int hi  = midi_data[index+1];
						// Two 7-bit bytes form a 14-bit value, e.g. lo 0 and hi 64 give 8192,
						// stored as 0 after subtracting the center.
						int prg = lo | (hi << 7);
						mch._PitchSet( prg - 0x2000 );
					}break;
				default:{
					System.out.println("Status " + status);
				}break;
			}
			return;
		}
		//--------------------------------------------------------
		//
		int get1Data(){
			int dd = smf_data[dtp_cur++];
			// Java bytes are signed, so adding 256 yields 0..255.
			if( dd < 0 ) dd += 256;
			return dd;
		}
		int read_var_len() {
			int data, value = 0;
			do {
				data = get1Data();
				// Bytes 0x81 0x00 give 1, then 1 << 7 = 128; a clear high bit ends the number.
				value <<= 7; // make room for the next 7 bits
				value |= (data & 0x7f ); // low 7 bits of the byte
			} while ( ( data & 0x80 ) != 0 );
			return value;
		}
		void LoadEvent() {
			int    dtop;
			int    send_length;
			int    data_top;

			dtop = get1Data();
			if( dtop == 0xff ){
				LoadMetaEvent();
			}
			else if( dtop == 0xf7 || dtop == 0xf0){
				LoadSystemExEvent( dtop );
			}
			else {
				int[] mes = new int[3];
				int   dp_mes = 0;

				mes[ dp_mes++ ] = dtop;
				data_top = 0;

				// A byte with the high bit set is a status byte; dlen indexed by command nibble
				// 8..F gives its data count, e.g. 0xC3 gives index 4 and one byte.
				if( ( dtop & 0x80 ) != 0 ){
					int dlen[] = { 2 ,2 ,2 ,2 ,1 ,1 ,2 ,0 };
					midi_status = dtop;
					data_length = dlen[ (dtop>>4) - 8 ];
					send_length = data_length + 1;
					data_top = 1;
				}
				else{
					// Otherwise the byte is already the first data byte, so one fewer byte is read
					// and data_top stays 0 to tell MIDIChOut the data starts at mes[0].
					send_length = data_length;
				}

				if( send_length >= 2 )
					mes[dp_mes++] = get1Data();
				if( send_length >= 3 )
					mes[dp_mes++] = get1Data();
				MIDIChOut( midi_status, mes, data_top );
			}
			return;
		}
		void LoadSystemExEvent( int dtop ) {
			int           c;
			int[] mes = new int[256];
			int           id = 0;
			int           len;
			int           data;

			c = 0;
			mes[c] = dtop;

			len = read_var_len();

			// For 0xf0 the length excludes the F0 byte, so raising both len and c keeps mes[c]
			// equal to byte c of the whole message.
			if( dtop == 0xf0 ){ ++len; ++c; }
			for(; c<len; ++c ){
				data = get1Data();
				if( id == 0 ) id = data;
				// Bytes past 256 are still consumed so the read position stays correct.
				if( c < 256 ) mes[c] = data;
			}
			// A message with ID 67, length 7 and bytes 4 and 5 equal to 0x0f and 0 marks the loop
			// point just after it.
			if( id == 67 && len == 7 ){
				if( mes[4] == 0x0f && mes[5] == 0 ){
					repeat = BG_Repeat;
					dtp_loop = dtp_cur;
				}
			}
			else{
				System.out.println("  System EXXX");
			}
			return;
		}
		void LoadMetaEvent( ) {
			int      msg, len;
			UnionQuad tempo;

			msg     = get1Data();
			len     = read_var_len();

		// '/' is meta type 0x2F, end of track; with a loop point set, reading jumps back there
		// instead of ending.
		if( msg == '/' ){
			setSMF_LoT(); //最後の小節
			switch( repeat ){
				case BG_One_FR: 	    // normal
					setSMF_EoT();
					break;
				case BG_Repeat:  // repeat
					dtp_cur = dtp_loop;
					return;
			}
		}
		else if( msg == 'Q' ){
				tempo = new UnionQuad();
				tempo._setHSB( get1Data() );
				tempo._setMSB( get1Data() );
				tempo._setLSB( get1Data() );
				len  -= 3;
				smf_tempo = tempo._getQuad() / 48000;
				if( smf_tempo < 1 ) smf_tempo = 1;				//速度調整
				now_music_drv.resetTempo( smf_tempo );	 				//speed reset
				tempo = null;
			}

			// Skips remaining data bytes of any meta event so the next delta is read from the
			// right place.
			for( ; len !=0; len-- ){
				get1Data();
			}
		return;
		}
	}; 
	BcSmfseq smf_seq = null;
	
	Music(){
		// Assigned before anything else so tempo events can reach this instance.
		now_music_drv = this;
	    try {
	    	if( ( synthe = MidiSystem.getSynthesizer() ) == null ){
	    		System.out.println("faile!");
	    	}

	    	synthe.open();

			System.out.println("isOpen = "+synthe.isOpen());
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		// 音源オブジェクト配列を得る
		midiChs = synthe.getChannels();
		System.out.println("Channel Length = "+midiChs.length );
		sb = synthe.getDefaultSoundbank();
		if( sb != null ) {
			instrs = synthe.getDefaultSoundbank().getInstruments();
			if( instrs != null ){
				synthe.loadInstrument( instrs[0] );
			}
		}
		else{
			Mon.println( "No SoundBank" );
		}
		gmstep  = new SMFStep();
		gmtimer = new Timer();
		// The timer starts after 500 ms and ticks even with no sequence loaded; run does nothing
		// while smf_seq is null.
		gmtimer.scheduleAtFixedRate( gmstep, 500, smf_tempo );
	}
	public void setupSMFData( byte[] smfData ){
		System.out.println("setupSMFData");
		smf_auto_fader = 0;
		smf_tempo   = 10;
		smf_seq = new BcSmfseq( smfData );
		smf_seq.SMFStart();
		return;
	}

	//------------------------------------------
	// MIDI モジュール停止制御
	//
	public void closeSMFData(){
		if( smf_seq == null ) return;

	System.out.println("closeSMFData");
		smf_auto_fader = 0;
	smf_seq.SMFStop();
		smf_seq = null;
		return;
	}
	void resetTempo( int tempo ){
		System.out.println("resetTempo");
		// A cancelled TimerTask cannot be scheduled again, so a new SMFStep replaces it; the new
		// period starts after one period.
		gmstep.cancel( );
		gmstep = new SMFStep();
		gmtimer.scheduleAtFixedRate( gmstep, tempo, tempo );
	}
	class SMFStep extends TimerTask {
	    @Override
	    public void run(){
	    	// 割り込み処理だぉ
	    	BcSmfseq seq = smf_seq;
	    	// Reads smf_seq once so a concurrent close cannot null it between the check and the
	    	// call.
	    	if( seq != null )
				seq.SMFTics(); // SMFシーケンスの制御***********************
      	}
	}
	
	//=================================================================
	// 音楽制御
	//
	void startMusic( int no ){
		// 文字列へ変換
		String bgm_name = "00" + String.valueOf( no );
		//ファイル名の設定
		bgm_name = "m-" + bgm_name.substring(bgm_name.length()-2,bgm_name.length()) + ".mid";
		bgm_name = "midi/" + bgm_name;
		System.out.println("Music File :"+bgm_name+":");
	
		// The old sequence must be stopped before its buffer is overwritten, since both use
		// smf_buffer.
		closeSMFData();
			// Looked up relative to this class through its class loader.
			URL url = this.getClass().getResource( bgm_name );
			try {
				InputStream smf_in = (InputStream)url.getContent();
				BufferedInputStream smf_fp = new BufferedInputStream(smf_in);
				smf_size = smf_fp.read( smf_buffer );
				smf_fp.close();
			} catch (IOException e) {
				e.printStackTrace();
				smf_size = 0;
			}
		setupSMFData( smf_buffer );
	}
	void stopMusic(){
		System.out.println("stopMusic");
		closeSMFData();
	}
	void closeMusic(){
		stopMusic();
		// After this the timer and synthesizer are closed, so the instance cannot play again.
		gmtimer.cancel();
		synthe.close();
		gmtimer  = null;
	}
	void setMusicFader( int level ){
		smf_master_vol = level * smf_vol_ratio;
	}
	void ctrlMusicFader( int ctrl ){
	}
	void setMusicFadeout( int time ){
		// Arms the fader for a countdown of 5 calls to execMusicProc.
		smf_auto_fader = 5;
	}
	void execMusicProc(){
		BcSmfseq seq = smf_seq;
		if( seq == null) return;
		if( seq.isSMF_EoT() != false || smf_size == 0 )	return;

		// Every fifth call lowers the master by 1 and resends channel volumes; at 0 the music
		// stops, so fading from 80 takes 400 calls.
		if( smf_auto_fader != 0 ){
			if( --smf_auto_fader == 0 ){
				if( --smf_master_vol == 0 ){
					stopMusic();
				}
				else{
					smf_auto_fader = 5;
					seq.refreshVolume();
				}
			}
		}
	}
	int getMusicStat(){
		// Returns 1 only while a sequence exists with data loaded and has not reached its end.
		if( smf_seq == null)			return 0;
		if( smf_seq.isSMF_EoT() != false || smf_size == 0)	return 0;
		return 1;
	}
}
