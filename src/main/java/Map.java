/**
 * Builds a reduced overview of the map in the active VRAM buffer, then draws unit markers and a
 * blinking frame over it. REDU_MAP turns each map cell's chip into a 2x2 pixel block on four
 * planes, writes 256x256 pixels from VRAM offset 1282, remaps eight colors, and saves the result
 * to Work.PMEM_PAGE through REDUMAP_KEEP. REDU_UNIT copies a 192x192 window of that saved image
 * back, positioned by Work.RMAP_TOPX/RMAP_TOPY, and then draws UPOINT_CHR glyphs for units, their
 * marks and enemy objects. REDU_FLAME draws four RFLM corner pieces around Work.MAP_X/MAP_Y.
 * REDU_MAP must run before REDUMAP_BACK, and FRAME_CNT and ANM_UNIT carry state between the frame
 * code and the marker code.
 */
public class Map {
	/**
	 * Marker glyph table of 720 bytes, which is 18 glyphs of 40 bytes each. UNIT_MARK reads glyph
	 * g at offset g*40 as five 8-byte blocks, and the highest index used is 17.
	 */
	static byte[] UPOINT_CHR;
	/**
	 * Corner patterns for the frame, 8 bytes each with one byte per pixel row. SHIFT_PUT draws
	 * them at any x position.
	 */
	static byte[] RFLM_CHR1,RFLM_CHR2,RFLM_CHR3,RFLM_CHR4,RFLM_CHR5,RFLM_CHR6,RFLM_CHR7,RFLM_CHR8;
	/**
	 * FRAME_CNT runs from 0 to 15 and is advanced by REDU_FLAME. UNIT_MARK reads its bit 2 for
	 * animation, and ANM_UNIT tells UNIT_MARK whether to animate the glyph being drawn.
	 */
	static int FRAME_CNT,ANM_UNIT;
	
