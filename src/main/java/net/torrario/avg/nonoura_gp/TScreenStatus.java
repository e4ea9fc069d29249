/*
 * Plain holder of screen measurements shared across the game. The memory list and the movie view
 * place themselves by surfaceWidth, surfaceHeight, left and top.
 */
package net.torrario.avg.nonoura_gp;

class TScreenStatus{
    boolean wide;
    int screenWidth;
    int screenHeight;
    int surfaceWidth;
    int surfaceHeight;
    int screenLayout;
    int smallestScreenWidthDp;
    int densityDpi;
    float density;
    int canvasWidth;
    int canvasHeight;
    float magnification;
    int left;   //両端の空き（768x1024など）の時に利用
    int top;    //両端の空き（768x1024など）の時に利用
    int barSize;
    boolean navigationBarHide;
    boolean multiWindow;
}
