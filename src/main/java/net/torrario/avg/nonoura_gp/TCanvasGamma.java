/*
 * Composites seven image layers (a background plus six pictures) and text overlays into a back
 * bitmap, then copies it to a front bitmap that onDraw stretches to the surface rectangle. tick()
 * runs one frame: it scrolls the background for modes 23-26, rebuilds the back buffer when
 * renewFlag is set or a layer animates, then advances the active transition, which paints parts of
 * the back buffer over the front. setWipe/setWipe2 arm a transition by writing the shared
 * WipeStatus, and WipeView is an overlay that holds a snapshot of the old picture for fade, mask
 * and slide effects. initialize must run before tick or any layer method, and initializeIconView
 * before setIconMode. Screenshots and thumbnails combine the front bitmap with the message and
 * selection views.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 描画キャンバスクラス
 */
public class TCanvasGamma extends View{
    /**
     * アベックメインクラスインスタンス
     */
    private Avg avg;
    /**
     * ステータス管理インスタンス
     */
    private TScreenStatus tss;

    /**
     * Canvasクラス
     */
    private Canvas canvasFore,canvasBack;
    /**
     * Bitmapオブジェクト
     */
    private Bitmap imageFore,imageBack;
    /**
     * Built in initialize with inScaled off, so decoded drawables keep their pixel size instead of
     * being density-scaled, and with ARGB_8888; setWipe2 uses it to decode the star frames.
     */
    public BitmapFactory.Options bitmapoptions;

    //イメージレイヤー
    private TImage[] layer;

    /**
     * Set by animationWait and cleared by animationstart; while true, animated layers no longer
     * trigger a rebuild in tick, though renewFlag still does.
     */
    private boolean animeWaitFlag;//アニメーション一時的停止
    /**
     * When true, the next tick rebuilds imageBack with drawBackBuffer and the title, staff roll
     * and map overlays, then clears the flag; setting it does not by itself copy anything to the
     * front.
     */
    private boolean renewFlag;//裏バッファのレンダリング

    /**
     * 背景イメージレイヤプライオリティ(最高)
     */
    private static final int BGPriority=Integer.MAX_VALUE;
    /**
     * サムネイルの高さ
     */
    private static final int ThumbnailHeight=72;

    /**
     * 背景スクロール制御変数
     */
    private int scrollPitch;//1

    /**
     * ワイプ時のパラメータ(フェードモード)
     */
    private static final int WipeFadeCountMax=8;
    /**
     * ワイプ時のパラメータ(フラッシュモード)
     */
    private static final int WipeFlashCountMax=1;
    /**
     * ワイプ時のパラメータ(揺れモード)
     */
    private int WipeShakeCountMax=17;
    /**
     * Pixel amplitude for the shake modes; it stays 0 until setWipeShake runs, so a shake before
     * that draws the back buffer with no offset.
     */
    private int sh=0;//shake相対位置
    /**
     * ワイプ時のパラメータ(上下モード)
     */
    private static final int WipeTBPitch=12;
    /**
     * Number of 12-row strips for modes 9 and 10, set in initialize; a 480-row canvas gives 40
     * strips, one per frame.
     */
    private int WipeTBCountMax;
    /**
     * ワイプ時のパラメータ(左右モード)
     */
    private static final int WipeLRPitch=12;
    /**
     * Number of 12-column strips for modes 11 and 12; a 640-column canvas gives 53, and mode 35
     * also derives its start position from it.
     */
    private int WipeLRCountMax;
    /**
     * ワイプ時のパラメータ(閉じるモード)
     */
    private static final int WipeHinoutPitch=12;
    /**
     * Strips in half the height, because modes 13 and 14 copy two strips per frame, one from each
     * half; 480 rows give 20.
     */
    private int WipeHinoutCountMax;
    /**
     * ワイプ時のパラメータ(開くモード)
     */
    private static final int WipeVinoutPitch=12;
    /**
     * Half-width strip count for modes 15 and 16, which likewise copy two columns per frame; 640
     * columns give 26.
     */
    private int WipeVinoutCountMax;
    /**
     * ワイプ時のパラメータ(ブラインドモード)
     */
    private static final int WipeHBlindPitch=16;
    /**
     * Blind modes copy one line in every 16-line band per frame, so each finishes after exactly 16
     * frames whatever the canvas size.
     */
    private static final int WipeVBlindPitch=16;
    private static final int WipeHShutterPitch=32;
    /**
     * 32-row shutter strips across the whole height for mode 17; 480 rows give 15.
     */
    private int WipeHShutterCountMax;
    private static final int WipeVShutterPitch=32;
    private int WipeVShutterCountMax;

    /**
     * ワイプ時のパラメータ(ぶれモード)
     */
    private final static int WipeShake2CountMax=33;

    /**
     * Holds the single active transition; mode 0 means none. setWipe2 sets counter to -1 and tick
     * increments it before using it, so the first frame sees 0.
     */
    private class WipeStatus{
        //ワイプ時のパラメータ
        int mode;//ワイプネーム
        int counter;//ワイプカウンター
        /**
         * Duration in milliseconds; mode 2 turns it into time/100 frames, while modes 28 and 37-40
         * compare it with real elapsed time.
         */
        long time;//ワイプ時間
        /**
         * uptimeMillis stamp taken on the first frame of modes 28 and 37-40; elapsed time is
         * measured from it.
         */
        long timerStart;//タイマー時間取得用
        //効果用
        int[] oldpixels;
        int[] backpixels;
    }
    private WipeStatus wipe=new WipeStatus();

    //ワイプ用ビューインスタンス
    private WipeView wipeView;

    //アイコン用Viewインスタンス
    private IconView iconView;

    /**
     * One text overlay: string, font size, baseline position and ARGB colour. drawBackBuffer
     * paints the entries in list order after the background layer and before the picture layers.
     */
    private class StringArray{
        String string;
        int size;
        int x;
        int y;
        int c;
        StringArray(String str,int fontSize,int fx,int fy,int color){
            string=str;
            size=fontSize;
            x=fx;
            y=fy;
            c=color;
        }
    }
    //サムネイル用
    private List<StringArray> stringarray;
    /**
     * Message lines drawn white at 16 px into the back buffer; addStringArrayMes keeps at most
     * six.
     */
    private List<String> stringarraymes;
    /**
     * 星が降ってくるアニメーション用ビットマップ
     */
    private Bitmap[] starputanimation;

    /**
     * コンストラクタ
     * @param context アプリケーションコンテキスト
     */
    public TCanvasGamma(Context context) {
        // The context must be the Avg activity, or the cast throws. The view becomes the content
        // view, so views added later with addContentView (WipeView, IconView) are stacked above
        // it. No bitmap exists until initialize.
        super(context);
        avg = (Avg) context;
        avg.setContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        //初期セットアップ
        stringarray=new ArrayList<StringArray>();
        stringarraymes=new ArrayList<String>();
    }

    /**
     * 画像を使ってワイプエフェクトを制御するためのビュークラス内部クラス
     */
    private class WipeView extends View{
        private Avg avg;
        /**
         * Canvas-sized copy of the previous picture. setImage draws into it, renderMask rewrites
         * its pixels, and slide modes 37-40 read it as the outgoing image even while the overlay
         * is hidden.
         */
        private Bitmap image;
        /**
         * Opacity applied to the whole image in onDraw, 255 meaning opaque; mode 2 lowers it each
         * frame.
         */
        private int alpha;
        private Paint paint;
        private Canvas canvas;
        /**
         * ARGB copy of image made by makePixels; renderMask indexes it directly, so makePixels
         * must run before the first renderMask.
         */
        private int[] pixelsImage;
        /**
         * One byte per 2x2 pixel block: 0-127 is the count at which the block starts to fade, and
         * -1 marks a block already made transparent.
         */
        private byte[] pixelsMask=null;

        /**
         * ワイペーションビュー用コンストラクタ
         * @param context アプリケーションコンテキスト
         */
        public WipeView(Context context) {
            // Reads tss for its size, so it can only be built after initialize has stored tss,
            // which is where initialize creates it. Added above the main view and starts hidden.
            super(context);
            avg = (Avg) context;
            avg.addContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

            //セットアップ
            paint=new Paint();
            // Colour 0 is fully transparent; this paint is only used for the point renderMask
            // draws.
            paint.setColor(0);
            image=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight, Bitmap.Config.ARGB_8888);
            canvas=new Canvas(image);
            setVisibility(View.INVISIBLE);
        }

        /**
         * α値を設定します
         * @param a α値
         */
        private void setAlpha(int a){
            // Only stores the value; the caller must invalidate the view for onDraw to use it.
            alpha=a;
        }

