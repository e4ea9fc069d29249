/*
 * Static helpers: fixed-width number formatting, lenient string-to-number parsing that falls back
 * to 0, index scanning over space/tab separated text, bitmap drawing at a point, and a hex dump
 * whose text column decodes SJIS.
 */
package net.torrario.avg.nonoura_gp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TF{

	/**
	 * Pads with leading spaces up to length, so toStr(7,3) gives "  7"; negative values and values
	 * already longer come back unchanged.
	 */
	public static String toStr(int i,int length){
		String s=""+i;
		if(i>=0){
			while(s.length()<length){
				s=" "+s;
			}
		}
		return s;
	}

	/**
	 * Same as toStr but pads with zeros, so toStr0(5,3) gives "005" while toStr0(-5,3) stays "-5".
	 */
	public static String toStr0(int i,int length){
		String s=""+i;
		if(i>=0){
			while(s.length()<length){
				s="0"+s;
			}
		}
		return s;
	}
	/**
	 * Fills digits from the right, one nibble per step, so only the low 4*length bits appear:
	 * toHex(0x1ab,2) gives "ab".
	 */
	public static String toHex(int value,int length){
		int i;
		byte[] buffer=new byte[length];
		for(i=length-1;i>=0;--i){
			buffer[i]=(byte)((value&0xf)+'0');
			// Moves nibbles above 9 into lowercase letters: 10 gives '0'+10 = ':', and adding 39
			// turns it into 'a'.
			if(buffer[i]>'9')buffer[i]+=('a'-'9'-1);
			value>>=4;
		}
		return new String(buffer);
	}

	/**
	 * A "0x" prefix is parsed as hex through long and then cast, so "0xffffffff" becomes -1; null,
	 * "0x" alone or any bad text all give 0.
	 */
	public static int strToInt(String s){
		int i;
		try{
			if(2<s.length()&&"0x".equals(s.substring(0,2))){
				i=(int)(Long.parseLong(s.substring(2,s.length()),16));
			}else{
				i=Integer.valueOf(s).intValue();
			}
		}catch(Exception e){
			i=0;
		}
		return i;
	}

	public static float strToFloat(String s){
		float i;
		try{
			i=Float.valueOf(s).floatValue();
		}catch(Exception e){
			i=0;
		}
		return i;
	}
	/**
	 * Returns the first index at or after st that is not a space or tab, or the length if there is
	 * none; skipWord does the reverse.
	 */
	public static int skipSpace(String s,int st){
		int j=s.length();
		char c;
		for(;st<j;++st){
			c=s.charAt(st);
			if(c!=' '&&c!='\t')break;
		}
		return st;
	}

	public static int skipWord(String s,int st){
		int j=s.length();
		char c;
		for(;st<j;++st){
			c=s.charAt(st);
			if(c==' '||c=='\t')break;
		}
		return st;
	}
	
	public static void DrawBitmap(Canvas g,Bitmap bmp,int x,int y){
		int a=bmp.getWidth();
		int b=bmp.getHeight();
		g.drawBitmap(bmp,new Rect(0,0,a,b),new Rect(x,y,a+x,b+y),null);
	}	
	
    /**
     * Each line holds 16 bytes: the offset from p as 4 hex digits, the byte values, then dumpchar
     * text. A short last line is padded with three spaces per missing byte, so its text column
     * stays aligned.
     */
    public static String dump(byte[] b,int p,int l){
        byte[] buffer=new byte[16];
        int i=0,j,k=0;
        String ma="";
        while(i<l){
            buffer[k]=b[p];
            if(k==0)ma+=toHex(i,4)+" ";
            ma+=toHex((0xff&b[p]),2)+" ";
            ++k;
            k&=15;
            if(k==0){
                ma+=dumpchar(buffer,16);
                ma+="\n";
            }
            ++i;++p;
        }
        if(k!=0){
            for(j=k;j<16;++j){
                ma+="   ";
            }
            ma+=dumpchar(buffer,k);
            ma+="\n";
        }
        return ma;
    }
    /**
     * f marks a trail byte already decoded with its lead byte, so it is skipped; a lead byte in
     * the last position prints '.'.
     */
    public static String dumpchar(byte[]b,int l){
        boolean f=false;
        int i;
        String ma="";
        for(i=0;i<l;++i){
            if(f)f=false;
            else if((b[i]>=0x20&&b[i]<0x7f)||(b[i]>=(byte)0xa0&&b[i]<=(byte)0xdf)){
                // SJIS 0xA1-0xDF are the half-width katakana U+FF61-U+FF9F.
                ma+=(char)(b[i]<0?(b[i]&0xff)+0xfec0:b[i]);
            }else if(b[i]<0&&i<l-1){
                try{
                    ma+=new String(b,i,2,"SJIS");
                    f=true;
                }catch(Exception e){
                    ma+=".";
                }
            }else{
                ma+=".";
            }
        }
        return ma;
    }

    /**
     * True for chars below 256 that are not in the fixed exclusion list, and for U+FF61 to U+FF9F.
     */
    public static boolean isHankaku(char c){
        return(
                c!='\u00b4'
                        &&c!='\u00a8'
                        &&c!='\uff3c'
                        &&c!='\u00b1'
                        &&c!='\u00d7'
                        &&c!='\u00f7'
                        &&c!='\u00b0'
                        &&c!='\uffe0'
                        &&c!='\uffe1'
                        &&c!='\u00a7'
                        &&c!='\uffe2'
                        &&c!='\u00b6'
                        &&(
                        c<256
                                ||(c>=0xff61&&c<=0xff9f)
                )
        );
    }

    /**
     * Clamps into 0..a, both ends included.
     */
    public static int limit(int c,int a){
        if(c>=a)c=a;
        else if(c<0)c=0;
        return c;
    }
    /**
     * Wraps by one period only: round(-1,10) is 9 and round(10,10) is 0, but round(25,10) is 15.
     */
    public static int round(int c,int a){
        if(c>=a)c-=a;
        else if(c<0)c+=a;
        return c;
    }
}
