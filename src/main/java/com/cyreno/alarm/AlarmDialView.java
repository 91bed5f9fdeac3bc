/*
 * Draws a clock face and lets the user set an hour and minute by touching it. onDraw paints the
 * face, 60 ticks, the numbers 1 to 12 and two hands, drawing the hand for the current mode in
 * gold. onTouchEvent turns the touch angle into a value, using the distance from the centre to
 * decide between hour and minute, and reports every change to the listener. setTime changes the
 * values without notifying the listener.
 */
package com.cyreno.alarm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

class AlarmDialView extends View {
  /**
   * The mode only decides which hand is highlighted; each touch overwrites it based on where the
   * finger is.
   */
  static final int MODE_HOUR = 0, MODE_MINUTE = 1;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); private final RectF face = new RectF();
  private int hour, minute, mode = MODE_HOUR; private Listener listener;
  interface Listener { void onTimeChanged(int hour, int minute); }
  /**
   * A software layer is used because the face is drawn with a Paint shadow layer; the round cap
   * gives ticks and hands rounded ends.
   */
  AlarmDialView(Context c) { super(c); paint.setStrokeCap(Paint.Cap.ROUND); setLayerType(View.LAYER_TYPE_SOFTWARE,null); }
  void setTime(int h,int m){hour=h;minute=m;invalidate();} void setMode(int m){mode=m;invalidate();} int getHour(){return hour;} int getMinute(){return minute;} void setListener(Listener l){listener=l;}
  /**
   * The radius is half the smaller side minus a 14 dp margin, which leaves room for the face's
   * shadow.
   */
  @Override protected void onDraw(Canvas g){ float cx=getWidth()/2f, cy=getHeight()/2f, r=Math.min(cx,cy)-Ui.dp(getContext(),14); face.set(cx-r,cy-r,cx+r,cy+r);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.CARD); paint.setShadowLayer(Ui.dp(getContext(),12),0,Ui.dp(getContext(),5),0x260b3d78); g.drawOval(face,paint); paint.clearShadowLayer();
    // Tick i sits at i × 6 degrees minus 90, so 0 is at the top. Every fifth tick is 10 dp long
    // and 2 dp wide, and all ticks end 9 dp inside the rim.
    for(int i=0;i<60;i++){double a=Math.toRadians(i*6-90); float o=r-Ui.dp(getContext(),9), len=i%5==0?Ui.dp(getContext(),10):Ui.dp(getContext(),4); paint.setColor(i%5==0?Ui.MUTED:Ui.SOFT); paint.setStrokeWidth(Ui.dp(getContext(),i%5==0?2:1)); g.drawLine(cx+(float)Math.cos(a)*(o-len),cy+(float)Math.sin(a)*(o-len),cx+(float)Math.cos(a)*o,cy+(float)Math.sin(a)*o,paint);} 
    // Numbers are placed at 69% of the radius; subtracting half of ascent plus descent centres
    // each label vertically on its point.
    for(int n=1;n<=12;n++){double a=Math.toRadians(n*30-90); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(Ui.dp(getContext(),13)); paint.setColor(Ui.TEXT); Paint.FontMetrics fm=paint.getFontMetrics(); float y=cy+(float)Math.sin(a)*(r*.69f)-(fm.ascent+fm.descent)/2f; g.drawText(String.valueOf(n),cx+(float)Math.cos(a)*(r*.69f),y,paint);}
    // The hour hand moves between numbers as minutes pass: 7:30 gives (7 + 0.5) × 30 − 90 = 135°.
    // Because hour % 12 is used, 19 is drawn like 7.
    float hourAngle=((hour%12)+minute/60f)*30f-90f; hand(g,cx,cy,hourAngle,r*.43f,Ui.dp(getContext(),6),mode==MODE_HOUR?Ui.GOLD:Ui.TEXT); hand(g,cx,cy,minute*6-90,r*.62f,Ui.dp(getContext(),4),mode==MODE_MINUTE?Ui.GOLD:Ui.MUTED);
    paint.setStyle(Paint.Style.FILL); paint.setColor(Ui.GOLD); g.drawCircle(cx,cy,Ui.dp(getContext(),7),paint); paint.setColor(Ui.BG); g.drawCircle(cx,cy,Ui.dp(getContext(),3),paint);}
  private void hand(Canvas g,float cx,float cy,float angle,float len,float width,int color){double a=Math.toRadians(angle);paint.setColor(color);paint.setStrokeWidth(width);g.drawLine(cx,cy,cx+(float)Math.cos(a)*len,cy+(float)Math.sin(a)*len,paint);} 
  /**
   * Angle 0 points up after adding 90, and adding 360 before the modulo keeps it non-negative.
   * Touches inside 55% of half the size set the hour, others set the minute. At 350° the hour is
   * round(11.67) = 12 % 12 = 0, plus 12 if the hour was already 12 or more. At 357° the minute is
   * round(59.5) = 60 % 60 = 0.
   */
  @Override public boolean onTouchEvent(MotionEvent e){ if(e.getAction()!=MotionEvent.ACTION_DOWN&&e.getAction()!=MotionEvent.ACTION_MOVE)return true; float x=e.getX()-getWidth()/2f,y=e.getY()-getHeight()/2f;double deg=(Math.toDegrees(Math.atan2(y,x))+90+360)%360;float d=(float)Math.sqrt(x*x+y*y),r=Math.min(getWidth(),getHeight())/2f; mode=d<r*.55f?MODE_HOUR:MODE_MINUTE; if(mode==MODE_HOUR)hour=(int)Math.round(deg/30)%12+(hour>=12?12:0);else minute=(int)Math.round(deg/6)%60;invalidate();if(listener!=null)listener.onTimeChanged(hour,minute);return true;} }
