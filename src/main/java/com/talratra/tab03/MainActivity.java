/*
 * Hosts a four-page pager: a textbook paged by taps over asset images, two lesson lists and a FAQ
 * web page, switched by four tab layouts. onCreate runs InitAll, which reads a lock flag from
 * shared preferences before building the pages, because both lesson lists choose their icons and
 * click targets from that flag. While locked, list positions from 3 on start PaymentActivity for a
 * result instead of DetailedActivity, and a RESULT_OK reply shows a dialog asking the user to
 * reopen the app. ivCurIcon and tvCurIcon hold the selected tab, which changeTab updates and
 * onKeyDown checks.
 */
package com.talratra.tab03;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnDismissListener;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements OnClickListener {
	
	private ImageView ivTextBook;
	
	/**
	 * The four tab layouts all report to onClick, which passes their id to changeTab.
	 */
	private LinearLayout llTextBook,llRefBook,llMathMind,llABC;
	private ImageView ivTextBookIcon,ivRefBookIcon,ivMathMindIcon,ivABCIcon;
	private TextView tvTextBookIcon,tvRefBookIcon,tvMathMindIcon,tvABCIcon;
	/**
	 * The highlighted tab icon and label; changeTab clears them before selecting the new pair, and
	 * onKeyDown compares ivCurIcon with ivABCIcon to tell whether the FAQ tab is showing.
	 */
	private ImageView ivCurIcon;
	private TextView tvCurIcon;
	private ListView lvTab02;
	private ListView lvTab03;
	private WebView wvTab04;
	Button btnTextIndex;
	/**
	 * Current textbook page, kept within MIN_PAGE_INDEX..MAX_PAGE_INDEX and mapped to the asset
	 * aN.jpg.
	 */
	int nTab01ImageIndex;
	private float mPosX;
	/**
	 * Starts locked; InitAll sets it from preferences before the list tabs read it.
	 */
	boolean IsLocked = true;
	AssetManager assetManager;
	/**
	 * Stream and bitmap reused by initTab01 and SwitchTab01Image; each opened stream is closed
	 * right after decoding.
	 */
	InputStream is;
	Bitmap bitmapTab01ImageView;
	BitmapFactory.Options optionsTab01ImageView;
	
	private NoScrollViewPager viewPager;
	private List<View> views = new ArrayList<View>();
	
	private static final String[] TAB02_ITEMS = { 
		"（一）长度单位",
		"（二）100以内的加法和减法（二）",
		"（三）角的初步认识",
		"（四）表内乘法（一）",
		"（五）观察物体（一）",
		"（六）表内乘法（二）",
		"（七）认识时间",
		"（八）数学广角——搭配（一）",
		"（九）总复习"
	};
	private static final int[] TAB02_IMGS = { 
		R.drawable.tab02_01,
		R.drawable.tab02_02,
		R.drawable.tab02_03,
		R.drawable.tab02_04,
		R.drawable.tab02_05,
		R.drawable.tab02_06,
		R.drawable.tab02_07,
		R.drawable.tab02_08,
		R.drawable.tab02_09
	};
	/**
	 * Same length and order as TAB02_ITEMS; entries from index 3 on are the locked icons, matching
	 * the position >= 3 check in the click handler.
	 */
	private static final int[] TAB02_IMGS_LOCKED = { 
		R.drawable.tab02_01,
		R.drawable.tab02_02,
		R.drawable.tab02_03,
		R.drawable.tab02_04_locked,
		R.drawable.tab02_05_locked,
		R.drawable.tab02_06_locked,
		R.drawable.tab02_07_locked,
		R.drawable.tab02_08_locked,
		R.drawable.tab02_09_locked,
	};
	
	private static final String[] TAB03_ITEMS = {
		"第01讲：趣味数学题",
		"第02讲：神奇一笔画",
		"第03讲：植树造林忙",
		"第04讲：数独探秘",
		"第05讲：排队的学问",
		"第06讲：应用题进阶",
		"第07讲：加减乘除我能行",
		"第08讲：逆向思维小火车",
		"第09讲：枚举法我不遗漏",
		"第10讲：自然数串",
		"第11讲：倍数问题",
		"第12讲：鸡兔同笼"
	};
	
	private static final int[] TAB03_IMGS = { 
		R.drawable.tab03_01,
		R.drawable.tab03_02,
		R.drawable.tab03_03,
		R.drawable.tab03_04,
		R.drawable.tab03_05,
		R.drawable.tab03_06,
		R.drawable.tab03_07,
		R.drawable.tab03_08, 
		R.drawable.tab03_09, 
		R.drawable.tab03_10, 
		R.drawable.tab03_11, 
		R.drawable.tab03_12 
	};
	/**
	 * Index-aligned with TAB03_ITEMS; as in tab 2, only the first three entries keep their open
	 * icons.
	 */
	private static final int[] TAB03_IMGS_LOCKED = { 
		R.drawable.tab03_01,
		R.drawable.tab03_02,
		R.drawable.tab03_03,
		R.drawable.tab03_04_locked,
		R.drawable.tab03_05_locked,
		R.drawable.tab03_06_locked,
		R.drawable.tab03_07_locked,
		R.drawable.tab03_08_locked, 
		R.drawable.tab03_09_locked, 
		R.drawable.tab03_10_locked,
		R.drawable.tab03_11_locked, 
		R.drawable.tab03_12_locked 
	};
	
	/**
	 * Starting page of each chapter, indexed by a menu item's order in showPopupMenu; order 3, for
	 * example, jumps to page 16. Every value lies within 1..112.
	 */
	private static final int[] Chap_Page_Index = { 1, 5, 7, 16, 43, 51, 73, 77, 93, 95, 102, 105, 112 };
	private static final int MIN_PAGE_INDEX = 1; 
	private static final int MAX_PAGE_INDEX = 112;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_main);
		
		InitAll();

	}

	/**
	 * Only the stored status "ILoveYou!" unlocks; the default "DrLe" or any other value keeps
	 * IsLocked true. This must come before initData, since the list tabs read IsLocked once when
	 * they are built.
	 */
	private void InitAll() {
		String ff = getAppStatus();
		if(ff.equals("DrLe")){
			IsLocked = true;
		}
		else if(ff.equals("ILoveYou!")){
			IsLocked = false;
		}
		else{
			IsLocked = true;
		}
		initView();
		initData();
		optionsTab01ImageView  = new BitmapFactory.Options();
	}

	private String getAppStatus(){
		// Mode 0 is private mode; when no status has been stored, the default returned is the
		// locked value.
		SharedPreferences userInfo = getSharedPreferences("ddee",0);
		return userInfo.getString("appstatus","DrLe");
	}
	
	private void initView() {
		viewPager = (NoScrollViewPager)findViewById(R.id.NoScrollViewPager);
		// Pages change through changeTab calling setCurrentItem.
		viewPager.setNoScroll(true);
		
		llTextBook = (LinearLayout)findViewById(R.id.llTextBook);
		llRefBook = (LinearLayout)findViewById(R.id.llRefBook);
		llMathMind = (LinearLayout)findViewById(R.id.llMathMind);
		llABC = (LinearLayout)findViewById(R.id.llABC);
		llTextBook.setOnClickListener(this);
		llRefBook.setOnClickListener(this);
		llMathMind.setOnClickListener(this);
		llABC.setOnClickListener(this);
		
		ivTextBookIcon = (ImageView)findViewById(R.id.ivTextBookIcon);
		ivRefBookIcon = (ImageView)findViewById(R.id.ivRefBookIcon);
		ivMathMindIcon = (ImageView)findViewById(R.id.ivMathMindIcon);
		ivABCIcon = (ImageView)findViewById(R.id.ivABCIcon);
		
		tvTextBookIcon = (TextView)findViewById(R.id.tvTextBookIcon);
		tvRefBookIcon = (TextView)findViewById(R.id.tvRefBookIcon);
		tvMathMindIcon = (TextView)findViewById(R.id.tvMathMindIcon);
		tvABCIcon = (TextView)findViewById(R.id.tvABCIcon);
		
		// Starts with the textbook tab highlighted, matching pager page 0.
		ivTextBookIcon.setSelected(true);
		tvTextBookIcon.setSelected(true);
		ivCurIcon = ivTextBookIcon;
		tvCurIcon = tvTextBookIcon;
		
	}
	
	/**
	 * Shows page 1 (a1.jpg), then wires half-screen taps for paging and the index button for
	 * chapter jumps. If the first image cannot be opened or set, it returns before any listener is
	 * attached.
	 */
	private void initTab01(View tab01){	
		ivTextBook = (ImageView)tab01.findViewById(R.id.ivTextBook);
		
		assetManager = getAssets();
		
		nTab01ImageIndex = MIN_PAGE_INDEX;
		try {
			is = assetManager.open("a1.jpg");
		} catch (IOException e) {
			return;
		}
		bitmapTab01ImageView = BitmapFactory.decodeStream(is, null, optionsTab01ImageView);
		try {
			is.close();
		} catch (IOException e) {
		}
		try {
			ivTextBook.setImageBitmap(bitmapTab01ImageView);
		} catch (Exception e) {
			return;
		}
		ivTextBook.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Half the display width splits taps: on a 1080-pixel-wide screen, x >= 540 goes
				// forward and x < 540 goes back; at page 112 or page 1 such a tap changes nothing.
				DisplayMetrics dm = new DisplayMetrics();
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						mPosX = event.getX();
						getWindowManager().getDefaultDisplay().getMetrics(dm);
						if (mPosX >= dm.widthPixels / 2) {    //点击右半屏：下一页
							if (nTab01ImageIndex < MAX_PAGE_INDEX ) {
								nTab01ImageIndex++;
								SwitchTab01Image();
							}
						}
						else {    //点击左半屏：上一页
							if (nTab01ImageIndex > MIN_PAGE_INDEX) {
								nTab01ImageIndex--;
								SwitchTab01Image();
							}
						}
						break;
				}
				// Returning true for every action consumes the whole gesture, while only
				// ACTION_DOWN turns a page.
				return true;
			}
		});
		
		btnTextIndex = (Button)tab01.findViewById(R.id.btnTextbookIndex);
		btnTextIndex.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showPopupMenu(btnTextIndex);
			}
		});
	}
	
	private void showPopupMenu(View view) {
		// View当前PopupMenu显示的相对View的位置
		PopupMenu popupMenu = new PopupMenu(this, view);
		// menu布局
		popupMenu.getMenuInflater().inflate(R.menu.main, popupMenu.getMenu());
		// menu的item点击事件
		popupMenu.setOnMenuItemClickListener(new OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// The item's order, not its id, indexes Chap_Page_Index, so menu orders must stay
				// within 0..12.
				nTab01ImageIndex = Chap_Page_Index[item.getOrder()];
				SwitchTab01Image();
				return false;
			}
		});
		
		// menu的关闭事件
		popupMenu.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(PopupMenu menu) {
			}
		});
		popupMenu.show();
	}
	
	/**
	 * Builds the asset name from the current index (page 7 gives a7.jpg), then opens, decodes and
	 * closes it. If the asset cannot be opened, it returns without touching the view, although the
	 * index has already changed.
	 */
	private void SwitchTab01Image(){
		String imgTab01CurName = "a" + nTab01ImageIndex + ".jpg";
		try {
			is = assetManager.open(imgTab01CurName);
		} catch (IOException e) {
			return;
		}		
		bitmapTab01ImageView = BitmapFactory.decodeStream(is, null, optionsTab01ImageView);
		try {
			is.close();
		} catch (IOException e) {
		}
		try {
			ivTextBook.setImageBitmap(bitmapTab01ImageView);
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * Builds one row per chapter, pairing icon and title through the SimpleAdapter keys "img" and
	 * "text". A click sends TabIndex 2 and the 0-based position.
	 */
	private void initTab02(View tab02){
		lvTab02 = (ListView)tab02.findViewById(R.id.tab02_listview);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < TAB02_ITEMS.length; i++){
			Map<String, Object> listItem = new HashMap<String, Object>();
			if (IsLocked) 
				listItem.put("img", TAB02_IMGS_LOCKED[i]);
			else
				listItem.put("img", TAB02_IMGS[i]);
			listItem.put("text", TAB02_ITEMS[i]);
			listItems.add(listItem);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItems, R.layout.tab02listview,
            new String[] {"img","text" }, new int[] {R.id.image_view02,R.id.text_view02});
		lvTab02.setAdapter(mSimpleAdapter);
		lvTab02.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    			Intent intent = new Intent();
    			Bundle bundle = new Bundle();
    			// While locked, positions 3 and above go to PaymentActivity with request code 0,
    			// so the reply reaches onActivityResult; positions 0 to 2 always open the lesson.
    			if(IsLocked && position >= 3)
    			{
     			    intent.setClass(MainActivity.this, PaymentActivity.class);
        			bundle.putInt("TabIndex", 2);
        			bundle.putInt("ItemIndex", position);
        			intent.putExtras(bundle);
        			startActivityForResult(intent, 0);
    			}
    			else
    			{
        			intent.setClass(MainActivity.this, DetailedActivity.class);
        			bundle.putInt("TabIndex", 2);
        			bundle.putInt("ItemIndex", position);
        			intent.putExtras(bundle);
        			startActivity(intent);
    			}
            }
        });
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	
	    // Only a RESULT_OK reply to request code 0, the code both list tabs use, shows the dialog;
	    // any other result does nothing.
	    if (requestCode == 0 && resultCode == RESULT_OK) {
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this)
	    		.setTitle("支付成功")
	    		.setIcon(R.drawable.result)
	    		.setMessage("感谢您的大力支持！请退出程序后再次打开，即可开启全部内容！");
	    	// Both helpers add to the same builder, so the returned value can be ignored here.
	    	setPositiveButton(builder);
	    	setNegativeButton(builder).create().show();
	    }
	}
	
	private Builder setPositiveButton(Builder builder){
		return builder.setPositiveButton("确定", 
				new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		// Confirm closes this activity; the lock flag is only read again in
		        		// InitAll when the activity is next created.
		        		finish();
		      }
		 });
	}

	private Builder setNegativeButton(Builder builder){
		return builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
		        	// Cancel only dismisses the dialog.
		        	public void onClick(DialogInterface dialog, int which) {
		      }
		 });
	}

	
	/**
	 * Mirrors initTab02 with twelve lessons and TabIndex 3, which DetailedActivity uses for its
	 * title and for the 3_N.html asset name.
	 */
	private void initTab03(View tab03){
		lvTab03 = (ListView)tab03.findViewById(R.id.tab03_listview);
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < TAB03_ITEMS.length; i++){
			Map<String, Object> listItem = new HashMap<String, Object>();
			if (IsLocked) 
				listItem.put("img", TAB03_IMGS_LOCKED[i]);
			else
				listItem.put("img", TAB03_IMGS[i]);
			listItem.put("text", TAB03_ITEMS[i]);
			listItems.add(listItem);
		}
		SimpleAdapter mSimpleAdapter = new SimpleAdapter(this, listItems, R.layout.tab03listview,
            new String[] {"img","text" }, new int[] {R.id.image_view03,R.id.text_view03});
		lvTab03.setAdapter(mSimpleAdapter);
		lvTab03.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
    			Intent intent = new Intent();
    			Bundle bundle = new Bundle();
    			if(IsLocked && position >= 3)
    			{
     			    intent.setClass(MainActivity.this, PaymentActivity.class);
        			bundle.putInt("TabIndex", 3);
        			bundle.putInt("ItemIndex", position);
        			intent.putExtras(bundle);
        			startActivityForResult(intent, 0);    				
    			}
    			else
    			{
        			intent.setClass(MainActivity.this, DetailedActivity.class);
        			bundle.putInt("TabIndex", 3);
        			bundle.putInt("ItemIndex", position);
        			intent.putExtras(bundle);
        			startActivity(intent);
    			}    			
            }
        });
	}
	
	private void initTab04(View tab04){
		wvTab04= (WebView)tab04.findViewById(R.id.Tab04WebView);
		WebSettings wss = wvTab04.getSettings();
		wss.setJavaScriptEnabled(true);
        // Loads the FAQ from assets with JavaScript on; links keep loading in this view through
        // HelloWebViewClient.
        wvTab04.loadUrl("file:///android_asset/FAQ.html");
        wvTab04.setWebViewClient(new HelloWebViewClient());
	}
	
	private class HelloWebViewClient extends WebViewClient 
    {
         public boolean shouldOverrideUrlLoading(WebView view, String url) 
         {
        	 view.loadUrl(url);
        	 return true;
         }
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through FAQ history only when the FAQ tab is current and has history;
		// otherwise the default handling runs, such as leaving the activity.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wvTab04.canGoBack() &&  (ivCurIcon == ivABCIcon))
		{
			wvTab04.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}  
	
	/**
	 * The order of the views in the list sets pager positions 0 to 3, which changeTab's
	 * setCurrentItem values rely on. viewPager must already have been found by initView.
	 */
	private void initData() {
		LayoutInflater mInflater = LayoutInflater.from(this);
		View tab01 = mInflater.inflate(R.layout.tab01, null);
		View tab02 = mInflater.inflate(R.layout.tab02, null);
		View tab03 = mInflater.inflate(R.layout.tab03, null);
		View tab04 = mInflater.inflate(R.layout.tab04, null);
		views.add(tab01);
		views.add(tab02);
		views.add(tab03);
		views.add(tab04);
		
		initTab01(tab01);
		initTab02(tab02);
		initTab03(tab03);
		initTab04(tab04);

		MyPagerAdapter adapter = new MyPagerAdapter(views);
		viewPager.setAdapter(adapter);
     }
	
	/**
	 * Decodes the stream with default options into a new ImageView that fills its parent.
	 */
	View insertPhoto(InputStream is) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bm = BitmapFactory.decodeStream(is, null, options);
		ImageView imageView = new ImageView(getApplicationContext());
		imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		imageView.setImageBitmap(bm);
		return imageView;
	}	

	@Override
	public void onClick(View v) {
		changeTab(v.getId());
	}
	
	/**
	 * Each layout case sets the pager page and then falls through to the matching numeric case,
	 * which highlights that tab's icon and label and records them as current. Passing 0 to 3
	 * directly highlights a tab without moving the pager. An unknown id leaves every icon
	 * unselected while ivCurIcon keeps its old value.
	 */
	private void changeTab(int id){
		ivCurIcon.setSelected(false);
		tvCurIcon.setSelected(false);
		switch (id) {
		case R.id.llTextBook:
			viewPager.setCurrentItem(0);
		case 0:
			ivTextBookIcon.setSelected(true);
			ivCurIcon = ivTextBookIcon;
			tvTextBookIcon.setSelected(true);
			tvCurIcon = tvTextBookIcon;
			break;
		case R.id.llRefBook:
			viewPager.setCurrentItem(1);
		case 1:
			ivRefBookIcon.setSelected(true);
			ivCurIcon = ivRefBookIcon;
			tvRefBookIcon.setSelected(true);
			tvCurIcon = tvRefBookIcon;
			break;
		case R.id.llMathMind:
			viewPager.setCurrentItem(2);		
		case 2:
			ivMathMindIcon.setSelected(true);
			ivCurIcon = ivMathMindIcon;							
			tvMathMindIcon.setSelected(true);
			tvCurIcon = tvMathMindIcon;
			break;
		case R.id.llABC:
			viewPager.setCurrentItem(3);		
		case 3:
			ivABCIcon.setSelected(true);
			ivCurIcon = ivABCIcon;
			tvABCIcon.setSelected(true);
			tvCurIcon = tvABCIcon;
			break;

		default:
			break;
		}
	}
}
