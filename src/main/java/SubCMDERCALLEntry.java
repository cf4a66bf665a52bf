// キャラごとに呼ばれる処理
abstract class SubCMDERCALLEntry {
    static final int PCALL_EXIT = 1;
    static final int PCALL_NEXT = 0;

    /**
     * Nonzero stops the CMDER_CALL walk, which then returns 1; zero continues.
     */
    abstract int proc(Work.CHR_S ix);
}