        /**
         * 画像をセットします
         * @param bitmap 画像
         */
        private void setImage(Bitmap bitmap){
            // Draws the bitmap at the origin without scaling, so the snapshot is a pixel copy and
            // later drawing on the source does not change it.
            canvas.drawBitmap(bitmap, 0, 0, null);
        }

        /**
         * ワイプのためのピクセル配列を作成します<br>
         *
         */
        private void makePixels(){
            // Row-major copy with stride canvasWidth, so pixel (x,y) sits at y*canvasWidth+x.
            pixelsImage=new int[tss.canvasWidth*tss.canvasHeight];
            image.getPixels(pixelsImage,0,tss.canvasWidth,0,0,tss.canvasWidth,tss.canvasHeight);
        }

        /**
         * ピクセル配列の指定を解除します
         */
        private void clearPixels(){
            pixelsImage=null;
        }

        /**
         * マスクを作成します
         * @param maskName マスク画像ファイル名
         */
        private void setMask(String maskName){
            //マスクの読み込み(マスク画像は強制的に2で割る)
            Bitmap maskImage=avg.tstorage.loadImage(maskName);
            // The mask is read at half the canvas size with stride canvasWidth/2, so a mask image
            // larger than half the canvas in either direction makes getPixels throw.
            int[] maskPixels=new int[(tss.canvasWidth/2)*(tss.canvasHeight/2)];
            maskImage.getPixels(maskPixels,0,tss.canvasWidth/2,0,0,maskImage.getWidth(), maskImage.getHeight());
            // Allocated once and reused by later masks until clearMask drops it.
            if(pixelsMask==null){
                pixelsMask=new byte[(tss.canvasWidth/2)*(tss.canvasHeight/2)];
            }
            int m;
            for(int h=0;h<tss.canvasHeight/2;h++){
                // Offset of mask row h in both the int array and the byte array, as both share the
                // half-width stride.
                m=tss.canvasWidth/2*h;
                for(int w=0;w<tss.canvasWidth/2;w++){
                    // Keeps only the lowest 8 bits (blue) and halves them to 0-127, so every
                    // threshold is non-negative in a signed byte and -1 stays free as the finished
                    // marker; blue 200 gives threshold 100.
                    pixelsMask[m+w]=(byte)((maskPixels[m+w]&0x000000FF)>>1);
                }
            }
        }

        /**
         * マスクの指定を解除します
         */
        private void clearMask(){
            pixelsMask=null;
        }

        /**
         * ワイプマスクパターンからイメージを描画します
         * @param currentCount ワイプカウンタ(マスクパターンに乗算)
         */
        private void renderMask(int currentCount){
            // p walks the mask, pp the top-left pixel of each 2x2 block and mm the pixel below it,
            // which is why mm starts one full row ahead at canvasWidth.
            int p=0,pp=0,maskPixel,maskAlpha;
            int mm=tss.canvasWidth;
            int n=tss.canvasWidth;
            //マスク1画素で2x2画素を処理する
            for(int h=0;h<tss.canvasHeight/2;h++){
                for(int w=0;w<tss.canvasWidth/2;w++){
                    // A block marked -1 is skipped, so finished blocks cost nothing on later
                    // frames.
                    maskPixel=pixelsMask[p];
                    if(maskPixel>=0){
                        if(maskPixel<=currentCount){
                            // Opacity falls 16 per count past the threshold: threshold 40 at count
                            // 48 gives 255-128=127, and at count 56 it reaches 255-256 and the
                            // block is cleared. Every block therefore needs 16 count units from
                            // start to gone.
                            maskAlpha=255-(currentCount-maskPixel)*16;
                            if(maskAlpha<=0){
                                // A zero pixel is fully transparent, letting the new picture on
                                // the main view show through this block.
                                pixelsImage[pp]=0;
                                pixelsImage[pp+1]=0;
                                pixelsImage[mm]=0;
                                pixelsImage[mm+1]=0;
                                //強制的にマスク停止
                                pixelsMask[p]=-1;
                            }
                            else{
                                //アルファチャンネル変更する
                                pixelsImage[pp]    =(pixelsImage[pp]&0x00FFFFFF)| (maskAlpha<<24);
                                pixelsImage[pp+1]  =(pixelsImage[pp+1]&0x00FFFFFF)|(maskAlpha<<24);
                                pixelsImage[mm]  =(pixelsImage[mm]&0x00FFFFFF)|(maskAlpha<<24);
                                pixelsImage[mm+1]=(pixelsImage[mm+1]&0x00FFFFFF)|(maskAlpha<<24);
                            }
                        }
                    }
                    p++;
                    // Each mask column covers two pixel columns in both rows of the block.
                    pp=pp+2;
                    //次の行の同じ位置
                    mm=mm+2;
                }
                // During a mask row pp and mm each advance two per column, one full row in total;
                // adding another row moves both down two rows. With width 640 pp goes from 0 to
                // 640, then to 1280, the start of row 2.
                pp=pp+n;
                mm=mm+n;
            }
            //最後に改めてピクセルデータをイメージにセット
            image.setPixels(pixelsImage,0,tss.canvasWidth,0,0,tss.canvasWidth,tss.canvasHeight);
            canvas.drawPoint(0, 0, paint);
        }

        /**
         * 描画処理
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Stretches the canvas-sized image into the same surface rectangle the main view uses,
            // so the overlay covers the picture pixel for pixel.
            BitmapDrawable d=new BitmapDrawable(image);
            d.setAntiAlias(true);
            d.setAlpha(alpha);
            d.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);
            d.draw(canvas);
        }

    }
    /**
     * アイコン描画クラスビュー内部クラス
     */
    private class IconView extends View{
        private Avg avg;
        /**
         * Both icons are loaded once in the constructor; onDraw picks one by mode.
         */
        private Bitmap imageAuto,imageSkip;
        private int mode;//0:非表示、1:スキップ 2:オート
        /**
         * コンストラクタ
         * @param context アプリケーションコンテキスト
         */
        public IconView(Context context) {
            // Views added later draw on top, so whether the icon sits above the wipe overlay
            // depends on initializeIconView being called after initialize.
            super(context);
            avg = (Avg) context;
            avg.addContentView(this,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

            imageAuto=avg.tstorage.loadImage("icon_auto");
            imageSkip=avg.tstorage.loadImage("icon_skip");

            //初期セットパラメータ
            mode=0;
            setVisibility(View.INVISIBLE);
        }

        /**
         * アイコンモードを変更します
         * @param m 0:非表示,1:スキップ,2:オート
         */
        private void setMode(int m){
            // Any non-zero mode makes the view visible, but onDraw only paints for 1 (skip) and 2
            // (auto); invalidate makes the new icon appear.
            mode=m;
            if(mode==0){
                setVisibility(View.INVISIBLE);
            }
            else{
                setVisibility(View.VISIBLE);
            }
            invalidate();
        }
        /**
         * アイコン描画
         */
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            BitmapDrawable d=null;
            Bitmap image=null;
            //スキップ・オートのみ
            if(mode==1){
                image=imageSkip;
                d=new BitmapDrawable(image);
            }
            else
            if(mode==2){
                image=imageAuto;
                d=new BitmapDrawable(image);
            }
            if(d!=null){
                d.setAntiAlias(true);
                int cw,ch;
                // Icons are sized in canvas pixels, so they are scaled by the same magnification
                // as the picture.
                cw=(int)(image.getWidth()*avg.tScreenStatus.magnification);
                ch=(int)(image.getHeight()*avg.tScreenStatus.magnification);
                //矩形の位置設定(右下に配置)
                int left,top,right,bottom;
                // Anchors the icon so its right and bottom edges meet the surface edges: surface
                // left 0 and width 1280, icon 64 wide at magnification 2 gives left 1152 and right
                // 1280.
                left=avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth-(int)(image.getWidth()*avg.tScreenStatus.magnification);
                top=avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight-(int)(image.getHeight()*avg.tScreenStatus.magnification);
                right=left+cw;
                bottom=top+ch;
                //画面台枠にぴったりあうように
                d.setBounds(left, top, right, bottom);
                d.draw(canvas);
            }
        }

    }