	static {
		// Only the listed bytes are set, and every other byte stays zero as Java array creation
		// leaves it.
		byte[] upoint = new byte[720];
		upoint[1] = 0x18;
		upoint[2] = 0x3C;
		upoint[3] = 0x7E;
		upoint[4] = 0x7E;
		upoint[5] = 0x3C;
		upoint[6] = 0x18;
		upoint[9] = 0x18;
		upoint[10] = 0x24;
		upoint[11] = 0x42;
		upoint[12] = 0x42;
		upoint[13] = 0x24;
		upoint[14] = 0x18;
		upoint[18] = 0x18;
		upoint[19] = 0x3C;
		upoint[20] = 0x3C;
		upoint[21] = 0x18;
		upoint[35] = 0x08;
		upoint[36] = 0x04;
		upoint[40] = 0x18;
		upoint[41] = 0x3C;
		upoint[42] = 0x7E;
		upoint[43] = (byte)0xFF;
		upoint[44] = (byte)0xFF;
		upoint[45] = 0x7E;
		upoint[46] = 0x3C;
		upoint[47] = 0x18;
		upoint[49] = 0x18;
		upoint[50] = 0x24;
		upoint[51] = 0x42;
		upoint[52] = 0x42;
		upoint[53] = 0x24;
		upoint[54] = 0x18;
		upoint[56] = 0x18;
		upoint[57] = 0x24;
		upoint[58] = 0x5A;
		upoint[59] = (byte)0xBD;
		upoint[60] = (byte)0xBD;
		upoint[61] = 0x5A;
		upoint[62] = 0x24;
		upoint[63] = 0x18;
		upoint[75] = 0x08;
		upoint[76] = 0x04;
		upoint[81] = 0x18;
		upoint[82] = 0x3C;
		upoint[83] = 0x7E;
		upoint[84] = 0x7E;
		upoint[85] = 0x3C;
		upoint[86] = 0x18;
		upoint[89] = 0x18;
		upoint[90] = 0x24;
		upoint[91] = 0x4A;
		upoint[92] = 0x46;
		upoint[93] = 0x24;
		upoint[94] = 0x18;
		upoint[97] = 0x18;
		upoint[98] = 0x24;
		upoint[99] = 0x42;
		upoint[100] = 0x42;
		upoint[101] = 0x24;
		upoint[102] = 0x18;
		upoint[106] = 0x18;
		upoint[107] = 0x3C;
		upoint[108] = 0x3C;
		upoint[109] = 0x18;
		upoint[120] = 0x18;
		upoint[121] = 0x3C;
		upoint[122] = 0x7E;
		upoint[123] = (byte)0xFF;
		upoint[124] = (byte)0xFF;
		upoint[125] = 0x7E;
		upoint[126] = 0x3C;
		upoint[127] = 0x18;
		upoint[129] = 0x18;
		upoint[130] = 0x24;
		upoint[131] = 0x4A;
		upoint[132] = 0x46;
		upoint[133] = 0x24;
		upoint[134] = 0x18;
		upoint[137] = 0x18;
		upoint[138] = 0x24;
		upoint[139] = 0x42;
		upoint[140] = 0x42;
		upoint[141] = 0x24;
		upoint[142] = 0x18;
		upoint[144] = 0x18;
		upoint[145] = 0x24;
		upoint[146] = 0x5A;
		upoint[147] = (byte)0xBD;
		upoint[148] = (byte)0xBD;
		upoint[149] = 0x5A;
		upoint[150] = 0x24;
		upoint[151] = 0x18;
		upoint[161] = 0x18;
		upoint[162] = 0x3C;
		upoint[163] = 0x7E;
		upoint[164] = 0x7E;
		upoint[165] = 0x3C;
		upoint[166] = 0x18;
		upoint[169] = 0x18;
		upoint[170] = 0x24;
		upoint[171] = 0x4A;
		upoint[172] = 0x46;
		upoint[173] = 0x24;
		upoint[174] = 0x18;
		upoint[177] = 0x18;
		upoint[178] = 0x24;
		upoint[179] = 0x42;
		upoint[180] = 0x42;
		upoint[181] = 0x24;
		upoint[182] = 0x18;
		upoint[186] = 0x18;
		upoint[187] = 0x3C;
		upoint[188] = 0x3C;
		upoint[189] = 0x18;
		upoint[193] = 0x18;
		upoint[194] = 0x3C;
		upoint[195] = 0x7E;
		upoint[196] = 0x7E;
		upoint[197] = 0x3C;
		upoint[198] = 0x18;
		upoint[200] = 0x18;
		upoint[201] = 0x3C;
		upoint[202] = 0x7E;
		upoint[203] = (byte)0xFF;
		upoint[204] = (byte)0xFF;
		upoint[205] = 0x7E;
		upoint[206] = 0x3C;
		upoint[207] = 0x18;
		upoint[209] = 0x18;
		upoint[210] = 0x24;
		upoint[211] = 0x4A;
		upoint[212] = 0x46;
		upoint[213] = 0x24;
		upoint[214] = 0x18;
		upoint[217] = 0x18;
		upoint[218] = 0x24;
		upoint[219] = 0x42;
		upoint[220] = 0x42;
		upoint[221] = 0x24;
		upoint[222] = 0x18;
		upoint[224] = 0x18;
		upoint[225] = 0x24;
		upoint[226] = 0x5A;
		upoint[227] = (byte)0xBD;
		upoint[228] = (byte)0xBD;
		upoint[229] = 0x5A;
		upoint[230] = 0x24;
		upoint[231] = 0x18;
		upoint[232] = 0x18;
		upoint[233] = 0x3C;
		upoint[234] = 0x7E;
		upoint[235] = (byte)0xFF;
		upoint[236] = (byte)0xFF;
		upoint[237] = 0x7E;
		upoint[238] = 0x3C;
		upoint[239] = 0x18;
		upoint[241] = 0x18;
		upoint[242] = 0x3C;
		upoint[243] = 0x7E;
		upoint[244] = 0x7E;
		upoint[245] = 0x3C;
		upoint[246] = 0x18;
		upoint[250] = 0x18;
		upoint[251] = 0x3C;
		upoint[252] = 0x3C;
		upoint[253] = 0x18;
		upoint[257] = 0x18;
		upoint[258] = 0x3C;
		upoint[259] = 0x76;
		upoint[260] = 0x7A;
		upoint[261] = 0x3C;
		upoint[262] = 0x18;
		upoint[266] = 0x18;
		upoint[267] = 0x3C;
		upoint[268] = 0x3C;
		upoint[269] = 0x18;
		upoint[275] = 0x08;
		upoint[276] = 0x04;
		upoint[280] = 0x18;
		upoint[281] = 0x3C;
		upoint[282] = 0x7E;
		upoint[283] = (byte)0xFF;
		upoint[284] = (byte)0xFF;
		upoint[285] = 0x7E;
		upoint[286] = 0x3C;
		upoint[287] = 0x18;
		upoint[288] = 0x18;
		upoint[289] = 0x24;
		upoint[290] = 0x5A;
		upoint[291] = (byte)0xBD;
		upoint[292] = (byte)0xBD;
		upoint[293] = 0x5A;
		upoint[294] = 0x24;
		upoint[295] = 0x18;
		upoint[296] = 0x18;
		upoint[297] = 0x3C;
		upoint[298] = 0x7E;
		upoint[299] = (byte)0xF7;
		upoint[300] = (byte)0xFB;
		upoint[301] = 0x7E;
		upoint[302] = 0x3C;
		upoint[303] = 0x18;
		upoint[304] = 0x18;
		upoint[305] = 0x24;
		upoint[306] = 0x5A;
		upoint[307] = (byte)0xBD;
		upoint[308] = (byte)0xBD;
		upoint[309] = 0x5A;
		upoint[310] = 0x24;
		upoint[311] = 0x18;
		upoint[315] = 0x08;
		upoint[316] = 0x04;
		upoint[321] = 0x18;
		upoint[322] = 0x3C;
		upoint[323] = 0x7E;
		upoint[324] = 0x7E;
		upoint[325] = 0x3C;
		upoint[326] = 0x18;
		upoint[329] = 0x18;
		upoint[330] = 0x3C;
		upoint[331] = 0x7E;
		upoint[332] = 0x7E;
		upoint[333] = 0x3C;
		upoint[334] = 0x18;
		upoint[337] = 0x18;
		upoint[338] = 0x24;
		upoint[339] = 0x42;
		upoint[340] = 0x42;
		upoint[341] = 0x24;
		upoint[342] = 0x18;
		upoint[345] = 0x18;
		upoint[346] = 0x3C;
		upoint[347] = 0x7E;
		upoint[348] = 0x7E;
		upoint[349] = 0x3C;
		upoint[350] = 0x18;
		upoint[354] = 0x18;
		upoint[355] = 0x34;
		upoint[356] = 0x38;
		upoint[357] = 0x18;
		upoint[360] = 0x18;
		upoint[361] = 0x3C;
		upoint[362] = 0x7E;
		upoint[363] = (byte)0xFF;
		upoint[364] = (byte)0xFF;
		upoint[365] = 0x7E;
		upoint[366] = 0x3C;
		upoint[367] = 0x18;
		upoint[368] = 0x18;
		upoint[369] = 0x3C;
		upoint[370] = 0x7E;
		upoint[371] = (byte)0xFF;
		upoint[372] = (byte)0xFF;
		upoint[373] = 0x7E;
		upoint[374] = 0x3C;
		upoint[375] = 0x18;
		upoint[377] = 0x18;
		upoint[378] = 0x24;
		upoint[379] = 0x42;
		upoint[380] = 0x42;
		upoint[381] = 0x24;
		upoint[382] = 0x18;
		upoint[384] = 0x18;
		upoint[385] = 0x3C;
		upoint[386] = 0x7E;
		upoint[387] = (byte)0xFF;
		upoint[388] = (byte)0xFF;
		upoint[389] = 0x7E;
		upoint[390] = 0x3C;
		upoint[391] = 0x18;
		upoint[392] = 0x18;
		upoint[393] = 0x24;
		upoint[394] = 0x5A;
		upoint[395] = (byte)0xB5;
		upoint[396] = (byte)0xB9;
		upoint[397] = 0x5A;
		upoint[398] = 0x24;
		upoint[399] = 0x18;
		upoint[400] = 0x18;
		upoint[401] = 0x18;
		upoint[402] = 0x18;
		upoint[403] = (byte)0xFF;
		upoint[404] = (byte)0xFF;
		upoint[405] = 0x18;
		upoint[406] = 0x18;
		upoint[407] = 0x18;
		upoint[408] = 0x08;
		upoint[409] = 0x08;
		upoint[410] = 0x08;
		upoint[411] = 0x01;
		upoint[412] = (byte)0xEF;
		upoint[413] = 0x08;
		upoint[414] = 0x08;
		upoint[415] = 0x18;
		upoint[416] = 0x08;
		upoint[417] = 0x08;
		upoint[418] = 0x08;
		upoint[419] = 0x01;
		upoint[420] = (byte)0xEF;
		upoint[421] = 0x08;
		upoint[422] = 0x08;
		upoint[423] = 0x18;
		upoint[424] = 0x10;
		upoint[425] = 0x10;
		upoint[426] = 0x10;
		upoint[427] = (byte)0xFE;
		upoint[428] = 0x10;
		upoint[429] = 0x10;
		upoint[430] = 0x10;
		upoint[432] = 0x18;
		upoint[433] = 0x18;
		upoint[434] = 0x18;
		upoint[435] = (byte)0xFF;
		upoint[436] = (byte)0xFF;
		upoint[437] = 0x18;
		upoint[438] = 0x18;
		upoint[439] = 0x18;
		upoint[440] = 0x18;
		upoint[441] = 0x18;
		upoint[442] = 0x18;
		upoint[443] = (byte)0xFF;
		upoint[444] = (byte)0xFF;
		upoint[445] = 0x18;
		upoint[446] = 0x18;
		upoint[447] = 0x18;
		upoint[448] = 0x08;
		upoint[449] = 0x08;
		upoint[450] = 0x08;
		upoint[451] = 0x01;
		upoint[452] = (byte)0xEF;
		upoint[453] = 0x08;
		upoint[454] = 0x08;
		upoint[455] = 0x18;
		upoint[456] = 0x08;
		upoint[457] = 0x08;
		upoint[458] = 0x08;
		upoint[459] = 0x01;
		upoint[460] = (byte)0xEF;
		upoint[461] = 0x08;
		upoint[462] = 0x08;
		upoint[463] = 0x18;
		upoint[464] = 0x10;
		upoint[465] = 0x10;
		upoint[466] = 0x10;
		upoint[467] = (byte)0xFE;
		upoint[468] = 0x10;
		upoint[469] = 0x10;
		upoint[470] = 0x10;
		upoint[472] = 0x18;
		upoint[473] = 0x18;
		upoint[474] = 0x18;
		upoint[475] = (byte)0xFF;
		upoint[476] = (byte)0xFF;
		upoint[477] = 0x18;
		upoint[478] = 0x18;
		upoint[479] = 0x18;
		upoint[480] = 0x18;
		upoint[481] = 0x18;
		upoint[482] = 0x18;
		upoint[483] = (byte)0xFF;
		upoint[484] = (byte)0xFF;
		upoint[485] = 0x18;
		upoint[486] = 0x18;
		upoint[487] = 0x18;
		upoint[488] = 0x18;
		upoint[489] = 0x18;
		upoint[490] = 0x18;
		upoint[491] = (byte)0xFF;
		upoint[492] = (byte)0xFF;
		upoint[493] = 0x18;
		upoint[494] = 0x18;
		upoint[495] = 0x18;
		upoint[496] = 0x08;
		upoint[497] = 0x08;
		upoint[498] = 0x08;
		upoint[499] = 0x01;
		upoint[500] = (byte)0xEF;
		upoint[501] = 0x08;
		upoint[502] = 0x08;
		upoint[503] = 0x18;
		upoint[504] = 0x10;
		upoint[505] = 0x10;
		upoint[506] = 0x10;
		upoint[507] = (byte)0xFE;
		upoint[508] = 0x10;
		upoint[509] = 0x10;
		upoint[510] = 0x10;
		upoint[512] = 0x08;
		upoint[513] = 0x08;
		upoint[514] = 0x08;
		upoint[515] = 0x01;
		upoint[516] = (byte)0xEF;
		upoint[517] = 0x08;
		upoint[518] = 0x08;
		upoint[519] = 0x18;
		upoint[520] = 0x18;
		upoint[521] = 0x18;
		upoint[522] = 0x18;
		upoint[523] = (byte)0xFF;
		upoint[524] = (byte)0xFF;
		upoint[525] = 0x18;
		upoint[526] = 0x18;
		upoint[527] = 0x18;
		upoint[528] = 0x18;
		upoint[529] = 0x18;
		upoint[530] = 0x18;
		upoint[531] = (byte)0xFF;
		upoint[532] = (byte)0xFF;
		upoint[533] = 0x18;
		upoint[534] = 0x18;
		upoint[535] = 0x18;
		upoint[536] = 0x08;
		upoint[537] = 0x08;
		upoint[538] = 0x08;
		upoint[539] = 0x01;
		upoint[540] = (byte)0xEF;
		upoint[541] = 0x08;
		upoint[542] = 0x08;
		upoint[543] = 0x18;
		upoint[544] = 0x10;
		upoint[545] = 0x10;
		upoint[546] = 0x10;
		upoint[547] = (byte)0xFE;
		upoint[548] = 0x10;
		upoint[549] = 0x10;
		upoint[550] = 0x10;
		upoint[552] = 0x08;
		upoint[553] = 0x08;
		upoint[554] = 0x08;
		upoint[555] = 0x01;
		upoint[556] = (byte)0xEF;
		upoint[557] = 0x08;
		upoint[558] = 0x08;
		upoint[559] = 0x18;
		upoint[561] = 0x0F;
		upoint[562] = 0x0F;
		upoint[563] = 0x0F;
		upoint[564] = 0x0F;
		upoint[565] = 0x0F;
		upoint[566] = 0x0F;
		upoint[567] = (byte)0xFF;
		upoint[569] = 0x0F;
		upoint[570] = 0x08;
		upoint[571] = 0x08;
		upoint[572] = 0x08;
		upoint[573] = 0x08;
		upoint[574] = 0x08;
		upoint[575] = (byte)0xF8;
		upoint[578] = 0x07;
		upoint[579] = 0x07;
		upoint[580] = 0x07;
		upoint[581] = 0x07;
		upoint[582] = 0x07;
		upoint[583] = 0x07;
		upoint[601] = (byte)0xF0;
		upoint[602] = (byte)0xF0;
		upoint[603] = (byte)0xF0;
		upoint[604] = (byte)0xF0;
		upoint[605] = (byte)0xF0;
		upoint[606] = (byte)0xF0;
		upoint[607] = (byte)0xFF;
		upoint[609] = (byte)0xF0;
		upoint[610] = 0x10;
		upoint[611] = 0x10;
		upoint[612] = 0x10;
		upoint[613] = 0x10;
		upoint[614] = 0x10;
		upoint[615] = 0x1F;
		upoint[618] = (byte)0xE0;
		upoint[619] = (byte)0xE0;
		upoint[620] = (byte)0xE0;
		upoint[621] = (byte)0xE0;
		upoint[622] = (byte)0xE0;
		upoint[623] = (byte)0xE0;
		upoint[640] = (byte)0xFF;
		upoint[641] = (byte)0xFF;
		upoint[642] = (byte)0xFF;
		upoint[643] = (byte)0xFF;
		upoint[644] = (byte)0xFF;
		upoint[645] = (byte)0xFF;
		upoint[646] = (byte)0xFF;
		upoint[647] = (byte)0xFF;
		upoint[648] = (byte)0x80;
		upoint[649] = (byte)0x80;
		upoint[650] = (byte)0x80;
		upoint[651] = (byte)0x80;
		upoint[652] = (byte)0x80;
		upoint[653] = (byte)0x80;
		upoint[654] = (byte)0x80;
		upoint[655] = (byte)0xFF;
		upoint[656] = 0x7F;
		upoint[657] = 0x7F;
		upoint[658] = 0x7F;
		upoint[659] = 0x7F;
		upoint[660] = 0x7F;
		upoint[661] = 0x7F;
		upoint[662] = 0x7F;
		upoint[680] = (byte)0xFF;
		upoint[681] = (byte)0xFF;
		upoint[682] = (byte)0xFF;
		upoint[683] = (byte)0xFF;
		upoint[684] = (byte)0xFF;
		upoint[685] = (byte)0xFF;
		upoint[686] = (byte)0xFF;
		upoint[687] = (byte)0xFF;
		upoint[688] = 0x01;
		upoint[689] = 0x01;
		upoint[690] = 0x01;
		upoint[691] = 0x01;
		upoint[692] = 0x01;
		upoint[693] = 0x01;
		upoint[694] = 0x01;
		upoint[695] = (byte)0xFF;
		upoint[696] = (byte)0xFE;
		upoint[697] = (byte)0xFE;
		upoint[698] = (byte)0xFE;
		upoint[699] = (byte)0xFE;
		upoint[700] = (byte)0xFE;
		upoint[701] = (byte)0xFE;
		upoint[702] = (byte)0xFE;
		UPOINT_CHR = upoint;
	}

