/*
 * Runs a foreground service that draws a desktop pet on the default display as four overlay
 * windows: the pet, a non-touchable gadget layer, a speech bubble and a to-do panel. onCreate
 * builds them in a fixed order and records which step failed. A self-reposting tick on the main
 * looper animates the current action as offsets from the pet's base position, and place() derives
 * every other window's position from the pet's. Screen broadcasts set the active flag that gates
 * ticking, speech and gadgets, and preference changes resize the pet, rebuild to-dos or reset
 * timers.
 */
package cn.zaltavik.doraemon;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Random;

public final class PetService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Set true only after every startup step succeeds; cleared on failure and in onDestroy.
	 */
	static volatile boolean running;
	/**
	 * baseX/baseY are the pet's resting top-left in pixels; animation offsets are added in place()
	 * without changing them, so only moveBase, resize and the teleport step move the base.
	 */
	float petWidth; private float petHeight; float baseX; float baseY; private float screenWidth; private float screenHeight;
	/**
	 * action is "idle", "jump" or the running gadget's key; gadgetIndex is -1 unless a gadget
	 * plays, and teleported limits gadget 0's mirror jump to once per play.
	 */
	String action="idle"; long actionStart; long actionDuration; int gadgetIndex=-1; private boolean teleported;
	private final Handler handler=new Handler(Looper.getMainLooper()); private final Random random=new Random();
	private Context windowContext; private WindowManager windows; private PetStore store; private PetView pet; private PetView.GadgetView gadget;
	private TextView bubble; private ScrollView todoPanel; private LinearLayout todoRows;
	WindowManager.LayoutParams petParams, gadgetParams; private WindowManager.LayoutParams bubbleParams, todoParams;
	/**
	 * bubbleUntil and nextAuto are uptime-millisecond deadlines checked by the tick.
	 */
	private PetControls controls; private boolean registered; private long bubbleUntil; private long nextAuto; private int phraseIndex;
	/**
	 * True only while the screen is interactive and the keyguard unlocked; when false, say,
	 * playGadget and the menus do nothing.
	 */
	private boolean active;
	/**
	 * Updated before each step so the catch block can report which step threw.
	 */
	private String startupStage="初始化服务";

	@Override public void onCreate()
	{
		super.onCreate(); store=new PetStore(this);
		try
		{
			startupStage="启动前台服务"; NotificationChannel channel=new NotificationChannel("pet","桌宠运行状态",NotificationManager.IMPORTANCE_LOW); ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
			PendingIntent open=PendingIntent.getActivity(this,0,new Intent(this,MainActivity.class),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
			PendingIntent stop=PendingIntent.getService(this,1,new Intent(this,PetService.class).setAction("stop"),PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
			Notification notification=new Notification.Builder(this,"pet").setSmallIcon(R.drawable.pet_icon).setContentTitle("哆啦A梦陪伴中").setContentText("点口袋选道具 · 长按快捷菜单").setContentIntent(open).setOngoing(true).addAction(new Notification.Action.Builder(null,"停止桌宠",stop).build()).build();
			// startForeground runs before the overlay permission check, so a failed start has
			// still entered the foreground state before stopSelf.
			startForeground(1,notification); if(!Settings.canDrawOverlays(this)) throw new SecurityException("系统未授予悬浮窗权限");
			startupStage="创建窗口上下文"; DisplayManager displays=(DisplayManager)getSystemService(DISPLAY_SERVICE); Display display=displays.getDisplay(Display.DEFAULT_DISPLAY); if(display==null) throw new IllegalStateException("未找到主屏幕"); windowContext=createDisplayContext(display);
			// On API 30+ the display context becomes an overlay window context before theming;
			// every view is added and moved through this WindowManager.
			if(Build.VERSION.SDK_INT>=30) windowContext=windowContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,null); windowContext=new ContextThemeWrapper(windowContext,R.style.AppTheme); windows=windowContext.getSystemService(WindowManager.class); startupStage="读取屏幕尺寸"; readScreen();
			// Width is the stored dp size capped at 65% of screen width, height keeps 192:208; at
			// density 3 on a 1080 px screen, a 200 dp size gives min(600, 702)=600 by 650 px.
			// Stored fractions are scaled by the free range, floored at zero.
			petWidth=Math.min(dp(store.size()),screenWidth*0.65f); petHeight=petWidth*208f/192f; baseX=store.prefs.getFloat("positionX",0.65f)*Math.max(0,screenWidth-petWidth); baseY=store.prefs.getFloat("positionY",0.6f)*Math.max(0,screenHeight-petHeight);
			// The gadget layer is 3.3 pet widths square, capped by the screen, and starts hidden;
			// it is added before the pet so the pet is placed above it.
			startupStage="载入桌宠和道具素材"; pet=new PetView(windowContext,this); gadget=new PetView.GadgetView(windowContext,this); petParams=params((int)petWidth,(int)petHeight,false); gadgetParams=params(Math.min((int)screenWidth,(int)(petWidth*3.3f)),Math.min((int)screenHeight,(int)(petWidth*3.3f)),true); gadget.setVisibility(View.GONE); startupStage="添加道具悬浮窗"; windows.addView(gadget,gadgetParams); startupStage="添加桌宠悬浮窗"; windows.addView(pet,petParams);
			// Created with the gadget-layer flags, so the bubble ignores touches and draws at 55%
			// alpha.
			bubble=new TextView(windowContext); bubble.setTextColor(0xff344857); bubble.setTextSize(16); bubble.setPadding(dp(12),dp(10),dp(12),dp(10)); GradientDrawable bg=new GradientDrawable(); bg.setColor(0xffeff8fd); bg.setCornerRadius(dp(14)); bubble.setBackground(bg); bubbleParams=params(Math.min(dp(280),(int)screenWidth),WindowManager.LayoutParams.WRAP_CONTENT,true); bubble.setVisibility(View.GONE); startupStage="添加台词悬浮窗"; windows.addView(bubble,bubbleParams);
			todoPanel=new ScrollView(windowContext); todoRows=new LinearLayout(windowContext); todoRows.setOrientation(LinearLayout.VERTICAL); todoPanel.addView(todoRows); todoParams=params(Math.min(dp(230),(int)screenWidth),dp(190),false); todoPanel.setVisibility(View.GONE); startupStage="添加待办悬浮窗"; windows.addView(todoPanel,todoParams);
			// registered lets onDestroy unregister only what was registered. interacted() sets the
			// first auto-play deadline before updateScreenState starts the tick; diagnostics are
			// cleared only after every step succeeded.
			controls=new PetControls(windowContext,this); rebuildTodos(); store.prefs.registerOnSharedPreferenceChangeListener(this); IntentFilter screen=new IntentFilter(); screen.addAction(Intent.ACTION_SCREEN_OFF); screen.addAction(Intent.ACTION_SCREEN_ON); screen.addAction(Intent.ACTION_USER_PRESENT); startupStage="监听屏幕状态"; if(Build.VERSION.SDK_INT>=33) registerReceiver(screenReceiver,screen,RECEIVER_NOT_EXPORTED); else registerReceiver(screenReceiver,screen); registered=true; running=true; interacted(); startupStage="显示桌宠"; updateScreenState(); StartupDiagnostics.clear(this);
		}
		catch(Exception error){running=false;StartupDiagnostics.record(this,startupStage,error);Toast.makeText(this,"启动失败（"+startupStage+"），请在应用内查看启动诊断",Toast.LENGTH_LONG).show();stopSelf();}
	}

	/**
	 * Stop is honoured even after a failed start; gadget and weather actions need a successful
	 * start. START_NOT_STICKY keeps the system from recreating a killed service.
	 */
	@Override public int onStartCommand(Intent intent,int flags,int id){ if(intent!=null&&"stop".equals(intent.getAction())){stopSelf();return START_NOT_STICKY;} if(running&&intent!=null){ if("gadget".equals(intent.getAction())) playGadget(intent.getStringExtra("key")); if("weather".equals(intent.getAction())) say(intent.getStringExtra("text"),18000); } return START_NOT_STICKY;}
	@Override public IBinder onBind(Intent intent){return null;}

	/**
	 * Uses the window context's density, so it needs windowContext set first.
	 */
	private int dp(float value){return Math.round(value*windowContext.getResources().getDisplayMetrics().density);}
	/**
	 * All windows are non-focusable and not touch-modal, so outside touches reach other apps; the
	 * gadget layer also ignores touches. Coordinates are measured from the top-left.
	 */
	private WindowManager.LayoutParams params(int width,int height,boolean gadgetLayer)
	{
		int type=WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		int flags=WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|(gadgetLayer?WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE:0)|WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		WindowManager.LayoutParams layout=new WindowManager.LayoutParams(width,height,type,flags,PixelFormat.TRANSLUCENT); layout.gravity=Gravity.TOP|Gravity.LEFT; if(gadgetLayer)layout.alpha=0.55f; return layout;
	}

	private void readScreen()
	{
		if(Build.VERSION.SDK_INT>=30)
		{
			try
			{
				WindowMetrics metrics=windows.getCurrentWindowMetrics();
				// Insets are taken ignoring visibility, so temporarily hidden bars still shrink
				// the usable area.
				Insets cutout=metrics.getWindowInsets().getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());
				screenWidth=metrics.getBounds().width()-cutout.left-cutout.right;
				screenHeight=metrics.getBounds().height()-cutout.top-cutout.bottom;
				// Accepted only if both sides are positive; otherwise, or after a listed
				// exception, the raw display size is used.
				if(screenWidth>0&&screenHeight>0) return;
			}
			catch(UnsupportedOperationException|IllegalArgumentException|IllegalStateException error){Log.w("DoraemonPet","Window metrics unavailable; using display size",error);}
		}
		Point size=new Point(); windows.getDefaultDisplay().getSize(size); screenWidth=size.x; screenHeight=size.y;
		// Later clamps and position fractions depend on a positive size.
		if(screenWidth<=0||screenHeight<=0) throw new IllegalStateException("系统返回无效屏幕尺寸");
	}

	/**
	 * Each run draws one frame and reposts itself, every 160 ms when idle and not dragged, else 33
	 * ms. Idle auto-play picks a random gadget once nextAuto passes, unless disabled, dragging or
	 * controls are open. For gadget 0, alpha is |p-0.5|/0.15 between p=0.35 and 0.65, reaching 0
	 * at 0.5, where baseX is mirrored once: screen 1080, pet 300, baseX 100 gives 680. Expired
	 * actions return to idle.
	 */
	private final Runnable tick=new Runnable(){@Override public void run(){if(!active||pet==null)return;if(!Settings.canDrawOverlays(PetService.this)){stopSelf();return;}long now=SystemClock.uptimeMillis();float ox=0,oy=0; pet.renderAlpha=1f; if(action.equals("idle")){if(store.autoPlay()&&!pet.dragging&&(controls==null||!controls.isShowing())&&now>=nextAuto) playGadget(PetView.GADGET_KEYS[random.nextInt(PetView.GADGET_KEYS.length)]);} else if(now-actionStart<actionDuration){if(action.equals("jump")) oy=PetMotion.jump((float)(now-actionStart)/actionDuration,petWidth); else{float p=effectProgress(); if(gadgetIndex==1) oy=PetMotion.flight(p,petWidth); if(gadgetIndex==2) ox=PetMotion.recoil(p,petWidth); if(gadgetIndex==4){ox=PetMotion.rewind(p,petWidth);oy=PetMotion.flight(p,petWidth)*.22f;} if(gadgetIndex==0){if(p>.35f&&p<.65f)pet.renderAlpha=Math.abs(p-.5f)/.15f; if(p>=.5f&&!teleported){teleported=true;baseX=PetMotion.clamp(screenWidth-baseX-petWidth,0,screenWidth-petWidth);savePosition();}}}} else cancelAction(); if(now>=bubbleUntil) bubble.setVisibility(View.GONE); place(ox,oy); pet.invalidate(); if(gadgetIndex>=0)gadget.invalidate(); handler.postDelayed(this,action.equals("idle")&&!pet.dragging?160:33);}};

	/**
	 * Screen off, screen on and unlock all re-evaluate active.
	 */
	private final BroadcastReceiver screenReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){updateScreenState();}};

	void moveBase(float x,float y){baseX=PetMotion.clamp(x,0,screenWidth-petWidth);baseY=PetMotion.clamp(y,0,screenHeight-petHeight);place(0,0);}
	private void place(float ox,float oy)
	{
		// The offset pet is clamped on screen; the gadget layer sits one pet width up and left of
		// it, also clamped.
		if(pet==null||!pet.isAttachedToWindow())return;petParams.x=Math.round(PetMotion.clamp(baseX+ox,0,screenWidth-petWidth));petParams.y=Math.round(PetMotion.clamp(baseY+oy,0,screenHeight-petHeight));gadgetParams.x=Math.round(PetMotion.clamp(petParams.x-petWidth,0,screenWidth-gadgetParams.width));gadgetParams.y=Math.round(PetMotion.clamp(petParams.y-petWidth,0,screenHeight-gadgetParams.height));
		// Measuring at the fixed width gives the bubble's height; it is centred 8 dp above the
		// pet, or 6 dp below when it would pass the top edge.
		bubble.measure(View.MeasureSpec.makeMeasureSpec(bubbleParams.width,View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec((int)screenHeight,View.MeasureSpec.AT_MOST));bubbleParams.x=Math.round(PetMotion.clamp(petParams.x+petWidth/2-bubbleParams.width/2,0,screenWidth-bubbleParams.width));float by=petParams.y-bubble.getMeasuredHeight()-dp(8);if(by<0)by=petParams.y+petHeight+dp(6);bubbleParams.y=Math.round(PetMotion.clamp(by,0,screenHeight-bubble.getMeasuredHeight()));
		// The to-do panel goes 8 dp right of the pet, else 8 dp left; if the left spot is also off
		// screen it drops below the pet, then both axes are clamped.
		float tx=petParams.x+petWidth+dp(8);if(tx+todoParams.width>screenWidth)tx=petParams.x-todoParams.width-dp(8);todoParams.x=Math.round(PetMotion.clamp(tx,0,screenWidth-todoParams.width));float ty=petParams.y;if(tx<0)ty=petParams.y+petHeight+dp(8);todoParams.y=Math.round(PetMotion.clamp(ty,0,screenHeight-todoParams.height));
			// Hidden windows are skipped; a window-manager failure is recorded and stops the
			// service.
			try{windows.updateViewLayout(pet,petParams); if(gadget.getVisibility()==View.VISIBLE)windows.updateViewLayout(gadget,gadgetParams); if(bubble.getVisibility()==View.VISIBLE)windows.updateViewLayout(bubble,bubbleParams); if(todoPanel.getVisibility()==View.VISIBLE)windows.updateViewLayout(todoPanel,todoParams);}catch(RuntimeException error){StartupDiagnostics.record(this,"更新悬浮窗位置",error); stopSelf();}
	}
	/**
	 * Saves position as a fraction of the free range, divisor floored at 1 for a pet that fills
	 * the screen.
	 */
	void savePosition(){store.prefs.edit().putFloat("positionX",baseX/Math.max(1,screenWidth-petWidth)).putFloat("positionY",baseY/Math.max(1,screenHeight-petHeight)).apply();}
	/**
	 * nextInt(45001) yields 0 to 45000, so the next auto gadget comes 45 to 90 seconds later.
	 */
	void interacted(){nextAuto=SystemClock.uptimeMillis()+45000+random.nextInt(45001);}
	/**
	 * Every new action passes through here first, so effects never overlap.
	 */
	void cancelAction(){action="idle";gadgetIndex=-1;pet.renderAlpha=1f;gadget.setVisibility(View.GONE);interacted();}
	/**
	 * The tick feeds the jump its raw elapsed fraction, without effectProgress's delay.
	 */
	void startJump(){cancelAction();action="jump";actionStart=SystemClock.uptimeMillis();actionDuration=2500;say("双击跳跃！点口袋选道具，长按打开快捷菜单。",4200);}
	/**
	 * Unknown keys are ignored. Gadgets 0 and 4 run 15 s, others 11 s, and the bubble lasts the
	 * whole action. Gadget 3 names the first visible, unfinished to-do, else a fixed reminder.
	 */
	void playGadget(String key){if(!active)return;int index=-1;for(int i=0;i<PetView.GADGET_KEYS.length;i++)if(PetView.GADGET_KEYS[i].equals(key))index=i;if(index<0)return;cancelAction();gadgetIndex=index;action=key;actionStart=SystemClock.uptimeMillis();actionDuration=index==0||index==4?15000:11000;teleported=false;gadget.setVisibility(View.VISIBLE);String line=PetView.GADGET_NAMES[index]+"！掏出来玩一会儿～";if(index==3){line="记忆面包：今天也别忘了休息。";for(PetStore.Todo todo:store.todos())if(!todo.done&&todo.visible){line="记忆面包提醒你："+todo.text;break;}}say(line,actionDuration);}
	/**
	 * Progress starts 2.6 s in and reaches 1 a second before the end: for 11000 ms the span is
	 * 7400, so at 6300 ms p=(6300-2600)/7400=0.5.
	 */
	float effectProgress(){return PetMotion.clamp((float)(SystemClock.uptimeMillis()-actionStart-2600)/Math.max(1L,actionDuration-3600),0,1);}
	/**
	 * Runs of newlines and the blanks around them are one separator, so blank lines are skipped.
	 * phraseIndex is reset when the phrases change.
	 */
	void sayPhrase(){String[]lines=store.phrases().trim().split("\\s*\\n\\s*");say(lines[phraseIndex++%lines.length],6500);}
	/**
	 * The tick hides the bubble once bubbleUntil passes; place lays it out at once.
	 */
	private void say(String line,long duration){if(line!=null&&active){bubble.setText(line);bubbleUntil=SystemClock.uptimeMillis()+duration;bubble.setVisibility(View.VISIBLE);place(0,0);}}
	/**
	 * If the activity cannot be started from the service, the bubble says so instead of throwing.
	 */
	void openSettings(){try{startActivity(new Intent(this,MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP));}catch(RuntimeException error){say("请点击通知或桌面图标打开设置",5000);}}
	float screenWidth(){return screenWidth;}float screenHeight(){return screenHeight;}void openPocket(){if(active&&controls!=null)controls.gadgets();}void openQuickMenu(){if(active&&controls!=null)controls.menu();}void showWeather(String text){say(text,25000);}

	/**
	 * Rebuilds every row from the store: a header opening the editor, one row per visible item, or
	 * a placeholder. A tap reloads the list, flips done for the matching id and saves it.
	 */
	private void rebuildTodos(){todoRows.removeAllViews();OutlinedText header=new OutlinedText(windowContext);header.setText("待办事项  ＋ 添加 / 编辑");header.setTextSize(16);header.setPadding(dp(8),dp(8),dp(8),dp(8));header.setMinHeight(dp(44));header.setOnClickListener(v->controls.todos());todoRows.addView(header);int visible=0;for(PetStore.Todo todo:store.todos()){if(!todo.visible)continue;OutlinedText item=new OutlinedText(windowContext);item.setText((todo.done?"☑ ":"☐ ")+todo.text);item.setTextSize(18);item.setPadding(dp(8),dp(8),dp(8),dp(8));item.setMinHeight(dp(44));if(todo.done)item.setPaintFlags(item.getPaintFlags()|Paint.STRIKE_THRU_TEXT_FLAG);if(todo.done){item.setTextColor(0xff626f7a);item.setBackgroundColor(0xfff3f5f7);}item.setContentDescription((todo.done?"已完成：":"待完成：")+todo.text+"，轻点切换完成状态");item.setOnClickListener(v->{List<PetStore.Todo>next=store.todos();for(PetStore.Todo t:next)if(t.id.equals(todo.id))t.done^=true;store.saveTodos(next);});item.setOnLongClickListener(v->{controls.editTodo(todo.id);return true;});todoRows.addView(item);visible++;}if(visible==0){OutlinedText empty=new OutlinedText(windowContext);empty.setText("暂无展示条目，点此添加");empty.setTextSize(16);empty.setPadding(dp(8),dp(8),dp(8),dp(8));empty.setMinHeight(dp(44));empty.setOnClickListener(v->controls.editTodo(null));todoRows.addView(empty);}todoPanel.setVisibility(active&&store.showTodos()?View.VISIBLE:View.GONE);}

	/**
	 * The tick is removed first so repeated broadcasts cannot start a second chain; actions and
	 * the bubble are cleared, and ticking resumes only when active.
	 */
	private void updateScreenState(){PowerManager power=(PowerManager)getSystemService(POWER_SERVICE);KeyguardManager keys=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);active=power.isInteractive()&&!keys.isKeyguardLocked();if(!active&&controls!=null)controls.dismiss();handler.removeCallbacks(tick);if(pet==null)return;pet.setVisibility(active?View.VISIBLE:View.GONE);cancelAction();bubble.setVisibility(View.GONE);rebuildTodos();if(active)handler.post(tick);}

	/**
	 * Fractions are taken before readScreen changes the size, then reapplied after resize so the
	 * pet keeps its relative spot.
	 */
	@Override public void onConfigurationChanged(Configuration config){super.onConfigurationChanged(config);if(pet==null)return;if(controls!=null)controls.dismiss();float rx=baseX/Math.max(1,screenWidth-petWidth),ry=baseY/Math.max(1,screenHeight-petHeight);readScreen();resize();moveBase(rx*Math.max(0,screenWidth-petWidth),ry*Math.max(0,screenHeight-petHeight));}
	/**
	 * Repeats onCreate's sizing rules, now also capping the to-do height, then re-clamps the base.
	 */
	private void resize(){cancelAction();petWidth=Math.min(dp(store.size()),screenWidth*.65f);petHeight=petWidth*208f/192f;petParams.width=(int)petWidth;petParams.height=(int)petHeight;gadgetParams.width=Math.min((int)screenWidth,(int)(petWidth*3.3f));gadgetParams.height=Math.min((int)screenHeight,(int)(petWidth*3.3f));bubbleParams.width=Math.min(dp(280),(int)screenWidth);todoParams.width=Math.min(dp(230),(int)screenWidth);todoParams.height=Math.min(dp(190),(int)screenHeight);moveBase(baseX,baseY);}
	/**
	 * Ignored until startup succeeded; new phrases restart at the first line, and toggling
	 * auto-play postpones the next automatic gadget.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences p,String key){if(pet==null||!running)return;if("size".equals(key))resize();if("todos".equals(key)||"showTodos".equals(key)){rebuildTodos();place(0,0);}if("phrases".equals(key))phraseIndex=0;if("auto".equals(key))interacted();}

		/**
		 * running and active are cleared first so teardown callbacks do nothing; window-removal
		 * failures are ignored so the remaining windows and the notification are still removed.
		 */
		@Override public void onDestroy(){running=false;active=false;if(controls!=null)controls.destroy();handler.removeCallbacksAndMessages(null);if(store!=null)store.prefs.unregisterOnSharedPreferenceChangeListener(this);if(registered)unregisterReceiver(screenReceiver);for(View view:new View[]{pet,gadget,bubble,todoPanel}){if(view!=null&&view.isAttachedToWindow())try{windows.removeViewImmediate(view);}catch(RuntimeException ignored){}}stopForeground(STOP_FOREGROUND_REMOVE);super.onDestroy();}

	/**
	 * Shared look for every to-do panel row: panel colours and medium sans-serif.
	 */
	private static final class OutlinedText extends TextView
	{
		OutlinedText(Context context){super(context);setTextColor(0xff344857);setBackgroundColor(0xffeff8fd);setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));setGravity(Gravity.START|Gravity.TOP);}
		@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);}
	}
}
