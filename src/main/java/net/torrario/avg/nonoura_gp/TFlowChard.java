/*
 * Builds a scrollable flowchart overlay of scene thumbnails and, on a tap, jumps the script to the
 * chosen scene. The constructor reads the entries once from an XML resource into FlowObject rows
 * grouped by idx. showFrowChard adds a ScrollView to the given AbsoluteLayout with one row of
 * images per idx, making cleared scenes tappable and highlighting the current one, and scrollview
 * then scrolls toward that scene. A tap or back() slides the overlay out and removes it, and the
 * phase field, read by tick, tells whether the overlay is still active.
 */
package net.torrario.avg.nonoura_gp;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import net.torrario.avg.framework.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TFlowChard{
    /**
     * Values of phase; tick treats every value except STATUSNONE as active.
     */
    public static final int STATUSNONE =0;
    public static final int SHOWWAIT = 1;
    public static final int BACKWAIT=2;
    public static final int BACKEND = 3;
    public static final int CLOSEVIEWWAIT = 4;
    /**
     * Resource names: MASKNAME is the base image for a current scene that is not cleared, and
     * MASKNAME2 is the overlay drawn on every highlighted image.
     */
    public static final String MASKNAME = "routejump_now";
    public static final String MASKNAME2 = "routejump_now2";
    Context context;
    /**
     * One entry per file element, in resource order; its array index is also the id given to its
     * ImageView, which onClick uses to look it up.
     */
    FlowObject[] flowchard_objects;
    ArrayList<String> flowData;
    int width, height;
    /**
     * Horizontal margin between images in a row and vertical margin around each row, both from the
     * XML; scrollview also adds ybuffer once per row when it computes the offset.
     */
    int xbuffer,ybuffer;
    private View.OnClickListener clicked;
    float magnification;
    Drawable drawable;
    AbsoluteLayout layout;
    ScrollView scrollView;
    int act_script_width,act_script_height;
    private int phase;
    private static final int MemoryModeBackgroundColor = 0xb0071a34;
    private static final int MemoryModeEnabledColor = 0xffffffff;
    private static final int MemoryModeDisabledColor = 0xff808080;
    private static final int MemoryModeSelectCursorColor = 0x80071a34;
    private static final int FontSize = 24;
    private final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private ArrayList<String> gridItems;
    private ArrayAdapter<String> gridAdapter;
    GridView gridView;
    /**
     * Read with Long.decode, so an eight-digit ARGB hex value above 0x7fffffff still parses;
     * showFrowChard casts it to int, which keeps the low 32 bits.
     */
    long backgroundcolor;

    public TFlowChard(final Context _context,
                      AbsoluteLayout _layout, TScreenStatus _screenStatus) {
        context = _context;
        width = _screenStatus.surfaceWidth;
        height = _screenStatus.surfaceHeight;
        layout = _layout;
        magnification = _screenStatus.magnification;
        drawable = new Drawable(context);
        flowData = new ArrayList<String>();

        this.clicked =  new View.OnClickListener() {

            public void onClick(View view) {
                Log.v("onclick",String.valueOf(view.getId()));
                // script names the script to load and label the jump target; a script of the
                // literal text "null" makes the tap do nothing. Only cleared entries get this
                // listener and an id, so the id is always an index into the array.
                String scriptName = flowchard_objects[view.getId()].script;
                String labelName = flowchard_objects[view.getId()].label;
                //タイトルボタンは無反応で
                if(scriptName.equals("null")) return;
                ((Avg) context).tScript.nextScript(scriptName);
                ((Avg) context).tScript.gotoLabelorFile(labelName);
                ((Avg) context).setPhase(Avg.PhaseScript);
                // Starts the slide-out; the calls below then clear skip, auto, message, media,
                // log, image and other overlay state.
                back();
                //状態の初期化
                ((Avg) context).setSkipFlag(false);
                ((Avg) context).setAutoFlag(false);
                ((Avg) context).tcanvas.setIconMode(0);
                ((Avg) context).setMesOffFlag(false);
                ((Avg) context).tHttp.cancel(false);
                ((Avg) context).tMap.hide();
                ((Avg) context).tGeneralMap.hide();
                ((Avg) context).tStaffRoll.hide();
                ((Avg) context).tSelect.destroy();
                ((Avg) context).tMessage.meswin.setVisible(false);
                ((Avg) context).tMessage.meswin.setMode(TMessage.Message.ModeWindow);
                ((Avg) context).tmediaplayer.stopall(true);
                ((Avg) context).tcanvas.destroyBGImage();
                ((Avg) context).tcanvas.destroyCGImage();
                ((Avg) context).localdata.script.setMessageMode(TMessage.Message.ModeWindow);
                ((Avg) context).localdata.script.setVoice(null);
                ((Avg) context).tlog.clear();
                ((Avg) context).tcanvas.clearStringArray();
                ((Avg) context).tcanvas.clearStringArrayMes();
                ((Avg) context).tcanvas.setBGPos(0,0);
                ((Avg) context).tcanvas.loadBGColor(0xffffffff);
                ((Avg) context).tcanvas.setWipe(2,null,0);
            }
        };

        //フローチャート読み込み
        initItems();
    }



    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }



    /**
     * scrname is compared with each entry's script2 to find the current scene. Entries need idx
     * values sorted in ascending order, starting at 0.
     */
    public void showFrowChard(String scrname){
        phase = SHOWWAIT;
        scrollView = new ScrollView(context);
        scrollView.setVerticalFadingEdgeEnabled(false);
        //縦リニアレイアウト生成
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(new AbsoluteLayout.LayoutParams(width,height,0,0));
        linearLayout.setBackgroundColor((int)backgroundcolor);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(FP, FP);
        top_params.setMargins(0, ybuffer, 0, ybuffer);
        LinearLayout layout_h = new LinearLayout(context);
        layout_h.setOrientation(LinearLayout.HORIZONTAL);
        layout_h.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams left_params = new LinearLayout.LayoutParams(WC, WC);
        int idxcnt = 0;
        int j = 0;
        // Rows are built from runs of equal idx. When an entry's idx differs from idxcnt, the
        // current row is closed, idxcnt moves on and i-- examines the same entry again. For
        // example, idx 0,0,1 gives a row of two images and a row of one, while idx 0,2 puts an
        // empty row for 1 between them.
        for(int i=0;i<flowchard_objects.length;i++){
            if(idxcnt == flowchard_objects[i].idx){
                //ここから一枚の絵の処理
                ImageView image = new ImageView(context);
                image.setImageBitmap(flowchard_objects[i].img);
                //フラグを見る
                if(((Avg) context).globaldata.flags.getGlobalFlag(flowchard_objects[i].flag) == 1){
                    //クリアしていれば遷移できる
                    image.setOnClickListener(clicked);
                    image.setId(i);
                    if(scrname.equals(flowchard_objects[i].script2)){
                        //同じシーンをやっていれば
                        Bitmap active_bitmap = active_imageCreate(flowchard_objects[i].imgname);
                        image.setImageBitmap(active_bitmap);
                    }
                }else{
                    // Not cleared: the current scene shows MASKNAME with the overlay, and any
                    // other image is made fully transparent but still takes its place in the row.
                    if(scrname.equals(flowchard_objects[i].script2)){
                        //未クリアだがやったことのあるシーンをやっていれば
                        Bitmap active_bitmap = active_imageCreate(MASKNAME);
                        image.setImageBitmap(active_bitmap);
                    }else {
                        image.setAlpha(0);
                    }
                }
                // j counts the images in the current row and is reset to 0 whenever a row closes.
                if(j > 0) {
                    // Params of their own, so the row's first image keeps no side margins.
                    left_params = new LinearLayout.LayoutParams(WC, WC);
                    left_params.setMargins(xbuffer, 0, xbuffer, 0);
                }
                layout_h.addView(image,left_params);
                j++;
            }else{
                //横リニアレイアウト追加
                linearLayout.addView(layout_h,top_params);
                //新しくレイアウトを作成
                layout_h = new LinearLayout(context);
                layout_h.setOrientation(LinearLayout.HORIZONTAL);
                left_params = new LinearLayout.LayoutParams(WC, WC);
                layout_h.setGravity(Gravity.CENTER);
                idxcnt++;
                //次のiが来るまで戻す
                i--;
                j = 0;
            }
        }
        //横リニアレイアウト追加
        linearLayout.addView(layout_h,top_params);
        //新しくレイアウトを作成
        layout_h = new LinearLayout(context);
        layout_h.setOrientation(LinearLayout.HORIZONTAL);
        left_params = new LinearLayout.LayoutParams(WC, WC);
        layout_h.setGravity(Gravity.CENTER);

        scrollView.addView(linearLayout);
        // アニメーション作成(下->上)
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator());
        // The layout animation plays the slide-in of scrollView: it starts one own height below
        // (1.0 RELATIVE_TO_SELF) and accelerates up into place over 300 ms.
        LayoutAnimationController controller = new LayoutAnimationController(
                anim);
        layout.setLayoutAnimation(controller);
        layout.addView(scrollView);

    }

    public void scrollview(final String scrname){
    // Posting defers the work to the view's message queue, so it runs after the caller returns.
    scrollView.post(new Runnable() {
        public void run() {
            boolean flag = false;
            int scrollheight = 0;
            int idxcnt = 0;
            // Walks the rows the same way showFrowChard does. Each row change adds the height of
            // the next row's first image plus ybuffer, and the match adds its own height plus
            // ybuffer. With height 100, ybuffer 10 and the scene in row 1, this gives 110 + 110 =
            // 220.
            for (int i = 0; i < flowchard_objects.length; i++) {
                if (idxcnt == flowchard_objects[i].idx) {
                    if (scrname.equals(flowchard_objects[i].script2)) {
                        flag = true;
                        scrollheight += flowchard_objects[i].img.getHeight()+ybuffer;
                        break;
                    }
                }else{
                    scrollheight += flowchard_objects[i].img.getHeight()+ybuffer;
                    Log.v("height",String.valueOf(scrollheight));
                    idxcnt++;
                    //同じiをもう一度見る
                    i--;
                }
            }
            //画面の上半分くらいにくるようscrollheightを調整
            if (flag) {
                // Subtracting half the surface height aims to put the scene near the middle of the
                // screen: with a height of 800, 220 becomes -180, so scenes near the top give an
                // offset below zero.
                int scrsize = scrollheight-height/2;
                scrollView.smoothScrollTo(0,scrsize);
            }
        }
    });
    }

    /**
     * Reads every file text plus xbuffer, ybuffer and backgroundcolor in a single pass; a parse
     * error ends the loop and keeps whatever was read so far.
     */
    private void initItems() {
        XmlResourceParser parser = context.getResources().getXml(R.xml.xml_flowchard);
        try {
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG){
                    //どのエリアかチェック
                    if(parser.getName().equals("file")){
                        flowData.add(parser.nextText());
                    }
                    if(parser.getName().equals("xbuffer")){
                        xbuffer = Integer.parseInt(parser.nextText());
                    }
                    if(parser.getName().equals("ybuffer")){
                        ybuffer = Integer.parseInt(parser.nextText());
                    }
                    if(parser.getName().equals("backgroundcolor")){
                        backgroundcolor = Long.decode(parser.nextText());
                    }
                }
                eventType = parser.next();
            }
        } catch (IOException | XmlPullParserException e) {
        }
        parser.close();
        flowchard_objects = new FlowObject[flowData.size()];
        for(int i=0;i<flowData.size();i++){
            flowchard_objects[i] = new FlowObject();
            // Each file entry holds six comma-separated fields: idx, image name, script, label,
            // script2 and flag.
            String[] flowdataarray = flowData.get(i).split(",");
            flowchard_objects[i].idx = Integer.valueOf(flowdataarray[0]);
            flowchard_objects[i].img = drawable.getDrawableImage(flowdataarray[1],magnification);
            flowchard_objects[i].imgname = flowdataarray[1];
            flowchard_objects[i].script = flowdataarray[2];
            flowchard_objects[i].label = flowdataarray[3];
            flowchard_objects[i].script2 = flowdataarray[4];
            //数字からsを取っておく
            String fl = flowdataarray[5].replaceAll("s","");
            flowchard_objects[i].flag = Integer.valueOf(fl);
        }
    }

    /**
     * One flowchart cell: its row idx, the scaled thumbnail and its resource name, the jump target
     * (script and label), script2 to match against the current scene, and the global flag index
     * that marks it cleared.
     */
    private class FlowObject {
         int idx;
         Bitmap img;
         String script;
         String label;
         int flag;
         String script2;
         String imgname;
    }



    public void back() {
        // The BACKWAIT guard stops a second call from restarting the slide-out while one is
        // already running.
        if (phase != BACKWAIT) {
            phase = BACKWAIT;
            closeViewAnimation();
        }
    }

    /**
     * Empty listener, so an anonymous subclass overrides only the callbacks it needs.
     */
    public class AnimationListenerAdapter implements
            Animation.AnimationListener {
        public void onAnimationEnd(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
        }
    }

    private void closeViewAnimation() {
        // Slides the whole layout down by its own height over 300 ms.
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        anim.setDuration(300);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setAnimationListener(new AnimationListenerAdapter() {
            public void onAnimationStart(Animation animation) {
                Log.v("animation", "start");
                if (phase == BACKWAIT) {
                    phase = BACKWAIT;
                }
            }

            public void onAnimationEnd(Animation animation) {
                Log.v("animation", "end");
                // The removal runs as a later message on this thread's looper, after the callback
                // returns. Afterwards getVisible is false and tick returns false.
                new Handler().post(new Runnable() {
                    public void run() {
                        layout.removeView(scrollView);
                        scrollView = null;
                        phase = STATUSNONE;
                    }
                });
            }
        });
        layout.startAnimation(anim);
    }

    /**
     * Returns false only in STATUSNONE, so the overlay counts as active until the posted removal
     * after the close animation runs. BACKEND resets phase but still returns true for that call.
     */
    public boolean tick() {
        switch (phase) {
            case STATUSNONE:
                return false;
            case SHOWWAIT:
                break;
            case BACKWAIT:
                break;
            case BACKEND:
                phase = STATUSNONE;
                break;
            case CLOSEVIEWWAIT:
                break;
        }
        return true;
    }

    public boolean getVisible(){
        // True from showFrowChard until the removal posted at the end of the close animation runs.
        return scrollView != null;
    }

    /**
     * Returns a new ARGB_8888 bitmap the size of the named image, with the MASKNAME2 overlay drawn
     * over it at the origin; any part of the overlay beyond the base size is cut off.
     */
    public Bitmap active_imageCreate(String name){
        //元の絵画像取得
        Bitmap org_img = drawable.getDrawableImage(name,magnification);
        //既読アイコン
        Bitmap readed_img = drawable.getDrawableImage(MASKNAME2,magnification);
        Bitmap img;
        //重ねるGC作成
        img = Bitmap.createBitmap(org_img.getWidth(), org_img.getHeight(), Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(img);
         canvas.drawBitmap(org_img, 0, 0, null);
         canvas.drawBitmap( readed_img , 0, 0, null);
         return img;
    }

    private static int convInt(String numStr) {
        int returnValue;
        int figure1 = Integer.parseInt(numStr.substring(0,1),16);
        if(figure1 < 8){
            returnValue = Integer.parseInt(numStr, 16);
        }else{
            String numstrs = numStr.substring(1, 8);
            if(numStr.substring(0,1).equals("F")){
                numstrs = "7" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("E")){
                numstrs = "6" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("D")){
                numstrs = "5" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("C")){
                numstrs = "4" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("B")){
                numstrs = "3" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("A")){
                numstrs = "2" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("9")){
                numstrs = "1" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else if(numStr.substring(0,1).equals("8")){
                numstrs = "0" + numstrs;
                returnValue = Integer.parseInt(numstrs, 16);
            }else{
                return 0;
            }
            returnValue = returnValue + Integer.MIN_VALUE;
        }
        return returnValue;
    }
}
