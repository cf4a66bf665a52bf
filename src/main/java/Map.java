public class Map {
	static byte[] UPOINT_CHR;
	static byte[] RFLM_CHR1,RFLM_CHR2,RFLM_CHR3,RFLM_CHR4,RFLM_CHR5,RFLM_CHR6,RFLM_CHR7,RFLM_CHR8;
	static int FRAME_CNT,ANM_UNIT;
	
	static {
		byte[] upoint = new byte[720];
		upoint[0 + 1] = 0x18;
		upoint[0 + 2] = 0x3C;
		upoint[0 + 3] = 0x7E;
		upoint[0 + 4] = 0x7E;
		upoint[0 + 5] = 0x3C;
		upoint[0 + 6] = 0x18;
		upoint[0 + 9] = 0x18;
		upoint[0 + 10] = 0x24;
		upoint[0 + 11] = 0x42;
		upoint[0 + 12] = 0x42;
		upoint[0 + 13] = 0x24;
		upoint[0 + 14] = 0x18;
		upoint[0 + 18] = 0x18;
		upoint[0 + 19] = 0x3C;
		upoint[0 + 20] = 0x3C;
		upoint[0 + 21] = 0x18;
		upoint[0 + 35] = 0x08;
		upoint[0 + 36] = 0x04;
		upoint[0 + 40] = 0x18;
		upoint[0 + 41] = 0x3C;
		upoint[0 + 42] = 0x7E;
		upoint[0 + 43] = (byte)0xFF;
		upoint[0 + 44] = (byte)0xFF;
		upoint[0 + 45] = 0x7E;
		upoint[0 + 46] = 0x3C;
		upoint[0 + 47] = 0x18;
		upoint[0 + 49] = 0x18;
		upoint[0 + 50] = 0x24;
		upoint[0 + 51] = 0x42;
		upoint[0 + 52] = 0x42;
		upoint[0 + 53] = 0x24;
		upoint[0 + 54] = 0x18;
		upoint[0 + 56] = 0x18;
		upoint[0 + 57] = 0x24;
		upoint[0 + 58] = 0x5A;
		upoint[0 + 59] = (byte)0xBD;
		upoint[0 + 60] = (byte)0xBD;
		upoint[0 + 61] = 0x5A;
		upoint[0 + 62] = 0x24;
		upoint[0 + 63] = 0x18;
		upoint[0 + 75] = 0x08;
		upoint[0 + 76] = 0x04;
		upoint[0 + 81] = 0x18;
		upoint[0 + 82] = 0x3C;
		upoint[0 + 83] = 0x7E;
		upoint[0 + 84] = 0x7E;
		upoint[0 + 85] = 0x3C;
		upoint[0 + 86] = 0x18;
		upoint[0 + 89] = 0x18;
		upoint[0 + 90] = 0x24;
		upoint[0 + 91] = 0x4A;
		upoint[0 + 92] = 0x46;
		upoint[0 + 93] = 0x24;
		upoint[0 + 94] = 0x18;
		upoint[0 + 97] = 0x18;
		upoint[0 + 98] = 0x24;
		upoint[0 + 99] = 0x42;
		upoint[0 + 100] = 0x42;
		upoint[0 + 101] = 0x24;
		upoint[0 + 102] = 0x18;
		upoint[0 + 106] = 0x18;
		upoint[0 + 107] = 0x3C;
		upoint[0 + 108] = 0x3C;
		upoint[0 + 109] = 0x18;
		upoint[0 + 120] = 0x18;
		upoint[0 + 121] = 0x3C;
		upoint[0 + 122] = 0x7E;
		upoint[0 + 123] = (byte)0xFF;
		upoint[0 + 124] = (byte)0xFF;
		upoint[0 + 125] = 0x7E;
		upoint[0 + 126] = 0x3C;
		upoint[0 + 127] = 0x18;
		upoint[0 + 129] = 0x18;
		upoint[0 + 130] = 0x24;
		upoint[0 + 131] = 0x4A;
		upoint[0 + 132] = 0x46;
		upoint[0 + 133] = 0x24;
		upoint[0 + 134] = 0x18;
		upoint[0 + 137] = 0x18;
		upoint[0 + 138] = 0x24;
		upoint[0 + 139] = 0x42;
		upoint[0 + 140] = 0x42;
		upoint[0 + 141] = 0x24;
		upoint[0 + 142] = 0x18;
		upoint[0 + 144] = 0x18;
		upoint[0 + 145] = 0x24;
		upoint[0 + 146] = 0x5A;
		upoint[0 + 147] = (byte)0xBD;
		upoint[0 + 148] = (byte)0xBD;
		upoint[0 + 149] = 0x5A;
		upoint[0 + 150] = 0x24;
		upoint[0 + 151] = 0x18;
		upoint[0 + 161] = 0x18;
		upoint[0 + 162] = 0x3C;
		upoint[0 + 163] = 0x7E;
		upoint[0 + 164] = 0x7E;
		upoint[0 + 165] = 0x3C;
		upoint[0 + 166] = 0x18;
		upoint[0 + 169] = 0x18;
		upoint[0 + 170] = 0x24;
		upoint[0 + 171] = 0x4A;
		upoint[0 + 172] = 0x46;
		upoint[0 + 173] = 0x24;
		upoint[0 + 174] = 0x18;
		upoint[0 + 177] = 0x18;
		upoint[0 + 178] = 0x24;
		upoint[0 + 179] = 0x42;
		upoint[0 + 180] = 0x42;
		upoint[0 + 181] = 0x24;
		upoint[0 + 182] = 0x18;
		upoint[0 + 186] = 0x18;
		upoint[0 + 187] = 0x3C;
		upoint[0 + 188] = 0x3C;
		upoint[0 + 189] = 0x18;
		upoint[0 + 193] = 0x18;
		upoint[0 + 194] = 0x3C;
		upoint[0 + 195] = 0x7E;
		upoint[0 + 196] = 0x7E;
		upoint[0 + 197] = 0x3C;
		upoint[0 + 198] = 0x18;
		upoint[0 + 200] = 0x18;
		upoint[0 + 201] = 0x3C;
		upoint[0 + 202] = 0x7E;
		upoint[0 + 203] = (byte)0xFF;
		upoint[0 + 204] = (byte)0xFF;
		upoint[0 + 205] = 0x7E;
		upoint[0 + 206] = 0x3C;
		upoint[0 + 207] = 0x18;
		upoint[0 + 209] = 0x18;
		upoint[0 + 210] = 0x24;
		upoint[0 + 211] = 0x4A;
		upoint[0 + 212] = 0x46;
		upoint[0 + 213] = 0x24;
		upoint[0 + 214] = 0x18;
		upoint[0 + 217] = 0x18;
		upoint[0 + 218] = 0x24;
		upoint[0 + 219] = 0x42;
		upoint[0 + 220] = 0x42;
		upoint[0 + 221] = 0x24;
		upoint[0 + 222] = 0x18;
		upoint[0 + 224] = 0x18;
		upoint[0 + 225] = 0x24;
		upoint[0 + 226] = 0x5A;
		upoint[0 + 227] = (byte)0xBD;
		upoint[0 + 228] = (byte)0xBD;
		upoint[0 + 229] = 0x5A;
		upoint[0 + 230] = 0x24;
		upoint[0 + 231] = 0x18;
		upoint[0 + 232] = 0x18;
		upoint[0 + 233] = 0x3C;
		upoint[0 + 234] = 0x7E;
		upoint[0 + 235] = (byte)0xFF;
		upoint[0 + 236] = (byte)0xFF;
		upoint[0 + 237] = 0x7E;
		upoint[0 + 238] = 0x3C;
		upoint[0 + 239] = 0x18;
		upoint[0 + 241] = 0x18;
		upoint[0 + 242] = 0x3C;
		upoint[0 + 243] = 0x7E;
		upoint[0 + 244] = 0x7E;
		upoint[0 + 245] = 0x3C;
		upoint[0 + 246] = 0x18;
		upoint[0 + 250] = 0x18;
		upoint[0 + 251] = 0x3C;
		upoint[0 + 252] = 0x3C;
		upoint[0 + 253] = 0x18;
		upoint[0 + 257] = 0x18;
		upoint[0 + 258] = 0x3C;
		upoint[0 + 259] = 0x76;
		upoint[0 + 260] = 0x7A;
		upoint[0 + 261] = 0x3C;
		upoint[0 + 262] = 0x18;
		upoint[0 + 266] = 0x18;
		upoint[0 + 267] = 0x3C;
		upoint[0 + 268] = 0x3C;
		upoint[0 + 269] = 0x18;
		upoint[0 + 275] = 0x08;
		upoint[0 + 276] = 0x04;
		upoint[0 + 280] = 0x18;
		upoint[0 + 281] = 0x3C;
		upoint[0 + 282] = 0x7E;
		upoint[0 + 283] = (byte)0xFF;
		upoint[0 + 284] = (byte)0xFF;
		upoint[0 + 285] = 0x7E;
		upoint[0 + 286] = 0x3C;
		upoint[0 + 287] = 0x18;
		upoint[0 + 288] = 0x18;
		upoint[0 + 289] = 0x24;
		upoint[0 + 290] = 0x5A;
		upoint[0 + 291] = (byte)0xBD;
		upoint[0 + 292] = (byte)0xBD;
		upoint[0 + 293] = 0x5A;
		upoint[0 + 294] = 0x24;
		upoint[0 + 295] = 0x18;
		upoint[0 + 296] = 0x18;
		upoint[0 + 297] = 0x3C;
		upoint[0 + 298] = 0x7E;
		upoint[0 + 299] = (byte)0xF7;
		upoint[0 + 300] = (byte)0xFB;
		upoint[0 + 301] = 0x7E;
		upoint[0 + 302] = 0x3C;
		upoint[0 + 303] = 0x18;
		upoint[0 + 304] = 0x18;
		upoint[0 + 305] = 0x24;
		upoint[0 + 306] = 0x5A;
		upoint[0 + 307] = (byte)0xBD;
		upoint[0 + 308] = (byte)0xBD;
		upoint[0 + 309] = 0x5A;
		upoint[0 + 310] = 0x24;
		upoint[0 + 311] = 0x18;
		upoint[0 + 315] = 0x08;
		upoint[0 + 316] = 0x04;
		upoint[0 + 321] = 0x18;
		upoint[0 + 322] = 0x3C;
		upoint[0 + 323] = 0x7E;
		upoint[0 + 324] = 0x7E;
		upoint[0 + 325] = 0x3C;
		upoint[0 + 326] = 0x18;
		upoint[0 + 329] = 0x18;
		upoint[0 + 330] = 0x3C;
		upoint[0 + 331] = 0x7E;
		upoint[0 + 332] = 0x7E;
		upoint[0 + 333] = 0x3C;
		upoint[0 + 334] = 0x18;
		upoint[0 + 337] = 0x18;
		upoint[0 + 338] = 0x24;
		upoint[0 + 339] = 0x42;
		upoint[0 + 340] = 0x42;
		upoint[0 + 341] = 0x24;
		upoint[0 + 342] = 0x18;
		upoint[0 + 345] = 0x18;
		upoint[0 + 346] = 0x3C;
		upoint[0 + 347] = 0x7E;
		upoint[0 + 348] = 0x7E;
		upoint[0 + 349] = 0x3C;
		upoint[0 + 350] = 0x18;
		upoint[0 + 354] = 0x18;
		upoint[0 + 355] = 0x34;
		upoint[0 + 356] = 0x38;
		upoint[0 + 357] = 0x18;
		upoint[0 + 360] = 0x18;
		upoint[0 + 361] = 0x3C;
		upoint[0 + 362] = 0x7E;
		upoint[0 + 363] = (byte)0xFF;
		upoint[0 + 364] = (byte)0xFF;
		upoint[0 + 365] = 0x7E;
		upoint[0 + 366] = 0x3C;
		upoint[0 + 367] = 0x18;
		upoint[0 + 368] = 0x18;
		upoint[0 + 369] = 0x3C;
		upoint[0 + 370] = 0x7E;
		upoint[0 + 371] = (byte)0xFF;
		upoint[0 + 372] = (byte)0xFF;
		upoint[0 + 373] = 0x7E;
		upoint[0 + 374] = 0x3C;
		upoint[0 + 375] = 0x18;
		upoint[0 + 377] = 0x18;
		upoint[0 + 378] = 0x24;
		upoint[0 + 379] = 0x42;
		upoint[0 + 380] = 0x42;
		upoint[0 + 381] = 0x24;
		upoint[0 + 382] = 0x18;
		upoint[0 + 384] = 0x18;
		upoint[0 + 385] = 0x3C;
		upoint[0 + 386] = 0x7E;
		upoint[0 + 387] = (byte)0xFF;
		upoint[0 + 388] = (byte)0xFF;
		upoint[0 + 389] = 0x7E;
		upoint[0 + 390] = 0x3C;
		upoint[0 + 391] = 0x18;
		upoint[0 + 392] = 0x18;
		upoint[0 + 393] = 0x24;
		upoint[0 + 394] = 0x5A;
		upoint[0 + 395] = (byte)0xB5;
		upoint[0 + 396] = (byte)0xB9;
		upoint[0 + 397] = 0x5A;
		upoint[0 + 398] = 0x24;
		upoint[0 + 399] = 0x18;
		upoint[0 + 400] = 0x18;
		upoint[0 + 401] = 0x18;
		upoint[0 + 402] = 0x18;
		upoint[0 + 403] = (byte)0xFF;
		upoint[0 + 404] = (byte)0xFF;
		upoint[0 + 405] = 0x18;
		upoint[0 + 406] = 0x18;
		upoint[0 + 407] = 0x18;
		upoint[0 + 408] = 0x08;
		upoint[0 + 409] = 0x08;
		upoint[0 + 410] = 0x08;
		upoint[0 + 411] = 0x01;
		upoint[0 + 412] = (byte)0xEF;
		upoint[0 + 413] = 0x08;
		upoint[0 + 414] = 0x08;
		upoint[0 + 415] = 0x18;
		upoint[0 + 416] = 0x08;
		upoint[0 + 417] = 0x08;
		upoint[0 + 418] = 0x08;
		upoint[0 + 419] = 0x01;
		upoint[0 + 420] = (byte)0xEF;
		upoint[0 + 421] = 0x08;
		upoint[0 + 422] = 0x08;
		upoint[0 + 423] = 0x18;
		upoint[0 + 424] = 0x10;
		upoint[0 + 425] = 0x10;
		upoint[0 + 426] = 0x10;
		upoint[0 + 427] = (byte)0xFE;
		upoint[0 + 428] = 0x10;
		upoint[0 + 429] = 0x10;
		upoint[0 + 430] = 0x10;
		upoint[0 + 432] = 0x18;
		upoint[0 + 433] = 0x18;
		upoint[0 + 434] = 0x18;
		upoint[0 + 435] = (byte)0xFF;
		upoint[0 + 436] = (byte)0xFF;
		upoint[0 + 437] = 0x18;
		upoint[0 + 438] = 0x18;
		upoint[0 + 439] = 0x18;
		upoint[0 + 440] = 0x18;
		upoint[0 + 441] = 0x18;
		upoint[0 + 442] = 0x18;
		upoint[0 + 443] = (byte)0xFF;
		upoint[0 + 444] = (byte)0xFF;
		upoint[0 + 445] = 0x18;
		upoint[0 + 446] = 0x18;
		upoint[0 + 447] = 0x18;
		upoint[0 + 448] = 0x08;
		upoint[0 + 449] = 0x08;
		upoint[0 + 450] = 0x08;
		upoint[0 + 451] = 0x01;
		upoint[0 + 452] = (byte)0xEF;
		upoint[0 + 453] = 0x08;
		upoint[0 + 454] = 0x08;
		upoint[0 + 455] = 0x18;
		upoint[0 + 456] = 0x08;
		upoint[0 + 457] = 0x08;
		upoint[0 + 458] = 0x08;
		upoint[0 + 459] = 0x01;
		upoint[0 + 460] = (byte)0xEF;
		upoint[0 + 461] = 0x08;
		upoint[0 + 462] = 0x08;
		upoint[0 + 463] = 0x18;
		upoint[0 + 464] = 0x10;
		upoint[0 + 465] = 0x10;
		upoint[0 + 466] = 0x10;
		upoint[0 + 467] = (byte)0xFE;
		upoint[0 + 468] = 0x10;
		upoint[0 + 469] = 0x10;
		upoint[0 + 470] = 0x10;
		upoint[0 + 472] = 0x18;
		upoint[0 + 473] = 0x18;
		upoint[0 + 474] = 0x18;
		upoint[0 + 475] = (byte)0xFF;
		upoint[0 + 476] = (byte)0xFF;
		upoint[0 + 477] = 0x18;
		upoint[0 + 478] = 0x18;
		upoint[0 + 479] = 0x18;
		upoint[0 + 480] = 0x18;
		upoint[0 + 481] = 0x18;
		upoint[0 + 482] = 0x18;
		upoint[0 + 483] = (byte)0xFF;
		upoint[0 + 484] = (byte)0xFF;
		upoint[0 + 485] = 0x18;
		upoint[0 + 486] = 0x18;
		upoint[0 + 487] = 0x18;
		upoint[0 + 488] = 0x18;
		upoint[0 + 489] = 0x18;
		upoint[0 + 490] = 0x18;
		upoint[0 + 491] = (byte)0xFF;
		upoint[0 + 492] = (byte)0xFF;
		upoint[0 + 493] = 0x18;
		upoint[0 + 494] = 0x18;
		upoint[0 + 495] = 0x18;
		upoint[0 + 496] = 0x08;
		upoint[0 + 497] = 0x08;
		upoint[0 + 498] = 0x08;
		upoint[0 + 499] = 0x01;
		upoint[0 + 500] = (byte)0xEF;
		upoint[0 + 501] = 0x08;
		upoint[0 + 502] = 0x08;
		upoint[0 + 503] = 0x18;
		upoint[0 + 504] = 0x10;
		upoint[0 + 505] = 0x10;
		upoint[0 + 506] = 0x10;
		upoint[0 + 507] = (byte)0xFE;
		upoint[0 + 508] = 0x10;
		upoint[0 + 509] = 0x10;
		upoint[0 + 510] = 0x10;
		upoint[0 + 512] = 0x08;
		upoint[0 + 513] = 0x08;
		upoint[0 + 514] = 0x08;
		upoint[0 + 515] = 0x01;
		upoint[0 + 516] = (byte)0xEF;
		upoint[0 + 517] = 0x08;
		upoint[0 + 518] = 0x08;
		upoint[0 + 519] = 0x18;
		upoint[0 + 520] = 0x18;
		upoint[0 + 521] = 0x18;
		upoint[0 + 522] = 0x18;
		upoint[0 + 523] = (byte)0xFF;
		upoint[0 + 524] = (byte)0xFF;
		upoint[0 + 525] = 0x18;
		upoint[0 + 526] = 0x18;
		upoint[0 + 527] = 0x18;
		upoint[0 + 528] = 0x18;
		upoint[0 + 529] = 0x18;
		upoint[0 + 530] = 0x18;
		upoint[0 + 531] = (byte)0xFF;
		upoint[0 + 532] = (byte)0xFF;
		upoint[0 + 533] = 0x18;
		upoint[0 + 534] = 0x18;
		upoint[0 + 535] = 0x18;
		upoint[0 + 536] = 0x08;
		upoint[0 + 537] = 0x08;
		upoint[0 + 538] = 0x08;
		upoint[0 + 539] = 0x01;
		upoint[0 + 540] = (byte)0xEF;
		upoint[0 + 541] = 0x08;
		upoint[0 + 542] = 0x08;
		upoint[0 + 543] = 0x18;
		upoint[0 + 544] = 0x10;
		upoint[0 + 545] = 0x10;
		upoint[0 + 546] = 0x10;
		upoint[0 + 547] = (byte)0xFE;
		upoint[0 + 548] = 0x10;
		upoint[0 + 549] = 0x10;
		upoint[0 + 550] = 0x10;
		upoint[0 + 552] = 0x08;
		upoint[0 + 553] = 0x08;
		upoint[0 + 554] = 0x08;
		upoint[0 + 555] = 0x01;
		upoint[0 + 556] = (byte)0xEF;
		upoint[0 + 557] = 0x08;
		upoint[0 + 558] = 0x08;
		upoint[0 + 559] = 0x18;
		upoint[0 + 561] = 0x0F;
		upoint[0 + 562] = 0x0F;
		upoint[0 + 563] = 0x0F;
		upoint[0 + 564] = 0x0F;
		upoint[0 + 565] = 0x0F;
		upoint[0 + 566] = 0x0F;
		upoint[0 + 567] = (byte)0xFF;
		upoint[0 + 569] = 0x0F;
		upoint[0 + 570] = 0x08;
		upoint[0 + 571] = 0x08;
		upoint[0 + 572] = 0x08;
		upoint[0 + 573] = 0x08;
		upoint[0 + 574] = 0x08;
		upoint[0 + 575] = (byte)0xF8;
		upoint[0 + 578] = 0x07;
		upoint[0 + 579] = 0x07;
		upoint[0 + 580] = 0x07;
		upoint[0 + 581] = 0x07;
		upoint[0 + 582] = 0x07;
		upoint[0 + 583] = 0x07;
		upoint[0 + 601] = (byte)0xF0;
		upoint[0 + 602] = (byte)0xF0;
		upoint[0 + 603] = (byte)0xF0;
		upoint[0 + 604] = (byte)0xF0;
		upoint[0 + 605] = (byte)0xF0;
		upoint[0 + 606] = (byte)0xF0;
		upoint[0 + 607] = (byte)0xFF;
		upoint[0 + 609] = (byte)0xF0;
		upoint[0 + 610] = 0x10;
		upoint[0 + 611] = 0x10;
		upoint[0 + 612] = 0x10;
		upoint[0 + 613] = 0x10;
		upoint[0 + 614] = 0x10;
		upoint[0 + 615] = 0x1F;
		upoint[0 + 618] = (byte)0xE0;
		upoint[0 + 619] = (byte)0xE0;
		upoint[0 + 620] = (byte)0xE0;
		upoint[0 + 621] = (byte)0xE0;
		upoint[0 + 622] = (byte)0xE0;
		upoint[0 + 623] = (byte)0xE0;
		upoint[0 + 640] = (byte)0xFF;
		upoint[0 + 641] = (byte)0xFF;
		upoint[0 + 642] = (byte)0xFF;
		upoint[0 + 643] = (byte)0xFF;
		upoint[0 + 644] = (byte)0xFF;
		upoint[0 + 645] = (byte)0xFF;
		upoint[0 + 646] = (byte)0xFF;
		upoint[0 + 647] = (byte)0xFF;
		upoint[0 + 648] = (byte)0x80;
		upoint[0 + 649] = (byte)0x80;
		upoint[0 + 650] = (byte)0x80;
		upoint[0 + 651] = (byte)0x80;
		upoint[0 + 652] = (byte)0x80;
		upoint[0 + 653] = (byte)0x80;
		upoint[0 + 654] = (byte)0x80;
		upoint[0 + 655] = (byte)0xFF;
		upoint[0 + 656] = 0x7F;
		upoint[0 + 657] = 0x7F;
		upoint[0 + 658] = 0x7F;
		upoint[0 + 659] = 0x7F;
		upoint[0 + 660] = 0x7F;
		upoint[0 + 661] = 0x7F;
		upoint[0 + 662] = 0x7F;
		upoint[0 + 680] = (byte)0xFF;
		upoint[0 + 681] = (byte)0xFF;
		upoint[0 + 682] = (byte)0xFF;
		upoint[0 + 683] = (byte)0xFF;
		upoint[0 + 684] = (byte)0xFF;
		upoint[0 + 685] = (byte)0xFF;
		upoint[0 + 686] = (byte)0xFF;
		upoint[0 + 687] = (byte)0xFF;
		upoint[0 + 688] = 0x01;
		upoint[0 + 689] = 0x01;
		upoint[0 + 690] = 0x01;
		upoint[0 + 691] = 0x01;
		upoint[0 + 692] = 0x01;
		upoint[0 + 693] = 0x01;
		upoint[0 + 694] = 0x01;
		upoint[0 + 695] = (byte)0xFF;
		upoint[0 + 696] = (byte)0xFE;
		upoint[0 + 697] = (byte)0xFE;
		upoint[0 + 698] = (byte)0xFE;
		upoint[0 + 699] = (byte)0xFE;
		upoint[0 + 700] = (byte)0xFE;
		upoint[0 + 701] = (byte)0xFE;
		upoint[0 + 702] = (byte)0xFE;
		UPOINT_CHR = upoint;
	}

	static {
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
		FRAME_CNT = 0;
		ANM_UNIT = 0;
	}

    //･1画面ﾏｯﾌﾟ
	static void REDU_MAP() {
        Work.MAPING_X = 128;
		int mapAdr = 0;
		int vrAdr = 1282;
		for (int loopY = 0; loopY < 128; ++loopY) {
			int localMapAdr = mapAdr;
			int wMapAdr = 0;
			for (int xloop = 0; xloop < (Work.MAPING_X/4); ++xloop) {
				for (int xsub = 0; xsub < 4; ++xsub) {
					int data = Z80.getAL(Work.MAP_TOP,localMapAdr++);
					W_SUB(data, Work.TEMP_BUFF, wMapAdr);
				}
				wMapAdr++;
			}
			WRITE_2(vrAdr);
			vrAdr += 80*2;
			mapAdr += Work.MAP_MAX_X2;
		}
		RMAP_COLCNG(0x03,0x08);
		RMAP_COLCNG(0x04,0x09);
		RMAP_COLCNG(0x05,0x0A);
		RMAP_COLCNG(0x06,0x09);

		RMAP_COLCNG(0x0B,0x08);
		RMAP_COLCNG(0x0C,0x0A);
		RMAP_COLCNG(0x0D,0x0A);
		RMAP_COLCNG(0x0E,0x0A);

		REDUMAP_KEEP();
	}

	static void RMAP_COLCNG(int Col1, int Col2) {
		Vram.COLOR_CHANGE(1282,32,128,Col1,Col2);
	}

	// Shifts the top two pixels of chip rows 0 and 6 of each plane into the reduced map buffer
	static void W_SUB(int data, byte[] WORK, int WorkAdr) {
		int mul=128;
		int data3=mul*data;
		int loopCount=32;
		int LOOP=Work.MAPING_X/4;
		for (int i=0;i<4;++i) {

			int data2 = Work.CHIP_TOP[data3];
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
			WorkAdr+=LOOP;

			data2 = Work.CHIP_TOP[data3+6];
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

 			data3+=loopCount;
			WorkAdr+=LOOP;
		}
	}

	static void WRITE_2(int Src) {
		byte[] vram = Vram.vram_act;
 		int VramAdr=Src;
		int j=0;
		int LOOP=Work.MAPING_X/4;

		for (int yloop=0; yloop<0x20000;yloop+=0x8000) {
			System.arraycopy(Work.TEMP_BUFF, j, vram, VramAdr+yloop, LOOP);
			j+=LOOP;
			System.arraycopy(Work.TEMP_BUFF, j, vram, VramAdr+yloop+80, LOOP);
			j+=LOOP;
		}
	}

	////////////////////////////////ﾕﾆｯﾄﾏｰｶ////////////////////////////////
	static void REDU_UNIT() {
		REDUMAP_BACK();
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
			if (Z80._BIT(0,me.EXIST)!=0) {
				int X = (me.EPOSX) - (16 + Work.RMAP_TOPX);
				int Y = (me.EPOSY) - (16 + Work.RMAP_TOPY);
				if(me.SIZE_X==4&&me.SIZE_Y==4) {
					ANM_UNIT = 1;
					UNIT_MARK(X,Y,6);
				}else {
					ANM_UNIT = 0;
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

	static void UNIT_MARK_UNIT(Work.UNIT_S me) {

		if (me.UN_ID==0) {
			return;
		}

		int AX = (me.UN_X) - Work.RMAP_TOPX;
		int AY = (me.UN_Y) - Work.RMAP_TOPY;

		int G = -1;
		if (me.UN_CHR<1000) {				//自軍
			G = (me==Work._COM_UNITADR()) ? 2 : 4;
		} else {							//敵
 			if (Z80._BIT(7,me.CMD_AI)==0) {
				G = 0;
			}
		}
		if (G!=-1) {
			UNIT_MARK(AX,AY,G);
		}

		if (me.UN_CHR<1000) {
			if (me.MARK_X!=0||me.MARK_Y!=0) {
				AX = (me.MARK_X*2) - Work.RMAP_TOPX;
				AY = (me.MARK_Y*2) - Work.RMAP_TOPY;
				G = (me==Work._COM_UNITADR()) ? 12 : 10;
				UNIT_MARK(AX,AY,G);
			}
		}
		if (Z80._BIT(4,me.UN_ATTR)!=0) {
			AX = (me.HATO_X*2) - Work.RMAP_TOPX;
			AY = (me.HATO_Y*2) - Work.RMAP_TOPY;
			G = 8;
			UNIT_MARK(AX,AY,G);
		}
	}

	static void UNIT_MARK(int x, int y, int g) {
		if (x<0||x>=192) {return;}
		if (y<0||y>=192) {return;}
		int AX=(x>=(192-7))?(192-7):x;
		int AY=(y>=(192-8))?(192-8):y;

		int GC=g;
		if (ANM_UNIT!=0) {
			if ((FRAME_CNT&4)==0) {
				++GC;
			}
		}

		int addr=(GC*40);
		int HL=(AY*80) + (AX/8)+1282;
		GRCG egc=new GRCG(0);

		egc._ON_MD(0,0xC0);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCE);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCD);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xCB);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
		egc._ON_MD(15,0xC7);addr=WRT1_8(egc,UPOINT_CHR,addr,HL);
	}

	static int WRT1_8(GRCG egc, byte[] a, int data,int HL) {
		for (int loopY = 8; loopY>0; --loopY) {
			egc.write(HL, a[data++]);
			HL+=80;
		}
		return data;
	}

	/////////////////////////////ﾌﾚｰﾑ////////////////////////////////////////
	static void REDU_FLAME() {
		if (Work.REDU_FORCE==0) {
			++FRAME_CNT;
			FRAME_CNT&=0b1111;
			if (FRAME_CNT>=12) {
				return;
			}
		}

		int AX = Work.MAP_X - Work.RMAP_TOPX;
		int AY = Work.MAP_Y - Work.RMAP_TOPY;
		RFRAME_PUT(AX+1,AY+1,0);
		RFRAME_PUT(AX,AY,(Work.CHASE_MODE!=0)?5:7);
	}

	static void RFRAME_PUT(int x, int y, int G) {
		GRCG egc=new GRCG(G);
		SHIFT_PUT(egc,RFLM_CHR1,x,y);
		SHIFT_PUT(egc,RFLM_CHR3,x+48-8,y);
		SHIFT_PUT(egc,RFLM_CHR6,x,y+48-16);
		SHIFT_PUT(egc,RFLM_CHR8,x+48-8,y+48-16);
	}

	static void SHIFT_PUT(GRCG egc, byte[] a, int x, int y) {
		if (x<0||x>=192-8+1) {
			return;
		}
		if (y<0||y>=192-8+1) {
			return;
		}
		int HL=(y*80) + (x/8)+1282;
		int BC=x&0b111;
		for (int loopY=0;loopY<8;++loopY) {
			int data = 0xFF&a[loopY];
			int L = 0xFF&data>>BC;
			int H = 0xFF&(data<<(8-BC));
			egc.write(HL,(byte)L);
			HL++;
			egc.write(HL,(byte)H);
			HL+=(80-1);
		}
	}

	//////////////////////////////////////////////////////////////////////
	//ﾏｯﾌﾟｾｰﾌﾞ
		static void REDU_PSET(int X,int Y) {
		PSet.PSET_(1282, X, Y, 13);
 		Vram.ACT_();
		PSet.PSET_(1282, X, Y, 13);
		Vram.ACT_();
		Tool.INPUT_();
	}

	static void REDUMAP_KEEP() {

		int vram = 1282;
		int pmem = 0x0;

		byte[] VRAM2 = Vram.vram_act;
		for (int k=0;k<0x20000;k+=0x8000) {
			int vram2 = vram+k;
			for (int yloop=0;yloop<256;++yloop) {
				for (int xloop=0;xloop<32;++xloop) {
					Work.PMEM_PAGE[pmem++] = VRAM2[vram2+xloop];
				}
				vram2+=80;
			}
		}
	}

	static void REDUMAP_BACK() {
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
			pmem+=(0x2000);
		}
	}
}
