/*
 * Shows a full-screen dashboard that lists detection entries pushed by EversafeHelper, split into
 * threat, virus and allowed pages inside a ViewFlipper. newInstanceView builds the layout once in
 * onCreate and registers one adapter per collection name. incomingHandler is handed to
 * EversafeHelper in onResume and replaced by null in onPause; each message it gets is a JSON entry
 * that is added to or removed from both virusCollections, which rejects duplicate ids, and the
 * matching adapter. The intent extras "type" and "message" drive showAlertDlg, which can switch to
 * the threat page, show a blocking dialog or exit the process. Back only sends the task to the
 * background, and does nothing while force-mode entries are still installed.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;
import android.window.OnBackInvokedDispatcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import kr.co.zalvevik.eversafe.EversafeHelper;
import kr.co.zalvevik.eversafe.daah.DeprecatedAndroidApiHelper;
import kr.co.zalvevik.eversafe.messages.MessageConverter;

import org.json.JSONObject;

public class EversafeDashboardActivity extends Activity {
	private static final String PRODUCT_NAME = "EVERSAFE";
	private static final String COPYRIGHT = "\u00a9 Example Company. All rights Reserved.";
	
	private static final String THREAT_DETECTION_NAME = PRODUCT_NAME;
	private static final String LOSS_DEVICE_PRODUCT_NAME = PRODUCT_NAME;
	
	/**
	 * Maps the collection names "virus", "white" and "threat" to the adapter that displays them;
	 * it is filled only in newInstanceView, so any other name has no adapter here.
	 */
	private final HashMap<String, VirusEntityArrayAdapter> collections = new HashMap<String, VirusEntityArrayAdapter>();
	/**
	 * Index of what the adapters hold, keyed by collection name and entity id; the handler checks
	 * it to drop duplicate adds and to decide whether a delete applies.
	 */
	private final VirusCollections virusCollections = new VirusCollections();

	/**
	 * The index is the ViewFlipper child position, and children are added in the order threat (0),
	 * virus (1), white (2), so these values must stay in step with newInstanceView; subject and
	 * description are given only for the virus and white pages.
	 */
	public static enum ChildPageType {
		e_undefined(-1), 

		e_threat(0), 
		
		e_virus(1,
				"진단 내역",
				"검출된 유해요소입니다."), 
				
		e_white(2,
				"허용된 항목",
				"사용자가 이 기기에서 실행하도록 허용한 항목입니다."); 
		;

		public final int index;
		public final String subject;
		public final String description;

		private ChildPageType(int index) {
			this(index, null, null);
		}

		private ChildPageType(int index, String subject, String description) {
			this.index = index;
			this.subject = subject;
			this.description = description;
		}

		/**
		 * Linear search over all values; an index with no match, e.g. 5, yields e_undefined with
		 * index -1.
		 */
		public final static ChildPageType get(int index) {
			for (ChildPageType e : ChildPageType.values()) {
				if (e.index == index) {
					return e;
				}
			}

			return e_undefined;
		}
	}

	private Intent intent;
	
	private LinearLayout toolbar;
	private Button toolbar_leftButton;
	private Button toolbar_rightButton;
	
	private TextView subject;
	private TextView description;
	
	private ViewFlipper viewFlipper;
	/**
	 * Becomes 1 once a "loss" action has been handled and is not reset in this class; from then on
	 * back re-shows the loss dialog instead of leaving.
	 */
	private int is_loss_device = 0;
	
	/**
	 * -1 means no page has been chosen yet; the handler uses this to open the virus page on the
	 * first message.
	 */
	protected int childPageIndex = -1;
	/**
	 * Set true by an add_force message and false by a plain add into the virus collection;
	 * together with harmfulPackageSet it decides whether back may leave.
	 */
	protected boolean isVirusForceMode = false;
	/**
	 * Replaced in newInstanceView by the set object returned from the virus adapter, so the
	 * pruning in onBackPressed works on that same set.
	 */
	protected HashSet<String> harmfulPackageSet = new HashSet<String>();
	private String action;
	
	/**
	 * A non-null argument overrides the intent's "type" extra, and null reads "type" from the
	 * current intent. Only "loss" and "osThreat" do anything, and both first flip to the threat
	 * page. "loss" offers to uninstall this app. "osThreat" with message "killme" backgrounds the
	 * task and exits without a dialog. Any other "osThreat" message gets a non-cancellable dialog
	 * whose button backgrounds the task and exits.
	 */
	public void showAlertDlg(String action){ // 분실기기 알림용 대화상자
		intent = this.getIntent();
		if(action==null)
			this.action = intent.getStringExtra("type");
		else
			this.action = action;
		
		if(this.action == null){
			return;
		}else if(this.action != null && (this.action.equals("loss") || this.action.equals("osThreat"))){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
	
			// Also records childPageIndex as 0, so later handler messages no longer jump to the
			// virus page.
			changeDisplayedChild(childPageIndex=ChildPageType.e_threat.index);
	
			if(this.action.equals("loss")){
				is_loss_device = 1;
				builder.setTitle("분실기기").setIcon(
						android.R.drawable.ic_dialog_alert);
				builder.setMessage(intent.getStringExtra("message"))
					.setCancelable(false)
					.setPositiveButton("삭제",
					new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int id) {
								dialog.cancel();
								// The URI names this app's own package, so ACTION_DELETE asks the
								// system to uninstall the app that hosts this activity.
								Uri uri = Uri.parse("package:"+getApplicationContext().getPackageName());
								Intent i = new Intent(Intent.ACTION_DELETE);
								i.setData(uri);
								i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
										| Intent.FLAG_ACTIVITY_SINGLE_TOP
										| Intent.FLAG_ACTIVITY_NO_USER_ACTION
										| Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(i);
							}
				});
				
			}else if("killme".equals(intent.getStringExtra("message"))){
				// The "killme" path: the task goes to the background before EversafeHelper is
				// asked to exit.
				this.moveTaskToBack(true);
				// Set before the check below so no dialog is built on this path; being static, it
				// is also visible through isSysteExit.
				systemExit = true;
				EversafeHelper.getInstance().systemExit(this, 10);
			}else{
				builder.setTitle("Eversafe").setIcon(
						android.R.drawable.ic_dialog_alert);
				builder.setMessage(intent.getStringExtra("message"))
					.setCancelable(false)
					.setPositiveButton("종료",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									EversafeDashboardActivity.this.moveTaskToBack(true);
									EversafeHelper.getInstance().systemExit(EversafeDashboardActivity.this);
								}
				});
			}
			// Only the loss branch and the plain osThreat branch reach this point with systemExit
			// still false.
			if(!systemExit){
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}
	
	/**
	 * Static, so the flag is shared by every instance; onCreate resets it for each new one.
	 */
	private static boolean systemExit = false;
	private MessageConverter messageConverter;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reset on each creation so that an earlier "killme" does not suppress the dialogs of this
		// instance.
		systemExit = false;
		/*
		 * set orientation to portrait
		 */
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Must be assigned before newInstanceView, which reads the "message" extra to choose a
		// transparent background for "killme".
		intent = getIntent();
		// Views and messageConverter must both exist before showAlertDlg at the end of onCreate,
		// because it switches the ViewFlipper page.
		setContentView(this.newInstanceView());
		messageConverter = EversafeHelper.getInstance().getMessageConverter();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On API 33 and above, back is delivered through the dispatcher, so it is routed to
			// the same onBackPressed logic.
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::onBackPressed);
		}
		
		showAlertDlg(null);
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		if(intent!=null){
			// setIntent is needed because showAlertDlg(null) reads its extras through getIntent().
			this.setIntent(intent);
			showAlertDlg(null);
		}
	}
	
	@Override
	protected void onResume() {
		// Empties the lists and the id index before the handler is handed over again, so entries
		// shown after resume come only from messages received from then on.
		this.clearCollections();
		// EversafeHelper.option gets the handler here and null in onPause, bracketing the time
		// this activity is in the foreground.
		EversafeHelper.getInstance().option(this.incomingHandler);
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		EversafeHelper.getInstance().option(null);
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		if(is_loss_device ==1){
			this.showAlertDlg("loss");
		}else{
			
			// drop packages that are no longer installed
			Iterator<String> iterator = this.harmfulPackageSet.iterator();
			// Entries whose package lookup throws NameNotFoundException are removed through the
			// iterator, which avoids a ConcurrentModificationException; any other exception keeps
			// the entry.
			while (iterator.hasNext()) {
				String packageName = iterator.next();
				try {
					new DeprecatedAndroidApiHelper.PackageManager(getApplicationContext().getPackageManager()).getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException e) {
					iterator.remove();
				} catch (Exception e) {
					//ignore
				}
			}

			// Leaves when nothing harmful remains or force mode is off; otherwise back does
			// nothing. Example: force mode on and "a.b" still installed, so the user stays on the
			// dashboard.
			if (this.harmfulPackageSet.isEmpty() || !isVirusForceMode) {
				this.moveTaskToBack(true);
			}
		}
	}

	/**
	 * Created during field initialisation on the looper of the constructing thread. msg.obj must
	 * be a JSONObject; any exception, a ClassCastException included, is swallowed and the message
	 * still counts as handled.
	 */
	private final Handler incomingHandler = new Handler(Looper.myLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				final VirusEntity entity = new VirusEntity((JSONObject) msg.obj);
				final String method = entity.getMethod();
				final String collection_name = entity.getCollectionName();
				
				// The first message that arrives while no page is chosen brings up the virus page.
				if (childPageIndex==-1) {
					changeDisplayedChild(ChildPageType.e_virus.index);
				}

				if (VirusEntity.Method.ADD.equals(method) || VirusEntity.Method.ADD_FORCE.equals(method)) {
					
					// A plain add clears force mode only for the virus collection, while add_force
					// sets it whatever the collection.
					if (VirusEntity.Method.ADD.equals(method)) {
						if (VirusEntity.CollectionName.e_virus.equals(collection_name)) {
							EversafeDashboardActivity.this.isVirusForceMode = false;
						}
					} else if (VirusEntity.Method.ADD_FORCE.equals(method)) {
						EversafeDashboardActivity.this.isVirusForceMode = true;
					}
					
					VirusEntityArrayAdapter adapter = collections.get(collection_name);
					
					// For a name outside the three registered collections, a new adapter is made
					// but is neither stored in collections nor attached to any ListView.
					if (adapter == null) {
						adapter = new VirusEntityArrayAdapter(EversafeDashboardActivity.this);
					}
					
					// Duplicates are judged by id, which is the MD5 of the name, so a second add
					// with the same name is ignored even if its other fields differ.
					if (virusCollections.get(collection_name, entity.getId())==null) {
						virusCollections.put(collection_name, entity.getId(), entity.asJson());

						adapter.add(entity);
						adapter.notifyDataSetChanged();
					}
				} else if ( VirusEntity.Method.DELETE.equals(method) || VirusEntity.Method.UNINSTALL.equals(method)) {
					
					final VirusEntityArrayAdapter adapter = collections.get(collection_name);
					
					// Acts only when the collection has a registered adapter and the id is already
					// indexed; otherwise the message is a no-op.
					if (adapter != null && virusCollections.get(collection_name, entity.getId())!=null) {
						virusCollections.remove(collection_name, entity.getId());
						
						adapter.remove(entity);
						adapter.notifyDataSetChanged();
					}
				}
			} catch (Exception e) {
			}
			
			return true;
		}
	});

	/**
	 * The index is normalised through ChildPageType.get before the flipper switches. On the virus
	 * and white pages the header and toolbar are shown, the button for the current page is
	 * disabled, the other is enabled, and each button's tag carries its target page for
	 * toolbarOnClickListener. Every other page, threat included, hides the header texts and the
	 * toolbar.
	 */
	protected void changeDisplayedChild(int childIndex) {
		final ChildPageType childPageType = ChildPageType.get(childIndex);
		this.childPageIndex = childPageType.index;
		this.viewFlipper.setDisplayedChild(childPageType.index);
		switch (childPageType) {
		case e_virus :
		{
			subject.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			
			subject.setText(this.messageConverter.convertAVSubject(childPageType));
			description.setText(this.messageConverter.convertAVDescription(childPageType));

			toolbar_leftButton.setVisibility(View.VISIBLE);
			toolbar_leftButton.setText(this.messageConverter.convertAVSubject(ChildPageType.e_virus));
			toolbar_leftButton.setOnClickListener(toolbarOnClickListener);
			toolbar_leftButton.setTag(ChildPageType.e_virus);
			toolbar_leftButton.setEnabled(false);
			toolbar_rightButton.setVisibility(View.VISIBLE);
			toolbar_rightButton.setText(this.messageConverter.convertAVSubject(ChildPageType.e_white));
			toolbar_rightButton.setOnClickListener(toolbarOnClickListener);
			toolbar_rightButton.setTag(ChildPageType.e_white);
			toolbar_rightButton.setEnabled(true);
			
		} break;

		case e_white :
		{
			subject.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.VISIBLE);
			
			subject.setText(this.messageConverter.convertAVSubject(childPageType));
			description.setText(this.messageConverter.convertAVDescription(childPageType));
			
			toolbar_leftButton.setVisibility(View.VISIBLE);
			toolbar_leftButton.setText(this.messageConverter.convertAVSubject(ChildPageType.e_virus));
			toolbar_leftButton.setOnClickListener(toolbarOnClickListener);
			toolbar_leftButton.setTag(ChildPageType.e_virus);
			toolbar_leftButton.setEnabled(true);
			toolbar_rightButton.setVisibility(View.VISIBLE);
			toolbar_rightButton.setText(this.messageConverter.convertAVSubject(ChildPageType.e_white));
			toolbar_rightButton.setOnClickListener(toolbarOnClickListener);
			toolbar_rightButton.setTag(ChildPageType.e_white);
			toolbar_rightButton.setEnabled(false);
			
		} break;

		default: {
			subject.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			toolbar.setVisibility(View.GONE);
		} break;
		}
	}

	/**
	 * Reads the ChildPageType tag that changeDisplayedChild put on the button and switches to that
	 * page; other tags are ignored.
	 */
	private final View.OnClickListener toolbarOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				final Object tag = v.getTag();
				
				if (tag instanceof ChildPageType) {
					final ChildPageType childPageType = (ChildPageType) tag;

					switch (childPageType) {
					case e_virus: {
						changeDisplayedChild(childPageType.index);
					} break;
					
					case e_white: {
						changeDisplayedChild(childPageType.index);
					} break;

					default: {
						
					} break;
					}
				}
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Acts only when the tapped view's tag is a VirusEntity, and hands that entry's JSON object to
	 * EversafeHelper.option.
	 */
	private View.OnClickListener entityOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			
			if (tag instanceof VirusEntity) {
				VirusEntity entity = (VirusEntity) tag;
				EversafeHelper.getInstance().option(entity.asJson());
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Clears the id index and every registered adapter together; clearing only one of them would
	 * make later adds wrongly rejected or shown twice.
	 */
	private final void clearCollections() {
		virusCollections.clear();
		for (ArrayAdapter<VirusEntity> collection : collections.values()) {
			collection.clear();
			collection.notifyDataSetChanged();
		}
	}

	/**
	 * Builds a RelativeLayout with the header at the top, the footer at the bottom and the
	 * ViewFlipper between them. It must run before any changeDisplayedChild call, since it assigns
	 * subject, description, toolbar, both buttons and viewFlipper.
	 */
	private final View newInstanceView() {

		final VirusEntityArrayAdapter virusAdapter = new VirusEntityArrayAdapter(this, entityOnClickListener);
		final VirusEntityArrayAdapter whiteAdapter = new VirusEntityArrayAdapter(this, entityOnClickListener);
		final VirusEntityArrayAdapter threatAdapter = new VirusEntityArrayAdapter(this, entityOnClickListener);
		
		this.collections.put(VirusEntity.CollectionName.e_virus, virusAdapter);
		this.collections.put(VirusEntity.CollectionName.e_white, whiteAdapter);
		this.collections.put(VirusEntity.CollectionName.e_threat, threatAdapter);
		// From here, harmfulPackageSet and the virus adapter share one set object.
		this.harmfulPackageSet = virusAdapter.getHarmfulPackageSet();
		
		final float density = getResources().getDisplayMetrics().density;

		final RelativeLayout relativeLayout = new RelativeLayout(this);
		relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// For "killme" the screen is transparent, since the activity only exits and shows no
		// dialog.
		if(intent.getStringExtra("message")!=null && intent.getStringExtra("message").equals("killme")){
			relativeLayout.setBackgroundColor(Color.TRANSPARENT);
		}else{
			relativeLayout.setBackgroundColor(Color.rgb(106, 148, 205));
		}

		LinearLayout header = new LinearLayout(this);
		{
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);

			// Ids 1 and 2 let the ViewFlipper's BELOW and ABOVE rules refer to the header and
			// footer.
			header.setId(1);
			header.setLayoutParams(lp);
			// 10 dp converted to pixels and truncated; with density 2.0 this gives 20 px.
			final int padding = (int) (10F * density);
			header.setPadding(padding, padding, padding, padding);
			header.setOrientation(LinearLayout.VERTICAL);
		}

		subject = new TextView(this);
		subject.setTextColor(Color.WHITE);
		subject.setPaintFlags(subject.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F);
		header.addView(subject);

		description = new TextView(this);
		description.setTextColor(Color.WHITE);
		description.setPaintFlags(description.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		header.addView(description);
		
		relativeLayout.addView(header);
//-------------------------------------------------- Below of this line. [FOOTER] -------------------------------------------------------------------------------
		LinearLayout footer = new LinearLayout(this);
		{
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

			footer.setId(2);
			footer.setLayoutParams(lp);
			final int padding = (int) (10F * density);
			footer.setPadding(padding, padding, padding, padding);
			footer.setOrientation(LinearLayout.VERTICAL);
			footer.setBackgroundColor(Color.BLACK);
		}

		toolbar = new LinearLayout(this);
		{
			final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			
			toolbar.setLayoutParams(lp);
			final int padding = (int) (10F * density);
			toolbar.setPadding(padding, (int) (5F * density), padding, (int) (5F * density));
			toolbar.setOrientation(LinearLayout.HORIZONTAL);
		}

		toolbar_leftButton = new Button(this);
		toolbar.addView(toolbar_leftButton);
		toolbar_rightButton = new Button(this);
		toolbar.addView(toolbar_rightButton);
		
		footer.addView(toolbar);
		
		relativeLayout.addView(footer);
 //--------------------------------------------------------------------------------------------------------------------------------------------------------------
		
		this.viewFlipper = new ViewFlipper(this);
		{
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.BELOW, header.getId());
			lp.addRule(RelativeLayout.ABOVE, footer.getId());

			viewFlipper.setLayoutParams(lp);
		}
		
		{
			// Added first, so the threat list is child 0, matching ChildPageType.e_threat.
			final ListView listView = new ListView(this);
			listView.setAdapter(threatAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = (int) (10F * density);
			params.rightMargin = (int) (10F * density);
			listView.setLayoutParams(params);
			listView.setDividerHeight( (int) (2F * density));
			listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
			viewFlipper.addView(listView);
		}
		
		{
			// Child 1, matching ChildPageType.e_virus.
			final ListView listView = new ListView(this);
			listView.setAdapter(virusAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = (int) (10F * density);
			params.rightMargin = (int) (10F * density);
			listView.setLayoutParams(params);
			listView.setDividerHeight( (int) (2F * density));
			listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
			viewFlipper.addView(listView);
		}
		
		
		{
			// Child 2, matching ChildPageType.e_white.
			final ListView listView = new ListView(this);
			listView.setAdapter(whiteAdapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			params.leftMargin = (int) (10F * density);
			params.rightMargin = (int) (10F * density);
			listView.setLayoutParams(params);
			listView.setDividerHeight( (int) (2F * density));
			listView.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_INSET);
			viewFlipper.addView(listView);
		}

		relativeLayout.addView(viewFlipper);

		return relativeLayout;
	}
	
	/**
	 * True after the "killme" path has run, until the next onCreate resets it.
	 */
	public static boolean isSysteExit() {
		return systemExit;
	}
}
