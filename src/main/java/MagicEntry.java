// 魔法キャラクタ初期位置設定ルーチン（相対処理）

abstract class MagicEntry {
	/**
	 * Each subclass supplies this; being void, its result can only be side effects, such as
	 * changes to bx.
	 */
	abstract void entry(Fight.FIGHT_S bx);
}
