package net.torrario.avg.nonoura_gp;

/**
 * AlbumData, GlobalData, LocalData の基底クラス
 */
class TData {
}
