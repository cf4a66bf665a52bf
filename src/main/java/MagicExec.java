// 魔法実行ルーチン

abstract class MagicExec {
	/**
	 * Each subclass supplies this; being void, it works only through side effects, such as on bx.
	 */
	abstract void exec(Magic.MAGICS bx);
}