    /**
     * Canvas初期化処理<br>
     * @param tss ステータスクラス
     */
    public void initialize(TScreenStatus tss){
        //ステータスを保存
        this.tss=tss;

        //ビットマップクリア
        imageFore=null;
        // Must run before tick, drawing or any layer call: it stores tss, sizes both buffers,
        // builds the layers and the WipeView, and arms a first rebuild.
        imageBack=null;

        //ビットマップオプション
        bitmapoptions=new BitmapFactory.Options();
        // Resources decode at their stored pixel size instead of being scaled for screen density,
        // with full 32-bit colour.
        bitmapoptions.inScaled=false;
        bitmapoptions.inPreferredConfig= Bitmap.Config.ARGB_8888;//ビットマップ濃度ポリシー変更

        //ワイプパラメータセット
        WipeTBCountMax=tss.canvasHeight/WipeTBPitch;
        WipeLRCountMax=tss.canvasWidth/WipeLRPitch;
        WipeHinoutCountMax=tss.canvasHeight/2/WipeHinoutPitch;
        WipeVinoutCountMax=tss.canvasWidth/2/WipeVinoutPitch;
        WipeHShutterCountMax=tss.canvasHeight/WipeHShutterPitch;
        WipeVShutterCountMax=tss.canvasWidth/WipeVShutterPitch;

        //スクロールパラメータセット
        scrollPitch=1;//1ドットで固定

        // Index 0 is the background and indexes 1-6 hold picture ids 0-5, which is why the picture
        // methods add 1. Each layer starts with its index as priority, and the background then
        // gets Integer.MAX_VALUE so the sort in drawBackBuffer places it last.
        layer=new TImage[7];

        //イメージモデル初期化
        for(int i=0;i<7;i++){
            layer[i]=new TImage(avg,i);
            layer[i].setPriority(i);
        }

        //背景プライオリティ設定
        layer[0].setPriority(BGPriority);

        //ビットマップを抽出
        imageFore=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight, Bitmap.Config.ARGB_8888);
        // Both buffers use the logical canvas size, not the surface size; scaling to the screen
        // happens only in the onDraw methods.
        imageBack=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight, Bitmap.Config.ARGB_8888);
        //Canvasをセット
        canvasFore=new Canvas(imageFore);
        canvasBack=new Canvas(imageBack);
        //Canvasのビットマップを真っ黒にする
        imageFore.eraseColor(0xff000000);
        // Both start opaque black, so anything shown before the first rebuild is black.
        imageBack.eraseColor(0xff000000);

        //ワイプウィンドウの設定
        wipeView=new WipeView(avg);

        //画像の更新
        renewFlag=true;

        //効果解除
        wipe.mode=0;
    }

    /**
     * アイコン用ビューを初期化
     */
    public void initializeIconView(){
        //アイコンビューの設定
        iconView=new IconView(avg);
    }
    /**
     * キャンバスの再起動処理
     */
    public void restart(){
        // Forces a rebuild on the next frame and drops any running transition without finishing
        // its effect.
        renewFlag=true;
        //効果解除
        wipe.mode=0;
    }

    /**
     * キャンバス描画<br>
     * 描画処理要求時に自動的に呼び出される(invalidate()時)<br>
     * @param canvas Canvasオブジェクト
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //表画像をsurfaceサイズに合わせて描画
        if(tss!=null){
            // tss is null until initialize, so nothing is drawn before that. The front buffer is
            // stretched with filtering into the surface rectangle.
            BitmapDrawable d=new BitmapDrawable(imageFore);
            d.setAntiAlias(true);
            d.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);//surface座標を設定
            d.draw(canvas);
        }
    }

    /**
     * レンダリングスレッドから呼び出される処理要求<br>
     */
    public void tick() {
        // Scroll modes move the background first; then animation decides whether the back buffer
        // needs rebuilding; then the active transition paints the back buffer onto the front;
        // finally the message window is drawn with the shake offset.
        long elapsed;
        int x,y;
        boolean back=false;
        boolean scroll=false;

        //ワイプ処理
        if(wipe.mode!=0){
            // Incremented before any use, so the -1 set by setWipe2 becomes 0 on the first frame,
            // which several effects test.
            wipe.counter++;
            int max=0;
            // Upward scroll: the target is canvas height minus image height, e.g. 480-960=-480 for
            // a double-height image. y drops by scrollPitch per frame and is clamped to the target
            // so a large pitch cannot overshoot.
            if(wipe.mode==23){
                //下から上
                max=getBGScrollHeight();
                if(layer[0].getY()>max){
                    layer[0].addY(-scrollPitch);
                    if(layer[0].getY()<max){
                        layer[0].setY(max);
                    }
                    back=scroll=true;
                    //更新フラグをセット(画像更新)
                    this.setRenewFlag();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 24){
                //上から下
                if(layer[0].getY()<0){
                    layer[0].addY(scrollPitch);
                    if(layer[0].getY()>0){
                        layer[0].setY(0);
                    };
                    back=scroll=true;
                    //更新フラグをセット(画像更新)
                    this.setRenewFlag();
                }
                else{
                    wipe.mode=0;
                    // Only this scroll mode also sets scroll on the frame it ends, so that frame
                    // copies the back buffer to the front once more.
                    scroll=true;
                }
            }
            else if(wipe.mode == 25){
                //右から左
                max=getBGScrollWidth();
                // Leftward scroll to canvas width minus image width, with the same clamping as the
                // upward case.
                if(layer[0].getX()>max){
                    layer[0].addX(-scrollPitch);
                    if(layer[0].getX()<max){
                        layer[0].setX(max);
                    }
                    back=scroll=true;
                    //更新フラグをセット(画像更新)
                    this.setRenewFlag();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 26){
                //左から右
                if(layer[0].getX()<0){
                    layer[0].addX(scrollPitch);
                    if(layer[0].getX()>0){
                        layer[0].setX(0);
                    };
                    back=scroll=true;
                    //更新フラグをセット(画像更新)
                    this.setRenewFlag();
                }
                else{
                    wipe.mode=0;
                }
            }
        }

        //アニメーション処理
        back=false;
        // The back flag set by the scroll modes is cleared just before this loop, so only
        // animation sets it here. An animated layer forces a rebuild every frame; during skip its
        // animation is stopped but it is still redrawn once so its final state shows.
        for(int i=0;i<7;i++){
            //描画アニメーション(Gifの時)
            if(layer[i].isAnime()){
                //スキップ中はアニメーションしない
                if(!avg.isSkip()){
                    back=true;
                }
                else{
                    layer[i].stopAnime();
                    back=true;//ただし強制的に貼り付け
                }
            }
        }


        //アニメーション一時停止中は更新しない
        if(animeWaitFlag)back=false;

        //最新に更新
        if(renewFlag || back){
            //背面アニメーションをレンダリング
            drawBackBuffer();
            //タイトルメニュー、スタッフロール、マップのレンダリング
            avg.ttitlemenu.render(canvasBack);
            // The staff roll reports through its return value whether it changed, and that result
            // joins scroll so the rebuilt buffer is copied to the front.
            scroll|=avg.tStaffRoll.render(canvasBack);
            avg.tMap.render(canvasBack);
            avg.tGeneralMap.render(canvasBack);

            //更新フラグをリセット
            this.resetRenewFlag();
        }

        //背面バッファをcanvasForeに書き込む
        if(scroll || back){
            // Only scroll or animation copies the whole back buffer at once. A rebuild from
            // renewFlag alone leaves the front untouched, which is what lets a transition reveal
            // the new back buffer gradually over the old picture.
            canvasFore.drawBitmap(imageBack,0,0,null);
            invalidate();
        }

        //設定初期化(ワイプ)
        int x1=0,y1=0;
        // x1 and y1 stay 0 except in the shake modes; they are passed to the message window at the
        // end so it shakes with the picture.
        if(wipe.mode!=0){
            if(wipe.mode == 1){
                //即時表示
                canvasFore.drawBitmap(imageBack,0,0,null);
                invalidate();
                //ワイプ終了
                wipe.mode=0;
            }
            else if(wipe.mode == 2){
                // Fade: a time of 0 defaults to 800 ms and max is time/100 frames. The back buffer
                // is copied under the overlay on frame 0, then the overlay fades out: 800 ms gives
                // 8 frames with a step of 31, alpha 255, 224, down to 38. A time below 100 gives
                // max 0 and ends the fade on the first frame.
                if(wipe.time==0){
                    wipe.time=2*400;
                }
                //フェードモード
                int max=(int)(wipe.time/100);

                if(wipe.counter<max){
                    if(wipe.counter==0){
                        //即時表示
                        canvasFore.drawBitmap(imageBack,0,0,null);
                        invalidate();
                    }
                    wipeView.setAlpha(255-wipe.counter*(255/max));
                    wipeView.invalidate();
                }
                else{
                    //ワイプ終了
                    wipeView.setVisibility(View.INVISIBLE);
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 3){
                //メッセージフェードイン
                if(wipe.counter<WipeFadeCountMax){
                    // Alpha runs 31, 62 up to 248 over counters 0-7, and counter 8 ends the fade.
                    avg.tMessage.meswin.setAlpha((wipe.counter+1)*31);
                }
                else{
                    //ワイプ終了
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 4){
                //メッセージフェードアウト
                if(wipe.counter<WipeFadeCountMax){
                    // Alpha falls from 224 to 7 over 8 frames; at counter 8 the window is hidden
                    // rather than left at a low alpha.
                    avg.tMessage.meswin.setAlpha(255-(wipe.counter+1)*31);
                }
                else{
                    avg.tMessage.meswin.setVisible(false);
                    //ワイプ終了
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 5 || wipe.mode == 6){
                //横ブラインド
                if(wipe.counter<WipeHBlindPitch){
                    // Each frame copies one row in every 16-row band. Mode 5 uses offset counter
                    // (frame 3 copies rows 3, 19, 35...), mode 6 uses 15-counter, so after 16
                    // frames every row has been copied.
                    if(wipe.mode == 5){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeHBlindPitch-wipe.counter-1;
                    }
                    for(int i=0;i<tss.canvasHeight;i=i+WipeHBlindPitch){
                        Rect rsrc,rdst;
                        rsrc=new Rect(0,i+x,tss.canvasWidth,i+x+1);
                        rdst=new Rect(0,i+x,tss.canvasWidth,i+x+1);
                        canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    }
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 7 || wipe.mode == 8){
                //縦ブラインド
                if(wipe.counter<WipeVBlindPitch){
                    // Same as the horizontal blinds but with one column in every 16-column band.
                    if(wipe.mode == 7){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeVBlindPitch-wipe.counter-1;
                    }
                    for(int i=0;i<tss.canvasWidth;i=i+WipeVBlindPitch){
                        Rect rsrc,rdst;
                        rsrc=new Rect(i+x,0,i+x+1,tss.canvasHeight);
                        rdst=new Rect(i+x,0,i+x+1,tss.canvasHeight);
                        canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    }
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }

            else if(wipe.mode == 9 || wipe.mode == 10){
                //上下方向乗せ
                if(wipe.counter<WipeTBCountMax){
                    // One 12-row strip per frame, mode 9 from the top down and mode 10 from the
                    // bottom up; 480 rows give 40 frames.
                    if(wipe.mode == 9){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeTBCountMax-wipe.counter-1;
                    }
                    Rect rsrc,rdst;
                    rsrc=new Rect(0,x*WipeTBPitch,tss.canvasWidth,x*WipeTBPitch+WipeTBPitch);
                    rdst=new Rect(0,x*WipeTBPitch,tss.canvasWidth,x*WipeTBPitch+WipeTBPitch);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 11 || wipe.mode == 12){
                //横方向乗せ
                if(wipe.counter<WipeLRCountMax){
                    // One 12-column strip per frame, mode 11 from the left and mode 12 from the
                    // right.
                    if(wipe.mode == 11){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeLRCountMax-wipe.counter-1;
                    }
                    Rect rsrc,rdst;
                    rsrc=new Rect(x*WipeLRPitch,0,x*WipeLRPitch+WipeLRPitch,tss.canvasHeight);
                    rdst=new Rect(x*WipeLRPitch,0,x*WipeLRPitch+WipeLRPitch,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 13 || wipe.mode == 14){
                // Two strips per frame. Mode 13 takes strip counter and strip 2*max-1-counter,
                // closing in from both edges; mode 14 starts at the two middle strips and moves
                // outward. With max 20, mode 13's first frame copies strips 0 and 39, mode 14's
                // strips 19 and 20.
                if(wipe.counter<WipeHinoutCountMax){
                    if(wipe.mode == 13){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeHinoutCountMax-wipe.counter-1;
                    }
                    Rect rsrc,rdst;
                    rsrc=new Rect(0,x*WipeHinoutPitch,tss.canvasWidth,x*WipeHinoutPitch+WipeHinoutPitch);
                    rdst=new Rect(0,x*WipeHinoutPitch,tss.canvasWidth,x*WipeHinoutPitch+WipeHinoutPitch);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    // Second strip of the pair, mirrored about the middle of the canvas.
                    if(wipe.mode == 13){
                        y=WipeHinoutCountMax*2-wipe.counter-1;
                    }
                    else{
                        y=WipeHinoutCountMax+wipe.counter;
                    }
                    rsrc=new Rect(0,y*WipeHinoutPitch,tss.canvasWidth,y*WipeHinoutPitch+WipeHinoutPitch);
                    rdst=new Rect(0,y*WipeHinoutPitch,tss.canvasWidth,y*WipeHinoutPitch+WipeHinoutPitch);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 15 || wipe.mode == 16){
                // Column version of modes 13 and 14: mode 15 closes in from the left and right
                // edges, mode 16 opens out from the centre.
                if(wipe.counter<WipeVinoutCountMax){
                    if(wipe.mode == 15){
                        x=wipe.counter;
                    }
                    else{
                        x=WipeVinoutCountMax-wipe.counter-1;
                    }
                    Rect rsrc,rdst;
                    rsrc=new Rect(x*WipeVinoutPitch,0,x*WipeVinoutPitch+WipeVinoutPitch,tss.canvasHeight);
                    rdst=new Rect(x*WipeVinoutPitch,0,x*WipeVinoutPitch+WipeVinoutPitch,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    if(wipe.mode == 15){
                        y=WipeVinoutCountMax*2-wipe.counter-1;
                    }
                    else{
                        y=WipeVinoutCountMax+wipe.counter;
                    }
                    rsrc=new Rect(y*WipeVinoutPitch,0,y*WipeVinoutPitch+WipeVinoutPitch,tss.canvasHeight);
                    rdst=new Rect(y*WipeVinoutPitch,0,y*WipeVinoutPitch+WipeVinoutPitch,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    invalidate();
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 17){
                //上下閉じる
                if(wipe.counter<=WipeHShutterCountMax/2){
                    // Phase one paints black 32-row bars from both edges toward the middle. With
                    // 15 strips, counters 0-7 blacken strips (0,14) through (7,7); counter 8 does
                    // nothing; counters 9-16 reveal pairs (7,7) out to (0,14); counter 17 ends the
                    // mode.
                    int top,bottom;
                    bottom=wipe.counter;
                    top=WipeHShutterCountMax-wipe.counter-1;
                    //ダミーのペイントでブラックを指定
                    Paint wipepaint;
                    wipepaint=new Paint();
                    wipepaint.setColor(Color.BLACK);
                    //黒い棒で切る
                    canvasFore.drawRect(0, bottom*WipeHShutterPitch, tss.canvasWidth, bottom*WipeHShutterPitch+WipeHShutterPitch, wipepaint);
                    canvasFore.drawRect(0, top*WipeHShutterPitch, tss.canvasWidth, top*WipeHShutterPitch+WipeHShutterPitch, wipepaint);
                    invalidate();
                }
                else if(wipe.counter<=WipeHShutterCountMax+1){
                    //背面を表示
                    if(wipe.counter>WipeHShutterCountMax/2+1){
                        // Reveals from the middle outward: the first index is count-counter+1 and
                        // the second counter-2, so both start at the centre strip and end at 0 and
                        // count-1.
                        int top,bottom;
                        bottom=WipeHShutterCountMax-wipe.counter+1;
                        top=wipe.counter-2;
                        Rect rsrc,rdst;
                        rsrc=new Rect(0,bottom*WipeHShutterPitch,tss.canvasWidth,bottom*WipeHShutterPitch+WipeHShutterPitch);
                        rdst=new Rect(0,bottom*WipeHShutterPitch,tss.canvasWidth,bottom*WipeHShutterPitch+WipeHShutterPitch);
                        canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                        rsrc=new Rect(0,top*WipeHShutterPitch,tss.canvasWidth,top*WipeHShutterPitch+WipeHShutterPitch);
                        rdst=new Rect(0,top*WipeHShutterPitch,tss.canvasWidth,top*WipeHShutterPitch+WipeHShutterPitch);
                        canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                        invalidate();
                    }
                }
                else{
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 18){
                //左右閉じる
                if(wipe.counter<WipeVShutterCountMax/2){
                    // This is the same two-phase shutter across columns. Phase 1 here runs while
                    // counter < count/2, and phase 2 runs while counter <= count+1, so that its
                    // last tick reveals the first and the last strips.
                    int top,bottom;
                    // With a 640-column canvas (20 strips), counters 0-9 blacken columns (0,19) to
                    // (9,10); counters 10 and 11 draw nothing; counters 12-21 reveal (9,10) out to
                    // (0,19); counter 22 ends the mode.
                    bottom=wipe.counter;
                    top=WipeVShutterCountMax-wipe.counter-1;
                    //ダミーのペイントでブラックを指定
                    Paint wipepaint;
                    wipepaint=new Paint();
                    wipepaint.setColor(Color.BLACK);
                    //黒い棒で切る
                    canvasFore.drawRect(bottom*WipeVShutterPitch,0, bottom*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight, wipepaint);
                    canvasFore.drawRect(top*WipeVShutterPitch,0, top*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight, wipepaint);
                    invalidate();
                }
            else
            if(wipe.counter<=WipeVShutterCountMax+1){
                //背面を表示
                int top,bottom;
                if(wipe.counter>WipeVShutterCountMax/2+1){
                    bottom=WipeVShutterCountMax-wipe.counter+1;
                    top=wipe.counter-2;
                    Rect rsrc,rdst;
                    rsrc=new Rect(bottom*WipeVShutterPitch,0,bottom*WipeVShutterPitch+WipeVShutterPitch,tss.canvasHeight);
                    rdst=new Rect(bottom*WipeVShutterPitch,0,bottom*WipeVShutterPitch+WipeVShutterPitch,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    rsrc=new Rect(top*WipeVShutterPitch,0,top*WipeVShutterPitch+WipeVShutterPitch,tss.canvasHeight);
                    rdst=new Rect(top*WipeVShutterPitch,0,top*WipeVShutterPitch+WipeVShutterPitch,tss.canvasHeight);
                    canvasFore.drawBitmap(imageBack, rsrc,rdst,null);
                    invalidate();
                }
            }
            else{
                wipe.mode=0;
            }
        }
            else if(wipe.mode == 37||wipe.mode == 38||wipe.mode == 39||wipe.mode == 40){
                //画面スライド(旧画面を押し出しながら新画面を表示)
                if(wipe.counter==0){
                    // The first frame snapshots the old front into the overlay image without
                    // showing the overlay; it serves only as the source of the outgoing picture.
                    wipe.timerStart=SystemClock.uptimeMillis();
                    wipeView.setImage(imageFore);
                    // Setting counter to 1 here means the increment at the top of the next frame
                    // gives 2, so the snapshot and timer start happen only once.
                    wipe.counter=1;
                    if(wipe.time==0){
                        wipe.time=800;
                    }
                }
                elapsed=SystemClock.uptimeMillis()-wipe.timerStart;
                if(elapsed<wipe.time){
                    // Fraction of the duration elapsed, from 0 up to just below 1 in this branch.
                    float rate=elapsed/Long.valueOf(wipe.time).floatValue();
                    Rect rsrc,rdst,rsrc2,rdst2;
                    if(wipe.mode == 37){
                        //左へ
                        int shift=(int)(tss.canvasWidth*rate);
                        // Mode 37 pushes the old picture left while the new one enters from the
                        // right: width 640 at 400 of 800 ms gives shift 320, old columns 320-639
                        // are drawn at 0-319 and new columns 0-319 at 320-639.
                        rsrc=new Rect(shift,0,tss.canvasWidth,tss.canvasHeight);
                        rdst=new Rect(0,0,tss.canvasWidth-shift,tss.canvasHeight);
                        rsrc2=new Rect(0,0,shift,tss.canvasHeight);
                        rdst2=new Rect(tss.canvasWidth-shift,0,tss.canvasWidth,tss.canvasHeight);
                    }
                    else if(wipe.mode == 38){
                        //右へ
                        int shift=(int)(tss.canvasWidth*rate);
                        rsrc=new Rect(0,0,tss.canvasWidth-shift,tss.canvasHeight);
                        rdst=new Rect(shift,0,tss.canvasWidth,tss.canvasHeight);
                        rsrc2=new Rect(tss.canvasWidth-shift,0,tss.canvasWidth,tss.canvasHeight);
                        rdst2=new Rect(0,0,shift,tss.canvasHeight);
                    }
                    else if(wipe.mode == 40){
                        //下へ
                        int shift=(int)(tss.canvasHeight*rate);
                        rsrc=new Rect(0,0,tss.canvasWidth,tss.canvasHeight-shift);
                        rdst=new Rect(0,shift,tss.canvasWidth,tss.canvasHeight);
                        rsrc2=new Rect(0,tss.canvasHeight-shift,tss.canvasWidth,tss.canvasHeight);
                        rdst2=new Rect(0,0,tss.canvasWidth,shift);
                    }
                    else{
                        //上へ
                        int shift=(int)(tss.canvasHeight*rate);
                        rsrc=new Rect(0,shift,tss.canvasWidth,tss.canvasHeight);
                        rdst=new Rect(0,0,tss.canvasWidth,tss.canvasHeight-shift);
                        rsrc2=new Rect(0,0,tss.canvasWidth,shift);
                        rdst2=new Rect(0,tss.canvasHeight-shift,tss.canvasWidth,tss.canvasHeight);
                    }
                    canvasFore.drawBitmap(wipeView.image, rsrc,rdst,null);
                    canvasFore.drawBitmap(imageBack, rsrc2,rdst2,null);
                    invalidate();
                }
                // Once the time is reached the full back buffer replaces the slide, so the last
                // frame shows the new picture exactly, whatever the last shift was.
                if(elapsed>=wipe.time){
                    canvasFore.drawBitmap(imageBack,0,0,null);
                    invalidate();
                    wipe.mode=0;
                }
            }
            else if(wipe.mode == 27){
                // The new picture goes to the front on frame 0 while the overlay still covers it,
                // so it is only seen where the mask clears the overlay.
                if(wipe.counter==0){
                    //背面を表示
                    canvasFore.drawBitmap(imageBack,0,0,null);
                    invalidate();
                }

                //マスクワイプ(フレーム単位)
                int alpha2=(wipe.counter+1)*8;
                wipeView.renderMask(alpha2);
                wipeView.invalidate();
                // Count grows by 8 per frame and the mode ends at 160, on counter 19. The highest
                // threshold, 127, is fully cleared at 143, so every block is transparent by the
                // end.
                if(alpha2>=255-95) {
                    //ワイプ終了
                    wipe.mode = 0;
                    wipeView.setVisibility(View.INVISIBLE);
                    wipeView.clearPixels();
                    wipeView.clearMask();
                }
            }
            else if(wipe.mode == 28){
                //マスクワイプ(時間指定)
                if(wipe.counter==0){
                    // Time-based mask wipe; the counter is bumped past 0 here so the start stamp
                    // and the copy to the front happen only on the first frame.
                    wipe.timerStart=SystemClock.uptimeMillis();
                    //背面を表示
                    canvasFore.drawBitmap(imageBack,0,0,null);
                    invalidate();
                    wipe.counter++;
                }

                //アニメーション処理
                elapsed=SystemClock.uptimeMillis()-wipe.timerStart;
                //遅すぎる場合は即終了
                if(elapsed>wipe.time){
                    elapsed=wipe.time;
                }
                float divided=Long.valueOf(wipe.time).floatValue();
                int max=95;
                // Maps elapsed time onto the same 0-160 count range as mode 27: a 1000 ms wipe at
                // 500 ms gives 80. elapsed is clamped first, so the last frame uses exactly 160.
                int alpha2=(int)((float)(elapsed)/divided*(255f-(float)max));
                wipeView.renderMask(alpha2);
                wipeView.invalidate();
                if(elapsed>=wipe.time) {
                    //ワイプ終了
                    wipe.mode = 0;
                    wipeView.setVisibility(View.INVISIBLE);
                    wipeView.clearPixels();
                    wipeView.clearMask();
                }
            }
            //画像揺らしモード
            else if((wipe.mode>=29&&wipe.mode<=31)||(wipe.mode>=32&&wipe.mode<=34)){
                //29/32:斜め、30/33:縦、31/34:横(32以降は半分の速さ)
                if((wipe.mode>=29&&wipe.mode<=31&&wipe.counter<WipeShakeCountMax-1)||(wipe.mode>=32&&wipe.mode<=34&&wipe.counter<WipeShake2CountMax-1)){
                    // Rows pick the pattern (0 diagonal, 1 vertical, 2 horizontal) and each row is
                    // a four-step cycle of offsets of size sh.
                    int[][] moveX={
                            new int[]{-sh,+sh,+sh,-sh},
                            new int[]{0,0,0,0},
                            new int[]{-sh,sh,-sh,sh}
                    };
                    int[][] moveY={
                            new int[]{-sh,sh,-sh,sh},
                            new int[]{-sh,sh,-sh,sh},
                            new int[]{0,0,0,0}
                    };
                    // (mode%29)%3 maps 29 and 32 to row 0, 30 and 33 to row 1, 31 and 34 to row 2.
                    // Modes 32-34 shift the counter right by one, so each position holds for two
                    // frames. Mode 29 with sh 4 at counter 1 gives offset (+4,+4).
                    x1=moveX[(wipe.mode%29)%3][(wipe.mode<=31?wipe.counter:(wipe.counter>>1))&3];
                    y1=moveY[(wipe.mode%29)%3][(wipe.mode<=31?wipe.counter:(wipe.counter>>1))&3];
                    // The front is blackened first so the strip uncovered by the offset shows
                    // black rather than the previous frame.
                    imageFore.eraseColor(0xff000000);
                }
                else{
                    //一旦戻す
                    x1=0;
                    y1=0;
                    wipe.mode=0;
                }
                canvasFore.drawBitmap(imageBack, x1, y1, null);
                invalidate();
            }
            //星が降ってくるアニメーション
            else if(wipe.mode == 35){
                Rect rsrc;
                // Cycles through the seven star frames, one per frame.
                int counter=wipe.counter%7;
                int ox=0;
                if(wipe.mode==11){
                    //左から右
                    ox=wipe.counter*WipeLRPitch;
                }
                else{
                    // ox starts at the last 12-pixel column and moves 12 px left per frame, going
                    // negative past the left edge; a 640-column canvas starts at 624.
                    ox=(WipeLRCountMax-wipe.counter-1)*WipeLRPitch;
                }
                // Ends once the star frame has passed the left edge entirely, then frees all seven
                // bitmaps.
                if(starputanimation[0].getWidth()+ox<=0){
                    wipe.mode=0;
                    //ビットマップ解放
                    for(int i=0;i<starputanimation.length;i++){
                        starputanimation[i].recycle();
                        starputanimation[i]=null;
                    }
                }
                else{
                    //矩形選択領域
                    rsrc=new Rect();
                    //一旦画面を全て描画
                    if(ox<0){
                        rsrc=new Rect(0,0,tss.canvasWidth,tss.canvasHeight);
                    }
                    //右の部分は除外
                    else{
                        // Copies only the back buffer to the right of ox, so the new picture
                        // appears behind the moving star; once ox is negative the whole buffer is
                        // copied.
                        rsrc=new Rect(ox,0,tss.canvasWidth,tss.canvasHeight);
                    }
                    //一旦画面描画
                    canvasFore.drawBitmap(imageBack, rsrc,rsrc,null);
                    //80ドット分横にずらす(しかも固定で)
                    canvasFore.drawBitmap(starputanimation[counter],ox-80,0,new Paint());
                    invalidate();
                }
            }
        }
        // Runs every frame, transition or not, unless messages are switched off.
        if(!avg.isMesOffFlag()){
            //メッセージ描画
            avg.tMessage.meswin.render(x1,y1);

            // The selection view is invalidated every frame while visible, so it redraws along
            // with the canvas.
            if(avg.tSelect.getVisible()){
                avg.tSelect.invalidate();
            }
        }
    }

    /**
     * 背景バッファ(背景)を構築
     */
    public void drawBackBuffer(){
        //背景座標管理用配列をプライオリティ順に並び替える
        int[] t=new int[7];

        // t starts as the layer indexes and the nested loop swaps entries until priorities ascend;
        // the background with the maximum priority sorts last.
        for(int i=0;i<7;i++){
            t[i]=i;//初期設定(作成順で送る)
        }
        int i;
        int j;

        for(i=0;i<6;i++){
            for(j=i+1;j<7;j++){
                if(layer[t[i]].getPriority()>layer[t[j]].getPriority()){
                    //入れ替え
                    int tmp=t[i];
                    t[i]=t[j];
                    t[j]=tmp;
                }
            }
        }

        // One timestamp shared by all layer renders in this rebuild.
        long now= SystemClock.uptimeMillis();

        //背景を描画順に画像描画
        //背景イメージ描画
        layer[0].render(canvasBack,now);

        //文字列配列からstringの数だけ文字を描画
        if(stringarray.size()>0){
            for(int i2=0;i2<stringarray.size();i2++){
                StringArray s=stringarray.get(i2);	//取得
                if(s!=null){
                    // A fresh paint is built for each string on every rebuild, with the typeface
                    // chosen by TCanvas.kindle.
                    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setTextSize(s.size);
                    p.setColor(s.c);
                    //フォントを変更
                    p.setTypeface(Typeface.create((TCanvas.kindle)?TCanvas.amFontFamily:TCanvas.gpFontFamily,Typeface.NORMAL));
                    canvasBack.drawText(s.string, s.x, s.y, p);
                }
            }
        }

        if(stringarraymes.size()>0){
            // Message lines start at baseline 349 and x 410.
            int m=349;
            int xd=410;
            for(int i2=0;i2<stringarraymes.size();i2++){
                String sm=stringarraymes.get(i2);
                if(sm!=null){
                    Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
                    p.setTextSize(16);
                    p.setColor(Color.WHITE);
                    p.setTypeface(Typeface.create((TCanvas.kindle)?TCanvas.amFontFamily:TCanvas.gpFontFamily,Typeface.NORMAL));
                    canvasBack.drawText(sm, xd, m, p);
                }
                // The 20 px line advance sits outside the null check, so a null entry leaves an
                // empty line.
                m=m+20;
            }
        }

        //背景画像以外を表示
        for(i=6;i>=0;i--){
            // Walks from the highest priority value to the lowest, so lower values are painted
            // later and end on top; with the default priorities layer 6 is drawn first and layer 1
            // last. Index 0 is skipped because the background was already drawn.
            if(t[i]!=0){
                layer[t[i]].render(canvasBack,now);
            }
        }
    }

    /**
     * 裏画像更新要求(裏画像更新フラグをセット)
     */
    public void setRenewFlag(){
        // Takes effect on the next frame, which rebuilds the back buffer; this alone does not
        // change the front buffer.
        renewFlag=true;
    }
    /**
     * 裏画像更新不要(裏画像更新フラグをリセット)
     */
    public void resetRenewFlag(){
        renewFlag=false;
    }

    //以下背景制御


    /**
     * 背景画像セット
     * @param fn 画像ファイル名
     * @return true:正常動作 false:不正動作
     */
    public boolean loadBGImage(String fn){
        // All background calls go to layer 0; the picture calls further down use ids offset by
        // one.
        return layer[0].loadImage(fn);
    }
    /**
     * 背景画像セットカラー
     * @param color 色値
     * @return true:正常動作 false:不正動作
     */
    public boolean loadBGColor(int color){
        return layer[0].loadImageColor(color);
    }

    /**
     * 背景画像再読み込み
     */
    public void reloadBGImage(){
        layer[0].reloadImage();
    }

    /**
     * 背景画像破棄
     */
    public void destroyBGImage(){
        //なおチェックすらしない
        layer[0].stopMove();
        layer[0].destroyImage();
    }
    /**
     * 背景位置セット(即時)
     * @param x X座標
     * @param y Y座標
     */
    public void setBGPos(int x,int y){
        layer[0].setXY(x, y);
    }
    /**
     * 背景位置変更(即時)
     * @param x X位置加算値
     * @param y Y位置加算値
     */
    public void addBGPos(int x,int y){
        layer[0].addXY(x, y);
    }

    /**
     * スクロールピッチを設定
     * @param vnew スクロールピッチ
     */
    public void setScrollPitch(int vnew){
        scrollPitch=vnew;
    }
    /**
     * 背景画像描画用X軸スクロール幅
     * @return スクロール幅
     */
    public int getBGScrollWidth(){
        // The leftmost x that keeps the image's right edge at the canvas edge: canvas 640 with an
        // image 1280 wide gives -640. Mode 25 scrolls to it.
        return tss.canvasWidth-layer[0].getWidth();
    }
    /**
     * 背景画像描画用Y軸スクロール幅
     * @return スクロール幅
     */
    public int getBGScrollHeight(){
        // Same limit vertically, the target of mode 23.
        return tss.canvasHeight-layer[0].getHeight();
    }

    //以下ズーム制御

    /**
     * 背景画像ズーム(即時)
     * @param rate ズーム率
     */
    public void setBGScale(int rate){
        layer[0].setScale(rate);
    }
    /**
     * 背景画像センター位置指定
     * @param x x座標
     * @param y y座標
     */
    public void setBGCenter(int x,int y){
        layer[0].setXcenter(x);
        layer[0].setYcenter(y);
    }
    //以下移動指令

    /**
     * 背景画像移動
     * @param x x座標
     * @param y y座標
     * @param time 実行時間
     * @param wait 待ちパラメータ true:指定あり false:指定なし
     */
    public void setBGMove(int x,int y,int time,boolean wait){
        layer[0].setMove(x, y, time, wait);
    }

    /**
     * 背景画像移動2
     * @param x x座標
     * @param y y座標
     * @param time 実行時間
     * @param type 移動タイプ
     * @param wait 待ちパラメータ true:指定あり false:指定なし
     */
    public void setBGMove(int x,int y,int time,int type,boolean wait){
        layer[0].setMove(x, y, time, type, wait);
    }
    public boolean isBGMove(){
        return layer[0].isMove();
    }

    /**
     * 移動状態を取得
     * @param id イメージ識別子
     * @return 移動パラメータ true:指定あり false:指定なし
     */
    public boolean isMove(int id){
        // Indexes layer without an offset, so id 0 is the background and picture id n is n+1,
        // unlike isCGMove; isZoom and isAlpha below index the same way.
        return layer[id].isMove();
    }
    public void isBGMoveStop(){
        layer[0].isMoveStop();
    }
    public void isMoveStop(int id){
        layer[id+1].isMoveStop();
    }
    //以下ズーム動作

    /**
     * 背景画像ズーム動作
     * @param zm ズーム率
     * @param time ズーム時間
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setBGZoom(float zm,int time,boolean wait){
        layer[0].setZoom(zm, time, wait);
    }
    /**
     * 背景画像ズーム動作(中心指定)
     * @param zm ズーム率
     * @param time ズーム時間
     * @param cx x座標
     * @param cy y座標
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setBGZoom(float zm,int time,int cx,int cy,boolean wait){
        layer[0].setZoom(zm, time, cx, cy, wait);
    }
    public boolean isBGZoom(){
        return layer[0].isZoom();
    }
    /**
     * ズーム状態を取得
     */
    public boolean isZoom(int id){
        return layer[id].isZoom();
    }
    public void isBGZoomStop(){
        layer[0].isZoomStop();
    }
    public void isZoomStop(int id){
        layer[id+1].isZoomStop();
    }
    //以下フェード

    /**
     * 背景画像アルファモード変更
     * @param n アルファ値
     * @param time 処理時間
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setBGAlpha(int n,int time,boolean wait){
        layer[0].setAlpha(n, time, wait);
    }
    public boolean isBGAlpha(){
        return layer[0].isAlpha();
    }
    /*
     * アルファ状態を取得
     */
    public boolean isAlpha(int id){
        return layer[id].isAlpha();
    }
    public void isBGAlphaStop(){
        layer[0].isAlphaStop();
    }
    public void isAlphaStop(int id){
        layer[id+1].isAlphaStop();
    }
    //ここより上は背景,ここより下はイメージ

    /**
     * 画像ファイル読み込み
     * @param id イメージ(CG)ID
     * @param fn ファイル名
     * @return true:正常動作 false:不正動作
     */
    public boolean loadCGImage(int id,String fn){
        // Picture ids 0-5 map to layers 1-6; any other id throws ArrayIndexOutOfBoundsException.
        return layer[id+1].loadImage(fn);
    }

    /**
     * 画像ファイル再読み込み
     */
    public void reloadCGImage(){
        for(int id=0;id<6;id++){
            reloadCGImage(id);
        }
    }

    public void reloadCGImage(int id){
        layer[id+1].reloadImage();
    }

    /**
     * 画像ファイルを解放
     */
    public void clearCGImage(){
        for(int id=0;id<6;id++){
            clearCGImage(id);
        }
    }
    public void clearCGImage(int id){
        layer[id+1].clearImage();
    }
    /**
     * 画像破棄
     */
    public void destroyCGImage(){
        for(int id=0;id<6;id++){
            destroyCGImage(id);
        }
    }
    /**
     * イメージ破棄
     * @param id イメージ(CG)ID
     */
    public void destroyCGImage(int id){
        layer[id+1].stopMove();
        layer[id+1].destroyImage();
    }

    /**
     * イメージ位置指定
     * @param id イメージ(CG)ID
     * @param x x座標
     * @param y y座標
     */
    public void setCGPos(int id,int x,int y){
        layer[id+1].setXY(x,y);
        layer[id+1].setCenter(true);
    }

    /**
     * イメージ位置変更
     * @param id イメージ(CG)ID
     * @param x x座標
     * @param y y座標
     */
    public void addCGPos(int id,int x,int y){
        layer[id+1].addXY(x,y);
        layer[id+1].setCenter(true);
    }
    //以下プライオリティとスケーリング

    /**
     * プライオリティ設定
     * @param id イメージ(CG)ID
     * @param pri プライオリティ
     */
    public void setCGPriority(int id,int pri){
        // Changes only the draw order in drawBackBuffer, where a lower value ends on top; it shows
        // after the next rebuild.
        layer[id+1].setPriority(pri);
    }

    /**
     * CGズーム
     * @param id イメージ(CG)ID
     * @param rate ズーム率
     */
    public void setCGScale(int id,int rate ){
        layer[id+1].setScale(rate);
    }

    /**
     * CGアルファモード変更
     * @param id イメージ(CG)ID
     * @param n アルファ値(0-255)
     */
    public void setCGOpacity(int id,int n){
        layer[id+1].setAlpha(n);
    }

    /**
     * CGセンター設定
     * @param id イメージ(CG)ID
     * @param x x座標値
     * @param y y座標値
     */
    public void setCGCenter(int id,int x,int y){
        layer[id+1].setXcenter(x);
        layer[id+1].setYcenter(y);
    }
    //以下移動動作

    /**
     * CGを指定位置へ移動
     * @param id イメージ(CG)ID
     * @param x x座標値
     * @param y y座標値
     * @param time 処理時間
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setCGMove(int id,int x,int y,int time,boolean wait){
        layer[id+1].setMove(x, y, time, wait);
    }

    /**
     * CGを指定位置へ移動2
     * @param id イメージ(CG)ID
     * @param x x座標値
     * @param y y座標値
     * @param time 処理時間
     * @param type 移動タイプ
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setCGMove(int id,int x,int y,int time,int type,boolean wait){
        layer[id+1].setMove(x, y, time, type, wait);
    }
    public boolean isCGMove(int id){
        return layer[id+1].isMove();
    }

    //以下動作

    /**
     * CGズーム動作
     * @param id イメージ(CG)ID
     * @param zm ズーム率
     * @param time 処理時間
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setCGZoom(int id,float zm,int time,boolean wait){
        layer[id+1].setZoom(zm, time, wait);
    }
    /**
     * CGズーム動作(中心)
     * @param id イメージ(CG)ID
     * @param zm ズーム率
     * @param time 処理時間
     * @param cx x座標
     * @param cy y座標
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setCGZoom(int id,float zm,int time,int cx,int cy,boolean wait){
        layer[id+1].setZoom(zm, time, cx, cy, wait);
    }
    public boolean isCGZoom(int id){
        return layer[id+1].isZoom();
    }
    /**
     * CGアルファモード変更
     * @param id イメージ(CG)ID
     * @param n アルファ値(0-255)
     * @param time 処理時間
     * @param wait 待ちパラメータ false:指定なし true:指定あり
     */
    public void setCGAlpha(int id,int n,int time,boolean wait){
        layer[id+1].setAlpha(n, time, wait);
    }
    public boolean isCGAlpha(int id){
        return layer[id+1].isAlpha();
    }

    /**
     * ワイプモード揺れ画像制御
     * @param shakeWidth 揺れ幅
     * @param shakeCount 揺れ回数
     */
    public void setWipeShake(int shakeWidth,int shakeCount){
        // sh is the pixel amplitude and shakeCount the tick limit for modes 29-31, which run
        // shakeCount-1 ticks. Modes 32-34 always use 33.
        sh=shakeWidth;//相対位置
        WipeShakeCountMax=shakeCount;
    }

    public void setWipe(int mode,String maskname,long time){
        // When effects are off or skip is active the mode becomes 1, and setWipe2 returns before
        // the mask name or time is used.
        if(isWipeInstant()){
            //エフェクト無効またはスキップ中は即時表示
            mode=1;
        }
        setWipe2(mode,maskname,time);
    }

    /** Whether setWipe turns a wipe into the instant mode 1: effects off, or skipping. */
    public boolean isWipeInstant(){
        return !avg.globaldata.environment.getEffectMode()||avg.getSkipFlag();
    }

    //mode,maskname,					//ワイプモードとマスク画像名(ファイル名無し)
    //time);							//ワイプ時間(mSec)
    public void setWipe2(int mode,String maskname,long time){
        // A message fade that this wipe replaces before its end ends now: a fade-in shows the
        // window whole, a fade-out hides it.
        if(wipe.mode==3) avg.tMessage.meswin.setAlpha(0xff);
        if(wipe.mode==4) avg.tMessage.meswin.setVisible(false);
        for(int i=0;i<7;i++){
            layer[i].setImageData();
        }

        //ワイプパラメータをセット
        wipe.mode=mode;
        // -1 so the increment at the top of the next frame yields 0.
        wipe.counter=-1;//カウンターをリセット
        wipe.time=time;

        // The overlay is hidden for every new transition; the fade and mask branches below show it
        // again.
        wipeView.setVisibility(View.INVISIBLE);

        //キャンバスを再描画
        if(wipe.mode<29){
            // Every mode except the shake modes 29-34 requests a rebuild; shaking moves whatever
            // the back buffer already holds.
            this.setRenewFlag();
        }
        if(wipe.mode>=35){
            this.setRenewFlag();
        }

        // Modes 19-22 become mask wipe 27 with built-in mask names; other modes pass through
        // unchanged.
        switch(wipe.mode){
        case 1:
            //即時表示
            return;
            //マスクワイプ
        case 19:
            wipe.mode=27;
            maskname="maskcirclein";//マスク
            break;
        case 20:
            wipe.mode=27;
            maskname="maskcircleout";//マスク
            break;
            //回転
        case 21:
            wipe.mode=27;
            maskname="maskrrotate";//マスク
            break;
        case 22:
            wipe.mode=27;
            maskname="masklrotate";//マスク
            break;
        }
        //フェードモードまたはマスク指定時
        if(wipe.mode==2||maskname!=null){
            //ワイプをオン
            wipeView.setImage(imageFore);//現在の表画像をセット
            //ワイプ表示画面
            wipeView.setVisibility(View.VISIBLE);
            // The overlay now shows the current front at full opacity, hiding the main view while
            // the new picture is drawn under it; fade lowers its alpha and mask wipes clear it
            // block by block.
            wipeView.setAlpha(255);
            //マスク名がある場合
            if(maskname!=null){
                //マスクピクセルを取得
                wipeView.makePixels();
                // makePixels comes first because renderMask rewrites the copied pixels.
                wipeView.setMask(maskname);
                wipe.time=time;
                // A zero time becomes 1, so mode 28's division by the duration never divides by
                // zero.
                if(time==0){
                    wipe.time=1;
                }
            }
        }

        //星アニメーション用ビットマップ
        if(wipe.mode==35){
            // Frames are looked up by drawable name and decoded with bitmapoptions at their stored
            // size; tick frees them when the star effect ends.
            starputanimation = new Bitmap[7];
            starputanimation[0]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput01", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[1]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput02", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[2]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput03", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[3]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput04", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[4]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput05", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[5]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput06", "drawable", avg.getPackageName()), bitmapoptions);
            starputanimation[6]=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier("starput07", "drawable", avg.getPackageName()), bitmapoptions);
        }
    }

    /**
     * ワイプ中か調べる
     * @return true:ワイプ中 false:ワイプ中でない
     */
    public boolean isWipe(){
        // The scroll modes 23-26 also count, and they stay active until the background reaches its
        // limit.
        return wipe.mode!=0;
    }

    /**
     * アイコンモードセット
     * @param iconMode アイコンモード
     */
    public void setIconMode(int iconMode){
        // iconView exists only after initializeIconView.
        iconView.setMode(iconMode);
    }

    //現在のステータスからbitmapを取得する
    /**
     * 画面キャプチャ保存
     * @param path ファイル保存パス
     */
    public void makeScreenShot(String path){

        //一旦bmpに変換する
        int tmpWidth=tss.canvasWidth;
        int tmpHeight=tss.canvasHeight;
        //bitmap作成
        Bitmap bmp=Bitmap.createBitmap(tmpWidth,tmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        //背景を(移す)
        canvas.drawBitmap(imageFore, null, new Rect(0,0,tmpWidth,tmpHeight),null);
        //メッセージ
        avg.tMessage.renderMessageView(canvas);

        //選択肢
        avg.tSelect.setDrawingCacheEnabled(false);
        // Turning the drawing cache off and on again discards the old cache, so getDrawingCache
        // builds a capture of the view as it is now.
        avg.tSelect.setDrawingCacheEnabled(true);
        // The selection view fills the window, so only its surface rectangle is taken and scaled
        // to the canvas size.
        Rect rsrc=new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight);
        Rect rdst=new Rect(0,0,tmpWidth,tmpHeight);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(), rsrc, rdst,null);

        //現在のステータスからファイル保存
        avg.tstorage.putStorageJpeg(path, bmp);
    }
    /**
     * 画面キャプチャ(キャッシュディレクトリ)
     * @return スクリーンショットファイルオブジェクト
     */
    public File makeScreenShot2(){
        //一旦bmpに変換する
        int tmpWidth=avg.tScreenStatus.canvasWidth;
        int tmpHeight=avg.tScreenStatus.canvasHeight;

        //bitmap作成
        Bitmap bmp=Bitmap.createBitmap(tmpWidth,tmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        //背景を(移す)
        canvas.drawBitmap(imageFore, null, new Rect(0,0,tmpWidth,tmpHeight),null);
        //メッセージ
        avg.tMessage.renderMessageView(canvas);
        //選択肢
        avg.tSelect.setDrawingCacheEnabled(false);
        avg.tSelect.setDrawingCacheEnabled(true);
        Rect rsrc=new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight);
        Rect rdst=new Rect(0,0,tmpWidth,tmpHeight);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(), rsrc, rdst,null);
        //ファイル名の指定
        File screenshotDir=new File(avg.getCacheDir(),"screenshots");
        //ない場合は生成
        if(!screenshotDir.exists())screenshotDir.mkdirs();
        // Names have one-second resolution, so two captures in the same second write to the same
        // file.
        File file=new File(screenshotDir,"img"+new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis()))+".jpg");
        //Fileオブジェクトからストリームを作成
        try {
            FileOutputStream fos=new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG,86, fos);
            fos.close();
        } catch (IOException e) {
            // A write failure is only logged; the File is returned either way.
            LogUtil.log("IOException:"+e);
        }
        bmp.recycle();
        return file;
    }
    /**
     * サムネイル画像生成
     * @param path ファイル保存パス
     */
    public void makeThumbnail(String path){
        // Height is 72 scaled by magnification, and width keeps the surface's aspect ratio. The
        // first division is on ints: a 1280x720 surface gives 1280*72/720=128, so 128x72 at
        // magnification 1 and 256x144 at 2.
        int tmpWidth=(int)(this.tss.surfaceWidth*ThumbnailHeight/this.tss.surfaceHeight*this.tss.magnification);
        int tmpHeight=(int)(ThumbnailHeight*this.tss.magnification);


        //bitmap作成
        Bitmap bmp=Bitmap.createBitmap(tmpWidth,tmpHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas=new Canvas(bmp);
        //背景を(移す)
        canvas.drawBitmap(imageFore, null, new Rect(0,0,tmpWidth,tmpHeight),null);
        //メッセージ
        avg.tMessage.renderMessageView(canvas);
        //選択肢
        avg.tSelect.setDrawingCacheEnabled(false);
        avg.tSelect.setDrawingCacheEnabled(true);
        Rect rsrc=new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight);
        Rect rdst=new Rect(0,0,tmpWidth,tmpHeight);
        canvas.drawBitmap(avg.tSelect.getDrawingCache(), rsrc, rdst,null);

        //現在のステータスからファイル保存
        avg.tstorage.putStorageJpeg(path, bmp);
    }

    /**
     * 文字列重ね合わせ開始
     */
    public void clearStringArray(){
        stringarray.clear();
    }

    /**
     * 文字列重ね合わせ
     * @param str 文字列
     * @param fontsize フォントサイズ
     * @param fx X座標値
     * @param fy Y座標値
     * @param color 色値
     */
    public void addStringArray(String str,int fontsize,int fx,int fy,int color){
        StringArray a=new StringArray(str,fontsize,fx,fy,color);
        // Entries show only after a rebuild, so a caller needs setRenewFlag or an animated layer
        // for them to appear.
        stringarray.add(a);
    }

    /**
     * 文字列重ね合わせ終了
     */
    public void  clearStringArrayMes(){
        stringarraymes.clear();
    }
    /**
     * 文字列重ね合わせ(最大6行)
     * @param mes メッセージ
     */
    public void addStringArrayMes(String mes){
        stringarraymes.add(mes);
        // A seventh line drops the oldest, keeping the six most recent in order.
        if(stringarraymes.size()>6){
            stringarraymes.remove(0);
        }
    }

    //以下アニメーション制御
    /**
     * アニメーション開始
     * @param animeTime アニメーション時間
     * @param animeRepeat 繰り返し指定
     */
    public void animationstart(long animeTime,boolean animeRepeat){
        for(int i=0;i<7;i++){
            layer[i].animeStart(animeTime, animeRepeat);
        }
        // Starting an animation also ends any pause set by animationWait.
        animeWaitFlag=false;
    }
    /**
     * アニメーション停止
     */
    public void animationstop(){
        for(int i=0;i<7;i++){
            layer[i].stopAnime();
        }
    }
    /**
     * アニメーション処理一時的終了
     */
    public void animationWait(){
        // Only stops animated layers from forcing rebuilds in tick; renewFlag rebuilds still
        // happen.
        animeWaitFlag=true;
    }
}