	static {
		// In each row byte, bit 7 is the leftmost pixel, because SHIFT_PUT shifts right by x&7 to
		// move a pattern toward higher x.
		RFLM_CHR1 = new byte[]{(byte)0x7F,(byte)0xFE,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0x80 };
		RFLM_CHR2 = new byte[8];
		RFLM_CHR2[0] = (byte)0xFF;RFLM_CHR2[1] = (byte)0xFF;RFLM_CHR2[2] = 0x00;RFLM_CHR2[3] = 0x00;RFLM_CHR2[4] = 0x00;RFLM_CHR2[5] = 0x00;RFLM_CHR2[6] = 0x00;RFLM_CHR2[7] = 0x00;
		RFLM_CHR3 = new byte[]{(byte)0xFE,(byte)0x7F,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x01 };
		RFLM_CHR4 = new byte[]{(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0 };
		RFLM_CHR5 = new byte[]{(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03,(byte)0x03 };
		RFLM_CHR6 = new byte[]{(byte)0x80,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xC0,(byte)0xFE,(byte)0x7F };
		RFLM_CHR7 = new byte[8];
		RFLM_CHR7[0] = 0x00;RFLM_CHR7[1] = 0x00;RFLM_CHR7[2] = 0x00;RFLM_CHR7[3] = 0x00;RFLM_CHR7[4] = 0x00;RFLM_CHR7[5] = 0x00;RFLM_CHR7[6] = (byte)0xFF;RFLM_CHR7[7] = (byte)0xFF;
		RFLM_CHR8 = new byte[]{0x01,0x03,0x03,0x03,0x03,0x03,0x7F,(byte)0xFE };
		// Both counters start at zero, so the first REDU_FLAME call draws with FRAME_CNT at 1.
		FRAME_CNT = 0;
		ANM_UNIT = 0;
	}

    //･1画面ﾏｯﾌﾟ
	static void REDU_MAP() {
        // W_SUB and WRITE_2 both compute their 32-byte segment length as MAPING_X/4, so this value
        // fixes the layout of Work.TEMP_BUFF.
        Work.MAPING_X = 128;
		int mapAdr = 0;
		// 1282 is 16*80+2, which is scanline 16 and byte column 2 when each scanline is 80 bytes.
		// The same origin is used by every drawing method here.
		int vrAdr = 1282;
		for (int loopY = 0; loopY < 128; ++loopY) {
			int localMapAdr = mapAdr;
			int wMapAdr = 0;
			// Each pass fills one output byte per plane row from four map cells of 2 pixels each,
			// so 32 passes cover 128 cells, which is 256 pixels or 32 bytes.
			for (int xloop = 0; xloop < (Work.MAPING_X/4); ++xloop) {
				for (int xsub = 0; xsub < 4; ++xsub) {
					// The value read is used as a chip number, and W_SUB multiplies it by 128 to
					// find the chip.
					int data = Z80.getAL(Work.MAP_TOP,localMapAdr++);
					// All four calls use the same wMapAdr, and each call shifts in 2 bits. After
					// four calls the 8 bits are all new, so TEMP_BUFF never needs clearing between
					// rows.
					W_SUB(data, Work.TEMP_BUFF, wMapAdr);
				}
				wMapAdr++;
			}
			// Writes the eight 32-byte segments built for this map row.
			WRITE_2(vrAdr);
			// Each map row takes two scanlines, so 128 map rows fill 256 scanlines.
			vrAdr += 80*2;
			// Work.MAP_MAX_X2 is the stride between map rows, and only the first 128 cells of each
			// row are read.
			mapAdr += Work.MAP_MAX_X2;
		}
		// None of the target colors 0x08, 0x09 and 0x0A is also a source color, so no pixel is
		// remapped twice and the order of these calls does not matter.
		RMAP_COLCNG(0x03,0x08);
		RMAP_COLCNG(0x04,0x09);
		RMAP_COLCNG(0x05,0x0A);
		RMAP_COLCNG(0x06,0x09);

		RMAP_COLCNG(0x0B,0x08);
		RMAP_COLCNG(0x0C,0x0A);
		RMAP_COLCNG(0x0D,0x0A);
		RMAP_COLCNG(0x0E,0x0A);

		// The saved copy is taken after the recoloring, so REDUMAP_BACK restores the recolored
		// image.
		REDUMAP_KEEP();
	}

	/**
	 * Passes the reduced-map origin 1282 and the sizes 32 and 128 to Vram.COLOR_CHANGE, together
	 * with the two colors.
	 */
	static void RMAP_COLCNG(int Col1, int Col2) {
		Vram.COLOR_CHANGE(1282,32,128,Col1,Col2);
	}

	// Shifts the top two pixels of chip rows 0 and 6 of each plane into the reduced map buffer
	static void W_SUB(int data, byte[] WORK, int WorkAdr) {
		// A chip takes 128 bytes, made of four planes of 32 bytes. For example, chip 3 starts at
		// 384 and its planes start at 384, 416, 448 and 480.
		int chipAdr=128*data;
		int planeSize=32;
		int LOOP=Work.MAPING_X/4;
		for (int i=0;i<4;++i) {

			int data2 = Work.CHIP_TOP[chipAdr];
			if ((data2&0b10000000)!=0) {
				// The compound shift widens the byte to int and narrows it back, so the old bit 7
				// is dropped on each shift.
				WORK[WorkAdr]<<=1;
				WORK[WorkAdr]+=1;
			} else {
				WORK[WorkAdr]<<=1;
			}
			if ((data2&0b01000000)!=0) {
				WORK[WorkAdr]<<=1;
				WORK[WorkAdr]+=1;
			} else {
				WORK[WorkAdr]<<=1;
			}
			// Steps to the next 32-byte segment, so plane i's first row goes to wMapAdr+64*i and
			// its second row to wMapAdr+64*i+32. For example, with wMapAdr 5, plane 1 goes to 69
			// and 101.
			WorkAdr+=LOOP;

			// The second output scanline of the block comes from this chip byte instead of the one
			// at chipAdr.
			data2 = Work.CHIP_TOP[chipAdr+6];
			if ((data2&0b10000000)!=0) {
				WORK[WorkAdr]<<=1;
				WORK[WorkAdr]+=1;
			} else {
				WORK[WorkAdr]<<=1;
			}
			if ((data2&0b01000000)!=0) {
				WORK[WorkAdr]<<=1;
				WORK[WorkAdr]+=1;
			} else {
				WORK[WorkAdr]<<=1;
			}

 			chipAdr+=planeSize;
			WorkAdr+=LOOP;
		}
	}

	/**
	 * Copies TEMP_BUFF plane by plane, two scanlines per plane. The loop assumes
	 * Vram._p_max/Vram._plane is four, matching the four planes W_SUB produces.
	 */
	static void WRITE_2(int VramAdr) {
		byte[] vram = Vram.vram_act;
		int j=0;
		int LOOP=Work.MAPING_X/4;

		for (int plane=0; plane<Vram._p_max;plane+=Vram._plane) {
			// The first 32-byte segment of the plane goes to the given scanline.
			System.arraycopy(Work.TEMP_BUFF, j, vram, VramAdr+plane, LOOP);
			j+=LOOP;
			// The second segment goes 80 bytes further, which is the next scanline of the same
			// plane.
			System.arraycopy(Work.TEMP_BUFF, j, vram, VramAdr+plane+80, LOOP);
			j+=LOOP;
		}
	}

	////////////////////////////////ﾕﾆｯﾄﾏｰｶ////////////////////////////////
	static void REDU_UNIT() {
		// Restoring the saved background first erases the markers drawn on the previous call
		// before new ones are placed.
		REDUMAP_BACK();
		// Friendly and enemy unit markers are drawn with animation on.
		ANM_UNIT = 1;
		for (int yloop=0;yloop<8;++yloop) {
			Work.UNIT_S fu = Work.F_UNIT[yloop];
			UNIT_MARK_UNIT(fu);
		}
		for (int yloop=0;yloop<64;++yloop) {
			Work.UNIT_S eu = Work.E_UNIT[yloop];
			UNIT_MARK_UNIT(eu);
		}
		for (int yloop=0;yloop<20;++yloop) {
			Work.ENEMYS me = Work.ENEWOK[yloop];
			// Only entries with bit 0 of EXIST set are drawn.
			if (Z80._BIT(0,me.EXIST)!=0) {
				// Unlike unit positions, these coordinates are reduced by an extra 16 as well as
				// the view origin.
				int X = (me.EPOSX) - (16 + Work.RMAP_TOPX);
				int Y = (me.EPOSY) - (16 + Work.RMAP_TOPY);
				// Objects sized 4x4 get the animated glyph 6, so 7 is shown on alternate phases.
				if(me.SIZE_X==4&&me.SIZE_Y==4) {
					ANM_UNIT = 1;
					UNIT_MARK(X,Y,6);
				}else {
					ANM_UNIT = 0;
					// Larger objects get the fixed glyphs 14 to 17 as a 2x2 block spaced 8 pixels
					// apart. Objects that are neither 4x4 nor at least 16 tall get no marker.
					if (me.SIZE_Y>=16) {
						UNIT_MARK(X+8,Y+4,14);
						UNIT_MARK(X+16,Y+4,15);
						UNIT_MARK(X+8,Y+12,16);
						UNIT_MARK(X+16,Y+12,17);
					}
				}
			}
		}
	}

	/**
	 * Draws up to three markers for one unit: its own position, its mark position, and a second
	 * position when bit 4 of UN_ATTR is set. An ID of 0 means an empty slot.
	 */
	static void UNIT_MARK_UNIT(Work.UNIT_S me) {

		if (me.UN_ID==0) {
			return;
		}

		int AX = (me.UN_X) - Work.RMAP_TOPX;
		int AY = (me.UN_Y) - Work.RMAP_TOPY;

		int G = -1;
		if (me.UN_CHR<1000) {				//自軍
			// The unit is compared by reference with the one returned by Work._COM_UNITADR, which
			// gets glyph 2 while other own units get glyph 4.
			G = (me==Work._COM_UNITADR()) ? 2 : 4;
		} else {							//敵
 			// Enemies with bit 7 of CMD_AI set get no position marker, though the HATO marker
 			// below can still be drawn.
 			if (Z80._BIT(7,me.CMD_AI)==0) {
				G = 0;
			}
		}
		if (G!=-1) {
			UNIT_MARK(AX,AY,G);
		}

		if (me.UN_CHR<1000) {
			// A mark at (0,0) is treated as no mark, so that position can never be shown.
			if (me.MARK_X!=0||me.MARK_Y!=0) {
				// Mark coordinates are doubled before the view origin is subtracted.
				AX = (me.MARK_X*2) - Work.RMAP_TOPX;
				AY = (me.MARK_Y*2) - Work.RMAP_TOPY;
				G = (me==Work._COM_UNITADR()) ? 12 : 10;
				UNIT_MARK(AX,AY,G);
			}
		}
		if (Z80._BIT(4,me.UN_ATTR)!=0) {
			// HATO coordinates are doubled in the same way and drawn with glyph 8.
			AX = (me.HATO_X*2) - Work.RMAP_TOPX;
			AY = (me.HATO_Y*2) - Work.RMAP_TOPY;
			G = 8;
			UNIT_MARK(AX,AY,G);
		}
	}

	/**
	 * Draws glyph g at pixel position (x,y) relative to the window origin at 1282.
	 */
	static void UNIT_MARK(int x, int y, int g) {
		// Anything outside the 192x192 window is skipped entirely rather than clipped.
		if (x<0||x>=192) {return;}
		if (y<0||y>=192) {return;}
		// Clamping keeps the 8 rows inside the window. For example, y=190 becomes 184, and x=188
		// becomes 185, which is byte column 23, the last of the 24.
		int AX=(x>=(192-7))?(192-7):x;
		int AY=(y>=(192-8))?(192-8):y;

		int GC=g;
		// When ANM_UNIT is set, the glyph after g is shown while bit 2 of FRAME_CNT is clear. For
		// example, with g=4, FRAME_CNT 3 gives glyph 5 (addr 200) and FRAME_CNT 5 gives glyph 4
		// (addr 160).
		if (ANM_UNIT!=0) {
			if ((FRAME_CNT&4)==0) {
				++GC;
			}
		}

		int addr=(GC*40);
		// x is divided by 8 with no bit shift, so markers snap to 8-pixel columns. For example,
		// x=13 lands in byte column 1, the same as x=8.
		int HL=(AY*80) + (AX/8)+1282;
		GRCG egc=new GRCG(0);

		// The five 8-byte blocks of the glyph are written in order, each with its own GRCG mode.
		// WRT1_8 returns the advanced address, so the blocks are read one after another.
		egc._ON_MD(0,0xC0);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCE);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCD);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCB);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xC7);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
	}

	/**
	 * Writes 8 consecutive table bytes down one byte column, one per scanline, and returns the
	 * index after the last byte read.
	 */
	static int WRT1_8(GRCG egc, byte[] a, int addr,int HL) {
		for (int loopY = 8; loopY>0; --loopY) {
			egc.write(HL, a[addr++]);
			HL+=80;
		}
		return addr;
	}

	/////////////////////////////ﾌﾚｰﾑ////////////////////////////////////////
	static void REDU_FLAME() {
		// When Work.REDU_FORCE is nonzero, the counter does not advance and the frame is always
		// drawn.
		if (Work.REDU_FORCE==0) {
			++FRAME_CNT;
			// The counter wraps from 15 to 0, and drawing is skipped for counts 12 to 15, so the
			// frame is missing on 4 of every 16 calls.
			FRAME_CNT&=0b1111;
			if (FRAME_CNT>=12) {
				return;
			}
		}

		// The frame position is relative to the reduced-map window in the same way as the unit
		// markers.
		int AX = Work.MAP_X - Work.RMAP_TOPX;
		int AY = Work.MAP_Y - Work.RMAP_TOPY;
		// Color 0 is drawn one pixel down and right first, then the colored frame is drawn on top.
		// The frame uses color 5 when Work.CHASE_MODE is set and 7 otherwise.
		RFRAME_PUT(AX+1,AY+1,0);
		RFRAME_PUT(AX,AY,(Work.CHASE_MODE!=0)?5:7);
	}

	/**
	 * Puts four corner pieces with GRCG color G. For example, x=10 and y=20 place corners at
	 * (10,20), (50,20), (10,52) and (50,52).
	 */
	static void RFRAME_PUT(int x, int y, int G) {
		GRCG egc=new GRCG(G);
		SHIFT_PUT(egc,RFLM_CHR1,x,y);
		SHIFT_PUT(egc,RFLM_CHR3,x+48-8,y);
		SHIFT_PUT(egc,RFLM_CHR6,x,y+48-16);
		SHIFT_PUT(egc,RFLM_CHR8,x+48-8,y+48-16);
	}

	/**
	 * Draws an 8x8 one-byte-per-row pattern at any pixel x by splitting each row across two bytes.
	 * Positions beyond 184 on either axis, or below 0, are skipped.
	 */
	static void SHIFT_PUT(GRCG egc, byte[] a, int x, int y) {
		if (x<0||x>=192-8+1) {
			return;
		}
		if (y<0||y>=192-8+1) {
			return;
		}
		int HL=(y*80) + (x/8)+1282;
		// BC is the bit offset of x inside its byte, from 0 to 7.
		int BC=x&0b111;
		for (int loopY=0;loopY<8;++loopY) {
			int data = 0xFF&a[loopY];
			// For example, with row 0xFF and BC=3, L is 0x1F and H is 0xE0. When BC is 0, H is
			// always 0, because the row is shifted left by 8 and masked.
			int L = 0xFF&data>>BC;
			int H = 0xFF&(data<<(8-BC));
			egc.write(HL,(byte)L);
			HL++;
			egc.write(HL,(byte)H);
			// HL has already moved one byte right, so adding 79 lands on the first byte of the
			// next scanline.
			HL+=(80-1);
		}
	}

	//////////////////////////////////////////////////////////////////////
	//ﾏｯﾌﾟｾｰﾌﾞ
		static void REDU_PSET(int X,int Y) {
		// Plots color 13 at (X,Y) from origin 1282, calls Vram.ACT_, and repeats both steps before
		// Tool.INPUT_ is called.
		PSet.PSET_(1282, X, Y, 13);
 		Vram.ACT_();
		PSet.PSET_(1282, X, Y, 13);
		Vram.ACT_();
		Tool.INPUT_();
	}

	/**
	 * Copies 256 scanlines of 32 bytes from each of four planes into Work.PMEM_PAGE. Each plane
	 * takes 0x2000 bytes, one after another.
	 */
	static void REDUMAP_KEEP() {

		int vram = 1282;
		int pmem = 0x0;

		byte[] VRAM2 = Vram.vram_act;
		// VRAM planes are 0x8000 bytes apart, so k takes the values 0, 0x8000, 0x10000 and
		// 0x18000.
		for (int k=0;k<0x20000;k+=0x8000) {
			int vram2 = vram+k;
			for (int yloop=0;yloop<256;++yloop) {
				for (int xloop=0;xloop<32;++xloop) {
					// Rows are packed at 32 bytes each, which is the stride REDUMAP_BACK uses when
					// reading back.
					Work.PMEM_PAGE[pmem++] = VRAM2[vram2+xloop];
				}
				vram2+=80;
			}
		}
	}

	/**
	 * Copies a 192x192 window (24 bytes wide) from the saved image back to VRAM origin 1282 for
	 * all four planes. It relies on REDUMAP_KEEP having filled Work.PMEM_PAGE.
	 */
	static void REDUMAP_BACK() {
		// The start is a row offset plus a byte column. For example, RMAP_TOPY=10 and RMAP_TOPX=40
		// give 320+5=325. RMAP_TOPX is truncated to a multiple of 8 pixels.
		int pmem = ( (Work.RMAP_TOPY*32) + (Work.RMAP_TOPX/8) );
		int vram = 1282;

		byte[] VRAM2 = Vram.vram_act;
		for (int k=0;k<0x20000;k+=0x8000) {
			int pmem2=pmem;
			int vram2=vram+k;
			for (int loopY=0;loopY<192;++loopY) {
				for (int loopX=0;loopX<(192/8);++loopX) {
					VRAM2[vram2+loopX]=Work.PMEM_PAGE[pmem2+loopX];
				}
				vram2+=80;
				pmem2+=32;
			}
			// Steps to the next plane in the saved image, matching the 0x2000 bytes REDUMAP_KEEP
			// writes per plane.
			pmem+=(0x2000);
		}
	}
}
